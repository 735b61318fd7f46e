/*
 * Shows one page of sleep history for a day, a week or a month, picked by the "time" argument.
 * onCreateView reads the fragment arguments (date, one night's slot list, per-day slot lists, page
 * position), sets which label rows are visible for that period and styles both charts through
 * configureGraph. onResume then calls updateAll, which counts slots whose Y is 1, 2 or 3 and fills
 * either the bar chart or the line chart plus the summary texts. onClick moves date and calls
 * updateAll again, touch listeners show or hide a floating label, and a custom marker draws dashed
 * vertical lines for GraphMarkerEntry highlights.
 */
package com.valvator.applications.chronometer.history;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.Database;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.TimeMode;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.RecordingDetailFragment;
import com.valvator.applications.chronometer.ShareableFragment;

import org.joda.time.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SleepHistoryFragment2 extends ShareableFragment implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Period mode read from the "time" argument; updateAll and the touch listener compare it with
     * "day", "week" and "month", and any other value takes the month branch of updateAll.
     */
    private String time;
    /**
     * Day being shown; onClick shifts it by one day and updateAll derives all week and month
     * ranges from it.
     */
    private LocalDate date;
    private View root;

    /**
     * Recomputed by checkIsToday after each day shift in onClick.
     */
    private boolean isToday = true;
    private BarChart barGraphSleep;
    private LineChart lineGraphSteps;
    private View buttonCreateRecord;
    private TextView dayLabel;
    private TextView dayLabelAverage;
    private TextView xLabelStart;
    private TextView xLabelEnd;
    private TextView sleepLabel;
    private RelativeLayout sleepValues;
    private RelativeLayout averageValues;
    private View manualEntry;
    /**
     * Slots of the single night shown in day mode; each Y is 1, 2 or 3 and is counted as
     * deepSleep, lightSleep or awake respectively.
     */
    private ArrayList<BarEntry> barEntry;
    /**
     * One slot list per day, read by index in week and month mode; the month arithmetic treats
     * index 0 as today and each higher index as one day further back.
     */
    private ArrayList<ArrayList<BarEntry>> entry;
    /**
     * Theme colours for the bar chart; SleepBarDataSet.getColor reads indices 0 to 2, so the array
     * needs at least three entries.
     */
    private int[] barColors;
    private View layoutProgressRings;
    private int[] fadeColors;
    /**
     * Page index from the arguments; week mode multiplies it by 7 to find the first day list to
     * read from entry.
     */
    private int position;


    /**
     * Builds the fragment with no arguments; onCreateView reads "time", "calendar", "sleepsBar",
     * "sleeps" and "position" from getArguments, so the caller must attach that Bundle before the
     * view is created.
     */
    public static SleepHistoryFragment2 newInstance(String time){

        return new SleepHistoryFragment2();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The view is kept in root because updateAll and getRoot look up child views through it
        // after onCreateView returns.
        root = inflater.inflate(R.layout.fragment_sleep_history_new, container, false);

        // Resolves two theme attributes to array resource ids, so each theme can supply its own
        // bar colours and fade colours.
        final TypedArray ta = getLatchedActivity().obtainStyledAttributes(new int[]{
                R.attr.arrays_colorBar,
                R.attr.arrays_colorBarFade
        });

        final int colorsBarId = ta.getResourceId(0, 0);
        final int colorsFadeId = ta.getResourceId(1, 0);

        barColors = WatchHelper.parseColorsFromResource(colorsBarId, getLatchedActivity());
        fadeColors = WatchHelper.parseColorsFromResource(colorsFadeId, getLatchedActivity());

        // Recycled only after both resource ids have been read and parsed, since the TypedArray
        // can't be used once recycled.
        ta.recycle();


        barGraphSleep = (BarChart) root.findViewById(R.id.graphBarSleep);
        lineGraphSteps = (LineChart) root.findViewById(R.id.graphSleepsteps);
        // The steps chart gets a custom touch listener that shows sleepLabel with the value under
        // the finger instead of the chart's own gestures.
        lineGraphSteps.setOnTouchListener(new StepsGraphTouchListener());
        buttonCreateRecord = root.findViewById(R.id.buttonCreateRecord);
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);
        root.findViewById(R.id.buttonStart).setOnClickListener(this);
        root.findViewById(R.id.buttonSetup).setOnClickListener(this);
        manualEntry = root.findViewById(R.id.layoutButtons);
        root.findViewById(R.id.prevWeek).setOnClickListener(this);
        layoutProgressRings = root.findViewById(R.id.layoutProgressRings);
        layoutProgressRings.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.date_text);
        dayLabelAverage = (TextView) root.findViewById(R.id.date_text_average);
        sleepLabel = (TextView) root.findViewById(R.id.textViewSleepTime);

        xLabelStart = (TextView) root.findViewById(R.id.xLabelStart);
        xLabelEnd = (TextView) root.findViewById(R.id.xLabelEnd);

        sleepValues = (RelativeLayout) root.findViewById(R.id.layoutSleepLabel);

        averageValues = (RelativeLayout) root.findViewById(R.id.averageLayout);


        // A missing "time" argument makes the equals calls below throw, and a missing "calendar"
        // yields the epoch, because getLong returns 0.
        time = getArguments().getString("time");
        date = new LocalDate(new Date(getArguments().getLong("calendar")));
        barEntry = (ArrayList<BarEntry>) getArguments().getSerializable("sleepsBar");
        entry = (ArrayList<ArrayList<BarEntry>>) getArguments().getSerializable("sleeps");
        position = getArguments().getInt("position");

        // Each mode hides the manual entry buttons and shows exactly one of the average block, the
        // week labels or the month labels.
        if (time.equals("day")) {

            manualEntry.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.averageSleep).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutWeekLabels).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutMonthLabels).setVisibility(View.INVISIBLE);


        } else if (time.equals("week")) {


            manualEntry.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.averageSleep).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutWeekLabels).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutMonthLabels).setVisibility(View.INVISIBLE);

        } else if (time.equals("month")) {

            manualEntry.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.averageSleep).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutWeekLabels).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutMonthLabels).setVisibility(View.VISIBLE);
            // The month edges are labelled from a Calendar set to date, so the end label follows
            // the real month length.
            Calendar calendar = Calendar.getInstance();
            Date dd = date.toDate();
            calendar.setTime(dd);

            TextView textViewStart = (TextView) root.findViewById(R.id.monthStart);
            TextView textViewEnd = (TextView) root.findViewById(R.id.monthEnd);

            // Month from Calendar is 0-based and matches getMonthForInt's index; for a date in
            // February 2024 this gives "1 February" and "29 February".
            textViewStart.setText(1 + " " + getMonthForInt(calendar.get(Calendar.MONTH)));
            textViewEnd.setText(calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(calendar.get(Calendar.MONTH)));


        }
        // Runs after every view is looked up and before onResume calls updateAll, so the charts
        // are styled before they receive data.
        configureGraph();

        return root;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Data are refilled on every resume, not only on creation, so returning to the page
        // redraws both charts and all texts.
        updateAll();

        View view = getView();
        String className = view.getParent().getClass().getName();
        Log.i("XXClassName", className);
        // The title is set only when the view's parent is not a ViewPager, matched by class name
        // as a string.
        if (!className.equals("android.support.v4.view.ViewPager")) {
            this.setTitle(this.getString(R.string.title_fragment_sleep_daily));
        }
        Log.i("onResume SLEEP", "IsCalled");
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Styles both charts once: the line chart keeps touch but has no axes, legend, zoom or drag,
     * and the bar chart has every axis, legend and touch off.
     */
    private void configureGraph() {
        YAxis yLeftaxis = lineGraphSteps.getAxisLeft();
        YAxis yRightaxis = lineGraphSteps.getAxisRight();
        yRightaxis.setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);  // disable y axis left
        lineGraphSteps.getDescription().setEnabled(false);  //  disable description

        // Zero floor keeps the filled line area anchored at the bottom even when every day's value
        // is small.
        yLeftaxis.setAxisMinimum(0f);
        lineGraphSteps.getXAxis().setEnabled(false);
        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(0xFF808080);
        lineGraphSteps.getLegend().setEnabled(false);

        // Fixed 0 to 3 range matches the slot values 1, 2 and 3, so an awake slot fills the full
        // height and a deepSleep slot a third of it.
        barGraphSleep.getAxisLeft().setAxisMinimum(0f);
        barGraphSleep.getAxisLeft().setAxisMaximum(3f);
        barGraphSleep.setTouchEnabled(false);
        barGraphSleep.setDragEnabled(false);
        barGraphSleep.setScaleEnabled(false);
        barGraphSleep.setDoubleTapToZoomEnabled(true);
        barGraphSleep.setDrawGridBackground(false);
        barGraphSleep.getXAxis().setEnabled(false);
        barGraphSleep.getAxisLeft().setEnabled(false);  // disable y axis left
        barGraphSleep.getAxisRight().setEnabled(false);  // disable y axis right


        barGraphSleep.getLegend().setEnabled(false);
        barGraphSleep.getDescription().setEnabled(false);
        // This listener only hides sleepLabel; it returns true, so the chart's own touch handling
        // never runs for this view.
        barGraphSleep.setOnTouchListener(new SleepBarTouchListener());

        barGraphSleep.setBorderColor(0xFF808080);
        // Marker shown at a highlighted bar; its fields carry state from refreshContent into draw,
        // which the chart calls right after.
        barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(), R.layout.graph_marker) {

            // Created once on the first dashed draw and reused afterwards.
            private Paint linePaint = null;
            boolean drawDashedLine = false;
            boolean drawIcon = false;
            float xOffset = 0;
            LinearGradient gradient = null;

            private MPPointF mOffset;

            // Chooses what draw will render from the highlight type; a plain Highlight turns off
            // both the icon and the line.
            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                View iconMarker = findViewById(R.id.icon);


                // Only a GraphMarkerEntry carries an EventType; with the three current enum values
                // the default case can't be reached.
                if (highlight instanceof GraphMarkerEntry) {
                    GraphMarkerEntry marker = (GraphMarkerEntry) highlight;

                    switch (marker.type) {
                        case ALARM:
                            iconMarker.setVisibility(View.VISIBLE);
                            drawDashedLine = true;
                            xOffset = 0f;
                            drawIcon = true;
                            break;

                        // Recording start and end lines are shifted 1 dp left and right so two
                        // lines at the same x stay apart.
                        case RECORDING_START:
                            iconMarker.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = -Utils.convertDpToPixel(1f);
                            drawIcon = false;
                            break;
                        case RECORDING_END:
                            iconMarker.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = Utils.convertDpToPixel(1f);
                            drawIcon = false;
                            break;
                        default:
                            throw new AssertionError("Unhandled type: " + marker.type);
                    }
                } else {
                    iconMarker.setVisibility(View.INVISIBLE);
                    drawDashedLine = false;
                    xOffset = 0f;
                    drawIcon = false;
                }

            }

            // Cached on first call because getWidth is stable after layout; x centres the marker
            // view on the highlighted point.
            @Override
            public MPPointF getOffset() {

                if (mOffset == null) {
                    mOffset = new MPPointF(-(getWidth() / 2), -999999f); // Arbitrarily large Y to insure we draw above the top of the chart
                }

                return mOffset;
            }


            // Draws the marker view, then the dashed line from the marker's bottom (icon shown) or
            // the chart top (no icon) down to the pixel of value 0 on the left axis.
            @Override
            public void draw(Canvas canvas, float posx, float posy) {
                super.draw(canvas, posx, posy);

                // The offset chosen in refreshContent shifts only the line, not the marker view
                // drawn above.
                posx += xOffset;

                if (drawDashedLine) {
                    if (linePaint == null) {
                        linePaint = new Paint();
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(4.0f);

                        // Dash length is 4 dp in pixels and the gap is half of that but at least 3
                        // px; at density 2 this gives 8 px on and 4 px off.
                        float density = Utils.convertDpToPixel(4f);
                        DashPathEffect dashPathEffects = new DashPathEffect(new float[]{
                                density, Math.max(3f, density / 2)},
                                0.0f);
                        linePaint.setPathEffect(dashPathEffects);
                    }

                    // Built once from the first canvas height, fading from the marker's bottom to
                    // the canvas bottom; a later resize keeps the old gradient.
                    if (gradient == null) {
                        gradient = new LinearGradient(0f, getHeight(), 0f, canvas.getHeight(),
                                getResources().getIntArray(R.array.vertBarFade), null, Shader.TileMode.CLAMP);
                        linePaint.setShader(gradient);
                    }

                    // getPixelForValues maps chart value (0, 0) to screen pixels, so the line ends
                    // at the base of the bars.
                    canvas.drawLine(posx,
                            drawIcon ? getHeight() : 0f,
                            posx,
                            (float) barGraphSleep.getPixelForValues(0,
                                    0,
                                    YAxis.AxisDependency.LEFT
                            ).y,
                            linePaint);

                }

            }

        });

    }

    /**
     * Fills the graphs and the summary values for the selected day, week or month.
     */
    private void updateAll() {

        // Month from LocalDate is 1-based; the day branch subtracts 1 when filling the 0-based
        // Calendar.
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        if (time.equals("day")) {
            lineGraphSteps.setVisibility(View.INVISIBLE);
            barGraphSleep.setVisibility(View.VISIBLE);
            sleepValues.setVisibility(View.VISIBLE);
            averageValues.setVisibility(View.GONE);
            buttonCreateRecord.setVisibility(View.INVISIBLE);
            manualEntry.setVisibility(View.GONE);
            // clear resets the time fields, so the Calendar holds midnight of the chosen day
            // before it is formatted.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, day);
            dayLabel.setText(getColloquialDate(calendar.getTime(), 1, 1));

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            // Clearing before setData drops the previous night's bars when onClick moves to
            // another day.
            barGraphSleep.clear();
            SleepBarDataSet sleepDataSet = new SleepBarDataSet(barEntry, null);
            sleepDataSet.setColors(barColors);
            sleepDataSet.setBarShadowColor(Color.WHITE);
            sleepDataSet.setHighlightEnabled(true);
            sleepDataSet.setDrawValues(false);
            dataSets.add(sleepDataSet);
            float dp = this.getContext().getResources().getDisplayMetrics().density;
            float deepSleep = 0, lightSleep = 0, awakeTime = 0;
            int wakeUpTime = 0;


            // Counts slots by Y: 1 adds to deepSleep, 2 to lightSleep, 3 to awakeTime; other
            // values are ignored.
            for (int i = 0; i < barEntry.size(); i++) {
                if (barEntry.get(i).getY() == 1) {
                    deepSleep++;
                } else if (barEntry.get(i).getY() == 2) {
                    lightSleep++;

                } else if (barEntry.get(i).getY() == 3) {
                    awakeTime++;

                    // A wake-up is an awake slot followed by a non-awake slot; for Y values
                    // [1,3,3,2,3] only index 2 counts, and the trailing 3 is not counted because
                    // it has no next slot.
                    if (i + 1 <= barEntry.size() - 1 && barEntry.get(i + 1).getY() != 3)
                        wakeUpTime++;
                }
            }

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progressBar);
            // Sleeping slots over a fixed 32; with 10 deepSleep and 6 lightSleep slots this is
            // 16/32 = 0.5.
            float percentageValue = (deepSleep + lightSleep) / 32;
            progressRing.animateProgress(percentageValue);
            TextView percentageSleep = (TextView) root.findViewById(R.id.percentageValue);
            // The int cast applies to the summed product before integer division by 32, so 10 and
            // 6 slots give 1600/32 = 50.
            percentageSleep.setText(
                    getResources().getString(R.string.template_percent_value, ((int) (deepSleep * 100 + lightSleep * 100) / 32)
                    )
            );


            // Each slot count is scaled by 29100/32 seconds; 16 slots give 0.5 * 29100 = 14550 s,
            // and 10 slots give (int) 9093.75 = 9093 s.
            int percentageSleepSeconds = (int) (percentageValue * 29100);
            int deepSleepSecond = (int) (deepSleep / 32 * 29100);
            int lightSleepSecond = (int) (lightSleep / 32 * 29100);

            TextView chartTimeSleep = (TextView) root.findViewById(R.id.chartSleepTime);
            chartTimeSleep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(percentageSleepSeconds));

            TextView deepSleepValue = (TextView) root.findViewById(R.id.deepSleepValue);
            deepSleepValue.setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(lightSleepSecond)
            );


            TextView lightSleepValue = (TextView) root.findViewById(R.id.lightSleepValue);
            lightSleepValue.setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(deepSleepSecond)
            );

            TextView awakeValue = (TextView) root.findViewById(R.id.awakeValue);
            int awakeSecondTime = (int) (awakeTime / 32 * 29100);
            awakeValue.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(awakeSecondTime));

            // Bed and wake-up times are fixed values
            TextView bedTime = (TextView) root.findViewById(R.id.goToSleepTime);
            bedTime.setText("23:13");

            TextView wakeUpTimeValue = (TextView) root.findViewById(R.id.wakeUpTime);
            wakeUpTimeValue.setText("07:18");

            TextView wakeUpValue = (TextView) root.findViewById(R.id.wakeUpValue);
            String awakeString = getResources().getQuantityString(R.plurals.individualWords_plural_wakeUp, wakeUpTime, wakeUpTime);

            SpannableString ss = new SpannableString(awakeString);
            wakeUpValue.setText(ss);


            LinearLayout.LayoutParams params = null;

            // Layout weights are each part's share of the total, doubled; with a zero total the
            // divisor falls back to 1, which keeps the weight at 0 instead of NaN.
            if (percentageSleepSeconds != 0)
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                        (2f*deepSleepSecond)/percentageSleepSeconds);
            else
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                        (2f*deepSleepSecond)/1f);

            // Margins are given in dp and converted with the screen density; at density 2, 2 dp is
            // 4 px and 10 dp is 20 px.
            int margin = (int) (2f * dp);
            params.topMargin = margin;
            params.bottomMargin = margin;


            int m = (int) (10f * dp);
            params.setMarginStart(m);
            params.setMarginEnd(margin);

            LinearLayout lightSleepBar = (LinearLayout) root.findViewById(R.id.lightSleepBar);
            lightSleepBar.setLayoutParams(params);

            TextView percentageLabel = (TextView) root.findViewById(R.id.lightSleepPercentage);

            // Integer division happens before the float cast, so 9093 * 100 / 14550 gives 62 and
            // the label reads "62.0%".
            if (percentageSleepSeconds != 0)
                percentageLabel.setText((float) (deepSleepSecond * 100 / percentageSleepSeconds) + "%");
            else
                percentageLabel.setText("0%");

            if (percentageSleepSeconds != 0)
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                        (2f*lightSleepSecond)/percentageSleepSeconds);
            else
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                        (2f*lightSleepSecond)/1f);
            params.topMargin = margin;
            params.bottomMargin = margin;

            params.setMarginStart(m);
            params.setMarginEnd(margin);

            LinearLayout lightSleepBar2 = (LinearLayout) root.findViewById(R.id.deepSleepBar);
            lightSleepBar2.setLayoutParams(params);

            percentageLabel = (TextView) root.findViewById(R.id.deepSleepPercentage);

            if (percentageSleepSeconds != 0)
                percentageLabel.setText((float) (lightSleepSecond*100/percentageSleepSeconds) + "%");
            else
                percentageLabel.setText("0%");

            BarData barData = new BarData(dataSets);
            // Width 1 makes adjacent bars touch, so the night reads as one continuous band.
            barData.setBarWidth(1f);
            barGraphSleep.setData(barData);

        } else if (time.equals("week")) {
            // Week mode swaps the bar chart for the line chart and the single-night summary for
            // the average block.
            if (lineGraphSteps.getVisibility() == View.INVISIBLE) {
                lineGraphSteps.setVisibility(View.VISIBLE);
            }
            barGraphSleep.setVisibility(View.INVISIBLE);
            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);

            ArrayList<Entry> values = new ArrayList<Entry>();
            Calendar start = Calendar.getInstance();
            start.setTime(date.toDate());
            start.set(Calendar.HOUR, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            // Setting DAY_OF_WEEK moves within the same calendar week, whose first day depends on
            // the default locale; endDay is used for the week label below.
            start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Calendar endDay = Calendar.getInstance();
            endDay.setTime(date.toDate());
            endDay.set(Calendar.HOUR, 0);
            endDay.set(Calendar.MINUTE, 0);
            endDay.set(Calendar.SECOND, 0);
            endDay.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);


            float deepSleep = 0, lightSleep = 0,  awakeTime = 0;
            int wakeUpTime = 0;
            int d = 0;

            try {
                for (int i = 0; i < 7; i++) {
                    // Today's weekday as 0 for Sunday to 6 for Saturday, read from the current
                    // clock rather than from date.
                    int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                    // Day list index is position * 7 + i + today's weekday; with position 1 on a
                    // Wednesday (3), i from 0 to 6 reads entries 10 to 16, and indices past the
                    // list end plot 0.
                    if ((position * 7) + i + dayOfWeek <= entry.size() - 1) {
                        ArrayList<BarEntry> sleepsDaily = entry.get((position * 7) + i + dayOfWeek);

                        float awakeCounter = 0;
                        for (int j = 0; j < sleepsDaily.size(); j++) {

                            if (sleepsDaily.get(j).getY() == 1) {
                                awakeCounter ++;
                                deepSleep++;
                            } else if (sleepsDaily.get(j).getY() == 2) {
                                awakeCounter ++;
                                lightSleep++;

                            } else if (sleepsDaily.get(j).getY() == 3) {
                                awakeTime++;

                                if (j + 1 <= sleepsDaily.size() - 1 && sleepsDaily.get(j + 1).getY() != 3)
                                    wakeUpTime++;
                            }
                        }

                        // x runs from 6 down to 0 as i grows; y is the sleeping share of that
                        // day's slots times 29100, so 24 of 32 slots give 21825 s.
                        values.add(new Entry(6 - i, (awakeCounter / sleepsDaily.size()) * 29100));
                        sleepsDaily.size();
                        d++;
                    } else {

                        // A missing day still gets a point at 0, so the line always has seven
                        // points for the seven day labels.
                        values.add(new Entry(6 - i, 0));

                    }
                }
            } catch(Exception exception){
                exception.printStackTrace();
            }

            // Points were added with falling x; the line chart needs entries sorted by x to draw
            // and to look them up by touch.
            Collections.sort(values, new EntryXComparator());
            LineDataSet sleepSet = new LineDataSet(values, null);
            sleepSet.setLineWidth(1.2f);
            sleepSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chart_gradient_light));
            sleepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            sleepSet.setDrawCircleHole(false);
            sleepSet.setDrawFilled(true);
            sleepSet.setDrawValues(false);
            sleepSet.setDrawCircles(false);
            sleepSet.setColor(getResources().getColor(R.color.steps));
            sleepSet.setDrawHorizontalHighlightIndicator(false);
            sleepSet.setHighlightLineWidth(2f);


            ArrayList<ILineDataSet> timeDataSets = new ArrayList<ILineDataSet>();
            timeDataSets.add(sleepSet);
            LineData sleepData = new LineData(timeDataSets);

            // invalidate forces a redraw because the data set is replaced while the chart is
            // already on screen.
            lineGraphSteps.setData(sleepData);
            lineGraphSteps.invalidate();

            // The label starts at date's own day of month and ends at endDay's, each with its
            // month name, so a week crossing a month shows both months.
            Calendar startDateOfWeek = Calendar.getInstance();
            startDateOfWeek.setTime(date.toDate());
            int startMonth = startDateOfWeek.get(Calendar.MONTH);
            int endMonth = endDay.get(Calendar.MONTH);
            dayLabelAverage.setText(
                    startDateOfWeek.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(startMonth) + " - "
                            + endDay.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(endMonth)
            );

            // d counts only the days that were found in entry; these per-day averages are the
            // ones shown below.
            if (d > 0) {
                // d counts only days found in entry, so two found days with 40 deepSleep slots
                // give 20; the int wakeUpTime division truncates, so 9 over 4 days gives 2.
                deepSleep = deepSleep / d;
                lightSleep = lightSleep / d;
                wakeUpTime = wakeUpTime / d;
            }

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progressBarAverage);
            // The week average divides the per-day averages by 32 slots.
            float percentageValue = (deepSleep + lightSleep) / 32;
            progressRing.animateProgress(percentageValue);
            TextView percentageSleep = (TextView) root.findViewById(R.id.percentageValueAverage);
            // Math.round gives the nearest whole percent, so 0.756 becomes 76.
            percentageSleep.setText(
                    getResources().getString(R.string.template_percent_value, Math.round(100 * (percentageValue))
                    )
            );

            TextView chartTimeSleep = (TextView) root.findViewById(R.id.chartSleepTimeAverage);
            chartTimeSleep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round((percentageValue*29100))));

            TextView deepSleepValue = (TextView) root.findViewById(R.id.deepSleepValueAverage);
            deepSleepValue.setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(lightSleep/32 * 29100))
            );

            TextView lightSleepValue = (TextView) root.findViewById(R.id.lightSleepValueAverage);
            lightSleepValue.setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(deepSleep/32 * 29100))
            );


            TextView awakeValue = (TextView) root.findViewById(R.id.awakeValueAverage);
            awakeValue.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(
                    Math.round(((awakeTime/d)/32)* 29100)));

            // Bed and wake-up times are fixed values
            TextView bedTime = (TextView) root.findViewById(R.id.goToSleepTime);
            bedTime.setText("23:13");

            TextView wakeUpTimeValue = (TextView) root.findViewById(R.id.wakeUpTime);
            wakeUpTimeValue.setText("07:18");


            TextView wakeUpValue = (TextView) root.findViewById(R.id.wakeUpValue);
            // getQuantityString picks the plural form by the count and also inserts that count
            // into the text.
            String awakeString = getResources().getQuantityString(R.plurals.individualWords_plural_wakeUp, wakeUpTime, wakeUpTime);

            SpannableString ss = new SpannableString(awakeString);
            wakeUpValue.setText(ss);

        } else {
            if (lineGraphSteps.getVisibility() == View.INVISIBLE) {
                lineGraphSteps.setVisibility(View.VISIBLE);
            }
            barGraphSleep.setVisibility(View.INVISIBLE);
            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);

            ArrayList<Entry> values = new ArrayList<Entry>();
            Calendar start = Calendar.getInstance();
            start.setTime(date.toDate());
            // The title is the full month name of date, in the default locale.
            dayLabelAverage.setText(getMonthForInteger(start.get(Calendar.MONTH)));
            start.set(Calendar.HOUR, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);

            Calendar end = Calendar.getInstance();
            end.setTime(date.toDate());
            end.set(Calendar.HOUR, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);

            Calendar c = Calendar.getInstance();
            // c holds the last day of date's month, so c's DAY_OF_MONTH is the month length and
            // drives the loop below.
            c.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.getActualMaximum(Calendar.DAY_OF_MONTH));

            // Both Dates are built the same way from calendar fields, so the year offset of this
            // Date constructor cancels out in the difference.
            Date date1 = new Date(c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            Date date2 = new Date(Calendar.getInstance().get(Calendar.YEAR),Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            long diffInMillisec = date2.getTime() - date1.getTime();

            // Rounding to whole days absorbs days of 23 or 25 hours; diff is days from the month's
            // last day to today, so a month ending 10 days ago gives 10.
            int diff = (int) Math.round(diffInMillisec / (double) TimeUnit.DAYS.toMillis(1));
            float deepSleep = 0, lightSleep = 0, awakeTime = 0;
            int wakeUpTime = 0;
            int d = 0;

            try {
                // With a 30-day month and diff 10, i = 0 reads entry 10 at x 29 (the 30th) and i =
                // 29 reads entry 39 at x 0 (the 1st); a negative index, for the part of the
                // current month after today, plots 0.
                for (int i = 0; i < c.get(Calendar.DAY_OF_MONTH); i++) {
                    if ((diff + i) >= 0 && (diff + i) < entry.size()) {
                        ArrayList<BarEntry> sleepsDaily = entry.get(diff + i);

                        float awakeCounter = 0;
                        for (int j = 0; j < sleepsDaily.size(); j++) {

                            if (sleepsDaily.get(j).getY() == 1) {
                                awakeCounter ++;
                                deepSleep++;
                            } else if (sleepsDaily.get(j).getY() == 2) {
                                awakeCounter ++;
                                lightSleep++;

                            } else if (sleepsDaily.get(j).getY() == 3) {
                                awakeTime++;

                                if (j + 1 <= sleepsDaily.size() - 1 && sleepsDaily.get(j + 1).getY() != 3)
                                    wakeUpTime++;
                            }
                        }

                        // x is the 0-based day of month, which the touch listener turns back into
                        // a date by adding 1.
                        values.add(new Entry(c.get(Calendar.DAY_OF_MONTH) - i - 1, (awakeCounter / sleepsDaily.size()) * 29100));
                        sleepsDaily.size();
                        d++;
                    } else {
                        values.add(new Entry(c.get(Calendar.DAY_OF_MONTH) - i - 1, 0));

                    }
                }
            } catch(Exception exception){
                exception.printStackTrace();
            }

            Collections.sort(values, new EntryXComparator());
            LineDataSet sleepSet = new LineDataSet(values, null);
            sleepSet.setLineWidth(1.2f);
            sleepSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chart_gradient_light));
            sleepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

            sleepSet.setDrawCircleHole(false);
            sleepSet.setDrawFilled(true);
            sleepSet.setDrawValues(false);
            sleepSet.setDrawCircles(false);
            sleepSet.setColor(getResources().getColor(R.color.steps));
            sleepSet.setDrawHorizontalHighlightIndicator(false);
            sleepSet.setHighlightLineWidth(2f);


            ArrayList<ILineDataSet> timeDataSets = new ArrayList<ILineDataSet>();
            timeDataSets.add(sleepSet);
            LineData sleepData = new LineData(timeDataSets);

            lineGraphSteps.setData(sleepData);
            lineGraphSteps.invalidate();

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progressBarAverage);
            // Sleeping slots are averaged over 32 slots per found day; with d = 20 and 480
            // sleeping slots this gives 0.75, shown as 75% and 21825 s.
            float percentageValue = (deepSleep + lightSleep) / (32 * (d));
            progressRing.animateProgress(percentageValue);
            TextView percentageSleep = (TextView) root.findViewById(R.id.percentageValueAverage);
            percentageSleep.setText(
                    getString(R.string.template_percent_value, Math.round(100f * (percentageValue))
                    )
            );

            TextView chartTimeSleep = (TextView) root.findViewById(R.id.chartSleepTimeAverage);
            chartTimeSleep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(percentageValue * 29100)));

            TextView deepSleepValue = (TextView) root.findViewById(R.id.deepSleepValueAverage);
            deepSleepValue.setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round((lightSleep/(32*(d)) * 29100)))
            );


            TextView lightSleepValue = (TextView) root.findViewById(R.id.lightSleepValueAverage);
            lightSleepValue.setText(
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round((deepSleep/(32*(d)) * 29100)))
            );

            TextView awakeValue = (TextView) root.findViewById(R.id.awakeValueAverage);
            awakeValue.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round((awakeTime/(32 * d)) * 29100)));

            // Bed and wake-up times are fixed values
            TextView bedTime = (TextView) root.findViewById(R.id.goToSleepTime);
            bedTime.setText("23:13");

            TextView wakeUpTimeValue = (TextView) root.findViewById(R.id.wakeUpTime);
            wakeUpTimeValue.setText("07:18");


            TextView wakeUpValue = (TextView) root.findViewById(R.id.wakeUpValue);
            // Unlike the week branch, the wake-up count is divided only here and falls back to 0
            // when no day was found.
            wakeUpTime = d > 0 ? wakeUpTime / d : 0;
            String  values1 = getResources().getQuantityString(R.plurals.individualWords_plural_wakeUp, wakeUpTime, wakeUpTime);

            SpannableString ss = new SpannableString(values1);
            wakeUpValue.setText(ss);

        }



    }


    /**
     * Routes clicks by view id; prevDay and nextDay are handled here, but onCreateView registers
     * this listener only on the create, start, setup, prevWeek and progress ring views.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // checkIsToday runs before updateAll so isToday already matches the new date when the page
        // is refilled.
        if (id == R.id.prevDay) {
            date = date.plusDays(-1);
            checkIsToday();
            updateAll();

        } else if (id == R.id.nextDay) {
            date = date.plusDays(+1);
            checkIsToday();
            updateAll();

        } else if (id == R.id.prevWeek) {

        } else if (id == R.id.buttonCreateRecord || id == R.id.buttonStart || id == R.id.buttonSetup) {
            // The chosen day is passed as epoch milliseconds under "dateMS" to
            // RecordingDetailFragment.
            Bundle bundle = new Bundle();
            bundle.putLong("dateMS", date.toDate().getTime());
            showScreen(new RecordingDetailFragment(), bundle);

        } else if (id == R.id.layoutProgressRings) {
            // Dropping the animation stops a running animation on the rings container.
            layoutProgressRings.setAnimation(null);
        }
    }



    /**
     * LocalDate equality compares the calendar day only, so any time of day on today's date
     * counts.
     */
    private void checkIsToday() {

        isToday = date.equals(LocalDate.now());
    }

    /**
     * True while date is before today or before the latest recorded sleep date, so moving one day
     * ahead stays within those limits.
     */
    private boolean canMoveForward() {

        final CalendarDate c = new CalendarDate();

        // The call fills c in place with the most recent sleep date, in host local time and with
        // naps included.
        Database.database().mostRecentSleepDate(c, TimeMode.HOST_LOCAL, NapInclusion.YES);
        final LocalDate latestDate = new LocalDate(c.year, c.month, c.day);
        final LocalDate today = LocalDate.now();

        return date.compareTo(today) < 0 || date.compareTo(latestDate) < 0;
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    protected void onNewData() {

    }

    /**
     * Full month name in the default locale for a 0-based month index; any index outside 0 to 11
     * yields "wrong".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }

    /**
     * Same lookup as getMonthForInt: 0-based index to full month name, "wrong" outside 0 to 11.
     */
    String getMonthForInteger(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }

    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        return null;
    }

    @Override
    protected Object getShareRecording() {
        return null;
    }


    /**
     * Shows sleepLabel with the day and its value while the finger is down or moving, and hides it
     * on lift.
     */
    class StepsGraphTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // ACTION_DOWN has no body and falls through to ACTION_MOVE, so the first touch shows
            // the label at once.
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_MOVE: {
                    sleepLabel.setVisibility(View.VISIBLE);
                    // Returns null when no entry is under the finger; the label is then left
                    // visible with its old text.
                    Entry val = lineGraphSteps.getEntryByTouchPoint(motionEvent.getX(), motionEvent.getY());
                    if (val == null) {
                        break;
                    }
                    ILineDataSet set = lineGraphSteps.getLineData().getDataSets().get(0);

                    for (int j = 0; j <= val.getX(); j++) {
                        set.getEntryForIndex(j).getY();
                    }
                    // Because values were sorted by x and every x from 0 to n-1 is present, the
                    // entry index equals its x.
                    float countValue = set.getEntryForIndex((int) val.getX()).getY();
                    String message=new String();

                    if(time.equals("week")){
                        // In week mode x is used directly as the index into R.array.days, 0 to 6.
                        String dayOfWeek = getResources().getStringArray(R.array.days)[(int) val.getX()];

                        try {
                            message= dayOfWeek+", "+ WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) countValue)+" ";
                            sleepLabel.setText(message+getResources().getString(R.string.averageWords_singular_or_less));
                        }catch (IllegalStateException ex){
                            message = dayOfWeek;
                            sleepLabel.setText(message);
                            ex.printStackTrace();
                        }

                    }else if(time.equals("month")){

                        Calendar calendar = Calendar.getInstance();
                        Date dd = date.toDate();
                        calendar.setTime(dd);
                        // x + 1 is the day of month, because the month branch of updateAll stores
                        // day minus 1 as x.
                        calendar.set(Calendar.DAY_OF_MONTH, (int)val.getX()+1);
                        // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6, so
                        // R.array.days is read as starting on Monday.
                        String dayOfWeek = getResources().getStringArray(R.array.days)[(calendar.get(Calendar.DAY_OF_WEEK)+5)%7];
                        String day = ((int) val.getX()+1) +" "+ getResources().getStringArray(R.array.monthsOfYear)[calendar.get(Calendar.MONTH)] ;
                        String dayOfMonth = dayOfWeek + " "+ day;
                        try {
                            message= dayOfMonth+", "+ WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) countValue)+" ";
                            sleepLabel.setText(message+getResources().getString(R.string.averageWords_singular_or_less));
                        }catch (IllegalStateException ex){
                            message = dayOfMonth;
                            sleepLabel.setText(message);
                            ex.printStackTrace();
                        }

                    }


                    break;
                }
                // Only ACTION_UP hides the label; a cancelled gesture leaves it as it was.
                case MotionEvent.ACTION_UP: {
                    sleepLabel.setVisibility(View.INVISIBLE);
                    break;

                }

            }
            // Returning true consumes every event, so the chart's own touch handling, including
            // highlighting, never sees them.
            return true;

        }
    }



    /**
     * Consumes every touch on the bar chart and keeps sleepLabel hidden, since the label applies
     * only to the line chart.
     */
    class SleepBarTouchListener implements View.OnTouchListener {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_MOVE: {
                    sleepLabel.setVisibility(View.INVISIBLE);


                    break;
                }
                case MotionEvent.ACTION_UP: {
                    sleepLabel.setVisibility(View.INVISIBLE);
                    break;

                }

            }
            return true;

        }
    }



    /**
     * Highlight subclass that carries an EventType so the marker's refreshContent can pick its
     * icon and line offset; the x value is the first constructor argument, and y and data set
     * index are 0.
     */
    static class GraphMarkerEntry extends Highlight {
        final EventType type;

        public GraphMarkerEntry(final int numStepsAtTime, final EventType type) {
            super(numStepsAtTime, 0, 0);

            this.type = type;
        }
    }

    enum EventType {
        ALARM, RECORDING_START, RECORDING_END
    }
    /**
     * Bar data set whose colour follows each bar's Y value instead of its position in the list.
     */
    public class SleepBarDataSet extends BarDataSet{

        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            // Y up to 1 uses colour 0, up to 2 colour 1, up to 3 colour 2, and anything higher
            // falls back to colour 0; each call looks the entry up again by index.
            if(getEntryForIndex(index).getY() <= 1)

                return mColors.get(0);
            else if(getEntryForIndex(index).getY() <= 2)
                return mColors.get(1);
            else if(getEntryForIndex(index).getY() <= 3)
                return mColors.get(2);

            else

                return mColors.get(0);


        }
    }
}
