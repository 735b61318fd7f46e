/*
 * Adapts the modem manager to the Synchronizer API. One lazily created instance registers itself
 * as the listener of both the modem manager and the channel selector. Sync progress, completion,
 * reset and band-detection events therefore arrive here and are forwarded to the inherited
 * listener, with errors translated to ResultCode. Blocking sync and reset calls go through the
 * modem manager and keep the inherited audioModemInUse flag set while the modem is busy. After
 * destroy clears the static instance, the checked methods return UN_INIT_ERR or do nothing, even
 * on an instance still held elsewhere.
 */
package com.telnonex.bandservice;

import android.location.Location;

import com.telnonex.band.Synchronizer;
import com.telnonex.band.DetailedSynchronizerListener;
import com.telnonex.band.BandStats;
import com.telnonex.band.Device;
import com.telnonex.band.Diagnostics;
import com.telnonex.band.DataFormat.ConnectionType;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.Generator;
import com.telnonex.data.GeoLocation;
import com.telnonex.banddetect.BandDetector;
import com.telnonex.banddetect.BandDetectorListener;
import com.telnonex.store.adapter.GeneratorDevice;
import com.telnonex.synchromesh.ErrorCode;

public class FullpowerSynchronizer extends Synchronizer implements BandDetectorListener, ModemListener2 {

	private final ModemManager modemManager = ModemManager.getSingleton();
	private static FullpowerSynchronizer sharedInstance;
	private BandDetector bandDetector;

	private FullpowerSynchronizer() {
		modemManager.setDatabaseName(DatabaseImpl.getSingleton().databaseName());
		modemManager.setModemManagerListener(this);
		ChannelSelector.getChannelSelector().setBandDetectorListener(this);
		// The instance starts with the modem marked idle; sync calls and the completion callbacks
		// move this flag.
		audioModemInUse = false;
	}

	public static synchronized FullpowerSynchronizer getFullpowerSynchronizer() {
		if (sharedInstance == null) {
			sharedInstance = new FullpowerSynchronizer();
		}
		return sharedInstance;
	}

	public static void destroy() {
		if (sharedInstance != null) {
			// Detection is turned off before the instance is dropped, so the channel selector's
			// detector stops reporting to it.
			sharedInstance.enableBandDetection(false);
		}
		sharedInstance = null;
	}

	@Override
	public void setCurrentLocation(Location loc) {
		// Location time is in milliseconds and is truncated to whole seconds, so 5,999 ms becomes
		// 5.
		modemManager.setCurrentLocation(new GeoLocation(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), (int) (loc
				.getTime() / 1000)));
	}

	public GeoLocation getCurrentLocation() {
		return modemManager.getCurrentLocation();
	}

	@Override
	public void animateModemTxLED() {
	}

	@Override
	public void animateModemRxLED() {
	}

	@Override
	public void setModemTransferProgressBarValue(float fraction) {
		if (listener != null)
			listener.syncProgressAsFloat(fraction);
	}

	@Override
	public void setConnectedDeviceInfo(DeviceStatus abdes) {
		if (listener != null) {
			BandInfoView bi = BandInfoView.create(abdes);
			listener.syncConnectedDeviceInfo(bi);
			// The stop decision is written back into the status object, so the modem manager only
			// sees it when a listener is set.
			abdes.modemManagerShouldStopSync = bi.getInauguralStopSync();
		}
	}

	@Override
	public void bandIsDisconnected() {

	}

	@Override
	public BandStats bandStats() {
		return null;
	}

	@Override
	public void syncCompleted(ErrorCode error) {
		audioModemInUse = false;
		if (listener != null) {
			com.telnonex.band.DataFormat.ResultCode ourError = ResultCode.getResultForError(error);

			listener.syncCompleted(ourError);
		}
	}

	@Override
	public void syncCompleted(ErrorCode error, EpochPeriod ep) {
		audioModemInUse = false;
		if (listener != null) {
			com.telnonex.band.DataFormat.ResultCode ourError = ResultCode.getResultForError(error);
			// Only a detailed listener with a period gets the start and end, narrowed to int
			// seconds; otherwise the plain completion callback is used.
			if (listener instanceof DetailedSynchronizerListener && ep != null)
				((DetailedSynchronizerListener) listener).syncCompleted(ourError, (int) ep.start, (int) ep.end);
			else
				listener.syncCompleted(ourError);
		}
	}

	@Override
	public void bandResetCompleted(ErrorCode error) {
		audioModemInUse = false;
		if (listener != null)
			listener.syncBandResetCompleted(ResultCode.getResultForError(error));
	}

	@Override
	public void audioSessionInterrupt(final int interruptCode) {
		if (listener != null)
			listener.audioSessionInterrupt(interruptCode);
	}

	@Override
	public void bandMayBeConnected() {
		if (listener != null)
			listener.maybeBandConnected();
	}

	@Override
	public ResultCode syncToDbAndBlockUntilDone(boolean isLast) {
		return syncToDbAndBlockUntilDone(isLast, null);
	}

	@Override
	public ResultCode syncToDbAndBlockUntilDoneWithVolumeWarning(boolean isLast) {
		// Passes Boolean true as the extra argument, where the plain variant passes null.
		return syncToDbAndBlockUntilDone(isLast, true);
	}

	public ResultCode syncToDbAndBlockUntilDone(boolean isLast, Object obj) {
		if (sharedInstance == null) {
			return ResultCode.UN_INIT_ERR;
		}

		// The flag stays set after a non-final step, so the modem remains marked busy between
		// calls. A final step or a syncCompleted callback clears it.
		audioModemInUse = true;
		ErrorCode error = modemManager.syncWithBand(1, obj, isLast);
		if (isLast)
			audioModemInUse = false;
		return ResultCode.getResultForError(error);
	}

	@Override
	public ResultCode limitSyncDataToDaysPast(int numDays) {
		if (sharedInstance == null) {
			return ResultCode.UN_INIT_ERR;
		}

		modemManager.syncDaysInPast(numDays);
		return ResultCode.OK;
	}

	@Override
	public ResultCode resetBandAndBlockUntilDone(boolean isLast) {
		if (sharedInstance == null) {
			return ResultCode.UN_INIT_ERR;
		}

		ErrorCode error = modemManager.resetBand(isLast);
		if (isLast)
			audioModemInUse = false;
		return ResultCode.getResultForError(error);
	}

	@Override
	public ResultCode resetBandAndBlockUntilDone(Device device, boolean isLast) {
		if (sharedInstance == null) {
			return ResultCode.UN_INIT_ERR;
		}

		if (device == null)
			return ResultCode.PARAM_ERR;
		// Only wired devices are accepted; their generator drives the reset.
		if (device.type() != ConnectionType.WIRED)
			return ResultCode.PARAM_ERR;

		Generator util = ((GeneratorDevice) device).asGenerator();
		if (util == null)
			return ResultCode.INTERNAL_ERROR;

		ErrorCode error = modemManager.resetBandWithGenerator(util, isLast);
		if (isLast)
			audioModemInUse = false;
		return ResultCode.getResultForError(error);
	}

	@Override
	public void cancelSyncInProgress() {
		if (sharedInstance != null)
			modemManager.cancelSyncInProgress();
	}

	@Override
	public void enableBandDetection(boolean shouldMonitor) {
		if (sharedInstance != null)
			ChannelSelector.getChannelSelector().enableAutoBandDetection(shouldMonitor);
	}

	@Override
	public boolean isBandConnected() {
		// The flag is held only for the duration of the connection query.
		audioModemInUse = true;
		boolean conn = false;
		if (sharedInstance != null)
			conn = ChannelSelector.getChannelSelector().isAnyBandConnected();
		audioModemInUse = false;
		return conn;
	}

	@Override
	public int getLastSyncTime() {
		return (int)DatabaseImpl.getSingleton().lastSyncTime();
	}

	@Override
	public int getLastSyncTimeZone() {
		return DatabaseImpl.getSingleton().lastSyncTimeZone();
	}

	@Override
	public Diagnostics diagnostics() {
		try {
			// A construction that throws IllegalArgumentException is reported as null rather than
			// propagated.
			return new BandDiagnosticsImpl(this);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	@Override
	public ResultCode updateDeviceWithMxuPackage(byte[] contents) {
		if (contents == null)
			return ResultCode.PARAM_ERR;
		return ResultCode.getResultForError(modemManager.reprogramDeviceWithMxuPackage(contents));
	}

	public void setAudioModemInUse(boolean inUse) {
		this.audioModemInUse = inUse;
	}

}
