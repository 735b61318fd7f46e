/*
 * Shows one calendar day of band sleep data: a bar chart with one bar per sleep slot, totals for
 * light, deep and awake time, a progress ring toward the user's sleep goal, and start and end time
 * labels. onCreateView inflates and wires the views, then calls configureGraph. onResume sets the
 * time format, registers for band events, loads the oldest sleep date and calls updateAll, which
 * rebuilds every view for the field date. The arrows move date by one day and call updateAll
 * again. Sync-end band events and onNewData post the same shared runnable to the UI thread, and
 * justSynced makes the ring animate once after a sync.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSlot;
import com.telnonex.band.SleepSlotSummary;
import com.telnonex.band.SleepSummary;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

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
 * Fragment that acts as its own click, list-item and band-event listener, so onClick, onItemClick
 * and bandEvent route every interaction back into updateAll or RecordingDetailFragment.
 */
public class SleepDayFragment extends ShareableFragment implements View.OnClickListener, AdapterView.OnItemClickListener, BandEventListener {
    /**
     * Colours read from the theme attribute rings_colors_sleep and given to the chart data set;
     * SleepBarDataSet picks entry 0, 1 or 2 by bar height.
     */
    private int[] barColors;
    private int[] fadeColors;

    /**
     * The title argument is not stored; onResume sets the title from R.string.sleep_day_title when
     * the fragment is not inside a ViewPager.
     */
    public static SleepDayFragment newInstance(String mTitle) {
        return new SleepDayFragment();
    }

    /**
     * Kinds of vertical marker line the chart's marker view can draw; refreshContent switches on
     * these to choose offset and icon.
     */
    enum SleepMarkerType {
        ALARM,
        RECORDING_START,
        RECORDING_END
    }

    /**
     * Chart highlight at a bar x (minute index) with y 0 and data set 0, carrying a marker type so
     * the marker view can style the line; updateAll creates ALARM ones when an alarm fire time is
     * reached.
     */
    static class TypedHighlight extends Highlight {
        final SleepMarkerType type;

        public TypedHighlight(int x, SleepMarkerType type) {
            super(x, 0, 0);
            this.type = type;
        }
    }

    private View root;
    private View arrowLeft;
    private View arrowRight;

    private BarChart barGraphSleep;
    private TextView dayLabel;
    private TextView sleepLabel;

    private TextView xLabelStart;
    private TextView xLabelEnd;
    private View buttonCreateRecord;
    private View manualEntry;
    private View layoutProgressRings;


    /**
     * Filled by oldestSleepDate in onResume and read by canMoveBackward, so the left arrow is
     * disabled on the first recorded day.
     */
    private DataFormat.CalendarDate oldestDate = new DataFormat.CalendarDate();

    /**
     * Day being shown; isToday decides whether times are shown in host local time or in each
     * recording's band time zone.
     */
    private LocalDate date;
    private boolean isToday = true;

    private AlertDialog chooseRecordingDialog;
    private SleepSummary recording;
    /**
     * Clamped by updateAll into 0..count-1, then raised to 0; with no recordings the count is 0,
     * so the index ends at 0 and getShareRecording returns null.
     */
    private int dayRecordingIndex = Integer.MAX_VALUE;
    private int dayRecordingCount = 0;

    private DateTimeFormatter leftSeparatorFormatter = DateTimeFormat.forStyle("S-");
    /**
     * Starts as a short time style and is replaced in onResume by a locale pattern that follows
     * the 12/24 hour setting.
     */
    private DateTimeFormatter timeFormatter = DateTimeFormat.forStyle("-S");
    /**
     * Set by updateAll only when the day has recordings; the touch listener turns a bar x into a
     * clock time from recordingFirst's start.
     */
    private SleepRecording recordingFirst;
    private SleepRecording recordingLast;

    /**
     * Inflates the layout, loads the bar colours from the theme, looks up and wires every view,
     * then configures the chart; the lookups must come first because configureGraph's listeners
     * use dayLabel and sleepLabel.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_sleep_day, container, false);

        // Fetch the array of color integers from the theme.
        TypedArray a = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.rings_colors_sleep, R.attr.rings_colors_sleep_fade});
        // Falls back to resource id 0 when the theme does not define the attribute.
        int barColorsID = a.getResourceId(0, 0);
        int fadeColorsID = a.getResourceId(1, 0);
        barColors = WatchHelper.parseColorsFromResource(barColorsID, getLatchedActivity());
        fadeColors = WatchHelper.parseColorsFromResource(fadeColorsID, getLatchedActivity());

        // Call recycle() so we can reuse this TypedArray.
        a.recycle();

        barGraphSleep = (BarChart) root.findViewById(R.id.graph_sleep);


        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);
        root.findViewById(R.id.sleep_info).setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.day_label);
        sleepLabel = (TextView) root.findViewById(R.id.sleep_label);

        xLabelStart = (TextView) root.findViewById(R.id.label_start);
        xLabelEnd = (TextView) root.findViewById(R.id.label_end);
        buttonCreateRecord = root.findViewById(R.id.button_create_record);
        // Hidden until updateAll finds a day with no recordings.
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);
        root.findViewById(R.id.button_edit_record).setOnClickListener(this);
        root.findViewById(R.id.button_delete_record).setOnClickListener(this);
        manualEntry = root.findViewById(R.id.manual_entry);

        layoutProgressRings = root.findViewById(R.id.progress_rings);
        layoutProgressRings.setOnClickListener(this);

        // Returns the same root that getRoot hands to the sharing code.
        configureGraph();

        return root;
    }

    /**
     * Rebuilds the screen each time the fragment becomes visible, so the time format, the oldest
     * date and the data reflect changes made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();

        // "Hm" and "hma" are skeletons; getBestDateTimePattern orders them for the default locale,
        // e.g. "HH:mm" or "h:mm a".
        String bestTimeFormat = WatchHelper.is24HourFormat(getLatchedActivity()) ? "Hm" : "hma";
        timeFormatter = DateTimeFormat.forPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), bestTimeFormat));

        // Registered here and removed in onPause, so band events only trigger updates while the
        // fragment is resumed.
        BandEventDispatcher.addBandEventListener(this);

        // Must run before updateAll because canMoveBackward reads oldestDate.
        Database.database().oldestSleepDate(oldestDate, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES);
        // Only when the shown day is today is it reset to the current date, so a past day the user
        // picked is kept across resumes.
        if (isToday)
            date = LocalDate.now();

        updateAll();

        // When the parent view is a ViewPager the title is left to the pager's host; otherwise the
        // fragment sets it itself.
        String className = getView().getParent().getClass().getName();
        Log.i("XXClassName", className);
        if (!className.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.sleep_day_title));
        }
        Log.i("onResume SLEEP", "IsCalled");
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Turns off the chart's built-in gestures and axes, then adds a custom touch listener for a
     * time readout and a marker view that draws dashed vertical lines at highlighted bars.
     */
    private void configureGraph() {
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

        // Captured once here, so a change to the 12/24 hour setting is not reflected in the slider
        // text until the view is recreated.
        final SimpleDateFormat fmt = WatchHelper.getBestTimeFormat(getLatchedActivity());
        barGraphSleep.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press and drag show the sleep stage and clock time under the finger in place of
                // the day label; lifting the finger restores the day label.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Passing y 0 makes the chart pick the bar nearest to the finger's x
                        // position.
                        Highlight h = barGraphSleep.getHighlightByTouchPoint(event.getX(), 0);
                        if (h != null) {
                            dayLabel.setVisibility(View.INVISIBLE);
                            sleepLabel.setVisibility(View.VISIBLE);

                            Entry entry = barGraphSleep.getData().getEntryForHighlight(h);
                            // Padding bars and gap bars carry null data, so touching them clears
                            // the label.
                            SleepSlot slot = entry != null ? (SleepSlot) entry.getData() : null;
                            if (slot != null) {
                                Calendar cl = Calendar.getInstance();
                                // The bar x counts minutes from the first recording's start: e.g.
                                // start 1,000,000 s and x 90 give 1,000,000 + 90 * 60 = 1,005,400
                                // s, then times 1000 for milliseconds.
                                if (isToday)
                                    cl.setTimeInMillis((long) (recordingFirst.startDateGMT() + ((int) h.getX() * 60)) * 1000);
                                else
                                    cl.setTimeInMillis((long) (recordingFirst.startDateGMT() + ((int) h.getX() * 60)) * 1000);
                                String time = fmt.format(cl.getTime());
                                // The bar height set by updateAll (4 minus the stage value) is
                                // used as the index into sleep_types_array.
                                String type = getResources().getStringArray(R.array.sleep_types_array)[(int) h.getY()];
                                sleepLabel.setText(getResources().getString(R.string.sleep_slider, type, time));
                            } else {
                                sleepLabel.setText("");
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        dayLabel.setVisibility(View.VISIBLE);
                        sleepLabel.setVisibility(View.INVISIBLE);
                        break;
                }
                // Returning true consumes every event, so the chart's own touch handling never
                // runs on this view.
                return true;
            }
        });

        barGraphSleep.setBorderColor(0xFF808080); // grey


        // Marker whose bubble is pushed off the visible area by getOffset, so only the dashed line
        // drawn in draw is seen at the highlighted x.
        barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(), R.layout.tip_layout_dark) {
            private MPPointF mOffset;
            LinearGradient gradient = null;
            Paint linePaint = null;
            boolean drawDashedLine = false;
            boolean drawIcon = false;
            float xOffset = 0;

            @Override
            public void refreshContent(Entry e, Highlight h) {
                View alarmLegend = findViewById(R.id.legendSleepAlarm);
                if (h instanceof TypedHighlight) {
                    TypedHighlight typedHighlight = (TypedHighlight) h;
                    switch (typedHighlight.type) {
                        case ALARM:
                            alarmLegend.setVisibility(View.VISIBLE);
                            drawDashedLine = true;
                            xOffset = 0;
                            drawIcon = true;
                            break;
                        case RECORDING_START:
                            alarmLegend.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = -Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        case RECORDING_END:
                            alarmLegend.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;

                        default:
                            throw new AssertionError("Unhandled type: " + typedHighlight.type);
                    }
                } else {
                    alarmLegend.setVisibility(View.INVISIBLE);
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
                posx += xOffset;
                if (drawDashedLine) {
                    // Paint and gradient are built lazily on the first draw and reused; the dash
                    // is 4 dp long with a gap of half that, but at least 3 px.
                    if (linePaint == null) {
                        linePaint = new Paint();
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(4f);
                        float dp = Utils.convertDpToPixel(4);
                        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{dp, Math.max(3f, dp / 2f)}, 0);
                        linePaint.setPathEffect(dashPathEffect);
                    }
                    if (gradient == null) {
                        // The gradient runs vertically from the marker height to the canvas height
                        // using recording_alarm_time_colors.
                        gradient = new LinearGradient(0, getHeight(), 0, canvas.getHeight(),
                                getResources().getIntArray(R.array.recording_alarm_time_colors),
                                null, Shader.TileMode.CLAMP);

                        linePaint.setShader(gradient);
                    }

                    canvas.drawLine(posx, drawIcon ? getHeight() : 0, posx, (float) barGraphSleep.getPixelForValues(0, 0, YAxis.AxisDependency.LEFT).y, linePaint);
                }
            }
        });
    }

    /**
     * Reloads the day's sleep summary and rebuilds the chart, labels, totals and ring. Bars are
     * placed one per slot at x = 1, 2, 3 …, empty bars separate recordings, trailing awake time of
     * the last recording is trimmed, and the chart is padded to at least 60 bars.
     */
    private void updateAll() {
        Database database = Database.database();
        final int GOAL_SECONDS = database.userConfig().goal().sleepSecs();
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        // Today is looked up in host local time; past days use band local time, matching the time
        // zones chosen for the labels below.
        recording = database.sleepSummaryForYearMonthDay(year, month, day, isToday ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL, DataFormat.NapInclusion.YES);

        int timeAsleep = recording.totalSleepTimeSecs();
        int timeAwake = recording.totalAwakeTimeSecs();
        int timeLight = recording.totalLightSleepTimeSecs();
        int timeDeep = recording.totalDeepSleepTimeSecs();
        int timeAsleepToday = timeLight + timeDeep;
        // Integer division in seconds to minutes, e.g. 5,430 s of awake time gives minutesAwake
        // 90, which is also the width of the gap drawn between recordings.
        int timeInBed = (timeAwake + timeLight + timeDeep) / 60;
        int minutesAwake = timeAwake / 60;

        // progress is a fraction and percentAchieved a truncated percent: 25,200 s asleep against
        // a 28,800 s goal gives 0.875 and 87.
        float progress = (float) timeAsleep / GOAL_SECONDS;
        int percentAchieved = 100 * timeAsleep / GOAL_SECONDS;
        ProgressRing ring = (ProgressRing) root.findViewById(R.id.progress_ring_sleep);
        // justSynced is set by bandEvent, so the ring animates only on the first update after a
        // sync and is set directly otherwise.
        if (justSynced) {
            ring.animateProgress(progress);
            justSynced = false;
        } else {
            ring.setProgress(progress);
        }

        List<String> xVals = new ArrayList<String>();
        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        SleepBarDataSet dataset = null;
        // Clears the old data and highlights before the new data set is built.
        barGraphSleep.clear();
        dayRecordingCount = recording.numberSleepRecordings();
        // With count 0 the index first becomes -1 and is then raised to 0 by the next line.
        if (dayRecordingIndex >= dayRecordingCount) dayRecordingIndex = dayRecordingCount - 1;
        if (dayRecordingIndex < 0) dayRecordingIndex = 0;
        String averageSleepString;
        String timeAsleepTodayString;
        String timeAwakeString;
        String timeLightString;
        String timeDeepString;
        CharSequence sessionCountString;
        // No recordings: all durations show 0:00, averages show the no-value string, and the
        // create button replaces the manual entry controls.
        if (dayRecordingCount == 0) {
            timeAsleepTodayString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(0);
            timeLightString = timeAsleepTodayString;
            timeDeepString = timeLightString;
            averageSleepString = getString(R.string.no_value);
            timeAwakeString = timeAsleepTodayString;
            sessionCountString = getString(R.string.no_value);
            xLabelStart.setText("");
            xLabelEnd.setText("");
            manualEntry.setVisibility(View.GONE);
            buttonCreateRecord.setVisibility(View.VISIBLE);
        } else {
            buttonCreateRecord.setVisibility(View.INVISIBLE);

            SleepRecording[] recordings;
            boolean fromManualRecording = false;
            // A failure to read the recordings is logged and treated like an empty day.
            try {
                recordings = recording.recordingSummary().recordings();
                // The edit and delete buttons in manualEntry are only offered when the day holds
                // exactly one manually created recording.
                if (recordings.length == 1 && recordings[0].isManuallyCreated()) {
                    fromManualRecording = true;
                }
            } catch (Exception e1) {
                recordings = new SleepRecording[0];
                e1.printStackTrace();
            }
            if (recordings.length == 0) {
                timeAsleepTodayString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(0);
                timeLightString = timeAsleepTodayString;
                timeDeepString = timeLightString;
                averageSleepString = getString(R.string.no_value);
                timeAwakeString = timeAsleepTodayString;
                sessionCountString = getString(R.string.no_value);
            } else {
                manualEntry.setVisibility(fromManualRecording ? View.VISIBLE : View.GONE);
                List<BarEntry> yVals = new ArrayList<BarEntry>();
                // Host offset in seconds, compared below with the band time zones, which are also
                // in seconds (they are multiplied by 1000 for Joda).
                long tz = WatchHelper.hostGmtOffsetMillis() / 1000;
                long endGMT = 0;
                long lastAwakeGMT = 0;
                int endTime = 0;
                int trimmedAwake = 0;
                int timeToSleepTotalSecs = 0;
                int timeToSleepCount = 0;
                int lastAwakeIndex = 0;
                boolean sameTimeZone = false;
                int awakeAfterAsleep = 0;
                // endTime is the running bar x; each slot adds one bar, and each recording after
                // the first is preceded by a run of empty bars.
                for (int recordingIdx = 0; recordingIdx < recordings.length; ++recordingIdx) {
                    SleepRecording record = recordings[recordingIdx];
                    SleepSlotSummary slotSummary = record.sleepSlotSummary();
                    SleepSlot[] sleepSlots = slotSummary.sleepSlotArray();

                    int[] smartAlarmFireTimes = record.smartAlarmFireDateArrayGMT();

                    // Time-to-sleep is averaged only over recordings that report a non-zero value.
                    if (slotSummary.timeToSleepSecs() != 0) {
                        timeToSleepTotalSecs += slotSummary.timeToSleepSecs();
                        ++timeToSleepCount;
                    }

                    // Gap bars get x values endTime-minutesAwake+1 .. endTime: e.g. endTime 300
                    // and minutesAwake 20 give bars 301..320 with height 0 and null data.
                    if (recordingIdx != 0) {
                        // leave a gap of empty bars between recordings
                        endTime += minutesAwake;
                        for (int min = 0; min < minutesAwake; ++min) {
                            yVals.add(new BarEntry(endTime - minutesAwake + min + 1, 0, null));
                            xVals.add(null);
                        }
                    }

                    // go through this recording
                    boolean prevWasSleep = false;
                    int smartAlarmFireTimeIndex = 0;
                    for (int sleepSlotIdx = 0; sleepSlotIdx < sleepSlots.length; ++sleepSlotIdx) {
                        // Incremented before the bar is added, so the first slot of the day sits
                        // at x 1.
                        ++endTime;
                        xVals.add(null);
                        // Counts each switch from light or deep sleep back to awake as one
                        // awakening.
                        switch (sleepSlots[sleepSlotIdx].sleepType()) {
                            case AWAKE:
                                // check for awake during sleep
                                if (prevWasSleep) {
                                    // record an awake slot in the middle of sleep
                                    ++awakeAfterAsleep;
                                }
                                prevWasSleep = false;
                                break;
                            case LIGHT:
                            case DEEP:
                                prevWasSleep = true;
                                break;
                            default:
                                throw new AssertionError();
                        }

                        // For the last recording, once the current and final slots are both awake,
                        // seven slots spaced STEP apart are sampled; if all are awake the loop
                        // stops, the remaining slots get no bars, and their span becomes
                        // trimmedAwake.
                        if (recordingIdx == recordings.length - 1) {
                            // when this is the last recording, check if the rest of it is awake
                            boolean allZeroesAtEnd = false;
                            int sleepTimeInLastSecond = 0;
                            if (sleepSlots[sleepSlotIdx].sleepType().equals(DataFormat.SleepStage.AWAKE)
                                    && sleepSlots[sleepSlots.length - 1].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                                // E.g. 100 slots at index 60 gives STEP (99 - 60) / 8 = 4, so
                                // slots 64, 68 … 88 are checked; with fewer than 8 slots left STEP
                                // is 0 and every check hits the current awake slot.
                                final int STEP = (sleepSlots.length - 1 - sleepSlotIdx) / 8;
                                allZeroesAtEnd = true;
                                sleepTimeInLastSecond = sleepSlots[sleepSlots.length - 1].timeGMTSecs() - sleepSlots[sleepSlotIdx].timeGMTSecs();
                                for (int idx = 1; idx < 8; ++idx) {
                                    int checkIdx = sleepSlotIdx + STEP * idx;
                                    if (!sleepSlots[checkIdx].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                                        allZeroesAtEnd = false;
                                        break;
                                    }
                                }
                            }
                            if (allZeroesAtEnd) {
                                trimmedAwake = sleepTimeInLastSecond;
                                break;
                            }
                        }

                        // Remembers the latest slot where sleep turns to awake; it can later cut
                        // the chart and the end label at the final wake-up.
                        if (sleepSlotIdx > 0) {
                            DataFormat.SleepStage prevState = sleepSlots[sleepSlotIdx - 1].sleepType();
                            DataFormat.SleepStage currentState = sleepSlots[sleepSlotIdx].sleepType();
                            if ((prevState.equals(DataFormat.SleepStage.DEEP) || prevState.equals(DataFormat.SleepStage.LIGHT)) && currentState.equals(DataFormat.SleepStage.AWAKE)) {
                                lastAwakeIndex = sleepSlotIdx;
                            }
                        }

                        // Bar height is 4 minus the stage value; SleepBarDataSet colours heights
                        // up to 1, 2 and 3 with colours 0, 1 and 2.
                        final int invertedY = 4 - sleepSlots[sleepSlotIdx].sleepType().value();
                        yVals.add(new BarEntry(endTime, invertedY, sleepSlots[sleepSlotIdx]));

                        // Fire times are consumed in order, at most one per slot, as soon as a
                        // slot's time reaches the next one; each call passes a one-element array,
                        // so the last alarm reached is the one requested.
                        if (smartAlarmFireTimeIndex < smartAlarmFireTimes.length) {
                            final int smartAlarmFireTime = smartAlarmFireTimes[smartAlarmFireTimeIndex];
                            if (smartAlarmFireTime <= sleepSlots[sleepSlotIdx].timeGMTSecs()) {
                                TypedHighlight[] highlight = {new TypedHighlight(endTime, SleepMarkerType.ALARM)};
                                barGraphSleep.highlightValues(highlight);
                                ++smartAlarmFireTimeIndex;
                            }
                        }

                    }
                    // Trimming at the final wake-up only happens when the bars so far are exactly
                    // this recording's slots and it ends awake. Bars from lastAwakeIndex onward
                    // are removed and lastAwakeGMT kept; otherwise lastAwakeIndex is reset to 0,
                    // which disables the end-label adjustment below.
                    try {
                        Calendar.getInstance().setTimeInMillis(sleepSlots[lastAwakeIndex].timeGMTSecs() * 1000L);
                        if (sleepSlots.length == yVals.size()
                                && sleepSlots[sleepSlots.length - 1].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                            if (recordingIdx == recordings.length - 1) {
                                // drop the bars after the last change from sleep to awake
                                for (int size = yVals.size(); lastAwakeIndex < size; size = yVals.size()) {
                                    yVals.remove(lastAwakeIndex);
                                    xVals.remove(lastAwakeIndex);
                                    Log.d("ScreenSleep", "remove item");
                                }
                                lastAwakeGMT = sleepSlots[lastAwakeIndex].timeGMTSecs();
                            } else {
                                lastAwakeIndex = 0;
                            }
                        } else {
                            lastAwakeIndex = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Becomes true if any recording starts and ends in the host's offset, which
                    // hides the offset text on the labels.
                    if (record.bandTimeZone() == tz && record.bandTimeZoneEnd() == tz) {
                        sameTimeZone = true;
                    }
                    // An awake slot that ends the recording is a final wake-up, not an awakening
                    // during sleep, so it is taken back from the count.
                    if (awakeAfterAsleep > 0 && sleepSlots[sleepSlots.length - 1].sleepType() == DataFormat.SleepStage.AWAKE) {
                        --awakeAfterAsleep;
                    }
                    // After the loop this holds the last recording's end time, the base for the
                    // end label.
                    endGMT = record.endDateGMT();
                }
                // Pads short nights to 60 bars and moves the end time one minute per bar: endTime
                // 45 adds 15 bars and 900 s.
                while (endTime < 60) {
                    // fill end with zeroes to show a full hour
                    xVals.add(null);
                    yVals.add(new BarEntry(endTime, 0, null));
                    ++endTime;
                    endGMT += 60L;
                }
                recordingFirst = recordings[0];
                recordingLast = recordings[recordings.length - 1];

                DateTimeFormatter timeFormatter1, timeFormatter2;
                if (isToday) {
                    timeFormatter1 = timeFormatter;
                    timeFormatter2 = timeFormatter1;
                } else {
                    // Past days print each label in the band's own offset, converting seconds to
                    // milliseconds.
                    timeFormatter1 = timeFormatter.withZone(DateTimeZone.forOffsetMillis(recordingFirst.bandTimeZone() * 1000));
                    timeFormatter2 = timeFormatter.withZone(DateTimeZone.forOffsetMillis(recordingLast.bandTimeZoneEnd() * 1000));
                }


                // The end label time drops trimmed trailing awake time. If a final wake-up was
                // found it moves to that slot and trimmedAwake becomes the cut span: e.g. end
                // 10,000 s and wake-up 9,400 s give 600 s.
                long finalEndGMT = endGMT - trimmedAwake;
                if (lastAwakeIndex != 0) {
                    trimmedAwake = (int) (finalEndGMT - lastAwakeGMT);
                    finalEndGMT = lastAwakeGMT;
                }
                if (sameTimeZone) {
                    xLabelStart.setText(timeFormatter1.print((long) recordingFirst.startDateGMT() * 1000));
                    xLabelEnd.setText(timeFormatter2.print(finalEndGMT * 1000));
                } else {
                    // When the zones differ, each label shows its offset on a second line: the
                    // host offset for today, the band offset otherwise.
                    xLabelStart.setText(String.format("%s\n(%s)", timeFormatter1.print((long) recordingFirst.startDateGMT() * 1000), WatchHelper.formatOffset(isToday ?  (int) tz : recordingFirst.bandTimeZone())));
                    xLabelEnd.setText(String.format("%s\n(%s)", timeFormatter2.print(finalEndGMT * 1000), WatchHelper.formatOffset(isToday ?  (int) tz : recordingLast.bandTimeZoneEnd())));

                }
                // Each recording after the first adds one awakening: two recordings with three
                // mid-sleep awakenings give 4.
                int numberAwake = awakeAfterAsleep + (recordings.length - 1);
                // Integer average in seconds; with no non-zero entries the total, which is then 0,
                // is shown.
                int timeToSleep = timeToSleepCount != 0 ? timeToSleepTotalSecs / timeToSleepCount : timeToSleepTotalSecs;

                dataset = new SleepBarDataSet(yVals, null);
                dataset.setColors(barColors);
                dataset.setBarShadowColor(0xFFFFFFFF); //white
                dataset.setHighlightEnabled(true);
                dataSets.add(dataset);
                timeAsleepTodayString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(timeAsleepToday);
                timeLightString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(timeLight);
                timeDeepString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(timeDeep);
                averageSleepString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(timeToSleep);
                WatchHelper.formatDurationSecondsAsHoursColonMinutes(timeAwake - trimmedAwake);
                timeAwakeString = WatchHelper.formatDurationSecondsAsHoursColonMinutes(timeAwake);
                // A day whose recordings hold no light or deep sleep shows no average and no
                // awakening count.
                if (timeAsleepToday == 0) {
                    averageSleepString = getString(R.string.no_value);
                    sessionCountString = getString(R.string.no_value);
                } else {
                    // The plural string is split around the printed number so the number gets the
                    // awakenings style and the text before and after it the light label style.
                    String numAwakeFormat = getResources().getQuantityString(R.plurals.sleep_awake, numberAwake, numberAwake);
                    String numAwakeValue = String.format("%d", numberAwake);
                    int valueStart = numAwakeFormat.indexOf(numAwakeValue);
                    int valueEnd = valueStart + numAwakeValue.length();
                    int wholeEnd = numAwakeFormat.length();

                    SpannableString numAwakeFormatted = new SpannableString(numAwakeFormat);
                    Activity act = getLatchedActivity();
                    TextAppearanceSpan redColor = new TextAppearanceSpan(act, R.style.TextSleepAwakeningsValue);
                    TextAppearanceSpan lightGrey1 = new TextAppearanceSpan(act, R.style.TextLabelLight);
                    TextAppearanceSpan lightGrey2 = new TextAppearanceSpan(act, R.style.TextLabelLight);
                    if (valueStart > 0)
                        numAwakeFormatted.setSpan(lightGrey1, 0, valueStart, 0);
                    numAwakeFormatted.setSpan(redColor, valueStart, valueEnd, 0);
                    if (valueEnd < wholeEnd)
                        numAwakeFormatted.setSpan(lightGrey2, valueEnd, wholeEnd, 0);

                    sessionCountString = numAwakeFormatted;
                }
            }
        }
        // When no recordings were drawn, dataSets is empty and the chart gets empty data.
        BarData data = new BarData(dataSets);
        data.setDrawValues(false);
        data.setBarWidth(1f);
        barGraphSleep.setData(data);

        ((TextView) root.findViewById(R.id.textSleepTotal)).setText(timeAsleepTodayString);
        ((TextView) root.findViewById(R.id.textSleepLight)).setText(timeLightString);
        ((TextView) root.findViewById(R.id.textSleepDeep)).setText(timeDeepString);
        ((TextView) root.findViewById(R.id.textSleepAsleepAverage)).setText(averageSleepString);
        ((TextView) root.findViewById(R.id.textSleepTotalAwake)).setText(timeAwakeString);
        ((TextView) root.findViewById(R.id.textSleepSessions)).setText(sessionCountString);


        // only allow dates after the first recorded date
        arrowRight.setEnabled(canMoveForward());
        arrowLeft.setEnabled(canMoveBackward());

        // Calendar months are zero-based, hence month - 1; clear() zeroes the time fields first.
        Calendar cl = Calendar.getInstance();
        cl.clear();
        cl.set(year, month - 1, day);
        String dateText = getColloquialDate(cl.getTime(), 0, 0);
        dayLabel.setText(dateText);

        ((TextView) root.findViewById(R.id.textSleepTotalActualPercent)).setText(getString(R.string.legend_percent_goal, percentAchieved));

        // Runs last so the blink starts only after the ring and labels are updated.
        maybeStartTipAnimation();
    }

    /**
     * Blinks the progress rings to point at the sleep tip, unless they are already blinking,
     * today's sleep tip was viewed, or sharing is enabled.
     */
    private void maybeStartTipAnimation() {
        if (layoutProgressRings.getAnimation() == null) {
            // Begin the animation for the tip lights only if they aren't already going
            if (isTodaysTipViewed(TipScreen.TipType.sleep_tip))
                return;

            if (isShareEnabled())
                return;

            Animation lightsAnim = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.circular_blink_tip);
            layoutProgressRings.startAnimation(lightsAnim);
        }
    }

    @Override
    public void bandEvent(BandEvent ev) {
        Activity act = getLatchedActivity();
        switch (ev.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (act != null) {
                    act.runOnUiThread(updateAllRunnable);
                }
        }
    }

    /**
     * Set by bandEvent, cleared by updateAll after one animated ring update.
     */
    private boolean justSynced;

    /**
     * Shared by bandEvent and onNewData so both refresh paths run the same rebuild on the UI
     * thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.arrow_left) {
            date = date.plusDays(-1);
            checkIsToday();
            updateAll();
        } else if (id == R.id.arrow_right) {
            date = date.plusDays(1);
            checkIsToday();
            updateAll();
        } else if (id == R.id.sleep_info) {
            // With no recordings the info button goes straight to creating one for this day;
            // otherwise the user picks a recording or the create option.
            if (dayRecordingCount == 0) {
                Bundle args = new Bundle();
                args.putLong("dateMS", date.toDate().getTime());
                showScreen(new RecordingDetailFragment(), args);
            } else
                showChooseRecordingDialog();
        } else if (id == R.id.button_create_record) {
            Bundle args = new Bundle();
            args.putLong("dateMS", date.toDate().getTime());
            showScreen(new RecordingDetailFragment(), args);
        } else if (id == R.id.button_edit_record || id == R.id.button_delete_record) {
            // These buttons are only shown when the day holds a single manual recording.
            Bundle args = new Bundle();
            // Opens the only recording of the day, the one that made manualEntry visible.
            args.putLong("dbid", recording.recordingSummary().recordings()[0].dbid());
            showScreen(new RecordingDetailFragment(), args);
        } else if (id == R.id.progress_rings) {
            // Stop the tip's animation so it only plays once
            layoutProgressRings.setAnimation(null);
            fetchCoachItem(TipScreen.TipType.sleep_tip, false);
        }
    }

    /**
     * Lists one row per recording with its start-end times, then a final create row; the dialog is
     * kept so onItemClick can dismiss it.
     */
    private void showChooseRecordingDialog() {
        final Activity act = getLatchedActivity();
        AlertDialog.Builder b = newDialogBuilder();
        b.setTitle(R.string.sleep_recording_choose);
        LayoutInflater li = LayoutInflater.from(act);
        View v = li.inflate(R.layout.list_v, null);
        b.setView(v);
        ListView lv = (ListView) v.findViewById(R.id.list);
        lv.setOnItemClickListener(this);
        SleepRecording[] recordings = recording.recordingSummary().recordings();
        List<String> items = new ArrayList<String>(recordings.length + 1);
        for (int i = 0; i < recordings.length; i++) {
            SleepRecording recording = recordings[i];
            DateTimeFormatter timeFormatter1, timeFormatter2;
            if (isToday) {
                timeFormatter1 = timeFormatter;
                timeFormatter2 = timeFormatter1;
            } else {
                timeFormatter1 = timeFormatter.withZone(DateTimeZone.forOffsetMillis(recording.bandTimeZone() * 1000));
                timeFormatter2 = timeFormatter.withZone(DateTimeZone.forOffsetMillis(recording.bandTimeZoneEnd() * 1000));
            }
            String item = getString(R.string.sleep_recording_chooser_range, timeFormatter1.print((long) recording.startDateGMT() * 1000), timeFormatter2.print((long) recording.endDateGMT() * 1000));
            items.add(item);
        }
        items.add(getString(R.string.sleep_recording_create_new));
        lv.setAdapter(new ArrayAdapter<String>(act, R.layout.list_item_simple, R.id.text1, items));
        b.setNegativeButton(R.string.cancel, null);
        b.setCancelable(true);
        chooseRecordingDialog = b.show();
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        Bundle args = new Bundle();
        if (position == recording.recordingSummary().recordings().length)
            args.putLong("dateMS", date.toDate().getTime());
        else
            args.putLong("dbid", recording.recordingSummary().recordings()[position].dbid());
        showScreen(new RecordingDetailFragment(), args);
        chooseRecordingDialog.dismiss();
    }

    /**
     * Keeps isToday in step with date, which decides the time zones used and whether onResume
     * resets date.
     */
    private void checkIsToday() {
        isToday = date.equals(LocalDate.now());
    }

    /**
     * Enables the right arrow when the shown day is before today or before the most recent sleep
     * date: e.g. showing yesterday always allows moving forward.
     */
    private boolean canMoveForward() {
        DataFormat.CalendarDate latestDate = new DataFormat.CalendarDate();
        Database.database().mostRecentSleepDate(latestDate, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES);
        LocalDate latest = new LocalDate(latestDate.year, latestDate.month, latestDate.day);
        LocalDate today = LocalDate.now();

        boolean hasLatest = date.compareTo(today) < 0;
        boolean isPrevDate = date.compareTo(latest) < 0;
        return hasLatest || isPrevDate;
    }

    /**
     * Enables the left arrow only while the oldest recorded sleep date is strictly before the
     * shown day.
     */
    private boolean canMoveBackward() {
        Date oldest = ChronometerUnitsAndDates.toDate(oldestDate);
        return oldest.compareTo(date.toDate()) < 0;
    }

    @Override
    protected void onNewData() {
        Activity act = getLatchedActivity();
        if (act != null) {
            act.runOnUiThread(updateAllRunnable);
        }
    }

    @Override
    protected Object getShareRecording() {
        if (dayRecordingIndex >= recording.numberSleepRecordings()) return null;
        return recording;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    protected List<com.valvator.applications.chronometer.GPSTracking.LocationRecord> getShareGPSRecoreding() {
        return null;
    }

    /**
     * Bar data set that colours each bar by its height instead of by its index in the colour list.
     */
    public class SleepBarDataSet extends BarDataSet {
        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            if (this.getEntryForIndex(index).getY() <= 1)
                return this.mColors.get(0);
            else if (this.getEntryForIndex(index).getY() <= 2)
                return this.mColors.get(1);
            else if (this.getEntryForIndex(index).getY() <= 3)
                return this.mColors.get(2);
            else
                return this.mColors.get(0);
        }
    }
}
