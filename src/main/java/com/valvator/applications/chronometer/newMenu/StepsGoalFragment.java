/*
 * Edits the daily step goal with a Dial ring in 500-step increments, from 2000 up to a 20000 full
 * ring. onCreateView loads the goal and shows it as grouped text and ring progress. Dragging
 * updates only the in-memory goal and marks its type as steps. saveGoal runs on pause and when the
 * page is hidden. It reads the config again and copies only the threshold and type, so the sleep
 * page's saved seconds are kept.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.Database;
import com.telnonex.band.DataFormat;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.Dial;
import com.valvator.applications.chronometer.R;

import java.text.NumberFormat;

/* A class for steps config
 */
public class StepsGoalFragment extends BaseScreen implements Dial.DialDragListener
{

    /**
     * One step on the dial is 500 steps.
     */
    private static final int STEPS_GOAL_INCREMENT = 500;
    /**
     * A full ring is 20000 steps.
     */
    private static final int STEPS_GOAL_MAX = 20000;
    private View root;

    private Database database;
    private Dial stepsRing;
    /**
     * Holds the edited steps threshold and goal type until saveGoal writes them.
     */
    private SleepConfig goalRec;
    private UserSettings userRec;
    private TextView stepsText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_steps_goal_config, container, false);
        stepsText = (TextView) root.findViewById(R.id.txt_steps_value);
        stepsRing = (Dial) root.findViewById(R.id.steps_dial);
        stepsRing.setOnDialDragListener(this);

        database = Database.database();
        userRec = database.userConfig();
        goalRec = userRec.goal();
        // The count is formatted with the default locale's grouping, e.g. 8500 shows as "8,500" in
        // English.
        stepsText.setText(NumberFormat.getInstance().format(goalRec.completedThreshold()));
        // The cast comes before the division so the fraction is not truncated to 0 by integer
        // division.
        stepsRing.setProgress((float) goalRec.completedThreshold() / STEPS_GOAL_MAX);
        return root;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("Workflow1", "ScreenNewSetStepGoal onPause, result: " + saveGoal());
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
                Log.d("Workflow1", "ScreenNewSetStepGoal is not visible, result: " + saveGoal());
            }
        }
    }

    /**
     * Writes this page's goal into the config read again just now, so the goal that the sleep page
     * stored meanwhile is kept.
     */
    private DataFormat.ResultCode saveGoal()
    {
        UserSettings stored = database.userConfig();
        SleepConfig goal = stored.goal();
        goal.setCompletedThreshold(goalRec.completedThreshold());
        // The type is copied as well, because a drag sets it to STEPS.
        goal.setType(goalRec.type());
        stored.setGoal(goal);
        return database.setUserConfig(stored);
    }

    @Override
    public void onDialDrag(Dial dial, float progress)
    {
        // For example, progress 0.42 gives 8400 + 250 = 8650, which rounds down to 8500. Results
        // under 2000 return early and nothing changes.
        int newSteps = interpretProgress(progress, STEPS_GOAL_MAX, STEPS_GOAL_INCREMENT);
        if (newSteps < 2000)
        {
            return;
        }
        goalRec.setCompletedThreshold(newSteps);
        goalRec.setType(DataFormat.GoalType.STEPS);
        // Only the in-memory settings change; the database write happens in saveGoal.
        userRec.setGoal(goalRec);

        stepsText.setText(NumberFormat.getInstance().format(goalRec.completedThreshold()));
        stepsRing.setProgress((float) goalRec.completedThreshold() / STEPS_GOAL_MAX);
        // Without a connected device, the goals tip is flagged so the user is told about it.
        if (!isAnyDeviceConnected())
        {
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_GOALS);
        }
    }

    /**
     * A function for appling increment of steps config
     */
    private int interpretProgress(float progress, int max, int increment)
    {
        // Half an increment is added and the remainder trimmed to round to the nearest 500. A
        // result of 0 becomes max, so progress 0.01 (200 + 250 = 450, which trims to 0) gives
        // 20000.
        int newStepsCount = (int) (progress * max + increment / 2);
        newStepsCount = newStepsCount - (newStepsCount % increment);
        if (newStepsCount == 0)
        {
            newStepsCount = max;
        }
        return newStepsCount;
    }
}
