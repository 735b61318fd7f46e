/*
 * Shows a watch's rate, amplitude and beat-error history as three line charts over nine day, week
 * or month slots, and turns the most recent day slots into a status message. updateAll drives each
 * redraw: it calls collect, which queries the matching device once per slot, averages the readings
 * into the shared samples list and, in day mode, sets the Boolean result flags and calls
 * displaymessage, which picks a message and icon through onTipReady. updateAll then writes
 * averages of slots 1 to 7 into the summary counters, plots the slots oldest first and stores
 * per-slot text as tags on the date views, which setTextViewHighlighted copies into the detail
 * views when a view is picked. Swipes, the period radio group, chart taps and sync-end band events
 * all lead back to updateAll or to a highlight. onResume must run before a day-mode evaluation,
 * because it resets the flags and registers the listeners that onPause removes.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.AnalyticsSample;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.SleepConfig;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click, radio-group and band-event listener; the band listener is registered only
 * between onResume and onPause.
 */
public class HistoryChartFragment extends TipScreen
                                 implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, BandEventListener
{
    /**
     * Number of slots fetched per redraw. Index 0 is the period after current, index 1 the period
     * containing current, and indexes 2 to 8 step further back, because collect advances its
     * calendar one period before its loop and steps back one period per slot.
     */
    private final int SPAN_DAYS = 9;
    /**
     * Both modes are passed to the database when onCreateView looks up the oldest activity and
     * sleep dates.
     */
    private final DataFormat.TimeMode TIME_MODE = DataFormat.TimeMode.HOST_LOCAL;
    private final DataFormat.NapInclusion NAP_INCLUDE = DataFormat.NapInclusion.YES;
    /**
     * Milliseconds in one day, 86,400,000; the int product fits below the int limit before it
     * widens to long.
     */
    final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Attached to the window's root view in onResume and detached in onPause. A left-to-right
     * swipe moves current back by getScrollDays() days and a right-to-left swipe moves it forward,
     * each only when canGoBack or canGoForward allows.
     */
    SwipeGestureListener flingListener = new SwipeGestureListener(getLatchedActivity()) {
        @Override
        public void onSwipeLeftToRight() {
            if (canGoBack())
                scrollDays(-getScrollDays());
        }

        @Override
        public void onSwipeRightToLeft() {
            if (canGoForward())
                scrollDays(getScrollDays());
        }
    };

    private View root;
    private LineChart lineGraphSteps, lineGraphCalories, lineGraphSleep;
    private RadioGroup period;
    private TextView textViewDateSummary;
    private View[] rightFades, leftFades;
    /**
     * Date labels held in reversed child order, so index i labels slot i of samples; collect
     * writes their text and updateAll stores each slot's display strings as their tags.
     */
    private TextView[] textViewDates;
    private TextView textViewStepsCurrent, textViewCaloriesCurrent, textViewSleepCurrent;
    /**
     * newest is 23:59:59 today and oldest is the earliest stored activity or sleep date, both
     * fixed in onCreateView; current is the date the slots are built around, and scrollDays keeps
     * it between the other two.
     */
    private Date newest, current, oldest;
    private Band device;
    /**
     * Averaged readings with one entry per slot in slot order, replaced by collect on each redraw
     * and read by index in collect's evaluation and in updateAll.
     */
    private ArrayList samples = new ArrayList<>();
    /**
     * Copy of samples reversed to oldest-first order for plotting, then reversed back before the
     * date tags are written.
     */
    private ArrayList reversedSamples = new ArrayList<>();


    private ProgressRing progressRing;
    private TextView progressRingText;
    /**
     * Set by a sync-end band event and cleared by the next setTextViewHighlighted, so the progress
     * ring animates only once after each sync.
     */
    private boolean justSynced;

    /**
     * Result flags for the day-mode evaluation: onResume sets all of them to true, collect may
     * change them while evaluating slot 1, and displaymessage reads them. Rate_7 and Amplitude_7
     * are only ever cleared by collect, so once false they stay false until the next onResume.
     */
    private Boolean Rate,Rate_7;
    private Boolean BeatError,BeatError_7;
    private Boolean Amplitude,Amplitude_7;
    private Boolean HaveData;

    public static HistoryChartFragment newInstance(String title) {
        return new HistoryChartFragment();
    }

    @Override
    protected void onNewData()
    {
        // Hands the redraw to the UI thread through updateAllRunnable, and drops it when no
        // activity is latched.
        Activity activity = getLatchedActivity();
        if (activity != null)
            activity.runOnUiThread(updateAllRunnable);
    }

    @Override
    public void bandEvent(BandEvent event)
    {
        Activity activity = getLatchedActivity();

        // Only the two sync-end events are handled; both mark justSynced so the next highlight
        // animates the progress ring, then redraw on the UI thread. Any other event leaves the
        // switch without effect.
        switch (event.event)
        {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (activity != null)
                    activity.runOnUiThread(updateAllRunnable);
        }
    }

    /**
     * Scratch arrays reassigned inside collect for each slot; historySamples holds the latest
     * device response.
     */
    private AnalyticsSample[] historySamples ;
    private AnalyticsSample[] slotSamples;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_history_chart, container, false);
        // When the application has not finished initialising, the bare layout is returned and none
        // of the view fields below are bound.
        if (!ChronometerApplication.getApplication().initted())
            return root;

        lineGraphSteps = (LineChart) root.findViewById(R.id.historyLineGraphSteps);
        lineGraphCalories = (LineChart) root.findViewById(R.id.historyLineGraphCalories);
        lineGraphSleep = (LineChart) root.findViewById(R.id.historyLineGraphSleep);

        configureGraph(lineGraphSteps);
        configureGraph(lineGraphCalories);
        configureGraph(lineGraphSleep);

        period = (RadioGroup) root.findViewById(R.id.historyRadioButtons);
        period.setOnCheckedChangeListener(this);

        textViewDateSummary = (TextView) root.findViewById(R.id.historyTextViewDateSummary);

        ViewGroup dateTextViews = (ViewGroup) root.findViewById(R.id.historyTextViewDates);
        // collect indexes this array up to SPAN_DAYS - 1 without a bounds check, so the container
        // needs at least nine TextView children.
        textViewDates = new TextView[dateTextViews.getChildCount()];
        for ( int n = 0; n < textViewDates.length; n++)
        {
            textViewDates[n] = (TextView) dateTextViews.getChildAt(n);
            // Only layout children 1 to 7 get click listeners, leaving both end children
            // untappable; with nine children these are the views for slots 0 and 8, the same two
            // points that onValueSelectedCustom refuses on the charts.
            if (n > 0  && n < 8)
                textViewDates[n].setOnClickListener(this);
        }

        // After the reversal, textViewDates[i] matches slot i; with nine children the first child
        // in the layout labels slot 8 and the last labels slot 0, the same order as the chart x
        // values.
        ChronometerUtils.reverse(textViewDates);

        textViewStepsCurrent = (TextView) root.findViewById(R.id.historyTextViewStepsCurrent);
        textViewCaloriesCurrent = (TextView) root.findViewById(R.id.historyTextViewCaloriesCurrent);
        textViewSleepCurrent = (TextView) root.findViewById(R.id.historyTextViewSleepCurrent);

        // Preselects slot 1, the period containing current, so the first updateAll fills the
        // detail views from it through setTextViewHighlighted.
        textViewDates[1].setSelected(true);

        Calendar calendar = Calendar.getInstance();
        // newest is pinned to the last second of today, the latest instant scrollDays may reach.
        ChronometerUtils.initCalendarTime(calendar, 23, 59, 59);
        newest = calendar.getTime();
        // current starts at now, which is less than a day before newest, so canGoForward is false
        // until the user has scrolled back.
        current = new Date();
        DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
        Database.database().oldestActivityDate(oldestActivity, TIME_MODE);
        DataFormat.CalendarDate oldestSleep = new DataFormat.CalendarDate();
        Database.database().oldestSleepDate(oldestSleep, TIME_MODE, NAP_INCLUDE);

        // oldest takes the earlier of the two dates: compareTo below zero means the activity date
        // comes first.
        if (oldestActivity.compareTo(oldestSleep) < 0)
            oldest = ChronometerUnitsAndDates.toDate(oldestActivity);
        else
            oldest = ChronometerUnitsAndDates.toDate(oldestSleep);

        progressRing = (ProgressRing) root.findViewById(R.id.historyProgressRing);
        progressRingText = (TextView) root.findViewById(R.id.historyProgressText);




        Log.d("CC", "oldest = " + oldest);


        return root;
    }

    /**
     * Chooses one of four outcomes from the result flags and passes its key and message to
     * onTipReady. The Boolean fields are unboxed in the tests, so onResume must have set them
     * first, since a null Boolean would throw NullPointerException here.
     */
    public void displaymessage() {

        Log.d("CC", "RESULT MESSAGE");
        Log.d("CC", "RESULT MESSAGE Rate" + Rate);
        Log.d("CC", "RESULT MESSAGE BeatError" + BeatError);
        Log.d("CC", "RESULT MESSAGE Amplitude" + Amplitude);
        Log.d("CC", "RESULT MESSAGE HaveData" + HaveData);

            // Any of Rate, BeatError or Amplitude false gives ERROR_3 whatever the seven-day flags
            // hold; only when all three are true do Rate_7 and Amplitude_7 get checked.
            if ((Rate) && (BeatError) && (Amplitude)) {
                if ((Rate_7) && (Amplitude_7)) {
                    // Rate, BeatError and Amplitude are already known to be true here, so this
                    // test reduces to HaveData and the else branch covers every remaining case.
                    if ((Rate) && (BeatError) && (Amplitude) && (HaveData)) {
                        Log.d("CC", "RESULT MESSAGE NO PROBLEM");
                        String result = getString(R.string.watch_resultmessage_saddle_no_problem);
                        onTipReady("SUCCESS", "", result);
                    } else
                    if (!HaveData) {
                        Log.d("CC", "RESULT MESSAGE NO DATA");
                        String result = getString(R.string.watch_resultmessage_saddle_no_nodata);
                        onTipReady("ERROR_nodata", "",  result);
                    }

                } else {
                    Log.d("CC", "RESULT MESSAGE PROBLEM - Make sure your watch is in a quiet environment at night. If yes, please contact your Service Center");
                    String result = getString(R.string.watch_resultmessage_saddle_problem_7);
                    onTipReady("ERROR_7", "", result);
                }
            } else {
                Log.d("CC", "RESULT MESSAGE PROBLEM - Make sure your watch is well winded");
                String result = getString(R.string.watch_resultmessage_saddle_problem_3);
                onTipReady("ERROR_3",  "" , result);

            }


    }

    /**
     * Shows tipDesc in the warning text and switches the status images by the key in notRelevant:
     * SUCCESS shows gifImageViewBad, and ERROR_nodata, ERROR_3 and ERROR_7 show
     * gifImageViewWarning, while gifImageView is hidden in all four. A key outside these four
     * leaves the images as they were.
     */
    public void onTipReady(String notRelevant, String tipHeading, String tipDesc, String... urls) {
        TextView textViewWarning = (TextView) root.findViewById(R.id.textViewWarning);
        ImageView gifImageView = (ImageView) root.findViewById(R.id.gifImageView);
        ImageView gifImageViewBad = (ImageView) root.findViewById(R.id.gifImageViewBad);
        ImageView gifImageViewWarning = (ImageView) root.findViewById(R.id.gifImageViewWarning);
        textViewWarning.setText(tipDesc);


        View textViewmore = root.findViewById(R.id.textViewmore);
        // The listener is rebound on every call; each tap on the view opens CoachTipsFragment.
        textViewmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new CoachTipsFragment());
            }
        });



        if (notRelevant.equals("SUCCESS")) {
            gifImageView.setVisibility(View.INVISIBLE);
            gifImageViewBad.setVisibility(View.VISIBLE);
            gifImageViewWarning.setVisibility(View.INVISIBLE);
        } else if (notRelevant.equals("ERROR_nodata")) {
            gifImageView.setVisibility(View.INVISIBLE);
            gifImageViewBad.setVisibility(View.INVISIBLE);
            gifImageViewWarning.setVisibility(View.VISIBLE);
        } else if (notRelevant.equals("ERROR_3")) {
            gifImageView.setVisibility(View.INVISIBLE);
            gifImageViewBad.setVisibility(View.INVISIBLE);
            gifImageViewWarning.setVisibility(View.VISIBLE);
        } else if(notRelevant.equals("ERROR_7")) {
            gifImageView.setVisibility(View.INVISIBLE);
            gifImageViewBad.setVisibility(View.INVISIBLE);
            gifImageViewWarning.setVisibility(View.VISIBLE);
        }



    }

    private boolean canGoBack() {
        // True when more than getScrollDays() - 1 days separate current from oldest. In week mode,
        // with 49 scroll days, current must be over 48 days after oldest; scrollDays then clamps
        // any overshoot to oldest.
        return (current.getTime() - oldest.getTime() > ((getScrollDays() - 1) * ONE_DAY_MS));
    }

    private boolean canGoForward() {
        // True when current is more than one day before newest. Right after onCreateView current
        // is now and newest is the end of today, so the gap is under a day and this is false.
        return (newest.getTime() - current.getTime() > ONE_DAY_MS);
    }

    /**
     * Moves current by the given number of days, negative for back, clamps it into [oldest,
     * newest] and rebuilds everything. Example: in week mode with current 48.5 days after oldest,
     * canGoBack passes, the step of -49 days lands half a day before oldest, and current is set to
     * oldest.
     */
    private void scrollDays(long days) {
        Date test = new Date(current.getTime() + (days * ONE_DAY_MS));
        if (test.compareTo(oldest) < 0)
            test = oldest;
        else if (test.compareTo(newest) > 0)
            test = newest;
        current = test;

        updateAll();
    }


    @Override
    public void onClick(View v) {
        // Two kinds of click land here: the warning view opens CoachTipsFragment, and a date view
        // carrying the String[] tag written by updateAll becomes the highlighted slot.
        if(v.getId() == R.id.coach_resultmessage_warning){
            showScreen(new CoachTipsFragment());
        }else {
            // Views without a String[] tag, such as date views before the first updateAll, are
            // ignored.
            if (v.getTag() != null && v.getTag() instanceof String[])
                setTextViewHighlighted((TextView) v, (String[])v.getTag());
        }
    }



    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any period change discards the scroll position: current goes back to now and every slot
        // is rebuilt for the new slot length.
        current = new Date();
        updateAll();
    }

    /**
     * Slot length in days: 30 for month, 7 for week, otherwise 1. Scrolling uses it, while collect
     * builds month and week slots from calendar boundaries instead of this count.
     */
    private int getSlotDays() {
        if (period.getCheckedRadioButtonId() == R.id.historyRadioButtonMonth)
            return 30;
        else if (period.getCheckedRadioButtonId() == R.id.historyRadioButtonWeek)
            return 7;
        else
            return 1;
    }

    private int getScrollDays() {
        // Scrolling jumps seven slots at a time: 7, 49 or 210 days for day, week or month.
        return getSlotDays() * 7;
    }

    /**
     * Sums beatError, Rate and Amplitude over every sample and divides each sum by the count; date
     * ends as the last sample's date. Callers pass only non-empty arrays, so the divisor is at
     * least 1. Example: Rate values 4 and 6 average to 5.
     */
    private static AnalyticsSample average(AnalyticsSample[] historySamples) {
        AnalyticsSample analyticsInfo = new AnalyticsSample();
        for (int n = 0; n < historySamples.length; n++) {
            Log.d("CC", "analyticsInfo [" + n + "] : " + historySamples[n].Amplitude);
            analyticsInfo.date = historySamples[n].date;
            analyticsInfo.beatError += historySamples[n].beatError;
            analyticsInfo.Rate += historySamples[n].Rate;
            analyticsInfo.Amplitude += historySamples[n].Amplitude;
        }
        analyticsInfo.beatError = analyticsInfo.beatError / historySamples.length;
        analyticsInfo.Rate = analyticsInfo.Rate / historySamples.length;
        analyticsInfo.Amplitude = analyticsInfo.Amplitude / historySamples.length;
        return analyticsInfo;
    }


    /**
     * Wraps updateAll so band callbacks can post it with runOnUiThread; the view work in updateAll
     * then runs on the UI thread whichever thread delivered the event.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run()
        {
            updateAll();
        }
    };



    @Override
    public void onResume() {
        super.onResume();
        // All seven flags start true on each resume, so the evaluation in collect only has to
        // clear the checks that fail.
        this.Rate = true;
        this.BeatError = true;
        this.Amplitude = true;
        this.Rate_7 = true;
        this.BeatError_7 = true;
        this.Amplitude_7 = true;
        this.HaveData = true;
        // Registered here and removed in onPause, so sync events are handled only while the screen
        // is resumed.
        BandEventDispatcher.addBandEventListener(this);
        View rootView = root.getRootView();
        rootView.setEnabled(true);
        // Swipes are read from the window's root view rather than from the fragment's own view.
        rootView.setOnTouchListener(flingListener);

        WatchHelper.whichWatchForMyWatch();
        boolean isNewWatch = "newFc".equals("hybrid");

        // Redraws at once when isNewWatch holds and the database lists at least one device.
        if ((isNewWatch) && (Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true).length > 0)){
             updateAll();
        }
        // Applies this screen's app bar height; onPause restores the standard toolbar height.
        changeTopBarSizeForThisScreen(true);

        String className = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", className);

        // The history title is set only when the fragment's parent view is not a support-library
        // ViewPager.
        if (!className.equals("android.support.v4.view.ViewPager")) {
            setTitle( getString(R.string.tab_title_history) );
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        root.getRootView().setOnTouchListener(null);
        BandEventDispatcher.removeBandEventListener(this);
        changeTopBarSizeForThisScreen(false);
    }


    /**
     * Sets the height on the app bar's existing RelativeLayout params in place: the history
     * dimension when the argument is true, the toolbar dimension when it is false. It needs a
     * latched activity whose layout contains the app bar.
     */
    private void changeTopBarSizeForThisScreen(boolean setMyTopBarDimens) {
        View appBarLayout = getLatchedActivity().findViewById(R.id.mainAppbarLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) appBarLayout.getLayoutParams();
        int height = setMyTopBarDimens ?
                getResources().getDimensionPixelSize(R.dimen.topBarEnclosingHistoryHeight) :
                getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        params.height = height;
    }

    /**
     * Hides both y axes, the x axis, the description and the legend, and blocks drag, scale and
     * double-tap zoom, leaving taps, which select values and reach onValueSelectedCustom. The
     * hidden left axis still has its minimum set to 0, since data sets plot against the left axis
     * by default.
     */
    private void configureGraph( LineChart graph) {
        YAxis left = graph.getAxisLeft();

        graph.getAxisRight().setEnabled(false);
        graph.getAxisLeft().setEnabled(false);

        graph.getDescription().setEnabled(false);

        left.setAxisMinimum(0);

        graph.getXAxis().setEnabled(false);

        graph.setTouchEnabled(true);
        graph.setDragEnabled(false);
        graph.setScaleEnabled(false);
        graph.setDoubleTapToZoomEnabled(false);
        graph.setDrawGridBackground(false);
        graph.setBorderColor(0xff808080);

        graph.getLegend().setEnabled(false);

        ChartMarkerView chartMarkerView = new ChartMarkerView(getContext(), R.layout.sensitivity_chart_marker_view);
        graph.setMarkerView(chartMarkerView);
    }

    /**
     * Share of time asleep: sleepTotal * 100 / (sleepTotal + awakeTotal). Example: 360 asleep and
     * 40 awake give 90.0. A sleepTotal of zero or less returns 0, which also avoids dividing by
     * zero when both totals are 0.
     */
    private double sleepEfficiencyPercent(DataFormat.SleepSummary sleep)
    {
        if (sleep.sleepTotal <= 0)
            return 0;

        return (double) sleep.sleepTotal * 100.0 / (double) (sleep.sleepTotal + sleep.awakeTotal);
    }

    /**
     * Fills samples with SPAN_DAYS averaged readings, one per day, week or month slot depending on
     * the checked period, and writes each slot's label into textViewDates; in day mode it then
     * evaluates the readings and calls displaymessage. calendar starts one period after
     * currentDate and steps back one period per slot, so slot 1 is the period containing
     * currentDate. samples is replaced for each device that passes the filter.
     */
    private void collect(Date currentDate, DataFormat.ActivitySummary[] targetStepsSummaries, DataFormat.SleepSummary[] sleepSummaries) {
        Database db = Database.database();
        int i;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);


        if(period.getCheckedRadioButtonId() == R.id.historyRadioButtonMonth) {
            Device[] currentDeviceList = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
            if (currentDeviceList.length > 0) {
                boolean serialMatch;
                for (Device device : currentDeviceList) {
                    serialMatch = currentDeviceList[0].serialNumber().equals(device.serialNumber());
                    // A device is used when its hardwareVersion() is 33 and its serial number
                    // equals that of the first device in the priority-sorted list; others are
                    // skipped.
                    if (!(device.hardwareVersion() == 33 && serialMatch || "newFc".equals("hybrid"))) {
                        continue;
                    }

                    Log.e("ScreenWatchAnalytics", "WATCH ANALYTICS: " + device.hardwareVersion() + " " + serialMatch);

                    long ms = System.currentTimeMillis();
                    long curTime = ms / 1000L;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
                    Calendar testDate = Calendar.getInstance();
                    Calendar testDate2 = Calendar.getInstance();

                    int start;
                    int end;

                    // Starts one month ahead so the first pass builds slot 0, the month after
                    // currentDate.
                    calendar.add(Calendar.MONTH, 1);
                    slotSamples = new AnalyticsSample[SPAN_DAYS];
                    samples = new ArrayList();
                     for (i = 0; i < SPAN_DAYS; ++i) {

                        testDate.setTime(calendar.getTime());

                        // Slot bounds run from the first of calendar's month to midnight on the
                        // first of the next month, reached by moving testDate2 to the month's last
                        // day and one day on. Example: for February of a non-leap year
                        // getActualMaximum gives 28, so the range ends at 1 March 00:00.
                        testDate.set(Calendar.DATE, 1);
                        testDate2.setTime(calendar.getTime());
                        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        testDate2.set(Calendar.DATE, days);
                        testDate2.add( Calendar.DAY_OF_YEAR, 1 );


                        Log.d("ScreenWatchAnalytics", String.format("Iter %d: start is %s, end is %s", i, testDate, testDate2));

                        // The zeroing of calendar carries into the following passes; testDate2 is
                        // zeroed so each slot ends exactly at midnight.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        testDate2.set(Calendar.HOUR_OF_DAY, 0);
                        testDate2.set(Calendar.MINUTE, 0);
                        testDate2.set(Calendar.SECOND, 0);


                        // Bounds are whole seconds since the epoch, narrowed to int before being
                        // passed to analyticsHistoryFromDate.
                        start = (int) (testDate.getTimeInMillis() / 1000L);
                        end = (int) (testDate2.getTimeInMillis() / 1000L);
                        Log.d("ScreenWatchAnalytics", "Test date3 [" + i + "] from: " + start + " to " + end);


                        AnalyticsSample analyticsInfo;

                        historySamples = new AnalyticsSample[SPAN_DAYS];
                        historySamples = device.analyticsHistoryFromDate(start, end);

                        // An empty result still adds a placeholder with all readings 0 and date
                        // set to the slot start, keeping samples at one entry per slot; such zeros
                        // later show as N/A and are left out of the summary averages.
                        if (historySamples.length <= 0) {
                            analyticsInfo = new AnalyticsSample();
                            analyticsInfo.date = start;
                            analyticsInfo.beatError = 0;
                            analyticsInfo.Rate = 0;
                            analyticsInfo.Amplitude = 0;
                            samples.add(analyticsInfo);
                        } else {
                            samples.add(average(historySamples));
                        }

                        TextView textView;
                        textView = textViewDates[i];
                        if (textView != null)
                            textView.setText(dateFormat.format(calendar.getTime()).toUpperCase());

                        // Steps back one month for the next, older slot.
                        calendar.add(Calendar.MONTH, -1);
                    }
                    for (i = 0; i < samples.size(); ++i) {

                        calendar = Calendar.getInstance();


                        ZoneOverrideDateFormat sdf = new ZoneOverrideDateFormat("MM-dd-yyyy");
                        AnalyticsSample instance = new AnalyticsSample();
                           instance = (AnalyticsSample)samples.get( i );

                        Log.e("ScreenWatchAnalytics", "ANALYTICS VALUE FINAL Date:" + sdf.format(Long.valueOf(instance.date * 1000L)) + " Amplitude: " + instance.Amplitude + " Rate: " + instance.Rate + " BeatError: " + instance.beatError );

                    }

                }
            }
        }


        else if (period.getCheckedRadioButtonId() == R.id.historyRadioButtonWeek) {
                Device[] currentDeviceList = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                if (currentDeviceList.length > 0) {
                boolean serialMatch;
                for (Device device : currentDeviceList) {
                    serialMatch = currentDeviceList[0].serialNumber().equals(device.serialNumber());
                    if (!(device.hardwareVersion() == 33 && serialMatch || "newFc".equals("hybrid"))) {
                        continue;
                    }

                    Log.e("do", "WATCH ANALYTICS: " + device.hardwareVersion() + " " + serialMatch);

                    long ms = System.currentTimeMillis();
                    long curTime = ms / 1000L;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
                    // Starts seven days ahead so slot 0 is the week after the week of currentDate.
                    calendar.add(Calendar.DAY_OF_YEAR, 7);
                    Calendar testDate = Calendar.getInstance();
                    Calendar testDate2 = Calendar.getInstance();

                    int start;
                    int end;


                    slotSamples = new AnalyticsSample[SPAN_DAYS];
                    samples = new ArrayList();
                    for (i = 0; i < SPAN_DAYS; ++i) {


                        testDate.setTime(calendar.getTime());
                        // Move back to the first day of the week
                        testDate.add(Calendar.DAY_OF_YEAR, -((testDate.get(Calendar.DAY_OF_WEEK) + (7) - testDate.getFirstDayOfWeek()) % 7));
                        // The offset above is (DAY_OF_WEEK + 7 - firstDayOfWeek) % 7; e.g. a
                        // Wednesday (4) with Sunday (1) as first day gives 10 % 7 = 3 days back.
                        // testDate2 is then seven days later, the start of the following week,
                        // used as the exclusive end.
                        testDate2.setTime(testDate.getTime());

                        testDate2.add(Calendar.DAY_OF_YEAR, 7);


                        Log.d("BKC DEBUG", String.format("Iter %d: start is %s, end is %s", i, testDate, testDate2));

                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        testDate2.set(Calendar.HOUR_OF_DAY, 0);
                        testDate2.set(Calendar.MINUTE, 0);
                        testDate2.set(Calendar.SECOND, 0);


                        start = (int) (testDate.getTimeInMillis() / 1000L);
                        end = (int) (testDate2.getTimeInMillis() / 1000L);
                        Log.d("CC", "Test date2 [" + i + "] from: " + start + " to " + end);


                        AnalyticsSample analyticsInfo;

                        historySamples = new AnalyticsSample[SPAN_DAYS];
                        historySamples = device.analyticsHistoryFromDate(start, end);

                        if (historySamples.length <= 0) {
                            analyticsInfo = new AnalyticsSample();
                            analyticsInfo.date = start;
                            analyticsInfo.beatError = 0;
                            analyticsInfo.Rate = 0;
                            analyticsInfo.Amplitude = 0;
                            samples.add(analyticsInfo);
                        } else {
                            samples.add(average(historySamples));
                        }

                        TextView textView;
                        textView = textViewDates[i];
                        if (textView != null) {
                            // testDate2 moves back one day only for the label, turning the
                            // exclusive end into the week's last day; the label shows calendar's
                            // month and the day range, e.g. MAR, a newline, then 3-9.
                            testDate2.add(Calendar.DAY_OF_YEAR, -1);
                            textView.setText(String.format("%s\n%d-%d", dateFormat.format(calendar.getTime()).toUpperCase(), testDate.get(Calendar.DAY_OF_MONTH), testDate2.get(Calendar.DAY_OF_MONTH)));
                        }
                        // Steps back one week for the next, older slot.
                        calendar.add(Calendar.DAY_OF_YEAR, -7);
                    }
                    for (i = 0; i < samples.size(); ++i) {

                        calendar = Calendar.getInstance();
                        ZoneOverrideDateFormat sdf = new ZoneOverrideDateFormat("MM-dd-yyyy");
                        AnalyticsSample instance = new AnalyticsSample();
                        instance = (AnalyticsSample) samples.get(i);

                        Log.e("do", "ANALYTICS VALUE FINAL Date:" + sdf.format(Long.valueOf(instance.date * 1000L)) + " Amplitude: " + instance.Amplitude + " Rate: " + instance.Rate + " BeatError: " + instance.beatError);

                    }

                }
            }
        }


        else {
            Device[] currentDeviceList = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
            if (currentDeviceList.length > 0) {
                boolean serialMatch;
                for (Device device : currentDeviceList) {
                    serialMatch = currentDeviceList[0].serialNumber().equals(device.serialNumber());
                    if (!(device.hardwareVersion() == 33 && serialMatch || "newFc".equals("hybrid"))) {
                        continue;
                    }

                    Log.e("do", "WATCH ANALYTICS: " + device.hardwareVersion() + " " + serialMatch);

                    long ms = System.currentTimeMillis();
                    long curTime = ms / 1000L;
                    // Day labels are the weekday abbreviation and the day of month on two lines,
                    // upper-cased.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE\nd");
                    // Starts one day ahead, so slot 0 is the day after currentDate and slot 1 is
                    // currentDate's own day.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    Calendar testDate = Calendar.getInstance();
                    int start;
                    int end;

                    slotSamples = new AnalyticsSample[SPAN_DAYS];
                    samples = new ArrayList();
                    for (i = 0; i < SPAN_DAYS; ++i) {
                        testDate.setTime(calendar.getTime());
                        testDate.add(Calendar.DAY_OF_YEAR, 1);

                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        testDate.set(Calendar.HOUR_OF_DAY, 0);
                        testDate.set(Calendar.MINUTE, 0);
                        testDate.set(Calendar.SECOND, 0);


                        // Each day slot runs from calendar's midnight to the next midnight held in
                        // testDate.
                        start = (int) (calendar.getTimeInMillis() / 1000L);
                        end = (int) (testDate.getTimeInMillis() / 1000L);
                        Log.d("CC", "Test date1 [" + i + "] from: " + start + " to " + end);


                        AnalyticsSample analyticsInfo;

                        historySamples = new AnalyticsSample[SPAN_DAYS];
                        historySamples = device.analyticsHistoryFromDate(start, end);


                        if (historySamples.length == 0) {
                            analyticsInfo = new AnalyticsSample();
                            analyticsInfo.date = start;
                            analyticsInfo.beatError = 0;
                            analyticsInfo.Rate = 0;
                            analyticsInfo.Amplitude = 0;
                            samples.add(analyticsInfo);
                        } else {
                            // As in the week and month branches, several samples of the day are
                            // averaged into one entry.
                            samples.add(average(historySamples));


                        }


                        TextView textView;
                        textView = textViewDates[i];
                        if (textView != null)
                            textView.setText(dateFormat.format(calendar.getTime()).toUpperCase());


                        // Steps back one day for the next, older slot.
                        calendar.add(Calendar.DAY_OF_YEAR, -1);

                    }

                    // The evaluation runs after all nine slots are collected. Every check compares
                    // slot 1 alone and then sums over slots 1 to 3 (valR) or slots 1 to 7 (valR7),
                    // reading samples at those fixed indexes.
                    for (i = 0; i < samples.size(); ++i) {

                        calendar = Calendar.getInstance();


                        ZoneOverrideDateFormat sdf = new ZoneOverrideDateFormat("MM-dd-yyyy");
                        AnalyticsSample instance = new AnalyticsSample();
                        instance = (AnalyticsSample) samples.get(i);

                        Log.e("do", "ANALYTICS VALUE FINAL Date:" + sdf.format(Long.valueOf(instance.date * 1000L)) + " Amplitude: " + instance.Amplitude + " Rate: " + instance.Rate + " BeatError: " + instance.beatError);
                        // samples holds at least SPAN_DAYS entries here, because each of the nine
                        // slots adds a placeholder or one averaged entry. The fixed reads of
                        // indexes 1 to 7 below therefore always exist.
                        float valR;
                        float valR7;

                        // The result flags are only updated while evaluating the sample at index 1
                        if(instance.Rate == 0)
                        {
                            if (i == 1)
                            {
                                this.HaveData = false;
                            }
                        }else{

                            // Positive rate: a three-slot sum between 120 and 280, both exclusive,
                            // clears Rate; otherwise a seven-slot sum above 280 clears Rate_7;
                            // otherwise Rate is true. Example: rates 50, 50, 50 give valR 150 and
                            // clear Rate, while 45, 30, 30 followed by four 40s give valR 105 and
                            // valR7 265, so Rate stays true.
                            if(instance.Rate > 40){
                                if (i == 1)
                                    this.HaveData = true;
                                AnalyticsSample sample = new AnalyticsSample();
                                AnalyticsSample sample2= new AnalyticsSample();
                                AnalyticsSample sample3 = new AnalyticsSample();
                                AnalyticsSample sample4= new AnalyticsSample();
                                AnalyticsSample sample5 = new AnalyticsSample();
                                AnalyticsSample sample6= new AnalyticsSample();
                                AnalyticsSample sample7 = new AnalyticsSample();
                                sample = (AnalyticsSample) samples.get( 1 );
                                sample2= (AnalyticsSample) samples.get( 2 );
                                sample3= (AnalyticsSample) samples.get( 3 );
                                sample4= (AnalyticsSample) samples.get( 4 );
                                sample5= (AnalyticsSample) samples.get( 5 );
                                sample6= (AnalyticsSample) samples.get( 6 );
                                sample7= (AnalyticsSample) samples.get( 7 );
                                valR = sample.Rate +sample2.Rate+sample3.Rate;
                                valR7 = sample.Rate +sample2.Rate+sample3.Rate+sample4.Rate+sample5.Rate+sample6.Rate+sample7.Rate;
                                Log.e("do", "ANALYTICS VALUE valR:" + valR);
                                Log.e("do", "ANALYTICS VALUE valR7:" + valR7);
                                Log.e("do", "ANALYTICS VALUE valR:" + valR);
                                Log.e("do", "ANALYTICS VALUE valR7:" + valR7);
                                if ((valR > 120) && (valR < 280))
                                {
                                    if (i == 1)
                                        this.Rate = false;
                                }else if(valR7 > 280){
                                    if (i == 1)
                                        this.Rate_7 = false;
                                }else{
                                    if (i == 1)
                                        this.Rate = true;
                                }
                            }else if(instance.Rate < -40){
                                if (i == 1)
                                    this.HaveData = true;
                                AnalyticsSample sample = new AnalyticsSample();
                                AnalyticsSample sample2= new AnalyticsSample();
                                AnalyticsSample sample3 = new AnalyticsSample();
                                AnalyticsSample sample4= new AnalyticsSample();
                                AnalyticsSample sample5 = new AnalyticsSample();
                                AnalyticsSample sample6= new AnalyticsSample();
                                AnalyticsSample sample7 = new AnalyticsSample();
                                sample = (AnalyticsSample) samples.get( 1 );
                                sample2= (AnalyticsSample) samples.get( 2 );
                                sample3= (AnalyticsSample) samples.get( 3 );
                                sample4= (AnalyticsSample) samples.get( 4 );
                                sample5= (AnalyticsSample) samples.get( 5 );
                                sample6= (AnalyticsSample) samples.get( 6 );
                                sample7= (AnalyticsSample) samples.get( 7 );
                                valR = sample.Rate +sample2.Rate+sample3.Rate;
                                valR7 = sample.Rate +sample2.Rate+sample3.Rate+sample4.Rate+sample5.Rate+sample6.Rate+sample7.Rate;
                                Log.e("do", "ANALYTICS VALUE valR:" + valR);
                                Log.e("do", "ANALYTICS VALUE valR7:" + valR7);
                                if ((valR < -120) && (valR > -280))
                                {
                                    if (i == 1)
                                        this.Rate = false;
                                }else if(valR7 < -280){
                                    if (i == 1)
                                        this.Rate_7 = false;
                                }else{
                                    if (i == 1)
                                        this.Rate = true;
                                }

                            }else{
                                // A nonzero rate from -40 to 40 inclusive is accepted without
                                // looking at other slots.
                                if (i == 1)
                                    this.HaveData = true;
                                if (i == 1)
                                    this.Rate = true;
                            }
                        }

                        if(instance.beatError == 0)
                        {
                            if (i == 1)
                                this.HaveData = false;
                        }else{

                            // Above 3, the three-slot sum decides: 9 or more clears BeatError,
                            // e.g. 3.5, 3 and 2.5, while less keeps it true. A nonzero beat error
                            // of 3 or below, negatives included, is accepted.
                            if(instance.beatError > 3){
                                if (i == 1)
                                    this.HaveData = true;
                                AnalyticsSample sample = new AnalyticsSample();
                                AnalyticsSample sample2= new AnalyticsSample();
                                AnalyticsSample sample3 = new AnalyticsSample();
                                AnalyticsSample sample4= new AnalyticsSample();
                                AnalyticsSample sample5 = new AnalyticsSample();
                                AnalyticsSample sample6= new AnalyticsSample();
                                AnalyticsSample sample7 = new AnalyticsSample();
                                sample = (AnalyticsSample) samples.get( 1 );
                                sample2= (AnalyticsSample) samples.get( 2 );
                                sample3= (AnalyticsSample) samples.get( 3 );
                                valR = sample.beatError +sample2.beatError+sample3.beatError;
                                if (valR >= 9)
                                {
                                    if (i == 1)
                                        this.BeatError = false;
                                }
                                else
                                {
                                    if (i == 1)
                                        this.BeatError = true;
                                }
                            }else{
                                if (i == 1)
                                    this.HaveData = true;
                                if (i == 1)
                                    this.BeatError = true;
                            }
                        }


                        // Every branch of this amplitude check assigns HaveData at i == 1, so
                        // after the loop HaveData is true exactly when slot 1's amplitude is
                        // nonzero; the rate and beat-error assignments to it are overwritten in
                        // the same pass.
                        if(instance.Amplitude == 0) {
                            if (i == 1)
                                this.HaveData = false;

                        }else{
                            // High amplitude: a three-slot sum of at least 1020 (3 × 340) clears
                            // Amplitude, otherwise Amplitude is true.
                            if (instance.Amplitude > 340){
                                if (i == 1)
                                    this.HaveData = true;
                                AnalyticsSample sample = new AnalyticsSample();
                                AnalyticsSample sample2= new AnalyticsSample();
                                AnalyticsSample sample3 = new AnalyticsSample();
                                AnalyticsSample sample4= new AnalyticsSample();
                                AnalyticsSample sample5 = new AnalyticsSample();
                                AnalyticsSample sample6= new AnalyticsSample();
                                AnalyticsSample sample7 = new AnalyticsSample();
                                sample = (AnalyticsSample) samples.get( 1 );
                                sample2= (AnalyticsSample) samples.get( 2 );
                                sample3= (AnalyticsSample) samples.get( 3 );
                                valR = sample.Amplitude +sample2.Amplitude+sample3.Amplitude;
                                if (valR >= (3*340))
                                {
                                    if (i == 1)
                                        this.Amplitude = false;
                                }
                                else
                                {
                                    if (i == 1)
                                        this.Amplitude = true;
                                }
                            }else if((instance.Amplitude < 220) && (instance.Amplitude != 0)) {
                                if (i == 1)
                                    this.HaveData = true;
                                AnalyticsSample sample = new AnalyticsSample();
                                AnalyticsSample sample2= new AnalyticsSample();
                                AnalyticsSample sample3 = new AnalyticsSample();
                                AnalyticsSample sample4= new AnalyticsSample();
                                AnalyticsSample sample5 = new AnalyticsSample();
                                AnalyticsSample sample6= new AnalyticsSample();
                                AnalyticsSample sample7 = new AnalyticsSample();
                                sample = (AnalyticsSample) samples.get( 1 );
                                sample2= (AnalyticsSample) samples.get( 2 );
                                sample3= (AnalyticsSample) samples.get( 3 );
                                sample4= (AnalyticsSample) samples.get( 4 );
                                sample5= (AnalyticsSample) samples.get( 5 );
                                sample6= (AnalyticsSample) samples.get( 6 );
                                sample7= (AnalyticsSample) samples.get( 7 );
                                valR = sample.Amplitude +sample2.Amplitude+sample3.Amplitude;
                                valR7 = sample.Amplitude +sample2.Amplitude+sample3.Amplitude+sample4.Amplitude+sample5.Amplitude+sample6.Amplitude+sample7.Amplitude;
                                if ((valR7 > 660) && (valR7 <= (7*660)))
                                {
                                    if (i == 1)
                                        this.Amplitude_7 = false;
                                }
                                else if(valR <= (3*220))
                                {
                                    if (i == 1)
                                        this.Amplitude = false;
                                }
                                else
                                {
                                    if (i == 1)
                                        this.Amplitude = true;
                                }
                            }else{
                                // Amplitude from 220 to 340 inclusive is accepted.
                                if (i == 1)
                                    this.HaveData = true;
                                if (i == 1)
                                    this.Amplitude = true;

                            }
                        }

                    }

                    // Runs once per evaluated device, after every slot has been checked, so the
                    // message reflects the final flag values; week and month modes never reach it.
                    displaymessage();


                }
            }
        }




    }

    @SuppressLint("SimpleDateFormat")
    private void updateAll() {

        lineGraphSteps.clear();
        lineGraphCalories.clear();
        lineGraphSleep.clear();

        SleepConfig goal = Database.database().userConfig().goal();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        boolean goBack = canGoBack();
        // Navigation state is read before collect; forward decides below whether slot 0 is
        // plotted.
        boolean forward = canGoForward();

        DataFormat.ActivitySummary targetSteps[] = new DataFormat.ActivitySummary[SPAN_DAYS];
        DataFormat.SleepSummary sleepHours[] = new DataFormat.SleepSummary[SPAN_DAYS];
        historySamples = new AnalyticsSample[SPAN_DAYS];
        collect(calendar.getTime(), targetSteps, sleepHours);

        AppPreferences.isBMREnabled();

        float stepsResultRate = 0;
        int counterRate = 0;
        float stepsResultAmplitude = 0;
        int counterAmplitude = 0;
        float stepsResultBeatError = 0;
        int counterBeatError = 0;
        int totalSleep = 0;


        // The summary covers slots 1 to 7, the current period and the six before it, leaving out
        // slots 0 and 8. A slot counts only when its amplitude is nonzero, and then all three of
        // its readings are added, so a counted slot with zero rate still pulls the rate average
        // down. Example: three counted slots with rates 2, 4 and 6 give 4.
        for (int n = 1; n < SPAN_DAYS - 1; n++) {


            AnalyticsSample instance = new AnalyticsSample();
            instance = (AnalyticsSample) samples.get(n);


            if (instance.Amplitude != 0) {
                stepsResultRate += instance.Rate;
                stepsResultAmplitude += instance.Amplitude;
                stepsResultBeatError += instance.beatError;

                counterRate += 1;
                counterBeatError += 1;
                counterAmplitude += 1;
            }
        }
        // A zero count yields 0 instead of a division by zero.
        float averageRate = counterRate > 0 ? (stepsResultRate / (float)counterRate) : 0;
        float averageAmplitude = counterAmplitude > 0 ? (stepsResultAmplitude / (float) counterAmplitude) : 0;
        float averageBeatError = counterBeatError > 0 ? (stepsResultBeatError / (float) counterBeatError) : 0;
        int averageSleep = counterBeatError > 0 ? (totalSleep / (counterBeatError)) : 0;

        goal.completedThreshold();
        goal.sleepSecs();

        TextView text;
        text = (TextView) root.findViewById(R.id.textViewCounter1);
        // Counters show seconds per day, degrees and milliseconds with grouping and two decimals,
        // e.g. 4.00 s/d.
        text.setText(String.format("%,.2f s/d", averageRate));
        text = (TextView) root.findViewById(R.id.textViewCounter2);
        text.setText(String.format("%,.2f\u00b0", averageAmplitude));
        text = (TextView) root.findViewById(R.id.textViewCounter3);
        text.setText(String.format("%,.2f ms", averageBeatError));


        ArrayList<Entry> yValuesSteps = new ArrayList<>();
        ArrayList<Entry> yValuesCalories = new ArrayList<>();
        ArrayList<Entry> yValuesSleep = new ArrayList<>();
        ArrayList<String> xValues = new ArrayList<>();

        ChronometerUtils.reverse(targetSteps);
        ChronometerUtils.reverse(sleepHours);

        // reversedSamples is a new oldest-first list, so chart x value n holds slot SPAN_DAYS - 1
        // - n: x 0 is slot 8 and x 8 is slot 0.
        reversedSamples = new ArrayList(samples);
        Collections.reverse(reversedSamples);

        for (int n = 0; n < SPAN_DAYS; n++) {


            AnalyticsSample instance = new AnalyticsSample();
            instance = (AnalyticsSample) reversedSamples.get(n);

            Log.e("ScreenWatchAnalytics", "ANALYTICS VALUE FINAL Reverse:" + instance.date * 1000L + " Amplitude: " + instance.Amplitude + " Rate: " + instance.Rate + " BeatError: " + instance.beatError );

            xValues.add("");

            // When current cannot move forward, the last point, slot 0, is left off; its empty x
            // label is still added before the break.
            if((n== SPAN_DAYS -1) && (forward == false)){
                break;
            }

            goal.completedThreshold();
            // Rate, amplitude and beat error feed the steps, calories and sleep charts
            // respectively, with the reversed index as x.
            yValuesSteps.add(new Entry(n, instance.Rate));

            yValuesCalories.add(new Entry(n, instance.Amplitude));
            goal.sleepSecs();
            yValuesSleep.add(new Entry(n, instance.beatError));

        }


        // The three data sets share one style: filled cubic curves without value labels or
        // highlight lines, drawn in the accent colour with circled points.
        LineDataSet
                dataSetSteps = new LineDataSet(yValuesSteps, null);
        dataSetSteps.setDrawHorizontalHighlightIndicator(false);
        dataSetSteps.setDrawVerticalHighlightIndicator(false);
        dataSetSteps.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSetSteps.setDrawFilled(true);
        dataSetSteps.setDrawValues(false);
        dataSetSteps.setColor(getResources().getColor(R.color.accent));
        dataSetSteps.setCircleColor(Color.parseColor("#039BE5"));
        dataSetSteps.setCircleColorHole(Color.parseColor("#ffffff"));
        dataSetSteps.setLineWidth(1.2f);

        ArrayList<ILineDataSet> dataStepsSets = new ArrayList<>();
        dataStepsSets.add( dataSetSteps );
        LineData dataSteps = new LineData(dataStepsSets);
        lineGraphSteps.setData(dataSteps);

        // All three charts use the same handlers, so selecting a point on any of them highlights
        // the matching date view.
        lineGraphSteps.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight highlight) {
                Log.d("ScreenOldCoach", "onValueSelected, X: " + e.getX() + " Y: " + e.getY());
                onValueSelectedCustom(e, highlight);
            }

            @Override
            public void onNothingSelected() {
                Log.d("ScreenOldCoach", "onNothingSelected");
                onNothingSelectedCustom();
            }
        });

        LineDataSet
                dataSetCalories = new LineDataSet(yValuesCalories, null);
        dataSetCalories.setDrawHorizontalHighlightIndicator(false);
        dataSetCalories.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSetCalories.setDrawFilled(true);
        dataSetCalories.setDrawValues(false);
        dataSetCalories.setDrawVerticalHighlightIndicator(false);
        dataSetCalories.setColor(getResources().getColor(R.color.accent));
        dataSetCalories.setCircleColor(Color.parseColor("#039BE5"));
        dataSetCalories.setCircleColorHole(Color.parseColor("#ffffff"));
        dataSetCalories.setLineWidth(1.2f);
        ArrayList<ILineDataSet> dataCaloriesSets = new ArrayList<>();
        dataCaloriesSets.add( dataSetCalories );

        LineData dataCalories = new LineData( dataCaloriesSets );
        lineGraphCalories.setData(dataCalories);

        lineGraphCalories.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight highlight) {
                Log.d("ScreenOldCoach", "onValueSelected, X: " + e.getX() + " Y: " + e.getY());
                onValueSelectedCustom(e, highlight);
            }

            @Override
            public void onNothingSelected() {
                Log.d("ScreenOldCoach", "onNothingSelected");
                onNothingSelectedCustom();
            }
        });

        LineDataSet dataSetSleep = new LineDataSet(yValuesSleep, null);
        dataSetSleep.setDrawHorizontalHighlightIndicator(false);
        dataSetSleep.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSetSleep.setDrawFilled(true);
        dataSetSleep.setDrawValues(false);
        dataSetSleep.setDrawVerticalHighlightIndicator(false);
        dataSetSleep.setColor(getResources().getColor(R.color.accent));
        dataSetSleep.setCircleColor(Color.parseColor("#039BE5"));
        dataSetSleep.setCircleColorHole(Color.parseColor("#ffffff"));
        dataSetSleep.setLineWidth(1.2f);
        ArrayList<ILineDataSet> dataSleepSets = new ArrayList<>();
        dataSleepSets.add( dataSetSleep );

        LineData dataSleep = new LineData( dataSleepSets );
        lineGraphSleep.setData( dataSleep );

        lineGraphSleep.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight highlight) {
                Log.d("ScreenOldCoach", "onValueSelected, X: " + e.getX() + " Y: " + e.getY());
                onValueSelectedCustom(e, highlight);
            }

            @Override
            public void onNothingSelected() {
                Log.d("ScreenOldCoach", "onNothingSelected");
                onNothingSelectedCustom();
            }
        });

        ChronometerUtils. reverse(targetSteps);
        ChronometerUtils.reverse(sleepHours);

        // Restores slot order so index i in the loop below matches samples[i] and
        // textViewDates[i].
        Collections.reverse(reversedSamples);
        SimpleDateFormat sdf;

        // Summary dates use the locale's best pattern for year and abbreviated month.
        String bestPattern = DateFormat.getBestDateTimePattern( Locale.getDefault(), "yMMM" );
        sdf = new SimpleDateFormat( bestPattern );

        calendar.setTime(current);


        TextView textView;

        for (int i = 0; i < SPAN_DAYS; i++) {
            AnalyticsSample instance = new AnalyticsSample();
            instance = (AnalyticsSample) reversedSamples.get(i);

            Calendar cal = Calendar.getInstance();

            ZoneOverrideDateFormat sdf2 = new ZoneOverrideDateFormat("MM-dd-yyyy");
            Log.e("do", "ANALYTICS VALUE FINAL Parsing:" + sdf2.format(Long.valueOf(instance.date * 1000L)) + " Amplitude: " + instance.Amplitude + " Rate: " + instance.Rate + " BeatError: " + instance.beatError );


            // A reading of exactly 0, which is also what placeholder slots hold, is shown as N/A.
            String valRate = instance.Rate != 0 ? String.format("%,.2f s/d", instance.Rate) : "N/A";
            String valAmplitude = instance.Amplitude != 0 ? String.format("%,.2f\u00b0", instance.Amplitude) : "N/A";
            String valBeatError = instance.beatError != 0 ? String.format("%,.2f ms", instance.beatError) : "N/A";
            // date is in seconds, so it is scaled to milliseconds; for averaged slots it is the
            // date of the last sample in the slot.
            String date = sdf.format(new Date(instance.date * 1000L)).toUpperCase();
            // target0 is the text 0.0, which setTextViewHighlighted parses as the progress ring
            // value.
            String target0 = String.valueOf((float) 0 * 100);

            // Tag order read by setTextViewHighlighted: rate, amplitude, beat error, summary date,
            // progress.
            String[] tmp = new String[]{ String.format("%s",valRate), String.format("%s",valAmplitude), String.format("%s",valBeatError), date , target0 };
            String[] tmpBak = Arrays.copyOf(tmp, tmp.length);
            textView = i < textViewDates.length ? textViewDates[i] : null;
            // Every date view with a slot gets its tag, and the selected one is refreshed at once,
            // so the detail views follow each redraw without a new tap.
            if (textView != null) {
                textView.setTag(tmpBak);
                if (textView.isSelected())
                    setTextViewHighlighted(textView, tmpBak);
            }
            cal.add(Calendar.DAY_OF_YEAR, -getSlotDays());

        }
    }

    /**
     * Marker drawn at a tapped chart point; refreshContent leaves the inflated layout as it is.
     */
    public class ChartMarkerView extends MarkerView {

        private MPPointF mOffset;
        private ImageView imageView;
        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            imageView = (ImageView) findViewById(R.id.chart_marker_view_image_view);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
        }

        @Override
        public MPPointF getOffset() {
            // The offset centres the marker horizontally over the point and raises it by its
            // height less 8 pixels. It is computed on the first call and cached, so later size
            // changes are not picked up.
            if (mOffset == null) {
                mOffset = new MPPointF(-(getWidth() / 2), -getHeight() + 8);
            }
            return mOffset;
        }

    }

    /**
     * Maps a chart point to its date view. Points at x 0 and 8 are refused and handled as no
     * selection. With nine date views, x = n picks textViewDates[8 - n], which holds slot 8 - n,
     * the slot plotted at that x; e.g. x 2 picks textViewDates[6]. performClick then goes through
     * onClick and the view's tag.
     */
    public void onValueSelectedCustom( Entry e, Highlight h ) {
        int n = (int)(e.getX());
        if (n < 1 || n >= (SPAN_DAYS-1))
            onNothingSelectedCustom();
        else {
            TextView day = this.textViewDates[ this.textViewDates.length - 1 - n ];
            day.performClick();
        }
    }

    /**
     * Re-clicks the currently selected date view, which runs setTextViewHighlighted with its tag
     * again and restores the details for that slot; nothing happens when no view is selected.
     */
    public void onNothingSelectedCustom() {
        int length = this.textViewDates.length;
        for (int i = 0; i < length; ++i) {
            TextView day = this.textViewDates[i];
            if (day.isSelected()) {
                day.callOnClick();
                return;
            }
        }
    }

    /**
     * Clears the selection on views 1 to length - 2, leaving both end views as they are, then
     * selects the given view and copies its tag strings into the detail views. textTags must hold
     * at least five strings in the order updateAll writes them.
     */
    private void setTextViewHighlighted( TextView textView, String[] textTags ) {
        for (int i = 1; i < (textViewDates.length - 1); ++i)
            textViewDates[i].setSelected( false );
        textView.setSelected( true );

        textViewStepsCurrent.setText( textTags[0] );
        textViewCaloriesCurrent.setText( textTags[1] );
        textViewSleepCurrent.setText( textTags[2] );
        textViewDateSummary.setText( textTags[3] );
        Log.e("do", "ANALYTICS R:" + textTags[0]);


        try {
            float progress = Float.parseFloat(textTags[4]);
            // Animates the ring only on the first highlight after a sync and clears the flag;
            // every other call sets the value directly.
            if (justSynced) {
                progressRing.animateProgress(progress);
                justSynced = false;
            } else
                progressRing.setProgress(progress);
            // The label shows progress as a whole percentage, truncated, e.g. 0.456 becomes 45.
            progressRingText.setText(getString(R.string.progress_ring_format, (int) (progress * 100)));

        } catch (Exception e) {
            // A progress string that does not parse as a float leaves the ring and its label
            // unchanged, while the text views above are already updated.
            e.printStackTrace();
        }

    }
}
