/*
 * Shows the details screen for one paired watch as a RecyclerView whose parallax header holds the
 * watch image, brand, model, serial, firmware, connection status and last-sync text, followed by
 * setting rows read from a bundled JSON asset. onCreate resolves the device from the "serial"
 * argument and loads the rows. onCreateView, and again onResume, build the adapter and header and
 * call updateAll, which fills the header and wires its help, user-guide and unpair buttons.
 * Tapping a row dispatches on that entry's "action" to open a follow-up screen in the nextFragment
 * container, or shows a dialog when the watch is not connected. The device field is read by all of
 * these paths, and a null device is replaced through WatchHelper.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvator.applications.chronometer.BandDetailsFragment;
import com.valvator.applications.chronometer.FirmwareUpdate;
import com.valvator.applications.chronometer.HandAlignFragment;
import com.valvator.applications.chronometer.HelpPagedScreen;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ScreenNotificationANCS;
import com.valvator.applications.chronometer.StrapHelpScreen;
import com.valvator.applications.chronometer.UserGuideFragment;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.WatchModelHelper;
import com.valvator.applications.chronometer.utils.AssetJsonLoader;
import com.valvator.applications.chronometer.utils.ParallaxAdapter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Members used here but not declared, such as root, watchImageView, deleteProgressDialog,
 * deleting, getLatchedActivity, newDialogBuilder, bluetoothEnabled and goToFirmwareUpdateScreen,
 * are inherited from BandDetailsFragment.
 */
public class MyWatchFragment extends BandDetailsFragment implements View.OnClickListener, ParallaxAdapter.ItemClickListener {

    private static final int REQUEST_CODE_ASK_PERMISSIONS_IN_SCREENNOTIFICATIONANCS = 3;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 35;

    /**
     * Re-inflated in both onCreateView and onResume, so each call replaces the previous header and
     * every header view field must be looked up again from the new one.
     */
    View headerView;

    protected ImageView brandImageView;
    protected TextView modelNumberTextView;
    protected TextView serialNumberTextView;
    protected TextView firmwareVersionTextView;
    protected TextView statusTextView;
    protected TextView statusResolveTextView;
    protected TextView lastSyncTextView;
    protected Button helpButton;
    protected Button unpairButton;
    protected Button pdfButton;
    /**
     * May still be null after the serial lookup; updateAll and onResume substitute
     * WatchHelper.whichWatchForMyWatch() before the header is filled.
     */
    protected Band device;
    private RecyclerView myRecycler;
    /**
     * The "settings" entries from the asset. Tap handling reads "action" at the same index as the
     * tapped row, so rows and entries line up only while each entry has one of the six titles the
     * row-building loops recognise.
     */
    private JsonArray dataArray;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must hold a "serial" key. The same Bundle is passed on to every screen opened
        // from here.
        String serial = getArguments().getString("serial");
        // The lookup result is cast to Band; a null result is handled later by the fallback in
        // updateAll and onResume.
        device = (Band) Database.database().deviceForSerial(serial);
        // Runs while the fragment is attached, so loadData can reach the asset through
        // getContext().
        dataArray = loadData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inherited root view is used right after this call, so it must already be in place
        // when super returns.
        super.onCreateView(inflater, container, savedInstanceState);
        myRecycler = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        // The divider is added only here; onResume reuses myRecycler without adding a second
        // decoration.
        myRecycler.addItemDecoration(new com.valvator.applications.chronometer.utils.DividerItemDecoration(getContext()));
        // Get a reference to our RecyclerView and set an adapter to display some items
        final RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.my_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Display strings built in settings order. The adapter draws row text and row count from
        // this list, not from dataArray.
        final List<String> content = new ArrayList<>();

        // Maps each known title key to its localized string resource; an entry whose title matches
        // none of the six keys adds no row. For example, titles ["band_details_button_update",
        // "align_hands_title"] give two rows, the update text followed by the align-hands text.
        for(int i = 0;i<dataArray.size();i++) {
            String title = dataArray.get(i).getAsJsonObject().get("title").getAsString();
            if(title.equals("band_details_button_update")) {
                content.add(getResources().getString(R.string.band_details_button_update));
            }
            if(title.equals("align_hands_title")){
                content.add(getResources().getString(R.string.align_hands_title));
            }
            if(title.equals("notification_title")){
                content.add(getResources().getString(R.string.notification_title));
            }
            if(title.equals("calibration_title")){
                content.add(getResources().getString(R.string.calibration_title));
            }
            if(title.equals("settings_push_setting")){
                content.add(getResources().getString(R.string.settings_push_setting));
            }
            if(title.equals( "countdown_settings_title" )){
                content.add(getResources().getString(R.string.countdown_settings_title));
            }
        }
        // Passed empty as the adapter's second argument; the rows shown come from content through
        // the overrides below.
        ArrayList lipsum = new ArrayList<>();

        // Create the parallax adapter, passing in our data
        final ParallaxAdapter<String> adapter = new ParallaxAdapter<String>(dataArray, lipsum, this) {
            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder vh, ParallaxAdapter<String> parent, int position) {
                ParallaxAdapter.ItemViewHolder holder = (ParallaxAdapter.ItemViewHolder) vh;
                holder.title.setText(content.get(position));
                // The firmware row is found by comparing the shown text with the localized update
                // string. Its notifier badge is visible only while FirmwareUpdate reports that
                // this device needs an update.
                if ( content.get(position).equals( MyWatchFragment.this.getResources().getString(R.string.band_details_button_update)) ) {
                    if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                        holder.notifier.setVisibility( View.VISIBLE );
                    } else {
                        holder.notifier.setVisibility( View.GONE );
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxAdapter<String> parallaxAdapter, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row view itself.
                return new ParallaxAdapter.ItemViewHolder(MyWatchFragment.this.getLayoutInflater().inflate(R.layout.item_with_description, parent, false));
            }

            @Override
            public int getItemCountImpl(ParallaxAdapter<String> parallaxAdapter) {
                return content.size();
            }
        };

        // Inflated against the RecyclerView only for layout parameters; setParallaxHeader is what
        // places it in the list.
        headerView = getLayoutInflater().inflate( R.layout.screen_my_watch_header, recyclerView, false );
        adapter.setParallaxHeader(headerView, recyclerView);

        // Must be assigned before updateAll, which loads the watch picture into this view.
        watchImageView = (ImageView) headerView.findViewById( R.id.watch_image );

        adapter.setOnParallaxScroll(new ParallaxAdapter.ParallaxScrollListener() {
            @Override
            public void onParallaxScroll(float percentage, float offset, View parallax) {
            }
        });

        // Set the adapter
        recyclerView.setAdapter(adapter);

        // updateAll dereferences every one of these header views, so all the lookups must happen
        // before it runs.
        brandImageView = (ImageView) headerView.findViewById( R.id.band_details_brand_image_view );
        modelNumberTextView = (TextView) headerView.findViewById( R.id.band_details_model_textview );
        serialNumberTextView = (TextView) headerView.findViewById( R.id.band_details_serial_textview );
        firmwareVersionTextView = (TextView) headerView.findViewById( R.id.band_details_firmware_textview );
        statusTextView = (TextView) headerView.findViewById( R.id.band_details_status_textview );
        statusResolveTextView = (TextView) headerView.findViewById( R.id.band_details_status_resolve_textview );
        lastSyncTextView = (TextView) headerView.findViewById( R.id.band_details_last_sync_textview );
        helpButton = (Button) headerView.findViewById( R.id.my_watch_help_button );
        unpairButton = (Button) headerView.findViewById( R.id.my_watch_unpair_button );
        pdfButton = (Button) headerView.findViewById( R.id.my_pdf_button );

        updateAll();

        return root;
    }

    /**
     * Header views are found in onCreateView and onResume instead, because the header is inflated
     * there rather than with the root layout.
     */
    @Override
    protected void bindUIComponents() {
        // Do nothing
    }

    @Override
    protected View inflateRootView(final LayoutInflater inflater, final ViewGroup container) {
        // Supplies the screen_my_watch layout as the root; it is not attached here, the caller
        // attaches it.
        return inflater.inflate( R.layout.screen_my_watch, container, false );
    }

    @Override
    protected void updateAll() {
        // With no latched activity the header is left as it is and no button listeners are set.
        FragmentActivity activity = getLatchedActivity();
        if ( activity == null ){
            return;
        }

        // Ensures a device before the header is filled. If both sources give null, the device
        // calls below throw and are caught, leaving defaults.
        if (device == null) device = WatchHelper.whichWatchForMyWatch();


        // A failed reload is only printed, and the previous dataArray stays in use.
        try {
            dataArray = loadData();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Brand and model fall back to 0 when the device calls throw, including a
        // NullPointerException from a null device, so the image helpers still receive valid ints.
        int brand = 0;
        int model = 0;
        try {
            brand = device.brandId();
            model = device.modelId();
        } catch (Exception e) {
            e.printStackTrace();
            brand = 0;
            model = 0;
        }

        // Read once so the status branch below uses one consistent value.
        boolean bluetoothEnabled = bluetoothEnabled();

        WatchModelHelper.fillViewsForBrandAndModelOnlyImage( activity, brand, model, watchImageView );
        WatchModelHelper.fillBrandImageViewAndModelTextView( activity, brand, model, brandImageView, modelNumberTextView );
        // Serial and firmware share one try block, so if reading the serial throws, the firmware
        // text is not updated.
        try {
            serialNumberTextView.setText( device.serialNumber() );
            firmwareVersionTextView.setText( device.firmwareVersion() );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Set before the status branch because the syncing case clears this text afterwards;
        // reversing the order would show a stale sync time while syncing.
        setLastSyncTimeColloquial( lastSyncTextView );

        // Status priority is syncing, then connected, then Bluetooth on (out of range), then not
        // paired. For example, not syncing, not connected, Bluetooth on and hardware version 31
        // gives the strap out-of-range text with its resolve line visible.
        try {
            if ( device.syncing() ) {
                statusTextView.setText( R.string.status_syncing );
                statusResolveTextView.setVisibility( TextView.GONE );
                lastSyncTextView.setText( "" );
            } else if ( device.connected() ) {
                statusTextView.setText( R.string.status_connected );
                statusResolveTextView.setVisibility( TextView.GONE );
            } else if ( bluetoothEnabled ) {
                if ( device.hardwareVersion() == 31 ) {
                    statusTextView.setText( R.string.watch_sync_status_out_of_range_strap );
                    statusResolveTextView.setText( R.string.watch_sync_status_resolve_out_of_range_strap );
                } else {
                    statusTextView.setText( R.string.watch_sync_status_out_of_range );
                    statusResolveTextView.setText( R.string.watch_sync_status_resolve_out_of_range );
                }
                statusResolveTextView.setVisibility( TextView.VISIBLE );
            } else {
                statusTextView.setText( R.string.watch_sync_status_watch_not_paired );
                statusResolveTextView.setText( R.string.bluetooth_be_enabled );
                statusResolveTextView.setVisibility( TextView.VISIBLE );
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Listeners are set again on every updateAll, replacing earlier ones on the same buttons.
        // The help screen shown depends on the hardware version: 31 gets StrapHelpScreen, any
        // other value gets HelpPagedScreen.
        helpButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d("PDF","helpButton");
                Fragment nextFragment;
                if ( device.hardwareVersion() == 31 ) {
                    nextFragment = new StrapHelpScreen();
                } else {
                    nextFragment = new HelpPagedScreen();
                }
                // Passes on this fragment's own arguments, so the help screen receives the same
                // "serial".
                nextFragment.setArguments(getArguments());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Replaces the nextFragment container and records the step on the back stack, so
                // Back returns to this screen.
                fragmentTransaction.replace( R.id.nextFragment, nextFragment );
                fragmentTransaction.addToBackStack( null );
                fragmentTransaction.commit();
            }
        } );
        // Opens UserGuideFragment using the same arguments and back-stack navigation as the help
        // button.
        pdfButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.d("PDF","pdfButton");
                Fragment nextFragment;

                nextFragment = new UserGuideFragment();

                nextFragment.setArguments(getArguments());
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace( R.id.nextFragment, nextFragment );
                fragmentTransaction.addToBackStack( null );
                fragmentTransaction.commit();
            }
        } );
        // Unpairing always goes through the confirmation dialog first; deletion starts only from
        // its OK button.
        unpairButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showDeleteBandDialog();
            }
        } );

    }

    /**
     * Reports connectivity as true only when an active network exists and a TCP connection to a
     * fixed host on port 53 succeeds within 1500 ms; any failure yields false.
     */
    private class InternetCheckTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected void onPreExecute() {

        }
        @Override
        protected Boolean doInBackground(String... urls) {
            ConnectivityManager connMgr = (ConnectivityManager)
                    getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // With no active network the socket attempt is skipped and the result is false.
            if (networkInfo != null) {
                try {
                    // Any exception from connect, such as a timeout or an unreachable host, lands
                    // in the catch and returns false.
                    Socket sock = new Socket();
                    SocketAddress sockaddr = new InetSocketAddress("8.8.8.8", 53);

                    sock.connect(sockaddr, 1500); // This will block no more than timeoutMs
                    sock.close();

                    return true;
                } catch (Exception e) {
                    Log.d("FirmwareUpdateScreen",e.getMessage());
                    return false;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }
    }

    /**
     * Reads the asset "my_watch_alpinerx" through AssetJsonLoader, parses it with Gson and returns
     * its "settings" array. Each entry is expected to carry "title" and "action" strings.
     */
    private JsonArray loadData(){
        String json = null;
        json = AssetJsonLoader.loadJSONFileFromAsset(getContext(), "my_watch_alpinerx");
        JsonParser parser = new JsonParser();
        JsonObject o = parser.parse(json).getAsJsonObject();
        JsonArray Jarray = o.getAsJsonArray("settings");
        // Reads the first entry, so the array must contain at least one element; an empty one
        // throws here.
        Log.e("toto", "" + Jarray.get(0).getAsJsonObject().get("title").getAsString());
        return Jarray;
    }

    /**
     * Row taps arrive with the adapter position, which indexes dataArray directly. An action
     * outside the six handled values leaves nextFragment null, so nothing happens.
     */
    @Override
    public void onClick(View view,int position) {
        Fragment nextFragment = null;
        Log.e("toto","Position : "+position);
        FragmentActivity activity = getLatchedActivity();
        // An entry without an "action" member makes get return null, and getAsString then throws.
        String action = dataArray.get(position).getAsJsonObject().get("action").getAsString();
        if(action.equals("align")){
            if (device.connected()) {
                nextFragment = new HandAlignFragment();
            } else {
                // In each not-connected case only a dialog is shown and nextFragment stays null,
                // so the navigation block at the end is skipped.
                newDialogBuilder()
                        .setTitle( R.string.align_hands_error_title )
                        .setMessage( R.string.align_hands_error_message )
                        .setNegativeButton( R.string.ok, null )
                        .show();
            }
        }else if(action.equals("notifications")){
            if (device.connected()) {
                nextFragment = new ScreenNotificationANCS();
            } else {
                newDialogBuilder()
                        .setTitle( R.string.align_hands_error_title )
                        .setMessage( R.string.notification_error_message )
                        .setNegativeButton( R.string.ok, null )
                        .show();
            }
        }else if(action.equals("crown_settings")){
            if (device.connected()) {
                nextFragment = new CrownSettingsFragment();
            } else {
                newDialogBuilder()
                        .setTitle( R.string.crown_settings_error_dialog_title )
                        .setMessage( R.string.crown_settings_error_dialog_message )
                        .setNegativeButton( R.string.ok, null )
                        .show();
            }
        }else if(action.equals("calibration")){
            if (device.connected()) {
                nextFragment = new CalibrationFragment();
            } else {
                newDialogBuilder()
                        .setTitle( R.string.crown_settings_error_dialog_title )
                        .setMessage( R.string.crown_settings_error_dialog_message )
                        .setNegativeButton( R.string.ok, null )
                        .show();
            }
        }else if(action.equals("countdown")){
            if (device.connected()) {
                nextFragment = new CountdownSettingsFragment();
            } else {
                newDialogBuilder()
                        .setTitle( R.string.crown_settings_error_dialog_title )
                        .setMessage( R.string.crown_settings_error_dialog_message )
                        .setNegativeButton( R.string.ok, null )
                        .show();
            }
        }else if(action.equals("ota")){
            // When an update is pending, the user first confirms a warning. Otherwise an
            // up-to-date message is shown, with the strap wording for hardware version 31.
            if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                final AlertDialog.Builder builder = newDialogBuilder();

                builder.setMessage( R.string.firmware_update_warning );

                builder.setPositiveButton(R.string.firmware_update_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        // get() waits for the task's Boolean before choosing between the
                        // no-internet dialog and the update screen.
                        InternetCheckTask internetCheckTask = new InternetCheckTask();
                        try {
                            Boolean result = internetCheckTask.execute(new String[]{"example"}).get();
                            // doInBackground returns only true or false, so this branch handles
                            // exactly the false case.
                            if (result != true) {
                                Log.d("FirmwareUpdateScreen","ScreenMyWatch if");
                                final AlertDialog.Builder resultDialog = newDialogBuilder();
                                resultDialog.setMessage( R.string.no_internet_connection );
                                resultDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                    }
                                });
                                resultDialog.show();
                            } else {
                                Log.d("FirmwareUpdateScreen","ScreenMyWatch else");
                                goToFirmwareUpdateScreen();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // A null listener just dismisses the dialog without an update.
                builder.setNegativeButton(R.string.firmware_update_negative_button, null);
                builder.show();
            } else {
                final AlertDialog.Builder builder = newDialogBuilder();
                if ( device.hardwareVersion() == 31 ) {
                    builder.setMessage( R.string.firmware_update_up_to_date_strap );
                } else {
                    builder.setMessage( R.string.firmware_update_up_to_date );
                }
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }

        // Shared navigation for the five connection-gated actions. The same arguments are passed
        // on so the next screen receives the same "serial".
        if (nextFragment != null) {
            nextFragment.setArguments(getArguments());
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace( R.id.nextFragment, nextFragment );
            fragmentTransaction.addToBackStack( null );
            fragmentTransaction.commit();
        }
    }

    /**
     * The header buttons get their own listeners in updateAll, so a click routed here starts no
     * navigation.
     */
    @Override
    public void onClick(View view) {
        FragmentActivity activity = getLatchedActivity();
        view.getId();
    }

    /**
     * Asks for confirmation using strap wording for hardware version 31 and band wording
     * otherwise. OK calls performDeleteBand, and Cancel only dismisses the dialog.
     */
    private void showDeleteBandDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getLatchedActivity() );

        if ( device.hardwareVersion() == 31 ) {
            builder.setTitle( getString(R.string.band_details_remove_band_strap_title ) );
            builder.setMessage( getString(R.string.band_details_remove_band_strap_message ) );
        } else {
            builder.setTitle( getString(R.string.band_details_remove_band_title ) );
            builder.setMessage( getString(R.string.band_details_remove_band_message ) );
        }

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                performDeleteBand();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), null);

        builder.show();

    }

    /**
     * The progress dialog and the deleting flag are stored in inherited fields before deleteDevice
     * is called; this method never dismisses the dialog.
     */
    private void performDeleteBand() {
        FragmentActivity activity = getLatchedActivity();

        if ( device.hardwareVersion() == 31 ) {
            deleteProgressDialog = ProgressDialog.show(activity,
                    getString( R.string.band_details_remove_band_strap_title ),
                    getString( R.string.band_details_alert_message_remove_strap ));
        } else {
            deleteProgressDialog = ProgressDialog.show(activity,
                    getString( R.string.band_details_remove_band_title ),
                    getString( R.string.band_details_alert_message_remove ));
        }

        deleting = true;
        Database db = Database.database();

        android.util.Log.d("BKC DEBUG", "Calling deleteDevice");
        db.deleteDevice(device);
        android.util.Log.d("BKC DEBUG", "Back from deleteDevice");
    }

    /**
     * Prefixes the number to a fixed suffix, for example 3 becomes "3 - android".
     */
    public String getListString(int i){
        return ""+i +" - android";
    }
    /**
     * Rebuilds the list, a new adapter and a new header, then refills the header, so the screen
     * shows current device and firmware state when returning from a screen opened here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("XXClassName", getView().getParent().getClass().getName());
        // Applied before the new adapter binds rows, since binding the firmware row passes device
        // to FirmwareUpdate.
        if (device == null) device = WatchHelper.whichWatchForMyWatch();
        dataArray = loadData();
        final List<String> content = new ArrayList<>();

        for(int i = 0;i<dataArray.size();i++) {
            String title = dataArray.get(i).getAsJsonObject().get("title").getAsString();
            if(title.equals("band_details_button_update")) {
                content.add(getResources().getString(R.string.band_details_button_update));
            }
            if(title.equals("align_hands_title")){
                content.add(getResources().getString(R.string.align_hands_title));
            }
            if(title.equals("notification_title")){
                content.add(getResources().getString(R.string.notification_title));
            }
            if(title.equals("calibration_title")){
                content.add(getResources().getString(R.string.calibration_title));
            }
            if(title.equals("settings_push_setting")){
                content.add(getResources().getString(R.string.settings_push_setting));
            }
            if(title.equals( "countdown_settings_title" )){
                content.add(getResources().getString(R.string.countdown_settings_title));
            }
        }
        ArrayList lipsum = new ArrayList<>();

        // Create the parallax adapter, passing in our data
        final ParallaxAdapter<String> adapter = new ParallaxAdapter<String>(dataArray, lipsum, this) {
            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder vh, ParallaxAdapter<String> parent, int position) {
                ParallaxAdapter.ItemViewHolder holder = (ParallaxAdapter.ItemViewHolder) vh;
                holder.title.setText(content.get(position));
                if ( content.get(position).equals( MyWatchFragment.this.getResources().getString(R.string.band_details_button_update)) ) {
                    if (FirmwareUpdate.doesDeviceNeedUpdate(device)) {
                        holder.notifier.setVisibility( View.VISIBLE );
                    } else {
                        holder.notifier.setVisibility( View.GONE );
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup parent, ParallaxAdapter<String> parallaxAdapter, int viewType) {
                return new ParallaxAdapter.ItemViewHolder(MyWatchFragment.this.getLayoutInflater().inflate(R.layout.item_with_description, parent, false));
            }

            @Override
            public int getItemCountImpl(ParallaxAdapter<String> parallaxAdapter) {
                return content.size();
            }
        };

        // This header replaces the one made in onCreateView, which is why every header view field
        // is looked up again below before updateAll.
        headerView = getLayoutInflater().inflate( R.layout.screen_my_watch_header, myRecycler, false );
        adapter.setParallaxHeader(headerView, myRecycler);

        watchImageView = (ImageView) headerView.findViewById( R.id.watch_image );

        adapter.setOnParallaxScroll(new ParallaxAdapter.ParallaxScrollListener() {
            @Override
            public void onParallaxScroll(float percentage, float offset, View parallax) {
            }
        });
        // Set the adapter
        adapter.notifyDataSetChanged();
        // Replaces the adapter set in onCreateView, dropping the old header along with it.
        myRecycler.setAdapter(adapter);
        brandImageView = (ImageView) headerView.findViewById( R.id.band_details_brand_image_view );
        modelNumberTextView = (TextView) headerView.findViewById( R.id.band_details_model_textview );
        serialNumberTextView = (TextView) headerView.findViewById( R.id.band_details_serial_textview );
        firmwareVersionTextView = (TextView) headerView.findViewById( R.id.band_details_firmware_textview );
        statusTextView = (TextView) headerView.findViewById( R.id.band_details_status_textview );
        statusResolveTextView = (TextView) headerView.findViewById( R.id.band_details_status_resolve_textview );
        lastSyncTextView = (TextView) headerView.findViewById( R.id.band_details_last_sync_textview );
        helpButton = (Button) headerView.findViewById( R.id.my_watch_help_button );
        unpairButton = (Button) headerView.findViewById( R.id.my_watch_unpair_button );
        pdfButton = (Button) headerView.findViewById( R.id.my_pdf_button );
        updateAll();
    }
}
