/*
 * Uses the SyncedWeek rule on hardware platform 33 to seed a week of movement analyses, shows
 * HistoryChartFragment through SyncedWeek.show, and reads its counters and warning by id through
 * StepsFragmentTest.text. One test checks the week's averages. Another adds analyses before the
 * screen is shown and triggers the warning with a sync-end band event. The last calls
 * ChronometerFragment's raw-reading converter directly.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import com.telnonex.band.BandEvent;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.Database;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.BeatSample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The movement analytics page of a hardware-33 watch over its synced week of analyses. */
@RunWith(RobolectricTestRunner.class)
public class HistoryChartFragmentTest {
    /**
     * The rule seeds the synced week afresh for each test.
     */
    @Rule
    public final SyncedWeek week = new SyncedWeek(33);

    @Test
    public void showsTheAveragesOfTheWeeksAnalyses() {
        FragmentActivity activity = SyncedWeek.show(new HistoryChartFragment());
        // Switching to the week range makes the counters show averages over the week.
        activity.findViewById(R.id.historyRadioButtonWeek).performClick();
        assertEquals("5.50 s/d", StepsFragmentTest.text(activity, R.id.textViewCounter1));
        assertEquals("270.00\u00b0", StepsFragmentTest.text(activity, R.id.textViewCounter2));
        assertEquals("0.80 ms", StepsFragmentTest.text(activity, R.id.textViewCounter3));
    }

    @Test
    public void warnsOfAnAmplitudeAbove340OnTheLastThreeDays() {
        // today 400; a second analysis of 470 on each of the two days before averages 370 with their 270
        ActivityStore2 store = ((DatabaseImpl) Database.database()).astore();
        // The samples are stored against the generator of the first watch in priority order,
        // looked up by its serial number.
        long watch = store.genStore().getGeneratorByIdentifier(
                Database.database().deviceListSortedBy(SortOrder.PRIORITY, true)[0].serialNumber()).dbid();
        for (int daysAgo = 0; daysAgo < 3; daysAgo++) {
            BeatSample sample = new BeatSample();
            sample.generatorId = watch;
            // Ten minutes past nine on each of the three days, in seconds.
            sample.timestamp = SyncedWeek.nineOClock(daysAgo).getTimeInMillis() / 1000 + 600;
            sample.rate = 5.5f;
            sample.beaterror = 0.8f;
            sample.amplitude = daysAgo == 0 ? 400 : 470;
            store.saveAnalyticsInfo(sample);
        }
        HistoryChartFragment screen = new HistoryChartFragment();
        FragmentActivity activity = SyncedWeek.show(screen);
        screen.bandEvent(BandEvent.createWithEvent(BandNotification.SYNC_END_OK)); // the day view, as after a sync
        // Runs the UI work posted by the event before the warning is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.watch_resultmessage_saddle_problem_3),
                StepsFragmentTest.text(activity, R.id.textViewWarning));
    }

    @Test
    public void liveAccuracyKeepsTheFractionOfARawReading() {
        // a raw reading counts thousandths: 5500 (0x157c, low byte first) is 5.5 s/d
        assertEquals(5.5f, ChronometerFragment.convertToFloat(new byte[] {0x7c, 0x15}), 0f);
    }
}
