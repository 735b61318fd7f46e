package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsScreenTest {

    @Test
    public void unitTogglesSwitchTheUnitsThatScreensShow() {
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        GeneralSettingsScreen settings = new GeneralSettingsScreen();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, settings).commitNow();
        // The host's locale is the US: the app starts in miles.
        assertEquals(host.getString(R.string.miles_abbrev), ChronometerUtils.getDistanceUnitsStringAbbrev(host));

        settings.getView().findViewById(R.id.settings_button_unit).performClick();

        assertEquals(host.getString(R.string.kilometers_abbrev), ChronometerUtils.getDistanceUnitsStringAbbrev(host));
        GeneralSettingsScreen again = new GeneralSettingsScreen();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, again).commitNow();
        assertTrue(((ToggleButton) again.getView().findViewById(R.id.settings_button_unit)).isChecked());
    }
}
