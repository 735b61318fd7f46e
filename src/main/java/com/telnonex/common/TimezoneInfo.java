/*
 * Holds public timezone fields: an id, a DST flag, GMT offsets and the next change epoch.
 */
package com.telnonex.common;

public class TimezoneInfo
{
    public static final int BLT_TIMEZONE_ID = 0;

    public int timezoneId;
    public boolean isDst;
    public int offsetFromGmtSeconds;
    public int newOffsetFromGmtSeconds;
    public int nextTimeChangeEpoch;
}
