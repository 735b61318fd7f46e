/*
 * Shows an editor for one alarm slot of the stored alarm set. It turns the "alarmIndex" argument
 * into a slot, loading an existing alarm or filling the slot with defaults for a new one. Stop
 * time, window length, repeat days, the enabled toggle and delete all change only the in-memory
 * alarm object, and updateAll refreshes the labels after time edits. onPause writes that object
 * back into the user settings, schedules an upload and pops the editor off the back stack.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The fragment is its own listener for the clickable rows, the enabled toggle, the seven day
 * checkboxes and the radio group that picks which pane is shown.
 */
public class AlarmEditFragment extends BaseScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    public static final String STACK_TAG = "ALARM_EDIT";
    private Alarm alarm;
    /**
     * Slot of the alarm inside the AlarmSet; once onCreateView has decoded the argument it is
     * never negative, and onPause stores the alarm back at this slot.
     */
    private int alarmIndex;
    private View root;
    ViewGroup layoutTime, layoutWindow, layoutRepeat;
    ToggleButton tbEnabled;
    TextView tvStopTime, tvWindow, tvWindowMsg;
    CheckBox[] days;
    RadioGroup picker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // Without an initialised application there is no database to read from, so no view is
        // built.
        if (!ChronometerApplication.getApplication().initted()) return null;

        alarmIndex = getArguments().getInt("alarmIndex");
        AlarmSet alarmSet = Database.database().userConfig().alarms();
        if (alarmIndex >= 0) { // existing alarm
            alarm = alarmSet.getAlarm(alarmIndex);
        } else {
            // creating a new alarm; the negative index encodes the slot to use
            alarmIndex = -1 - alarmIndex;
            alarm = alarmSet.getAlarm(alarmIndex);
            alarm.setUserData(new byte[1]);
            // 0x7F sets bits 0 to 6, so the alarm repeats on all seven days, in the Sunday-first
            // bit order the days array uses.
            alarm.setDayMask(0x7F);
            // The default window runs from 420 to 450 minutes, which is 07:00 to 07:30, a
            // 30-minute window.
            alarm.setMinutesPastMidnightStartAndStopTime(420, 450);
            alarm.setEnabled(true);
            alarm.setInUse(true);
        }

        root = inflater.inflate(R.layout.alarm_edit, container, false);

        root.findViewById(R.id.rowStopTime).setOnClickListener(this);
        root.findViewById(R.id.rowWindow).setOnClickListener(this);
        root.findViewById(R.id.tvDelete).setOnClickListener(this);

        tbEnabled = (ToggleButton) root.findViewById(R.id.tbEnabled);
        tbEnabled.setChecked(alarm.enabled());
        // The listener is attached only after the initial setChecked, so loading the stored state
        // does not write it back into the alarm.
        tbEnabled.setOnCheckedChangeListener(this);
        layoutTime = (ViewGroup) root.findViewById(R.id.layoutTime);
        layoutWindow = (ViewGroup) root.findViewById(R.id.layoutWindow);
        layoutRepeat = (ViewGroup) root.findViewById(R.id.layoutRepeat);
        tvStopTime = (TextView) root.findViewById(R.id.tvStopTime);
        tvWindow = (TextView) root.findViewById(R.id.tvWindow);
        tvWindowMsg = (TextView) root.findViewById(R.id.tvWindowMsg);
        days = new CheckBox[] {
                (CheckBox) root.findViewById(R.id.cbSun),
                (CheckBox) root.findViewById(R.id.cbMon),
                (CheckBox) root.findViewById(R.id.cbTue),
                (CheckBox) root.findViewById(R.id.cbWed),
                (CheckBox) root.findViewById(R.id.cbThu),
                (CheckBox) root.findViewById(R.id.cbFri),
                (CheckBox) root.findViewById(R.id.cbSat),
        };
        // Must run after the text views above are found, because it writes into them.
        updateAll();
        int day = 0;
        for (CheckBox cb : days) {
            // Bit number day matches days[day], e.g. bit 1 is Monday; each box is checked before
            // its listener is attached, for the same reason as the toggle.
            if ((alarm.dayMask() & (1 << day)) != 0) cb.setChecked(true);
            else cb.setChecked(false);
            cb.setOnCheckedChangeListener(this);
            day++;
        }

        picker = (RadioGroup) root.findViewById(R.id.rgPicker);
        // RadioGroup ignores a check of the id that is already checked, so clearing first makes
        // the check of rbTime below a real change that fires the listener and sets pane
        // visibility.
        picker.check(-1);
        picker.setOnCheckedChangeListener(this);
        picker.check(R.id.rbTime);

        return root;
    }

    private void updateAll() {
        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvStopTime, alarm.stopTimeMinsPastMidnight());
        int mins = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();
        // Windows may cross midnight: start 1410 (23:30) and stop 30 (00:30) give -1380, which
        // wraps to 60.
        if (mins < 0) mins += 1440;
        tvWindow.setText(String.format("%02d", mins));

        SimpleDateFormat sdf = WatchHelper.getBestTimeFormat(getLatchedActivity());
        Calendar cal = Calendar.getInstance();
        int min = alarm.stopTimeMinsPastMidnight();
        // Splits minutes past midnight into hour and minute, e.g. 450 gives hour 7 and minute 30.
        int hour = min / 60;
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min - hour * 60);
        String msg1 = sdf.format(cal.getTime()).toLowerCase();

        try {
            // A zero-length window shows only the stop time; otherwise the message gets the start
            // time first, then the stop time.
            if (alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight() == 0) {
                tvWindowMsg.setText(getResources().getString(R.string.alarm_edit_window1, msg1));
            } else {
                min = alarm.startTimeMinsPastMidnight();
                hour = min / 60;
                cal.set(Calendar.MINUTE, min - hour * 60);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                String msg2 = sdf.format(cal.getTime()).toLowerCase();

                tvWindowMsg.setText(getResources().getString(R.string.alarm_edit_window2, msg2, msg1));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Database d = Database.database();
        UserSettings us = d.userConfig();
        AlarmSet alarmSet = us.alarms();
        // The edited alarm, including a deleted one, is put back into its slot and the whole
        // settings object is saved through the database.
        alarmSet.setAlarm(alarmIndex, alarm);
        us.setAlarms(alarmSet);
        d.setUserConfig(us);

        ServerSyncManager.getInstance().triggerUploadDelayed();
        // Removes this screen and everything above it from the back stack, so the editor is not
        // returned to after leaving it.
        getFragmentManager().popBackStack(STACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rowStopTime) {
            final FragmentActivity a = getLatchedActivity();
            final TimePicker tm = new TimePicker(a);
            tm.setIs24HourView(WatchHelper.is24HourFormat(a));
            int min = alarm.stopTimeMinsPastMidnight();
            int hour = min / 60;
            tm.setCurrentHour(hour);
            tm.setCurrentMinute(min - hour * 60);
            newDialogBuilder()
                .setTitle(R.string.alarm_edit_stop_time)
                .setView(tm)
                .setNegativeButton(R.string.screen_alarm_edit_cancel, null)
                .setPositiveButton(R.string.screen_alarm_edit_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changing the stop time keeps the window length, e.g. a 30-minute window
                        // with a new stop of 15 (00:15) gives start -15, wrapped to 1425 (23:45).
                        int window = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();
                        if (window < 0) window += 1440;
                        int stop = tm.getCurrentHour() * 60 + tm.getCurrentMinute();
                        int start = stop - window;
                        if (start < 0) start += 1440;
                        alarm.setMinutesPastMidnightStartAndStopTime(start, stop);
                        updateAll();
                    }
                })
                .show();
        } else if (v.getId() == R.id.rowWindow) {
            int mins = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();
            if (mins < 0) mins += 1440;
            // The picker index is the window in 10-minute steps, e.g. a 30-minute window selects
            // index 3.
            final NumberPicker np = newNumberPicker(R.array.windows, mins / 10);
            newDialogBuilder()
                .setTitle(R.string.alarm_edit_window)
                .setView(np)
                .setNegativeButton(R.string.screen_alarm_edit_cancel, null)
                .setPositiveButton(R.string.screen_alarm_edit_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the start moves; the stop time stays fixed, and an index of 3 gives
                        // a 30-minute window ending at the current stop.
                        int mins = np.getValue() * 10;
                        int stop = alarm.stopTimeMinsPastMidnight();
                        int start = stop - mins;
                        if (start < 0) start += 1440;
                        alarm.setMinutesPastMidnightStartAndStopTime(start, stop);
                        updateAll();
                    }
                })
                .show();
        } else if (v.getId() == R.id.tvDelete) {
            newDialogBuilder()
                .setTitle(R.string.alarm_edit_delete)
                .setTitle(R.string.alarm_edit_delete_confirm)
                .setNegativeButton(R.string.screen_alarm_edit_cancel_delete, null)
                .setPositiveButton(R.string.screen_alarm_edit_okay_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The slot is emptied in the alarm object itself; onPause then stores this
                        // cleared alarm at alarmIndex.
                        alarm.setDayMask(0);
                        alarm.setEnabled(false);
                        alarm.setInUse(false);
                        alarm.setUserData(null);
                        finish();
                    }
                })
                .show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Exactly one of the three panes is visible for each known radio id; any other id, such as
        // the -1 from clearing, leaves the panes as they are.
        if (checkedId == R.id.rbTime) {
            layoutTime.setVisibility(View.VISIBLE);
            layoutWindow.setVisibility(View.GONE);
            layoutRepeat.setVisibility(View.GONE);
        } else if (checkedId == R.id.rbWindow) {
            layoutTime.setVisibility(View.GONE);
            layoutWindow.setVisibility(View.VISIBLE);
            layoutRepeat.setVisibility(View.GONE);
        } else if (checkedId == R.id.rbRepeat) {
            layoutTime.setVisibility(View.GONE);
            layoutWindow.setVisibility(View.GONE);
            layoutRepeat.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.tbEnabled) {
            alarm.setEnabled(isChecked);
        } else {
            // An id that is none of the day boxes leaves mask at 0, so the day mask is written
            // back unchanged.
            int mask = 0;
            if (id == R.id.cbSun) {
                mask = 1 << 0;
            } else if (id == R.id.cbMon) {
                mask = 1 << 1;
            } else if (id == R.id.cbTue) {
                mask = 1 << 2;
            } else if (id == R.id.cbWed) {
                mask = 1 << 3;
            } else if (id == R.id.cbThu) {
                mask = 1 << 4;
            } else if (id == R.id.cbFri) {
                mask = 1 << 5;
            } else if (id == R.id.cbSat) {
                mask = 1 << 6;
            }
            int dayMask = alarm.dayMask();
            if (isChecked) dayMask |= mask;
            else dayMask &= ~mask;
            alarm.setDayMask(dayMask);
            // Unchecking the toggle calls this method again with tbEnabled, which disables the
            // alarm once no day is left.
            if (dayMask == 0) tbEnabled.setChecked(false);
        }
    }
}
