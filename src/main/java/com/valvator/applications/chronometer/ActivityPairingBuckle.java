package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class ActivityPairingBuckle extends ActivityBase {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies to the inflated layout.
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);

		int mainLayoutResource = R.layout.activity_generic;
		setContentView(mainLayoutResource);

		// A recreated activity keeps its restored screen; adding another would stack a duplicate.
		if (savedInstanceState != null) return;
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fl_content, new PairingScreenFragment2());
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
