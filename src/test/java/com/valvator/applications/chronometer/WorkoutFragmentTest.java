/*
 * Reads the synced week's workouts straight from the database. It then shows a WorkoutFragment
 * opened with the first workout's dbid and checks three things: its steps value, the paged workout
 * list, and that clicking the first item replaces the screen with a DetailFragment.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.DataFormat.TextRange;
import com.telnonex.band.Database;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The workout screen over the workouts of a synced week: its list and a workout's detail. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutFragmentTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(16);

    @Test
    public void listsTheStoredWorkoutsAndOpensTheirDetail() {
        // A TextRange whose length is the full workout count asks for every stored recording; the
        // week is expected to hold seven.
        TextRange range = new TextRange();
        range.length = Database.database().workoutRecordingCount();
        ActivitySummary[] workouts = Database.database().workoutRecordingsForRange(range);
        assertEquals(7, workouts.length);
        Bundle args = new Bundle();
        args.putLongArray("dbids", new long[] {workouts[0].dbid()});
        WorkoutFragment screen = new WorkoutFragment();
        screen.setArguments(args);
        FragmentActivity activity = SyncedWeek.show(screen);
        assertEquals(String.valueOf(workouts[0].steps()), StepsFragmentTest.text(activity, R.id.steps_value));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        WorkoutListAdapter adapter = (WorkoutListAdapter) list.getAdapter();
        // Calling the load-more listener by hand does what reaching the list's end would do, and
        // two seconds of looper time let the remaining items arrive.
        assertEquals(5, adapter.getItemCount()); // the first page, then the rest when the list end is reached
        adapter.onLoadMoreListener.onLoadMore();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(workouts.length, adapter.getItemCount());
        // The list is measured and laid out by hand at 1000 × 2000 px so that view holders exist,
        // and findViewHolderForAdapterPosition(0) can return one to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.whole_layout) instanceof DetailFragment);
    }
}
