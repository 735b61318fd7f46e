/*
 * Lets the user assign one of three behaviours (Activity, 24H display, 2nd time zone) to a band's
 * default, one-push and two-push button settings. onCreateView wires three clickable rows and
 * three value labels. onResume fills in any unset choice and calls updateAll, which shows the
 * labels and sends one code per button to the band. Clicking a row opens a NumberPicker dialog,
 * and Save stores the picked label in the matching field and calls updateAll again through
 * verifyAndSet. The three string fields are the shared state: the dialogs write them and updateAll
 * reads them.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;

public class ClockButtonSettingsFragment extends BaseScreen implements View.OnClickListener
{
	/**
	 * Resolved on the first updateAll and kept for the life of the fragment, so later calls skip
	 * the lookup.
	 */
	private Band device;
	private TextView value_default;
	private TextView value_1_push;
	private TextView value_2_push;
	private int maxDuration;
    /**
     * The chosen labels are also the keys updateAll matches against, so each must be exactly one
     * of the three picker strings; any other text sends no code for that button.
     */
    private String default_value;
    private String onepush_value;
    private String twopush_value;



	private TextView tvValid;
	private TextView tvError;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_clock_button_settings, container, false);

		// onClick tells the rows apart by these ids: default_time_primary edits default_value,
		// swipe2 edits onepush_value and swipe3 edits twopush_value.
		root.findViewById(R.id.default_time_primary).setOnClickListener(this);
		root.findViewById(R.id.swipe2_time_primary).setOnClickListener(this);
		root.findViewById(R.id.swipe3_time_primary).setOnClickListener(this);
		value_default = (TextView) root.findViewById(R.id.default_value);
		value_1_push = (TextView) root.findViewById(R.id.one_push_value);
		value_2_push = (TextView) root.findViewById(R.id.two_push_value);
		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(getString(R.string.btn_lebel));

        // Buttons without a choice yet get these defaults, and updateAll then sends them to
        // the band.
        if (default_value == null) default_value="Activity";
        if (onepush_value == null) onepush_value="24H display";
        if (twopush_value == null) twopush_value="2nd time zone";

		updateAll();
	}

	/**
	 * Pushes all three current choices every time it runs, not just the one that changed, so each
	 * Save in a dialog resends the full button setup.
	 */
	private void updateAll()
	{
		Bundle args = getArguments();
		// A "serial" argument picks the band from the Database; the cast to Band assumes that
		// entry is a Band.
		if (device == null && args != null) {
			String serial = args.getString("serial");
			device = (Band) Database.database().deviceForSerial(serial);
		}
		// Without a "serial", the band that WatchHelper picks gets configured.
		if (device == null) device = WatchHelper.whichWatchForMyWatch();
		Log.i("TTESTTXXX",""+device.hardwareVersion());

		value_default.setText(String.format("%s", default_value));
		value_1_push.setText(String.format("%s", onepush_value));
		value_2_push.setText(String.format("%s", twopush_value));

		// Each button uses the same codes: Activity is 1, 24H display is 2 and 2nd time zone is 3.
		if("Activity".equals(default_value))
		{
			device.begin_set_firstbutton(1);
		}
		if("24H display".equals(default_value))
		{
			device.begin_set_firstbutton(2);
		}
		if("2nd time zone".equals(default_value))
		{
			device.begin_set_firstbutton(3);
		}

		if("Activity".equals(onepush_value))
		{
			device.begin_set_secondbutton(1);
		}
		if("24H display".equals(onepush_value))
		{
			device.begin_set_secondbutton(2);
		}
		if("2nd time zone".equals(onepush_value))
		{
			device.begin_set_secondbutton(3);
		}

		if("Activity".equals(twopush_value))
		{
			device.begin_set_thirdbutton(1);
		}
		if("24H display".equals(twopush_value))
		{
			device.begin_set_thirdbutton(2);
		}
		if("2nd time zone".equals(twopush_value))
		{
			device.begin_set_thirdbutton(3);
		}
	}

	@Override
	public void onClick( View v )
	{
		if (v.getId() == R.id.default_time_primary) {
            final String[] values = {
                    "Activity",
                    "24H display",
                    "2nd time zone"
            };
            // The picker's value is used as an index into values, so it must stay in 0..2;
            // choosing index 1 stores "24H display", and updateAll then calls
            // begin_set_firstbutton(2).
            final NumberPicker picker = newNumberPicker(values, default_value);
            // Cancel has no listener, so the dialog just closes and neither the field nor the band
            // changes.
            newDialogBuilder().setTitle(R.string.pickStroke).setView(picker)
	                .setNegativeButton(R.string.cancel, null)
	                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
                            default_value = values[picker.getValue()];
			                verifyAndSet();
		                }
	                })
	                .show();
        }else if (v.getId() == R.id.swipe2_time_primary) {
            final String[] values = {
                    "Activity",
                    "24H display",
                    "2nd time zone"
            };
            final NumberPicker picker = newNumberPicker(values, onepush_value);
            newDialogBuilder().setTitle(R.string.select_behaviour).setView(picker)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onepush_value = values[picker.getValue()];
                            verifyAndSet();
                        }
                    })
                    .show();
        } else if (v.getId() == R.id.swipe3_time_primary) {
            final String[] values = {
                    "Activity",
                    "24H display",
                    "2nd time zone"
            };
            final NumberPicker picker = newNumberPicker(values, twopush_value);
            newDialogBuilder().setTitle(R.string.select_behaviour).setView(picker)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            twopush_value = values[picker.getValue()];
                            verifyAndSet();
                        }
                    })
                    .show();
        }
	}

	/**
	 * Does no checking of its own; it only reruns updateAll so the new label is shown and sent.
	 */
	private void verifyAndSet()
	{
		updateAll();
	}

}
