/*
 * Wizard that keeps a stack of Summary screens, showing the top one in R.id.frag_wizard_body with
 * a shared buttons fragment in R.id.frag_wizard_buttons. It starts with AccountChooseNewScreen.
 * Screens advance by pushScreen. Back first asks the current screen, then pops, and on the first
 * screen leaves the activity. wizardDone and callNewUIlaunchPairingScreen end the wizard by
 * launching another activity and finishing this one.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvator.applications.chronometer.AccountChooseNewScreen;
import com.valvator.applications.chronometer.ActivityBase;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.ChronometerApplication;
import com.valvator.applications.chronometer.R;

import java.util.Stack;

public class WizardNewActivity extends ActivityBase {

	/**
	 * The top of the stack is always the screen on display; back never pops the last entry.
	 */
	private Stack<Summary> screenStack = new Stack<Summary>();

	private WizardButtonsFragment bottomFragment;

	public WizardNewActivity() {
		// Created in the constructor so that the buttons fragment exists for calls such as
		// updateBottom and getNextButton before or during onCreate.
		bottomFragment = new WizardButtonsFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
	   AppPreferences.applyTheme(this);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_activity2);
		findViewById(R.id.contentlNoNetworkConnection).setVisibility(View.GONE);

		Log.d("Workflow", "WizardNewActivity 1");

		screenStack.push(new AccountChooseNewScreen());

		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frag_wizard_body, getCurrentScreen());
		transaction.replace(R.id.frag_wizard_buttons, bottomFragment);
		transaction.commit();

		// commit only schedules the transaction, so this update runs before the fragments are
		// actually attached.
		bottomFragment.updateAll();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A screen returning true from onWizardBack handles back itself and nothing is popped.
	 * Otherwise the previous screen is shown again. Reaching this with a single screen throws,
	 * which onBackPressed avoids by checking isFirst.
	 */
	final void wizardBack() {

		// handle soft 'wizardBack' before allowing the wizard to really go back
		if (!getCurrentScreen().onWizardBack()) {
			if (1 < screenStack.size()) {
				screenStack.pop();
				showScreen(getCurrentScreen());
			} else {
				throw new AssertionError();
			}
		}

		bottomFragment.updateAll();
	}

	public void wizardDone() {
	   AppPreferences.setWizardDone();
	    ChronometerApplication.newUIlaunchAppropriateActivity(this);
       finish();
	}
	
	public void callNewUIlaunchPairingScreen()
	{
		   ChronometerApplication.newUIlaunchActivityPairing(this);
           finish();
	}

	public boolean isFirst() {
		return 1 == screenStack.size();
	}

	/**
	 * The buttons are not refreshed here; callers use updateBottom when the new screen changes
	 * them.
	 */
	public void pushScreen(final Summary wizardScreen) {
		screenStack.push(wizardScreen);
		showScreen(wizardScreen);
	}

	private void showScreen(final Summary wizardScreen) {
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frag_wizard_body, wizardScreen);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		if (isFirst()) {
			super.onBackPressed();
		} else {
			wizardBack();
		}
	}

	public Summary getCurrentScreen() {
		return screenStack.peek();
	}

	public void updateBottom() {
		bottomFragment.updateAll();
	}

	public Button getNextButton() {
		// Returns the fragment's field directly, so it is null until the buttons fragment has
		// created its view.
		return bottomFragment.buttonNext;
	}
}
