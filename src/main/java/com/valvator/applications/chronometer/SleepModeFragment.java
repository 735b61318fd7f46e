/*
 * Lets the user start or stop a sleep recording on a band. For bands that report hardware version
 * 34, it also sets an automatic sleep window, which is written to the band when the screen pauses.
 * onResume registers for band events, finds a band with scanDevices and picks which layout groups
 * to show; band events are posted to the UI thread and update the record state. Two Calendar
 * fields hold the start and end times and are shared by the time picker, the time text and
 * onPause. These times and the auto-start flag are kept in the "MyPref" shared preferences. Start
 * and stop commands run in RecordingToggleTask, which waits for the band's reply before reporting
 * errors.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.ActivityType;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.SortOrder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Sleep recording mode fragment. You can tell the user to put on the band (on their wrist or clip it over their
 * pillow) and record their sleep data.
 */
public class SleepModeFragment extends BaseScreen implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener,
        BandEventListener {

    /**
     * Used as the log tag inside RecordingToggleTask; it takes the runtime class name, so a
     * subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * The inflated layout, kept so later callbacks can look up child views by id and change their
     * visibility.
     */
    private View root;
    private View buttonMode;
    /**
     * The band this screen acts on. scanDevices sets it; if it is still null, onPause tries the
     * "serial" argument and then WatchHelper. It stays null until a band is found.
     */
    private Band device = null;
    private ToggleButton tb;
    private View tvStart;
    private View tvStop;
    /**
     * Decides whether the time picker and the time text refer to startTime or endTime.
     */
    private RadioGroup picker;
    private TextView tvTime;
    /**
     * Both calendars get the saved times in onCreateView; only their hour and minute are used when
     * building the band schedule in onPause.
     */
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId is protected, so a subclass may supply another layout, but it must contain
        // every view id looked up here and in the other methods.
        root = inflater.inflate(getLayoutId(), container, false);
        buttonMode = root.findViewById(R.id.button_record);
        buttonMode.setOnClickListener(this);
        tb = root.findViewById(R.id.toggleButton);
        //give initial state to the Toggle Button
        tb.setChecked(currentAutoStartSleepModeSituation());
        // The listener is attached only after the saved state is applied above, so restoring the
        // toggle does not rewrite the preference or switch the layout.
        tb.setOnCheckedChangeListener(this);
        tvStart = root.findViewById(R.id.record_start);
        tvStop = root.findViewById(R.id.record_end);
        picker = root.findViewById(R.id.pickTimes);
        picker.setOnCheckedChangeListener(this);
        root.findViewById(R.id.button_chooseTime).setOnClickListener(this);
        tvTime = root.findViewById(R.id.fixedTextView);

        // Array order is start hour, start minute, end hour, end minute; with nothing saved this
        // gives 23:00 to 07:00. Only hour and minute are set, and the rest of each calendar is
        // never used.
        int[] changeStartTime = getStartSleepTimeAndStopSleepTime();
        startTime.set(Calendar.HOUR_OF_DAY, changeStartTime[0]);
        startTime.set(Calendar.MINUTE, changeStartTime[1]);
        endTime.set(Calendar.HOUR_OF_DAY, changeStartTime[2]);
        endTime.set(Calendar.MINUTE, changeStartTime[3]);
        if ("newFc".equals("alpinerX")) {
            changeTheTimeText();
        }
        return root;
    }

    protected ActivityType getRecordingType() {
        return ActivityType.SLEEP;
    }

    /**
     * Goes through devices in priority order and stops at the first connected Band. If no Band is
     * connected, device ends up as the last Band in the list; if the list has no Band at all, the
     * previous value is kept. With a connected band, its current recording type sets the
     * start/stop labels, and a recording of another type brings up an error dialog.
     */
    private void scanDevices() {
        for (Device dev : Database.database().deviceListSortedBy(SortOrder.PRIORITY, true)) {
            if (dev instanceof Band) {
                device = (Band) dev;
                if (device.connected()) {
                    break;
                }
            }
        }
        if (device != null && device.connected() && device != null) {
            ActivityType rip = device.recordingInProgress();
            if (rip == ActivityType.NONE) {
                setRecordingInProgress(false);
            } else if (rip == getRecordingType()) {
                setRecordingInProgress(true);
            } else {
                newDialogBuilder().setTitle(R.string.error).setMessage(R.string.other_recording_in_progress).setNegativeButton(R.string.ok, null).show();
            }
        }
    }
    //When the fragment closes, we set the data of AutoSleepMode

    @Override
    public void onPause() {
        // Resolves the band if scanDevices found none. For hardware version 34 it then sends the
        // packed sleep window when auto-start is on, or 0 when it is off. Nothing is sent for
        // other versions.
        super.onPause();
        Bundle args = getArguments();
        if (null == device && null != args) {
            String serial = args.getString("serial");
            Database db = Database.database();
            device = (Band) db.deviceForSerial(serial);
        }
        // Fallback used when there was no serial argument or the serial matched no device.
        if (device == null) device = WatchHelper.whichWatchForMyWatch();
        //At the point we set the sleep mode
        try {
            // Any exception in this block, including one from a device still null after both
            // lookups, is printed and swallowed, so the listener removal below still runs.
            if (device.hardwareVersion() == 34) {
                if (currentAutoStartSleepModeSituation()) {
                    int resultStart, resultEnd;
                    /*
                        Each time is encoded as a count of 10-minute slots: hour * 6 + minute / 10.
                        For ex. 8:40 gives 8*6=48 + 40/10=4 -> 52.
                        The start slot goes in the upper byte and the end slot in the lower byte of the value sent to the band.
                        */
                    if (startTime.get(Calendar.MINUTE) != 0) {
                        // Minutes are cut down to whole 10-minute slots, so 8:45 also gives 52.
                        // When the minute is 0 the else branch gives the same value, hour * 6; for
                        // example 23:00 gives 138 and 07:00 gives 42.
                        Log.d("SleepMode", "StartTime, hour: " + startTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + (startTime.get(Calendar.MINUTE) / 10));
                        resultStart = startTime.get(Calendar.HOUR_OF_DAY) * 6 + (startTime.get(Calendar.MINUTE) / 10);
                    } else {
                        Log.d("SleepMode", "StartTime, hour: " + startTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + startTime.get(Calendar.MINUTE));
                        resultStart = (startTime.get(Calendar.HOUR_OF_DAY) * 6 + (startTime.get(Calendar.MINUTE)));
                    }
                    Log.d("SleepMode", "start: " + resultStart);
                    if (endTime.get(Calendar.MINUTE) != 0) {
                        Log.d("SleepMode", "EndTime, hour: " + endTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + (endTime.get(Calendar.MINUTE) / 10));
                        resultEnd = (endTime.get(Calendar.HOUR_OF_DAY) * 6 + (endTime.get(Calendar.MINUTE) / 10));
                    } else {
                        Log.d("SleepMode", "EndTime, hour: " + endTime.get(Calendar.HOUR_OF_DAY) + " minutes: " + endTime.get(Calendar.MINUTE));
                        resultEnd = (endTime.get(Calendar.HOUR_OF_DAY) * 6 + (endTime.get(Calendar.MINUTE)));
                    }
                    //data to save and get the start and stop sleep time
                    setStartSleepTimeAndStopSleepTime(startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE));
                    Log.d("SleepMode", "end: " + resultEnd);
                    // The times are persisted only on this path, so with auto-start off or another
                    // hardware version the picked times are not saved. A slot is at most 23*6+5 =
                    // 143, so each fits in 8 bits. For 23:00 to 07:00: 138 << 8 = 35328, OR 42
                    // gives 35370.
                    int result = (resultStart << 8); //start slot in the upper byte
                    result = result | resultEnd; //end slot in the lower byte
                    Log.d("SleepMode", "result: " + Integer.toString(result));
                    Log.d("SleepMode", "result in bits: " + Integer.toString(result, 2));
                    //after this, we push the data to the band
                    device.begin_set_autostartsleep(result);
                } else
                    device.begin_set_autostartsleep(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pairs with the registration in onResume, so the fragment stops receiving band events
        // while paused.
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * While recording, shows the stop label and the wearing notice; otherwise shows the start
     * label and the press-start prompt.
     */
    private void setRecordingInProgress(boolean inProgress) {
        if (inProgress) {
            tvStart.setVisibility(View.INVISIBLE);
            tvStop.setVisibility(View.VISIBLE);
            root.findViewById(R.id.wearing_band_not_counting).setVisibility(View.VISIBLE);
            root.findViewById(R.id.press_start).setVisibility(View.INVISIBLE);
        } else {
            tvStop.setVisibility(View.INVISIBLE);
            tvStart.setVisibility(View.VISIBLE);
            root.findViewById(R.id.wearing_band_not_counting).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.press_start).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // The listener is registered before scanDevices, so connect and sync events that arrive
        // later trigger a rescan. The layout then depends on whether a band was found, its
        // hardware version and the saved auto-start flag.
        super.onResume();
        BandEventDispatcher.addBandEventListener(this);
        setTitle(getString(R.string.sleep_mode_title));
        scanDevices();
        // With no band found, the standard record layout with the record button is what ends up
        // visible.
        if (null == device) {
            //if is XR this will show the SleepMode options
            if ("newFc".equals("alpinerX")) {
                root.findViewById(R.id.sleepModeLayout).setVisibility(View.VISIBLE);
                root.findViewById(R.id.record_linear).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_record).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.center_layout).setVisibility(View.INVISIBLE);
            }
            //else we show the normal record options
            else {
                root.findViewById(R.id.sleepModeLayout).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_record).setVisibility(View.VISIBLE);
                root.findViewById(R.id.center_layout).setVisibility(View.INVISIBLE);
            }
        } else {
            // For version 34 the saved flag picks between the time-window controls and the
            // sleep-mode layout. These are the same visibility sets the toggle listener uses, so
            // the two places must change together. Other versions get the standard record layout.
            Log.d("ScreenSleepMode", "version: " + device.hardwareVersion());
            //a band with hardware version 34 gets the Sleep Mode options
            if (device.hardwareVersion() == 34) {
                //if the AutoStartSleepMode toggle button is enabled we show the sleepModeOptions
                if (currentAutoStartSleepModeSituation()) {
                    root.findViewById(R.id.sleepModeLayout).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.record_linear).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.record_layout).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.button_record).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.center_layout).setVisibility(View.VISIBLE);
                    picker.setVisibility(View.VISIBLE);
                    root.findViewById(R.id.button_chooseTime).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.time_picker_label).setVisibility(View.VISIBLE);
                }
                //else we show the Record button
                else {
                    root.findViewById(R.id.record_linear).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.sleepModeLayout).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.button_record).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.center_layout).setVisibility(View.VISIBLE);
                    picker.setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.button_chooseTime).setVisibility(View.INVISIBLE);
                    root.findViewById(R.id.time_picker_label).setVisibility(View.INVISIBLE);
                }

            } else {
                root.findViewById(R.id.sleepModeLayout).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_record).setVisibility(View.VISIBLE);
                root.findViewById(R.id.center_layout).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Saves the flag straight away, but the band itself is only updated in onPause. The two
        // visibility sets below mirror those in onResume for version-34 bands.
        if (compoundButton.getId() == R.id.toggleButton) {
            // Save the new auto start sleep mode situation.
                setAutoStartSleepModeSituation(b);
            //Then if enabled is true
            if (b) {
                root.findViewById(R.id.sleepModeLayout).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record_linear).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.record_layout).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.button_record).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.center_layout).setVisibility(View.VISIBLE);
                picker.setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_chooseTime).setVisibility(View.VISIBLE);
                root.findViewById(R.id.time_picker_label).setVisibility(View.VISIBLE);
            }
            //if enabled is false
            else {
                root.findViewById(R.id.record_linear).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.sleepModeLayout).setVisibility(View.VISIBLE);
                root.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                root.findViewById(R.id.button_record).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.center_layout).setVisibility(View.VISIBLE);
                picker.setVisibility(View.INVISIBLE);
                root.findViewById(R.id.button_chooseTime).setVisibility(View.INVISIBLE);
                root.findViewById(R.id.time_picker_label).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Switching between start and end refreshes the text to show the selected calendar's time.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        changeTheTimeText();
    }

    @Override
    public void onClick(View v) {
        // A connected band is required; the task itself decides whether to start or stop.
        if (v.getId() == R.id.button_record) {
            if (null != device && device.connected()) {
                new RecordingToggleTask().execute();
            } else {
                newDialogBuilder().setTitle(R.string.no_band_connected).setMessage(R.string.band_required_for_recording).setNegativeButton(R.string.ok, null).show();
            }
        }
        //The choose time is clicked, so we need to change the time
        else if (v.getId() == R.id.button_chooseTime) {
            // Any checked id other than startButton, including none, edits endTime. The listener
            // writes straight into the shared calendar, so the picked time is what onPause later
            // encodes and saves.
            final Calendar cal;
            //if the start time is selected...
            if (picker.getCheckedRadioButtonId() == R.id.startButton) cal = startTime;
                //or the in other case the end time is selected...
            else cal = endTime;
            TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    //Here we set the values of the calendar cal to the parameters of the time picker
                    ChronometerUtils.initCalendarTime(cal, hourOfDay, minute, 0);
                    //The fixed text must change
                    changeTheTimeText();
                }
            };
            // The dialog opens at the chosen calendar's current hour and minute.
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            IntervalTimePickerDialog timeDlg = new IntervalTimePickerDialog(getLatchedActivity(), onTimeSetListener, hour, minute, 10);
            timeDlg.setTitle(R.string.prompt_for_roll_over_time);
            timeDlg.show();
        }
    }

    /**
     * Handling is posted to the root view, so it runs on the UI thread where views are touched.
     */
    @Override
    public void bandEvent(final BandEvent event) {
        Log.i("Screen", "BandEvent " + event);
        root.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(event);
            }
        });
    }

    /**
     * Matches events by enum ordinal: 15 and 36 trigger a rescan, 43 marks the recording as
     * started and 44 as stopped. Both 43 and 44 re-enable the record button and show a toast;
     * other codes are ignored.
     */
    private void handleEvent(BandEvent ev) {
        // events are matched by the ordinal of their code
        int code = ev.event.ordinal();
        switch (code) {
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
     * These two hooks are protected so a subclass can react differently; by default each shows a
     * long toast.
     */
    protected void onRecordingStarted() {
        Toast.makeText(getLatchedActivity(), R.string.recording_started, Toast.LENGTH_LONG).show();
    }

    protected void onRecordingStopped() {
        Toast.makeText(getLatchedActivity(), R.string.recording_stopped, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends one start or stop command, then blocks its background thread until an event wakes it
     * or 10 seconds pass. The progress dialog is built when the task is constructed and shown in
     * onPreExecute. The task listens for band events only between onPreExecute and onPostExecute.
     */
    class RecordingToggleTask extends AsyncTask<Void, Void, ResultCode> implements BandEventListener {
        /**
         * Set by doInBackground from the command's return value and overwritten by result or error
         * events, so the value returned after the wait reflects the band's reply if one came in
         * time.
         */
        ResultCode result = null;
        AlertDialog dialog = newDialogBuilder().setTitle(R.string.waiting).setView(View.inflate(getLatchedActivity(), R.layout.widget_progress_bar, null)).setMessage(R.string.wait_while_recording_starts_or_stops).create();
        boolean recordingStarted = false;

        @Override
        public void bandEvent(BandEvent event) {
            // Disconnect and unrecoverable connect errors set GENERAL_ERROR, and start/stop
            // results set OK; sync and connect events only rescan. Once result holds a value, any
            // event wakes the waiting thread, not only a result event. notify must hold the task's
            // own monitor, the same one doInBackground waits on.
            Log.d(TAG, "Incoming event " + event);
            switch (event.event) {
                case DISCONNECTED:
                    result = ResultCode.GENERAL_ERROR;
                    break;
                case STOP_RECORDING_RESULT:
                    recordingStarted = false;
                    result = ResultCode.OK;
                    break;
                case START_RECORDING_RESULT:
                    result = ResultCode.OK;
                    recordingStarted = true;
                    break;
                case UNRECOVERABLE_CONNECT_ERROR:
                    result = ResultCode.GENERAL_ERROR;
                    break;
                case SYNC_END_OK:
                    scanDevices();
                    break;
                case CONNECTED:
                    scanDevices();
                    break;
                case SYNC_END_FAIL:
                    scanDevices();
                    break;
                default:
                    break;
            }
            if (null != result) {
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        protected ResultCode doInBackground(Void... params) {
            // If this screen's type is recording, it is stopped; if nothing is recording, one is
            // started. Any other recording returns null, which onPostExecute reports as a bad
            // state. Only an OK command result leads to the wait.
            if (device.recordingInProgress() == getRecordingType()) {
                recordingStarted = true;
                result = device.stopRecording();
            } else if (device.recordingInProgress() == ActivityType.NONE) {
                recordingStarted = false;
                result = device.startRecordingOfType(getRecordingType());
            } else {
                return null;
            }
            if (ResultCode.OK == result) {
                synchronized (this) {
                    try {
                        // Waits at most 10000 ms; a timeout is not treated as an error, and result
                        // keeps whatever it holds.
                        wait(10000);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Registered before the command is sent so the reply event is not missed.
            BandEventDispatcher.addBandEventListener(this);
            dialog.show();
        }

        @Override
        protected void onPostExecute(ResultCode rc) {
            // Null means another recording type was active; any other non-OK code is shown inside
            // the error message. On success the screen is updated by the fragment's own event
            // handling, not here.
            dialog.dismiss();
            BandEventDispatcher.removeBandEventListener(this);
            if (null == rc) {
                newDialogBuilder().setTitle(R.string.error).setMessage(getString(R.string.bad_state_for_recording_button, device.recordingInProgress())).setNegativeButton(R.string.ok, null).show();
            } else if (ResultCode.OK != rc) {
                newDialogBuilder().setTitle(R.string.error).setMessage(getString(R.string.recording_command_error, rc)).setNegativeButton(R.string.ok, null).show();
            }
        }


    }

    //Set the sleep situation which can be true or false
    private void setAutoStartSleepModeSituation(boolean situation) {
        // Stored in the private "MyPref" file under "autoStartMode". apply writes to disk
        // asynchronously, but reads right after it already see the new value.
        SharedPreferences sharePref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean("autoStartMode", situation);
        editor.apply();
    }
    //Gets the sleep situation

    private boolean currentAutoStartSleepModeSituation() {
        // Defaults to false, so auto-start stays off until the user turns it on.
        SharedPreferences sharePref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        return sharePref.getBoolean("autoStartMode", false);
    }

    //Saves the Start Sleep Time and the Finish Sleep Time
    private void setStartSleepTimeAndStopSleepTime(int startHour, int startMinute, int endHour, int endMinute) {
        // Keeps the raw hour and minute rather than the 10-minute slot, so onCreateView restores
        // the exact picked time.
        SharedPreferences sharePref = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putInt("startTimeHours", startHour);
        editor.putInt("startTimeMinutes", startMinute);
        editor.putInt("stopTimeHours", endHour);
        editor.putInt("stopTimeMinutes", endMinute);
        editor.apply();
    }

    //Gets the Start sleep time and the Finish Sleep Time
    private int[] getStartSleepTimeAndStopSleepTime() {
        // The defaults give a 23:00 start and a 07:00 end when nothing has been saved.
        SharedPreferences sharePreference = getContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        int[] result = new int[4];
        result[0] = sharePreference.getInt("startTimeHours", 23);
        result[1] = sharePreference.getInt("startTimeMinutes", 0);
        result[2] = sharePreference.getInt("stopTimeHours", 7);
        result[3] = sharePreference.getInt("stopTimeMinutes", 0);
        return result;
    }

    /*The text changes to tell the user the time that he/she just picked is for the first or second interval time.
      Has to check which interval time is checked from the radio group, and set the time text view to the proper text.
     */
    private void changeTheTimeText() {
        // If neither radio button is checked, cal stays null and is passed on as null.
        Calendar cal = null;
        if (picker.getCheckedRadioButtonId() == R.id.startButton) {
            cal = startTime;
        } else if (picker.getCheckedRadioButtonId() == R.id.endButton) {
            cal = endTime;

        }
        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvTime, cal);
    }

    /*
     * Shows the chosen start and end times and closes the screen when confirmed.
     */
    public void openAlertDialog() {
        // Both times are formatted as 24-hour HH:mm inside the message; yes finishes the screen,
        // and no only closes the dialog.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        Date startDate = startTime.getTime();
        Date endDate = endTime.getTime();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setMessage(getResources().getString(R.string.warnDataSyncAndAlarmDataProcessed, timeFormat.format(startDate), timeFormat.format(endDate)));
        alertBuilder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SleepModeFragment.this.finish();
            }
        });
        alertBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Layout inflated by onCreateView; it must provide all the view ids this class looks up.
     */
    protected int getLayoutId() {
        return R.layout.widget_sleep_record;
    }
}
