/*
 * Shows and manages one band device, found in the band database by the "serial" fragment argument
 * and held in device for the life of the screen. onCreateView finds the device and wires the
 * buttons, hiding, removing or relabelling them by hardware version. updateAll then fills the
 * views from the device and the priority-sorted device list. While resumed, the screen listens for
 * band events; connection, sync, reset and delete events refresh the views or close progress
 * dialogs on the UI thread. Clicks either build a fragment, pushed onto fragment_container with
 * this screen's arguments, or open dialogs. Reset and removal are started here and finished by the
 * matching band events.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;

public class BandDetailsFragment extends BaseScreen implements View.OnClickListener, com.telnonex.band.BandEventListener {

    /**
     * Log tag used by updateAll when it logs the device list.
     */
    protected static final String kMe = "ScreenBandDetails";
    /**
     * Bound and set to GONE in bindUIComponents; its click branch opens ChronometerFragment only
     * when the device is connected.
     */
    Button analyticsButton;

    protected View root;

    /**
     * Resolved from the "serial" argument in onCreateView, and again in onStart if still null;
     * most methods use it without a null check, so the serial must match a device in the database.
     */
    protected com.telnonex.band.Band device;
    /**
     * Set to true by performDeleteBand and never cleared in this class, so once removal starts,
     * updateAllRunnable no longer refreshes the views of a device being removed.
     */
    protected boolean deleting;

    protected ImageView watchImageView;
    protected TextView modelNumberTextView;
    protected TextView statusTextView;
    protected TextView statusResolveTextView;
    protected TextView lastSyncTextView;
    protected TextView firmwareVersionTextView;
    protected TextView serialNumberTextView;
    protected ImageView brandImageView;
    protected TextView powerTextView;
    protected ImageView power_image;
    /**
     * Shown only when FirmwareUpdate reports that the device needs an update.
     */
    protected View otaNotifierView;
    /**
     * Progress dialog opened by performDeleteBand; closed by dismissDeleteDialog on
     * BAND_DELETE_COMPLETE or onDestroy.
     */
    protected AlertDialog deleteProgressDialog;
    /**
     * Progress dialog opened after a successful reset request; closed when BAND_RESET_OK arrives.
     */
    protected AlertDialog resetProgressDialog;
    protected int brandId, modelId;

    /**
     * Secure-settings list of enabled notification listeners, read once per view creation; the
     * notifications click checks it to decide whether to open the notification screen for brand 5
     * bands.
     */
    String notificationListenerString;

    /**
     * Shared runnable posted to the UI thread by band events and onNewData, so every refresh runs
     * updateAll on the UI thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the refresh once removal has begun, because the device may already be gone
            // from the database.
            if (deleting) {
                return;
            }
            updateAll();
        }
    };

    /**
     * Locale-dependent formatter with short date and short time styles.
     */
    protected final DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation goes through an overridable hook, so a subclass can supply another layout that
        // has the same view ids.
        root = inflateRootView(inflater, container);

        Bundle bundle = this.getArguments();
        Log.d("bundle", String.valueOf(bundle));

        // Arguments must exist and hold "serial"; a null bundle would throw here, unlike the
        // guarded lookup in onStart.
        String serial = bundle.getString("serial");

        // The database returns a general device; this screen requires it to be a Band, and any
        // other type fails the cast.
        device = (com.telnonex.band.Band) com.telnonex.band.Database.database().deviceForSerial(serial);

        bindUIComponents();

        // Read here, so turning a listener on or off while the screen is open is not seen until
        // the view is created again.
        notificationListenerString = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");

        return root;
    }// end onCreateView

    /**
     * Default layout; subclasses may override this to inflate a different layout.
     */
    protected View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.screen_band_details, container, false);
    }// end inflateRootView

    protected void bindUIComponents() {

        root.findViewById(R.id.button_optimize).setOnClickListener(this);
        // Hardware version 31 hides the optimize button; it stays bound, but nothing can click it.
        if(device.hardwareVersion() == 31)
        {
            root.findViewById(R.id.button_optimize).setVisibility(View.GONE);
        }

        // Only hardware version 30 keeps the notifications button; for every other version it is
        // detached from its parent, so it takes no layout space at all.
        if(device.hardwareVersion() == 30){
            root.findViewById(R.id.button_notifications).setOnClickListener(this);
        }
        else {
            root.findViewById(R.id.button_notifications).setVisibility(View.INVISIBLE);
            View notif = root.findViewById(R.id.button_notifications);
            ViewGroup viewgroup = (ViewGroup) notif.getParent();
            viewgroup.removeView(notif);
        }

        root.findViewById(R.id.button_remove_band).setOnClickListener(this);
        root.findViewById(R.id.button_help).setOnClickListener(this);
        root.findViewById(R.id.button_make_primary).setOnClickListener(this);
        root.findViewById(R.id.button_back).setOnClickListener(this);
        root.findViewById(R.id.button_ota).setOnClickListener(this);
        root.findViewById(R.id.button_settings2).setOnClickListener(this);
        root.findViewById(R.id.button_settings).setOnClickListener(this);
        root.findViewById(R.id.analytics).setOnClickListener(this);
        // The analytics view is looked up a second time so it can be held in a field and hidden.
        analyticsButton = root.findViewById(R.id.analytics);
        analyticsButton.setVisibility(View.GONE);
        /* ImageViews */
        watchImageView = (ImageView) root.findViewById(R.id.watch_image_view);
        watchImageView.setOnClickListener(this);

        /* TextViews */
        modelNumberTextView = (TextView) root.findViewById(R.id.model_number_text_view);
        statusTextView = (TextView) root.findViewById(R.id.status_text_view);
        statusResolveTextView = (TextView) root.findViewById(R.id.status_resolve_text_view);
        firmwareVersionTextView = (TextView) root.findViewById(R.id.firmware_version_text_view);
        lastSyncTextView = (TextView) root.findViewById(R.id.last_sync_text_view);
        serialNumberTextView = (TextView) root.findViewById(R.id.serial_number_text_view);

        power_image = root.findViewById(R.id.power_image);

        // powerTextView is bound only for versions 31 and 33; updateAll uses it only in the same
        // version branch, so elsewhere it stays null without harm.
        if(device.hardwareVersion() == 31 || device.hardwareVersion() == 33)
        {
            powerTextView = (TextView) root.findViewById(R.id.power_text_view);
    }
        else {
            // For versions without a battery display, both battery views are made invisible and
            // then removed from their parents, so no empty space is left.
            root.findViewById(R.id.bat).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.powerImage).setVisibility(View.INVISIBLE);
            View batView = root.findViewById(R.id.bat);
            ViewGroup viewgroup = (ViewGroup) batView.getParent();
            viewgroup.removeView(batView);

            View powerImageView = root.findViewById(R.id.powerImage);
            ViewGroup viewgroup2 = (ViewGroup) powerImageView.getParent();
            viewgroup2.removeView(powerImageView);
        }

        // For version 31 the firmware button is relabelled as the strap remove action; its click
        // still runs the firmware update branch.
        if(device.hardwareVersion() == 31)
        {
            ((Button)root.findViewById(R.id.button_ota)).setText(getString(R.string.band_strap_remove_button));
        }
        // For version 33 the optimize button is relabelled as hand calibration; a click still
        // opens HandAlignFragment when connected.
        if(device.hardwareVersion() == 33)
        {
            ((Button)root.findViewById(R.id.button_optimize)).setText(getString(R.string.calibrate_hands));
        }
        brandImageView = (ImageView) root.findViewById(R.id.brand_image_view);
        otaNotifierView = root.findViewById(R.id.ota_notifier_view);




        // The reset trigger is a plain view rather than a Button, but it is wired to the same
        // click handler.
        root.findViewById(R.id.view_reset_band).setOnClickListener(this);

    }// end bindUIComponents


    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = this.getArguments();
        // Fills in device only when it is still null and arguments exist; after onCreateView has
        // run, this usually does nothing.
        if (device == null && bundle != null) {
            String serial = bundle.getString("serial");
            device = (com.telnonex.band.Band) com.telnonex.band.Database.database().deviceForSerial(serial);
        }
    }// end onStart

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so band events reach this screen only while it
        // is resumed.
        BandEventDispatcher.addBandEventListener(this);
        // Strap bands (version 31) get their own title; every other version uses the watch title.
        if(device.hardwareVersion() == 31)
        {
            setTitle(getString(R.string.watch_details_screen_title_strap));
        }
        else {


            setTitle(getString(R.string.watch_details_screen_title));
        }
        updateAll();

    }// end onResume

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }// end onPause

    @Override
    public void onDestroy() {
        // Closes a removal progress dialog that is still showing before the fragment is torn down.
        dismissDeleteDialog();
        super.onDestroy();
    }// end onDestroy

    // Update all user interface members
    protected void updateAll() {

        // A detached fragment has no activity to fill views for, so the refresh stops here.
        FragmentActivity activity = getLatchedActivity();
        if (activity == null) {
            return;
        }
        // The database is not queried until the application reports that it has finished
        // initialising.
        if (!ChronometerApplication.getApplication().initted()) {
            return;
        }

        // Devices are sorted by priority; index 0 is taken as the primary device in the checks
        // below.
        com.telnonex.band.Device[] devices = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);

        // With no devices left, for example during removal, the views keep their previous
        // contents.
        if (devices.length == 0) {
            return;
        }

        Log.d(kMe, String.format(
                "devices = %s (length %d), device = %s",
                devices,
                devices == null ? -1 : devices.length,
                device
        ));
        // Compares by serial number, so the check holds even if the list holds a different object
        // for this device.
        final boolean isPriorityDevice = devices[0].serialNumber().equals(device.serialNumber());
        final boolean multipleDevices = devices.length > 1;

        int brandId = device.brandId();
        int modelId = device.modelId();
        Log.d("brandId", String.valueOf(brandId));
        Log.d("modelId", String.valueOf(modelId));
        WatchHelper.isLowBattery(device);

        // Shown only when there are several devices and this one is not first; for example, with
        // three devices and this one at index 2 it is VISIBLE, and with a single device it is
        // GONE.
        root.findViewById(R.id.button_make_primary).setVisibility(multipleDevices && !isPriorityDevice ? View.VISIBLE : View.GONE);

        // Button settings exist only for brands 0, 1 and 3 on hardware 30, 18 or 33. A primary
        // device among several gets button_settings, and a sole device gets button_settings2. Both
        // lead to the same click branch.
        if (
                (device.brandId() == 0 || device.brandId() == 1 || device.brandId() == 3) &&
                        (device.hardwareVersion() == 30 || device.hardwareVersion() == 18 || device.hardwareVersion() == 33)

                ) {
            root.findViewById(R.id.button_settings).setVisibility(isPriorityDevice && multipleDevices ? View.VISIBLE : View.GONE);
            root.findViewById(R.id.button_settings2).setVisibility(isPriorityDevice && !multipleDevices ? View.VISIBLE : View.GONE);
        } else {
            root.findViewById(R.id.button_settings).setVisibility(View.GONE);
            root.findViewById(R.id.button_settings2).setVisibility(View.GONE);
        }

        // Both tests compare fixed, different strings, so only the else branch runs and the back
        // button's visibility follows the device count.
        if ("newFc".equals("hybrid") || "newFc".equals("alpinerX"))
        {

        }
        else {
            root.findViewById(R.id.button_back).setVisibility(multipleDevices ? View.VISIBLE : View.GONE);
        }

        // Checked again on each refresh, so the notifier appears or disappears as update status
        // changes.
        otaNotifierView.setVisibility(FirmwareUpdate.doesDeviceNeedUpdate(device) ? View.VISIBLE : View.GONE);


        final boolean isBluetoothEnabled = bluetoothEnabled();

        // Status order: a connection wins first, then Bluetooth being on (a disconnected message,
        // with strap wording for version 31), and only then the Bluetooth-disabled message.
        if (device.connected()) {
            statusTextView.setText(R.string.band_status_connected);
            statusResolveTextView.setVisibility(View.GONE);
        } else if (isBluetoothEnabled) {

            if(device.hardwareVersion() == 31 )
            {
                statusTextView.setText(R.string.band_status_strap_disconnected);
                statusResolveTextView.setText(R.string.status_text_strap_disconnected);

            }
            else {

                statusTextView.setText(R.string.band_status_disconnected);
                statusResolveTextView.setText(R.string.status_text_disconnected);
            }

            statusResolveTextView.setVisibility(View.VISIBLE);
        } else {
            statusTextView.setText(R.string.band_status_bluetooth_disabled);
            statusResolveTextView.setText(R.string.status_text_bluetooth_disabled);
            statusResolveTextView.setVisibility(View.VISIBLE);
        }

        firmwareVersionTextView.setText(device.firmwareVersion());
        // The base screen formats the last-sync text, using getLastSyncTime below.
        setLastSyncTimeColloquial(lastSyncTextView);
        serialNumberTextView.setText(device.serialNumber());


        // The battery display exists only for versions 31 and 33, matching where powerTextView was
        // bound.
        if(device.hardwareVersion() == 31  ||
                device.hardwareVersion() == 33
                )
        {
            // A battery value is shown only while the device is connected and not syncing;
            // otherwise the icon is hidden and the text gives the sync state.
            if (device.connected() && device.syncing() == false)
            {

                power_image.setVisibility(View.VISIBLE);
                powerTextView.setVisibility(View.VISIBLE);
                // Icon thresholds on the live level: 70 and up is full, 40 to 69 is half, below 40
                // is empty; for example, 55 percent gives the half icon.
                if (device.batteryLevelPercent() >= 70) {
                    power_image.setImageResource(R.drawable.full);
                }
                if (device.batteryLevelPercent() < 70 && device.batteryLevelPercent() >= 40) {
                    power_image.setImageResource(R.drawable.half);

                }
     if (device.batteryLevelPercent() < 40) {

         power_image.setImageResource(R.drawable.empty);
     }

                // Current time in whole seconds, used as the end of a battery history query that
                // starts at 0.
                int currentTime = (int) (System.currentTimeMillis() / 1000L);
                com.telnonex.band.BatterySample batteryInfo[] = device.batteryHistoryFromDate(0,currentTime);
                double d;
                Log.e("do","batteryInfo.length: "+batteryInfo.length);
                if(batteryInfo.length > 0)
                {

                    for (int i = 0; i < batteryInfo.length; i++) {

                        Log.e("do", "WATCH BATTERY: " + batteryInfo[i].percentCharge);
                    }
                    // The text uses the last history sample, rounded to the nearest ten: 67
                    // becomes 6.7, rounds to 7 and shows as "70%"; 64 becomes 6.4, rounds to 6 and
                    // shows as "60%".
                    double number = batteryInfo[batteryInfo.length - 1].percentCharge;
                    d = Math.round(number / 10.0);
                    double finalnumber = d * 10;
                    Log.e("do", "Final WATCH BATTERY: " + finalnumber);


                    powerTextView.setText((int)finalnumber + "%");
                }
                else
                {

                    // With no history samples, the icon is hidden and the text reads "n/a", even
                    // though the icon was just set from the live level.
                    power_image.setVisibility(View.GONE);

                    powerTextView.setText("n/a");
                }


            } else {

                if(device.syncing())
                {
                    power_image.setVisibility(View.GONE);
                    powerTextView.setText(R.string.syncing);
                }
                else
                {

                    power_image.setVisibility(View.GONE);
                    powerTextView.setText(R.string.not_syncing);
                }

            }

        }

        // Fills the image, logo and model text from brand and model first, so the two special
        // cases below can overwrite them.
        WatchModelHelper.fillViewsForBrandAndModel(
                activity, brandId, modelId, watchImageView, brandImageView, modelNumberTextView);

        // Hardware 30, brand 0 with models 22 and 23 get fixed images and model strings in place
        // of the helper's values.
        if(device.hardwareVersion() == 30 && (device.brandId() == 0 && device.modelId() == 22)  )
        {
            watchImageView.setImageResource(R.drawable.spine_fenix_black2);
            modelNumberTextView.setText("FC-281WHD3ERD2B");
        }

        if(device.hardwareVersion() == 30 && (device.brandId() == 0 && device.modelId() == 23)  )
        {
            watchImageView.setImageResource(R.drawable.spine_fenix_black6);
            modelNumberTextView.setText("FC-281WHD3ERD6B");
        }

        Log.d("getBrandID",AppPreferences.getTheme());


        // INVISIBLE keeps the spacer's space in the layout while hiding its content.
        View vee = root.findViewById(R.id.view_band_details_spacer);
        vee.setVisibility(View.INVISIBLE);
    }// end updateAll

    @Override
    public long getLastSyncTime() {
        // Supplies the device's last successful sync time to the base screen's last-sync
        // formatting.
        return device.lastSuccessfulSyncTime();
    }// end getLastSyncTime

    @Override
    public void onClick(View v) {
        getLatchedActivity();

        int clickedId = v.getId();

        // Each branch either sets fra, to be pushed at the end, or shows a dialog or acts directly
        // and leaves fra null.
        Fragment fra = null;

        if (clickedId == R.id.button_optimize) {
            // Hand alignment needs a live connection; when disconnected, only an explanatory
            // dialog is shown.
            if (device.connected()) {
                fra = new HandAlignFragment();
            } else {
                AlertDialog.Builder builder = newDialogBuilder();
                builder.setTitle(R.string.band_align_screen_title);
                builder.setMessage(R.string.band_align_error_message_cant_perform_because_disconnected);
                builder.setNegativeButton(R.string.button_text_OK, null);
                builder.show();
            }
        } // end button_optimize
        if (clickedId == R.id.button_notifications) {

            if (device.connected()) {
                try {
                    // Brand 5 bands on hardware 30 open the notification screen only if this app's
                    // NotificationService is among the enabled listeners; otherwise
                    // DeviceInfoScreen opens.
                    if (device.hardwareVersion() == 30 && device.brandId() == 5) {
                        if (notificationListenerString == null || !notificationListenerString.contains("com.valvator.applications.chronometer/com.valvator.applications.chronometer.NotificationService")) {
                            Log.d("NOTIF", "Notifications are not available for Examplebrand");

                            fra = new DeviceInfoScreen();

                        } else {
                            fra = new ScreenNotificationANCS();

                        }
                    } else {
                        fra = new ScreenNotificationANCS();

                    }
                } catch (Exception e) {
                    fra = new DeviceInfoScreen();


                }
            }else
            {

                    AlertDialog.Builder builder = newDialogBuilder();
                    builder.setTitle(R.string.band_align_screen_title);
                    builder.setMessage(R.string.band_notifications_message_cant_perform_because_disconnected);
                    builder.setNegativeButton(R.string.button_text_OK, null);
                    builder.show();

            }
        } // end button_notifications
        else if (clickedId == R.id.button_remove_band) {
            showDeleteBandDialog();
        } // end button_remove_band
        else if (clickedId == R.id.view_reset_band) {
            showResetBandDialog();
        }
        else if (clickedId == R.id.button_help) {
            Log.d("hhxx", String.valueOf(device.hardwareVersion()));
            // Strap bands (version 31) get the strap help screen; all other versions get the paged
            // help.
            if (device.hardwareVersion() == 31) {



                fra = new StrapHelpScreen();

            } else {
                fra = new HelpPagedScreen();
            }
        } // end button help_button
        else if (clickedId == R.id.button_make_primary) {
            // Makes this device primary, then applies its theme, which may recreate the activity,
            // then pops back to the home screen.
            swapPriorities();
            setTheme();
            WatchHelper.popToHome(getFragmentManager());

        } // end button_make_primary
        else if (clickedId == R.id.watch_image_view) {

        } // end watch_image_view
        else if (clickedId == R.id.button_back) {
            Bundle bundle = getArguments();
            // A nested screen finishes itself; otherwise the device list is pushed on top.
            boolean nested = bundle.getBoolean("nested", false);
            if (nested) {
                finish();
            } else {
                fra = new DeviceListScreen();
            }
        } // end button_back
        else if (clickedId == R.id.button_settings || clickedId == R.id.button_settings2) {

            // Each supported hardware version opens its own settings fragment; any other version
            // leaves fra null, but these buttons are shown only for versions 30, 18 and 33.
            if (device.hardwareVersion() == 30) {
                fra = new ButtonSetFragment();

            }
            if (device.hardwareVersion() == 18) {
                fra = new ButtonSettingsFragment();

            }
            if (device.hardwareVersion() == 33) {
                fra = new ButtonSettingsFragment2();
            }
        }
        else if (clickedId == R.id.button_ota) {


            // The update flow is offered only when an update is needed; otherwise a no-update
            // message is shown, with strap wording for version 31.
            if(FirmwareUpdate.doesDeviceNeedUpdate(device) == true)
            {
                AlertDialog.Builder builder = newDialogBuilder();

                builder.setMessage(R.string.band_ota_now_message1);
                builder.setPositiveButton(R.string.button_text_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Strap bands use a different update screen than the other versions.
                        if (device.hardwareVersion() == 31) {
                            goToFirmwareUpdateScreenStrap();

                        } else {
                            goToFirmwareUpdateScreen();
                        }

                    }
                });
                builder.setNegativeButton(R.string.int_dialog_CANCEL, null);
                builder.show();
            }
            else
            {
                AlertDialog.Builder builder = newDialogBuilder();

                if(device.hardwareVersion() == 31)
                {
                    builder.setMessage(R.string.band_ota_no_update_message_strap);

                }
                else {


                    builder.setMessage(R.string.band_ota_no_update_message);
                }


                builder.setPositiveButton(R.string.button_text_OK, null);
                builder.show();
            }

        } // end button_ota
        else if (clickedId == R.id.analytics) {
            if (device.connected()) {
                fra = new ChronometerFragment();
            } else {
                AlertDialog.Builder builder = newDialogBuilder();
                builder.setTitle(R.string.band_align_screen_title);
                builder.setMessage(R.string.band_analytics_not_connected_message);
                builder.setNegativeButton(R.string.button_text_OK, null);
                builder.show();
            }


        }
        // The new screen receives this screen's arguments, so it gets the same serial and nested
        // flag. It is added rather than replaced, so this screen stays underneath, and the back
        // stack entry lets Back return here.
        if (fra != null) {
            fra.setArguments(getArguments());
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container, fra);
            trans.addToBackStack(null);
            trans.commit();
        }

    }// end onClick

    /*
     * Go to the Firmware Update Screen.
     */
    protected void goToFirmwareUpdateScreen() {
        // Passes the fragment manager and device to FirmwareUpdateScreen, which decides whether to
        // push a screen.
        FirmwareUpdateScreen.pushScreenIfNotExist(
                getFragmentManager(), device);
    }
    private void goToFirmwareUpdateScreenStrap() {
        FirmwareUpdateFragment.pushScreenIfNotExist(
                getFragmentManager(), device);
    }

    private void swapPriorities() {
        // WatchHelper changes the stored priority; the next refresh of any device list reflects
        // the new order.
        WatchHelper.makePrimary(device);
    }

    private void setTheme() {
        int brandId = device.brandId();
        int modelId = device.modelId();
        // Negative brand or model ids are treated as unknown, and the theme is left unchanged.
        if (brandId < 0 || modelId < 0) {
            return;
        }
        final Activity activity = getLatchedActivity();
        // The activity is recreated only when AppPreferences reports that the theme actually
        // changed, so choosing the same theme causes no restart.
        if (AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(activity, brandId, modelId))) {
            activity.recreate();
        }
    }

    private void showResetBandDialog() {
        // A confirmation step comes first; the reset starts only from the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getLatchedActivity());
        builder.setTitle(getString(R.string.reset_band_dialog_title));
        builder.setMessage(getString(R.string.reset_band_dialog_message));
        builder.setPositiveButton(getString(R.string.reset_button_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                performResetBand();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_button_text_cancel), null);
        builder.show();
    }

    private void performResetBand() {
        // Asks the device to reset. A result other than OK shows an error dialog. OK shows a
        // progress dialog, which waits for the BAND_RESET_OK event.
        final com.telnonex.band.DataFormat.ResultCode result = device.resetBand();

        if (result != com.telnonex.band.DataFormat.ResultCode.OK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getLatchedActivity());
            builder.setTitle(getString(R.string.reset_band_dialog_title));
            builder.setMessage(getString(R.string.reset_band_dialog_error_message));
            // The empty listener means the button only closes the dialog.
            builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.show();
        } else {
            // resetProgressDialog is assigned only here, so a BAND_RESET_OK that arrives without a
            // prior request reaches the guarded dismiss with a null field.
            resetProgressDialog =
                    ProgressDialog.show(
                            getLatchedActivity(),
                            getString(R.string.reset_band_dialog_title),
                            getString(R.string.reset_band_dialog_wait_message));
        }
    }// end performResetBand

    private void showDeleteBandDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getLatchedActivity());
        // Strap bands (version 31) get strap wording; all other versions get the band removal
        // wording.
        if(device.hardwareVersion() == 31)
        {
            builder.setTitle(getString(R.string.band_strap_remove_dialog_title));
            builder.setMessage(getString(R.string.band_strap_remove_dialog_message));
        }
        else {


        builder.setTitle(getString(R.string.band_remove_dialog_title));
        builder.setMessage(getString(R.string.band_remove_dialog_message));
        }
        builder.setPositiveButton(getString(R.string.button_text_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                performDeleteBand();
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_button_text_cancel), null);
        builder.show();
    }// end showDeleteBandDialog

    private void performDeleteBand()
    {
        FragmentActivity activity = getLatchedActivity();

        // The progress dialog text is chosen the same way as in the confirmation dialog, by
        // version 31 or not.
        if(device.hardwareVersion() == 31)
        {
            deleteProgressDialog = ProgressDialog.show(activity,
                    getString(R.string.band_strap_remove_dialog_title),
                    getString(R.string.band_strap_removing));


        }
        else {

            deleteProgressDialog = ProgressDialog.show(activity,
                    getString(R.string.band_remove_dialog_title),
                    getString(R.string.band_removing));
        }
        // deleting is set before the database call, so refreshes already queued on the UI thread
        // do nothing.
        deleting = true;
        com.telnonex.band.Database db = com.telnonex.band.Database.database();
        Log.d("XYZ DEBUG", "Calling deleteDevice");
        // Removal is confirmed by a BAND_DELETE_COMPLETE band event, which closes the dialog and
        // leaves the screen.
        db.deleteDevice(device);
        Log.d("XYZ DEBUG", "Back from deleteDevice");
    }// end performDeleteBand

    @Override
    public void bandEvent(com.telnonex.band.BandEvent e) {
        // The activity is used without a null check in every handled case, so events are expected
        // only while the fragment is attached, which the resume and pause registration supports.
        final Activity activity = getLatchedActivity();
        switch (e.event) {

            // Connection and sync events fall through to one refresh, posted with runOnUiThread so
            // the views are changed on the UI thread.
            case CONNECTED:
            case DISCONNECTED:
            case SYNC_PROGRESS:
            case SYNC_START:

            case SYNC_END_OK:
            case SYNC_END_FAIL:
                activity.runOnUiThread(updateAllRunnable);
                break;

            case BAND_RESET_OK:
                Log.d("XYZ DEBUG", "got BAND_RESET_OK for device: " + e.device);
                // A reset event for any other serial throws AssertionError instead of being
                // ignored.
                if (!e.device.serialNumber().equals(device.serialNumber())) {
                    throw new AssertionError();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed dismiss, for example with no progress dialog, is printed, and
                        // the toast and refresh still run.
                        try {
                            resetProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(activity, R.string.reset_band_dialog_success_message, Toast.LENGTH_SHORT).show();
                        updateAll();

                    }
                });
                break;

            case BAND_DELETE_COMPLETE: {
                // The remaining devices and the theme for the new primary are computed before
                // posting; only the view and navigation work runs inside the UI runnable.
                final com.telnonex.band.Device devices[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);
                final int deviceCount = devices.length;
                final boolean performedUIThemeSwap = WatchHelper.setThemeForPrimaryDevice(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pops to home, closes the progress dialog and confirms with a toast; the
                        // activity is recreated only if the helper changed the theme.
                        WatchHelper.popToHome(getLatchedActivity().getSupportFragmentManager());
                        dismissDeleteDialog();
                        Toast.makeText(activity, R.string.removed_message, Toast.LENGTH_SHORT).show();
                        if (performedUIThemeSwap) {
                            activity.recreate();
                        }
                    }
                });
                break;
            }
        }

    }// end bandEvent

    @Override
    protected void onNewData() {
        Activity activity = getLatchedActivity();
        // Unlike bandEvent, this checks for a detached fragment before posting the refresh.
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }// end onNewData

    @Override
    public void onBluetoothStatusChanged() {
        // Calls updateAll directly rather than posting updateAllRunnable, so the deleting check is
        // skipped and the views are changed on the caller's thread.
        updateAll();
    }// end onBluetoothStatusChanged

    private void dismissDeleteDialog() {
        // Does nothing when no removal dialog exists or it is already closed, so onDestroy and the
        // delete-complete handler can both call it.
        if (deleteProgressDialog != null && deleteProgressDialog.isShowing()) {
            deleteProgressDialog.dismiss();
        }
    }// end dismissDeleteDialog

}// end class
