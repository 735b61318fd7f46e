/*
 * Shows one paired watch, looked up by the "serial" argument: its images, model and serial number
 * at the top, and a menu list in a RecyclerView. The list's adapter also receives a fixed list of
 * child fragments that share the same arguments. getDataSource both fills the header views and
 * builds the menu rows, and it runs again on every adapter refresh. While resumed, the fragment
 * listens for band events. Unpairing sets a deleting flag and asks the database to delete the
 * device, and the next listed band event returns to home. For hardware version 34, it also checks
 * phone GPS and loads count-up and count-down values in the background.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.AlignHandsFragment;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.FirmwareUpdate;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ScreenNotificationANCS;
import com.valvator.applications.chronometer.UserGuideFragment;
import com.valvator.applications.chronometer.WatchButtonSettingsFragment;
import com.valvator.applications.chronometer.WatchModelHelper;
import com.valvator.applications.chronometer.WorldTimeFragment;
import com.valvator.applications.chronometer.fragments.CrownSettingsFragment;
import com.valvator.applications.chronometer.fragments.HeartRateMonitorFragment;
import com.valvator.applications.chronometer.utils.DividerItemDecoration;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with BandEventDispatcher as a band listener while resumed, and handles clicks
 * on the unpair row.
 */
public class WatchDetailFragment extends BaseScreen implements View.OnClickListener, BandEventListener {
    /**
     * Menu list adapter; refreshed through updateData with a new row list and two formatted time
     * strings.
     */
    private MyWatchAdapter customAdapter;
    protected AlertDialog deleteProgressDialog;
    /**
     * Set when the user confirms unpair; while it is true, bandEvent treats the next listed event
     * as the end of the deletion.
     */
    private boolean deleting;
    /**
     * Child screens handed to the adapter; each gets this fragment's argument bundle, including
     * the serial.
     */
    private ArrayList<Fragment> fragments;
    private LinearLayout unpair;
    /**
     * The watch shown here. It can be null when no device matches the serial; statusCheck and
     * CountValueLoadTask then fall back to WatchHelper.whichWatchForMyWatch.
     */
    protected Band device;
    protected ImageView brandImageView;
    protected ImageView watchImageView;
    protected TextView modelNumberTextView;
    protected TextView serialNumberTextView;

    private RecyclerView myRecycler;

    private View root;

    /**
     * Created once by showProgressDialog and reused after that.
     */
    ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
        // The arguments are used without a null check, so they must be present. A serial with no
        // match leaves device null, which onResume checks for and which getDataSource catches.
        Bundle args = this.getArguments();
        String serial = args.getString ("serial");
        device = (Band)Database.database().deviceForSerial (serial);
        deleting = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView (inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.screen_my_watch_edit_new, container, false);
        brandImageView  = (ImageView) v.findViewById (R.id.screen_my_watch_brand_image_view);
        watchImageView  = (ImageView) v.findViewById (R.id.screen_my_watch_watch_image_view);
        modelNumberTextView  = (TextView) v.findViewById (R.id.settings_about_model_number);
        serialNumberTextView = (TextView) v.findViewById (R.id.settings_about_serial_number);

        myRecycler = (RecyclerView) v.findViewById(R.id.my_recycler);
        myRecycler.setNestedScrollingEnabled(false);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getContext());
        myRecycler.addItemDecoration(itemDecoration);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        myRecycler.setLayoutManager(mLayoutManager);
        myRecycler.setHasFixedSize(true);

        // Clicks on the unpair row go to onClick, which opens the confirmation dialog.
        unpair = (LinearLayout) v.findViewById(R.id.screen_my_watch_text_unpair_device);
        unpair.setOnClickListener(this);

        root = v;

        fragments = new ArrayList<Fragment>();

        // The adapter receives the child fragments in the order they are added here, starting with
        // the user guide and ending with the watch button settings.
        UserGuideFragment guide = new UserGuideFragment();
        guide.setArguments(this.getArguments());
        fragments.add(guide);


        HeartRateMonitorFragment hrMonitor = new HeartRateMonitorFragment();
        hrMonitor.setArguments(this.getArguments());
        fragments.add(hrMonitor);

        CrownSettingsFragment ccs = new CrownSettingsFragment();
        ccs.setArguments(this.getArguments());
        fragments.add(ccs);

        WorldTimeFragment wt = new WorldTimeFragment();
        wt.setArguments(this.getArguments());
        fragments.add(wt);

        ScreenNotificationANCS sn = new ScreenNotificationANCS();
        sn.setArguments(this.getArguments());
        fragments.add(sn);

        Diagnostics diagnostics = new Diagnostics();
        diagnostics.setArguments(this.getArguments());
        fragments.add(diagnostics);

        AlignHandsFragment align = new AlignHandsFragment();
        align.setArguments(this.getArguments());
        fragments.add(align);

        DeviceSettingsFragment ds = new DeviceSettingsFragment();
        ds.setArguments(this.getArguments());
        fragments.add(ds);

        WatchButtonSettingsFragment wb = new WatchButtonSettingsFragment();
        wb.setArguments(this.getArguments());
        fragments.add(wb);

        // getDataSource runs here, before the adapter exists, and fills the header views as a side
        // effect.
        customAdapter = new MyWatchAdapter(this.getDataSource(), device, getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()), fragments, getFragmentManager());
        myRecycler.setAdapter(customAdapter);

        return v;
    }

    /**
     * Registers the band listener on every resume and sets the title before the version-specific
     * work.
     */
    @Override
    public void onResume() {
        super.onResume();
        BandEventDispatcher.addBandEventListener (this);
        setTitle (this.getText(R.string.screen_my_watch_title_show));
        if(device!=null){
            int hardwareVersion = device.hardwareVersion();
            // Only hardware version 34 gets the GPS check and the count values; other versions
            // keep the rows built in onCreateView.
            if(hardwareVersion==34) {
                statusCheck();
                if(customAdapter!=null){
                    ArrayList<Integer> countValue = new ArrayList<>();
                    // When connected, the values load asynchronously and
                    // CountValueLoadTask.onPostExecute refreshes the adapter; the zeros returned
                    // here are never shown. When disconnected, the adapter is refreshed at once
                    // with 00:00:00 for both values.
                    if(device.connected()) {
                        countValue = getCountUpAndCountDownValue();
                    }else{
                        countValue.add(0);
                        countValue.add(0);

                        customAdapter.updateData(getDataSource(),
                                device,
                                showValueOfCountDownAndCountUp(countValue.get(0)),
                                showValueOfCountDownAndCountUp(countValue.get(1)));
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed on pause, so band events, including the one that ends a
        // deletion, are handled only while the fragment is resumed.
        BandEventDispatcher.removeBandEventListener (this);
    }

    @Override
    public void onStop() {
        super.onStop ();
    }

    @Override
    public void onStart() {
        super.onStart ();
    }

    @Override
    public void onDestroy() {
        // Closes the unpair progress dialog if the fragment is destroyed before a band event
        // dismissed it.
        dismissDeleteDialog ();
        super.onDestroy ();
    }

    /**
     * Rebuilds the menu rows and, as a side effect, refreshes the watch images, model text and
     * serial number from device. Any exception, such as one from a null device, is logged, and the
     * rows added so far are returned, possibly none.
     */
    private List<MenuItem> getDataSource() {

        List<MenuItem> data = new ArrayList<>();

        try {

            WatchModelHelper.fillViewsForBrandAndModelOnlyImage(getContext(), device.brandId(), device.modelId(), watchImageView);
            WatchModelHelper.fillBrandImageViewAndModelTextView(getContext(), device.brandId(), device.modelId(), brandImageView, modelNumberTextView);
            serialNumberTextView.setText(device.serialNumber());

            String screenMyWatchNewInfoSwitchGps = "";
            screenMyWatchNewInfoSwitchGps = getResources ().getString (R.string.screen_my_watch_new_info_switch_gps);
            String screenMyWatchNewInfoFirmwareUpdate = "";
            screenMyWatchNewInfoFirmwareUpdate = getResources ().getString (R.string.screen_my_watch_new_info_firmware_update);
            String screenMyWatchNewInfoUsageGuide = "";
            screenMyWatchNewInfoUsageGuide = getResources ().getString (R.string.screen_my_watch_new_info_usage_guide);
            String screenMyWatchNewInfoSmartNotifications = "";
            screenMyWatchNewInfoSmartNotifications = getResources ().getString (R.string.screen_my_watch_new_info_smart_notifications);
            String screenMyWatchNewInfoWatchInformation = "";
            screenMyWatchNewInfoWatchInformation = getResources ().getString (R.string.screen_my_watch_new_info_watch_information);
            String screenMyWatchNewInfoUpdateTime = "";
            screenMyWatchNewInfoUpdateTime = getResources ().getString (R.string.screen_my_watch_new_info_update_time);
            String screenMyWatchNewInfoAlignHands = "";
            screenMyWatchNewInfoAlignHands = getResources ().getString (R.string.screen_my_watch_new_info_align_hands);
            String screenMyWatchNewInfoSettings = "";
            screenMyWatchNewInfoSettings = getResources ().getString (R.string.settings);
            String screenMyWatchNewInfoOther = "";
            screenMyWatchNewInfoOther = getResources ().getString (R.string.screen_my_watch_new_info_other);
            String screenMyWatchNewInfoRepair = "";
            screenMyWatchNewInfoRepair = getResources ().getString (R.string.increased_stability_battery_percentage_on_the_watch);
            String screenMyWatchNewInfoLocaliseWatch = "";
            screenMyWatchNewInfoLocaliseWatch = getResources ().getString (R.string.screen_my_watch_new_info_localise_watch);
            String screenMyWatchNewInfoRateMe = "";
            screenMyWatchNewInfoRateMe = getResources ().getString (R.string.screen_my_watch_new_info_rate_me);
            String screenMyWatchNewInfoShare = "";
            screenMyWatchNewInfoShare = getResources ().getString (R.string.screen_my_watch_new_info_share);
            String screenMyWatchNewInfoDevice = "";
            screenMyWatchNewInfoDevice = getResources ().getString (R.string.screen_my_watch_new_info_device);
            String screenMyWatchNewInfoUnpairDevice = "";
            screenMyWatchNewInfoUnpairDevice = getResources ().getString (R.string.screen_my_watch_new_info_unpair_device);
            String screenMyWatchNewInfoResetSettings = "";
            screenMyWatchNewInfoResetSettings = getResources ().getString (R.string.screen_my_watch_new_info_reset_settings);
            String screenMyWatchNewInfoResetWatch = "";
            screenMyWatchNewInfoResetWatch = getResources ().getString (R.string.screen_my_watch_new_info_reset_watch);
            String screenMyWatchNewInfoWatchButton = "";
            screenMyWatchNewInfoWatchButton = getResources ().getString (R.string.screen_my_watch_new_info_watch_button);

            // Both operands are literals, so this test is false and the next one is true; the rows
            // come from the second branch.
            if ("newFc".equals ("AlpinerX")) {

                data.add(new MenuItem(screenMyWatchNewInfoSmartNotifications, true, false, false, false, false, false));

                // The firmware update row takes the place of the usage guide row when the device
                // needs an update.
                if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                    data.add(new MenuItem(screenMyWatchNewInfoFirmwareUpdate, false, true, false, false, false, false));
                } else {
                    data.add(new MenuItem(screenMyWatchNewInfoUsageGuide, false, true, false, false, false, false));
                }

                data.add(new MenuItem(screenMyWatchNewInfoWatchInformation, false, false, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoAlignHands, false, false, false, false, true, false));
                data.add(new MenuItem(screenMyWatchNewInfoUpdateTime, false, false, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoSettings, true, false, false, false, false, false));
                data.add(new MenuItem(screenMyWatchNewInfoWatchButton, false, false, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoRepair, false, true, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoSwitchGps, false, true, true, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoShare, false, true, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoRateMe, false, true, false, false, false, false));


                data.add(new MenuItem(screenMyWatchNewInfoResetWatch, false, false, false, false, true, false));
                data.add(new MenuItem(screenMyWatchNewInfoOther, true, false, false, false, false, false));
                data.add(new MenuItem(screenMyWatchNewInfoOther, false, false, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoLocaliseWatch, false, false, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoDevice, true, false, false, false, false, false));
                data.add(new MenuItem(screenMyWatchNewInfoUnpairDevice, false, false, false, false, false, true));
                data.add(new MenuItem(screenMyWatchNewInfoResetSettings, false, false, false, false, false, true));

                data.add(new MenuItem(getResources().getString(R.string.screen_my_cloud_title), true, false, false, false, false, false));
                data.add(new MenuItem(getResources().getString(R.string.screen_my_cloud_title), false, true, false, false, false, false));
                data.add(new MenuItem(getResources().getString(R.string.screen_my_watch_edit_import_watchface_from_qlocktwo), false, true, false, false, false, false));
                //For blank space
                data.add(new MenuItem("", true, false, false, false, false, false));

            } else if ("newFc".equals ("newFc")) {

                // Rows always added in this branch are notifications, firmware update or usage
                // guide, watch information, settings, the battery-stability row, device and
                // unpair, and a trailing empty-label row. The hardware checks below add the rest.
                data.add(new MenuItem(screenMyWatchNewInfoSmartNotifications, true, false, false, false, false, false));

                if (FirmwareUpdate.doesDeviceNeedUpdate (device)) {
                    data.add(new MenuItem(screenMyWatchNewInfoFirmwareUpdate, false, true, false, false, false, false));
                } else {
                    data.add(new MenuItem(screenMyWatchNewInfoUsageGuide, false, true, false, false, false, false));
                }

                data.add(new MenuItem(screenMyWatchNewInfoWatchInformation, false, false, false, false, false, true));


                data.add(new MenuItem(screenMyWatchNewInfoSettings, true, false, false, false, false, false));
                // The watch button row appears only for hardware versions 18, 30, 33 and 34;
                // version 31, for example, gets none.
                if ((device.hardwareVersion () == 18)
                    || (device.hardwareVersion () == 30)
                    || (device.hardwareVersion () == 33)
                    || (device.hardwareVersion () == 34)) {
                    data.add(new MenuItem(screenMyWatchNewInfoWatchButton, false, false, false, false, false, true));
                }

                data.add(new MenuItem(screenMyWatchNewInfoRepair, false, true, false, false, false, true));


                // Only versions 30 and 34 get the two "other" rows and the locate-watch row.
                if ((device.hardwareVersion () == 30)
                    || (device.hardwareVersion () == 34)) {
                    data.add(new MenuItem(screenMyWatchNewInfoOther, true, false, false, false, false, false));
                    data.add(new MenuItem(screenMyWatchNewInfoOther, false, false, false, false, false, true));
                    data.add(new MenuItem(screenMyWatchNewInfoLocaliseWatch, false, false, false, false, false, true));
                }

                data.add(new MenuItem(screenMyWatchNewInfoDevice, true, false, false, false, false, false));
                data.add(new MenuItem(screenMyWatchNewInfoUnpairDevice, false, false, false, false, false, true));
                data.add(new MenuItem("", true, false, false, false, false, false));

            }
        }
        catch (Exception e) {
            e.printStackTrace ();
            Log.d ("ScreenMyWatchNewApliner", e.toString ());
        }

        return data;
    }

    @Override
    public void onClick(View v) {
        if (v.getId () == R.id.screen_my_watch_text_unpair_device) {
            showDeleteBandDialog ();
        }

    }

    /**
     * The UI work is posted with runOnUiThread, so it runs on the main thread whichever thread
     * delivers the event.
     */
    @Override
    public void bandEvent(BandEvent event) {

        final Activity activity = this.getLatchedActivity ();
        switch (event.event) {
            case SYNC_START:
            case SYNC_END_OK:
            case SYNC_PROGRESS:
            case CONNECTED:
            case DISCONNECTED:
            case BAND_DELETE_COMPLETE:
                // Outside a deletion these events are ignored. During one, any of the six listed
                // events, not only BAND_DELETE_COMPLETE, pops back to home, closes the progress
                // dialog and shows the deleted toast.
                if (deleting) {
                    activity.runOnUiThread (new Runnable () {
                        @Override
                        public void run() {
                            WatchHelper.popToHome (getLatchedActivity ().getSupportFragmentManager ());
                            dismissDeleteDialog ();
                            Toast.makeText (activity, R.string.band_delete_toast, Toast.LENGTH_SHORT).show ();

                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    // When the phone's GPS is off, remember that and update the GPS setting of a hardware 34 watch
    public  void statusCheck() {

        final LocationManager manager = (LocationManager) getContext().getSystemService(getContext().LOCATION_SERVICE);

        // Nothing happens while GPS is on; the preference is not set back to true here.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            AppPreferences.setGPSEnabled(false);

            Bundle args = this.getArguments();

            // The device is resolved in this order: keep the current one, else look up the
            // argument serial, else fall back to WatchHelper.whichWatchForMyWatch.
            if((device == null) && (args != null)) {
                String serial = args.getString("serial");
                device = (Band) Database.database().deviceForSerial(serial);
            }

            if (device == null) device = WatchHelper.whichWatchForMyWatch();
            if(device.hardwareVersion()==34){
                device.begin_enable_gps(1);
            }
        }
    }

    /**
     * Formats seconds as hh:mm:ss with at least two digits per field. For example, 3725 gives 1 h,
     * 2 min and 5 s, so 01:02:05. Hours are not wrapped, so 360000 gives 100:00:00.
     */
    private String showValueOfCountDownAndCountUp(int s){

        int val1=s/3600;//hour
        int val2=(s%3600)/60;//minute
        int val3=(s%60);//second

        DecimalFormat formatter = new DecimalFormat("00");

        return formatter.format(val1)+":"+formatter.format(val2)+":"+formatter.format(val3);

    }

    /**
     * Starts CountValueLoadTask and returns two zeros at once; the real values reach the adapter
     * later through the task's onPostExecute, not through this return value.
     */
    public ArrayList<Integer> getCountUpAndCountDownValue(){
        ArrayList<Integer> countValue = new ArrayList<>();

        new CountValueLoadTask().execute("execute");

        countValue.add(0);
        countValue.add(0);

        return countValue;
    }

    private class CountValueLoadTask extends AsyncTask <String, String, ArrayList<Integer>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Integer> doInBackground(String... values) {

            // Index 0 is count-up and index 1 is count-down, matching the order used in
            // onPostExecute.
            Band band = device != null ? device : WatchHelper.whichWatchForMyWatch();
            ArrayList<Integer> countValue = new ArrayList<>();

            // The band calls run here, off the UI thread.
            countValue.add(band.begin_get_countup());
            countValue.add(band.begin_get_countdown());

            return countValue;
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> result) {
            super.onPostExecute(result);

            // The adapter gets a freshly built row list plus both values formatted by
            // showValueOfCountDownAndCountUp; for example, 90 seconds shows as 00:01:30.
            if(customAdapter!=null){
                customAdapter.updateData(getDataSource(),
                        device,
                        showValueOfCountDownAndCountUp(result.get(0)),
                        showValueOfCountDownAndCountUp(result.get(1)));
            }
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }
    }

    /**
     * Creates one cancelable progress dialog on the first call and shows the same one on later
     * calls.
     */
    private void showProgressDialog() {
        if( progressDialog == null ) {
            progressDialog = ProgressDialog.show (this.getContext(),
                    this.getContext().getResources().getString (R.string.screen_my_watch_please_wait),
                    "");

            progressDialog.setCancelable (true);
        }

        progressDialog.show ();
    }

    /**
     * Does nothing when no dialog was created or when it is already hidden.
     */
    private void dismissProgressDialog() {
        if( progressDialog != null  &&
                progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
    }

    /**
     * Hardware version 31 gets its own title and message, and every other version shares one pair.
     * Only the positive button starts the deletion; the negative one just closes the dialog.
     */
    private void showDeleteBandDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder (this.getContext());

        if(device.hardwareVersion () == 31){
            builder.setTitle (this.getContext().getResources().getString (R.string.screen_unpair_title1));
            builder.setMessage (this.getContext().getResources().getString (R.string.screen_unpair_message1));
        }else{
            builder.setTitle (this.getContext().getResources().getString (R.string.screen_unpair_title));
            builder.setMessage (this.getContext().getResources().getString (R.string.screen_unpair_message));
        }
        builder.setPositiveButton (this.getContext().getResources().getString (R.string.ok), new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before the deletion starts, so a band event that arrives during
                // deleteDevice is already treated as the end of the unpair.
                deleting = true;
                performDeleteBand ();
            }
        });
        builder.setNegativeButton (this.getContext().getResources().getString (R.string.page_done), null);
        builder.show ();
    }
    /**
     * Shows the progress dialog first and then asks the database to delete the device. The dialog
     * stays up until bandEvent or onDestroy dismisses it.
     */
    private void performDeleteBand() {

        if(device.hardwareVersion () == 31) {
            deleteProgressDialog =
                    ProgressDialog.show (
                            this.getContext(),
                            this.getContext().getResources().getString (R.string.screen_unpair_title1),
                            this.getContext().getResources().getString (R.string.screen_unpair_message3));
        }else {
            deleteProgressDialog =
                    ProgressDialog.show (
                            this.getContext(),
                            this.getContext().getResources().getString (R.string.screen_unpair_title),
                            this.getContext().getResources().getString (R.string.screen_unpair_message2));
        }

        Database db = Database.database ();

        Log.d ("DEV DEBUG", "Calling deleteDevice");
        db.deleteDevice (device);
        Log.d ("DEV DEBUG", "Back from deleteDevice");
    }



    /**
     * Called from the band event handler and from onDestroy; it skips a dialog that is null or
     * already hidden.
     */
    private void dismissDeleteDialog() {
        if (deleteProgressDialog != null  &&  deleteProgressDialog.isShowing ()) {
            deleteProgressDialog.dismiss ();
        }
    }

}
