/*
 * Declares a callback through which a chart's bar entries, per-activity entry lists, time range,
 * calendar, goal progress and status are passed back.
 */
package com.valvator.applications.chronometer.history;

import java.util.ArrayList;
import java.util.Calendar;

public interface ChartDataCallback {
    public void respond(int status, String time, Calendar calendar, int progressToGoal, ArrayList<com.github.mikephil.charting.data.BarEntry> entry, ArrayList<ArrayList<com.github.mikephil.charting.data.BarEntry>> activity);
}
