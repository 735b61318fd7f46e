/*
 * Lays out three NumberPickers side by side at equal width: hours from 0 to 23, and minutes and
 * seconds from 0 to 59. Each shows its value zero-padded to two digits. setTime pushes values into
 * the pickers, and the getters read back whatever the user has scrolled to.
 */
package com.valvator.applications.chronometer.utils;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a duration as hours, minutes and seconds.
 */
public class TimePicker extends LinearLayout {

    private final NumberPicker hours;
    private final NumberPicker minutes;
    private final NumberPicker seconds;

    public TimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        hours = addPicker(context, 23);
        minutes = addPicker(context, 59);
        seconds = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // The format %02d turns 5 into "05", so every column shows two digits.
                return String.format("%02d", value);
            }
        });
        // A width of 0 with weight 1 splits the row into equal thirds, whatever the width of the
        // digits.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    /**
     * The values go straight to NumberPicker.setValue with no range check here. Callers are
     * expected to stay within 0–23 and 0–59.
     */
    public void setTime(int hour, int minute, int second) {
        hours.setValue(hour);
        minutes.setValue(minute);
        seconds.setValue(second);
    }

    public int getCurrentHour() {
        return hours.getValue();
    }

    public int getCurrentMinute() {
        return minutes.getValue();
    }

    public int getCurrentSeconds() {
        return seconds.getValue();
    }
}
