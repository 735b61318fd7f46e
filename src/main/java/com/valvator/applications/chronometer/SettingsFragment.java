/*
 * Builds the settings menu as a list of rows, where each row pairs a label string resource with a
 * theme icon attribute. A watch row is added only for the highest-priority device, and a fixed set
 * of rows follows it. Tapping a row selects a screen by the row's string id and adds that screen
 * as a fragment on the back stack. While the fragment is resumed, it listens for band events so it
 * can refresh the rows on connect or disconnect, or finish a delete-then-pair flow when a deletion
 * completes.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.SortOrder;
import com.valvator.applications.chronometer.fragments.MyWatchFragment;

import java.util.ArrayList;

public class SettingsFragment extends BaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener, BandEventListener {

	private static final String TAG = "ScreenSettings";
	private SettingsAdapter adapter;

	/**
	 * Set by deleteAndAddDevice and read when BAND_DELETE_COMPLETE arrives, so the notification
	 * screen opens only after a deletion this fragment started.
	 */
	private boolean	deletingForAdd;
	/**
	 * Shown while a device deletion runs, then dismissed and nulled on the delete-complete event
	 * so a later event cannot dismiss it twice.
	 */
	private AlertDialog deleteProgressDialog;
	private ListView list;
	/**
	 * Theme resource ids for the alternating row backgrounds. They are resolved once here and read
	 * by SettingsAdapter.getView.
	 */
	private int colorResourceIdEven;
	private int colorResourceIdOdd;
	private View root;

	@Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Clears the CWT preference on each creation, before onResume checks shouldShowCWT.
        AppPreferences.clearCWT();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_settings, container, false);

        // Attribute order sets the index: 0 is the even background and 1 is the odd one. A theme
        // without the attribute gives 0.
        TypedArray ta = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.RowBackgroundEven, R.attr.RowBackgroundOdd});
        colorResourceIdEven = ta.getResourceId(0, 0);
        colorResourceIdOdd = ta.getResourceId(1, 0);
        ta.recycle();

		list = ((ListView)root.findViewById(R.id.sory));

		ArrayList<SettingsItem> settingsItems = new ArrayList<SettingsItem>();

		Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
		for (Device d : devices) {
			// Only a device whose serial matches devices[0] can add a watch row. For example, if
			// devices[0] has hardware version 31, the Q row is added; 18, 30 or 33 gives the R
			// row. With no devices the loop never runs and no watch row appears.
			boolean isFirst = devices[0].serialNumber().equals(d.serialNumber());
			Log.e("do", "test_device: " + d.serialNumber() + " priority: " + isFirst + " HW: " + d.hardwareVersion());
			if (d.hardwareVersion() == 31 && isFirst)
				settingsItems.add(new SettingsItem(R.string.settings_mywatch_Q, R.attr.MyWatchIconQ));

			if ((d.hardwareVersion() == 18 && isFirst) ||
                    d.hardwareVersion() == 30 && isFirst ||
                    d.hardwareVersion() == 33 && isFirst)
				settingsItems.add(new SettingsItem(R.string.settings_mywatch_R, R.attr.MyWatchIconR));
		}

		// Rows are appended in display order, and that order decides which rows get the even or
		// odd background.
		settingsItems.add(new SettingsItem(R.string.settings_calendar, R.attr.CalendarIcon));

		settingsItems.add(new SettingsItem(R.string.settings_goals, R.attr.CalendarIcon));
        settingsItems.add(new SettingsItem(R.string.settings_sleep,R.attr.ClockIcon));

        settingsItems.add(new SettingsItem( R.string.settings_profile, R.attr.ProfileIcon ) );

        settingsItems.add( new SettingsItem( R.string.settings_general, R.attr.SleepIcon ) );

        settingsItems.add(new SettingsItem(R.string.settings_syncServer, R.attr.SyncIcon));
        settingsItems.add(new SettingsItem(R.string.settings_alerts, R.attr.PairIcon));
        settingsItems.add(new SettingsItem(R.string.settings_notifications, R.attr.MyWatchIconQ));
        settingsItems.add(new SettingsItem( R.string.settings_about, R.attr.AboutIcon));

		// resolve each row's icon attribute to a drawable of the current theme
		int[] attributeIds = new int[settingsItems.size()];
		// attributeIds[ii] lines up with settingsItems[ii], so drawable index ii in ta2 maps back
		// to the same row.
		for (int ii = 0; ii < attributeIds.length; ii++) {
			attributeIds[ii] = settingsItems.get(ii).iconId;
		}
		TypedArray ta2 = getLatchedActivity().obtainStyledAttributes(attributeIds);
		for (int ii = 0; ii < ta2.length(); ii++) {
			settingsItems.get(ii).drawable = ta2.getDrawable(ii);
		}
		ta2.recycle();

		adapter = new SettingsAdapter(getLatchedActivity(), settingsItems);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return root;
	}

	/**
	 * Returns true when the preference forces the picker, or, once the application is initialised,
	 * when any device has brand or model id -1. With no devices it falls through to false.
	 */
	private boolean	shouldShowThemePicker() {
	    if (AppPreferences.alwaysShowThemePicker())
            return true;

		if (ChronometerApplication.getApplication().initted()) {
			Device arrayDevices[] = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
			for (Device device : arrayDevices) {
				if (device.brandId() == -1 || device.modelId() == -1) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so band events only reach this fragment while it
		// is resumed.
		BandEventDispatcher.addBandEventListener(this);

		setTitle(getString(R.string.app_settings));

		// Redraws the rows in case a connection changed while the fragment was paused.
		updateAll();

		if (AppPreferences.shouldShowCWT())
            ((Main) getLatchedActivity()).showNeedsSyncToast();
	}

	@Override
	public void onPause() {
		super.onPause();
		BandEventDispatcher.removeBandEventListener(this);
	}


	private void updateAll() {
		// Makes the list call getView again, which recomputes the firmware indicator on the R row.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are dispatched by label id rather than position, so reordering rows in onCreateView
		// does not change which screen a row opens.
		int stringId = adapter.getItem(position).stringId;

		Fragment fragmentFwd = null;
		// By default screens open in the content holder; the notification and pairing screens
		// switch to the detail holder.
		int fragmentPlaceholderId = R.id.slidingpane_content_holder;
		if (stringId == R.string.settings_mywatch_R || stringId == R.string.settings_mywatch_Q) {
			Device device = WatchHelper.whichWatchForMyWatch();
			// With no watch chosen for the watch row, the notification screen opens in the detail
			// holder instead.
			if (device == null) {
				fragmentFwd = new ScreenNotificationANCS();
				fragmentPlaceholderId = R.id.slidingpane_detail_holder;
			}
			else {
				if ("newFc".equals("alpinerX")) {
					fragmentFwd = new MyWatchFragment();
					Bundle data = new Bundle();
					data.putString("serial", device.serialNumber());
					fragmentFwd.setArguments(data);
				}
				else {
					fragmentFwd = new BandDetailsFragment();
					Bundle data = new Bundle();
					data.putString("serial", device.serialNumber());
					fragmentFwd.setArguments(data);
				}

			}
		}
        else if( stringId == R.string.settings_clock )
        {
            fragmentFwd = new ClockButtonSettingsFragment();
        }
		else if (stringId == R.string.settings_goals) {
			fragmentFwd = new GoalSettingFragment();
		}
		else if (stringId == R.string.settings_calendar) {
			fragmentFwd = new WorkoutCalendarFragment();
		}
        else if( stringId == R.string.settings_profile )
        {
            fragmentFwd = new ProfileScreen();
        }

        else if (stringId == R.string.settings_syncServer) {
			fragmentFwd = new StartFragment();
		}
		else if (stringId == R.string.settings_alerts || stringId == R.string.settings_notifications) {
			fragmentFwd = new ScreenNotificationANCS();
			fragmentPlaceholderId = R.id.slidingpane_detail_holder;
		}
		else if (stringId == R.string.settings_pairing) {
			fragmentFwd = new PairingScreenFragment2();
			fragmentPlaceholderId = R.id.slidingpane_detail_holder;
		}
		else if (stringId == R.string.settings_help) {
			// Help opens through showScreen with the FAQ urls and returns early, skipping the
			// fragment transaction below.
			String[] urls = AppConfig.getUrlsFAQ(getLatchedActivity());
			Bundle data = new Bundle();
			data.putStringArray("urls", urls);
			showScreen(new WebViewScreen(), data);
			return;
		}
		else if (stringId == R.string.settings_prefs) {
			fragmentFwd = new PreferencesFragment();
		}
		else if (stringId == R.string.settings_theme) {
			fragmentFwd = new ThemePickerFragment();
			Bundle data = new Bundle();
			data.putBoolean("USE_DEBUG_LAYOUT", false);
			fragmentFwd.setArguments(data);
		}
		else if (stringId == R.string.settings_fc_theme) {
			throw new AssertionError();
		}
		else if (stringId == R.string.settings_alarms) {
			fragmentFwd = new AlarmListFragment();
		}
		else if (stringId == R.string.settings_idle_alert) {
			fragmentFwd = new IdleAlertFragment();
		}
		else if (stringId == R.string.settings_sleep) {
		    fragmentFwd = new SleepSiteFragment();
        }

		else if (stringId == R.string.settings_about) {
			fragmentFwd = new AboutScreen();
		}
		else if( stringId == R.string.settings_general )
		{
			fragmentFwd = new GeneralSettingsScreen();
		}
		else if (stringId != 0) {
			// An unknown nonzero id only logs, which leaves fragmentFwd null, so the method
			// returns at the next check.
			Log.e(TAG, "onItemClick got unexpected id " + stringId + ", do you need to update the switch statement?");
		}

		if (fragmentFwd == null) {
			return;
		}

		FragmentManager mgr = getLatchedActivity().getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		// The new fragment is added rather than replaced, hideHiddenFragments runs on the same
		// transaction and holder, and addToBackStack lets Back undo the whole change.
		ft.add(fragmentPlaceholderId, fragmentFwd);
		WatchHelper.hideHiddenFragments(mgr, ft, fragmentPlaceholderId);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Requires at least one device and deletes the highest-priority one. The deletion finishes
	 * asynchronously and is reported as BAND_DELETE_COMPLETE in bandEvent.
	 */
	private void deleteAndAddDevice() {
		Database db = Database.database();

		Device arrayDevices[] = db.deviceListSortedBy(SortOrder.PRIORITY, true);
		if (arrayDevices.length == 0) {
			throw new AssertionError();
		}

		deleteProgressDialog = ProgressDialog.show(getLatchedActivity(), getString(R.string.settings_pair_progress_delete_title), getString(R.string.settings_pair_progress_delete_description));
		// The flag is set before deleteDevice, so a completion event that arrives quickly still
		// sees it.
		deletingForAdd = true;
		db.deleteDevice(arrayDevices[0]);
	}

	@Override
	public void bandEvent(BandEvent bandEvent) {
		Activity activity = getLatchedActivity();
		switch (bandEvent.event) {
		case BAND_DELETE_COMPLETE :
			// Dialog and fragment work is posted to the UI thread through runOnUiThread, since
			// events may be delivered on another thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (deleteProgressDialog != null) {
						deleteProgressDialog.dismiss();
						deleteProgressDialog = null;
					}
					if (deletingForAdd) {
						// The flag is cleared before pushing the screen, so a repeated
						// delete-complete event does not open a second one.
						deletingForAdd = false;
						Fragment fragmentFwd = new ScreenNotificationANCS();
						FragmentManager mgr = getFragmentManager();
						FragmentTransaction ft = mgr.beginTransaction();
						ft.add(R.id.slidingpane_detail_holder, fragmentFwd);
						WatchHelper.hideHiddenFragments(mgr, ft, R.id.slidingpane_detail_holder);
						ft.addToBackStack(null);
						ft.commit();
					}
				}
			});
			break;
		case CONNECTED :
		case DISCONNECTED :
			if (activity != null) {
				activity.runOnUiThread(updateAllRunnable);
			}
			break;
		default :
			break;
		}
	}
	/**
	 * One shared runnable serves both connection events and onNewData to refresh the list on the
	 * UI thread.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			updateAll();
		}
	};

	/**
	 * Binds SettingsItem rows to pane_list_item_settings views, applying the alternating
	 * background, label, icon and firmware indicator.
	 */
	public class SettingsAdapter extends ArrayAdapter<SettingsItem> {
		public SettingsAdapter(Context context, ArrayList<SettingsItem> settingsItems) {
			super(context, 0, settingsItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLatchedActivity().getLayoutInflater();

			SettingsItem settingsItem = getItem(position);

			// Recycled views are reused and only inflated when null. Because a recycled view keeps
			// its old background and indicator state, both are set again on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pane_list_item_settings, parent, false);
            }

			// Parity of the position picks the background. For example, position 0 gets the even
			// background and position 3 the odd one.
			if ((position & 1) == 0) {
                convertView.setBackgroundResource(colorResourceIdEven);
            }
			else {
                convertView.setBackgroundResource(colorResourceIdOdd);
            }

			((TextView)convertView.findViewById(R.id.sip_text_power)).setText(settingsItem.stringId);
			((ImageView)convertView.findViewById(R.id.sip_icon)).setImageDrawable(settingsItem.drawable);

			View newFirmwareIndicator = convertView.findViewById(R.id.sip_notification_indicator_firmware);
			// Only the R watch row can show the firmware indicator, and only when FirmwareUpdate
			// reports an update for the chosen watch. Every other row hides it explicitly because
			// its view may be recycled.
			if (settingsItem.stringId == R.string.settings_mywatch_R) {
			    Band watchForMyWatch = WatchHelper.whichWatchForMyWatch();
                boolean isIndicatorVisible =  FirmwareUpdate.doesDeviceNeedUpdate(watchForMyWatch);
                newFirmwareIndicator.setVisibility(isIndicatorVisible ? View.VISIBLE : View.GONE);
			}
			else {
			    newFirmwareIndicator.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * stringId is both the row label and the key used in onItemClick. iconId is a theme attribute,
	 * and drawable is filled from it in onCreateView.
	 */
	public class SettingsItem {
		public SettingsItem(int stringId, int iconId) {
			this.stringId = stringId;
			this.iconId = iconId;
		}

		public int stringId;
		public int iconId;
		public Drawable drawable;
	}

	@Override
	protected void onNewData() {
		// Refreshes the list when new data arrives, but only if an activity is attached.
		Activity activity = getLatchedActivity();
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
	}

}
