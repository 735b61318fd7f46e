package com.valvator.applications.chronometer.fragments;

/**
 * The count-up and count-down timer settings of the watch that argument "serial" names.
 */
public class CountdownSettingsFragment extends BandDetailsFragment {
}
