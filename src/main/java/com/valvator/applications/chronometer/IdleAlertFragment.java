/*
 * Edits the idle alert kept in the user config: whether it is on, the idle duration, and the start
 * and stop times in minutes past midnight. onStart reloads the alert from the database, forces its
 * type to STEPS, sets a threshold of 10 when it is zero, and fills the fields. The toggle and
 * three picker dialogs change the alert object in memory, and each change refreshes the fields and
 * calls checkToast. onPause writes the alert back into the user settings and schedules a delayed
 * server upload.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import com.telnonex.band.Alert;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.telnonex.band.DataFormat.AlertType;

public class IdleAlertFragment extends BaseScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
// variables.

	private View					root;
	/**
	 * The alert is shared by every handler and changed in place; it reaches the database only in
	 * onPause.
	 */
	private Alert					alert;
	private ToggleButton			buttonAlertEnabled;

	private TextView				tvIdleTime;
	private TextView				tvStartTime;
	private TextView				tvEndTime;
	private View					buttonSetStopTime;
	private View					buttonSetStartTime;
	private View					buttonSetIdleTime;

	public IdleAlertFragment()
	{
		super();
		alert = Database.database().userConfig().alert();
	}

// initialization methods.

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.frag_idlealarm, container, false);

// get references.

		tvIdleTime = (TextView) root.findViewById(R.id.idletime_field);
		tvStartTime = (TextView) root.findViewById(R.id.start_field);
		tvEndTime = (TextView) root.findViewById(R.id.end_field);
		buttonAlertEnabled = (ToggleButton) root.findViewById(R.id.alert_enabled);
		buttonSetStopTime = root.findViewById(R.id.btn_set_stop);
		buttonSetStopTime.setOnClickListener(this);
		buttonSetStartTime = root.findViewById(R.id.btn_set_start);
		buttonSetStartTime.setOnClickListener(this);
		buttonSetIdleTime = root.findViewById(R.id.btn_set_idletime);
		buttonSetIdleTime.setOnClickListener(this);

		return root;
	}

	@Override
	public void onStart()
	{
// this is called again whenever the screen is shown, ensure alert points
// to a valid reference.

		super.onStart();

		// The alert is reloaded on every start. The listener is attached after setChecked, so on
		// the first start the initial value does not pass through onCheckedChanged.
		alert = Database.database().userConfig().alert();
		buttonAlertEnabled.setChecked(alert.enabled());
		buttonAlertEnabled.setOnCheckedChangeListener(this);

		if (alert.type() != AlertType.STEPS)
		{
			alert.setType(AlertType.STEPS);
		}

		// A zero threshold becomes 10, and any other value is kept.
		if (alert.threshold() == 0)
		{
			alert.setThreshold(10);
		}

		updateAll();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setTitle(getString(R.string.TEXT_IDLE_ALERT));
	}

	private void updateAll()
	{
		// A duration of zero or less shows the preference's idle time instead. The alert itself is
		// left unchanged.
		if (alert.durationMins() > 0)
		{
			tvIdleTime.setText(String.valueOf(alert.durationMins()));
		}
		else
		{
			tvIdleTime.setText(String.valueOf(AppPreferences.getAlertIdleTime()));
		}

		WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvStartTime, alert.startTimeMinsPastMidnight());
		WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvEndTime, alert.stopTimeMinsPastMidnight());
	}

// clean-up methods.

	@Override
	public void onPause()
	{
// save changes.

		super.onPause();

		// The alert goes back into the current settings object, which is then stored whole.
		Database db = Database.database();
		UserSettings settings = db.userConfig();
		settings.setAlert(alert);
		db.setUserConfig(settings);

// trigger upload.

		ServerSyncManager.getInstance().triggerUploadDelayed();
	}

// event handling methods.

	private void checkToast()
	{
		// The tip flag is set only when no device is connected.
		if (!isAnyDeviceConnected())
		{
			// Device not connected.
			AppPreferences.setShowToast(AppPreferences.TipType.CWT_ACTIVE_ALERT);
		}

	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_set_idletime)
		{
			final NumberPicker np = newNumberPicker(R.array.activity_monitor_idle_minutes, alert.durationMins() / 10 - 1);

			newDialogBuilder().setTitle(R.string.TEXT_IDLE_TIME)
			        .setView(np)
			        .setNegativeButton(R.string.TEXT_CANCEL, null)
			        .setPositiveButton(R.string.TEXT_SET, new DialogInterface.OnClickListener()
				        {
					        @Override
							public void onClick(DialogInterface dialog, int which)
					        {
						        // The picker value maps back to minutes, e.g. value 2 gives (2 +
						        // 1) * 10 = 30.
						        alert.setDurationMins((np.getValue() + 1) * 10);
						        updateAll();
						        checkToast();
					        }
				        })
			        .show();
		}
		else if (v.getId() == R.id.btn_set_start)
		{
			FragmentActivity activity = getLatchedActivity();

			final TimePicker tp = new TimePicker(activity);

			tp.setIs24HourView(WatchHelper.is24HourFormat(activity));

			int time = alert.startTimeMinsPastMidnight();
			// Splits the minutes past midnight into an hour and a remainder, e.g. 570 gives hour 9
			// and minute 570 - 540 = 30.
			tp.setCurrentHour(time / 60);
			tp.setCurrentMinute(time - (time / 60 * 60));

			newDialogBuilder().setTitle(R.string.TEXT_START_TIME)
			        .setView(tp)
			        .setNegativeButton(R.string.TEXT_CANCEL, null)
			        .setPositiveButton(R.string.TEXT_SET, new DialogInterface.OnClickListener()
				        {
					        @Override
							public void onClick(DialogInterface dialog, int which)
					        {
						        // Recombines the picker's hour and minute, e.g. 9 and 30 give 570.
						        alert.setStartTimeMinsPastMidnight(tp.getCurrentHour() * 60 + tp.getCurrentMinute());
						        updateAll();
						        checkToast();
					        }
				        })
			        .show();
		}
		else if (v.getId() == R.id.btn_set_stop)
		{
			FragmentActivity activity = getLatchedActivity();

			final TimePicker tp = new TimePicker(activity);

			tp.setIs24HourView(WatchHelper.is24HourFormat(activity));

			// The stop time is split the same way as the start time.
			int time = alert.stopTimeMinsPastMidnight();
			tp.setCurrentHour(time / 60);
			tp.setCurrentMinute(time - (time / 60 * 60));

			newDialogBuilder().setTitle(R.string.TEXT_STOP_TIME)
			        .setView(tp)
			        .setNegativeButton(R.string.TEXT_CANCEL, null)
			        .setPositiveButton(R.string.TEXT_SET, new DialogInterface.OnClickListener()
				        {
					        @Override
							public void onClick(DialogInterface dialog, int which)
					        {
						        alert.setStopTimeMinsPastMidnight(tp.getCurrentHour() * 60 + tp.getCurrentMinute());
						        updateAll();
						        checkToast();
					        }
				        })
			        .show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Only the enable toggle is handled, and it sets the alert's enabled flag directly.
		if (buttonView.getId() == R.id.alert_enabled)
		{
			alert.setEnabled(isChecked);
			checkToast();
		}
	}

}
