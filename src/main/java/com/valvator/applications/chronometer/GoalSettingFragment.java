/*
 * Edits two goals on one screen, a daily steps threshold and a sleep duration in seconds, each
 * through a dial widget, and shows only one of them at a time. The radio group chooses the page by
 * setting settingSleepGoal and calling updateAll, which redraws the texts and dial positions from
 * goalRec. A dial drag rounds the position in interpretProgress, writes the value into goalRec and
 * sets it back into userRec. onResume reloads both from Database, and onPause writes userRec back
 * and asks ServerSyncManager for a delayed upload. In the wizard, next and back move between the
 * two pages before leaving the screen.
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

public class GoalSettingFragment extends    WizardScreen
                                 implements View.OnClickListener,
                                            RadioGroup.OnCheckedChangeListener,
                                            BandEventListener,
                                            Dial.DialDragListener
{
	/**
	 * Twelve hours in seconds (43200) is the sleep value at a full dial turn; sleep values snap to
	 * 1800-second, half-hour, steps.
	 */
	private static final int    SLEEP_GOAL_MAX       = 86400/2;
	private static final int    SLEEP_GOAL_INCREMENT = 1800;
	/**
	 * A full steps dial is 20000 steps, snapped to 500-step increments.
	 */
	private static final int    STEPS_GOAL_MAX       = 20000;
	private static final int    STEPS_GOAL_INCREMENT = 500;
	
	private View         root;
	
	private RadioGroup   radioGroup;
	private ViewGroup    containerActivity;
	private TextView     stepsText;
	private Dial         stepsRing;
	private ViewGroup    containerSleep;
	private TextView     sleepText;
	private Dial         sleepRing;
	
	private UserSettings userRec;
	/**
	 * Goal object taken from userRec; dial edits change it and then set it back into userRec so
	 * that onPause saves it.
	 */
	private SleepConfig  goalRec;
	/**
	 * Starts false, so the screen opens on the steps page.
	 */
	private boolean      settingSleepGoal;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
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
        
        // goalRec must be loaded before go_to_goal, because checking a radio button calls
        // onCheckedChanged, whose updateAll reads goalRec.
        userRec = Database.database().userConfig();
        goalRec = userRec.goal();
        
        // An optional "Day" argument picks the starting page; see go_to_goal.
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
        if (!wizard) this.setTitle(getString(R.string.TXT_GOALS));

        // Reread on every resume so the dials show what the last onPause stored.
        userRec = Database.database().userConfig();
        goalRec = userRec.goal();
        updateAll();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        BandEventDispatcher.removeBandEventListener(this);
		// Saves the dial changes made since onResume; the delayed upload is requested before the
		// result is checked.
		DataFormat.ResultCode res = Database.database().setUserConfig(userRec);
        ServerSyncManager.getInstance().triggerUploadDelayed();
		if (res != DataFormat.ResultCode.OK)
		    throw new AssertionError("Got bad return code "+res);
    }

    public void updateAll()
    {
        updateBottom();

        // Wizard buttons in both containers are shown only when this screen runs inside the
        // wizard.
        if (isWizardChild()) {
        	containerActivity.findViewById(R.id.wizButtons).setVisibility(View.VISIBLE);
        	containerSleep.findViewById(R.id.wizButtons).setVisibility(View.VISIBLE);
        } else {
        	containerActivity.findViewById(R.id.wizButtons).setVisibility(View.GONE);
        	containerSleep.findViewById(R.id.wizButtons).setVisibility(View.GONE);
        }

        if (settingSleepGoal) {
            containerActivity.setVisibility(View.GONE);
            containerSleep.setVisibility(View.VISIBLE);
        } else {
            containerActivity.setVisibility(View.VISIBLE);
            containerSleep.setVisibility(View.GONE);
        }

        int steps = goalRec.completedThreshold();
        int sleep = goalRec.sleepSecs();
        // Example: 27000 seconds gives 7.5 hours for the TXT_SLEEPX format.
        double sleepHours = sleep / 3600.0;
        stepsText.setText(NumberFormat.getInstance().format(steps));
        sleepText.setText(getString(R.string.TXT_SLEEPX, sleepHours));
        // Dial positions are fractions of the maxima: 10000 steps gives 0.5, and 27000 seconds
        // gives 0.625.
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
		// Worked: steps prog 0.37 gives 7400 + 250 = 7650, and cutting the 150 remainder leaves
		// 7500; prog 0.01 gives 450, which cuts to 0 and so becomes 20000.
		int ret = (int) (goalMax * prog + goalInc/2);
		ret -= ret % goalInc;
		if (ret == 0) ret = goalMax;
		return ret;
	}
	
	@Override public void onDialDrag(Dial dial, float progress)
	{
		int val;
	
		if (dial == stepsRing) {
			val = interpretProgress(progress, STEPS_GOAL_MAX, STEPS_GOAL_INCREMENT);
			// Steps below 2000 return early: the goal and the display stay as they were.
			if (val < 2000)
				return;
		} else if (dial == sleepRing) {
			val = interpretProgress(progress, SLEEP_GOAL_MAX, SLEEP_GOAL_INCREMENT);
			// Sleep below 7200 seconds, two hours, is dropped the same way.
			if (val < 7200)
				return;
		} else {
			throw new AssertionError();
		}
	
		if (dial == stepsRing) {
			goalRec.setCompletedThreshold(val);
			// Only the steps dial sets the goal type; a sleep change leaves the type as it was.
			goalRec.setType(DataFormat.GoalType.STEPS);
		} else {
			goalRec.setSleepSecs(val);
		}
		userRec.setGoal(goalRec);
		
        // Without a connected device, AppPreferences is told to show the CWT_GOALS tip.
        if (!isAnyDeviceConnected()) {
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_GOALS);
        }
		        
		updateAll();
	}
	
	@Override public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if (checkedId == R.id.GoalActivity) {
			settingSleepGoal = false;
		} else if (checkedId == R.id.GoalSleep) {
			settingSleepGoal = true;
		} else {
			// Any other checked id ends in an AssertionError.
			throw new AssertionError();
		}
		updateAll();
	}
    

	@Override
	public void onWizardNext()
	{
		// On the sleep page, next leaves the screen, and StartFragment.skipAccount chooses terms
		// over signup; on the steps page it only switches to the sleep page through the radio
		// group.
		if (settingSleepGoal) {
			if (StartFragment.skipAccount) {
			     this.showScreen(new WizardTermsFragment());
			}
			else {
			     this.showScreen(new AccountSignupFragment());
			}
		} else {
			radioGroup.check(R.id.GoalSleep);
		}
	}
    public void go_to_goal(String x){
    	// Any other value, null included, leaves the selection unchanged.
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
		// Returns true only after switching from the sleep page back to the steps page; on the
		// steps page nothing changes and false is returned.
		if (settingSleepGoal) {
			radioGroup.check(R.id.GoalActivity);
			back = true;
		}
		return back;
	}
	
}
