/*
 * Maps three abbreviation constants to integer codes and back; fromValue scans a lazily cached
 * array and returns null for an unknown code.
 */
package com.telnonex.data;

public enum TimeZoneAbbrev {
    UTC (0),
    HLT (1),
    BLT (2);

    private final int value;

    private static TimeZoneAbbrev[] values = null;

    TimeZoneAbbrev (int val)
    {
        this.value = val;
    }

    int value()
    {
        return this.value;
    }
    public static TimeZoneAbbrev fromValue (int val)
    {
        if (values == null)
            values = TimeZoneAbbrev.values();
        for (int i=0; i < values.length; i++)
            if (values[i].value() == val)
                return values[i];
        return null;
    }
}
