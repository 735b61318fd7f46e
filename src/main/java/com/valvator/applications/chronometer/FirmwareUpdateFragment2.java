/*
 * Shows the band firmware update screen and keeps it in step with the per-device firmware status
 * held by FirmwareUpdate. pushScreenIfNotExist adds a single instance to the back stack. Band
 * events for the same serial update that status and then trigger updateAll, which redraws the
 * title, description, images, progress and buttons from it. The main button's label doubles as the
 * screen state: onClick reads the label back to decide whether to send firmware or to leave. The
 * screen registers as band listener and back blocker in onResume and unregisters in onPause, and
 * blockBack holds the user here while an update is mandatory or unfinished.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;

/**
 * Fragment that blocks back navigation while the band firmware is updated
 */
public class FirmwareUpdateFragment2 extends BaseScreen implements View.OnClickListener,
        BandEventListener, BackBlockable {

    /**
     * Used both as the fragment tag that pushScreenIfNotExist looks up and as the back stack entry
     * name, so the lookup and the back stack entry always refer to the same screen.
     */
    public static final String STACK_TAG = "FIRMWARE_UPDATE";
    private static final String LOG_TAG = "ScreenFirmwareUpdate";
    /**
     * Milliseconds after the first disconnect during which updateAll still shows the downloading
     * view; bandEvent also schedules a redraw after exactly this long, so the view is re-evaluated
     * when the window closes.
     */
    private static final int DISCONNECTED_TIME_TOLERANCE = 10000;

    private TextView stepText = null;
    private TextView progressText = null;
    private ProgressBar progressBar = null;
    private ImageView img = null;
    private ImageView imgInProgress = null;
    private TextView textViewTitle = null;
    private TextView textViewDescription = null;
    private View root = null;
    private Button btn = null;
    private Button btnRetry = null;
    private Button btnCancel = null;
    private Band device = null;
    private Handler handler;
    private static final String UNPAIRED_RECOVERY = "UNPAIRED_RECOVERY";
    /**
     * Chooses the unpaired wording on the success screen; pushScreenIfNotExist sets it directly
     * and onStart restores it from the arguments when the fragment is recreated.
     */
    private boolean unpairedRecoveryDevice;
    /**
     * While this is true, updateAll leaves the success branch empty, so a success reported between
     * the two steps only gets the visibility resets at the top of updateAll and not the success
     * texts.
     */
    private boolean inTransition = false; //boolean that would be set to true when the band is connected and manager is in "two-steps" upgrade
    private boolean everConnected;

    /**
     * Static, so every instance shares one reference; onCreate sets it, and the methods that write
     * to it re-create it from context first when it is null.
     */
    private static SharedPreferences prefs;
    /**
     * Static guard covering the gap between commitAllowingStateLoss and the transaction actually
     * running, during which findFragmentByTag still returns null; onPause clears it again.
     */
    private static boolean pushFragmentInProgress;

    /**
     * Set in onAttach and again in onCreate; updateAll reads strings through it and
     * InternetAvailableTask gets the connectivity service from it.
     */
    private Context context = null;

    /**
     * Same as the three-argument form with the recovery flag off, for a normally paired band.
     */
    public static void pushScreenIfNotExist(android.support.v4.app.FragmentManager fragmentManager, Band device) {
        pushScreenIfNotExist(fragmentManager, device, false);
    }

    /**
     * Adds the screen over R.id.fragmentPlaceHolder unless one is already attached or a push is
     * still pending. The band is handed over twice: as the device field for immediate use, and as
     * its serial in the arguments, so onStart can look it up again in Database when the fragment
     * is recreated and the field is null.
     */
    public static void pushScreenIfNotExist(android.support.v4.app.FragmentManager fragmentManager, Band device,
                                            boolean unpairedRecoveryDevice) {
        if (fragmentManager.findFragmentByTag(STACK_TAG) != null) {
            return; // only push once
        }

        if (pushFragmentInProgress) {
            return;
        }
        // Set before the transaction is built, so a second call made before the transaction runs
        // returns at the check above instead of adding a duplicate.
        pushFragmentInProgress = true;

        FirmwareUpdateFragment2 fragment = new FirmwareUpdateFragment2();
        Bundle args = new Bundle();
        args.putString("serial", device.serialNumber());
        args.putBoolean(UNPAIRED_RECOVERY, unpairedRecoveryDevice);
        fragment.setArguments(args);
        fragment.device = device;
        fragment.unpairedRecoveryDevice = unpairedRecoveryDevice;

        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragmentPlaceHolder, fragment, STACK_TAG);
        // Hides the other fragments in the same container within this transaction, so only this
        // screen is visible once it commits.
        WatchHelper.hideHiddenFragments(fragmentManager, ft, R.id.fragmentPlaceHolder);
        // Putting the entry on the back stack is what lets popBackStack in onClick and updateAll
        // remove the screen again.
        ft.addToBackStack(STACK_TAG);
        // Allowing state loss lets the push also go through when it is requested after the host
        // activity saved its state, at the cost of the transaction not being restored with that
        // state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread here, so every postDelayed made through it in bandEvent runs
        // its updateAll call on the main thread.
        handler = new Handler();

        context = getContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the layout and caches every view that updateAll rewrites; all three buttons route
     * to onClick, which tells them apart by view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_firmware_update2, container, false);

        textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
        textViewDescription = root.findViewById(R.id.textViewDesc);

        img = root.findViewById(R.id.imgIcon);
        imgInProgress = root.findViewById(R.id.imgInProgress);
        btn = root.findViewById(R.id.btn);
        btn.setOnClickListener(this);
        btnRetry = root.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(this);
        btnCancel = root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        progressText = (TextView) root.findViewById(R.id.progressText);
        stepText = root.findViewById(R.id.stepText);
        // The step label starts hidden and only becomes visible in updateAll once the firmware
        // status reports a non-zero step.
        stepText.setVisibility(android.view.View.INVISIBLE);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only fills device while it is still null, which is the case after recreation, since
     * pushScreenIfNotExist sets the field only on the instance it creates itself.
     */
    @Override
    public void onStart() {
        super.onStart();

        Bundle args = this.getArguments();

        if (device == null && args != null) {
            String serial = args.getString("serial");
            device = (Band) Database.database().deviceForSerial(serial);

            unpairedRecoveryDevice = args.getBoolean(UNPAIRED_RECOVERY, false);
        }
    }

    /**
     * The listener and back blocker registered here are removed in onPause, so band events and
     * back blocking only apply while the screen is resumed; updateAll then draws the current
     * status, which may have changed while the screen was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        BandEventDispatcher.addBandEventListener(this);
        ((ActivityBase) getLatchedActivity()).addBackKeyBlocker(this);
        updateAll();

        // the build flavor is fixed to "newFc"
        if ("newFc".equals("hybrid")){
            /* nothing*/
        }else{ /* Prepare alignment level*/
            if ("newFc".equals("alpinerX")){
                Log.d(LOG_TAG, "device: "+device);

                if(device != null){
                    if (device.hardwareVersion() == 34){
                        device.beginHandAlignment();
                    }
                }
            }else{
                /* nothing */
            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the guard once this screen has been shown allows a later push after it is gone.
        pushFragmentInProgress = false;

        // Clear the stored firmware status once the update succeeded
        SyncProgressState deviceFW = FirmwareUpdate.getFirmwareStatus(device);
        // A successful status is dropped so the next visit starts in the no-status branch of
        // updateAll rather than on the old success screen.
        if (deviceFW != null && deviceFW.success) {
            FirmwareUpdate.clearFirmwareStatus(device);
        }
        ((ActivityBase) getLatchedActivity()).removeBackKeyBlocker(this);
        BandEventDispatcher.removeBandEventListener(this);

            if (device != null) {
                device.saveHandAlignment();
        }
    }

    /**
     * For hardware version 34 bands the hand alignment is saved on stop and saved again on
     * destroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (device != null) {
            if (device.hardwareVersion() == 34){
                device.saveHandAlignment();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (device != null){
            if (device.hardwareVersion() == 34){
                //quando sair da fragment, salvar o alinhamento da banda
                device.saveHandAlignment();
            }
        }

    }

    /**
     * Keeping context here as well makes it available before onCreate runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Back stays blocked while the band needs a mandatory update or while a status exists that is
     * not complete yet; with no status and no mandatory update the back key works. device has to
     * be set by the time this is asked.
     */
    @Override
    public boolean blockBack() {
        SyncProgressState deviceFW = FirmwareUpdate.getFirmwareStatus(device);
        return device.needsMxu() || (deviceFW != null && !deviceFW.complete);
    }

    /**
     * The main button has no fixed role: its label, set by updateAll, names the action it stands
     * for, so this method compares the text with the same string resources to pick the action.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn) {
            Button btnClicked = (Button) v;
            if (btnClicked.getText().toString().equals(getString(R.string.fw_update_btn_update))) {

                /* for hardware version 34, check the internet connection first */
                if (device.hardwareVersion() == 34){
                    // For hardware version 34 the firmware is only sent after a host has been
                    // reached; get() waits for the task's result, bounded by the socket timeout
                    // inside InternetAvailableTask, before a branch is taken.
                    InternetAvailableTask isInternetAvailableTask = new InternetAvailableTask();

                    try {
                        boolean result = isInternetAvailableTask.execute("example").get();
                        if (result) {

                            /* saves the first OTA update time */
                            if(prefs != null) {
                                // hrmOTA keeps the time of the first OTA start: it is written only
                                // while the stored value is still 0, so later presses keep the
                                // first timestamp.
                                long currentTimeHRM = prefs.getLong("hrmOTA", 0);

                                if(currentTimeHRM == 0){
                                    prefs.edit().putLong("hrmOTA", System.currentTimeMillis()).commit();
                                }
                            }else{
                                // prefs is static and can be null at this point; it is rebuilt
                                // from context and the same first-time write is done with it.
                                if(prefs == null){
                                    if (context != null) {
                                        prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    }
                                }
                                if(prefs != null) {
                                    long currentTimeHRM = prefs.getLong("hrmOTA", 0);

                                    if(currentTimeHRM == 0){
                                        prefs.edit().putLong("hrmOTA", System.currentTimeMillis()).commit();
                                    }
                                }
                            }
                            // passFirmwareToDevice starts the transfer, and the updateAll call
                            // right after shows the new status at once instead of waiting for the
                            // next band event.
                            FirmwareUpdate.passFirmwareToDevice(device);
                            updateAll();
                        } else {
                            AlertDialog.Builder builder = newDialogBuilder();
                            builder.setMessage(R.string.noconn);
                            // The listener is empty; pressing OK only closes the dialog and leaves
                            // the screen as it was.
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    } catch (InterruptedException e) {
                        // An interrupted or failed check is only logged, so the press changes
                        // nothing and the user can press again.
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                } else {
                    FirmwareUpdate.passFirmwareToDevice(device);
                    updateAll();
                }

            }
            else if (btnClicked.getText().toString().equals(getString(R.string.got_it))) {
                // Got it is the label of the success screen and change band the label for a lost
                // or low-battery band; both simply leave the screen through the back stack.
                getFragmentManager().popBackStack();
            }
            else if (btnClicked.getText().toString().equals(getString(R.string.change_band))) {
                getFragmentManager().popBackStack();
            }
        }
        else if (id == R.id.btnRetry) {
            // Retry only resends while the band is connected; updateAll also only shows this
            // button when the band was connected at the last redraw.
            if (device.connected()) {
                FirmwareUpdate.passFirmwareToDevice(device);
                updateAll();
            }
        }
        else if (id == R.id.btnCancel) {
            getFragmentManager().popBackStack();
        }
    }
    /**
     * Redraws the whole screen from the firmware status and the band state. Each call first resets
     * buttons and progress views to a default, so a branch only turns on what it shows. Branches
     * are tried in order: no status, success, connection error, still downloading, then in
     * progress or disconnected. Returns at once while no activity is attached, which covers
     * delayed runnables firing after the screen has gone.
     */
    private void updateAll() {
        if (getLatchedActivity() == null)
            return;

        SyncProgressState deviceFW = FirmwareUpdate.getFirmwareStatus(device);
        everConnected = everConnected || device.connected();
        final long now = System.currentTimeMillis();
        btn.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        stepText.setVisibility(View.GONE);

        // Fills imgInProgress with the picture for the band's brand and model; the progress branch
        // below reveals it gradually through its alpha.
        WatchModelHelper.fillViewsForBrandAndModelOnlyImage(context,
                device.brandId(), device.modelId(), imgInProgress);

        //ao iniciar e nao concluir o FW, iniciar escondendo a imagem inferior da watch
        imgInProgress.setAlpha(0);

        // With no status yet, the order decides what the user sees first: a mandatory update, then
        // a lost connection, then the band's battery, then the phone's battery, then an optional
        // update; when none applies the screen removes itself.
        if (deviceFW == null) {
            if (device.needsMxu()) {
                textViewTitle.setText(context.getString(R.string.fw_update_desc_mxu_title));

                if (WatchHelper.isLowBattery(device)) {
                    textViewDescription.setText(context.getString(R.string.fw_update_desc_mxu_lowbatt));
                }
                else
                {
                    textViewDescription.setText(context.getString(R.string.fw_update_desc_mxu));
                }

                // Of these literal comparisons only the one of "newFc" with itself holds, so the
                // picture comes from the hardware version 0x12, 0x1E or 0x21; for any other
                // version img keeps whatever image it already shows. The same pattern repeats in
                // each branch below.
                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx);
                }
                else if ("newFc".equals("newFc")) {
                    if(device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr);
                    }
                    else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr);
                    }
                    else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2));
                }
                // This label is the one onClick treats as the request to send the firmware.
                btn.setText(getString(R.string.fw_update_btn_update));
            } else if (!device.connected()) {
                textViewTitle.setText(context.getString(R.string.fw_update_desc_mxu_title));
                textViewDescription.setText(context.getString(R.string.fw_update_lose_device));

                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_disconnected);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_disconnected);
                }
                else if ("newFc".equals("newFc")) {
                    if(device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_disconnected);
                    }
                    else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_disconnected);
                    }
                    else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_disconnected);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2_disconnected));
                }
                // With the band away there is nothing to send, so the button offers to leave the
                // screen instead.
                btn.setText(context.getString(R.string.change_band));
            }  else if (WatchHelper.isLowBattery(device)) {
                textViewTitle.setText("");
                textViewDescription.setText(context.getString(R.string.dfu_app_error_info_text_lowbatt));

                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_lowbattery);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_lowbattery);
                }
                else if ("newFc".equals("newFc")) {
                    if(device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_lowbattery);
                    }
                    else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_lowbattery);
                    }
                    else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_lowbattery);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2_lowbattery));
                }
                btn.setText(context.getString(R.string.change_band));
            }
            else if (isLowBattery()) {
                textViewTitle.setText("");
                textViewDescription.setText(context.getString(R.string.dfu_app_error_info_text_lowbatt2));
                img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_lowbatt));
                btn.setText(context.getString(R.string.change_band));
            }
            else if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                textViewTitle.setText(context.getString(R.string.fw_update_desc_mxu_title));
                textViewDescription.setText(context.getString(R.string.fw_update_desc));

                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx);
                }
                else if ("newFc".equals("newFc")) {
                    if (device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr);
                    } else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr);
                    } else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2));
                }
                btn.setText(context.getString(R.string.fw_update_btn_update));

                if ("newFc".equals("alpinerX")){
                   OtpSaveTask saveTask = new OtpSaveTask();
                   saveTask.execute();
                }

            } else {
                Log.wtf("BKC DEBUG", "got unhandled else!");
                // No update is needed, so the screen pops itself; getFragmentManager returns null
                // once the fragment is no longer attached, hence the check.
                android.support.v4.app.FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null)
                    fragmentManager.popBackStack(); // the firmware fragment disappears if isn't necessary
            }
        }
        else if (deviceFW.success) {
            // We were sucessful, update or cancel the update screen
            if (!inTransition) {
                // This block is skipped while inTransition is set, so a success reported after
                // step 1 of a two-step update does not yet show the final texts.
                textViewTitle.setText(context.getString(R.string.fw_update_success_title));
                if (unpairedRecoveryDevice)
                    textViewDescription.setText(context.getString(R.string.fw_update_success_desc_unpaired));
                else
                    textViewDescription.setText(context.getString(R.string.fw_update_success_desc));

                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_success);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_success);
                }
                else if ("newFc".equals("newFc")) {
                    if(device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_success);
                    }
                    else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_success);
                    }
                    else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_success);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_success));
                }
                progressText.setText("");
                btn.setText(getString(R.string.got_it));

                /** only hardware version 34 */
                if(device.hardwareVersion() == 34) {
                    if (prefs == null) {
                        if (context != null) {
                            prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        }
                    }
                    if (prefs != null) {
                        // For hardware version 34 every redraw of the success screen writes
                        // NeedSerialization as 1 and ota_update as false, so later readers of
                        // these keys see the update as finished.
                        prefs.edit().putInt("NeedSerialization", 1).commit();
                        prefs.edit().putBoolean("ota_update", false).commit();
                    }
                }
            }

        }
        else if (deviceFW.connectionError) {
            // The device wasn't connected when it was time to get the firmware
            textViewTitle.setText("");
            // Retry and Cancel replace the main button only while the band is connected; with the
            // band still away, the main button stays visible with the label from an earlier pass.
            textViewDescription.setText(context.getString(R.string.error_device_not_connected));

            progressText.setText("");

            if ("newFc".equals("hybrid")){
                img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_disconnected);
            }
            else if ("newFc".equals("alpinerX")){
                img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_disconnected);
            }
            else if ("newFc".equals("newFc")) {
                if(device.hardwareVersion() == 0x12) {
                    img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_disconnected);
                }
                else if (device.hardwareVersion() == 0x1E) {
                    img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_disconnected);
                }
                else if (device.hardwareVersion() == 0x21) {
                    img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_disconnected);
                }
            }
            else {
                img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2_disconnected));
            }

            // Only allow to retry the update after a connection error if the device is connected.
            if (device.connected()) {
                btnRetry.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btn.setVisibility(View.GONE);
            }
        }
        else if (deviceFW.downloadProgressTime == 0
                && (deviceFW.initialDisconnectTime == 0 || now - deviceFW.initialDisconnectTime <= DISCONNECTED_TIME_TOLERANCE)) {
            // Reached while no download progress time is recorded and the band either never
            // disconnected or did so at most DISCONNECTED_TIME_TOLERANCE ago. For example, a
            // disconnect 4000 ms ago keeps this view, while one 12000 ms ago falls through to the
            // last branch, which shows the not-connected view if the band is still away.
            textViewTitle.setText(context.getString(R.string.fw_update_downloading));
            textViewDescription.setText(context.getString(R.string.fw_update_download_warning));
            progressBar.setVisibility(View.VISIBLE);
            stepText.setVisibility(View.VISIBLE);

            if ("newFc".equals("hybrid")){
                img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_downloading);
            }
            else if ("newFc".equals("alpinerX")){
                img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_downloading);
            }
            else if ("newFc".equals("newFc")) {
                if(device.hardwareVersion() == 0x12) {
                    img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_downloading);
                }
                else if (device.hardwareVersion() == 0x1E) {
                    img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_downloading);
                }
                else if (device.hardwareVersion() == 0x21) {
                    img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_downloading);
                }
            }
            else {
                img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2_downloading));
            }

            // These visibility calls override the ones just above, so the downloading view ends
            // with no buttons and with the progress bar, percentage and step label all invisible.
            btn.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            stepText.setVisibility(View.INVISIBLE);

        }
        else {
            // Past the download wait, a band that is not connected gets the not-connected view
            // with every button hidden; a connected band gets the progress view.
            if (!device.connected()) {
                // Device disconnected during the update: hide all buttons
                textViewTitle.setText("");
                textViewDescription.setText(context.getString(R.string.error_device_not_connected));
                progressText.setText("");

                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_disconnected);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_disconnected);
                }
                else if ("newFc".equals("newFc")) {
                    if(device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_disconnected);
                    }
                    else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_disconnected);
                    }
                    else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_disconnected);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2_disconnected));
                }
                btn.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
            }
            else {
                // Connected and updating: show the progress
                textViewTitle.setText(context.getString(R.string.fw_update_desc_mxu_title));
                textViewDescription.setText(context.getString(R.string.fw_update_desc_progress));
                progressBar.setVisibility(View.VISIBLE);
                stepText.setVisibility(View.VISIBLE);

                if ("newFc".equals("hybrid")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_hybridhr_downloading);
                }
                else if ("newFc".equals("alpinerX")){
                    img.setImageResource(R.drawable.ic_firmwareupdate_alpinerx_downloading);
                }
                else if ("newFc".equals("newFc")) {
                    if(device.hardwareVersion() == 0x12) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_4noblehr_downloading);
                    }
                    else if (device.hardwareVersion() == 0x1E) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_5noblehr_downloading);
                    }
                    else if (device.hardwareVersion() == 0x21) {
                        img.setImageResource(R.drawable.ic_firmwareupdate_neoblehr4_downloading);
                    }
                }
                else {
                    img.setImageResource(returnImageResource(R.attr.ic_firmwareupdate_neoblehr2_downloading));
                }
                btn.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                // progress is treated as a percentage from 0 to 100: it feeds the bar, the text
                // and, scaled, the image alpha below.
                progressText.setText(context.getString(R.string.fw_progress_value, deviceFW.progress));
                progressBar.setProgress(deviceFW.progress);

                // For example, progress 40 gives 102.0, so the model picture is drawn at alpha 102
                // of 255; progress 100 gives 255, fully opaque.
                double imageProgress = (double)(deviceFW.progress) * 2.55;  // progress 0-100 scaled to alpha 0-255
                imgInProgress.setAlpha((int)imageProgress);
                Log.d("ScreenFirmUpdate", "imageProgress: " + imageProgress);

                // A non-zero step marks a two-step update. Step 1 sets inTransition and stores
                // inProgress as 1; step 2 stores inProgress as 0 and clears inTransition, so a
                // later success is shown. Any other non-zero step keeps inTransition true and
                // leaves the label text from before.
                if(deviceFW.step != 0){
                    inTransition = true;
                    stepText.setVisibility(View.VISIBLE);
                    if(deviceFW.step == 1) {
                        stepText.setText(getString(R.string.step)+" 1/2");
                        if (prefs == null) {
                            if (context != null) {
                                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            }
                        }
                        if(prefs != null) {
                            prefs.edit().putInt("inProgress", 1).commit();
                        }
                    }
                    if(deviceFW.step == 2) {
                        if (prefs == null) {
                            if (context != null) {
                                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            }
                        }
                        if(prefs != null) {
                            prefs.edit().putInt("inProgress", 0).commit();
                        }
                        inTransition = false;
                        stepText.setText(context.getString(R.string.step) + " 2/2");
                    }
                }else {
                    // A single-step update never holds back the success screen.
                    inTransition = false;
                    stepText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /*
    * Reads the production info and posts it to the serializer
     */
    private void get_save_prod_info(){
        String number = null;
        String nordic = null;
        String[] params = new String[5];

        /** save prod info to the prefs */
        if (prefs == null) {
            if (context != null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
        if(prefs != null) {
            prefs.edit().putString("OTASavedModel", String.valueOf(device.modelId())).commit();
            prefs.edit().putString("OTASavedBrand", String.valueOf(device.brandId())).commit();
            prefs.edit().putString("OTASavedSerial", String.valueOf(device.serialNumber())).commit();
            prefs.edit().putString("OTASavedDate", String.valueOf(device.prodDateDay())+ "/" +
                    String.valueOf(device.prodDateMonth())+ "/" + String.valueOf(device.prodDateYear())).commit();
        }

        /** get nordic*/
        NordicSerialTask nordicSerialTask = new NordicSerialTask();
        try {
            number = nordicSerialTask.execute("execute").get();
            Log.d("OTP", number);
            nordic = number;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if(nordic != null) {
            /** save nordic serial */
            prefs.edit().putString("OTASavedNordicSerial", nordic).commit();
            params[0] = String.valueOf(device.serialNumber());
            params[1] = String.valueOf(nordic);
            params[2] = String.valueOf(device.modelId());
            params[3] = String.valueOf(device.brandId());
            params[4] = String.valueOf(device.prodDateDay()) + "/" + String.valueOf(device.prodDateMonth()) + "/" + String.valueOf(device.prodDateYear());

            OtpPostTask post = new OtpPostTask();
            post.execute(params);
        }
    }

    private class OtpSaveTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... id_user) {

            String nordic = new String();
            String[] params = new String[5];

            /** save prod info to the prefs */
            if (prefs == null) {
                if (context != null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
            }
            if(prefs != null) {
                prefs.edit().putString("OTASavedModel", String.valueOf(device.modelId())).commit();
                prefs.edit().putString("OTASavedBrand", String.valueOf(device.brandId())).commit();
                prefs.edit().putString("OTASavedSerial", String.valueOf(device.serialNumber())).commit();
                prefs.edit().putString("OTASavedDate", String.valueOf(device.prodDateDay())+ "/" +
                        String.valueOf(device.prodDateMonth())+ "/" + String.valueOf(device.prodDateYear())).commit();
            }

            /** get nordic*/
            if (device != null) {
                nordic = device.read_nordic_serial_number();
                Log.d("OTP", "Nordic value: " + nordic);
            }

            if(nordic != null) {
                /** save nordic serial */
                prefs.edit().putString("OTASavedNordicSerial", nordic).commit();
                params[0] = String.valueOf(device.serialNumber());
                params[1] = String.valueOf(nordic);
                params[2] = String.valueOf(device.modelId());
                params[3] = String.valueOf(device.brandId());
                params[4] = String.valueOf(device.prodDateDay()) + "/" + String.valueOf(device.prodDateMonth()) + "/" + String.valueOf(device.prodDateYear());

                /* post params*/
                try {
                    HttpClient  httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost("https://serializer.example/serializer/save_otp.php");
                    List<NameValuePair> list = new ArrayList<NameValuePair>(5);
                    list.add(new BasicNameValuePair("serial", params[0].trim()));
                    list.add(new BasicNameValuePair("n_serialnumber", params[1].trim()));
                    list.add(new BasicNameValuePair("model", params[2].trim()));
                    list.add(new BasicNameValuePair("brand", params[3].trim()));
                    list.add(new BasicNameValuePair("dateProd", params[4].trim()));

                    httppost.setEntity(new UrlEncodedFormEntity(list));
                    org.apache.http.HttpResponse response = httpclient.execute(httppost);
                    org.apache.http.HttpEntity ent = response.getEntity();
                    InputStream is = ent.getContent();

                    byte[] buffer = new byte[ 256 ];
                    StringBuffer result = new StringBuffer();
                    int read;
                    while((read = is.read(buffer)) != -1) {
                        result.append(new String(buffer, 0, read));
                    }
                    is.close();
                    Log.d("OTP","OTP OK!!");
                } catch (Exception e) {
                    Log.d("OTP","OTP PROBLEM!! "+e.toString());
                }
            }

            return null;
        }

    }

   private class NordicSerialTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String nordic = null;
            if (device != null) {
                nordic = device.read_nordic_serial_number();
                Log.d("OTP", "Nordic value: " + nordic);
            }
            return nordic;
        }
    }

    class OtpPostTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... q) {
            try {
                HttpClient  httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://serializer.example/serializer/save_otp.php");

                List<NameValuePair> list = new ArrayList<NameValuePair>(5);
                list.add(new BasicNameValuePair("serial", q[0].trim()));
                list.add(new BasicNameValuePair("n_serialnumber", q[1].trim()));
                list.add(new BasicNameValuePair("model", q[2].trim()));
                list.add(new BasicNameValuePair("brand", q[3].trim()));
                list.add(new BasicNameValuePair("dateProd", q[4].trim()));

                httppost.setEntity(new UrlEncodedFormEntity(list));
                org.apache.http.HttpResponse response = httpclient.execute(httppost);
                org.apache.http.HttpEntity ent = response.getEntity();
                InputStream is = ent.getContent();

                byte[] buffer = new byte[ 256 ];
                StringBuffer result = new StringBuffer();
                int read;
                while((read = is.read(buffer)) != -1) {
                    result.append(new String(buffer, 0, read));
                }
                is.close();
                Log.d("OTP","OTP OK!!");
            } catch (Exception e) {
                Log.d("OTP","OTP PROBLEM!! "+e.toString());
            }
            return null;
        }
    }

    /**
     * An AsyncTask which will check if the Internet is available
     */
    private class InternetAvailableTask extends AsyncTask<String, String, Boolean> {

        /**
         * Returns false at once when there is no active network; otherwise it opens a TCP
         * connection with a 1500 ms timeout and counts any exception, a timeout included, as no
         * internet.
         */
        @Override
        protected Boolean doInBackground(String... urlToCheck) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // An active network only shows that a link exists, not that anything is reachable, so
            // the socket test follows.
            boolean connected = cm.getActiveNetworkInfo() != null;
            Log.d("NewFirmwareUpdateScreen", "AsyncTaskIsInternetAvailable, doInBackground");

            if (connected) {
                try {
                    Socket sock = new Socket();
                    // The host that proves connectivity follows the configured server (CloudServerURL), so a
                    // run points it at this machine; without that setting it is 8.8.8.8:53.
                    android.net.Uri check = android.net.Uri.parse(AppConfig.cloudUrl("tcp://8.8.8.8:53"));
                    SocketAddress sockaddr = new InetSocketAddress(check.getHost(), check.getPort());

                    sock.connect(sockaddr, 1500);
                    sock.close();

                    return true;
                } catch (Exception e) {
                    Log.d("NewFirmwareUpdateScreen", e.getMessage());
                    return false;
                }
            }else
                return false;
        }
    }

    /**
     * Reacts only to download, connection and update-required events for this screen's band,
     * compared by serial; other event types are ignored. The status is updated first, so every
     * redraw that follows reads the new state. runOnUiThread makes the redraw happen on the UI
     * thread whatever thread delivered the event.
     */
    @Override
    public void bandEvent(BandEvent event) {

        Activity activity = getLatchedActivity();
        Log.d("OTA DEBUG", "event.event code" + event.event);

        switch (event.event) {
            case FIRMWARE_DOWNLOAD_COMPLETE:
            case FIRMWARE_DOWNLOAD_PROGRESS:
            case FIRMWARE_DOWNLOAD_FAIL:
            case CONNECTED:
            case DISCONNECTED:
            case FIRMWARE_UPDATE_REQUIRED:
                if (event.device.serialNumber().equals(device.serialNumber())) {
                    FirmwareUpdate.updateFirmwareStatus(event);

                    // Re-send the firmware after a short delay when an update is required
                    if (event.event == DataFormat.BandNotification.FIRMWARE_UPDATE_REQUIRED) {
                        // The resend is only scheduled while a status exists for the band; after
                        // the 2000 ms delay it runs on the handler's thread and redraws right
                        // after sending.
                        if (FirmwareUpdate.getFirmwareStatus(device) != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FirmwareUpdate.passFirmwareToDevice(device);
                                    updateAll();
                                }
                            }, 2000);
                        }
                    }

                    activity.runOnUiThread(updateAllRunnable);

                    // Re-check the status once the disconnect tolerance has passed
                    if (event.event == DataFormat.BandNotification.DISCONNECTED){
                        // This second redraw lands when the tolerance has run out, so a download
                        // still stalled at that point leaves the downloading view for the
                        // not-connected view without waiting for another event.
                        handler.postDelayed(updateAllRunnable, DISCONNECTED_TIME_TOLERANCE);
                    }
                }
                break;
        }
    }

    /**
     * One shared runnable, so the immediate redraw and the delayed one both go through the same
     * updateAll call.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * Passing a null receiver makes registerReceiver return the last sticky battery Intent without
     * registering anything, which gives the current phone battery state in one call.
     */
    private boolean isLowBattery() {
        Activity activity = getLatchedActivity();
        Intent batteryIntent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return isLowBattery(batteryIntent);
    }

    /**
     * Low means at or below 25% when not charging, or at or below 15% while charging or full. For
     * example, level 20 on scale 100 gives 0.2: low on battery, but not low while charging.
     */
    private boolean isLowBattery(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batterPct = level / (float)scale;

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL);

        float requiredBattery = isCharging ? 0.15f : 0.25f;
        return batterPct <= requiredBattery;
    }

        /**
         * Resolves a theme attribute to the drawable id that the current activity theme assigns to
         * it, so the images chosen in the final else branches follow the theme.
         */
        private int returnImageResource(int imageCodeAttr) {
            int imageCode;
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            theme.resolveAttribute(imageCodeAttr, typedValue, true);
            imageCode = typedValue.resourceId;
            return imageCode;
        }

    }
