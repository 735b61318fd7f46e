/*
 * Shows a full-screen flow that offers, runs and reports a firmware update for one band device,
 * and blocks Back while an update is required or unfinished. The static pushScreenIfNotExist adds
 * the fragment to the back stack at most once, passing the device both directly and by serial so
 * onStart can look it up again after recreation. Band events for the same serial update the shared
 * FirmwareUpdate status and then call updateAll on the UI thread. updateAll reads that status and
 * the device state and shows exactly one child in each of the title, text, graphic and button
 * containers. onResume registers the event listener and back blocker and redraws, and onPause
 * removes both and clears a successful status.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;

public class FirmwareUpdateFragment extends BaseScreen implements View.OnClickListener, BandEventListener, BackBlockable {

    private static final String screenTag = "ScreenFirmwareUpdateSrap";

    public static final String STACK_TAG = "FIRMWARE_UPDATE";
    private static final String UNPAIRED_RECOVERY = "UNPAIRED_RECOVERY";
    /**
     * Static guard against a second push arriving before the first transaction has run and the
     * fragment can be found by tag; onPause of any instance resets it.
     */
    private static boolean pushFragmentInProgress;

    public static void pushScreenIfNotExist(FragmentManager mgr, Band device) {
        pushScreenIfNotExist(mgr, device, false);
    }

    public static void pushScreenIfNotExist(FragmentManager mgr, Band device, boolean unpairedRecovery) {
        // A committed transaction runs later, so this lookup can miss a fragment that is still
        // pending; the flag below covers that gap.
        Object onboardingFragment = mgr.findFragmentByTag(STACK_TAG);
        if (onboardingFragment != null)
            return;

        if (pushFragmentInProgress)
            return;
        pushFragmentInProgress = true;

        Fragment fragment;

        fragment = new FirmwareUpdateFragment();

        Bundle args = new Bundle();
        // The serial survives in the arguments when the fragment is recreated, while the device
        // field set directly below does not; onStart uses it to restore the device.
        args.putString("serial", device.serialNumber());
        args.putBoolean(UNPAIRED_RECOVERY, unpairedRecovery);
        fragment.setArguments(args);

        ((FirmwareUpdateFragment) fragment).device = device;
        ((FirmwareUpdateFragment) fragment).unpairedRecoveryDevice = unpairedRecovery;

        FragmentTransaction transaction = mgr.beginTransaction();
        transaction.add(R.id.main_layout, fragment, STACK_TAG);
        WatchHelper.hideHiddenFragments(mgr, transaction, R.id.main_layout);
        // Adding to the back stack under STACK_TAG is what lets the popBackStack calls in
        // updateAll and onClick close this screen.
        transaction.addToBackStack(STACK_TAG);
        transaction.commit();
    }

    // -----------------------------------------------------------------------

    private View root;
    private ViewGroup titleContainer;
    private ViewGroup textContainer;
    private ViewGroup graphicsContainer;
    private ViewGroup buttonContainer;
    private ProgressBar progressBar;
    private TextView progressText;
    private Band device;
    private android.os.Handler handler;
    private boolean unpairedRecoveryDevice;
    /**
     * Latches to true the first time updateAll sees the device connected and is never reset.
     */
    private boolean everConnected;
    /**
     * Ten seconds in milliseconds: how long after the first disconnect, with no download progress
     * yet, the screen still shows the connecting state, and how long bandEvent waits before the
     * extra refresh it schedules after a disconnect.
     */
    private static final int DISCONNECTED_TIME_TOLERANCE = 10 * 1000;

    // -----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the thread that runs onCreate, so delayed refreshes posted through it run on
        // that thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.firmware_update_screen, container, false);
        titleContainer = (ViewGroup) root.findViewById(R.id.title_container);
        textContainer = (ViewGroup) root.findViewById(R.id.text_container);
        graphicsContainer = (ViewGroup) root.findViewById(R.id.graphics_container);
        buttonContainer = (ViewGroup) root.findViewById(R.id.button_container);
        buttonContainer.findViewById(R.id.button_begin_update).setOnClickListener(this);
        buttonContainer.findViewById(R.id.button_update_success).setOnClickListener(this);
        buttonContainer.findViewById(R.id.button_grr).setOnClickListener(this);
        buttonContainer.findViewById(R.id.button_retry_connection).setOnClickListener(this);
        buttonContainer.findViewById(R.id.button_retry_update).setOnClickListener(this);
        buttonContainer.findViewById(R.id.button_cancel_update).setOnClickListener(this);

        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
        progressText = (TextView) root.findViewById(R.id.progress_text);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // The device is null only when the fragment was recreated rather than built by
        // pushScreenIfNotExist, which sets both fields itself.
        if (device == null && args != null) {
            String serial = args.getString("serial");
            device = (Band) Database.database().deviceForSerial(serial);
            unpairedRecoveryDevice = args.getBoolean(UNPAIRED_RECOVERY, false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause; the updateAll call below catches any status change
        // that happened while the screen was paused.
        BandEventDispatcher.addBandEventListener(this);
        ((ActivityBase) getLatchedActivity()).addBackKeyBlocker(this);
        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once this screen leaves the foreground, a later pushScreenIfNotExist is allowed to
        // proceed.
        pushFragmentInProgress = false;
        SyncProgressState status = FirmwareUpdate.getFirmwareStatus(device);
        // Only a successful status is cleared, so the next visit does not show success again; a
        // failed or unfinished status stays so the screen can show it on return.
        if (status != null) {
            if (status.success)
                FirmwareUpdate.clearFirmwareStatus(device);
        }
        ((ActivityBase) getLatchedActivity()).removeBackKeyBlocker(this);
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public boolean blockBack() {
        SyncProgressState status = FirmwareUpdate.getFirmwareStatus(device);
        // Back stays blocked while the device needs a maintenance update or while a status exists
        // that is not yet complete.
        return device.needsMxu() || (status != null && !status.complete);
    }

    private void updateAll() {
        // Events and delayed refreshes can arrive after the fragment is detached; with no activity
        // there are no views to update.
        if (getLatchedActivity() == null)
            return;

        SyncProgressState status = FirmwareUpdate.getFirmwareStatus(device);

        everConnected = everConnected || device.connected();
        long timeNow = System.currentTimeMillis();

        // Without a status the branches are tried in priority order: maintenance update,
        // disconnected, low device battery, low phone battery, an update on offer, and otherwise
        // the screen removes itself.
        if (status == null) {
            // no active update
            if (device.needsMxu()) {
                // device needs a maintenance update
                showView(titleContainer, R.id.title_failed_connection);
                showView(textContainer, WatchHelper.isLowBattery(device) ? R.id.text_need_maintenance_low_battery : R.id.text_need_maintenance);
                showView(graphicsContainer, R.id.graphic_update_failed_connection);
                showView(buttonContainer, R.id.button_begin_update);
            } else if (!device.connected()) {
                // disconnected
                showView(titleContainer, R.id.title_failed_connection);
                showView(textContainer, R.id.text_reconnect);
                showView(graphicsContainer, R.id.graphic_update_disconnected);
                showView(buttonContainer, R.id.button_grr);
            } else if (WatchHelper.isLowBattery(device)) {
                // low device battery
                showView(titleContainer, 0);
                showView(textContainer, R.id.text_charge_low_battery);
                showView(graphicsContainer, R.id.graphic_update_recharge);
                showView(buttonContainer, R.id.button_grr);
            } else if (isLowBattery()) {
                // low phone battery
                showView(titleContainer, 0);
                showView(textContainer, R.id.text_plug_in_low_battery);
                showView(graphicsContainer, R.id.graphic_update_plug_phone);
                showView(buttonContainer, R.id.button_grr);
            } else if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                // offering an update we haven't started yet 
                showView(titleContainer, R.id.title_failed_connection);
                showView(textContainer, R.id.text_ready);
                showView(graphicsContainer, R.id.graphic_update_failed_connection);
                showView(buttonContainer, R.id.button_begin_update);
            } else {
                // nothing to offer, so close this screen
                Log.wtf("BKC DEBUG", "got unhandled else!");
                // The fragment manager can be null when the fragment is no longer attached, in
                // which case nothing is popped.
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null)
                    fragmentManager.popBackStack();
            }
        } else {
            // update in progress
            if (status.success) {
                // update succeeded
                showView(titleContainer, R.id.title_update_success);
                showView(textContainer, unpairedRecoveryDevice ? R.id.text_update_success_then_reconnect : R.id.text_update_success_then_done);
                showView(graphicsContainer, R.id.graphic_update_success);
                showView(buttonContainer, R.id.button_update_success);
            } else if (status.connectionError) {
                showView(titleContainer, 0);
                showView(textContainer, R.id.text_reconnect_after);
                showView(graphicsContainer, R.id.graphic_update_disconnected);
                // retrying is only offered while the device is connected
                showView(buttonContainer, device.connected() ? R.id.button_retry_update : 0);
            } else if (status.downloadProgressTime == 0
                    && (status.initialDisconnectTime == 0 || (timeNow - status.initialDisconnectTime <= DISCONNECTED_TIME_TOLERANCE))) {
                // connecting...
                showView(titleContainer, R.id.title_updating);
                showView(textContainer, R.id.text_do_not_power_off);
                showView(graphicsContainer, R.id.graphic_updating);
                showView(buttonContainer, 0);
                // The bar and text stay hidden until download progress is reported, when the
                // transferring branch shows them.
                progressBar.setVisibility(View.INVISIBLE);
                progressText.setVisibility(View.INVISIBLE);
            } else if (!device.connected()) {
                // the device was disconnected
                showView(titleContainer, 0);
                showView(textContainer, R.id.text_reconnect_after);
                showView(graphicsContainer, R.id.graphic_update_disconnected);
                showView(buttonContainer, 0);
            } else {
                // transferring
                showView(titleContainer, R.id.title_updating);
                showView(textContainer, R.id.text_transferring);
                showView(graphicsContainer, R.id.graphic_updating);
                showView(buttonContainer, 0);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                // The same status.progress value feeds both the formatted label and the bar.
                progressText.setText(getString(R.string.progress_updating, status.progress));
                progressBar.setProgress(status.progress);
            }
        }
    }

    private boolean isLowBattery() {
        Activity ctx = getLatchedActivity();
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without installing a receiver.
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return isLowBattery(batteryIntent);
    }

    private boolean isLowBattery(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Example: level 20 on scale 100 gives 0.2, which counts as low when not charging (at most
        // 0.25) but not when charging (above 0.15); if both extras are missing, -1/-1 gives 1.0,
        // which is never low.
        float batteryPct = level / (float) scale;

        // Are we charging / charged?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery is treated the same as charging, so the lower 15 percent threshold
        // applies.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        // Low battery if battery left is at most 15% or 25%
        // depending on whether we are charging or not
        float lowThreshhold = isCharging ? 0.15f : 0.25f;

        return batteryPct <= lowThreshhold;
    }

    @Override
    public void onClick(View view) {

        int viewId = view.getId();

        if (viewId == R.id.button_begin_update) {
            // The immediate redraw shows the status produced by starting the transfer instead of
            // waiting for the next band event.
            FirmwareUpdate.passFirmwareToDevice(device);
            updateAll();

        } else if (viewId == R.id.button_update_success) {
            getFragmentManager().popBackStack();

        } else if (viewId == R.id.button_grr) {
            getFragmentManager().popBackStack();

        } else if (viewId == R.id.button_retry_connection || viewId == R.id.button_retry_update) {
            // A retry tap while the device is disconnected does nothing; updateAll hides the
            // retry-update button in that state anyway.
            if (device.connected()) {
                FirmwareUpdate.passFirmwareToDevice(device);
                updateAll();
            }

        } else if (viewId == R.id.button_cancel_update) {
            getFragmentManager().popBackStack();

        }
    }

    /**
     * Makes the child whose id equals viewId visible and sets every other child to GONE; an id of
     * 0 hides them all, and a nonzero id not found among the children throws an AssertionError.
     */
    private void showView(ViewGroup parent, int viewId) {
        int N = parent.getChildCount();
        boolean found = false;
        for (int i = 0; i < N; i++) {
            View v = parent.getChildAt(i);
            int id = v.getId();
            v.setVisibility(id == viewId ? View.VISIBLE : View.GONE);
            if (id == viewId)
                found = true;
        }
        if (!found && viewId != 0)
            throw new AssertionError("Child view id " + viewId + " not present in parent " + parent);
    }

    @Override
    public void bandEvent(final BandEvent event) {
        final Activity activity = getLatchedActivity();
        // Only these connection and firmware events are handled, and only for the device whose
        // serial matches this screen's; all others are ignored.
        switch (event.event) {
            case FIRMWARE_DOWNLOAD_PROGRESS:
            case FIRMWARE_DOWNLOAD_COMPLETE:
            case FIRMWARE_DOWNLOAD_FAIL:
            case CONNECTED:
            case DISCONNECTED:
            case FIRMWARE_UPDATE_REQUIRED:
                if (event.device.serialNumber().equals(device.serialNumber())) {
                    FirmwareUpdate.updateFirmwareStatus(event);
                    if (event.event == DataFormat.BandNotification.FIRMWARE_UPDATE_REQUIRED) {
                        // an update is already under way, so send the firmware again
                        if (FirmwareUpdate.getFirmwareStatus(device) != null)
                            FirmwareUpdate.passFirmwareToDevice(device);
                    }
                    // Band events may arrive off the main thread, so the redraw goes through
                    // runOnUiThread.
                    activity.runOnUiThread(updateAllRunnable);
                    // After a disconnect, the second refresh after the tolerance window lets the
                    // screen leave the connecting state even if no further event arrives.
                    if (event.event == DataFormat.BandNotification.DISCONNECTED)
                        handler.postDelayed(updateAllRunnable, DISCONNECTED_TIME_TOLERANCE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One shared runnable serves both the immediate and the delayed posts, and each run calls
     * updateAll.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };
}
