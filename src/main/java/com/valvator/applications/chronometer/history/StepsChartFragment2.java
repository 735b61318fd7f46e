/*
 * Shows a step history line chart for one day, week or month, chosen by the "time" argument, with
 * summary figures derived from the step total. onCreateView reads the arguments, shows the layout
 * parts for the chosen mode, configures the chart once and calls updateAll, which rebuilds the
 * data set, labels and figures. The arrow clicks move the date field by one day and call updateAll
 * again. StepsTouchListener handles chart touches itself, highlighting the touched point and
 * writing its value and time into stepsLabel, while ActivityMarkerView picks the marker icon from
 * the highlight's stack index. The fixedHighlights list is shared: updateAll empties it, and the
 * touch listener puts the touched highlight after its contents.
 */
package com.valvator.applications.chronometer.history;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.GPSTracking.LocationRecord;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ShareableFragment;
import com.valvator.applications.chronometer.WatchHelper;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StepsChartFragment2 extends ShareableFragment implements View.OnClickListener {
    private View root;
    private LineChart lineGraphSteps;
    private TextView dayLabel;
    private TextView stepsLabel;
    private View arrowLeft;
    private View arrowRight;
    private View layoutProgressRings;
    /**
     * Set by checkIsToday after each arrow click to whether date equals the current local date.
     */
    private boolean isToday = true;
    /**
     * The day being shown; the arrows move it and the month and week labels are built from it.
     */
    private org.joda.time.LocalDate date;
    private String time;
    /**
     * One list per day, each summed by y into a day total; the month loop reads outer index k as
     * the day k days before today.
     */
    private ArrayList<ArrayList<Entry>> entry;
    /**
     * Added into the entry indexes that day and week modes read.
     */
    private int position;
    /**
     * Highlights kept across touches; the touch listener appends the touched highlight after
     * these.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<Highlight>();
    public StepsChartFragment2() {
        // required empty constructor
    }
    public static StepsChartFragment2 newInstance(String time) {
        return new StepsChartFragment2();
    }

    /**
     * Needs the arguments "time", "calendar" (a date in milliseconds), "activities" and
     * "position"; all four are read here before the first updateAll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_full_graph, container, false);
        lineGraphSteps = root.findViewById(R.id.chart);
        arrowLeft = root.findViewById(R.id.arrowLeftInMainHistory);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrowRightInMainHistory);
        arrowRight.setOnClickListener(this);
        dayLabel = root.findViewById(R.id.day_label);
        stepsLabel = root.findViewById(R.id.steps_label);
        // Hidden until a touch on the chart shows it.
        stepsLabel.setVisibility(View.INVISIBLE);
        layoutProgressRings = root.findViewById(R.id.progress_rings);
        layoutProgressRings.setOnClickListener(this);
        time = getArguments().getString("time");
        date = new org.joda.time.LocalDate(new Date(getArguments().getLong("calendar")));
        // Read once. The entries stay in the arguments, so a fragment recreated from saved state
        // reads them again.
        if (entry == null) {
            entry = (ArrayList<ArrayList<Entry>>) getArguments().getSerializable("activities");
        }
        position = getArguments().getInt("position");
        // Only the strings "day", "week" and "month" pick a layout; any other value leaves the
        // three sections as the layout defines them.
        if (time.equals("day")) {
            root.findViewById(R.id.step_goal_milestone_map).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutActivityIconsStepsTabRow).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutActivityIconsStepsTab).setVisibility(View.INVISIBLE);
        } else if (time.equals("week")) {
            root.findViewById(R.id.step_goal_milestone_map).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutActivityIconsStepsTabRow).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layoutActivityIconsStepsTab).setVisibility(View.INVISIBLE);
        } else if (time.equals("month")) {
            root.findViewById(R.id.step_goal_milestone_map).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutActivityIconsStepsTabRow).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layoutActivityIconsStepsTab).setVisibility(View.VISIBLE);
            // Month mode labels the first and last day of the date's month, for example "1 Feb"
            // and "28 Feb" in a non-leap year with English month names.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date.toDate());
            ((TextView) root.findViewById(R.id.days_1st_month)).setText("1" + " " + getMonthForInt(cal.get(Calendar.MONTH)));
            ((TextView) root.findViewById(R.id.month_1st_last)).setText(cal.getActualMaximum(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(cal.get(Calendar.MONTH)));
        }
        // configureGraph sets chart options once, while updateAll fills data and figures and runs
        // again on each date change.
        configureGraph();
        updateAll();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume ACTIVITY", "IsCalled");

        // The title is set only when this fragment's view is not placed directly in a ViewPager.
        String activityClassName = getView().getParent().getClass().getName();

        Log.i("XXClassName", activityClassName);

        if(activityClassName.equals("android.support.v4.view.ViewPager") == false) {
            setTitle(getString(R.string.historyPageTitleText));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns the inflated view, which is null before onCreateView runs.
     */
    @Override
    protected View getRoot() {
        return root;
    }

    /**
     * No recording or GPS track is shared from this screen, so both share hooks return null.
     */
    @Override
    protected Object getShareRecording() {
        return null;
    }

    @Override
    protected List<LocationRecord> getShareGPSRecoreding() {
        return null;
    }

    @Override
    protected void onNewData() {

    }

    /**
     * Both arrows move by one day in every mode, and updateAll redraws from the new date.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.arrowLeftInMainHistory:
                // LocalDate is immutable, so the shifted value must be assigned back.
                date = date.plusDays(-1);
                checkIsToday();
                updateAll();
                break;
            case R.id.arrowRightInMainHistory:
                date = date.plusDays(1);
                checkIsToday();
                updateAll();
                break;
            case R.id.progress_rings:
                // A tap on the rings only clears their animation.
                layoutProgressRings.setAnimation(null);

                break;
        }
    }

    private void configureGraph() {
        YAxis leftYAxis = lineGraphSteps.getAxisLeft();
        // Every axis is hidden, yet the left axis minimum of 0 still fixes the chart's baseline at
        // zero steps.
        lineGraphSteps.getAxisRight().setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);
        leftYAxis.setAxisMinimum(0f);
        lineGraphSteps.getXAxis().setEnabled(false);
        // Touch stays on for highlighting, while drag, scale and double-tap zoom are off so the
        // view never pans or zooms.
        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(-8355712);
        lineGraphSteps.getLegend().setEnabled(false);

        ActivityMarkerView mv = new ActivityMarkerView(getContext(), R.layout.custom_marker_view);
        lineGraphSteps.setMarker(mv);
        // This listener returns true for every event, so it takes over from the chart's own touch
        // handling.
        lineGraphSteps.setOnTouchListener(new StepsTouchListener());
    }
    /**
     * Builds the values for the current mode, sums them into intDiv, and derives every figure and
     * the ring progress from that total.
     */
    private void updateAll() {
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        // totalSteps is summed in day and week modes; month mode adds straight into intDiv.
        float totalSteps = 0;
        ArrayList<Entry> values = new ArrayList<>();
        int count = 0;
        int intDiv = 0;
        if (time.equals("day")) {
            Calendar currentDate = Calendar.getInstance();
            currentDate.clear();
            // Joda months run from 1 and Calendar months from 0, hence month - 1.
            currentDate.set(year, month - 1, day);
            String dateString = getColloquialDate(currentDate.getTime(), 1, 1);
            dayLabel.setText(dateString);
            // Day mode sums the y values of the list at position + 1.
            for (int i = 0; i < entry.get(position + 1).size(); i++) {
                totalSteps += entry.get(position + 1).get(i).getY();
            }
            intDiv = (int) totalSteps;
            // values now refers to the stored list itself, so the chart plots those entries as
            // they are.
            values = entry.get(position + 1);
            count++;
        }
        if (time.equals("week")) {

            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(date.toDate());
            calendarStart.set(Calendar.HOUR, 0);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);
            calendarStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(date.toDate());
            calendarEnd.set(Calendar.HOUR, 0);
            calendarEnd.set(Calendar.MINUTE, 0);
            calendarEnd.set(Calendar.SECOND, 0);
            // Setting DAY_OF_WEEK moves within the Calendar week that holds the date, so which
            // Sunday results depends on the locale's first day of the week.
            calendarEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            try {
                for (int i = 0; i < 7; i++) {
                    // Index is position * 7 + i + (today's DAY_OF_WEEK - 1); with position 0 on a
                    // Wednesday (DAY_OF_WEEK 4) days i 0..6 read indexes 3..9, and any beyond the
                    // list plot as zero.
                    if (position * 7 + i + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) > entry.size() - 1) {
                        values.add(new Entry(6 - i, 0));
                        continue;
                    }
                    ArrayList<Entry> dayList = entry.get(position * 7 + i + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
                    float val = 0;
                    for (int j = 0; j < dayList.size(); j++) {
                        val += dayList.get(j).getY();
                    }
                    // Higher i gives lower x, so i = 0 is drawn at x 6, the right end.
                    Entry dayEntry = new Entry(6 - i, val);
                    values.add(dayEntry);
                    // Each day total is truncated to a whole number before it is added.
                    totalSteps += (int) val;
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sorting by x makes each entry's index equal its x, which the touch listener relies
            // on when it calls getEntryForIndex with x.
            Collections.sort(values, new EntryXComparator());
            intDiv = (int) totalSteps;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date.toDate());
            int month1 = cal.get(Calendar.MONTH);
            int month2 = calendarEnd.get(Calendar.MONTH);
            // The label runs from the shown date's day to the Sunday found above, for example "10
            // Mar - 16 Mar".
            String diffMonthString = "" + cal.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(month1) + " - " + calendarEnd.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(month2);
            dayLabel.setText(diffMonthString);
        }
        if (time.equals("month")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date.toDate());
            // Full month name, not the three-letter form used elsewhere.
            String dateString = getMonthForInteger(cal.get(Calendar.MONTH));
            dayLabel.setText(dateString);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(date.toDate());
            calendarEnd.set(Calendar.HOUR, 0);
            calendarEnd.set(Calendar.MINUTE, 0);
            calendarEnd.set(Calendar.SECOND, 0);
            Calendar monthEndCalendarObject = Calendar.getInstance();
            // Only year, month and day are set, so this calendar keeps the current time of day;
            // the Date built next drops it.
            monthEndCalendarObject.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DAY_OF_MONTH)); // calendar for the last day of the month

            java.util.Date monthEndDate = new Date(monthEndCalendarObject.get(Calendar.YEAR), monthEndCalendarObject.get(Calendar.MONTH), monthEndCalendarObject.get(Calendar.DAY_OF_MONTH));

            // difference is the whole days from the month's last day to today, rounded to whole
            // days. Example: a month that ended 10 days ago gives 10.
            long diffDate = new Date(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).getTime() - monthEndDate.getTime();
            // Both dates are built by the same Date constructor from year, month and day only, and
            // the rounding absorbs a day that is an hour longer or shorter than 24 hours.
            int difference = (int) Math.round(diffDate / (double) TimeUnit.DAYS.toMillis(1));

            try {
                // For a 30-day month that ended 10 days ago, i = 0 reads index 10 at x 29 and i =
                // 29 reads index 39 at x 0.
                for (int i = 0; i < monthEndCalendarObject.get(Calendar.DAY_OF_MONTH); i++) {
                    // Days outside the list plot as zero; for the current month difference is
                    // negative, so its future days (for example the last 5 when the month ends in
                    // 5 days) get zero.
                    if (difference + i >= 0 && difference + i < entry.size()) {
                        Entry dayEntry;
                        ArrayList<Entry> dayList = entry.get(difference + i);
                        float val = 0;
                        for (int j = 0; j < dayList.size(); j++) {
                            val += dayList.get(j).getY();
                        }
                        // The last day of the month is drawn at x = last day - 1 and the first day
                        // at x 0.
                        dayEntry = new Entry(monthEndCalendarObject.get(Calendar.DAY_OF_MONTH) - i - 1, val);
                        intDiv += (int) val;
                        count++;
                        values.add(dayEntry);
                    } else {
                        Entry dayEntry = new Entry(monthEndCalendarObject.get(Calendar.DAY_OF_MONTH) - i - 1, 0);
                        values.add(dayEntry);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("ScreenNewActivitySiDemo", "values.size(): " + values.size());
            // Sorted so that index equals x, as in week mode.
            Collections.sort(values, new EntryXComparator());
        }

            // Gray cubic line with a red fading fill, no circles or value labels; a highlight
            // shows only as a red vertical line.
            LineDataSet set;
                set = new LineDataSet(values, null);
                set.setLineWidth(1.2f);
                set.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_red));
                set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set.setDrawCircleHole(false);
                set.setDrawFilled(true);
                set.setDrawValues(false);
                set.setDrawCircles(false);
                set.setColor(getResources().getColor(R.color.gray));
                set.setDrawHorizontalHighlightIndicator(false);
                set.setHighlightLineWidth(2);
                set.setHighLightColor(getResources().getColor(R.color.red));
                set.setFillColor(getResources().getColor(R.color.red));

            ((TextView) root.findViewById(R.id.calories_2)).setText(String.format("%,d", intDiv));
            // Distance is intDiv / 1.26 / 1000 to two decimals: 10,000 steps gives 7.94.
            TextView mileText = root.findViewById(R.id.mile_2);
            mileText.setText(String.format("%.2f", (float) (intDiv / 1.26 / 1000)));
            ((TextView) root.findViewById(R.id.mile_3)).setText(R.string.km_mile_label);

        TextView numStepsInProgressRings = root.findViewById(R.id.calories);
        // The figure is 1.68 per step of the total. Example: 10,000 steps shows 16,800.
        int numCalories = (int) (intDiv * 1.68);
        // The total cell adds a quarter of the step total by integer division: 10,000 steps gives
        // 16,800 + 2,500 = 19,300.
        numStepsInProgressRings.setText(String.format("%,d", numCalories));
        ((TextView)root.findViewById(R.id.totalCells)).setText(String.format("%,d", (numCalories + (intDiv / 4))));
        TextView timeText = root.findViewById(R.id.time);

        // 1.07 seconds per step: 10,000 steps gives 10,700 seconds, passed to WatchHelper for
        // display.
        int seconds = (int)(1.07 * intDiv);
        String duration = WatchHelper.formatDurationSecondsAsHoursColonMinutes(seconds);
        timeText.setText(duration);
        ProgressRing progressRingSteps = root.findViewById(R.id.progress_ring);
        // Week and month modes divide by values.size(), which counts zero days too: 7 for a full
        // week loop, the month's length in month mode.
        float durationAverage = intDiv;
        if(!time.equals("day")) {
            durationAverage = durationAverage/values.size();
        }
        // A figure of 10,000 fills the ring, and the text shows it as a truncated percentage:
        // 7,000 gives 0.7 and 70.
        progressRingSteps.animateProgress(durationAverage / 10000);
        ((TextView)root.findViewById(R.id.progress_ring_text)).setText(getResources().getString(R.string.percentage, (int) (durationAverage/ 100)));
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(set);

        LineData linedata = new LineData(dataSets);

        // Replaces the previous data on every call.
        lineGraphSteps.setData(linedata);

        lineGraphSteps.invalidate();

        // Emptying the list and highlighting the empty array removes any highlight left from the
        // previous date.
        fixedHighlights.clear();

        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
    }



    private void checkIsToday() {
        isToday = date.equals(new org.joda.time.LocalDate());
    }
    /**
     * Month 0..11 gives the first three letters of the default locale's name, for example "Jan";
     * any other number gives the first three letters of the fallback string.
     */
    String getMonthForInt(int month) {
        String monthMOnth = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if(month >= 0 && month <= 11) {
            monthMOnth = months[month];
        }
        return monthMOnth.substring(0, Math.min(monthMOnth.length(), 3));
    }
    /**
     * Same lookup as getMonthForInt but returns the full name.
     */
    String getMonthForInteger(int month) {
        String monthName = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if(month >= 0 && month <= 11) {
            monthName = months[month];
        }
        return monthName;
    }
    /**
     * Shows the touched point's value and time in stepsLabel while a finger is down and hides the
     * label on release.
     */
    class StepsTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index bits so multi-touch actions still match.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    Highlight h = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h != null) {
                        // The array is one longer than fixedHighlights so the touched highlight
                        // takes the last slot after the copied ones.
                        Highlight[] highlights = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(highlights);
                        highlights[highlights.length - 1] = h;
                        lineGraphSteps.highlightValues(highlights);
                    }
                    stepsLabel.setVisibility(View.VISIBLE);
                    Entry point = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                    // When no entry is under the touch, the label stays visible with its previous
                    // text.
                    if (point == null) {
                        break;
                    }
                    ILineDataSet dataSet = lineGraphSteps.getLineData().getDataSets().get(0);
                    int dataIndex = 0;
                    float dataValue = 0;
                    while (dataIndex <= point.getX()) {
                        dataValue = dataSet.getEntryForIndex(dataIndex).getY();
                        dataIndex++;
                    }
                    // Uses x as the index, which is right only because the values were sorted so
                    // that x equals index.
                    dataIndex = (int) point.getX();
                    dataValue = dataSet.getEntryForIndex(dataIndex).getY();
                    String timeTaken = new String();
                    if (time.equals("day")) {
                        // Each day step is 30 minutes: x 17 gives 510 minutes, that is 8 hours 30
                        // minutes.
                        int div = ((int) point.getX()) * 30;
                        int hours = div / 60;
                        SimpleDateFormat formatter = WatchHelper.getBestTimeFormat(getLatchedActivity());
                        Calendar calendar = Calendar.getInstance();
                        ChronometerUtils.initCalendarTime(calendar, hours, div - (hours * 60), 0);
                        timeTaken = formatter.format(calendar.getTime());
                        try {
                            // getResources throws IllegalStateException once the fragment is
                            // detached, and the label then falls back to the bare time.
                            stepsLabel.setText(getResources().getString(R.string.stepsInTime, (int) dataValue, timeTaken));
                        } catch (IllegalStateException e) {
                            stepsLabel.setText(timeTaken);
                            e.printStackTrace();
                        }
                    } else if (time.equals("week")) {
                        String[] daysOfWeek = getResources().getStringArray(R.array.StepsDayNamesSTZ);
                        // Week x 0..6 indexes the day-name array directly.
                        timeTaken = daysOfWeek[(int) point.getX()];
                        try {
                            stepsLabel.setText(timeTaken + ", " + (int) dataValue + " steps");
                        } catch (IllegalStateException e) {
                            stepsLabel.setText(timeTaken);
                            e.printStackTrace();
                        }
                    } else if (time.equals("month")) {
                        Calendar monthEndCalendarObject = Calendar.getInstance();
                        monthEndCalendarObject.setTime(date.toDate());
                        // Moves to day x + 1 of the shown date's month to find its weekday.
                        monthEndCalendarObject.set(Calendar.DAY_OF_MONTH, (int) point.getX() + 1);
                        String[] daysOfWeek = getResources().getStringArray(R.array.StepsDayNamesSTZ);
                        String[] months = getResources().getStringArray(R.array.MonthNames);
                        // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6, matching
                        // a Monday-first name array.
                        timeTaken = daysOfWeek[(monthEndCalendarObject.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + ((int) point.getX() + 1) + " " + months[monthEndCalendarObject.get(Calendar.MONTH)];
                        try {
                            stepsLabel.setText(timeTaken + ", " + (int) dataValue + " steps");
                        } catch (IllegalStateException e) {
                            stepsLabel.setText(timeTaken);
                            e.printStackTrace();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    stepsLabel.setVisibility(View.INVISIBLE);
                    break;
            }
            // Returning true consumes every event, so the chart's own touch handling never runs.
            return true;
        }
    }

    /**
     * The marker shows activity icons only for highlights of this type.
     */
    static class ActivityHighlight extends Highlight {

        public ActivityHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }
    private class ActivityMarkerView extends MarkerView {

        /**
         * Field initializers run after the super constructor has inflated the layout, so these
         * lookups find its children.
         */
        ImageView stopWatchActivity = findViewById(R.id.stopwatchactivity);
        ImageView walkActivity = findViewById(R.id.walkactivity);
        ImageView runActivity = findViewById(R.id.runactivity);
        ImageView walkNordicActivity = findViewById(R.id.walkNordic);
        ImageView treadMillActivity = findViewById(R.id.treadMill);
        ImageView swimActivity = findViewById(R.id.swimactivity);
        ImageView bicycleActivity = findViewById(R.id.bicycleactivity);
        ImageView hrm = findViewById(R.id.hrm);
        ImageView goalReached = findViewById(R.id.goalReached);
        public ActivityMarkerView(Context context, int layoutResource) {
            // Inflates custom_activity_activity_marker whatever layoutResource is passed in.
            super(context, R.layout.custom_activity_activity_marker);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);
            // Null data or stack index 19 shows the goal icon, 0 to 6 each show one activity icon
            // and 20 shows hrm; any other index leaves the icons as the last call set them.
            if(highlight instanceof ActivityHighlight) {
                if(e.getData() == null) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                } else if(highlight.getStackIndex() == 19) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                } else if(highlight.getStackIndex() == 0) {
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 1) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.VISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 2) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.VISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 3) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.VISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 4) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 5) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 6) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if(highlight.getStackIndex() == 20) {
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

        private MPPointF mOffset;

        @Override
        public MPPointF getOffset() {

            // Built on the first call and cached, so it keeps the width measured at that time.
            if (mOffset == null) {
                // center the marker horizontally
                mOffset = new MPPointF(-(getWidth() / 2), -999999);
            }

            return mOffset;
        }


    }
}
