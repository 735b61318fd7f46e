/*
 * Builds the extras menu as a list of icon-and-label rows and opens the screen that matches the
 * tapped row. onCreateView assembles the rows once. Some rows depend on the hardware version of
 * the first device in the priority-sorted device list. Icons are resolved from theme attributes in
 * one pass and handed to MenuAdapter, which draws alternating row colors and a firmware badge on
 * the settings row. onItemClick maps each row's string id to a direct showScreen call, a dialog,
 * or a fragment added over the screen layer with a back-stack entry.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvator.applications.chronometer.fragments.MyWatchFragment;

import java.util.ArrayList;
import java.util.List;

public class ScreenListFragment extends BaseScreen
		implements OnClickListener, OnItemClickListener, com.telnonex.band.BandEventListener {

	private static final String logTag = "ScreenExtras";
    /**
     * Background resources for even and odd rows, read from the theme in onCreateView; each stays
     * 0 when the theme lacks the attribute, which leaves those rows without a background.
     */
    int colorResourceIdEven;
    int colorResourceIdOdd;
    private View root;
	private ListView list;
	private MenuAdapter adapter;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.screen_list, container, false);

	    // Values come back in the order of the requested attribute ids, so index 0 is the even
	    // color and index 1 the odd one.
	    TypedArray a = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.colorResourceIdEven, R.attr.colorResourceIdOdd});
        colorResourceIdEven = a.getResourceId(0, 0);
        colorResourceIdOdd = a.getResourceId(1, 0);
        // The TypedArray must be recycled after the two reads and must not be touched afterwards.
        a.recycle();

		list = (ListView) root.findViewById(R.id.list);
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();

		// Rows appear in the order of these adds, so Settings is always the first row.
		menuItems.add(new MenuItem(R.string.f_settings_title, R.attr.applicationSettings));

		// Get devices sorted by priority
		com.telnonex.band.Device[] allDevices = com.telnonex.band.Database.database()
				.deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);

		for (com.telnonex.band.Device dev : allDevices) {
			// The list is sorted by priority, so its first entry is the priority device and each
			// device is compared to it by serial number. With no devices the loop body never runs
			// and allDevices[0] is never read. With devices A (hw 30) and B (hw 30), only A adds a
			// My watch row.
			boolean is_priority = allDevices[0].serialNumber().equals(dev.serialNumber());

			Log.e("do", "test_device: " + dev.serialNumber() + " priority: "
					+ is_priority + " HW: " + dev.hardwareVersion());

			if (dev.hardwareVersion() == 30 && is_priority) {
				menuItems.add(new MenuItem(R.string.f_my_watch, R.attr.myWatchIcon));
			}

		}

		menuItems.add(new MenuItem(R.string.f_help_title, R.attr.helpIcon));
		menuItems.add(new MenuItem(R.string.gym_open_gym_wizard, 2130969377));
		menuItems.add(new MenuItem(R.string.alarms_title, 2130969390));
		menuItems.add(new MenuItem(R.string.rising_phoenix_title, 2130969363));

		for (com.telnonex.band.Device dev : allDevices) {
			boolean is_priority = allDevices[0].serialNumber().equals(dev.serialNumber());

			Log.e("do", "test_device: " + dev.serialNumber() + " priority: "
					+ is_priority + " HW: " + dev.hardwareVersion());

			// && binds tighter than ||, so World time is added when the priority device has
			// hardware version 30, 18 or 33; with three devices where only the first is version
			// 18, exactly one row is added.
			if (dev.hardwareVersion() == 30 && is_priority
					|| dev.hardwareVersion() == 18 && is_priority
					|| dev.hardwareVersion() == 33 && is_priority) {
					menuItems.add(new MenuItem(R.string.world_time_title, R.attr.alarmsMenuIcon));
			}

		}

		menuItems.add(new MenuItem(R.string.coach_title_sleep_mode, R.attr.sleepModeMenuIcon));
		menuItems.add(new MenuItem(R.string.nap_mode_title, R.attr.napModeMenuIcon));
		menuItems.add(new MenuItem(R.string.workout_title, R.attr.workoutMenuIcon));
			menuItems.add(new MenuItem(R.string.debug_data_logs, R.attr.dataLogsMenuIcon));

		// Get icon drawables for nav items
		int[] icons = new int[menuItems.size()];
		// Collects every row's attribute id in row order so all icons can be resolved in a single
		// styled-attributes call.
		for (int i = 0; i < icons.length; i++) {
			icons[i] = menuItems.get(i).iconId;
		}

		TypedArray typedArray = getLatchedActivity().obtainStyledAttributes(icons);
		for (int i = 0; i < typedArray.length(); i++) {
			// Entry i of typedArray belongs to menuItems[i] because the ids were passed in row
			// order; storing the drawable on the item spares getView from resolving it again.
			menuItems.get(i).drawable = typedArray.getDrawable(i);
		}
		typedArray.recycle();

		adapter = new MenuAdapter(getLatchedActivity(), menuItems);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return root;
	}
	@Override
	public void onResume() {
		super.onResume();

		// Added here and removed in onPause, so band events reach this screen only while it is
		// resumed.
		BandEventDispatcher.addBandEventListener(this);

		setTitle(getString(R.string.f_extras_title));

		updateAll();

		// Show heads-up each time you enter this screen
		if (AppPreferences.shouldShowCWT()) {
			((Main)getLatchedActivity()).showNeedsSyncToast();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BandEventDispatcher.removeBandEventListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Leaving this screen clears the extras button in the bottom bar; nothing happens when the
		// bottom nav slot holds no BottomBarFragment.
		forceExtrasButtonToUnchecked();
	}

	private void forceExtrasButtonToUnchecked() {
		Fragment overviewScreen = getFragmentManager().findFragmentById(R.id.fragment_bottom_nav);
		if ((overviewScreen) instanceof BottomBarFragment) {
			((BottomBarFragment)overviewScreen).forceExtrasButtonToUnchecked();
		}
	}


	/**
	 * Lets updateAll be passed anywhere a Runnable is expected.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			updateAll();
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			default:
				break;

		}
	}

	private void updateAll() {

	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		// Rows are identified by their label string id, so these branches must use the same
		// R.string constants as onCreateView; a row without a branch ends in the final log call.
		int name = adapter.getItem(position).stringId;

		Fragment fragment = null;

		// Branches that open a screen themselves leave fragment null so the shared transaction at
		// the end is skipped; the others only pick a fragment.
		if (name == R.string.f_settings_title) {
			fragment = null;
			showScreen(new SettingsFragment());
		} else if (name == R.string.alarms_title) {
			fragment = new AlarmListFragment();
		} else if (name == R.string.gym_open_gym_wizard) {
			fragment = new GymAccountWizardFragment();
		} else if (name == R.string.nap_mode_title) {
			fragment = new NapDurationFragment();
		} else if (name == R.string.debug_data_logs) {
			fragment = null;

			final String steps	  = getResources().getString(R.string.hourly_step_title);
			final String sleep	  = getResources().getString(R.string.daily_sleep_title);
			final String workouts   = getResources().getString(R.string.workouts_title);
			final String help	   = getResources().getString(R.string.help_title);

			// The order of these labels fixes the which values below: 0 steps, 1 sleep, 2
			// workouts, 3 help.
			String strings[] = {steps, sleep, workouts, help};

			newDialogBuilder().setTitle(R.string.data_logs_title).setItems(strings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							showScreen(new StepsFragment().enableShareButton());// Activity Data
							break;
						case 1:
							showScreen(new SleepDayFragment().enableShareButton());// Sleep Data
							break;
						case 2://workout data
							int count = com.telnonex.band.Database.database().workoutRecordingCount();

							// With no stored recordings a message dialog is shown and no screen
							// opens.
							if (count <= 0) {
								newDialogBuilder().setTitle(R.string.no_workout_data_title)
										.setMessage(R.string.no_workout_data_message)
										.setNegativeButton(R.string.ok, null).show();
							} else {
								// At most 50 recordings are loaded, starting at location 0; with
								// 73 stored the range is location 0, length 50.
								if (count > 50) {
									count = 50;
								}

								com.telnonex.band.DataFormat.TextRange range = new com.telnonex.band.DataFormat.TextRange();
								range.length = count;
								range.location = 0;

								com.telnonex.band.ActivitySummary[] summaries = com.telnonex.band.Database.database().workoutRecordingsForRange(range);

								// The fetched order is reversed before the ids are copied, so
								// index 0 passed to the workout screen is the last entry of the
								// database range.
								ChronometerUtils.reverse(summaries);

								// Only the database ids go into the Bundle, under "dbids", with
								// "index" choosing the one to show first.
								long[] dbids = new long[summaries.length];
								for (int i = 0; i < summaries.length; i++) {
									dbids[i] = summaries[i].dbid();
								}

								Bundle arguments = new Bundle();
								arguments.putLongArray("dbids", dbids);
								arguments.putInt("index", 0);
								showScreen(new WorkoutFragment2().enableShareButton(), arguments);
							}
							break;
						case 3:// Help Data
							showScreen(new HelpFragment());
							break;
					}
				}
			}).setNegativeButton(R.string.cancel, null).show();
		} else if (name == R.string.application_dev_tools) {
			fragment = null;
			showScreen(new DevToolsScreen());
        } else if (name == R.string.advanced_menu_close) {
			WatchHelper.popToHome(getFragmentManager());
			fragment = null;
		} else if (name == R.string.f_my_watch) {
			com.telnonex.band.Device[] allDevices = com.telnonex.band.Database.database()
					.deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);

            List<String> devTypes = new ArrayList<String>();
			// Every device is scanned and a later match replaces an earlier fragment; because the
			// hardware check also needs is_priority, the fragment carries the serial of a device
			// matching the first entry, under the key "serial".
			for (com.telnonex.band.Device dev : allDevices) {
				boolean is_priority = allDevices[0].serialNumber().equals(dev.serialNumber());

				Log.e("do", "test_device: " + dev.serialNumber() + " priority: "
						+ is_priority + " HW: " + dev.hardwareVersion());

				// Compares two fixed layout names, so this never matches in this build
				if ("newFc".equals("alpinerX")) {
                    fragment = new MyWatchFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("serial", dev.serialNumber());
                    fragment.setArguments(bundle);
                }

				if (dev.hardwareVersion() == 30 && is_priority) {
					fragment = new BandDetailsFragment();

					Bundle bundle = new Bundle();
					bundle.putString("serial", dev.serialNumber());
					fragment.setArguments(bundle);
				}
			}
        } else if (name == R.string.f_help_title) {
            fragment = null;
		} else if (name == R.string.rising_phoenix_title) {
			fragment = new IdleAlertFragment();
		} else if (name == R.string.world_time_title) {
			fragment = new WorldTimeFragment();
		} else if (name == R.string.workout_title) {
			fragment = new WorkoutScreen();
		} else if (name == R.string.coach_title_sleep_mode) {
			fragment = new SleepModeFragment();
		} else if (name == 0) {
            //no-op
        } else {
			// Rows with id 0 fall through silently above; any other unknown id only produces this
			// log and opens nothing.
			Log.e(ScreenListFragment.logTag,
				  "onItemClick got unexpected id " + name + ", do you need to update the switch statement?");
		}

		// Replace the screen
		if (fragment != null) {
			// The fragment is added rather than replaced, so this screen stays in the screen
			// layer; the helper adjusts the fragments already there within the same transaction,
			// and the back-stack entry lets Back undo it.
			final FragmentManager fragmentManager = getLatchedActivity().getSupportFragmentManager();
			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(R.id.screenLayer, fragment);
			WatchHelper.hideHiddenFragments(fragmentManager, transaction, R.id.screenLayer);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * The two ids are set by the constructor; drawable stays null until onCreateView fills it
	 * after all rows exist.
	 */
	public class MenuItem {
		public MenuItem(int stringId, int iconId) {
			this.stringId = stringId;
			this.iconId = iconId;
		}

		public int stringId;
		public int iconId;
		public Drawable drawable;
	}

	/**
	 * Passes 0 as the layout resource because getView inflates its own row layout.
	 */
	public class MenuAdapter extends ArrayAdapter<MenuItem> {
        public MenuAdapter(Context context, ArrayList<MenuItem> menuItems) {
            super(context, 0, menuItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLatchedActivity().getLayoutInflater();

			MenuItem menuItem = getItem(position);

            // Recycled rows are reused as they are, so background, text, icon and badge are all
            // set on every call and a row never keeps values from its previous position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_screen, parent, false);
            }

            // Position parity picks the color: rows 0, 2, 4 get the even color and rows 1, 3 the
            // odd one.
            if ((position & 1) == 0) {
                convertView.setBackgroundResource(colorResourceIdEven);
            } else {
                convertView.setBackgroundResource(colorResourceIdOdd);
            }

            // text
            TextView text = (TextView)convertView.findViewById(R.id.item_text);
            text.setText(menuItem.stringId);

            // icon
            ImageView icon = (ImageView)convertView.findViewById(R.id.image);
            icon.setImageDrawable(menuItem.drawable);

            // update badge
            View updateBadge = convertView.findViewById(R.id.band_update_badge);

            // Only the Settings row can show the badge, when the watch chosen by WatchHelper needs
            // a firmware update; other rows hide it explicitly because a recycled view may have
            // shown it.
            if (menuItem.stringId == R.string.f_settings_title) {
                boolean needsUpdate = FirmwareUpdate.doesDeviceNeedUpdate(WatchHelper.whichWatchForMyWatch());
                updateBadge.setVisibility(needsUpdate ? View.VISIBLE : View.GONE);
            } else {
                updateBadge.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

	//======================================
	//
	//	BandListener
	//
	//======================================
	@Override
	public void bandEvent(com.telnonex.band.BandEvent e) {
	}

}
