// Stands for MPAndroidChart 3.0.x (not served by any registry): a small working replacement, called members only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bars' entries and their colours (getColor(index) picks each bar's colour). */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    int barShadowColor;

    public BarDataSet(List<BarEntry> values, String label) { super(values, label); }

    public void setBarShadowColor(int color) { barShadowColor = color; }
}
