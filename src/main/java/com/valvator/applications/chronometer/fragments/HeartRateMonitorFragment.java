/*
 * Lists nearby Bluetooth LE heart-rate sensors, lets the user pick one to pair with the band, and
 * shows the paired sensor's name, battery level and connection state. onCreate sets up Bluetooth
 * and starts a scan, and onResume and onPause start and stop it again. Each scan result adds a new
 * advertised name to list_Of_Detected_HRM and rebuilds the list adapter. Tapping a name stores it
 * in default shared preferences under "external_hrm_paired_device", asks the band to pair with it,
 * and then reloads the paired-device info. The delete button sends a blank name and clears the
 * stored one. Band events and the load task update the same status views through helpers that post
 * to the UI thread.
 */
package com.valvator.applications.chronometer.fragments;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.logging.AppContext;
import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.utils.HrmListAdapter;
import com.valvator.applications.chronometer.utils.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Registered as a band event listener only between onResume and onPause.
 */
public class HeartRateMonitorFragment extends BaseScreen implements BandEventListener {

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    BluetoothGatt gatt;
    Button startScanningButton;
    Button stopScanningButton;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;
    BluetoothManager btManager;
    BluetoothDevice myDevice;
    ScanSettings scanSettings;
    Bundle bundle;

    /**
     * Band used for the pair and status calls; the background tasks call it directly, so it must
     * be set before onCreateView schedules them.
     */
    private Band device;
    private SwipeRevealLayout mSwipeRevealLayout;
    private ImageView mBatteryLevel, mBLEConnection;
    private TextView mTextView;
    private ImageButton mDeleteButton;
    /**
     * Distinct, non-null advertised names in the order first seen; initBLE creates it and only the
     * scan callback appends to it.
     */
    private List<String> list_Of_Detected_HRM;

    /**
     * Each UUID expands a 16-bit assigned number through convertFromInteger; of these, only the
     * heart-rate service UUID feeds the scan filter.
     */
    UUID HEART_RATE_SERVICE_UUID = convertFromInteger(0x180D);
    UUID HEART_RATE_MEASUREMENT_CHAR_UUID = convertFromInteger(0x2A37);
    UUID HEART_RATE_CONTROL_POINT_CHAR_UUID = convertFromInteger(0x2A39);
    UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = convertFromInteger(0x2902);

    public ArrayAdapter<String> mAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept so that onCreateView can repeat the serial lookup from the same saved state.
        bundle = savedInstanceState;

        // On a recreate, the band is looked up by the serial saved under "serial" and its sync is
        // halted at once; the cast assumes the database returns a Band.
        if (device == null) {
            if (bundle != null) {
                String serial = bundle.getString("serial");
                device = (Band)Database.database().deviceForSerial(serial);

                device.stop_sync();
                Log.d("External HRM", "device.stop_sync()");
            }
        }

        // initBLE must run first, because startScanning reads btAdapter and scanSettings, which it
        // sets.
        initBLE();
        startScanning();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_hrm_scanner, container, false);

        mListView = (ListView) mView.findViewById(R.id.listView);
        mTextView = (TextView) mView.findViewById(R.id.textView);
        mSwipeRevealLayout = (SwipeRevealLayout) mView.findViewById(R.id.swipe_layout);
        mBatteryLevel = (ImageView) mView.findViewById(R.id.battery_image_id);
        mBLEConnection = (ImageView) mView.findViewById(R.id.iconBLE);
        mDeleteButton = (ImageButton) mView.findViewById(R.id.delete_button);

        // btAdapter comes from initBLE in onCreate, which runs before this; if Bluetooth is off,
        // the user is asked to enable it.
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        if (device == null) {
            if (bundle != null) {
                String serial = bundle.getString("serial");
                device = (Band)Database.database().deviceForSerial(serial);
            }
        }

        // Replaces whatever the bundle lookup found, so the tasks below use the watch that
        // WatchHelper returns.
        device = WatchHelper.whichWatchForMyWatch();

        // Fills the status row first from preferences and then from the band's report.
        new LoadPairedHrmTask().execute("execute");

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Log.d("HRMScreen", "AddButton");

                // Scanning halts once a device is chosen; onResume starts it again.
                stopScanning();

                String external_hrm_device_name = mListView.getItemAtPosition(i).toString();

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).edit();
                // commit writes synchronously, so the LoadPairedHrmTask that runs after pairing
                // reads the new name.
                editor.putString("external_hrm_paired_device", external_hrm_device_name).commit();

                HeartRateMonitorFragment.this.setmSwipeRevealLayoutVisibility(true);

                mTextView.setText(external_hrm_device_name);
                // Pairs by name on a background thread; its onPostExecute then reruns
                // LoadPairedHrmTask to refresh the row.
                new PairAndRefreshTask().execute(external_hrm_device_name);
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("HRMScreen", "DeleteButton");
                // A single space is the same blank marker used in preferences; PairHrmDeviceTask
                // clears the row only when the band answers "OK".
                new PairHrmDeviceTask().execute(" ");
            }
        });

        return mView;
    }

    @Override
    public void onResume() {

        super.onResume();

        // The title is set only when this view's parent is not a support ViewPager, that is, when
        // the fragment is shown as its own screen.
        if (!getView().getParent().getClass().getName().equals("android.support.v4.view.ViewPager")) {

            setTitle(getString(R.string.back_to_settings));
        }

        // Paired with onPause, so the band listener is registered only while the fragment is
        // resumed.
        startScanning();
        BandEventDispatcher.addBandEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopScanning();
        BandEventDispatcher.removeBandEventListener(this);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initBLE() {
        btManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // getBluetoothLeScanner can return null while Bluetooth is off; startScanning retries the
        // lookup.
        btScanner = btAdapter.getBluetoothLeScanner();
        // Low-latency mode scans most aggressively, and every startScanning call reuses these
        // settings.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        // Each call to initBLE resets the list of detected names.
        list_Of_Detected_HRM = new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArrayList<String> searchForHRMDevices() {


        return new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScanning() {
        System.out.println("start scanning");

        // Retries the lookup in case Bluetooth was enabled after initBLE; if there is still no
        // scanner, the call does nothing.
        if (btScanner == null) {
            btScanner = btAdapter.getBluetoothLeScanner();
        }
        if (btScanner == null) {
            return;
        }
        // Copied into a final local so the Runnable below can capture it.
        final BluetoothLeScanner scanner = btScanner;

        List<ScanFilter> hrml_filters = new ArrayList<>();
        // Only advertisements that list the heart-rate service UUID pass this filter.
        hrml_filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(HEART_RATE_SERVICE_UUID.toString())).build());

        // startScan runs on AsyncTask's default executor, off the caller's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                scanner.startScan(hrml_filters, scanSettings, leScanCallback);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScanning() {

        System.out.println("stopping scanning");
        // If no scanner was ever obtained, there is no scan to stop.
        final BluetoothLeScanner scanner = btScanner;
        if (scanner == null) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The same leScanCallback instance that was passed to startScan identifies which
                // scan to stop.
                scanner.stopScan(leScanCallback);
            }
        });
    }

    // Expands a 16-bit short code into a full UUID on the Bluetooth base UUID
    public UUID convertFromInteger(int i) {
        // For 0x180D, value << 32 is 0x0000180D00000000, and OR with MSB gives 0x0000180D00001000,
        // so the UUID reads 0000180d-0000-1000-8000-00805f9b34fb.
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        // 0xFFFFFFFF is the int -1, so the mask leaves i unchanged before it widens to long.
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback leScanCallback =
        new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // getName can be null; such results add nothing to the list, but they still
                // rebuild the adapter when the list already holds names.
                String name = result.getDevice().getName();
                Log.d("ADDRESS : ", result.getDevice().getAddress());
                Log.d("NAME : ", String.valueOf(name));

                List<ParcelUuid> list_of_services = result.getScanRecord().getServiceUuids();

                // Names are deduplicated, so two sensors that advertise the same name appear as
                // one entry.
                if (name != null && !list_Of_Detected_HRM.contains(name)) {

                    list_Of_Detected_HRM.add(name);

                }

                if (list_Of_Detected_HRM.size() > 0) {

                    if (getContext() != null) {

                        // Each result sets a fresh adapter over the whole list; the getContext
                        // check skips this once the fragment is detached.
                        mListView.setAdapter(new HrmListAdapter(getContext(), list_Of_Detected_HRM));
                    }

                }
            }
        };

    @Override
    public void bandEvent(BandEvent event) {
        // SYNC_START and SYNC_PROGRESS halt a band sync as soon as it is reported. The HRS_STATUS
        // cases set the icon and battery visibility the same way LoadPairedHrmTask maps status 1,
        // status 2 and any other value.
        switch(event.event) {
            case SYNC_START:
                if(device != null) {
                    device.stop_sync();
                    Log.d("External HRM", "bandEvent device.stop_sync()");
                }
                break;
            case SYNC_PROGRESS:
                if(device != null) {
                    device.stop_sync();
                    Log.d("External HRM", "bandEvent device.stop_sync()");
                }
                break;
            case HRS_STATUS_CONNECTED:
                Log.d("HRSSTATUS", "HRS_STATUS_CONNECTED");
                setBLEConnectionImage(R.drawable.ic_bluetooth_santiago_24dp);
                setBatteryVisibility(true);
                break;
            case HRS_STATUS_CONNECTED_NO_BAT_STATUS:
                Log.d("HRSSTATUS", "HRS_STATUS_CONNECTED_NO_BAT_STATUS");
                setBLEConnectionImage(R.drawable.ic_bluetooth_santiago_24dp);
                setBatteryVisibility(false);
                break;
            case HRS_STATUS_BOUNDED:
                Log.d("HRSSTATUS", "HRS_STATUS_BOUNDED");
                setBLEConnectionImage(R.drawable.ic_bluetooth_disabled_black_24dp);
                setBatteryVisibility(false);
                break;
            case HRS_STATUS_NOT_FOUND:
                Log.d("HRSSTATUS", "HRS_STATUS_NOT_FOUND");
                setBLEConnectionImage(R.drawable.ic_bluetooth_disabled_black_24dp);
                setBatteryVisibility(false);
                break;
        }
    }

    /**
     * Callable from any thread, because the change is posted to the UI thread. When the fragment
     * is detached, getActivity() returns null, and the resulting exception is caught and printed,
     * so the update is dropped. INVISIBLE keeps the icon's space in the layout.
     */
    public void setBatteryVisibility(final boolean visibility){

        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(visibility)
                        mBatteryLevel.setVisibility(View.VISIBLE);
                    else
                        mBatteryLevel.setVisibility(View.INVISIBLE);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Uses the same posting and exception handling as setBatteryVisibility; only the drawable
     * changes.
     */
    public void setBatteryImage(final int imageResource){

        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mBatteryLevel.setImageResource(imageResource);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the connection icon change to the UI thread, dropping it if the fragment is detached.
     */
    public void setBLEConnectionImage(final int imageResource){

        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mBLEConnection.setImageResource(imageResource);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lets background code set the name label by posting to the UI thread.
     */
    public void setNameInTextView(final String name){

        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mTextView.setText(name);

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Called from the item click and from background tasks, so the visibility change is always
     * posted to the UI thread.
     */
    public void setmSwipeRevealLayoutVisibility(final boolean visibility){

        Log.d("HRMScreen", "setmSwipeRevealLayoutVisibility");

        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(visibility)
                        mSwipeRevealLayout.setVisibility(View.VISIBLE);
                    else
                        mSwipeRevealLayout.setVisibility(View.INVISIBLE);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Works in two steps. doInBackground shows any name stored in preferences through the
     * UI-posting helpers and then queries the band. onPostExecute, on the UI thread, overwrites
     * that with the band's report.
     */
    private class LoadPairedHrmTask extends AsyncTask<String, String, DeviceInfoResponse> {

        @Override
        protected DeviceInfoResponse doInBackground(String... params) {

            // A single space is the "nothing paired" marker, used both as the default and as the
            // value written on delete.
            String external_hrm_paired_device = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getString("external_hrm_paired_device", " ");


            if(!external_hrm_paired_device.equals(" ")){
                HeartRateMonitorFragment.this.setmSwipeRevealLayoutVisibility(true);
                HeartRateMonitorFragment.this.setNameInTextView(external_hrm_paired_device);
                HeartRateMonitorFragment.this.setBatteryVisibility(false);
                HeartRateMonitorFragment.this.setBLEConnectionImage(R.drawable.ic_bluetooth_disabled_black_24dp);
            }

            // device must be non-null here; the band's reply, which may be null, goes to
            // onPostExecute.
            return device.begin_get_hrm_device();
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(DeviceInfoResponse deviceInfoResponse) {
            if(deviceInfoResponse != null) {
                // An empty name means the band reports no paired sensor; the row then keeps
                // whatever the preference step showed.
                if (!deviceInfoResponse.data.name.isEmpty()) {
                    Log.d("External\u00a0HRM", "There is an HRM, name: " + deviceInfoResponse.data.name);

                    HeartRateMonitorFragment.this.setmSwipeRevealLayoutVisibility(true);
                    mTextView.setText(deviceInfoResponse.data.name);

                    // Battery 0 shows as unknown. Otherwise 80 gives full, 50 (any value from 31
                    // to 75) gives half, and 30 or less gives low.
                    if(deviceInfoResponse.data.battery == 0){
                        HeartRateMonitorFragment.this.setBatteryImage(R.drawable.ic_battery_unknown_black_18dp);
                    }else if(deviceInfoResponse.data.battery > 75){
                        HeartRateMonitorFragment.this.setBatteryImage(R.drawable.ic_battery_full_black_18dp);
                    }else if(deviceInfoResponse.data.battery > 30){
                        HeartRateMonitorFragment.this.setBatteryImage(R.drawable.ic_battery_50_black_18dp);
                    }else{
                        HeartRateMonitorFragment.this.setBatteryImage(R.drawable.ic_battery_low_black_18dp);
                    }

                    // Status 1 means connected with a battery reading, status 2 means connected
                    // without one, and any other value shows as disconnected.
                    if(deviceInfoResponse.data.status == 1 || deviceInfoResponse.data.status == 2){
                        HeartRateMonitorFragment.this.setBLEConnectionImage(R.drawable.ic_bluetooth_santiago_24dp);
                        if(deviceInfoResponse.data.status == 1){
                            HeartRateMonitorFragment.this.setBatteryVisibility(true);
                        }else if(deviceInfoResponse.data.status == 2){
                            HeartRateMonitorFragment.this.setBatteryVisibility(false);
                        }
                    }else{
                        HeartRateMonitorFragment.this.setBLEConnectionImage(R.drawable.ic_bluetooth_disabled_black_24dp);
                        HeartRateMonitorFragment.this.setBatteryVisibility(false);
                    }

                } else {
                    Log.d("External\u00a0HRM", "There isn't any HRM");
                }
            }
        }
    }

    /**
     * Pairs the chosen name, then always refreshes through LoadPairedHrmTask whatever the band
     * answered, because doInBackground returns null.
     */
    private class PairAndRefreshTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            String external_hrm_device_name = params[0];

            Log.d("External HRM", "ScreenHRM HRM Device: " + external_hrm_device_name);

            // The name's length is passed along with the name itself.
            Object response = device.begin_pair_hrm_device(external_hrm_device_name, external_hrm_device_name.length());
            Log.d("External HRM", "Pair Response: " + response);

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            new LoadPairedHrmTask().execute("execute");
        }
    }

    /**
     * Used by the delete button to send the blank name; only an "OK" reply hides the row and
     * resets the stored name.
     */
    private class PairHrmDeviceTask extends AsyncTask<String, String, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {

            String external_hrm_device_name = params[0];

            Log.d("External HRM", "ScreenHRM HRM Device: " + external_hrm_device_name);

            Object response = device.begin_pair_hrm_device(external_hrm_device_name, external_hrm_device_name.length());

            // response.toString() is compared, so any reply other than "OK" leaves the row and the
            // preference unchanged.
            if(response.toString().equals("OK")){

                Log.d("External HRM", "Pair Response: " + response.toString());

                // close runs here on the background thread, while the visibility change is posted
                // to the UI thread.
                mSwipeRevealLayout.close(true);
                HeartRateMonitorFragment.this.setmSwipeRevealLayoutVisibility(false);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).edit();
                // Writes the blank marker back so that LoadPairedHrmTask treats nothing as paired.
                editor.putString("external_hrm_paired_device", " ").commit();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }
    }
}
