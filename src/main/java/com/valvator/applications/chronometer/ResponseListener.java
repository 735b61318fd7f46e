/*
 * Callback taking a chart index, chart type name and time.
 */
package com.valvator.applications.chronometer;

import java.util.Calendar;

public interface ResponseListener {
    void respond(int chartIndex, String chartType, Calendar time);
}
