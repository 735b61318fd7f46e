/*
 * Turns command-status packets from the band into band events for a SyncHelper. receivedCmdStat
 * switches on the packet id, casts the payload to the type expected for that id, and passes it to
 * a private dispatch method. Each dispatch method checks the value, maps it to a BandNotification
 * with an optional argument, and calls notifyBandEvent. Some ids instead update recording, GPS,
 * connection or config state on the SyncHelper directly. The SyncHelper given to the constructor
 * is the only state the dispatch paths use.
 */
package com.telnonex.synchromesh;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.EditText;

import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.ActivityRecord;
import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.band.DataFormat.AlarmDismissType;
import com.telnonex.band.DataFormat.BandCommand;
import com.telnonex.band.DataFormat.BandEvent;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.BatteryState;
import com.telnonex.band.DataFormat.ButtonPress;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.message.BandConfig;
import com.telnonex.message.ByteData;
import com.telnonex.message.DataPacket;
import com.telnonex.message.ShortData;
import com.telnonex.message.StepSummary;
import com.telnonex.message.StepSummaryMs;

/**
 * Tracks command-status notifications received from the band and dispatches
 * them as band events through SyncHelper.notifyBandEvent().
 */
public class SyncHelperNotificationStateTracker extends Application{
	private final static Logger2 log = Logger2.getLogger(SyncHelperNotificationStateTracker.class);
	
	/**
	 * Every event and state change in this class goes through this instance, which is fixed at
	 * construction.
	 */
	private final SyncHelper syncHelper;
	
	public SyncHelperNotificationStateTracker(SyncHelper syncHelper){
		this.syncHelper = syncHelper;
	}

	/**
	 * Packet ids that no case matches are dropped without a log entry, since the switch has no
	 * default. The cast on each case assumes the band sent the payload type that goes with that
	 * id, so a mismatched payload throws ClassCastException.
	 */
	void receivedCmdStat(DataPacket data) {
		switch (data.id) {
		case 0x200B:
			dispatchBattery(((ByteData) data.data).byteValue); 
			break;
		case 0x2017:
			dispatchGPS(((ByteData) data.data).byteValue);
			break;
		case 0x2018:
			dispatchcompass (((ShortData) data.data).shortValue);
			break;
		case 0x2019:
			dispatchHrs(((ByteData) data.data).byteValue); 
			break;
		case 0x2003:
			dispatchAlert (((ByteData) data.data).byteValue);
			break;
		case 0x2009:
			dispatchButtonPress(((ByteData) data.data).byteValue);
			break;
		case 0x2012:
			dispatchBandConfig((BandConfig) data.data);
			break;
		case 0x200C:
			// The start and stop recording cases all follow the same order. They set the recording
			// state and refresh live steps, then dispatch the event, and request a sync last.
			// Handlers of the event therefore run after the state update.
			syncHelper.forceUpdateRecordingInProgressRamBack(ActivityType.fromValue(((ByteData) data.data).byteValue));
			syncHelper.updateLiveStepsRamBack();
			dispatchStartRecordingOfType(((ByteData) data.data).byteValue);
			syncHelper.sync();
			break;
		case 0x200D:
			syncHelper.forceUpdateRecordingInProgressRamBack(ActivityType.NONE);
			syncHelper.updateLiveStepsRamBack();
			// 0x200D and 0x200E differ only in the auto flag passed to
			// dispatchStopRecordingOfType: false here and true below.
			dispatchStopRecordingOfType(((ByteData) data.data).byteValue, false);
			syncHelper.sync();
			break;
		case 0x200E:
			syncHelper.forceUpdateRecordingInProgressRamBack(ActivityType.NONE);
			syncHelper.updateLiveStepsRamBack();
			dispatchStopRecordingOfType(((ByteData) data.data).byteValue, true);
			syncHelper.sync();
			break;
		case 0x2007:
			dispatchAlarmDismissed(((ByteData) data.data).byteValue);
			break;
		case 0x2008:
			dispatchLiveSteps((StepSummary) data.data);
			break;
		case 0x2010:
			dispatchFatalFault(((ByteData) data.data).byteValue);
			break;
		// disable runs on the central executor instead of the thread that delivered the packet, so
		// receivedCmdStat returns without waiting for it.
		case 0x200A: {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					syncHelper.disable();
				}
			};
			CentralExecutor.getCentralExecutor().submit(r);
		}
			break;

		case 0x2001: {
			log.debug("Connection parameters have been set");
			syncHelper.signalConnectionParametersChanged();
		}
			break;
		case 0x2002:
		    syncHelper.syncMePingArrived();
		    break;
		case 0x2014:
			dispatchPartialMinuteSteps ((StepSummaryMs)data.data);
			break;
		case 0x2013:
			dispatchGesture(((ShortData) data.data).shortValue);
			break;
		}
	}

	/**
	 * Reports an unrecoverable connect error with no argument, separately from the packet dispatch
	 * path.
	 */
	void uhOh() {
		syncHelper.notifyBandEvent(BandNotification.UNRECOVERABLE_CONNECT_ERROR);
	}

	private static Context context;
	private  int currentNotificationID = 0;
	private  int combinedNotificationCounter;
	private  String notificationTitle, notificationText;
	private  Bitmap icon;
	private  NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder ;
	private  Button btnMainSendSimpleNotification, btnMainSendNotificationActionBtn, btnMainSendExpandLayoutNotification,
			btnMainSendCombinedNotification, btnMainSendMaxPriorityNotification, btnMainSendMinPriorityNotification,
			btnMainClearAllNotification;
	private  EditText etMainNotificationTitle, etMainNotificationText;
	
	private void dispatchGesture(int gestureID) {
		syncHelper.notifyBandEvent(BandNotification.GESTURE_DETECT, BandEvent.fromValue(gestureID));
	}
	
	private void dispatchAlert(int alertID){
		// The list is sorted by priority, and the boolean argument goes to deviceListSortedBy, so
		// devices[0] is the first entry in that order.
		Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
	
		switch (BandCommand.fromValue(alertID)) {
		case SMART_ALARM_TRIGGER:
			log.info("SMART_ALARM_TRIGGER", "SMART_ALARM_TRIGGER");
			syncHelper.notifyBandEvent(BandNotification.SMART_ALARM_FIRED);
			// When the list is empty the loop does not run, so devices[0] is never read. A device
			// triggers notifyUser_alarm only if its serial number equals the first device's and
			// its hardwareVersion is 31. Each matching entry calls it once, so two entries with
			// the same serial call it twice.
			for (int position = 0; position < devices.length; position++) {
				boolean isCurrentDevice = devices[0].serialNumber().equals(devices[position].serialNumber());
				if ((devices[position].hardwareVersion() == 31) && isCurrentDevice)
					syncHelper.notifyUser_alarm();
			}
			break;
		case FULLPOWER_NAP_ALARM_TRIGGER:
			log.info("FULLPOWER_NAP_ALARM_TRIGGER", "FULLPOWER_NAP_ALARM_TRIGGER");
			syncHelper.notifyBandEvent(BandNotification.NAP_ALARM_FIRED);
			break;
		case SNOOZE_ALARM_TRIGGER:
			log.info("SNOOZE_ALARM_TRIGGER", "SNOOZE_ALARM_TRIGGER");
			syncHelper.notifyBandEvent(BandNotification.SNOOZE_ALARM_FIRED);
			for (int position = 0; position < devices.length; position++) {
				boolean isCurrentDevice = devices[0].serialNumber().equals(devices[position].serialNumber());
				if ((devices[position].hardwareVersion() == 31) && isCurrentDevice)
					syncHelper.notifyUser_alarm(); 
			}
			break;
		case GET_ACTIVE_ALERT:
			log.info("GET_ACTIVE_ALERT", "GET_ACTIVE_ALERT");
			syncHelper.notifyBandEvent(BandNotification.GET_ACTIVE_ALERT_FIRED);
			for (int position = 0; position < devices.length; position++) {
				boolean isCurrentDevice = devices[0].serialNumber().equals(devices[position].serialNumber());
				if ((devices[position].hardwareVersion() == 31) && isCurrentDevice)
					syncHelper.notifyUser_getactive();
			}
			break;
		default:
			// An alert id that BandCommand maps to none of the cases above still produces no
			// event, only this warning.
			log.warn("Unknown CommandStatusIDs.ID_ALERT_NOTIFICATION value: " + alertID);
		}
				
	}
	
	private void dispatchBattery(int batteryStatusID) {
		// Only values 1 through 4 become a BATTERY_STATE event. A value of 5, for example, reaches
		// the default and only logs a warning.
		switch (batteryStatusID) {
		case 1:
		case 2:
		case 3:
		case 4:
			syncHelper.notifyBandEvent(BandNotification.BATTERY_STATE, BatteryState.fromValue(batteryStatusID));
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_BATTERY_INFO value: " + batteryStatusID);
		}
	}
	
	private void dispatchGPS(int gpsStatusID){
		// Cases 1 and 2 both call get_GPS_mode, while 3 and 4 start and stop tracking. Any other
		// value only logs.
		switch (gpsStatusID){
		case 1:
			log.info("GPS NOTIFICATION GPS_ACTIVATE", "GPS NOTIFICATION: GPS_ACTIVATE");
			syncHelper.get_GPS_mode();
			break;
		case 2:
			log.info("GPS NOTIFICATION GPS_DESACTIVATE", "GPS NOTIFICATION: GPS_DESACTIVATE");
			syncHelper.get_GPS_mode();
			break;
		case 3:
			log.info("GPS NOTIFICATION GPS_START_TRACKING", "GPS NOTIFICATION: GPS_START_TRACKING");
			syncHelper.start_GPS_mode();
			break;
		case 4:
			log.info("GPS NOTIFICATION GPS_STOP_TRACKING", "GPS NOTIFICATION: GPS_STOP_TRACKING");
			syncHelper.stop_GPS_mode();
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_GPS_INFO value: " + gpsStatusID);
		}	
	}
	
	private void dispatchcompass(int stat) {
				
		// The boxed value is passed as the event argument in every case, including the default.
		Integer compassVal = stat;
		
		switch (stat) {	
		case 1000:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_MAX_PROGRESS,compassVal);
			break;
		case 1001:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_WAIT_HORIZONTAL,compassVal);
			break;
		case 1002:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_HORIZONTAL_DONE,compassVal);
			break;
		
			
	    case 2000:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_CAL_SUCCEEDED,compassVal);
			break;
		case 2001:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_CAL_FAILED,compassVal);
			break;
		case 2002:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_CAL_TIMEOUT,compassVal);
			break;
		case 2003:
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_CAL_ABORTED,compassVal);
			break;
		// Values other than the seven listed codes are still dispatched, as COMPASS_STATE_PROGRESS
		// with the raw value. For example, 500 produces a progress event and also logs a warning.
		default : 
			syncHelper.notifyBandEvent(BandNotification.COMPASS_STATE_PROGRESS,compassVal);
			log.warn("Unknown CommandStatusIDs "+compassVal);
			break;
		
		}
	}

	private void dispatchHrs(int heartRateStatusID) {
		
		Integer heartRateStatusVal = heartRateStatusID;
		
		// Values other than 1 to 4 fall through the switch with no event and no log.
		switch (heartRateStatusID) {
		case 3:
			syncHelper.notifyBandEvent(BandNotification.HRS_STATUS_BOUNDED, heartRateStatusVal);
			break;
		case 1:
			syncHelper.notifyBandEvent(BandNotification.HRS_STATUS_CONNECTED, heartRateStatusVal);
			break;
		case 4:
			syncHelper.notifyBandEvent(BandNotification.HRS_STATUS_NOT_FOUND, heartRateStatusVal);
			break;
		case 2:
			syncHelper.notifyBandEvent(BandNotification.HRS_STATUS_CONNECTED_NO_BAT_STATUS, heartRateStatusVal);
			break;
		}
	}

	private void dispatchAlarmDismissed(int alarmDismissedID) {
		// Only 0, 1 and 2 reach AlarmDismissType.fromValue. Other values only log, so fromValue
		// never sees them here.
		switch (alarmDismissedID) {
		case 0:
		case 1:
		case 2:
			syncHelper.notifyBandEvent(BandNotification.ALARM_DISMISSED, AlarmDismissType.fromValue(alarmDismissedID));
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_SMART_ALARM_DISMISSED value: " + alarmDismissedID);
		}
	}

	private void dispatchButtonPress(int pressType) {
		// Only 1 and 2 become BUTTON_PRESS events.
		switch (pressType) {
		case 1:
		case 2:
			syncHelper.notifyBandEvent(BandNotification.BUTTON_PRESS, ButtonPress.fromValue(pressType));
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_BUTTON_PRESS value: " + pressType);
		}
	}

	private void dispatchStartRecordingOfType(int typeID) {
		// Only types 1 to 3 become events. The 0x200C case has already passed the same byte to
		// forceUpdateRecordingInProgressRamBack without this check.
		switch (typeID) {
		case 1:
		case 2:
		case 3:
			syncHelper.notifyBandEvent(BandNotification.RECORDING_START_SEEN_BY_BAND, ActivityType.fromValue(typeID));
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_RECORDING_STARTED type: " + typeID);
		}
	}

	private void dispatchStopRecordingOfType(int typeID, boolean auto) {
		switch (typeID) {
		case 1:
		case 2:
		case 3:
			// The auto flag is passed as a Boolean argument after the activity type. It is true
			// only for packet id 0x200E.
			syncHelper.notifyBandEvent(BandNotification.RECORDING_STOP_SEEN_BY_BAND, ActivityType.fromValue(typeID),
					auto ? Boolean.TRUE : Boolean.FALSE);
			break;
		default:
			log.warn("Unknown CommandStatusIDs.NOTF_ID_RECORDING_STOPPED type: " + typeID);
		}
	}

	private void dispatchLiveSteps(StepSummary liveData) {
		// Copies the four step fields into a new ActivityRecord, so listeners receive an
		// ActivityRecord rather than the StepSummary payload.
		ActivityRecord r = new ActivityRecord();
		r.steps = liveData.steps;
		r.distM = liveData.distM;
		r.kcals = liveData.kcals;
		r.activeTimeS = liveData.activeTimeS;

		syncHelper.notifyBandEvent(BandNotification.LIVE_STEP_DATA, r);
	}

	private void dispatchPartialMinuteSteps(StepSummaryMs liveData) {
		// only forwarded when running against the local emulator
		if (syncHelper.getGen().isLocalEmu()) {
			ActivityRecord r = new ActivityRecord();
			// A null payload still produces a PARTIAL_MINUTE_STEP_DATA event, carrying a newly
			// constructed ActivityRecord with none of its fields set here.
			if (liveData != null) {
				r.steps = liveData.steps;
				r.distM = liveData.distM;
				r.kcals = liveData.kcals;
				// activeTimeMs is copied unchanged into activeTimeS.
				r.activeTimeS = liveData.activeTimeMs;
			}
			syncHelper.notifyBandEvent(BandNotification.PARTIAL_MINUTE_STEP_DATA, r);
		}
	}

	private void dispatchFatalFault(int faultID) {
		// The fault id is forwarded as received, with no range check, unlike the other byte-valued
		// dispatchers.
		syncHelper.notifyBandEvent(BandNotification.BAND_FATAL_FAULT, new Integer(faultID));
	}


	private void dispatchBandConfig(BandConfig async) {
		// The band config is wrapped in a BandState before being stored on the SyncHelper. It is
		// not dispatched as an event.
		BandState bstate = new BandState(async);
		log.info("Async band config: " + bstate.toString());
		syncHelper.setBandConfig(bstate);

	}

}
