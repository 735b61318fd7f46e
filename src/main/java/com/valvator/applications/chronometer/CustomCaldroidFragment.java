/*
 * Subclasses the Caldroid calendar fragment so each month grid is built by CustomCaldroidAdapter,
 * given the activity, month, year, Caldroid data and extraData.
 */
package com.valvator.applications.chronometer;

import android.util.Log;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CustomCaldroidFragment extends CaldroidFragment {

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		Log.d("CC", "RNRNRN ");
		return new CustomCaldroidAdapter(getActivity(), month, year,
				getCaldroidData(), extraData);
	}
}
