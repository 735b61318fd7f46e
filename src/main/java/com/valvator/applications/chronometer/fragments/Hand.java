/*
 * Shows one day of temperature readings from a device as a 48-point line chart with min, average
 * and max figures, and lets the user step between days. getData reads the day's sensor history
 * from the first device in priority order, keeps readings taken at minute 00 or 30, and packs them
 * into one value per half-hour slot. configureData derives the statistics, the axis bounds and the
 * unit conversion from those lists, and updateAll redraws labels, arrows and chart. A full reload
 * runs these three in that order because each reads fields the previous one wrote. Lifecycle
 * callbacks, arrow clicks, new-data notices and sync-end events trigger redraws, the last two
 * posted to the UI thread.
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

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.EnvironmentReading;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.TimeMode;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import org.joda.time.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * The screen registers itself as event listener between onResume and onPause and is the click
 * listener of both day arrows.
 */
public class Hand extends BaseScreen implements View.OnClickListener, BandEventListener {

    /**
     * Chart bounds from configureData, padded beyond the day's extremes, in the unit chosen by
     * AppPreferences.
     */
    private Float minValueToDisplay, maxValueToDisplay;
    private LineChart lineGraphTemperature;
    /**
     * Left axis of the chart, set in configureGraph; configureData sets its minimum, so
     * configureGraph has to run first.
     */
    YAxis yAxis;
    /**
     * Day statistics in the display unit; configureData rounds minValue and maxValue to whole
     * degrees.
     */
    private Float minValue, maxValue, averageValue;
    private TextView dayLabel, temperatureLabel;
    /**
     * Day being shown; each reload queries from its local midnight to the next one.
     */
    private LocalDate date;
    /**
     * Filled by the database with the earliest activity date; updateAll uses it to enable the left
     * arrow.
     */
    private CalendarDate oldestActivity = new CalendarDate();
    /**
     * Values plotted by updateAll; configureData makes it the same list object as FinalarrayList.
     */
    private List<Float> dataTemperature;
    private View root, arrowLeft, arrowRight;
    /**
     * True while date is today; onResume then moves date to the current day.
     */
    private boolean isToday = true;

    private TextView textViewMinValue, textViewAverageValue, textViewMaxValue;
    /**
     * Filtered readings for the day, as copies holding only date and temperature, taken at minute
     * 00 or 30.
     */
    private ArrayList arrayList = new ArrayList();
    /**
     * Celsius temperatures matching arrayList entry by entry; all statistics are computed from it.
     */
    private ArrayList arrayListTemp = new ArrayList();
    /**
     * One value per half-hour slot, index hour * 2 plus 1 for the :30 slot, 0 where no reading was
     * found.
     */
    private ArrayList FinalarrayList = new ArrayList();
    /**
     * Highlights kept on the chart between touches; the touch listener draws the touched point
     * after them.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<Highlight>();
    /**
     * Raw history returned by the device for the day being loaded.
     */
    private EnvironmentReading[] sensorsInfo;

    /**
     * Finds the views and configures the chart before any data load, because configureData writes
     * the y-axis. With arguments, Day counts days back from today: Day 3 moves date three days
     * earlier through gotodate, which already loads and draws; the getData and configureData calls
     * after the branch then load the same date again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_temperature, container, false);

        lineGraphTemperature = (LineChart) root.findViewById(R.id.chart);

        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);

        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.temperatureDate);
        temperatureLabel = (TextView) root.findViewById(R.id.labelTemperature);
        // Hidden until a touch on the chart shows the value under the finger.
        temperatureLabel.setVisibility(View.INVISIBLE);

        textViewMinValue = (TextView) root.findViewById(R.id.data1DayThermometer);
        textViewAverageValue = (TextView) root.findViewById(R.id.dataAvargeDayThermometer);
        textViewMaxValue = (TextView) root.findViewById(R.id.data2DayThermometer);

        configureGraph();
        Bundle config = getArguments();
        if (config != null) {
            date = new LocalDate();
            Database.database().oldestActivityDate(oldestActivity, TimeMode.HOST_LOCAL);

            // getInt gives 0 when Day is absent, which keeps today.
            int day = config.getInt("Day");
            Log.d("CC", "daydayday : " + day);
            gotodate(day);
        } else {
            date = new LocalDate();
        }

        getData();
        configureData();
        return root;
    }

    /**
     * Builds arrayList, arrayListTemp and FinalarrayList for the current date. Nothing is rebuilt
     * when no device is listed, and arrayList and arrayListTemp are only reset when the first
     * device matches, so in those cases the lists keep their earlier contents.
     */
    private void getData() {
        int y = date.getYear();
        int m = date.getMonthOfYear();
        int d = date.getDayOfMonth();

        // Calendar months start at 0 while Joda months start at 1, hence m - 1; clear() drops the
        // current time, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(y, (m - 1), d);

        // Copy of the start moved one calendar day ahead, so the range ends at the next local
        // midnight.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(calendar.getTime());
        calendar1.add(Calendar.DAY_OF_YEAR, 1);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        calendar1.set(Calendar.HOUR_OF_DAY, 0);
        calendar1.set(Calendar.MINUTE, 0);
        calendar1.set(Calendar.SECOND, 0);

        // Both bounds are epoch seconds, the unit of reading dates, as the later date * 1000L
        // conversions show.
        int startDate = (int) (calendar.getTimeInMillis() / 1000);
        int endDate = (int) (calendar1.getTimeInMillis() / 1000);

        Device pandoraDevice;
        // Devices in priority order; history is only read from devices[0], and only when its
        // hardwareVersion is 34.
        Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
        if (devices.length > 0) {
            for (Device device : devices) {
                // True only for the device with the same serial number as devices[0].
                boolean isLastDevice = devices[0].serialNumber().equals(device.serialNumber());
                if (device.hardwareVersion() == 34 && isLastDevice) {
                    pandoraDevice = device;
                    Log.e("do", "date: " + startDate + " " + endDate);
                    sensorsInfo = pandoraDevice.sensorsHistoryFromDate(startDate, endDate);
                    // Reset here, so readings of a previously loaded day are discarded only when a
                    // matching device exists.
                    arrayList = new ArrayList();
                    arrayListTemp = new ArrayList();
                    int j;
                    for (j = 0; j < sensorsInfo.length; j++) {
                        ZoneOverrideDateFormat dateFormat;
                        dateFormat = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                        // Copy carrying only the date and temperature of the raw reading.
                        EnvironmentReading environmentReading2 = new EnvironmentReading();
                        environmentReading2.date = sensorsInfo[j].date;
                        environmentReading2.temperature = sensorsInfo[j].temperature;
                        ZoneOverrideDateFormat simpleDateFormat;
                        simpleDateFormat = new ZoneOverrideDateFormat("HH");
                        ZoneOverrideDateFormat simpleDateFormat2;
                        simpleDateFormat2 = new ZoneOverrideDateFormat("mm");
                        // Keep only readings taken on the hour or on the half hour
                        for (int i = 0; i < 24; i++) {
                            // The formatted hour matches exactly one i, so each reading is added
                            // at most once; a reading at 07:30 matches i = 7 and passes the minute
                            // test.
                            if (i < 10) {
                                // date is in seconds; multiplying by 1000L makes the product a
                                // long in milliseconds, so it cannot overflow int. HH pads single
                                // digits, hence the 0 prefix below 10.
                                if ((simpleDateFormat.format(sensorsInfo[j].date * 1000L)).equals("0" + String.valueOf(i))) {
                                    if (simpleDateFormat2.format(sensorsInfo[j].date * 1000L).equals("00") || simpleDateFormat2.format(sensorsInfo[j].date * 1000L).equals("30")) {
                                        arrayList.add(environmentReading2);
                                        arrayListTemp.add(sensorsInfo[j].temperature);
                                    }
                                }
                            } else if (i >= 10) {
                                if ((simpleDateFormat.format(sensorsInfo[j].date * 1000L)).equals(String.valueOf(i))) {
                                    if (simpleDateFormat2.format(sensorsInfo[j].date * 1000L).equals("00") || simpleDateFormat2.format(sensorsInfo[j].date * 1000L).equals("30")) {
                                        arrayList.add(environmentReading2);
                                        arrayListTemp.add(sensorsInfo[j].temperature);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Calendar calendar2;
            String time;

            for (int h = 0; h < arrayList.size(); h++) {
                calendar2 = Calendar.getInstance();

                ZoneOverrideDateFormat simpleDateFormat;
                simpleDateFormat = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                ZoneOverrideDateFormat simpleDateFormat1;
                simpleDateFormat1 = new ZoneOverrideDateFormat("mm");
                EnvironmentReading environmentReading1 = new EnvironmentReading();
                environmentReading1 = (EnvironmentReading) arrayList.get(h);

            }

            ZoneOverrideDateFormat dateFormat;
            dateFormat = new ZoneOverrideDateFormat("HH:mm");
            EnvironmentReading environmentReading2 = new EnvironmentReading();
            // Rebuilt on every load; the loop below appends exactly two values per hour, 48 in
            // all.
            FinalarrayList = new ArrayList();
            // One value per half hour slot of the day, 0 where no reading exists
            for (int a = 0; a < 24; a++) {
                Boolean isFound = false;
                // HH:mm pads hours below 10, so the expected text is 0 followed by a, e.g. 07:00;
                // from 10 on it is a itself, e.g. 13:30.
                if (a < 10) {
                    for (int x = 0; x < 2; x++) {
                        if (x == 0) {
                            isFound = false;
                            // Only the first reading at a slot is used; isFound skips later
                            // readings with the same time.
                            for (int i = 0; i < arrayList.size(); i++) {
                                environmentReading2 = (EnvironmentReading) arrayList.get(i);
                                time = dateFormat.format(environmentReading2.date * 1000L);
                                if (time.equals("0" + a + ":00")) {
                                    if (isFound == false) {
                                        isFound = true;
                                        FinalarrayList.add(environmentReading2.temperature);
                                    }
                                }
                            }
                            // A missing slot becomes 0f so the list keeps its fixed layout: index
                            // 2a is a:00 and 2a + 1 is a:30, so 07:30 lands at 15.
                            if (isFound == false) {
                                FinalarrayList.add(0f);
                            }
                        } else {
                            isFound = false;
                            for (int i = 0; i < arrayList.size(); i++) {
                                environmentReading2 = (EnvironmentReading) arrayList.get(i);
                                time = dateFormat.format(environmentReading2.date * 1000L);
                                if (time.equals("0" + a + ":30")) {
                                    if (isFound == false) {
                                        isFound = true;
                                        FinalarrayList.add(environmentReading2.temperature);
                                    }
                                }
                            }
                            if (isFound == false) {
                                FinalarrayList.add(0f);
                            }
                        }
                    }
                } else {
                    // Same two passes for hours 10 to 23, whose text needs no padding.
                    for (int r = 0; r < 2; r++) {
                        if (r == 0) {
                            isFound = false;
                            for (int i = 0; i < arrayList.size(); i++) {
                                environmentReading2 = (EnvironmentReading) arrayList.get(i);
                                time = dateFormat.format(environmentReading2.date * 1000L);
                                if (time.equals(a + ":00")) {
                                    if (isFound == false) {
                                        isFound = true;
                                        FinalarrayList.add(environmentReading2.temperature);
                                    }
                                }
                            }
                            if (isFound == false) {
                                FinalarrayList.add(0f);
                            }
                        } else {
                            isFound = false;
                            for (int i = 0; i < arrayList.size(); i++) {

                                environmentReading2 = (EnvironmentReading) arrayList.get(i);
                                time = dateFormat.format(environmentReading2.date * 1000L);
                                if (time.equals(a + ":30")) {
                                    if (isFound == false) {
                                        isFound = true;
                                        FinalarrayList.add(environmentReading2.temperature);
                                    }
                                }
                            }
                            if (isFound == false) {
                                FinalarrayList.add(0f);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the lists from getData into plotted values and statistics in the chosen unit and sets
     * the y-axis minimum. It follows getData, whose lists it reads, and precedes updateAll, which
     * reads what it sets.
     */
    private void configureData() {
        dataTemperature = new ArrayList<>();
        // dataTemperature becomes the same list as FinalarrayList, so the Fahrenheit conversion
        // below rewrites FinalarrayList in place, and empty slots turn from 0 into 32; getData has
        // to rebuild the list before the next call or values would be converted again.
        dataTemperature = FinalarrayList;

        if (!AppPreferences.isMetricTemperature()) {
            // Converting the dataTemperature from Celsius to Fahrenheit
            for (int i = 0; i < dataTemperature.size(); i++)
                dataTemperature.set(i, celsiusToFahrenheit(dataTemperature.get(i)));
        }

        // arrayList and arrayListTemp grow together in getData, so either size tells whether the
        // day has readings.
        if (arrayList.size() > 0) {

            minValue = (Float) arrayListTemp.get(0);
            maxValue = (Float) arrayListTemp.get(0);

            // Uses every filtered reading in Celsius, duplicates included, and ignores the 0 fill
            // values of empty slots.
            for (int j = 0; j < arrayListTemp.size(); j++) {

                if ((Float) arrayListTemp.get(j) > maxValue)
                    maxValue = (Float) arrayListTemp.get(j);

                if ((Float) arrayListTemp.get(j) < minValue)
                    minValue = (Float) arrayListTemp.get(j);

            }

            if (!AppPreferences.isMetricTemperature()) {
                // Converting the maxValue and minValue from Celsius
                // to Fahrenheit
                minValue = celsiusToFahrenheit(minValue);
                maxValue = celsiusToFahrenheit(maxValue);
            }

            // True when no reading is above 0 °C; the check is made on Celsius values whatever the
            // unit.
            boolean zero = true;

            for (int j = 0; j < arrayListTemp.size(); j++) {
                if ((Float) arrayListTemp.get(j) > 0) {
                    zero = false;
                }
            }


            try {
                if (AppPreferences.isMetricTemperature()) {
                    if (zero) {
                        maxValueToDisplay = 0f;
                    } else {
                        // Whole even values take the smaller pad: maxValue 24 gives 26, while 23.5
                        // gives 23 + 3 = 26 and 25 gives 28. The Fahrenheit branch pads by 4 or 5
                        // instead, and uses 32, the Fahrenheit value of 0 °C, when no reading is
                        // above zero.
                        if (maxValue % 2 == 0) {
                            maxValueToDisplay = (float) (Math.floor(maxValue) + 2);
                        } else {
                            maxValueToDisplay = (float) (Math.floor(maxValue) + 3);
                        }
                    }
                } else {
                    if (zero) {
                        maxValueToDisplay = 32f;
                    } else {
                        if (maxValue % 2 == 0) {
                            maxValueToDisplay = (float) (Math.floor(maxValue) + 4);
                        } else {
                            maxValueToDisplay = (float) (Math.floor(maxValue) + 5);
                        }
                    }
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (AppPreferences.isMetricTemperature()) {

                // The lower bound is 0, or 32 in Fahrenheit, unless the day goes below it; then it
                // is padded down, e.g. -4 gives -6 and -3.5 gives -4 - 1 = -5. Java's remainder
                // keeps the sign, so -3 % 2 is -1 and -3 takes the minus 1 path.
                if (Math.floor(minValue) >= 0) {
                    minValueToDisplay = 0f;
                } else {
                    if (minValue % 2 == 0) {
                        minValueToDisplay = (float) (Math.floor(minValue) - 2);
                    } else {
                        minValueToDisplay = (float) (Math.floor(minValue) - 1);
                    }
                }
            } else {
                if (Math.floor(minValue) >= 32) {
                    minValueToDisplay = 32f;
                } else {
                    if (minValue % 2 == 0) {
                        minValueToDisplay = (float) (Math.floor(minValue) - 4);
                    } else {
                        minValueToDisplay = (float) (Math.floor(minValue) - 3);
                    }
                }
            }

            // Rounded only after the bounds were derived, so the bounds use the unrounded values.
            maxValue = (float) Math.round(maxValue);
            minValue = (float) Math.round(minValue);

            // Each reading is divided by the count before summing: 20 and 22 give 10 + 11 = 21.
            // The mean is taken in Celsius and converted after, which matches converting each
            // value since the formula is linear.
            averageValue = 0f;
            for (int k = 0; k < arrayListTemp.size(); k++) {
                averageValue += (Float) arrayListTemp.get(k) / arrayListTemp.size();
            }

            if (!AppPreferences.isMetricTemperature()) {
                // Converting the AverageValue from Celsius to Fahrenheit
                averageValue = celsiusToFahrenheit(averageValue);
            }
        } else {


            // No readings: everything is 0 °C, which in Fahrenheit mode becomes 32 for all five
            // values.
            minValue = 0f;
            maxValue = 0f;
            maxValueToDisplay = 0f;
            minValueToDisplay = 0f;
            averageValue = 0f;

            if (!AppPreferences.isMetricTemperature()) {
                minValue = celsiusToFahrenheit(minValue);
                maxValue = celsiusToFahrenheit(maxValue);
                averageValue = celsiusToFahrenheit(averageValue);
                minValueToDisplay = celsiusToFahrenheit(minValueToDisplay);
                maxValueToDisplay = celsiusToFahrenheit(maxValueToDisplay);
            }
        }

        // The axis starts at 0 for any positive minimum; otherwise it starts at the rounded
        // minimum, e.g. -3.
        if (minValue>0){
            yAxis.setAxisMinimum(0f);
        }
        else {
            yAxis.setAxisMinimum(minValue);
        }
    }

    /**
     * Creates the screen without arguments, so onCreateView stays on today.
     */
    public static Hand newInstance() {
        return new Hand();
    }

    /**
     * Moves to the current day when isToday is set, refreshes the oldest activity date and redraws
     * from the data already loaded, without querying the device. The title is only set when the
     * view's parent class is not a ViewPager, compared by class name.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume TEMPERATURE", "IsCalled");
        BandEventDispatcher.addBandEventListener(this);
        if (isToday)
            date = new LocalDate();
        Database.database().oldestActivityDate(oldestActivity, TimeMode.HOST_LOCAL);
        updateAll();

        String className = getView().getParent().getClass().getName();
        Log.i("XXClassName", className);
        if (!className.equals("android.support.v4.view.ViewPager"))
            setTitle(getString(R.string.titleTemperature));
    }

    /**
     * Removes the listener added in onResume, so events stop arriving while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Keeps only the left axis, turns off legend, description and x axis, and disables drag, scale
     * and double-tap zoom, so touches only drive ChartTouchListener.
     */
    private void configureGraph() {

        yAxis = lineGraphTemperature.getAxisLeft();

        lineGraphTemperature.getAxisRight().setEnabled(false);
        lineGraphTemperature.getDescription().setEnabled(false);
        lineGraphTemperature.getXAxis().setEnabled(false);
        lineGraphTemperature.setTouchEnabled(true);
        lineGraphTemperature.setDragEnabled(false);
        lineGraphTemperature.setScaleEnabled(false);
        lineGraphTemperature.setDoubleTapToZoomEnabled(false);
        lineGraphTemperature.setDrawGridBackground(false);
        lineGraphTemperature.setBorderColor(0xFF808080);

        lineGraphTemperature.getLegend().setEnabled(false);
        lineGraphTemperature.setOnTouchListener(new ChartTouchListener());
    }

    /**
     * F = C * 1.8 + 32; 25 °C gives 77 °F and 0 gives 32.
     */
    private float celsiusToFahrenheit(float celcius) {
        float tempToChange = celcius;
        tempToChange *= 1.8f;
        tempToChange += 32f;
        return tempToChange;
    }

    /**
     * Shows the value under the finger while the chart is pressed and restores the date label on
     * release. Returning true consumes every event, so the chart's own touch handling does not
     * run.
     */
    class ChartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    // The touched point is placed after the fixed highlights, so pressing adds one
                    // marker without dropping them.
                    Highlight current = lineGraphTemperature.getHighlightByTouchPoint(motionEvent.getX(), motionEvent.getY());
                    if (null != current) {
                        Highlight[] range = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(range);
                        range[range.length - 1] = current;
                        lineGraphTemperature.highlightValues(range);
                    }

                    dayLabel.setVisibility(View.INVISIBLE);
                    temperatureLabel.setVisibility(View.VISIBLE);

                    Entry values = lineGraphTemperature.getEntryByTouchPoint(motionEvent.getX(), motionEvent.getY());

                    // Each entry is a half hour slot of the day
                    int min = (int) values.getX() * 30;
                    // Each x index is half an hour: index 15 gives 450 minutes, so hourTest 7 and
                    // minTest 30, shown in the user's time format.
                    int hourTest = min / 60;
                    int minTest = min - hourTest * 60;
                    SimpleDateFormat simpleDateFormat = WatchHelper.getBestTimeFormat(getLatchedActivity());
                    Calendar calendar = Calendar.getInstance();
                    ChronometerUtils.initCalendarTime(calendar, hourTest, minTest, 0);
                    String time = simpleDateFormat.format(calendar.getTime());


                    try {
                        // The y value is already in the display unit because configureData
                        // converted the list before plotting; the string resource is chosen to
                        // match that unit.
                        float valueTemperature = values.getY();
                        if (AppPreferences.isMetricTemperature()) {
                            temperatureLabel.setText(getResources().getString(R.string.labelTemperature, valueTemperature, time));
                        } else {
                            temperatureLabel.setText(getResources().getString(R.string.labelTemperatureFahrenheit, valueTemperature, time));
                        }

                    } catch (IllegalStateException e) {
                        // getResources throws IllegalStateException when the screen is no longer
                        // attached, so only the time is shown then.
                        temperatureLabel.setText(time);
                        e.printStackTrace();
                    }

                    break;

                case MotionEvent.ACTION_UP:

                    // Swaps the labels back and reapplies only the fixed highlights, dropping the
                    // touched one.
                    dayLabel.setVisibility(View.VISIBLE);
                    temperatureLabel.setVisibility(View.INVISIBLE);

                    lineGraphTemperature.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

                    break;
            }
            return true;
        }
    }

    /**
     * Redraws labels, arrows and chart from fields set by configureData; it queries nothing
     * itself, so callers reload first when the date changes.
     */
    private void updateAll() {

        displayMinAverageMaxValues();

        int y = date.getYear();
        int m = date.getMonthOfYear();
        int d = date.getDayOfMonth();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(y, (m - 1), d);

        // Local midnight of date, months shifted by one as in getData.
        dayLabel.setText(getColloquialDate(calendar.getTime(), 1, 1));
        arrowRight.setEnabled(canMoveForward());
        // Enabled only while the oldest activity date is strictly before the shown day.
        arrowLeft.setEnabled(new LocalDate(oldestActivity.year, oldestActivity.month, oldestActivity.day).isBefore(date));

        // The chart is cleared and rebuilt from scratch on every call.
        lineGraphTemperature.clear();

        float maxYAxis1000 = maxValueToDisplay;
        int itemsXAxis = 48;

        ArrayList<Entry> temperatureEntries = new ArrayList<Entry>();
        ArrayList<String> temperatureXValues = new ArrayList<String>();
        List<Highlight> zActivity = new LinkedList<>();

        // One entry per slot, with the slot index as both x and data.
        for (int i = 0; i < dataTemperature.size(); i++) {
            Float field1 = dataTemperature.get(i);
            Entry newData = new Entry(i, field1);

            int z;

            z = i;

            if (z >= 0)
                newData.setData(z);

            temperatureEntries.add(newData);


            int x = i / 2;
            int y1 = i;
            int y1Value = (y1 % 2) * 30;

            String time;

            time = String.format("%d:%02d", x, y1Value);

            temperatureXValues.add(time);
        }

        // Pads with zeros up to 48 entries, so the x range always covers a whole day; an empty
        // list gives 48 zero points.
        for (int i = dataTemperature.size(); i < itemsXAxis; i++) {
            Entry newData = new Entry(i, 0);
            temperatureEntries.add(newData);
        }

        // Filled cubic line without circles or value labels; only the vertical highlight line is
        // drawn for a touched point.
        LineDataSet setTemperatureData = new LineDataSet(temperatureEntries, null);
        setTemperatureData.setLineWidth(1.2f);
        setTemperatureData.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.drawable_gradient_metrics_btn));
        setTemperatureData.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        setTemperatureData.setDrawCircleHole(false);
        setTemperatureData.setDrawFilled(true);
        setTemperatureData.setDrawValues(false);
        setTemperatureData.setDrawCircles(false);
        setTemperatureData.setColor(getResources().getColor(R.color.colorWhite));
        setTemperatureData.setDrawHorizontalHighlightIndicator(false);
        setTemperatureData.setHighlightLineWidth(2f);


        ArrayList<ILineDataSet> temperatureDataSets = new ArrayList<ILineDataSet>();
        temperatureDataSets.add(setTemperatureData);

        LineData temperatureDataCombine = new LineData(temperatureDataSets);

        lineGraphTemperature.setData(temperatureDataCombine);

        // fixedHighlights takes zActivity's contents and is reapplied to the new chart data.
        fixedHighlights.clear();
        fixedHighlights.addAll(zActivity);
        lineGraphTemperature.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

    }

    /**
     * True when date is before today, or before the most recent activity date. Yesterday gives
     * true; today with activity up to today gives false, which stops the right arrow at today.
     */
    private boolean canMoveForward() {
        CalendarDate newestDate = new CalendarDate();
        Database.database().mostRecentActivityDate(newestDate, TimeMode.HOST_LOCAL);
        LocalDate newest = new LocalDate(newestDate.year, newestDate.month, newestDate.day);
        boolean on_date_or_future;
        LocalDate today = LocalDate.now();
        on_date_or_future = date.compareTo(today) >= 0;
        return !on_date_or_future || date.compareTo(newest) < 0;
    }

    /**
     * Posts a full reload to the UI thread; skipped when no activity is latched.
     */
    @Override
    protected void onNewData() {
        Activity a = getLatchedActivity();
        if (a != null)
            a.runOnUiThread(updateAllRunnable);
    }

    /**
     * Only the end of a sync, successful or failed, triggers a reload; other events are ignored.
     */
    @Override
    public void bandEvent(BandEvent event) {
        Activity a = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                if (a != null)
                    a.runOnUiThread(updateAllRunnable);
                break;
        }
    }

    /**
     * Full reload in the required order: device query, derived values, redraw.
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
     * Each arrow shifts date by one day, updates isToday and reloads; updateAll disables the
     * arrows at the oldest and newest allowed days.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.arrow_right) {
            date = date.plusDays(1);
            checkIsToday();
            getData();
            configureData();
            updateAll();
        } else if (id == R.id.arrow_left) {
            date = date.plusDays(-1);
            checkIsToday();
            getData();
            configureData();
            updateAll();
        }
    }

    /**
     * Compared by value with the current local date.
     */
    private void checkIsToday() {
        isToday = date.equals(new LocalDate());
    }

    /**
     * Moves day days back from the current date, so a negative value moves forward, then reloads
     * and redraws.
     */
    private void gotodate(int day) {
        date = date.plusDays(-day);
        checkIsToday();
        getData();
        configureData();
        updateAll();
    }

    /**
     * Shows min floored, max ceiled and average rounded, e.g. an average of 21.4 as 21, each with
     * a unit suffix. The same arrayList check as in configureData chooses between numbers and n/a.
     */
    private void displayMinAverageMaxValues() {
        String sign = "";
        if (AppPreferences.isMetricTemperature())
            sign = " °C";
        else
            sign = " °F";
        if (arrayList.size() > 0) {
            String minText = String.format("%.0f", Math.floor(minValue)) + sign;
            String maxText = String.format("%.0f", Math.ceil(maxValue)) + sign;
            String avgText = String.format("%d", Math.round(averageValue.doubleValue())) + sign;

            SpannableString min = new SpannableString(minText);
            SpannableString max = new SpannableString(maxText);
            SpannableString avg = new SpannableString(avgText);

            // The suffix is passed to ChronometerUtils.setFontSizeForPath with a size 35 below
            // each view's text size.
            ChronometerUtils.setFontSizeForPath(min, sign, (int) textViewMinValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(max, sign, (int) textViewMaxValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(avg, sign, (int) textViewAverageValue.getTextSize() - 35);

            textViewMinValue.setText(min);
            textViewMaxValue.setText(max);
            textViewAverageValue.setText(avg);
        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

}
