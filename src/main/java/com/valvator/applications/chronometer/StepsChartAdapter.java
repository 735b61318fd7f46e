/*
 * Binds each date in a RecyclerView list to a card with a step-count line chart, built from band
 * activity data. onBindViewHolder branches on the time string given at construction. "day" splits
 * one day into 30-minute slots and adds highlights for workouts, HRM sessions and the slot where
 * the daily goal is crossed, while "week" and "month" roll up one step total per calendar day.
 * Each highlight is a WorkoutHighlight whose stack index encodes a marker kind, and
 * ChartMarkerView reads that index to pick the icon it shows. Null list items become progress
 * rows, and the workouts and hrmSessions fields are refilled during a day bind and read while that
 * bind walks its slots.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.RecordingSpan;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class StepsChartAdapter extends RecyclerView.Adapter<ActivityViewHolder> {

    /**
     * Supplies the day summaries, the user's goal and the per-day rollups. The day branch also
     * reads workout recordings through the static Database.database() rather than through this
     * field.
     */
    private Database activityStore;
    protected Context context;
    /**
     * One LocalDate per card, indexed by adapter position. A null entry gives view type 0, which
     * binds as a progress row.
     */
    private List<org.joda.time.LocalDate> itemList;
    /**
     * Starts empty, so getFirstWorkoutInRange returns -1 until a day bind loads workouts. It is
     * replaced only when the workout recording count is positive; otherwise it keeps what an
     * earlier day bind stored.
     */
    private ActivitySummary[] workouts = new ActivitySummary[0];
    /**
     * HRM spans for the day being bound. Each day bind clears and refills it. It keeps only
     * sessions that start inside the day and whose slot list has more than five entries.
     */
    private ArrayList<RecordingSpan> hrmSessions = new ArrayList<RecordingSpan>();
    /**
     * A reusable buffer filled from each bind's LinkedList, so the highlights can be turned into
     * the array that highlightValues takes. It is cleared before each fill.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList();
    /**
     * Used only to pop the back stack immediately when a week or month rollup throws.
     */
    private android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Selects the branch in onBindViewHolder: "day", "week" or "month". Any other non-null value
     * adds no entries, so the card falls into the no-data state.
     */
    private String time;
    /**
     * Passed to every view holder this adapter creates.
     */
    private ResponseListener mCommunicator;

    public StepsChartAdapter(Context context, List<org.joda.time.LocalDate> itemList,
                             RecyclerView recyclerView, Database activityStore,
                             String time, ResponseListener mCommunicator,
                             android.support.v4.app.FragmentManager fragmentTransaction) {

        fragmentManager = fragmentTransaction;

        this.activityStore = activityStore;
        this.itemList = itemList;
        this.context = context;
        this.time = time;
        this.mCommunicator = mCommunicator;

        // Scroll tracking is installed only for a LinearLayoutManager, because
        // findLastVisibleItemPosition exists only there. With any other layout manager,
        // lastVisibleItem and totalItemCount stay at 0.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();
            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);


                            // Both values are refreshed on every scroll callback, in either
                            // direction. findLastVisibleItemPosition returns
                            // RecyclerView.NO_POSITION (-1) when no item is visible.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                        }
                    });
        }
    }


    @Override
    public int getItemViewType(int position) {
        // A date gives type 1 (chart card) and null gives type 0 (progress row).
        return itemList.get(position) != null ? 1 : 0;
    }

    @Override
    public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ActivityViewHolder vh;
        // Both view types inflate view_item and differ only in the holder class. onBindViewHolder
        // tests for that class to decide whether to build a chart.
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(
                            R.layout.view_item, parent, false);

            vh = new ActivityViewHolder(v, mCommunicator);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item, parent,
                    false);

            vh = new ProgressViewHolder(v, mCommunicator);
        }
        return vh;
    }


    /**
     * Public paging state. The scroll listener writes lastVisibleItem and totalItemCount, and
     * setLoaded clears loading.
     */
    public int visibleThreshold = 5;
    public int lastVisibleItem, totalItemCount;
    public boolean loading;
    public OnLoadMoreListener onLoadMoreListener;

    /**
     * Each branch fills values (and, for "day", the highlight list). The shared code after the
     * branches then sets visibility, styling, highlights and the marker. A NullPointerException
     * anywhere in that work is caught below, and the card shows a fixed date string with the
     * no-data view hidden.
     */
    @Override
    public void onBindViewHolder(final ActivityViewHolder holder, int position) {
        if (!(holder instanceof ProgressViewHolder)) {
            try {
                // The x value of each entry equals its index in this list: the slot number for
                // "day" and the day offset i for week and month. The later values.get(slotNum)
                // calls rely on adding exactly one entry per slot, in order.
                ArrayList<Entry> values = new ArrayList<>();
                ArrayList<String> xVals = new ArrayList<String>();
                // A LinkedList lets the goal highlight go to the front with addFirst while workout
                // and HRM highlights are appended at the back.
                LinkedList<Highlight> workoutHighlights = new LinkedList<>();
                // Holders are recycled, so the goal badge is hidden first. Only the day branch
                // makes it visible again, once the goal slot is reached.
                holder.activityGoal.setVisibility(View.INVISIBLE);
                holder.time = time;
                if (time.equals("day")) {
                    final int year = itemList.get(position).getYear();
                    int month = itemList.get(position).getMonthOfYear();
                    int day = itemList.get(position).getDayOfMonth();

                    Calendar cal;

                    cal = Calendar.getInstance();
                    // clear() zeroes every field so cal lands on midnight. Joda months are 1-based
                    // and Calendar months are 0-based, so month 3 from Joda becomes index 2 here.
                    cal.clear();
                    cal.set(year, month - 1, day);


                    holder.cal = cal;

                    // With a font_size of 1, getColloquialDate adds no formatted colour/size
                    // suffix, leaving only the Today/Yesterday/date text.
                    holder.activityDate.setText(getColloquialDate(
                            cal.getTime(), 1, 1));

                    ActivitySummary2 activitySummaryObject;
                    // Today's summary is requested in host-local time and every other day in
                    // band-local time.
                    activitySummaryObject = activityStore
                            .activitySummaryForYearMonthDay(
                                    year, month, day,
                                    (this.checkIsToday(itemList.get(position)) == true) ? (DataFormat.TimeMode.HOST_LOCAL)
                                            : (DataFormat.TimeMode.BAND_LOCAL));
                    int stepsCount = activitySummaryObject.totalSteps();

                    holder.activitySteps.setText(String
                            .format("%,d", stepsCount)
                            + " "
                            + context.getResources().getString(
                            R.string.steps_label));

                    // This threshold is compared against the running sum of slot steps in the loop
                    // below.
                    int dailyStepsGoal = activityStore.userConfig().goal()
                            .completedThreshold();

                    // Each slot is 30 * 60 = 1800 seconds, so a 24-hour day would give 48 slots.
                    // The loop uses the returned array length as is and does not assume 48.
                    ActivitySlotSummary[] slotSummaryArray = activitySummaryObject
                            .slotSummaryUsingSecondsPerSlot(30 * 60)
                            .activitySlotArray();

                    int slotCount = slotSummaryArray.length;

// Get the workouts
                    ActivitySummary[] gAllEvents = null;
                    // Only length is set, to the workout recording count. When that count is zero
                    // the fetch is skipped, gAllEvents stays null and workouts keeps its earlier
                    // contents.
                    DataFormat.TextRange tr = new DataFormat.TextRange();
                    tr.length = Database.database().workoutRecordingCount();
                    if (tr.length > 0) {
                        gAllEvents = Database.database().workoutRecordingsForRange(tr);
                        // Keeps workouts whose start lies between startDateGMT and endDateGMT,
                        // both ends included, because getWorkoutsForTimePeriod compares against
                        // start + length with <=.
                        workouts = getWorkoutsForTimePeriod(gAllEvents, activitySummaryObject.startDateGMT(),
                                activitySummaryObject.endDateGMT() - activitySummaryObject.startDateGMT()

                        );
                    }
// Get the HRM Sessions
                    List<RecordingSpan> sensorsHRMSessionInfo = ActivityStore2.getInstance().returnHRMSessionFromDatabase(activitySummaryObject.startDateGMT(), activitySummaryObject.endDateGMT());

                    // Cleared before refilling so sessions from a previously bound day are not
                    // carried into this one.
                    hrmSessions.clear();

                    if (sensorsHRMSessionInfo != null) {

                        for (RecordingSpan sensorsHRMSessions : sensorsHRMSessionInfo) {
                            // Sessions are kept only if their start lies inside the day summary's
                            // bounds, with both ends included.
                            if ((sensorsHRMSessions.timestampStart >= activitySummaryObject.startDateGMT()) && (sensorsHRMSessions.timestampStart <= activitySummaryObject.endDateGMT())) {
                                // The session is kept only if its slot list is non-null and has
                                // more than five entries; a session with five or fewer slots is
                                // dropped. The list is fetched once for the null check and again
                                // for the size check.
                                if (ActivityStore2.getInstance().returnHRMSlotFromDatabase(sensorsHRMSessions.id
                                ) != null) {
                                    if (ActivityStore2.getInstance().returnHRMSlotFromDatabase(sensorsHRMSessions.id
                                    ).size() > 5) {
                                        hrmSessions.add(sensorsHRMSessions);
                                    }
                                }
                            }
                        }
                    }


                    // Cumulative steps from slot 0 through the current slot; they are only ever
                    // compared with the goal.
                    int totalStepsUpToSlotNumber = 0;
                    // 0: goal not reached yet, 1: goal reached, 2: goal highlight added
                    int showingGoalLabel = 0;
                    int maxSteps = 0;
                    Log.d("ScreenActivity", "-------------------------");
                    // Each pass adds one entry and, at most, one highlight.
                    for (int slotNum = 0; slotNum < slotCount; slotNum++) {
                        int slotSteps = slotSummaryArray[slotNum].steps();

                        totalStepsUpToSlotNumber += slotSteps;

                        // The state moves from 0 to 1 at the first slot whose running total
                        // reaches the goal. With a goal of 10000 and slots of 4000, 3500 and 3000,
                        // the totals are 4000, 7500 and 10500, so the state becomes 1 at slot 2.
                        // If that slot holds a workout, the workout branch runs first and the goal
                        // highlight moves to the next slot without one.
                        if ((showingGoalLabel == 0)
                                && (totalStepsUpToSlotNumber >= dailyStepsGoal)) {
                            showingGoalLabel = 1;
                        }


                        // Test for the existence of any HRM Slots
                        int hrmSlotSwimLaneLeft = 0;
                        // A session matches a slot when its start lies in [slotStart, slotStart +
                        // 1800], both ends included. Slot 3, for example, covers startDateGMT +
                        // 5400 to + 7200. A start exactly on a boundary matches two adjacent
                        // slots, and when several sessions match, the last one in the list sets
                        // the value.
                        if (hrmSessions != null) {
                            for (RecordingSpan sensorsHRMSessions : hrmSessions) {
                                if ((sensorsHRMSessions.timestampStart >= activitySummaryObject.startDateGMT() + (slotNum * 30 * 60)) && (sensorsHRMSessions.timestampStart <= (activitySummaryObject.startDateGMT() + (slotNum * 30 * 60) + 30 * 60))) {
                                    Log.d("ScreenActivity", "We have STOP sensorsHRMSessionInfo.id: " + sensorsHRMSessions.id + " Start: " + (activitySummaryObject.startDateGMT() + (slotNum * 30 * 60)) + " Stop: " + (activitySummaryObject.startDateGMT() + (slotNum * 30 * 60) + 30 * 60));
                                    // Only the fact that this value is above zero selects the HRM
                                    // highlight below. The number itself ends up only as entry
                                    // data.
                                    hrmSlotSwimLaneLeft = (int) sensorsHRMSessions.id + 100; // HRM session ids are offset by 100
                                }
                            }
                        }
                        // Get the First workout for this slot

                        int intValue = getFirstWorkoutInRange(
                                activitySummaryObject.startDateGMT() + (slotNum * 30 * 60), (30 * 60));
                        // Stays null when no workouts were fetched this bind. Otherwise it holds
                        // the fetched workouts starting in this slot's inclusive 1800-second
                        // window, and may be empty.
                        ActivitySummary[] matchEvents = null;


                        if (gAllEvents != null) {
                            matchEvents = getWorkoutsForTimePeriod(gAllEvents, activitySummaryObject.startDateGMT() + (slotNum * 30 * 60),
                                    (30 * 60));
                        }


                        // One entry per slot, with x = slotNum and y = the slot's steps.
                        values.add(new Entry(slotNum, slotSteps));
                        if (intValue >= 0) {
                            // The entry data holds the index of the first workout in range. An HRM
                            // value set next replaces it, and the marker checks only whether the
                            // data is null.
                            values.get(slotNum).setData(intValue);
                        }

                        if (hrmSlotSwimLaneLeft > 0) {

                            values.get(slotNum).setData(hrmSlotSwimLaneLeft);
                        }
                        // Labels the slot as hours and minutes; slot 5 gives "2:30" and slot 6
                        // gives "3:00".
                        xVals.add(String.format("%d:%02d", slotNum / 2,
                                ((slotNum % 2) * 30)));

                        if (slotSteps > maxSteps) {
                            maxSteps = slotSteps;
                        }

                        // Only one highlight per slot, in priority order: workout, then the
                        // one-time goal, then HRM. A workout highlight's stack index is the
                        // activity type of the last matching workout, or 0 when no events were
                        // fetched, which the marker shows as the stopwatch icon.
                        if (intValue >= 0) {

                            if (matchEvents != null) {
                                ActivitySummary summary = matchEvents[matchEvents.length - 1];
                                workoutHighlights.addLast(new WorkoutHighlight(slotNum, 0, summary.activityTypeSummary()));
                            } else {
                                workoutHighlights.addLast(new WorkoutHighlight(slotNum, 0, 0));
                            }

                        } else if (showingGoalLabel == 1) {
                            // Moving the state to 2 ensures the goal highlight and badge are added
                            // only once per day.
                            showingGoalLabel = 2;
                            holder.activityGoal.setVisibility(View.VISIBLE);
                            // Stack index 19 marks the goal highlight for ChartMarkerView.
                            workoutHighlights.addFirst(new WorkoutHighlight(slotNum, 0, 19));
                        } else {
                            if (hrmSlotSwimLaneLeft > 0) {

                                // Stack index 20 marks an HRM slot for ChartMarkerView.
                                workoutHighlights.addLast(new WorkoutHighlight(slotNum, 0, 20));
                            }
                            // no highlight
                        }

                    } // for loop
                } else if (time.equals("week")) {
                    final int year = itemList.get(position).getYear();
                    int month = itemList.get(position).getMonthOfYear();
                    int day = itemList.get(position).getDayOfMonth();

                    Calendar cal;

                    cal = Calendar.getInstance();
                    cal.clear();
                    cal.set(year, month - 1, day);


                    holder.cal = cal;

                    // c1 and c4 start as copies of cal with the time fields zeroed. Since cal was
                    // cleared, it is already at midnight.
                    Calendar c1 = Calendar.getInstance();
                    c1.setTime(cal.getTime());
                    c1.set(c1.HOUR, 0);
                    c1.set(c1.MINUTE, 0);
                    c1.set(c1.SECOND, 0);

                    Calendar c4 = Calendar.getInstance();
                    c4.setTime(cal.getTime());
                    c4.set(c4.HOUR, 0);
                    c4.set(c4.MINUTE, 0);
                    c4.set(c4.SECOND, 0);

                    // Sums the per-day totals for the label. Days whose rollup succeeded add their
                    // steps; the failing day adds zero.
                    int totalSteps = 0;
                    for (int i = 0; i < 7; i++) {


                        if (i == 0) {
                            // Calendar.SUNDAY + 1 is MONDAY and MONDAY + 1 is TUESDAY, so c1 and
                            // c4 start one day apart and each rollup covers one day [c1, c4).
                            // Setting DAY_OF_WEEK moves within the week containing cal, and that
                            // week's first day depends on the default locale. After 7 passes, c1
                            // is the last day summed, and that date ends the label.
                            c1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY + 1);
                            c4.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY + 1);

                        } else {
                            c1.add(Calendar.DAY_OF_WEEK, 1);
                            c4.add(Calendar.DAY_OF_WEEK, 1);
                        }

                        // Both bounds are converted to the band's CalendarDate form, which the
                        // rollup takes.
                        DataFormat.CalendarDate date1 = ChronometerUnitsAndDates.toABDate(c1);
                        DataFormat.CalendarDate date2 = ChronometerUnitsAndDates.toABDate(c4);

                        DataFormat.ActivitySummary activitySummary = new DataFormat.ActivitySummary();

                        try {
                            // Fills activitySummary in place. The end date is exclusive, so each
                            // call covers exactly one day.
                            activityStore
                                    .rollupActivityFromStartDateToEndDateExclusive(
                                            date1, date2, activitySummary);

                            values.add(new Entry(i,
                                    activitySummary.stepsTotal));
                            totalSteps += activitySummary.stepsTotal;
                        } catch (Exception e) {
                            // On failure the day plots as zero and the loop stops, so the
                            // remaining days get no entries. The fragment back stack is then
                            // popped at once.
                            e.printStackTrace();
                            Log.d("ScreenNewRecyclerViewAL", e.getMessage());

                            values.add(new Entry(i, 0));
                            totalSteps += 0;

                            fragmentManager.popBackStackImmediate();
                            break;
                        }
                    }

                    // Start and end months are read separately so a week that spans two months
                    // shows both, for example "28 Feb - 6 Mar" with English month names. After an
                    // early break, c1 is the day whose rollup failed.
                    int month1 = cal.get(Calendar.MONTH);
                    int month2 = c1.get(Calendar.MONTH);

                    holder.activityDate.setText(cal.get(Calendar.DATE) + " " + getMonthForInt(month1) + " - " + c1.get(Calendar.DATE) + " " + getMonthForInt(month2));
                    holder.activitySteps.setText(String
                            .format("%,d", totalSteps)
                            + " "
                            + context.getResources().getString(
                            R.string.steps_label));

                } else if (time.equals("month")) {


                    final int year = itemList.get(position).getYear();
                    int month = itemList.get(position).getMonthOfYear();
                    int day = itemList.get(position).getDayOfMonth();

                    Calendar cal;

                    cal = Calendar.getInstance();
                    cal.clear();
                    cal.set(year, month - 1, day);


                    holder.cal = cal;


                    // The month card shows the full month name and no day numbers.
                    holder.activityDate.setText(getMonthForInteger(cal.get(Calendar.MONTH)));


                    // c2 and c3 are copies of cal with the time fields zeroed, used as the start
                    // and exclusive end of each one-day rollup.
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(cal.getTime());
                    c2.set(c2.HOUR, 0);
                    c2.set(c2.MINUTE, 0);
                    c2.set(c2.SECOND, 0);

                    Calendar c3 = Calendar.getInstance();
                    c3.setTime(cal.getTime());
                    c3.set(c3.HOUR, 0);
                    c3.set(c3.MINUTE, 0);
                    c3.set(c3.SECOND, 0);

                    int totalSteps1 = 0;
                    // Runs once per day of cal's month, for example 28, 30 or 31 times. cal is not
                    // changed inside the loop.
                    for (int i = 0; i < cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {


                        if (i == 0) {
                            // c2 starts on day 1 and c3 on day 2, and both advance by one each
                            // pass, so pass i covers day i+1. On the last day, add carries c3 into
                            // the first day of the next month.
                            c2.set(Calendar.DAY_OF_MONTH, 1);
                            c3.set(Calendar.DAY_OF_MONTH, 2);

                        } else {
                            c2.add(Calendar.DAY_OF_MONTH, 1);
                            c3.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        DataFormat.CalendarDate date1 = ChronometerUnitsAndDates.toABDate(c2);
                        DataFormat.CalendarDate date2 = ChronometerUnitsAndDates.toABDate(c3);

                        DataFormat.ActivitySummary activitySummary = new DataFormat.ActivitySummary();

                        try {
                            // Same one-day exclusive-end rollup as the week branch. A failure
                            // likewise zeroes that day, stops the loop and pops the back stack.
                            activityStore
                                    .rollupActivityFromStartDateToEndDateExclusive(
                                            date1, date2, activitySummary);

                            values.add(new Entry(i,
                                    activitySummary.stepsTotal));
                            totalSteps1 += activitySummary.stepsTotal;
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("ScreenNewRecyclerViewAL", e.getMessage());

                            values.add(new Entry(i, 0));
                            totalSteps1 += 0;

                            fragmentManager.popBackStackImmediate();
                            break;
                        }
                    }
                    holder.activitySteps.setText(String
                            .format("%,d", totalSteps1)
                            + " "
                            + context.getResources().getString(
                            R.string.steps_label));
                }

                // The chart is shown only if some entry has a non-zero y. An empty list or
                // all-zero steps shows the no-data view instead.
                boolean haveData = false;
                for (Entry entry : values) {
                    if (entry.getY() != 0) {
                        haveData = true;
                    }
                }

                if (haveData == true) {
                    holder.lineGraphSteps.setVisibility(View.VISIBLE);
                    holder.noDataAvailable.setVisibility(View.INVISIBLE);
                } else {
                    holder.lineGraphSteps.setVisibility(View.INVISIBLE);
                    holder.noDataAvailable.setVisibility(View.VISIBLE);
                }

                // The data set has no label. Its styling gives a smoothed, filled yellow line with
                // no circles or value text.
                LineDataSet set1 = new LineDataSet(values, null);
                set1.setLineWidth(1.2f);

                set1.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.shadow_graph));
                set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);

                set1.setDrawCircleHole(false);
                set1.setDrawFilled(true);
                set1.setDrawValues(false);
                set1.setDrawCircles(false);
                set1.setColor(context.getResources().getColor(R.color.pl_yellow));
                // Only the vertical highlight line is drawn, 2 px wide, so each highlighted slot
                // gets a yellow vertical bar.
                set1.setDrawHorizontalHighlightIndicator(false);
                set1.setHighlightLineWidth(2f);
                set1.setHighLightColor(context.getResources().getColor(R.color.pl_yellow));
                set1.setFillColor(context.getResources().getColor(R.color.pl_yellow));


                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1); // add the datasets

                // create a LineData object
                LineData data = new LineData(dataSets);

                holder.lineGraphSteps.setData(data);


                // The buffer is shared across binds, so clearing it first keeps this card from
                // showing another card's highlights.
                fixedHighlights.clear();
                fixedHighlights.addAll(workoutHighlights);

                // Each highlight makes the chart draw a marker at that x. ChartMarkerView then
                // chooses the icon from the highlight's stack index and the entry's data.
                holder.lineGraphSteps.highlightValues(fixedHighlights
                        .toArray(new Highlight[fixedHighlights
                                .size()]));


                ChartMarkerView mvTest = new ChartMarkerView(context,
                        R.layout.marker_view);
                holder.lineGraphSteps.setMarker(mvTest);
            } catch (NullPointerException e) {
                holder.noDataAvailable.setVisibility(View.INVISIBLE);
                holder.activityDate.setText(context.getResources().getString(
                        R.string.seven_days_date));
            }
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }


    @Override
    public int getItemCount() {
        // Includes null placeholder items, which appear as progress rows.
        return itemList.size();
    }

    public void setOnLoadMoreListener(
            OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoaded() {
        // Clears the loading flag.
        loading = false;
    }

    public static interface OnLoadMoreListener {
        public void onLoadMore();
    }


    /**
     * Public form that always uses the long pattern (shortFormat false).
     */
    public String getColloquialDate(Date date, int font_size, int color) {
        return getColloquialDate(date, font_size, color, false);
    }

    /**
     * Returns the Today or Yesterday string when the date matches. Otherwise it returns a
     * locale-best pattern: weekday, month and day for the current year, with the year added for
     * other years. When font_size > 1, a formatted colour/size string is appended, and trim
     * removes the joining space when that suffix is empty.
     */
    private String getColloquialDate(Date date, int font_size, int color,
                                     boolean shortFormat) {
        String colloquialDate = "";

        if (font_size > 1) {
            colloquialDate = context.getResources().getString(
                    R.string.date_color_comparison_format, color, font_size);
        }

        String combined = "";

        if (ChronometerUtils.isSameDay(date, new Date()))
            combined = context.getResources().getString(R.string.today);
        else if (ChronometerUtils.isSameDay(date, new Date(System.currentTimeMillis() - 24 * 60
                * 60 * 1000)))
            combined = context.getResources().getString(R.string.yesterday);
        else {
            Calendar today = Calendar.getInstance();
            // The current year is read before setTime reuses the same Calendar for the given date.
            int thisYear = today.get(Calendar.YEAR);

            today.setTime(date);
            int otherYear = today.get(Calendar.YEAR);

            if (otherYear == thisYear) {

                String bestPattern = shortFormat ? "EEEMMMd" : "EEEEMMMd";
                combined = new SimpleDateFormat(
                        DateFormat.getBestDateTimePattern(getLocale(),
                                bestPattern)).format(date);
            } else {
                String bestPattern = shortFormat ? "MMMdyyyy" : "EEEMMMdyyyy";
                combined = new SimpleDateFormat(
                        DateFormat.getBestDateTimePattern(getLocale(),
                                bestPattern)).format(date);
            }
        }

        return (combined + " " + colloquialDate).trim();
    }


    public final Locale getLocale() {
        // The locale comes from the context's resource configuration, so date patterns follow the
        // app's configured locale.
        return context.getResources().getConfiguration().locale;
    }

    private boolean checkIsToday(org.joda.time.LocalDate date) {

        // Compared with today's LocalDate in the default time zone.
        if (date.equals(new org.joda.time.LocalDate())) {
            return true;
        }
        return false;
    }

    /**
     * Returns, in input order, the workouts whose start lies in [start, start + length], both ends
     * included. With start 1000 and length 1800, starts from 1000 through 2800 are kept. An empty
     * input gives an empty array.
     */
    private ActivitySummary[] getWorkoutsForTimePeriod(ActivitySummary[] workoutArrayInput, int start, int length) {
        ArrayList<ActivitySummary> workoutArray = new ArrayList<ActivitySummary>();


        for (int j = 0; j < workoutArrayInput.length; j++) {

            if ((workoutArrayInput[j].startDateGMT() >= start) && (workoutArrayInput[j].startDateGMT() <= (start + length))) {
                workoutArray.add(workoutArrayInput[j]);
            }
        }
        return workoutArray.toArray(new ActivitySummary[workoutArray.size()]);
    }

    /**
     * Scans the workouts field in order and returns the index of the first start inside [start,
     * start + length], both ends included, or -1 when none matches.
     */
    private int getFirstWorkoutInRange(int start, int length) {

        for (int i = 0; i < workouts.length; i++) {

            if ((workouts[i].startDateGMT() >= start) && (workouts[i].startDateGMT() <= (start + length))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The subclass tags highlights made by this adapter so ChartMarkerView can tell them apart.
     * The stack index holds the marker code: 0 to 6 for workout types, 19 for the goal and 20 for
     * HRM.
     */
    static class WorkoutHighlight extends Highlight {
        public WorkoutHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }

    /**
     * Shows at most one icon per marker, chosen from the highlight's stack index. The icons are
     * looked up once, when the view is built.
     */
    private class ChartMarkerView extends MarkerView {
        ImageView stopWatchActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeStopwatch);
        ImageView walkActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeWalk);
        ImageView runActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeRun);
        ImageView walkNordicActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeNordicWalk);
        ImageView treadMillActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeTreadmill);
        ImageView swimActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeSwim);
        ImageView bicycleActivity = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeBike);
        ImageView hrm = (ImageView) findViewById(R.id.MARKER_ImageViewActivityTypeHRM);
        ImageView goalReached = (ImageView) findViewById(R.id.MARKER_ImageViewGoalReachedTypeReached);


        /**
         * Java runs the field initializers above after this super call, so their findViewById
         * lookups see the inflated marker_linechart views.
         */
        public ChartMarkerView(Context context, int layoutResource) {
            super(context, R.layout.marker_linechart);
        }

        @Override
        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        public void refreshContent(Entry e, Highlight highlight) {

            super.refreshContent(e, highlight);

            if (highlight instanceof WorkoutHighlight) {
                if ((e.getData() == null)) {

                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                } else if ((highlight.getStackIndex() == 19)) {

                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);

                } else if (highlight.getStackIndex() == 0) {
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);

                } else if (highlight.getStackIndex() == 1) {

                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.VISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 2) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.VISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 3) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.VISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 4) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 5) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 6) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 20) {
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

            // Computed once and cached, so the width measured on the first call keeps being used
            // even if the marker is later resized.
            if (mOffset == null) {
                // center the marker horizontally; the large negative y offset moves it to the top
                mOffset = new MPPointF(-(getWidth() / 2), -999999);
            }

            return mOffset;
        }
    }


    /**
     * Returns the first three characters of the default-locale month name for index 0 to 11. Any
     * other index returns "wro".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        // Uses the default-locale symbols, not getLocale(), so the names can differ from the dates
        // formatted in getColloquialDate.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month.substring(0, Math.min(month.length(), 3));
    }

    /**
     * Same lookup as getMonthForInt but returns the full name, or the whole placeholder string
     * when the index is out of range.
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


}
