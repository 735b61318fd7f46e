/*
 * Opens the history chart fragment over the week that the SyncedWeek rule synced from a
 * hardware-33 watch and clicks its week radio button. It then reads the three counters' formatted
 * text. JUnit runs the rule's setup before the test, so the synced data is in place before show
 * builds the activity. StepsFragmentTest.text reads each counter's TextView as a string.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The movement analytics page of a hardware-33 watch over its synced week of analyses. */
@RunWith(RobolectricTestRunner.class)
public class HistoryChartFragmentTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(33);

    @Test
    public void showsTheAveragesOfTheWeeksAnalyses() {
        FragmentActivity activity = SyncedWeek.show(new HistoryChartFragment());
        activity.findViewById(R.id.historyRadioButtonWeek).performClick();
        // The three counters are read only after the week button's click, so they check the week's
        // averages rather than the fragment's default range.
        assertEquals("5.50 s/d", StepsFragmentTest.text(activity, R.id.textViewCounter1));
        assertEquals("270.00\u00b0", StepsFragmentTest.text(activity, R.id.textViewCounter2));
        assertEquals("0.80 ms", StepsFragmentTest.text(activity, R.id.textViewCounter3));
    }
}
