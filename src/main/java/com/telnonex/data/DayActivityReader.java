/*
 * Answers per-day activity questions for a single date and time mode fixed at construction.
 * getCursorFor turns the date and mode into a query range over monitor and RMR slots and fills an
 * EpochPeriod with the day's bounds. make copies that cursor's totals into an ActivitySummary and
 * builds its header. slotsAtResolution hands the cursor to ActivityBucketizer. The oldest and most
 * recent activity dates come from a min/max query over non-redundant monitor slots, with the
 * current time used when the query yields 0.
 */
package com.telnonex.data;

import com.telnonex.common.ErrorCode;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This handles the "day activity reader". Day activity reader reads a summary
 * record and time buckets for one day from monitor and RMR slots, plus an
 * "epoch period", that is, high-level start/end times of the day.
 */
public class DayActivityReader extends ActivityQueryBase
{
    /**
     * All four fields are final, so each reader serves one day; another day needs a new instance
     * from create.
     */
    private final TimeZoneAbbrev timeMode;
    private final int year;
    private final int month;
    private final int day;

    public static DayActivityReader create(ActivityStore2 store)
    {
        return new DayActivityReader(store);
    }

    public static DayActivityReader create(ActivityStore2 store, TimeZoneAbbrev timeMode)
    {
        return new DayActivityReader(store, timeMode);
    }

    public static DayActivityReader create(ActivityStore2 store, int year, int month, int day, TimeZoneAbbrev timeMode)
    {
        return new DayActivityReader(store, year, month, day, timeMode);
    }

    /*! \brief Today, defaulting to BLT
     */
    private DayActivityReader(ActivityStore2 store)
    {
        super(store);
        // Today's date here comes from the device's default time zone, whatever timeMode is.
        Calendar ca = Calendar.getInstance();
        year = ca.get(Calendar.YEAR);
        month = ca.get(Calendar.MONTH) + 1; // JAVA = 0-11, C = 1-12
        day = ca.get(Calendar.DATE);
        timeMode = TimeZoneAbbrev.BLT;
    }

    private DayActivityReader(ActivityStore2 store, TimeZoneAbbrev timeMode)
    {
        super(store);
        Calendar ca = Calendar.getInstance();
        year = ca.get(Calendar.YEAR);
        month = ca.get(Calendar.MONTH) + 1; // JAVA = 0-11, C = 1-12
        day = ca.get(Calendar.DATE);
        this.timeMode = timeMode;
    }

    private DayActivityReader(ActivityStore2 store, int year, int month, int day, TimeZoneAbbrev timeMode)
    {
        super(store);
        this.year = year;
        this.month = month;
        this.day = day;
        this.timeMode = timeMode;
    }
    
    /*! \brief make the activity summary
     *
     * \param summary - Pass in an ActivitySummary to fill in.
     * \return PARAM_ERR if summary is null, DB_ERROR if the slots can't be read, NOERR otherwise.
     */
    public ErrorCode make(ActivitySummary summary)
    {
        if (summary == null)
        {
            return ErrorCode.PARAM_ERR;
        }
        // Reset happens first, so each return after this point leaves either fresh values or an
        // emptied summary, never stale data.
        summary.reset();

        EpochPeriod period = new EpochPeriod(0, 0);
        SlotCursor cur = getCursorFor(year, month, day, timeMode, period);
        if (cur == null)
        {
            return ErrorCode.DB_ERROR;
        }
        // Totals are taken before the cursor is closed, and the close runs whether or not totals
        // exist.
        ActivitySummary4 a4 = cur.totals();
        cur.close();
        if (a4 == null)
        {
            // A day without totals is not an error: the reset summary comes back with its header
            // left unfilled.
            return ErrorCode.NOERR;
        }
        summary.totalDistance = a4.totalDistanceM;
        summary.totalCalories = a4.totalKiloCalories;
        summary.totalCaloriesRMR = a4.totalKiloCaloriesRMR;
        summary.totalActiveTime = a4.totalActiveTime;
        summary.totalSteps = a4.totalSteps;
        summary.minutesActivityHigh = a4.minutesActiveHigh1m;
        summary.minutesActivityLow = a4.minutesActiveLow1m;
        // Neither minutesActivityNo nor fiveMinActiveHours is computed from slots; both are set to
        // 0.
        summary.minutesActivityNo = 0;
        summary.totalAerobicSteps = a4.totalAerobicSteps;
        summary.fiveMinActiveHours = 0;
        // The goal is copied from the default user's goal rather than shared.
        summary.goal.copyFrom(activityStore.userStore().defaultUser().goal());

        int timeZoneStart = 0, timeZoneEnd = 0;
        // The period from getCursorFor is in the mode's local seconds, so subtracting each end's
        // offset turns it into UTC before the header stores it. For BLT, each end makes its own
        // store call, so the start and end offsets can differ.
        if (timeMode == TimeZoneAbbrev.BLT)
        {
            timeZoneStart = activityStore.gmtFromSlotClosestToTime(period.start, true);
            timeZoneEnd = activityStore.gmtFromSlotClosestToTime(period.end, true);
            period.start -= timeZoneStart;
            period.end -= timeZoneEnd;
        }
        else if (timeMode == TimeZoneAbbrev.HLT)
        {
            // HLT applies one host offset to both ends.
            timeZoneStart = TimeUtils.hostGmtOffset();
            timeZoneEnd = timeZoneStart;
            period.start -= timeZoneStart; // Now this has been converted to UTC, so it is possible it went from Monday 11:59 PM to Sunday.
            period.end -= timeZoneEnd;
        }
        // In UTC mode, both offsets stay 0 and the period is unchanged; the header's userId is
        // always 1 here.
        setupHeader(1, period, timeZoneStart, timeZoneEnd, summary.header);
        return ErrorCode.NOERR;
    }
    
    /**
     * Returns null when no cursor can be opened or when the bucketizer rejects the span. When a4
     * is given, it receives a copy of the day's totals before bucketing. The cursor is closed here
     * in both cases.
     */
    public ActivityBucketizer.BucketSummary slotsAtResolution(int resolutionInSeconds, ActivitySummary4 a4)
    {
        EpochPeriod period = new EpochPeriod(0, 0);
        SlotCursor cur = getCursorFor(year, month, day, timeMode, period);
        if (cur == null)
        {
            return null;
        }
        if (a4 != null)
        {
            a4.copyFrom(cur.totals());
        }
        // period.end is inclusive (start + 86399), so adding 1 gives the bucketizer an exclusive
        // end exactly 86400 s away, for example 96 buckets at 900 s.
        ActivityBucketizer.BucketSummary ret = ActivityBucketizer.bucketizeFromCursor(cur, resolutionInSeconds, period.start, period.end+1, timeMode);
        cur.close();
        return ret;
    }

    public TimeZoneAbbrev timeMode()
    {
        return timeMode;
    }
    
    /**
     * In UTC mode, the query reads "SELECT min(tTimestamp) FROM TSlot WHERE eSlotType=... AND
     * bRedundantForTime=0". A result of 0 is replaced by the current time for the mode. DB_ERROR
     * is returned only when the store has no database.
     */
    public ErrorCode oldestActivityDate(TimeZoneAbbrev mode, int[] ymd)
    {
        ActivityDatabase db = activityStore.db();
        if (db == null)
        {
            return ErrorCode.DB_ERROR;
        }
        String sql = oldNewSelect(mode, true, false) + oldNewSuffixSlots();
        long timestamp = db.longForQuery(sql, null);
        if (timestamp == 0)
        {
            timestamp = todayForMode(mode);
        }
        returnYMD((int) timestamp, ymd);
        return ErrorCode.NOERR;
    }
    
    /**
     * Same as oldestActivityDate but with max, so it gives the date of the latest qualifying slot.
     */
    public ErrorCode mostRecentActivityDate(TimeZoneAbbrev mode, int[] ymd)
    {
        ActivityDatabase db = activityStore.db();
        if (db == null)
        {
            return ErrorCode.DB_ERROR;
        }
        String sql = oldNewSelect(mode, false, false) + oldNewSuffixSlots();
        long timestamp = db.longForQuery(sql, null);
        if (timestamp == 0)
        {
            timestamp = todayForMode(mode);
        }
        returnYMD((int)timestamp, ymd);
        return ErrorCode.NOERR;
    }
    
    /*! \brief Get slot cursor used to create this day.
     *
     * You must close this cursor.
     */
    SlotCursor getCursorFor(int y, int m, int d, TimeZoneAbbrev mode, EpochPeriod period)
    {
        // A null period is replaced by a local object, so the caller receives no bounds.
        if (period == null)
        {
            period = new EpochPeriod(0, 0);
        }
        int timestamp = epochFor(y, m, d);

        int startTime, endTime;
        boolean redundantForTime = false;
        // UTC and BLT both query the date's own 86400 seconds, and only BLT passes
        // redundantForTime as true; period.end is inclusive.
        if (mode == TimeZoneAbbrev.UTC || mode == TimeZoneAbbrev.BLT)
        {
            startTime = timestamp;
            endTime = startTime + 86400;
            redundantForTime = mode == TimeZoneAbbrev.BLT;
            period.start = startTime;
            period.end = startTime + 86400 - 1;
        }
        else if (mode == TimeZoneAbbrev.HLT)
        {
            // HLT moves the query range to UTC by the host offset while period stays in local
            // seconds. With an offset of 3600 and date value T, the query runs from T-3600 to
            // T+82800 and period is T to T+86399.
            startTime = timestamp - TimeUtils.hostGmtOffset();
            endTime = startTime + 86400;
            period.start = timestamp;
            period.end = timestamp + 86400 - 1;
        }
        else
        {
            // Any other mode queries the range 0 to 0.
            startTime = 0;
            endTime = 0;
        }
        // Both slot types come back in one cursor; bucketizeFromCursor separates the RMR slots
        // from the others.
        ArrayList<SlotType> slotTypes = new ArrayList<SlotType>(2);
        slotTypes.add(SlotType.MONITOR);
        slotTypes.add(SlotType.RMR);
        return activityStore.slotStore().getSlots(slotTypes, startTime, endTime, redundantForTime);
    }
    
    /**
     * Paired with oldNewSelect(mode, ..., false). Only monitor slots not flagged redundant for
     * time count toward the first and last activity dates.
     */
    String oldNewSuffixSlots()
    {
        return  "FROM TSlot" +
                " WHERE eSlotType=" + SlotType.MONITOR.value() +
                " AND bRedundantForTime=0";
    }
}
