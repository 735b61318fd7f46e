/*
 * Lets the user choose where the band sits during sleep, on the wrist or on a pillow clip, and
 * stores the choice in the database's user settings. The two check boxes only display the stored
 * site: they are made unclickable, and only the two buttons change it. onStart loads the saved
 * site into the boxes, and each button press saves the new site and redraws them.
 */
package com.valvator.applications.chronometer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.telnonex.band.DataFormat.WearLocation;

import java.util.ArrayList;

public class SleepSiteFragment extends BaseScreen implements View.OnClickListener {

    CompoundButton checkBoxWristMode;
    CompoundButton checkBoxPillowMode;

    ArrayList<Band> wDevices = new ArrayList<Band>();

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.widget_sleep_site, container, false);
        checkBoxWristMode = (CompoundButton) rootView.findViewById(R.id.checkbox_sleep_site_wristband);
        checkBoxPillowMode = (CompoundButton) rootView.findViewById(R.id.checkbox_sleep_site_pillowclip);
        // A clickable box would flip its own check mark without touching the settings, so the
        // boxes are display only.
        checkBoxWristMode.setClickable(false);
        checkBoxPillowMode.setClickable(false);

        rootView.findViewById(R.id.sleep_site_button_wristband).setOnClickListener(this);
        rootView.findViewById(R.id.sleep_site_button_pillowclip).setOnClickListener(this);
        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        UserSettings settings = Database.database().userConfig();
        WearLocation location = settings.sleepMeasurementSite();
        // Any site other than the two handled ones falls through from default into WRIST_BAND, so
        // the wrist box shows as checked.
        switch (location) {
            default:
                location = WearLocation.WRIST_BAND;
            case WRIST_BAND:
                checkBoxWristMode.setChecked(true);
                checkBoxPillowMode.setChecked(false);
                break;
            case PILLOW_CLIP:
                checkBoxWristMode.setChecked(false);
                checkBoxPillowMode.setChecked(true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.sleep_site_title));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sleep_site_button_wristband) {
            setSleepSite(WearLocation.WRIST_BAND);

        } else if (v.getId() == R.id.sleep_site_button_pillowclip) {
            setSleepSite(WearLocation.PILLOW_CLIP);
        }
    }

    private void setSleepSite(WearLocation location) {
        // Reads the whole settings object, changes the site and writes it back, then mirrors the
        // site in the boxes. Only a site other than the two options clears both boxes.
        Database db = Database.database();
        UserSettings settings = db.userConfig();
        settings.setSleepMeasurementSite(location);
        db.setUserConfig(settings);

        Log.d("BKC DEBUG", "Set sleep site to " + location);
        switch (location) {
            default:
                checkBoxWristMode.setChecked(false);
                checkBoxPillowMode.setChecked(false);
                break;
            case PILLOW_CLIP:
                checkBoxWristMode.setChecked(false);
                checkBoxPillowMode.setChecked(true);
                break;
            case WRIST_BAND:
                checkBoxWristMode.setChecked(true);
                checkBoxPillowMode.setChecked(false);
                break;
        }

        // With no device connected, the CWT_SLEEP_MODE tip flag is set through AppPreferences.
        if (!isAnyDeviceConnected()) {
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_SLEEP_MODE);
        }
    }
}
