/*
 * Shows one workout recording at a time with its totals, a per-slot step chart, a map route and a
 * paged list of past workouts. onStart loads the records named by the "dbids" argument into
 * workouts, and the "index" argument picks the current one. updateAll fills the labels, the
 * progress ring and the chart, and updateBarGraph then draws the route through showTheRoute, but
 * only while a map is held in mGoogleMap. The arrows, band sync events and onNewData all rerun
 * updateAll on the UI thread; onPause drops the map, and onResume's map callback sets it again.
 * The list below starts with the newest five recordings and appends up to ten more each time the
 * outer scroll view reaches its bottom.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WorkoutFragment extends ShareableFragment implements View.OnClickListener,
                                                                          BandEventListener {
    /**
     * Highlights kept alongside the touched one. ChartTouchListener copies them into the array it
     * hands to the chart and puts the touch highlight last.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    private View arrowLeft;
    private View arrowRight;
    //All loaded workouts from DB
    ActivitySummary[] workouts;
    /**
     * Every workout recording returned by the database query in initRecyclerView. getFirstData and
     * the load-more callback read it from the last element backwards.
     */
    ActivitySummary[] allWorkouts;
    //All workouts to show in list
    private List<ActivitySummary> adapterData;

    /**
     * Index into workouts of the record on screen. It starts from the "index" argument and wraps
     * around in onClick.
     */
    int currentWorkout;
    private LineChart lineGraphWorkout;
    private TextView dayLabel;
    private TextView barValueLabel;
    private TextView StepLabel;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private RelativeLayout googleMapRelativeLayout;
    private List<LocationRecord> locationList;
    /**
     * Route statistics that showTheRoute resets to starting values: 0 for both maxima, 1000 for
     * minSpeed and 100000 for minAltitude. The map button sends 0 for any minimum still at its
     * starting value.
     */
    private double maxSpeed,minSpeed,maxAltitude,minAltitude;
    private ArrayList<LatLng> listLatLng;
    /**
     * Set when a sync finishes so the next updateAll animates the ring instead of jumping to it;
     * updateAll clears it again.
     */
    private boolean justSynced;
    private Button mapButton;
    private Realm mRealm;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private WorkoutListAdapter recyclerViewAdapter;

    /**
     * Short-time formatter used until onResume replaces it with a locale pattern in 12- or 24-hour
     * form.
     */
    private DateTimeFormatter timeZoneFormatter = DateTimeFormat.forStyle("-S");
    private View root;

    private Handler handler;
    private NestedScrollView mScrollView;;
    /**
     * Start of the current workout in epoch seconds, set by updateAll. The touch listener adds a
     * slot offset to it.
     */
    private long startPoint;
    private SimpleDateFormat sdfHHMMSS;
    /**
     * For each chart point, the seconds from workout start to that slot, filled by updateBarGraph
     * in the same order as the chart's x values.
     */
    private ArrayList<Integer> ll;

    /**
     * Inflates the layout, wires the arrows, chart and map button, starts the MapView and builds
     * the workout list. workouts is not read here, only inside the map-ready callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("Workout", "onCreateView");
        currentWorkout = getArguments().getInt("index", 0);
        root = inflater.inflate(R.layout.fragment_workout, container, false);
        lineGraphWorkout = (LineChart) root.findViewById(R.id.lineGraphWorkout);
        configureBarGraph(lineGraphWorkout);
        arrowLeft = root.findViewById(R.id.arrowLeft);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.day);

        barValueLabel = (TextView) root.findViewById(R.id.workoutBarValue);
        barValueLabel.setVisibility(View.INVISIBLE);

        googleMapRelativeLayout = (RelativeLayout) root.findViewById(R.id.googleMapRelativeLayout);
        mapButton = (Button) root.findViewById(R.id.mapButton);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen needs at least one route point; with none, the click does
                // nothing.
                if(listLatLng == null){
                    return;
                }else if(listLatLng != null && listLatLng.size()==0){
                    return;
                }else{
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("points",listLatLng);
                    // locationList holds the records behind listLatLng, so its first and last
                    // dates bound the route being shown.
                    args.putString("start",locationList.get(0).getDate().toString());
                    args.putString("end",locationList.get(locationList.size()-1).getDate().toString());
                    args.putDouble("maxaltitude",maxAltitude);
                    // 1000 is the starting value showTheRoute gives minSpeed. If it is still 1000,
                    // no nonzero speed below it was seen, and 0 is sent instead.
                    if(minSpeed == 1000L){
                        args.putDouble("minspeed",0L);
                    }else{
                        args.putDouble("minspeed",minSpeed);
                    }
                    // Same rule for altitude: 100000 left unchanged means no nonzero altitude was
                    // recorded, so 0 is sent.
                    if(minAltitude == 100000L){
                        args.putDouble("minaltitude",0L);
                    }else{
                        args.putDouble("minaltitude",minAltitude);
                    }
                    args.putDouble("maxspeed",maxSpeed);
                    showScreen(new WorkoutDetailFragment(),args);
                }
            }
        });
        mMapView = (MapView) root.findViewById(R.id.map);
        // MapView needs the fragment's lifecycle forwarded to it: onCreate here, and onResume,
        // onPause and onDestroy in the matching fragment callbacks.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        try {
            // Initialises the maps library before map objects such as bitmap descriptors are
            // built. A failure is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                // Draws the route for the current record as soon as the map is ready. A null
                // record or any exception leaves the map as it is.
                ActivitySummary rec = workouts[currentWorkout];
                Log.d("Workout","rec: "+rec);
                if(rec != null){
                    try{
                        showTheRoute(converterFromTimestampToCalendar(rec.startDateGMT()),converterFromTimestampToCalendar(rec.endDateGMT()));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        // Uses 12-hour clock fields without an AM/PM marker; it formats the time of the touched
        // chart point.
        sdfHHMMSS = new SimpleDateFormat("hh:mm:ss");
        initRecyclerView();
        return root;
    }
    /**
     * Takes up to five records from the end of allWorkouts backwards. A length of 3 gives indices
     * 2, 1, 0; a length of 12 gives 11 down to 7.
     */
    private List<ActivitySummary> getFirstData() {
        List<ActivitySummary> data = new ArrayList<>();
        for(int i = 0;i<5;i++){
            if(i >= allWorkouts.length) return data;
            if(allWorkouts.length-1-i < 0) return data;
            data.add(allWorkouts[allWorkouts.length-1-i]);
        }
        return data;
    }
    @Override
    public void onStart() {
        Log.d("Workout", "onStart");
        super.onStart();
        // Rebuilt on every start from the database. The order follows dbids, which is what
        // currentWorkout and the arrows index.
        long[] dbids = getArguments().getLongArray("dbids");
        workouts = new ActivitySummary[dbids.length];
        for (int i = 0; i < dbids.length; i++) {
            long dbid = dbids[i];
            workouts[i] = (ActivitySummary) Database.database().recordingRecForId(dbid);
        }
        if ("newFc".equals("alpinerX")) {
            mRealm = Realm.getDefaultInstance();
        }
    }

    @Override
    public void onResume() {
        Log.d("Workout", "onResume");
        super.onResume();
        String skeleton;
        // Picks a 24-hour or 12-hour skeleton. getBestDateTimePattern then arranges those fields
        // in the order the default locale uses.
        if (WatchHelper.is24HourFormat(getLatchedActivity())) {
            skeleton = "Hm";// local 24-hour time. no seconds.
        } else {
            skeleton = "hma"; // local 12-hour
        }
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        timeZoneFormatter = DateTimeFormat.forPattern(pattern);
        BandEventDispatcher.addBandEventListener(this);
        mMapView.onResume();
        // Reattaches the map, which onPause cleared. The callback reruns updateAll so the route is
        // drawn once the map is held.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                updateAll();
            }
        });
        // Reloads the current record by its dbid so changes written by a sync show up. On any
        // exception the previous object stays in place.
        try {
            workouts[currentWorkout] =
                    (ActivitySummary) Database.database().recordingRecForId(
                            workouts[currentWorkout].dbid());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setTitle(getResources().getString(R.string.drawer_workout));
        // Runs at once with whatever map is held. If mGoogleMap is still null, the route waits for
        // the callback above.
        updateAll();
    }

    @Override
    public void onPause() {
        Log.d("Workout", "onPause");
        super.onPause();
        // With no map held, updateBarGraph skips route drawing until onResume's callback supplies
        // the map again.
        mGoogleMap = null;
        BandEventDispatcher.removeBandEventListener(this);
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Hides the axes, legend and description so only the filled curve shows. Touches reach
     * ChartTouchListener through the view's own touch listener rather than the chart's gestures.
     */
    private void configureBarGraph(LineChart chart) {
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDoubleTapToZoomEnabled(true);
        chart.setDrawGridBackground(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        ChartTouchListener l = new ChartTouchListener();
        chart.setOnTouchListener(l);
    }

    /**
     * Fills every view for workouts[currentWorkout], then redraws the chart and route. The whole
     * body sits in one try block. Any exception, such as a goal of 0 in the integer percentage, is
     * logged, and the views not yet reached keep their old content.
     */
    private void updateAll() {
        Log.d("Workout", "updateAll");
        int dailyGoal = Database.database().userConfig().goal().completedThreshold();
        try {
            ActivitySummary rec = workouts[currentWorkout];
            Log.e("ACTIVITY TYPE", "ACTIVITY TYPE " + rec.activityTypeSummary());

            StepLabel = (TextView) root.findViewById(R.id.steps_text);
            // Activity type codes 0 to 5 pick the title. Only type 5 switches the step label to
            // the meters unit. Unknown codes fall back to the generic workout title.
            if(rec.activityTypeSummary() == 0){
                StepLabel.setText(getResources().getString(R.string.steps_unit));
                setTitle(getResources().getString(R.string.title_cycling));
            }else if(rec.activityTypeSummary() == 1){
                StepLabel.setText(getResources().getString(R.string.steps_unit));
                setTitle(getResources().getString(R.string.title_running));
            }else if(rec.activityTypeSummary() == 2){
                StepLabel.setText(getResources().getString(R.string.steps_unit));
                setTitle(getResources().getString(R.string.title_golf));
            }else if(rec.activityTypeSummary() == 3){
                StepLabel.setText(getResources().getString(R.string.steps_unit));
                setTitle(getResources().getString(R.string.title_tennis));
            }else if(rec.activityTypeSummary() == 4){
                StepLabel.setText(getResources().getString(R.string.steps_unit));
                setTitle(getResources().getString(R.string.title_treadmill));
            }else if(rec.activityTypeSummary() == 5){
                StepLabel.setText(getResources().getString(R.string.meters_unit));
                setTitle(getResources().getString(R.string.title_swimming));
            }else{
                StepLabel.setText(getResources().getString(R.string.steps_unit));
                setTitle(getResources().getString(R.string.drawer_workout));
            }
            int steps = rec.steps();
            rec.activityTypeSummary();
            int calories = (int) rec.kiloCalories();
            // Despite its name this holds meters, and a nonzero calibrated distance replaces the
            // raw one. For example, 5000 m shows as 5.00 km, or as 3.11 mi through the
            // 0.0006213728 factor.
            int miles = (int) rec.distanceMeters();
            if (rec.calibratedDistMeters() != 0) {
                miles = rec.calibratedDistMeters();
            }
            // Example: 7,500 steps with a 10,000 goal gives ringFill 0.75 and perCentGoal 75; the
            // integer math truncates 7,599 steps to 75.
            float ringFill = ((float) steps) / dailyGoal;
            int perCentGoal = 100 * steps / dailyGoal;
            ProgressRing ring = root.findViewById(R.id.ring);
            if (justSynced) {
                ring.animateProgress(ringFill);
                justSynced = false;
            } else {
                ring.setProgress(ringFill);
            }
            TextView startTimeView = (TextView) root.findViewById(R.id.time_begin);
            TextView endTimeView = (TextView) root.findViewById(R.id.time_end);
            // Band offsets are stored in seconds, so multiplying by 1000 gives the milliseconds
            // Joda expects. Start and end each print in the offset recorded for them.
            DateTimeFormatter fStart = timeZoneFormatter.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZone() * 1000));
            DateTimeFormatter fEnd = timeZoneFormatter.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZoneEnd() * 1000));
            // Host offset converted to seconds so it can be compared with the band's offsets.
            long phone_tz = (WatchHelper.hostGmtOffsetMillis()/1000);
            startPoint = rec.startDateGMT();
            // When both band offsets equal the phone's, bare times are shown. Otherwise each time
            // gets its offset on a second line in parentheses.
            if (rec.bandTimeZone() == phone_tz && rec.bandTimeZoneEnd() == phone_tz) {
                startTimeView.setText(fStart.print(rec.startDateGMT() * 1000L));
                endTimeView.setText(fEnd.print(rec.endDateGMT() * 1000L));
            } else {
                startTimeView.setText(String.format("%s\n(%s)", fStart.print(rec.startDateGMT() * 1000L), WatchHelper.formatOffset(rec.bandTimeZone())));
                endTimeView.setText(String.format("%s\n(%s)", fEnd.print(rec.endDateGMT() * 1000L), WatchHelper.formatOffset(rec.bandTimeZoneEnd())));
            }

            ((TextView) root.findViewById(R.id.percent_goal_turfs)).setText(getString(R.string.per_cent_goal, perCentGoal));
            ((TextView) root.findViewById(R.id.steps_value)).setText(String.format("%,d", steps));
            ((TextView) root.findViewById(R.id.miles_value)).setText(String.format("%.2f",
                    AppPreferences.isMetricDistance() ? (float) miles / 1000.0f : (float) miles * .0006213728f));
            ((TextView) root.findViewById(R.id.miles_unit)).setText(AppPreferences.isMetricDistance() ?
                    R.string.kilometers_unit : R.string.miles_unit);

            ((TextView) root.findViewById(R.id.kcal_value)).setText(String.format("%,d", calories));
            ((TextView) root.findViewById(R.id.time_value)).setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs()));
            ((TextView) root.findViewById(R.id.active_time_value)).setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.activeTimeSecs()));
            ((TextView) root.findViewById(R.id.resting_time_value)).setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes((rec.durationSecs() - rec.activeTimeSecs())));

            // Share mode uses relative-day phrases. The days since the start are clamped into
            // activity_dates, so 10 days ago with three entries uses the last phrase. The phrase
            // is filled with the lower-cased month-day and time.
            if (isShareEnabled()) {
                Date time = new Date(workouts[currentWorkout].startDateGMT()*1000L);
                int days_since = ChronometerUtils.daysBetween(time, new Date());
                String[] actives = getResources().getStringArray(R.array.activity_dates);
                days_since = ChronometerUtils.clamp(days_since, 0, actives.length - 1);
                String month_day = new SimpleDateFormat("MMMM d", getLocale()).format(time).toLowerCase(getLocale());
                String time_text = WatchHelper.getBestTimeFormat(getLatchedActivity()).format(time).toLowerCase(getLocale());
                String day = String.format(actives[days_since], month_day, time_text);
                dayLabel.setText(day);
            } else {
                String date = getColloquialDateShort(new Date(rec.startDateGMT()*1000L));
                String time_text = fStart.print(rec.startDateGMT()*1000L);
                dayLabel.setText(getString(R.string.colloquial_date, date, time_text));
            }
            // With a single workout the arrows have nothing to cycle to.
            if(workouts.length == 1){
                arrowLeft.setVisibility(View.INVISIBLE);
                arrowRight.setVisibility(View.INVISIBLE);
            }
            updateBarGraph(rec, lineGraphWorkout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the workout into 24 equal slots of at least 30 s each. 3600 s gives 150 s per slot;
     * 600 s would give 25, is raised to 30, and so yields more than 24 points. Each slot's steps
     * become point i, and its offset is kept for the touch label. The route is redrawn afterwards
     * if a map is held.
     */
    private void updateBarGraph(ActivitySummary rec, LineChart chart) {
        Log.i("typevalueNew ", "updateBarGraph");
        int activeSlots = 24;
        int secondsPerSlot = rec.durationSecs() / activeSlots;
        final int kSecsPerSlotMinimum = 60 / 2; // Slots can be no less than 30s
        if (secondsPerSlot < kSecsPerSlotMinimum) {
            secondsPerSlot = kSecsPerSlotMinimum;
        }
        ActivitySlotSummary[] slots = rec.activitySlotSummaryUsingSecondsPerSlot(secondsPerSlot).activitySlotArray();
        int length = slots.length;
        chart.clear();
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<BarEntry> barEntries = new ArrayList<BarEntry>();
         ll = new ArrayList<>();
        float maxSteps = 0;
        for (int i = 0; i < length; i++) {
            int steps = slots[i].steps();
            values.add(new BarEntry(i, steps));
            int time = slots[i].timeGMTSecs() - rec.startDateGMT();
            ll.add(time);
            if (steps > maxSteps) {
                maxSteps = steps;
            }
        }

        LineDataSet set1;
            // Draws a cubic line with a gradient fill and no circles or value labels; the
            // highlight is only a vertical orange line.
            set1 = new LineDataSet(values, null);
        set1.setLineWidth(1.2f);
        set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_red_orange_alphaed_highlighted));
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setColor(getResources().getColor(R.color.highlight_orange));
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setHighlightLineWidth(2);
        set1.setHighLightColor(getResources().getColor(R.color.highlight_orange));
        set1.setFillColor(getResources().getColor(R.color.highlight_orange));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        LineData data = new LineData(dataSets);

        // set data
        chart.setData(data);
        // Route drawing rides on every chart refresh, so arrow navigation and syncs also update
        // the map.
        if (mGoogleMap != null) {
            Log.d("Workout", "mGoogleMap isnot null");
            showTheRoute(converterFromTimestampToCalendar(rec.startDateGMT()),converterFromTimestampToCalendar(rec.endDateGMT()));
        } else {
            Log.d("Workout", "mGoogleMap is null");
        }
    }

    @Override
    public void bandEvent(BandEvent e) {
        Activity activity = getLatchedActivity();

        switch (e.event) {
            case SYNC_END_FAIL:
            case SYNC_END_OK:
                justSynced = true;
                if (activity != null) {
                    activity.runOnUiThread(updateAllRunnable);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.arrowLeft) {
            // Arrow Left
            currentWorkout = (currentWorkout - 1 + workouts.length) % workouts.length;
            updateAll();
        } else if (id == R.id.arrowRight) {
            // Arrow Right
            currentWorkout = (currentWorkout + 1) % workouts.length;
            updateAll();
        }
    }

    @Override
    protected void onNewData() {
        Activity activity = getLatchedActivity();
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    @Override
    protected Object getShareRecording() {
        return workouts[currentWorkout];
    }
    @Override
    protected List<LocationRecord> getShareGPSRecoreding(){
        if("newFc".equals("alpinerX")){
            List<LocationRecord> list = retrieveExactlyLocations(converterFromTimestampToCalendar(workouts[currentWorkout].startDateGMT()).getTime(),converterFromTimestampToCalendar(workouts[currentWorkout].endDateGMT()).getTime());
            if(list.size() == 0) return null;
            return list;
        }
        return null;
    }

    //Init RecyclerView
    private void initRecyclerView(){
        // When called again, it first empties the old list and notifies the adapter before the
        // data is replaced.
        if(adapterData != null){
            adapterData.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
        DataFormat.TextRange textRange = new DataFormat.TextRange();
        // The range length is set to the recording count, so the query spans every recording.
        textRange.length = Database.database().workoutRecordingCount();
        allWorkouts = Database.database().workoutRecordingsForRange(textRange);

        for(ActivitySummary rec:allWorkouts){
            DateTimeFormatter fStartList = timeZoneFormatter.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZone() * 1000));
            String startDate = getColloquialDateShort(new Date(rec.startDateGMT()*1000L));
            String startTime = fStartList.print(rec.startDateGMT()*1000L);
        }

        // Created on the UI thread, so the delayed load-more batch runs there too.
        handler = new Handler();

        linearLayoutManager = new LinearLayoutManager(getContext());

        adapterData = getFirstData();

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        // Nested scrolling is turned off so the outer NestedScrollView scrolls the list as part of
        // the page. Pagination is therefore driven by the scroll listener below.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        mScrollView = (NestedScrollView) root.findViewById(R.id.scrollView);
        // The communication listener receives row clicks and opens the detail screen.
        recyclerViewAdapter = new WorkoutListAdapter(getContext(),adapterData,recyclerView,communication);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewAdapter.setOnLoadMoreListener(new WorkoutListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
               //add progress item
                adapterData.add(null);
                // A null item stands for the progress row. Posting defers the insert notice to the
                // next frame instead of sending it inside the current scroll callback.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {

                        recyclerViewAdapter.notifyItemInserted(adapterData.size()-1);
                    }
                });
                // After 2 s the placeholder is removed, and up to ten older records are appended,
                // continuing backwards. With 5 of 12 shown, indices 6 down to 0 are added, 7 rows
                // in all. setLoaded is called when the batch is done.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapterData.remove(adapterData.size()-1);
                        // After the removal, the size equals the placeholder's old position, so
                        // that index is reported as removed.
                        recyclerViewAdapter.notifyItemRemoved(adapterData.size());
                        //add data
                        for(int i =0;i<10;i++){
                            if(allWorkouts.length > adapterData.size()){
                                adapterData.add(allWorkouts[allWorkouts.length-1-adapterData.size()]);
                                recyclerViewAdapter.notifyItemInserted(adapterData.size()-1);
                            }
                        }
                        recyclerViewAdapter.setLoaded();
                    }
                },2000);
            }
        });

        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // The last child's bottom minus the visible bottom edge. A difference of 0 means
                // the page is scrolled to its end.
                View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);

                int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()));

                if (diff == 0) {
                    // your pagination code
                    Log.d("LoadMoreWorkout","onScrollChanged() , loading: "+recyclerViewAdapter.loading);
                    // Loads only when no load is running and the last visible item is within the
                    // threshold of the total. A lastVisibleItem of -1 triggers no load, but
                    // loading is still set to true.
                    if(!recyclerViewAdapter.loading
                            && recyclerViewAdapter.totalItemCount <= (recyclerViewAdapter.lastVisibleItem + recyclerViewAdapter.visibleThreshold)){
                        if(recyclerViewAdapter.onLoadMoreListener != null){
                            if(recyclerViewAdapter.lastVisibleItem != -1){
                                recyclerViewAdapter.onLoadMoreListener.onLoadMore();
                            }

                        }

                        recyclerViewAdapter.loading = true;
                    }
                }
            }
        });

    }

    /**
     * A row click opens DetailFragment with the index the adapter reports. The fragment is added
     * over whole_layout and put on the back stack, so Back returns here.
     */
    OnPositionClickListener communication = new OnPositionClickListener() {
        @Override
        public void respond(int index) {
            DetailFragment fragment = new DetailFragment();
            Bundle args = new Bundle();
            args.putInt("index",index);
            fragment.setArguments(args);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.whole_layout, fragment);
            transaction.addToBackStack((String) null);
            transaction.commit();
        }
    };
    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("Workout","onActivityCreated");


    }

    /**
     * Converts epoch seconds to a Calendar in the default zone. The long multiplication cannot
     * overflow: 1,500,000,000 s becomes 1,500,000,000,000 ms.
     */
    private Calendar converterFromTimestampToCalendar(long time){
        Date d = new Date(time * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        return cal;
    }
    /**
     * Rebuilds the route from locationList: each record adds a point and widens the bounds, and
     * speeds or altitudes of exactly 0 are left out of the minima. It then puts markers on the
     * first and last point, draws an 8 px red polyline and fits the camera. With no points, the
     * map layout is hidden.
     */
    private void showTheRoute(Calendar start, Calendar end){
        if("newFc".equals("alpinerX")){
            locationList = retrieveExactlyLocations(start.getTime(),end.getTime());
        }
        listLatLng = new ArrayList<>();
        LatLngBounds.Builder build = new LatLngBounds.Builder();
        // Starting values that any real reading replaces. The map button treats minima still at
        // these values as 0.
        maxSpeed =0;minSpeed = 1000L;maxAltitude = 0L;minAltitude = 100000L;
        if("newFc".equals("alpinerX")) {

            for (LocationRecord locationRecord : locationList) {
                Log.d("Location", "" + locationRecord.toString());
                LatLng latLng = new LatLng(locationRecord.getLatitude(), locationRecord.getLongitude());
                listLatLng.add(latLng);
                build.include(latLng);
                if(locationRecord.getSpeed() > maxSpeed){
                    maxSpeed = locationRecord.getSpeed();
                }
                if(locationRecord.getSpeed() != 0L && locationRecord.getSpeed() < minSpeed){
                    minSpeed = locationRecord.getSpeed();

                }
                if(locationRecord.getAltitude() > maxAltitude){
                    maxAltitude = locationRecord.getAltitude();
                }
                if(locationRecord.getAltitude() != 0L && locationRecord.getAltitude() < minAltitude){
                    minAltitude = locationRecord.getAltitude();
                }
            }
        }
        Drawable drawable = null;
        BitmapDescriptor bitmap = null;
        // The marker icon is chosen by comparing the current title with the activity titles
        // updateAll sets. A title matching none of them gives default markers.
        if(getTitle().equals(getResources().getString(R.string.title_cycling))){
            drawable = getResources().getDrawable(R.drawable.dot1bike);

        }else if(getTitle().equals(getResources().getString(R.string.title_running))){
            drawable = getResources().getDrawable(R.drawable.dot1run);

        }else if(getTitle().equals(getResources().getString(R.string.title_golf))){
            drawable = getResources().getDrawable(R.drawable.dot1golf);

        }else if(getTitle().equals(getResources().getString(R.string.title_tennis))){
            drawable = getResources().getDrawable(R.drawable.dot1tennis);

        }else if(getTitle().equals(getResources().getString(R.string.title_treadmill))){
            drawable = getResources().getDrawable(R.drawable.dot1treadmill);

        }else if(getTitle().equals(getResources().getString(R.string.title_swimming))){
            drawable = getResources().getDrawable(R.drawable.dot1swim);

        }else{
            drawable =  null;
        }
        if(drawable != null){
            bitmap = getMarkerIconFromDrawable(drawable);
        }else{
            bitmap = null;
        }

        // Clears the previous markers and polyline so switching workouts does not pile up routes.
        mGoogleMap.clear();
        if(listLatLng != null && listLatLng.size()!=0){
            // The map layout is shown only outside share mode, and only if it is currently gone.
            if(googleMapRelativeLayout.getVisibility() == View.GONE && !isShareEnabled()){
                googleMapRelativeLayout.setVisibility(View.VISIBLE);
            }
            if(bitmap == null){
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)));
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size()-1)));
            }else{
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)).icon(bitmap));
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size()-1)).icon(bitmap));
            }
            mGoogleMap.addPolyline(new PolylineOptions().addAll(listLatLng).width(8).color(Color.RED));
            // Fits the bounds with 50 px padding, applied once the map has loaded, since a bounds
            // update needs the map's size. onPause may null mGoogleMap in between, hence the check
            // inside the callback.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(build.build(), 50);
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if(mGoogleMap!=null){
                        try{
                            mGoogleMap.animateCamera(cameraUpdate);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });


        }else{
            if(googleMapRelativeLayout.getVisibility() == View.VISIBLE){
                googleMapRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    private List<LocationRecord> retrieveExactlyLocations(Date start,Date end){
            // Matches dates in the half-open range [start, end). load() makes the query finish
            // before the results are returned.
            RealmResults<LocationRecord> results = mRealm.where(LocationRecord.class)
                    .greaterThanOrEqualTo("date", start)
                    .lessThan("date", end)
                    .findAll();
            results.load();
            return results;
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it as a marker
     * icon.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        android.graphics.Canvas canvas = new Canvas();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Shows the step value and time of the chart point under the finger while it is down or
     * moving, and hides the label when the finger lifts.
     */
    class ChartTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Only the horizontal position picks the point; y is passed as 0.
                Highlight highlight = lineGraphWorkout.getHighlightByTouchPoint(event.getX(), 0f);
                if (highlight != null) {
                    Highlight[] highlighters = new Highlight[fixedHighlights.size() + 1];
                    fixedHighlights.toArray(highlighters);
                    highlighters[highlighters.length - 1] = highlight;
                    lineGraphWorkout.highlightValues(highlighters);
                }

                if (highlight != null) {
                    Date d = new Date();
                    // The highlight's x indexes the slot offsets. Adding the offset to startPoint
                    // and multiplying by 1000 gives the slot time in milliseconds.
                    d.setTime((startPoint+ll.get((int)highlight.getX())) * 1000L) ;
                    barValueLabel.setVisibility(View.VISIBLE);
                    barValueLabel.setText(getString(R.string.value_at_time1,(int)highlight.getY(),sdfHHMMSS.format(d)));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            // Lifting the finger hides the label; the chart highlight is left in place.
            case MotionEvent.ACTION_UP:
                barValueLabel.setVisibility(View.INVISIBLE);
                break;
            }
            // Returning true for every event keeps the rest of the gesture (MOVE and UP) coming to
            // this listener.
            return true;
        }
    }
}
