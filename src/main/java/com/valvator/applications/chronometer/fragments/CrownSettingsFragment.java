package com.valvator.applications.chronometer.fragments;

import com.valvator.applications.chronometer.WatchButtonSettingsFragment;

/**
 * The crown settings: the functions that the watch's crown and pushers start, set as on the
 * watch-button screen (argument "serial" names the watch).
 */
public class CrownSettingsFragment extends WatchButtonSettingsFragment {
}
