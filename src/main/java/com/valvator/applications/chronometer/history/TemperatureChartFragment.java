/*
 * Draws one calendar day of temperature readings as a filled line chart, with floor, average and
 * ceiling labels. The readings come from the first device in a priority-sorted device list.
 * onCreateView inflates the layout and sets up the chart, then each start and each arrow click
 * runs getData, configureData and updateAll on the shared fields. getData fills the entry list,
 * configureData reduces it to the statistics fields, and updateAll draws both. A touch listener
 * swaps the day label for the touched point's value and time until the finger lifts.
 */
package com.valvator.applications.chronometer.history;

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
import com.telnonex.band.Device;
import com.telnonex.band.EnvironmentReading;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows one day of temperature readings in half-hour slots, with arrows to step through thirty
 * days.
 */
public class TemperatureChartFragment extends BaseScreen implements View.OnClickListener {

    private View root;

    private View arrowLeft;
    private View arrowRight;

    private LineChart lineGraphTemperature;

    private TextView dayLabel;
    private TextView temperatureLabel;

    /**
     * Day being shown; arrow clicks move it one day at a time, and onResume resets it to the
     * current date while isToday holds.
     */
    private org.joda.time.LocalDate date;
    /**
     * True while date equals the current date; checkIsToday recomputes it after every arrow step.
     */
    private boolean isToday = true;

    private TextView textViewMinValue;
    private TextView textViewAverageValue;
    private TextView textViewMaxValue;


    private Float minValueToDisplay;
    private Float maxValueToDisplay;
    /**
     * maxValue and minValue are rounded to whole numbers at the end of configureData, and all
     * three are 0 when the day has no readings.
     */
    private Float maxValue;
    private Float minValue;
    private Float averageValue;
    /**
     * Rebuilt by every getData call, so entries from the previously shown day never remain; x is
     * the half-hour slot and y the temperature.
     */
    private ArrayList<Entry> FinalarrayList = new ArrayList<>();
    /**
     * Y values copied from FinalarrayList in the same order, so index i in both lists refers to
     * the same reading; updateAll relies on this pairing.
     */
    private List<Float> dataTemperature;
    /**
     * Set by configureGraph and written by configureData, so configureGraph must have run before
     * the first configureData; onCreateView runs before onStart, which keeps this order.
     */
    YAxis yAxis;
    /**
     * Highlights restored after each touch ends; the touch handler draws these plus the touched
     * point.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();

    /**
     * Days back from the starting date, kept from 0 to 29 by onClick.
     */
    int position;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_temperature_chart, container, false);
        lineGraphTemperature = root.findViewById(R.id.lineGraphTemperature);

        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);

        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);

        dayLabel = root.findViewById(R.id.day_label);

        temperatureLabel = root.findViewById(R.id.temperaure_label);
        // Hidden until a touch on the chart selects a point.
        temperatureLabel.setVisibility(View.INVISIBLE);
        textViewMinValue = root.findViewById(R.id.txt_temperature_minValue);
        textViewAverageValue = root.findViewById(R.id.txt_temperature_averageValue);
        textViewMaxValue = root.findViewById(R.id.txt_temperature_maxValue);


        // Starts on the current local date with position 0.
        date = new org.joda.time.LocalDate();
        position = 0;

        configureGraph();

        return root;
    }


    private void getData() {
        final int year = date.getYear();
        final int month = date.getMonthOfYear();
        final int day = date.getDayOfMonth();

        Calendar calendarStart = Calendar.getInstance();
        // clear zeroes every field, including milliseconds, so the start is exactly local
        // midnight.
        calendarStart.clear();
        // Calendar months are zero-based while Joda's are 1 to 12, hence the minus one.
        calendarStart.set(year, month - 1, day);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(calendarStart.getTime());
        // Adding to DAY_OF_YEAR rolls over month and year ends, so Dec 31 gives an end of Jan 1 of
        // the next year.
        calendarEnd.add(Calendar.DAY_OF_YEAR, 1);

        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);

        calendarEnd.set(Calendar.HOUR_OF_DAY, 0);
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);

        // The first watch's synced readings of the day, each at its half-hour slot of the day
        // (9:30 is slot 19), in the unit that the labels name.
        int startDate = (int) (calendarStart.getTimeInMillis() / 1000);
        FinalarrayList = new ArrayList<>();
        // Only the first device of the sorted array is read; with no devices the day shows no
        // readings.
        Device[] activeDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        if (activeDevices.length > 0) {
            for (EnvironmentReading reading : activeDevices[0].sensorsHistoryFromDate(startDate, (int) (calendarEnd.getTimeInMillis() / 1000))) {
                // Example: a reading at 14:15 is 51300 s after midnight, giving x = 51300 / 1800 =
                // 28.5. In Fahrenheit mode 20 °C becomes 20 × 1.8 + 32 = 68 °F.
                FinalarrayList.add(new Entry((reading.date - startDate) / 1800f, AppPreferences.isMetricTemperature() ? reading.temperature : reading.temperature * 1.8f + 32f));
            }
        }

    }


    private void configureData() {
        dataTemperature = new ArrayList<>();
        for (Entry k : FinalarrayList) {
            dataTemperature.add(k.getY());
        }

        if (dataTemperature.size() > 0) {    // change axis and scale depend on data

            // Seeding with the first value lets the scan find extremes even when all readings are
            // negative.
            minValue = dataTemperature.get(0);
            maxValue = dataTemperature.get(0);

            for (int i = 0; i < dataTemperature.size(); i++) {

                if (dataTemperature.get(i) > maxValue) {
                    maxValue = dataTemperature.get(i);
                }
                if (dataTemperature.get(i) < minValue) {
                    minValue = dataTemperature.get(i);
                }
            }

            // Stays true when no value is above zero, so a day of only 0 readings also counts.
            boolean isAllValuesNegative = true;
            for (int i = 0; i < dataTemperature.size(); i++) {
                if (dataTemperature.get(i) > 0) {
                    isAllValuesNegative = false;
                }
            }


            try {
                if (isAllValuesNegative) {
                    maxValueToDisplay = 32f;
                } else {

                    // The test is true only for exact even values. For example 24.0 gives 28,
                    // while 24.5 and 23.0 both fall to the else branch and give 29 and 28.
                    if (maxValue % 2 == 0) {
                        maxValueToDisplay = (float) (Math.floor(maxValue) + 4);
                    } else {
                        maxValueToDisplay = (float) (Math.floor(maxValue) + 5);
                    }
                }
            }  catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // A floor of 32 or more sets 32; otherwise 18.0 gives 14 and 18.6 gives 18 − 3 = 15.
            if (Math.floor(minValue) >= 32)
                minValueToDisplay = 32f;
            else {
                if (minValue % 2 == 0) {
                    minValueToDisplay = (float) (Math.floor(minValue) - 4);
                } else {
                    minValueToDisplay = (float) (Math.floor(minValue) - 3);
                }
            }

            // Rounding comes after the display bounds, so those bounds use the raw extremes.
            // Math.round rounds halves up: 18.5 gives 19 and −2.5 gives −2.
            maxValue = (float) Math.round(maxValue);
            minValue = (float) Math.round(minValue);

            averageValue = 0.0f;
            for (int i = 0; i < dataTemperature.size(); i++) {
                // Each value is divided by the count before summing; for 20, 22 and 24 the terms
                // are 6.67, 7.33 and 8, totalling 22.
                averageValue += dataTemperature.get(i) / dataTemperature.size();
            }

        } else {
            // With no readings every statistic is 0; displayMinAverageMaxValues shows n/a in that
            // case instead of these zeros.
            minValue = 0f;
            maxValue = 0f;
            maxValueToDisplay = 0f;
            minValueToDisplay = 0f;
            averageValue = 0f;
        }


        // A positive minimum pins the axis at 0, for example a day from 18 to 25 is drawn from 0.
        // A minimum of −3 starts the axis at −3. Only the minimum is set here, so the chart picks
        // the top itself.
        if (minValue > 0)
            yAxis.setAxisMinimum(0f);
        else
            yAxis.setAxisMinimum(minValue);

    }

    public static TemperatureChartFragment newInstance() {
        return new TemperatureChartFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The three calls must keep this order: configureData reads the list read by getData, and
        // updateAll reads the values configureData sets.
        getData();
        configureData();
        updateAll();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume TEMPERATURE", "IsCalled");
        // onStart runs before onResume, so a load made in onStart uses the previous date; the
        // refreshed date takes effect from the next load.
        if (isToday) {
            date = new org.joda.time.LocalDate();
        }

        String className = getView().getParent().getClass().getName();
        Log.i("XXClassName",className);
        // The title is set only when the view is not hosted directly in a ViewPager.
        if (!className.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.temperature_history));
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void configureGraph() {

        yAxis = lineGraphTemperature.getAxisLeft();
        // Only the left axis is shown, and the x-axis is hidden, so times appear only in the touch
        // label.
        lineGraphTemperature.getAxisRight().setEnabled(false);

        Description description = lineGraphTemperature.getDescription();
        description.setEnabled(false);

        XAxis xAxis = lineGraphTemperature.getXAxis();
        xAxis.setEnabled(false);


        lineGraphTemperature.setTouchEnabled(true);
        // Drag, scale and double-tap zoom are off, so touches only select points.
        lineGraphTemperature.setDragEnabled(false);
        lineGraphTemperature.setScaleEnabled(false);
        lineGraphTemperature.setDoubleTapToZoomEnabled(false);

        lineGraphTemperature.setDrawGridBackground(false);
        lineGraphTemperature.setBorderColor(0xFF808080);

        lineGraphTemperature.getLegend().setEnabled(false);

        // TouchListener returns true for every event, so the chart view's own onTouchEvent
        // handling is not reached.
        lineGraphTemperature.setOnTouchListener(new TouchListener());
    }

    private void updateAll() {
        displayMinAverageMaxValues();


        final int year = date.getYear();
        final int month = date.getMonthOfYear();
        final int day = date.getDayOfMonth();

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.clear();
        calendarStart.set(year, month - 1, day);

        dayLabel.setText(getColloquialDate(calendarStart.getTime(), 1, 1));

        // Clears the previous day's data before the new data set is attached.
        lineGraphTemperature.clear();

        ArrayList<Entry> arrayList = new ArrayList<>();
        ArrayList<String> xValuesList = new ArrayList<>();

        List<Highlight> highlightList = new LinkedList<>();

        for (int i = 0; i < dataTemperature.size(); i++) {

            Float y = dataTemperature.get(i);

            // X comes from the reading's slot in FinalarrayList, so gaps between readings keep
            // their real spacing.
            Entry k = new Entry(FinalarrayList.get(i).getX(), y);
            if (i >= 0) k.setData(i);

            arrayList.add(k);

            // Label built from the index, not from x: i = 3 gives "1:30".
            xValuesList.add(String.format("%d:%02d", i / 2, (30 * (i % 2))));
        }

        LineDataSet set1;
        LineData data;

        // A null label is fine because the legend is disabled in configureGraph.
        set1 = new LineDataSet(arrayList, null);
        set1.setLineWidth(1.2f);
        set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.temperature_background));
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);

        set1.setColor(getResources().getColor(R.color.orange));

        // Only the vertical highlight line is drawn, marking the touched time across the full
        // chart height.
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setHighlightLineWidth(2.0f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(set1);

        data = new LineData(dataSets);

        lineGraphTemperature.setData(data);

        fixedHighlights.clear();
        // fixedHighlights is replaced by highlightList, so highlights from the previous day are
        // dropped.
        fixedHighlights.addAll(highlightList);
        lineGraphTemperature.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.arrow_left) {
            // Going back stops after 29 steps, so the oldest reachable day is 29 days before the
            // starting date.
            if (position < 29) {
                position++;
                date = date.plusDays(-1);
                Log.d("CC","Dateinfo : " + date);
                // isToday must be updated before the reload so onResume later knows whether to
                // move date to the current day.
                checkIsToday();
                getData();
                configureData();
                updateAll();
            }
        } else if (id == R.id.arrow_right) {
            // Going forward stops at position 0, the starting date.
            if (position > 0) {
                position--;
                date = date.plusDays(1);
                Log.d("CC","Dateinfo : " + date);
                checkIsToday();
                getData();
                configureData();
                updateAll();
            }
        }

    }

    private void checkIsToday() {
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    private void displayMinAverageMaxValues() {
        String unit;
        if (AppPreferences.isMetricTemperature()) {
            unit = " °C";
        } else {
            unit = " °F";
        }
        // An empty day shows n/a rather than the zeros configureData stores.
        if(FinalarrayList.size()>0) {
            String textMin = String.format("%.0f", Math.floor(minValue)) + unit;
            // minValue and maxValue are already whole, so floor and ceil keep them unchanged; for
            // example 19 gives "19 °C".
            String textMax = String.format("%.0f", Math.ceil(maxValue)) + unit;
            // Math.round on a double gives a long, so %d fits; an average of 21.6 shows as "22
            // °C".
            String textAverage = String.format("%d", Math.round(averageValue.doubleValue())) + unit;

            SpannableString spanMin = new SpannableString(textMin);
            SpannableString spanMax = new SpannableString(textMax);
            SpannableString spanAverage = new SpannableString(textAverage);

            // The unit part is passed a size 35 below the view's text size, which getTextSize
            // reports in pixels.
            int size = ((int) textViewMinValue.getTextSize()) - 35;
            ChronometerUtils.setFontSizeForPath(spanMin, unit, size);
            size = ((int) textViewMaxValue.getTextSize()) - 35;
            ChronometerUtils.setFontSizeForPath(spanMax, unit, size);
            size = ((int) textViewAverageValue.getTextSize()) - 35;
            ChronometerUtils.setFontSizeForPath(spanAverage, unit, size);

            textViewMinValue.setText(spanMin);
            textViewMaxValue.setText(spanMax);
            textViewAverageValue.setText(spanAverage);
        }
        else
        {
            String textMin = "n/a";
            String textMax = "n/a";
            String textAverage = "n/a";
            textViewMinValue.setText(textMin);
            textViewMaxValue.setText(textMax);
            textViewAverageValue.setText(textAverage);
        }
    }

    class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent e) {

            // Masking drops the pointer-index bits so multi-touch action codes match the plain
            // constants.
            switch (e.getAction() & MotionEvent.ACTION_MASK) {

                // MOVE shares DOWN's handling, so dragging a finger moves the selection and
                // updates the label continuously.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN: {

                    final Highlight selectionHighlight = lineGraphTemperature.getHighlightByTouchPoint(e.getX(), e.getY());
                    if (selectionHighlight != null) {
                        // One extra slot holds the touched highlight after the fixed ones; toArray
                        // fills the leading slots, and the last slot is then set.
                        Highlight h[] = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(h);
                        h[h.length - 1] = selectionHighlight;
                        lineGraphTemperature.highlightValues(h);
                    }

                    dayLabel.setVisibility(View.INVISIBLE);
                    temperatureLabel.setVisibility(View.VISIBLE);

                    Entry lineEntry = lineGraphTemperature.getEntryByTouchPoint(e.getX(), e.getY());//get entry
                    // A touch away from any entry restores the day label, though a highlight found
                    // above stays drawn.
                    if (lineEntry == null) {
                        dayLabel.setVisibility(View.VISIBLE);
                        temperatureLabel.setVisibility(View.INVISIBLE);
                        break;
                    }


                    // The int cast truncates the slot: x = 28.5 gives 28 × 30 = 840 minutes, shown
                    // as 14:00, so minutes is always 0 or 30.
                    int totalMinutes = ((int) lineEntry.getX()) * 30;
                    int hours = totalMinutes / 60;
                    int minutes = (totalMinutes - hours * 60);

                    final SimpleDateFormat dateHoursFormat = WatchHelper.getBestTimeFormat(getLatchedActivity());
                    Calendar calendarTime = Calendar.getInstance();
                    ChronometerUtils.initCalendarTime(calendarTime, hours, minutes, 0);
                    String textDate = dateHoursFormat.format(calendarTime.getTime());

                    // Fragment.getResources throws IllegalStateException when the fragment is not
                    // attached; the label then shows only the time.
                    try {
                        if (AppPreferences.isMetricTemperature()) {
                            temperatureLabel.setText(getResources().getString(R.string.history_temperature_label_Celsius, lineEntry.getY(), textDate));
                        } else {
                            temperatureLabel.setText(getResources().getString(R.string.history_temperature_label_Fahrenheit, lineEntry.getY(), textDate));
                        }
                    }
                    catch (IllegalStateException e1)  {
                        temperatureLabel.setText(textDate);
                        e1.printStackTrace();
                    }

                    break;
                }

                case MotionEvent.ACTION_UP: {

                    dayLabel.setVisibility(View.VISIBLE);
                    temperatureLabel.setVisibility(View.INVISIBLE);
                    // Lifting the finger drops the touched highlight and redraws only the fixed
                    // ones.
                    lineGraphTemperature.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
                }
            }

            // Every event is consumed, including those with no matching case.
            return true;
        }
    }

    /**
     * No work is done here; the chart reloads only in onStart and on arrow clicks.
     */
    @Override
    protected void onNewData() {

    }
}
