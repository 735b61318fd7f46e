/*
 * Fills a RecyclerView with one history row per past day, week or month and draws each row's step
 * counts as a filled line chart. The code treats index k of the per-day entry lists as the day k
 * days before today. getItemCount and onBindViewHolder both map row positions onto those indices
 * using the current date, so their calendar arithmetic must agree. Each bound holder gets its
 * period, a start calendar and the whole data list, and ActivityViewHolder hands these to the
 * callback on a click. A marker view picks an activity or goal icon from the highlight's stack
 * index.
 */
package com.valvator.applications.chronometer.history;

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

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;

import org.joda.time.DateTime;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ActivityHistoryAdapter extends RecyclerView.Adapter<ActivityViewHolder> {

    /**
     * Highlight subtype that ActivityMarkerView checks with instanceof. Only highlights of this
     * class make the marker show an activity or goal icon; any other highlight hides every icon.
     */
    static class ActivityHighlight extends Highlight {
        public ActivityHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }

    protected Context context;
    private List<org.joda.time.LocalDate> itemList;
    /**
     * Per-day entry lists read by row position, where index k is k days before today; getItemCount
     * calls size() on it directly.
     */
    private ArrayList<ArrayList<Entry>> lastThirtyDaysData;
    /**
     * Period string compared with "day", "week" and "month"; any other value makes getItemCount
     * return 0.
     */
    private String time;
    private DataCallback mCommunicator;
    /**
     * Popped immediately when reading week or month data throws.
     */
    private android.support.v4.app.FragmentManager fragmentManager;

    /**
     * Constructor for putting all needed data into the Recycler View
     *
     * @param context         context as this class inherits from other classes of the framework
     * @param db              list of dates that this adapter handles
     * @param recyclerView    view that will be holding all entries of this data
     * @param db2             step entries per day
     * @param timePeriod      "day", "week" or "month"
     * @param communicator    callback handed to the view holders for clicks on an entry
     * @param fragmentManager fragment manager used when reading the data fails
     */
    public ActivityHistoryAdapter(final Context context, final List<org.joda.time.LocalDate> db, RecyclerView recyclerView, ArrayList<ArrayList<Entry>> db2, String timePeriod,  DataCallback communicator, android.support.v4.app.FragmentManager fragmentManager) {

        this.fragmentManager = fragmentManager;

        itemList = db;
        this.context = context;
        this.time = timePeriod;
        this.lastThirtyDaysData = db2;
        this.mCommunicator = communicator;


        // register the listener for recycler view
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);



                }
            });
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Type 1 once the data list exists, 0 while it is null; onCreateViewHolder picks the
        // holder class from this, and both branches inflate the same layout.
        return lastThirtyDaysData != null ? 1 : 0;
    }

    /**
     * Creates the view holder for the recyclerview entry
     *
     * @param parent   the recycler view that will display the new entry
     * @param viewType type of the new view
     * @return view holder representing the new data row
     */
    @Override
    public ActivityViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_list_item,
                            parent, false);

            return new ActivityViewHolder(view, mCommunicator);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_list_item, parent, false);

            // ProgressViewHolder has to be an ActivityViewHolder subtype to be returned here, so
            // the instanceof check in onBindViewHolder accepts it too.
            return new ProgressViewHolder(view, mCommunicator);
        }

    }

    /**
     * Binds the data of one row to its view holder
     *
     * @param holder   the View Holder that displays data for one row in this recyclerview
     * @param position index of the recyclerview row or entry to represent by this View Holder
     */
    @Override
    public void onBindViewHolder(final ActivityViewHolder holder, final int position) {
        if (holder instanceof ActivityViewHolder) {
            // A NullPointerException anywhere below, such as from a null data list in day mode, is
            // caught at the end and turns the row into the loading state that
            // ActivityViewHolder.onClick ignores.
            try {
                // Points of this row's chart. Each period branch fills it, and the shared code
                // after the branches builds the data set from it and decides whether the chart is
                // shown.
                ArrayList<Entry> dayData = new ArrayList<>();


                holder.activityGoal.setVisibility(View.INVISIBLE);

                // Stored so a click reports the period together with cal and entry.
                holder.time = this.time;

                if (time.equals("day")) {

                    // Day rows use the raw entries of one day and skip index 0: row 0 reads index
                    // 1 (yesterday), row 4 reads index 5 (five days ago).
                    dayData = lastThirtyDaysData.get(position + 1);
                    DateTime beginRange = new DateTime().minusDays(position + 1);
                    Calendar historyCalendar = Calendar.getInstance();
                    // Cleared so the calendar holds only that date at midnight, without the
                    // current time of day.
                    historyCalendar.clear();
                    historyCalendar.set(beginRange.getYear(), beginRange.getMonthOfYear() - 1, beginRange.getDayOfMonth());

                    holder.cal = historyCalendar;

                    // With multiple 1 no range text is added, so the label is today, yesterday or
                    // a formatted weekday and date.
                    holder.activityDate.setText(getColloquialDate(historyCalendar.getTime(), 1, 1));

                    // Sum of the y values of that day's entries, truncated and grouped in the
                    // default locale, e.g. 1234.6 is shown as "1,234".
                    float total = 0;
                    for (int j = 0; j < lastThirtyDaysData.get(position + 1).size(); j++) {
                        total += lastThirtyDaysData.get(position + 1).get(j).getY();
                    }

                    holder.entry = lastThirtyDaysData;
                    // Cleared before the new data is set further down.
                    holder.lineGraphSteps.clear();

                    holder.activitySteps.setText(String.format("%,d", (int) total) + " " + context.getResources().getString(R.string.screen_statistics_steps));

                } else if (time.equals("week")) {


                    // Row n starts from the date (n+1)*7 days ago; start and end are then moved
                    // inside that date's Sunday-first week.
                    DateTime epochRange = new DateTime().minusDays((position + 1) * 7);
                    Calendar historyCalendar = Calendar.getInstance();
                    historyCalendar.clear();
                    historyCalendar.set(epochRange.getYear(), epochRange.getMonthOfYear() - 1, epochRange.getDayOfMonth());

                    Calendar start = Calendar.getInstance();
                    start.setFirstDayOfWeek(Calendar.SUNDAY);
                    Calendar end;

                    start.setTime(historyCalendar.getTime());
                    start.set(Calendar.HOUR, 00);
                    start.set(Calendar.MINUTE, 00);
                    start.set(Calendar.SECOND, 00);
                    // Setting DAY_OF_WEEK stays inside the calendar's current week, whose first
                    // day is set to Sunday above.
                    start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

                    end = Calendar.getInstance();
                    end.setFirstDayOfWeek(Calendar.SUNDAY);
                    end.setTime(historyCalendar.getTime());
                    end.set(Calendar.HOUR, 00);
                    end.set(Calendar.MINUTE, 00);
                    end.set(Calendar.SECOND, 00);
                    // Saturday of the same week plus one day gives the Sunday that closes the
                    // Monday-to-Sunday range. Example: on a Wednesday, row 0 goes back to last
                    // Wednesday, so start is the Monday nine days ago and end is the Sunday three
                    // days ago.
                    end.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    end.add(Calendar.DAY_OF_WEEK, +1);

                    int averageSteps = 0;
                    int averageStepsCount = 0;

                    // The click callback receives the Monday start.
                    holder.cal = start;

                    Log.d("ScreenNewSleepDemo", "Start: " + start.getTime().toString());
                    Log.d("ScreenNewSleepDemo", "End: " + end.getTime().toString());

                    // Each j reads index DAY_OF_WEEK + 7*position + j - 1, where Sunday is 1. So j
                    // = 0 is the row's Sunday and j = 6 its Monday, and x = 6 - j puts Monday at 0
                    // and Sunday at 6. On a Wednesday (4), row 0 reads indices 3 to 9, which
                    // matches the labelled range.
                    for (int j = 0; j < 7; j++) {

                        try {
                            // Days past the end of the list become zero points and are not
                            // counted.
                            if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + (position * 7 + j) - 1 <= lastThirtyDaysData.size() - 1) {
                                ArrayList<Entry> test = lastThirtyDaysData.get(
                                        Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + (position * 7 + j) - 1);

                                float stepsTotal = 0;

                                for (int k = 0; k < test.size(); k++) {
                                    stepsTotal += test.get(k).getY();
                                }

                                dayData.add(new Entry(6 - j, stepsTotal));

                                // averageSteps ends up as the plain sum of the counted days, and
                                // that sum is what the row shows. averageStepsCount only chooses
                                // between showing it and showing 0.
                                averageSteps += (int) stepsTotal;
                                averageStepsCount += 1;
                            } else {
                                dayData.add(new Entry(6 - j, 0));
                            }

                        } catch (Exception e) {
                            // On any exception a single zero point is added at x = j, the fragment
                            // manager pops its back stack at once, and the rest of the week is
                            // skipped.
                            e.printStackTrace();

                            dayData.add(new Entry(j, 0));

                            averageSteps += 0;
                            averageStepsCount += 1;

                            fragmentManager.popBackStackImmediate();

                            break;
                        }

                    }

                    // Points were added from x = 6 down to 0, and the chart needs entries in
                    // ascending x order.
                    Collections.sort(dayData, new EntryXComparator());

                    holder.entry = lastThirtyDaysData;


                    int startMonth = start.get(Calendar.MONTH);
                    int endMonth = end.get(Calendar.MONTH);

                    // Label such as "3 Mar - 9 Mar", with month abbreviations from getMonthForInt.
                    holder.activityDate.setText(start.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(startMonth) + " - " + end.get(Calendar.DAY_OF_MONTH) + " " + getMonthForInt(endMonth));
                    if (averageStepsCount == 0) {
                        holder.activitySteps.setText(String.format("%,d", 0) + " " + context.getResources().getString(R.string.screen_statistics_steps));
                    } else {
                        holder.activitySteps.setText(String.format("%,d", averageSteps) + " " + context.getResources().getString(R.string.screen_statistics_steps));
                    }



                } else if (time.equals("month")) {

                    DateTime startYear = new DateTime();
                    Calendar historyCalendar = Calendar.getInstance();
                    // In January, row 0 lands on the previous December and later rows go further
                    // back. This calendar is not cleared, so it keeps the current time of day.
                    if (historyCalendar.get(Calendar.MONTH) == 0) {
                        historyCalendar.set(startYear.getYear() - 1, 12 - (position + 1), 1);
                    } else {
                        // Row 0 is the month before the current one. In March, rows 0 and 1 give
                        // February and January, and row 2 falls into the else branch and gives
                        // December of the previous year.
                        if (position+2 <= startYear.getMonthOfYear()) {
                            historyCalendar.set(startYear.getYear(), startYear.getMonthOfYear() - (position + 2), 1);
                        } else {
                            historyCalendar.set(startYear.getYear() - 1, 12 + startYear.getMonthOfYear() - (position + 2), 1);
                        }

                    }

                    holder.cal = historyCalendar;

                    // Full month name only, without the year.
                    holder.activityDate.setText(getMonthForInteger(historyCalendar.get(Calendar.MONTH)));

                    int averageSteps = 0;
                    int averageStepsCount = 0;
                    // Moved to the month's last day, so the loop below runs once per day of that
                    // month and daysDifference counts back from that last day.
                    historyCalendar.set(historyCalendar.get(Calendar.YEAR), historyCalendar.get(Calendar.MONTH), historyCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                    // Start and end go through the same Date constructor, so only the gap between
                    // them counts. The conversion below rounds to whole days, so a daylight saving
                    // hour in between does not lose a day.
                    Date start = new Date(historyCalendar.get(Calendar.YEAR), historyCalendar.get(Calendar.MONTH), historyCalendar.get(Calendar.DAY_OF_MONTH));
                    Date end = new Date(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DATE));

                    long diff = end.getTime() - start.getTime();

                    // Whole days between that last day and today, which is also the list index of
                    // the month's last day. On 10 March, row 0 (a 28-day February) gives 10.
                    int daysDifference = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));

                    try {

                        // j walks backwards from the last day: index daysDifference + j holds day
                        // (last - j) and is drawn at x = last - j. In the example, j = 0 reads
                        // index 10 for 28 February and j = 27 reads index 37 for 1 February.
                        for (int j = 0; j < historyCalendar.get(Calendar.DAY_OF_MONTH); j++) {

                            ArrayList<Entry> data;

                            // Days beyond the list become zero points and are not counted.
                            if (daysDifference + j < lastThirtyDaysData.size()) {
                                data = lastThirtyDaysData.get(j + daysDifference);

                                float stepsTotal = 0;

                                for (int k = 0; k < data.size(); k++) {
                                    stepsTotal += data.get(k).getY();
                                }

                                dayData.add(new Entry(historyCalendar.get(Calendar.DAY_OF_MONTH) - j, stepsTotal));

                                averageSteps += (int) stepsTotal;
                                averageStepsCount += 1;

                            } else {
                                dayData.add(new Entry(historyCalendar.get(Calendar.DAY_OF_MONTH) - j, 0));
                            }



                        }

                    } catch (Exception e) {
                        // On a failure the back stack is popped, but the points already added are
                        // still sorted and drawn.
                        e.printStackTrace();

                        fragmentManager.popBackStackImmediate();
                    }

                    // Points were added from the last day down to day 1, so they are put back into
                    // ascending x order.
                    Collections.sort(dayData, new EntryXComparator());

                    holder.entry = lastThirtyDaysData;

                    if (averageStepsCount == 0) {
                        holder.activitySteps.setText(String.format("%,d", 0) + " " + context.getResources().getString(R.string.screen_statistics_steps));
                    } else {
                        holder.activitySteps.setText(String.format("%,d", averageSteps) + " " + context.getResources().getString(R.string.screen_statistics_steps));
                    }


                }



                // Any nonzero point shows the chart. An all-zero or empty row shows the no-data
                // text instead, and ActivityViewHolder.onClick then ignores clicks on that row.
                boolean nonZero = false;
                for (Entry entry : dayData) {
                    if (entry.getY() != 0) {
                        nonZero = true;
                    }
                }

                if (nonZero) {
                    holder.lineGraphSteps.setVisibility(View.VISIBLE);
                    holder.noDataAvailable.setVisibility(View.INVISIBLE);
                } else {
                    holder.lineGraphSteps.setVisibility(View.INVISIBLE);
                    holder.noDataAvailable.setVisibility(View.VISIBLE);
                }



                LineDataSet set1;

                // Null label, since ActivityViewHolder disables the legend. The style is a filled
                // cubic line in the step colour with no circles or values, and only a vertical
                // highlight line.
                set1 = new LineDataSet(dayData, null);
                set1.setLineWidth(1.2f);
                set1.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.history_fill));
                set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set1.setDrawCircleHole(false);
                set1.setDrawFilled(true);

                set1.setDrawValues(false);
                set1.setDrawCircles(false);
                set1.setColor(context.getResources().getColor(R.color.history_steps_color));
                set1.setDrawHorizontalHighlightIndicator(false);
                set1.setHighlightLineWidth(2f);
                set1.setHighLightColor(context.getResources().getColor(R.color.history_steps_color));

                set1.setFillColor(context.getResources().getColor(R.color.history_steps_color));

                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                dataSets.add(set1);

                LineData data = new LineData(dataSets);

                holder.lineGraphSteps.setData(data);

                ActivityMarkerView mv = new ActivityMarkerView(context, R.layout.chart_marker_activity);
                holder.lineGraphSteps.setMarker(mv);

            } catch (NullPointerException npe) {
                // Loading state: the date shows the loading text that onClick recognises and the
                // no-data text is hidden; the chart's visibility is left as it was.
                holder.noDataAvailable.setVisibility(View.INVISIBLE);
                holder.activityDate.setText(context.getResources().getString(R.string.login_username_loading));
            }

        }


    }

    /**
     * Method that returns the number of rows or entries that are stored with this adapter
     *
     * @return amount of entries that this adapter has stored
     */
    @Override
    public int getItemCount() {

        if (time.equals("day")) {
            // Index 0 is never shown, so 31 lists give 30 rows.
            return lastThirtyDaysData.size() -1 ;
        } else if (time.equals("week")) {

            // Indices before the first week row are the days from the latest Sunday to today. With
            // 31 lists on a Wednesday (4) that is 3, and ceil(28 / 7) gives 4 rows; a partial week
            // at the end still gets a row.
            int difference = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            return (int) Math.ceil((lastThirtyDaysData.size() - difference) / 7f);
        } else if (time.equals("month")) {

            DateTime startYear = new DateTime();
            Calendar historyCalendar = Calendar.getInstance();
            historyCalendar.clear();
            if (historyCalendar.get(Calendar.MONTH) == 0) {
                historyCalendar.set(startYear.getYear() - 1, 11, startYear.getDayOfMonth());
            } else {
                historyCalendar.set(startYear.getYear(), startYear.getMonthOfYear() - 2, startYear.getDayOfMonth());
            }


            int offsetToCurrentMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            // Days before the current month, integer-divided by the actual length of
            // historyCalendar's month, plus one. With 31 lists, day 10 and a 31-day month: 21 / 31
            // + 1 = 1 row.
            return (lastThirtyDaysData.size() - offsetToCurrentMonth) / historyCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 1;
        }

        // Any other period string gives no rows.
        return 0;
    }

    /**
     * Public form that always uses the longer patterns.
     */
    public String getColloquialDate(final Date date, final int multiple, final int yearMultiple) {
        return getColloquialDate(date, multiple, yearMultiple, false);
    }

    private String getColloquialDate(final Date date, final int multiple, final int yearMultiple, final boolean shorter) {

        String timeName = "";
        // Range text is added only for multiple above 1, so callers passing 1 get just the day
        // name.
        if (multiple > 1) {
            timeName = context.getResources().getString(R.string.history_time_range, yearMultiple, multiple);
        }

        String dayName;

        // Today and yesterday are matched with ChronometerUtils.isSameDay; yesterday is compared
        // with the instant exactly 24 hours before now.
        if (ChronometerUtils.isSameDay(date, new Date())) {

            dayName = context.getResources().getString(R.string.today);

        } else if (ChronometerUtils.isSameDay(date, new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000))) {

            dayName = context.getResources().getString(R.string.yesterday);

        } else {

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            int dateYear = calendar.get(Calendar.YEAR);

            // Dates in the current year leave out the year and older dates include it.
            // getBestDateTimePattern orders the fields for the resources' locale, while this
            // SimpleDateFormat formats names in the default locale.
            if (dateYear == currentYear) {
                final SimpleDateFormat weekDayFormatter = new SimpleDateFormat(
                        DateFormat.getBestDateTimePattern(getLocale(), shorter ? "EEEMMMd" : "EEEEMMMd"));
                dayName = weekDayFormatter.format(date);
            } else {
                final SimpleDateFormat weekDayFormatter = new SimpleDateFormat(
                        DateFormat.getBestDateTimePattern(getLocale(), shorter ? "MMMdyyyy" : "EEEMMMdyyyy"));
                dayName = weekDayFormatter.format(date);
            }

        }

        // trim drops the trailing space when timeName is empty.
        return (dayName + " " + timeName).trim();

    }

    public final Locale getLocale() {

        // Locale of the resources' configuration, used only to choose date patterns.
        return context.getResources().getConfiguration().locale;

    }

    /**
     * Cuts the default locale's full month name to at most three characters, e.g. 0 gives "Jan" in
     * English. An index outside 0..11 keeps the fallback word, cut the same way.
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11) {
            month = months[num];
        }
        return month.substring(0, Math.min(month.length(), 3));
    }

    /**
     * Full month name for a zero-based Calendar month, with the same fallback as getMonthForInt
     * but not cut.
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
     * Chart marker that shows one activity icon, or a goal icon, chosen from the highlight's stack
     * index.
     */
    private class ActivityMarkerView extends MarkerView {

        private MPPointF mOffset;

        /**
         * These initializers run after the MarkerView constructor has inflated its layout, so
         * findViewById finds the icons there.
         */
        ImageView stopWatchActivity = (ImageView) findViewById(R.id.hist_marker_stopwatch);
        ImageView walkActivity = (ImageView) findViewById(R.id.hist_marker_walk);
        ImageView runActivity = (ImageView) findViewById(R.id.hist_marker_run);
        ImageView walkNordicActivity = (ImageView) findViewById(R.id.hist_marker_walk_nordic);
        ImageView treadMillActivity = (ImageView) findViewById(R.id.hist_marker_treadmill);
        ImageView swimActivity = (ImageView) findViewById(R.id.hist_marker_swim);
        ImageView bicycleActivity = (ImageView) findViewById(R.id.hist_marker_bicycle);
        ImageView hrm = (ImageView) findViewById(R.id.hist_marker_hrm);
        ImageView goalReached = (ImageView) findViewById(R.id.hist_marker_goal);

        public ActivityMarkerView(Context context, int layoutResource) {
            super(context, R.layout.history_marker_activity);

        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // Null entry data or stack index 19 shows only the goal icon, and indices 0 to 6 and
            // 20 each show one activity icon. Any other index leaves the visibilities as they
            // were.
            if (highlight instanceof ActivityHighlight) {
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

                } else {

                    if (highlight.getStackIndex() == 0) {
                        stopWatchActivity.setVisibility(VISIBLE);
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
                        treadMillActivity.setVisibility(VISIBLE);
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
                        swimActivity.setVisibility(VISIBLE);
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
                        bicycleActivity.setVisibility(VISIBLE);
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
                        hrm.setVisibility(VISIBLE);

                        goalReached.setVisibility(INVISIBLE);
                    }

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

        @Override
        public MPPointF getOffset() {
            // Created once on first use and then reused, so it keeps the marker width read at that
            // moment.
            if(mOffset == null) {
                // center the marker horizontally
                mOffset = new MPPointF(-(getWidth() / 2), -999999);
            }
            return mOffset;
        }

    }
}
