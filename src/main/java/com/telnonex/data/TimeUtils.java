/*
 * Converts between epoch seconds, calendar dates, Julian days and time zone data, working in whole
 * seconds. Midnight rounding adds a GMT offset to move an epoch into local time, truncates it to a
 * multiple of DAY_SECONDS, then subtracts the offset again. The period builders use that rounding
 * to produce EpochPeriod ranges aligned to local midnight. Date conversions treat the given year,
 * month and day as midnight UTC. The daylight saving helper fills a DstState supplied by the
 * caller rather than returning a new object.
 */
package com.telnonex.data;

import java.util.Calendar;
import java.util.TimeZone;

import com.telnonex.m.settings.DstState;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@SuppressWarnings("WeakerAccess") // public class
public final class TimeUtils
{

    public static long time()
    {
        // Division drops the millisecond remainder, giving whole seconds.
        return System.currentTimeMillis()/1000;
    }

    public static EpochPeriod periodForTimeAndDaysForward (int tEpoch, int gmtOffset, int days)
    {
        int start = previousMidnight (tEpoch, gmtOffset);
        // The period starts at local midnight, so with days 3 it covers that midnight through
        // 259200 seconds later.
        return new EpochPeriod (start, start + days*DAY_SECONDS);
    }

    public static EpochPeriod periodForTimeAndDaysBackward (int tEpoch, int gmtOffset, int days)
    {
        // The next midnight is a full day ahead even when tEpoch already sits on a local midnight,
        // because roundToMidnight adds DAY_SECONDS before truncating.
        int end = nextMidnight (tEpoch, gmtOffset);
        return new EpochPeriod(end - days*DAY_SECONDS, end);
    }

    public static int hostGmtOffset()
    {
        int offsetMillis = hostGmtOffsetMillis();
        return offsetMillis / 1000;
    }

    public static int hostGmtOffsetMillis()
    {
        TimeZone tz = TimeZone.getDefault();
        return tz.getOffset (System.currentTimeMillis());
    }

    @SuppressWarnings("WeakerAccess") // public class
    public static int previousMidnight (int epoch, int gmtOffset)
    {
        // For example, epoch 100000 with offset 3600 gives local 103600, which truncates to 86400;
        // subtracting the offset gives 82800.
        return roundToPreviousMidnight (epoch + gmtOffset) - gmtOffset;
    }

    private static int nextMidnight (int epoch, int gmtOffset)
    {
        return roundToNextMidnight (epoch + gmtOffset) - gmtOffset;
    }

    public static boolean timeInOrAfterToday (long time)
    {
        return timeInOrAfterToday (time, hostGmtOffset());
    }

    public static boolean timeInOrAfterToday (long time, int gmtOffset)
    {
        // The comparison is against the start of the current local day, so any time from that
        // midnight onward, including later days, counts as true.
        return time >= TimeUtils.previousMidnight ((int) time(), gmtOffset);
    }

    /*
     * Julian day for an epoch time, truncated to six decimal places.
     */

    public static double julianForTime (int epoch)
    {
        // 2.4405875e6 is the Julian day at epoch zero. Multiplying by 1e6 and casting to long
        // truncates the value to six decimal places.
        long ret= ((long)((epoch / 86400.0 + 2.4405875e6) * 1e6));
        return ((double)(ret))/1e6 ;
    }

    public static int timeForJulian (double julian)
    {
        // Zero is taken as unset and maps to epoch 0 rather than to a time far in the past.
        if (julian == 0)
            return 0;
        return (int) java.lang.Math.round (86400 * (julian - 2.4405875e6));
    }

    public static int epochForDate (int year, int month, int day)
    {
        return (int)(calForDate (year, month, day).getTimeInMillis() / 1000);
    }

    @SuppressWarnings("WeakerAccess")
    public static Calendar calForDate (int year, int month, int day)
    {
        Calendar ret = Calendar.getInstance();
        ret.setTimeZone (TimeZone.getTimeZone ("UTC"));
        // Calendar months are zero-based, hence month - 1. Clearing the milliseconds keeps the
        // result on an exact second.
        ret.set (year, month - 1 , day , 0 , 0, 0);
        ret.set (Calendar.MILLISECOND, 0);
        return ret;
    }

    public static final int DAY_SECONDS = 86400;

    private static int roundToMidnight (int epoch, boolean nextDay)
    {
        if (nextDay) {epoch += DAY_SECONDS;}

        int magnitude = epoch % DAY_SECONDS;

        return epoch - magnitude;
    }

    private static int roundToPreviousMidnight (int epoch) { return roundToMidnight (epoch, false); }

    private static int roundToNextMidnight (int epoch) { return roundToMidnight (epoch, true); }

    public static boolean nextDaylightSavingTimeChange (DstState pState)
    {
        if (pState == null)
        {
            return false;
        }
        long changeAfter;
        DateTimeZone tz = DateTimeZone.getDefault();
        long now = System.currentTimeMillis();
        // Joda returns the input instant when the zone has no further transition; the else branch
        // records that case as all-zero fields.
        changeAfter = tz.nextTransition (now);
        if (now != changeAfter)
        {
            pState.tEpoch = (int)(changeAfter / 1000);
            pState.gmtOffset = tz.getOffset (changeAfter) / 1000;
            pState.willBeDst = !tz.isStandardOffset (changeAfter);
        }
        else
        {
            pState.tEpoch = 0;
            pState.gmtOffset = 0;
            pState.willBeDst = false;
        }
        // Returns true whenever a state was supplied, whether or not a transition exists.
        return true;
    }

    public static int epochForLocalDate (LocalDate date)
    {
        return TimeUtils.epochForDate (date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
    }

    public static int epochForLocalDate (LocalDate date, int gmtOffset)
    {
        // Subtracting the offset turns UTC midnight of the date into local midnight for a zone
        // gmtOffset seconds east of GMT.
        return TimeUtils.epochForLocalDate (date) - gmtOffset;
    }

    public static boolean isToday (LocalDate ld)
    {
        return ld.equals (LocalDate.now());
    }

}
