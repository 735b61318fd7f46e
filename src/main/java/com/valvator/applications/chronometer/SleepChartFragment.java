/*
 * Shows a sleep screen for one day, one week or one month, chosen by the "time" argument, for the
 * date given in the "calendar" argument. onCreateView inflates the layout, reads theme colours,
 * shows the x-axis labels for the mode and configures both charts. onResume registers for band
 * events and calls updateAll, which does all the drawing. In day mode updateAll turns the day's
 * recordings into a bar chart and summary texts; in week and month modes it totals each day into a
 * line chart and averages. The fields recording, recordingFirst, date and isToday are written by
 * updateAll or the arrow clicks and read by the touch listeners, the recording dialog and the
 * share hooks. Sync-end events and onNewData post updateAllRunnable so that the redraw runs on the
 * UI thread.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSlot;
import com.telnonex.band.SleepSlotSummary;
import com.telnonex.band.SleepSummary;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.SleepStage;
import com.telnonex.band.DataFormat;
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
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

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
 * One instance handles clicks on its own buttons, item clicks in the recording chooser dialog and
 * band events, and onResume and onPause register and remove it as a band listener.
 */
public class SleepChartFragment extends ShareableFragment implements View.OnClickListener, AdapterView.OnItemClickListener, BandEventListener {
    /**
     * Filled in place by onResume through oldestSleepDate; canMoveBackward compares the shown date
     * against it.
     */
    private CalendarDate oldestDate = new CalendarDate();
    private View root;
    /**
     * Picks HOST_LOCAL or BAND_LOCAL for database queries and decides whether time labels use the
     * device zone or each recording's band zone; it starts true and only checkIsToday changes it.
     */
    private boolean isToday = true;
    private BarChart barGraphSleep;
    private LineChart lineGraphSteps;
    private TextView dayLabel;
    private TextView dayLabelAverage;
    private TextView xLabelStart;
    private TextView xLabelEnd;
    private View buttonCreateRecord;
    private View manualEntry;
    private View layoutProgressRings;
    private AlertDialog chooseRecordingDialog;
    /**
     * Clamped by day-mode updateAll into 0..count-1, or to 0 when there are no recordings;
     * getShareRecording compares it with the recording count.
     */
    private int dayRecordingIndex = Integer.MAX_VALUE;
    private int dayRecordingCount = 0;
    /**
     * Set on sync end by bandEvent; the next updateAll animates the progress ring instead of
     * setting it and then clears the flag.
     */
    private boolean justSynced;
    private final NapInclusion NAP_INCLUDE = NapInclusion.YES;
    /**
     * Day summary from the last day-mode updateAll; the chooser dialog, onItemClick and
     * getShareRecording read it, so day mode must have run before they do.
     */
    private SleepSummary recording;
    /**
     * First and last recordings of the shown day; BarTouchListener measures bar times from
     * recordingFirst's start.
     */
    private SleepRecording recordingFirst;
    private SleepRecording recordingLast;
    private DateTimeFormatter dayFormatter = DateTimeFormat.forStyle("S-");
    /**
     * Replaced in onResume by a locale-specific pattern for 12- or 24-hour time.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormat.forStyle("-S");
    private RelativeLayout sleepValues;
    private RelativeLayout averageValues;
    /**
     * "day" and "week" select those modes in updateAll; any other value falls through to the month
     * branch there.
     */
    private String time;
    private LocalDate date;
    private Database sleepDatabase;
    private TextView sleepLabel;
    /**
     * Time format used by BarTouchListener for the time under the finger.
     */
    private SimpleDateFormat fmt;
    /**
     * Colours for bar heights, read by SleepBarDataSet.getColor by index 0 to 2.
     */
    private int[] barColors;
    private int[] fadeColors;

    /**
     * Returns a fragment with no arguments; onCreateView reads "time" and "calendar" from
     * getArguments(), so the caller must set them before the view is created.
     */
    public static SleepChartFragment newInstance(String param1) {
        return new SleepChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.sleep, container, false);
        // Resolves two theme attributes to resource ids; getResourceId yields 0 when an attribute
        // is not set in the theme.
        TypedArray a = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.barsSleepSlots, R.attr.barsSleepBackground});
        int barsSlepResId = a.getResourceId(0, 0);
        int barsSlepBackgroundResId = a.getResourceId(1, 0);
        barColors = WatchHelper.parseColorsFromResource(barsSlepResId, getLatchedActivity());
        fadeColors = WatchHelper.parseColorsFromResource(barsSlepBackgroundResId, getLatchedActivity());
        // The TypedArray is recycled only after both ids have been read from it.
        a.recycle();
        barGraphSleep = (BarChart) root.findViewById(R.id.barGraphSleep);
        lineGraphSteps = (LineChart) root.findViewById(R.id.lineGraphSteps);
        lineGraphSteps.setOnTouchListener(new LineTouchListener());
        buttonCreateRecord = root.findViewById(R.id.button_create_record);
        // Stays hidden until updateAll finds the day has no recordings.
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);
        root.findViewById(R.id.button_forecast).setOnClickListener(this);
        root.findViewById(R.id.button_edit_record).setOnClickListener(this);
        manualEntry = root.findViewById(R.id.text_hint_manual_entry);
        root.findViewById(R.id.text_recordings2).setOnClickListener(this);
        layoutProgressRings = root.findViewById(R.id.layoutProgressRings);
        layoutProgressRings.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.dayLabel);
        dayLabelAverage = (TextView) root.findViewById(R.id.dayLabelAverage);
        sleepLabel = (TextView) root.findViewById(R.id.sleepLabel);
        xLabelStart = (TextView) root.findViewById(R.id.x_label_start);
        xLabelEnd = (TextView) root.findViewById(R.id.x_label_end);
        sleepValues = (RelativeLayout) root.findViewById(R.id.sleep_values);
        averageValues = (RelativeLayout) root.findViewById(R.id.average_view);
        // A missing "time" argument makes the equals calls below throw a NullPointerException.
        time = getArguments().getString("time");
        // The "calendar" argument is epoch milliseconds; only its local calendar day is kept.
        date = new LocalDate(new Date(getArguments().getLong("calendar")));
        // Exactly one of the three x-label layouts is visible per mode; manualEntry is hidden in
        // all three.
        if (time.equals("day")) {
            manualEntry.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label).setVisibility(View.VISIBLE);
            root.findViewById(R.id.graph_x_label2).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label3).setVisibility(View.INVISIBLE);
        } else if (time.equals("week")) {
            manualEntry.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label2).setVisibility(View.VISIBLE);
            root.findViewById(R.id.graph_x_label3).setVisibility(View.INVISIBLE);
        } else if (time.equals("month")) {
            manualEntry.setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label2).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.graph_x_label3).setVisibility(View.VISIBLE);
            // Month labels show day 1 and the month's real last day, for example 29 for February
            // in a leap year; Calendar.MONTH is zero-based, as getMonthForInt expects.
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date.toDate());

            ((TextView) root.findViewById(R.id.month_day_start)).setText("1" + " " + getMonthForInt(cal2.get(Calendar.MONTH)));
            ((TextView) root.findViewById(R.id.month_day_end)).setText(cal2.getActualMaximum(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(cal2.get(Calendar.MONTH)));
        }

        // Needs both chart fields assigned above.
        configureGraph();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getBestDateTimePattern turns the skeleton "Hm" or "hma" into the locale's field order,
        // so timeFormatter follows both the 12/24-hour setting and the locale.
        String template = WatchHelper.is24HourFormat(getLatchedActivity()) ? "Hm" : "hma";
        timeFormatter = DateTimeFormat.forPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), template));
        // Paired with removal in onPause, so band events only arrive while the fragment is
        // resumed.
        BandEventDispatcher.addBandEventListener(this);
        // Loads the oldest sleep date before updateAll runs.
        Database.database().oldestSleepDate(oldestDate, TimeMode.HOST_LOCAL, NapInclusion.YES);
        updateAll();
        // getView() is non-null here because onCreateView returned the root; the page title is set
        // only when the parent view is not a ViewPager.
        String name = getView().getParent().getClass().getName();
        Log.i("XXClassName", name);
        if (!name.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.page_title_sleep));
        }
        Log.i("onResume SLEEP", "IsCalled");
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Both charts have their axes, legend and description turned off, with the left axis minimum
     * at 0. The line chart keeps touch on but drag and scale off, so touches reach
     * LineTouchListener without panning the chart. The bar chart uses a fixed 0 to 3 range,
     * matching the bar heights built in updateAll, and its touches go to BarTouchListener. fmt is
     * set here for that listener. The marker view draws a dashed vertical line for event
     * highlights.
     */
    private void configureGraph() {
        YAxis leftAxis = lineGraphSteps.getAxisLeft();

        YAxis yAxisRight = lineGraphSteps.getAxisRight();
        yAxisRight.setEnabled(false);
        YAxis yAxisLeft = lineGraphSteps.getAxisLeft();
        yAxisLeft.setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);
        // лево
        leftAxis.setAxisMinimum(0);
        lineGraphSteps.getXAxis().setEnabled(false);

        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);

        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(0xFF808080);
        lineGraphSteps.getLegend().setEnabled(false);

        YAxis yAxisSleep = barGraphSleep.getAxisLeft();
        yAxisSleep.setAxisMinimum(0);
        yAxisSleep.setAxisMaximum(3);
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

        barGraphSleep.setOnTouchListener(new BarTouchListener());

        barGraphSleep.setBorderColor(0xFF808080);
        barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(), R.layout.custom_marker_view) {
            private MPPointF mOffset;
            LinearGradient gradient = null;
            Paint linePaint = null;
            boolean drawDashedLine = false;
            boolean drawIcon = false;
            float xOffset = 0;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                View markerIcon = findViewById(R.id.image_marker);

                if (highlight instanceof SleepEventHighlight) {
                    SleepEventHighlight sleepEventHighlight = (SleepEventHighlight) highlight;
                    switch (sleepEventHighlight.type) {
                        case ALARM:
                            markerIcon.setVisibility(View.VISIBLE);
                            drawDashedLine = true;
                            xOffset = 0;
                            drawIcon = true;
                            break;
                        case RECORDING_START:
                            markerIcon.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            // Start and end lines move 1 dp left or right so they sit just outside
                            // the bar at that x.
                            xOffset = -Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        case RECORDING_END:
                            markerIcon.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        default:
                            throw new AssertionError("Unhandled type: " + sleepEventHighlight.type);
                    }
                } else {
                    markerIcon.setVisibility(View.INVISIBLE);
                    drawDashedLine = false;
                    xOffset = 0;
                    drawIcon = false;
                }
            }

            @Override
            public MPPointF getOffset() {
                if (mOffset == null) {
                    // center the marker horizontally
                    mOffset = new MPPointF(-(getWidth() / 2), -999999);
                }
                return mOffset;
            }

            @Override
            public void draw(Canvas canvas, float posx, float posy) {

                super.draw(canvas, posx, posy);
                float x = posx + xOffset;
                if (drawDashedLine) {
                    // The paint is built on first draw and reused: a 4 px stroke, dashes 4 dp long
                    // with gaps of half that but never under 3 px.
                    if (linePaint == null) {
                        linePaint = new Paint();
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(4.0f);
                        float length = Utils.convertDpToPixel(4);
                        DashPathEffect pathEffect = new DashPathEffect(new float[]{length, Math.max(3f, length / 2)}, 0);
                        linePaint.setPathEffect(pathEffect);
                    }
                    // The gradient spans from the marker's height to the canvas height at its
                    // first draw and is kept, so later size changes keep the first geometry.
                    if (gradient == null) {
                        gradient = new LinearGradient(0, getHeight(), 0, canvas.getHeight(), getResources().getIntArray(R.array.graph_gradient_colors), null, Shader.TileMode.CLAMP);
                        linePaint.setShader(gradient);
                    }
                    float top = drawIcon ? getHeight() : 0;
                    float bottom = (float) barGraphSleep.getPixelForValues(0, 0, YAxis.AxisDependency.LEFT).y;
                    canvas.drawLine(x, top, x, bottom, linePaint);
                }
            }

        });
    }

    /**
     * Rebuilds all views for the current time mode and date. In day mode it maps recordings to
     * per-slot bars and computes the labels. In week and month modes it iterates calendar days and
     * fills averages and a line chart. Each branch assigns asleep, awake, deepLength, lightLength,
     * counts and seishers, which the shared code at the end writes to the text views. Called from
     * onResume, the arrow clicks and updateAllRunnable.
     */
    private void updateAll() {
        if (sleepDatabase == null) {
            sleepDatabase = Database.database();
        }
        // Goal in seconds; 0 is tolerated by the integer percentages but makes the float ring
        // values non-finite.
        int goalSleep = sleepDatabase.userConfig().goal().sleepSecs();

        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        CharSequence counts;
        String asleep, awake, deepLength, lightLength;
        int seishers;

        if (time.equals("day")) {
            lineGraphSteps.setVisibility(View.INVISIBLE);
            barGraphSleep.setVisibility(View.VISIBLE);
            sleepValues.setVisibility(View.VISIBLE);
            averageValues.setVisibility(View.GONE);
            Calendar tr = Calendar.getInstance();
            tr.clear();
            tr.set(year, month - 1, day);
            dayLabel.setText(getColloquialDate(tr.getTime(), 1,1));

            TimeMode mode = isToday ? TimeMode.HOST_LOCAL : TimeMode.BAND_LOCAL;
            // Stored in the field because the dialog, onItemClick and getShareRecording read this
            // same summary later.
            recording = sleepDatabase.sleepSummaryForYearMonthDay(year, month, day, mode, NAP_INCLUDE);
            int asleepSeconds = recording.totalSleepTimeSecs();
            int awakeSeconds = recording.totalAwakeTimeSecs();
            int notEnoughSeconds = recording.totalLightSleepTimeSecs();
            int enoughSeconds = recording.totalDeepSleepTimeSecs();
            // Counts only light plus deep sleep; it is the denominator for the deep and light
            // percentages and the source of the "asleep" text.
            int totalTimeSecs = notEnoughSeconds + enoughSeconds;
            int totalMinutes = (awakeSeconds + notEnoughSeconds + enoughSeconds) / 60;

            // The whole day's awake minutes also size the empty gap placed between recordings;
            // with 1800 awake seconds each gap is 30 zero bars.
            int minutesAwake = awakeSeconds / 60;
            // With a goal of 0 the float ratio here becomes Infinity or NaN, and the integer
            // percent below is 0.
            float percent = (float) asleepSeconds / goalSleep;

            // Integer percent, truncated: 25200 s asleep against a 28800 s goal gives 2520000 /
            // 28800 = 87.
            seishers = goalSleep != 0 ? asleepSeconds * 100 / goalSleep : 0;

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progressRingSleep);
            if (justSynced) {
                progressRing.animateProgress(percent);
                justSynced = false;
            } else {
                progressRing.setProgress(percent);
            }

            ArrayList<String> xVals = new ArrayList<>();

            List<IBarDataSet> sets = new ArrayList<>();
            // Clears the previous data and highlights before the new bars and alarm highlights are
            // added.
            barGraphSleep.clear();

            // Clamps the index, for example from its MAX_VALUE start down to count - 1, or to 0
            // when the day has no recordings.
            dayRecordingCount = recording.numberSleepRecordings();
            if (dayRecordingIndex >= dayRecordingCount)
                dayRecordingIndex = dayRecordingCount - 1;
            if (dayRecordingIndex < 0)
                dayRecordingIndex = 0;

            // With no recordings all durations show zero, the time labels are emptied and the
            // create button appears; the chart then gets an empty data set list.
            if (dayRecordingCount == 0) {
                counts = getString(R.string.sleep_no_recordings);
                CharSequence title = getString(R.string.sleep_no_recordings);
                asleep = WatchHelper.formatDurationSecondsAsHoursColonMinutes(0);
                awake = asleep;
                deepLength = asleep;
                lightLength = deepLength;
                xLabelStart.setText("");
                xLabelEnd.setText("");
                manualEntry.setVisibility(View.GONE);
                buttonCreateRecord.setVisibility(View.VISIBLE);
            } else {
                buttonCreateRecord.setVisibility(View.INVISIBLE);
                SleepRecording[] recordings;
                // Any exception while reading recordings is treated as an empty recording list.
                try {
                    recordings = recording.recordingSummary().recordings();

                    if (recordings.length == 1) {
                        recordings[0].isManuallyCreated();
                    }
                } catch (Exception e) {
                    recordings = new SleepRecording[0];
                    e.printStackTrace();
                }
                if (recordings.length == 0) {
                    counts = getString(R.string.sleep_no_recordings);
                    CharSequence title = getString(R.string.sleep_no_recordings);
                    asleep = WatchHelper.formatDurationSecondsAsHoursColonMinutes(0);
                    awake = asleep;
                    deepLength = asleep;
                    lightLength = deepLength;
                } else {
                    manualEntry.setVisibility(View.GONE);

                    // bandOffset is the host GMT offset in seconds, compared with each recording's
                    // band zone, which is also in seconds since it is multiplied by 1000 for Joda.
                    // lastEnd holds the last recording's end in GMT seconds. runningIndex is the
                    // bar x position. st and st2 carry the trimmed awake span and the trimmed end
                    // time to the label code after the loop.
                    List<BarEntry> mappedBars = new ArrayList<>();
                    // Becomes true once any recording starts and ends in the host offset and is
                    // never reset, so one matching recording is enough for plain labels.
                    boolean sameTimeZone = false;
                    long bandOffset = WatchHelper.hostGmtOffsetMillis() / 1000;
                    long lastEnd = 0;
                    int sum = 0;
                    int count = 0;
                    int runningIndex = 0;
                    // Counts sleep-to-awake transitions across all recordings, with wasAsleep
                    // making each transition count once: slots L L A A D A give 2.
                    int awakeAfter = 0;
                    // Index within the current recording's slots of the latest slot where awake
                    // follows deep or light sleep.
                    int lastSleepIndex = 0;
                    int st = 0;
                    long st2 = 0;
                    for (int r = 0; r < recordings.length; r++) {
                        // For each recording
                        SleepRecording recording = recordings[r];
                        SleepSlotSummary recordingSlots = recording.sleepSlotSummary();
                        SleepSlot[] slots = recordingSlots.sleepSlotArray();
                        int[] relevantAlarms = recording.smartAlarmFireDateArrayGMT();
                        // Add the time-to-sleep for this recording (only non-zero times)
                        if (recordingSlots.timeToSleepSecs() != 0) {
                            sum = sum + recordingSlots.timeToSleepSecs();
                            count = count + 1;
                        }

                        // Insert an empty gap before every recording but the first
                        if (r != 0) {
                            runningIndex = runningIndex + minutesAwake;

                            for (int i = 0; i < minutesAwake; i++) {
                                mappedBars.add(new BarEntry(runningIndex, 0, null));
                                xVals.add(null);
                                runningIndex++;
                            }
                        }

                        boolean wasAsleep = false;
                        int alarmIndex = 0;

                        for (int s = 0; s < slots.length; s++) {
                            // For each slot in this recording
                            SleepSlot slot = slots[s];
                            // One bar per slot; runningIndex advances before the entry so bars get
                            // consecutive x values.
                            runningIndex++;
                            xVals.add(null);

                            SleepStage sleepType = slot.sleepType();

                            switch (sleepType) {
                                case DEEP:
                                case LIGHT:
                                    wasAsleep = true;
                                    break;
                                case AWAKE:
                                    if (wasAsleep)
                                        awakeAfter++;
                                    wasAsleep = false;
                                    break;
                                default:
                                    // Any stage other than deep, light or awake stops the redraw
                                    // with an AssertionError.
                                    throw new AssertionError();
                            }

                            // The test looks only at the last recording. It samples 8 slots spaced
                            // (last - s) / 8 apart, starting at s, which must itself be awake.
                            // With 81 slots and s = 1 the spacing is 9 and it probes 10, 19 and on
                            // to 64. With fewer than 8 slots left the spacing is 0, so every probe
                            // is slot s. slw is the seconds from slot s to the last slot.
                            if (r == recordings.length - 1) {
                                // The trailing awake period is cut off when 8 evenly spaced slots up to the end are all awake
                                boolean solidEnding = false;
                                int slw = 0;
                                if (sleepType.equals(SleepStage.AWAKE) && slots[slots.length - 1].sleepType().equals(SleepStage.AWAKE)) {
                                    solidEnding = true;
                                    int roughEach = (slots.length - 1 - s) / 8;

                                    slw = slots[slots.length - 1].timeGMTSecs() - slots[s].timeGMTSecs();

                                    for (int idx = 1; idx < 8; idx += 1) {
                                        SleepStage type = slots[s + roughEach * idx].sleepType();
                                        if (!type.equals(SleepStage.AWAKE)) {
                                            solidEnding = false;
                                            break;
                                        }
                                    }
                                }
                                if (solidEnding) {
                                    // Leaving the slot loop early means the trimmed slots never
                                    // become bars; st keeps the trimmed seconds for the end label.
                                    st = slw;
                                    break;
                                }
                            }
                            if (s > 0) {
                                int prevSlotIndex = s - 1;
                                if ((slots[prevSlotIndex].sleepType().equals(SleepStage.DEEP) || slots[prevSlotIndex].sleepType().equals(SleepStage.LIGHT)) && slots[s].sleepType().equals(SleepStage.AWAKE)) {
                                    //последний сон
                                    lastSleepIndex = s;
                                }
                            }

                            // Add an entry
                            BarEntry val = new BarEntry(runningIndex, 4 - slot.sleepType().value(), slot);

                            mappedBars.add(val);

                            // Add an alarm if needed
                            if (alarmIndex < relevantAlarms.length && relevantAlarms[alarmIndex] <= slots[s].timeGMTSecs()) {
                                SleepEventHighlight[] alarmHighlights = new SleepEventHighlight[1];
                                alarmHighlights[0] = new SleepEventHighlight(runningIndex, SleepEventType.ALARM);
                                barGraphSleep.highlightValues(alarmHighlights);

                                alarmIndex++;
                            }
                        }

                        // Trimming applies only when the mapped bars are exactly this recording's
                        // slots. That is a single recording with no earlier cut and no gap bars,
                        // whose last slot is awake and which is the last recording. Entries from
                        // lastSleepIndex onward are removed: with 100 slots and lastSleepIndex 90,
                        // 10 entries go. st2 keeps that slot's GMT time as the end label.
                        // Otherwise lastSleepIndex returns to 0, and the end time comes from
                        // endSecs below.
                        try {
                            long msMidSleep = ((long) (slots[lastSleepIndex].timeGMTSecs())) * 1000L;
                            Calendar dayMidSleep = Calendar.getInstance();
                            dayMidSleep.setTimeInMillis(msMidSleep);
                            if (slots.length == mappedBars.size() && slots[slots.length - 1].sleepType().equals(SleepStage.AWAKE) && r == recordings.length - 1) {
                                for (int i = mappedBars.size(); lastSleepIndex < i; i = mappedBars.size()) {
                                    mappedBars.remove(lastSleepIndex);
                                    xVals.remove(lastSleepIndex);
                                }
                                st2 = slots[lastSleepIndex].timeGMTSecs();
                            } else
                                lastSleepIndex = 0;


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (recording.bandTimeZone() == bandOffset && recording.bandTimeZoneEnd() == bandOffset) {
                            sameTimeZone = true;
                        }

                        // When a recording ends awake its final transition is not counted as a
                        // wake-up, provided the running count is above 0.
                        if (awakeAfter > 0 && slots[slots.length - 1].sleepType() == SleepStage.AWAKE) {
                            awakeAfter--;
                        }

                        lastEnd = recording.endDateGMT();
                    }

                    // Pads with zero bars up to 60 so short days still fill the chart; each pad
                    // adds 60 s to lastEnd, so 45 bars get 15 pads and lastEnd moves 900 s later.
                    for (; runningIndex < 60; runningIndex++) {
                        mappedBars.add(new BarEntry(runningIndex, 0, null));
                        xVals.add(null);
                        lastEnd = lastEnd + 60;
                    }
                    recordingFirst = recordings[0];
                    recordingLast = recordings[recordings.length - 1];
                    DateTimeFormatter startTimeFormatter;
                    DateTimeFormatter endTimeFormatter;
                    // For today both labels use the device zone. Otherwise the start uses the
                    // first recording's start zone and the end uses the last recording's end zone,
                    // with offsets in seconds turned into milliseconds.
                    if (isToday) {
                        startTimeFormatter = timeFormatter;
                        endTimeFormatter = timeFormatter;
                    } else {
                        startTimeFormatter = timeFormatter
                                .withZone(DateTimeZone.forOffsetMillis(recordingFirst.bandTimeZone() * 1000));
                        endTimeFormatter = timeFormatter
                                .withZone(DateTimeZone.forOffsetMillis(recordingLast.bandTimeZoneEnd() * 1000));
                    }

                    // endSecs is the padded end minus any cut-off awake span. After list trimming,
                    // st becomes the seconds between st2 and endSecs, for example 1000000 - 996400
                    // = 3600. Without it, st2 takes endSecs, so a last recording ending at E with
                    // an 1800 s awake tail cut off shows E - 1800, plus any padding.
                    long endSecs = lastEnd - st;
                    if (lastSleepIndex != 0) {
                        st = (int) (endSecs - st2);
                    } else {
                        st2 = endSecs;
                    }

                    // When no recording matched the host offset, each label gets its GMT offset on
                    // a second line, using the host offset for today and the recordings' band
                    // offsets otherwise.
                    if (sameTimeZone) {
                        String start = startTimeFormatter.print(
                                recordingFirst.startDateGMT() * 1000L);
                        String end = endTimeFormatter.print(st2 * 1000L);
                        xLabelStart.setText(start);
                        xLabelEnd.setText(end);
                    } else {
                        String start = startTimeFormatter.print(recordingFirst.startDateGMT() * 1000L
                        );
                        String end = endTimeFormatter
                                .print(st2 * 1000L
                                );
                        start = String.format("%s\n(%s)", start,
                                WatchHelper.formatOffset(isToday? (int)bandOffset : recordingLast.bandTimeZone()));
                        end = String.format("%s\n(%s)", end,
                                WatchHelper.formatOffset(isToday?(int)bandOffset : recordingLast.bandTimeZoneEnd()));
                        xLabelStart.setText(start);
                        xLabelEnd.setText(end);
                    }
                    // The summary panel repeats the chart's start and end labels exactly.
                    TextView sleepTimeFrom = (TextView)root.findViewById(R.id.sleep_time_from);
                    sleepTimeFrom.setText(xLabelStart.getText());
                    TextView sleepTimeTo = (TextView)root.findViewById(R.id.sleep_time_to);
                    sleepTimeTo.setText(xLabelEnd.getText());
                    // число пробуждений
                    int convWakeUpSum = awakeAfter + (recordings.length - 1);
                    // Average time to fall asleep over recordings whose value is non-zero; with
                    // none, sum stays 0.
                    if (count != 0) {
                        sum = sum / count;
                    }

                    // The colours array is handed to the data set, whose getColor picks an entry
                    // by bar height.
                    SleepBarDataSet avgMBarSet = new SleepBarDataSet(mappedBars, null);
                    avgMBarSet.setColors(barColors);
                    avgMBarSet.setBarShadowColor(Color.WHITE);
                    avgMBarSet.setHighlightEnabled(true);
                    sets.add(avgMBarSet);
                    // Density converts dp to px: margins are 2 dp, and the start margin is 10 dp.
                    float scale = getContext().getResources().getDisplayMetrics().density;
                    int total = totalTimeSecs;
                    LinearLayout.LayoutParams layoutParams;

                    // Layout weight is twice the stage's share, so the deep and light weights add
                    // up to 2: 5400 s deep of 21600 s gives 0.5, and light then gets 1.5.
                    if (total != 0) {
                         layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                                        enoughSeconds * 2.0f / total);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                                enoughSeconds * 2.0f / 1.0f);
                    }

                    int margin = (int) (scale * 2);
                    layoutParams.topMargin = margin;
                    layoutParams.bottomMargin = margin;
                    int marginStart = (int) (scale * 10);
                    layoutParams.setMarginStart(marginStart);
                    layoutParams.setMarginEnd(margin);
                    LinearLayout deepStart = (LinearLayout) root.findViewById(R.id.linear_layout_deep_start);
                    deepStart.setLayoutParams(layoutParams);
                    TextView xLabel = (TextView) root.findViewById(R.id.x_label_deep_percent);
                    if (total != 0) {
                        // The percent is an integer division before the float cast, so 7000 of
                        // 21600 shows "32.0%" and the fraction is always ".0".
                        xLabel.setText((float) (enoughSeconds * 100 / total) + "%");
                    } else {
                        xLabel.setText("0%");
                    }
                    if (total != 0) {
                         layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                                 notEnoughSeconds * 2.0f / total);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                               notEnoughSeconds * 2.0f / 1.0f);
                    }
                    layoutParams.topMargin = margin;
                    layoutParams.bottomMargin = margin;
                    layoutParams.setMarginStart(marginStart);
                    layoutParams.setMarginEnd(margin);

                    LinearLayout lightStart = (LinearLayout) root.findViewById(R.id.linear_layout_light_start);
                    lightStart.setLayoutParams(layoutParams);
                    xLabel = (TextView) root.findViewById(R.id.x_label_light_percent);
                    if (total != 0) {
                        xLabel.setText((float) (notEnoughSeconds * 100 / total) + "%");
                    } else {
                        xLabel.setText("0%");
                    }

                    // The asleep text is light plus deep time, not totalSleepTimeSecs.
                    asleep = WatchHelper.formatDurationSecondsAsHoursColonMinutes(total);
                    lightLength = WatchHelper.formatDurationSecondsAsHoursColonMinutes(notEnoughSeconds);
                    deepLength = WatchHelper.formatDurationSecondsAsHoursColonMinutes(enoughSeconds);
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(sum);
                    WatchHelper.formatDurationSecondsAsHoursColonMinutes(awakeSeconds - st);
                    awake = WatchHelper.formatDurationSecondsAsHoursColonMinutes(awakeSeconds);

                    if (total == 0) {
                        CharSequence title = getString(R.string.sleep_no_recordings);
                        counts = getString(R.string.sleep_no_recordings);
                    } else {
                        // The wake-up count is both the plural quantity and the format argument of
                        // the string.
                        String summary = getResources().getQuantityString(R.plurals.Sleep_NumberOf_wakeUp, convWakeUpSum,
                                convWakeUpSum);

                        String countText = String.format("%d", convWakeUpSum);
                        int emphidx = summary.indexOf(countText);

                        int emphend = emphidx + countText.length() - 1;
                        int dateend = summary.length() - 1;

                        SpannableString wmap = new SpannableString(summary);
                        FragmentActivity activity = getLatchedActivity();
                        new TextAppearanceSpan(activity, R.style.SleepHighlightText);
                        new TextAppearanceSpan(activity, R.style.SleepSmallText);
                        new TextAppearanceSpan(activity, R.style.SleepSmallText);

                        counts = wmap;
                    }
                }
            }
            // Width 1 equals the x step between bars, so the per-slot bars touch; values are not
            // drawn on the bars.
            BarData barChartData = new BarData(sets);
            barChartData.setDrawValues(false);
            barChartData.setBarWidth(1);
            barGraphSleep.setData(barChartData);
        }
         else if (time.equals("week")) {
            // Week mode swaps in the line chart and the averages panel. date.toDate() is already
            // local midnight, so zeroing the time fields leaves the day unchanged.
            if (lineGraphSteps.getVisibility() == View.INVISIBLE)
                lineGraphSteps.setVisibility(View.VISIBLE);
            barGraphSleep.setVisibility(View.INVISIBLE);
            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);
            List<Entry> data = new ArrayList<>();

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(date.toDate());
            startCal.set(Calendar.HOUR, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);

            Calendar endCal = Calendar.getInstance();
            endCal.setTime(date.toDate());
            endCal.set(Calendar.HOUR, 0);
            endCal.set(Calendar.MINUTE, 0);
            endCal.set(Calendar.SECOND, 0);
            DateTimeFormatter startTimeFormatter = DateTimeFormat.forPattern("HH:mm");
            int week = 7;
            int averageStartTime = 0;
            int averageEndTime = 0;
            int avDayTotalSleep = 0;
            int avDayTotalAwake = 0;
            int avDayTotalLight = 0;
            int avDayTotalDeep = 0;
            int daysNotEmpty = 0;
            int convWakeUpSum = 0;

            for (int i = 0; i < week; i++) {

                    if (i == 0) {
                        // Setting DAY_OF_WEEK moves within the calendar's current week, and both
                        // calendars treat Monday as the day that week starts on. end is always one
                        // day after start, giving a one-day window whose end is excluded.
                        startCal.setFirstDayOfWeek(Calendar.MONDAY);
                        endCal.setFirstDayOfWeek(Calendar.MONDAY);
                        startCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        endCal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                    }
                    else {
                        startCal.add(Calendar.DAY_OF_WEEK, 1);
                        endCal.add(Calendar.DAY_OF_WEEK, 1);
                    }
                // Each day needs two queries: the day summary supplies recordings for bedtime,
                // wake time and wake-ups, and the rollup from this day to the next, end excluded,
                // supplies the totals.
                TimeMode aeeTimeMode = isToday ? TimeMode.HOST_LOCAL : TimeMode.BAND_LOCAL;
                SleepSummary daySummary = sleepDatabase.sleepSummaryForYearMonthDay(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), aeeTimeMode, NapInclusion.YES);

                CalendarDate strtCal = ChronometerUnitsAndDates.toABDate(startCal);
                CalendarDate entCal = ChronometerUnitsAndDates.toABDate(endCal);

                    DataFormat.SleepSummary sumSleep = new DataFormat.SleepSummary();
                    sleepDatabase.rollupSleepFromStartDateToEndDateExclusive(strtCal, entCal, NAP_INCLUDE, sumSleep);

                // Days with no sleep do not count toward the averages' divisor, but they are still
                // plotted as 0.
                if (sumSleep.sleepTotal > 0) {
                    daysNotEmpty++;
                    if (daySummary.recordingSummary() != null) {
                            SleepRecording[] recordings;
                            recordings = daySummary.recordingSummary().recordings();
                            SleepRecording recoratingFirst = recordings[0];
                            SleepRecording recoratingLast = recordings[recordings.length - 1];
                            String start;
                            String end;

                            DateTimeFormatter start2TimeFormatter, end2TimeFormatter;
                            start2TimeFormatter = startTimeFormatter
                                    .withZone(DateTimeZone.forOffsetMillis(recoratingFirst.bandTimeZone() * 1000));
                            end2TimeFormatter = startTimeFormatter
                                    .withZone(DateTimeZone.forOffsetMillis(recoratingLast.bandTimeZoneEnd() * 1000));
                            start = start2TimeFormatter.print(
                                    recoratingFirst.startDateGMT() * 1000L);
                            end = end2TimeFormatter
                                    .print(recoratingLast.endDateGMT() * 1000L);


                                // Reads the "HH:mm" text as minutes since midnight: the first two
                                // characters are hours and the last two are minutes, so "23:30"
                                // adds 23 * 60 + 30 = 1410.
                                averageStartTime += Integer.parseInt(start.substring(0, Math.min(start.length(), 2))) * 60
                                        + Integer.parseInt(start.substring(Math.max(start.length() - 2, 0)));
                                averageEndTime += Integer.parseInt(end.substring(0, Math.min(end.length(), 2))) * 60
                                        + Integer.parseInt(end.substring(Math.max(end.length() - 2, 0)));

                            // Uses the same transition count as day mode, but convWakeUpSum runs
                            // over the whole week and is never reset per day, and the last-slot
                            // decrement checks that running total.
                            for (int r = 0; r < recordings.length; r++) {
                                SleepRecording recordingg = recordings[r];

                                SleepSlot[] slots = recordingg.sleepSlotSummary().sleepSlotArray();

                                boolean recordAwake = false;
                                for (int s = 0; s < slots.length; s++) {
                                    SleepStage sleepType = slots[s].sleepType();
                                    switch (sleepType) {
                                        case DEEP:
                                        case LIGHT:
                                            recordAwake = true;
                                            break;
                                        case AWAKE:
                                            if (recordAwake) {
                                                convWakeUpSum += 1;
                                            }
                                            recordAwake = false;
                                            break;
                                        default:
                                            throw new AssertionError();
                                    }
                                }

                                if (convWakeUpSum > 0 && slots[slots.length - 1].sleepType() == SleepStage.AWAKE)
                                    convWakeUpSum--;
                            }

                            Log.d("ScreenNewSleepCount", "wakeUpCount Week: " + convWakeUpSum);
                    }
                }

                avDayTotalSleep += sumSleep.sleepTotal;
                avDayTotalAwake += sumSleep.awakeTotal;
                avDayTotalLight += sumSleep.lightTotal;
                avDayTotalDeep += sumSleep.deepTotal;

                // x is the day index with Monday as 0; LineTouchListener uses x to index
                // week_days_full, so that array must start at Monday.
                data.add(new Entry(i, sumSleep.sleepTotal));

            }

            counts = "";
            if (daysNotEmpty != 0) {

                TextView percentSleep = (TextView) root.findViewById(R.id.percent_sleep);
                // Integer average of daily sleep seconds as a percent of the goal: 151200 s over 6
                // days is 25200, and 25200 * 100 / 28800 = 87.
                percentSleep.setText(getString(R.string.week_days, goalSleep != 0 ? avDayTotalSleep / daysNotEmpty * 100 / goalSleep : 0));
                ProgressRing labor = (ProgressRing) root.findViewById(R.id.progressRingActivity);
                if (justSynced) {
                    labor.animateProgress((float) (avDayTotalSleep / daysNotEmpty) / goalSleep);
                    justSynced = false;
                } else {
                    labor.setProgress((float) (avDayTotalSleep / daysNotEmpty) / goalSleep);
                }

                TextView avTR = (TextView) root.findViewById(R.id.sleep_time_from);
                // The average bedtime in minutes is printed as HH:mm: a total of 4200 over 3 days
                // is 1400, shown as "23:20".
                avTR.setText(String.format("%02d", (averageStartTime / daysNotEmpty) / 60) + ":" + String.format("%02d", (averageStartTime / daysNotEmpty) % 60));
                TextView avTS = (TextView) root.findViewById(R.id.sleep_time_to);
                avTS.setText(String.format("%02d", (averageEndTime / daysNotEmpty) / 60) + ":" + String.format("%02d", (averageEndTime / daysNotEmpty) % 60));

                // Totals go from seconds to minutes before averaging: 151200 s becomes 2520 min,
                // divided by 6 days is 420, shown as "07:00".
                avDayTotalSleep = avDayTotalSleep / 60;
                avDayTotalAwake = avDayTotalAwake / 60;
                avDayTotalLight = avDayTotalLight / 60;
                avDayTotalDeep = avDayTotalDeep / 60;

                TextView avTi = (TextView) root.findViewById(R.id.average_time_in);
                avTi.setText(String.format("%02d", (avDayTotalSleep / daysNotEmpty) / 60) + ":" + String.format("%02d", (avDayTotalSleep / daysNotEmpty) % 60));
                TextView avTRP = (TextView) root.findViewById(R.id.average_rem);
                // The average_rem view receives the average awake time.
                String s1 = String.format("%02d", (avDayTotalAwake / daysNotEmpty) / 60) + ":" + String.format("%02d", (avDayTotalAwake / daysNotEmpty) % 60);
                avTRP.setText(s1);

                TextView avDeep = (TextView) root.findViewById(R.id.average_deep);
                avDeep.setText(String.format("%02d", (avDayTotalDeep / daysNotEmpty) / 60) + ":" + String.format("%02d", (avDayTotalDeep / daysNotEmpty) % 60));
                TextView avLight = (TextView) root.findViewById(R.id.average_light);
                avLight.setText(String.format("%02d", (avDayTotalLight / daysNotEmpty) / 60) + ":" + String.format("%02d", (avDayTotalLight / daysNotEmpty) % 60));

                final Resources resources = getResources();
                // Wake-ups per day with sleep, by integer division: 10 over 6 days gives the
                // quantity 1.
                String convWakeUpSum2 = resources.getQuantityString(R.plurals.Sleep_NumberOf_wakeUp, convWakeUpSum / daysNotEmpty,
                        convWakeUpSum / daysNotEmpty);
                SpannableString wmap = new SpannableString(convWakeUpSum2);
                counts = wmap;

            }

            LineDataSet stepSet = new LineDataSet(data, null);

            stepSet.setLineWidth(1.2f);
            stepSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bar_slot_background_sleep));

            stepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            stepSet.setDrawCircleHole(false);
            stepSet.setDrawFilled(true);
            stepSet.setDrawValues(false);
            stepSet.setDrawCircles(false);
            stepSet.setColor(getResources().getColor(R.color.cyan_500));
            stepSet.setDrawHorizontalHighlightIndicator(false);
            stepSet.setHighlightLineWidth(2);

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(stepSet);
            LineData data2 = new LineData(dataSets);
            lineGraphSteps.setData(data2);
            lineGraphSteps.invalidate();
            // After the loop startCal sits on Sunday, so stepping back 6 days lands on Monday. The
            // label then reads, for example, "3 <month> - 9 <month>", with each side taking its
            // own month across a month boundary.
            Calendar labelCal = Calendar.getInstance();
            labelCal.setTime(startCal.getTime());
            labelCal.add(Calendar.DAY_OF_MONTH, 1 - week);
            int startMonth = labelCal.get(Calendar.MONTH);
            int endMonth = startCal.get(Calendar.MONTH);
            // After the loop, startCal sits on the last day included.
            dayLabelAverage.setText(labelCal.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(startMonth) + " - " + startCal.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(endMonth));
            // The weekly view shows the literal "week" in totalLabel, blanks the per-stage texts
            // and sets the goal percent to 0.
            seishers = 0;
            asleep = "week";
            awake = "";
            deepLength = "";
            lightLength = "";
        }

        else {

            if (lineGraphSteps.getVisibility() == View.INVISIBLE)
                lineGraphSteps.setVisibility(View.VISIBLE);
            barGraphSleep.setVisibility(View.INVISIBLE);
            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);
            List<Entry> data = new ArrayList<>();
            Calendar startCal= Calendar.getInstance();
            startCal.setTime(date.toDate());
            // The header is the full month name of the shown date.
            dayLabelAverage.setText(getMonthForInteger(startCal.get(Calendar.MONTH)));
            startCal.set(Calendar.HOUR, 0);
            startCal.set(Calendar.MINUTE, 0);
            startCal.set(Calendar.SECOND, 0);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(date.toDate());
            endCal.set(Calendar.HOUR, 0);
            endCal.set(Calendar.MINUTE, 0);
            endCal.set(Calendar.SECOND, 0);
            DateTimeFormatter startTimeFormatter = DateTimeFormat.forPattern("HH:mm");

            int maxDay = startCal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int averageStartTime = 0;
            int averageEndTime = 0;
            int avDayTotalSleep = 0;
            int avDayTotalAwake = 0;
            int avDayTotalLight = 0;
            int avDayTotalDeep = 0;
            int daysNotEmpty = 0;
            int convWakeUpSum = 0;
            // Iterates days 1 to maxDay with one-day windows. add() rolls over months, so in a
            // 30-day month the last window runs from day 30 to day 1 of the next month.
            for (int i = 0; i < maxDay; i++) {
                if (i == 0) {
                    startCal.set(Calendar.DAY_OF_MONTH, 1);
                    endCal.set(Calendar.DAY_OF_MONTH, 2);
                } else {
                    startCal.add(Calendar.DAY_OF_MONTH, 1);
                    endCal.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Per-day queries and the bedtime, wake-up and averaging rules match week mode,
                // including the running wake-up count.
                TimeMode aeeTimeMode = isToday ? TimeMode.HOST_LOCAL : TimeMode.BAND_LOCAL;
                SleepSummary daySummary = sleepDatabase.sleepSummaryForYearMonthDay(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH) + 1, startCal.get(Calendar.DAY_OF_MONTH), aeeTimeMode, NapInclusion.YES);

                CalendarDate strtCal = ChronometerUnitsAndDates.toABDate(startCal);
                CalendarDate entCal = ChronometerUnitsAndDates.toABDate(endCal);

                DataFormat.SleepSummary sumSleep = new DataFormat.SleepSummary();
                sleepDatabase.rollupSleepFromStartDateToEndDateExclusive(strtCal, entCal, NAP_INCLUDE, sumSleep);

                if (sumSleep.sleepTotal > 0) {
                    daysNotEmpty++;
                    if (daySummary.recordingSummary() != null) {
                        SleepRecording[] recordings;
                        recordings = daySummary.recordingSummary().recordings();
                        SleepRecording recoratingFirst = recordings[0];
                        SleepRecording recoratingLast = recordings[recordings.length - 1];
                        String start;
                        String end;

                        DateTimeFormatter start2TimeFormatter, end2TimeFormatter;
                        start2TimeFormatter = startTimeFormatter
                                .withZone(DateTimeZone.forOffsetMillis(recoratingFirst.bandTimeZone() * 1000));
                        end2TimeFormatter = startTimeFormatter
                                .withZone(DateTimeZone.forOffsetMillis(recoratingLast.bandTimeZoneEnd() * 1000));
                        start = start2TimeFormatter.print(
                                        recoratingFirst.startDateGMT() * 1000L);
                        end = end2TimeFormatter
                                .print(recoratingLast.endDateGMT() * 1000L);

                        averageStartTime += Integer.parseInt(start.substring(0, Math.min(start.length(), 2))) * 60
                                + Integer.parseInt(start.substring(Math.max(start.length() - 2, 0)));
                        averageEndTime += Integer.parseInt(end.substring(0, Math.min(end.length(), 2))) * 60
                                + Integer.parseInt(end.substring(Math.max(end.length() - 2, 0)));
                        int bandOffset = WatchHelper.hostGmtOffsetMillis() / 1000;

                        for (int r = 0; r < recordings.length; r++) {
                            SleepRecording recording = recordings[r];
                            SleepSlot[] slots = recording.sleepSlotSummary().sleepSlotArray();

                            boolean recordAwake = false;
                            for (int s = 0; s < slots.length; s++) {
                                SleepStage sleepType = slots[s].sleepType();
                                switch (sleepType) {
                                    case DEEP:
                                    case LIGHT:
                                        recordAwake = true;
                                        break;
                                    case AWAKE:
                                        if (recordAwake) {
                                            convWakeUpSum += 1;
                                        }
                                        recordAwake = false;
                                        break;
                                    default:
                                        throw new AssertionError();
                                }
                            }

                            if (convWakeUpSum > 0 && slots[slots.length - 1].sleepType() == SleepStage.AWAKE)
                                convWakeUpSum--;
                        }

                        Log.d("ScreenNewSleepCount", "wakeUpCount Month: " + convWakeUpSum + " date: " + startCal.getTime().toString());
                    }
                }

                avDayTotalSleep += sumSleep.sleepTotal;
                avDayTotalAwake += sumSleep.awakeTotal;
                avDayTotalLight += sumSleep.lightTotal;
                avDayTotalDeep += sumSleep.deepTotal;

                // x is the zero-based day of month; LineTouchListener adds 1 to get the date back.
                data.add(new Entry(i, sumSleep.sleepTotal));
            }
            counts = "";
            if (daysNotEmpty != 0) {

                TextView percentSleep = (TextView) root.findViewById(R.id.percent_sleep);
                percentSleep.setText(getString(R.string.week_days, goalSleep != 0 ? avDayTotalSleep / daysNotEmpty * 100 / goalSleep : 0));
                ProgressRing labor = (ProgressRing) root.findViewById(R.id.progressRingActivity);
                if (justSynced) {
                    labor.animateProgress((float) (avDayTotalSleep / daysNotEmpty) / goalSleep);
                    justSynced = false;
                } else {
                    labor.setProgress((float) (avDayTotalSleep / daysNotEmpty) / goalSleep);
                }


                TextView avTR = (TextView) root.findViewById(R.id.sleep_time_from);
                avTR.setText( String.format("%02d", (averageStartTime / daysNotEmpty) / 60)  + ":" + String.format("%02d", (averageStartTime/ daysNotEmpty) % 60));
                TextView avTS = (TextView) root.findViewById(R.id.sleep_time_to);
                avTS.setText(String.format("%02d", (averageEndTime / daysNotEmpty) / 60)  + ":" + String.format("%02d", (averageEndTime / daysNotEmpty) % 60));
                avDayTotalSleep = avDayTotalSleep/ 60;
                avDayTotalAwake = avDayTotalAwake/ 60;
                avDayTotalLight = avDayTotalLight/ 60;
                avDayTotalDeep = avDayTotalDeep/ 60;
                TextView avTi = (TextView) root.findViewById(R.id.average_time_in);
                avTi.setText(String.format("%02d", (avDayTotalSleep / daysNotEmpty) / 60)  + ":" + String.format("%02d", (avDayTotalSleep/ daysNotEmpty) % 60));
                TextView avTRP = (TextView) root.findViewById(R.id.average_rem);
                avTRP.setText(String.format("%02d", (avDayTotalAwake / daysNotEmpty) / 60)  + ":" + String.format("%02d", (avDayTotalAwake / daysNotEmpty) % 60));

                TextView avDeep = (TextView) root.findViewById(R.id.average_deep);
                avDeep.setText(String.format("%02d", (avDayTotalDeep/ daysNotEmpty) / 60)  + ":" + String.format("%02d", (avDayTotalDeep / daysNotEmpty) % 60));
                TextView avLight = (TextView) root.findViewById(R.id.average_light);
                avLight.setText(String.format("%02d", (avDayTotalLight / daysNotEmpty) / 60)  + ":" + String.format("%02d", (avDayTotalLight / daysNotEmpty) % 60));

                final Resources resources = getResources();
                String convWakeUpSum2 = resources.getQuantityString(R.plurals.Sleep_NumberOf_wakeUp, convWakeUpSum / daysNotEmpty,
                        convWakeUpSum / daysNotEmpty);
                SpannableString wmap = new SpannableString(convWakeUpSum2);
                counts = wmap;
            }

            LineDataSet stepSet = new LineDataSet(data, null);
            stepSet.setLineWidth(1.2f);
            stepSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bar_slot_background_sleep));

            stepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            stepSet.setDrawCircleHole(false);
            stepSet.setDrawFilled(true);
            stepSet.setDrawValues(false);
            stepSet.setDrawCircles(false);
            stepSet.setColor(getResources().getColor(R.color.cyan_500));
            stepSet.setDrawHorizontalHighlightIndicator(false);
            stepSet.setHighlightLineWidth(2);

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(stepSet);
            LineData data2 = new LineData(dataSets);
            lineGraphSteps.setData(data2);
            lineGraphSteps.invalidate();

        // The monthly view shows the literal "month" in totalLabel and blanks the per-stage texts.
        seishers = 0;
        asleep = "month";
        awake = "";
        deepLength = "";
        lightLength = "";
        }

        ((TextView) root.findViewById(R.id.totalLabel)).setText(asleep);
        ((TextView) root.findViewById(R.id.lightLenght)).setText(lightLength);
        ((TextView) root.findViewById(R.id.deepLenght)).setText(deepLength);
        ((TextView) root.findViewById(R.id.awakeLenght)).setText(awake);
        ((TextView) root.findViewById(R.id.sleep_wake_ups)).setText(counts);
        Calendar tr = Calendar.getInstance();
        tr.clear();
        tr.set(year, month - 1, day);

        ((TextView) root.findViewById(R.id.seishers_text)).setText(getString(R.string.week_days, seishers));

        // Runs after every redraw, whatever the mode.
        maybeStartTipAnimation();
    }

    /**
     * Loads the blink animation only when the ring layout has no animation, today's sleep tip has
     * not been viewed and sharing is off.
     */
    private void maybeStartTipAnimation() {
        if (layoutProgressRings.getAnimation() == null
                && !isTodaysTipViewed(TipScreen.TipType.sleep_tip)
                && !isShareEnabled()) {
            Animation blink = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.blink);
        }
    }

    @Override
    public void bandEvent(BandEvent event) {
        Activity latchedActivity = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (latchedActivity != null)
                    latchedActivity.runOnUiThread(updateAllRunnable);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Arrow clicks move one day and recompute isToday before redrawing, because isToday
            // picks the query time mode and the label zones.
            case R.id.button_arrow_left:
                date = date.plusDays(-1);
                checkIsToday();
                updateAll();
                break;
            case R.id.button_arrow_right:
                date = date.plusDays(1);
                checkIsToday();
                updateAll();
                break;
            case R.id.text_recordings2:
                // With no recordings the detail screen opens to create one for the shown date;
                // otherwise the chooser lists the existing ones.
                if (dayRecordingCount == 0)
                {
                    Bundle args = new Bundle();
                    args.putLong("dateMS", date.toDate().getTime());
                    showScreen(new RecordingDetailFragment(), args);
                }
                else
                    showChooseRecordingDialog();
                break;
            // These three buttons all open the detail screen for the shown date rather than for a
            // specific recording.
            case R.id.button_create_record:
            case R.id.button_forecast:
            case R.id.button_edit_record:
            {
                Bundle args = new Bundle();
                args.putLong("dateMS", date.toDate().getTime());
                showScreen(new RecordingDetailFragment(), args);
            }
            break;
            // The ring area opens the combined activity and sleep screen in its sleep view.
            case R.id.layoutProgressRings: {
                Bundle args = new Bundle();
                args.putString("type", "sleep");
                showScreen(new ActivitySleepFragment(), args);
                break;
            }
        }
    }

    /**
     * Needs recording from a day-mode updateAll. The list holds one row per recording, in order,
     * with its start and end time, then a final "create" row. onItemClick relies on the row
     * positions matching those indices. The dialog is kept so onItemClick can dismiss it.
     */
    private void showChooseRecordingDialog() {
        FragmentActivity activity = getLatchedActivity();

        AlertDialog.Builder builder = newDialogBuilder();

        builder.setTitle(R.string.sleep_choose_recordings);

        View dialogView = View.inflate(activity, R.layout.dialog_choose_recording, null);
        builder.setView(dialogView);
        ListView listView = (ListView)dialogView.findViewById(R.id.listview_recordings);
        listView.setOnItemClickListener(this);

        SleepRecording[] recordings = recording.recordingSummary().recordings();
        List<String> choices = new ArrayList<String>(recordings.length + 1);
        for (int i = 0; i < recordings.length; i++) {
            final SleepRecording recording = recordings[i];
            DateTimeFormatter startTimeFormatter;
            DateTimeFormatter endTimeformatter;
            // Zone choice matches the day chart: the device zone for today, otherwise each
            // recording's own start and end band zones.
            if (isToday) {
                startTimeFormatter = timeFormatter;
                endTimeformatter = timeFormatter;
            }
            else {
                startTimeFormatter = timeFormatter
                        .withZone(DateTimeZone.forOffsetMillis(recording.bandTimeZone() * 1000));
                endTimeformatter = timeFormatter
                        .withZone(DateTimeZone.forOffsetMillis(recording.bandTimeZoneEnd() * 1000));
            }

            String start = startTimeFormatter.print(
                    recording.startDateGMT() * 1000L);
            String end = endTimeformatter
                    .print(recording.endDateGMT() * 1000L);
            String choice = getString(R.string.sleep_recording_choice, start, end);
            choices.add(choice);
        }
        choices.add(getString(R.string.sleep_create_recording));
        ListAdapter listAdapter = new ArrayAdapter(activity,
                R.layout.listitem_choice_recording,
                R.id.text_recording_choice,
                choices);
        listView.setAdapter(listAdapter);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        chooseRecordingDialog = builder.show();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Bundle args = new Bundle();
        if (position == recording.recordingSummary().recordings().length)
            args.putLong("dateMS", date.toDate().getTime());
        else
            args.putLong("dbid", recording.recordingSummary().recordings()[position].dbid());
        showScreen(new RecordingDetailFragment(), args);
        chooseRecordingDialog.dismiss();
    }

    private void checkIsToday() {
        // Uses Joda's current date in the default zone, so the result follows the device's time
        // zone.
        LocalDate today = LocalDate.now();
        isToday = date.equals(today);
    }

    /**
     * Forward movement is allowed while the date is before today or before the most recent sleep
     * date; either condition is enough.
     */
    private boolean canMoveForward() {
        CalendarDate mostRecent = new CalendarDate();
        Database.database().mostRecentSleepDate(mostRecent, TimeMode.HOST_LOCAL, NapInclusion.YES);

        LocalDate mostRecentLocalDate = new LocalDate(mostRecent.year, mostRecent.month, mostRecent.day);
        LocalDate currentLocalDate = LocalDate.now();
        boolean unencumberedByFuture = date.compareTo(currentLocalDate) < 0;
        boolean unencumberedByMostRecent = date.compareTo(mostRecentLocalDate) < 0;
        return unencumberedByFuture || unencumberedByMostRecent;
    }

    /**
     * True only when the oldest recorded date is strictly before the shown date.
     */
    private boolean canMoveBackward() {
        return ChronometerUnitsAndDates.toDate(oldestDate).compareTo(date.toDate()) < 0;
    }

    @Override
    protected void onNewData() {
        Activity latchedActivity = getLatchedActivity();
        if (latchedActivity != null)
            latchedActivity.runOnUiThread(updateAllRunnable);
    }

    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    @Override
    protected Object getShareRecording() {
        if (dayRecordingIndex >= recording.numberSleepRecordings())
            return null;
        else
            return recording;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    /**
     * Shows the label while a finger is down or moving and hides it on lift. Returning true
     * consumes every event, so the chart's own touch handling is not called.
     */
    class LineTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    sleepLabel.setVisibility(View.VISIBLE);
                    Entry mp = lineGraphSteps.getEntryByTouchPoint(motionEvent.getX(), motionEvent.getY());
                    if (mp == null) {
                        break;
                    }
                    ILineDataSet stepsDataSet = lineGraphSteps.getLineData().getDataSets().get(0);

                    for (int i = 0; i <= mp.getX(); i++) {
                        stepsDataSet.getEntryForIndex(i).getY();
                    }
                    // y is the day's sleep in seconds, formatted as hours and minutes with the
                    // suffix string.
                    float yy = stepsDataSet.getEntryForIndex((int) mp.getX()).getY();
                    new String();
                    if (time.equals("week")) {
                        String date1 = getResources().getStringArray(R.array.week_days_full)[(int)mp.getX()];

                        try {
                            sleepLabel.setText(date1 + ", " + WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) yy) + " " + getResources().getString(R.string.duration_hours_minutes_suffix));
                        } catch (IllegalStateException x) {
                            sleepLabel.setText(date1);
                            x.printStackTrace();
                        }
                    }else if(time.equals("month")) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(date.toDate());
                        // Rebuilds the touched day from x + 1 in the shown month. (DAY_OF_WEEK +
                        // 5) % 7 turns Calendar's Sunday = 1 into 6 and Monday = 2 into 0,
                        // matching the Monday-first week_days_full array. month_list is indexed by
                        // zero-based MONTH.
                        cal2.set(Calendar.DAY_OF_MONTH,(int)mp.getX() +1) ;
                        String date1 = getResources().getStringArray(R.array.week_days_full)[(cal2.get(Calendar.DAY_OF_WEEK)+5)%7] + " " + ((int)mp.getX()+1) + " " + getResources().getStringArray(R.array.month_list)[cal2.get(Calendar.MONTH)];
                        try {
                            sleepLabel.setText(date1 + ", " + WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) yy) + " " + getResources().getString(R.string.duration_hours_minutes_suffix));
                        } catch (IllegalStateException x) {
                            sleepLabel.setText(date1);
                            x.printStackTrace();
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
     * Finds the bar under the finger by x alone. Gap and padding bars carry no slot and clear the
     * label. Slot bars show their stage and a time of recordingFirst's start plus x minutes, so x
     * = 90 shows the start plus 5400 s. Returning true consumes the event.
     */
    class BarTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:

                    Highlight highlight = barGraphSleep.getHighlightByTouchPoint(motionEvent.getX(), 0);
                    if (highlight != null) {
                        sleepLabel.setVisibility(View.VISIBLE);
                        Entry bar = barGraphSleep.getData().getEntryForHighlight(highlight);
                        SleepSlot slot = bar !=null ? (SleepSlot) bar.getData() : null;
                        if (slot == null){
                            sleepLabel.setText("");
                            break;
                        }
                        if (slot != null ){
                            Calendar cal2 = Calendar.getInstance();
                            if (isToday)
                                cal2.setTimeInMillis((long)(recordingFirst.startDateGMT() + (int)highlight.getX() * 60) * 1000);
                            else
                                cal2.setTimeInMillis((long)(recordingFirst.startDateGMT() + (int)highlight.getX() * 60) * 1000);
                            String timeNew = fmt.format(cal2.getTime());
                            String[] SleepPhases = getResources().getStringArray(R.array.phases);
                            // The phase name is looked up by the bar height, 4 minus the stage
                            // value, so phases must have an entry for each height in use.
                            String phase = SleepPhases[(int)highlight.getY()];
                            sleepLabel.setText(getResources().getString(R.string.stage_at_time, phase, timeNew));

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
     * Full month name in the default locale, for example index 0 gives "January" in English.
     * Values outside 0 to 11 return the literal "wrong".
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
     * Does the same lookup as getMonthForInt; month mode uses it for its header.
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

    /**
     * Colours each bar by its height band: up to 1 uses colour 0, up to 2 uses colour 1, up to 3
     * uses colour 2, and anything higher falls back to colour 0. Zero-height padding bars also get
     * colour 0. Bars above 1 need at least three colours in the theme array.
     */
    public class SleepBarDataSet extends BarDataSet {

        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            if(getEntryForIndex(index).getY() <=1) {
                return mColors.get(0);
            }
            else if(getEntryForIndex(index).getY() <=2) {
                return mColors.get(1);
            }
            else if(getEntryForIndex(index).getY() <=3) {
                return mColors.get(2);
            }
            else {
                return mColors.get(0);
            }
        }
    }

    enum SleepEventType {
        ALARM,
        RECORDING_START,
        RECORDING_END
    }

    /**
     * A highlight at the given x with y 0 on data set 0; refreshContent in the marker reads type
     * to choose how to draw.
     */
    static class SleepEventHighlight extends Highlight {
        final SleepEventType type;

        public SleepEventHighlight(int x, SleepEventType type) {
            super(x, 0, 0);
            this.type = type;
        }
    }

    @Override
    protected List<com.valvator.applications.chronometer.GPSTracking.LocationRecord> getShareGPSRecoreding() {
        return null;
    }
}
