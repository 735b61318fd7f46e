/*
 * Creates a new sleep recording or edits an existing one. The fragment arguments choose the mode:
 * a positive "dateMS" prefills times for manual entry, otherwise "dbid" loads a recording from the
 * database. Two calendars, startTime and endTime, hold the range; the radio picker selects which
 * one the date and time rows edit, and updateAll redraws those rows after every change. Saving
 * runs in a background task that picks one of three database paths, then stores the end time and
 * duration in preferences so the next manual entry starts from them.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.SortOrder;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class RecordingDetailFragment extends BaseScreen
    implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Default preferences of the application, holding the last saved end-of-sleep time and
	 * duration used to prefill manual entry.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChronometerApplication.getApplication());
	
    private RadioGroup picker;
    private TextView tvInfo;
    private View buttonSave;
    private View buttonCancel;
    private View buttonDelete;
    private TextView tvDate;
    private TextView tvTime;
    
    private Calendar startTime = Calendar.getInstance();
    private Calendar endTime = Calendar.getInstance();
    /**
     * Null means manual-entry mode; when non-null it is the recording being edited, which also
     * decides the save path and whether delete is shown.
     */
    private SleepRecording recording;
    
    /**
     * The end is stored as minutes after midnight and the duration in minutes.
     */
    private final static String PREF_SLEEP_END = "PREF_SLEEP_END";
	private final static String PREF_SLEEP_DURATION = "PREF_SLEEP_DURATION";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_recording_detail, parent, false);
        picker = (RadioGroup) v.findViewById(R.id.picker);
        tvInfo = (TextView) v.findViewById(R.id.tvInfo);
        buttonCancel = v.findViewById(R.id.buttonCancel);
        buttonDelete = v.findViewById(R.id.buttonDelete);
        buttonSave = v.findViewById(R.id.buttonSave);
        tvDate = (TextView) v.findViewById(R.id.tvDate);
        tvTime = (TextView) v.findViewById(R.id.tvTime);
        
        buttonCancel.setOnClickListener(this);
        buttonDelete.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
        picker.setOnCheckedChangeListener(this);
        v.findViewById(R.id.viewTime).setOnClickListener(this);
        v.findViewById(R.id.viewDate).setOnClickListener(this);
        
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A missing or zero "dateMS" selects edit mode.
        long timeMS = getArguments().getLong("dateMS", 0);
        if (timeMS > 0) {
        	Date date = new Date(timeMS);
            endTime.setTime(date);
            startTime.setTime(date);
            // Both calendars start on the given date, with start one day earlier, so the hour-only
            // defaults below give, for example, 22:00 on the previous day to 07:00 on that date.
            startTime.add(Calendar.DAY_OF_YEAR, -1);
            
    		int end = prefs.getInt(PREF_SLEEP_END, -1);
    		int duration = prefs.getInt(PREF_SLEEP_DURATION, -1);
    		// Example: end 450 gives 7:30 (450/60=7, 450%60=30); duration 510 minutes moves start
    		// back 8.5 hours to 23:00 on the previous day.
    		if(end != -1 && duration != -1){
    			ChronometerUtils.initCalendarTime(endTime, end/60, end%60, 0);
    			startTime.setTimeInMillis(endTime.getTimeInMillis());
    			startTime.add(Calendar.MINUTE, -duration);
    		}else{
    			ChronometerUtils.initCalendarTime(startTime, 22, 0, 0);
    			ChronometerUtils.initCalendarTime(endTime, 7, 0, 0);
    		}
        } else {
            long dbid = getArguments().getLong("dbid");
            recording = (SleepRecording) Database.database().recordingRecForId(dbid);
            // Stored times are whole seconds; the cast to long before multiplying keeps the
            // millisecond value from overflowing int.
            startTime.setTimeInMillis(((long) recording.startDateGMT()) * 1000L);
            endTime.setTimeInMillis(((long) recording.endDateGMT()) * 1000L);
            // Each calendar is shown in the band's offset at that moment, so times match the
            // band's local clock even if it differs from the phone's.
            setCalendarTimeZone(startTime, recording.bandTimeZone());
            setCalendarTimeZone(endTime, recording.bandTimeZoneEnd());
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Uses the same "dateMS" test as onStart to choose the title.
        if (getArguments().getLong("dateMS", 0) != 0) {
            setTitle(getString(R.string.manually_enter_sleep));
        } else {
            setTitle(getString(R.string.edit_sleep_recording));
        }
        updateAll();
    }
    
    private void updateAll(){
        if (recording == null) {
            buttonDelete.setVisibility(View.GONE);
            // Devices are sorted by priority with ds[0] treated as primary; only the primary's
            // hardware version can change the text, and if nothing matches, tvInfo keeps its
            // layout text.
            Device[] ds = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
            for (Device d : ds) {
            	boolean isPrimary = ds[0].serialNumber().equals(d.serialNumber());
            	Log.e("do", "test_device: " + d.serialNumber() + " priority: " + isPrimary + " HW: " + d.hardwareVersion());
                if(d.hardwareVersion() == 31 && isPrimary){
                    tvInfo.setText(R.string.push_band_button3x_tc);
                }
                if(d.hardwareVersion() == 18 && isPrimary || d.hardwareVersion() == 30 && isPrimary || d.hardwareVersion() == 33 && isPrimary){
                	tvInfo.setText(R.string.push_band_button3x_as);
                }
            }
        } else {
            buttonDelete.setVisibility(View.VISIBLE);
            tvInfo.setText(R.string.edit_sleep_note);
        }
        
        Calendar calendar = null;
        // The shown date and time follow whichever radio button is checked.
        if (picker.getCheckedRadioButtonId() == R.id.startTime) {
            calendar = startTime;
        } else if (picker.getCheckedRadioButtonId() == R.id.endTime) {
            calendar = endTime;
        }
        
        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvTime, calendar);
        // Shows the word for today instead of a date when the chosen day is today.
        if (ChronometerUtils.isSameDay(calendar.getTime(), new Date())) {
            tvDate.setText(R.string.today);
        } else {
            tvDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime()));
        }
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.viewTime) {
            Calendar cal;
            // Unlike updateAll, any selection other than startTime edits endTime here.
            if (picker.getCheckedRadioButtonId() == R.id.startTime) {
                cal = startTime;
            } else {
                cal = endTime;
            }
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute){
                    // Sets the time of day on the chosen calendar, then clampCalendar pulls it
                    // back if it now lies in the future.
                    ChronometerUtils.initCalendarTime(cal, hourOfDay, minute, 0);
                    clampCalendar(cal);
                    updateAll();
                }
            };
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            IntervalTimePickerDialog intervalTimePickerDialog = new IntervalTimePickerDialog(getLatchedActivity(), listener, hourOfDay, minute, 5);
            intervalTimePickerDialog.setTitle(R.string.dialog_select_time);
            intervalTimePickerDialog.show();
            
        } else if (v.getId() == R.id.viewDate) {
            Calendar cal;
            if (picker.getCheckedRadioButtonId() == R.id.startTime) {
                cal = startTime;
            } else {
                cal = endTime;
            }
            // The date picker is built in code and placed in a dialog; hiding the calendar view
            // leaves only the date fields.
            DatePicker dp = new DatePicker(getLatchedActivity());
            dp.init(
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                null);
            dp.setCalendarViewShown(false);
            newDialogBuilder()
                .setTitle(R.string.dialog_select_date)
                .setView(dp)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The calendar changes only on OK; cancel leaves it unchanged.
                        ChronometerUtils.initCalendar(cal, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                        clampCalendar(cal);
                        updateAll();
                    }
                })
                .show();
            
        } else if (v.getId() == R.id.buttonCancel) {
            finish();
            
        } else if (v.getId() == R.id.buttonDelete) {
            // Only reachable in edit mode, because updateAll hides this button when recording is
            // null.
            Database.database().deleteRecording(recording.dbid());
            finish();
            
        } else if (v.getId() == R.id.buttonSave) {
            // Created but not shown; the delayed runnable in onPreExecute shows it.
            final AlertDialog d = newDialogBuilder()
                .setTitle(R.string.loading)
                .setView(View.inflate(getLatchedActivity(), R.layout.dialog_progress, null))
                .create();

            new AsyncTask<Void, Void, ResultCode>() {
                // Written in onPostExecute and read by the delayed runnable, both on the UI
                // thread, so the dialog is never shown after the save has finished.
                boolean done = false;
                @Override
                protected void onPreExecute() {
                    // show the progress dialog only if saving takes longer than 300 ms
                    v.postDelayed(
                        new Runnable() { @Override public void run() { if (!done) d.show(); } },
                        300);
                }
                @Override
                protected ResultCode doInBackground(Void... params)
                {
                    // Seconds since the epoch, as the database uses them.
                    int startTimeS = (int) (startTime.getTimeInMillis()/1000);
                    int endTimeS = (int) (endTime.getTimeInMillis()/1000);

                    if (endTimeS - startTimeS > 86400) {
                        // don't allow > 24 hours, shift the start 24 hours into the future
                        startTimeS += 86400;
                    }
                    ResultCode rc;
                    if (recording == null) {
                        // Offsets in seconds at each instant, for example UTC+2 gives 7200.
                        // createSleepRecording receives local-adjusted times, while
                        // manuallyEnterSleep receives GMT seconds plus the start offset
                        // separately.
                        int startTimeZone = TimeZone.getDefault().getOffset(startTime.getTimeInMillis()) / 1000;
                        int endTimeZone = TimeZone.getDefault().getOffset(endTime.getTimeInMillis()) /1000;
                        rc = Database.database().createSleepRecording(new SleepRecording[1], startTimeS + startTimeZone, endTimeS + endTimeZone);
                        if (rc == ResultCode.NO_DATA) {
                            // no band data for this range, so enter the sleep manually
                            rc = Database.database().manuallyEnterSleep(
                                startTimeS, endTimeS, startTimeZone,
                                ChronometerUnitsAndDates.toABLocation(getApp().getLocation()),
                                new SleepRecording[1]);
                            
							if (ResultCode.OK == rc) {
								// doInBackground runs off the UI thread, so the notice dialog is
								// posted to it.
								getLatchedActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										newDialogBuilder()
												.setTitle(R.string.recording_unsynced_title)
												.setMessage(R.string.recording_unsynced_msg)
												.setNegativeButton(R.string.ok,
														null).show();
									}
								});
							}
                        }
                    } else if (recording.isManuallyCreated()) {
                        // A zero or negative length is rejected before anything is deleted.
                        if (startTimeS >= endTimeS) {
                            rc = ResultCode.PARAM_ERR;
                        } else {
                            int startTimeZone = TimeZone.getDefault().getOffset(startTime.getTimeInMillis()) / 1000;                        
                            Database db = Database.database();
                            // The old range and offset are captured before deletion so they can be
                            // re-entered if the new times fail.
                            int oldStartS = recording.startDateGMT();
                            int oldEndS = recording.endDateGMT();
                            int oldTimeZone = recording.bandTimeZone();
                            // The old entry is removed before the replacement is created; the
                            // restore below depends on the values captured above.
                            db.deleteRecording(recording.dbid());
                            rc = db.manuallyEnterSleep(
                                startTimeS, endTimeS, startTimeZone,
                                ChronometerUnitsAndDates.toABLocation(getApp().getLocation()),
                                new SleepRecording[1]);
                            if (rc != ResultCode.OK) {
                                // the new times were rejected, so put the original recording back
                                db.manuallyEnterSleep(
                                    oldStartS, oldEndS, oldTimeZone,
                                    recording.location(),
                                    new SleepRecording[1]);
                            }
                        }
                    } else {
                        // Band recordings keep their stored band offsets; only the start and end
                        // seconds change.
                        rc = Database.database().changeSleepRecordingTimes(
                                recording,
                                startTimeS, recording.bandTimeZone(),
                                endTimeS, recording.bandTimeZoneEnd(),
                                new SleepRecording[1]);
                    }
                    
                    // Saved whatever rc is, using endTime's own time zone. Example: an end of
                    // 07:30 gives 450, and a range from 23:00 to 07:30 (30600 s) gives a duration
                    // of 510.
                    int minutesFromMidnight = endTime.get(Calendar.HOUR_OF_DAY)*60 + endTime.get(Calendar.MINUTE);
        			int durationMinutes = (endTimeS - startTimeS)/60;
        			SharedPreferences.Editor prefsEdit = prefs.edit();
        			prefsEdit.putInt(PREF_SLEEP_END, minutesFromMidnight);
        			prefsEdit.putInt(PREF_SLEEP_DURATION, durationMinutes);
        			prefsEdit.apply();
        			
                    return rc;
                }

                @Override
                protected void onPostExecute(ResultCode result)
                {
                    // Set before dismiss, so a pending delayed runnable will not show the dialog.
                    done = true;
                    d.dismiss();
                    switch (result) {
                    case OK:
                        break;
                    case OVERLAPPING:
						newDialogBuilder().setTitle(R.string.recording_err_title)
								.setMessage(R.string.recording_err_overlap)
								.setNegativeButton(R.string.ok, null).show();
                        break;
                    default:
						newDialogBuilder()
								.setTitle(R.string.recording_err_title)
								.setMessage(R.string.recording_err_general)
								.setNegativeButton(R.string.ok, null).show();
                        break;
                    }
                    // The screen closes for every result; on errors the message dialog is shown
                    // first.
                    finish();
                }
            }.execute();
        }
    }

    /**
     * A future time is replaced by now rounded down to a 5-minute boundary, for example 10:37:20
     * becomes 10:35:00 (currentTime % 300000 is removed).
     */
    private void clampCalendar(Calendar cal)
    {
        // make sure we aren't in the future
        long time = cal.getTimeInMillis();
        long currentTime = System.currentTimeMillis();
        
        if (time > currentTime) {
            cal.setTimeInMillis(currentTime - currentTime % (5*60*1000));
        }
    }
    
    private void setCalendarTimeZone(Calendar cal, int timeZoneOffsetSeconds)
    {
        // The offset arrives in seconds, for example 3600 becomes 3600000 ms; the zone is replaced
        // only when the calendar's current offset at that instant differs.
        int timeZoneOffset = timeZoneOffsetSeconds * 1000;
        if (cal.getTimeZone().getOffset(cal.getTimeInMillis()) != timeZoneOffset) {
            SimpleTimeZone stz = new SimpleTimeZone(timeZoneOffset, "bandlocal");
            cal.setTimeZone(stz);
        }
    }
    
    /**
     * Switching between start and end redraws the date and time rows for the newly selected
     * calendar.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
    	updateAll();
    }
}
