/*
 * Captures a time zone's current GMT offset, DST flag, next offset and next transition time, all
 * in seconds, as a snapshot that cannot change apart from its assignable internal id. Two
 * factories build the snapshot: one from a joda zone looked up by IANA name, one from the host
 * default. Either factory falls back to the sentinel-filled no-argument instance when no zone is
 * found. The sentinels INVALID_TZ_OFFSET and INVALID_TIME_CHANGE mark missing data, which
 * validOffsetData and ok detect. asTimeZoneConfig copies a valid snapshot into a TimezoneInfo,
 * requiring the id to be below 256 and the transition time to fit in an int.
 */
package com.telnonex.data;

import android.util.Log;

import com.telnonex.common.TimezoneInfo;
import org.joda.time.DateTimeZone;

public class TimeZoneInfo {

    public static final int INTERNAL_ID_HLT = 0;

    /**
     * Stays in internalId until setId is called.
     */
    public static final int INTERNAL_ID_UNSET = -1;

    public static final int INVALID_TZ_OFFSET = -72000; // 20 hour offset - no way

    /**
     * Sentinel transition time set by the no-argument constructor and tested by validOffsetData.
     */
    public static final int INVALID_TIME_CHANGE = 1;

    private int internalId = INTERNAL_ID_UNSET;
    private final int gmtOffset;
    private final boolean dst;
    private final int nextGmtOffset;
    private final long nextTimeChange;
    private final String nameIana;

    /**
     * Sentinel-filled instance: validName and validOffsetData both return false for it.
     */
    public TimeZoneInfo()
    {
        super();
        this.nameIana = null;
        this.gmtOffset = INVALID_TZ_OFFSET;
        this.dst = false;
        this.nextGmtOffset = INVALID_TZ_OFFSET;
        this.nextTimeChange = INVALID_TIME_CHANGE;
        return;
    }

    public TimeZoneInfo(String nameIana, int gmtOffset, boolean dst,
                        int nextGmtOffset, long nextTimeChange)
    {
        super();
        this.nameIana = nameIana;
        this.gmtOffset = gmtOffset;
        this.dst = dst;
        this.nextGmtOffset = nextGmtOffset;
        this.nextTimeChange = nextTimeChange;
        return;
    }

    public static TimeZoneInfo timezoneInfoForIanaName(String tzId)
    {
        DateTimeZone dateTimezone;
        try
        {
            // forID throws IllegalArgumentException for an unknown id; catching it sends that case
            // down the same null path.
            dateTimezone = DateTimeZone.forID(tzId);
        }
        catch (IllegalArgumentException e)
        {
            dateTimezone = null;
        }
        if (dateTimezone == null)
        {
            Log.e(LOG_TAG, "Could not get DateTimeZone for \"" + tzId + "\"");
            return new TimeZoneInfo();
        }

        long now = System.currentTimeMillis();
        // When the zone has no further transition, nextTransition returns now, so the next offset
        // equals the current one.
        long nextTimeChange = dateTimezone.nextTransition(now);
        // Joda gives offsets in milliseconds, so they are divided down to seconds. dst is true
        // when the current offset is not the standard one.
        TimeZoneInfo tzi = new TimeZoneInfo(tzId, dateTimezone.getOffset(now) / 1000,
                                            !dateTimezone.isStandardOffset(now), dateTimezone.getOffset(nextTimeChange) / 1000,
                                            nextTimeChange / 1000);
        return tzi;
    }

    public static TimeZoneInfo timezoneInfoForHost()
    {
        DateTimeZone dateTimezone = DateTimeZone.getDefault();
        if (dateTimezone == null)
        {
            Log.e(LOG_TAG, "Could not get DateTimeZone for host default");
            return new TimeZoneInfo();
        }
        long now = System.currentTimeMillis();
        long nextTimeChange = dateTimezone.nextTransition(now);
        TimeZoneInfo tzi = new TimeZoneInfo(dateTimezone.getID(), dateTimezone.getOffset(now) / 1000,
                                            !dateTimezone.isStandardOffset(now), dateTimezone.getOffset(nextTimeChange) / 1000,
                                            nextTimeChange / 1000);
        return tzi;
    }

    public int id()
    {
        return internalId;
    }

    public void setId(int id)
    {
        internalId = id;
        return;
    }

    public void setId(long id)
    {
        // The narrowing cast keeps only the low 32 bits of the long id.
        internalId = (int)id;
        return;
    }

    public String name()
    {
        return nameIana;
    }

    public int gmtOffset()
    {
        return gmtOffset;
    }

    public boolean dst()
    {
        return dst;
    }

    public int nextGmtOffset()
    {
        return nextGmtOffset;
    }

    public long nextTimeChange()
    {
        return nextTimeChange;
    }

    public int gmtOfs()
    {
        return gmtOffset;
    }

    public int gmtOfsNew()
    {
        return nextGmtOffset;
    }

    public boolean validName()
    {
        // An empty name counts as invalid, just as null does.
        return (nameIana != null && nameIana.length() > 0);
    }

    public boolean validOffsetData()
    {
        return (gmtOffset != INVALID_TZ_OFFSET && nextGmtOffset != INVALID_TZ_OFFSET && nextTimeChange != INVALID_TIME_CHANGE);
    }

    public boolean ok()
    {
        return (validName() && validOffsetData());
    }

    @Override public String toString()
    {
        return "id: " + id() + " name: " + name() + " dst: " + dst() + " gmt: " + gmtOffset() + " next: " +
               nextTimeChange() + " n-gmt: " + nextGmtOffset();
    }

    public TimezoneInfo asTimeZoneConfig()
    {
        if (!validOffsetData())
        {
            throw new AssertionError();
        }
        // Ids of 256 and above are rejected here, so the later clamp to 255 never alters a value
        // that reaches it. An unset id of -1 passes and is copied as it is.
        if (id() >= 256)
        {
            throw new AssertionError();
        }
        // nextTimeChange holds seconds and must fit the int field of TimezoneInfo.
        if (nextTimeChange > Integer.MAX_VALUE)
        {
            throw new AssertionError();
        }

        TimezoneInfo tzi = new TimezoneInfo();
        tzi.timezoneId = internalId < 256 ? internalId : 255;
        tzi.offsetFromGmtSeconds = gmtOffset;
        tzi.isDst = dst;
        tzi.nextTimeChangeEpoch = (int) nextTimeChange;
        tzi.newOffsetFromGmtSeconds = nextGmtOffset;
        return tzi;
    }

    private static final String LOG_TAG = "BKC DEBUG";

}
