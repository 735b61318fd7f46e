/*
 * Shows one recorded workout from a list passed in as database ids, and lets the user step through
 * the list with arrow buttons. onStart loads the records. updateAll then fills the progress ring,
 * the time, distance and calorie labels and the day line, and calls updateBarGraph. updateBarGraph
 * splits the workout into at least 24 step bars and redraws the map route once a GoogleMap is
 * available. The map fields go through a clear lifecycle: onPause nulls mGoogleMap, onResume
 * requests it again, and every drawing path checks it first. Band sync events and new-data
 * callbacks post updateAllRunnable to the UI thread, so each refresh goes through the same
 * updateAll path.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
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
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.realm.Realm;
import io.realm.RealmResults;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WorkoutFragment2 extends ShareableFragment implements View.OnClickListener, BandEventListener {

    /**
     * Records indexed by position in the "dbids" argument. They are rebuilt in onStart and the
     * current entry is reloaded in onResume.
     */
    ActivitySummary[] workouts;
    /**
     * Index into workouts for the record on screen. The arrow clicks wrap it modulo
     * workouts.length.
     */
    int currentWorkout;

    private View root;
    private TextView dayLabel;
    private TextView barValueLabel;
    private BarChart barGraphWorkout;
    private View arrowLeft;
    private View arrowRight;
    /**
     * Set when a sync ends so that the next updateAll animates the progress ring instead of
     * jumping. It is cleared after that single use.
     */
    private boolean justSynced;
    private SimpleDateFormat sdfHHMMSS;
    /**
     * Minimum measured distance a workout needs before it may be used for calibration. Both the
     * message arguments and the check in onClick use it.
     */
    public final int MIN_CALIBRATE_DISTANCE_METERS = 200;
    /**
     * Start of the current workout in GMT seconds, copied in updateAll. The touch listener adds
     * bar offsets to it.
     */
    private     long                 startPoint;
    /**
     * Seconds covered by each bar of the last graph built. The touch listener needs it to turn a
     * bar index back into a time.
     */
    private int barSeconds = 30;
    private int                      barColors[], fadeColors[];
    /**
     * Default short-time formatter. onResume replaces it with a locale pattern that follows the
     * 12/24-hour setting.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormat.forStyle("-S");
    private TextView StepLabel;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private Button mapButton;
    /**
     * Route points for the current workout, rebuilt by every showTheRoute call. An empty list
     * means no route, and then the map button does nothing.
     */
    private ArrayList<LatLng> listLatLng;
    private RelativeLayout progressSpinner;
    private RelativeLayout graphicElements;
    private RelativeLayout googleMapRelativeLayout;
    /**
     * Route speed and altitude extremes. showTheRoute seeds them with sentinels (min speed 1000,
     * min altitude 100000) that the map button turns back into 0.0.
     */
    private double maxSpeed;
    private double minSpeed;
    private double maxAltitude;
    private double minAltitude;

    /**
     * Opened in onStart only under the same guard that surrounds every Realm query here, so
     * retrieveExactlyLocations is only reached when it is set.
     */
    private Realm mRealm;
    private List<LocationRecord> locationList;

    /**
     * Inflates the layout, wires the arrow, calibrate and map buttons, and starts the MapView. The
     * workouts array is not filled here: it comes from onStart, which the async map callback
     * relies on before it reads workouts[currentWorkout].
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Workout", "onCreateView");
        // Defaults to the first workout. onClick writes "index" back into the arguments before
        // opening calibration, so a recreated view returns to the same workout.
        currentWorkout = getArguments().getInt("index",0);
        root = inflater.inflate(R.layout.fragment_workout, container, false);
        // Reads the theme's action-bar item background attribute to get a color-array resource.
        // The TypedArray must be recycled after its single read.
        TypedArray a = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.actionBarItemBackground});
        fadeColors = WatchHelper.parseColorsFromResource(a.getResourceId(0, 0),getLatchedActivity());
        a.recycle();
        barColors = WatchHelper.parseColorsFromResource(R.array.bar_chart_colors,getLatchedActivity());
        barGraphWorkout = (BarChart) root.findViewById(R.id.fragment_workout__bar_graph);

        configureBarGraph(barGraphWorkout);
        arrowLeft = root.findViewById(R.id.fragment_workout__left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.fragment_workout__right);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.fragment_workout__daylabel);
        barValueLabel = (TextView) root.findViewById(R.id.fragment_workout__barvaluelabel);
        barValueLabel.setVisibility(View.INVISIBLE);
        root.findViewById(R.id.calibrate_button).setOnClickListener(this);
        googleMapRelativeLayout = (RelativeLayout) root.findViewById(R.id.googlemap_relative_layout);
        progressSpinner = (RelativeLayout) root.findViewById(R.id.progressSpinner);
        graphicElements = (RelativeLayout) root.findViewById(R.id.graphic_elements);
        mapButton = (Button)root.findViewById(R.id.mapButton);
        // Opens the detail screen only when a route exists. Start and end times come from the
        // first and last entries of locationList, which showTheRoute fills together with
        // listLatLng.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listLatLng != null) {
                    if (listLatLng.size() != 0) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("points", listLatLng);
                        bundle.putString("start", locationList.get(0).getDate().toString());
                        bundle.putString("end", locationList.get(locationList.size() - 1).getDate().toString());
                        bundle.putDouble("maxaltitude", maxAltitude);
                        // A value of 1000 means no non-zero speed lowered the seed in
                        // showTheRoute. The detail screen receives 0.0 instead of the sentinel.
                        if (minSpeed == 1000) {
                            bundle.putDouble("minspeed", 0.0);
                        } else {
                            bundle.putDouble("minspeed", minSpeed);
                        }
                        // The same sentinel idea as for speed: 100000 means no non-zero altitude
                        // was recorded.
                        if (minAltitude == 100000) {
                            bundle.putDouble("minaltitude", 0.0);
                        } else {
                            bundle.putDouble("minaltitude", minAltitude);
                        }
                        bundle.putDouble("maxspeed", maxSpeed);
                        showScreen(new WorkoutDetailFragment(), bundle);
                    }
                }
            }
        });
        // A MapView embedded in a fragment must have lifecycle calls passed to it by hand, so
        // onCreate and onResume are forwarded here. onResume, onPause and onDestroyView forward
        // the rest.
        mMapView = (MapView) root.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        // Initializing the maps library before any map objects are built allows
        // BitmapDescriptorFactory to be used later. A failure is only logged.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first map callback draws the route straight away. Start and end seconds are turned
        // into Calendars for showTheRoute, and any exception there is printed and swallowed.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                mGoogleMap = mMap;
                ActivitySummary rec = workouts[currentWorkout];
                Log.d("Workout", "rec: " + rec);
                if (rec != null) {
                    try {
                        showTheRoute(converterFromTimestampToCalendar(rec.startDateGMT()),
                                converterFromTimestampToCalendar(rec.endDateGMT()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        sdfHHMMSS = new SimpleDateFormat("hh:mm:ss");

        return root;
    }

    /**
     * Reloads every record from the database by id on each start, so the array follows stored
     * changes. The "dbids" argument is required, and a missing array would throw.
     */
    @Override
    public void onStart() {
        Log.d("Workout", "onStart");
        super.onStart();
        long[] dbids = getArguments().getLongArray("dbids");
        workouts = new ActivitySummary[dbids.length];
        for (int i=0; i<dbids.length; i++) {
            workouts[i] = (ActivitySummary)Database.database().recordingRecForId(dbids[i]);
        }
        if ("newFc".equals("alpinerX")) {
            mRealm = Realm.getDefaultInstance();
        }
    }

    /**
     * Order matters here. The map is requested again only if onPause cleared it, and its callback
     * calls updateAll a second time once the map exists. The formatter is rebuilt, the listener is
     * registered, and the current record is reloaded before the first updateAll.
     */
    @Override
    public void onResume() {
        Log.d("Workout", "onResume");
        super.onResume();
        mMapView.onResume();
        if (mGoogleMap == null) {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap mMap) {
                    mGoogleMap = mMap;
                    updateAll();
                }
            });
        }
        // "Hm" and "hma" are date-format skeletons. getBestDateTimePattern expands them into the
        // locale's own ordering, for example "h:mm a" in a US locale.
        String skeleton = WatchHelper.is24HourFormat(getLatchedActivity()) ? "Hm" : "hma";
        timeFormatter = DateTimeFormat.forPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton));
        // Registered here and removed in onPause, so bandEvent only fires while the fragment is
        // resumed.
        BandEventDispatcher.addBandEventListener(this);
        try {
            // Fetches the current record again by its dbid so edits made on another screen, such
            // as a calibrated distance, show up. Failures leave the old record in place.
            workouts[currentWorkout] = (ActivitySummary)Database.database().recordingRecForId(workouts[currentWorkout].dbid());
        }catch (NullPointerException ex){
            ex.printStackTrace();
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // This is a fallback title. updateAll replaces it with one chosen from the activity type.
        setTitle(getResources().getString(R.string.workout));
        updateAll();

    }



    /**
     * Nulling mGoogleMap stops updateBarGraph and the map-loaded callback from drawing while
     * paused, and it makes onResume request the map again.
     */
    @Override
    public void onPause() {
        Log.d("Workout", "onPause");
        super.onPause();
        mGoogleMap = null;
        mMapView.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Touch handling is turned off inside the chart library so it does no highlighting or panning.
     * BarChartTouchListener reads the bar under the finger itself.
     */
    private void configureBarGraph(BarChart chart){
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDoubleTapToZoomEnabled(true);
        chart.setDrawGridBackground(false);

        chart.getXAxis().setEnabled(false);

        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);

        chart.getLegend().setEnabled(false);

        chart.getDescription().setEnabled(false);

        chart.setOnTouchListener(new BarChartTouchListener());
    }

    /**
     * Refreshes every label, the ring and the graph for workouts[currentWorkout]. The whole body
     * sits in one try, so a failure partway leaves the later views showing the previous workout
     * and only prints the trace.
     */
    private void updateAll() {
        Log.d("Workout", "updateAll");
        int stepGoal = Database.database().userConfig().goal().completedThreshold();
        try{
            ActivitySummary rec = workouts[currentWorkout];
            Log.e("ACTIVITY TYPE", "ACTIVITY TYPE "+ rec.activityTypeSummary());
            StepLabel = (TextView)root.findViewById(R.id.fragment_workout__tv_stepsWorkOut);
            // Activity types 0 to 5 choose the title. The title matters beyond the header, because
            // showTheRoute picks its marker icon by comparing getTitle() with these same strings.
            if(rec.activityTypeSummary() == 0) {
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_steps));
                setTitle(getResources().getString(R.string.walk));
            }
            else if(rec.activityTypeSummary() == 1){
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_steps));
                setTitle(getResources().getString(R.string.swim));
            }
            else if(rec.activityTypeSummary() == 2){
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_steps));
                setTitle(getResources().getString(R.string.run));
            }

            else if(rec.activityTypeSummary() == 3){
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_steps));
                setTitle(getResources().getString(R.string.meditation));
            }
            else if(rec.activityTypeSummary() == 4){
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_steps));
                setTitle(getResources().getString(R.string.cycling));
            }
            else if(rec.activityTypeSummary() == 5){
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_sleep));
                setTitle(getResources().getString(R.string.sleep));
            }
            else{
                StepLabel.setText(getResources().getString(R.string.home_main__lbl_steps));
                setTitle(getResources().getString(R.string.workout));
            }

            int steps = rec.steps();
            rec.activityTypeSummary();
            int calories = (int) (rec.kiloCalories());
            int distance = (int) (rec.distanceMeters());
            // A non-zero calibrated distance takes the place of the raw measured distance for
            // display.
            if(rec.calibratedDistMeters() != 0 ) {
                distance = rec.calibratedDistMeters();
            }
            // The goal ratio drives the ring and the integer percent drives the label. For
            // example, 4500 steps against a goal of 10000 gives 0.45 and 45.
            float percentComplete = ((float) steps / stepGoal);
            int roundedPercentage = steps * 100 / stepGoal;
            ProgressRing pr = (ProgressRing) root.findViewById(R.id.progress_ring);
            // Animation happens only for the first refresh after a sync. Arrow navigation and
            // resumes set the progress directly.
            if (justSynced){
                pr.animateProgress(percentComplete);
                justSynced=false;
            }else{
                pr.setProgress(percentComplete);
            }
            TextView lblStartTime = (TextView) root.findViewById(R.id.fragment_workout__lbl_start_date_time);
            TextView lblEndTime = (TextView) root.findViewById(R.id.fragment_workout__lbl_end_date_time);

            // Band time zones are stored as offsets in seconds. Multiplying by 1000 gives the
            // millisecond offset Joda expects, so 3600 becomes UTC+01:00.
            DateTimeFormatter fmtStart = timeFormatter.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZone() * 1000));
            DateTimeFormatter fmtEnd = timeFormatter.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZoneEnd() * 1000));
            long mobileOffsetSecs = WatchHelper.hostGmtOffsetMillis()/1000;
            startPoint = rec.startDateGMT();
            // Compares both band offsets with the phone's offset in seconds. Only when all three
            // match are the times printed without an offset suffix.
            if(rec.bandTimeZone() == mobileOffsetSecs && rec.bandTimeZoneEnd() == mobileOffsetSecs) {
                // Best of all worlds. No confusing timezones.
                lblStartTime.setText(fmtStart.print(rec.startDateGMT() * 1000L));
                lblEndTime.setText(fmtEnd.print(rec.endDateGMT() * 1000L));
            }
            else {
                // Must indicate timezone info.
                lblStartTime.setText(String.format("%s\n(%s)",fmtStart.print(rec.startDateGMT() * 1000L), WatchHelper.formatOffset(rec.bandTimeZone())));
                lblEndTime.setText(String.format("%s\n(%s)",fmtEnd.print(rec.endDateGMT() * 1000L), WatchHelper.formatOffset(rec.bandTimeZoneEnd())));
            }
            ((TextView) root.findViewById(R.id.progress_percent)).setText(getString(R.string.format_percent_complete,roundedPercentage));
            ((TextView) root.findViewById(R.id.fragment_workout_lbl_steps)).setText(String.format("%,d", steps));
            ((TextView) root.findViewById(R.id.fragment_workout__distace_txt)).setText(String.format("%.2f",(AppPreferences.isMetricDistance() ? (distance/1000f) : distance * 0.00062137280f )));
            ((TextView) root.findViewById(R.id.fragment_workout_unit_distance)).setText(AppPreferences.isMetricDistance() ? R.string.unit_kilometers : R.string.unit_miles);
            ((TextView) root.findViewById(R.id.fragment_workout_cals)).setText(String.format("%,d", calories));
            ((TextView) root.findViewById(R.id.fragment_workout_stopwatchtime)).setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs()));
            ((TextView) root.findViewById(R.id.fragment_workout_activetimeminutes)).setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.activeTimeSecs()));
            ((TextView) root.findViewById(R.id.fragment_workout_inactivetimeminutes)).setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs() - rec.activeTimeSecs()));
            // In share mode the intro message is chosen by age. A workout from today uses
            // messages[0], and any age beyond the array's end is clamped to the last message.
            if (isShareEnabled()) {
                Date start = new Date(workouts[currentWorkout].startDateGMT() * 1000L);
                int daysFromToday = ChronometerUtils.daysBetween(start, new Date());
                String[] messages = getResources().getStringArray(R.array.sleepday_intro_messages);
                int index = ChronometerUtils.clamp(daysFromToday, 0, messages.length - 1);
                String formattedDate = new SimpleDateFormat("MMMM d", getLocale()).format(start).toLowerCase(getLocale());
                String formattedTime = WatchHelper.getBestTimeFormat(getLatchedActivity()).format(start).toLowerCase(getLocale());
                String formattedMessage = String.format(messages[index], formattedDate, formattedTime);
                dayLabel.setText(formattedMessage);
            }
            else {
                // Outside share mode the day line is a short colloquial date plus the start time
                // in the band's start zone.
                String sDate = getColloquialDateShort(new Date(rec.startDateGMT() * (long) 1000));
                String sTime = fmtStart.print(rec.startDateGMT() * 1000L);
                String sDayName = getString(R.string.format_day_name_time, sDate, sTime);
                dayLabel.setText(sDayName);
            }

            // Arrows are hidden when only one workout exists, since the wrap-around in onClick
            // would always return to the same one.
            if (workouts.length==1){
                arrowLeft.setVisibility(View.INVISIBLE);
                arrowRight.setVisibility(View.INVISIBLE);
            }

            updateBarGraph(rec, barGraphWorkout);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Splits the workout into slots of secondsPerBar, draws them as bars, and then redraws the
     * route if the map is ready. Storing barSeconds is required for the touch readout.
     */
    private void updateBarGraph(ActivitySummary rec,  BarChart chart){
        // Aims for 24 bars but never under 30 seconds each. For example, 3600 s gives 150 s per
        // bar, while 600 s gives 25, which is raised to 30 and yields 20 bars.
        int secondsPerSlot = rec.durationSecs()/24;
        int secondsPerBar = Math.max(30, secondsPerSlot);
        barSeconds = secondsPerBar;
        ActivitySlotSummary slots[] = rec.activitySlotSummaryUsingSecondsPerSlot(secondsPerBar).activitySlotArray();
        int timescale = slots.length;
        chart.clear();
        List<BarEntry> values = new ArrayList<>();
        List<String> _xVals = new ArrayList<String>();
        int barIdx = 0;
        int yMax = 0;
        for (int idx=0; idx<timescale; idx++) {
            int steps = slots[idx].steps();
            values.add(new BarEntry(barIdx, steps));

            // Labels give the minutes:seconds elapsed since the workout start. A slot starting 150
            // s in becomes "2:30".
            int secStart = slots[idx].timeGMTSecs() - rec.startDateGMT();
            int secStartMins = secStart / 60;
            int secStartSecs = secStart - (60 * secStartMins);
            _xVals.add(String.format("%d:%02d",secStartMins,secStartSecs));
            Log.i("typevalue ", "values: "+ String.valueOf(steps) + " labels: "+ _xVals.get(_xVals.size() - 1));
            if (steps>yMax) {
                yMax = steps;
            }
            barIdx++;
        }
        // Padd the bar chart.
        for (int idx=barIdx; idx<24; idx++) {
            values.add(new BarEntry(idx, 0));
            int secStart = (secondsPerBar * (idx+1)) + rec.startDateGMT();
            int secStartMins = secStart / 60;
            int secStartSecs = secStart - (60 * secStartMins);
            _xVals.add(String.format("%d:%02d",secStartMins,secStartSecs));
        }
        BarDataSet barDataSet = new BarDataSet(values, null);
        barDataSet.setDrawValues(false);
        barDataSet.setColor(getResources().getColor(R.color.primary));
        List<IBarDataSet> setList = new ArrayList<>();
        setList.add(barDataSet);

        BarData linechartData = new BarData(setList);

        // A width of 1 fills each x unit completely, so neighboring bars touch.
        linechartData.setBarWidth(1f);

        chart.setData(linechartData);

        // The graph can be built before the map callback arrives. In that case the route is drawn
        // later by the onMapReady callbacks instead.
        if (mGoogleMap != null) {
            Log.d("Workout", "mGoogleMap isnot null");
            showTheRoute(converterFromTimestampToCalendar(rec.startDateGMT()), converterFromTimestampToCalendar(rec.endDateGMT()));
        } else {
            Log.d("Workout", "mGoogleMap is null");
        }
    }

    /**
     * A sync end, whether it succeeded or failed, marks justSynced and refreshes through the UI
     * thread, because updateAll changes views. All other events are ignored.
     */
    @Override
    public void bandEvent(BandEvent evt) {
        Activity act = getLatchedActivity();
        switch (evt.event){
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (act!=null) act.runOnUiThread(updateAllRunnable);
                break;
            default:
        }
    }

    /**
     * One shared runnable serves both bandEvent and onNewData.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * The arrows move through the workouts with wrap-around. With 3 workouts, left from index 0
     * gives (0-1+3)%3 = 2, and right from 2 gives 0.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fragment_workout__left) {
            currentWorkout = (currentWorkout-1 + workouts.length) % workouts.length;
            updateAll();
        } else if (id == R.id.fragment_workout__right) {
            currentWorkout = (currentWorkout+1) % workouts.length;
            updateAll();
        }else if (id == R.id.calibrate_button) {
            ActivitySummary recWorkout = workouts[currentWorkout];
            if (recWorkout.inProgress()) {
                newDialogBuilder().setTitle(R.string.calibrate_title).setMessage(R.string.calibrate_msg_in_progress).setNegativeButton(R.string.ok,null).show();
            }
            else if (!recWorkout.canBeUsedToCalibrate()) {
                newDialogBuilder().setTitle(R.string.calibrate_title).setMessage(getResources().getString(R.string.calibrate_msg_workout_too_short, MIN_CALIBRATE_DISTANCE_METERS,0.12427455f)).setNegativeButton(R.string.ok,null).show();
            }
            else if (recWorkout.distanceMeters() < MIN_CALIBRATE_DISTANCE_METERS) {
                newDialogBuilder().setTitle(R.string.calibrate_title).setMessage(getResources().getString(R.string.calibrate_msg_gps_too_short, MIN_CALIBRATE_DISTANCE_METERS,0.12427455f)).setNegativeButton(R.string.ok,null).show();
            }
            else {
                // Saving the index in this fragment's arguments makes the current workout come
                // back when the view is recreated after calibration.
                getArguments().putInt("index",currentWorkout);
                Bundle bundle = new Bundle();
                bundle.putLong("dbid",recWorkout.dbid());
                showScreen(new CalibrationFragment(),bundle);
            }
        }
    }

    /**
     * Shows the step count and clock time of the bar under the finger while it is pressed or
     * moving, and brings the day label back on release. It consumes every event by returning true.
     */
    class BarChartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Only the x coordinate picks the bar, so a touch at any height selects the
                    // bar in that column.
                    Highlight e = barGraphWorkout.getHighlightByTouchPoint(motionEvent.getX(), 0f);
                    if (e!=null) {
                        Date ent = new Date();
                        // Turns a bar index back into a time. For bar 4 with barSeconds 150, the
                        // time is startPoint + 600 s, shown as a wall-clock time.
                        ent.setTime(1000L * (startPoint + (long)(barSeconds * e.getX())));
                        // Empty bars are skipped, so the label keeps whatever it last showed.
                        if (e.getY() != 0f) {
                            dayLabel.setVisibility(View.INVISIBLE);
                            barValueLabel.setVisibility(View.VISIBLE);
                            barValueLabel.setText(getString(R.string.dlg_steps_at_time, (int) e.getY(), sdfHHMMSS.format(ent)));
                        }
                    }
                    break;
                // Lifting the finger restores the day label that updateAll set.
                case MotionEvent.ACTION_UP:
                    dayLabel.setVisibility(View.VISIBLE);
                    barValueLabel.setVisibility(View.INVISIBLE);
                    break;
            }
            return true;
        }
    }

    /**
     * New data is handled the same way as the end of a sync, except that the ring is not animated.
     */
    @Override
    protected void onNewData() {
        Activity act = getLatchedActivity();
        if (act!=null) act.runOnUiThread(updateAllRunnable);
    }

    /**
     * The share feature receives the record currently on screen.
     */
    @Override
    protected Object getShareRecording() {
        return workouts[currentWorkout];
    }

    /**
     * Returns the GPS points between the current workout's start and end, or null when the
     * location store is not in use or no points fall in that range.
     */
    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        List<LocationRecord> list;
        if("newFc".equals("alpinerX")) {
            list = retrieveExactlyLocations(converterFromTimestampToCalendar(workouts[currentWorkout].startDateGMT()).getTime(),
                    converterFromTimestampToCalendar(workouts[currentWorkout].endDateGMT()).getTime());
        }else{
            return null;
        }
        if(list.size() == 0){

            return null;
        }
        return list;
    }

    /**
     * Supplies the inflated view to the share base class.
     */
    @Override
    protected View getRoot() {

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Workout", "onActivityCreated");
    }

    /**
     * Treats the timestamp as seconds since the epoch and wraps it in a Calendar in the device's
     * default zone.
     */
    private Calendar converterFromTimestampToCalendar(long timestamp){
        long seconds = timestamp;

        Date dateTime = new Date(seconds * (long)1000);
        Calendar calendarBruta = Calendar.getInstance();
        calendarBruta.setTime(dateTime);
        return calendarBruta;
    }

    /**
     * Loads the route, collects speed and altitude extremes, and chooses a marker by title. It
     * then either draws markers, a polyline and a camera fit, or hides the map and shows the
     * spinner and placeholder graphics. mGoogleMap must be non-null when this is called.
     */
    private void showTheRoute(Calendar firstCal, Calendar lastCal) {
        if("newFc".equals("alpinerX")) {
            locationList = retrieveExactlyLocations(firstCal.getTime(), lastCal.getTime());
        }

        listLatLng = new ArrayList<LatLng>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Sentinel seeds: the minimums start high and ignore zero readings. With speeds 0, 2.5 and
        // 1.8, the result is min 1.8 and max 2.5.
        maxSpeed = 0;
        minSpeed = 1000;
        maxAltitude = 0;
        minAltitude = 100000;

        if("newFc".equals("alpinerX")) {
            for(LocationRecord currentLocation : locationList) {
                Log.d("Location", "" + currentLocation.toString());
                LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                listLatLng.add(latLng);
                builder.include(latLng);
                if (currentLocation.getSpeed() > maxSpeed) {
                    maxSpeed = currentLocation.getSpeed();
                }
                if (currentLocation.getSpeed() != 0) {
                    if (currentLocation.getSpeed() < minSpeed) minSpeed = currentLocation.getSpeed();
                }
                if (currentLocation.getAltitude() > maxAltitude) {
                    maxAltitude = currentLocation.getAltitude();
                }
                if (currentLocation.getAltitude() != 0) {
                    if (currentLocation.getAltitude() < minAltitude)
                        minAltitude = currentLocation.getAltitude();
                }

            }
        }
        Drawable dwMarkerStart = null;
        BitmapDescriptor pointerIcon;
        // The marker icon depends on the title set in updateAll. An unmatched title leaves the
        // default pin.
        if(getTitle().equals(getResources().getString(R.string.walk))){
            dwMarkerStart = getResources().getDrawable(R.drawable.maps_marker_walk);
        }else if(getTitle().equals(getResources().getString(R.string.swim))){
            dwMarkerStart = getResources().getDrawable(R.drawable.maps_marker_swim);
        }else if(getTitle().equals(getResources().getString(R.string.run))){
            dwMarkerStart = getResources().getDrawable(R.drawable.maps_marker_run);
        }else if(getTitle().equals(getResources().getString(R.string.meditation))){
            dwMarkerStart = getResources().getDrawable(R.drawable.maps_marker_meditation);
        }
        else if(getTitle().equals(getResources().getString(R.string.cycling))){
            dwMarkerStart = getResources().getDrawable(R.drawable.maps_marker_cycling);
        }
        else if(getTitle().equals(getResources().getString(R.string.sleep))){
            dwMarkerStart = getResources().getDrawable(R.drawable.maps_marker_sleep);
        }
        else{
            dwMarkerStart = null;
        }
        if(dwMarkerStart != null ) {
            pointerIcon = getMarkerIconFromDrawable(dwMarkerStart);
        }
        else{
            pointerIcon = null;
        }
        // Clearing first makes sure markers and lines from the previously shown workout do not
        // pile up when moving through the list.
        mGoogleMap.clear();
        if(listLatLng != null) {
            if (listLatLng.size() != 0) {
                // In share mode the map container and spinner keep their current visibility. Only
                // the placeholder graphics are hidden.
                if (googleMapRelativeLayout.getVisibility() == View.GONE && !isShareEnabled()) {
                    googleMapRelativeLayout.setVisibility(View.VISIBLE);
                }
                if (progressSpinner.getVisibility() == View.VISIBLE && !isShareEnabled()) {
                    progressSpinner.setVisibility(View.GONE);
                }
                if (graphicElements.getVisibility() == View.VISIBLE) {
                    graphicElements.setVisibility(View.GONE);
                }
                // The same icon marks both the first and the last route point.
                if(pointerIcon == null){
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)));
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)));
                }else{
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)).icon(pointerIcon));
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)).icon(pointerIcon));
                }
                mGoogleMap.addPolyline((new PolylineOptions()).addAll(listLatLng).width(8).color(Color.RED));
                // Fits all route points with a 50-pixel margin. The camera move waits for the
                // map-loaded callback, when the view has a size to fit the bounds into.
                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // The fragment may have paused before the map finished loading, which
                        // nulls mGoogleMap.
                        if (mGoogleMap != null) {
                            try {
                                mGoogleMap.animateCamera(update);
                            } catch (NullPointerException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                //googlemap view gone because there are no locations
                if (googleMapRelativeLayout.getVisibility() == View.VISIBLE) {
                    googleMapRelativeLayout.setVisibility(View.GONE);
                }
                if (progressSpinner.getVisibility() == View.GONE) {
                    progressSpinner.setVisibility(View.VISIBLE);
                }
                if (graphicElements.getVisibility() == View.GONE) {
                    graphicElements.setVisibility(View.VISIBLE);
                }
            }
        }
    }



    /**
     * Uses a half-open range, so a point stamped exactly at finish is left out. load() makes Realm
     * fetch the results synchronously before they are returned.
     */
    private List<LocationRecord> retrieveExactlyLocations(Date start, Date finish) {
        RealmResults<LocationRecord> loc = mRealm.where(LocationRecord.class).greaterThanOrEqualTo("date", start).lessThan("date", finish).findAll();
        loc.load();
        return loc;
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB bitmap, because map markers accept
     * bitmaps and not drawables.
     */
    private BitmapDescriptor getMarkerIconFromDrawable( Drawable drawable ) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
        canvas.setBitmap( bitmap );
        drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
        drawable.draw( canvas );
        return BitmapDescriptorFactory.fromBitmap( bitmap );
    }
}
