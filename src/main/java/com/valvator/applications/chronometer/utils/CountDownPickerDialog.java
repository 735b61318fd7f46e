/*
 * Puts a TimePicker in an AlertDialog with Set and Cancel buttons. On Set, the dialog itself, as
 * the click listener, hands the picker and its hours, minutes and seconds to the
 * OnCountDownSetListener.
 */
package com.valvator.applications.chronometer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valvator.applications.chronometer.R;

/**
 * Asks for the count-down timer's duration in hours, minutes and seconds.
 */
public class CountDownPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnCountDownSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds);
    }

    private final TimePicker picker;
    private final OnCountDownSetListener listener;

    public CountDownPickerDialog(Context context, OnCountDownSetListener listener, int hourOfDay, int minute, int seconds, boolean is24HourView) {
        super(context);
        this.listener = listener;
        picker = new TimePicker(context);
        picker.setTime(hourOfDay, minute, seconds);
        setView(picker);
        setButton(BUTTON_POSITIVE, context.getText(R.string.set), this);
        // With a null listener, Cancel only closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.dialog_cancel), (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel, or a null listener, ends here without a callback.
        if (which == BUTTON_POSITIVE && listener != null) {
            picker.clearFocus();
            listener.onTimeSet(picker, picker.getCurrentHour(), picker.getCurrentMinute(), picker.getCurrentSeconds());
        }
    }
}
