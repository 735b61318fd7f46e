/*
 * Reuses the count-down dialog as it is, with an adapter listener that forwards the picked hours,
 * minutes and seconds to the count-up listener.
 */
package com.valvator.applications.chronometer.utils;

import android.content.Context;

/**
 * Asks for the count-up timer's start value in hours, minutes and seconds.
 */
public class CountUpPickerDialog extends CountDownPickerDialog {

    public interface OnCountUpSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    public CountUpPickerDialog(Context context, final OnCountUpSetListener listener, int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context, new OnCountDownSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h, int m, int s) {
                // listener must not be null: the parent only checks this wrapper, which is never
                // null.
                listener.onTimeSet(view, h, m, s);
            }
        }, hourOfDay, minute, seconds, is24HourView);
    }
}
