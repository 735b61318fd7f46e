/*
 * Builds a vertical layout in code: a row holding two radio buttons above three NumberPicker
 * wheels. Checking a radio button calls the matching protected hook, where a subclass is expected
 * to set ranges, visibility and values through the public setters. Each wheel formats its values
 * through an overridable method chosen by the wheel's index. Any wheel change reports all three
 * current values to the single optional listener, so callers always see a consistent triple.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Two radio buttons (one unit each) above three number wheels (left, centre, right), built in
 * code. The dialogs show getView(); subclasses fill the wheels for the checked unit in the radio
 * hooks and may format each wheel's values.
 */
public class RadioNumberPicker {

    /**
     * Receives all three wheel values whenever any one of them changes.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int left, int center, int right);
    }

    private final LinearLayout view;
    private final RadioButton radioLeft;
    private final RadioButton radioRight;
    private final NumberPicker npLeft;
    private final NumberPicker npCenter;
    private final NumberPicker npRight;
    /**
     * Null until setOnValueChangedListener is called, and wheel changes are not reported while it
     * is null.
     */
    private OnValueChangedListener listener;

    public RadioNumberPicker(Activity activity) {
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(LinearLayout.HORIZONTAL);
        radioLeft = new RadioButton(activity);
        // Generated ids let the RadioGroup keep exactly one button checked and let the listener
        // tell the buttons apart.
        radioLeft.setId(View.generateViewId());
        radioRight = new RadioButton(activity);
        radioRight.setId(View.generateViewId());
        group.addView(radioLeft);
        group.addView(radioRight);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                // Any other id, such as -1 after the group is cleared, calls no hook.
                if (checkedId == radioLeft.getId())
                    onRadioLeftChecked(RadioNumberPicker.this);
                else if (checkedId == radioRight.getId())
                    onRadioRightChecked(RadioNumberPicker.this);
            }
        });
        // The wheels row keeps LinearLayout's default horizontal orientation, so the wheels sit
        // side by side.
        LinearLayout wheels = new LinearLayout(activity);
        npLeft = addWheel(wheels, 0);
        npCenter = addWheel(wheels, 1);
        npRight = addWheel(wheels, 2);
        view.addView(group);
        view.addView(wheels);
    }

    /**
     * which is 0 for left, 1 for centre and 2 for right, and selects the format hook that is
     * called each time a value is drawn.
     */
    private NumberPicker addWheel(LinearLayout parent, final int which) {
        NumberPicker np = new NumberPicker(parent.getContext());
        np.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return which == 0 ? formatLeftPicker(value)
                        : which == 1 ? formatCenterPicker(value) : formatRightPicker(value);
            }
        });
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reads the wheel fields when a change happens; all three are assigned by the end
                // of the constructor, before any user input can arrive.
                if (listener != null)
                    listener.onValueChanged(npLeft.getValue(), npCenter.getValue(), npRight.getValue());
            }
        });
        parent.addView(np);
        return np;
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return view.getContext();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setRadioText(int leftRes, int rightRes) {
        radioLeft.setText(leftRes);
        radioRight.setText(rightRes);
    }

    public void setLeftRange(int min, int max, int value) {
        setRange(npLeft, min, max, value);
    }

    public void setCenterRange(int min, int max, int value) {
        setRange(npCenter, min, max, value);
    }

    public void setRightRange(int min, int max, int value) {
        setRange(npRight, min, max, value);
    }

    /**
     * The value is set after both bounds so that it is applied against the new range.
     */
    private static void setRange(NumberPicker np, int min, int max, int value) {
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(value);
    }

    public void setWrapSelectorWheels(boolean wrap) {
        npLeft.setWrapSelectorWheel(wrap);
        npCenter.setWrapSelectorWheel(wrap);
        npRight.setWrapSelectorWheel(wrap);
    }

    /**
     * Takes View visibility constants such as View.VISIBLE or View.GONE, one for each wheel.
     */
    public void setVisibility(int left, int center, int right) {
        npLeft.setVisibility(left);
        npCenter.setVisibility(center);
        npRight.setVisibility(right);
    }

    public void checkLeft() {
        // Checking a button that is not already checked fires the group listener and so runs
        // onRadioLeftChecked.
        radioLeft.setChecked(true);
    }

    public void checkRight() {
        radioRight.setChecked(true);
    }

    public NumberPicker getNpLeft() {
        return npLeft;
    }

    public NumberPicker getNpCenter() {
        return npCenter;
    }

    public NumberPicker getNpRight() {
        return npRight;
    }

    /**
     * Empty by default; subclasses override these hooks to reconfigure the wheels for the chosen
     * unit.
     */
    protected void onRadioLeftChecked(RadioNumberPicker picker) {
    }

    protected void onRadioRightChecked(RadioNumberPicker picker) {
    }

    /**
     * The default format is the plain decimal value.
     */
    protected String formatLeftPicker(int value) {
        return String.valueOf(value);
    }

    protected String formatCenterPicker(int value) {
        return String.valueOf(value);
    }

    protected String formatRightPicker(int value) {
        return String.valueOf(value);
    }
}
