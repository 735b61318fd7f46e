// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** An axis: its range (fixed by the caller or taken from the data) and its label format. */
public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter mFormatter;
    boolean customMin, customMax;
    public float mAxisMinimum, mAxisMaximum;

    public void setAxisMinimum(float min) {
        customMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        mAxisMaximum = max;
    }

    public void setValueFormatter(IAxisValueFormatter f) { mFormatter = f; }

    /** Label text of a value. */
    public String getFormattedLabel(float value) {
        // Without a formatter the value is rounded to a whole number, whereas the library's
        // default formatter shows decimals to suit the spacing of the axis labels.
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : String.valueOf(Math.round(value));
    }

    /** Sets the range from the data's bounds, keeping what the caller fixed. */
    public void calculate(float dataMin, float dataMax) {
        float min = customMin ? mAxisMinimum : dataMin;
        float max = customMax ? mAxisMaximum : dataMax;
        if (max - min == 0f) {
            max += 1f;
            if (!customMin) min -= 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }
}
