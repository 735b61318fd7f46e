/*
 * Shows one period of step activity from a fitness band database, either a day, a week or a month,
 * as a filled line chart with a progress ring and totals for steps, distance, calories and active
 * time. The mode string and a start time come in through the arguments built by newInstance, and
 * onCreateView turns them into the date being shown. updateAll rebuilds the chart, the totals and
 * a set of fixed chart highlights; it runs on resume, on the day arrows and when a band sync
 * finishes. In day mode the highlights mark workouts, HRM sessions and the slot where the goal was
 * passed. ChartTouchListener uses the entry data and highlights to show a tooltip label or open
 * the matching workout or heart-rate screen.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.valvator.applications.chronometer.fragments.HeartRateFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class StepsChartFragment extends ShareableFragment implements View.OnClickListener, com.telnonex.band.BandEventListener {

    private View root;
    private LineChart lineGraphSteps;
    private TextView dayLabel;
    private TextView stepsLabel;
    private View layoutProgressRings;

    /**
     * Day being shown; set from the "calendar" argument in onCreateView and moved one day at a
     * time by the arrow buttons.
     */
    private org.joda.time.LocalDate date;
    /**
     * Chooses the database time mode in day mode: HOST_LOCAL when the shown date is today,
     * BAND_LOCAL otherwise; checkIsToday refreshes it after each arrow press.
     */
    private boolean isToday = true;

    /**
     * Set by bandEvent when a sync ends, so the next updateAll animates the ring instead of
     * jumping; each ring update clears it again.
     */
    private boolean justSynced;

    /**
     * Mode string, one of "day", "week" or "month"; any other value makes every branch of
     * onCreateView and updateAll skip, leaving an empty chart and zero totals.
     */
    private String time;

    private View arrowLeft, arrowRight;

    private com.telnonex.band.Database database;

    /**
     * Filled in onResume by the database and read by updateAll to decide whether the left arrow
     * can go back further.
     */
    private com.telnonex.band.DataFormat.CalendarDate oldestActivity = new com.telnonex.band.DataFormat.CalendarDate();

    /**
     * Highlights that stay on the chart between touches; updateAll replaces them, and the touch
     * listener shows them plus the touched point while a finger is down and restores them on
     * release.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();

    /**
     * Day summary last loaded by updateAll; only the day branch assigns it, so getShareRecording
     * depends on a day-mode update having run.
     */
    private com.telnonex.band.ActivitySummary2 recording;

    /**
     * Workouts of the shown day; the int stored as entry data for a workout slot is an index into
     * this array, and the touch listener sends its dbids to the workout screen.
     */
    private com.telnonex.band.ActivitySummary[] workouts = new com.telnonex.band.ActivitySummary[0];

    /**
     * HRM sessions of the shown day kept for the chart; a session's position here, plus 100, is
     * stored as entry data so the touch listener can open it.
     */
    private ArrayList<com.telnonex.data.RecordingSpan> hrmSessions = new ArrayList<>();

    /**
     * Stores the mode and the current time; every onCreateView rebuilds date from this stored
     * time, so a recreated view returns to the day the fragment was made on.
     */
    public static StepsChartFragment newInstance(final String time) {
        final StepsChartFragment stepsChart = new StepsChartFragment();
        Bundle args = new Bundle();
        args.putString("time", time);
        args.putLong("calendar", System.currentTimeMillis());
        stepsChart.setArguments(args);
        return stepsChart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views found here are kept in fields because updateAll and the touch listener read and
        // write them on every refresh.
        root = inflater.inflate(R.layout.fragment_steps, container, false);

        lineGraphSteps = (LineChart) root.findViewById(R.id.lineGraphSteps);

        arrowLeft = root.findViewById(R.id.arrowLeft);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.dayLabel);

        stepsLabel = (TextView) root.findViewById(R.id.stepsLabel);
        // Hidden until a finger is on the chart; the touch listener shows it on down or move and
        // hides it on up.
        stepsLabel.setVisibility(View.INVISIBLE);

        layoutProgressRings = root.findViewById(R.id.layoutProgressRings);
        layoutProgressRings.setOnClickListener(this);

        Bundle args = getArguments();
        time = args.getString("time");
        date = new org.joda.time.LocalDate(new Date(args.getLong("calendar")));

        // Only one footer is visible per mode; the month footer also gets its first and last day
        // labels, such as "1 Feb" and "29 Feb" in a leap-year February, from getActualMaximum.
        if (time.equals("day")) {
            root.findViewById(R.id.layoutFooterDay).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutFooterWeek).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutFooterMonth).setVisibility(View.INVISIBLE);
        } else if (time.equals("week")) {
            root.findViewById(R.id.layoutFooterDay).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutFooterWeek).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutFooterMonth).setVisibility(View.INVISIBLE);

        } else if (time.equals("month")) {
            root.findViewById(R.id.layoutFooterDay).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutFooterWeek).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutFooterMonth).setVisibility(View.VISIBLE);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date.toDate());

            TextView first = (TextView) root.findViewById(R.id.first_month);
            first.setText("1 " + getMonthForInt(calendar.get(Calendar.MONTH)));

            TextView last = (TextView) root.findViewById(R.id.last_month);
            last.setText(calendar.getActualMaximum(Calendar.DATE) + " " + getMonthForInt(calendar.get(Calendar.MONTH)));
        }

        // Must run before updateAll, which relies on the marker and touch listener being attached.
        configureGraph();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i("onResume ACTIVITY", "IsCalled");

        // Registered only while resumed; onPause removes it, so sync events never reach a paused
        // fragment.
        BandEventDispatcher.addBandEventListener(this);

        // Loads the oldest stored activity date into the shared field before updateAll reads it
        // for the left arrow.
        com.telnonex.band.Database.database().oldestActivityDate(oldestActivity, com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL);

        String name = getView().getParent().getClass().getName();

        Log.i("XXClassName", name);

        // The title is set only when this fragment is not hosted directly in a ViewPager, judged
        // by the class name of the parent view.
        if (!name.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.week_activity_title));
        }

        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    protected Object getShareRecording() {
        // A day with zero steps gives nothing to share; otherwise the loaded day summary is
        // returned.
        if (recording.totalSteps() == 0)
            return null;
        else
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

    @Override
    protected void onNewData() {
        // The activity may be gone while data still arrives; without one the refresh is skipped.
        final Activity activity = getLatchedActivity();
        if (null != activity)
            activity.runOnUiThread(updateAllRunnable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Arrow presses move the date by one day in every mode, then refresh isToday before
        // reloading so the right time mode is used.
        if (id == R.id.arrowLeft) {
            date = date.plusDays(-1);
            checkIsToday();
            updateAll();
        } else if (id == R.id.arrowRight) {
            date = date.plusDays(1);
            checkIsToday();
            updateAll();
        } else if (id == R.id.layoutProgressRings) {
            // Tapping the rings opens the activity screen with type "move".
            Bundle args = new Bundle();
            args.putString("type", "move");
            showScreen(new ActivitySleepFragment(), args);
        }
    }

    /**
     * Sets up a bare chart: both Y axes, the X axis, the description and the legend are hidden,
     * and the left axis starts at zero so the fill always reaches the baseline.
     */
    private void configureGraph() {
        YAxis leftAxis = lineGraphSteps.getAxisLeft();
        lineGraphSteps.getAxisRight().setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);
        leftAxis.setAxisMinimum(0f);

        XAxis xAxis = lineGraphSteps.getXAxis();
        xAxis.setEnabled(false);

        // Touch stays enabled while drag, scale and double-tap zoom are off, so the custom
        // listener set below handles all gestures.
        lineGraphSteps.setTouchEnabled(true);

        // disable scaling and dragging
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);

        lineGraphSteps.setDoubleTapToZoomEnabled(false);

        lineGraphSteps.setDrawGridBackground(false);

        lineGraphSteps.setBorderColor(0xff808080);
        lineGraphSteps.getLegend().setEnabled(false);

        // The marker draws the activity icon for each highlighted point; see
        // StepsMarkerView.refreshContent for how the stack index picks the icon.
        StepsMarkerView mv = new StepsMarkerView(getContext(), R.layout.marker_view);
        lineGraphSteps.setMarker(mv);

        lineGraphSteps.setOnTouchListener(new ChartTouchListener());
    }

    /**
     * Rebuilds everything for the current date and mode: loads the data, fills the chart entries
     * and highlights, updates the ring and the text totals, then replaces fixedHighlights. Each
     * mode branch only fills the shared locals; the chart and text updates at the end are common
     * to all three.
     */
    private void updateAll() {

        if (null == database)
            database = com.telnonex.band.Database.database();

        // Daily step goal; the day, week and month progress values are all measured against it.
        int stepLimit = database.userConfig().goal().completedThreshold();

        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        float progress = 0;
        double stepsPerThousand = 0;
        int stepsTotal = 0;
        int RMRCals = 0;
        int calsDay = 0;
        int dist = 0;
        int activeTimeTotal = 0;

        ArrayList<Entry> values = new ArrayList<Entry>();
        LinkedList<Highlight> highlights = new LinkedList<>();

        if (time.equals("day")) {

            recording = database.activitySummaryForYearMonthDay(year, month, day, isToday ? com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL : com.telnonex.band.DataFormat.TimeMode.BAND_LOCAL);

            stepsTotal = recording.totalSteps();
            calsDay = (int) recording.totalKiloCalories();
            RMRCals = (int) recording.totalKiloCaloriesRMR();
            dist = (int) recording.totalDistanceMeters();
            activeTimeTotal = recording.totalActiveTimeSecs();

            // Float ratio for the ring, for example 7500 steps with a 10000 goal gives 0.75.
            progress = (float) stepsTotal / stepLimit;

            // Integer math: 7500 steps become 7500000, divided by 10000 gives 750, which the
            // progress text later rounds to 75. A zero goal throws ArithmeticException here and
            // the catch sets the value to 0.
            try {
                int steps = stepsTotal * 1000;
                stepsPerThousand = steps / stepLimit;
            } catch (Exception ex) {
                ex.printStackTrace();
                stepsPerThousand = 0;
            }

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progress);
            if (justSynced) {
                progressRing.animateProgress(progress);
                justSynced = false;
            } else {
                progressRing.setProgress(progress);
            }

            // Builds a java.util.Date at midnight of the shown day for the colloquial day label;
            // clear() drops the current time fields and the month is zero-based, hence month - 1.
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, day);
            Date calendarDate = calendar.getTime();

            dayLabel.setText(getColloquialDate(calendarDate, 1, 1));
            // The right arrow stays enabled while the shown date is before today or before the
            // most recent activity date.
            arrowRight.setEnabled(canMoveForward());
            org.joda.time.LocalDate oldestDate = new org.joda.time.LocalDate(oldestActivity.year, oldestActivity.month, oldestActivity.day);
            // The left arrow is enabled only while the oldest activity date is strictly before the
            // shown date.
            arrowLeft.setEnabled(oldestDate.isBefore(date));

            // 1800 seconds per slot splits the day into half-hour buckets, so a full day gives 48
            // slots and slot i starts i * 1800 seconds after the day's start.
            com.telnonex.band.ActivitySlotSummary[] slots = recording.slotSummaryUsingSecondsPerSlot(1800).activitySlotArray();
            int numberSlots = slots.length;

            lineGraphSteps.clear();

            ArrayList<String> labels = new ArrayList<>();

            // Asks for every stored workout, then keeps only those starting inside the day's GMT
            // window; the filtered array becomes the workouts field used for indexes.
            com.telnonex.band.DataFormat.TextRange textRange = new com.telnonex.band.DataFormat.TextRange();
            textRange.length = com.telnonex.band.Database.database().workoutRecordingCount();

            com.telnonex.band.ActivitySummary[] workoutSummary = null;
            if (textRange.length > 0) {
                workoutSummary = com.telnonex.band.Database.database().workoutRecordingsForRange(textRange);
                workouts = getWorkoutsForTimePeriod(workoutSummary, recording.startDateGMT(), recording.endDateGMT() - recording.startDateGMT());
            }

            // HRM sessions are kept only if they start within the day and have more than five
            // stored slots.
            List<com.telnonex.data.RecordingSpan> sensorsHRMSessionInfo = com.telnonex.data.ActivityStore2.getInstance().returnHRMSessionFromDatabase(recording.startDateGMT(), recording.endDateGMT());

            hrmSessions.clear();

            if (sensorsHRMSessionInfo != null) {
                for (com.telnonex.data.RecordingSpan session : sensorsHRMSessionInfo) {
                    if (session.timestampStart >= recording.startDateGMT() && session.timestampStart <= recording.endDateGMT()) {
                        if (com.telnonex.data.ActivityStore2.getInstance().returnHRMSlotFromDatabase(session.id) != null && com.telnonex.data.ActivityStore2.getInstance().returnHRMSlotFromDatabase(session.id).size() > 5) {
                            hrmSessions.add(session);
                        }
                    }
                }
            }

            // Running step total across slots, used to find the first slot where the goal is
            // reached.
            int lastWorkout = 0;
            boolean goalReached = false;
            boolean goalMarked = false;
            Log.d("ScreenActivity", "-------------------------");

            for (int i = 0; i < numberSlots; i++) {
                int value = slots[i].steps();
                lastWorkout += value;

                if (!goalReached && lastWorkout >= stepLimit) {
                    goalReached = true;
                }

                int sensorsHRMSessionInfoMatchedId = 0;

                // Matches sessions starting within this slot's window, both ends inclusive; when
                // several match, the last one in the list decides the stored position.
                if (hrmSessions != null) {
                    for (com.telnonex.data.RecordingSpan session : hrmSessions) {
                        if ((session.timestampStart >= recording.startDateGMT() + (i * 30 * 60)) &&
                                (session.timestampStart <= recording.startDateGMT() + (i * 30 * 60) + 1800)) {
                            sensorsHRMSessionInfoMatchedId = hrmSessions.indexOf(session);
                            Log.d("ScreenActivity", "We have STOP sensorsHRMSessionInfo.id: " + session.id + " Start: " + (recording.startDateGMT() + (i * 30 * 60)) + " " + "Stop: " + (recording.startDateGMT() + (i * 30 * 60) + 1800));
                            // offset by 100 so HRM session positions can be told apart from workout indexes
                            sensorsHRMSessionInfoMatchedId += 100;
                        }
                    }
                }

                // Index of the first workout in the workouts field that starts inside this slot,
                // or -1; the slot window is inclusive at both ends, so a start exactly on a
                // boundary matches the earlier slot first.
                int workoutId = getFirstWorkoutInRange(recording.startDateGMT() + (i * 30 * 60), 1800);
                com.telnonex.band.ActivitySummary[] workoutArray = null;

                if (workoutSummary != null)
                    workoutArray = getWorkoutsForTimePeriod(workoutSummary, recording.startDateGMT() + (i * 30 * 60), 1800);

                // X is the slot number and Y the slot's steps; the data set later, if any, is the
                // int the touch listener uses to open a screen.
                Entry entry = new Entry(i, (float) value);
                if (workoutId >= 0)
                    entry.setData(workoutId);

                // Set after the workout index, so when a slot has both, the HRM position replaces
                // the workout index.
                if (sensorsHRMSessionInfoMatchedId > 0)
                    entry.setData(sensorsHRMSessionInfoMatchedId);

                values.add(entry);

                // Time label for the slot, for example slot 3 gives "1:30" and slot 20 gives
                // "10:00".
                labels.add(String.format("%d:%02d", i / 2, (i % 2) * 30));

                // stack index 19 marks the goal, 20 an HRM session, lower values the workout type
                if (workoutId >= 0) {
                    // The last workout starting in the slot gives the activity type; without the
                    // full workout list the stopwatch type 0 is used.
                    if (workoutArray != null) {
                        com.telnonex.band.ActivitySummary multple = workoutArray[workoutArray.length - 1];
                        highlights.addLast(new WorkoutHighlight(i, 0, multple.activityTypeSummary()));
                    } else {
                        highlights.addLast(new WorkoutHighlight(i, 0, 0));
                    }
                } else if (goalReached && !goalMarked) {
                    // Added first so the goal highlight leads the list; it is marked once, in the
                    // first slot at or after the goal that has no workout.
                    highlights.addFirst(new WorkoutHighlight(i, 0, 19));
                    goalMarked = true;
                } else if (sensorsHRMSessionInfoMatchedId > 0) {
                    highlights.addLast(new WorkoutHighlight(i, 0, 20));
                }
            }
        }

        // Week mode sums seven daily rollups starting on Monday, one chart entry per day.
        if (time.equals("week")) {
            Calendar startWeek = Calendar.getInstance();
            startWeek.setFirstDayOfWeek(Calendar.MONDAY);
            startWeek.setTime(date.toDate());
            startWeek.set(Calendar.HOUR, 0);
            startWeek.set(Calendar.MINUTE, 0);
            startWeek.set(Calendar.SECOND, 0);

            Calendar endWeek = Calendar.getInstance();
            endWeek.setFirstDayOfWeek(Calendar.MONDAY);
            endWeek.setTime(date.toDate());
            endWeek.set(Calendar.HOUR, 0);
            endWeek.set(Calendar.MINUTE, 0);
            endWeek.set(Calendar.SECOND, 0);

            int daysWithSteps = 0;

            // Day i spans from the start calendar to the end calendar one day later, end
            // exclusive; DAY_OF_WEEK 2 is Calendar.MONDAY, so i = 0 is Monday and i = 6 is Sunday.
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    startWeek.set(Calendar.DAY_OF_WEEK, 2);
                    endWeek.set(Calendar.DAY_OF_WEEK, 3);
                } else {
                    startWeek.add(Calendar.DAY_OF_WEEK, 1);
                    endWeek.add(Calendar.DAY_OF_WEEK, 1);
                }

                com.telnonex.band.DataFormat.CalendarDate startOfWeek = ChronometerUnitsAndDates.toABDate(startWeek);
                com.telnonex.band.DataFormat.CalendarDate endOfWeek = ChronometerUnitsAndDates.toABDate(endWeek);
                com.telnonex.band.DataFormat.ActivitySummary summary = new com.telnonex.band.DataFormat.ActivitySummary();

                try {
                    database.rollupActivityFromStartDateToEndDateExclusive(startOfWeek, endOfWeek, summary);

                    values.add(new Entry(i, summary.stepsTotal));

                    stepsTotal += summary.stepsTotal;
                    calsDay += (int) summary.avgKCalsDay;
                    RMRCals += (int) summary.avgRMRCalsDay;
                    dist += (int) summary.dist;

                    activeTimeTotal += summary.activeTimeTotal;

                    // Only days with steps count toward the weekly target below, so days without
                    // data do not raise it.
                    if (summary.stepsTotal != 0) {
                        daysWithSteps++;
                    }
                } catch (Exception ex) {
                    // A failed rollup adds a zero entry, counts that day toward the target and
                    // stops the loop, so later days get no entries.
                    ex.printStackTrace();
                    Log.d("ScreenNewRecyclerViewAS", ex.getMessage());

                    values.add(new Entry(i, 0f));
                    stepsTotal += 0;
                    calsDay += 0;
                    RMRCals += 0;
                    dist += 0;
                    daysWithSteps++;
                    break;
                }
            }

            // Weekly target is counted days times the goal; for example 5 days at 10000 give
            // 50000, and 40000 steps give 0.8 on the ring and 800 for the progress text, shown as
            // 80.
            float weekProgress = (float) daysWithSteps * stepLimit;
            progress = (float) stepsTotal / weekProgress;
            stepsPerThousand = stepsTotal * 1000 / weekProgress;

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progress);
            if (justSynced) {
                progressRing.animateProgress(progress);
                justSynced = false;
            } else {
                progressRing.setProgress(progress);
            }

            // Label range runs from Monday to the following Sunday, for example "29 Jan - 4 Feb"
            // when the week crosses a month.
            Calendar startOfTheWeek = Calendar.getInstance();
            startOfTheWeek.setFirstDayOfWeek(Calendar.MONDAY);
            startOfTheWeek.setTime(date.toDate());
            startOfTheWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Calendar endOfTheWeek = (Calendar) startOfTheWeek.clone();
            endOfTheWeek.add(Calendar.DATE, 6);
            int first = startOfTheWeek.get(Calendar.MONTH);
            int second = endOfTheWeek.get(Calendar.MONTH);

            dayLabel.setText(startOfTheWeek.get(Calendar.DATE) + " " + getMonthForInt(first) + " - " + endOfTheWeek.get(Calendar.DATE) + " " + getMonthForInt(second));
        }

        if (time.equals("month")) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date.toDate());

            // Month mode shows the full month name as the title and one entry per day of the
            // month.
            dayLabel.setText(getMonthForInteger(calendar.get(Calendar.MONTH)));

            Calendar startMonth = Calendar.getInstance();
            startMonth.setTime(date.toDate());
            startMonth.set(Calendar.HOUR, 0);
            startMonth.set(Calendar.MINUTE, 0);
            startMonth.set(Calendar.SECOND, 0);

            Calendar endMonth = Calendar.getInstance();
            endMonth.setTime(date.toDate());
            endMonth.set(Calendar.HOUR, 0);
            endMonth.set(Calendar.MINUTE, 0);
            endMonth.set(Calendar.SECOND, 0);

            int daysWithSteps = 0;

            // startMonth walks from the 1st to the last day; on the last day endMonth moves to the
            // 1st of the next month, which serves as the exclusive end.
            for (int i = 0; i < startMonth.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                if (i == 0) {
                    startMonth.set(Calendar.DAY_OF_MONTH, 1);
                    endMonth.set(Calendar.DAY_OF_MONTH, 2);
                } else {
                    startMonth.add(Calendar.DAY_OF_MONTH, 1);
                    endMonth.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Each rollup covers one calendar day, start inclusive and end exclusive.
                com.telnonex.band.DataFormat.CalendarDate startOfWeek = ChronometerUnitsAndDates.toABDate(startMonth);
                com.telnonex.band.DataFormat.CalendarDate endOfWeek = ChronometerUnitsAndDates.toABDate(endMonth);
                com.telnonex.band.DataFormat.ActivitySummary summary = new com.telnonex.band.DataFormat.ActivitySummary();

                try {
                    database.rollupActivityFromStartDateToEndDateExclusive(startOfWeek, endOfWeek, summary);
                    values.add(new Entry(i, summary.stepsTotal));
                    stepsTotal += summary.stepsTotal;
                    int calHave1 = (int) summary.avgKCalsDay;
                    int calHave2 = (int) summary.avgRMRCalsDay;
                    calsDay += calHave1;
                    RMRCals += calHave2;
                    int distance = (int) summary.dist;
                    dist += distance;

                    activeTimeTotal += summary.activeTimeTotal;

                    if (summary.stepsTotal != 0) {
                        daysWithSteps++;
                    }

                } catch (Exception ex) {
                    // As in week mode, a failure adds a zero entry for this day, counts it and
                    // ends the loop early.
                    ex.printStackTrace();
                    Log.d("ScreenNewRecyclerViewAS", ex.getMessage());

                    values.add(new Entry(i, 0f));
                    stepsTotal += 0;
                    calsDay += 0;
                    RMRCals += 0;
                    dist += 0;
                    daysWithSteps++;
                    break;
                }
            }

            // The monthly target is active days × goal. For example, 20 days at 10000 give
            // 200,000, so 150000 steps give 0.75.
            float monthProgress = (float) daysWithSteps * stepLimit;
            progress = (float) stepsTotal / monthProgress;
            stepsPerThousand = stepsTotal * 1000 / monthProgress;

            ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progress);
            if (justSynced) {
                progressRing.animateProgress(progress);
                justSynced = false;
            } else {
                progressRing.setProgress(progress);
            }
        }

        // One filled cubic line shared by all modes; values holds slots, weekdays or month days
        // depending on the branch that ran.
        LineDataSet lineDataSet = new LineDataSet(values, null);
        lineDataSet.setLineWidth(1.2f);
        lineDataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_line_gradient));

        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircles(false);
        lineDataSet.setColor(getResources().getColor(R.color.ge_orange_red));
        lineDataSet.setDrawHorizontalHighlightIndicator(false);
        lineDataSet.setHighlightLineWidth(2);
        lineDataSet.setHighLightColor(getResources().getColor(R.color.ge_orange_red));
        lineDataSet.setFillColor(getResources().getColor(R.color.ge_orange_red));

        TextView distanceValue = (TextView) root.findViewById(R.id.distanceValue);
        TextView metricValue = (TextView) root.findViewById(R.id.metricValue);
        // dist is in meters; 5000 m shows as "5.00" km or, at 0.0006213728 miles per meter, "3.11"
        // mi.
        float distanceToMeter = dist / 1000f;
        float distanceToMile = dist * 0.0006213728f;
        float distanceToday = AppPreferences.isMetricDistance() ? distanceToMeter : distanceToMile;
        distanceValue.setText(String.format("%.2f", distanceToday));
        metricValue.setText(AppPreferences.isMetricDistance() ? R.string.distance_km : R.string.distance_mi);


        TextView caloriesValue = (TextView) root.findViewById(R.id.caloriesValue);
        // The first calorie field shows active plus resting calories, the second the active part
        // alone.
        int currentCalories = calsDay + RMRCals;
        caloriesValue.setText(String.format("%,d", currentCalories));

        TextView bmrCaloriesValue = (TextView) root.findViewById(R.id.bmrCaloriesValue);
        bmrCaloriesValue.setText(String.format("%,d", calsDay));

        TextView progressValue = (TextView) root.findViewById(R.id.progressValue);
        // stepsPerThousand is tenths of a percent, so dividing by 10 and rounding gives the whole
        // percent, for example 750 gives 75.
        progressValue.setText(getString(R.string.progress_value, (int) Math.round(stepsPerThousand / 10.0)));

        TextView stepsTotalValue = (TextView) root.findViewById(R.id.stepsTotalValue);
        stepsTotalValue.setText(String.format("%,d", stepsTotal));

        TextView activeTimeTextView = (TextView) root.findViewById(R.id.activeTimeValue);
        activeTimeTextView.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(activeTimeTotal));


        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(lineDataSet);

        LineData stepsData = new LineData(dataSets);
        lineGraphSteps.setData(stepsData);

        // Replaced only after the data is set, because the touch listener reads this list to
        // rebuild highlights during a gesture.
        fixedHighlights.clear();
        fixedHighlights.addAll(highlights);

        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

        maybeStartTipAnimation();
    }

    /**
     * Uses HOST_LOCAL dates; either condition alone allows moving forward, so a band whose latest
     * data lies after today still lets the user reach it.
     */
    private boolean canMoveForward() {
        com.telnonex.band.DataFormat.CalendarDate recentActivity = new com.telnonex.band.DataFormat.CalendarDate();
        com.telnonex.band.Database.database().mostRecentActivityDate(recentActivity, com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL);
        org.joda.time.LocalDate recentDate = new org.joda.time.LocalDate(recentActivity.year, recentActivity.month, recentActivity.day);
        org.joda.time.LocalDate today = org.joda.time.LocalDate.now();
        boolean canMoveForwardToToday = date.compareTo(today) < 0;
        boolean canMoveForwardToLatestActivity = date.compareTo(recentDate) < 0;
        return (canMoveForwardToToday || canMoveForwardToLatestActivity);
    }

    private void checkIsToday() {
        // Compares with today's date in the default time zone.
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    /**
     * Only acts when the rings have no running animation, today's move tip has not been viewed and
     * sharing is off.
     */
    private void maybeStartTipAnimation() {
        Animation tipAnimation = layoutProgressRings.getAnimation();
        if (tipAnimation == null) {
            final boolean tipViewed = isTodaysTipViewed(TipScreen.TipType.move_tip);
            if (!tipViewed && !isShareEnabled()) {
                Animation bounce = AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.nav_item_bounce);
            }
        }
    }

    @Override
    public void bandEvent(com.telnonex.band.BandEvent event) {
        final Activity activity = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (null != activity)
                    activity.runOnUiThread(updateAllRunnable);
                break;
        }
    }

    /**
     * Marks highlights built by updateAll; its stack index carries the marker icon code rather
     * than a stack position.
     */
    private static class WorkoutHighlight extends Highlight {

        public WorkoutHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }

    /**
     * On a down touch near an entry with data, opens the workout or heart-rate screen; otherwise
     * shows the touched point and a step label while the finger moves, and restores the fixed
     * highlights on release.
     */
    class ChartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == (MotionEvent.ACTION_DOWN)) {
                // Navigation is checked only on down and only when the touch maps to a highlight
                // on the chart.
                Highlight h = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                if (h != null) {

                    Entry touchEntry = null;

                    float dist, nearestDist = Float.MAX_VALUE;

                    // The entry is examined only inside this loop, so navigation needs at least
                    // one fixed highlight; the closest entry with data is kept.
                    for (int i = 0; i < fixedHighlights.size(); i++) {
                        Highlight f = fixedHighlights.get(i);

                        Entry e = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                        if (null != e.getData()) {
                            dist = Math.abs(h.getX() - e.getX());
                            if (dist < nearestDist) {
                                touchEntry = e;
                                nearestDist = dist;
                            }
                        }
                    }

                    // The entry must be within 4 x units of the touched highlight and carry data
                    // to open a screen.
                    if (null != touchEntry && nearestDist < 4 && touchEntry.getData() != null) {

                        int index = (int) touchEntry.getData();

                        // values of 100 and above are HRM session positions, lower ones workout indexes
                        if (index < 100) {

                            // Passes the dbids of every workout of the day plus the stored index,
                            // so the workout screen can start at the tapped one.
                            long dbids[] = new long[workouts.length];

                            for (int i = 0; i < workouts.length; i++) {
                                dbids[i] = workouts[i].dbid();
                            }

                            final Bundle args = new Bundle();
                            args.putLongArray("dbids", dbids);
                            args.putInt("index", index);
                            showScreen(new WorkoutFragment(), args);
                        } else {

                            // Same pattern for HRM sessions: all session ids and the position with
                            // the 100 offset removed.
                            long dbids[] = new long[hrmSessions.size()];

                            for (int i = 0; i < hrmSessions.size(); i++) {
                                dbids[i] = hrmSessions.get(i).id;
                            }

                            final Bundle args = new Bundle();
                            args.putLongArray("dbids", dbids);
                            args.putInt("index", index - 100);
                            showScreen(new HeartRateFragment(), args);
                        }
                        // Consuming the down event skips the tooltip handling below.
                        return true;
                    }
                }
            }
            // Down and move share one path; cancel and other actions fall to default and change
            // nothing.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    Highlight h = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h != null) {
                        // Keeps the fixed markers and adds the touched point as the last
                        // highlight, which has no WorkoutHighlight type and so shows no icon.
                        Highlight[] highlights = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(highlights);
                        highlights[highlights.length - 1] = h;
                        lineGraphSteps.highlightValues(highlights);
                    }

                    stepsLabel.setVisibility(View.VISIBLE);

                    Entry entry = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                    if (entry == null) {
                        break;
                    }
                    ILineDataSet dataSet = lineGraphSteps.getLineData().getDataSets().get(0);
                    int i;
                    for (i = 0; i <= (int) entry.getX(); i += 1)
                        dataSet.getEntryForIndex(i).getY();

                    // Y of the touched entry is the step count for the label.
                    float y = dataSet.getEntryForIndex((int) entry.getX()).getY();
                    String steps = new String("");

                    if (time.equals("day")) {
                        // Slot x is x * 30 minutes into the day, for example x = 27 gives 810
                        // minutes, which is 13:30 in the device time format.
                        int minutes = (int) entry.getX() * 30;
                        int hours = minutes / 60;
                        minutes = minutes - (hours * 60);
                        int seconds = 0;
                        SimpleDateFormat formatter = WatchHelper.getBestTimeFormat(getLatchedActivity());

                        Calendar timeCalendar = Calendar.getInstance();
                        ChronometerUtils.initCalendarTime(timeCalendar, hours, minutes, seconds);

                        String time = formatter.format(timeCalendar.getTime());

                        try {
                            stepsLabel.setText(getResources().getString(R.string.day_steps, (int) y, time));
                        } catch (IllegalStateException ex) {
                            stepsLabel.setText(time);
                            ex.printStackTrace();
                        }
                    } else if (time.equals("week")) {
                        // Week entries 0 to 6 run Monday to Sunday, matching the order the week
                        // branch of updateAll built them in.
                        String weekday = getResources().getStringArray(R.array.weekdays)[(int) entry.getX()];

                        try {
                            stepsLabel.setText(weekday + ", " + (int) y + " steps");
                        } catch (IllegalStateException ex) {
                            stepsLabel.setText(weekday);
                            ex.printStackTrace();
                        }
                    } else {
                        if (time.equals("month")) {

                            Calendar calendarDate = Calendar.getInstance();
                            calendarDate.setTime(date.toDate());
                            calendarDate.set(Calendar.DAY_OF_MONTH, (int) entry.getX() + 1);

                            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7; (data + 5) % 7
                            // turns Monday into 0 and Sunday into 6 to index the same weekday
                            // array as week mode.
                            int data = calendarDate.get(Calendar.DAY_OF_WEEK);

                            String month = getResources().getStringArray(R.array.weekdays)[((data + 5) % 7)] + " " + ((int) entry.getX() + 1) + " " +
                                    getResources().getStringArray(R.array.months)[calendarDate.get(Calendar.MONTH)];

                            try {
                                stepsLabel.setText(month + ", " + (int) y + " steps");
                            } catch (IllegalStateException ex) {
                                stepsLabel.setText(month);
                                ex.printStackTrace();
                            }
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing the finger hides the label and puts back only the fixed
                    // highlights.
                    stepsLabel.setVisibility(View.INVISIBLE);
                    lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
                default:
                    break;
            }

            // Always consumes the event, so the chart's own touch handling never runs.
            return true;
        }
    }

    /**
     * Shared runnable used to post updateAll onto the UI thread from data and sync callbacks.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * Returns the index in the workouts field of the first workout starting within [start, start +
     * duration], both ends inclusive, or -1 when none does.
     */
    private int getFirstWorkoutInRange(final int start, final int duration) {
        for (int i = 0; i < workouts.length; i++) {
            com.telnonex.band.ActivitySummary summary = workouts[i];
            if (summary.startDateGMT() >= start && summary.startDateGMT() <= start + duration)
                return i;
        }

        return -1;
    }

    /**
     * Returns the workouts from summary whose start lies in the same inclusive window, in their
     * original order; an empty array when none match.
     */
    private com.telnonex.band.ActivitySummary[] getWorkoutsForTimePeriod(final com.telnonex.band.ActivitySummary[] summary, final int start, final int duration) {
        ArrayList<com.telnonex.band.ActivitySummary> summaryList = new ArrayList<>();
        for (int i = 0; i < summary.length; i++) {
            com.telnonex.band.ActivitySummary summaryObj = summary[i];
            if (summaryObj.startDateGMT() >= start && summaryObj.startDateGMT() <= start + duration)
                summaryList.add(summaryObj);
        }

        com.telnonex.band.ActivitySummary[] summaryArray = new com.telnonex.band.ActivitySummary[summaryList.size()];
        return summaryList.toArray(summaryArray);
    }

    /**
     * Short month name, up to three characters, from the default locale's month names; num is
     * zero-based as in Calendar.MONTH, so 0 gives "Jan" in English.
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        // Values outside 0 to 11 keep the placeholder text, which is also cut to three characters.
        return month.substring(0, Math.min(month.length(), 3));
    }

    /**
     * Same lookup as getMonthForInt but returns the full month name.
     */
    String getMonthForInteger(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month;
    }

    /**
     * Tooltip view that shows one activity icon for a highlighted point, picked by the highlight's
     * stack index.
     */
    private class StepsMarkerView extends MarkerView {

        /**
         * These initializers run after the MarkerView constructor has inflated its layout, so the
         * views are already present when they are looked up.
         */
        ImageView stopWatchActivity = (ImageView) findViewById(R.id.stopWatchActivity);
        ImageView walkActivity = (ImageView) findViewById(R.id.walkActivity);
        ImageView runActivity = (ImageView) findViewById(R.id.runActivity);
        ImageView walkNordicActivity = (ImageView) findViewById(R.id.walkNordicActivity);
        ImageView treadMillActivity = (ImageView) findViewById(R.id.treadMillActivity);
        ImageView swimActivity = (ImageView) findViewById(R.id.swimActivity);
        ImageView bicycleActivity = (ImageView) findViewById(R.id.bicycleActivity);
        ImageView hrm = (ImageView) findViewById(R.id.hrmActivity);

        ImageView goalReached = (ImageView) findViewById(R.id.goalReached);

        public StepsMarkerView(Context context, int layoutResource) {
            super(context, R.layout.custom_marker_view);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry entry, Highlight highlight) {

            // Exactly one icon is shown per WorkoutHighlight case; stack indexes with no branch
            // here leave every icon as the previous call set it.
            super.refreshContent(entry, highlight);

            if (highlight instanceof WorkoutHighlight) {
                // An entry without data can only carry the goal marker, since workout and HRM
                // slots always have data, so the goal icon is shown.
                if (entry.getData() == null) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 19) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 0) {
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 1) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.VISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 2) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.VISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 3) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.VISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 4) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 5) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 6) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 20) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.VISIBLE);
                }
            } else {
                // The touched-point highlight is a plain Highlight, so it shows no icon.
                stopWatchActivity.setVisibility(View.INVISIBLE);
                walkActivity.setVisibility(View.INVISIBLE);
                runActivity.setVisibility(View.INVISIBLE);
                walkNordicActivity.setVisibility(View.INVISIBLE);
                treadMillActivity.setVisibility(View.INVISIBLE);
                swimActivity.setVisibility(View.INVISIBLE);
                bicycleActivity.setVisibility(View.INVISIBLE);
                goalReached.setVisibility(View.INVISIBLE);
                hrm.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Built once on first use and reused for every draw.
         */
        private MPPointF mOffset;

        @Override
        public MPPointF getOffset() {
            if (mOffset == null) {
                // Centres the marker horizontally on the point and gives it a very large upward
                // offset.
                mOffset = new MPPointF(-(getWidth() / 2), -999999);

            }
            return mOffset;
        }
    }
}
