/*
 * Declares one alarm slot as read/write pairs: in-use and enabled flags, start and stop times in
 * minutes past midnight, a day mask and user bytes; setMinutesPastMidnightStartAndStopTime sets
 * both times in one call.
 */
package com.telnonex.band;

public interface Alarm
{
    public boolean inUse();
    public void setInUse(boolean inUse);

    public boolean enabled();
    public void setEnabled(boolean enabled);

    public int startTimeMinsPastMidnight();
    public void setStartTimeMinsPastMidnight(int startTimeMinsPastMidnight);

    public int stopTimeMinsPastMidnight();
    public void setStopTimeMinsPastMidnight(int stopTimeMinsPastMidnight);

    /**
     * Sets the start and stop time together
     */
    public void setMinutesPastMidnightStartAndStopTime(int startTime, int stopTime);

    public int dayMask();
    public void setDayMask(int dayMask);

    public byte[] userData();
    public void setUserData(byte[] userData);

    /**
     * Read-only here; no setter for this flag is declared.
     */
    public boolean needsSync();
}
