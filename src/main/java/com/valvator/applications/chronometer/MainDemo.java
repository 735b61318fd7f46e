/*
 * Hosts the demo home screen. On a fresh start it adds a status bar, a bottom navigation bar and a
 * home fragment into three containers. Later screens are pushed over the home container through
 * showScreen, and Back first asks the current BaseScreen whether to leave. onCreate also fills
 * static fields with the application context, this activity, the package name and the app name for
 * other code to read.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.valvator.applications.chronometer.history.BottomNavFragment;
import com.valvator.applications.chronometer.history.StatusBarFragment;

public class MainDemo extends ActivityBase {

	public static String packageName;
	public static Context context;
	public static Activity activity;
	public static String appName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// context and activity are set before super.onCreate, so they already hold values while
		// the base class's onCreate runs. The theme is applied before setContentView, so the
		// layout is inflated with it.
		context = getApplicationContext();
		activity = this;
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		packageName = getPackageName();
		MainDemo.appName = getString(R.string.app_name);

		setContentView(R.layout.activity_main);

		FragmentManager fm = getSupportFragmentManager();
		// Initial fragments are added only on a fresh start; restored fragments, including a stack
		// pushed through showScreen, are left as is.
		if (savedInstanceState == null) {
			FragmentTransaction ft = fm.beginTransaction();
			StatusBarFragment statusBarFragment = new StatusBarFragment();
			ft.add(R.id.fragment_status_bar, statusBarFragment);
			BottomNavFragment bottomNavFragment = new BottomNavFragment();
			ft.add(R.id.fragment_bottom_nav, bottomNavFragment);
			// The two literals differ, so this test is always false and the home pager is always
			// the fragment added.
			if ("newFc".equals("alpinerX")) {
				DashboardFragment2 dashboardFragment2 = new DashboardFragment2();
				ft.add(R.id.fragment_container, dashboardFragment2);
			} else {
				HomePagerFragment homepager = new HomePagerFragment();
				ft.add(R.id.fragment_container, homepager);
			}
			ft.commit();
		}

		// Both the connect popup and its container start hidden.
		connectPopupContainer = findViewById(R.id.connect_popup_container);
		connectPopupContainer.setVisibility(View.GONE);
		connectPopup = connectPopupContainer.findViewById(R.id.pop_up);
		connectPopup.setVisibility(View.GONE);

	}

	private View connectPopupContainer;
	private View connectPopup;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// An IllegalArgumentException from super.onResume is caught and its stack trace printed
		// instead of being rethrown.
		try {
			super.onResume();
			Log.d("Main", "onResume()");

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void recreate() {
		super.recreate();
	}

	@Override
	public void onBackPressed() {
		// With no current screen, the default back handling runs. Otherwise the screen's
		// shouldGoBack can veto it.
		BaseScreen currentScreen = BaseScreen.getCurrentScreen();
		if (currentScreen == null || currentScreen.shouldGoBack())
			super.onBackPressed();
	}

	/**
	 * Adds the screen on top of the home container instead of replacing it, so the screens below
	 * keep their state. A null bundle leaves the screen's arguments unchanged.
	 */
	public void showScreen(BaseScreen screen, Bundle bundle, String tag) {
		if (bundle != null) {
			screen.setArguments(bundle);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_container, screen);
		// WatchHelper receives the same transaction, so anything it changes is committed together
		// with the add.
		WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, R.id.fragment_container);
		// The entry is named with tag, and Back pops this screen and undoes the whole transaction.
		fragmentTransaction.addToBackStack(tag);
		fragmentTransaction.commit();
	}

}
