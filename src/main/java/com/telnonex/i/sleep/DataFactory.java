/*
 * Computes and caches PeriodData for calendar spans measured back from the current time:
 * yesterday, the day before, the same day a week earlier, this, last and the week before last,
 * this, last and the month before last, and all days. Each public span method builds a start and
 * end with a Calendar that the subclass first normalises through initCalendarDayStart, asks the
 * subclass's getDataFor for that range, stamps the period length with setPeriodDays, logs the
 * range and caches the result under the method's own name. Entries stay cached until destroyCache,
 * so every span keeps the bounds computed at its first call. Subclasses also answer the
 * data-presence queries.
 */
package com.telnonex.i.sleep;

import com.telnonex.logging.Logger2;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class DataFactory
{
	/**
	 * Used only to format range bounds in debug logs.
	 */
	private static final SimpleDateFormat fmt = new SimpleDateFormat("EEE MMM d H:mm");
	int dailyGoal;
	private final Logger2 log = Logger2.getLogger(DataFactory.class);
	/**
	 * Keyed by the fixed name of each span method, so each span is computed at most once between
	 * destroyCache calls.
	 */
	private final Map<String,PeriodData>  cache = new HashMap<String,PeriodData>();

    // Cached convenience methods
    public final PeriodData dataForLastDay()
    {
        // Start is one day before the normalised current day, and end is 24 hours after the start.
        final String key = "dataForLastDay";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.add(Calendar.DAY_OF_YEAR, -1);
            Date start = tmpDate1.getTime();
            
            // Adding 24 to HOUR_OF_DAY moves the time forward by 24 hours rather than resetting
            // the field, so end is one day after start.
            tmpDate1.add(Calendar.HOUR_OF_DAY, 24);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            // The returned object is changed before caching, so later callers see this period
            // length.
            data.setPeriodDays(1);
            log.debug("dataForLastDay start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForDayBeforeLast()
    {
        // The same one-day range as dataForLastDay, but moved two days back.
        final String key = "dataForDayBeforeLast";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.add(Calendar.DAY_OF_YEAR, -2);
            Date start = tmpDate1.getTime();
            
            tmpDate1.add(Calendar.HOUR_OF_DAY, 24);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(1);
            log.debug("dataForDayBeforeLast start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForLastDayLastWeek()
    {
        // Eight days back gives the day that falls one week before yesterday; for example, if
        // today is the 17th, the range runs from the 9th to the 10th.
        final String key = "dataForLastDayLastWeek";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            // Not -7, because yesterday rather than today is the reference day.
            tmpDate1.add(Calendar.DAY_OF_YEAR, -8);
            Date start = tmpDate1.getTime();
            
            tmpDate1.add(Calendar.HOUR_OF_DAY, 24);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(1);
            log.debug("dataForLastDayLastWeek start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForLastWeek()
    {
        // Steps back 7 days, then snaps to Sunday of that calendar week. For example, on Wednesday
        // the 17th with weeks starting on Sunday: the 10th, then Sunday the 7th, with end on
        // Sunday the 14th.
        final String key = "dataForLastWeek";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.add(Calendar.DAY_OF_YEAR, -7);
            // Calendar.SUNDAY is 1. Setting DAY_OF_WEEK keeps the same calendar week, so which
            // Sunday is chosen depends on the Calendar's first day of the week.
            tmpDate1.set(Calendar.DAY_OF_WEEK,  1);
            Date start = tmpDate1.getTime();
            
            // Seven days after the Sunday start, so the range spans one full week.
            tmpDate1.add(Calendar.DAY_OF_WEEK, 7);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(7);
            log.debug("dataForLastWeek start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForDaysThisWeek()
    {
        // Runs from Sunday of the current calendar week to the following Sunday, including days
        // that have not happened yet; periodDays is still 7.
        final String key = "dataForDaysThisWeek";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.set(Calendar.DAY_OF_WEEK, 1); // 1 == Sunday
            Date start = tmpDate1.getTime();

            tmpDate1.add(Calendar.DAY_OF_WEEK, 7);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(7);
            log.debug("dataForDaysThisWeek start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForWeekBeforeLast()
    {
        // Like dataForLastWeek, but steps back 14 days before snapping to Sunday.
        final String key = "dataForWeekBeforeLast";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.add(Calendar.DAY_OF_YEAR, -14);
            tmpDate1.set(Calendar.DAY_OF_WEEK,  1);  // 1 == Sunday
            Date start = tmpDate1.getTime();
            
            tmpDate1.add(Calendar.DAY_OF_WEEK, 7);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(7);
            log.debug("dataForWeekBeforeLast start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForLastMonth()
    {
        // Steps back one month, then moves to the 1st. For example, from March 15 it goes to
        // February 1, and end becomes February 28 in a non-leap year, with periodDays 28.
        final String key = "dataForLastMonth";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            // The month is changed before the date is set to 1, so a day such as the 31st is
            // clamped into the shorter month first and cannot roll over.
            tmpDate1.add(Calendar.MONTH, -1);
            tmpDate1.set(Calendar.DATE, 1);
            Date start = tmpDate1.getTime();
            
            // End is the month's last day at whatever time of day initCalendarDayStart left, not
            // the first moment of the next month.
            tmpDate1.set(Calendar.DATE, tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            // The calendar is still inside the target month here, so this reads that month's
            // length.
            data.setPeriodDays(tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));
            log.debug("dataForLastMonth start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForDaysThisMonth()
    {
        // Spans the whole current month, from the 1st to its last day, even when later days have
        // no data yet.
        final String key = "dataForDaysThisMonth";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.set(Calendar.DATE, 1);
            Date start = tmpDate1.getTime();
            
            tmpDate1.set(Calendar.DATE, tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));
            log.debug("dataForDaysThisMonth start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForWeeksThisMonth()
    {
        // Start is the 1st of the month. End is the last day that completes a whole number of
        // 7-day blocks counted from day 1.
        final String key = "dataForWeeksThisMonth";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            
            int day = tmpDate1.get(Calendar.DATE);
            // Integer division; for example, day 17 gives 2 weeks, so end is the 14th.
            int weeks = day / 7;
            
            tmpDate1.set(Calendar.DATE, 1);
            Date start = tmpDate1.getTime();
            
            tmpDate1.set(Calendar.DATE, weeks * 7);
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));    
            log.debug("dataForWeeksThisMonth start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    public final PeriodData dataForMonthBeforeLast()
    {
        // The same as dataForLastMonth, but two months back.
        final String key = "dataForMonthBeforeLast";
        PeriodData data = cache.get(key);
        if (data == null) {
            Calendar tmpDate1 = Calendar.getInstance();
            initCalendarDayStart(tmpDate1);
            tmpDate1.add(Calendar.MONTH, -2);
            tmpDate1.set(Calendar.DATE, 1);
            Date start = tmpDate1.getTime();
            
            tmpDate1.set(Calendar.DATE, tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date end = tmpDate1.getTime();
            
            data = getDataFor(start, end);
            data.setPeriodDays(tmpDate1.getActualMaximum(Calendar.DAY_OF_MONTH));
            log.debug("dataForMonthBeforeLast start=%s end=%s", fmt.format(start), fmt.format(end));
            cache.put(key, data);
        }
        return data;
    }

    
    public final PeriodData dataForAllDays()
    {
        // The range is chosen entirely by the subclass; this method only adds caching and sets no
        // period length.
        final String key = "dataForAllDays";
        PeriodData data = cache.get(key);
        if (data == null) {
            data = dataForAllDaysInternal();
            cache.put(key, data);
        }
        return data;
    }
    
    /**
     * Must be called before span results are needed for a new current time; otherwise each span
     * keeps the bounds from its first call.
     */
    public final void destroyCache() {
    	cache.clear();
    }
// Utility methods
	public abstract boolean hasData();
	public abstract boolean hasDataForToday();
	public abstract int daysWithData();

// Subclass contract
	protected abstract PeriodData getDataFor(final Date start, final Date end);
	protected abstract PeriodData dataForAllDaysInternal();

	/**
	 * Called on a fresh Calendar holding the current time, before every range computation. All
	 * span bounds are offsets from whatever instant it leaves.
	 */
	protected abstract void initCalendarDayStart(Calendar tmpDate1);


}
