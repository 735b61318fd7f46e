/*
 * Shows step activity for one day, the current week or the current month as a line chart, with
 * totals and a progress ring, and below it a paged list of earlier periods. updateAll reads the
 * database for the period checked in the radio group and builds one chart entry per half-hour slot
 * or per day. It fills the counters and, in day mode, places fixed highlights that mark workouts,
 * heart-rate sessions and the slot where the step goal was reached. ChartTouchListener takes every
 * chart touch: a tap near a marked slot opens the workout or heart-rate screen, and a drag shows a
 * label for the touched value. initRecyclerView fills the list from calendarDay, a cursor that
 * walks back one period at a time, and adds five more periods whenever the scroll view reaches its
 * bottom.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.valvator.applications.chronometer.fragments.HeartRateFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class StepsFragment2 extends ShareableFragment
    implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, com.telnonex.band.BandEventListener {
    private RecyclerView recyclerView;
    private StepsChartAdapter recyclerViewAdapter;
    private LinearLayoutManager linearLayoutManager;
    private NestedScrollView mScrollView; //monitor scroll of screen

    /**
     * Start dates of the periods shown by the list, newest first. A null element is the temporary
     * loading row that onLoadMore adds and then removes.
     */
    private List<org.joda.time.LocalDate> adapterData;

    private RadioGroup pickerPeriodActivity;
    private LineChart lineGraphSteps;
    private TextView dayLabel, stepsLabel;
    private View arrowLeft, arrowRight;
    private View root;

    /**
     * Filled in place by oldestActivityDate in onResume and initRecyclerView. updateAll compares
     * it with date to decide whether the left arrow is enabled.
     */
    private com.telnonex.band.DataFormat.CalendarDate oldestActivity = new com.telnonex.band.DataFormat.CalendarDate();
    /**
     * Day shown by the chart in day mode. Only the day branch of updateAll reads it.
     */
    private org.joda.time.LocalDate date;
    /**
     * Cursor for the list. After each fill it holds the start of the next older period to append,
     * so getFirstData and onLoadMore continue without gaps or repeats.
     */
    private org.joda.time.LocalDate calendarDay;
    /**
     * Set by bandEvent when a sync finishes. The next updateAll animates the ring instead of
     * setting it directly, then clears the flag.
     */
    private boolean justSynced;

    private View layoutProgressRings;
    /**
     * True while date is today. onResume resets date to the current day only in that case, so a
     * day picked with the arrows survives a pause. It also chooses HOST_LOCAL over BAND_LOCAL when
     * updateAll reads the day.
     */
    private boolean isToday = true;
    /**
     * Day summary last read by the day branch of updateAll. It gives the slot start and end times
     * and is what getShareRecording hands out.
     */
    private com.telnonex.band.ActivitySummary2 recording;
    private ArrayList<com.github.mikephil.charting.highlight.Highlight> fixedHighlights = new ArrayList<>();//contains all highlights that should remain, no mater where the user touches the chart.

    /**
     * Workouts that start within the shown day. Entry data below 100 is an index into this array,
     * and the touch handler passes all their dbids together with that index.
     */
    private com.telnonex.band.ActivitySummary workouts[] = new com.telnonex.band.ActivitySummary[0];//get from DB
    /**
     * Heart-rate sessions of the shown day. Entry data of 100 or more is 100 plus an index into
     * this list.
     */
    private ArrayList<com.telnonex.data.RecordingSpan> hrmSessions = new ArrayList<>();//get from DB
    private com.telnonex.band.Database database;
    /**
     * Created in initRecyclerView and used to delay removal of the loading row.
     */
    private Handler handler;

    /**
     * No arguments are set, so initRecyclerView leaves date alone and onResume sets it to today.
     */
    public static StepsFragment2 newInstance(String foo) {
        return new StepsFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The picker must be found before initRecyclerView runs, because the adapter mode and the
        // first list dates depend on its checked button. The chart gets no data here; the first
        // updateAll runs from onResume.
        root = inflater.inflate(R.layout.fragment_steps, container, false);
        pickerPeriodActivity = root.findViewById(R.id.picker_period_activity);
        pickerPeriodActivity.setOnCheckedChangeListener(this);
        lineGraphSteps = root.findViewById(R.id.line_graph_steps);
        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);
        dayLabel = root.findViewById(R.id.tv_day);
        stepsLabel = root.findViewById(R.id.steps_count);
        // The value label is shown only while a finger is on the chart. The touch listener shows
        // it on down or move and hides it on up.
        stepsLabel.setVisibility(View.INVISIBLE);
        layoutProgressRings = root.findViewById(R.id.layout_progress_rings);
        layoutProgressRings.setOnClickListener(this);
        recyclerView = root.findViewById(R.id.rc_view);
        configureGraph();
        initRecyclerView();
        return root;
    }

    /**
     * Returns the first ten list entries, each the start of one period, going back from the period
     * before the current one, and moves the calendarDay cursor as a side effect. Week example: on
     * a Thursday getDayOfWeek gives 4, because Joda counts Monday as 1, so stepping back 3 days
     * reaches this Monday, and one more week gives the previous Monday as the first entry. Month
     * mode steps to the first of the month in the same way. With no button checked the list is
     * empty.
     */
    private List<org.joda.time.LocalDate> getFirstData() {
        List<org.joda.time.LocalDate> calendarDays = new ArrayList<>();
        if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_day) {
            calendarDay = calendarDay.plusDays(-1);
            for (int i = 0; i < 10; i++) {
                calendarDays.add(calendarDay);
                calendarDay = calendarDay.plusDays(-1);
            }
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_week) {
            int dayOfWeek = calendarDay.getDayOfWeek();
            calendarDay = calendarDay.plusDays(-dayOfWeek + 1);
            calendarDay = calendarDay.plusWeeks(-1);
            for (int i = 0; i < 10; i++) {
                calendarDays.add(calendarDay);
                calendarDay = calendarDay.plusWeeks(-1);
            }
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_month) {
            int dayOfMonth = calendarDay.getDayOfMonth();
            calendarDay = calendarDay.plusDays(-dayOfMonth + 1);
            calendarDay = calendarDay.plusMonths(-1);
            for (int i = 0; i < 10; i++) {
                calendarDays.add(calendarDay);
                calendarDay = calendarDay.plusMonths(-1);
            }
        }
        return calendarDays;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume ACTIVITY", "IsCalled");
        // Paired with the removal in onPause, so band events reach this fragment only while it is
        // resumed.
        BandEventDispatcher.addBandEventListener(this);
        // A day picked with the arrows is kept. Only a fragment still showing today moves on to
        // the new current day.
        if (isToday) {
            date = new org.joda.time.LocalDate();
        }
        // Refreshes the oldest recorded day, which sets the limit for the left arrow in updateAll.
        com.telnonex.band.Database.database().oldestActivityDate(oldestActivity, com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL);
        // getView is non-null here because onCreateView returned root. The title is set only when
        // the parent is not a support ViewPager, compared by exact class name.
        String fragmentParentClassName = getView().getParent().getClass().getName();
        Log.i("XXClassName", fragmentParentClassName);
        if (!fragmentParentClassName.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.MENU_STEPS));
        }
        // The chart is first filled here, not in onCreateView.
        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    protected Object getShareRecording() {
        // recording comes from the day branch of updateAll. A day with zero steps offers nothing
        // to share.
        if (recording.totalSteps() == 0)
            return null;
        return recording;
    }

    @Override
    protected View getRoot() {
        return root;
    }

    @Override
    protected void onNewData() {
        // Runs updateAll through the shared runnable so view changes happen on the UI thread.
        // Nothing happens when getLatchedActivity returns null.
        android.app.Activity activity = getLatchedActivity();
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }

    @Override
    public void onClick(View view) {
        // The arrows move date one day either way. checkIsToday then keeps isToday in step, so
        // onResume does not jump back to today. updateAll then refreshes the enabled state of both
        // arrows.
        int viewId = view.getId();
        if (viewId == R.id.arrow_left) {
            date = date.plusDays(-1);
            checkIsToday();
            updateAll();
        } else if (viewId == R.id.arrow_right) {
            date = date.plusDays(1);
            checkIsToday();
            updateAll();
        } else if (viewId == R.id.layout_progress_rings) {
            ActivitySleepFragment activitySleepFragment = new ActivitySleepFragment();
            Bundle parameters = new Bundle();
            parameters.putString("type", "move");
            showScreen(activitySleepFragment, parameters);
        }
    }

    /**
     * Axes, legend and description are hidden, and drag, scale and double-tap zoom are off, so the
     * chart reacts only through the custom touch listener attached at the end. The left axis
     * minimum of 0 still holds while the axis is hidden, so the y range always starts at zero
     * steps.
     */
    private void configureGraph() {
        com.github.mikephil.charting.components.YAxis leftAxis = lineGraphSteps.getAxisLeft();
        lineGraphSteps.getAxisRight().setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);
        leftAxis.setAxisMinimum(0f);
        lineGraphSteps.getXAxis().setEnabled(false);
        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(0xFF808080);
        lineGraphSteps.getLegend().setEnabled(false);
        ActivityMarkerView markerView = new ActivityMarkerView(getContext(), R.layout.mark_view_linear_layuot);
        lineGraphSteps.setMarker(markerView);
        lineGraphSteps.setOnTouchListener(new ChartTouchListener());
    }

    /**
     * Marker drawn for each highlighted entry. It shows one of nine icons chosen by the stack
     * index of the highlight. Indexes 0 to 6 come from a workout's activityTypeSummary or the
     * fallback 0, 19 marks the goal slot and 20 a heart-rate session, as set in updateAll.
     */
    private class ActivityMarkerView extends com.github.mikephil.charting.components.MarkerView {
        private com.github.mikephil.charting.utils.MPPointF mOffset;

        /**
         * Field initializers run after the super constructor has inflated the layout, so these
         * lookups find the icon views.
         */
        ImageView stopWatchActivity = findViewById(R.id.img_activity_stop_watch);
        ImageView walkActivity = findViewById(R.id.img_activity_walk);
        ImageView runActivity = findViewById(R.id.img_activity_run);
        ImageView walkNordicActivity = findViewById(R.id.img_activity_walk_nordic);
        ImageView treadMillActivity = findViewById(R.id.img_activity_tread_mill);
        ImageView swimActivity = findViewById(R.id.img_activity_swim);
        ImageView bicycleActivity = findViewById(R.id.img_activity_bicycle);
        ImageView hrm = findViewById(R.id.img_activity_hrm);
        ImageView goalReached = findViewById(R.id.img_goal_reached);

        /**
         * Inflates activity_detail_layout, which holds the icon views looked up above.
         */
        public ActivityMarkerView(Context context, int layoutResource) {
            super(context, R.layout.activity_detail_layout);
        }

        @Override
        public void refreshContent(com.github.mikephil.charting.data.Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
            super.refreshContent(e, highlight);

            // Only the highlights made by updateAll are StackHighlights. The plain highlight the
            // touch listener adds for the touched value goes to the else branch and hides every
            // icon.
            if (highlight instanceof StackHighlight) {
                // A StackHighlight on an entry with no data can only be the goal marker, because
                // workout and heart-rate markers are placed only on slots whose entry got data. A
                // goal slot that also has a heart-rate session does have data, which is why index
                // 19 is also tested on its own.
                if (e.getData() == null) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(VISIBLE);
                } else if (highlight.getStackIndex() == 19) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(VISIBLE);
                }
                else if (highlight.getStackIndex() == 0) {
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                } else if (highlight.getStackIndex() == 1) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(VISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                } else if (highlight.getStackIndex() == 2) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(VISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                } else if (highlight.getStackIndex() == 3) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(VISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                } else if (highlight.getStackIndex() == 4) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);

                } else if (highlight.getStackIndex() == 5) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                } else if (highlight.getStackIndex() == 6) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    hrm.setVisibility(INVISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                } else if (highlight.getStackIndex() == 20) {
                    stopWatchActivity.setVisibility(INVISIBLE);
                    walkActivity.setVisibility(INVISIBLE);
                    runActivity.setVisibility(INVISIBLE);
                    walkNordicActivity.setVisibility(INVISIBLE);
                    treadMillActivity.setVisibility(INVISIBLE);
                    swimActivity.setVisibility(INVISIBLE);
                    bicycleActivity.setVisibility(INVISIBLE);
                    hrm.setVisibility(View.VISIBLE);
                    goalReached.setVisibility(INVISIBLE);
                }

            } else {
                stopWatchActivity.setVisibility(INVISIBLE);
                walkActivity.setVisibility(INVISIBLE);
                runActivity.setVisibility(INVISIBLE);
                walkNordicActivity.setVisibility(INVISIBLE);
                treadMillActivity.setVisibility(INVISIBLE);
                swimActivity.setVisibility(INVISIBLE);
                bicycleActivity.setVisibility(INVISIBLE);
                hrm.setVisibility(INVISIBLE);
                goalReached.setVisibility(INVISIBLE);
            }
        }

        /**
         * Computed once and cached, using the width at the first call. The x part centres the
         * marker on the point. The very large negative y would place it far above the point, and
         * MPAndroidChart's marker placement pulls a marker that would start above the chart back
         * to the top edge, so the icons appear along the top of the chart.
         */
        @Override
        public com.github.mikephil.charting.utils.MPPointF getOffset() {

            if (mOffset == null) {
                mOffset = new com.github.mikephil.charting.utils.MPPointF(-(getWidth() / 2), -999999.0F);
            }
            return mOffset;
        }
    }

    /**
     * Subclass used as a tag: the marker checks instanceof to tell the fixed markers from
     * updateAll apart from the touch highlight. Its stack index carries the icon code, not a
     * position in a stacked bar.
     */
    static class StackHighlight extends com.github.mikephil.charting.highlight.Highlight {

        public StackHighlight(int xValue, int dataSetIndex, int stackIndex) {
            super(xValue, dataSetIndex, stackIndex);

        }
    }

    /**
     * Every path returns true, so the touch is consumed and Android does not pass it on to the
     * chart's own onTouchEvent. Highlighting and the value label are therefore handled entirely
     * here.
     */
    class ChartTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //handle touch event
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // First pass, on finger down only: find the fixed marker nearest in x to the
                    // touched value that has an action attached.
                    com.github.mikephil.charting.highlight.Highlight highlight = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (highlight != null) {
                        com.github.mikephil.charting.data.Entry clickedEntry = null;
                        float lowestDistance = Float.MAX_VALUE;
                        for (int i = 0; i < fixedHighlights.size(); ++i) {
                            com.github.mikephil.charting.highlight.Highlight highlightFix = fixedHighlights.get(i);
                            com.github.mikephil.charting.data.Entry entry = lineGraphSteps.getLineData().getEntryForHighlight(highlightFix);
                            // Entries without data, such as a goal marker on a slot with no
                            // session, open nothing and are skipped.
                            if (entry.getData() == null)
                                continue;
                            float distance = Math.abs(highlight.getX() - entry.getX());
                            if (distance < lowestDistance) {
                                lowestDistance = distance;
                                clickedEntry = entry;
                            }
                        }
                        // A tap counts only within 4 x units; fixed markers exist only in day
                        // mode, where that is four half-hour slots. Example: touching slot 10 with
                        // markers at slots 3 and 12 picks slot 12 at distance 2 and opens it.
                        if (clickedEntry != null && lowestDistance < 4f && clickedEntry.getData() != null) {
                            // The entry data encodes the target, as set in updateAll: below 100 it
                            // is an index into workouts, otherwise 100 plus an index into
                            // hrmSessions. Example: data 102 opens the third session of the day.
                            int data = (Integer) clickedEntry.getData();
                            if (data < 100) {
                                // The workout screen gets the dbid of every workout of the day
                                // together with the tapped index.
                                long dbids[] = new long[workouts.length];
                                for (int i = 0; i < workouts.length; ++i)
                                    dbids[i] = workouts[i].dbid();
                                Bundle parameters = new Bundle();
                                parameters.putLongArray("dbids", dbids);
                                parameters.putInt("index", data);
                                showScreen(new WorkoutFragment(), parameters);
                            } else {
                                // The local array has the same name as the field, so the field is
                                // reached through StepsFragment2.this.
                                long hrmSessions[] = new long[StepsFragment2.this.hrmSessions.size()];
                                for (int i = 0; i < StepsFragment2.this.hrmSessions.size(); ++i)
                                    hrmSessions[i] = StepsFragment2.this.hrmSessions.get(i).id;
                                Bundle parameters = new Bundle();
                                parameters.putLongArray("dbids", hrmSessions);
                                parameters.putInt("index", data - 100);
                                showScreen(new HeartRateFragment(), parameters);
                                Log.d("ScreenActivityTouch", " hrmSessions: " + Arrays.toString(hrmSessions));
                            }
                            // A tap that opened another screen returns here, before the value
                            // label is shown.
                            return true;
                        }
                    }
            }  // end switch
            //handle touch event
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                // Falls through, so a down that opened nothing is handled like a move.
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_MOVE:
                    // On every down or move the chart is redrawn with the fixed markers plus the
                    // value under the finger.
                    com.github.mikephil.charting.highlight.Highlight h = lineGraphSteps.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (h != null) {
                        // one slot more than the fixed highlights for the touched value
                        com.github.mikephil.charting.highlight.Highlight[] hArr = new com.github.mikephil.charting.highlight.Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(hArr);
                        hArr[hArr.length - 1] = h;
                        lineGraphSteps.highlightValues(hArr);
                    }


                    stepsLabel.setVisibility(View.VISIBLE);
                    // The label needs the entry under the finger. When there is none, the break
                    // leads to the final return true, so the touch is still consumed.
                    com.github.mikephil.charting.data.Entry enty = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                    if (enty == null) {
                        break;
                    }
                    com.github.mikephil.charting.interfaces.datasets.ILineDataSet setty = lineGraphSteps.getLineData().getDataSets().get(0);
                    for (int i = 0; i <= enty.getX(); i++) {
                        float sumStepsProg = setty.getEntryForIndex(i).getY();
                    }
                    // Entries were added in order with x equal to their position, so the x value
                    // also serves as the index into the data set.
                    float stepProgress = setty.getEntryForIndex((int) enty.getX()).getY();
                    String dateStr = new String();
                    // Day mode: each x is one half-hour slot. Example: x 27 gives 810 minutes,
                    // split into hour 13 and 30 minutes, then formatted with the best time format
                    // from WatchHelper.
                    if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_day) {
                        int time = (int) enty.getX() * 30;
                        int hour = time / 60;
                        time -= hour * 60;
                        SimpleDateFormat formatter = WatchHelper.getBestTimeFormat(getLatchedActivity());
                        Calendar cal = Calendar.getInstance();
                        ChronometerUtils.initCalendarTime(cal, hour, time, 0);
                        String dateFormatted = formatter.format(cal.getTime());
                        // getResources throws IllegalStateException when the fragment is not
                        // attached to an activity. The catch still shows the time alone.
                        try {
                            stepsLabel.setText(getResources().getString(R.string.steps_stats_hours, (int) stepProgress, dateFormatted));
                        } catch (IllegalStateException e) {
                            stepsLabel.setText(dateFormatted);
                            e.printStackTrace();
                        }
                    } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_week) {
                        // Week mode: x 0 to 6 index the day-name array Monday first, matching the
                        // order of the week loop in updateAll.
                        dateStr = getResources().getStringArray(R.array.array_acitivity_days_of_week)[(int) enty.getX()];
                        try {
                            stepsLabel.setText(dateStr + ", " + (int) stepProgress + " steps");
                        } catch (IllegalStateException e) {
                            stepsLabel.setText(dateStr);
                            e.printStackTrace();
                        }
                    } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_month) {
                        /** set the day of the month for calendar */
                        Calendar cal = Calendar.getInstance();
                        // Labels a day of the current month, the month updateAll charts.
                        // (DAY_OF_WEEK + 5) % 7 turns Calendar's Sunday-is-1 numbering into a
                        // Monday-first index: Monday 2 gives 0 and Sunday 1 gives 6. Example: x 0
                        // is the 1st, shown with its weekday name and the month name picked by
                        // Calendar.MONTH, which counts from 0.
                        cal.set(Calendar.DAY_OF_MONTH, (int) enty.getX() + 1);
                        /** set date for month label**/
                        /** add day of the week*/
                        dateStr = getResources().getStringArray(R.array.array_acitivity_days_of_week)[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7] +
                            /*** add the date and month*/
                            " " + ((int) enty.getX() + 1) +
                            " " + getResources().getStringArray(R.array.array_acitivity_months_text)[cal.get(Calendar.MONTH)];
                        try {
                            stepsLabel.setText(dateStr + ", " + (int) stepProgress + " steps");
                        } catch (IllegalStateException e) {
                            stepsLabel.setText(dateStr);
                            e.printStackTrace();
                        }
                    }
                    // Consumed so the chart's own touch handling never runs.
                    return true;

                // Lifting the finger hides the label and redraws only the fixed markers, which
                // drops the touched highlight.
                case MotionEvent.ACTION_UP:
                    stepsLabel.setVisibility(View.INVISIBLE);
                    lineGraphSteps.highlightValues(fixedHighlights.toArray(new com.github.mikephil.charting.highlight.Highlight[fixedHighlights.size()]));
                    return true;

                // Extra fingers are consumed and ignored.
                case MotionEvent.ACTION_POINTER_DOWN:

                case MotionEvent.ACTION_POINTER_UP:

                    return true;
            }
            return true;
        }
    }

    /**
     * Rebuilds the chart, counters and progress ring for the checked period. Each mode fills the
     * same locals: d holds the chart entries and the totals feed the text views after the
     * branches. Only the day branch adds to workoutHighlights, so week and month charts have no
     * fixed markers. It changes views, so it has to run on the UI thread; other threads go through
     * updateAllRunnable.
     */
    private void updateAll() {
        if (database == null) database = com.telnonex.band.Database.database();
        // Daily step goal. The week and month branches multiply it by the number of active days.
        final int activityGoalSteps = database.userConfig().goal().completedThreshold();
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        ArrayList<com.github.mikephil.charting.data.Entry> d = new ArrayList<>();
        LinkedList<com.github.mikephil.charting.highlight.Highlight> workoutHighlights = new LinkedList<>();
        int stepsCount = 0;
        int calCount = 0;
        int sumCaloriesToShow = 0;
        int distance = 0;
        int activeTime = 0;
        double goalPercent = (0);
        if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_day) {
            // Today is read in host local time and any other day in the band's local time.
            recording = database.activitySummaryForYearMonthDay(year, month, day, isToday ? com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL : com.telnonex.band.DataFormat.TimeMode.BAND_LOCAL);
            stepsCount = recording.totalSteps();
            calCount = (int) recording.totalKiloCalories();
            int calRmr = (int) recording.totalKiloCaloriesRMR();
            sumCaloriesToShow = calCount + calRmr;
            distance = (int) recording.totalDistanceMeters();
            activeTime = recording.totalActiveTimeSecs();
            // The ring takes a fraction of the goal: 7500 of 10000 steps gives 0.75. Values above
            // 1 are passed on as they are.
            float progressRingProgress = (stepsCount / (float) activityGoalSteps);
            try {
                // Integer per mille of the goal, later shown as a percent after dividing by 10 and
                // rounding: 7500 steps of 10000 gives 750, then 75. A goal of 0 makes this integer
                // division throw ArithmeticException, which is caught, so goalPercent stays 0.
                goalPercent = (stepsCount * 1000) / activityGoalSteps;
            } catch (Exception e) {
                e.printStackTrace();
            }
            ProgressRing pr = root.findViewById(R.id.progress_ring);
            // Right after a sync the ring animates to its value once. Every other update sets it
            // directly.
            if (justSynced) {
                pr.animateProgress(progressRingProgress);
                justSynced = false;
            } else {
                pr.setProgress(progressRingProgress);
            }

            Calendar cal1 = Calendar.getInstance();
            cal1.clear();
            // month is 0 indexed in Calendar ... fresh Calendar is January
            cal1.set(year, month - 1, day);
            dayLabel.setText(getColloquialDate(cal1.getTime(), 1, 1));

            // The right arrow follows canMoveForward. The left arrow is enabled only while the
            // oldest recorded day is before date.
            arrowRight.setEnabled(canMoveForward());
            arrowLeft.setEnabled(new org.joda.time.LocalDate(oldestActivity.year, oldestActivity.month, oldestActivity.day).isBefore(date));

            // The day is split into slots of 1800 seconds. Slot i starts at the recording start
            // plus i times 1800 and becomes chart entry i.
            com.telnonex.band.ActivitySlotSummary[] slots = recording.slotSummaryUsingSecondsPerSlot(30 * 60).activitySlotArray();
            int slotCt = slots.length;
            lineGraphSteps.clear();
            com.telnonex.band.DataFormat.TextRange tr = new com.telnonex.band.DataFormat.TextRange();
            // The range length is the stored workout count. The workouts read are then filtered to
            // those starting between this day's start and end times.
            tr.length = com.telnonex.band.Database.database().workoutRecordingCount();
            List<String> xArr = new ArrayList<>();
            com.telnonex.band.ActivitySummary[] ausArr = null;
            if (tr.length > 0) {
                ausArr = com.telnonex.band.Database.database().workoutRecordingsForRange(tr);
                workouts = getWorkoutsForTimePeriod(ausArr, recording.startDateGMT(), recording.endDateGMT() - recording.startDateGMT());
            }
            List<com.telnonex.data.RecordingSpan> sessionList = com.telnonex.data.ActivityStore2.getInstance().returnHRMSessionFromDatabase(recording.startDateGMT(), recording.endDateGMT());
            // A session is kept only if it starts within the day and the store returns more than
            // five slots for it.
            hrmSessions.clear();
            if (sessionList != null) {
                for (com.telnonex.data.RecordingSpan sessionsInfo : sessionList) {
                    if (sessionsInfo.timestampStart >= recording.startDateGMT() && sessionsInfo.timestampStart <= recording.endDateGMT()) {
                        if (com.telnonex.data.ActivityStore2.getInstance().returnHRMSlotFromDatabase(sessionsInfo.id) != null &&
                            com.telnonex.data.ActivityStore2.getInstance().returnHRMSlotFromDatabase(sessionsInfo.id).size() > 5) {
                            hrmSessions.add(sessionsInfo);
                        }
                    }
                }
            }
            Log.d("ScreenActivity", "-------------------------");
            int maxsteps = 0;
            int goalsteps = 0;
            // 0: goal not reached yet, 1: reached in the current slot, 2: goal highlight already added
            int goalReachedState = 0;
            int nHrmSessions;
            for (int i = 0; i < slotCt; i++) {
                // Running sum over the slots. The goal state becomes 1 in the first slot where the
                // sum reaches the goal. Example: with goal 10000 and running sums 9800 then 10300,
                // it is set at the second of those slots.
                int stepsPerHalfHour = slots[i].steps();
                goalsteps += stepsPerHalfHour;
                if (goalReachedState == 0 && goalsteps >= activityGoalSteps)
                    goalReachedState = 1;
                // Reset for each slot and left at 0 when no kept session starts in it. Both slot
                // bounds are included in this test.
                nHrmSessions = 0;
                if (hrmSessions != null) {
                    for (com.telnonex.data.RecordingSpan sessionsInfo : hrmSessions) {
                        if (sessionsInfo.timestampStart >= recording.startDateGMT() + i * 30 * 60 && sessionsInfo.timestampStart <= recording.startDateGMT() + i * 30 * 60 + 30 * 60) {
                            Log.d("ScreenActivity", "We have STOP sensorsHRMSessionInfo.id: " + sessionsInfo.id + " Start: " + (recording.startDateGMT() + (i * 30 * 60)) + " Stop: " + (recording.startDateGMT() + (i * 30 * 60) + 30 * 60));
                            // Data values of 100 and above mark an HRM session: its index in
                            // hrmSessions plus 100. The touch handler subtracts 100 again. Workout indexes
                            // from getFirstWorkoutInRange must stay below 100 or they would be
                            // read as HRM sessions. If several sessions start in one slot, the
                            // last one in hrmSessions wins.
                            nHrmSessions = hrmSessions.indexOf(sessionsInfo) + 100;
                        }
                    }
                }

                // Index into workouts of the first workout starting in this slot, or -1. Both
                // bounds are inclusive, so a workout starting exactly on a slot boundary matches
                // two neighbouring slots.
                int idxWorkout = getFirstWorkoutInRange(recording.startDateGMT() + i * 30 * 60, 30 * 60);
                com.telnonex.band.ActivitySummary[] workoutsInRange = null;
                // Taken from all workouts read, not from the day's list. The last one found sets
                // the marker icon below.
                if (ausArr != null) {
                    workoutsInRange = getWorkoutsForTimePeriod(ausArr, recording.startDateGMT() + i * 30 * 60, 30 * 60);
                }

                com.github.mikephil.charting.data.Entry next = new com.github.mikephil.charting.data.Entry((float) i, (float) stepsPerHalfHour);
                // A heart-rate code set next replaces the workout index, so tapping a slot that
                // has both opens the heart-rate screen while the marker still shows the workout
                // icon.
                if (idxWorkout >= 0)
                    next.setData(idxWorkout);
                if (nHrmSessions > 0) {
                    next.setData(nHrmSessions);
                }
                d.add(next);
                xArr.add(String.format("%d:%02d", i / 2, i % 2 * 30));
                if (stepsPerHalfHour > maxsteps) {
                    maxsteps = stepsPerHalfHour;
                }
                // Marker for each slot: a workout slot gets the type of its last workout as stack
                // index, or 0 when no workouts were read. Without a workout, the goal slot gets
                // 19, and otherwise a heart-rate session gets 20. If the goal is reached in a
                // workout slot the state stays 1, and the goal marker goes on the next slot
                // without a workout.
                if (idxWorkout >= 0) {
                    if (workoutsInRange != null) {
                        workoutHighlights.addLast(new StackHighlight(i, 0, workoutsInRange[workoutsInRange.length - 1].activityTypeSummary()));
                    } else {
                        workoutHighlights.addLast(new StackHighlight(i, 0, 0));
                    }
                } else {
                    if (goalReachedState == 1) {
                        // The goal marker goes to the front. Workout and heart-rate markers are
                        // added at the back in slot order.
                        workoutHighlights.addFirst(new StackHighlight(i, 0, 19));
                        goalReachedState = 2;
                    } else {
                        if (nHrmSessions > 0) {
                            workoutHighlights.addLast(new StackHighlight(i, 0, 20));
                        }
                    }
                }
            }
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_week) {
            // Week mode charts the seven days, Monday first, of the week containing today. date is
            // not used here.
            dayLabel.setText("This Week");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Calendar calUntil = Calendar.getInstance();
            calUntil.set(Calendar.HOUR, 0);
            calUntil.set(Calendar.MINUTE, 0);
            calUntil.set(Calendar.SECOND, 0);
            // Counts days with a nonzero step total. This count is also the divisor of the goal
            // below.
            int calRMR = 0;
            int activeDays = 0;
            for (int i = 0; i < 7; i++) {
                if (i == 0) {
                    // Day i runs from cal to calUntil, one day later; the rollup end is exclusive.
                    // DAY_OF_WEEK MONDAY resolves within the current Monday-first week.
                    cal.setFirstDayOfWeek(Calendar.MONDAY);
                    calUntil.setFirstDayOfWeek(Calendar.MONDAY);
                    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                    calUntil.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else {
                    // Both calendars move one day for each step, so the window stays one day long.
                    cal.add(Calendar.DAY_OF_WEEK, 1);
                    calUntil.add(Calendar.DAY_OF_WEEK, 1);
                }
                com.telnonex.band.DataFormat.CalendarDate from = ChronometerUnitsAndDates.toABDate(cal);
                com.telnonex.band.DataFormat.CalendarDate until = ChronometerUnitsAndDates.toABDate(calUntil);
                com.telnonex.band.DataFormat.ActivitySummary as = new com.telnonex.band.DataFormat.ActivitySummary();
                try {
                    database.rollupActivityFromStartDateToEndDateExclusive(from, until, as);
                    com.github.mikephil.charting.data.Entry next = new com.github.mikephil.charting.data.Entry((float) i, (float) as.stepsTotal);

                    d.add(next);
                    stepsCount += as.stepsTotal;
                    // The per-day kcal and resting kcal values are summed across the days, and
                    // sumCaloriesToShow keeps their running total.
                    calCount += (int) as.avgKCalsDay;
                    calRMR += (int) as.avgRMRCalsDay;
                    sumCaloriesToShow = calCount + calRMR;
                    distance += (int) as.dist;
                    activeTime += as.activeTimeTotal;
                    if (as.stepsTotal != 0)
                        activeDays++;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ScreenNewRecyclerViewA", e.getMessage());
                    com.github.mikephil.charting.data.Entry next = new com.github.mikephil.charting.data.Entry((float) i, (float) 0);

                    d.add(next);
                    stepsCount += 0;
                    calCount += 0;
                    calRMR += 0;
                    sumCaloriesToShow = calCount + calRMR;
                    distance += 0;
                    activeTime += 0;
                    activeDays++;
                    getLatchedActivity().getSupportFragmentManager().popBackStack();
                }
            }

            // The goal is scaled by active days. Example: 42000 steps over 6 active days with goal
            // 10000 gives 42000 / 60000 = 0.7 for the ring and 700 per mille, shown as 70. This is
            // float division, so a zero divisor throws nothing here.
            float progressRingProgress = (stepsCount / ((float) activeDays * activityGoalSteps));
            goalPercent = (stepsCount * 1000) / ((float) activeDays * activityGoalSteps);
            ProgressRing pr = root.findViewById(R.id.progress_ring);
            if (justSynced) {
                pr.animateProgress(progressRingProgress);
                justSynced = false;
            } else {
                pr.setProgress(progressRingProgress);
            }
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_month) {
            // Month mode charts every day of the current month, entry i being day i + 1. date is
            // not used here.
            dayLabel.setText("This Month");
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            Calendar calUntil = Calendar.getInstance();
            calUntil.set(Calendar.HOUR, 0);
            calUntil.set(Calendar.MINUTE, 0);
            calUntil.set(Calendar.SECOND, 0);
            int calRMR = 0;
            int activeDays = 0;
            // Number of days in the current month, 28 to 31, so the chart always covers the whole
            // month, including days still ahead.
            int dayCount = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < dayCount; i++) /**go through all days of month*/ {
                if (i == 0) {
                    // Day 1 to day 2 is the first one-day window. After that both calendars step
                    // forward together.
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    calUntil.set(Calendar.DAY_OF_MONTH, 2);
                } else {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    calUntil.add(Calendar.DAY_OF_MONTH, 1);
                }
                com.telnonex.band.DataFormat.CalendarDate from = ChronometerUnitsAndDates.toABDate(cal);
                com.telnonex.band.DataFormat.CalendarDate until = ChronometerUnitsAndDates.toABDate(calUntil);
                com.telnonex.band.DataFormat.ActivitySummary as = new com.telnonex.band.DataFormat.ActivitySummary();
                try {
                    database.rollupActivityFromStartDateToEndDateExclusive(from, until, as);
                    com.github.mikephil.charting.data.Entry next = new com.github.mikephil.charting.data.Entry(i, (float) as.stepsTotal);

                    d.add(next);
                    stepsCount += as.stepsTotal;
                    calCount += (int) as.avgKCalsDay;
                    calRMR += (int) as.avgRMRCalsDay;
                    sumCaloriesToShow = calCount + calRMR;
                    distance += (int) as.dist;
                    activeTime += as.activeTimeTotal;
                    if (as.stepsTotal != 0)
                        activeDays++;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("ScreenNewRecyclerViewA", e.getMessage());
                    com.github.mikephil.charting.data.Entry next = new com.github.mikephil.charting.data.Entry(i, (float) 0);

                    d.add(next);
                    stepsCount += 0;
                    calCount += 0;
                    calRMR += 0;
                    sumCaloriesToShow = calCount + calRMR;
                    distance += 0;
                    activeTime += 0;

                    activeDays++;
                    getLatchedActivity().getSupportFragmentManager().popBackStack();
                }
            }
            // The denominator uses one goal per active day. Example: 150000 steps, 10 active
            // days, goal 10000 gives 150000 / 100000 = 1.5.
            float progressRingProgress = (stepsCount / ((float) activeDays * activityGoalSteps));
            goalPercent = (stepsCount * 1000) / ((float) activeDays * activityGoalSteps);
            ProgressRing pr = root.findViewById(R.id.progress_ring);
            if (justSynced) {
                pr.animateProgress(progressRingProgress);
                justSynced = false;
            } else {
                pr.setProgress(progressRingProgress);
            }
        }
        ///SET LINE
        com.github.mikephil.charting.data.LineDataSet set = new com.github.mikephil.charting.data.LineDataSet(d, null);
        set.setLineWidth(1.2f);
        set.setFillDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.background_chart_fill));
        set.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawCircleHole(false);
        set.setDrawFilled(true);
        set.setDrawValues(false);
        set.setDrawCircles(false);
        set.setColor((getResources().getColor(R.color.primary_color_default)));
        set.setDrawHorizontalHighlightIndicator(false);
        set.setHighlightLineWidth(2.0f);
        set.setHighLightColor(getResources().getColor(R.color.primary_color_default));
        set.setFillColor(getResources().getColor(R.color.primary_color_default));
        /**Setting text views for activities*/
        TextView stepsTextView = root.findViewById(R.id.last_steps_counter);
        // %,d groups thousands as the default locale does.
        stepsTextView.setText(String.format("%,d", stepsCount));
        TextView distanceTextView = root.findViewById(R.id.last_distance_counter);
        // distance is in whole metres: 5000 gives 5.00 km, or 5000 * 0.0006213728 = 3.11 miles.
        distanceTextView.setText(String.format("%.2f", AppPreferences.isMetricDistance() ? distance / 1000f : distance * 0.0006213728f));
        TextView distanceUnitFormatTextView = root.findViewById(R.id.last_activity_distance_unit_tv_min);
        distanceUnitFormatTextView.setText(AppPreferences.isMetricDistance() ? R.string.units_suffix_km : R.string.units_suffix_miles);
        TextView carloriesTextView = root.findViewById(R.id.last_activity_calories_counter);
        // Total calories include the resting part, and the next counter shows the active part
        // alone.
        carloriesTextView.setText(String.format("%,d", sumCaloriesToShow));
        TextView activeCaloriesTextView = root.findViewById(R.id.last_activity_active_calories_counter);
        activeCaloriesTextView.setText(String.format("%,d", calCount));
        TextView goalPercentCurrentPeriod = root.findViewById(R.id.steps_goal_percent);
        // goalPercent is per mille, so dividing by 10 and rounding gives a whole percent: 755
        // gives 76.
        String goalPercentCurrentPeriodMsg = getString(R.string.activity_steps_goal_percent, (int) Math.round(goalPercent / 10.));
        goalPercentCurrentPeriod.setText(goalPercentCurrentPeriodMsg);
        TextView activeTimeTextView = root.findViewById(R.id.last_active_time_counter);
        activeTimeTextView.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(activeTime));
        com.github.mikephil.charting.data.LineData lineData;

        ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> stacks = new ArrayList<>();
        stacks.add(set);
        lineData = new com.github.mikephil.charting.data.LineData(stacks);
        // The new data has to be in place before the highlights are applied, because they refer to
        // entries by x and data set index.
        lineGraphSteps.setData(lineData);
        // The fixed markers are replaced as a whole, so the touch listener always works with those
        // of the current chart.
        fixedHighlights.clear();
        fixedHighlights.addAll(workoutHighlights);
        lineGraphSteps.highlightValues(fixedHighlights.toArray(new com.github.mikephil.charting.highlight.Highlight[fixedHighlights.size()]));

        maybeStartTipAnimation();
    }

    /**
     * Rebuilds the period list from scratch for the checked mode. It clears the old rows, restarts
     * calendarDay at today, fills ten periods through getFirstData, makes a new adapter for the
     * mode and sets up paging. It runs from onCreateView and on every mode change.
     */
    private void initRecyclerView() {

        // The old rows are cleared and announced to the old adapter before adapterData is replaced
        // by a new list.
        if (adapterData != null) {
            adapterData.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
        calendarDay = new org.joda.time.LocalDate();
        // With arguments, date and the oldest activity day are also set here, before any
        // updateAll.
        if (getArguments() != null) {
            date = new org.joda.time.LocalDate();
            com.telnonex.band.Database.database().oldestActivityDate(oldestActivity, com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL);
        }
        if (database == null) database = com.telnonex.band.Database.database();
        handler = new Handler();
        linearLayoutManager = new LinearLayoutManager(getContext());
        // Reads the picker's checked id, so it must run after onCreateView has found the picker.
        adapterData = getFirstData();

        recyclerView = root.findViewById(R.id.rc_view);
        // Nested scrolling is off, so the outer NestedScrollView does all the scrolling. Paging
        // therefore watches that view instead of the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        mScrollView = root.findViewById(R.id.steps_scroll_view);
        if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_day) {
            recyclerViewAdapter = new StepsChartAdapter(getContext(), adapterData, recyclerView, database, "day", communication, getLatchedActivity().getSupportFragmentManager());
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_week) {
            recyclerViewAdapter = new StepsChartAdapter(getContext(), adapterData, recyclerView, database, "week", communication, getLatchedActivity().getSupportFragmentManager());
        } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_month) {
            recyclerViewAdapter = new StepsChartAdapter(getContext(), adapterData, recyclerView, database, "month", communication, getLatchedActivity().getSupportFragmentManager());
        }
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewAdapter.setOnLoadMoreListener(new StepsChartAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add loading progress view
                adapterData.add(null);
                recyclerViewAdapter.notifyItemInserted(adapterData.size() - 1);

                //remove loading view
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapterData.remove(adapterData.size() - 1);
                        // After the removal, adapterData.size() equals the index the removed row
                        // had.
                        recyclerViewAdapter.notifyItemRemoved(adapterData.size());

                        for (int i = 0; i < 5; i++) {
                            if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_day) {
                                adapterData.add(calendarDay);
                                calendarDay = calendarDay.plusDays(-1);
                            } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_week) {
                                adapterData.add(calendarDay);
                                calendarDay = calendarDay.plusWeeks(-1);
                            } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radio_month) {
                                adapterData.add(calendarDay);
                                calendarDay = calendarDay.plusMonths(-1);
                            }
                            recyclerViewAdapter.notifyItemInserted(adapterData.size() - 1);
                        }

                        recyclerViewAdapter.setLoaded();
                    }
                }, 2 * 1000);

            }
        });

        // Runs on every scroll of the outer view. diff is the distance in pixels between the
        // visible bottom and the bottom of the content, so 0 means the view is scrolled all the
        // way down.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()));

                if (diff == 0) { // your pagination code
                    Log.d("LoadMore", "onLoadMore() , loading: " + recyclerViewAdapter.loading);
                    // Loads only when the adapter is not loading and its last visible row is
                    // within visibleThreshold of the end. loading is set here, before the delayed
                    // append, so repeated scroll events at the bottom do not start a second batch.
                    if (!recyclerViewAdapter.loading && recyclerViewAdapter.totalItemCount <= (recyclerViewAdapter.lastVisibleItem + recyclerViewAdapter.visibleThreshold)) {
                        //End has been reached

                        if (recyclerViewAdapter.onLoadMoreListener != null && recyclerViewAdapter.lastVisibleItem != -1) {
                            recyclerViewAdapter.onLoadMoreListener.onLoadMore();
                        }
                        recyclerViewAdapter.loading = true;
                    }

                }
            }
        });
    }

    /**
     * True when date is before today or before the newest recorded activity day, read fresh from
     * the database. Example: date yesterday gives true even with no newer records, while date
     * today with the newest record today gives false.
     */
    private boolean canMoveForward() {
        com.telnonex.band.DataFormat.CalendarDate mostRecentDate = new com.telnonex.band.DataFormat.CalendarDate();
        com.telnonex.band.Database.database().mostRecentActivityDate(mostRecentDate, com.telnonex.band.DataFormat.TimeMode.HOST_LOCAL);
        org.joda.time.LocalDate mostRecent = new org.joda.time.LocalDate(mostRecentDate.year, mostRecentDate.month, mostRecentDate.day);
        org.joda.time.LocalDate today = org.joda.time.LocalDate.now();
        boolean inPast = date.compareTo(today) < 0;
        boolean inFuture = date.compareTo(mostRecent) < 0;
        return inPast || inFuture;
    }

    private void checkIsToday() {
        // LocalDate equality compares calendar days only, so the time of day plays no part.
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    private void maybeStartTipAnimation() {
        if (layoutProgressRings.getAnimation() == null && !isTodaysTipViewed(TipScreen.TipType.move_tip) && !isShareEnabled()) {
            AnimationUtils.loadAnimation(getLatchedActivity(), R.anim.tip_animation);
        }

    }

    /**
     * A positive count moves back in time: gotodate(2) from the 10th shows the 8th.
     */
    private void gotodate(int days) {
        date = date.plusDays(-days);
        checkIsToday();
        updateAll();
    }

    /**
     * Returns the index in the workouts field of the first workout, in array order, whose start
     * lies in tStart to tStart + tRange with both ends included, or -1 when none does. Times are
     * in the same GMT seconds as the recording's start and end.
     */
    private int getFirstWorkoutInRange(int tStart, int tRange) {
        int firstWorkoutInRange = -1;
        for (int i = 0; i < workouts.length; ++i) {
            com.telnonex.band.ActivitySummary au = workouts[i];
            if (au.startDateGMT() >= tStart && au.startDateGMT() <= (tStart + tRange)) {
                firstWorkoutInRange = i;
                break;
            }
        }
        return firstWorkoutInRange;
    }

    /**
     * Filters the array passed in, not the field, to the workouts starting in tStart to tStart +
     * tRange with both ends included, keeping their order. When none match it returns an empty
     * array.
     */
    private com.telnonex.band.ActivitySummary[] getWorkoutsForTimePeriod(com.telnonex.band.ActivitySummary[] workouts, int tStart, int tRange) {
        List<com.telnonex.band.ActivitySummary> workoutsInTimePeriod = new ArrayList<>();
        for (int i = 0; i < workouts.length; ++i) {
            com.telnonex.band.ActivitySummary au = workouts[i];
            if (au.startDateGMT() >= tStart && au.startDateGMT() <= (tStart + tRange)) {
                workoutsInTimePeriod.add(au);
            }
        }
        return workoutsInTimePeriod.toArray(new com.telnonex.band.ActivitySummary[workoutsInTimePeriod.size()]);
    }

    /**
     * One runnable shared by onNewData and bandEvent, so both post the same UI-thread update.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() { updateAll(); }
    };

    @Override
    public void bandEvent(com.telnonex.band.BandEvent evt) {
        android.app.Activity activity = getLatchedActivity();
        // Both sync outcomes refresh the screen and set up the ring animation; other events are
        // ignored. runOnUiThread runs the update at once when already on the UI thread and posts
        // it otherwise.
        switch (evt.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL: {
                justSynced = true;
                if (activity != null) activity.runOnUiThread(updateAllRunnable);
            }
            break;
            default:
                break;
        }
    }

    ResponseListener communication = new ResponseListener() {
        @Override
        public void respond(int response, String tag, java.util.Calendar calendar) {
            // Opens StepsChartFragment over the container with the period tag and the calendar in
            // epoch milliseconds, adding it to the back stack so back returns to this screen.
            StepsChartFragment fragment = new StepsChartFragment();
            Bundle args = new Bundle();
            args.putString("time", tag);
            args.putLong("calendar", calendar.getTime().getTime());
            fragment.setArguments(args);
            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.activity_comtainer, fragment);
            transaction.addToBackStack((String) null);
            transaction.commit();
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // The list and the chart are rebuilt first, both reading the new checked id, and then the
        // picker labels change to match the mode.
        initRecyclerView();
        updateAll();
        if (id == R.id.radio_day) {
            root.findViewById(R.id.picker_days_linear_layout).setVisibility(View.VISIBLE);
            root.findViewById(R.id.picker_week_text).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.picker_month_text).setVisibility(View.INVISIBLE);

        } else if (id == R.id.radio_week) {
            root.findViewById(R.id.picker_days_linear_layout).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.picker_week_text).setVisibility(View.VISIBLE);
            root.findViewById(R.id.picker_month_text).setVisibility(View.INVISIBLE);

        } else if (id == R.id.radio_month) {
            root.findViewById(R.id.picker_days_linear_layout).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.picker_week_text).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.picker_month_text).setVisibility(View.VISIBLE);
            // The month labels show the first and last day of the current month with the short
            // month name, for example 1 and 31.
            Calendar cal = Calendar.getInstance();
            TextView firstDayOfMonthTV = root.findViewById(R.id.picker_month_1_tv);
            firstDayOfMonthTV.setText("1" + " " + getMonthForInt(cal.get(Calendar.MONTH)));
            TextView lastDayOfMonthTV = root.findViewById(R.id.picker_month_6_tv);
            lastDayOfMonthTV.setText(cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                + " " + getMonthForInt(cal.get(Calendar.MONTH)));
        }

    }

    /**
     * Month names come from DateFormatSymbols for the default locale. Names longer than three
     * characters are cut to four, and shorter ones are kept whole: September gives Sept and May
     * stays May. An index outside 0 to 11 falls back to the fixed text, cut the same way.
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        if (month.length() > 3)
            return month.substring(0, Math.min(month.length(), 4));
        return month.substring(0, Math.min(month.length(), 3));
    }

    @Override
    protected List<com.valvator.applications.chronometer.GPSTracking.LocationRecord> getShareGPSRecoreding() {
        return null;
    }
}
