/*
 * Plain value holder for an activity alert: day mask, alert type, start and stop minutes, duration
 * and threshold. The type codes cover steps, calories and distance.
 */
package com.telnonex.m.settings;

public class ActivityAlert {

    public final static byte FP_ALERT_TYPE_STEPS = 1;
    public final static byte FP_ALERT_TYPE_CALORIES = 2;
    public final static byte FP_ALERT_TYPE_DISTANCE = 3;

    public byte dayMask;
    public byte type;
    public int startTimeMins;
    public int stopTimeMins;
    public int durationMins;
    public int threshold;

    public final static int SIZE = 10;

    /**
     * Compares all six fields; null or an object of another class returns false before the
     * identity shortcut is reached.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActivityAlert))
            return false;
        if (o == this)
            return true;
        ActivityAlert other = (ActivityAlert) o;
        return type == other.type &&
               dayMask == other.dayMask &&
               startTimeMins == other.startTimeMins &&
               stopTimeMins == other.stopTimeMins &&
               durationMins == other.durationMins &&
               threshold == other.threshold;
    }
}
