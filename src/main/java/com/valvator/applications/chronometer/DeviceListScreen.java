/*
 * Lists every stored device, in priority order, as a band row with its image, title and a sync
 * spinner, and opens a details screen for the tapped band. The list is rebuilt from the database
 * on each resume and on each new-data callback from the base screen, while band sync start and end
 * events only redraw the existing rows. Band events are received only between onResume and
 * onPause, and both kinds of update are posted through runOnUiThread so the adapter is only
 * touched on the UI thread.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvator.applications.chronometer.fragments.MyWatchFragment;

import java.util.ArrayList;

public class DeviceListScreen extends BaseScreen implements View.OnClickListener, ListView.OnItemClickListener, com.telnonex.band.BandEventListener {

    private static final String SCREEN_TAG = "ScreenBandList";

    private ListView list;
    private DeviceAdapter adapter;
    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.screen_device_list, container, false);
        list = (ListView)root.findViewById(R.id.device_list);
        list.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so a paused list receives no band events.
        BandEventDispatcher.addBandEventListener(this);

        setTitle(getString(R.string.device_list_title));

        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * A new adapter is built from a fresh database read each time and replaces the previous one on
     * the list view.
     */
    private void updateAll() {

        com.telnonex.band.Device list[] = com.telnonex.band.Database.database().deviceListSortedBy(com.telnonex.band.DataFormat.SortOrder.PRIORITY, true);

        ArrayList<com.telnonex.band.Band> bands = new ArrayList<>();
        // Every entry must be a com.telnonex.band.Band, or the cast throws. BaseScreen's helpers use
        // an instanceof check instead.
        for (com.telnonex.band.Device d : list) bands.add((com.telnonex.band.Band) d);

        adapter = new DeviceAdapter(getLatchedActivity(), bands);
        this.list.setAdapter(adapter);
    }

    /**
     * Kept as fields so one instance of each runnable is reused for every post.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {

            updateAll();

        }
    };

    /**
     * Only redraws rows from the current adapter; getView re-reads each Band, so a changed syncing
     * state shows without rebuilding the list.
     */
    private final Runnable dataSetChangedRunnable = new Runnable() {
        @Override
        public void run() {

            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {

        Activity activity = getLatchedActivity();

        switch (v.getId()) {

            default:
                break;

        }

    }

    @Override
    public void bandEvent(com.telnonex.band.BandEvent bandEvent) {

        Activity activty = getLatchedActivity();

        // Only sync start and the two sync end events redraw the rows, so the spinner tracks
        // syncing; other events are ignored, and a null latched activity skips the update.
        switch (bandEvent.event) {

            case SYNC_START:
            case SYNC_END_OK:
            case SYNC_END_FAIL:

                if (activty != null)
                    activty.runOnUiThread(dataSetChangedRunnable);
                break;
        }

    }

    public class DeviceAdapter extends ArrayAdapter<com.telnonex.band.Band> {

        /**
         * Resource id 0 is passed because getView inflates each row itself.
         */
        public DeviceAdapter(Context context, ArrayList<com.telnonex.band.Band> devices) {
            super(context, 0, devices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLatchedActivity().getLayoutInflater();

            com.telnonex.band.Band device = getItem(position);

            // Recycled rows are reused as they are, so every view in them is set below on each
            // call, including the spinner visibility in both directions.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_device, parent, false);
            }

            int brandId = device.brandId();
            int modelId = device.modelId();

            FragmentActivity activity = getLatchedActivity();
            TextView tvTitle = (TextView) convertView.findViewById(R.id.device_title);
            ImageView iv = (ImageView) convertView.findViewById(R.id.watch_image);
            View syncProgress = convertView.findViewById(R.id.sync_progress);

            // The helper fills the image, lock image and title from the brand and model ids; the
            // two checks below then replace the image and title for two exact hardware, brand and
            // model combinations.
            WatchModelHelper.fillViewsForBrandAndModel(activity, brandId, modelId, iv,
                    (ImageView) convertView.findViewById(R.id.lock_image), tvTitle);

            if(device.hardwareVersion() == 30 && device.brandId() == 0 && device.modelId() == 22) {
                iv.setImageResource(R.drawable.addmore_075);
                tvTitle.setText("FC-281WHD3ERD2B");

            }

            if(device.hardwareVersion() == 30 && device.brandId() == 0 && device.modelId() == 23) {


                iv.setImageResource(R.drawable.addmore_076);
                tvTitle.setText("FC-281WHD3ERD6B");

            }


            // The spinner shows only while the band is syncing; GONE removes it from the row
            // layout.
            int syncProgressVisibility = device.syncing() ? View.VISIBLE : View.GONE;
            syncProgress.setVisibility(syncProgressVisibility);




            return convertView;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A null item ends the method without opening any screen.
        com.telnonex.band.Band band = adapter.getItem(position);

        Fragment fragment = null;


        if (band == null) {
            fragment = null;

        } else {

            if("newFc".equals("alpinerX")) {
                fragment = new MyWatchFragment();
                Bundle args = new Bundle();
                args.putString("serial", band.serialNumber());
                fragment.setArguments(args);
            }else{
                // The details screen receives the serial to look the band up, and nested set to
                // true.
                fragment = new BandDetailsFragment();
                Bundle args = new Bundle();
                args.putString("serial",band.serialNumber());
                args.putBoolean("nested",true);
                fragment.setArguments(args);
            }





        }
        if (fragment == null) {

            return;
        }

        FragmentManager fragmentManager = getLatchedActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Added on top with a back-stack entry, so Back returns to this list.
        fragmentTransaction.add(R.id.frame_container, fragment);
        fragmentTransaction.addToBackStack(null);


        fragmentTransaction.commit();




    }

    @Override
    protected void onNewData() {
        // Posted to the UI thread because the rebuild replaces the list adapter; with no latched
        // activity the refresh is skipped.
        Activity activty = getLatchedActivity();

        if (activty != null)
            activty.runOnUiThread(updateAllRunnable);
    }
}
