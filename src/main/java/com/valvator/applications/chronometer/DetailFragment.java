/*
 * Shows one stored workout in detail: it fills text views with the workout's steps, distance,
 * calories and times, draws a step-count curve in a line chart, and traces the recorded GPS route
 * on an embedded map. The workouts are loaded once in onCreateView, and the arrow buttons move
 * currentWorkout through that array with wrap-around. updateAll refreshes the text and ring, then
 * calls updateBarGraph, which rebuilds the chart and, when a map is attached, calls showTheRoute.
 * Map readiness, band sync events and new-data callbacks all come back through updateAll.
 * mGoogleMap is set by the async map callbacks and cleared in onPause.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.DataFormat.TextRange;
import com.github.mikephil.charting.charts.LineChart;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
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

public class DetailFragment extends ShareableFragment
        implements View.OnClickListener, BandEventListener {

    private View root;
    private LineChart lineGraphWorkout;
    /**
     * StepLabel is looked up again on every updateAll rather than once in onCreateView.
     */
    private TextView dayLabel, barValueLabel, StepLabel;
    /**
     * Set when a band sync ends; the next updateAll animates the progress ring once and then
     * clears it, so later refreshes set the ring without animation.
     */
    private boolean justSynced;
    private View arrowLeft;
    private View arrowRight;
    /**
     * Per chart point, the slot's start time as seconds after the workout start; the touch
     * listener maps a highlighted x index back to a clock time through it.
     */
    private ArrayList<Integer> chartLabels;
    private SimpleDateFormat sdfHHMMSS;
    private MapView mMapView;
    private RelativeLayout googleMapRelativeLayout;
    private ArrayList<LatLng> listLatLng;
    /**
     * Speed and altitude extremes of the route, recomputed by showTheRoute; the minimums start at
     * the sentinels 1000 and 100000 and only nonzero samples can lower them.
     */
    private double maxSpeed;
    private double minSpeed;
    /**
     * Workout start in GMT seconds, set by updateAll and used as the base for chart touch times.
     */
    private long startPoint;
    private List<LocationRecord> locationList;
    private Realm mRealm;
    private double maxAltitude;
    private double minAltitude;
    private Button mapButton;
    /**
     * Highlights kept on the chart beside the one under the finger; nothing here adds to it, so a
     * touch shows just one highlight.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    /**
     * Index into allWorkouts; it starts as the pager argument and is then flipped in onCreateView.
     */
    int currentWorkout;
    /**
     * Starts as a time-only short style; onResume replaces it with a 12- or 24-hour pattern that
     * follows the user's setting.
     */
    private org.joda.time.format.DateTimeFormatter timeFormat =
            org.joda.time.format.DateTimeFormat.forStyle("-S");
    /**
     * Non-null only between a map-ready callback and onPause; updateBarGraph draws the route only
     * while it is set.
     */
    private com.google.android.gms.maps.GoogleMap mGoogleMap;
    ActivitySummary[] workouts;
    /**
     * Every stored workout recording, loaded in onCreateView; onResume replaces the current entry
     * with a fresh copy from the database.
     */
    ActivitySummary[] allWorkouts;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("Workout", "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("Workout", "onCreateView");
        // The pager index counts the other way from the database order, so it is mirrored: with 5
        // workouts, index 0 becomes 5 - 1 - 0 = 4 and index 4 becomes 0.
        currentWorkout = getArguments().getInt("index", 0);
        sdfHHMMSS = new SimpleDateFormat("hh:mm:ss");
        // A range whose length is the full recording count, so the query below returns every
        // stored workout.
        TextRange rangeAll = new TextRange();
        rangeAll.length = Database.database().workoutRecordingCount();
        allWorkouts = Database.database().workoutRecordingsForRange(rangeAll);
        currentWorkout = allWorkouts.length - 1 - currentWorkout;
        root = inflater.inflate(R.layout.fragment_pager_workout_detail, container, false);
        lineGraphWorkout = (LineChart) root.findViewById(R.id.lineGraphWorkout);
        configureBarGraph(lineGraphWorkout);

        arrowLeft = root.findViewById(R.id.workout_arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.workout_arrow_right);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.dayLabel);
        barValueLabel = (TextView) root.findViewById(R.id.lineValueLabel);
        // Stays hidden until a finger is on the chart; the touch listener shows it and hides it
        // again on release.
        barValueLabel.setVisibility(View.INVISIBLE);
        googleMapRelativeLayout = (RelativeLayout) root.findViewById(R.id.relativeLayoutMap);
        mapButton = (Button) root.findViewById(R.id.showMapBtn);

        // Opens the route detail screen only when the last showTheRoute found points; it passes
        // the points, the first and last record dates, and the speed and altitude extremes.
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listLatLng != null) {
                    if (listLatLng.size() != 0) {
                        Bundle b = new Bundle();
                        b.putParcelableArrayList("points", listLatLng);
                        b.putString("start", locationList.get(0).getDate().toString());
                        b.putString("end", locationList.get(locationList.size() - 1).getDate().toString());
                        b.putDouble("maxaltitude", maxAltitude);
                        // A minimum still at its sentinel means no nonzero sample was seen, so 0
                        // is sent instead of 1000 or 100000.
                        if (minSpeed == 1000) b.putDouble("minspeed", 0);
                        else b.putDouble("minspeed", minSpeed);
                        if (minAltitude == 100000) b.putDouble("minaltitude", 0);
                        else b.putDouble("minaltitude", minAltitude);
                        b.putDouble("maxspeed", maxSpeed);
                        showScreen(new WorkoutDetailFragment(), b);
                    }
                }
            }
        });

        mMapView = (MapView) root.findViewById(R.id.googleMapView);
        // A MapView needs its host to forward lifecycle calls; it is created with the saved state
        // and resumed at once so it can render before the fragment's own onResume.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // The maps library is initialised before the async request; a failure is only logged
            // and the view setup goes on.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first map-ready callback draws the route for the current workout directly, without a
        // full updateAll.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                final ActivitySummary rec = allWorkouts[currentWorkout];

                Log.d("Workout", "rec: "+rec);
                if (rec != null) {
                    try {
                        // The record's GMT-second start and end become Calendars that bound the
                        // location query.
                        showTheRoute(converterFromTimestampToCalendar(rec.startDateGMT()),converterFromTimestampToCalendar(rec.endDateGMT()));

                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }

                }
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        Log.d("Workout", "onStart");
        super.onStart();

        // constant condition, false in this build
        if ("newFc".equals("alpinerX"))
            mRealm = Realm.getDefaultInstance();
    }

    @Override
    public void onResume() {
        Log.d("Workout", "onResume");
        super.onResume();
        // Picks an hour-minute skeleton that matches the user's 12/24-hour setting; the platform
        // then turns it into the best pattern for the default locale.
        String pattern = WatchHelper.is24HourFormat(getLatchedActivity()) ? "Hm" : "hma";
        timeFormat = org.joda.time.format.DateTimeFormat.forPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern));
        // Registered here and removed in onPause, so sync events reach the fragment only while it
        // is resumed.
        BandEventDispatcher.addBandEventListener(this);
        try {
            // Reloads the current record by its database id so that values changed since
            // onCreateView show up; if the reload fails, the old record stays.
            allWorkouts[currentWorkout] = (ActivitySummary) Database.database().
                    recordingRecForId(allWorkouts[currentWorkout].dbid());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setTitle(getResources().getString(R.string.workout));
        // Runs once right away with no map attached, then again from the map callback below once
        // mGoogleMap is set, which adds the route.
        updateAll();
        mMapView.onResume();
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                updateAll();
            }
        });
    }

    @Override
    public void onPause() {
        Log.d("Workout", "onPause");
        super.onPause();
        // Dropping the map reference makes updateBarGraph skip route drawing until the next
        // map-ready callback in onResume.
        mGoogleMap = null;
        BandEventDispatcher.removeBandEventListener(this);
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Forwards destruction to the MapView before the fragment's views go away, matching the
        // onCreate call in onCreateView.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Shows the value and clock time of the chart point under the finger while it moves, and hides
     * the label when the finger lifts.
     */
    class ChartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking removes the pointer index bits, so multi-touch down and up variants fall
            // into the plain cases or into default.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // when user first touches the screen we get x and y coordinate
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Only the horizontal position is used, so the nearest point in x is picked
                    // wherever the finger is vertically.
                    Highlight highlight =
                            lineGraphWorkout.getHighlightByTouchPoint(event.getX(), 0);
                    if (null != highlight) {
                        // The fixed highlights come first and the touched one goes in the extra
                        // last slot, so both are drawn together.
                        Highlight[] hightlights = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(hightlights);
                        hightlights[hightlights.length - 1] = highlight;
                        lineGraphWorkout.highlightValues(hightlights);
                    }
                    if (highlight != null) {
                        Date mdate = new Date();
                        // The x index selects the slot offset; for example startPoint 1700000000
                        // with offset 150 gives (1700000000 + 150) * 1000 ms.
                        mdate.setTime((startPoint + chartLabels.get((int) highlight.getX())) * 1000L);

                        barValueLabel.setVisibility(View.VISIBLE);
                        barValueLabel.setText(getString(R.string.value_date,
                                (int) highlight.getY(),
                                sdfHHMMSS.format(mdate)));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    barValueLabel.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
            // Returning true consumes every touch, so the chart's own gesture handling does not
            // run on top of this listener.
            return true;
        }
    }

    /**
     * Turns off the chart's built-in drag, scale, axes, legend and description so that only the
     * filled curve shows, and attaches the custom touch listener.
     */
    private void configureBarGraph(LineChart lineGraphWorkout){
        lineGraphWorkout.setTouchEnabled(false);
        lineGraphWorkout.setDragEnabled(false);
        lineGraphWorkout.setScaleEnabled(false);
        lineGraphWorkout.setDoubleTapToZoomEnabled(true);
        lineGraphWorkout.setDrawGridBackground(false);

        lineGraphWorkout.getXAxis().setEnabled(false);
        lineGraphWorkout.getAxisLeft().setEnabled(false);
        lineGraphWorkout.getAxisRight().setEnabled(false);
        lineGraphWorkout.getLegend().setEnabled(false);
        lineGraphWorkout.getDescription().setEnabled(false);
        lineGraphWorkout.setOnTouchListener(new ChartTouchListener());
    }

    /**
     * Shared by bandEvent and onNewData so that either can post a refresh onto the UI thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * Rebuilds every text view, the progress ring, the date label and the chart for
     * allWorkouts[currentWorkout]; any exception is printed and the remaining updates in the block
     * are skipped.
     */
    private void updateAll() {
        Log.d("Workout", "updateAll");
        // The daily step goal, used as the denominator for the ring and the percentage.
        final int target = Database.database().userConfig().goal().completedThreshold();


        try {
            final ActivitySummary rec = allWorkouts[currentWorkout];
            Log.e("ACTIVITY TYPE","ACTIVITY TYPE "+rec.activityTypeSummary());
            StepLabel = (TextView) root.findViewById(R.id.StepLabel);

            // Activity type codes 0 to 5 choose the label and the screen title; code 5 uses the
            // walks label and any other code falls back to the generic workout title, which also
            // decides the route marker colour in showTheRoute.
            if (rec.activityTypeSummary() == 0) {
                //running
                StepLabel.setText(getResources().getString(R.string.steps));
                setTitle(getResources().getString(R.string.running));
            } else if (rec.activityTypeSummary() == 1) {
                //biking
                StepLabel.setText(getResources().getString(R.string.steps));
                setTitle(getResources().getString(R.string.biking));
            } else if (rec.activityTypeSummary() == 2) {
                //hitting
                StepLabel.setText(getResources().getString(R.string.steps));
                setTitle(getResources().getString(R.string.hitting));
            } else if (rec.activityTypeSummary() == 3) {
                //bras
                StepLabel.setText(getResources().getString(R.string.steps));
                setTitle(getResources().getString(R.string.bras));
            } else if (rec.activityTypeSummary() == 4) {
                //pilates
                StepLabel.setText(getResources().getString(R.string.steps));
                setTitle(getResources().getString(R.string.pilates));
            } else if (rec.activityTypeSummary() == 5) {
                //walking
                StepLabel.setText(getResources().getString(R.string.walks));
                setTitle(getResources().getString(R.string.walking));
            } else {
                //others
                StepLabel.setText(getResources().getString(R.string.steps));
                setTitle(getResources().getString(R.string.workout));
            }

            final int steps = rec.steps();
            final int type = rec.activityTypeSummary();
            final int calories = (int) rec.kiloCalories();

            int distanceMeters = (int)rec.distanceMeters();
            // A nonzero calibrated distance takes precedence over the raw distance.
            if (rec.calibratedDistMeters()!=0) {
                distanceMeters = rec.calibratedDistMeters();
            }

            // Steps over the goal: 4500 steps with a 10000 goal gives a ring value of 0.45 and an
            // integer percent of 4500 * 100 / 10000 = 45.
            final float progress = (steps) / (float) target;
            final int percent = steps * 100 / target;
            final ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.ringProgress);

            // Animates only on the first refresh after a sync; every other refresh sets the value
            // directly.
            if (justSynced) {
                progressRing.animateProgress(progress);
                justSynced = false;
            } else {
                progressRing.setProgress(progress);
            }

            TextView timeActivityStart = (TextView) root.findViewById(R.id.text_activity_start);
            TextView timeActivityEnd = (TextView) root.findViewById(R.id.text_activity_end);
            // Band offsets are stored in seconds and Joda expects milliseconds, so start and end
            // times print in the zone the band had at each moment.
            org.joda.time.format.DateTimeFormatter fmtlocalStart = timeFormat.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZone() * 1000));
            org.joda.time.format.DateTimeFormatter fmtlocalEnd = timeFormat.withZone(DateTimeZone.forOffsetMillis(rec.bandTimeZoneEnd() * 1000));
            final long hostOffsetSecs = WatchHelper.hostGmtOffsetMillis() / 1000;
            startPoint = rec.startDateGMT();

            // If either band offset differs from the phone's current offset, the offset is printed
            // under each time so the reader knows which zone applies.
            if (rec.bandTimeZone() != hostOffsetSecs || rec.bandTimeZoneEnd() != hostOffsetSecs) {
                timeActivityStart.setText(String.format("%s\n(%s)",
                        fmtlocalStart.print(rec.startDateGMT() * 1000L),
                        WatchHelper.formatOffset(rec.bandTimeZone())));
                timeActivityEnd.setText(String.format("%s\n(%s)",
                        fmtlocalEnd.print(rec.endDateGMT() * 1000L),
                        WatchHelper.formatOffset(rec.bandTimeZoneEnd())));
            } else {
                timeActivityStart.setText(fmtlocalStart.print(rec.startDateGMT() * 1000L));
                timeActivityEnd.setText(fmtlocalEnd.print(rec.endDateGMT() * 1000L));
            }

            final TextView progressText = (TextView) root.findViewById(R.id.ringText);
            progressText.setText(getString(R.string.percent_goal, percent));

            final TextView stepValue = (TextView) root.findViewById(R.id.stepValueView);
            stepValue.setText(String.format("%,d", steps));

            final TextView kidistancesValue = (TextView) root.findViewById(R.id.kiloValueView);
            // Meters become kilometres by dividing by 1000, or miles through 0.0006213728 per
            // meter; 5000 m shows as 5.00 or 3.11.
            float localDistInOptedUnits = AppPreferences.isMetricDistance() ? distanceMeters / 1000f : 0.0006213728f * distanceMeters;
            kidistancesValue.setText(String.format("%.2f", localDistInOptedUnits));

            final TextView kilodistancesValue = (TextView) root.findViewById(R.id.kilodistValueView);
            kilodistancesValue.setText(AppPreferences.isMetricDistance() ? R.string.distance_formatter_km : R.string.distance_formatter_mi);
            final TextView caloriesValue = (TextView) root.findViewById(R.id.cal_workoutValueView);
            caloriesValue.setText(String.format("%,d", calories));

            TextView durationView = (TextView) root.findViewById(R.id.totalTimeValue);
            // setting total duration 
            durationView.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs()));
            // total activity duration

            TextView activeTimeView = (TextView) root.findViewById(R.id.activeTimeValue);
            activeTimeView.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.activeTimeSecs()));
            // resting time
            TextView restingTimeView = (TextView) root.findViewById(R.id.restingTimeValue);
            // Resting time is whatever part of the total duration was not active.
            restingTimeView.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(rec.durationSecs() - rec.activeTimeSecs()));

            // When sharing, the label uses a phrase chosen by how many days ago the workout
            // started; otherwise a short colloquial date and the band-local start time are used.
            if (isShareEnabled()) {
                Date recDate = new Date(allWorkouts[currentWorkout].startDateGMT() * 1000L);
                int days = ChronometerUtils.daysBetween(recDate, new Date());
                String[] dateFormatArr = getResources().getStringArray(R.array.datelabel_format_list);
                // Days are clamped so that old workouts reuse the last phrase in the array, and
                // future dates use the first.
                days = ChronometerUtils.clamp(days, 0, dateFormatArr.length - 1);
                SimpleDateFormat formatter = new SimpleDateFormat("MMMM d", getLocale());
                String dateStr = formatter.format(recDate).toLowerCase(getLocale());
                SimpleDateFormat format = WatchHelper.getBestTimeFormat(getLatchedActivity());
                String timeStr = format.format(recDate).toLowerCase(getLocale());
                String finalDateString = String.format(dateFormatArr[days], dateStr, timeStr);
                dayLabel.setText(finalDateString);

            } else {
                String dateString = getColloquialDateShort(new Date(rec.startDateGMT() * 1000L));
                String timeString = fmtlocalStart.print(rec.startDateGMT() * 1000L);
                dayLabel.setText(getString(R.string.workout_date_and_time, dateString, timeString));
            }

            // With a single workout there is nothing to step to, so both arrows are hidden.
            if (allWorkouts.length == 1){
                arrowLeft.setVisibility(View.INVISIBLE);
                arrowRight.setVisibility(View.INVISIBLE);
            }
            // Runs last so that the title set above is in place when showTheRoute picks the marker
            // colour.
            updateBarGraph(rec, lineGraphWorkout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the workout into about 24 time slots, plots each slot's steps as a smoothed filled
     * curve, records each slot's offset in chartLabels, and then redraws the route if a map is
     * attached.
     */
    private void updateBarGraph(ActivitySummary rec, LineChart lineGraphWorkout) {
        Log.i("typevalueNew ", "updateBarGraph");
        // Slot length is duration / 24 with a floor of 30 seconds; 3600 s gives 150 s slots, while
        // 600 s gives 25 s, raised to 30.
        int secondsPerSlot = rec.durationSecs() / 24;
        if (secondsPerSlot < 30) secondsPerSlot = 30;
        final ActivitySlotSummary[] slotSlotList =
                rec.activitySlotSummaryUsingSecondsPerSlot(secondsPerSlot).activitySlotArray();
        final int count = slotSlotList.length;
        // The old data is cleared so that switching workouts does not leave the previous curve.
        lineGraphWorkout.clear();
        ArrayList<Entry> values = new ArrayList<Entry>();

        ArrayList<Integer> stepData = new ArrayList<>();

        int stepsMax = 0;
        chartLabels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final int steps = slotSlotList[i].steps();
            final int sec = slotSlotList[i].timeGMTSecs();
            values.add(new BarEntry(i, steps));
            // Offsets are relative to the workout start so they fit in ints; the touch handler
            // adds startPoint back.
            final int seconds = sec - (rec.startDateGMT());
            chartLabels.add(seconds);
            if (steps > stepsMax) stepsMax = steps;
        }
        LineDataSet set1;
        // The data set has no label, which is fine because the legend is disabled.
        set1 = new LineDataSet(values, null);

        set1.setLineWidth(1.2f);
        set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chart_gridient));

        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setColor(getResources().getColor(R.color.fclessGreen));

        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setHighlightLineWidth(2f);
        set1.setHighLightColor(getResources().getColor(R.color.blackTransparentSelectColor));
        set1.setFillColor(getResources().getColor(R.color.blackTransparentSelectColor));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        LineData data = new LineData(dataSets);
        lineGraphWorkout.setData(data);

        //google map code
        if (mGoogleMap != null) {
            // The route is redrawn only while a map is attached; otherwise the map-ready callback
            // in onResume does it later.
            Log.d("Workout", "mGoogleMap isnot null");
            showTheRoute(converterFromTimestampToCalendar(rec.startDateGMT()),converterFromTimestampToCalendar(rec.endDateGMT()));
        }
        else{
            Log.d("Workout", "mGoogleMap is null");
        }
    }

    @Override
    public void bandEvent(BandEvent event) {
        final Activity a = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (null != a) {
                    a.runOnUiThread(updateAllRunnable);
                }
                break;
            default:
                // don't care
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.workout_arrow_left) {
            // Arrow clicks wrap around: with 5 workouts, left from 0 gives (0 - 1 + 5) % 5 = 4 and
            // right from 4 gives (4 + 1) % 5 = 0.
            currentWorkout = (currentWorkout - 1 + allWorkouts.length) % allWorkouts.length;
            updateAll();
        } else if (id == R.id.workout_arrow_right) {
            currentWorkout = (currentWorkout + 1) % allWorkouts.length;
            updateAll();
        }
    }

    @Override
    protected void onNewData() {
        final Activity a = getLatchedActivity();
        if (null != a) {
            a.runOnUiThread(updateAllRunnable);
        }
    }

    @Override
    protected Object getShareRecording() {
        return allWorkouts[currentWorkout];
    }

    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        if ("newFc".equals("alpinerX")) {
            final List<LocationRecord> recordList = retrieveExactlyLocations(converterFromTimestampToCalendar(allWorkouts[currentWorkout].startDateGMT()).getTime(),
                    converterFromTimestampToCalendar(allWorkouts[currentWorkout].endDateGMT()).getTime());
            if (recordList.size() == 0) {
                return null;
            } else {
                return recordList;
            }
        }
        return null;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    /**
     * Turns GMT seconds into a Calendar in the device's default zone; the instant stays the same,
     * only the field view changes.
     */
    private Calendar converterFromTimestampToCalendar(long gmtSec){
        Date dateTime = new Date(gmtSec * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        return cal;
    }

    /**
     * Clears the map and, when route points are found, shows the map area, puts start and end
     * markers, draws a red polyline and moves the camera to fit the route; with no points the map
     * area is hidden. It also resets the speed and altitude extremes the map button sends.
     */
    private void showTheRoute(Calendar t, Calendar t2){
        com.google.android.gms.maps.model.BitmapDescriptor markerIcon = null;
        if ("newFc".equals("alpinerX")) {
            locationList = retrieveExactlyLocations(t.getTime(), t2.getTime());
        }
        // Both the point list and the extremes are reset on every call, so values from a
        // previously shown workout never carry over.
        listLatLng = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        maxSpeed = 0;
        minSpeed = 1000;
        maxAltitude = 0;
        minAltitude = 100000;
        if ("newFc".equals("alpinerX")) {
            for (LocationRecord lc : locationList) {
                Log.d("Location", "" + lc.toString());
                LatLng pos = new LatLng(lc.getLatitude(), lc.getLongitude());
                listLatLng.add(pos);
                builder.include(pos);
                if (lc.getSpeed() > maxSpeed) maxSpeed = lc.getSpeed();
                if (lc.getSpeed() != 0 && lc.getSpeed() < minSpeed) minSpeed = lc.getSpeed();
                if (lc.getAltitude() > maxAltitude) maxAltitude = lc.getAltitude();
                if (lc.getAltitude() != 0 && lc.getAltitude() < minAltitude) minAltitude = lc.getAltitude();
            }
        }
        Drawable markerDraw = null;
        // The marker colour follows the title set by updateAll; a title that matches none of the
        // six activities keeps the default marker.
        if (getTitle().equals(getResources().getString(R.string.running))) {
            markerDraw = getResources().getDrawable(R.drawable.ic_red_ball);
        } else if (getTitle().equals(getResources().getString(R.string.biking))) {
            markerDraw = getResources().getDrawable(R.drawable.ic_blue_ball);
        } else if (getTitle().equals(getResources().getString(R.string.hitting))) {
            markerDraw = getResources().getDrawable(R.drawable.ic_yellow_ball);
        } else if (getTitle().equals(getResources().getString(R.string.bras))) {
            markerDraw = getResources().getDrawable(R.drawable.ic_green_ball);
        } else if (getTitle().equals(getResources().getString(R.string.pilates))) {
            markerDraw = getResources().getDrawable(R.drawable.ic_orange_ball);
        } else if (getTitle().equals(getResources().getString(R.string.walking))) {
            markerDraw = getResources().getDrawable(R.drawable.ic_purple_ball);
        }

        if (markerDraw != null) {
            markerIcon = getMarkerIconFromDrawable(markerDraw);
        }

        // mGoogleMap must be non-null here; callers check it or call from inside the map-ready
        // callback.
        mGoogleMap.clear();
        if (listLatLng != null) {
            if (listLatLng.size() != 0) {
                // The map area is only made visible when sharing is off, so a shared layout does
                // not show the map.
                if (this.googleMapRelativeLayout.getVisibility() == View.GONE) {
                    if (!isShareEnabled())
                        this.googleMapRelativeLayout.setVisibility(View.VISIBLE);
                }
                if(markerIcon == null){
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)));
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)));
                }
                else {
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(0)).icon(markerIcon));
                    mGoogleMap.addMarker(new MarkerOptions().position(listLatLng.get(listLatLng.size() - 1)).icon(markerIcon));
                }
                mGoogleMap.addPolyline(new PolylineOptions().addAll(listLatLng).width(8).color(Color.RED));
                // A 50-pixel padding keeps the end markers off the edges; the bounds are built
                // only here, after points were included, since an empty builder cannot build
                // bounds.
                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                // Bounds-based camera moves need the map to have been laid out, so the move waits
                // for the loaded callback.
                mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        // The map may have been dropped in onPause before loading finished, so the
                        // move is skipped then.
                        if (mGoogleMap!=null) {
                            try {
                                mGoogleMap.animateCamera(update);
                            } catch (NullPointerException exn) {
                                exn.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // With no points the map area is collapsed so the layout does not reserve space
                // for an empty map.
                if (this.googleMapRelativeLayout.getVisibility() == View.VISIBLE) {
                    this.googleMapRelativeLayout.setVisibility(View.GONE);
                }
            }
        }
    }

/**
 * Queries stored locations in the half-open interval from start up to but not including end;
 * mRealm must already be open.
 */
private List<LocationRecord> retrieveExactlyLocations(Date start, Date end) {
        RealmResults<LocationRecord> recordList =
                mRealm.where(LocationRecord.class)
                        .greaterThanOrEqualTo("date", start)
                        .lessThan("date", end)
                        .findAll();
        // Forces the results to load synchronously before they are returned and iterated.
        recordList.load();
        return recordList;
        }


/**
 * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it as a map marker
 * icon, so the drawable needs a positive intrinsic width and height.
 */
private com.google.android.gms.maps.model.BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        }
