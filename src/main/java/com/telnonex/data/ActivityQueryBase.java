/*
 * Base for activity readers such as DayActivityReader: it holds the store they query and supplies
 * time helpers keyed to a time mode. It turns calendar dates into epoch seconds and reports the
 * current time shifted by the host GMT offset for non-UTC modes. It builds the SELECT min/max
 * clause that callers complete with their own FROM/WHERE suffix. It breaks a seconds value into
 * calendar fields by reading it in UTC, which yields wall-clock fields when callers pass
 * timestamps that already include the local offset.
 */
package com.telnonex.data;

import java.util.Calendar;
import java.util.TimeZone;

abstract class ActivityQueryBase
{
    final ActivityStore2 activityStore;
    /**
     * Calendars are read in this zone so their fields come out exactly as the seconds value
     * encodes them, with no further shift by the device zone.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    ActivityQueryBase(ActivityStore2 store)
    {
        activityStore = store;
    }

    /**
     * Delegates to TimeUtils.epochForDate; DayActivityReader passes a month in the range 1 to 12
     * here.
     */
    int epochFor(int y, int m, int d)
    {
        return TimeUtils.epochForDate(y, m, d);
    }

    protected int todayForMode(int mode)
    {
        return todayForMode(TimeZoneAbbrev.fromValue(mode));
    }
    
    int todayForMode(TimeZoneAbbrev mode)
    {
        // Seconds since the epoch, truncated to int. BLT and HLT both get the host offset added,
        // so the value reads as local wall-clock time when broken down in UTC.
        int curTimestamp = (int) (System.currentTimeMillis() / 1000L);
        if (mode != TimeZoneAbbrev.UTC)
        {
            curTimestamp += TimeUtils.hostGmtOffset();
        }
        return curTimestamp;
    }

    /**
     * The integer overload converts the raw mode with fromValue and defers to the enum version.
     */
    protected String oldNewSelect(int mode, boolean wantOldestDate_or_wantBegin, boolean reading_sleeps_or_slots)
    {
        return oldNewSelect(TimeZoneAbbrev.fromValue(mode), wantOldestDate_or_wantBegin, reading_sleeps_or_slots);
    }
    
    /*! \param timeZone - If TimeZoneAbbrev.UTC - get it from the UTC or "zulu" field in the SQL table.
     *                    If TimeZoneAbbrev.BLT - get it from the "BLT" or Blob local time field not transformed in any way at the table.
     *                    Otherwise add the host GMT offset to the UTC field.
     */
    String oldNewSelect(TimeZoneAbbrev timeZone, boolean wantOldestDate_or_wantBegin, boolean reading_sleeps_or_slots)
    {
        // The result is only the select list and always ends in a space, for example "SELECT
        // min(tTimestamp) ", so callers append a clause that starts with FROM.
        StringBuilder suffix_stringbuilder = new StringBuilder();
        // reading_sleeps_or_slots picks the columns: true reads tTimeEnd or tTimeBLTEnd, and false
        // reads tTimestamp or tBlt. wantOldestDate_or_wantBegin picks min versus max.
        if (reading_sleeps_or_slots)
        {
            if (wantOldestDate_or_wantBegin)
            {
                if (timeZone == TimeZoneAbbrev.UTC)
                {
                    suffix_stringbuilder.append("SELECT min(tTimeEnd) ");
                }
                else if (timeZone == TimeZoneAbbrev.BLT)
                {
                    suffix_stringbuilder.append("SELECT min(tTimeBLTEnd) ");
                }
                else
                {
                    // For host local time, the offset is written into the SQL as a number taken at
                    // call time; an offset of 3600 gives "SELECT min(tTimeEnd)+3600 ".
                    suffix_stringbuilder.append("SELECT min(tTimeEnd)+");
                    suffix_stringbuilder.append(TimeUtils.hostGmtOffset());
                    suffix_stringbuilder.append(" ");
                }
            }
            else
            {
                if (timeZone == TimeZoneAbbrev.UTC)
                {
                    suffix_stringbuilder.append("SELECT max(tTimeEnd) ");
                }
                else if (timeZone == TimeZoneAbbrev.BLT)
                {
                    suffix_stringbuilder.append("SELECT max(tTimeBLTEnd) ");
                }
                else
                {
                    suffix_stringbuilder.append("SELECT max(tTimeEnd)+");
                    suffix_stringbuilder.append(TimeUtils.hostGmtOffset());
                    suffix_stringbuilder.append(" ");
                }
            }
        }
        else
        {
            if (wantOldestDate_or_wantBegin)
            {
                if (timeZone == TimeZoneAbbrev.UTC)
                {
                    suffix_stringbuilder.append("SELECT min(tTimestamp) ");
                }
                else if (timeZone == TimeZoneAbbrev.BLT)
                {
                    suffix_stringbuilder.append("SELECT min(tBlt) ");
                }
                else
                {
                    suffix_stringbuilder.append("SELECT min(tTimestamp)+");
                    suffix_stringbuilder.append(TimeUtils.hostGmtOffset());
                    suffix_stringbuilder.append(" ");
                }
            }
            else
            {
                if (timeZone == TimeZoneAbbrev.UTC)
                {
                    suffix_stringbuilder.append("SELECT max(tTimestamp) ");
                }
                else if (timeZone == TimeZoneAbbrev.BLT)
                {
                    suffix_stringbuilder.append("SELECT max(tBlt) ");
                }
                else
                {
                    suffix_stringbuilder.append("SELECT max(tTimestamp)+");
                    suffix_stringbuilder.append(TimeUtils.hostGmtOffset());
                    suffix_stringbuilder.append(" ");
                }
            }
        }
        return suffix_stringbuilder.toString(); 
    }

    /**
     * Fills a day header with id 0, the given userId, and the period's GMT bounds with their
     * offsets. The calendar fields come from period.start + start read in UTC. In HLT mode,
     * DayActivityReader.make subtracts the offset before calling, so adding it back gives the
     * requested day at 00:00:00.
     */
    void setupHeader(long userId, EpochPeriod period, int start, int end, DayRecord dayHeader)
    {
        @SuppressWarnings("unused")
        long time = period.start;
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis((period.start + start) * 1000L);
        // setTimeZone keeps the instant and changes only how fields are computed, so calling it
        // after setTimeInMillis still yields UTC fields.
        ca.setTimeZone(UTC); // Set date to UTC - since time is already converted properly
        dayHeader.id = 0;
        dayHeader.userId = userId;
        dayHeader.scoreRoomVersion = 1;
        dayHeader.dayStartGmtSecs = period.start;
        dayHeader.dayEndGmtSecs = period.end;
        dayHeader.offsetFromGmtSecsStart = start;
        dayHeader.offsetFromGmtSecsEnd = end;
        // Calendar months are 0-based, so adding 1 gives 1 to 12; each field fits its narrow type.
        dayHeader.month = (byte) (ca.get(Calendar.MONTH) + 1);
        dayHeader.day = (byte) ca.get(Calendar.DAY_OF_MONTH);
        dayHeader.year = (short) ca.get(Calendar.YEAR);
        dayHeader.hour = (byte) ca.get(Calendar.HOUR_OF_DAY);
        dayHeader.minute = (byte) ca.get(Calendar.MINUTE);
        dayHeader.seconds = (byte) ca.get(Calendar.SECOND);
        dayHeader.DOW = (byte) ca.get(Calendar.DAY_OF_WEEK); // Java DOW is Sun = 1 and C is Sun = 0
    }

    /**
     * ymd must hold at least three ints; it receives the year, the 1-based month and the day of
     * the timestamp read in UTC.
     */
    void returnYMD(long timestamp, int[] ymd)
    {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(timestamp * 1000L);
        ca.setTimeZone(UTC); // Set date to UTC - since time is already converted properly
        ymd[0] = ca.get(Calendar.YEAR);
        ymd[1] = ca.get(Calendar.MONTH) + 1;
        ymd[2] = ca.get(Calendar.DAY_OF_MONTH);
    }
    
}
