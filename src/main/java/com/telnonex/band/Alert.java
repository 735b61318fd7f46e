/*
 * Declares an alert's settings as getter/setter pairs for type, duration in minutes, start and
 * stop minutes past midnight, threshold and enabled flag; needsSync alone has no setter.
 */
package com.telnonex.band;

public interface Alert
{
    DataFormat.AlertType type();
    void setType(DataFormat.AlertType type);

    int durationMins();
    void setDurationMins(int durationMins);

    int startTimeMinsPastMidnight();
    void setStartTimeMinsPastMidnight(int startTimeMinsPastMidnight);

    int stopTimeMinsPastMidnight();
    void setStopTimeMinsPastMidnight(int stopTimeMinsPastMidnight);

    int threshold();
    void setThreshold(int threshold);

    boolean enabled();
    void setEnabled(boolean enabled);

    boolean needsSync();
}
