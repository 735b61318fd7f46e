/*
 * Uses the SyncedWeek rule on hardware platform 16 and shows StepsChartFragment for the day, week
 * or month around yesterday. It compares the shown total, the chart's point sum and the month
 * progress with values the tests compute from the seeded week. The expected figures take day d ago
 * to hold (8 - d) × 100 steps, counted by calendar week from Monday and by calendar month. Two
 * more tests give the history and day charts thirty days of entries in their arguments, recreate
 * the hosting activity and check the number each still shows.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.history.StepsChartFragment2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;

/** The steps chart by day, week and month over a synced week: totals and points from the records. */
@RunWith(RobolectricTestRunner.class)
public class StepsChartFragmentTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(16);

    @Test
    public void dayWeekAndMonthOfYesterday() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        LocalDate monday = yesterday.with(DayOfWeek.MONDAY);
        int weekSteps = 0, monthSteps = 0;
        for (int daysAgo = 1; daysAgo <= 7; daysAgo++) {
            LocalDate day = LocalDate.now().minusDays(daysAgo);
            // Yesterday holds 700 and seven days ago 100; with yesterday a Wednesday, Monday is
            // two days before it and the week counts 700 + 600 + 500 = 1800.
            int steps = (8 - daysAgo) * 100;
            weekSteps += !day.isBefore(monday) ? steps : 0;
            // Only days in yesterday's month count, so near a month's start the month total can be
            // smaller than the week's.
            monthSteps += day.getMonth() == yesterday.getMonth() ? steps : 0;
        }
        assertEquals(700, shown("day"));
        assertEquals(weekSteps, shown("week"));
        assertEquals(monthSteps, shown("month"));
    }

    @Test
    public void monthProgressIsTheShareOfTheGoalOverItsActiveDays() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        int monthSteps = 0, activeDays = 0;
        for (int daysAgo = 1; daysAgo <= 7; daysAgo++) {
            if (LocalDate.now().minusDays(daysAgo).getMonth() == yesterday.getMonth()) {
                monthSteps += (8 - daysAgo) * 100;
                activeDays++;
            }
        }
        FragmentActivity activity = showYesterdays("month");
        int goal = Database.database().userConfig().goal().completedThreshold();
        // For example, with all seven days in the month, 2800 steps over 7 active days and a goal
        // of 1000 give 2800 × 100 / 7000 = 40%.
        assertEquals(Math.round(monthSteps * 100f / (activeDays * goal)) + "%", StepsFragmentTest.text(activity, R.id.progressValue));
    }

    /** The total that the chart of this period shows, checked against the sum of its points. */
    private int shown(String period) {
        FragmentActivity activity = showYesterdays(period);
        // Commas are stripped as thousands separators before parsing.
        int total = Integer.parseInt(StepsFragmentTest.text(activity, R.id.stepsTotalValue).replace(",", ""));
        ILineDataSet points = ((LineChart) activity.findViewById(R.id.lineGraphSteps)).getData().getDataSets().get(0);
        float sum = 0;
        for (int i = 0; i < points.getEntryCount(); i++) {
            sum += points.getEntryForIndex(i).getY();
        }
        // The float sum is truncated to an int before it is compared with the shown total.
        assertEquals(total, (int) sum);
        return total;
    }

    /** The chart of the period around yesterday. */
    private static FragmentActivity showYesterdays(String period) {
        Bundle args = new Bundle();
        args.putString("time", period);
        // Nine o'clock yesterday in milliseconds; the period is chosen around this time.
        args.putLong("calendar", SyncedWeek.nineOClock(1).getTimeInMillis());
        StepsChartFragment screen = new StepsChartFragment();
        screen.setArguments(args);
        return SyncedWeek.show(screen);
    }

    @Test
    public void historyStepsChartKeepsItsDaysWhenRecreated() {
        Bundle args = new Bundle();
        args.putSerializable("activities", thirtyDays());
        Fragment screen = new com.valvator.applications.chronometer.history.StepsChartFragment();
        screen.setArguments(args);
        // Today's 48 points each hold 1 step, so the total is 48.
        assertEquals("48", StepsFragmentTest.text(recreatedWith(screen), R.id.steps));
    }

    @Test
    public void dayChartKeepsItsDaysWhenRecreated() {
        Bundle args = new Bundle();
        args.putString("time", "day");
        args.putLong("calendar", System.currentTimeMillis());
        args.putSerializable("activities", thirtyDays());
        args.putInt("position", 0);
        StepsChartFragment2 screen = new StepsChartFragment2();
        screen.setArguments(args);
        assertEquals("96", StepsFragmentTest.text(recreatedWith(screen), R.id.calories_2));
    }

    /** Thirty days of 48 half-hour points, today first; each point of day i holds i + 1 steps. */
    private static ArrayList<ArrayList<Entry>> thirtyDays() {
        ArrayList<ArrayList<Entry>> days = new ArrayList<>();
        for (int day = 0; day < 30; day++) {
            ArrayList<Entry> points = new ArrayList<>();
            for (int slot = 0; slot < 48; slot++) {
                // x is the half-hour slot and y the step count of that point.
                points.add(new Entry(slot, day + 1));
            }
            days.add(points);
        }
        return days;
    }

    /** The screen shown in an activity that is then recreated, as on a rotation. */
    private static FragmentActivity recreatedWith(Fragment screen) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        // recreate destroys and rebuilds the activity, so the screen must come back from its saved
        // arguments; idling then runs its posted work.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }
}
