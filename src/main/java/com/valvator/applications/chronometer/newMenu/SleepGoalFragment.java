/*
 * Edits the nightly sleep goal, in seconds, with a Dial ring. onCreateView loads the goal and
 * shows it as hours and as ring progress. Dragging converts the ring position to a value in
 * 30-minute steps, ignores anything under 2 hours, and updates only the in-memory goal. saveGoal
 * runs on pause and whenever the page is hidden. It reads the config again and writes only the
 * sleep seconds, so the steps page's own saves are not overwritten.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.Dial;
import com.valvator.applications.chronometer.R;

/* A class for sleep config
 */
public class SleepGoalFragment extends BaseScreen implements Dial.DialDragListener
{

    /**
     * One step is 1800 s, or 30 minutes.
     */
    private static final int SLEEP_GOAL_INCREMENT = 1800;
    /**
     * A full ring is 43200 s, or 12 hours.
     */
    private static final int SLEEP_GOAL_MAX = 43200;
    private View root;

    private Database database;
    private Dial sleepRing;
    /**
     * Holds the edited goal in memory; nothing reaches the database until saveGoal.
     */
    private SleepConfig goalRec;
    private UserSettings userRec;
    private TextView sleepText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_sleep_goal_config, container, false);
        sleepText = (TextView) root.findViewById(R.id.sleepText);
        sleepRing = (Dial) root.findViewById(R.id.sleepRing);
        sleepRing.setOnDialDragListener(this);

        database = Database.database();
        userRec = database.userConfig();
        goalRec = userRec.goal();

        // Seconds are shown as hours, e.g. 27000 gives 7.5.
        sleepText.setText(getString(R.string.sleep_hours, (double) goalRec.sleepSecs() / 3600.0));
        // The ring fraction is seconds over 43200, e.g. 27000 gives 0.625.
        sleepRing.setProgress(goalRec.sleepSecs() / (float) SLEEP_GOAL_MAX);
        return root;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("Workflow1", "ScreenNewSetSleepGoal onPause, result: " + saveGoal());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible reloads the settings from the database; becoming hidden writes this
        // page's goal back.
        if (isVisibleToUser)
        {
            database = Database.database();
            userRec = database.userConfig();
            goalRec = userRec.goal();
        }
        if (!isVisibleToUser)
        {
            // The hint can arrive before onCreateView has set database; in that case nothing is
            // saved.
            if (database != null)
            {
                Log.d("Workflow1", "ScreenNewSetSleepGoal is not visible, result: " + saveGoal());
            }
        }
    }

    /**
     * Writes this page's goal into the config read again just now, so the goal that the steps page
     * stored meanwhile is kept.
     */
    private DataFormat.ResultCode saveGoal()
    {
        UserSettings stored = database.userConfig();
        SleepConfig goal = stored.goal();
        goal.setSleepSecs(goalRec.sleepSecs());
        stored.setGoal(goal);
        return database.setUserConfig(stored);
    }

    @Override
    public void onDialDrag(Dial dial, float progress)
    {
        // For example, progress 0.3 gives 12960 + 900 = 13860, which rounds down to 12600 s (3.5
        // h). Results under 7200 s return early, leaving the text and ring as they were.
        int newSleepSecs = interpretProgress(progress, SLEEP_GOAL_MAX, SLEEP_GOAL_INCREMENT);
        if (newSleepSecs < 7200)
        {
            return;
        }
        goalRec.setSleepSecs(newSleepSecs);
        // Only the in-memory settings change here; saveGoal writes to the database later.
        userRec.setGoal(goalRec);

        sleepText.setText(getString(R.string.sleep_hours, (double) goalRec.sleepSecs() / 3600.0));
        sleepRing.setProgress(goalRec.sleepSecs() / (float) SLEEP_GOAL_MAX);
        // Without a connected device, the goals tip is flagged so the user is told about it.
        if (!isAnyDeviceConnected())
        {
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_GOALS);
        }
    }

    /**
     * A function for appling increment of sleep config
     */
    private int interpretProgress(float progress, int max, int increment)
    {
        // Adding half an increment before trimming to a multiple rounds to the nearest step; the
        // value is in seconds here. A result of 0 becomes max, so progress 0.01 (432 + 900 = 1332,
        // which trims to 0) gives 43200.
        int newSleepMins = (int) (progress * max + increment / 2);
        newSleepMins = newSleepMins - (newSleepMins % increment);
        if (newSleepMins == 0)
        {
            newSleepMins = max;
        }
        return newSleepMins;
    }
}
