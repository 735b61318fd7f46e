/*
 * Syncs heart-rate sessions from a StandInWatch through SleepScreensTest's helpers, or hands
 * samples straight to the HRM screen, then checks the session list, a session's detail, the
 * chart's zone gradient and the paged heart-rate screen. Each watch session is an epoch record, a
 * start marker, HrmRecord readings, a second epoch and a stop marker. Screens are opened from the
 * current BaseScreen, and the tests idle the main looper before reading views. Every test ends
 * with AppStartTest's tear-down to reset shared state.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.LinearGradient;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.RecordingSpan;
import com.telnonex.info.records.HrmRecord;
import com.valvator.applications.chronometer.fragments.HeartRateFragment;
import com.valvator.applications.chronometer.fragments.HrmSessionFragment;
import com.valvator.applications.chronometer.fragments.SessionAdapter;
import com.valvator.applications.chronometer.history.HrmScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInWatch;

/**
 * Heart-rate sessions: the session list and a session's zones and min/average/max.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateSessionsTest {

    @After
    public void tearDown() {
        // Reuses AppStartTest's clean-up, so state left by one test does not reach the next.
        new AppStartTest().tearDown();
    }

    @Test
    public void sessionListShowsEverySessionInOrderAndTheDetailItsZones() throws InterruptedException {
        // three sessions of the last three days, a reading a minute, synced from the watch
        StandInWatch watch = new StandInWatch();
        watch.hardwarePlatform = 30;
        // In seconds, three days back; session s starts s days later, one day apart.
        int start = (int) (System.currentTimeMillis() / 1000 - 3 * 86400);
        int[][] bpm = {{80, 90}, {90, 120, 130, 150, 180}, {100, 110}};
        for (int s = 0; s < 3; s++) {
            watch.addRecord(SleepScreensTest.epoch(start + s * 86400, 1 + 20 * s));
            watch.addRecord(SleepScreensTest.marker(35)); // HRM_START
            for (int i = 0; i < bpm[s].length; i++) {
                HrmRecord hrm = new HrmRecord();
                hrm.offset = i * 60;
                hrm.mHRM = bpm[s][i];
                watch.addRecord(hrm);
            }
            // The closing epoch is 600 seconds after the session's start.
            watch.addRecord(SleepScreensTest.epoch(start + s * 86400 + 600, 19 + 20 * s));
            watch.addRecord(SleepScreensTest.marker(36)); // HRM_STOP
        }
        SleepScreensTest.syncAndStart(watch);
        // a 20-year-old: zones above 100 (low), 140 (moderate) and 170 (intense) bpm
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -20);
        born.add(Calendar.DAY_OF_MONTH, -10);
        Database db = Database.database();
        UserSettings settings = db.userConfig();
        // Stored in seconds; the extra ten days keep the age at 20 instead of landing on a
        // birthday.
        settings.user().setBirthDate((int) (born.getTimeInMillis() / 1000));
        db.setUserConfig(settings);

        BaseScreen.getCurrentScreen().showScreen(new HrmScreen(), new Bundle());
        AppStartTest.idle(2000);
        RecyclerView list = (RecyclerView) BaseScreen.getCurrentScreen().getView().findViewById(R.id.recyclerViewHrmSession);
        assertEquals(3, list.getAdapter().getItemCount());
        // A RecyclerView only creates its rows once measured and laid out; this frame gives the
        // rows room, so getChildAt below finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int s = 0; s < 3; s++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis((start + s * 86400) * 1000L);
            String date = android.text.format.DateFormat.getMediumDateFormat(list.getContext()).format(day.getTime());
            String row = SleepScreensTest.text(list.getChildAt(s), R.id.list_item_stat_date);
            // Row s must begin with the medium date of session s, so the list runs oldest first.
            assertEquals(date, row.substring(0, date.length()));
        }

        // The middle row is the session with readings 90, 120, 130, 150 and 180.
        list.getChildAt(1).performClick();
        AppStartTest.idle(2000);
        BaseScreen detail = BaseScreen.getCurrentScreen();
        assertEquals(HrmSessionFragment.class, detail.getClass());
        View v = detail.getView();
        // From readings 90, 120, 130, 150 and 180: the minimum is 90, the maximum 180 and the
        // average 670 / 5 = 134.
        assertEquals("90 bpm", SleepScreensTest.text(v, R.id.text_view_minimum_value));
        assertEquals("134 bpm", SleepScreensTest.text(v, R.id.text_view_average_value));
        assertEquals("180 bpm", SleepScreensTest.text(v, R.id.text_view_maximum_value));
        // Readings 120 and 130 fall only above 100, so 2 of 5 gives 40%; 150 above 140 gives 20%;
        // 180 above 170 gives 20%; 90 falls in no zone.
        assertEquals("40%", SleepScreensTest.text(v, R.id.text_view_low_value));
        assertEquals("20%", SleepScreensTest.text(v, R.id.text_view_moderate_value));
        assertEquals("20%", SleepScreensTest.text(v, R.id.text_view_intense_value));
    }

    @Test
    public void aSessionsZoneColoursSpanTheLaidOutChart() {
        LineChart chart = showHrmScreen(90, 150, 180);
        assertTrue(chart.getHeight() > 0);
        // The chart renderer's paint carries the zone colours as a LinearGradient shader.
        LinearGradient zones = (LinearGradient) chart.getRenderer().getPaintRender().getShader();
        // mY1, read reflectively, is the gradient's end y; it must equal the chart's height so the
        // colours reach the bottom edge, which only holds once the chart is laid out.
        assertEquals(chart.getHeight(), (float) ReflectionHelpers.getField(zones, "mY1"), 0f);
    }

    /** From the paired start, the HRM screen of a session of these samples a minute apart; returns its chart. */
    private static LineChart showHrmScreen(int... bpm) {
        // Starting from a paired app showing today gives a current screen to open the HRM screen
        // from.
        AppStartTest.startPairedWithToday();
        ArrayList<HeartRateSample> hrms = new ArrayList<>();
        for (int i = 0; i < bpm.length; i++) {
            HeartRateSample sample = new HeartRateSample();
            // Seconds, starting ten minutes before now.
            sample.timestamp = System.currentTimeMillis() / 1000 - 600 + i * 60;
            sample.mHRM = bpm[i];
            hrms.add(sample);
        }
        Bundle args = new Bundle();
        // The samples go in as a serializable list under "hrms", not through the database.
        args.putSerializable("hrms", hrms);
        BaseScreen.getCurrentScreen().showScreen(new HrmScreen(), args);
        AppStartTest.idle(2000);
        return BaseScreen.getCurrentScreen().getView().findViewById(R.id.graph);
    }

    @Test
    public void aModerateSessionThatDipsBelowRestGetsTheRestBand() {
        // the screen's age of 32: rest 94, fat burning 131.6 and cardio 159.8 bpm; 150 is moderate, 90 below rest
        LineChart chart = showHrmScreen(90, 120, 150);
        LinearGradient zones = (LinearGradient) chart.getRenderer().getPaintRender().getShader();
        // orange, yellow and the rest green: two stops each
        assertEquals(6, ((float[]) ReflectionHelpers.getField(zones, "mPositions")).length);
    }

    @Test
    public void scrollingTheHeartRateScreenToItsEndLoadsTheNextSessions() throws InterruptedException {
        // seven sessions on the days before today: the screen lists five, then the rest at the list's end
        StandInWatch watch = new StandInWatch();
        watch.hardwarePlatform = 30;
        // Eight days back, so the seven sessions fall on the days from eight to two days ago.
        int start = (int) (System.currentTimeMillis() / 1000 - 8 * 86400);
        for (int s = 0; s < 7; s++) {
            watch.addRecord(SleepScreensTest.epoch(start + s * 86400, 1 + 20 * s));
            watch.addRecord(SleepScreensTest.marker(35)); // HRM_START
            HrmRecord hrm = new HrmRecord();
            hrm.mHRM = 100;
            watch.addRecord(hrm);
            watch.addRecord(SleepScreensTest.epoch(start + s * 86400 + 600, 19 + 20 * s));
            watch.addRecord(SleepScreensTest.marker(36)); // HRM_STOP
        }
        SleepScreensTest.syncAndStart(watch);
        List<RecordingSpan> sessions = ActivityStore2.getInstance().returnAllHRMSessionFromDatabase();
        assertEquals(7, sessions.size());
        Bundle args = new Bundle();
        // Only the first session's database id is passed to the screen.
        args.putLongArray("dbids", new long[] {sessions.get(0).id});
        BaseScreen.getCurrentScreen().showScreen(new HeartRateFragment(), args);
        AppStartTest.idle(2000);
        View screen = BaseScreen.getCurrentScreen().getView();
        SessionAdapter list = (SessionAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
        assertEquals(5, list.getItemCount());
        // The first child's height less the screen's height is the furthest scroll offset, so this
        // scrolls to the bottom.
        screen.scrollTo(0, ((ViewGroup) screen).getChildAt(0).getHeight() - screen.getHeight());
        // what the next frame does after a scroll
        ReflectionHelpers.callInstanceMethod(screen.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Three seconds of idling let the loading work posted by the scroll run before the count
        // is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(7, list.getItemCount());
    }
}
