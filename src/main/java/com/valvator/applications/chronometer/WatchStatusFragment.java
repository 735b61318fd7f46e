/*
 * Shows one status icon for Bluetooth and the highest-priority connected band, with a sync
 * percentage label, and opens the pairing or watch detail screen when the icon is tapped. Between
 * onResume and onPause it listens to band events and server-sync notifications and posts refreshes
 * of the icon to the UI thread. After a successful band sync it may start a cloud backup chain, at
 * most once per day. onCreateView must run before onResume, because the views and tasks it creates
 * are used there, and onResume sets the context that bluetoothEnabled needs.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.SortOrder;
import com.valvator.applications.chronometer.newMenu.NewPairingScreen;
import com.valvator.applications.chronometer.newMenu.WatchDetailFragment;

public class WatchStatusFragment extends Fragment implements View.OnClickListener, BandEventListener {

    private static final String TAG = "n";

    /**
     * Request code for the system dialog that asks the user to turn on Bluetooth; onActivityResult
     * only logs the result.
     */
    private static final int REQUEST_ENABLE_BT = 12345;
    /**
     * Minimum gap of one day between cloud backups triggered by a finished sync.
     */
    private static final long thresholdOfBackupSynchronization = DateUtils.DAY_IN_MILLIS;
    /**
     * Back stack name for screens pushed from the status icon.
     */
    private static final String BACK_STACK_TAG_PUSHED_BY_WATCH_ICON = "PUSHED_BY_WATCH_ICON";
    /**
     * Last non-null activity, kept so that callbacks arriving while the fragment is detached still
     * have an activity to post to.
     */
    private FragmentActivity latchedActivity;

    private ViewGroup statusIconContainer;
    private TextView syncPercentage;
    /**
     * Band whose SYNC_PROGRESS events drive the percentage label; set by updateStatusIcon to the
     * first connected band found.
     */
    private Band trackedProgressDevice;
    /**
     * Created in onCreateView so bandEvent can check their status before starting a backup.
     */
    private Main.FetchAccessTokenTask fetchAccessTokenTask;
    private Main.GetUserDataTask getUserDataTask;
    private Main.SaveUserProfileTask saveUserProfileTask;
    private Main.CloudBackupTask cloudBackupTask;
    /**
     * Set in onResume; bluetoothEnabled uses it to reach BluetoothManager.
     */
    private Context context;

    /**
     * Server data changes only trigger an icon refresh on the UI thread.
     */
    private ServerSyncManager.ServerSyncListener syncListener = new ServerSyncManager.ServerSyncListener() {

        @Override
        public void onNewData() {
            Activity activity = getLatchedActivity();
            if (activity != null) {
                activity.runOnUiThread(updateStatusIconRunnable);
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_status, container, false);
        View inspiration = rootView.findViewById(R.id.inspirationLogo);
        inspiration.setOnClickListener(this);
        this.statusIconContainer = (ViewGroup) rootView.findViewById(R.id.statusIconContainer);
        this.statusIconContainer.setOnClickListener(this);
        this.syncPercentage = (TextView) rootView.findViewById(R.id.syncPercentage);
        // These instances exist only so their status can be checked; bandEvent replaces the token
        // task before running one.
        fetchAccessTokenTask = new Main.FetchAccessTokenTask();
        getUserDataTask = new Main.GetUserDataTask();
        saveUserProfileTask = new Main.SaveUserProfileTask();
        cloudBackupTask = new Main.CloudBackupTask();
        return rootView;
    }

    /**
     * Refreshes the cache when attached, otherwise returns the last activity seen, which may still
     * be null before the first attach.
     */
    public FragmentActivity getLatchedActivity() {
        FragmentActivity currentActivity = getActivity();
        if (currentActivity != null) {
            latchedActivity = currentActivity;
        }
        return latchedActivity;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        context = getLatchedActivity();
        // Registered here and removed in onPause, so updates arrive only while the fragment is
        // resumed.
        BandEventDispatcher.addBandEventListener(this);
        ServerSyncManager.getInstance().addListener(syncListener);
        // Refreshes at once so the icon does not wait for the next event.
        updateStatusIcon();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
        ServerSyncManager.getInstance().removeListener(syncListener);
    }

    /**
     * Reads devices in priority order, stops at the first connected band, then picks exactly one
     * icon. Order of precedence when Bluetooth is on: syncing, then connected with nap or sleep,
     * then connected with workout, then plain connected, then paired but none connected, then no
     * band at all. Example: Bluetooth on, one band paired, not connected, not syncing gives the
     * out-of-range icon.
     */
    public void updateStatusIcon() {
        Log.d(TAG, "updateStatusIcon");
        Device[] watches = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
        boolean mappedAtLeastOneBand = false;
        boolean found = false;
        boolean workoutOnBand = false;
        boolean powernapOnBand = false;
        boolean syncing = false;
        // Stays at Integer.MAX_VALUE unless a connected band is found, which keeps the label
        // hidden by the range check below.
        int percentage = Integer.MAX_VALUE;
        for (Device watch : watches) {
            if (watch instanceof Band) {
                mappedAtLeastOneBand = true;
                Band band = (Band) watch;
                // found and syncing are overwritten for each band, so after the loop they describe
                // the connected band or, if none is connected, the last band examined.
                found = band.connected();
                syncing = band.syncing();
                if (found) {
                    trackedProgressDevice = band;
                    percentage = band.syncPercentDone();
                    break;
                }
            } else {
                // Every device in the list is expected to be a Band; any other type stops here
                // with an AssertionError.
                throw new AssertionError();
            }
        }
        // Recording state is read from the tracked band, which keeps the value set by an earlier
        // call when no band is connected now.
        if (trackedProgressDevice != null && trackedProgressDevice.recordingInProgress() != null) {
            switch (trackedProgressDevice.recordingInProgress()) {
                case POWER_NAP:
                case SLEEP:
                    powernapOnBand = true;
                    break;
                case WORKOUT:
                    workoutOnBand = true;
                    break;
                default:
                    break;
            }
        }
        boolean bluetoothIsEnabled = bluetoothEnabled();
        // With Bluetooth off this icon wins over every band state.
        int targetIcon = R.id.statusIconBluetoothUnavailable;
        if (bluetoothIsEnabled) {
            if (syncing) {
                targetIcon = R.id.statusIconBlueSync;
            } else if (found) {
                if (powernapOnBand) {
                    targetIcon = R.id.statusIconNap;
                } else if (workoutOnBand) {
                    targetIcon = R.id.statusIconWorkout;
                } else {
                    targetIcon = R.id.statusIconBlue;
                }
            } else if (mappedAtLeastOneBand) {
                targetIcon = R.id.statusIconBlueOutRange;
            } else {
                targetIcon = R.id.statusIconBlueOutRangeNoWatch;
            }
        }
        // Only the child whose id equals the chosen icon is shown; the rest become INVISIBLE, so
        // they keep their layout space.
        int visibleChildCount = statusIconContainer.getChildCount();
        for (int i = 0; i < visibleChildCount; i++) {
            View child = statusIconContainer.getChildAt(i);
            int childId = child.getId();
            child.setVisibility(childId == targetIcon ? View.VISIBLE : View.INVISIBLE);
        }
        // Shows the label only for 1 to 99 percent while syncing, e.g. 45 shows, 0 or 100 hides.
        if (syncing && percentage > 0 && percentage < 100) {
            syncPercentage.setText(getString(R.string.formatSyncPercentage, percentage));
            syncPercentage.setVisibility(View.VISIBLE);
        } else {
            syncPercentage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Skips the refresh when the fragment is detached or an application reset is running, since
     * views may be unusable then.
     */
    private Runnable updateStatusIconRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            if (ChronometerApplication.getApplication().resetInProgress()) {
                return;
            }
            updateStatusIcon();
        }

    };

    /**
     * Treats a missing adapter the same as a disabled one.
     */
    @SuppressLint("NewApi")
    private boolean bluetoothEnabled() {
        Log.d(TAG, "bluetoothEnabled");
        BluetoothAdapter bta = null;
        // BluetoothManager only exists from API 18, so older releases fall back to the default
        // adapter.
        if (Build.VERSION.SDK_INT <= 17) {
            bta = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bta = bluetoothManager.getAdapter();
        }
        return bta != null && bta.isEnabled();
    }

    /**
     * The logo pops the back stack; the status icon either asks to enable Bluetooth or, with
     * Bluetooth on, pushes the pairing or watch detail screen.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.inspirationLogo) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.statusIconContainer) {
            if (!bluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                FragmentManager manager = getFragmentManager();
                // Clears the home button's checked state before another screen is pushed; the
                // three branches set the same background.
                if (BottomBarFragment.homeButton.isChecked()) {
                    Log.d(TAG, "homewatch is checked: true");
                    BottomBarFragment.homeButton.setChecked(false);
                    if ("newFc".equals("alpinerX")) {
                        BottomBarFragment.homeButton.setBackgroundResource(R.drawable.selector_reloje_black);
                    } else if ("newFc".equals("hybrid")) {
                        BottomBarFragment.homeButton.setBackgroundResource(R.drawable.selector_reloje_black);
                    } else {
                        BottomBarFragment.homeButton.setBackgroundResource(R.drawable.selector_reloje_black);
                    }
                } else {
                    Log.d(TAG, "homewatch is not checked: false");
                }

                // A null watch means no watch is chosen, so a pairing screen is shown.
                Device watch = WatchHelper.whichWatchForMyWatch();
                Fragment screen = null;
                int container = R.id.main_container;
                if (watch == null) {
                    // Both sides of each equals call are literals, so only the branches where
                    // "newFc" is compared with itself run.
                    if ("newFc".equals("alpinerX")) {
                        screen = new NewPairingScreen();
                    } else if ("newFc".equals("newFc")) {
                        screen = new NewPairingScreen();
                    } else {
                        // show pairing screen
                        screen = new PairingScreenFragment();
                        container = R.id.main_container;
                    }
                } else {
                    // Of these literal comparisons, only the "newFc" branch further down holds, so
                    // it is the one that chooses the screen here.
                    if ("newFc".equals("alpinerX")) {
                        Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
                        if (devices.length > 0) {
                            container = R.id.main_content;
                            for (Device mDevice : devices) {
                                if (devices[0].serialNumber().equals(mDevice.serialNumber())) {
                                    if (mDevice.hardwareVersion() == 34) {
                                        if ("newFc".equals("alpinerX")) {
                                            if (String.valueOf(getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content)).contains("ScreenMyWatchNewAplinerTwo")) {
                                                screen = null;
                                            } else {
                                                screen = new WatchDetailFragment();
                                                Bundle args = new Bundle();
                                                args.putString("serial", watch.serialNumber());
                                                screen.setArguments(args);
                                            }
                                        } else {
                                            screen = new BandDetailsFragment();
                                            Bundle args = new Bundle();
                                            args.putString("serial", watch.serialNumber());
                                            screen.setArguments(args);
                                        }
                                    } else {
                                        screen = new PairingScreenFragment();
                                        container = R.id.main_container;
                                    }
                                }
                            }
                        } else {
                            container = R.id.main_content;
                        }
                    } else if ("newFc".equals("hybrid")) {
                        Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
                        if (devices.length > 0) {
                            container = R.id.main_content;
                            for (Device mDevice : devices) {
                                if (devices[0].serialNumber().equals(mDevice.serialNumber())) {
                                    if (mDevice.hardwareVersion() == 33) {
                                        if ("newFc".equals("alpinerX")) {
                                            if (String.valueOf(getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content)).contains("ScreenMyWatchNewAplinerTwo")) {
                                                screen = null;
                                            } else {
                                                screen = new WatchDetailFragment();
                                                Bundle args = new Bundle();
                                                args.putString("serial", watch.serialNumber());
                                                screen.setArguments(args);
                                            }
                                        } else {
                                            screen = new BandDetailsFragment();
                                            Bundle args = new Bundle();
                                            args.putString("serial", watch.serialNumber());
                                            screen.setArguments(args);
                                        }
                                    } else {
                                        screen = new PairingScreenFragment();
                                        container = R.id.main_container;
                                    }
                                }
                            }
                        } else {
                            container = R.id.main_content;
                        }
                    } else if ("newFc".equals("newFc")) {
                        // Only devices with the same serial number as the highest-priority device
                        // are examined, and the last match decides screen and container.
                        Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
                        if (devices.length > 0) {
                            container = R.id.main_content;
                            for (Device mDevice : devices) {
                                if (devices[0].serialNumber().equals(mDevice.serialNumber())) {
                                    // For these hardware versions a watch detail screen goes into
                                    // main_content; any other version gets the pairing screen in
                                    // main_container.
                                    if (mDevice.hardwareVersion() == 18 || mDevice.hardwareVersion() == 30 || mDevice.hardwareVersion() == 33) {
                                        // show band details
                                        if ("newFc".equals("newFc")) {
                                            // Nothing is pushed when the fragment already in
                                            // main_content has a string form containing this name,
                                            // which avoids stacking a second detail screen.
                                            if (String.valueOf(getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content)).contains("ScreenMyWatchNewAplinerTwo")) {
                                                screen = null;
                                            } else {
                                                screen = new WatchDetailFragment();
                                                Bundle args = new Bundle();
                                                // The serial comes from the watch chosen by
                                                // WatchHelper, not from the highest-priority device
                                                // checked above.
                                                args.putString("serial", watch.serialNumber());
                                                screen.setArguments(args);
                                            }
                                        } else {
                                            screen = new BandDetailsFragment();
                                            Bundle args = new Bundle();
                                            args.putString("serial", watch.serialNumber());
                                            screen.setArguments(args);
                                        }
                                    } else {
                                        screen = new PairingScreenFragment();
                                        container = R.id.main_container;
                                    }
                                }
                            }
                        } else {
                            // With no devices the container changes but the screen stays null, so
                            // the tap does nothing.
                            container = R.id.main_content;
                        }
                    } else {
                        if ("newFc".equals("alpinerX")) {
                            if (String.valueOf(getActivity().getSupportFragmentManager().findFragmentById(R.id.main_content)).contains("ScreenMyWatchNewAplinerTwo")) {
                                container = R.id.main_content;
                            } else {
                                screen = new WatchDetailFragment();
                                container = R.id.main_content;
                                Bundle args = new Bundle();
                                args.putString("serial", watch.serialNumber());
                                screen.setArguments(args);
                            }
                        } else {
                            screen = new BandDetailsFragment();
                            container = R.id.main_content;
                            Bundle args = new Bundle();
                            args.putString("serial", watch.serialNumber());
                            screen.setArguments(args);
                        }
                    }
                }
                if (screen != null) {
                    // Returns to home first, so repeated taps do not stack screens; hidden
                    // fragments in the container are then handled within the same transaction.
                    WatchHelper.popToHome(manager);
                    FragmentTransaction trans = manager.beginTransaction();
                    trans.add(container, screen);
                    WatchHelper.hideHiddenFragments(manager, trans, container);
                    trans.addToBackStack(BACK_STACK_TAG_PUSHED_BY_WATCH_ICON);
                    // Allows the commit even after the activity's state has been saved, at the
                    // cost of losing this change if the state is restored.
                    trans.commitAllowingStateLoss();
                }
            }
        }
    }


    /**
     * The Bluetooth enable result is only logged; the icon is refreshed by the next onResume or
     * band event.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
    }

    /**
     * Starts a backup after a successful sync when it is due, then posts view updates to the UI
     * thread through runOnUiThread.
     */
    @Override
    public void bandEvent(final BandEvent event) {
        Log.d(TAG, "bandEvent, event type: " + event.event);

        final Activity activity = getLatchedActivity();
        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Last cloud sync time in milliseconds; 0 means none has been recorded, which makes a
        // backup due at once.
        long lastCloudSync = preferences.getLong("lastcloudsync", 0);
        if (event.event == BandNotification.SYNC_END_OK) {
            // Backups run only for NORMAL accounts, and only when the last one is more than a day
            // old. Example: last sync 25 hours ago passes, 23 hours ago does not.
            if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL &&
                    (lastCloudSync == 0 || (System.currentTimeMillis() - lastCloudSync) > thresholdOfBackupSynchronization)) {
                // No new chain starts while any of the four tasks is running, so two backups never
                // overlap from this path.
                if (fetchAccessTokenTask.getStatus() != AsyncTask.Status.RUNNING &&
                        getUserDataTask.getStatus() != AsyncTask.Status.RUNNING &&
                        saveUserProfileTask.getStatus() != AsyncTask.Status.RUNNING &&
                        cloudBackupTask.getStatus() != AsyncTask.Status.RUNNING) {
                    // A finished task cannot run again, so each backup starts a new one.
                    fetchAccessTokenTask = new Main.FetchAccessTokenTask();
                    fetchAccessTokenTask.execute("");
                }
            }
        }
        // State-changing events redraw the whole icon; progress events only touch the label.
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
            case SYNC_START:
            case CONNECTED:
            case DISCONNECTED:
            case BAND_DELETE_COMPLETE:
                if (activity != null) {
                    activity.runOnUiThread(updateStatusIconRunnable);
                }
                break;
            case SYNC_PROGRESS:
                // Compared by reference, so only events from the band tracked by updateStatusIcon
                // change the label.
                if (event.device == trackedProgressDevice) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (ChronometerApplication.getApplication().resetInProgress()) {
                                    return;
                                }
                                // The event's first parameter carries the percent as an Integer; 0
                                // and 100 hide the label just as updateStatusIcon does.
                                int percent = (Integer) event.param1;
                                if (percent > 0 && percent < 100) {
                                    syncPercentage.setText(getString(R.string.formatSyncPercentage, percent));
                                    syncPercentage.setVisibility(View.VISIBLE);
                                } else {
                                    syncPercentage.setVisibility(View.INVISIBLE);
                                }
                            }

                        });
                    }
                }
                break;
            default:
                break;
        }
    }

}
