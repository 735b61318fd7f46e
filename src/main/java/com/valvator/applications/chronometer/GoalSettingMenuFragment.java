/*
 * Shows either the steps goal or the sleep goal, chosen by a radio group, each on a dial whose
 * position maps to a rounded value. Texts and dial positions are set from goalRec by updateAll,
 * which runs after every page change and every accepted drag. goalRec is the goal held inside
 * userRec; both are loaded from Database in onCreateView and again in each onResume. The fragment
 * is registered with BandEventDispatcher only between onResume and onPause. In the wizard,
 * onWizardNext and onWizardBack step between the two pages, and next from the sleep page opens a
 * newMenu screen.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.UserSettings;

import java.text.NumberFormat;

/**
 * Same goal editor as GoalSettingFragment, built on the newMenu Summary and leading to the
 * newMenu follow-up screens. Edits stay in userRec until onPause writes them to the database.
 */
public class GoalSettingMenuFragment extends com.valvator.applications.chronometer.newMenu.Summary
        implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener,
        BandEventListener,
        Dial.DialDragListener
{
    /**
     * 86400/2 = 43200 seconds, twelve hours, maps to a full sleep dial; 1800-second steps give
     * half-hour resolution.
     */
    private static final int    SLEEP_GOAL_MAX       = 86400/2;
    private static final int    SLEEP_GOAL_INCREMENT = 1800;
    /**
     * The steps dial spans up to 20000 in 500-step increments.
     */
    private static final int    STEPS_GOAL_MAX       = 20000;
    private static final int    STEPS_GOAL_INCREMENT = 500;

    private View         root;

    private RadioGroup radioGroup;
    private ViewGroup containerActivity;
    private TextView stepsText;
    private Dial stepsRing;
    private ViewGroup containerSleep;
    private TextView sleepText;
    private Dial sleepRing;

    private UserSettings userRec;
    private SleepConfig  goalRec;
    /**
     * Starts false, so the steps page is shown until the sleep button is checked.
     */
    private boolean settingSleepGoal;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Same layout as GoalSettingFragment, so both use the view ids looked up below.
        root = inflater.inflate(R.layout.wiz_goals, container, false);

        radioGroup = (RadioGroup)             root.findViewById(R.id.RadioGroup);
        radioGroup.setOnCheckedChangeListener(this);

        containerActivity = (ViewGroup) root              .findViewById(R.id.activityGoal);
        containerSleep    = (ViewGroup) root              .findViewById(R.id.sleepGoal);
        stepsText         = (TextView)  containerActivity .findViewById(R.id.stepsText);
        sleepText         = (TextView)  containerSleep    .findViewById(R.id.sleepText);
        stepsRing         = (Dial)      containerActivity .findViewById(R.id.dialActivity);
        stepsRing.setOnDialDragListener(this);
        sleepRing         = (Dial)      containerSleep    .findViewById(R.id.dialSleep);
        sleepRing.setOnDialDragListener(this);

        // Loaded before the argument check, since go_to_goal may check a radio button and so run
        // updateAll, which needs goalRec.
        userRec = Database.database().userConfig();
        goalRec = userRec.goal();

        Bundle bundle = this.getArguments();
        if (bundle != null){
            String day = bundle.getString("Day");
            go_to_goal(day);
        }

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        BandEventDispatcher.addBandEventListener(this);

        boolean wizard = isWizardChild();
        // The title is set only outside the wizard.
        if (!wizard) this.setTitle(getString(R.string.TXT_GOALS));

        // Reloaded on each resume so the screen reflects what the last onPause stored.
        userRec = Database.database().userConfig();
        goalRec = userRec.goal();
        updateAll();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        BandEventDispatcher.removeBandEventListener(this);
        // The AssertionError below is thrown only after the delayed upload has been requested.
        DataFormat.ResultCode res = Database.database().setUserConfig(userRec);
        ServerSyncManager.getInstance().triggerUploadDelayed();
        if (res != DataFormat.ResultCode.OK)
            throw new AssertionError("Got bad return code "+res);
    }

    public void updateAll()
    {
        updateBottom();

        // The wizard buttons in both containers follow isWizardChild.
        if (isWizardChild()) {
            containerActivity.findViewById(R.id.wizButtons).setVisibility(View.VISIBLE);
            containerSleep.findViewById(R.id.wizButtons).setVisibility(View.VISIBLE);
        } else {
            containerActivity.findViewById(R.id.wizButtons).setVisibility(View.GONE);
            containerSleep.findViewById(R.id.wizButtons).setVisibility(View.GONE);
        }

        // One container is visible and the other gone, picked by settingSleepGoal.
        if (settingSleepGoal) {
            containerActivity.setVisibility(View.GONE);
            containerSleep.setVisibility(View.VISIBLE);
        } else {
            containerActivity.setVisibility(View.VISIBLE);
            containerSleep.setVisibility(View.GONE);
        }

        int steps = goalRec.completedThreshold();
        int sleep = goalRec.sleepSecs();
        // For 28800 seconds this gives 8.0 hours for the TXT_SLEEPX format.
        double sleepHours = sleep / 3600.0;
        stepsText.setText(NumberFormat.getInstance().format(steps));
        sleepText.setText(getString(R.string.TXT_SLEEPX, sleepHours));
        // Progress is value over maximum: 5000 steps gives 0.25, and 28800 seconds gives about
        // 0.667.
        stepsRing.setProgress(steps/(float)STEPS_GOAL_MAX);
        sleepRing.setProgress(sleep/(float)SLEEP_GOAL_MAX);
    }

    // ===============================================================================================================
    // Button handling
    // ===============================================================================================================

    @Override
    public void onClick(View v)
    {
        @SuppressWarnings("unused")
        int id = v.getId();
    }

    @Override
    public void bandEvent(BandEvent event) {}

    // Rounds the dial position to the nearest increment; a zero result means the full range
    private int interpretProgress(float prog, int goalMax, int goalInc)
    {
        // Adding half an increment before cutting the remainder rounds to the nearest step. Sleep
        // example: prog 0.2 gives 8640 + 900 = 9540; the 540 remainder is cut, leaving 9000
        // seconds.
        int ret = (int) (goalMax * prog + goalInc/2);
        ret -= ret % goalInc;
        // A drag near the start of the dial yields 0 here and is reported as the maximum instead.
        if (ret == 0) ret = goalMax;
        return ret;
    }

    @Override public void onDialDrag(Dial dial, float progress)
    {
        int val;

        // Identity checks decide which goal the drag edits; a dial other than the two rings raises
        // AssertionError.
        if (dial == stepsRing) {
            val = interpretProgress(progress, STEPS_GOAL_MAX, STEPS_GOAL_INCREMENT);
            // Results under 2000 steps return early, leaving goalRec and the display unchanged.
            if (val < 2000)
                return;
        } else if (dial == sleepRing) {
            val = interpretProgress(progress, SLEEP_GOAL_MAX, SLEEP_GOAL_INCREMENT);
            // Sleep results under 7200 seconds, two hours, are dropped the same way.
            if (val < 7200)
                return;
        } else {
            throw new AssertionError();
        }

        if (dial == stepsRing) {
            goalRec.setCompletedThreshold(val);
            // A steps drag also sets the goal type to STEPS; a sleep drag does not touch the type.
            goalRec.setType(DataFormat.GoalType.STEPS);
        } else {
            goalRec.setSleepSecs(val);
        }
        // Written back into userRec, which onPause saves.
        userRec.setGoal(goalRec);

        // With no device connected, AppPreferences records the CWT_GOALS tip to show.
        if (!isAnyDeviceConnected()) {
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_GOALS);
        }

        updateAll();
    }

    @Override public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Only the two goal buttons are expected; any other id raises AssertionError.
        if (checkedId == R.id.GoalActivity) {
            settingSleepGoal = false;
        } else if (checkedId == R.id.GoalSleep) {
            settingSleepGoal = true;
        } else {
            throw new AssertionError();
        }
        updateAll();
    }


    @Override
    public void onWizardNext()
    {
        // Next from the sleep page leaves the screen: AccountChooseNewScreen.skipAccount picks the
        // newMenu terms screen, otherwise the newMenu signup screen. From the steps page it checks
        // the sleep button, whose listener switches the page.
        if (settingSleepGoal) {
            if (AccountChooseNewScreen.skipAccount) {
                this.showScreen(new com.valvator.applications.chronometer.newMenu.WizardTermsFragment());
            }
            else {
                this.showScreen(new com.valvator.applications.chronometer.newMenu.SignUpFragment());
            }
        } else {
            radioGroup.check(R.id.GoalSleep);
        }
    }
    public void go_to_goal(String x){
        // "Day" selects the steps page and "Night" the sleep page; anything else, null included,
        // changes nothing.
        if("Day".equals(x)){
            radioGroup.check(R.id.GoalActivity);
        }
        if("Night".equals(x)){
            radioGroup.check(R.id.GoalSleep);
        }
    }


    @Override
    public boolean onWizardBack()
    {
        boolean back = false;
        // True only when back moved from the sleep page to the steps page; on the steps page it
        // returns false and changes nothing.
        if (settingSleepGoal) {
            radioGroup.check(R.id.GoalActivity);
            back = true;
        }
        return back;
    }

}
