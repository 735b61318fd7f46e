/*
 * Shows a compass calibration screen as an activity. onCreate inflates the layout, sets up the
 * toolbar with an up arrow and wires three buttons, then initView fills a vertical RecyclerView
 * with four fixed timeline steps, the first ACTIVE and the rest INACTIVE. The back button looks up
 * the Band by the "serial" intent extra through Database, stops its compass calibration and closes
 * the screen. The cancel button is hidden, but its listener would close the screen directly.
 */
package com.valvator.applications.chronometer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.github.vipulasri.timelineview.TimelineView;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.fragments.common.Orientation;
import com.valvator.applications.chronometer.fragments.common.SessionState2;
import com.valvator.applications.chronometer.fragments.common.TimelineItem;

import java.util.ArrayList;
import java.util.List;

public class ScreenCompassCalibrationFragment extends AppCompatActivity {

    /**
     * Resolved from the "serial" extra on a back-button press; the branch that stops calibration
     * and finishes runs only while this is still null.
     */
    protected Band device;
    private List<TimelineItem> mFeedList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * The steps shown in the timeline; they are filled once by setDataListItems and then handed to
     * TimeLineAdapter.
     */
    private List<TimelineItem> mDataList = new ArrayList<>();
    public  TimelineView mTimelineView;
    private ImageView    watchImageView;
    private TimeLineAdapter mTimeLineAdapter;
    /**
     * Neither this nor mWithLinePadding is assigned in this class, so the adapter receives null
     * and false.
     */
    private Orientation mOrientation;
    private boolean mWithLinePadding;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_calibration_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getResources().getString(R.string.compass_calibraton));

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(getLinearLayoutManager());
        mRecyclerView.setHasFixedSize(true);

        Button button_actividad = (Button) findViewById(R.id.backButton);
        Button calibrate_watch = (Button) findViewById(R.id.calibrate_watch);
        Button button_sleep = (Button) findViewById(R.id.cancel_calibrate);
        // The view is hidden but still gets a listener below, so making it visible is enough for
        // it to close the screen.
        button_sleep.setVisibility(View.GONE);

        button_sleep.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                    finish();
            }
        });

        button_actividad.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View p1) {

                new DeviceDetailFragment();
                Bundle bundle = getIntent().getExtras();
                // Both conditions must hold; with no extras, or with the device already set, a
                // press does nothing, not even finish.
                if (device == null &&  bundle != null) {
                    String serial = bundle.getString("serial");
                    Database db = Database.database();
                    // The cast assumes the device stored under this serial is a Band.
                    device = (Band) db.deviceForSerial(serial);

                    // Stop compass calibration
                    device.stopCompassCalibration();
                    // The activity closes only after the stop request has been issued to the
                    // device.
                    finish();

                }
            }
        });

        initView();
    }

    private LinearLayoutManager getLinearLayoutManager() {
        return new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    }

    private void initView() {
        // Items are added before the adapter is created and attached, since no change notification
        // follows.
        setDataListItems();
        mTimeLineAdapter = new TimeLineAdapter(mDataList, mOrientation, mWithLinePadding);
        mRecyclerView.setAdapter(mTimeLineAdapter);
    }

    private void setDataListItems() {
        // The insertion order is the top-to-bottom order of the steps; only the first starts
        // ACTIVE, and every message text is empty.
        mDataList.add(new TimelineItem(getString(R.string.compass_place_flat), "",
                SessionState2.ACTIVE));
        mDataList.add(new TimelineItem(getString(R.string.compass_direction_1) , "",
                SessionState2.INACTIVE));
        mDataList.add(new TimelineItem(getString(R.string.compass_direction_2), "",
                SessionState2.INACTIVE));
        mDataList.add(new TimelineItem(getString(R.string.compass_direction_3), "",
                SessionState2.INACTIVE));
    }

}
