/*
 * Declares what can be done with a band on top of Device: sync control and progress, single-int
 * setting commands, notification and UI configuration, firmware and MXU transfer, connection and
 * mode flags, recordings, world timezone lists, alarm dismissal, live steps, hand alignment and
 * compass calibration. Most commands return a DataFormat.ResultCode, while state queries return
 * plain booleans, ints or strings. The band also hands out a SyncHelper and the in-progress
 * RecordingInfo.
 */
package com.telnonex.band;

import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.telnonex.synchromesh.SyncHelper;

import java.util.ArrayList;

public interface Band
    extends Device
{
    /**
     * Sync control: start, stop, query whether it is running and its percent done, plus an on/off
     * switch read back through syncEnabled.
     */
    public void sync();
    public void stop_sync();
    public boolean syncing();
    public int syncPercentDone();
    /**
     * Re-declares Device's method, so both types share one signature taking the MXU byte bundle.
     */
    @Override
    public DataFormat.ResultCode updateDeviceWithMxuPackage(byte[] bundle);
    public void setSyncEnabled(boolean syncEnabled);
    public boolean syncEnabled();

    /**
     * Per-band interval pair, separate from Synchronizer's static methods of the same name.
     */
    public void setBackgroundSyncInterval(DataFormat.ReminderInterval interval);
    public DataFormat.ReminderInterval backgroundSyncInterval();

    /**
     * Each of these setting commands takes one int and reports a ResultCode; the two calibration
     * reads below return a plain int with no status.
     */
    public DataFormat.ResultCode begin_set_backlight(int lightLevel);

    public DataFormat.ResultCode begin_set_altitude_calibration(int param);

    public DataFormat.ResultCode begin_set_pressure_calibration(int param);

    public int read_altitude_calibration();

    public int read_pressure_calibration();

    /**
     * Returns the Nordic serial number of the band
     */
    public String read_nordic_serial_number();

    /**
     * Four button setters share one shape, one int each, numbered by name only.
     */
    public DataFormat.ResultCode begin_set_firstbutton(int param);

    public DataFormat.ResultCode begin_set_secondbutton(int param);

    public DataFormat.ResultCode begin_set_thirdbutton(int param);

    public DataFormat.ResultCode begin_set_fourbutton(int param);

    public DataFormat.ResultCode begin_set_backlight_intensity(int param);


    public DataFormat.ResultCode begin_set_autostartsleep(int param);

    public DataFormat.ResultCode begin_set_duration(int param);


    public DataFormat.ResultCode begin_set_countdown(int param);

    public DataFormat.ResultCode begin_set_countup(int param);

    /**
     * Send the Declination to the band to be displayed by the compass
     */
    public DataFormat.ResultCode begin_set_declinaison(int param);

    public DataFormat.ResultCode begin_set_register_32(int param);

    /**
     * Send a Notification to the band to be displayed on screen
     */
    public DataFormat.ResultCode begin_config_notif(ArrayList configItems, int mode, String sender, String message);

    /**
     * Send configuration options for the band's UI
     */
    public DataFormat.ResultCode begin_config_ui(ArrayList configItems, int config);

    public DataFormat.ResultCode begin_enable_bip_notification(int config);

    public DataFormat.ResultCode begin_enable_gps(int config);

    /**
     * These getters return a bare int rather than a ResultCode, so no separate status comes back.
     */
    public int begin_get_countdown();

    public int begin_get_countup();

    public int begin_test_bsl();

    public int begin_get_bsl_version();


    public DataFormat.ResultCode beginSetGPSFix();

    public DataFormat.ResultCode begin_set_metric_temp_timeformat_watch();


    public DataFormat.ResultCode beginCallNotification();

    public DataFormat.ResultCode beginSMSNotification();

    public DataFormat.ResultCode beginkilldirect_v18();

    public DataFormat.ResultCode beginkilldirect_v30();

    public DataFormat.ResultCode beginsetpower2();

    public DataFormat.ResultCode beginsetpower3();

    /**
     * Returns a DeviceInfoResponse instead of a ResultCode; pairing then takes the monitor's MAC
     * address as a string plus an int view handle.
     */
    public DeviceInfoResponse begin_get_hrm_device();

    public DataFormat.ResultCode begin_pair_hrm_device(String hrmmacaddress, int viewHandle);

    public DataFormat.ResultCode setMattressCalibrationEnabled(boolean enable);

    public SyncHelper getSyncHelper();

    /**
     * Firmware download and activation are two calls; the download takes the same byte bundle form
     * as updateDeviceWithMxuPackage.
     */
    public DataFormat.ResultCode downloadFirmwareFromMxuPackage(byte[] bundle);
    public DataFormat.ResultCode activateFirmware();

    /**
     * Read-only state flags; mxuPercentDone reports transfer progress as an int, like
     * syncPercentDone.
     */
    public boolean connected();
    public boolean connecting();
    public boolean resetting();
    public boolean diagnosticMode();
    public boolean needsMxu();

    public boolean hasMxu();
    public boolean sendingMxu();
    public int mxuPercentDone();

    /**
     * @return
     *   true if the band vibrates when the connection is lost
     */
    public boolean vibrateOnLoss();

    public void setVibrateOnLoss(boolean vibrateOnLoss);

    public String uuid();

    /**
     * recordingInProgress gives only the activity type, while inProgressRecording returns the
     * fuller RecordingInfo.
     */
    public DataFormat.ActivityType recordingInProgress();

    public RecordingInfo inProgressRecording();

    /**
     * Sets the advertised name for the Band.
     */
    public void setAdvertisedName(String desiredAdvertisingName);

    /**
     * World timezone settings come as get, set and reset groups; set and reset return a
     * ResultCode, the getters do not.
     */
    public boolean worldTimezoneSupport();
    public DataFormat.ResultCode setWorldTimezoneSupport(boolean enable);
    public DataFormat.ResultCode resetWorldTimezoneSupport();

    public String[] worldTimezonePriorityList();
    public DataFormat.ResultCode setWorldTimezonePriorityList(String[] list);
    public DataFormat.ResultCode resetWorldTimezonePriorityList();


    public DataFormat.ResultCode dismissAlarmWithSnooze(boolean snooze);
    public DataFormat.ResultCode enableLiveStepData(boolean enable);
    public boolean liveStepsMode();

    /**
     * Start a recording of the given type on the band
     */
    public DataFormat.ResultCode startRecordingOfType(DataFormat.ActivityType type);

    /**
     * Stop the current recording.
     */
    public DataFormat.ResultCode stopRecording();


    public DataFormat.ResultCode playUserAlert(int alert_duration);

    /**
     * The hand to move is picked by a SummaryInterval value; steps come as a byte, degrees as an
     * int.
     */
    public DataFormat.ResultCode beginHandAlignment();
    public DataFormat.ResultCode adjustHandAlignmentBySteps(SummaryInterval handToAdjust, byte steps);
    public DataFormat.ResultCode adjustHandAlignmentByDegrees(SummaryInterval handToAdjust, int degreesToMove);
    public DataFormat.ResultCode saveHandAlignment();
    /**
     * Compass calibration start and stop return void, so no status comes back, unlike most band
     * commands here.
     */
    public void beginCompassCalibration();
    public void stopCompassCalibration();

}
