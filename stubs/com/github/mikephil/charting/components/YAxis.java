// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    /** Grows the data's range by a tenth at each end the caller did not fix, as the original does. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float space = Math.abs(dataMax - dataMin) / 10f;
        super.calculate(dataMin - space, dataMax + space);
    }
}
