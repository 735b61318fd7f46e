/*
 * Hosts a single fragment in R.id.topFragment, picking it from the intent's "position" extra:
 * "sleep", "getactive", "alignhands" or "notifications". The "congrats" value delegates to
 * ChronometerApplication instead of adding a fragment. The band device is looked up by the
 * "serial" extra. The two device pages are added only while that device is connected and otherwise
 * back out at once. The "arguments" bundle from the intent is handed on to those fragments.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.ActivityBase;
import com.valvator.applications.chronometer.AlignHandsFragment;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.ChronometerApplication;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ScreenNotificationANCS;

public class ScreenNewEmtpyActivity extends ActivityBase {

	Bundle arguments;
	private Band device;
	String serial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_screen);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft;

		String extra = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extra = extras.getString("position");
			arguments = extras.getBundle("arguments");
			serial = extras.getString("serial");
			// The cast assumes the database entry for this serial is a Band.
			device = (Band) Database.database().deviceForSerial(serial);
		}

		// After a configuration change the fragment manager restores the earlier fragment, so
		// adding another one here would stack a duplicate.
		if (fm.findFragmentById(R.id.topFragment) != null) {
			return;
		}

		if (extra.equals("sleep")) {
			ft = fm.beginTransaction();
			ft.add(R.id.topFragment, new SleepModeScreen());
			ft.commit();
		} else if (extra.equals("getactive")) {
			ft = fm.beginTransaction();
			ft.add(R.id.topFragment, new AlertSettingsFragment());
			ft.commit();
		} else if (extra.equals("alignhands")) {
			if (device.connected()) {
				ft = fm.beginTransaction();
				Fragment fragment = new AlignHandsFragment();
				// The caller's bundle itself is changed and given to the fragment, with "message"
				// set to "slider" to tell AlignHandsFragment where it was opened from.
				arguments.putString("message", "slider");
				fragment.setArguments(arguments);
				ft.add(R.id.topFragment, fragment);
				ft.commit();
			} else {
				onBackPressed();
			}
		} else if (extra.equals("notifications")) {
			if (device.connected()) {
				ft = fm.beginTransaction();
				Fragment fragment = new ScreenNotificationANCS();
				fragment.setArguments(arguments);
				ft.add(R.id.topFragment, fragment);
				ft.commit();
			} else {
				onBackPressed();
			}
		} else if (extra.equals("congrats")) {

			// No fragment is added for this value, so the empty layout stays until the launched
			// activity takes over.
			ChronometerApplication.newUIlaunchAppropriateActivity(this);

		}

	}
}
