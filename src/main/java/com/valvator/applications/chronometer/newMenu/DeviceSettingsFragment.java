/*
 * Shows the settings menu for one band, found by the "serial" fragment argument, as a RecyclerView
 * list driven by SensorMenuAdapter. onCreate looks up the device, and onCreateView builds the
 * adapter from getDataSource() and a DeviceDetailFragment. onResume then fills in altitude and
 * pressure values, but only for hardware version 34. When the band is connected, AltitudeTask
 * reads the calibration off the main thread and onPostExecute pushes the numbers into the adapter.
 * When it is not connected, zeros are shown at once. The device and customAdapter fields are
 * shared by the lifecycle methods and the task, so onCreate and onCreateView must run before
 * onResume.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.fragments.DeviceDetailFragment;
import com.valvator.applications.chronometer.utils.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings menu for a single device.
 */
public class DeviceSettingsFragment extends BaseScreen implements View.OnClickListener, BandEventListener
{

    /**
     * Created on the first showProgressDialog call and reused after that, so one dialog instance
     * serves every show and dismiss.
     */
    ProgressDialog progressDialog;
    private View root;
    /**
     * Set once in onCreate from the serial argument; onResume checks it for null before using it.
     */
    protected Band device;
    private RecyclerView myRecycler;

    private SensorMenuAdapter customAdapter;
    private ArrayList<Fragment> fragments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments bundle holding "serial"; getArguments()
        // returns null when no bundle was set, and this line would then throw.
        String parms = getArguments().getString("serial");
        device = (Band) Database.database().deviceForSerial(parms);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_change_device_id, container, false);
        myRecycler = (RecyclerView) root.findViewById(R.id.list);
        // Nested scrolling is turned off so the list scrolls as part of the layout that contains
        // it rather than on its own.
        myRecycler.setNestedScrollingEnabled(false);
        myRecycler.addItemDecoration(new DividerItemDecoration(getContext()));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        myRecycler.setLayoutManager(linearLayoutManager);
        // The RecyclerView's size does not depend on the adapter's contents, so data updates from
        // updateData do not force a re-layout of the list itself.
        myRecycler.setHasFixedSize(true);

        fragments = new ArrayList<>();

        Fragment fragment = new DeviceDetailFragment();
        // The detail page receives the same arguments bundle, so it resolves the same serial as
        // this menu.
        fragment.setArguments(getArguments());
        fragments.add(fragment);

        // The adapter is built before onResume runs, which is why the altitude and pressure update
        // in onResume can rely on customAdapter being set.
        customAdapter = new SensorMenuAdapter(getDataSource(), device, getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()), fragments, getFragmentManager());
        myRecycler.setAdapter(customAdapter);
        return root;
    }

    @Override
    public void bandEvent(BandEvent event)
    {

    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setTitle(getString(R.string.title_device_detail));

        if (device != null)
        {
            // Only hardware version 34 gets altitude and pressure values; every other version
            // keeps the menu exactly as onCreateView built it.
            if (device.hardwareVersion() == 34 && customAdapter != null)
            {
                ArrayList<Integer> result = new ArrayList<>();
                if (device.connected())
                {
                    // The returned list holds only placeholder zeros and is not used here; the
                    // real readings reach the adapter later, through AltitudeTask.onPostExecute.
                    getAltitudeAndPressure();
                }
                else
                {
                    // With the band disconnected, both values are shown as "0 " (with a trailing
                    // space) without touching the watch.
                    result.add(0);
                    result.add(0);
                    customAdapter.updateData(getDataSource(), device, result.get(0) + " ", result.get(1) + " ");
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Builds five fixed entries from string resources, and the boolean flags choose how
     * SensorMenuAdapter renders each row. If getResources() throws, for example when the fragment
     * is not attached, the items added before the failure are returned.
     */
    private List<MenuItem> getDataSource()
    {
        List<MenuItem> menuOptions = new ArrayList<>();
        try
        {
            menuOptions.add(new MenuItem(getResources().getString(R.string.tag_activity_monitor), false, true, false, false, false, true));
            menuOptions.add(new MenuItem(getResources().getString(R.string.auto_read_dan), false, true, false, false, false, true));
            menuOptions.add(new MenuItem(getResources().getString(R.string.calibrate_altitude_barometer), false, false, false, false, true, false));
            menuOptions.add(new MenuItem(getResources().getString(R.string.onscreen_autoOrientation), false, false, false, false, false, true));
            menuOptions.add(new MenuItem(getResources().getString(R.string.calibrate_compass), false, true, false, false, false, false));
        }
        catch (Exception e)
        {
            // return the items added before the failure
        }
        return menuOptions;
    }

    /**
     * Starts the background read and returns straight away with [0, 0]; it does not wait for or
     * return the values that were read.
     */
    public ArrayList<Integer> getAltitudeAndPressure()
    {
        ArrayList<Integer> result = new ArrayList<>();
        new AltitudeTask().execute("execute");
        result.add(0);
        result.add(0);
        return result;
    }

    /**
     * Reads the altitude and pressure calibration from the watch and shows them in the menu.
     */
    private class AltitudeTask extends AsyncTask<String, String, ArrayList<Integer>>
    {

        @Override
        protected ArrayList<Integer> doInBackground(String... arg0)
        {
            // Falls back to WatchHelper.whichWatchForMyWatch() when this fragment has no device.
            // onPostExecute still passes the fragment's own device field to the adapter.
            Band device = DeviceSettingsFragment.this.device != null ? DeviceSettingsFragment.this.device : WatchHelper.whichWatchForMyWatch();
            ArrayList<Integer> result = new ArrayList<>();
            // The raw pressure calibration is divided by 10 and later truncated to an int, e.g.
            // 10132 gives 1013.
            Float pressure = (float) (device.read_pressure_calibration() / 10);
            // Metres are kept when the distance setting is metric; otherwise they are converted to
            // feet at 3.280839895 feet per metre. For example, 100 m becomes 328.08, which is
            // shown as 328.
            Double altitude = AppPreferences.isMetricDistance() ? device.read_altitude_calibration() : Double.valueOf(device.read_altitude_calibration()) * 3.280839895d;
            // Index 0 holds altitude and index 1 holds pressure; onPostExecute reads them in that
            // order.
            result.add(altitude.intValue());
            result.add(pressure.intValue());
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Integer> result)
        {
            super.onPostExecute(result);
            // Runs on the main thread after the read finishes; the menu items are rebuilt before
            // they are passed to the adapter with the new values.
            if (customAdapter != null)
            {
                customAdapter.updateData(getDataSource(), device, "" + result.get(0), "" + result.get(1));
            }
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate(String... text)
        {
        }
    }

    /**
     * Creates a cancelable dialog only once, titled with the please-wait string, and shows it on
     * every call.
     */
    private void showProgressDialog()
    {
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog.show(getContext(),
                    getContext().getResources().getString(R.string.dialog_title_please_wait),
                    "");
            progressDialog.setCancelable(true);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog()
    {
        // Dismisses only a dialog that exists and is showing, so calling this twice or before
        // showProgressDialog has no effect.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
