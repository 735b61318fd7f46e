/*
 * Runs a step-by-step compass calibration screen for one band, found through the "serial" entry in
 * the fragment's arguments. onCreateView builds a four-row timeline in a RecyclerView, Stop,
 * Cancel and Try again buttons, and a hidden circular progress bar. Once onResume registers the
 * fragment with BandEventDispatcher, bandEvent turns each compass state event into prepared
 * Runnables posted to the activity's UI thread. Each state Runnable clears the shared mDataList,
 * refills it with four items whose ACTIVE flags show how far calibration has got, and hands it to
 * the adapter. The two button Runnables switch between the running layout (only Stop) and the
 * finished layout (Cancel and Try again).
 */
package com.valvator.applications.chronometer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.SyncHelperNotificationStateTracker;
import com.github.vipulasri.timelineview.TimelineView;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.fragments.common.Orientation;
import com.valvator.applications.chronometer.fragments.common.SessionState2;
import com.valvator.applications.chronometer.fragments.common.TimelineItem;

import java.util.ArrayList;
import java.util.List;

public class CompassCalibrationFragment  extends BaseScreen implements BandEventListener {
    /**
     * Log lines from this fragment go out under the logger obtained for
     * SyncHelperNotificationStateTracker, not under this class.
     */
    private static final Logger2 log = Logger2.getLogger(SyncHelperNotificationStateTracker.class);

    private static final String TAG = CompassCalibrationFragment.class.getSimpleName();

    /**
     * Visible only while COMPASS_STATE_PROGRESS events arrive; every other compass state and the
     * initial setup hide it.
     */
    CircularProgressBar circularProgressBar1;

    private RecyclerView mRecyclerView;
    public TimelineView mTimelineView;
    private boolean mWithLinePadding;
    private Orientation mOrientation;
    /**
     * Target for every runOnUiThread call and the source of string resources in the
     * setDataListItems methods. It is reassigned from getActivity or getLatchedActivity as events
     * arrive.
     */
    private Activity activity;
    private List<TimelineItem> mFeedList;
    /**
     * Single list shared with the adapter. initView fills it first, and every state Runnable
     * clears and refills it on the UI thread before calling updateList.
     */
    private List<TimelineItem> mDataList = new ArrayList<>();
    private TimeLineAdapter mTimeLineAdapter;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Handler handler;
    private Runnable handlerTask;

    protected Band device;

    private LinearLayout main_layout;

    private Button bt_cancel;

    private Button bt_stop;

    private Button bt_tryagain;

    private ImageView watchImageView;

    /**
     * The serial number parameter is not used. The fragment reads its band from a "serial" entry
     * in its arguments, which must be set before onCreateView runs because getArguments() is
     * dereferenced there.
     */
    public static CompassCalibrationFragment newInstance(String deviceSerialNumber)
    {
        return new CompassCalibrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("CompassCalibration", "onCreateView");

        View v = inflater.inflate(R.layout.fragment_compass, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(getLinearLayoutManager());
        mRecyclerView.setHasFixedSize(true);



        // Must be set before initView runs, because the timeline rows read their step titles
        // through this field.
        activity = getActivity();
        log.info("OnCreate view Activity "+activity);

        final Bundle args = getArguments();
        String serialNum = args.getString("serial");
        // The band comes from the Database singleton by serial and is cast to Band. All three
        // button handlers call calibration methods on it.
        device = (Band) Database.database().deviceForSerial(serialNum);


        bt_cancel = v.findViewById(R.id.bt_cancel);
        bt_tryagain = v.findViewById(R.id.bt_tryagain);
        bt_stop = v.findViewById(R.id.bt_stop);
        main_layout = v.findViewById(R.id.main_layout);

        // Starts in the running layout, with only Stop visible, which is the same state
        // updateUIButtonInit produces.
        bt_cancel.setVisibility(View.GONE);
        bt_tryagain.setVisibility(View.GONE);

        // Stop and Cancel behave identically: they end calibration on the device, then call
        // finish().
        bt_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                device.stopCompassCalibration();
                finish();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                device.stopCompassCalibration();
                finish();
            }
        });

        // Restarts calibration. The running session is stopped first. The timeline and buttons are
        // reset to step one only while the fragment is still attached, and then calibration begins
        // again on the device.
        bt_tryagain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                device.stopCompassCalibration();
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState0);
                    activity.runOnUiThread(updateUIButtonInit);
                }
                device.beginCompassCalibration();

            }
        });

        initView();

        // The ring is drawn green with width 30 and stays hidden until the first progress event
        // makes it visible.
        circularProgressBar1 =  v.findViewById(R.id.custom_progressBar4);

        circularProgressBar1.setProgressColor(Color.GREEN);
        circularProgressBar1.setProgressWidth(30);
        circularProgressBar1.setVisibility(View.GONE);
        return v;
    }
    /**
     * Vertical list, not reversed, so the steps read from top to bottom in list order.
     */
    private LinearLayoutManager getLinearLayoutManager() {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    /**
     * Fills mDataList with the step-one rows, then gives the adapter that same list together with
     * the current orientation and line-padding values.
     */
    private void initView() {
        setDataListItems_0();
        mTimeLineAdapter = new TimeLineAdapter(mDataList, mOrientation, mWithLinePadding);

        mRecyclerView.setAdapter(mTimeLineAdapter);

    }
    /**
     * Step one: only the first of four rows is ACTIVE. If an IllegalStateException is thrown
     * partway, the rows already added stay in the list and the rest are missing.
     */
    private void setDataListItems_0(){
        try{
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_1), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_2), "", SessionState2.INACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_3), "", SessionState2.INACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_4), "", SessionState2.INACTIVE));
        }catch(IllegalStateException is){
            is.printStackTrace();
        }

    }
    /**
     * Step two: the first two rows are ACTIVE and the last two INACTIVE.
     */
    private void setDataListItems_1(){
        try {
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_1), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_2), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_3), "", SessionState2.INACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_4), "", SessionState2.INACTIVE));
        }catch(IllegalStateException is){
            is.printStackTrace();
        }

    }
    /**
     * Step three: the first three rows are ACTIVE, shown while progress events arrive.
     */
    private void setDataListItems_2(){
        try{
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_1), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_2), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_3), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_4), "", SessionState2.INACTIVE));
        }catch(IllegalStateException is){
            is.printStackTrace();
        }

    }
    /**
     * All four rows are ACTIVE, and the fourth row carries the success title instead of the step_4
     * text.
     */
    private void setDataListItems__success(){
        try {
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_1), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_2), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_3), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.compass_calibration_success_title), "", SessionState2.ACTIVE));
        }catch(IllegalStateException is){
            is.printStackTrace();
        }

    }
    /**
     * Same as the success list, but the fourth row carries the timeout title. Both the failure and
     * the timeout Runnables use it.
     */
    private void setDataListItems_error(){
        try {
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_1), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_2), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.step_3), "", SessionState2.ACTIVE));
            mDataList.add(new TimelineItem(activity.getResources().getString(R.string.compass_calibration_timeout_title), "", SessionState2.ACTIVE));
        }catch(IllegalStateException is){
            is.printStackTrace();
        }

    }

    /**
     * Maps each compass state event to UI work. All view changes are posted through
     * activity.runOnUiThread, whichever thread delivers the event. Runnables posted from one call
     * run in the order given, so the timeline is rebuilt before the buttons switch.
     */
    @Override
    public void bandEvent(BandEvent _event)
    {
        getLatchedActivity();

        // Only events whose name contains COMPASS are written to the debug log.
        if(_event.event.toString().contains("COMPASS")){
            Log.d(TAG, "ABBandEvent event: " + _event.event);
        }
        switch(_event.event){
            case COMPASS_STATE_MAX_PROGRESS:
                log.info("CATCH GOOD NOTIF MAX_PROGRESS");
                break;
            // The device is waiting to be held level: the ring is hidden, the timeline goes back
            // to step one, and the running buttons are shown.
            case COMPASS_STATE_WAIT_HORIZONTAL:
                log.info("CATCH GOOD NOTIF WAIT_HORIZONTAL");
                if(getActivity() != null){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            circularProgressBar1.setVisibility(View.GONE);
                        }
                    });
                }
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState0);
                    activity.runOnUiThread(updateUIButtonInit);
                }
                break;
            // Levelling is finished: the ring is hidden and the timeline advances to two ACTIVE
            // rows.
            case COMPASS_STATE_HORIZONTAL_DONE:
                if(getActivity() != null){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            circularProgressBar1.setVisibility(View.GONE);
                        }
                    });
                }
                if(getActivity() != null){
                    log.info("CATCH GOOD NOTIF HORIZONTAL_DONE");
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState1);
                    activity.runOnUiThread(updateUIButtonInit);
                }
                break;
            // Posts the success timeline, the finished buttons and the success dialog, then
            // requests two back-stack pops from the activity's fragment manager.
            case COMPASS_STATE_CAL_SUCCEEDED:
                log.info("CATCH GOOD NOTIF CAL_SUCCEEDED");
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState_success);
                    activity.runOnUiThread(updateUIButton);

                    getActivity().getSupportFragmentManager().popBackStack();
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            // Failure and timeout both show the error timeline and the finished buttons; only the
            // dialog title differs.
            case COMPASS_STATE_CAL_FAILED:
                log.info("CATCH GOOD NOTIF CAL_FAILED");
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState_fail);
                    activity.runOnUiThread(updateUIButton);
                }
                break;
            case COMPASS_STATE_CAL_TIMEOUT:
                log.info("CATCH GOOD NOTIF CAL_TIMEOUT");
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState_timeout);
                    activity.runOnUiThread(updateUIButton);
                }
                break;
            // Only the buttons switch to Cancel and Try again. The timeline keeps whatever step it
            // last showed.
            case COMPASS_STATE_CAL_ABORTED:
                log.info("CATCH GOOD NOTIF CAL_ABORTED");
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateUIButton);
                }
                break;
            // Example: param1 = 42.7 is cast to int 42, so the ring shows 42. Before that, the
            // timeline shows three ACTIVE rows and main_layout is hidden, leaving the ring as the
            // main view.
            case COMPASS_STATE_PROGRESS:
                log.info("CATCH GOOD NOTIF PROGRESS "+_event.param1);
                if(getActivity() != null)
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            circularProgressBar1.setVisibility(View.VISIBLE);
                        }
                    });
                if(getActivity() != null){
                    activity = getLatchedActivity();
                    activity.runOnUiThread(updateState2);
                    activity.runOnUiThread(updateUIButtonInit);
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            main_layout.setVisibility(View.GONE);
                            circularProgressBar1.setProgress((int)_event.param1);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }


    /**
     * Resets to step one. Unlike updateState2, it makes main_layout visible again.
     */
    private final Runnable updateState0 = new Runnable()
    {
        @Override
        public void run()
        {
            mDataList.clear();

            setDataListItems_0();
            mTimeLineAdapter.updateList(mDataList);
            main_layout.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable updateState1 = new Runnable()
    {
        @Override
        public void run()
        {
            mDataList.clear();
            setDataListItems_1();
            mTimeLineAdapter.updateList(mDataList);
            main_layout.setVisibility(View.VISIBLE);

        }
    };
    /**
     * Hides main_layout so the progress ring stands alone while progress events arrive.
     */
    private final Runnable updateState2 = new Runnable()
    {
        @Override
        public void run()
        {
            mDataList.clear();
            setDataListItems_2();
            mTimeLineAdapter.updateList(mDataList);
            main_layout.setVisibility(View.GONE);
        }
    };
    /**
     * Shows the all-ACTIVE timeline, hides the ring and opens a dialog whose only button is a
     * cancel button with no listener.
     */
    private final Runnable updateState_success = new Runnable()
    {
        @Override
        public void run()
        {
            mDataList.clear();
            setDataListItems__success();
            mTimeLineAdapter.updateList(mDataList);
            main_layout.setVisibility(View.VISIBLE);
            circularProgressBar1.setVisibility(View.GONE);
            newDialogBuilder().setTitle(R.string.compass_calibration_success_title).setMessage(R.string.compass_calibration_success_text).setNegativeButton(R.string.common_cancel, null).show();

        }
    };

    /**
     * Uses the error timeline, whose fourth row says timeout, but the dialog title here is the
     * failure title.
     */
    private final Runnable updateState_fail = new Runnable()
    {
        @Override
        public void run()
        {
            mDataList.clear();
            setDataListItems_error();
            mTimeLineAdapter.updateList(mDataList);
            main_layout.setVisibility(View.VISIBLE);
            circularProgressBar1.setVisibility(View.GONE);
            newDialogBuilder().setTitle(R.string.compass_calibration_fail_title).setMessage(R.string.compass_calibration_error_text).setNegativeButton(R.string.common_cancel, null).show();

        }
    };

    private final Runnable updateState_timeout = new Runnable()
    {
        @Override
        public void run()
        {
            mDataList.clear();
            setDataListItems_error();
            mTimeLineAdapter.updateList(mDataList);
            main_layout.setVisibility(View.VISIBLE);
            circularProgressBar1.setVisibility(View.GONE);
            newDialogBuilder().setTitle(R.string.compass_calibration_timeout_title).setMessage(R.string.compass_calibration_error_text).setNegativeButton(R.string.common_cancel, null).show();

        }
    };
    /**
     * Finished layout: Cancel and Try again are shown and Stop is hidden. It is posted after
     * success, failure, timeout and abort.
     */
    private final Runnable updateUIButton = new Runnable()
    {
        @Override
        public void run()
        {
            bt_cancel.setVisibility(View.VISIBLE);
            bt_tryagain.setVisibility(View.VISIBLE);
            bt_stop.setVisibility(View.GONE);

        }
    };
    /**
     * Running layout: only Stop is visible. It is posted whenever a step or progress state
     * arrives.
     */
    private final Runnable updateUIButtonInit = new Runnable()
    {
        @Override
        public void run()
        {
            bt_cancel.setVisibility(View.GONE);
            bt_tryagain.setVisibility(View.GONE);
            bt_stop.setVisibility(View.VISIBLE);

        }
    };
    /**
     * Looks the band up again only when device is still null and arguments exist. An existing
     * reference is kept as it is.
     */
    @Override
    public void onStart()
    {
        Log.d("CompassCalibration", "onStart");
        super.onStart();


        Bundle args = getArguments();
        if (device==null && args!=null)
        {
            String serialNum = args.getString("serial");
            device = (Band) Database.database().deviceForSerial(serialNum);
        }

    }

    /**
     * Refreshes the activity reference before registering for band events, so that events handled
     * after resuming post to the current activity. Registration happens on every resume.
     */
    @Override
    public void onResume()
    {
        Log.d("CompassCalibration", "onResume");

        super.onResume();
        activity = getActivity();

        BandEventDispatcher.addBandEventListener(this);

    }

    @Override
    public void onStop()
    {
        Log.d("CompassCalibration", "onStop");

        super.onStop();
    }

    @Override
    public void onPause()
    {
        Log.d("CompassCalibration", "onPause");

        super.onPause();

        // Thread.interrupted() returns and clears the current thread's interrupt flag. Setting it
        // again right away leaves the thread's interrupt status as it was on entry.
        if( Thread.interrupted() )
        {
            Thread.currentThread().interrupt();
        }
    }

    }
