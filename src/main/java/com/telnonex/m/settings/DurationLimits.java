/*
 * Holds default and maximum durations in seconds. SIZE 4 is their wire size as two 16-bit fields,
 * and equals compares both.
 */
package com.telnonex.m.settings;

public class DurationLimits {

    public int defaultDurationSecs;
    public int maxDurationSecs;

    public final static int SIZE = 4;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DurationLimits))
            return false;
        if (o == this)
            return true;
        DurationLimits other = (DurationLimits) o;
        return defaultDurationSecs == other.defaultDurationSecs &&
               maxDurationSecs == other.maxDurationSecs;
    }
}
