/*
 * Callback that hands over grouped chart entries together with a data type index, a service name
 * and a sync time.
 */
package com.valvator.applications.chronometer.history;

import java.util.ArrayList;
import java.util.Calendar;

public interface DataCallback {
    void respond(int broadcastDatatypeIndex, String currentService, Calendar currentSyncTimeCal, ArrayList<ArrayList<com.github.mikephil.charting.data.Entry>> dataValues);
}
