/*
 * Shows a WebViewScreen filling the content frame, forwarding the intent's string-array extra
 * "urls" as the fragment's "urls" argument.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

public class ActivityWebview extends ActivityBase {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);

		int mainLayoutResource = R.layout.activity_generic;
		setContentView(mainLayoutResource);

		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		String[] aUrl = getIntent().getStringArrayExtra("urls");
		
		Bundle fragmentArgs = new Bundle();
		fragmentArgs.putStringArray("urls", aUrl);
		BaseScreen fullScreen = new WebViewScreen();
		fullScreen.setArguments(fragmentArgs);
        // replace, not add, so on recreation any fragment restored into the frame is swapped out
        // instead of stacked under the new one.
        transaction.replace(R.id.fl_content, fullScreen);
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
