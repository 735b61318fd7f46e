/*
 * Lets the user choose a default nap length and a maximum nap length in minutes, holds both in
 * seconds, and saves them only while the default does not exceed the maximum. onResume reloads
 * both values from the stored nap DurationSettings and redraws the screen. onClick opens a picker
 * dialog for either value, and its OK handler writes the field and calls verifyAndSet.
 * verifyAndSet persists the pair, asks for a delayed server upload when the pair is valid, and
 * always refreshes the labels and the valid/error indicators. The start button is passed to the
 * superclass only when the pair is valid.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.band.Database;
import com.telnonex.band.DurationSettings;
import com.telnonex.band.UserSettings;
import com.telnonex.band.DataFormat.ActivityType;

public class NapDurationFragment extends SleepModeFragment {

    /**
     * Both durations are in seconds, while the UI shows and picks whole minutes.
     */
    private int sleepDuration;
    private int maxDuration;

    private TextView tvDuration;
    private TextView tvMaxDuration;
    private TextView tvError;
    private TextView tvValid;

    @Override
    protected int getLayoutId() { return R.layout.fragment_nap_duration; }

    @Override
    protected ActivityType getRecordingType() { return ActivityType.POWER_NAP; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The superclass inflates the layout named by getLayoutId; this fragment then registers
        // itself as click listener for the two duration rows.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        root.findViewById(R.id.nap_duration).setOnClickListener(this);
        root.findViewById(R.id.nap_max_duration).setOnClickListener(this);

        tvDuration = (TextView)root.findViewById(R.id.nap_duration_value);
        tvMaxDuration = (TextView)root.findViewById(R.id.nap_max_duration_value);
        tvValid = (TextView)root.findViewById(R.id.nap_duration_valid);
        tvError = (TextView)root.findViewById(R.id.nap_duration_error);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.device_nap_settings_title));

        // Reloading here on every resume drops any invalid pair left on screen, because
        // verifyAndSet never stored it.
        Database db = Database.database();
        UserSettings userSettings =db.userConfig();
        DurationSettings durations = userSettings.nap();
        sleepDuration = durations.defaultDurationSecs();
        maxDuration = durations.maxDurationSecs();
        updateAll();
    }

    private void updateAll() {
        // Integer division truncates to whole minutes, so 1500 s shows "25". The picker only
        // yields multiples of 60, so no seconds are lost for values set here.
        tvDuration.setText(String.format("%d", sleepDuration / 60));
        tvMaxDuration.setText(String.format("%d", maxDuration / 60));
        if (isValid()) {
            tvValid.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
        }
        else {
            tvValid.setVisibility(View.GONE);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nap_duration) {
            // The picker position indexes this minute table, so the table must match the one the
            // picker was built from.
            final int[] values = new int[] {10, 15, 20, 25, 30, 35, 40, 50, 60, 75, 90, 120};
            final NumberPicker picker = newNumberPicker(values, sleepDuration / 60);

            newDialogBuilder()
                    .setTitle(R.string.nap_sleep_duration)
                    .setView(picker)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // Picker position 2 gives 20 minutes, which is stored as 1200 seconds.
                            sleepDuration = values[picker.getValue()] * 60;
                            // The field is updated before validation, so an invalid choice is
                            // still shown, with the error indicator, but it is not saved.
                            verifyAndSet();
                            }
                    }).show();
        }

        else if (v.getId() == R.id.nap_max_duration) {
            final int[] values = new int[] {10, 15, 20, 25, 30, 35, 40, 50, 60, 75, 90, 120};
            final NumberPicker picker = newNumberPicker(values, maxDuration / 60);

            newDialogBuilder()
                    .setTitle(R.string.nap_max_duration)
                    .setView(picker)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            maxDuration = values[picker.getValue()] * 60;
                            verifyAndSet();
                            }
                    }).show();
        }
        else if (v.getId() == R.id.start) {
            // An invalid pair blocks starting and shows a short toast instead.
            if(isValid()) {
                super.onClick(v);
            }
            else {
                Toast.makeText(getLatchedActivity(), R.string.invalid, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            super.onClick(v);
        }
    }

    private void verifyAndSet() {
        if (isValid()) {
            Database db = Database.database();
            UserSettings userSettings =db.userConfig();
            DurationSettings durations = userSettings.nap();
            durations.setDefaultDurationSecs(sleepDuration);
            durations.setMaxDurationSecs(maxDuration);
            userSettings.setNap(durations);
            db.setUserConfig(userSettings);
            // This runs only after the config has been written back, so the upload picks up the
            // new durations.
            ServerSyncManager.getInstance().triggerUploadDelayed();
        }
        updateAll();
    }

    private boolean isValid() {
        // Equal values count as valid, so a 30-minute default with a 30-minute maximum passes.
        return sleepDuration <= maxDuration;
    }
}
