package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class ActivityDemoPresentation extends ActivityBase {
	WelcomeScreen screenDemoPresentation = new WelcomeScreen();
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme must be set before super.onCreate so it is in place before any views are
		// inflated.
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		int mainLayoutResource = R.layout.fragment_demo_presentation;
		setContentView(mainLayoutResource);
		
		// A recreated activity keeps its restored screen, which back is handed to; adding another
		// would stack a duplicate.
		if (savedInstanceState != null) {
			screenDemoPresentation = (WelcomeScreen) getSupportFragmentManager().findFragmentById(R.id.fl_content);
			return;
		}
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fl_content, screenDemoPresentation);
		transaction.commit();
	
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
	public void onBackPressed() {
		// Back is handed wholly to the welcome screen, so registered blockers and the default
		// finish are bypassed.
		screenDemoPresentation.onBackPressed();
	}
}
