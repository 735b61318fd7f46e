/*
 * Shows one workout's summary: a progress ring, figures in text views, a 24-point line chart and a
 * list whose rows open a detail fragment. In the "alpinerX" build flavor it also shows a route on
 * a Google map, with a button that opens a full map screen. onCreateView wires the views and
 * starts the asynchronous map load. onResume fills the ring, texts and chart through updateAll.
 * When the map is ready, showTheRoute draws the route and stores it in listLatLng, which the map
 * button then reads. The map view's lifecycle calls are forwarded from the fragment's onResume,
 * onPause and onDestroyView, while the Realm instance is opened in onStart and closed in onStop.
 */
package com.valvator.applications.chronometer.history;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.ActivitySummary;
import com.github.mikephil.charting.charts.LineChart;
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
import com.valvator.applications.chronometer.BuildConfig;
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;
import com.valvator.applications.chronometer.OnPositionClickListener;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ShareableFragment;
import com.valvator.applications.chronometer.WorkoutListAdapter;
import com.valvator.applications.chronometer.DetailFragment;
import com.valvator.applications.chronometer.WatchHelper;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Fragment behind the workout screen; sharing hooks come from ShareableFragment, and both sharing
 * getters here return null.
 */
public class WorkoutFragment extends ShareableFragment implements View.OnClickListener {

    private WorkoutListAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;
    private View root;
    private TextView dayLabel, barValueLabel;

    private LineChart lineGraphWorkout;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Backing list of the workout list adapter; initRecyclerView replaces it with an empty list
     * each time it runs.
     */
    private List<ActivitySummary> adapterData;
    private List<LocationRecord> locationList;
    private RelativeLayout  progressSpinner, googleMapRelativeLayout;
    private RelativeLayout graphicElements;
    /**
     * When true, the next updateAll animates the ring instead of setting it, then resets the flag.
     */
    private boolean justSynced;
    /**
     * Open only between onStart and onStop, and only in the "alpinerX" flavor; null otherwise.
     */
    private Realm mRealm;
    private NestedScrollView mScrollView;
    private Button mapButton;
    /**
     * Route points built by showTheRoute; null until the map has become ready, which the map
     * button checks before doing anything.
     */
    private ArrayList<LatLng> listLatLng;
    /**
     * Set in onMapReady and cleared in onPause, so the onMapLoaded callback can tell whether the
     * map may still be animated.
     */
    private GoogleMap mGoogleMap;
    private MapView mMapView;
    private long startPoint;

    /**
     * The map button compares minSpeed with 1000 and minAltitude with 100000 to choose which value
     * it passes on.
     */
    private double minSpeed;
    private double maxSpeed;
    private double minAltitude;
    private double maxAltitude;

    /**
     * Highlights kept on the chart; while a finger is down, the touch listener appends the current
     * highlight after them.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Workout", "onCreateView");

        root = inflater.inflate(R.layout.workout_layout, container, false);

        lineGraphWorkout = (LineChart) root.findViewById(R.id.bargraphSteps);
        configureBarGraph(lineGraphWorkout);

        dayLabel = ((TextView) root.findViewById(R.id.dayLabel));
        barValueLabel = ((TextView) root.findViewById(R.id.barValueLabel));
        barValueLabel.setVisibility(View.INVISIBLE);
        googleMapRelativeLayout = root.findViewById(R.id.googleMapsViewRlay);
        progressSpinner = root.findViewById(R.id.progressSpinner);
        graphicElements = root.findViewById(R.id.graphicElements);
        mapButton = root.findViewById(R.id.mapButton);

        // Only the "alpinerX" flavor gets the map and its button; every other flavor hides both
        // and skips all map setup.
        if (BuildConfig.FLAVOR.equals("alpinerX")) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // listLatLng stays null until onMapReady has run showTheRoute, so a tap that
                    // comes earlier is ignored.
                    if (listLatLng == null || listLatLng.size() == 0) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("points", listLatLng);
                    bundle.putString("start", "19:17");
                    bundle.putString("end", "19:54");
                    bundle.putDouble("maxaltitude", 445.00);
                    // minSpeed equal to 1000 sends 0.0; any other value sends 1.1. The altitude
                    // check below works the same way with 100000 and 434.0.
                    if (minSpeed == 1000) {
                        bundle.putDouble("minspeed", 0.0);
                    } else {
                        bundle.putDouble("minspeed", 1.1);
                    }
                    if (minAltitude == 100000) {
                        bundle.putDouble("minaltitude", 0.0);
                    } else {
                        bundle.putDouble("minaltitude", 434.00);
                    }
                    bundle.putDouble("maxspeed", 5.8);
                    // showScreen comes from the base class; the bundle carries the route plus
                    // fixed times, speeds and altitudes for WorkoutMapFragment.
                    showScreen(new WorkoutMapFragment(), bundle);
                }
            });
            mMapView = (MapView) root.findViewById(R.id.mapView);
            // MapView needs the fragment's lifecycle forwarded to it, starting with onCreate and
            // the saved state. The onResume call right after it lets the map render before the
            // fragment itself resumes.
            mMapView.onCreate(savedInstanceState);

            mMapView.onResume();

            try {
                // Initialization failures are only logged, so view creation still finishes and the
                // map may simply stay empty.
                MapsInitializer.initialize(getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("googleMap", "MapsInitializer.initialize: " + e.toString());
            }

            Log.d("googleMap", "1");

            // The callback runs later on the main thread. It stores the map and draws the route,
            // and any exception from showTheRoute is logged instead of crashing the screen.
            mMapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;
                    Log.d("googleMap", "2");

                    try {
                        Calendar start = java.util.Calendar.getInstance();
                        Calendar end = java.util.Calendar.getInstance();
                        // Both calendars hold the current time; showTheRoute takes them but builds
                        // its route from fixed points.
                        showTheRoute(start, end);
                        Log.d("googleMap", "3");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("googleMap", "4, " + e.toString());
                    }
                    Log.d("googleMap", "5");
                }
            });
        } else {
            googleMapRelativeLayout.setVisibility(View.GONE);
            mapButton.setVisibility(View.GONE);
        }

        // The list is set up in both flavors, after the map branch.
        initRecyclerView();

        return root;
    }

    /**
     * Always an empty list, so the workout list starts with no rows.
     */
    private List<ActivitySummary> getFirstData() {
        return new ArrayList<>();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (BuildConfig.FLAVOR.equals("alpinerX")) {
            mRealm = Realm.getDefaultInstance();
        }
    }

    @Override
    public void onResume() {
        Log.d("Workout", "onResume");

        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
        // updateAll sets the title again to the workout name, and showTheRoute later reads the
        // title to pick its marker icon.
        setTitle(getResources().getString(R.string.frag_workout));

        updateAll();
    }

    @Override
    protected void onNewData() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // After a pause, an onMapLoaded callback that is still pending finds mGoogleMap null and
        // skips the camera animation.
        mGoogleMap = null;
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onStop() {
        // Closing here pairs with the getDefaultInstance call in onStart, so each start/stop cycle
        // opens and releases exactly one instance.
        if (mRealm != null) {
            mRealm.close();
            mRealm = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed before the base class tears down the view it lives in.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    protected View getRoot() {
        return root;
    }

    /**
     * The chart's own touch, drag and zoom handling is switched off, so only ChartTouchListener
     * reacts to touches. Axes, legend and description are hidden, leaving just the filled curve.
     */
    private void configureBarGraph(LineChart chart) {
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
        chart.setOnTouchListener(new ChartTouchListener());
    }

    private void updateAll() {
        Log.d("Workout", "updateAll");

        // Fills the screen with fixed sample workout values
        try {
            setTitle(getResources().getString(R.string.workout_name));

            int steps = 3357;
            // Fraction of a 10000-step goal: 3357 / 10000 = 0.3357 of the ring.
            float fillDegrees = steps / 10000.0f;
            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progressRing);

            // Animates only right after a sync; any other resume sets the ring at once, so it does
            // not replay the animation.
            if (justSynced) {
                progressRing.animateProgress(fillDegrees);
                justSynced = false;
            } else {
                progressRing.setProgress(fillDegrees);
            }
            TextView startText = root.findViewById(R.id.textViewSleepStart);
            TextView endText = root.findViewById(R.id.textViewSleepEnd);
            startText.setText("19:17");
            endText.setText("19:54");

            int mActiveCalories = 33;
            ((TextView) root.findViewById(R.id.textViewRoundCalories)).setText(getString(R.string.received_calories_x, mActiveCalories));

            ((TextView) root.findViewById(R.id.textViewRoundDailySteps)).setText(String.format("%,d", steps));

            TextView _km = (TextView) root.findViewById(R.id.textViewRoundRealDistance);
            // Distance in km from steps: 3357 / 1.16 / 1000 ≈ 2.894, shown as "2.89".
            float average = (float) (steps / 1.16 / 1000.0f);
            _km.setText(String.format("%.2f", average));
            ((TextView) root.findViewById(R.id.textViewRoundRealDistanceKmHeader)).setText(R.string.global_km);

            int caloriesBurned = 1860;
            ((TextView) root.findViewById(R.id.textViewRealActiveCalories)).setText(String.format("%,d", caloriesBurned));

            int activeMinutes = 2220;
            ((TextView) root.findViewById(R.id.textViewActiveLevelTime)).setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(activeMinutes));

            int sedentaryMinutes = 1920;
            ((TextView) root.findViewById(R.id.textViewSedentaryTime)).setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(sedentaryMinutes));

            int goalReachedMinutes = 300;
            ((TextView) root.findViewById(R.id.textViewStepsGoalTime)).setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(goalReachedMinutes));

            // The label combines the short date of today with the fixed start time.
            String day = getColloquialDateShort(new Date());
            String start = "19:17";
            dayLabel.setText(getString(R.string.activity_workout_daylabel_x_x, day, start));

            // The step count is used as the minute budget that getWorkout spreads over the 24
            // chart points.
            updateBarGraph(steps, lineGraphWorkout);
        } catch (Exception e) {
            // Any exception stops the remaining views from being filled; those already set keep
            // their values.
            e.printStackTrace();
        }
    }

    /**
     * Builds a single filled cubic-Bézier data set with no circles or value labels. The highlight
     * is a 2-px white vertical line only, which is what ChartTouchListener shows under the finger.
     */
    private void updateBarGraph(int ringValue, LineChart graph) {
        ArrayList<Entry> all_score = new ArrayList<>();

        // The list allocated just above is discarded and replaced by the generated entries.
        all_score = getWorkout(ringValue);
        LineDataSet set;
        set = new LineDataSet(all_score, null);
        set.setLineWidth(1.2f);
        set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mpchart_drawable));
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setColor(getResources().getColor(R.color.black_alpha_30));
        set.setDrawHorizontalHighlightIndicator(false);
        set.setHighlightLineWidth(2f);
        set.setHighLightColor(getResources().getColor(R.color.md_white_1000));
        set.setFillColor(getResources().getColor(R.color.md_white_1000));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set); // add the datasets

        LineData data = new LineData(dataSets);
        graph.setData(data);
    }

    private void initRecyclerView() {
        // On a repeat call the old list is cleared and the old adapter notified before both are
        // replaced, so the old list does not keep showing stale rows.
        if (adapterData != null) {
            adapterData.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
        linearLayoutManager = new LinearLayoutManager(getContext());
        adapterData = getFirstData();
        recyclerView = root.findViewById(R.id.workoutRecyclerView);

        // With nested scrolling off, the list scrolls along with the enclosing NestedScrollView
        // instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        mScrollView = root.findViewById(R.id.mScrollView);
        // The adapter reports row taps through communication, which opens the detail screen.
        recyclerViewAdapter = new WorkoutListAdapter(getContext(), adapterData, recyclerView, communication);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Opens DetailFragment for the tapped row, passing its position as "index".
     */
    OnPositionClickListener communication = new OnPositionClickListener() {
        @Override
        public void respond(int position) {
            DetailFragment transitionFragment = new DetailFragment();
            Bundle args = new Bundle();
            args.putInt("index", position);
            transitionFragment.setArguments(args);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // add rather than replace keeps this fragment beneath the detail one, and the
            // back-stack entry lets Back remove the detail fragment again.
            transaction.add(R.id.fragmentContainer, transitionFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Drives highlighting by hand, because configureBarGraph turned off the chart's own touch
     * handling.
     */
    class ChartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Masking drops the pointer-index bits, so multi-touch events still match the plain
            // action constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Passing 0 for y means the highlight is chosen by the finger's horizontal
                    // position alone.
                    Highlight highlight = lineGraphWorkout.getHighlightByTouchPoint(event.getX(), 0f);

                    if (highlight != null) {
                        // The array is one longer than fixedHighlights; toArray fills the front
                        // and the live highlight goes in the last slot.
                        Highlight[] h = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(h);
                        h[h.length - 1] = highlight;
                        lineGraphWorkout.highlightValues(h);
                    }

                    if (highlight != null) {
                        barValueLabel.setVisibility(View.VISIBLE);
                        // The label shows the y value as whole minutes and builds the time from x.
                        // For example, x = 5 gives "at 19:22", and the last point, x = 23, gives
                        // "19:40".
                        barValueLabel.setText(((int)highlight.getY()) + " " + getResources().getString(R.string.global_mins) + " at 19:" + ((int)highlight.getX() + 17));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Only the label is hidden when the finger lifts; the last highlight stays
                    // drawn on the chart.
                    barValueLabel.setVisibility(View.INVISIBLE);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }
            // Returning true consumes every event, including ones not handled above, so the chart
            // never processes touches itself.
            return true;
        }
    }

    /**
     * Picks a marker icon from the screen title, clears the map, builds the fixed route while
     * growing a bounds box, draws start and end markers and the polyline, then fits the camera
     * once the map has loaded.
     */
    private void showTheRoute(Calendar start, Calendar end) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        BitmapDescriptor iconMarker = null;
        Drawable markerDrawable = null;
        // Titles are compared with string resources, so the icon follows whatever title is current
        // when the map becomes ready. A title matching none of them leaves the default markers.
        if (getTitle().equals(getResources().getString(R.string.all_activities_csv_summary_walking))) {
            markerDrawable = getResources().getDrawable(R.drawable.ic_activity_walk);
        } else if (getTitle().equals((getResources().getString(R.string.workout_type_ski)))) {
            markerDrawable = getResources().getDrawable(R.drawable.ic_skiing_mts_marker);
        } else if (getTitle().equals(getResources().getString(R.string.workout_name))) {
            markerDrawable = getResources().getDrawable(R.drawable.ic_hike);
        } else if (getTitle().equals(getResources().getString(R.string.all_activities_csv_summary_hiking))) {
            markerDrawable = getResources().getDrawable(R.drawable.ic_run);
        } else if (getTitle().equals(getResources().getString(R.string.all_activities_csv_summary_snowshoe))) {
            markerDrawable = getResources().getDrawable(R.drawable.ic_snowshoeing);
        } else if (getTitle().equals(getResources().getString(R.string.all_activities_csv_summary_rando))) {
            markerDrawable = getResources().getDrawable(R.drawable.ic_walk);
        }
        if (markerDrawable != null) {
            // Only built when a title matched, since getMarkerIconFromDrawable needs a non-null
            // drawable.
            iconMarker = getMarkerIconFromDrawable(markerDrawable);
        }

        // Clearing first keeps repeated calls from stacking extra markers and polylines.
        mGoogleMap.clear();
        if (googleMapRelativeLayout.getVisibility() == View.GONE) {
            googleMapRelativeLayout.setVisibility(View.VISIBLE);
        }

        // Fixed sample route
        listLatLng = new ArrayList<>();

        // Each point is both stored for the polyline and markers and added to the bounds builder.
        // build() needs at least one included point.
        listLatLng.add(new LatLng(46.167541, 6.106842));
        builder.include(listLatLng.get(0));

        listLatLng.add(new LatLng(46.168152, 6.106192));
        builder.include(listLatLng.get(1));

        listLatLng.add(new LatLng(46.167877, 6.105527));
        builder.include(listLatLng.get(2));

        listLatLng.add(new LatLng(46.167505, 6.104733));
        builder.include(listLatLng.get(3));

        listLatLng.add(new LatLng(46.166955, 6.103596));
        builder.include(listLatLng.get(4));

        listLatLng.add(new LatLng(46.166505, 6.102767));
        builder.include(listLatLng.get(5));

        listLatLng.add(new LatLng(46.165985, 6.101823));
        builder.include(listLatLng.get(6));

        listLatLng.add(new LatLng(46.165780, 6.101416));
        builder.include(listLatLng.get(7));

        listLatLng.add(new LatLng(46.165446, 6.101566));
        builder.include(listLatLng.get(8));

        listLatLng.add(new LatLng(46.165223, 6.101823));
        builder.include(listLatLng.get(9));

        listLatLng.add(new LatLng(46.164911, 6.102156));
        builder.include(listLatLng.get(10));

        listLatLng.add(new LatLng(46.164584, 6.102435));
        builder.include(listLatLng.get(11));

        listLatLng.add(new LatLng(46.164298, 6.103138));
        builder.include(listLatLng.get(12));

        listLatLng.add(new LatLng(46.165167, 6.104903));
        builder.include(listLatLng.get(13));

        // The same coordinates as the previous point: this adds a zero-length segment and leaves
        // the bounds unchanged.
        listLatLng.add(new LatLng(46.165167, 6.104903));
        builder.include(listLatLng.get(14));

        listLatLng.add(new LatLng(46.166563, 6.107789));
        builder.include(listLatLng.get(15));

        listLatLng.add(new LatLng(46.165864, 6.108443));
        builder.include(listLatLng.get(16));

        listLatLng.add(new LatLng(46.165619, 6.108271));
        builder.include(listLatLng.get(17));

        listLatLng.add(new LatLng(46.165184, 6.107268));
        builder.include(listLatLng.get(18));

        listLatLng.add(new LatLng(46.165297, 6.106922));
        builder.include(listLatLng.get(19));

        listLatLng.add(new LatLng(46.165846, 6.106335));
        builder.include(listLatLng.get(20));

        listLatLng.add(new LatLng(46.165532, 6.105683));
        builder.include(listLatLng.get(21));

        listLatLng.add(new LatLng(46.165346, 6.105199));
        builder.include(listLatLng.get(22));

        listLatLng.add(new LatLng(46.164900, 6.104319));
        builder.include(listLatLng.get(23));

        listLatLng.add(new LatLng(46.166562, 6.107794));
        builder.include(listLatLng.get(24));

        listLatLng.add(new LatLng(46.167022, 6.107337));
        builder.include(listLatLng.get(25));

        if (listLatLng != null && listLatLng.size() != 0) {
            // While sharing is enabled, this branch does not reveal a hidden map container.
            if (googleMapRelativeLayout.getVisibility() == View.GONE && !isShareEnabled()){
                googleMapRelativeLayout.setVisibility(View.VISIBLE);
            }

            // Markers go on the first and last points, with the default pin when no icon was
            // resolved.
            if (iconMarker == null) {
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)));
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)));
            } else {
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)).icon(iconMarker));
                mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)).icon(iconMarker));
            }
        }

        mGoogleMap.addPolyline(new PolylineOptions().addAll(listLatLng).width(8).color(Color.RED));

        // newLatLngBounds with padding needs the map view to be laid out. For that reason the
        // camera move waits for onMapLoaded instead of running right away.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (mGoogleMap != null) {
                    try {
                        mGoogleMap.animateCamera(cameraUpdate);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB bitmap for use as a map marker. A
     * drawable without an intrinsic size reports -1, and createBitmap rejects that.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Makes 24 points, x = 0 to 23, each with a random value from 0 to 60 that is taken from a
     * remaining budget. A draw larger than what is left adds a 0 point instead. With 3357 the
     * budget exceeds 24 × 60 = 1440, so every draw fits. With 50, a draw of 30 leaves 20, and a
     * later draw of 45 gives 0.
     */
    ArrayList<Entry> getWorkout(int workoutMinutes) {

        ArrayList<Entry> workoutEntries = new ArrayList<>();
        int workoutCopy = workoutMinutes;

        for (int i = 0; i < 24 ; i ++) {
            int workoutRandomNumber = getRandomNumberInRange(0, 60);
            if (workoutCopy >= workoutRandomNumber) {
                workoutCopy -= workoutRandomNumber;
                workoutEntries.add(new Entry(i, workoutRandomNumber, null));
            } else {
                if (i == 24) {
                    workoutEntries.add(new Entry(i, workoutCopy, null));
                } else {
                    workoutEntries.add(new Entry(i, 0.0f, null));
                }
            }
        }
        return workoutEntries;
    }

    /**
     * Both ends are inclusive: (0, 60) calls nextInt(61), giving 0 to 60. If min is not below max,
     * it throws.
     */
    private static int getRandomNumberInRange(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        return null;
    }

    @Override
    protected Object getShareRecording() {
        return null;
    }
}
