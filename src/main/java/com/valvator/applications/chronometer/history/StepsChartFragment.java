/*
 * Shows step totals for today, the week so far or the month so far, taken from per-day entry lists
 * passed in the fragment arguments. onCreateView binds the views and configures the chart, then
 * onStart loads the arguments and calls updateAll and initRecyclerView. updateAll turns the daily
 * lists into one chart data set, a progress ring, derived distance, calorie, point and duration
 * figures, and a set of fixed highlights. The period radio group and the arrow buttons call back
 * into these methods. ChartTouchListener redraws the fixed highlights plus the touched point,
 * shows a label for that point, and can open a heart-rate or workout screen on a tap.
 * ActivityMarkerView picks an icon from the highlight's stack index.
 */
package com.valvator.applications.chronometer.history;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.band.ActivitySummary;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.RecordingSpan;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StepsChartFragment extends BaseScreen implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Day moved one step by the arrow buttons; checkIsToday compares it with the current local
     * date to set isToday.
     */
    private org.joda.time.LocalDate date;
    private View root;

    private RadioGroup pickerPeriodActivity;
    private LineChart lineGraphSteps;
    private View arrowLeft;
    private View arrowRight;
    private TextView dayLabel;
    private TextView stepsLabel;
    private View layoutProgressRings;


    private LinearLayoutManager linearLayoutManager;
    private List<org.joda.time.LocalDate> adapterData;
    private RecyclerView recyclerView;
    private ActivityHistoryAdapter recyclerViewAdapter;
    /**
     * Taken once in onCreateView. updateAll reads its day of week and day of month, so the week
     * and month views keep the date the view was created on.
     */
    private Calendar calendar;

    private org.joda.time.LocalDate calendarDay;
    private boolean isToday = true;
    private boolean justSynced;

    private NestedScrollView mScrollView;
    /**
     * Highlights set by the last updateAll. ChartTouchListener restores exactly these on ACTION_UP
     * and appends the touched highlight to a copy of them while the finger moves.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();

    private ActivitySummary workouts[] = new ActivitySummary[]{};

    /**
     * Heart-rate samples read from the "hrms" argument in onStart and passed on to HrmScreen when
     * a tap opens it.
     */
    private ArrayList<HeartRateSample> hrms;
    private ArrayList<RecordingSpan> hrmSessions = new ArrayList<>();


    /**
     * Builds a fragment with no arguments. Before onStart runs, the caller must set arguments that
     * carry "activities", because updateAll reads that list at once.
     */
    public static StepsChartFragment newInstance(final String deviceId) {
        return new StepsChartFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view lookup in updateAll, initRecyclerView and the listeners goes through root, so
        // this inflation must happen before onStart.
        root = inflater.inflate(R.layout.fragment_activity_steps_main, container, false);

        pickerPeriodActivity = (RadioGroup) root.findViewById(R.id.picker_period_activity);
        pickerPeriodActivity.setOnCheckedChangeListener(this);

        lineGraphSteps = (LineChart) root.findViewById(R.id.line_graph_steps);

        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);

        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.day_label);

        stepsLabel = (TextView) root.findViewById(R.id.steps_label);
        // Stays hidden until a finger moves over the chart; ACTION_UP hides it again.
        stepsLabel.setVisibility(View.INVISIBLE);

        layoutProgressRings = root.findViewById(R.id.layout_progress_rings);
        layoutProgressRings.setOnClickListener(this);

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler);

        calendar = Calendar.getInstance();
        date = new org.joda.time.LocalDate();
        // configureGraph installs the marker and the touch listener once. updateAll only replaces
        // the data and the axis maxima.
        configureGraph();
        return root;
    }

    /**
     * Supplies the adapter's date list. As written it returns a new empty list for any checked
     * period.
     */
    private List<org.joda.time.LocalDate> getFirstData() {
        List<org.joda.time.LocalDate> localDates = new ArrayList<>();
        if (pickerPeriodActivity.getCheckedRadioButtonId() != R.id.picker_period_day &&
                pickerPeriodActivity.getCheckedRadioButtonId() != R.id.picker_period_week) {
            pickerPeriodActivity.getCheckedRadioButtonId();
        }

        return localDates;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read only once; later onStart calls use the fields. The lists stay in the arguments, so
        // a fragment recreated after a rotation or a process restart reads them again.
        if (lastThirtyDaysData == null) {
            // Unchecked cast: the value must be a list of daily entry lists, with index 0 for
            // today.
            lastThirtyDaysData = (ArrayList<ArrayList<Entry>>) getArguments().getSerializable("activities");
        }

        if (hrms == null) {
            hrms = (ArrayList<HeartRateSample>) getArguments().getSerializable("hrms");
        }

        // Both calls read lastThirtyDaysData, so they must come after the loads above.
        updateAll();
        initRecyclerView();
    }

    @Override
    protected void onNewData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume ACTIVITY", "IsCalled");

        // The parent's class name tells whether this view sits inside a ViewPager. The screen
        // title is set only when it does not.
        String tmp = getView().getParent().getClass().getName();
        Log.i("XXClassName", tmp);
        if (!tmp.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.screentitle_activity));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One entry list per day. Index 0 is today and higher indexes are earlier days. Each entry's y
     * is a step count, and in the day view the label treats x as a count of 30-minute slots. It is
     * null until onStart reads it.
     */
    private ArrayList<ArrayList<Entry>> lastThirtyDaysData;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.arrow_left:
                date = date.plusDays(-1);
                checkIsToday();
                updateAll();
                break;
            case R.id.arrow_right:
                date = date.plusDays(1);
                checkIsToday();
                updateAll();
                break;
            case R.id.layout_progress_rings:

                layoutProgressRings.setAnimation(null);
                break;

        }
    }

    private void configureGraph() {
        // getAxisLeft is held here under the name rightAxis. Its minimum is pinned at 0 further
        // down, so the filled curve starts at the bottom edge.
        YAxis rightAxis = lineGraphSteps.getAxisLeft();

        YAxis axisLeft = lineGraphSteps.getAxisRight();
        axisLeft.setEnabled(false);
        // Both y axes are hidden. updateAll still sets a maximum on each of them for every redraw.
        axisLeft = lineGraphSteps.getAxisLeft();
        axisLeft.setEnabled(false);
        Description description = lineGraphSteps.getDescription();
        description.setEnabled(false);
        rightAxis.setAxisMinimum(0f);
        XAxis xAxis = lineGraphSteps.getXAxis();
        xAxis.setEnabled(false);

        // enable touch gestures
        lineGraphSteps.setTouchEnabled(true);

        // disable dragging
        lineGraphSteps.setDragEnabled(false);
        // disable scaling
        lineGraphSteps.setScaleEnabled(false);

        // Dragging, scaling and double-tap zoom are off. Touch stays on only so that events reach
        // ChartTouchListener.
        lineGraphSteps.setDoubleTapToZoomEnabled(false);

        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(0xFF808080);

        Legend legend = lineGraphSteps.getLegend();
        legend.setEnabled(false);
        // set the marker to the chart
        ActivityMarkerView mv = new ActivityMarkerView(getContext(), R.layout.marker_activity);
        lineGraphSteps.setMarker(mv);
        // ChartTouchListener returns true for every event, so the chart's own touch handling never
        // runs. All highlighting on touch is done by that listener.
        lineGraphSteps.setOnTouchListener(new ChartTouchListener());
    }

    /**
     * Rebuilds the chart and the summary figures for the checked period. The day view plots
     * today's list as it is. The week and month views plot one point per day, holding that day's
     * summed y. sum collects the period total, and every derived figure below scales it.
     * fixedHighlights is replaced at the end, and it stays empty unless the day view is checked.
     */
    private void updateAll() {

        ArrayList<Entry> yVals = new ArrayList<>();
        int sum = 0;
        List<GoalHighlight> highlights = new LinkedList<>();
        int daysInWeekOrMonth = 0;
        if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_day) {


            ProgressRing activityProgressRing = (ProgressRing) root.findViewById(R.id.progress_ring_activity);

            // In the day view the ring and its label use a fixed 84 rather than the day's total.
            activityProgressRing.animateProgress(0.84f);
            TextView progressRingLabel = (TextView) root.findViewById(R.id.label_progress_ring);

            int progress = 84;
            progressRingLabel.setText(getResources().getString(R.string.progress_ring_label, Integer.valueOf(progress)));


            float dailySum = 0.0f;
            for (int index = 0; index < lastThirtyDaysData.get(0).size(); index++) {
                dailySum += lastThirtyDaysData.get(0).get(index).getY();
            }
            sum += (int) dailySum;
            daysInWeekOrMonth += 1;

            // The chart plots today's list object from lastThirtyDaysData directly, not a copy
            // made here.
            yVals = lastThirtyDaysData.get(0);

            if ("newFc".equals("alpinerX")) {
                highlights.add(new GoalHighlight(25, 0, 20));
            }

            // Fixed highlight at x 37 of data set 0 with stack index 2. ActivityMarkerView shows
            // the goal icon if that entry has no data, otherwise the run icon. The day label reads
            // x 37 as 37 × 30 = 1110 minutes, which is 18:30.
            highlights.add(new GoalHighlight(37, 0, 2));


            dayLabel.setText("Today");

        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_week) {
            // Needs one daily list in lastThirtyDaysData for each day of the week so far, Monday
            // first.
            int daysIntoWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            // On a Wednesday, DAY_OF_WEEK is 4, so (4 + 5) % 7 + 1 = 3 days: Monday, Tuesday and
            // today. On a Sunday it is (1 + 5) % 7 + 1 = 7.
            for (int index = 0; index < daysIntoWeek; index++) {

                ArrayList<Entry> dailydata = lastThirtyDaysData.get(index);

                float dailySum1 = 0.0f;
                for (int jIndex = 0; jIndex < dailydata.size(); jIndex++) {
                    dailySum1 += dailydata.get(jIndex).getY();
                }
                // lastThirtyDaysData index 0 is today and higher indexes go back in time. Today
                // lands at x daysIntoWeek − 1, so Monday is x 0 and Sunday is x 6.
                yVals.add(new Entry(daysIntoWeek - 1 - index, dailySum1));
                // Entries are added with falling x, so sorting leaves yVals in ascending x. The
                // chart's entry lookups expect that order.
                Collections.sort(yVals, new EntryXComparator());

                sum += (int) dailySum1;
                daysInWeekOrMonth += 1;
            }

            ProgressRing activityProgressRing = (ProgressRing) root.findViewById(R.id.progress_ring_activity);
            // Divides by the number of days counted so far, because the zero padding is added only
            // after this line. On a Wednesday with 21000 steps, the average is 7000. The ring gets
            // 7000 / 10000 = 0.7 and the label gets 7000 / 100 = 70. The divisor is at least 1,
            // since at least one day is always counted.
            float stepPercent2 = (float) sum / yVals.size();
            activityProgressRing.animateProgress(stepPercent2 / 10000f);
            TextView progressRingLabel2 = (TextView) root.findViewById(R.id.label_progress_ring);
            progressRingLabel2.setText(getResources().getString(R.string.progress_ring_label, Integer.valueOf((int) (stepPercent2 / 100))));

            // Fills the rest of the week with zeros so the x axis always spans 0–6. On a Wednesday
            // this adds x 3, 4, 5 and 6.
            for (int index = yVals.size(); index < 7; index++) {
                yVals.add(new Entry(index, 0));
            }

            dayLabel.setText("This Week");

        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_weeks4) {

            // One daily list per day of the month so far. A day past the end of lastThirtyDaysData
            // (the 1st, on the 31st of a thirty-day list) counts as empty.
            for (int index = 0; index < calendar.get(Calendar.DAY_OF_MONTH); index++) {

                // Days are read from today back toward the 1st of the month.
                ArrayList<Entry> dailydata = index < lastThirtyDaysData.size() ? lastThirtyDaysData.get(index) : new ArrayList<Entry>();

                float dailySum2 = 0.0f;
                for (int jndex = 0; jndex < dailydata.size(); jndex++) {
                    dailySum2 += dailydata.get(jndex).getY();
                }
                // Today lands at x DAY_OF_MONTH − 1 and the 1st at x 0. On the 10th, index 0 gives
                // x 9 and index 9 gives x 0.
                yVals.add(new Entry(calendar.get(Calendar.DAY_OF_MONTH) - 1 - index, dailySum2));
                Collections.sort(yVals, new EntryXComparator());

                sum += (int) dailySum2;
                daysInWeekOrMonth += 1;
            }

            ProgressRing activityProgressRing = (ProgressRing) root.findViewById(R.id.progress_ring_activity);
            // Same daily average as the week view. On the 10th with 50000 steps, that is 5000, so
            // the ring gets 0.5 and the label gets 50.
            float stepsPercent1 = (float) sum / yVals.size();
            activityProgressRing.animateProgress(stepsPercent1 / 10000f);
            TextView progressRingLabel1 = (TextView) root.findViewById(R.id.label_progress_ring);
            progressRingLabel1.setText(getResources().getString(R.string.progress_ring_label, Integer.valueOf((int) (stepsPercent1 / 100))));

            // Number of days in the current month. The padding below extends x to that length, so
            // on the 10th of a 30-day month it adds zeros at x 10 to 29.
            int parts = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);


            for (int index = yVals.size(); index < parts; index++) {
                yVals.add(new Entry(index, 0));
            }

            dayLabel.setText("This Month");

        }

        LineDataSet set1;
        // Single data set with no label. It is drawn filled as a cubic curve with no circles or
        // values, and highlighted by a vertical line only.
        set1 = new LineDataSet(yVals, null);

        set1.setLineWidth(1.2f);

        //set color of filled area
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.fade_blue_activity);
        set1.setFillDrawable(drawable);

        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        set1.setDrawCircleHole(false);
        set1.setDrawFilled(true);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);
        set1.setColor(getResources().getColor(R.color.light_blue_steps));
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setHighlightLineWidth(2f);
        set1.setHighLightColor(getResources().getColor(R.color.light_blue_steps));
        set1.setFillColor(getResources().getColor(R.color.light_blue_steps));

        TextView stepsText = (TextView) root.findViewById(R.id.steps);
        stepsText.setText(String.format("%,d", sum));

        TextView distanceText = (TextView) root.findViewById(R.id.distance_text);
        // Divides steps by 1.26 and then by 1000. 12600 steps give 12600 / 1.26 / 1000 = 10.00.
        float distance = (float) (sum / 1.26 / 1000);
        distanceText.setText(String.format("%.2f", distance));
        TextView kmText = (TextView) root.findViewById(R.id.km_text);
        kmText.setText(R.string.activity_summary_km);

        TextView caloriesText = (TextView) root.findViewById(R.id.calories_text);
        // The result scales the period total. Three days totalling 21000 steps give
        // 21000 × 1.68 = 35280.
        int calories = (int) (sum * 1.68D);
        caloriesText.setText(String.format("%,d", calories));

        TextView pointsText = (TextView) root.findViewById(R.id.points_text);
        // A quarter of the steps plus the calories. 21000 steps give 5250 + 35280 = 40530.
        int points = sum / 4 + calories;
        pointsText.setText(String.format("%,d", points));

        TextView durationText = (TextView) root.findViewById(R.id.duration_text);
        // The formatter receives the total times 1.07. 21000 steps give 22470.
        int duration = (int) (sum * 1.07);
        durationText.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(duration));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);
        YAxis axisRight = lineGraphSteps.getAxisRight();
        // Both axes get the same top, 20% above the highest y. A peak of 5000 gives 6000.
        axisRight.setAxisMaximum(data.getYMax() + (float) (data.getYMax() * 0.2));

        YAxis axisLeft = lineGraphSteps.getAxisLeft();
        axisLeft.setAxisMaximum(data.getYMax() + (float) (data.getYMax() * 0.2));
        // set data
        lineGraphSteps.setData(data);

        // Must follow setData, since the highlights refer to entries in the new data. This list is
        // what the touch listener restores later.
        fixedHighlights.clear();
        fixedHighlights.addAll(highlights);

        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
    }

    /**
     * Marks the highlights ActivityMarkerView draws an icon for. The stack index carries the icon
     * code and dataSetIndex picks the data set.
     */
    static class GoalHighlight extends Highlight {

        public GoalHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }

    /**
     * Marker drawn at each highlight. Its icon views are looked up in field initializers, and
     * those run after the super constructor has inflated the layout, so findViewById finds them.
     */
    private class ActivityMarkerView extends MarkerView {


        private MPPointF mOffset;
        ImageView stopWatchActivity = (ImageView) findViewById(R.id.stop_watch_activity);
        ImageView walkActivity = (ImageView) findViewById(R.id.walk_activity);
        ImageView runActivity = (ImageView) findViewById(R.id.run_activity);
        ImageView walkNordicActivity = (ImageView) findViewById(R.id.walk_nordic_activity);
        ImageView treadMillActivity = (ImageView) findViewById(R.id.tread_mill_activity);
        ImageView swimActivity = (ImageView) findViewById(R.id.swim_activity);
        ImageView bicycleActivity = (ImageView) findViewById(R.id.bicycle_activity);
        ImageView hrm = (ImageView) findViewById(R.id.hrm_activity);
        ImageView goalReached = (ImageView) findViewById(R.id.goal_reached_activity);

        public ActivityMarkerView(Context context, int layoutResource) {
            // Always inflates marker_activity_single.
            super(context, R.layout.marker_activity_single);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // A GoalHighlight on an entry without data shows the goal icon. Otherwise its stack
            // index decides: 19 shows the goal icon, 0 to 6 show one activity icon each, and 20
            // shows the heart-rate icon. Any other stack index changes no visibility, so the icons
            // from the previous draw stay. Highlights that are not GoalHighlight, such as the
            // touched one, hide every icon.
            if (highlight instanceof GoalHighlight) {

                if (e.getData() == null) { // goal entry

                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);

                } else if (highlight.getStackIndex() == 19) { // goal entry
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);

                } else if (highlight.getStackIndex() == 0) { // stopwatch activity
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 1) { // walk activity
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.VISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 2) { // run activity
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.VISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 3) { // walk nordic
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.VISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 4) { // tread mill
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 5) { // swim
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 6) { // bicycle
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 20) { // hrm
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.VISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
            } else {
                stopWatchActivity.setVisibility(View.INVISIBLE);
                walkActivity.setVisibility(View.INVISIBLE);
                runActivity.setVisibility(View.INVISIBLE);
                walkNordicActivity.setVisibility(View.INVISIBLE);
                treadMillActivity.setVisibility(View.INVISIBLE);
                swimActivity.setVisibility(View.INVISIBLE);
                bicycleActivity.setVisibility(View.INVISIBLE);
                hrm.setVisibility(View.INVISIBLE);
                goalReached.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public MPPointF getOffset() {


            // Built on the first call and then cached. Half the width to the left centres the
            // marker on the highlighted x, but the width is read only at that first call.
            if (mOffset == null) {
                mOffset = new MPPointF(-(getWidth() / 2), -999999);
            }

            return mOffset;
        }
    }

    /**
     * Builds a new adapter on every call, and it is called from onStart and on each period change.
     * The adapter gets the period name "day", "week" or "month", the daily lists and the
     * communication callback. With no period checked, the adapter from the previous call is kept.
     */
    private void initRecyclerView() {

        linearLayoutManager = new LinearLayoutManager(getContext());
        adapterData = getFirstData();
        //create and set the adapter
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        // Nested scrolling is off, so the list scrolls together with the enclosing
        // NestedScrollView instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        mScrollView = (NestedScrollView) root.findViewById(R.id.nested_scroll_view);
        if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_day) {
            recyclerViewAdapter = new ActivityHistoryAdapter(getContext(), adapterData, recyclerView, lastThirtyDaysData, "day", communication, getLatchedActivity().getSupportFragmentManager());
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_week) {
            recyclerViewAdapter = new ActivityHistoryAdapter(getContext(), adapterData, recyclerView, lastThirtyDaysData, "week", communication, getLatchedActivity().getSupportFragmentManager());
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_weeks4) {
            recyclerViewAdapter = new ActivityHistoryAdapter(getContext(), adapterData, recyclerView, lastThirtyDaysData, "month", communication, getLatchedActivity().getSupportFragmentManager());
        }


        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();
        recyclerView.invalidate();
    }

    private void checkIsToday() {
        org.joda.time.LocalDate today = new org.joda.time.LocalDate();
        // Compares by calendar day only, since both values are LocalDate.
        isToday = date.equals(today);
    }

    /**
     * Adapter callback for a chosen item. It packs the item's time text, the calendar as epoch
     * milliseconds, the daily lists and the position into arguments for StepsChartFragment2. That
     * fragment is added over baseScreen and put on the back stack, so Back removes it and reveals
     * this fragment, which stays underneath.
     */
    DataCallback communication = new DataCallback() {
        @Override
        public void respond(int position, String time, Calendar calendar, ArrayList<ArrayList<Entry>> yvals) {


            StepsChartFragment2 stepsChartFragment2 = new StepsChartFragment2();

            Bundle bundle = new Bundle();
            bundle.putString("time", time);
            bundle.putLong("calendar", calendar.getTime().getTime());
            bundle.putSerializable("activities", yvals);
            bundle.putInt("position", position);
            stepsChartFragment2.setArguments(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.baseScreen, stepsChartFragment2);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        initRecyclerView();
        updateAll();
        if (checkedId == R.id.picker_period_day) {
            root.findViewById(R.id.selectorday).setVisibility(View.VISIBLE);
            root.findViewById(R.id.selectorweek).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.selectormonth).setVisibility(View.INVISIBLE);

        } else if (checkedId == R.id.picker_period_week) {
            root.findViewById(R.id.selectorday).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.selectorweek).setVisibility(View.VISIBLE);
            root.findViewById(R.id.selectormonth).setVisibility(View.INVISIBLE);
        } else if (checkedId == R.id.picker_period_weeks4) {
            root.findViewById(R.id.selectorday).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.selectorweek).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.selectormonth).setVisibility(View.VISIBLE);
            Calendar calendar1 = Calendar.getInstance();
            TextView selectorMonthLeft = (TextView) root.findViewById(R.id.selectorMonthLeftText);
            selectorMonthLeft.setText("1" + " " + getMonthForInt(calendar1.get(Calendar.MONTH)));
            TextView selectorMonthRight = (TextView) root.findViewById(R.id.selectorMonthRightText);
            selectorMonthRight.setText(calendar1.getActualMaximum(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(calendar1.get(Calendar.MONTH)));
        }
    }

    /**
     * num follows Calendar.MONTH, 0 for January. Names longer than three characters are cut to
     * four ("September" gives "Sept"), and shorter ones stay whole ("May"). A number outside 0–11
     * keeps "wrong", which is cut to "wron".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        if (month.length() > 3) {
            return month.substring(0, Math.min(month.length(), 4));
        } else {
            return month.substring(0, Math.min(month.length(), 3));
        }
    }

    /**
     * Handles all chart touches. Down may open a detail screen. Down and move redraw the fixed
     * highlights plus the touched one and show the label. Up hides the label and restores the
     * fixed highlights.
     */
    class ChartTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Highlight highlightTouch = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    Entry touchedEntry = null;
                    float closestGoalDx = Float.MAX_VALUE;
                    if (highlightTouch != null) {
                        // Each pass looks up the same entry under the finger, so the loop settles
                        // on that entry if it has data. With no fixed highlights, as in the week
                        // and month views, the loop does not run and no screen opens.
                        for (int i = 0; i < fixedHighlights.size(); i++) {

                            Entry e = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                            if (e.getData() == null) {
                                continue;
                            }

                            float dx = Math.abs(highlightTouch.getX() - e.getX());
                            if (dx < closestGoalDx) {
                                touchedEntry = e;
                                closestGoalDx = dx;
                            }
                        }

                        // a tap close to a marked entry opens its detail screen
                        if (touchedEntry != null && closestGoalDx < 4 && touchedEntry.getData() != null) {
                            // The entry's data must be an Integer, because this cast unboxes it. A
                            // 1 opens HrmScreen with the heart-rate samples, a 2 opens
                            // WorkoutFragment, and other values open nothing but still consume the
                            // tap.
                            int index = (int) touchedEntry.getData();
                            Log.d("ScreenNewActivityDemo", "index: " + index);

                            if (index == 1) {
                                Bundle args = new Bundle();
                                args.putSerializable("hrms", hrms);
                                showScreen(new HrmScreen(), args);

                            } else if (index == 2) {
                                Bundle args = new Bundle();
                                showScreen(new WorkoutFragment(), args);

                            }
                            return true;
                        }
                    }

                // Down has no break, so a press that opens no screen falls through to here. The
                // highlight and label then appear on first touch.
                case MotionEvent.ACTION_MOVE:

                    Highlight highlight = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (highlight != null) {
                        // fixed highlights plus the touched one
                        Highlight[] touchHighlights = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(touchHighlights);
                        touchHighlights[touchHighlights.length - 1] = highlight;
                        lineGraphSteps.highlightValues(touchHighlights);
                    }

                    stepsLabel.setVisibility(View.VISIBLE);

                    float y = 0;
                    Entry entry = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                    if (entry == null) {
                        break;
                    }

                    LineData data = lineGraphSteps.getLineData();
                    ILineDataSet dataSet = data.getDataSets().get(0);

                    for (int i = 0; i <= entry.getX(); i++) {
                        float y1 = dataSet.getEntryForIndex(i).getY();
                    }
                    // Uses x as an index into the data set. In the week and month views, sorting
                    // and padding make x run 0, 1, 2… in order, so index and x match.
                    float y2 = dataSet.getEntryForIndex((int) entry.getX()).getY();

                    y = y2;
                    String text = new String();
                    if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_day) {
                        // The day view counts x in 30-minute slots. x 3 gives 90 minutes, shown as
                        // 1:30 in the device's time format.
                        int time = (int) entry.getX() * 30;
                        int hourOfDay = time / 60;
                        int minute = time - (hourOfDay * 60);
                        SimpleDateFormat shortTimeFormat = WatchHelper.getBestTimeFormat(getLatchedActivity());
                        Calendar cal = Calendar.getInstance();
                        ChronometerUtils.initCalendarTime(cal, hourOfDay, minute, 0);
                        String timeDisplay = shortTimeFormat.format(cal.getTime());
                        try {
                            // getResources throws IllegalStateException when the fragment is not
                            // attached. In that case the label shows only the time.
                            stepsLabel.setText(getResources().getString(R.string.steps_chart_label,
                                    Integer.valueOf((int) y), timeDisplay));
                        } catch (IllegalStateException ise) {
                            stepsLabel.setText(timeDisplay);
                            ise.printStackTrace();
                        }

                    } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_week) {
                        String[] days = getResources().getStringArray(R.array.days);
                        // x indexes the days array directly, with Monday at 0 and Sunday at 6.
                        String day = days[(int) entry.getX()];
                        try {
                            stepsLabel.setText(day + ", " + (int) y + " steps");
                        } catch (IllegalStateException ise) {
                            stepsLabel.setText(day);
                            ise.printStackTrace();
                        }

                    } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.picker_period_weeks4) {

                        Calendar c1 = Calendar.getInstance();
                        // Sets the current month's day x + 1; (DAY_OF_WEEK + 5) % 7 below maps
                        // Monday to 0 and Sunday to 6. If the 1st is a Sunday, x 0 gives (1 + 5) %
                        // 7 = 6.
                        c1.set(Calendar.DAY_OF_MONTH, (int) entry.getX() + 1);
                        String[] weekDays = getResources().getStringArray(R.array.days);
                        String[] weekMonth = getResources().getStringArray(R.array.months);
                        String day1 = weekDays[(c1.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + ((int) entry.getX() + 1) + " " + weekMonth[c1.get(Calendar.MONTH)];

                        try {
                            stepsLabel.setText(day1 + ", " + (int) y + " steps");
                        } catch (IllegalStateException ise) {
                            stepsLabel.setText(day1);
                            ise.printStackTrace();
                        }

                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Drops the touched highlight and keeps only the fixed ones from the last
                    // updateAll.
                    stepsLabel.setVisibility(View.INVISIBLE);
                    lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
            }
            // Always consumes the event, which is why the chart's own gesture handling never sees
            // touches.
            return true;
        }
    }
}
