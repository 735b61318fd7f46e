/*
 * Answers sleep queries by reading the band database, excluding naps and using host-local time.
 * The first and last sleep dates set the range for all-days queries. getDataFor fills a
 * SleepRollup with the database totals, then derives integer percentage fields from those totals
 * and the user's sleep goal.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.Database;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.util.FullpowerUtils;

import java.util.Calendar;
import java.util.Date;

public class SleepDataSource extends DateAwareCalculation {

    /**
     * Returns null when the database does not report OK, which hasData treats as no recorded
     * sleep.
     */
    private Date dateOfFirstSleep() {
        Database database = Database.database();
        CalendarDate earliestCreated = new CalendarDate();

        ResultCode rc = database.oldestSleepDate(earliestCreated, TimeMode.HOST_LOCAL, NapInclusion.NO);
        return ResultCode.OK == rc ? toDate(earliestCreated) : null;
    }

    /**
     * Returns null on a non-OK result, in the same way as dateOfFirstSleep.
     */
    private Date dateOfLastSleep() {
        Database database = Database.database();
        CalendarDate mostRecentCreated = new CalendarDate();

        ResultCode rc = database.mostRecentSleepDate(mostRecentCreated, TimeMode.HOST_LOCAL, NapInclusion.NO);
        return ResultCode.OK == rc ? toDate(mostRecentCreated) : null;
    }

    @Override
    protected PeriodData dataForAllDaysInternal() {
        Calendar c = Calendar.getInstance();
        // The last sleep date is passed straight to the calendar, so this path needs at least one
        // recorded sleep.
        c.setTime(dateOfLastSleep());
        // The end date is exclusive, so move past the day of the last sleep
        c.add(Calendar.DAY_OF_YEAR, 1);
        return getDataFor(dateOfFirstSleep(), c.getTime());
    }

    @Override
    public boolean hasData() {
        return dateOfFirstSleep() != null;
    }

    @Override
    public boolean hasDataForToday() {
        Date ds = dateOfLastSleep();
        return FullpowerUtils.isSameDay(ds, new Date());
    }

    @Override
    public int daysWithData() {
        // Counts whole days from the oldest sleep to now, or returns 0 when the oldest date cannot
        // be read.
        CalendarDate sleepStart = new CalendarDate();
        Database database = Database.database();
        ResultCode rc = database.oldestSleepDate(sleepStart, TimeMode.HOST_LOCAL, NapInclusion.NO);
        if (ResultCode.OK != rc) {
            return 0;
        }

        return FullpowerUtils.daysBetween(toDate(sleepStart), new Date());
    }

    @Override
    protected void initCalendarDayStart(Calendar day) {
        FullpowerUtils.initCalendarTime(day, 0, 0, 0);
        day.add(Calendar.DAY_OF_YEAR, 1);
    }

    @Override
    protected final PeriodData getDataFor(Date start, Date end) {
        Database database = Database.database();
        SleepRollup rollup = new SleepRollup();
        // The end date is exclusive, matching the day added in dataForAllDaysInternal.
        database.rollupSleepFromStartDateToEndDateExclusive(toABDate(start), toABDate(end), NapInclusion.NO, rollup);

        // Calculate values for ratio properties in rollup
        if (rollup.inBedTotal > 0) {
            rollup.sleepEfficiency = (100 * rollup.sleepTotal) / rollup.inBedTotal;
        }

        if (rollup.inBedAvg > 0) {
            rollup.averageSleepEfficiency = (100 * rollup.sleepAvg) / rollup.inBedAvg;
        }

        // This ratio's divisor is deep plus light sleep only, while averageDeepSleepRatio below
        // divides by sleepTotal.
        int sleepTotal = rollup.deepTotal + rollup.lightTotal;
        if (sleepTotal > 0) {
            rollup.deepSleepRatio = (100 * rollup.deepTotal) / sleepTotal;
        }

        if (rollup.sleepTotal > 0) {
            rollup.averageDeepSleepRatio = (100 * rollup.deepTotal) / rollup.sleepTotal;
        }

        int sleepGoalInSeconds = database.userConfig().goal().sleepSecs();
        // The total is measured against one goal per day with data. For example, 50400 s over 2
        // days with a 28800 s goal gives 5040000/57600 = 87.
        if (sleepGoalInSeconds > 0 && rollup.daysWithData > 0) {
            rollup.sleepGoalPercentage = (100 * rollup.sleepTotal) / (rollup.daysWithData * sleepGoalInSeconds);

            rollup.averageSleepGoalPercentage = (100 * rollup.sleepAvg) / sleepGoalInSeconds;
            rollup.minSleepGoalPercentage = (100 * rollup.sleepMin) / sleepGoalInSeconds;
            rollup.maxSleepGoalPercentage = (100 * rollup.sleepMax) / sleepGoalInSeconds;
        }
        return rollup;
    }

}
