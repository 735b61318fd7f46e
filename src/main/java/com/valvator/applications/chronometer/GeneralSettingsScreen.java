/*
 * Settings screen fragment that loads app preferences, the shared database and watch state into
 * toggles and buttons. It writes each change back to those stores, and when the watch reports
 * hardware version 34 it also sends the change through the watch's begin_* calls. onCreateView
 * finds and primes the controls and creates the handler. onResume refreshes the screen through
 * updateAll and registers the sync listener, which onPause removes. Click and checked-change
 * callbacks branch on the view id to open pickers and dialogs whose confirm handlers save the
 * choice, and a full application reset runs on a worker thread and restarts the app at the splash
 * activity.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telnonex.actrack.ActrackClient;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Alert;
import com.telnonex.band.Band;
import com.telnonex.band.BuildInfo;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is its own click listener and checked-change listener, so onClick and
 * onCheckedChanged must branch on the view id. Any new control wired with setOnClickListener(this)
 * or setOnCheckedChangeListener(this) needs a matching branch there, or its events are silently
 * ignored.
 */
public class GeneralSettingsScreen	extends BaseScreen
							 implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * The inflated layout. The locate-my-watch branch of onCheckedChanged uses it to find its
	 * toggle again.
	 */
	private View 	root;
	/**
	 * The watch to talk to. It is filled in onCreateView and reassigned from
	 * WatchHelper.whichWatchForMyWatch before each watch call, so it can change between handlers
	 * and can be null when no watch is found.
	 */
	private Band 	device;
	/**
	 * Created only at the end of a full onCreateView. onResume treats null as "controls were never
	 * set up", and the sync listener posts refreshes through it.
	 */
	private Handler handler;
	private Button 	declinaison;
	private Button 	backlight;
	private Button 	backlightIntensity;
	private ToggleButton	togglebutton_gps;
	private TextView 		tvSyncRange;
	private Button 			buttonSnooze;
	private View 			cloudSyncContainer;
	private TextView		cloudSyncPercentText;
	private TextView 		cloudSyncStatusText;
	private View			cloudSyncSpinnerContainer;
	private View			cloudSyncSpinnerContainerOffline;
	private View			cloudSyncSpinnerContainerStatic;
	private View			offerAccountContainer;
	/**
	 * These rows are shown or hidden together by the flavor check in onCreateView.
	 */
	private View			container_temperature_unit;
	private View			container_temperature_declinaison;
	private View			container_temperature_backlight;
	private View			container_temperature_backlight_intensity;
	private View			container_temperature_gps;
	private RelativeLayout	container_auto_stop;
	private View			container_temperature_altitude;
	private View			container_temperature_bip;
	private View			container_temperature_timeformat;
	/**
	 * Counts taps on the version text. The onClick branch flips a hidden preference every seventh
	 * tap.
	 */
	private int				versionTapCount;

	/**
	 * Kept as a field because onCheckedChanged reads its checked state directly. It shows checked
	 * when returnBatteryOptimizationStatus finds nothing active.
	 */
	private ToggleButton tbBatteryOptimization;
	
	public GeneralSettingsScreen()
	{
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		root = inflater.inflate(R.layout.screen_general_settings, container, false); 

		// If the application has not finished initialising, the bare layout is returned with no
		// listeners and handler left null, which onResume checks before touching any control.
		if (!ChronometerApplication.getApplication().initted())
			return root;				

		ToggleButton unit = (ToggleButton)root.findViewById(R.id.settings_button_unit);
		unit.setChecked(AppPreferences.isMetricDistance());
		unit.setOnCheckedChangeListener(this);
		
		tbBatteryOptimization =  (ToggleButton)root.findViewById(R.id.settings_button_optimization);
		// The stored status is inverted for display: returnBatteryOptimizationStatus returns true
		// while any notification key, the alert or an alarm is on, so the toggle is checked only
		// when all of them are off.
		tbBatteryOptimization.setChecked(!returnBatteryOptimizationStatus( getContext()));
		tbBatteryOptimization.setOnCheckedChangeListener(this);

		// The language row is made visible only for a connected watch that reports both hardware
		// version 30 and brand id 5. In every other case it keeps the visibility set in the
		// layout.
		device = WatchHelper.whichWatchForMyWatch();
		if (device != null && device.connected() == true
				&& device.hardwareVersion() == 30
				&& device.brandId() == 5) {
			RelativeLayout language = (RelativeLayout) root.findViewById(R.id.settings_language_button_setting_view);
			language.setVisibility(View.VISIBLE);
		}
		
		ToggleButton temperature = (ToggleButton)root.findViewById(R.id.settings_button_temperature);
		temperature.setChecked(AppPreferences.isMetricTemperature());
		temperature.setOnCheckedChangeListener(this);

		ToggleButton timeFormat = (ToggleButton)root.findViewById(R.id.settings_button_timeformat);
		timeFormat.setChecked(AppPreferences.isMetricTimeFormat());
		timeFormat.setOnCheckedChangeListener(this);
		
		tvSyncRange = (Button)root.findViewById(R.id.settings_button_sync_range);
		tvSyncRange.setOnClickListener(this);

		ToggleButton sleepStopStep = (ToggleButton)root.findViewById(R.id.settings_button_sleep_mode);
		// Any nonzero threshold shows as on. The checked handler writes only 250 or 0.
		sleepStopStep.setChecked(Database.database().sleepStopStepThreshold()!=0);
		sleepStopStep.setOnCheckedChangeListener(this);

		TextView version = (TextView)root.findViewById(R.id.settings_version);
		// Shows both version strings joined by a dash. The text is also clickable, and its taps
		// feed versionTapCount.
		version.setText(Version.getVersionString() + "-" + BuildInfo.getVersionString());
		version.setOnClickListener(this);

		root.findViewById(R.id.settings_button_reset).setOnClickListener(this);

		ToggleButton locateMyWatch = (ToggleButton)root.findViewById(R.id.settings_button_locate_my_watch);
		locateMyWatch.setChecked(AppPreferences.isLocateMyWatchEnabled());
		locateMyWatch.setOnCheckedChangeListener(this);

		// A stored date of 0 means none was recorded, and the row keeps its layout text. Otherwise
		// the timestamp is formatted in UTC by getDate.
		if(AppPreferences.getLocateMyWatchDate() != 0 ) {
			TextView locationDate = (TextView) root.findViewById(R.id.location_date);
			String date = getResources().getString(R.string.location_date, getDate(AppPreferences.getLocateMyWatchDate()));
			locationDate.setText(date);
		}

		ToggleButton eng = (ToggleButton)root.findViewById(R.id.settings_button_bmr);
		eng.setChecked(AppPreferences.isBMREnabled());
		eng.setOnCheckedChangeListener(this);
		
		togglebutton_gps = (ToggleButton)root.findViewById(R.id.settings_button_gps_mode);
		togglebutton_gps.setChecked(AppPreferences.isGPSEnabled());
		togglebutton_gps.setOnCheckedChangeListener(this);

		ToggleButton altitude = (ToggleButton)root.findViewById(R.id.settings_button_altitude);
		altitude.setChecked(AppPreferences.isAutoAltitudeEnabled());
		altitude.setOnCheckedChangeListener(this);
		
		ToggleButton bip = (ToggleButton)root.findViewById(R.id.settings_button_bip);
		bip.setChecked(AppPreferences.isBipEnabled());
		bip.setOnCheckedChangeListener(this);
		
		declinaison = (Button)root.findViewById(R.id.settings_button_declinaison);
		declinaison.setOnClickListener(this);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Defaults to 0 degrees when never saved. The declination picker stores signed angles from
		// -90 to 90 under the same key.
		int declinaisonAngle = pref.getInt("declinaison", 0);
		declinaison.setText(Integer.toString(declinaisonAngle)+"°");
		
		backlight = (Button)root.findViewById(R.id.settings_button_backlight);
		backlight.setOnClickListener(this);
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Defaults to 5 seconds, the same default showBacklightPicker uses when it opens.
		int backlightAngle = pref.getInt("backlight", 5);
		backlight.setText(Integer.toString(backlightAngle)+" sec.");
		
		backlightIntensity = (Button)root.findViewById(R.id.settings_button_backlight_intensity);
		backlightIntensity.setOnClickListener(this);
		
		// The value is stored as one of "Low", "Med" or "High", with "Med" as the default. Any
		// other string matches no case and leaves the layout's text on the button.
		String iString = pref.getString("backlight_intensity", "Med");
		switch(iString) {
			case "High":
				backlightIntensity.setText(getResources().getString(R.string.select_backlight_intensity_high));
				break;
			case "Med":
				backlightIntensity.setText(getResources().getString(R.string.select_backlight_intensity_med));
				break;
			case "Low":
				backlightIntensity.setText(getResources().getString(R.string.select_backlight_intensity_low));
				break;
		}
		
		ToggleButton cycle = (ToggleButton)root.findViewById(R.id.settings_button_home_view_cycle);
		cycle.setChecked(AppPreferences.isHomeViewCycleEnabled());
		cycle.setOnCheckedChangeListener(this);

		root.findViewById(R.id.settings_button_create_start).setOnClickListener(this);
		buttonSnooze = (Button)root.findViewById(R.id.settings_button_snooze);
		buttonSnooze.setOnClickListener(this);
		root.findViewById(R.id.settings_button_privacy).setOnClickListener(this);

		container_temperature_unit = root.findViewById(R.id.settings_temperature_unit_button_setting_view);
		container_temperature_declinaison = root.findViewById(R.id.settings_auto_declinaison_button_setting_view);
		container_temperature_backlight = root.findViewById(R.id.settings_backlight_button_setting_view);
		container_temperature_backlight_intensity = root.findViewById(R.id.settings_backlight_intensity_button_setting_view);
		container_temperature_gps = root.findViewById(R.id.settings_gps_mode_button_setting_view);
		container_temperature_altitude = root.findViewById(R.id.settings_altitude_button_setting_view);
		container_temperature_bip = root.findViewById(R.id.settings_auto_bip_button_setting_view);
		container_temperature_timeformat = root.findViewById(R.id.settings_temperature_timeformat_setting_view);
		container_auto_stop = (RelativeLayout) root.findViewById(R.id.settings_auto_enter_rest_mode_button_setting_view);

		// build flavor of this app is "newFc"; watch settings are only shown for "alpinerX"
		if("newFc".equals("alpinerX")){
			container_temperature_unit.setVisibility(View.VISIBLE);
			container_temperature_declinaison.setVisibility(View.VISIBLE);
			container_temperature_backlight.setVisibility(View.VISIBLE);
			container_temperature_backlight_intensity.setVisibility(View.VISIBLE);
			container_temperature_gps.setVisibility(View.VISIBLE);
			container_temperature_altitude.setVisibility(View.VISIBLE);
			container_temperature_bip.setVisibility(View.VISIBLE);
			container_temperature_timeformat.setVisibility(View.VISIBLE);
			container_auto_stop.setVisibility(View.GONE);
		}else{
			container_temperature_unit.setVisibility(View.GONE);
			container_temperature_declinaison.setVisibility(View.GONE);
			container_temperature_backlight.setVisibility(View.GONE);
			container_temperature_backlight_intensity.setVisibility(View.GONE);
			container_temperature_gps.setVisibility(View.GONE);
			container_temperature_altitude.setVisibility(View.GONE);
			container_temperature_bip.setVisibility(View.GONE);
			container_temperature_timeformat.setVisibility(View.GONE);
		}

		// updateAll chooses which of these sync views are visible, based on account type, network
		// and sync state.
		cloudSyncContainer = root.findViewById(R.id.settings_cloud_sync_container);
		cloudSyncPercentText = (TextView)root.findViewById(R.id.settings_cloud_sync_current_progress_percent);
		cloudSyncStatusText = (TextView)root.findViewById(R.id.settings_cloud_sync_status_text);
		cloudSyncSpinnerContainer = root.findViewById(R.id.settings_cloud_sync_spinner_container);
		cloudSyncSpinnerContainerOffline = root.findViewById(R.id.settings_cloud_sync_spinner_container_offline);
		cloudSyncSpinnerContainerStatic = root.findViewById(R.id.settings_cloud_sync_spinner_container_static);
		offerAccountContainer = root.findViewById(R.id.settings_cloud_sync_offer_account);
		root.findViewById(R.id.settings_button_revert_consent).setOnClickListener(this);

		// Created last, so its presence tells onResume that every control above was found. It is
		// bound to the thread running onCreateView, the UI thread, so posted work runs there.
		handler = new Handler();
		
		return root;
	}
	
	@Override public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);
	    Log.d("ScreenGeneral", "setUserVisibleHint");
	}	

	@Override public void onResume()
	{
		super.onResume();

		Log.d("ScreenGeneral", "onResume");
		setTitle(getString(R.string.settings_title));
		// onCreateView returned the bare layout, so there are no controls to update.
		if (handler == null)
			return;
		// Refresh first so the screen shows the current state. Later changes arrive through the
		// listener registered next.
		updateAll();
		// Paired with removeListener in onPause, so sync callbacks only reach this screen while it
		// is resumed.
		ServerSyncManager.getInstance().addListener(listener);

		// For watches reporting hardware version 34, GPS state is re-synced with the system
		// location provider on every resume. This includes the return from the location settings
		// screen that buildAlertMessageNoGps opens.
		if(device != null && device.hardwareVersion() == 34) {
			statusCheck();
		}
	}
	
	@Override public void onPause()
	{
		super.onPause();
		// Stops sync callbacks from posting updateAll while the screen is paused.
		ServerSyncManager.getInstance().removeListener(listener);
	}					

	/**
	 * Both the start and the finish of an upload or download just request a refresh. Posting
	 * through the handler runs updateAll on the UI thread, whichever thread delivers the callback.
	 */
	private ServerSyncManager.ServerSyncListener listener = new ServerSyncManager.ServerSyncListener()
	{
		@Override public void onStart(boolean download)					{ handler.post(updateAllRunnable); }
		@Override public void onFinished(boolean download)				{ handler.post(updateAllRunnable); }
	};

	/**
	 * A single reusable refresh task, so every listener callback posts the same runnable.
	 */
	private final Runnable updateAllRunnable = new Runnable() { public void run() { updateAll(); } };

	/**
	 * Refreshes the sync-range label, the snooze label and the cloud sync panel. It is called from
	 * onResume, from the sync listener and after the sync-range and snooze dialogs save.
	 */
	private void updateAll()
	{
	    try {
	    	
	        // binarySearch needs sync_day_options sorted ascending. An exact hit gives its index;
	        // a miss gives -(insertion point) - 1, which the next line turns back into the
	        // insertion point. For example, with options {1, 7, 30} and a stored 10, the search
	        // returns -3, so iSyncDays becomes 2 and the label for 30 is shown.
	        int iSyncDays = Arrays.binarySearch(getResources().getIntArray(R.array.sync_day_options), AppPreferences.getSyncDays());	
	        if (iSyncDays < 0) iSyncDays = -(iSyncDays + 1);
	        
	        // Labels and options must share indexes. If the stored value is larger than every
	        // option, the index equals the array length, the lookup throws, and the catch below
	        // leaves the old text in place.
	        tvSyncRange.setText(getResources().getStringArray(R.array.sync_day_labels)[iSyncDays]);
	        
	    } catch (Exception ex) { ex.printStackTrace(); }

	    int snoozeDurationMins = Database.database().userConfig().alarms().getSnoozeDurationMins();
	    // The quantity string picks the plural form from the minute count, and the count is also
	    // passed as the format argument.
	    buttonSnooze.setText(getResources().getQuantityString(R.plurals.snooze_label, snoozeDurationMins, snoozeDurationMins));

		// Only NORMAL accounts see the sync status panel. Every other account type sees the
		// offer-account panel instead.
		if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL)
		{
			offerAccountContainer.setVisibility(View.GONE);
			cloudSyncContainer.setVisibility(View.VISIBLE);
			cloudSyncPercentText.setVisibility(View.GONE);

			ServerSyncManager serverSyncManager = ServerSyncManager.getInstance();
			boolean isConnectionActive = WatchHelper.isNetworkAvailable(getLatchedActivity());
			// Uploading is checked before downloading, and both only count while the network is
			// available. Without a network the code falls through to the last-sync text with the
			// offline indicator. In each branch exactly one of the three spinner containers is
			// visible.
			if (isConnectionActive && serverSyncManager.uploadInProgress())
			{
				cloudSyncStatusText.setText(R.string.sync_status_uploading);
				cloudSyncSpinnerContainer.setVisibility(View.VISIBLE);
				cloudSyncSpinnerContainerOffline.setVisibility(View.GONE);
				cloudSyncSpinnerContainerStatic.setVisibility(View.GONE);
			}
			else if (isConnectionActive && serverSyncManager.downloadInProgress())
			{
				cloudSyncStatusText.setText(R.string.sync_status_downloading);
				cloudSyncSpinnerContainer.setVisibility(View.VISIBLE);
				cloudSyncSpinnerContainerOffline.setVisibility(View.GONE);
				cloudSyncSpinnerContainerStatic.setVisibility(View.GONE);
			}
			else
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				// Milliseconds of the last cloud sync. A value of 0 means none has been recorded,
				// and the "verifying" text is shown instead of a date.
				long lasttime = prefs.getLong("lastcloudsync", 0);
				if (lasttime == 0)
					cloudSyncStatusText.setText(R.string.sync_status_verifying);
				else
				{
					String date = getColloquialDateShort(new Date(lasttime));
					cloudSyncStatusText.setText( getString(R.string.sync_status_complete, date));
				}

				cloudSyncSpinnerContainer.setVisibility(View.GONE);
				// When idle, the static indicator is shown online and the offline indicator
				// otherwise.
				if (isConnectionActive)
				{
					cloudSyncSpinnerContainerOffline.setVisibility(View.GONE);
					cloudSyncSpinnerContainerStatic.setVisibility(View.VISIBLE);
				}
				else
				{
					cloudSyncSpinnerContainerOffline.setVisibility(View.VISIBLE);
					cloudSyncSpinnerContainerStatic.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			cloudSyncContainer.setVisibility(View.GONE);
			offerAccountContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override public void onClick(View btn)
	{
		int id = btn.getId();

		if (id == R.id.settings_button_sync_range)
		{
	        Arrays.binarySearch(getResources().getIntArray(R.array.sync_day_options), AppPreferences.getSyncDays());

	        // Selecting a row saves the value at the same index in sync_day_options and refreshes
	        // the labels. Cancel saves nothing.
	        newDialogBuilder()
	        	.setTitle(R.string.select_data_sync_range)
	        	.setItems(R.array.sync_day_labels, new DialogInterface.OnClickListener() 
	        	{
		            @Override public void onClick(DialogInterface dialog, int item)
		            {
		            	if (item >= 0)
		            	{
		            		AppPreferences.setSyncDays(getResources().getIntArray(R.array.sync_day_options)[item]);
		            		updateAll();
		            	}
		            }
		        })
		        .setNegativeButton(R.string.cancel, null)
		        .show();
		}
		else if (id == R.id.settings_button_reset)
		{	
			 // The order of these labels must match the switch cases below, which act on positions
			 // 0, 1 and 2.
			 String[] options = new String[3];
			 options[0] = getResources().getString(R.string.reset_only_calibration);
             options[1] = getResources().getString(R.string.reset_whole_application);	
             options[2] = getResources().getString(R.string.reset_device);	

	        newDialogBuilder()
	        	.setTitle(R.string.reset_settings)
	            .setItems(options, new DialogInterface.OnClickListener() 
	            {
	                @Override public void onClick(DialogInterface dialog, int item)
	                {                           
	                    switch(item)
	                    {
	                    case 0:	// reset only calibration settings
				            newDialogBuilder()
				        	.setTitle(R.string.popup_reset_warning_title)
				            .setMessage(R.string.popup_reset_calibration_warning_message)
				            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
				            {
				                @Override public void onClick(DialogInterface dialog, int which)
				                {
				                	// Clears calibration in the database. When no device is
				                	// connected, a tip is flagged through
				                	// AppPreferences.setShowToast.
				                	Database.database().resetUserCalibration();

									if (!isAnyDeviceConnected())
										AppPreferences.setShowToast(AppPreferences.TipType.CWT_RESET_CALIBRATION);
				                }
				            })
				            .setNegativeButton(R.string.cancel, null)
				            .show();
	                		break;
	                		
	                    case 1:	// reset whole application
				            newDialogBuilder()
				        	.setTitle(R.string.popup_reset_warning_title)
				            .setMessage(R.string.popup_reset_warning_message)
				            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
				            {
				                @Override public void onClick(DialogInterface dialog, int which)
				                {
				                	// Confirmation starts the worker-thread reset, which ends by
				                	// restarting the app.
				                	performApplicationReset();
				                }
				            })
				            .setNegativeButton(R.string.cancel, null)
				            .show();
	                		break;

	                    case 2:	// resetting the device
	                    	// Captured as final so the confirm handler can use it. With no
	                    	// connected device, only an error dialog is shown and nothing is
	                    	// reset.
	                    	final List<Band> devs = getConnectedDevices(); 
	                    	if (devs.size() == 0)
	                    	{
					            newDialogBuilder()
					        	.setTitle(R.string.reset_device_title)
					            .setMessage(R.string.popup_reset_device_error)
					            .setNegativeButton(R.string.dismiss, null)
					            .show();
	                    	}
	                    	else
	                    	{
					            newDialogBuilder()
					        	.setTitle(R.string.popup_reset_warning_title)
					            .setMessage(R.string.popup_reset_device_warning)
					            .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
					            {
					                @Override public void onClick(DialogInterface dialog, int which)
					                {
										// Only the first connected device in the list is reset,
										// even when several are connected.
										devs.get(0).resetBand();
					                }
					            })
					            .setNegativeButton(R.string.cancel, null)
					            .show();
	                    	}
	                		break;
	                    }           		                    
	                 }
	            })
	            .setNegativeButton(R.string.cancel, null)                
	            .show();
		}
		else if (id == R.id.settings_button_privacy)
		{
			Bundle args = new Bundle();
			// WebViewScreen receives the privacy policy URLs under the "urls" key, the same key
			// the create-account branch uses.
			args.putStringArray("urls", AppConfig.getUrlsPrivacyPolicy());

			showScreen(new WebViewScreen(), args);
		}
		else if (id == R.id.settings_button_snooze)
		{
		    int snoozeDurationMins = Database.database().userConfig().alarms().getSnoozeDurationMins();

		    // The fixed snooze choices. The picker index maps directly into this array, and vals
		    // holds the matching display strings.
		    final int[] mins = new int[]{1, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
		    String[]	vals = new String[mins.length];

		    for(int i= 0; i<mins.length; i++)
		    	vals[i] = getResources().getQuantityString(R.plurals.snooze_minutes, mins[i], mins[i]);

		    // Preselects the choice nearest to the stored value, and strict < keeps the earlier
		    // entry on ties. A stored 3 is 2 away from both 1 and 5, so index 0 (1 minute) is
		    // chosen; a stored 12 picks 10.
		    int selectedIdx = 0;
		    int minDiff = Integer.MAX_VALUE;
		    for(int i=0; i<mins.length; i++) {
		    	int diffi = Math.abs(mins[i]-snoozeDurationMins);
		    	if (diffi < minDiff) {
		    		minDiff = diffi;
		    		selectedIdx = i;
		    	}
		    }

		    final NumberPicker np = newNumberPicker(vals, selectedIdx);

			newDialogBuilder()
					.setTitle(R.string.snooze_settings_title)				
					.setView(np)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() 
					{
						@Override public void onClick(DialogInterface dialog, int which) 
						{ 
			                	// Checks the picker index is within the array before using it to
			                	// look up the minutes.
			                	if (np.getValue() >= 0 && np.getValue() < mins.length)
			                	{
			                		// This is a read-modify-write: the alarm set is taken from the
			                		// user settings, updated, put back and saved with
			                		// setUserConfig. A delayed upload is then queued so the server
			                		// copy follows.
			                		UserSettings	us = Database.database().userConfig();
			                		AlarmSet		al = us.alarms();
			                		
			                		al.setSnoozeDurationMins(mins[np.getValue()]);
			                		us.setAlarms(al);
			                		Database.database().setUserConfig(us);
			            			ServerSyncManager.getInstance().triggerUploadDelayed();
			            			updateAll();
			                	}
						}
					})
					.show();
		}
		else if (id == R.id.settings_button_revert_consent)
		{
			// Revoking consent sends the user to StartFragment.
			showScreen(new StartFragment());
		}
		else if (id == R.id.settings_button_create_start)
		{
			Bundle args = new Bundle();
			// Passes a single URL, read from a string resource, under the same "urls" key.
			args.putStringArray("urls", new String[] { getResources().getString(R.string.cloud_create_start_msg_link) });

			showScreen(new WebViewScreen(), args);
		}
		else if (id == R.id.settings_button_declinaison)
		{
			showDeclinaisontPicker();
		}
		else if (id == R.id.settings_button_backlight)
		{
			showBacklightPicker();
		}
		else if (id == R.id.settings_button_backlight_intensity)
		{
			showBacklightIntensityPicker();
		}
		else if (id == R.id.settings_version)
		{
			// On the seventh tap the count is exactly 7, so subtracting 7 resets it to 0. The
			// preference is then flipped, the toast reads back the new value, and popToHome leaves
			// the settings screen.
			if (++versionTapCount >= 7)
			{
				versionTapCount -= 7;
				AppPreferences.alwaysShowThemePicker(!AppPreferences.alwaysShowThemePicker());
				Toast.makeText(getLatchedActivity(), "Brand experience button " + (AppPreferences.alwaysShowThemePicker() ? "ENABLED": "DISABLED"), Toast.LENGTH_SHORT).show();

				WatchHelper.popToHome(getFragmentManager());
			}
		}
	}
	
	/**
	 * Wipes the database and preferences, re-initialises the application and relaunches the splash
	 * activity. It must be called from the UI thread because it builds and shows a dialog.
	 */
	private void performApplicationReset()
	{
		final Activity 		activity = getLatchedActivity();
		// The indeterminate dialog cannot be cancelled, so the user cannot interact with the
		// screen while the worker thread runs.
		final ProgressDialog dialog = new ProgressDialog(activity, R.style.FPLadenProgressDialog);
		
		dialog.setIndeterminate(true);
		dialog.setTitle(R.string.reset_settings);
		dialog.setMessage(getString(R.string.blank_message));
		dialog.setCancelable(false);
		dialog.show();

		// The reset runs on a separate thread so the wipe and the waiting below stay off the UI
		// thread.
		new Thread()
		{
			@Override public void run()
			{
				// Set first and cleared last, so the flag covers the whole sequence.
				ChronometerApplication.getApplication().resetInProgress(true);

				// Band events are muted and sync is disabled and waited out before the wipe, so no
				// event or transfer is being handled while the database is reset. The steps are
				// undone in reverse order after re-initialisation.
				BandEventDispatcher.mute();
				ServerSyncManager syncManager = ServerSyncManager.getInstance();
				syncManager.disable();
				syncManager.stopInProgressAndWait();

				ActrackClient.clearBackupRestoreStatusLite();

				// The database is wiped before the preferences. Hardware personality and world
				// timer are then initialised again against the fresh state.
				Database.database().reset();
				AppPreferences.reset();

				ChronometerApplication.initHardwarePersonality(activity);
				ChronometerApplication.initWorldTimer();

				BandEventDispatcher.unmute();
				syncManager.enable();

				ChronometerApplication.getApplication().resetInProgress(false);

				// Starts the splash activity and finishes this one, so the app restarts from the
				// beginning with the reset state.
				dialog.dismiss();
				activity.startActivity(new Intent(activity, ScreenSplash.class));
				activity.finish();
			}
		}.start();
	}

	/**
	 * This also runs when code calls setChecked and the state actually changes, for example in
	 * statusCheck, buildAlertMessageNoGps and the locate-my-watch branch.
	 */
	@Override public void onCheckedChanged(CompoundButton btn, boolean checked)
	{
		if (btn.getId() == R.id.settings_button_unit)
		{
			// Saves the preference first. Unit, temperature and time-format toggles all make the
			// same watch call, and only for a connected watch reporting hardware version 34.
			AppPreferences.setMetricDistance(checked);

			Bundle    args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			// The watch that is messaged is whatever whichWatchForMyWatch returns at this moment.
			device = WatchHelper.whichWatchForMyWatch();
			if (device != null && device.hardwareVersion() == 34 && device.connected() == true) {
				device.begin_set_metric_temp_timeformat_watch();
			}
		}
		else if (btn.getId() == R.id.settings_button_temperature)
		{
			AppPreferences.setMetricTemperature(checked);

			Bundle    args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			device = WatchHelper.whichWatchForMyWatch();
			if (device != null && device.hardwareVersion() == 34 && device.connected() == true){
				device.begin_set_metric_temp_timeformat_watch();
			}
		}
		else if (btn.getId() == R.id.settings_button_timeformat)
		{
			AppPreferences.setMetricTimeFormat(checked);

			Bundle    args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			device = WatchHelper.whichWatchForMyWatch();
			if (device != null && device.hardwareVersion() == 34 && device.connected() == true){
				device.begin_set_metric_temp_timeformat_watch();
			}
		}
		else if (btn.getId() == R.id.settings_button_sleep_mode)
		{
			Database db = Database.database();
			// Stores 250 when on and 0 when off. onCreateView reads 0 as off.
			if (checked)
				db.setSleepStopStepThreshold(250);
			else
				db.setSleepStopStepThreshold(0);

			// When no device is connected, a tip is flagged through AppPreferences.setShowToast.
			if (!isAnyDeviceConnected())
				AppPreferences.setShowToast(AppPreferences.TipType.CWT_SLEEP_MODE_AUTO_STOP);

		}
		else if(btn.getId() == R.id.settings_button_optimization)
		{
			Log.d("battery", "tbBatteryOptimization: " + tbBatteryOptimization.isChecked());
			// Only switching the toggle on clears the settings. Switching it off changes nothing
			// stored, and the checked state is worked out again the next time onCreateView runs.
			if(tbBatteryOptimization.isChecked()) {
				setOptimizeStatus(getContext());
			}
		}
		else if(btn.getId() == R.id.settings_button_locate_my_watch) {
			// Locate-my-watch needs a NORMAL account. For other accounts the toggle is forced back
			// off and a dialog explains that a cloud account is required.
			if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL)
				AppPreferences.setLocateEnabled(checked);
			else {
				ToggleButton locateMyWatch = (ToggleButton) root.findViewById(R.id.settings_button_locate_my_watch);
				locateMyWatch.setChecked(false);
				newDialogBuilder()
						.setTitle(R.string.settings_locate_my_watch)
						.setMessage(R.string.cloud_required_msg)
						.setNegativeButton(R.string.dismiss, null)
						.show();
			}
		}
		else if (btn.getId() == R.id.settings_button_bmr)
	    {
			AppPreferences.setBMREnabled(checked);
	    }
	    else if (btn.getId() == R.id.settings_button_gps_mode)
		{
			Log.d("ScreenGeneral", "settings_button_gps_mode");
			// GPS changes go through statusCheckAndShowMessage, which checks the system GPS
			// provider before saving anything.
			statusCheckAndShowMessage(checked);

		}
		else if (btn.getId() == R.id.settings_button_altitude) {
			AppPreferences.setAutoAltitudeEnabled(checked);
		}
		else if (btn.getId() == R.id.settings_button_bip)
		{
			// On a watch reporting hardware version 34, checked sends 0 and unchecked sends 1.
			AppPreferences.setBipEnabled(checked);
			Bundle    args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			device = WatchHelper.whichWatchForMyWatch();
			if (device.hardwareVersion() == 34) {
				if(checked) {
					device.begin_enable_bip_notification(0);
				} else {
					device.begin_enable_bip_notification(1);
				}
			}

		}
		else if (btn.getId() == R.id.settings_button_home_view_cycle)
	    {
			// Stored only; no watch call is made.
			AppPreferences.setHomeViewCycleEnabled(checked);
	    }
	}
	
	/**
	 * Declination picker. Picker values run from 0 to 180 and stand for angles 90 lower, from -90
	 * to +90 degrees. For example, a stored -15 becomes picker value 75, and the formatter shows
	 * 75 - 90 = -15°.
	 */
	private void showDeclinaisontPicker() {
		final NumberPicker np = new NumberPicker(getLatchedActivity());
		np.setMinValue(0);
		np.setMaxValue(180);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		int declinaisonAngle = pref.getInt("declinaison", 0);
		np.setValue(declinaisonAngle + 90);
		
		try {
			// Reflection on NumberPicker's private field mInputText hides its editable text, so
			// only the formatted values show. If the field is missing, the exception is just
			// logged and the text stays visible.
			Field inputText = NumberPicker.class.getDeclaredField("mInputText");
			inputText.setAccessible(true);
			EditText editText = (EditText) inputText.get(np);
			editText.setVisibility(View.INVISIBLE);
		} catch (Exception e) { e.printStackTrace(); }
		
		np.setFormatter(new NumberPicker.Formatter() {
			@Override public String format(int value) { return Integer.toString((value - 90))+"°"; }});
		
		newDialogBuilder()
				.setTitle(R.string.auto_adjust_declination_settings_title)				
				.setView(np)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Save subtracts 90 again, then shows, stores and sends the same signed
						// angle. Any exception from the watch call, including when no watch is
						// found, is caught and logged.
						declinaison.setText(Integer.toString(np.getValue()-90)+"°");
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
						pref.edit().putInt("declinaison", np.getValue()-90).commit();
						Bundle    args = getArguments();
						if (device == null) {
							if (args != null) {
								String serial = args.getString("serial");
								Database db = Database.database();
								device = (Band) db.deviceForSerial(serial);
							}
						}
						device = WatchHelper.whichWatchForMyWatch();
						try{
							if(device.hardwareVersion() == 34)
								device.begin_set_declinaison(np.getValue()-90);						
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				})
				.show();
	}
	
	/**
	 * Backlight duration picker, from 2 to 30 seconds. It shows the stored value, or 5 when none
	 * is stored.
	 */
	private void showBacklightPicker() {
		final NumberPicker np = new NumberPicker(getLatchedActivity());
		np.setMinValue(2);
		np.setMaxValue(30);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		int declinaisonAngle = pref.getInt("backlight", 5);
		np.setValue(declinaisonAngle);
		
		try {
			Field inputText = NumberPicker.class.getDeclaredField("mInputText");
			inputText.setAccessible(true);
			EditText editText = (EditText) inputText.get(np);
			editText.setVisibility(View.INVISIBLE);
		} catch (Exception e) { e.printStackTrace(); }
		
		np.setFormatter(new NumberPicker.Formatter() {
			@Override public String format(int value) { return Integer.toString(value) + " sec."; }});
		
		newDialogBuilder()
				.setTitle(R.string.backlight_settings_title)				
				.setView(np)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// The duration is stored in seconds, but the watch receives milliseconds,
						// so 5 seconds is sent as 5000.
						backlight.setText(Integer.toString(np.getValue())+" sec.");
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
						pref.edit().putInt("backlight", np.getValue()).commit();
						Bundle    args = getArguments();
						if (device == null) {
							if (args != null) {
								String serial = args.getString("serial");
								Database db = Database.database();
								device = (Band) db.deviceForSerial(serial);
							}
						}
						device = WatchHelper.whichWatchForMyWatch();
						if(device != null)
							if(device.hardwareVersion() == 34)
								device.begin_set_backlight(np.getValue()*1000);
					}
				})
				.show();
	}
	
	/**
	 * Backlight intensity picker. Indexes 0, 1 and 2 show the low, medium and high labels.
	 */
	private void showBacklightIntensityPicker() {
		final NumberPicker np = new NumberPicker(getLatchedActivity());
		np.setMinValue(0);
		np.setMaxValue(2);
		np.setDisplayedValues(
				new String[] {getResources().getString(R.string.select_backlight_intensity_low),
						getResources().getString(R.string.select_backlight_intensity_med),
						getResources().getString(R.string.select_backlight_intensity_high)
				});
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		String intensityString = pref.getString("backlight_intensity", "Med");
		
		// Maps the stored string to a picker index. An unknown string leaves the picker at
		// whatever value it starts with.
		switch(intensityString) {
			case "Low":
				np.setValue(0);
				break;
			case "Med":
				np.setValue(1);
				break;
			case "High":
				np.setValue(2);
				break;
		}
		
		try {
			Field inputText = NumberPicker.class.getDeclaredField("mInputText");
			inputText.setAccessible(true);
			EditText editText = (EditText) inputText.get(np);
			editText.setVisibility(View.INVISIBLE);
		} catch (Exception e) { e.printStackTrace(); }
		
		np.setFormatter(new NumberPicker.Formatter() {
			@Override public String format(int value) { return Integer.toString(value); }});
		
		newDialogBuilder()
				.setTitle(R.string.backlight_settings_title)				
				.setView(np)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
						
						// Maps the chosen index back to the stored string and the button label,
						// and saves with commit.
						switch(np.getValue()) {
							case 0:
								backlightIntensity.setText(getResources().getString(R.string.select_backlight_intensity_low));
								pref.edit().putString("backlight_intensity", "Low").commit();
								break;
							case 1:
								backlightIntensity.setText(getResources().getString(R.string.select_backlight_intensity_med));
								pref.edit().putString("backlight_intensity", "Med").commit();
								break;
							case 2:
								backlightIntensity.setText(getResources().getString(R.string.select_backlight_intensity_high));
								pref.edit().putString("backlight_intensity", "High").commit();
								break;
						}
						
						Bundle    args = getArguments();
						if (device == null) {
							if (args != null) {
								String serial = args.getString("serial");
								Database db = Database.database();
								device = (Band) db.deviceForSerial(serial);
							}
						}
						
						device = WatchHelper.whichWatchForMyWatch();
						// Each index sends its own value to a watch reporting hardware version 34.
						// A NullPointerException, such as when no watch is found, is caught and
						// logged.
						try {
							if(device.hardwareVersion() == 34) {
								switch (np.getValue()) {
									// 0. Low: 0xA202
									case 0:
										device.begin_set_backlight_intensity(41474);
										break;
									// 1. Medium: 0xA205
									case 1:
										device.begin_set_backlight_intensity(41477);
										break;
									// 2. High: 0xA228
									case 2:
										device.begin_set_backlight_intensity(41512);
										break;
								}
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				})
				.show();				
	}

	/*
	*
	* 	GPS mode
	*
	* */

	public void statusCheck() {
		// Forces the GPS preference, the toggle and the watch to match whether the system GPS
		// provider is on. onResume runs this for watches reporting hardware version 34.
		final LocationManager manager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );

		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			AppPreferences.setGPSEnabled(false);
			// When this changes the toggle's state, onCheckedChanged runs as well and calls
			// statusCheckAndShowMessage.
			togglebutton_gps.setChecked(false);
			Bundle args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			device = WatchHelper.whichWatchForMyWatch();
			if (device.hardwareVersion() == 34) {
				// Sends 1 when the provider is off and 0 when it is on, the same mapping
				// statusCheckAndShowMessage uses.
				device.begin_enable_gps(1);
			}
		} else {
			AppPreferences.setGPSEnabled(true);
			togglebutton_gps.setChecked(true);
			Bundle args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			device = WatchHelper.whichWatchForMyWatch();
			if (device.hardwareVersion() == 34) {
				device.begin_enable_gps(0);
			}
		}
	}

	/**
	 * Handles the user switching the GPS toggle. When the system GPS provider is off, the choice
	 * is not saved; an alert offers the location settings and the toggle is forced off.
	 */
	public void statusCheckAndShowMessage(boolean isChecked) {
		final LocationManager manager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );

		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		} else {
			// With the provider on, the chosen state is saved, and a watch reporting hardware
			// version 34 receives 0 for on and 1 for off.
			AppPreferences.setGPSEnabled(isChecked);
			Bundle args = getArguments();
			if (device == null) {
				if (args != null) {
					String serial = args.getString("serial");
					device = (Band) Database.database().deviceForSerial(serial);
				}
			}
			device = WatchHelper.whichWatchForMyWatch();
			if (device != null) {
				if (device.hardwareVersion() == 34) {
					if(isChecked){
						device.begin_enable_gps(0);
					}else {
						device.begin_enable_gps(1);
					}
				}
			}
		}
	}

	/**
	 * Unchecks the GPS toggle and asks whether to open the system location settings. After that
	 * screen is left, onResume calls statusCheck again for watches reporting hardware version 34.
	 */
	private void buildAlertMessageNoGps() {
		togglebutton_gps.setChecked(false);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(getResources().getString(R.string.enable_gps_permission))
				.setCancelable( true )
				.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
					public void onClick(@SuppressWarnings( "unused" ) final DialogInterface dialog, @SuppressWarnings( "unused" ) final int id) {
						startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						dialog.cancel();
					}
				} )
				.setNegativeButton( "No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, @SuppressWarnings( "unused" ) final int id) {
						dialog.cancel();
					}
				} );
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns true when any of the twenty notification keys is true, the alert is enabled, or any
	 * of alarm slots 0 to 7 is in use. Missing keys count as false.
	 */
	private boolean returnBatteryOptimizationStatus(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean Messages = sharedPreferences.getBoolean("Messages", false);
		Boolean Calls = sharedPreferences.getBoolean("Calls", false);
		Boolean WhatsApp = sharedPreferences.getBoolean("WhatsApp", false);
		Boolean Gmail = sharedPreferences.getBoolean("Gmail", false);
		Boolean Instagram = sharedPreferences.getBoolean("Instagram", false);
		Boolean Facebook = sharedPreferences.getBoolean("Facebook", false);
		Boolean FacebookMessenger = sharedPreferences.getBoolean("Facebook Messenger", false);
		Boolean Twitter = sharedPreferences.getBoolean("Twitter", false);
		Boolean LinkedIn = sharedPreferences.getBoolean("LinkedIn", false);
		Boolean SpotifyMusic = sharedPreferences.getBoolean("Spotify Music", false);
		Boolean Inbox = sharedPreferences.getBoolean("Inbox", false);
		Boolean Pinterest = sharedPreferences.getBoolean("Pinterest", false);
		Boolean Snapchat = sharedPreferences.getBoolean("Snapchat", false);
		Boolean Uber = sharedPreferences.getBoolean("Uber", false);
		Boolean WeChat = sharedPreferences.getBoolean("WeChat", false);
		Boolean Viber = sharedPreferences.getBoolean("Viber", false);
		Boolean KakaoTalk = sharedPreferences.getBoolean("KakaoTalk", false);
		Boolean Outlook = sharedPreferences.getBoolean("Outlook", false);
		Boolean SamsungEmail = sharedPreferences.getBoolean("Samsung Email", false);
		Boolean Yahoo = sharedPreferences.getBoolean("Yahoo", false);

		boolean contactNotification = true;

		if (!Messages && !Calls && !WhatsApp && !Gmail && !Instagram && !Facebook && !FacebookMessenger
				&& !Twitter && !LinkedIn && !SpotifyMusic && !Inbox && !Instagram
				&& !Pinterest && !Snapchat && !Uber && !WeChat && !Viber && !KakaoTalk
				&& !Outlook && !SamsungEmail && !Yahoo) {
			contactNotification = false;
		}

		boolean isAlerEnabled = Database.database().userConfig().alert().enabled();
		boolean enabledflag = false;
		AlarmSet cloneAlarms = Database.database().userConfig().alarms();
		// The flag becomes true as soon as any of the eight slots is in use, and the remaining
		// slots do not change it.
		for( int i = 0; i < 8;i++ )
		{
			if( !cloneAlarms.getAlarm(i).inUse() )
				continue;
			enabledflag = true;
		}
		boolean isAlarmEnabled = enabledflag;

		if(!contactNotification && !isAlerEnabled && !isAlarmEnabled)
			return false;
		else
			return true;
	}

	/**
	 * Used by the battery toggle. It turns the notification keys, the alert and the alarms off and
	 * stores the result. Each key is written with its own synchronous commit, and a delayed upload
	 * is queued at the end.
	 */
	private void setOptimizeStatus(Context context){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		//Disable Contact notification
		sharedPreferences.edit().putBoolean("Messages", false).commit();
		sharedPreferences.edit().putBoolean("Calls", false).commit();
		sharedPreferences.edit().putBoolean("WhatsApp", false).commit();
		sharedPreferences.edit().putBoolean("Gmail", false).commit();
		sharedPreferences.edit().putBoolean("Instagram", false).commit();
		sharedPreferences.edit().putBoolean("Facebook", false).commit();
		sharedPreferences.edit().putBoolean("Facebook Messenger", false).commit();
		sharedPreferences.edit().putBoolean("Twitter", false).commit();
		sharedPreferences.edit().putBoolean("LinkedIn", false).commit();
		sharedPreferences.edit().putBoolean("Spotify Music", false).commit();
		sharedPreferences.edit().putBoolean("Inbox", false).commit();
		sharedPreferences.edit().putBoolean("Pinterest", false).commit();
		sharedPreferences.edit().putBoolean("Snapchat", false).commit();
		sharedPreferences.edit().putBoolean("Uber", false).commit();
		sharedPreferences.edit().putBoolean("WeChat", false).commit();
		sharedPreferences.edit().putBoolean("Viber", false).commit();
		sharedPreferences.edit().putBoolean("KakaoTalk", false).commit();
		sharedPreferences.edit().putBoolean("Outlook", false).commit();
		sharedPreferences.edit().putBoolean("Samsung Email", false).commit();
		sharedPreferences.edit().putBoolean("Yahoo", false).commit();



		// Disabled on this object only. It is stored when settings.setAlert and setUserConfig run
		// below.
		Alert alert = Database.database().userConfig().alert();
		alert.setEnabled(false);
		Log.d("battery", "Alert status: " + alert.enabled());

		//Disable alarms
		AlarmSet cloneAlarms = Database.database().userConfig().alarms();
		// Clears only the enabled flag of slots 0 to 7. returnBatteryOptimizationStatus reads
		// inUse instead.
		for( int i = 0; i < 8;i++ ) {
			cloneAlarms.getAlarm(i).setEnabled(false);
		}
		for( int i = 0; i < 8;i++ ) {
			Log.d("battery", "Alarm "+i+" enabled "+ cloneAlarms.getAlarm(i).enabled()+" use: "+cloneAlarms.getAlarm(i).inUse());
		}

		Database db = Database.database();
		UserSettings settings = db.userConfig();

		// Both changed objects are put back into the settings and saved together, and the delayed
		// upload lets the server copy follow.
		settings.setAlert(alert);
		settings.setAlarms(cloneAlarms);
		db.setUserConfig(settings);

		ServerSyncManager.getInstance().triggerUploadDelayed();
	}

	/**
	 * Formats a millisecond timestamp as yyyy-MM-dd HH:mm:ss in UTC, not the device time zone. A
	 * new formatter is built on every call.
	 */
	private static String getDate(long milliSeconds) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(milliSeconds);
	}
}
