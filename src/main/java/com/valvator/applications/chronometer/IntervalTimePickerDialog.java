/*
 * Wraps TimePickerDialog so that the listener only ever receives minutes that are multiples of the
 * interval.
 */
package com.valvator.applications.chronometer;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * A time picker whose minutes are taken in steps of a given number of minutes: the time shown
 * at first and the time handed to the listener are rounded to the nearest step.
 */
public class IntervalTimePickerDialog extends TimePickerDialog {

    /**
     * interval must be positive, because the minute passed to super is divided by it.
     */
    public IntervalTimePickerDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute, final int interval) {
        super(context, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int min) {
                // With an interval of 5, a minute of 52 gives round(10.4) * 5 = 50, and 58 gives
                // round(11.6) * 5 = 60, which the next branch turns into 0.
                int rounded = Math.round(min / (float) interval) * interval;
                if (rounded >= 60) {
                    rounded = 0;
                    // The hour wraps at midnight, so 23:58 with an interval of 5 becomes 0:00.
                    hour = (hour + 1) % 24;
                }
                listener.onTimeSet(view, hour, rounded);
            }
        }, hourOfDay, minute / interval * interval, DateFormat.is24HourFormat(context));
    }
}
