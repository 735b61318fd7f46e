/*
 * Provides the Back and Next buttons of the wizard. It lets the wizard's current screen
 * reconfigure them and forwards their clicks to that screen. It works only when hosted by
 * WizardNewActivity, and otherwise shows the buttons without acting on them. updateAll resets the
 * buttons to defaults and then hands them to the current screen.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvator.applications.chronometer.R;

public class WizardButtonsFragment extends Fragment implements View.OnClickListener
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.new_sensor_wizard_buttons, container, false);
		
		// Both buttons are created here. updateAll and onClick use them, so they must run after
		// this method.
		buttonBack = (Button) view.findViewById(R.id.back);
		buttonBack.setOnClickListener(this);
		
		buttonNext = (Button) view.findViewById(R.id.next);
		buttonNext.setOnClickListener(this);
		
		return view;
	}
	
	Button buttonBack;
	Button buttonNext;

	/**
	 * Keeps the last non-null activity, so code running while the fragment is detached can still
	 * reach the wizard.
	 */
	private FragmentActivity latchedActivity;

	public FragmentActivity getLatchedActivity()
	{
		FragmentActivity a = getActivity();
		if (a != null)
			latchedActivity = a;
		return latchedActivity;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateAll();
	}

	/**
	 * Resets Next to its default text, visibility, enabled state and listener first. The current
	 * screen then overrides what it needs, so nothing left over from a previous screen carries
	 * over.
	 */
	public void updateAll()
	{
		FragmentActivity a = getLatchedActivity();
		if (a != null && a instanceof WizardNewActivity)
		{
			WizardNewActivity wizard = (WizardNewActivity) a;

			if (wizard.isFirst())
				buttonBack.setVisibility(View.INVISIBLE);
			else
				buttonBack.setVisibility(View.VISIBLE);
			
			buttonNext.setText(R.string.next);
			buttonNext.setVisibility(View.VISIBLE);
			buttonNext.setEnabled(true);
			buttonNext.setOnClickListener(this);

			wizard.getCurrentScreen().setupWizardNextButton(buttonNext);
			wizard.getCurrentScreen().setupWizardBackButton(buttonBack);
		}

	}

	@Override
	public void onClick(View view) {
		
		// Back goes to the wizard. Next goes to the current screen, which decides whether and how
		// the wizard moves on.
		FragmentActivity a = getLatchedActivity();
		if (a != null && a instanceof WizardNewActivity)
		{
			WizardNewActivity wizard = (WizardNewActivity) a;
			int buttonId = view.getId();
			
			if (buttonId == R.id.back)
				wizard.wizardBack();
			else if (buttonId == R.id.next)
				wizard.getCurrentScreen().onWizardNext();
		}
	}
}
