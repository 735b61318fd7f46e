/*
 * Shows one day's altitude readings as a 48-point line chart with min, average and max figures,
 * and lets the user step between days. Readings come from the first device in priority order, and
 * only when its hardware version is 34. Each reload runs getData, which keeps readings stamped on
 * a full or half hour and lays them into 48 half-hour slots; then configureData, which converts
 * units and derives the statistics and axis floor; then updateAll, which redraws labels, arrows
 * and chart. These steps share the date, list and statistic fields, so they must run in that
 * order. Arrow clicks, finished syncs and new-data notices rerun all three, while resume reloads
 * only after the day has changed.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Device;
import com.telnonex.band.EnvironmentReading;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AltitudeFragment extends BaseScreen implements View.OnClickListener, BandEventListener {

    /**
     * Inflated layout root, kept so the child views found in onCreateView stay reachable through
     * the fragment's life.
     */
    private View root;

    private LineChart lineGraphAltitude;
    /**
     * The selected day as a local date with no time part; every load and label derives from it,
     * and the arrows move it one day at a time.
     */
    private org.joda.time.LocalDate date;
    private TextView altitudeLabel, textViewAverageValue, textViewMaxValue, textViewMinValue,dayLabel;
    /**
     * Raw readings returned for the selected day, replaced on each getData that finds a matching
     * device.
     */
    private EnvironmentReading[] sensorsInfo;
    private View arrowLeft, arrowRight;
    /**
     * Filled in place by the database with the earliest day that has activity, and compared with
     * date to enable the left arrow.
     */
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
    /**
     * True while the selected day is the current day; onResume uses it to follow the calendar past
     * midnight.
     */
    private boolean isToday = true;
    /**
     * Copies of the readings whose local time falls on minute 00 or 30, in the order the device
     * returned them.
     */
    private ArrayList arrayList = new ArrayList<>();
    /**
     * Altitudes in meters of the readings in arrayList, same order; min, max and average are
     * computed from this list, not from the slotted one.
     */
    private ArrayList arrayListTemp = new ArrayList<>();
    /**
     * Exactly 48 altitude values after a load, one per half-hour slot from 00:00 to 23:30, with 0
     * for slots without a reading.
     */
    private ArrayList FinalarrayList = new ArrayList<>();
    /**
     * Highlights kept on the chart while no finger is down; touches add the touched point on top
     * of them.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    /**
     * Runs the full reload on whatever thread executes it, so callers post it with runOnUiThread
     * because it touches views.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            getData();
            configureData();
            updateAll();
        }
    };
    /**
     * Creates the fragment with no arguments, so onCreateView shows the current day.
     */
    public static AltitudeFragment newInstance() {
        return new AltitudeFragment();
    }

    /**
     * Finds the views, configures the chart before any data step because configureData writes to
     * yAxis, and loads the current day. With a "Day" argument, the oldest activity date is read
     * first so gotodate's redraw can set the left arrow, then the date moves back that many days.
     * Without arguments only data is prepared here; the first redraw comes from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_altitude, container, false);
        lineGraphAltitude = root.findViewById(R.id.altitudeGraph);
        arrowLeft = root.findViewById(R.id.left_button);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.right_button);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.day_label);
        altitudeLabel =  (TextView) root.findViewById(R.id.day_altitude_label);
        // The per-point label stays hidden until the chart is touched; the day label takes its
        // place meanwhile.
        altitudeLabel.setVisibility(View.INVISIBLE);
        textViewMinValue  =  (TextView) root.findViewById(R.id.min_value);
        textViewAverageValue =  (TextView) root.findViewById(R.id.average_value);
        textViewMaxValue =  (TextView) root.findViewById(R.id.max_value);
        Bundle args = getArguments();
        // Starts from today so a "Day" offset counts back from the current day.
        date = new org.joda.time.LocalDate();
        configureGraph();
        if (args != null) {
            date = new org.joda.time.LocalDate();
            Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);

              int day = args.getInt("Day");
            Log.d("CC", "daydayday : " + day);
            gotodate(day);
        }
        // Loads the selected day again even after gotodate did, so dataAltitude and the statistics
        // are ready before the first onResume redraw.
        getData();
        configureData();
        return root;
    }

    /**
     * Collects the selected day's readings between local midnight and the next midnight as Unix
     * seconds, then builds arrayList, arrayListTemp and FinalarrayList from them.
     */
    private void getData() {
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        java.util.Calendar startCal = java.util.Calendar.getInstance();
        // Clearing leaves no time-of-day from getInstance, so the start is exactly midnight of the
        // chosen date in the default zone.
        startCal.clear();
        startCal.set(year, month - 1, day);
        Calendar end = Calendar.getInstance();
        end.setTime(startCal.getTime());
        // Adding a day of year rolls over month and year ends, for example the last day of
        // December to the first of January.
        end.add(Calendar.DAY_OF_YEAR, 1);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        int startDate, endDate;
        // Seconds since the epoch fit in an int, which is the unit the device history query takes.
        startDate = (int) (startCal.getTimeInMillis() / 1000);
        endDate = (int) (end.getTimeInMillis() / 1000);
        Device[] activeDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        if (activeDevices.length > 0) {

            for (Device device : activeDevices) {
                // Only the device that sorts first can pass this test, since every other device
                // has a different serial number.
                boolean isSameAsFirstDevice = activeDevices[0].serialNumber().equals(device.serialNumber());
                if (device.hardwareVersion() == 34 && isSameAsFirstDevice) {
                    Log.e("do", "date: " + startDate + " " + endDate);

                    sensorsInfo = device.sensorsHistoryFromDate(startDate, endDate);
                    arrayList = new ArrayList<EnvironmentReading>();
                    arrayListTemp = new ArrayList<Float>();
                    // Each reading's local hour matches exactly one j, so a reading whose minute
                    // is 00 or 30 is added once and the others are dropped.
                    for (int i = 0; i < sensorsInfo.length; i++) {

                        ZoneOverrideDateFormat sf = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                        EnvironmentReading envReadings = new EnvironmentReading();
                        envReadings.date = sensorsInfo[i].date;
                        envReadings.altitude = sensorsInfo[i].altitude;
                        ZoneOverrideDateFormat sx = new ZoneOverrideDateFormat("HH");
                        ZoneOverrideDateFormat smm = new ZoneOverrideDateFormat("mm");

                        // keep only the readings taken on the full or half hour
                        for (int j = 0; j < 24; ++j) {
                            if (j < 10) {
                                // Hours below 10 are formatted with a leading zero, so the
                                // comparison prepends "0" to j; 7 must match "07".
                                if (sx.format(sensorsInfo[i].date * 1000L).equals("0" + String.valueOf(j))) {
                                    if (smm.format(sensorsInfo[i].date * 1000L).equals("00") ||
                                            smm.format(sensorsInfo[i].date * 1000L).equals("30")) {

                                        arrayList.add(envReadings);
                                        arrayListTemp.add((float) sensorsInfo[i].altitude);
                                    }

                                }
                            } else if (j >= 10) {
                                if (sx.format(sensorsInfo[i].date * 1000L).equals(String.valueOf(j))) {
                                    if (smm.format(sensorsInfo[i].date * 1000L).equals("00") ||
                                            smm.format(sensorsInfo[i].date * 1000L).equals("30")) {

                                        arrayList.add(envReadings);
                                        arrayListTemp.add((float) sensorsInfo[i].altitude);

                                    }

                                }
                            }
                        }

                    }

                }
            }

            for (int i = 0; i < arrayList.size(); i++) {
                java.util.Calendar sensorCal = java.util.Calendar.getInstance();
                ZoneOverrideDateFormat sf = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                ZoneOverrideDateFormat smm = new ZoneOverrideDateFormat("mm");

                EnvironmentReading envReadings = new EnvironmentReading();
                 envReadings =  (EnvironmentReading) arrayList.get(i);


            }
            ZoneOverrideDateFormat sfHHMM = new ZoneOverrideDateFormat("HH:mm");
            EnvironmentReading envReadingsHHMM = new EnvironmentReading();
            // Walks the day as 24 hours of two slots each, adding one value per slot in time
            // order, so slot index = hour * 2 + (minute == 30 ? 1 : 0); a reading at 07:30 of 120
            // m lands at index 15.
            FinalarrayList = new ArrayList();

            // one value per half hour slot of the day, 0 where no reading exists
            for (int j = 0; j < 24; ++j) {
                Boolean isDone = false;
                int i = 0;
                if (j < 10) {
                    for (i = 0; i < 2; i++) {
                        if (i == 0) {
                            Boolean isFound = false;
                            for (int is = 0; is < arrayList.size(); is++) {
                                envReadingsHHMM = (EnvironmentReading) arrayList.get(is);
                                // When several readings share the same HH:mm, isFound makes only
                                // the first one in list order count.
                                if (sfHHMM.format(envReadingsHHMM.date * 1000L).equals("0" + j + ":" + "00") && isFound == false) {
                                    isFound = true;

                                    FinalarrayList.add((float) envReadingsHHMM.altitude);
                                }
                            }
                            // An empty slot is filled with 0 so the list keeps exactly 48 entries
                            // and indexes stay aligned with time.
                            if (isFound == false) {
                                Log.e("do", "HH:MM 0" + j + ":" + "00"+" "+"0");
                                FinalarrayList.add( 0.0f);
                            }

                        } else {
                            Boolean isFound = false;
                            for (int is = 0; is < arrayList.size(); is++) {
                                envReadingsHHMM = (EnvironmentReading) arrayList.get(is);
                                if (sfHHMM.format(envReadingsHHMM.date * 1000L).equals("0" + j + ":" + "30") && isFound == false) {
                                     isFound = true;
                                    FinalarrayList.add((float) envReadingsHHMM.altitude);
                                }
                            }
                            if (isFound == false) {
                                FinalarrayList.add( 0.0f);
                            }

                        }
                    }

                } else {
                    for (i = 0; i < 2; i++) {
                        if (i == 0) {
                            Boolean isFound = false;
                            for (int is = 0; is < arrayList.size(); is++) {
                                envReadingsHHMM = (EnvironmentReading) arrayList.get(is);
                                if (sfHHMM.format(envReadingsHHMM.date * 1000L).equals(j + ":" + "00") && isFound == false) {
                                     isFound = true;
                                     FinalarrayList.add((float) envReadingsHHMM.altitude);
                                }
                            }
                            if (isFound == false) {
                                FinalarrayList.add( 0.0f);
                            }

                        } else {
                            Boolean isFound = false;
                            for (int is = 0; is < arrayList.size(); is++) {
                                envReadingsHHMM = (EnvironmentReading) arrayList.get(is);
                                if (sfHHMM.format(envReadingsHHMM.date * 1000L).equals(j + ":" + "30") && isFound == false) {
                                    isFound = true;
                                     FinalarrayList.add((float) envReadingsHHMM.altitude);
                                }
                            }
                            if (isFound == false) {
                                FinalarrayList.add( 0.0f);
                            }

                        }
                    }
                }
            }
        }

    }
    /**
     * Values plotted by updateAll; set by configureData to the same list object as FinalarrayList.
     */
    private List<Float> dataAltitude;
    /**
     * Statistics shown under the chart, in meters or feet depending on the preference; the
     * ToDisplay pair holds a padded range derived from min and max.
     */
    private Float maxValue, minValue, averageValue,maxValueToDisplay,minValueToDisplay;
    /**
     * Left axis of the chart, obtained in configureGraph; configureData sets its minimum, so
     * configureGraph must run first.
     */
    YAxis yAxis;
    /**
     * Converts the slotted values to feet when the preference is not metric, derives min, max and
     * average from arrayListTemp, and sets the axis floor. Because dataAltitude is the same list
     * as FinalarrayList, the conversion changes FinalarrayList itself, so a new getData must run
     * before each call.
     */
    private void configureData() {
        dataAltitude = new ArrayList<>();
        dataAltitude = FinalarrayList;

        if (!AppPreferences.isMetricDistance()) {
            for (int i = 0; i < dataAltitude.size(); i++) {
                float valueInFeet = metersTofeet(dataAltitude.get(i));
                dataAltitude.set(i, valueInFeet);
            }
        }
        if (arrayList.size() > 0) {
            // Min and max start from the first altitude and are then narrowed over every reading,
            // all in meters at this point.
            minValue = (Float) arrayListTemp.get(0);
            maxValue = (Float) arrayListTemp.get(0);
            for (int i = 0; i < arrayListTemp.size(); i++) {
                if ((Float) arrayListTemp.get(i) > maxValue) {
                    maxValue = (Float) arrayListTemp.get(i);
                }
                if ((Float) arrayListTemp.get(i) < minValue) {
                    minValue = (Float) arrayListTemp.get(i);

                }
            }
            boolean isGarmin = true;
            // The flag ends true only when no reading is above zero, for example when every
            // altitude is 0 or below sea level.
            for (int i = 0; i < arrayListTemp.size(); i++) {
                if ((Float) arrayListTemp.get(i) > 0) {
                    isGarmin = false;
                }
            }
            if (isGarmin) {
                // With no positive reading the range tops at 0 and reaches one below the floored
                // minimum; -3.2 m gives a minimum of -5.
                maxValueToDisplay = (float) 0;
                minValueToDisplay = (float) (Math.floor(minValue) - 1);
            } else {
                // With positive readings the top gets 5 units of headroom and the bottom stays at
                // 0 unless some reading is negative; readings of 12.4 and 30.7 m give 0 to 35.
                maxValueToDisplay = (float) (Math.floor(maxValue) + 5);
                if (Math.floor(minValue) >= 0) {
                    minValueToDisplay = (float) 0;
                } else {
                    minValueToDisplay = (float) (Math.floor(minValue) - 1);
                }
            }

            // Min and max are rounded in meters before any conversion, so in feet they can carry
            // fractions; 12 m becomes 39.37 ft.
            maxValue = (float) Math.round(maxValue);
            minValue = (float) Math.round(minValue);

            averageValue = (float) 0;
            for (int i = 0; i < arrayListTemp.size(); i++) {
                // Each value is divided by the count before adding, giving the mean; 10, 20 and 30
                // m add up to 20 m.
                averageValue = averageValue + (Float) arrayListTemp.get(i) / (float) arrayListTemp.size();
            }

            if (!AppPreferences.isMetricDistance()) {
                minValue = metersTofeet(minValue);
                maxValue = metersTofeet(maxValue);
                averageValue = metersTofeet(averageValue);
                minValueToDisplay = metersTofeet(minValueToDisplay);
                maxValueToDisplay = metersTofeet(maxValueToDisplay);
            }
        } else {
            // Without readings every statistic is zero, and zero stays zero through the feet
            // conversion.
            minValue = (float) 0;
            maxValue = (float) 0;
            maxValueToDisplay = (float) 0;
            minValueToDisplay = (float) 0;
            maxValue = (float) Math.round(maxValue);
            minValue = (float) Math.round(minValue);

            averageValue = (float) 0;
            averageValue = averageValue + (float) 0;
            if (!AppPreferences.isMetricDistance()) {
                minValue = metersTofeet(minValue);
                maxValue = metersTofeet(maxValue);
                averageValue = metersTofeet(averageValue);
                minValueToDisplay = metersTofeet(minValueToDisplay);
                maxValueToDisplay = metersTofeet(maxValueToDisplay);
            }
        }
        // The axis starts at 0 for positive minima so the filled area reaches the bottom, and at
        // the minimum itself for zero or negative ones.
        if (minValue > 0) {
            yAxis.setAxisMinimum(0);
        } else {
            yAxis.setAxisMinimum(minValue);
        }
    }
    /**
     * Registers for band events, reloads if the day shown was today and the calendar has since
     * moved on, refreshes the oldest activity date for the left arrow, and redraws from the loaded
     * values.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.i("onResume ALTITUDE", "IsCalled");
        BandEventDispatcher.addBandEventListener(this);
        if (isToday) {

            final org.joda.time.LocalDate now = new org.joda.time.LocalDate();
            // date only changes here while isToday holds, so a past day chosen with the arrows
            // stays selected across resumes.
            if (!now.equals(date)) {
                date = now;
                getData();
                configureData();
            }

        }
        Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
        // Redraws from values already loaded; new data is fetched here only when the day changed.
        updateAll();
        // getView() is non-null after onCreateView; the title is set only when the parent view's
        // class is not the support ViewPager.
        String SProject = getView().getParent().getClass().getName();
        Log.i("XXClassName",SProject);
        if (!SProject.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.altitude_screen));
        }
    }

    /**
     * Unregisters the listener added in onResume, so band events are received only while the
     * fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Hides the right axis, x axis, description and legend, and disables drag, scaling and
     * double-tap zoom, leaving touch for the custom listener only.
     */
    private void configureGraph(){

        // configure axes, appearance and interaction of the graph
        yAxis = lineGraphAltitude.getAxisLeft();
        YAxis yAxisRight = lineGraphAltitude.getAxisRight();
        yAxisRight.setEnabled(false);
        Description description = lineGraphAltitude.getDescription();
        description.setEnabled(false);
        XAxis xAxis = lineGraphAltitude.getXAxis();
        xAxis.setEnabled(false);
        lineGraphAltitude.setTouchEnabled(true);
        lineGraphAltitude.setDragEnabled(false);
        lineGraphAltitude.setScaleEnabled(false);
        lineGraphAltitude.setDoubleTapToZoomEnabled(false);
        lineGraphAltitude.setDrawGridBackground(false);
        lineGraphAltitude.setBorderColor(-8355712);

        Legend legend = lineGraphAltitude.getLegend();
        legend.setEnabled(false);

        //set the Touch Listener/callback
        lineGraphAltitude.setOnTouchListener(new AltitudeTouchListener());

    }

    /**
     * Redraws everything from the current fields: the statistics text, the day label, both arrow
     * states and the chart. It needs dataAltitude from configureData and oldestActivity from the
     * database, so it must follow a load.
     */
    private void updateAll() {

        displayMinAverageMaxValues();
        //update the label and UI to say the correct day and stuff (or today)
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        dayLabel.setText(getColloquialDate(cal.getTime(), 1, 1));
        boolean canForward = canMoveForward();
        arrowRight.setEnabled(canForward);
        // The left arrow is enabled only while an earlier day with activity exists; on the oldest
        // day itself isBefore is false.
        arrowLeft.setEnabled(new org.joda.time.LocalDate(oldestActivity.year, oldestActivity.month, oldestActivity.day).isBefore(date));
        lineGraphAltitude.clear();
         float maxValue = maxValueToDisplay;
        ArrayList<Entry> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<Highlight> fixedHighlights = new LinkedList<>();

        for (int i = 0; i < dataAltitude.size(); i++) {
            float meters = dataAltitude.get(i);
            // x is the slot index, so 15 means 07:30, and the touch listener converts it back to a
            // time.
            Entry entry = new Entry(i, meters);
            if (i >= 0) {
                entry.setData(i);
            }

            values.add(entry);
            // Labels use hours and minutes of the slot; index 15 gives "7:30".
            labels.add(String.format("%d:%02d", i / 2, (i % 2) * 30));
        }
        // pad the day up to 48 half hour slots
        for (int i = dataAltitude.size(); i < 48; i++) {
            Entry entry = new Entry(i, 0);
            values.add(entry);
        }

        LineDataSet dataSet = new LineDataSet(values, null);
        dataSet.setLineWidth(1.2f);
        dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.graph_gradient));
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawFilled(true);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setColor(getResources().getColor(R.color.graph_line_blue));
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setHighlightLineWidth(2.0f);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        LineData data = new LineData(dataSets);
        lineGraphAltitude.setData(data);

        // The local list declared above is never filled, so the field is left empty and
        // highlightValues clears any previous highlight.
        this.fixedHighlights.clear();
        this.fixedHighlights.addAll(fixedHighlights);
        lineGraphAltitude.highlightValues(this.fixedHighlights.toArray(new Highlight[this.fixedHighlights.size()]));
    }


    /**
     * Forward is allowed while the selected day is before today or before the newest day with
     * activity; on today with no later activity it returns false.
     */
    private boolean canMoveForward() {
        DataFormat.CalendarDate mostRecent = new DataFormat.CalendarDate();
        Database.database().mostRecentActivityDate(mostRecent, DataFormat.TimeMode.HOST_LOCAL);
        org.joda.time.LocalDate mostRecentDate = new org.joda.time.LocalDate(mostRecent.year, mostRecent.month, mostRecent.day);
        org.joda.time.LocalDate today = org.joda.time.LocalDate.now();

        boolean beforeToday = date.compareTo(today) < 0;
        boolean beforeMostRecent = date.compareTo(mostRecentDate) < 0;

        return beforeToday || beforeMostRecent;
    }

    /**
     * On a finished sync, successful or not, reloads and redraws on the UI thread; the case block
     * falls through into default, which only breaks.
     */
    @Override
    public void bandEvent(BandEvent bandEvent) {
        Activity activity = getLatchedActivity();
        //have to implement this to get data onto the graph when we sync
        switch (bandEvent.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL: {
                // A null latched activity means no host to post to, and the event is dropped.
                if (activity != null) {
                    activity.runOnUiThread(updateAllRunnable);
                }
            }
            default:
                break;
        }

    }

    /**
     * Each arrow moves the date by one day, recomputes isToday and reloads; the buttons' enabled
     * state from updateAll bounds how far they go.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.left_button: {
                date = date.plusDays(-1);
                Log.d("CC", "Dateinfo : " + date);
                checkIsToday();
                getData();
                configureData();
                updateAll();
                break;
            }
            case R.id.right_button: {
                date = date.plusDays(1);
                Log.d("CC", "Dateinfo : " + date);
                checkIsToday();
                getData();
                configureData();
                updateAll();
                break;
            }
        }
    }

    /**
     * Compares with a fresh LocalDate so the check follows the current calendar day, not the day
     * the fragment opened.
     */
    private void checkIsToday() {
        final org.joda.time.LocalDate now = new org.joda.time.LocalDate();
        isToday = date.equals(now);
    }

    /**
     * Moves back i days from the current date and reloads; with date at today and i = 3 the chart
     * shows three days ago.
     */
    private void gotodate(int i) {

        date = date.plusDays(-i);
        checkIsToday();
        getData();
        configureData();
        updateAll();
    }

    /**
     * Formats the statistics with the unit suffix, or shows "n/a" when the day has no half-hour
     * readings. Min is floored, max ceiled and average rounded, so 39.37 and 98.43 ft show as "39
     * ft" and "99 ft".
     */
    private void displayMinAverageMaxValues() {
        String unitsDistance = AppPreferences.isMetricDistance() ? " m" : " ft";
        if (arrayList.size() > 0) {

            String minValueForDisplay = String.format( "%.0f", Math.floor(minValue)) + unitsDistance;
            String maxValueForDisplay = String.format( "%.0f", Math.ceil(maxValue)) + unitsDistance;
            String avgValueForDisplay = String.format("%d", Math.round(averageValue.doubleValue())) + unitsDistance;
            SpannableString sMinValue = new SpannableString(minValueForDisplay);
            SpannableString sMaxValue = new SpannableString(maxValueForDisplay);
            SpannableString sAvgValue = new SpannableString(avgValueForDisplay);
            // The unit suffix is passed with a size 35 below the view's current text size.
            ChronometerUtils.setFontSizeForPath(sMinValue, unitsDistance, (int) textViewMinValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(sMaxValue, unitsDistance, (int) textViewMaxValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(sAvgValue, unitsDistance, (int) textViewAverageValue.getTextSize() - 35);
            textViewMinValue.setText(sMinValue);
            textViewMaxValue.setText(sMaxValue);
            textViewAverageValue.setText(sAvgValue);
        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

    /**
     * Reacts to new data the same way as a finished sync, posting the full reload to the UI thread
     * when an activity is attached.
     */
    @Override
    protected void onNewData() {
        Activity activity = getLatchedActivity();
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }

    /**
     * Multiplies by 3.28084 feet per meter; 100 m gives 328.084 ft.
     */
    private float metersTofeet(float meters) {
        return meters * 3.28084f;
    }

    /**
     * Handles chart touches itself and returns true for every event, so the chart's own touch
     * handling is not reached. Down and move highlight the touched point and show its time and
     * altitude in place of the day label; up restores the day label and the stored highlights.
     */
    class AltitudeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Handle touch events here...
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    Highlight newHighlight = lineGraphAltitude.getHighlightByTouchPoint (event.getX(),
                            event.getY());
                    if (null != newHighlight) {
                        // show the fixed highlights together with the touched point
                        Highlight[] hArray = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(hArray);
                        hArray[hArray.length - 1] = newHighlight;
                        lineGraphAltitude.highlightValues(hArray);
                    }
                    dayLabel.setVisibility(View.INVISIBLE);
                    altitudeLabel.setVisibility(View.VISIBLE);

                    Entry entry = lineGraphAltitude.getEntryByTouchPoint(event.getX(), event.getY());
                    if (entry == null) {
                        break;
                    }
                    int hours = 0;
                    int minutes = 0;
                    // Each slot is 30 minutes; x = 15 gives 450 minutes, which splits into 7 hours
                    // and 30 minutes.
                    minutes = (int) entry.getX()*30;
                    hours = minutes / 60;
                    minutes = minutes - (hours * 60);
                    // The time is formatted with the format WatchHelper picks for the activity,
                    // applied to a calendar set to that hour and minute.
                    final SimpleDateFormat sdf = WatchHelper.getBestTimeFormat(getLatchedActivity());
                    Calendar temp = Calendar.getInstance();

                    ChronometerUtils.initCalendarTime(temp, hours, minutes, 0);
                    String timeLabel = sdf.format(temp.getTime());


                    // Fragment.getResources throws IllegalStateException when the fragment is not
                    // attached, so the label then shows only the time.
                    try {
                        if (AppPreferences.isMetricDistance())
                            altitudeLabel.setText(getResources().getString(R.string.altitude_meter, entry.getY(), timeLabel));
                        else
                            altitudeLabel.setText(getResources().getString(R.string.altitude_feet, entry.getY(), timeLabel));
                    } catch (IllegalStateException e) {
                        altitudeLabel.setText(timeLabel);
                        e.printStackTrace();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    dayLabel.setVisibility(View.VISIBLE);
                    altitudeLabel.setVisibility(View.INVISIBLE);
                    lineGraphAltitude.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
                }
            }
            return true; // indicate event was handled
        }
    }

}
