package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.valvator.applications.chronometer.newMenu.NewPairingScreen;

public class ActivityNewPairing extends ActivityBase {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme is active when the layout inflates.
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);

		int mainLayoutResource = R.layout.activity_generic;
		setContentView(mainLayoutResource);

		
		// The generic layout's progress view is hidden at once, leaving only the fragment
		// container visible.
		findViewById(R.id.progress_layout).setVisibility(View.GONE);

		// A recreated activity keeps its restored screen; adding another would stack a duplicate.
		if (savedInstanceState != null) return;
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_content, new NewPairingScreen());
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
}
