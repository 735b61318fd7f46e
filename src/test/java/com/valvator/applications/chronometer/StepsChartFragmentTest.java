/*
 * Opens StepsChartFragment on yesterday's day, week and month over the week that SyncedWeek logs.
 * It checks the shown total against the sum of the chart's points, and against totals worked out
 * here from the rule that the day N days ago holds (8 - N) × 100 steps. showYesterdays builds the
 * fragment's arguments and shows it, and shown reads the total and cross-checks it.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telnonex.band.Database;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;

/** The steps chart by day, week and month over a synced week: totals and points from the records. */
@RunWith(RobolectricTestRunner.class)
public class StepsChartFragmentTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(16);

    @Test
    public void dayWeekAndMonthOfYesterday() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        LocalDate monday = yesterday.with(DayOfWeek.MONDAY);
        // Week and month totals keep only the logged days that fall in yesterday's week from
        // Monday on and in yesterday's month; if yesterday is a Wednesday, the week is 500 + 600 +
        // 700 = 1800.
        int weekSteps = 0, monthSteps = 0;
        for (int daysAgo = 1; daysAgo <= 7; daysAgo++) {
            LocalDate day = LocalDate.now().minusDays(daysAgo);
            int steps = (8 - daysAgo) * 100;
            weekSteps += !day.isBefore(monday) ? steps : 0;
            monthSteps += day.getMonth() == yesterday.getMonth() ? steps : 0;
        }
        // Yesterday alone is 7 minutes of 100 steps.
        assertEquals(700, shown("day"));
        assertEquals(weekSteps, shown("week"));
        assertEquals(monthSteps, shown("month"));
    }

    @Test
    public void monthProgressIsTheShareOfTheGoalOverItsActiveDays() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        int monthSteps = 0, activeDays = 0;
        for (int daysAgo = 1; daysAgo <= 7; daysAgo++) {
            // Only days in yesterday's month count, both for the steps and for the number of days
            // the goal is multiplied by.
            if (LocalDate.now().minusDays(daysAgo).getMonth() == yesterday.getMonth()) {
                monthSteps += (8 - daysAgo) * 100;
                activeDays++;
            }
        }
        FragmentActivity activity = showYesterdays("month");
        int goal = Database.database().userConfig().goal().completedThreshold();
        // With all seven days in one month that is 2800 steps over 7 days, so a goal of 1000 would
        // give round(280000 / 7000) = "40%".
        assertEquals(Math.round(monthSteps * 100f / (activeDays * goal)) + "%", StepsFragmentTest.text(activity, R.id.progressValue));
    }

    /** The total that the chart of this period shows, checked against the sum of its points. */
    private int shown(String period) {
        FragmentActivity activity = showYesterdays(period);
        // The comma grouping is stripped before parsing, so "1,800" reads as 1800.
        int total = Integer.parseInt(StepsFragmentTest.text(activity, R.id.stepsTotalValue).replace(",", ""));
        ILineDataSet points = ((LineChart) activity.findViewById(R.id.lineGraphSteps)).getData().getDataSets().get(0);
        float sum = 0;
        for (int i = 0; i < points.getEntryCount(); i++) {
            sum += points.getEntryForIndex(i).getY();
        }
        assertEquals(total, (int) sum);
        return total;
    }

    /** The chart of the period around yesterday. */
    private static FragmentActivity showYesterdays(String period) {
        Bundle args = new Bundle();
        args.putString("time", period);
        // The calendar argument is yesterday at 9:00 in milliseconds, the start of that day's
        // workout.
        args.putLong("calendar", SyncedWeek.nineOClock(1).getTimeInMillis());
        StepsChartFragment screen = new StepsChartFragment();
        screen.setArguments(args);
        return SyncedWeek.show(screen);
    }
}
