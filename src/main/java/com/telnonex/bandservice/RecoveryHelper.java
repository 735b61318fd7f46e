/*
 * Acts as the SyncHelper for a band in BSL mode. Almost every band operation answers
 * UNSUPPORTED_OPERATION, and the one real job is reprogramming through reprogramDevice.
 * Programming runs on its own thread, which marks its lifetime with bit 0x40 of the inherited
 * _flags, changed under this object's lock. A disconnect, the end of a programming run and kill()
 * cooperate through that bit: disconnecting kills the helper at once only when no programming
 * thread is running, and otherwise the thread kills it when it ends.
 */
package com.telnonex.bandservice;

import com.telnonex.bandwireless.ConnectionState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.Generator;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.SyncException;
import com.telnonex.synchromesh.SyncHelper;
import com.telnonex.synchromesh.SyncHelperNotificationStateTracker;

public class RecoveryHelper extends SyncHelper
{
    private static final Logger2 log = Logger2.getLogger(RecoveryHelper.class);
    private boolean killing;

    public RecoveryHelper(Generator gen)
    {
        this(gen, null);
    }
    
    /**
     * wb may be null, as the one-argument constructor passes.
     */
    public RecoveryHelper(Generator gen, WirelessBand wb)
    {
        log.info("Instnace RecoveryHelper");
        
        _gen = gen;
        
        _asi = ActivityStore2.getInstance();
        _notifyTracker = new SyncHelperNotificationStateTracker(this);

        setWirelessBand(wb);
        initProgressGlue();

        log.info("RecoveryHelper init: _bInBackground = " + _bInBackground);
        
        _initSyncBackOff = 15;
    }

    /**
     * Clears bits 0x10 and 0x08 under the lock before logging and notifying. The 0x40 test
     * afterwards skips kill() while a programming thread runs, leaving that thread to call kill()
     * as it finishes.
     */
    public void disconnectedFromWirelessBand(WirelessBand wb)
    {
        synchronized (this)
        {
            _flags &= ~0x18;
        }
        log.info("Disconnected from band in BSL mode ("+_gen.bleMacAddress()+")");
		notify_disconnect();

        // kill unless the programming thread is still running
        if ((_flags & 0x40) == 0)
            kill();
    }

    @Override
    public void begin()
    {
        log.info("RecoveryHelper begin "+this);

        synchronized (this)
        {
            _flags|=0x16;
        }
    }

    /**
     * The killing check makes only the first call act, and synchronized keeps the disconnect path
     * and the programming thread from both passing it. The sync stack is killed only when bit 0x20
     * or 0x40 is set, and that first call always hands the helper to its controller.
     */
    public synchronized void kill()
    {
        if (!killing)
        {
            killing = true;
            log.info("kill() requested for RecoveryHelper("+this+") -  "+_gen.bleMacAddress());

			if (_syncStack != null)
			{
				final int use_flags = 0x60;
				if ((_flags & use_flags) != 0)
					_syncStack.kill();
			}
            // Helpers get their control from SyncHelperManager, the one that can kill them.
            _syncHelperControl.killMe(this, false);
        }
    }

    @Override
    public void sync()
    {
        // a NO-OP
    }

    @Override
    public void enable()
    {
        // a NO-OP
    }

    @Override
    public void disable()
    {
        // a NO-OP
    }
    
    /**
     * This and most of the following overrides return the UNSUPPORTED_OPERATION result without
     * touching the band or the sync stack; reprogramDevice is the exception.
     */
    @Override
    public ResultCode resetBandAndKill()
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);

    }
    @Override
    public ResultCode resetBand()
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);

    }
    @Override
    public void cancelFirmwareDownload()
    {
      // noop
    }

    @Override
    public ResultCode startRecordingOfType(ActivityType type)
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }
 
    @Override
    public ResultCode stopRecording()
    {
          return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
   }
   
    @Override
    public ResultCode enableLiveStepData(boolean bEnable)
    {     
            return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public ResultCode enableVibrateOnLoss(boolean bEnable)
    {  
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }
    
	@Override
	public ResultCode limitSyncDataToDaysPast(int days)
    {  
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
	}
    
	@Override
    public ResultCode playUserAlert(int iChoice)
	{
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
	}

	@Override
    public ResultCode dismissAlarmWithSnooze(boolean bSnooze)
	{
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
	}
	
    @Override
    public ResultCode downloadMxu(byte[] mxu)
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public ResultCode activateFirmware()
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Returns as soon as the image is accepted, so NOERR here means programming has started on a
     * background thread, not that it finished. A setMxu error is returned without starting the
     * thread, and a missing sync stack gives UN_INIT_ERR.
     */
    @Override
    public ResultCode reprogramDevice(byte[] mxu_image)
    {
        if (_syncStack == null)
        {
            return ResultCode.UN_INIT_ERR;
        }
        
        ErrorCode ec = _syncStack.setMxu(_gen, mxu_image);
        if (ec == ErrorCode.NOERR)
        {
            synchronized (this)
            {
                // Set before the thread starts, so a disconnect arriving during programming sees
                // it and leaves kill() to the thread.
                _flags|=0x40;
            }
            // program the device on a separate thread
            new Thread()
            {
                @Override
                public void run()
                {
                    ErrorCode ec;
                    
                    log.info("Recovery programming thread begins");
                    try
                    {
                        ec = _syncStack.reprogramDevice(true);
                        if (ec == ErrorCode.NOERR)
                        {
                            firmware_download_complete();
                        }
                        else
                            throw new SyncException(ec);
                    }
                    catch (SyncException e)
                    {
                        log.error(e.err + " error recovery reprograming device");
                        // On failure, listeners get FIRMWARE_DOWNLOAD_FAIL with the error, the
                        // loaded image is dropped and a still-connected band is disconnected.
                        notifyBandEvent(BandNotification.FIRMWARE_DOWNLOAD_FAIL, e.err);

                        _syncStack.clearMxu();

						if (_wirelessBand.getState() == ConnectionState.CONNECTED)
						{
							_wirelessBand.disconnect();
						}

                    }
                    // Runs after success or failure while 0x40 is still set, so kill() finds a bit
                    // in its 0x60 mask and also kills the sync stack.
                    kill();
                    log.info("Recovery programming thread exits");
                    synchronized (RecoveryHelper.this)
                    {
                        // Cleared last. A disconnect during programming has already skipped
                        // kill(), so the call above is what ends the helper.
                        _flags&=~0x40;
                    }
                }
            }.start();
        }
        
        return ResultCode.getResultForError(ec);
    }

    @Override
    public void syncMePingArrived()
    {
        // NO-OP
    }

    @Override
    public ResultCode setSleepMeasurementSite(WearLocation location) 
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public ResultCode enableMattressCalibrationMode()
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public ResultCode disableMattressCalibrationMode()
    {
        return ResultCode.getResultForError(ErrorCode.UNSUPPORTED_OPERATION);
    }

    @Override
    public void connectabilityUpdated(Generator gen)
    {
        // NO-OP
    }
    
    @Override
    public String uuid()
    {
        return null;
    }
    
    @Override
    public String serialNumber()
    {
        // Returns fixed text rather than a serial number; uuid() likewise returns null.
        return "Not available in Recovery Mode";
    }

    void destroy()
    {
        // Counterpart of the initProgressGlue call in the constructor.
        clearProgressGlue();
    }

    @Override
    public boolean needsMxu()
    {
		// Always true, so this helper always reports that it needs a firmware image.
		return true;
    }
}
