/*
 * Shows StepsFragment over the synced week and walks it with its arrows, reading the day's step
 * count; text is the lookup the chart test shares.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The steps day screen over a synced week. */
@RunWith(RobolectricTestRunner.class)

public class StepsFragmentTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(16);

    @Test
    public void showsTodayEmptyThenYesterdaysStepsAndBack() {
        FragmentActivity activity = SyncedWeek.show(new StepsFragment());
        // Today has no records, so it shows 0; one day back holds 7 minutes of 100 steps, and two
        // days back holds 6.
        assertEquals("0", text(activity, R.id.activityTodaySteps));
        activity.findViewById(R.id.arrowLeft).performClick();
        assertEquals("700", text(activity, R.id.activityTodaySteps));
        activity.findViewById(R.id.arrowLeft).performClick();
        assertEquals("600", text(activity, R.id.activityTodaySteps));
        activity.findViewById(R.id.arrowRight).performClick();
        assertEquals("700", text(activity, R.id.activityTodaySteps));
    }

    static String text(FragmentActivity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
