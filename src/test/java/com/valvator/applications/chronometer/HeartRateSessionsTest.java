package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.RecordingSpan;
import com.valvator.applications.chronometer.fragments.HrmSessionFragment;
import com.valvator.applications.chronometer.history.HrmScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Heart-rate sessions (J16): the session list and a session's zones and min/average/max.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateSessionsTest {

    @After
    public void tearDown() {
        new AppStartTest().tearDown();
    }

    @Test
    public void sessionListShowsEverySessionInOrderAndTheDetailItsZones() {
        AppStartTest.startPairedWithToday();
        // a 20-year-old: zones above 100 (low), 140 (moderate) and 170 (intense) bpm
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -20);
        born.add(Calendar.DAY_OF_MONTH, -10);
        Database db = Database.database();
        UserSettings settings = db.userConfig();
        settings.user().setBirthDate((int) (born.getTimeInMillis() / 1000));
        db.setUserConfig(settings);
        // three sessions of the last three days, stored as a restore stores them
        long start = System.currentTimeMillis() / 1000 - 3 * 86400;
        int[][] bpm = {{80, 90}, {90, 120, 130, 150, 180}, {100, 110}};
        for (int s = 0; s < 3; s++) {
            RecordingSpan span = new RecordingSpan();
            span.timestampStart = start + s * 86400;
            span.timestampStop = span.timestampStart + 600;
            long id = ActivityStore2.getInstance().saveHRMSessionFromCloud(span);
            for (int i = 0; i < bpm[s].length; i++) {
                HeartRateSample sample = new HeartRateSample();
                sample.timestamp = span.timestampStart + i * 60;
                sample.mHRM = bpm[s][i];
                ActivityStore2.getInstance().saveHRMFromCloud(sample, id);
            }
        }

        BaseScreen.getCurrentScreen().showScreen(new HrmScreen(), new Bundle());
        AppStartTest.idle(2000);
        RecyclerView list = (RecyclerView) BaseScreen.getCurrentScreen().getView().findViewById(R.id.recyclerViewHrmSession);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        for (int s = 0; s < 3; s++) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis((start + s * 86400) * 1000);
            String date = android.text.format.DateFormat.getMediumDateFormat(list.getContext()).format(day.getTime());
            String row = SleepScreensTest.text(list.getChildAt(s), R.id.list_item_stat_date);
            assertEquals(date, row.substring(0, date.length()));
        }

        list.getChildAt(1).performClick();
        AppStartTest.idle(2000);
        BaseScreen detail = BaseScreen.getCurrentScreen();
        assertEquals(HrmSessionFragment.class, detail.getClass());
        View v = detail.getView();
        assertEquals("90 bpm", SleepScreensTest.text(v, R.id.text_view_minimum_value));
        assertEquals("134 bpm", SleepScreensTest.text(v, R.id.text_view_average_value));
        assertEquals("180 bpm", SleepScreensTest.text(v, R.id.text_view_maximum_value));
        assertEquals("40%", SleepScreensTest.text(v, R.id.text_view_low_value));
        assertEquals("20%", SleepScreensTest.text(v, R.id.text_view_moderate_value));
        assertEquals("20%", SleepScreensTest.text(v, R.id.text_view_intense_value));
    }
}
