package com.telnonex.bandservice;

import com.telnonex.data.EpochPeriod;
import com.telnonex.synchromesh.ErrorCode;

/**
 * Callbacks from the modem sync code to whatever drives it.
 */
interface ModemListener2
{
	//used by the sync LED
	void		 		animateModemTxLED ();
	void				animateModemRxLED ();

	/**
	 * The listener may set modemManagerShouldStopSync on the status to abort the sync.
	 */
	void setConnectedDeviceInfo (DeviceStatus status);
	
	/**
	 * The value is a percentage from 0 to 100.
	 */
	void		 		setModemTransferProgressBarValue (float value);
	void				audioSessionInterrupt (int state);
	void				syncCompleted (ErrorCode err);
	/**
	 * The range is null when the sync ended before reporting one.
	 */
	void 				syncCompleted (ErrorCode err, EpochPeriod range);
	
	void				bandResetCompleted (ErrorCode error);

}
