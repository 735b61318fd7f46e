/*
 * Builds one RecyclerView card per date in itemList, showing sleep data read from the band
 * Database in one of three modes chosen by the time string. In "day" mode onBindViewHolder walks
 * each sleep recording slot by slot into a bar chart whose bar heights encode the sleep stage,
 * with zero-height bars for gaps. In "week" and "month" mode it rolls up one sleep total per day
 * into a smoothed line chart and shows the average over days that had sleep. The constructor's
 * scroll listener keeps totalItemCount and lastVisibleItem current in public fields beside loading
 * and visibleThreshold. SleepBarDataSet colors bars by height, SleepMarkerView swaps icons for
 * alarm highlights, and the date helpers format the card labels.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnonex.band.DataFormat;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.SleepStage;
import com.telnonex.band.Database;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSlot;
import com.telnonex.band.SleepSummary;
import com.github.mikephil.charting.components.MarkerView;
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

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Null entries in itemList get the loading view type; every other entry is a date whose card is
 * rebuilt from the database on each bind.
 */
public class SleepHistoryAdapter extends RecyclerView.Adapter<ActivityViewHolder2> {


    /**
     * Dates shown as cards, one per position; a null entry stands for a loading row (view type 0).
     */
    private List<org.joda.time.LocalDate> itemList;
    protected Context context;

    public LoadMoreListener onLoadMoreListener;

    /**
     * Scroll bookkeeping: totalItemCount and lastVisibleItem are refreshed on every scroll by the
     * listener added in the constructor, and setLoaded clears loading.
     */
    public boolean loading;
    public int visibleThreshold = 5;
    public int lastVisibleItem, totalItemCount;

    /**
     * Display mode compared against "day", "week" and "month"; any other value builds neither
     * chart branch but still reaches the line-chart section, since only "day" is excluded there.
     */
    private String time;

    private OnActivityClickListener mCommunicator;
    /**
     * Shared by all bindings: each week or month bind clears it and refills it from that bind's
     * alarmHighlights before passing it to the line chart.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<Highlight>();


    /**
     * Kinds carried by AlarmHighlight; only ALARM is created in this class.
     */
    enum HighlightType {
        ALARM,
        RECORDING_START,
        RECORDING_END
    }

    /**
     * A Highlight that SleepMarkerView recognises with instanceof; x is the bar's x index, while y
     * and the data set index are fixed at 0.
     */
    static class AlarmHighlight extends Highlight {
        final HighlightType type;

        public AlarmHighlight(int x, HighlightType type) {
            super(x, 0, 0);
            this.type = type;
        }
    }

    /**
     * The same nap-inclusion setting is passed to the daily summary query and to every week and
     * month rollup, so the two kinds of card count sleep the same way.
     */
    private final DataFormat.NapInclusion NAP_INCLUDE = DataFormat.NapInclusion.YES;
    private Database activityDatabase;
    private android.support.v4.app.FragmentManager fragmentManager;


    /**
     * Stores the collaborators as given; the scroll listener is added only when the RecyclerView
     * uses a LinearLayoutManager, otherwise lastVisibleItem and totalItemCount stay 0.
     */
    public SleepHistoryAdapter(Context context, List<org.joda.time.LocalDate> itemList, RecyclerView recyclerView, Database database, String time, OnActivityClickListener communicator, android.support.v4.app.FragmentManager fm) {
        this.fragmentManager = fm;
        this.activityDatabase = database;
        this.itemList = itemList;
        this.context = context;
        this.time = time;
        this.mCommunicator = communicator;


        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(
                                RecyclerView recyclerView,
                                int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // Read fresh on each scroll event, so both values reflect the list as
                            // it is after the most recent scroll.
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                        }
                    });
        }
    }


    /**
     * Type 1 for a real date, type 0 for a null placeholder; onCreateViewHolder branches on this
     * value.
     */
    @Override
    public int getItemViewType(int position) {
        return itemList.get(position) != null ? 1 : 0;
    }

    @Override
    public ActivityViewHolder2 onCreateViewHolder(ViewGroup parent, int i) {
        ActivityViewHolder2 viewHolder = null;

        if (i == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_card_view, parent, false);
            viewHolder = new ActivityViewHolder2(view, mCommunicator);
        } else {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_card_view, parent, false);
            // Both branches inflate activity_card_view; the placeholder gets a LoadingViewHolder,
            // which the language requires to be an ActivityViewHolder2 since it is assigned to
            // that variable.
            viewHolder = new LoadingViewHolder(view, mCommunicator);
        }


        return viewHolder;
    }

    /**
     * The whole bind runs inside a try that catches NullPointerException, so a null item, a null
     * summary or a null time string ends in the fallback card set up in the catch block.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(final ActivityViewHolder2 holder, int position) {
        if (holder instanceof ActivityViewHolder2) {

            try  {

                // Line-chart points for week and month mode: x is the day index within the period,
                // y is that day's rolled-up sleepTotal.
                ArrayList<Entry> pieValues = new ArrayList<>();

                // Bar-chart entries for day mode, one per sleep slot or padding minute; its size
                // also decides, at the end, whether the create-sleep prompt shows.
                ArrayList<BarEntry> values = new ArrayList<BarEntry>();
                ArrayList<Integer> stackIndexes = new ArrayList<>();
                LinkedList<Highlight> alarmHighlights = new LinkedList<Highlight>();

                // data goal
                holder.activityGoal.setVisibility(View.INVISIBLE);

                holder.time = time;

                // For a null placeholder item this call throws NullPointerException, which the
                // outer catch turns into the no-sleep-date card.
                int activityYear = itemList.get(position).getYear();
                int activityMonth = itemList.get(position).getMonthOfYear();
                int activityDay = itemList.get(position).getDayOfMonth();
                if (time.equals("day")) {

                    holder.lineGraphSteps.setVisibility(View.INVISIBLE);
                    holder.barGraphSleep.setVisibility(View.VISIBLE);

                    // get date and time
                    Calendar activityCal = Calendar.getInstance();
                    // clear() zeroes every field first, so the card's Calendar holds midnight;
                    // Joda months are 1-based and Calendar months 0-based, so month 3 becomes
                    // Calendar index 2.
                    activityCal.clear();
                    activityCal.set(activityYear, activityMonth - 1, activityDay);
                    holder.cal = activityCal;

                    // total of 1 means getColloquialDate adds no position prefix, leaving just the
                    // friendly date.
                    String formattedDate = getColloquialDate(activityCal.getTime(), 1, 1);
                    holder.activityDate.setText(formattedDate);

                    // Today's date is queried in host local time and any other date in band local
                    // time.
                    DataFormat.TimeMode timeMode = checkIsToday(itemList.get(position)) ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL;
                    SleepSummary sleepSummary = activityDatabase.sleepSummaryForYearMonthDay(activityYear, activityMonth, activityDay, timeMode, NAP_INCLUDE);


                    // goal achieved indicator
                    int userGoal = activityDatabase.userConfig().goal().sleepSecs();
                    int totalSleep =  sleepSummary.totalSleepTimeSecs();
                    int awakeTime = sleepSummary.totalAwakeTimeSecs();
                    int lightSleepTime = sleepSummary.totalLightSleepTimeSecs();
                    int deepSleepTime = sleepSummary.totalDeepSleepTimeSecs();


                    // Only light and deep sleep count toward the goal; awake time inside
                    // recordings is left out.
                    int actualSleepTotal = lightSleepTime + deepSleepTime;


                    // check if goal is reached
                    if(actualSleepTotal >= userGoal) {
                        holder.activityGoal.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.activityGoal.setVisibility(View.INVISIBLE);
                    }


                    int actualSleepTotalMinutes = (lightSleepTime + awakeTime + deepSleepTime) / 60;
                    // Integer division truncates, so 90 awake seconds become 1 minute; this value
                    // sets the width of every gap drawn between recordings below.
                    int awakeTimeMinutes = (awakeTime / 60);


                    // one placeholder per bar entry, kept in step with values
                    ArrayList<Object> slotPlaceholders = new ArrayList<>();
                    ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();

                    // Holders are recycled, so chart data from a previous bind is cleared before
                    // new data sets are built.
                    holder.barGraphSleep.clear();

                    String totalSleepText;
                    final int numberSleepRecordings = sleepSummary.numberSleepRecordings();


                    if(Integer.MAX_VALUE >= numberSleepRecordings) {
                        int lastRecordingIndex = numberSleepRecordings - 1;
                    }



                    // With no recordings dataSets stays empty, so the chart receives an empty
                    // BarData and values stays empty, which later shows the create-sleep prompt.
                    if(numberSleepRecordings == 0) {
                        // <editor-fold defaultstate="collapsed" desc="no sleep">
                        totalSleepText = WatchHelper.formatDurationSecondsForCoachScreen(0);
                        // </editor-fold>
                    }
                    else {                        // <editor-fold defaultstate="collapsed" desc="sleep recordings">
                        SleepRecording[] sleepRecordingArray;
                        // If fetching recordings fails the array is empty, so the day falls to the
                        // zero-duration branch below instead of aborting the bind.
                        try {
                            sleepRecordingArray = sleepSummary.recordingSummary().recordings();
                        } catch (Exception ex) {
                            sleepRecordingArray = new SleepRecording[] {};
                            ex.printStackTrace();
                        }
                        final int sleepRecordingArrayLen = sleepRecordingArray.length;

                        // Running x position across all recordings of the day; a slot's bar is
                        // placed after the increment, so the first slot lands at x = 1, while gap
                        // and padding bars are placed before their increment.
                        int xIndexOffsetMinutes = 0;

                        // array len is 0 since there are no sleep recordings in that day
                        if(sleepRecordingArrayLen != 0) {
                            // Index, within the current recording's slots, of the first awake slot
                            // that directly follows a deep or light slot; the trailing-wake trim
                            // starts there.
                            int lastSleepStingIndex = 0;
                            for (int i = 0; i < sleepRecordingArrayLen; i += 1) {
                                SleepRecording sr = sleepRecordingArray[i];

                                SleepSlot[] sleepSlotBarArray = sr.sleepSlotSummary().sleepSlotArray();
                                int[] alarmTimes = sr.smartAlarmFireDateArrayGMT();
                                boolean sleepStarted = false;


                                // don't draw first awake stage
                                if (i != 0) {

                                    for (int k = 0; k < awakeTimeMinutes; k++) {
                                        values.add(new BarEntry(xIndexOffsetMinutes, 0, null));
                                        slotPlaceholders.add(null);

                                        xIndexOffsetMinutes++;
                                    }
                                }


                                // Moves through alarmTimes in order; each slot consumes at most
                                // one alarm, so two alarms before the same slot are matched on
                                // consecutive slots.
                                int alarmIndex = 0;
                                // <editor-fold defaultstate="collapsed" desc="sleep slot loop">
                                for (int mSleepSlotBarIndex = 0; mSleepSlotBarIndex < sleepSlotBarArray.length; mSleepSlotBarIndex += 1) {

                                    slotPlaceholders.add(null);
                                    xIndexOffsetMinutes += 1;
                                    SleepSlot sleepSlot = sleepSlotBarArray[mSleepSlotBarIndex];
                                    SleepStage sleepStage = sleepSlot.sleepType();
                                    // DEEP and LIGHT mark sleep as started and AWAKE ends it; any
                                    // other stage throws AssertionError, which the
                                    // NullPointerException catch around the bind does not handle.
                                    switch (sleepStage) {
                                        case DEEP:
                                        case LIGHT:
                                            sleepStarted = true;
                                            break;
                                        case AWAKE:

                                            if (sleepStarted) {
                                                sleepStarted = false;
                                            }
                                            break;
                                        default:
                                            throw new AssertionError();
                                    }

                                    // <editor-fold defaultstate="collapsed" desc="uncalibrated band">

                                    boolean unCalibratedBand = i == sleepRecordingArray.length - 1;


                                    // Only the last recording of the day is checked for a long
                                    // awake tail.
                                    if (unCalibratedBand) {

                                        boolean unCalibrated = false;

                                        // The check runs only when both the current slot and the
                                        // recording's final slot are awake.
                                        if (sleepSlotBarArray[mSleepSlotBarIndex].sleepType().equals(SleepStage.AWAKE) &&
                                                sleepSlotBarArray[sleepSlotBarArray.length - 1].sleepType().equals(SleepStage.AWAKE)  ) {


                                            int sleepSlotStart = mSleepSlotBarIndex;



                                            int totalEntries = 8;

                                            int sleepSlotArrayLen = sleepSlotBarArray.length;

                                            // Example: 65 slots with the current index at 9 gives
                                            // step (64 − 9) / 8 = 6, sampling indices 15, 21, …
                                            // 51; with fewer than 8 slots left step is 0, every
                                            // sample is the current awake slot, and the tail
                                            // counts as all awake.
                                            int step = (sleepSlotArrayLen - 1 - mSleepSlotBarIndex) / totalEntries;

                                            long awakeTailSecs = sleepSlotBarArray[sleepSlotArrayLen - 1].timeGMTSecs() - sleepSlotBarArray[sleepSlotStart].timeGMTSecs();

                                            // sample the trailing slots; all awake means the band stopped recording sleep
                                            for(int s = 1; s < totalEntries; s++) {

                                                // The largest index, start + 7·step, stays below the
                                                // array length because step is at most (length − 1 −
                                                // start) / 8.
                                                int index = sleepSlotStart + (step * s);

                                                // One sampled slot that is not awake clears the flag
                                                // and ends sampling, so the tail is dropped only
                                                // when all seven samples are awake.
                                                if(sleepSlotBarArray[index].sleepType().equals(SleepStage.AWAKE)) {
                                                    unCalibrated = true;
                                                }
                                                else {
                                                    unCalibrated = false;
                                                    break;
                                                }


                                            }
                                        }


                                        // don't break if still sleeping at the end of recording
                                        if (unCalibrated) {
                                            // Leaves the slot loop, so no bars are drawn for the
                                            // remaining awake tail of the last recording.
                                            break;
                                        }
                                    }

                                    // </editor-fold>


                                    // last sleep stage, will belong to the first awake stage at the end
                                    if (mSleepSlotBarIndex > 0 && (sleepSlotBarArray[mSleepSlotBarIndex - 1].sleepType().equals(SleepStage.DEEP) || sleepSlotBarArray[mSleepSlotBarIndex - 1].sleepType().equals(SleepStage.LIGHT))
                                            && sleepSlotBarArray[mSleepSlotBarIndex].sleepType().equals(SleepStage.AWAKE)) {
                                        // Marks a transition from deep or light sleep into awake;
                                        // a later transition overwrites an earlier one, so the
                                        // last one in the recording wins.
                                        lastSleepStingIndex = mSleepSlotBarIndex;
                                    }


                                    // Bar height is 4 minus the stage value, and SleepBarDataSet
                                    // picks the bar color from this height; the slot itself is
                                    // kept as entry data.
                                    values.add(new BarEntry(xIndexOffsetMinutes, 4 - sleepStage.value(), sleepSlot));


                                    // <editor-fold defaultstate="collapsed" desc="highlighting alarm">
                                    if (alarmIndex < alarmTimes.length && alarmTimes[alarmIndex] <= sleepSlot.timeGMTSecs()) {

                                        // The highlight sits on the x of the bar just added, the
                                        // first slot at or after the alarm time.
                                        AlarmHighlight alarmHighlight = new AlarmHighlight(xIndexOffsetMinutes, HighlightType.ALARM);

                                        Highlight[] allHighlights = new Highlight[]{ alarmHighlight };
                                        // Each call replaces the chart's whole highlight set with
                                        // this single alarm, so when several alarms match, only
                                        // the last one stays highlighted.
                                        holder.barGraphSleep.highlightValues(allHighlights);

                                        alarmIndex += 1;


                                    }
                                    // </editor-fold>
                                }
                                // </editor-fold>


                                // <editor-fold defaultstate="collapsed" desc="remove extra sleep wake">
                                try {
                                    // True only when values holds exactly as many entries as this
                                    // recording has slots and the recording ends awake; then value
                                    // indices match slot indices, which the trim below relies on.
                                    boolean isFinalWakeAfterSleep = sleepSlotBarArray.length == values.size() && sleepSlotBarArray[sleepSlotBarArray.length - 1].sleepType().equals(SleepStage.AWAKE);
                                    if (isFinalWakeAfterSleep && i == sleepRecordingArray.length - 1) {

                                        // Removes from lastSleepStingIndex to the end while the
                                        // index stays fixed and size is re-read after each
                                        // removal; with 10 entries and the index at 7, three
                                        // entries go and seven remain. If no sleep-to-awake
                                        // transition was seen, the index is 0 and every entry is
                                        // removed.
                                        for(int index = lastSleepStingIndex, size = values.size(); index < size; size = values.size()) {

                                            values.remove(index);
                                            slotPlaceholders.remove(index);


                                        }

                                        int indexSleepSlot = sleepSlotBarArray[lastSleepStingIndex].timeGMTSecs();


                                    }
                                    else {
                                        // Reset so an index found in one recording is not reused
                                        // for the next.
                                        lastSleepStingIndex = 0;
                                    }
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // </editor-fold>


                                sr.endDateGMT();


                            }


                            // Pads with zero-height bars until x reaches 60, so any day with
                            // recordings has at least 60 bars; nothing is added once the offset is
                            // already 60 or more.
                            for(; xIndexOffsetMinutes < 60; xIndexOffsetMinutes++) {
                                values.add(new BarEntry(xIndexOffsetMinutes, 0, null));
                                slotPlaceholders.add(null);
                            }


                            // <editor-fold defaultstate="collapsed" desc="colors">
                            TypedArray stackedTypedArray = context.obtainStyledAttributes(new int[] { R.attr.sleepStacksColorArray, R.attr.sleepStackedIndentation });

                            // Resource id of the stacked color array from the theme attribute, or
                            // 0 when the theme does not define it.
                            int stackedColorResourceId = stackedTypedArray.getResourceId(0, 0);

                            int[] colors = WatchHelper.parseColorsFromResource(stackedColorResourceId, context);
                            // </editor-fold>


                            // <editor-fold defaultstate="collapsed" desc="dataset">

                            final BarDataSet mSleepDataSet = new SleepBarDataSet(values, null);
                            // SleepBarDataSet reads the first three of these colors, so the array
                            // must hold at least three.
                            mSleepDataSet.setColors(colors);
                            mSleepDataSet.setBarShadowColor(Color.WHITE);
                            // Enabled so the alarm highlights set on the bar chart are drawn.
                            mSleepDataSet.setHighlightEnabled(true);


                            dataSets.add(mSleepDataSet);
                            // The text shows light plus deep sleep only, the same figure used for
                            // the goal check.
                            totalSleepText = WatchHelper.formatDurationSecondsForCoachScreen(actualSleepTotal);


                            // </editor-fold>
                        }
                        else {
                            // Reached when the summary reports recordings but the recordings array
                            // came back empty or failed to load.
                            totalSleepText = WatchHelper.formatDurationSecondsForCoachScreen(0);
                        }


                    }
                    // </editor-fold>



                    // <editor-fold defaultstate="collapsed" desc="graph">

                    final BarData barData = new BarData(dataSets);
                    barData.setDrawValues(false);
                    // Bars sit one x unit apart, so width 1 makes adjacent bars touch.
                    barData.setBarWidth(1f);


                    holder.barGraphSleep.setData(barData);


                    // The card's activitySteps text view is reused to show the sleep duration.
                    holder.activitySteps.setText(totalSleepText);


                    // </editor-fold>
                }

                else if(time.equals("week")) {

                    // Week mode shows the line chart in place of the bar chart.
                    holder.lineGraphSteps.setVisibility(View.VISIBLE);
                    holder.barGraphSleep.setVisibility(View.INVISIBLE);


                    Calendar activityCal = Calendar.getInstance();
                    // clear values
                    activityCal.clear();
                    activityCal.set(activityYear, activityMonth - 1, activityDay);
                    holder.cal = activityCal;


                    // activityCal was cleared, so this copy is already at midnight; setting HOUR,
                    // MINUTE and SECOND to 0 keeps it there.
                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTime(activityCal.getTime());
                    tempCal.set(Calendar.HOUR, 0);
                    tempCal.set(Calendar.MINUTE, 0);
                    tempCal.set(Calendar.SECOND, 0);


                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(activityCal.getTime());
                    endCal.set(Calendar.HOUR, 0);
                    endCal.set(Calendar.MINUTE, 0);
                    endCal.set(Calendar.SECOND, 0);


                    int goalCount = 0;
                    int totalCount = 0;
                    // Queries seven one-day ranges, each from tempCal to endCal with the end
                    // excluded, starting on the Monday of the item's calendar week.
                    for(int i = 0; i < 7; i++) {
                        if(i == 0) {
                            // Which Monday this selects depends on the default locale's first day
                            // of the week, since Calendar resolves DAY_OF_WEEK within the current
                            // week.
                            tempCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            endCal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                        }
                        else {
                            // Adding to DAY_OF_WEEK moves by whole days and rolls into the next
                            // month or year as needed; after the last pass endCal is the day after
                            // the week's Sunday.
                            tempCal.add(Calendar.DAY_OF_WEEK, 1);
                            endCal.add(Calendar.DAY_OF_WEEK, 1);
                        }


                        CalendarDate fromCday2 = ChronometerUnitsAndDates.toABDate(tempCal);
                        CalendarDate toCday2 = ChronometerUnitsAndDates.toABDate(endCal);

                        DataFormat.SleepSummary sleepSummary = new DataFormat.SleepSummary();
                        try {
                            // Fills sleepSummary in place for the single day from fromCday2 up to,
                            // but excluding, toCday2.
                            activityDatabase.rollupSleepFromStartDateToEndDateExclusive(fromCday2, toCday2, NAP_INCLUDE, sleepSummary);

                            pieValues.add(new Entry(i, sleepSummary.sleepTotal));

                            // Only days with recorded sleep enter the average: three such days
                            // totalling 75600 seconds give 25200 seconds per day.
                            if(sleepSummary.sleepTotal != 0) {
                                goalCount++;
                                totalCount += sleepSummary.sleepTotal;
                            }


                        } catch (Exception ex) {


                            // On failure the day is plotted as 0 and still counted in the average
                            // divisor, the fragment back stack is popped at once, and the
                            // remaining days are skipped.
                            ex.printStackTrace();
                            Log.d("ScreenNewRecyclerViewSL", ex.getMessage());

                            pieValues.add(new Entry(i, 0));


                            goalCount++;
                            totalCount += 0;

                            fragmentManager.popBackStackImmediate();
                            break;

                        }


                    }


                    // Labels the card from the item's own day to endCal's final day, each with a
                    // three-letter month name.
                    int starMonth = activityCal.get(Calendar.MONTH);
                    int endMonth = endCal.get(Calendar.MONTH);



                    // <editor-fold defaultstate="collapsed" desc="activity date">
                    String dateText = activityCal.get(Calendar.DAY_OF_MONTH) + " " +  getMonthForInt(starMonth) + " - " + endCal.get(Calendar.DAY_OF_MONTH) + " " +  getMonthForInt(endMonth);
                    holder.activityDate.setText(dateText);
                    // </editor-fold>


                    if(goalCount == 0) {
                        holder.activitySteps.setText(WatchHelper.formatDurationSecondsForCoachScreen(0));
                    }
                    else {
                        holder.activitySteps.setText(WatchHelper.formatDurationSecondsForCoachScreen((totalCount/goalCount)));
                    }


                }
                else if(time.equals("month")) {

                    // Month mode uses the same line chart as week mode, with one point per
                    // calendar day.
                    holder.lineGraphSteps.setVisibility(View.VISIBLE);
                    holder.barGraphSleep.setVisibility(View.INVISIBLE);


                    Calendar activityCal = Calendar.getInstance();
                    // clear values
                    activityCal.clear();
                    activityCal.set(activityYear, activityMonth - 1, activityDay);
                    holder.cal = activityCal;

                    // <editor-fold defaultstate="collapsed" desc="activity date">

                    int monthIndex = activityCal.get(Calendar.MONTH);

                    // Full month name, with no year.
                    String dateText = getMonthForInteger(monthIndex);
                    holder.activityDate.setText(dateText);
                    // </editor-fold>



                    Calendar tempCal = Calendar.getInstance();
                    tempCal.setTime(activityCal.getTime());
                    tempCal.set(Calendar.HOUR, 0);
                    tempCal.set(Calendar.MINUTE, 0);
                    tempCal.set(Calendar.SECOND, 0);


                    Calendar endCal = Calendar.getInstance();
                    endCal.setTime(activityCal.getTime());
                    endCal.set(Calendar.HOUR, 0);
                    endCal.set(Calendar.MINUTE, 0);
                    endCal.set(Calendar.SECOND, 0);

                    // Days in the item's month, 28 to 31, one rollup query each.
                    int itemCount = activityCal.getActualMaximum(Calendar.DAY_OF_MONTH);

                    Log.d("ScreenNewActivityRecycM", "DAY OF MONTH: " + activityCal.getActualMaximum(Calendar.DAY_OF_MONTH));


                    int goalCount = 0;
                    int totalCount = 0;
                    for(int j = 0; j < itemCount; j++) {
                        if(j == 0) {
                            // The first range is the 1st up to the 2nd of the month, end excluded.
                            tempCal.set(Calendar.DAY_OF_MONTH, 1);
                            endCal.set(Calendar.DAY_OF_MONTH, 2);
                        }
                        else {
                            tempCal.add(Calendar.DATE, 1);
                            // On the last pass endCal moves into the first day of the next month,
                            // so the final day's range stays one day long.
                            endCal.add(Calendar.DATE, 1);
                        }


                        CalendarDate fromCday2 = ChronometerUnitsAndDates.toABDate(tempCal);
                        CalendarDate toCday2 = ChronometerUnitsAndDates.toABDate(endCal);

                        DataFormat.SleepSummary sleepSummary = new DataFormat.SleepSummary();
                        try {
                            activityDatabase.rollupSleepFromStartDateToEndDateExclusive(fromCday2, toCday2, NAP_INCLUDE, sleepSummary);

                            // x is the zero-based day index, so the 1st of the month sits at x =
                            // 0.
                            pieValues.add(new Entry(j, sleepSummary.sleepTotal));

                            if(sleepSummary.sleepTotal != 0) {
                                goalCount++;
                                totalCount += sleepSummary.sleepTotal;
                            }


                        } catch (Exception ex) {


                            ex.printStackTrace();

                            Log.d("ScreenNewRecyclerViewSL", ex.getMessage());
                            pieValues.add(new Entry(j, 0));
                            // As in week mode, a failed day counts toward the divisor with 0
                            // sleep, the back stack is popped and the remaining days are skipped.
                            goalCount++;
                            totalCount += 0;

                            fragmentManager.popBackStackImmediate();
                            break;

                        }


                    }



                    // Averages over days with recorded sleep, with zero when none had any.
                    if(goalCount == 0) {
                        holder.activitySteps.setText(WatchHelper.formatDurationSecondsForCoachScreen(0));
                    }
                    else {
                        holder.activitySteps.setText(WatchHelper.formatDurationSecondsForCoachScreen((totalCount/goalCount)));
                    }


                }


                // <editor-fold defaultstate="collapsed" desc="line chart">

                if(time.equals("day")) {


                    holder.noDataAvailable.setVisibility(View.INVISIBLE);
                    // values is empty only when no bars were built, since any day with recordings
                    // is padded to at least 60 bars; thereAreData is set to 1 for no bars and 2
                    // when bars exist.
                    if(values.size() == 0) {
                        // go create
                        holder.thereAreData = 1;
                        holder.createSleep.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.thereAreData = 2;
                        holder.createSleep.setVisibility(View.INVISIBLE);
                    }
                }
                else {

                    // Week, month and any other mode string reach this branch and draw the line
                    // chart.
                    holder.createSleep.setVisibility(View.INVISIBLE);

                    // A single unlabelled data set of daily totals, drawn as a filled cubic curve
                    // with no circles or value labels.
                    final LineDataSet mRadarDataSet = new LineDataSet(pieValues, null);
                    mRadarDataSet.setLineWidth(1.2f);


                    mRadarDataSet.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.background_line_graph));
                    mRadarDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    mRadarDataSet.setDrawCircleHole(false);
                    mRadarDataSet.setDrawFilled(true);
                    mRadarDataSet.setDrawValues(false);
                    mRadarDataSet.setDrawCircles(false);
                    mRadarDataSet.setColor(context.getResources().getColor(R.color.primaryDark) );
                    mRadarDataSet.setDrawHorizontalHighlightIndicator(false);
                    mRadarDataSet.setHighlightLineWidth(2f);


                    ArrayList<ILineDataSet> mLineDataSet = new ArrayList<>();

                    mLineDataSet.add(mRadarDataSet);
                    final LineData mRadarData = new LineData(mLineDataSet);


                    holder.lineGraphSteps.setData(mRadarData);

                    // The shared field is replaced, not appended to, so highlights from an earlier
                    // binding do not carry over.
                    fixedHighlights.clear();
                    fixedHighlights.addAll(alarmHighlights);
                    holder.lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));


                    // A new marker is created for each binding and attached to this card's line
                    // chart.
                    SleepMarkerView mv2 = new SleepMarkerView(context, R.layout.marker_view);
                    holder.lineGraphSteps.setMarker(mv2);

                    boolean anyDataLineGraph = false;
                    // The chart is shown when any day's total is non-zero; otherwise the no-data
                    // view replaces it.
                    for(Entry entryLine : pieValues) {
                        if(entryLine.getY() != 0f) {
                            anyDataLineGraph = true;
                        }
                    }


                    if(anyDataLineGraph) {
                        holder.lineGraphSteps.setVisibility(View.VISIBLE);

                        holder.noDataAvailable.setVisibility(View.INVISIBLE);

                    }
                    else {

                        holder.lineGraphSteps.setVisibility(View.INVISIBLE);
                        holder.noDataAvailable.setVisibility(View.VISIBLE);

                    }


                }

                // </editor-fold>
            } catch (NullPointerException ex) {
                // Any NullPointerException from the bind lands here: the prompts and total are
                // hidden and the date text shows the no-sleep-date string.
                Log.d("ScreenSleep", ex.getMessage());


                holder.noDataAvailable.setVisibility(View.INVISIBLE);
                holder.createSleep.setVisibility(View.INVISIBLE);
                holder.totalSleep.setVisibility(View.INVISIBLE);
                holder.activityDate.setText(context.getResources().getString(R.string.no_sleep_date));
            }

        }
        else {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    /**
     * Marker shown over a highlighted chart point; it shows at most one of nine icons, chosen from
     * the highlight's type and stack index.
     */
    private class SleepMarkerView extends MarkerView {

        /**
         * Computed on the first getOffset call and reused for every later one.
         */
        private MPPointF mOffset;

        /**
         * Field initializers run after the super constructor has inflated the marker layout, so
         * these lookups find views in marker_view_sleep.
         */
        ImageView stopWatchActivity = (ImageView)findViewById(R.id.sleep_stopwatch_activity);
        ImageView walkActivity = (ImageView)findViewById(R.id.sleep_walk_activity);
        ImageView runActivity = (ImageView)findViewById(R.id.sleep_run_activity);
        ImageView walkNordicActivity = (ImageView)findViewById(R.id.sleep_walk_nordic_activity);
        ImageView treadMillActivity = (ImageView)findViewById(R.id.sleep_treadmill_activity);
        ImageView swimActivity = (ImageView)findViewById(R.id.sleep_swim_activity);
        ImageView bicycleActivity = (ImageView)findViewById(R.id.sleep_bicycling_activity);
        ImageView hrm = (ImageView)findViewById(R.id.sleep_hrm_activity);
        ImageView goalReached = (ImageView)findViewById(R.id.sleep_goal_reached);

        public SleepMarkerView (Context context, int layoutResource) {
            // The superclass always inflates marker_view_sleep.
            super(context, R.layout.marker_view_sleep);
        }

        // callbacks everytime the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);

            // Only alarm highlights pick an icon; every other highlight hides all nine icons.
            if(highlight instanceof AlarmHighlight) {

                // An entry without data shows only the goal icon, the same as stack index 19.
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

                }
                else if(highlight.getStackIndex() == 19) {
                    // Stack indices 0 to 6 and 20 each show one activity icon below; any unlisted
                    // index leaves the icons as the previous refresh set them.
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                }
                else if(highlight.getStackIndex() == 0) {
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 1) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.VISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 2) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.VISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 3) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.VISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 4) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 5) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 6) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
                else if(highlight.getStackIndex() == 20) {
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


            }
            else {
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
            if(mOffset == null) {


                // Centers the marker horizontally on the point and moves it far upward; the width
                // used is the one measured at the first call.
                mOffset = new MPPointF(-(getWidth() / 2), -999999f);
            }

            return mOffset;
        }
    }

    /**
     * Chooses each bar's color from its height rather than from its position in the color list.
     */
    public class SleepBarDataSet extends BarDataSet {

        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {

            // Heights up to 1 take the first color, up to 2 the second, up to 3 the third;
            // anything higher, such as 4, falls back to the first, as do zero-height padding bars.
            if(getEntryForIndex(index).getY() <= 1f) {
                return mColors.get(0);
            }
            else if(getEntryForIndex(index).getY() <= 2f) {
                return mColors.get(1);
            }
            else if(getEntryForIndex(index).getY() <= 3f) {
                return mColors.get(2);
            }


            return mColors.get(0);
        }
    }
    @Override
    public int getItemCount() {
        // Counts placeholder nulls too, so loading rows occupy positions like real dates.
        return itemList.size();
    }

    public void setOnLoadMoreListener(LoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    // marks loading as finished
    public void setLoaded() {
        // Marks the current load as finished.
        loading = false;
    }

    // callback for loading more items
    public interface LoadMoreListener {
        void onLoadMore();
    }

    public String getColloquialDate(Date date, int total, int position) {
        // Uses the non-descending form, so weekdays are written in full.
        return getColloquialDate(date,total,position,false);
    }

    /**
     * <p> This is the actually method that implements {@link #getColloquialDate(Date, int, int) getColloquialDate}
     */
    private String getColloquialDate(Date date, int total, int position, boolean descending) {
        String prefix = "";
        // A prefix is built only when there is more than one item, from the prefixForTaskName
        // string filled with position and total.
        if (total > 1) {
            prefix = context.getResources().getString(R.string.prefixForTaskName, position, total);
        }

        String friendlyDate;

        Date todays = new Date();
        if (ChronometerUtils.isSameDay(date, todays)) {
            friendlyDate = context.getResources().getString(R.string.today);
        } else {
            // "Yesterday" is the moment exactly 24 hours before now, compared by
            // ChronometerUtils.isSameDay.
            Date yesterday = new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);

            if (ChronometerUtils.isSameDay(date, yesterday)) {
                friendlyDate = context.getResources().getString(R.string.yesterday);
            } else {
                // Month Date Year
                Calendar now = Calendar.getInstance();
                int currentYear = now.get(Calendar.YEAR);
                // The same Calendar is reused: the current year is read first, then it is moved to
                // the date being formatted.
                now.setTime(date);
                int thatYear = now.get(Calendar.YEAR);
                String pattern;
                // Dates in the current year leave the year out; descending picks the short weekday
                // (or drops it for other years), otherwise the full weekday is used.
                if (currentYear == thatYear) {
                    if(descending) {
                        pattern = DateFormat.getBestDateTimePattern(getLocale(), "EEEMMMd");
                    } else {
                        pattern = DateFormat.getBestDateTimePattern(getLocale(), "EEEEMMMd");
                    }
                } else {
                    if(descending) {
                        pattern = DateFormat.getBestDateTimePattern(getLocale(), "MMMdyyyy");
                    } else {
                        pattern = DateFormat.getBestDateTimePattern(getLocale(), "EEEMMMdyyyy");
                    }
                }
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                friendlyDate = dateFormat.format(date);
            }
        }
        // trim drops the trailing space when the prefix is empty.
        return (friendlyDate + " " + prefix).trim();
    }

    public final Locale getLocale() {
        // Locale from the resource configuration, used to choose the date pattern.
        return context.getResources().getConfiguration().locale;
    }

    private boolean checkIsToday(org.joda.time.LocalDate itemListDate) {
        org.joda.time.LocalDate today = new org.joda.time.LocalDate();
        // LocalDate() is today in the default time zone, and equals compares calendar dates only.
        return itemListDate.equals(today);
    }

    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        // Returns at most the first three characters of the default-locale month name, for example
        // "Jan" for 0 in English; an index outside 0 to 11 gives "wro".
        return month.substring(0,Math.min(month.length(),3));
    }

    String getMonthForInteger(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        // Full default-locale month name for a 0-based index, or "wrong" when the index is outside
        // 0 to 11.
        return month;
    }

}
