/*
 * Holds one day's record: ids, a version number, the calendar date and time parts, the day's start
 * and end in GMT seconds, and the GMT offsets at each end. reset() sets every field back to zero.
 */
package com.telnonex.data;

public class DayRecord
{
    public long id;
    public long userId;
    public int scoreRoomVersion;
    public byte DOW, month, day;
    public byte hour, minute, seconds;
    public short year;
    public long dayStartGmtSecs, dayEndGmtSecs;
    public int offsetFromGmtSecsStart, offsetFromGmtSecsEnd;

    public void reset()
    {
        id = 0;
        userId = 0;
        scoreRoomVersion = 0;
        dayStartGmtSecs = dayEndGmtSecs = 0;
        offsetFromGmtSecsStart = offsetFromGmtSecsEnd = 0;
        hour = minute = month = day = seconds = DOW = 0;
        year = 0;
    }
}

// eof
