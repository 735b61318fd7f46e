/*
 * Back and Next bar for the wizard, which hands each tap to the WizardActivity hosting it. On
 * every resume it resets the buttons to their defaults and then lets the current screen adjust the
 * Next button; if the host is not a WizardActivity, nothing happens.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class WizardNavigationFragment extends Fragment implements View.OnClickListener {

	Button buttonNext;
	Button buttonBack;
	Button buttonCreate;
	Button buttonSkip;
	Button buttonFinish;
	/**
	 * Last non-null activity, so taps still reach the wizard when getActivity returns null.
	 */
	private FragmentActivity latchedActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wizard_navigation, container, false);
		this.buttonBack = (Button) rootView.findViewById(R.id.buttonBack);
		this.buttonBack.setOnClickListener(this);
		this.buttonNext = (Button) rootView.findViewById(R.id.buttonNext);
		this.buttonNext.setOnClickListener(this);
		return rootView;
	}

	public FragmentActivity getLatchedActivity() {
		FragmentActivity currentActivity = getActivity();
		if (currentActivity != null) {
			latchedActivity = currentActivity;
		}
		return latchedActivity;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAll();
	}

	/**
	 * Resets Next to its default text, visibility, enabled state and listener before
	 * setupWizardNextButton runs, so each screen starts from the same defaults instead of from the
	 * previous screen's changes.
	 */
	public void updateAll() {
		Context context = getLatchedActivity();
		if (context == null || !(context instanceof WizardActivity)) {
			return;
		}
		WizardActivity activity = (WizardActivity) context;
		// No Back button on the first screen.
		if (activity.isFirst()) {
			this.buttonBack.setVisibility(View.INVISIBLE);
		} else {
			this.buttonBack.setVisibility(View.VISIBLE);
		}
		this.buttonNext.setText(R.string.nextText);
		this.buttonNext.setVisibility(View.VISIBLE);
		this.buttonNext.setEnabled(true);
		this.buttonNext.setOnClickListener(this);
		WizardScreen screen = activity.getCurrentScreen();
		screen.setupWizardNextButton(this.buttonNext);
	}

	/**
	 * Back goes to the activity, while Next is handed to the current screen, which decides whether
	 * and how to advance.
	 */
	@Override
	public void onClick(View view) {
		Context context = getLatchedActivity();
		if (context == null || !(context instanceof WizardActivity)) {
			return;
		}
		WizardActivity activity = (WizardActivity) context;
		int viewId = view.getId();
        if (viewId == R.id.buttonBack) {
            activity.wizardBack();
        } else if (viewId == R.id.buttonNext) {
            WizardScreen current = activity.getCurrentScreen();
            current.onWizardNext();
        }
	}

}
