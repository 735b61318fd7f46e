/*
 * Shows the workout calendar fragment over the week stored by the SyncedWeek rule and checks that
 * day cells show step counts as percentages of the goal. The test keeps idling the looper and
 * walking the whole view tree with collect, which gathers every non-empty custom_cell_tv2 text,
 * until the expected mark appears or the tries run out.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.Database;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

/** The calendar tab over a synced week: each day with steps shows its share of the goal. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutCalendarFragmentTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(16);

    @Test
    public void marksTheDaysWithSteps() throws Exception {
        FragmentActivity activity = SyncedWeek.show(new WorkoutCalendarFragment());
        int goal = Database.database().userConfig().goal().completedThreshold();
        Set<String> marks = new HashSet<String>();
        // Retries up to 100 times, 50 ms apart. The marks use integer division: with a goal of
        // 10000, 700 steps gives "7 %" and 100 steps gives "1 %".
        for (int i = 0; i < 100 && !marks.contains(700 * 100 / goal + " %"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            marks.clear();
            collect(activity.getWindow().getDecorView(), marks);
        }
        assertTrue(marks.toString(), marks.contains(700 * 100 / goal + " %"));
        assertTrue(marks.toString(), marks.contains(100 * 100 / goal + " %"));
    }

    /**
     * A recursive depth-first walk; any view with this id is cast to TextView.
     */
    private static void collect(View view, Set<String> marks) {
        if (view.getId() == R.id.custom_cell_tv2 && ((TextView) view).getText().length() > 0) {
            marks.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), marks);
            }
        }
    }
}
