/*
 * Shows a sleep summary for a day, week or month, read from the band database, plus a scrolling
 * history of earlier periods. In day mode, updateAll loads one day's SleepSummary and turns each
 * minute slot of every recording into a bar whose height encodes the sleep stage. Along the way it
 * counts wake-ups, trims a trailing awake tail and labels the start and end clock times. In week
 * and month modes it rolls up one day at a time into a line chart and shows averages of duration,
 * bed time, rise time and wake-ups. updateAll is the single refresh path: onResume, radio changes,
 * band sync events and onNewData call it, the last two through a runnable posted to the UI thread,
 * and justSynced makes the next refresh animate the rings. onCreateView must run first because
 * updateAll and initRecyclerView read the views it finds, and onResume sets date before calling
 * updateAll.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSlot;
import com.telnonex.band.SleepSlotSummary;
import com.telnonex.band.SleepSummary;
import com.telnonex.data.ActivityStore2;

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
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import com.valvator.applications.chronometer.GPSTracking.LocationRecord;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fragment that also acts as the click, dialog-list, period-picker and band-event listener. All of
 * them route back into updateAll, initRecyclerView or a navigation to another screen.
 */
public class SleepSummaryFragment extends ShareableFragment
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, BandEventListener {

    /**
     * Factory that builds the fragment without attaching an arguments bundle, so
     * initRecyclerView's getArguments branch does not run for instances made here.
     */
    public static SleepSummaryFragment newInstance(String sectionString) {
        return new SleepSummaryFragment();
    }



    /**
     * Wraps updateAll so bandEvent and onNewData can hand it to runOnUiThread; updateAll touches
     * views and must run on the UI thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    private LinearLayoutManager linearLayoutManager;
    /**
     * Period start dates backing the history list; load-more briefly appends a null entry as a
     * progress row and removes it before adding real dates.
     */
    private List<LocalDate> adapterData;

    private RecyclerView recyclerView;
    /**
     * Rebuilt by initRecyclerView for every period change, with the period passed as the string
     * "day", "week" or "month".
     */
    private SleepHistoryAdapter recyclerViewAdapter;
    /**
     * Used by load-more to delay appending the next batch by two seconds.
     */
    private Handler handler;
    /**
     * Outer scroll container; its scroll position, not the RecyclerView's, decides when more
     * history is loaded.
     */
    private NestedScrollView mScrollView;

    private Context mContext;
    private View root;
    private RadioGroup pickerPeriodSleep;
    private BarChart barGraphSleep;
    private View buttonCreateRecord;
    /**
     * Manual-entry text block that the day branch of updateAll and onCheckedChanged hide.
     */
    private View manualEntry;
    private LineChart lineGraphSteps;
    /**
     * Day-mode value panel; averageValues replaces it in week and month modes.
     */
    private RelativeLayout sleepValues;
    private RelativeLayout averageValues;
    private View layoutProgressRings;
    private View layoutProgressRingsAverage;
    private TextView xLabelStart;
    private TextView xLabelEnd;
    /**
     * Kept so onItemClick can dismiss the chooser after opening the chosen screen.
     */
    private AlertDialog chooseRecordingDialog;
    /**
     * Stage colours read from the theme; SleepBarDataSet picks colours 0, 1 and 2 by bar height,
     * so the resource needs at least three.
     */
    private int[] barColors;
    private int[] fadeColors;
    /**
     * Time format used by the bar-chart touch readout to print the clock time of the touched
     * minute.
     */
    private SimpleDateFormat fmt;

    /**
     * Day summary loaded by the last day-mode updateAll; the chooser dialog, onItemClick and
     * getShareRecording read it, so they rely on a day-mode refresh having run.
     */
    private SleepSummary recording;

    /**
     * First recording of the shown day; its start time is the base the bar touch readout adds x*60
     * seconds to.
     */
    private SleepRecording recordingFirst;
    private SleepRecording recordingLast;

    // When true, the first updateAll() following a sync animates the progress rings.
    private boolean justSynced;

    /**
     * Clamped by updateAll into 0..count-1, or to 0 when there are no recordings. Starting at
     * Integer.MAX_VALUE means the first clamp selects the last recording, for example index 2 when
     * a day has 3 recordings.
     */
    private int dayRecordingIndex = Integer.MAX_VALUE;
    /**
     * Number of recordings on the shown day; onClick uses zero to go straight to a new record
     * instead of the chooser.
     */
    private int dayRecordingCount = 0;
    /**
     * Passed to every week and month roll-up so naps count toward the totals.
     */
    private final DataFormat.NapInclusion NAP_INCLUDE = DataFormat.NapInclusion.YES;

    /**
     * Short-style date and time formatters; onResume replaces timeFormatter with a locale pattern
     * that honours the 12/24-hour setting.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormat.forStyle("S-");
    private DateTimeFormatter timeFormatter = DateTimeFormat.forStyle("-S");

    /**
     * Day displayed in day mode; onResume resets it to today while isToday is true.
     */
    private LocalDate date;
    private LocalDate earliestDateSleepData;
    /**
     * Cursor walking backwards through history periods; getFirstData and load-more both move it,
     * so each batch continues where the previous one stopped.
     */
    private LocalDate calendarDay;

    /**
     * Earliest sleep-slot time in milliseconds; day-mode history adds only days whose local
     * midnight lies after it.
     */
    private long earliestSleepData;
    /**
     * Chooses HOST_LOCAL and host-zone formatting when true, BAND_LOCAL and the band's recorded
     * offsets when false.
     */
    private boolean isToday  = true;

    /**
     * Fetched lazily from Database.database() by updateAll or initRecyclerView, whichever runs
     * first.
     */
    private Database sleepDatabase;

    /**
     * Output object that onResume fills with the oldest sleep date; the arguments branch of
     * initRecyclerView fills it with the oldest activity date.
     */
    private DataFormat.CalendarDate oldestDate = new DataFormat.CalendarDate();

    private TextView dayLabel;
    /**
     * Touch readout shown while a finger is on either chart and hidden on ACTION_UP.
     */
    private TextView sleepLabel;

    /**
     * Inflates the layout, wires every listener, reads the stage colours from the theme and the
     * earliest stored slot time, then configures the charts and builds the first history page. The
     * views must be found before configureGraph and initRecyclerView run, because both read them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getContext();
        Log.d("FATAL EXCEPTION", "context: "+mContext);

        root = inflater.inflate(R.layout.sleep_summary, container, false);


        pickerPeriodSleep = (RadioGroup) root.findViewById(R.id.overview_sleep_time_period);
        pickerPeriodSleep.setOnCheckedChangeListener(this);

        // Index 0 of the returned array maps to sleep_bar_colors and index 1 to sleep_fade_colors,
        // following the order of the attribute array.
        TypedArray colors = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.sleep_bar_colors, R.attr.sleep_fade_colors});
        int barColorsId = colors.getResourceId(0,0);
        int fadeColorsId = colors.getResourceId(1,0);

        barColors = WatchHelper.parseColorsFromResource(barColorsId,getLatchedActivity());
        fadeColors = WatchHelper.parseColorsFromResource(fadeColorsId,getLatchedActivity());

        // The TypedArray is recycled only after both resource ids and both colour arrays have been
        // read from it.
        colors.recycle();

        barGraphSleep = (BarChart) root.findViewById(R.id.bargraph);

        lineGraphSteps = (LineChart) root.findViewById(R.id.steps_chart);
        // The custom listener receives the touches and drives sleepLabel instead of the chart's
        // own highlighting.
        lineGraphSteps.setOnTouchListener(new LineGraphTouchListener());


        buttonCreateRecord = root.findViewById(R.id.button_create_record);
        // Hidden until a day-mode refresh finds no recordings for the day.
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);

        root.findViewById(R.id.button_close).setOnClickListener(this);
        root.findViewById(R.id.button_add_recording).setOnClickListener(this);

        manualEntry = root.findViewById(R.id.manual_sleep_text);

        root.findViewById(R.id.select_recording).setOnClickListener(this);
        layoutProgressRings = root.findViewById(R.id.progress_container);
        // Both ring containers get this fragment as listener; onClick handles only
        // progress_container.
        layoutProgressRings.setOnClickListener(this);
        layoutProgressRingsAverage = root.findViewById(R.id.progress_container_average);
        layoutProgressRingsAverage.setOnClickListener(this);

        dayLabel = root.findViewById(R.id.sleep_value_day);
        sleepLabel = root.findViewById(R.id.graph_data);

        xLabelStart = root.findViewById(R.id.graph_start_time);
        xLabelEnd = root.findViewById(R.id.graph_end_time);
        sleepValues = root.findViewById(R.id.layout_sleep_values);
        averageValues = root.findViewById(R.id.layout_average_values);


        ActivityStore2 activityStore = DatabaseImpl.getSingleton().astore();

        // The stored timestamp is in seconds and is cast to long before the multiplication, so
        // converting it to milliseconds cannot overflow int. For example, 1,500,000,000 seconds
        // becomes 1,500,000,000,000 ms.
        earliestSleepData = (long)activityStore.returnEarliestTimeStampFromTSLOTTable()*1000;
        earliestDateSleepData = new LocalDate(new Date((long)activityStore.returnEarliestTimeStampFromTSLOTTable()*1000));

        // Runs after every view field is assigned, because configureGraph attaches listeners and
        // the marker to the charts and reads fmt's activity.
        configureGraph();
        initRecyclerView();
        return root;
    }



    /**
     * Builds the first page of up to ten history periods before the current one and leaves
     * calendarDay just past the last added period, ready for load-more. With no checked period it
     * returns an empty list.
     */
    private List<LocalDate> getFirstData() {
        final List<LocalDate> data = new ArrayList<LocalDate>();

        if(pickerPeriodSleep.getCheckedRadioButtonId()==R.id.overview_sleep_time_period_day){
            // Day mode steps back one day first, so the list starts at yesterday.
            int offset = -1;
            int numItemsToAdd = 10;
            calendarDay = calendarDay.plusDays(offset);
            for (int i = 0; i < numItemsToAdd; i++) {

                // Once a day's midnight is not after the earliest data, the cursor stops moving
                // and the remaining iterations add nothing. For example, if today is Wednesday and
                // the earliest data is Monday 02:00, Tuesday is added, Monday midnight fails the
                // test, and the result is [Tuesday].
                if (earliestSleepData < ((calendarDay).toDate()).getTime()){
                    data.add(calendarDay);
                    calendarDay = calendarDay.plusDays(offset);}
            }
        }else if(pickerPeriodSleep.getCheckedRadioButtonId()==R.id.overview_sleep_time_period_week){
            // Joda numbers Monday as 1, so subtracting dayOfWeek-1 lands on this week's Monday;
            // Thursday (4) moves back 3 days. The loop then starts one week earlier and adds ten
            // Mondays without checking the earliest data.
            int sordayOfWeek = calendarDay.getDayOfWeek();
            int offset = -sordayOfWeek+1;
            calendarDay = calendarDay.plusDays(offset);
            int offset2 = -1;
            int numItemsToAdd = 10;
            calendarDay = calendarDay.plusWeeks(offset2);
            for (int i = 0; i < numItemsToAdd; i++) {
                data.add(calendarDay);
                calendarDay = calendarDay.plusWeeks(offset2);}
        }else if(pickerPeriodSleep.getCheckedRadioButtonId()==R.id.overview_sleep_time_period_month){
            // Moves to the first of the current month, then steps back one month, so the list
            // holds the firsts of the ten previous months.
            int dayOfMonth = calendarDay.getDayOfMonth();
            int offset = -dayOfMonth+1;
            calendarDay = calendarDay.plusDays(offset);

            int offset2 = -1;
            int numItemsToAdd = 10;
            calendarDay = calendarDay.plusMonths(offset2);
            for (int i = 0; i < numItemsToAdd; i++) {
                data.add(calendarDay);
                calendarDay = calendarDay.plusMonths(offset2);}
        }

        return data;
    }

    /**
     * Refreshes formatters, registers for band events (undone in onPause), records the oldest
     * sleep date, resets the shown day to today, sets the title and finally calls updateAll, which
     * needs date set.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Setup formatters.
        String hourFormat = WatchHelper.is24HourFormat(getLatchedActivity())?"Hm":"hma";
        // The skeleton "Hm" or "hma" is turned into the locale's best pattern, so the hour style
        // follows the user setting while field order follows the locale.
        timeFormatter = DateTimeFormat.forPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(),hourFormat));


        BandEventDispatcher.addBandEventListener(this);
        Database.database().oldestSleepDate(oldestDate, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES);
        if(isToday)
            date = LocalDate.now();

        // Only set the title when the fragment is not hosted inside a ViewPager.
        String className = getView().getParent().getClass().getName();
        Log.i("XXClassName",className);


        if(!className.equals("android.support.v4.view.ViewPager"))
        {
            setTitle(mContext.getString(R.string.sleep_title));
        }

        updateAll();
    }


    /**
     * Removing the listener here means band events only reach the fragment between onResume and
     * onPause.
     */
    @Override
    public void onPause() {
        super.onPause();

        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Sets both charts up as bare displays: no axes, legend, description, grid, drag or zoom. It
     * attaches the touch listeners that drive sleepLabel and installs a marker view that draws
     * dashed vertical lines for MarkerEntry highlights.
     */
    private void configureGraph(){

        YAxis lineLeftYaxis = lineGraphSteps.getAxisLeft();
        lineGraphSteps.getAxisRight().setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);

        // The weekly and monthly lines plot seconds of sleep, which are never negative, so the y
        // axis starts at zero.
        lineLeftYaxis.setAxisMinimum(0f);

        lineGraphSteps.getXAxis().setEnabled(false);

        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);

        lineGraphSteps.setBorderColor(0xFF808080);
        lineGraphSteps.getLegend().setEnabled(false);

        // A fixed 0..3 range keeps bar heights, computed as 4 minus the stage value, on the same
        // scale for every day.
        barGraphSleep.getAxisLeft().setAxisMinimum(0f);
        barGraphSleep.getAxisLeft().setAxisMaximum(3f);
        // BarGraphTouchListener returns true for every event, so it consumes touches before the
        // chart's own handling would run.
        barGraphSleep.setTouchEnabled(false);
        barGraphSleep.setDragEnabled(false);
        barGraphSleep.setScaleEnabled(false);
        barGraphSleep.setDoubleTapToZoomEnabled(true);
        barGraphSleep.setDrawGridBackground(false);

        barGraphSleep.getXAxis().setEnabled(false);
        barGraphSleep.getAxisLeft().setEnabled(false);
        barGraphSleep.getAxisRight().setEnabled(false);
        barGraphSleep.getLegend().setEnabled(false);
        barGraphSleep.getDescription().setEnabled(false);

        fmt = WatchHelper.getBestTimeFormat(getLatchedActivity());

        barGraphSleep.setOnTouchListener(new BarGraphTouchListener());
        barGraphSleep.setBorderColor(0xFF808080);
        // The marker draws its layout plus a dashed vertical line; refreshContent picks the style
        // for each highlight before it is drawn.
        barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(),R.layout.chart_tooltip) {
            LinearGradient gradient = null;
            Paint linePaint = null;

            // Attributes
            boolean drawDashedLine = false;
            boolean drawIcon = false;
            float xOffset = 0;

            @Override
            public void refreshContent(Entry e, Highlight h) {
                View v = findViewById(R.id.alarm_marker);
                // Only MarkerEntry highlights carry a type; any other highlight hides the icon and
                // suppresses the line.
                if (h instanceof MarkerEntry) {
                    MarkerEntry m = (MarkerEntry) h;
                    switch (m.type) {
                        case RECORDING_START:
                            v.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            // Recording-start lines are nudged one dp left and recording-end lines
                            // one dp right, so they sit just outside the bars they bound.
                            xOffset = -Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        case RECORDING_END:
                            v.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        case ALARM:
                            v.setVisibility(View.VISIBLE);
                            drawDashedLine = true;
                            xOffset = 0;
                            drawIcon = true;
                            break;
                        default:
                            // A MarkerType added without a case here fails as soon as such a
                            // highlight is shown.
                            throw new AssertionError("Unhandled type: " + m.type);

                    }
                } else {
                    v.setVisibility(View.INVISIBLE);
                    drawDashedLine = false;
                    xOffset = 0;
                    drawIcon = false;
                }
            }

            private MPPointF mOffset;

            @Override
            public MPPointF getOffset() {
                // Computed once from the marker's width at its first use; the x part centres the
                // marker horizontally on the highlighted bar.
                if(mOffset == null) {
                    // center the marker horizontally
                    mOffset = new MPPointF(-(getWidth() / 2), -999999f);
                }
                return mOffset;
            }

            @Override
            public void draw(Canvas canvas, float posx, float posy) {
                // The layout is drawn at the unshifted position; xOffset shifts only the dashed
                // line.
                super.draw(canvas, posx, posy);
                posx+=xOffset;
                if (drawDashedLine) {
                    // Built once and reused. The stroke is 4 px and the dash is 4 dp long, with a
                    // gap of half the dash but never under 3 px; at density 2 that is an 8 px dash
                    // and a 4 px gap, at density 1 a 4 px dash and a 3 px gap.
                    if (linePaint == null) {
                        linePaint = new Paint();
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(4f);

                        float dashLength = Utils.convertDpToPixel(4);
                        DashPathEffect effect = new DashPathEffect(
                                new float[]{dashLength, Math.max(3f, dashLength/2)},
                                0f);

                        linePaint.setPathEffect(effect);
                    }
                    // Created on the first draw, spanning from the marker's height to the canvas
                    // height at that moment, then cached together with the paint's shader.
                    if (gradient == null){
                        gradient = new LinearGradient(0, getHeight(), 0, canvas.getHeight(), SleepSummaryFragment.this.mContext.getResources().getIntArray(R.array.sleep_marker_gradient_colors), null, Shader.TileMode.CLAMP);
                        linePaint.setShader(gradient);
                    }
                    // The line runs down to the pixel of y=0 on the left axis, the bars' baseline.
                    // It starts below the icon when an alarm icon is drawn and at the top of the
                    // canvas otherwise.
                    canvas.drawLine(posx,drawIcon?getHeight():0,posx, (float) barGraphSleep.getPixelForValues(0,0, YAxis.AxisDependency.LEFT).y, linePaint);
                }
            }
        });
    }


    /**
     * Rebuilds everything for the checked period. The day branch fills the bar chart and per-stage
     * values; the week and month branches fill the line chart and averages; the shared tail writes
     * the text views. It requires date to be set, root inflated and a non-zero sleep goal, since
     * several values divide by it.
     */
    private void updateAll() {
        if (sleepDatabase == null) {
            sleepDatabase = Database.database();
        }
        // The goal in seconds is the divisor for every percentage and progress fraction in all
        // three modes.
        int sleepGoal = sleepDatabase.userConfig().goal().sleepSecs();

        int year = date.getYear();
        // Joda months are 1-based; the value goes unchanged to sleepSummaryForYearMonthDay and is
        // reduced by one for java.util.Calendar further down.
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        String noDataTxt = mContext.getString(R.string.sleep_no_data);
        String sleepTotalTxt;
        String sleepLightTxt;
        String sleepDeepTxt;
        String sleepAwakeTxt;
        CharSequence sleepWakeUpTxt;
        int progress;
        Calendar cal;

        if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_day) {
            lineGraphSteps.setVisibility(View.INVISIBLE);
            barGraphSleep.setVisibility(View.VISIBLE);

            sleepValues.setVisibility(View.VISIBLE);
            averageValues.setVisibility(View.GONE);

            dayLabel.setText("Last night");

            // HOST_LOCAL when showing today, BAND_LOCAL otherwise; the same choice appears in the
            // week and month queries.
            recording = sleepDatabase.sleepSummaryForYearMonthDay(year, month, day,
                    isToday ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL,
                    DataFormat.NapInclusion.YES);

            int sleepTotal = recording.totalSleepTimeSecs();
            int awakeTotal = recording.totalAwakeTimeSecs();
            int lightTotal = recording.totalLightSleepTimeSecs();
            int deepTotal = recording.totalDeepSleepTimeSecs();
            int lightPlusDeep = lightTotal + deepTotal;
            int awakePlusLightPlusDeep = awakeTotal + lightTotal + deepTotal;
            int awakeTotalMinutes = awakeTotal / 60;
            int awakePlusLightPlusDeepMinutes = awakePlusLightPlusDeep / 60;
            // The ring takes a fraction and the label an integer percent. For example, 25,200 s of
            // sleep against a 28,800 s goal gives 0.875 and, after integer division, a progress of
            // 87.
            float percentage = (float) sleepTotal / sleepGoal;

            progress = sleepTotal * 100 / sleepGoal;
            ProgressRing progressRing = root.findViewById(R.id.progress_ring);
            // justSynced is a one-shot flag: only the first refresh after a sync animates, and any
            // later one jumps straight to the value.
            if(justSynced){
                progressRing.animateProgress(percentage);
                justSynced =false;
            }else
                progressRing.setProgress(percentage);

            final ArrayList<SleepSlot> slotList = new ArrayList<>();
            final ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            // The chart is cleared before new data is built, so a day without recordings shows an
            // empty chart rather than the previous day's bars.
            barGraphSleep.clear();
            dayRecordingCount = recording.numberSleepRecordings();
            // The two checks clamp the index into range; with 0 recordings it becomes -1 and then
            // 0.
            if (dayRecordingIndex >= dayRecordingCount) {
                dayRecordingIndex = dayRecordingCount - 1;
            }
            if (dayRecordingIndex < 0) {
                dayRecordingIndex = 0;
            }
            // With no recordings every duration shows 0 formatted as hours:minutes, both time
            // labels are blank, and the create-record button appears.
            if (dayRecordingCount == 0) {
                mContext.getString(R.string.sleep_no_data);
                sleepWakeUpTxt = mContext.getString(R.string.sleep_no_data);
                sleepAwakeTxt = WatchHelper.formatDurationSecondsAsHoursColonMinutes(0);
                xLabelStart.setText("");
                xLabelEnd.setText("");
                manualEntry.setVisibility(View.GONE);
                ((TextView) root.findViewById(R.id.sleep_manually_start_value)).setText(mContext.getString(R.string.sleep_no_data));
                ((TextView) root.findViewById(R.id.sleep_manually_end_value)).setText(mContext.getString(R.string.sleep_no_data));
                buttonCreateRecord.setVisibility(View.VISIBLE);
                sleepTotalTxt = sleepAwakeTxt;
                sleepLightTxt = sleepTotalTxt;
                sleepDeepTxt = sleepLightTxt;
            } else {
                buttonCreateRecord.setVisibility(View.INVISIBLE);
                SleepRecording[] recordings;
                // Any exception while reading the recordings is printed and treated as an empty
                // array, so the day falls back to the no-data texts below.
                try {
                    recordings = recording.recordingSummary().recordings();
                    if (recordings.length == 1)
                        recordings[0].isManuallyCreated();
                } catch (Exception e) {
                    recordings = new SleepRecording[0];
                    e.printStackTrace();
                }

                if (recordings.length == 0) {
                    mContext.getString(R.string.sleep_no_data);
                    sleepWakeUpTxt = mContext.getString(R.string.sleep_no_data);
                    sleepAwakeTxt = WatchHelper.formatDurationSecondsAsHoursColonMinutes(0);
                    sleepTotalTxt = sleepAwakeTxt;
                    sleepLightTxt = sleepTotalTxt;
                    sleepDeepTxt = sleepLightTxt;
                } else {


                    manualEntry.setVisibility(View.GONE);

                    // Per-day scratch state: bar entries with a running x index in minutes, the
                    // trailing awake tail in seconds (autoWakeSecs), the sum and count of non-zero
                    // sleep latencies, and the index and timestamp of the last sleep-to-awake
                    // transition (awakeIndex, lastWakeCount).
                    final ArrayList<BarEntry> sleepSlotEntry = new ArrayList<>();
                    // The host offset in seconds is the unit the recordings' band offsets are
                    // compared in; they are multiplied by 1000 wherever a millisecond offset is
                    // needed.
                    long hostOffsetSecs = WatchHelper.hostGmtOffsetMillis() / 1000;
                    long lastEndDateGMT = 0;
                    int xAxisIdx = 0;
                    int autoWakeSecs = 0;
                    int sleepLatency = 0;
                    int latencyTimeLen = 0;
                    int awakeIndex = 0;
                    long lastWakeCount = 0;
                    boolean isLocalTimeZone = false;
                    int wakeUpCount = 0;


                    for (int r = 0; r < recordings.length; r++) {
                        SleepRecording rc = recordings[r];

                        SleepSlotSummary sss = rc.sleepSlotSummary();
                        SleepSlot[] slots = sss.sleepSlotArray();
                        // Alarm fire times in GMT seconds, walked in order with sortedIndex, so
                        // each one marks the first slot at or after it.
                        int[] smartWakeTimes = rc.smartAlarmFireDateArrayGMT();   // timestamps
                        // Only recordings with a non-zero time to sleep count toward the average.
                        // Latencies 600, 0 and 1,200 give a sum of 1,800 over 2 recordings,
                        // averaged to 900 after the loop.
                        if (sss.timeToSleepSecs() != 0) {
                            sleepLatency += sss.timeToSleepSecs();
                            latencyTimeLen += 1;
                        }
                        // Fill the gap between consecutive recordings with empty bars.
                        if(r!=0) {
                            // The gap width is the day's total awake minutes. The filler entries
                            // carry no SleepSlot, so touching them prints nothing, and slotList
                            // gets a matching null so both lists stay in step.
                            xAxisIdx += awakeTotalMinutes;
                            for (int gap = 0; gap < awakeTotalMinutes; gap++) {
                                sleepSlotEntry.add(new BarEntry(xAxisIdx, 0f, null));
                                slotList.add(null);

                                xAxisIdx++;
                            }

                        }

                        // lastSleepType becomes 1 after DEEP or LIGHT, and an AWAKE slot that
                        // follows counts as one wake-up. For example, L, L, A, D, A gives 2.
                        int lastSleepType = 0;
                        int sortedIndex = 0;
                        for (int i = 0; i < slots.length; i++) {
                            // x is advanced before the bar is added, so slot i of the first
                            // recording lands at x = i+1.
                            xAxisIdx++;
                            slotList.add(null);

                            switch (slots[i].sleepType()) {
                                case DEEP:
                                case LIGHT:
                                    lastSleepType = 1;
                                    break;
                                case AWAKE:
                                    if (lastSleepType == 1)
                                        wakeUpCount++;
                                    lastSleepType = 0;
                                    break;
                                default:         // Just in case we add another enum...
                                    throw new AssertionError();
                            }

                            // Seven points are sampled at a stride of (remaining slots)/8 after
                            // slot i. For 80 slots and i=40 the stride is 39/8 = 4, so slots
                            // 44..68 are checked. With fewer than nine slots left the stride is 0
                            // and every sample is slot i itself, which is awake, so the tail is
                            // accepted.
                            if (r == recordings.length - 1) {
                                // If the recording ends AWAKE, sample the tail from slots[i] to decide
                                // whether it is awake time that should be ignored.
                                if (slots[i].sleepType().equals(DataFormat.SleepStage.AWAKE) && slots[slots.length - 1].sleepType().equals(DataFormat.SleepStage.AWAKE)) {

                                    int subSampLeng = (slots.length - 1 - i) / 8;
                                    boolean isPartOfAwakeTail = true;
                                    int i2 = 1;
                                    for (; i2 < 8; i2++) {
                                        if (!slots[subSampLeng * i2 + i].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                                            isPartOfAwakeTail = false;
                                            break;
                                        }
                                    }

                                    if (isPartOfAwakeTail) {
                                        // The tail is measured from slot i to the last slot, and
                                        // the break leaves the slot loop before slot i's bar is
                                        // added, so no tail bars are drawn.
                                        autoWakeSecs = (slots[slots.length - 1].timeGMTSecs() - slots[i].timeGMTSecs());
                                        break;
                                    }
                                }
                            }

                            // Tracks the most recent sleep-to-awake transition within this
                            // recording's slot array; it is used to trim the final awake run.
                            if (i > 0) {

                                if ((slots[i-1].sleepType().equals(DataFormat.SleepStage.DEEP) || slots[i-1].sleepType().equals(DataFormat.SleepStage.LIGHT)) &&
                                        slots[i].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                                    awakeIndex = i;
                                }

                            }

                            // The bar height is 4 minus the stage's numeric value and the slot is
                            // kept as entry data. The touch listener reads both: the height
                            // indexes the stage-name array and the slot marks the bar as real.
                            sleepSlotEntry.add(new BarEntry(xAxisIdx, 4 - slots[i].sleepType().value(), slots[i]));

                            // The alarm marker goes on the first slot whose time reaches the next
                            // fire time, then moves on to the following fire time.
                            if (sortedIndex < smartWakeTimes.length && smartWakeTimes[sortedIndex] <= slots[i].timeGMTSecs()) {
                                MarkerEntry[] markerHighlights = {new MarkerEntry(xAxisIdx, MarkerType.ALARM)};
                                barGraphSleep.highlightValues(markerHighlights);
                                sortedIndex++;
                            }
                        }

                        try {
                            Calendar tempCal = Calendar.getInstance();
                            tempCal.setTimeInMillis(slots[awakeIndex].timeGMTSecs()*1000l);

                            // Drop the trailing awake slots of the last recording.
                            if (slots.length == sleepSlotEntry.size() && slots[slots.length - 1].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                                if(r == recordings.length - 1) {
                                    int lastRemove = sleepSlotEntry.size();
                                    for (; awakeIndex < lastRemove; ) {
                                        sleepSlotEntry.remove(awakeIndex);
                                        slotList.remove(awakeIndex);

                                        lastRemove = sleepSlotEntry.size();
                                    }

                                    lastWakeCount = slots[awakeIndex].timeGMTSecs();
                                }
                                else{
                                    awakeIndex = 0;
                                }

                            }else{
                                // A zero awakeIndex later means no end-time correction from a
                                // transition.
                                awakeIndex = 0;
                            }
                        }
                        catch ( Exception e){
                            e.printStackTrace();
                        }

                        // Becomes true once any recording starts and ends at the host's offset,
                        // and stays true for the rest of the loop. That choice drops the offset
                        // suffix from the time labels.
                        if (rc.bandTimeZone() == hostOffsetSecs && rc.bandTimeZoneEnd() == hostOffsetSecs) {
                            isLocalTimeZone = true;
                        }


                        // The last transition of a recording that ends awake is the final rise, so
                        // it is taken off the running count. For example, L, A, L, A counts 2
                        // transitions and is reduced to 1.
                        if (wakeUpCount > 0 && slots[slots.length - 1].sleepType() == DataFormat.SleepStage.AWAKE)
                            wakeUpCount --;

                        lastEndDateGMT = rc.endDateGMT();
                    }
                    // Pads with empty bars up to x index 60, so short recordings still fill a
                    // minimum width. Each padding bar pushes the computed end time 60 seconds
                    // later.
                    for(; xAxisIdx<60; xAxisIdx++) {
                        sleepSlotEntry.add(new BarEntry(xAxisIdx, 0f, null));
                        slotList.add(null);

                        lastEndDateGMT+=60;
                    }

                    recordingFirst = recordings[0];
                    recordingLast = recordings[recordings.length - 1];
                    DateTimeFormatter start,end;
                    // Today's view prints both times in the host zone. Past days print the start
                    // in the first recording's start offset and the end in the last recording's
                    // end offset.
                    if (isToday){
                        start = this.timeFormatter;
                        end = start;
                    }else{
                        start = this.timeFormatter
                                .withZone(DateTimeZone.forOffsetMillis(
                                        recordingFirst.bandTimeZone() * 1000));
                        end = this.timeFormatter
                                .withZone(DateTimeZone.forOffsetMillis(
                                        recordingLast.bandTimeZoneEnd() * 1000));
                    }

                    // The end time first drops the auto-detected awake tail. When a trimmed
                    // transition exists, the end becomes that transition's time instead and
                    // autoWakeSecs is recomputed; for example, an end of 30,000 and a transition
                    // at 29,400 give autoWakeSecs 600 and an end of 29,400.
                    long recordingEndDateCorrected = lastEndDateGMT - autoWakeSecs;
                    if (awakeIndex != 0){
                        autoWakeSecs = (int)(recordingEndDateCorrected - lastWakeCount);
                        recordingEndDateCorrected = lastWakeCount;
                    }

                    // When the zones match only clock times are shown; otherwise each time is
                    // followed by its UTC offset on a second line.
                    if (isLocalTimeZone) {
                        xLabelStart.setText(
                                start.print(recordingFirst.startDateGMT() * 1000L));
                        xLabelEnd.setText(
                                end.print(recordingEndDateCorrected * 1000L));
                    } else {
                        xLabelStart.setText(String.format("%s\n(%s)",
                                start.print(recordingFirst.startDateGMT() * 1000L),
                                WatchHelper.formatOffset(isToday?(int) hostOffsetSecs:recordingLast.bandTimeZone())));
                        xLabelEnd.setText(String.format("%s\n(%s)",

                                end.print(

                                        recordingEndDateCorrected * 1000L),
                                WatchHelper.formatOffset(isToday?(int) hostOffsetSecs:recordingLast.bandTimeZoneEnd())));
                    }

                    ((TextView) root.findViewById(R.id.sleep_manually_start_value)).setText(xLabelStart.getText());
                    ((TextView) root.findViewById(R.id.sleep_manually_end_value)).setText(xLabelEnd.getText());

                    // Each break between recordings counts as an extra wake-up, so 3 recordings
                    // add 2.
                    wakeUpCount = wakeUpCount + (recordings.length-1);



                    // Averages only over recordings that reported a latency, which also avoids
                    // dividing by zero when none did.
                    if (latencyTimeLen != 0)
                        sleepLatency = sleepLatency / latencyTimeLen;


                    // Entries are coloured by height through SleepBarDataSet.getColor rather than
                    // by position in barColors.
                    SleepBarDataSet set1 = new SleepBarDataSet(sleepSlotEntry, null);
                    set1.setColors(barColors);
                    set1.setBarShadowColor(Color.WHITE);
                    set1.setHighlightEnabled(true);
                    dataSets.add(set1);

                    float dpDensity = mContext.getResources().getDisplayMetrics().density;
                    // The stage split uses light plus deep only, so awake time is excluded from
                    // both the percentages and the bar weights.
                    int sleepSeconds = lightPlusDeep;


                    LinearLayout.LayoutParams deepParams;
                    if(sleepSeconds != 0){
                        // The weights of the deep and light bars add up to 2 when both are
                        // present. For example, 3,600 s deep and 10,800 s light give weights 0.5
                        // and 1.5; with no sleep the divisor falls back to 1.
                        deepParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,deepTotal*2f/sleepSeconds);
                    }else
                    {
                        deepParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,deepTotal*2f/1.0f);
                    }

                    deepParams.topMargin = (int) (2 * dpDensity);
                    deepParams.bottomMargin = (int) (2 * dpDensity);

                    deepParams.setMarginStart(((int) (10 * dpDensity)));
                    deepParams.setMarginEnd(((int) (2 * dpDensity)));

                    root.findViewById(R.id.layout_deep).setLayoutParams(deepParams);

                    TextView deepPersent = (TextView)root.findViewById(R.id.deep_persent);
                        // The percent is computed in integer arithmetic and then shown as a float,
                        // so 3,600 of 14,400 seconds prints "25.0%".
                        if(sleepSeconds != 0)  deepPersent.setText((float) (deepTotal*100/sleepSeconds)+"%");
                        else deepPersent.setText("0%");

                    LinearLayout.LayoutParams lightParams;
                    if(sleepSeconds != 0){
                        lightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,lightTotal*2f/sleepSeconds);
                    }else
                    {
                        lightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,lightTotal*2f/1.0f);                    }

                    lightParams.topMargin = (int) (2 * dpDensity);
                    lightParams.bottomMargin = (int) (2 * dpDensity);

                    lightParams.setMarginStart(((int) (10 * dpDensity)));
                    lightParams.setMarginEnd(((int) (2 * dpDensity)));

                    root.findViewById(R.id.layout_light).setLayoutParams(lightParams);

                    TextView lightPersent = (TextView) root.findViewById(R.id.light_persent);
                    if(sleepSeconds != 0)  lightPersent.setText((float) (lightTotal*100/sleepSeconds)+"%");
                    else lightPersent.setText("0%");

   // TextView Graph Values
                    sleepTotalTxt = WatchHelper.formatDurationSecondsAsHoursColonMinutes(sleepSeconds);
                    // These three values feed the light, deep and total text views written after
                    // the branches.
                    sleepLightTxt = WatchHelper.formatDurationSecondsAsHoursColonMinutes(lightTotal);
                    sleepDeepTxt = WatchHelper.formatDurationSecondsAsHoursColonMinutes(deepTotal);
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(sleepLatency);
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(awakeTotal-autoWakeSecs);
                    sleepAwakeTxt = WatchHelper.formatDurationSecondsAsHoursColonMinutes(awakeTotal);
                    // With no light or deep sleep the wake-up line shows no data; otherwise a
                    // plural resource formats the wake-up count.
                    if (sleepSeconds == 0) {
                        this.mContext.getString(R.string.sleep_no_data);
                        sleepWakeUpTxt = this.mContext.getString(R.string.sleep_no_data);
                    } else {
                        String s = this.mContext.getResources().getQuantityString(R.plurals.wake_up_times_count, wakeUpCount, wakeUpCount);
                        sleepWakeUpTxt = new SpannableString(s);
                    }
                }
            }
            // BarData is built even when dataSets is empty; a bar width of 1 makes adjacent minute
            // bars touch.
            BarData data1 = new BarData(dataSets);
            data1.setDrawValues(false);

            data1.setBarWidth(1f);
            barGraphSleep.setData(data1);

        } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_week) {
            // Week mode swaps the bar chart and day panel for the line chart and the average
            // panel.
            if (lineGraphSteps.getVisibility() == View.INVISIBLE) {
                lineGraphSteps.setVisibility(View.VISIBLE);
            }

            barGraphSleep.setVisibility(View.INVISIBLE);

            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);

            ArrayList<Entry> sleepAvgWeek = new ArrayList<>();

            // calStart and calEnd form a one-day window [start, end) that slides one day per
            // iteration across the week.
            Calendar calStart = Calendar.getInstance();
            calStart.set(Calendar.HOUR, 0);
            calStart.set(Calendar.MINUTE, 0);
            calStart.set(Calendar.SECOND, 0);

            Calendar calEnd = Calendar.getInstance();
            calEnd.set(Calendar.HOUR, 0);
            calEnd.set(Calendar.MINUTE, 0);
            calEnd.set(Calendar.SECOND, 0);

            DateTimeFormatter hourMinuteFormat = DateTimeFormat.forPattern("HH:mm");

            int weekTotalSleep = 0;
            int weekTotalAwake = 0;
            int weekTotalLight = 0;
            int weekTotalDeep = 0;
            int totalStartTime = 0;
            int totalEndTime = 0;
            int wakeUpCountWeek = 0;
            int weekCounter = 0;

            // Seven iterations from Monday to Sunday of the current week. The first sets Monday as
            // the week start so DAY_OF_WEEK lands on this week's Monday and Tuesday; later ones
            // add a day to both ends.
            for (int i = 0; i < 7; i++) {

                if (i == 0) {
                    calStart.setFirstDayOfWeek(Calendar.MONDAY);
                    calEnd.setFirstDayOfWeek(Calendar.MONDAY);
                    calStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    calEnd.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else {
                    calStart.add(Calendar.DAY_OF_WEEK, +1);
                    calEnd.add(Calendar.DAY_OF_WEEK, +1);
                }


                // The per-day summary supplies recordings for bed time, rise time and wake-ups;
                // the totals come from the roll-up below.
                SleepSummary recordingMonthWeek = sleepDatabase.sleepSummaryForYearMonthDay(
                        calStart.get(Calendar.YEAR),
                        calStart.get(Calendar.MONTH) + 1,
                        calStart.get(Calendar.DATE),
                        isToday ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL,
                        DataFormat.NapInclusion.YES);

                DataFormat.CalendarDate calStartDate = ChronometerUnitsAndDates.toABDate(calStart);
                DataFormat.CalendarDate calEndDate = ChronometerUnitsAndDates.toABDate(calEnd);
                DataFormat.SleepSummary sleepSum;
                sleepSum = new DataFormat.SleepSummary();

                try {
                    // The end date is exclusive, so each roll-up covers exactly the start day.
                    sleepDatabase.rollupSleepFromStartDateToEndDateExclusive(calStartDate, calEndDate, NAP_INCLUDE, sleepSum);

                    // Only days with sleep raise the divisor, so averages are per night with data.
                    // For example, 140,000 s over 5 such nights averages 28,000 s.
                    if (sleepSum.sleepTotal > 0) {

                        weekCounter = weekCounter + 1;

                        if (recordingMonthWeek.recordingSummary() != null) {
                            SleepRecording[] recordingsMonth = recordingMonthWeek.recordingSummary().recordings();
                            SleepRecording recordingFirstMonth = recordingsMonth[0];
                            SleepRecording recordingLastMonth = recordingsMonth[recordingsMonth.length - 1];

                            // Bed time prints the first recording's start in its start offset.
                            // Rise time prints that same first recording's end through the last
                            // recording's end-offset formatter.
                            DateTimeFormatter weekStart = hourMinuteFormat.withZone(DateTimeZone.forOffsetMillis(recordingFirstMonth.bandTimeZone() * 1000));
                            DateTimeFormatter weekEnd = hourMinuteFormat.withZone(DateTimeZone.forOffsetMillis(recordingLastMonth.bandTimeZoneEnd() * 1000));
                            long startTimeLong = recordingFirstMonth.startDateGMT() * 1000L;
                            String monthWeekStart = weekStart.print(startTimeLong);
                            String monthWeekEnd = weekEnd.print(recordingFirstMonth.endDateGMT() * 1000L);
                            Log.d("problem", "betTimeString: " + monthWeekStart);
                            Log.d("problem", "riseTimeString: " + monthWeekEnd);

                            // Each "HH:mm" string becomes minutes since midnight, with the first
                            // two characters as hours and the last two as minutes, so "23:15" adds
                            // 23*60+15 = 1,395.
                            totalStartTime = totalStartTime + (Integer.parseInt(monthWeekStart.substring(0, Math.min(monthWeekStart.length(), 2))) * 60) + Integer.parseInt(monthWeekStart.substring(Math.max(monthWeekStart.length() - 2, 0)));
                            totalEndTime = totalEndTime + (Integer.parseInt(monthWeekEnd.substring(0, Math.min(monthWeekEnd.length(), 2))) * 60) + Integer.parseInt(monthWeekEnd.substring(Math.max(monthWeekEnd.length() - 2, 0)));

                            // Wake-ups are counted as in day mode but summed over every recording
                            // of every day with data. A recording ending awake takes one off the
                            // running total.
                            for (int r = 0; r < recordingsMonth.length; r++) {
                                SleepSlot[] temp = recordingsMonth[r].sleepSlotSummary().sleepSlotArray();
                                int lastSleepTypeWeek = 0;
                                for (int a = 0; a < temp.length; a++) {
                                    switch (temp[a].sleepType()) {
                                        case DEEP:
                                        case LIGHT:
                                            lastSleepTypeWeek = 1;
                                            break;
                                        case AWAKE:
                                            if (lastSleepTypeWeek == 1)
                                                wakeUpCountWeek++;
                                            lastSleepTypeWeek = 0;
                                            break;
                                        default:
                                            throw new AssertionError();
                                    }
                                }
                                if (wakeUpCountWeek > 0) {
                                    if (temp[temp.length - 1].sleepType() == DataFormat.SleepStage.AWAKE) {
                                        wakeUpCountWeek--;
                                    }
                                }
                            }
                            Log.d("ScreenNewSleepCount", "wakeUpCount Week: " + wakeUpCountWeek);
                        }
                    }
                    // Totals are added for every day whose roll-up succeeded, including days with
                    // no sleep, which add zero.
                    weekTotalSleep = weekTotalSleep + sleepSum.sleepTotal;
                    weekTotalAwake = weekTotalAwake + sleepSum.awakeTotal;
                    weekTotalLight = weekTotalLight + sleepSum.lightTotal;
                    weekTotalDeep = weekTotalDeep + sleepSum.deepTotal;

                    // x is the weekday index 0..6 and y the seconds of sleep; the line touch
                    // listener maps x back to a weekday label.
                    sleepAvgWeek.add(new Entry(i, sleepSum.sleepTotal));
                } catch (Exception e) {
                    Log.d("FATAL EXCEPTION", "my exception: " + e.getMessage());
                    getLatchedActivity().getSupportFragmentManager().popBackStackImmediate();
                    break;
                }


            }

            // With no night of data the averages and average ring are left as they were and only
            // the wake-up text changes.
            if (weekCounter != 0) {
                // For example, an average of 25,200 s against a 28,800 s goal shows 87 percent.
                int avgSleepSecs = weekTotalSleep / weekCounter;
                ((TextView) root.findViewById(R.id.sleep_value_percentage_average)).setText(mContext.getString(R.string.sleep_value_percentage, avgSleepSecs * 100 / sleepGoal));

                ProgressRing progressRin = ((ProgressRing) root.findViewById(R.id.progress_ring_average));
                if(justSynced){
                    progressRin.animateProgress((float) avgSleepSecs / sleepGoal);
                    justSynced =false;
                }else progressRin.setProgress((float) avgSleepSecs / sleepGoal);

                // Average bed time in minutes is printed as zero-padded HH:MM, so 1,395 becomes
                // "23:15".
                int avgStarttime = totalStartTime / weekCounter;
                ((TextView) root.findViewById(R.id.sleep_manually_start_value)).setText(String.format("%02d", avgStarttime / 60) + ":" + String.format("%02d", avgStarttime % 60));
                int avgEndtime = totalEndTime / weekCounter;
                ((TextView) root.findViewById(R.id.sleep_manually_end_value)).setText(String.format("%02d", avgEndtime / 60) + ":" + String.format("%02d", avgEndtime % 60));

                // Totals are reduced to minutes before averaging. For example, 151,200 s over 6
                // nights is 2,520 minutes, an average of 420, printed "07:00".
                int sleep = weekTotalSleep / 60;
                int awake = weekTotalAwake / 60;
                int light = weekTotalLight / 60;
                int deep = weekTotalDeep / 60;

                int avgSleep = sleep / weekCounter;
                ((TextView) root.findViewById(R.id.sleep_value_hours_average)).setText(String.format("%02d", avgSleep / 60) + ":" + String.format("%02d", avgSleep % 60));
                int avgAwake = awake / weekCounter;
                ((TextView) root.findViewById(R.id.awake_value_average)).setText(String.format("%02d", avgAwake / 60) + ":" + String.format("%02d", avgAwake % 60));
                int avgLight = light / weekCounter;
                ((TextView) root.findViewById(R.id.light_value_average)).setText(String.format("%02d", avgLight / 60) + ":" + String.format("%02d", avgLight % 60));
                int avgDeep = deep / weekCounter;
                ((TextView) root.findViewById(R.id.deep_value_average)).setText(String.format("%02d", avgDeep / 60) + ":" + String.format("%02d", avgDeep % 60));

                // Integer division, so 8 wake-ups over 5 nights shows 1.
                int avgWakeUps = wakeUpCountWeek / weekCounter;
                String s = mContext.getResources().getQuantityString(R.plurals.wake_up_times_count, avgWakeUps, avgWakeUps);
                sleepWakeUpTxt = new SpannableString(s);
            } else {
                sleepWakeUpTxt = noDataTxt;
            }

                // Built even when no day has data; the smooth cubic line with an orange fill shows
                // seconds of sleep per weekday.
                LineDataSet StepsDataSet = new LineDataSet(sleepAvgWeek, null);
                StepsDataSet.setLineWidth((float) 1.2);
                StepsDataSet.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.chart_fade_orange));
                StepsDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                StepsDataSet.setDrawCircleHole(false);
                StepsDataSet.setDrawFilled(true);
                StepsDataSet.setDrawValues(false);
                StepsDataSet.setDrawCircles(false);
                StepsDataSet.setColor(mContext.getResources().getColor(R.color.orange));
                StepsDataSet.setDrawHorizontalHighlightIndicator(false);
                StepsDataSet.setHighlightLineWidth(2);

                ArrayList<ILineDataSet> lineDataSetWeek = new ArrayList<>();
                lineDataSetWeek.add(StepsDataSet);

                LineData dataLineWeek = new LineData(lineDataSetWeek);

                lineGraphSteps.setData(dataLineWeek);

                lineGraphSteps.invalidate();

                // These strings go into the day-mode text views, which are hidden in this mode,
                // and progress 0 sets the day percentage label to 0.
                sleepTotalTxt = "week";
                sleepLightTxt = "";
                sleepDeepTxt = "";
                sleepAwakeTxt = "";
                progress = 0;

            } else {
                if (lineGraphSteps.getVisibility() == View.INVISIBLE) {
                    lineGraphSteps.setVisibility(View.VISIBLE);
                }

                barGraphSleep.setVisibility(View.INVISIBLE);

                sleepValues.setVisibility(View.GONE);
                averageValues.setVisibility(View.VISIBLE);

                ArrayList<Entry> sleepAvgMonth = new ArrayList<>();

                Calendar calStartMonth = Calendar.getInstance();
                calStartMonth.set(Calendar.HOUR, 0);
                calStartMonth.set(Calendar.MINUTE, 0);
                calStartMonth.set(Calendar.SECOND, 0);

                Calendar calEndMonth = Calendar.getInstance();
                calEndMonth.set(Calendar.HOUR, 0);
                calEndMonth.set(Calendar.MINUTE, 0);
                calEndMonth.set(Calendar.SECOND, 0);

                DateTimeFormatter hourMinuteFormat = DateTimeFormat.forPattern("HH:mm");

                int wakeUpCountMonth = 0;
                int weekCounterMonth = 0;
                int monthTotalDeep = 0, monthTotalLight = 0, monthTotalSleep = 0, monthTotalAwake = 0, monthTotalStartTime = 0, monthTotalEndTime = 0;
                // Iterates over as many days as the current month has, starting at day 1, so a
                // 30-day month queries days 1 to 30.
                for (int i = 0; i < Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH); i++) {

                    if (i == 0) {
                        calStartMonth.set(Calendar.DAY_OF_MONTH, 1);
                        calEndMonth.set(Calendar.DAY_OF_MONTH, 2);
                    } else {
                        calStartMonth.add(Calendar.DATE, +1);
                        calEndMonth.add(Calendar.DATE, +1);
                    }


                    // Same per-day query and one-day roll-up as the week branch, but over the
                    // calendar month.
                    SleepSummary recordingMonthWeek = sleepDatabase.sleepSummaryForYearMonthDay(
                            calStartMonth.get(Calendar.YEAR),
                            calStartMonth.get(Calendar.MONTH) + 1,
                            calStartMonth.get(Calendar.DATE),
                            isToday ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL,
                            DataFormat.NapInclusion.YES);

                    DataFormat.CalendarDate calStartDate = ChronometerUnitsAndDates.toABDate(calStartMonth);
                    DataFormat.CalendarDate calEndDate = ChronometerUnitsAndDates.toABDate(calEndMonth);
                    DataFormat.SleepSummary sleepSum;
                    sleepSum = new DataFormat.SleepSummary();

                    try {
                        sleepDatabase.rollupSleepFromStartDateToEndDateExclusive(calStartDate, calEndDate, NAP_INCLUDE, sleepSum);

                        // Days with sleep count toward the divisor, exactly as in the week branch.
                        if (sleepSum.sleepTotal > 0) {
                            weekCounterMonth = weekCounterMonth + 1;

                            if (recordingMonthWeek.recordingSummary() != null) {
                                SleepRecording[] recordingsMonth = recordingMonthWeek.recordingSummary().recordings();
                                SleepRecording recordingFirstMonth = recordingsMonth[0];
                                SleepRecording recordingLastMonth = recordingsMonth[recordingsMonth.length - 1];

                                DateTimeFormatter startMonth = hourMinuteFormat.withZone(DateTimeZone.forOffsetMillis(recordingFirstMonth.bandTimeZone() * 1000));
                                DateTimeFormatter endMonth = hourMinuteFormat.withZone(DateTimeZone.forOffsetMillis(recordingLastMonth.bandTimeZoneEnd() * 1000));
                                long startTimeMonthLong = recordingFirstMonth.startDateGMT() * 1000L;
                                String monthWeekStart = startMonth.print(startTimeMonthLong);
                                String monthWeekEnd = endMonth.print(recordingFirstMonth.endDateGMT() * 1000L);

                                // Clock strings are converted to minutes since midnight by the
                                // same two-character parsing used for the week.
                                monthTotalStartTime = monthTotalStartTime + (Integer.parseInt(monthWeekStart.substring(0, Math.min(monthWeekStart.length(), 2))) * 60) + Integer.parseInt(monthWeekStart.substring(Math.max(monthWeekStart.length() - 2, 0)));
                                monthTotalEndTime = monthTotalEndTime + (Integer.parseInt(monthWeekEnd.substring(0, Math.min(monthWeekEnd.length(), 2))) * 60) + Integer.parseInt(monthWeekEnd.substring(Math.max(monthWeekEnd.length() - 2, 0)));

                                long timeZOneBand = WatchHelper.hostGmtOffsetMillis() / 1000;
                                // Wake-up counting follows the week rules, summed over every
                                // recording of each day in the month.
                                for (int r = 0; r < recordingsMonth.length; r++) {
                                    SleepSlot[] temp = recordingsMonth[r].sleepSlotSummary().sleepSlotArray();
                                    int lastSleepTypeMonth = 0;
                                    for (int a = 0; a < temp.length; a++) {
                                        switch (temp[a].sleepType()) {
                                            case DEEP:
                                            case LIGHT:
                                                lastSleepTypeMonth = 1;
                                                break;
                                            case AWAKE:
                                                if (lastSleepTypeMonth == 1)
                                                    wakeUpCountMonth++;
                                                lastSleepTypeMonth = 0;
                                                break;
                                            default:
                                                throw new AssertionError();
                                        }
                                    }
                                    if (recordingsMonth[r].bandTimeZone() == timeZOneBand && recordingsMonth[r].bandTimeZoneEnd() == timeZOneBand) {
                                    }
                                    if (wakeUpCountMonth > 0) {
                                        if (temp[temp.length - 1].sleepType() == DataFormat.SleepStage.AWAKE) {
                                            wakeUpCountMonth--;
                                        }
                                    }
                                    recordingsMonth[r].endDateGMT();
                                }
                                Log.d("ScreenNewSleepCount", "wakeUpCount Month: " + wakeUpCountMonth + " date: " + calStartMonth.getTime().toString());
                            }
                        }
                        // All successful days contribute to the totals, including days without
                        // sleep.
                        monthTotalSleep = monthTotalSleep + sleepSum.sleepTotal;
                        monthTotalAwake = monthTotalAwake + sleepSum.awakeTotal;
                        monthTotalLight = monthTotalLight + sleepSum.lightTotal;
                        monthTotalDeep = monthTotalDeep + sleepSum.deepTotal;

                        // x is day-of-month minus one; the line touch listener adds the one back
                        // to build its date label.
                        sleepAvgMonth.add(new Entry(i, sleepSum.sleepTotal));
                    } catch (Exception e) {
                        Log.d("FATAL EXCEPTION", "my exception: " + e.getMessage());
                        getLatchedActivity().getSupportFragmentManager().popBackStackImmediate();
                        break;
                    }


                }
                // Month averages use the same formulas and the same HH:MM formatting as the week
                // branch, divided by nights with data.
                if (weekCounterMonth != 0) {
                    int avgSleepSecs = monthTotalSleep / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.sleep_value_percentage_average)).setText(mContext.getString(R.string.sleep_value_percentage, avgSleepSecs * 100 / sleepGoal));

                    ProgressRing progressRin = ((ProgressRing) root.findViewById(R.id.progress_ring_average));

                    if(justSynced){
                        progressRin.animateProgress((float) avgSleepSecs / sleepGoal);
                        justSynced =false;
                    }else progressRin.setProgress((float) avgSleepSecs / sleepGoal);

                    int avgStarttime = monthTotalStartTime / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.sleep_manually_start_value)).setText(String.format("%02d", avgStarttime / 60) + ":" + String.format("%02d", avgStarttime % 60));
                    int avgEndtime = monthTotalEndTime / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.sleep_manually_end_value)).setText(String.format("%02d", avgEndtime / 60) + ":" + String.format("%02d", avgEndtime % 60));

                    int sleep = monthTotalSleep / 60;
                    int awake = monthTotalAwake / 60;
                    int light = monthTotalLight / 60;
                    int deep = monthTotalDeep / 60;

                    int avgSleep = sleep / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.sleep_value_hours_average)).setText(String.format("%02d", avgSleep / 60) + ":" + String.format("%02d", avgSleep % 60));
                    int avgAwake = awake / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.awake_value_average)).setText(String.format("%02d", avgAwake / 60) + ":" + String.format("%02d", avgAwake % 60));
                    int avgLight = light / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.light_value_average)).setText(String.format("%02d", avgLight / 60) + ":" + String.format("%02d", avgLight % 60));
                    int avgDeep = deep / weekCounterMonth;
                    ((TextView) root.findViewById(R.id.deep_value_average)).setText(String.format("%02d", avgDeep / 60) + ":" + String.format("%02d", avgDeep % 60));

                    int avgWakeUps = wakeUpCountMonth / weekCounterMonth;
                    String s = mContext.getResources().getQuantityString(R.plurals.wake_up_times_count, avgWakeUps, avgWakeUps);
                    sleepWakeUpTxt = new SpannableString(s);

                } else {
                    sleepWakeUpTxt = noDataTxt;
                }
                // Same line styling as the week chart, with one point per day of the month.
                LineDataSet StepsDataSetMonth = new LineDataSet(sleepAvgMonth, null);
                StepsDataSetMonth.setLineWidth((float) 1.2);
                StepsDataSetMonth.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.chart_fade_orange));
                StepsDataSetMonth.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                StepsDataSetMonth.setDrawCircleHole(false);
                StepsDataSetMonth.setDrawFilled(true);
                StepsDataSetMonth.setDrawValues(false);
                StepsDataSetMonth.setDrawCircles(false);
                StepsDataSetMonth.setColor(mContext.getResources().getColor(R.color.orange));
                StepsDataSetMonth.setDrawHorizontalHighlightIndicator(false);
                StepsDataSetMonth.setHighlightLineWidth(2);

                ArrayList<ILineDataSet> lineDataSetMonth = new ArrayList<>();
                lineDataSetMonth.add(StepsDataSetMonth);

                LineData dataLineMonth = new LineData(lineDataSetMonth);

                lineGraphSteps.setData(dataLineMonth);

                lineGraphSteps.invalidate();

                // As in week mode, progress 0 resets the day percentage label.
                sleepTotalTxt = "month";
                sleepLightTxt = "";
                sleepDeepTxt = "";
                sleepAwakeTxt = "";
                progress = 0;
            }

            ((TextView) root.findViewById(R.id.sleep_value_hours)).setText(sleepTotalTxt);

            ((TextView) root.findViewById(R.id.light_value_hours)).setText(sleepLightTxt);
            ((TextView) root.findViewById(R.id.deep_value_hours)).setText(sleepDeepTxt);
            ((TextView) root.findViewById(R.id.awake_value_hours)).setText(sleepAwakeTxt);
            ((TextView) root.findViewById(R.id.sleep_value_wake_up)).setText(sleepWakeUpTxt);


        // clear() zeroes every field first, so cal holds midnight of the shown day; the Joda month
        // is reduced by one for Calendar's zero-based months, for example March (3) becomes 2.
        cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);

        ((TextView) root.findViewById(R.id.sleep_value_percentage)).setText(mContext.getString(R.string.sleep_value_percentage, progress));


        // Runs after every refresh, whichever period is showing.
        maybeStartTipAnimation();
    }

    /**
     * Checks the same three conditions for each ring container: no animation is attached, today's
     * sleep tip has not been viewed, and sharing is off.
     */
    private void maybeStartTipAnimation() {
        if (layoutProgressRings.getAnimation() == null
                && !isTodaysTipViewed(TipScreen.TipType.sleep_tip)
                && !isShareEnabled()) {
            Animation a = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.split_screen_tip_breath);
        }
        if (layoutProgressRingsAverage.getAnimation() == null
                && !isTodaysTipViewed(TipScreen.TipType.sleep_tip)
                && !isShareEnabled()) {
            Animation a = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.split_screen_tip_breath);
        }
    }


    /**
     * Only the end of a sync, successful or failed, triggers a refresh. justSynced is set first,
     * so the refresh animates the rings.
     */
    @Override
    public void bandEvent(BandEvent bandEvent) {

        Activity activity = getLatchedActivity();

        switch (bandEvent.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:

                justSynced = true;

                // If the fragment has no activity the refresh is skipped, but justSynced stays
                // true, so the next updateAll still animates.
                if (activity != null) {
                    // runOnUiThread runs the refresh immediately on the UI thread or posts it
                    // there otherwise, so updateAll only touches views from that thread.
                    activity.runOnUiThread(updateAllRunnable);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Routes clicks to the recording editor, the chooser dialog or the activity detail screen; ids
     * without a case, such as the average ring container, do nothing.
     */
    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.select_recording: {

                // With no recordings there is nothing to choose from, so the editor opens for a
                // new record on the shown day.
                if (dayRecordingCount == 0) {
                    RecordingDetailFragment f = new RecordingDetailFragment();
                    Bundle b = new Bundle();
                    // dateMS is local midnight of the shown day in milliseconds, from
                    // LocalDate.toDate.
                    b.putLong("dateMS", date.toDate().getTime());
                    showScreen(f, b);
                } else {
                    showChooseRecordingDialog();
                }
            }
            break;
            case R.id.button_create_record:
            case R.id.button_close:
            case R.id.button_add_recording: {
                RecordingDetailFragment f = new RecordingDetailFragment();
                Bundle b = new Bundle();
                b.putLong("dateMS", date.toDate().getTime());
                showScreen(f, b);
            }
            break;
            case R.id.progress_container:
                // Opens the combined activity screen with the type set to "sleep".
                Bundle b = new Bundle();
                b.putString("type", "sleep");
                showScreen(new ActivitySleepFragment(), b);
                break;
        }
    }

    /**
     * Lists one edit entry per recording of the loaded day, formatted like the chart labels,
     * followed by an add entry. onItemClick treats the position equal to the recording count as
     * that add entry.
     */
    private void showChooseRecordingDialog() {
        FragmentActivity activity = getLatchedActivity();
        AlertDialog.Builder builder = newDialogBuilder();

        builder.setTitle(R.string.sleep_manual_select_recording);

        View dialogLayout = View.inflate(activity, R.layout.dialog_chooser, null);
        builder.setView(dialogLayout);

        ListView list = (ListView) dialogLayout.findViewById(R.id.list_view);
        list.setOnItemClickListener(this);
        // Reads the summary stored by the last day-mode updateAll, so the list matches the
        // recordings counted in dayRecordingCount.
        SleepRecording[] sleepRecordings = this.recording.recordingSummary().recordings();

        // Capacity is one more than the recording count to make room for the trailing add entry.
        ArrayList<String> recordingDesc = new ArrayList<>(sleepRecordings.length + 1);
        for (int i = 0; i < sleepRecordings.length; i++) {
            SleepRecording rc = sleepRecordings[i];
            DateTimeFormatter rcStart,rcEnd;
            // Today's entries use the host zone; past days use each recording's own start and end
            // offsets.
            if (isToday){
                rcStart = this.timeFormatter;
                rcEnd = rcStart;
            }else{
                rcStart = this.timeFormatter
                        .withZone(DateTimeZone.forOffsetMillis(
                                rc.bandTimeZone() * 1000));
                rcEnd = this.timeFormatter
                        .withZone(DateTimeZone.forOffsetMillis(
                                rc.bandTimeZoneEnd() * 1000));
            }
            String start_t = rcStart.print( rc.startDateGMT() * 1000L);
            String end_t = rcEnd
                    .print( rc.endDateGMT() * 1000L);
            String t = mContext.getString(R.string.sleep_manual_action_edit, start_t,end_t);
            recordingDesc.add(t);
        }
        recordingDesc.add(mContext.getString(R.string.sleep_manual_action_add));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_list_item_multiple_choice, R.id.text1, recordingDesc);
        list.setAdapter(adapter);

        builder.setNegativeButton(R.string.action_cancel, null);

        builder.setCancelable(true);
        // The shown dialog is stored so it can be dismissed after a choice is made.
        this.chooseRecordingDialog = builder.show();
    }


    /**
     * The last position creates a new record on the shown day; any other position edits the
     * recording at that index by its database id. The position lines up only while recording still
     * holds the summary the dialog was built from.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecordingDetailFragment f = new RecordingDetailFragment();
        Bundle b = new Bundle();
        if (position == this.recording.recordingSummary().recordings().length) {
            b.putLong("dateMS", date.toDate().getTime());
        } else {
            SleepRecording rc = this.recording.recordingSummary().recordings()[position];

            b.putLong("dbid", rc.dbid());
        }
        showScreen(f, b);
        this.chooseRecordingDialog.dismiss();

    }

    /**
     * Same UI-thread refresh as bandEvent, but justSynced is not set, so nothing animates.
     */
    @Override
    protected void onNewData() {
        Activity activity = getLatchedActivity();

        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }






    /**
     * Rebuilds the history list for the new period before refreshing, then hides the day-only
     * controls and shows the axis labels that match the period.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        initRecyclerView();

        updateAll();
        sleepLabel.setText("");
        // The create button and manual text belong to day mode only.
        if (pickerPeriodSleep.getCheckedRadioButtonId() != R.id.overview_sleep_time_period_day) {
            buttonCreateRecord.setVisibility(View.INVISIBLE);
            if(manualEntry.getVisibility() == View.VISIBLE) manualEntry.setVisibility(View.INVISIBLE);

        } else {
            manualEntry.getVisibility();
        }
        if (checkedId == R.id.overview_sleep_time_period_day) {
            root.findViewById(R.id.out_graph_selected_average_month).setVisibility(View.VISIBLE);
            root.findViewById(R.id.label_letters_average).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.label_numbers_average).setVisibility(View.INVISIBLE);

        } else if (checkedId == R.id.overview_sleep_time_period_week) {
            root.findViewById(R.id.out_graph_selected_average_month).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.label_letters_average).setVisibility(View.VISIBLE);
            root.findViewById(R.id.label_numbers_average).setVisibility(View.INVISIBLE);


        } else if (checkedId == R.id.overview_sleep_time_period_month) {
            root.findViewById(R.id.out_graph_selected_average_month).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.label_letters_average).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.label_numbers_average).setVisibility(View.VISIBLE);

            // Month labels show "1 <month>" and "<last day> <month>" for the current month, for
            // example "1" and "30" for a 30-day month.
            Calendar c = Calendar.getInstance();

            TextView beginMonth = root.findViewById(R.id.begin_month);
            beginMonth.setText(1+" "+getMonthForInt(c.get(Calendar.MONTH)));

            TextView endMonth = root.findViewById(R.id.end_month);
            endMonth.setText(c.getActualMaximum(Calendar.DAY_OF_MONTH) + " " +getMonthForInt(c.get(Calendar.MONTH)));
        }

    }

    /**
     * After updateAll's clamp the index exceeds count-1 only when the day has no recordings; with
     * 0 recordings the index is 0, so null is returned.
     */
    @Override
    protected Object getShareRecording() {

        if (this.dayRecordingIndex >= this.recording.numberSleepRecordings())
            return null;
        return this.recording;

    }

    @Override
    protected View getRoot() {
        return this.root;
    }

    /**
     * Clears and refreshes any previous list, restarts the cursor at today, loads the first page
     * for the checked period and installs a fresh adapter. It then wires load-more and the scroll
     * trigger that starts it.
     */
    private void initRecyclerView() {
        if (adapterData != null) {
            adapterData.clear();

            this.recyclerViewAdapter.notifyDataSetChanged();
            this.recyclerView.invalidate();
        }
        // Resetting the cursor makes every period's list start from the current date.
        calendarDay = new LocalDate();

        // Only runs when arguments were supplied; it resets date to today and records the oldest
        // activity date.
        if (getArguments() != null) {

            date = new LocalDate();
            Database.database().oldestActivityDate(oldestDate, DataFormat.TimeMode.HOST_LOCAL);
        }

        if (sleepDatabase == null) {
            sleepDatabase = Database.database();
        }
        handler = new Handler();
        linearLayoutManager = new LinearLayoutManager(getContext());
        adapterData = getFirstData();
        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        // Nested scrolling is off so the outer NestedScrollView does all the scrolling, which is
        // why load-more is driven by that view's scroll position.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        mScrollView = root.findViewById(R.id.summary_scroll_view);


        if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_day) {
            recyclerViewAdapter = new SleepHistoryAdapter(getContext(), adapterData, recyclerView, sleepDatabase, "day", communication, getLatchedActivity().getSupportFragmentManager());
        } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_week) {
            recyclerViewAdapter = new SleepHistoryAdapter(getContext(), adapterData, recyclerView, sleepDatabase, "week", communication, getLatchedActivity().getSupportFragmentManager());
        } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_month) {
            recyclerViewAdapter = new SleepHistoryAdapter(getContext(), adapterData, recyclerView, sleepDatabase, "month", communication, getLatchedActivity().getSupportFragmentManager());
        }
        recyclerView.setAdapter(recyclerViewAdapter);
        // Appends a null progress row at once, then after two seconds removes it and appends up to
        // ten more periods from calendarDay, notifying one insert at a time.
        recyclerViewAdapter.setOnLoadMoreListener(new SleepHistoryAdapter.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add null , so the adapter will check view_type and show progress bar at bottom
                adapterData.add(null);
                recyclerViewAdapter.notifyItemInserted(adapterData.size() - 1);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //   remove progress item
                        adapterData.remove(adapterData.size() - 1);
                        // After the removal the size equals the removed row's index; a list of 11
                        // with the placeholder shrinks to 10, and index 10 is reported as removed.
                        recyclerViewAdapter.notifyItemRemoved(adapterData.size());
                        int offset = -1;
                        int numItemsToAdd = 10;
                        int sizeBefore = adapterData.size();

                        for (int i = 0; i < numItemsToAdd; i++) {
                            if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_day) {
                                // Day mode keeps the same earliest-data limit as getFirstData;
                                // once it fails no later iteration adds anything.
                                if (earliestSleepData < ((calendarDay).toDate()).getTime()){
                                    adapterData.add(calendarDay);
                                    calendarDay = calendarDay.plusDays(offset);
                                }
                            } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_week) {
                                adapterData.add(calendarDay);
                                calendarDay = calendarDay.plusWeeks(offset);
                            } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_month) {
                                adapterData.add(calendarDay);
                                calendarDay = calendarDay.plusMonths(offset);
                            }
                            // Only real additions are notified, so a batch that adds nothing sends
                            // no insert events.
                            if (adapterData.size() > sizeBefore) {
                                recyclerViewAdapter.notifyItemInserted(adapterData.size() - 1);
                                sizeBefore = adapterData.size();
                            }

                        }

                        // Closes the batch after all inserts; the scroll listener sets loading to
                        // true when it starts one.
                        recyclerViewAdapter.setLoaded();

                    }
                }, 2000);


            }
        });


        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // diff is 0 exactly when the bottom of the scroll content meets the bottom of the
                // viewport. For example, a child bottom of 2,400, a height of 1,600 and scrollY of
                // 800 give 0.
                View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);

                int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView
                        .getScrollY()));

                if (diff == 0) {
                    Log.d("LoadMore", "onLoadMore() , loading: " + recyclerViewAdapter.loading);
                    // Loads only when no load is in progress and the adapter's last visible item
                    // is within visibleThreshold of its total count; -1 means no visible item has
                    // been recorded yet.
                    if (!recyclerViewAdapter.loading
                            && recyclerViewAdapter.totalItemCount <= (recyclerViewAdapter.lastVisibleItem + recyclerViewAdapter.visibleThreshold)) {
                        // End has been reached
                        if ( recyclerViewAdapter.onLoadMoreListener != null && recyclerViewAdapter.lastVisibleItem != - 1)
                        {
                            recyclerViewAdapter.onLoadMoreListener.onLoadMore();
                        }
                        // loading is set even when no listener fired, so further scroll events do
                        // nothing until the adapter resets it.
                        recyclerViewAdapter.loading = true;
                    }

                }
            }
        });

    }

    /**
     * Passed to the history adapter. Types 0 and 2 open the sleep chart with the label text and
     * period time on the back stack; any other type opens the recording editor for that date.
     */
    OnActivityClickListener communication = new OnActivityClickListener() {
        @Override
        public void respond(int type,String date_string, Calendar calendar,int steps) {
            if(type==0||type==2){
                SleepChartFragment f = new SleepChartFragment();
                Bundle b = new Bundle();
                b.putString("time", date_string);
                b.putLong("calendar",calendar.getTime().getTime());
                f.setArguments(b);

                FragmentTransaction ft;
                // replace plus addToBackStack lets Back return from the chart to this summary.
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.frame_layout, f);
                ft.addToBackStack((String) null);
                ft.commit();
            }else {
                Bundle b = new Bundle();
                b.putLong("dateMS", calendar.getTime().getTime());
                showScreen(new RecordingDetailFragment(), b);
            }
            }
        };


    /**
     * Maps Calendar's zero-based month to the default locale's month name, so 0 gives the first
     * month; values outside 0..11 return "wrong".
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
     * Sleep summaries have no GPS track to share.
     */
    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        return null;
    }


    /**
     * While a finger is down, shows the touched point's date label and sleep duration; ACTION_UP
     * hides it.
     */
    class LineGraphTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    sleepLabel.setVisibility(View.VISIBLE);

                    Entry entry = lineGraphSteps.getEntryByTouchPoint(motionEvent.getX(), motionEvent.getY());
                    if (entry == null) {
                        break;
                    }
                    ILineDataSet set = lineGraphSteps.getLineData().getDataSets().get(0);

                    float tempSum = 0;
                    for (int i = 0; i <= entry.getX(); i++) {
                        tempSum = tempSum + set.getEntryForIndex(i).getY();
                    }

                    // y of the touched point is that day's sleep in seconds, formatted as
                    // hours:minutes.
                    float steps = set.getEntryForIndex((int) entry.getX()).getY();

                    String label = new String();
                    if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_week) {
                        String[] daysLabel = mContext.getResources().getStringArray(R.array.sleep_last_week_labels);
                        // Week labels are indexed by the point's x, 0..6 from Monday.
                        label = daysLabel[(int) entry.getX()];

                        try {
                            sleepLabel.setText(label + ", " + WatchHelper.formatDurationSecondsAsHoursColonMinutes((int)steps) + " " + mContext.getResources().getString(R.string.sleep_text_value_sleep));

                        }
                        catch (IllegalStateException e) {
                            sleepLabel.setText(label);
                            e.printStackTrace();
                        }
                    } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.overview_sleep_time_period_month) {
                        Calendar calHourDay = Calendar.getInstance();
                        calHourDay.set(Calendar.DATE, (int) entry.getX() + 1);
                        String[] daysStringDate = mContext.getResources().getStringArray(R.array.sleep_last_week_labels);
                        String[] daysMonthString = mContext.getResources().getStringArray(R.array.calendar_month_names);
                        // (DAY_OF_WEEK+5)%7 turns Calendar's Sunday=1..Saturday=7 into
                        // Monday=0..Sunday=6: Monday (2) gives 0 and Sunday (1) gives 6. The month
                        // name comes from the zero-based Calendar month.
                        label = daysStringDate[(calHourDay.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + ((int) entry.getX() + 1) + " " + daysMonthString[calHourDay.get(Calendar.MONTH)];


                        try {
                            sleepLabel.setText(label + ", " + WatchHelper.formatDurationSecondsAsHoursColonMinutes((int)steps) + " " + mContext.getResources().getString(R.string.sleep_text_value_sleep));

                        }
                        catch (IllegalStateException e) {
                            sleepLabel.setText(label);
                            e.printStackTrace();
                        }

                    }


                    break;
                case MotionEvent.ACTION_UP:

                    sleepLabel.setVisibility(View.INVISIBLE);
                    break;
            }

            // Returning true consumes every event, so the chart itself never drags or highlights
            // from these touches.
            return true;
        }
    }

    /**
     * Reads the bar under the finger's x, ignoring y, and shows its stage and clock time; filler
     * and padding bars carry no slot and clear the label.
     */
    class BarGraphTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    Highlight h = barGraphSleep.getHighlightByTouchPoint(motionEvent.getX(), 0f);
                    if (h != null) {
                        sleepLabel.setVisibility(View.VISIBLE);
                        Entry e = barGraphSleep.getEntryByTouchPoint(h.getX(), 0f);
                        SleepSlot slot = e != null ? (SleepSlot) e.getData() : null;

                        if (slot != null) {
                            Calendar cal = Calendar.getInstance();
                            if(isToday)
                                cal.setTimeInMillis((recordingFirst.startDateGMT() + (int) h.getX() * 60) * 1000L);
                            else cal.setTimeInMillis((recordingFirst.startDateGMT() + (int) h.getX() * 60) * 1000L);
                            String date = fmt.format(cal.getTime());
                            String[] sleepTypes = mContext.getResources().getStringArray(R.array.sleep_shortest_sleep_type);
                            // The highlight's y is the bar height, 4 minus the stage value, so a
                            // bar of height 2 selects entry 2 of the stage-name array.
                            String sleepType = sleepTypes[(int) h.getY()];
                            sleepLabel.setText(mContext.getResources().getString(R.string.sleep_text_value_shortest_sleep, sleepType, date));
                        } else {
                            sleepLabel.setText("");
                        }

                    }
                    break;
                case MotionEvent.ACTION_UP:

                    sleepLabel.setVisibility(View.INVISIBLE);
                    break;
            }

            return true;
        }
    }

    /**
     * Highlight at a bar's x with y 0 on the first data set, plus the marker type the marker view
     * uses to choose its style.
     */
    static class MarkerEntry extends Highlight {
        final MarkerType type;
        public MarkerEntry(int x, MarkerType type) {
            super(x, 0,0);
            this.type = type;
        }
    }

    /**
     * updateAll creates ALARM markers; the marker view also has styles for RECORDING_START and
     * RECORDING_END lines.
     */
    enum MarkerType {
        ALARM,
        RECORDING_START,
        RECORDING_END,
    }

    /**
     * Colours each bar by its height instead of its position, so each stage keeps its colour
     * wherever it appears.
     */
    public class SleepBarDataSet extends BarDataSet {
        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            // Heights up to 1 use colour 0, up to 2 colour 1, up to 3 colour 2, and anything above
            // 3 falls back to colour 0; zero-height filler bars also use colour 0.
            if(getEntryForIndex(index).getY() <= 1f)
                return mColors.get(0);
            else if (getEntryForIndex(index).getY() <= 2f)
                return mColors.get(1);
            else if (getEntryForIndex(index).getY() <= 3f)
                return mColors.get(2);
            else
                return mColors.get(0);
        }


    }
}
