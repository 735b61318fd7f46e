/*
 * Shows and controls a band's sleep mode: the wear position, a manual start and stop of sleep
 * recording, and, for firmware 74 and later, an auto-start switch with bed and rise times.
 * onResume registers for band events, picks the band through scanDevices, then lays out the
 * controls by firmware and by the saved switch state. Band events are posted to the UI thread,
 * where they update the recording display. The switch state and the times live in the private
 * "MyPref" preferences, and the wear position lives in the band database's user config. onPause
 * sends the packed bed and rise times, or zero, to the band, stops listening, and for normal
 * accounts uploads a profile JSON built by create_user_data_and_backup.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.UserSettings;
import com.telnonex.band.UserProfile;
import com.telnonex.band.Band;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.IntervalTimePickerDialog;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is its own listener for the switch, the position radio group, clicks on the start
 * button and the two time rows, and band events. Every callback works on the single view tree held
 * in root.
 */
public class SleepModeScreen extends BaseScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, com.telnonex.band.BandEventListener {

    /**
     * The log tag comes from the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    private Switch mSwitcher;
    private TextView mTextViewExplanation;
    private RadioGroup mPicker;
    private RadioButton mRadioButtonWrist, mRadioButtonPilow;
    private View root;
    private View tvStart;
    private View tvStop;
    private View buttonMode;
    private RelativeLayout mBedTime, mRiseTime;

    private TextView mTextViewBedTime, mTextViewRiseTime;

    /**
     * Bed time, either picked in the dialog or loaded from preferences. Only its hour and minute
     * are read; its date part stays as it was when the screen was created.
     */
    private Calendar startTime = Calendar.getInstance();
    /**
     * Rise time, kept the same way as startTime.
     */
    private Calendar endTime = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_new_sleep_mode, container, false);
        mPicker = (RadioGroup) root.findViewById(R.id.group_Position);
        // The group listener is attached here, before onStart checks a button, so restoring the
        // position in onStart also goes through setSleepSite.
        mPicker.setOnCheckedChangeListener(this);
        mRadioButtonPilow = (RadioButton) root.findViewById(R.id.radioPilow);
        mRadioButtonWrist = (RadioButton) root.findViewById(R.id.RadioSilent);
        mSwitcher = (Switch) root.findViewById(R.id.switcher_Start);
        // The saved state is restored before the listener is attached, so this line writes nothing
        // back to preferences and changes no layout; onResume chooses the layout instead.
        mSwitcher.setChecked(currentAutoStartSleepModeSituation());
        mSwitcher.setOnCheckedChangeListener(this);
        mTextViewExplanation = (TextView)root.findViewById(R.id.tv_mode_work_explanation);
        buttonMode = root.findViewById(R.id.activity_mode_button_start);
        buttonMode.setOnClickListener(this);
        tvStart = root.findViewById(R.id.text_view_start_label);
        tvStop = root.findViewById(R.id.text_view_stop_label);

        mTextViewBedTime = (TextView)root.findViewById(R.id.textViewBedValue);
        mTextViewRiseTime = (TextView)root.findViewById(R.id.textViewRiseValue);
        mBedTime = (RelativeLayout)root.findViewById(R.id.relativeLayoutGoBedTime); mBedTime.setOnClickListener(this);
        mRiseTime = (RelativeLayout)root.findViewById(R.id.relativeLayoutRiseTime); mRiseTime.setOnClickListener(this);

        if("newFc".equals("alpinerX")){
            showSavedTimes();
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The measurement site is read from the band database on every start. Any site other than
        // the pillow clip is shown as wrist.
        com.telnonex.band.DataFormat.WearLocation wul = com.telnonex.band.Database.database().userConfig().sleepMeasurementSite();

        // Checking a button fires the group listener whenever the checked button changes.
        // setSleepSite then writes the same site back to the database and may set the tip flag.
        switch (wul){
            case WRIST_BAND:
                mRadioButtonWrist.setChecked(true);
                mRadioButtonPilow.setChecked(false);
                break;

            case PILLOW_CLIP:
                mRadioButtonWrist.setChecked(false);
                mRadioButtonPilow.setChecked(true);
                break;

            default:
                mRadioButtonWrist.setChecked(true);
                mRadioButtonPilow.setChecked(false);
                break;
        }
    }

    /**
     * The band this screen acts on. scanDevices replaces it on each resume. onPause looks it up by
     * the "serial" argument, then falls back to WatchHelper, but only while it is still null.
     */
    private Band device = null;

    @Override
    public void onPause() {
        super.onPause();
        Bundle args = getArguments();
        if (device == null && args != null) {
            String serial = args.getString("serial");
            device = (Band) com.telnonex.band.Database.database().deviceForSerial(serial);
        }

        if (device == null) device = WatchHelper.whichWatchForMyWatch();

        try {

            // returnFirstTwoIntFromFirmwareVersion turns "7.4.x" into 74, and bands below that get
            // no auto-start command. A parse failure or a null device throws into the catch below.
            // That skips the command, but the listener removal and the backup after it still run.
            if (returnFirstTwoIntFromFirmwareVersion(device.firmwareVersion())>=74) {
                int start;
                int end;
                if (currentAutoStartSleepModeSituation()) {
                    // Each time becomes a ten-minute slot of the day, hour*6 + minute/10, which
                    // gives 0 to 143, so it fits in 8 bits. With a zero minute both branches give
                    // the same slot: 07:00 gives 42. 23:30 gives 23*6+3 = 141, and 07:15 rounds
                    // down to 43.
                    if (startTime.get(Calendar.MINUTE) != 0) {

                        Log.d("ScreenNewSleepMode", "StartTime, hour: " + startTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + startTime.get(Calendar.MINUTE) / 10);

                        start = startTime.get(Calendar.HOUR_OF_DAY) * 6 + startTime.get(Calendar.MINUTE) / 10;
                    } else {
                        Log.d("ScreenNewSleepMode", "StartTime, hour: " + startTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + startTime.get(Calendar.MINUTE));

                        start = startTime.get(Calendar.HOUR_OF_DAY) * 6 + startTime.get(Calendar.MINUTE);
                    }

                    Log.d("ScreenNewSleepMode", "start: " + start);

                    if (endTime.get(Calendar.MINUTE) != 0) {
                        Log.d("ScreenNewSleepMode", "EndTime, hour: " + endTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + endTime.get(Calendar.MINUTE) / 10);

                        end = endTime.get(Calendar.HOUR_OF_DAY) * 6 + endTime.get(Calendar.MINUTE) / 10;
                    } else {
                        Log.d("ScreenNewSleepMode", "EndTime, hour: " + endTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + endTime.get(Calendar.MINUTE));

                        end = endTime.get(Calendar.HOUR_OF_DAY) * 6 + endTime.get(Calendar.MINUTE);
                    }

                    // The picked times are written to preferences only here. They therefore
                    // survive only when auto-start is on and the firmware is 74 or later.
                    setStartSleepTimeAndStopSleepTime(startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE));

                    Log.d("ScreenNewSleepMode", "end: " + end);

                    // The bed slot goes in bits 8 to 15 and the rise slot in bits 0 to 7. For
                    // 23:00 and 07:00 this is 138 << 8 | 42 = 35328 | 42 = 35370.
                    int test = start << 8 | end; //test = bedtime << 8 | risetime

                    Log.d("ScreenNewSleepMode", "result: " + Integer.toString(test));
                    Log.d("ScreenNewSleepMode", "result in bits: " + Integer.toString(test, 2));

                    device.begin_set_autostartsleep(test);
                } else {
                    device.begin_set_autostartsleep(0); // Auto Sleep Detect off
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This pairs with the registration in onResume, so events stop reaching the screen once it
        // is no longer in front.
        BandEventDispatcher.removeBandEventListener(this);

        // The profile upload runs on every pause, and only for NORMAL accounts.
        if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL) {
            create_user_data_and_backup();
        }
    }

    /**
     * Swaps which label and which icon are visible. The start label shows when inProgress is
     * false, the stop label when it is true.
     */
    private void setRecordingInProgress(boolean inProgress){
        if (inProgress) {
            tvStart.setVisibility(View.INVISIBLE);
            tvStop.setVisibility(View.VISIBLE);
            root.findViewById(R.id.buttonIcon_start).setVisibility(View.VISIBLE);
            root.findViewById(R.id.buttonIcon_stop).setVisibility(View.INVISIBLE);
        } else {
            tvStop.setVisibility(View.INVISIBLE);
            tvStart.setVisibility(View.VISIBLE);
            root.findViewById(R.id.buttonIcon_start).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.buttonIcon_stop).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered before scanDevices, so events that arrive while the layout is
        // being chosen are still posted to handleEvent.
        BandEventDispatcher.addBandEventListener(this);

        setTitle(getString(R.string.activity_mode_title_menu));

        // scanDevices sets device before the checks below, so the firmware test and the layout use
        // the band just found.
        scanDevices();

        Log.d("ScreenNewSleepMode","device: " + device);

        // With no band at all, the switch row is hidden and the manual start button is shown.
        if(device==null){
            if("newFc".equals("alpinerX")) {
                mTextViewExplanation.setText(getContext().getString(R.string.screen_timex_sleep_mode_explanation_2));
                root.findViewById(R.id.ll_switch_sleep).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.VISIBLE);
                root.findViewById(R.id.activity_mode_button_start).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.ll_selection).setVisibility(View.INVISIBLE);
            }
            else{
                mTextViewExplanation.setText(getContext().getString(R.string.screen_timex_sleep_mode_explanation_1));
                root.findViewById(R.id.ll_switch_sleep).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.VISIBLE);
                root.findViewById(R.id.activity_mode_button_start).setVisibility(View.VISIBLE);
                root.findViewById(R.id.ll_selection).setVisibility(View.INVISIBLE);
            }
        }else {
            Log.d("ScreenNewSleepMode","hardware version: " + device.hardwareVersion());

            Log.d("ScreenNewSleepMode","firmware version: " + returnFirstTwoIntFromFirmwareVersion(device.firmwareVersion()));

            // With firmware 74 or later the switch decides the layout. On shows the bed and rise
            // rows; off hides them and shows the explanation. Both states hide the manual start
            // button.
            if(returnFirstTwoIntFromFirmwareVersion(device.firmwareVersion())>=74) {

                if (currentAutoStartSleepModeSituation()){
                    mTextViewExplanation.setText("");
                    root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.activity_mode_button_start).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.ll_selection).setVisibility(View.VISIBLE);
                    mBedTime.setVisibility(View.VISIBLE);
                    mRiseTime.setVisibility(View.VISIBLE);
                } else {
                    mTextViewExplanation.setText(getContext().getString(R.string.screen_timex_sleep_mode_explanation_2));
                    root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.activity_mode_button_start).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.ll_selection).setVisibility(View.VISIBLE);
                    mBedTime.setVisibility(View.INVISIBLE);
                    mRiseTime.setVisibility(View.INVISIBLE);
                }

                // Times are reloaded from preferences on each resume, whether auto-start is on or
                // off, which replaces any picked but unsaved values.
                showSavedTimes();

            } else {
                // For older firmware the switch row is removed from the layout (GONE), so only the
                // manual start and stop button controls sleep recording.
                mTextViewExplanation.setText(getContext().getString(R.string.screen_timex_sleep_mode_explanation_1));
                root.findViewById(R.id.ll_switch_sleep).setVisibility(View.GONE);
                root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.VISIBLE);
                root.findViewById(R.id.activity_mode_button_start).setVisibility(View.VISIBLE);
                root.findViewById(R.id.ll_selection).setVisibility(View.VISIBLE);
                mBedTime.setVisibility(View.INVISIBLE);
                mRiseTime.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The id check limits this handler to the auto-start switch. It applies the same layout as
        // onResume, so the screen matches at once without a resume. The value is saved
        // immediately, but the band is told only in onPause.
        if (buttonView.getId() == R.id.switcher_Start) {
            if(isChecked){
                setAutoStartSleepModeSituation(isChecked);
                mTextViewExplanation.setText("");
                root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.activity_mode_button_start).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.ll_selection).setVisibility(View.VISIBLE);
                mBedTime.setVisibility(View.VISIBLE);
                mRiseTime.setVisibility(View.VISIBLE);
            } else {
                setAutoStartSleepModeSituation(isChecked);
                mTextViewExplanation.setText(getContext().getString(R.string.screen_timex_sleep_mode_explanation_2));
                root.findViewById(R.id.relativeLayoutTimes).setVisibility(View.VISIBLE);
                root.findViewById(R.id.activity_mode_button_start).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.ll_selection).setVisibility(View.VISIBLE);
                mBedTime.setVisibility(View.INVISIBLE);
                mRiseTime.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, such as -1 when the group is cleared, changes nothing.
        if (checkedId == R.id.RadioSilent) {
            setSleepSite(com.telnonex.band.DataFormat.WearLocation.WRIST_BAND);
        } else if (checkedId == R.id.radioPilow) {
            setSleepSite(com.telnonex.band.DataFormat.WearLocation.PILLOW_CLIP);
        }
    }

    private void scanDevices() {
        // If the list holds no Band at all, device keeps whatever value it had before this scan.
        for (com.telnonex.band.Device device : com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true)) {
            if (device instanceof Band) {
                this.device = (Band) device;
                // If the device is connected, it is immediately used.
                // Otherwise the last band found is kept.
                if (this.device.connected()) break;
            }
        }

        Band band = this.device;

        // The recording state is read only from a connected band. No activity or sleep updates the
        // button; any other activity shows a dialog and leaves the button as it is.
        if (band != null && band.connected()) {

            Band connectedBand = this.device;

            if (connectedBand != null) {
                com.telnonex.band.DataFormat.ActivityType activity = connectedBand.recordingInProgress();
                if (activity == com.telnonex.band.DataFormat.ActivityType.NONE) {
                    setRecordingInProgress(false);
                } else if (activity == com.telnonex.band.DataFormat.ActivityType.SLEEP) {
                    setRecordingInProgress(true);
                } else {
                    newDialogBuilder()
                            .setTitle(R.string.sleep_mode_title)
                            .setMessage(R.string.informative_pair_band_while_recording)
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The start button needs a connected band. RecordingToggleTask then stops or starts sleep,
        // depending on what the band is recording.
        if (v.getId() == R.id.activity_mode_button_start) {
            Band band = this.device;
            if (band != null && band.connected()) {
                new RecordingToggleTask().execute();
            } else {
                newDialogBuilder()
                        .setTitle(R.string.start_stop_recording_title)
                        .setMessage(R.string.informative_pair_band)
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        } else if (v.getId() == R.id.relativeLayoutGoBedTime) {

            // The picked time updates startTime and its label only. It reaches preferences and the
            // band later, in onPause.
            TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    ChronometerUtils.initCalendarTime(startTime, hourOfDay, minute, 0);

                    WatchHelper.setTimeFieldFormatted(getLatchedActivity(), mTextViewBedTime, startTime);
                }
            };

            int hour = startTime.get(Calendar.HOUR_OF_DAY);
            int minute = startTime.get(Calendar.MINUTE);

            // The picker opens at the current bed time.
            IntervalTimePickerDialog mTimePicker = new IntervalTimePickerDialog(getLatchedActivity(), t, hour, minute, 10);
            mTimePicker.setTitle(R.string.time_dialog_window_name);
            mTimePicker.show();

        } else if (v.getId() == R.id.relativeLayoutRiseTime) {
            // Same flow as bed time, but for endTime and the rise label.
            TimePickerDialog.OnTimeSetListener t = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    ChronometerUtils.initCalendarTime(endTime, hourOfDay, minute, 0);

                    WatchHelper.setTimeFieldFormatted(getLatchedActivity(), mTextViewRiseTime, endTime);
                }
            };

            int hour = endTime.get(Calendar.HOUR_OF_DAY);
            int minute = endTime.get(Calendar.MINUTE);

            IntervalTimePickerDialog mTimePicker = new IntervalTimePickerDialog(getLatchedActivity(), t, hour, minute, 10);
            mTimePicker.setTitle(R.string.time_dialog_window_name);
            mTimePicker.show();
        }
    }

    /**
     * Sends one start or stop command off the UI thread, then waits for the band's answer as an
     * event. It must be created on the UI thread, because its dialog is built in a field
     * initializer. It uses device from the enclosing screen.
     */
    class RecordingToggleTask extends AsyncTask<Void, Void, com.telnonex.band.DataFormat.ResultCode> implements com.telnonex.band.BandEventListener {

        /**
         * Shared between the background thread and bandEvent. The command's return value sets it
         * first, and a later event can overwrite it before doInBackground returns it.
         */
        com.telnonex.band.DataFormat.ResultCode result = null;
        AlertDialog dialog = newDialogBuilder()
                .setTitle(R.string.recording_dialog_title)
                .setView(View.inflate(getLatchedActivity(), R.layout.progress_dialog_work, null))
                .setMessage(R.string.informative_please_wait)
                .create();
        boolean recordingStarted = false;

        @Override
        protected com.telnonex.band.DataFormat.ResultCode doInBackground(Void... args) {
            // The band's current activity picks the command. Sleep is stopped, no activity starts
            // sleep, and anything else returns null without sending a command.
            if (device.recordingInProgress() == com.telnonex.band.DataFormat.ActivityType.SLEEP) {
                recordingStarted = true;
                result = device.stopRecording();
            } else if (device.recordingInProgress() == com.telnonex.band.DataFormat.ActivityType.NONE) {
                recordingStarted = false;
                result = device.startRecordingOfType(com.telnonex.band.DataFormat.ActivityType.SLEEP);
            } else {
                return null;
            }

            // After an accepted command, the thread waits on this task's monitor for up to 10000
            // ms, and bandEvent can wake it early. If no event comes, the command's own result is
            // returned after the timeout.
            if (result == com.telnonex.band.DataFormat.ResultCode.OK) {
                synchronized(this) {
                    try {
                        this.wait(10000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // Registering in onPreExecute, before the command is sent, means an event answering
            // the command is not missed.
            BandEventDispatcher.addBandEventListener(this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(com.telnonex.band.DataFormat.ResultCode r) {
            dialog.dismiss();
            BandEventDispatcher.removeBandEventListener(this);

            // null means another activity was running; the message shows that activity, read again
            // from the band. Any result other than OK shows its code. OK shows no dialog here.
            if (r == null) {
                newDialogBuilder()
                        .setTitle(R.string.sleep_mode_title)
                        .setMessage(getString(R.string.error_band_has_activity_in_progress, device.recordingInProgress()))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            } else if (r != com.telnonex.band.DataFormat.ResultCode.OK) {
                newDialogBuilder()
                        .setTitle(R.string.sleep_mode_title)
                        .setMessage(getString(R.string.error_could_not_start_stop_activity, r))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }

        /**
         * Called by the dispatcher while the task is registered. A disconnect or an unrecoverable
         * connect error sets GENERAL_ERROR, and the start and stop results set OK. Connect and
         * sync-end events only rescan devices. Because result is already non-null after the
         * command, any event, even a rescan-only one, notifies and ends the wait.
         */
        @Override
        public void bandEvent(com.telnonex.band.BandEvent ev) {
            Log.d(TAG, "Incoming event " + ev);
            switch (ev.event) {
                case DISCONNECTED:
                    result = com.telnonex.band.DataFormat.ResultCode.GENERAL_ERROR;
                    break;
                case CONNECTED:
                    scanDevices();
                    break;
                case START_RECORDING_RESULT:
                    recordingStarted = true;
                    result = com.telnonex.band.DataFormat.ResultCode.OK;
                    break;
                case STOP_RECORDING_RESULT:
                    recordingStarted = false;
                    result = com.telnonex.band.DataFormat.ResultCode.OK;
                    break;
                case UNRECOVERABLE_CONNECT_ERROR:
                    result = com.telnonex.band.DataFormat.ResultCode.GENERAL_ERROR;
                    break;
                case SYNC_END_OK:
                    scanDevices();
                    break;
                case SYNC_END_FAIL:
                    scanDevices();
                    break;
                default:
                    break;
            }

            if (result != null) {
                synchronized(this) {
                    this.notify();
                }
            }
        }
    }

    @Override
    public void bandEvent(com.telnonex.band.BandEvent ev) {
        // Events may arrive off the UI thread. Posting to root runs handleEvent on the UI thread,
        // where views can be changed.
        root.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(ev);
            }
        });
    }

    private void handleEvent(com.telnonex.band.BandEvent ev) {
        // Dispatch on the ordinal of the band event type
        switch (ev.event.ordinal()) {
            // Matching on ordinals ties these cases to the declaration order of the event enum;
            // reordering its constants changes which events reach each branch. 15 and 36 only
            // rescan. 43 and 44 re-enable the button, set the recording display and show a toast.
            case 15:
            case 36:
                scanDevices();
                break;
            case 43:
                buttonMode.setEnabled(true);
                setRecordingInProgress(true);
                onRecordingStarted();
                break;
            case 44:
                buttonMode.setEnabled(true);
                setRecordingInProgress(false);
                onRecordingStopped();
                break;
            default:
                break;
        }
    }

    /**
     * Protected hooks, so a subclass can change the feedback after recording starts or stops.
     */
    protected void onRecordingStarted() {
        Toast.makeText(getLatchedActivity(), R.string.toast_started_recording, Toast.LENGTH_LONG).show();
    }

    protected void onRecordingStopped() {
        Toast.makeText(getLatchedActivity(), R.string.toast_stopped_recording, Toast.LENGTH_LONG).show();
    }

    /**
     * Stored under autoStartMode in the private "MyPref" file. apply writes to disk
     * asynchronously, but later reads in this process see the new value at once.
     */
    private void setAutoStartSleepModeSituation (boolean isChecked){

        SharedPreferences sharedPref =  getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("autoStartMode", isChecked);
        editor.apply();
    }

    /**
     * Returns false when the value was never saved.
     */
    private boolean currentAutoStartSleepModeSituation (){

        SharedPreferences sharedPref =  getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("autoStartMode", false);
    }

    /**
     * The four values go in separate keys and are read back by getStartSleepTimeAndStopSleepTime.
     */
    private void setStartSleepTimeAndStopSleepTime (int bedTimeHours, int bedTimeMinutes, int riseTimeHours, int riseTimeMinutes){

        SharedPreferences sharedPref =  getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt("startTimeHours", bedTimeHours);
        editor.putInt("startTimeMinutes", bedTimeMinutes);
        editor.putInt("stopTimeHours", riseTimeHours);
        editor.putInt("stopTimeMinutes", riseTimeMinutes);
        editor.apply();
    }

    /** Sets the bed and rise times to the saved ones and shows them. */
    private void showSavedTimes() {
        // vet holds bed hour, bed minute, rise hour and rise minute, in that order.
        int vet[] = getStartSleepTimeAndStopSleepTime();

        // Only hour and minute are set; the date and seconds stay as they were, and the slot
        // packing in onPause does not read them.
        startTime.set(Calendar.HOUR_OF_DAY , vet[0]);
        startTime.set(Calendar.MINUTE , vet[1]);

        endTime.set(Calendar.HOUR_OF_DAY , vet[2]);
        endTime.set(Calendar.MINUTE , vet[3]);

        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), mTextViewBedTime, startTime);
        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), mTextViewRiseTime, endTime);
    }

    private int[] getStartSleepTimeAndStopSleepTime (){

        // Defaults apply per key, so one missing key falls back only to its own part of 23:00 bed
        // or 07:00 rise.
        int vet[] = {23, 0, 7, 0};

        SharedPreferences sharedPref =  getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        vet[0] = sharedPref.getInt("startTimeHours", vet[0]);
        vet[1] = sharedPref.getInt("startTimeMinutes", vet[1]);
        vet[2] = sharedPref.getInt("stopTimeHours", vet[2]);
        vet[3] = sharedPref.getInt("stopTimeMinutes", vet[3]);

        return vet;
    }

    private void setSleepSite(com.telnonex.band.DataFormat.WearLocation location) {
        // A read-modify-write of the whole user config: the site is changed on the fetched
        // settings, and the object is stored back.
        com.telnonex.band.Database db = com.telnonex.band.Database.database();
        UserSettings settings = db.userConfig();

        settings.setSleepMeasurementSite(location);

        db.setUserConfig(settings);
        Log.d(TAG, "Set sleep site to " + location);
        // The tip flag is set only when no device is connected.
        if(!isAnyDeviceConnected())
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_SLEEP_MODE);
    }

    /**
     * Builds the profile JSON from the band database and AppPreferences and starts
     * UserProfileUploadTask. The method is static, so it uses no screen state and any caller can
     * run it.
     */
    public static void create_user_data_and_backup(){

        int decision_making = 1;
        int  gender = 2;

        UserProfile us = com.telnonex.band.Database.database().userConfig().user();

        com.telnonex.band.Database db = com.telnonex.band.Database.database();
        UserSettings settings = db.userConfig();
        UserProfile userdb = settings.user();

        // Female is sent as 2, anything else as 1.
        if(us.isFemale()){
            gender = 2;
        }else{
            gender = 1;
        }
        Calendar birthday_time = Calendar.getInstance();
        // birthDate is taken as seconds and multiplied by 1000 for milliseconds. This calendar is
        // used only for its time zone below, which is the device default.
        birthday_time.setTimeInMillis(userdb.birthDate() * 1000L);
        ZoneOverrideDateFormat _format = new ZoneOverrideDateFormat("yyyy-MM-dd");

        // Unit codes are 1 for metric and 2 for imperial, the same for height and weight below.
        if(AppPreferences.isMetricDistance()){
            decision_making = 1; //Metric is true at 1
        }else{
            decision_making = 2; //Imperial at 2
        }

        com.telnonex.band.DataFormat.WearLocation wl = settings.sleepMeasurementSite();

        int wearLocation;
        boolean autoSleep;

        // Wrist, and any site other than the pillow clip, give 1; the pillow clip gives 2.
        switch (wl){
            case WRIST_BAND:
                wearLocation = 1;
                break;

            case PILLOW_CLIP:
                wearLocation = 2;
                break;

            default:
                wearLocation = 1;
                break;
        }

        // A zero step threshold is reported as auto-stop off, and any other value as on.
        if(db.sleepStopStepThreshold() == 0){
            autoSleep = false;
        }else{
            autoSleep = true;
        }

        String[] timezone_list = settings.worldTimezonePriorityList();
        boolean activityAlert = db.userConfig().alert().enabled();

        int activityAlertDuration = db.userConfig().alert().durationMins();

        // The alert start and stop minutes become an hour shifted by the raw offset in whole
        // hours. The +24 then %24 keeps negative sums in 0..23. For example, 540 minutes (09:00)
        // at −5 h gives 4, and 120 minutes at −5 h gives −3, then 21. getRawOffset excludes
        // daylight saving, a +5:30 offset truncates to 5, and the minutes are not shifted.
        TimeZone tz = birthday_time.getTimeZone();

        //get start time and apply the raw time zone offset
        int startHour = ((db.userConfig().alert().startTimeMinsPastMidnight()/60+tz.getRawOffset()/3600000)%24+24)%24;
        int startMinutes = db.userConfig().alert().startTimeMinsPastMidnight()%60;

        // Zero-padded "HH:mm", so 4 and 0 give "04:00".
        String actStartTime = String.valueOf(String.format("%02d", startHour) + ":" + String.format("%02d", startMinutes));

        //get end time and apply the raw time zone offset
        int endHour = ((db.userConfig().alert().stopTimeMinsPastMidnight()/60+tz.getRawOffset()/3600000)%24+24)%24;
        int endminutes = db.userConfig().alert().stopTimeMinsPastMidnight()%60;

        String actSEndTime =  String.valueOf(String.format("%02d", endHour) + ":" + String.format("%02d", endminutes));

        int heightUnit = AppPreferences.isMetricHeight() ? 1 : 2;
        int weightUnit = AppPreferences.isMetricWeight() ? 1 : 2;

        // BMR, daily digest and sync are always sent as true.
        boolean bmr = true;

        int alarmSnoozed = db.userConfig().alarms().getSnoozeDurationMins();

        int step = db.userConfig().goal().completedThreshold();
        int sleep = db.userConfig().goal().sleepSecs();

        boolean display_daily = true;
        boolean sync = true;

        // All settings share one try. If a put throws, the keys after it are missing, but the
        // partly filled object is still used.
        JSONObject settingsObject = new JSONObject();
        try {
            settingsObject.put("distanceUnit", decision_making);
            settingsObject.put("sleepModePlacement",  wearLocation);
            settingsObject.put("sleepModeAutoStop",  autoSleep);
            settingsObject.put("heightUnit", heightUnit);
            settingsObject.put("weightUnit", weightUnit);
            settingsObject.put("activityAlert",  activityAlert);
            settingsObject.put("activityAlertDuration",  activityAlertDuration);
            settingsObject.put("activityAlertStartTime",  actStartTime);
            settingsObject.put("activityAlertEndTime",  actSEndTime);
            settingsObject.put("activityBmr",  bmr);
            settingsObject.put("alarmSnoozeDuration", alarmSnoozed);
            settingsObject.put("goalStepCount",  step);
            // The sleep goal is divided by 60 before sending.
            settingsObject.put("goalSleepDuration",  sleep/60);
            settingsObject.put("displayDailyDigest",  display_daily);
            settingsObject.put("sync",  sync);
            // Arrays.toString produces a single string such as "[a, b]", not a JSON array.
            settingsObject.put("timeZone",  Arrays.toString(timezone_list));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only registered devices of type Band are sent; devices of another type are skipped.
        com.telnonex.band.Device[] registeredWatches = db.deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);
        JSONArray deviceArrayObject = new JSONArray();
        for(com.telnonex.band.Device watch:registeredWatches){
            if (!(watch instanceof Band)) continue;
            JSONObject deviceObject = new JSONObject();
            Band realWatch = (Band)watch;
            Calendar calendar_ = Calendar.getInstance();
            ZoneOverrideDateFormat date = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

            //1 is primary
            Boolean pri = false;
            if(realWatch.userPriority() == 1){
                pri  = true;
            }else{
                pri  = false;
            }

            try {
                deviceObject.put("uuid", UUID.nameUUIDFromBytes(realWatch.getUUIDFromDB().getBytes()).toString());
                deviceObject.put("modelId",  realWatch.modelId());
                deviceObject.put("brandId",  realWatch.brandId());
                deviceObject.put("serial",  realWatch.serialNumber());
                deviceObject.put("firmwareVersion", realWatch.firmwareVersion());
                deviceObject.put("pairingDate",  date.format(realWatch.lastSyncTime()*1000L));
                deviceObject.put("master", pri);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            deviceArrayObject.put(deviceObject);
        }


        AlarmSet  alarmset= com.telnonex.band.Database.database().userConfig().alarms();
        JSONArray alarmsArray = new JSONArray();
        // Exactly 8 alarm slots, 0 through 7, are read, whether or not they are enabled.
        for (int alarmCount = 0; alarmCount < 8; alarmCount++){
            Alarm  alarm= alarmset.getAlarm(alarmCount);
            JSONObject alarmObject = new JSONObject();
            // For example, start 1410 (23:30) and stop 30 give −1380, wrapped to −1380 + 1440 = 60
            // minutes.
            int windowAlarm = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();
            if (windowAlarm < 0)
            {
                windowAlarm = 24*60 + windowAlarm; // make a window crossing midnight positive
            }
            List<Integer> list = new ArrayList<Integer>();
            // Bit s of the mask maps to day number s+1, so mask 5 (bits 0 and 2) gives [1, 3].
            // Mask 127 (all bits) and mask 0 (none) both give every day, 1 to 7.
            if ((alarm.dayMask() == 127) || (alarm.dayMask() == 0)) {
                for (int s = 0; s < 7; ++s) {
                    list.add(s + 1);
                }
            } else {
                for (int s = 0; s < 7; ++s) {
                    if ((alarm.dayMask() & (1 << s)) != 0) {
                        list.add(s + 1);
                    }
                }
            }

            // The reported time is the alarm's stop time, not its start.
            int hour = alarm.stopTimeMinsPastMidnight()/60;
            int minute = alarm.stopTimeMinsPastMidnight()%60;
            String timeAlarm = String.format("%02d", hour) + ":" + String.format("%02d", minute);
            JSONArray listDayMask = new JSONArray(list);

            try {
                alarmObject.put("time",  timeAlarm);
                alarmObject.put("window", windowAlarm);
                alarmObject.put("schedule", listDayMask);
                alarmObject.put("enabled", alarm.enabled());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            alarmsArray.put(alarmObject);
        }

        JSONObject mDataDic = new JSONObject();

        try {
            // Height in meters times 100, rounded to whole centimeters: 1.75 gives 175.
            mDataDic.put("height",(int) Math.round(userdb.heightMeters()*100.0) );
            mDataDic.put("weight",(float)userdb.weightKg());
            mDataDic.put("gender", gender);
            // birthDate is turned from seconds to milliseconds and formatted as yyyy-MM-dd.
            mDataDic.put("birthdate", String.valueOf(_format.format(userdb.birthDate() * 1000L)));
            mDataDic.put("alarms", alarmsArray);
            mDataDic.put("settings", settingsObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // toString(4) can throw JSONException. Because it shares a try with the upload, the
            // upload is then never started.
            Log.i("cloudBackup","ScreenNewSleepMode save_dic: "+ mDataDic.toString(4));
            new UserProfileUploadTask(mDataDic).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Uploads the user profile JSON to the cloud backup
    public static class UserProfileUploadTask extends AsyncTask<String, Void, String> {

        /**
         * The request body, set once by the constructor.
         */
        JSONObject json_save = null;

        public UserProfileUploadTask(JSONObject jSON )
        {
            this.json_save = jSON;
        }

        @Override
        protected String doInBackground(String... params) {
            String responseCode;
            try {
                // The access token is read from the default shared preferences on each run and
                // sent as a bearer header.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(com.telnonex.logging.AppContext.getContext());
                String access_token = sharedPreferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL url = new URL("https://backup.example/api/me");

                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                String bearer_format = "Bearer "+access_token;
                // Connect and read timeouts are 15 s each. On a timeout, the exception branch
                // returns the message string.
                httpCon.setReadTimeout(15000 /* milliseconds */);
                httpCon.setConnectTimeout(15000 /* milliseconds */);
                httpCon.setRequestMethod("PUT");
                httpCon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                httpCon.setRequestProperty("Authorization",bearer_format);
                httpCon.setDoInput(true);
                // setDoOutput(true) is required before getOutputStream can write the body.
                httpCon.setDoOutput(true);

                // Send request
                DataOutputStream wr = new DataOutputStream (
                        httpCon.getOutputStream ());
                wr.writeBytes (json_save.toString());
                wr.flush ();
                wr.close ();

                // getResponseCode completes the request and waits for the status line.
                responseCode = String.valueOf(httpCon.getResponseCode());
                Log.d("cloudBackup", "ScreenNewSleepMode save_user_profil_to_the_cloud, responseCode: " + responseCode);
                // Only 204 counts as success and returns "204". Any other code returns "false : "
                // plus the code, and an exception returns "Exception: " plus its message.
                if(responseCode.equals("204") )// If success
                {
                    Log.d("cloudBackup", "ScreenNewSleepMode save_user_profil_to_the_cloud, User profil SUCCESS SAVE");
                    return responseCode;

                }
                else
                {

                    Log.d("cloudBackup", "ScreenNewSleepMode save_user_profil_to_the_cloud, User profil ERROR SAVE");
                    return new String("false : "+responseCode);    // Error statement
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

    }


    /**
     * Parses major and minor: "7.4.1" gives 7*10+4 = 74. It needs at least two dots. With fewer,
     * indexOf gives −1 and substring throws, and parseInt throws on non-numeric parts. In onPause
     * the call sits inside a catch.
     */
    private int returnFirstTwoIntFromFirmwareVersion(String  firmware){
        int value = 0;
        String major = firmware.substring(0, firmware.indexOf("."));
        String afterMajor = firmware.substring(firmware.indexOf(".")+1, firmware.length());
        String minor = afterMajor.substring(0, afterMajor.indexOf("."));
        value = Integer.parseInt(major)*10 + Integer.parseInt(minor);
        return value;
    }
}
