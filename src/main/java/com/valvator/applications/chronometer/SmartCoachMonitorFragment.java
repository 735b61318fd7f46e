/*
 * Shows a coach screen that charts steps, calories and sleep over nine day, week or month slots,
 * with a row of date labels, seven-slot averages and a progress ring for the chosen slot.
 * onCreateView finds the views, fixes the oldest and newest reachable dates and starts a
 * background tip fetch, while onResume registers for band events and redraws. updateAll asks
 * collect to fill rollup arrays from the database newest slot first, averages slots 1 to 7, plots
 * every slot oldest first, and stores per-slot summary strings as tags on the date labels. Tapping
 * a label or a chart point shows that tag in the summary views, swipes move current by seven slots
 * within oldest and newest, and sync or new-data events rerun updateAll on the UI thread.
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

import com.telnonex.band.Database;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.DataFormat.ActivitySummary;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.SleepSummary;
import com.telnonex.band.DataFormat.TimeMode;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click, period-change and band-event listener; the shared state is the date
 * window (oldest, newest, current) plus the views found in onCreateView.
 */
public class SmartCoachMonitorFragment extends TipScreen
        implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, BandEventListener
{
    private final static String TAG = "ScreenOldCoach";

    public static SmartCoachMonitorFragment newInstance(String param1) {
        return new SmartCoachMonitorFragment();
    }

    public SmartCoachMonitorFragment() {}

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The root is inflated before the initialisation check, so an uninitialised application
        // still gets a view back, but every chart and label field stays null.
        root = inflater.inflate(R.layout.fragment_smart_coach_monitor, container, false);

        ChronometerApplication application = ChronometerApplication.getApplication();
        if (!application.initted())
            return root;

        lineGraphSteps = (LineChart) root.findViewById(R.id.lineGraphSteps);
        lineGraphCalories = (LineChart) root.findViewById(R.id.lineGraphCalories);
        lineGraphSleep = (LineChart) root.findViewById(R.id.lineGraphSleep);
        configureGraph(lineGraphSteps);
        configureGraph(lineGraphCalories);
        configureGraph(lineGraphSleep);


        period = (RadioGroup) root.findViewById(R.id.period);
        period.setOnCheckedChangeListener(this);

        textViewDateSummary = (TextView) root.findViewById(R.id.textViewDateSummary);

        final ViewGroup dates = (ViewGroup) root.findViewById(R.id.dates);
        // Labels are taken in layout order; only indexes 1 to 7 get click listeners, leaving the
        // first and last as unclickable edge labels.
        textViewDates = new TextView[dates.getChildCount()];
        for (int i = 0; i < textViewDates.length; i++) {
            textViewDates[i] = (TextView) dates.getChildAt(i);
            if (i > 0 && i < 8)
                textViewDates[i].setOnClickListener(this);
        }
        // After reversal, label index i matches rollup index i in collect, where index 0 is the
        // newest slot; with nine children the clickable set 1 to 7 stays the same.
        ChronometerUtils.reverse(textViewDates);

        textViewStepsCurrent = (TextView) root.findViewById(R.id.textViewStepsCurrent);
        textViewCaloriesCurrent = (TextView) root.findViewById(R.id.textViewCaloriesCurrent);
        textViewSleepCurrent = (TextView) root.findViewById(R.id.textViewSleepCurrent);

        // Slot 1 holds the period containing current, so it is preselected and gets its summary
        // filled on the first updateAll.
        textViewDates[1].setSelected(true);

        // newest is the end of today (23:59:59), the limit for canGoForward and for forward
        // scrolls.
        Calendar now = Calendar.getInstance();
        ChronometerUtils.initCalendarTime(now, 23, 59, 59);
        newest = now.getTime();

        // current anchors slot 1, and onCheckedChanged resets it to now.
        current = new Date();

        CalendarDate oldestActivity = new CalendarDate();
        Database.database().oldestActivityDate(oldestActivity, TIME_MODE);
        CalendarDate oldestSleep = new CalendarDate();
        Database.database().oldestSleepDate(oldestSleep, TIME_MODE, NAP_INCLUDE);
        // oldest takes whichever of the first activity date and the first sleep date comes
        // earlier, so backward scrolling reaches both kinds of data.
        if (oldestActivity.compareTo(oldestSleep) < 0)
            oldest = ChronometerUnitsAndDates.toDate(oldestActivity);
        else
            oldest = ChronometerUnitsAndDates.toDate(oldestSleep);

        progressRing = (ProgressRing) root.findViewById(R.id.progressRing);
        progressRingText = (TextView) root.findViewById(R.id.progressRingText);

        Log.d("CC", "oldest = " + oldest);
        // The tip fetch runs on a plain thread, and any exception is only printed so it cannot end
        // the thread unhandled.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The stored preference decides whether a sleep tip or a move tip is fetched.
                    if (AppPreferences.getShowSleepTipFirst()) {
                        fetchCoachItem(TipType.sleep_tip, false);
                    } else {
                        fetchCoachItem(TipType.move_tip, false);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
                .start();

        return root;
    }

    /**
     * Puts the tip title in the tip row and makes the row open CoachTipsScreen when tapped.
     */
    @Override
    public void onTipReady(TipType tipType, String text, String customTitle, String... extraInfo) {

        ((TextView) root.findViewById(R.id.tip_text_view_watch)).setText(customTitle);

        RelativeLayout relativeLayoutCoachTips = (RelativeLayout) root.findViewById(R.id.relativeLayoutCoachTipsWatch);
        relativeLayoutCoachTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new CoachTipsScreen());
            }
        });

        // Each language is compared through a Locale built from its code, so the check uses the
        // same normalised form as the default locale; a height of 0 collapses the row but leaves
        // its click listener in place.
        if (Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("th").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ar").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("hi").getLanguage())
                ) {

            // Hide the tips layout for these languages.
            ViewGroup.LayoutParams relativeLayoutCoachTipsLayoutParams = relativeLayoutCoachTips.getLayoutParams();
            relativeLayoutCoachTipsLayoutParams.height = 0;
            relativeLayoutCoachTips.setLayoutParams(relativeLayoutCoachTipsLayoutParams);
        }
    }

    /**
     * Marker drawn at a highlighted chart point; refreshContent is empty, so it always shows the
     * static dot from its layout.
     */
    public class ChartMarkerView extends MarkerView {

        private ImageView imageView;
        private MPPointF mOffset;

        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            imageView = (ImageView) findViewById(R.id.imageViewChartDot);
        }


        @Override
        public void refreshContent(Entry e, Highlight highlight) {
        }

        @Override
        public MPPointF getOffset() {

            // The offset is worked out once and cached. For a 24 by 24 marker it is (-12, -16):
            // centred on the point, with the bottom 8 pixels overlapping it.
            if (mOffset == null) {
                // center the marker horizontally, place it above the point
                mOffset = new MPPointF(-(getWidth() / 2), -getHeight() + 8);
            }

            return mOffset;
        }
    }

    /**
     * True when oldest lies more than one screen, less a day, before current. In day mode that is
     * more than 6 days (7 minus 1), in week mode more than 48 and in month mode more than 209.
     */
    private boolean canGoBack() {
        return current.getTime() - oldest.getTime() > (getScrollDays() - 1) * ONE_DAY_MS;
    }

    /**
     * With current set to now and newest at the end of today the gap is under a day, so this is
     * false; after one backward scroll in day mode the gap is about 7 days and it is true.
     */
    private boolean canGoForward() {
        return newest.getTime() - current.getTime() > ONE_DAY_MS;
    }

    /**
     * Moves current by whole days and clamps it to oldest and newest. For example, current 3 days
     * after oldest scrolled by -7 lands exactly on oldest. It then redraws everything.
     */
    private void scrollDays(long days) {
        Date next = new Date(current.getTime() + days * ONE_DAY_MS);
        if (next.compareTo(oldest) < 0)
            next = oldest;
        else if (next.compareTo(newest) > 0)
            next = newest;
        current = next;
        updateAll();
    }

    /**
     * Slot length in days for the checked period, with a month counted as 30 days; it drives
     * scrolling and the label dates stepped in updateAll.
     */
    private int getSlotDays() {
        if (period.getCheckedRadioButtonId() == R.id.rbMonth)
            return 30;
        if (period.getCheckedRadioButtonId() == R.id.rbWeek)
            return 7;
        return 1;
    }

    /**
     * One swipe moves a full screen of seven slots: 7, 49 or 210 days.
     */
    private int getScrollDays() {
        return getSlotDays() * 7;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is undone in onPause, so band events only cause redraws while the
        // screen is resumed.
        BandEventDispatcher.addBandEventListener(this);
        View viewRoot = root.getRootView();
        viewRoot.setEnabled(true);
        // The swipe listener sits on the whole window's root view, so a fling anywhere on screen
        // pages the charts.
        viewRoot.setOnTouchListener(flingListener);
        updateAll();
        changeTopBarSizeForThisScreen(true);
        

        // The title is set only when the fragment's parent is not a support ViewPager, checked by
        // class name.
        String strParentClass = getView().getParent().getClass().getName();
        Log.i("XXClassName", strParentClass);
        
        if (!strParentClass.equals("android.support.v4.view.ViewPager")) {
        	setTitle(getString(R.string.screen_coach));
		}

    }

    /**
     * Reverses onResume: removes the swipe listener and the band listener, and asks for the small
     * top bar.
     */
    @Override
    public void onPause() {
        super.onPause();
        View viewRoot = root.getRootView();
        viewRoot.setOnTouchListener(null);
        BandEventDispatcher.removeBandEventListener(this);
        changeTopBarSizeForThisScreen(false);
    }

    /**
     * A left-to-right swipe goes back in time and a right-to-left swipe goes forward, each one
     * only when canGoBack or canGoForward allows it.
     */
    SwipeGestureListener flingListener = new SwipeGestureListener(getLatchedActivity()) {

        @Override
        public void onSwipeLeftToRight() {
            if (canGoBack()) {
                scrollDays(-getScrollDays());
            }
        }

        @Override
        public void onSwipeRightToLeft() {
            if (canGoForward()) {
                scrollDays(getScrollDays());
            }
        }
    };

    /**
     * Chooses the big or small top-bar height resource; onResume passes true and onPause false.
     */
    private void changeTopBarSizeForThisScreen(boolean up) {
        View topBar = getLatchedActivity().findViewById(R.id.relativeLayoutTop);
        ViewGroup.LayoutParams topBarLayoutParams = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
        topBarLayoutParams.height = getResources().getDimensionPixelSize(up ? R.dimen.top_bar_big : R.dimen.top_bar_small);
    }

    /**
     * Hides both y axes, the x axis, description, legend and grid, and fixes the y minimum at 0 so
     * curves start from a zero baseline.
     */
    private void configureGraph(LineChart chart) {

        YAxis leftAxis = chart.getAxisLeft();
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        Description description = chart.getDescription();
        description.setEnabled(false);

        leftAxis.setAxisMinimum(0f);

        chart.getXAxis().setEnabled(false);


        // Touch stays on so a tap can highlight a point and reach the selection listener, while
        // drag, scale and double-tap zoom are off so the chart never pans or zooms.
        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setDrawGridBackground(false);

        chart.setBorderColor(0xFF808080);

        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        chart.setMarkerView(new ChartMarkerView(getContext(), R.layout.layout_marker_view));
    }

    /**
     * Share of sleep within asleep plus awake time, as a percent. For example, sleepTotal 21600
     * with awakeTotal 2400 gives 100 * 21600 / 24000 = 90.0. A zero sleepTotal returns 0 and skips
     * the division.
     */
    private double sleepEfficiencyPercent(SleepSummary s) {
        double sleepEfficiency = 0;
        if (s.sleepTotal > 0)
            sleepEfficiency =
                    (100d * s.sleepTotal / (s.sleepTotal + s.awakeTotal));
        return sleepEfficiency;
    }

    /**
     * Fills both arrays with SPAN_DAYS rollups, where index 0 is the slot after dl's slot and
     * index i lies i - 1 slots before it, and labels the matching date views. The range end is
     * exclusive, and textViewDates needs at least SPAN_DAYS entries.
     */
    private void collect(Date dl, ActivitySummary[] activityRollups, SleepSummary[] sleepRollups) {
        Database database = Database.database();

        Calendar c = Calendar.getInstance();
        c.setTime(dl);
        int check = period.getCheckedRadioButtonId();
        if (check == R.id.rbMonth) {

            SimpleDateFormat shortFormat = new SimpleDateFormat("MMM");

            Calendar calendarStart = Calendar.getInstance();
            Calendar calendarEnd = Calendar.getInstance();

            // The cursor first moves forward one month so slot 0 is next month; each pass then
            // steps back one month.
            c.add(Calendar.MONTH, 1);
            for (int i = 0; i < SPAN_DAYS; i++) {
                calendarStart.setTime(c.getTime());
                // The range runs from the 1st of the month to the last day plus one, which is the
                // 1st of the next month, used as the exclusive end; February in a non-leap year
                // gives Feb 1 to Mar 1.
                calendarStart.set(Calendar.DATE, 1);
                calendarEnd.setTime(c.getTime());
                calendarEnd.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
                calendarEnd.add(Calendar.DATE, 1);
                activityRollups[i] = new ActivitySummary();
                CalendarDate s = ChronometerUnitsAndDates.toABDate(calendarStart);
                CalendarDate e = ChronometerUnitsAndDates.toABDate(calendarEnd);
                database.rollupActivityFromStartDateToEndDateExclusive(s, e, activityRollups[i]);
                Log.d("ScreenOldCoac", "month fetchActivityRollup [" + i + "] from: " + s + " to " + e);
                if (textViewDates[i] != null)
                    textViewDates[i].setText(shortFormat.format(c.getTime()).toUpperCase());
                sleepRollups[i] = new SleepSummary();
                database.rollupSleepFromStartDateToEndDateExclusive(s, e, NAP_INCLUDE, sleepRollups[i]);
                Log.d("ScreenOldCoac", "month fetchSleepRollup [" + i + "] from: " + s + " to " + e);
                c.add(Calendar.MONTH, -1);

            }
        } else if (period.getCheckedRadioButtonId() == R.id.rbWeek) {

            SimpleDateFormat shortFormat = new SimpleDateFormat("MMM");

            Calendar calendarStart = Calendar.getInstance();
            Calendar calendarEnd = Calendar.getInstance();
            // Forward one week first, so slot 0 is the week after dl and slot 1 is dl's week.
            c.add(Calendar.DAY_OF_YEAR, 7);
            for (int i = 0; i < SPAN_DAYS; i++) {
                calendarStart.setTime(c.getTime());
                // Steps back to the first day of the locale's week by (7 + DAY_OF_WEEK -
                // firstDayOfWeek) % 7 days. For a Wednesday (4) with a Sunday start (1) that is 3
                // days back; for a Sunday (1) with a Monday start (2) it is 6 days back.
                calendarStart.add(Calendar.DAY_OF_YEAR, (-((7 + calendarStart.get(Calendar.DAY_OF_WEEK) - calendarStart.getFirstDayOfWeek()) % 7)));
                calendarEnd.setTime(calendarStart.getTime());
                // The end is start plus 7 days, the first day of the next week, as an exclusive
                // bound.
                calendarEnd.add(Calendar.DAY_OF_YEAR, 7);
                activityRollups[i] = new ActivitySummary();
                CalendarDate s = ChronometerUnitsAndDates.toABDate(calendarStart);
                CalendarDate e = ChronometerUnitsAndDates.toABDate(calendarEnd);
                database.rollupActivityFromStartDateToEndDateExclusive(s, e, activityRollups[i]);
                Log.d("ScreenOldCoac", "week fetchActivityRollup [" + i + "] from: " + s + " to " + e);
                if (textViewDates[i] != null) {
                    // The end date is moved back one day only after e was built, so the label
                    // shows the last day of the week inclusive, e.g. "FEB\n29-4", with the month
                    // taken from the cursor rather than the start.
                    calendarEnd.add(Calendar.DAY_OF_YEAR, -1);
                    textViewDates[i].setText(String.format("%s\n%d-%d", shortFormat.format(c.getTime()).toUpperCase(), calendarStart.get(Calendar.DAY_OF_MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH)));
                }
                sleepRollups[i] = new SleepSummary();
                database.rollupSleepFromStartDateToEndDateExclusive(s, e, NAP_INCLUDE, sleepRollups[i]);
                Log.d("ScreenOldCoac", "week fetchSleepRollup [" + i + "] from: " + s + " to " + e + "\n");
                c.add(Calendar.DAY_OF_YEAR, -7);

            }

        } else {

            SimpleDateFormat shortFormat = new SimpleDateFormat("EEE\nd");

            // Forward one day, so slot 0 is the day after dl; each slot then covers one day up to
            // the next midnight bound, labelled like "MON\n5".
            c.add(Calendar.DAY_OF_YEAR, 1);

            Calendar calendarEnd = Calendar.getInstance();
            for (int i = 0; i < SPAN_DAYS; i++) {
                calendarEnd.setTime(c.getTime());
                calendarEnd.add(Calendar.DAY_OF_MONTH, 1);
                // c =start and calendarEnd=end dates

                CalendarDate s = ChronometerUnitsAndDates.toABDate(c);
                CalendarDate e = ChronometerUnitsAndDates.toABDate(calendarEnd);
                activityRollups[i] = new ActivitySummary();
                database.rollupActivityFromStartDateToEndDateExclusive(s, e, activityRollups[i]);
                Log.d("ScreenOldCoac", "day fetchActivityRollup [" + i + "] from: " + s + " to " + e + "\n");
                if (textViewDates[i] != null)
                    textViewDates[i].setText(shortFormat.format(c.getTime()).toUpperCase());

                sleepRollups[i] = new SleepSummary();
                database.rollupSleepFromStartDateToEndDateExclusive(s, e, NAP_INCLUDE, sleepRollups[i]);
                Log.d("ScreenOldCoac", "day fetchSleepRollup [" + i + "] from: " + s + " to " + e + "\n");
                c.add(Calendar.DATE, -1);

            }
        }
        Log.d(TAG, "activityRollups: " + activityRollups.length + " sleepRollups: " + sleepRollups.length);
    }

    @SuppressLint("SimpleDateFormat")
    private void updateAll() {
        Log.d(TAG, "updateAll");
        // Fields are only set once onCreateView ran with an initialised application.
        if (lineGraphSteps == null)
            return;

        // Old data is cleared before new data is set, so nothing from the previous period stays on
        // screen.
        lineGraphSteps.clear();
        lineGraphCalories.clear();
        lineGraphSleep.clear();

        SleepConfig goals = Database.database().userConfig().goal();

        Calendar dl = Calendar.getInstance();
        dl.setTime(current);
        boolean canGoBack = canGoBack();
        boolean canGoForward = canGoForward();


        ActivitySummary activityRollups[] = new ActivitySummary[SPAN_DAYS];
        SleepSummary sleepRollups[] = new SleepSummary[SPAN_DAYS];
        // After this call index 0 is the newest slot.
        collect(dl.getTime(), activityRollups, sleepRollups);

        int
                nonZeroStepDays = 0, nonZeroSleepDays = 0, nonZeroCalDays = 0;// can't count days that has zero steps, sleep or calories
        float totalSteps = 0, totalCals = 0, totalSleep = 0;
        int totalSleepEfficiency = 0;
        boolean bmrOn = AppPreferences.isBMREnabled();
        // Only slots 1 to 7 feed the averages; the edge slots 0 and 8 are left out. Each average
        // divides by the number of slots with nonzero data, so step slot averages of 8000 and 6000
        // plus five empty slots average to 7000, not 2000.
        for (int i = 1; i < SPAN_DAYS - 1; i++) {

            // Total calories, including RMR calories when BMR is on, used only to decide whether
            // the slot counts as a nonzero calorie slot.
            int cals =
                    (int) ((activityRollups[i].KCals + (bmrOn
                            ? activityRollups[i].RMRCals : 0)));

            totalSteps += activityRollups[i].avgStepsDay;
            totalCals += activityRollups[i].avgKCalsDay
                    + (bmrOn
                    ? activityRollups[i].avgRMRCalsDay : 0);
            totalSleep += sleepRollups[i].sleepAvg;
            // The compound assignment narrows to int on each addition, so fractional efficiency is
            // dropped as it goes.
            totalSleepEfficiency +=
                    sleepEfficiencyPercent(sleepRollups[i]);

            if (activityRollups[i].stepsTotal != 0) nonZeroStepDays++;
            if (sleepRollups[i].sleepTotal != 0) nonZeroSleepDays++;
            if (cals > 0) nonZeroCalDays++;
        }
        float avgSteps = nonZeroStepDays > 0 ? totalSteps / nonZeroStepDays : 0;
        float avgCals = nonZeroCalDays > 0 ? totalCals / nonZeroCalDays : 0;
        float avgSleep = nonZeroSleepDays > 0 ? totalSleep / nonZeroSleepDays : 0;
        int avgSleepEfficiency =
                nonZeroSleepDays > 0 ? totalSleepEfficiency / nonZeroSleepDays : 0;
        int stepsGoal = goals.completedThreshold();
        int sleepGoal = goals.sleepSecs();

        ((TextView) root.findViewById(R.id.textViewStepsAverage)).setText(String.format("%,d", (int) avgSteps));
        ((TextView) root.findViewById(R.id.textViewCaloriesAverage)).setText(String.format("%,d", (int) avgCals));
        TextView sleepAverage = (TextView) root.findViewById(R.id.textViewSleepAverage);
        sleepAverage.setText(WatchHelper.formatDurationSecondsForCoachScreen((int) avgSleep));
        ((TextView) root.findViewById(R.id.textViewEfficiencyAverage)).setText(String.format("%d%%", avgSleepEfficiency));
        TextView sleepEfficiency = (TextView) root.findViewById(R.id.textViewEfficiencyAverage1);
        sleepEfficiency.setText(String.format("%d%%", avgSleepEfficiency));

        final ArrayList<Entry> valsSteps = new ArrayList<Entry>();
        final ArrayList<Entry> valsCal = new ArrayList<Entry>();
        final ArrayList<Entry> valsSleep = new ArrayList<Entry>();

        ArrayList<String> xVals = new ArrayList<String>();

        // Reversed so index 0 is the oldest slot and chart x grows from left to right toward the
        // newest.
        ChronometerUtils.reverse(activityRollups);
        ChronometerUtils.reverse(sleepRollups);

        for (int iIndex = 0; iIndex < SPAN_DAYS; iIndex++) {
            xVals.add("");
            // When the window ends at the present, the last slot (the one after today) is not
            // plotted.
            if (iIndex == SPAN_DAYS - 1 && !canGoForward)
                break;
            valsSteps.add(new Entry(iIndex, activityRollups[iIndex].avgStepsDay));
            valsCal.add(new Entry(iIndex,
                    (float) (activityRollups[iIndex].avgKCalsDay
                            + (bmrOn ? activityRollups[iIndex].avgRMRCalsDay
                            : 0))));
            valsSleep.add(new Entry(iIndex, sleepRollups[iIndex].sleepAvg));
        }

        // create a dataset and give it a type
        LineDataSet setSteps = new LineDataSet(valsSteps, null);
        setSteps.setDrawHorizontalHighlightIndicator(false);
        setSteps.setDrawVerticalHighlightIndicator(false);
        setSteps.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        setSteps.setDrawFilled(true);
        setSteps.setDrawValues(false);
        setSteps.setColor(getResources().getColor(R.color.deep_blue));

        setSteps.setCircleColor(Color.parseColor("#039BE5"));
        setSteps.setCircleColorHole(Color.parseColor("#ffffff"));

        setSteps.setLineWidth(1.2f);

        // create a data object with the datasets

        ArrayList<ILineDataSet> setstepsList = new ArrayList<ILineDataSet>();
        setstepsList.add(setSteps);

        LineData lineDataSteps = new LineData(setstepsList);

        // set data
        lineGraphSteps.setData(lineDataSteps);

        // Each chart forwards taps to onValueSelectedCustom with the entry's x index, which is the
        // reversed slot index.
        lineGraphSteps.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {


            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.d(TAG, "onValueSelected, X: " + e.getX() + " Y: " + e.getY());
                onValueSelectedCustom(e, h);
            }

            @Override
            public void onNothingSelected() {
                Log.d(TAG, "onNothingSelected");
                onNothingSelectedCustom();
            }
        });

// CalGraph

        // create a dataset and give it a type
        LineDataSet setCal = new LineDataSet(valsCal, null);
        setCal.setDrawHorizontalHighlightIndicator(false);

        setCal.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        setCal.setDrawFilled(true);
        setCal.setDrawValues(false);
        setCal.setDrawVerticalHighlightIndicator(false);

        setCal.setColor(getResources().getColor(R.color.deep_blue));
        setCal.setCircleColor(Color.parseColor("#039BE5"));
        setCal.setCircleColorHole(Color.parseColor("#ffffff"));
        setCal.setLineWidth(1.2f);


        // create a data object with the datasets
        final ArrayList<ILineDataSet> setCalList = new ArrayList<ILineDataSet>();
        setCalList.add(setCal);

        LineData lineDataCal = new LineData(setCalList);

        // set data
        lineGraphCalories.setData(lineDataCal);

        lineGraphCalories.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {


            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.d(TAG, "onValueSelected, X: " + e.getX() + " Y: " + e.getY());
                onValueSelectedCustom(e, h);
            }

            @Override
            public void onNothingSelected() {
                Log.d(TAG, "onNothingSelected");
                onNothingSelectedCustom();
            }
        });
// SleepGraph
        // create a dataset and give it a type
        LineDataSet setSleep = new LineDataSet(valsSleep, null);
        setSleep.setDrawHorizontalHighlightIndicator(false);
        setSleep.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        setSleep.setDrawFilled(true);
        setSleep.setDrawValues(false);
        setSleep.setDrawVerticalHighlightIndicator(false);

        setSleep.setColor(getResources().getColor(R.color.deep_blue));
        setSleep.setCircleColor(Color.parseColor("#039BE5"));
        setSleep.setCircleColorHole(Color.parseColor("#ffffff"));
        setSleep.setLineWidth(1.2f);

        final ArrayList<ILineDataSet> setSleepList = new ArrayList<ILineDataSet>();
        setSleepList.add(setSleep);

        LineData lineDataSleep = new LineData(setSleepList);

        // set data
        lineGraphSleep.setData(lineDataSleep);

        lineGraphSleep.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {


            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.d(TAG, "onValueSelected, X: " + e.getX() + " Y: " + e.getY());
                onValueSelectedCustom(e, h);
            }

            @Override
            public void onNothingSelected() {
                Log.d(TAG, "onNothingSelected");
                onNothingSelectedCustom();
            }
        });

        // Reversed back so index i again matches textViewDates[i] for the tag pass below.
        ChronometerUtils.reverse(activityRollups);
        ChronometerUtils.reverse(sleepRollups);

        // Builds a year-plus-short-month pattern that suits the current locale.
        String ymPattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMMM");
        SimpleDateFormat monthFormat = new SimpleDateFormat(ymPattern);

        // dl starts at current for slot 1 and moves back getSlotDays() per slot, so the month
        // label for slot i is current minus (i - 1) slot lengths.
        dl.setTime(current);
        for (int i = 1; i < SPAN_DAYS - 1; i++) {
            // Mean of the slot's sleep-to-goal and steps-to-goal ratios. Sleep 25200 s against
            // 28800 gives 0.875 and 5000 steps against 10000 gives 0.5, so the fraction is 0.6875.
            // A zero goal yields Infinity or NaN rather than throwing.
            float sleepStepsFraction =
                    ((float) sleepRollups[i].sleepAvg / (float) sleepGoal
                            + (float) activityRollups[i].avgStepsDay / (float) stepsGoal) * 0.5f;
            String[] tag =
                    {
                            String.format("%,d (%,d)",
                                    activityRollups[i].avgStepsDay, activityRollups[i].stepsTotal),
                            String.format("%,d (%,d)",
                                    (int) (activityRollups[i].avgKCalsDay
                                            + (bmrOn
                                            ? activityRollups[i].avgRMRCalsDay : 0)),
                                    (int) (activityRollups[i].KCals
                                            + (bmrOn
                                            ? activityRollups[i].RMRCals : 0))),
                            WatchHelper.formatDurationSecondsForCoachScreen(sleepRollups[i].sleepAvg)
                                    + " ("
                                    + WatchHelper.formatDurationSecondsForCoachScreen(
                                    sleepRollups[i].sleepTotal)
                                    + ")",
                            monthFormat.format(dl.getTime()).toUpperCase(),
                            String.valueOf(sleepStepsFraction)
                    };

            TextView textView;
            // The five-entry layout setTextViewHighlighted reads: steps, calories, sleep, month
            // label and the progress fraction as a string.
            String[] tIn = new String[]{
                    String.format("%,d", activityRollups[i].avgStepsDay),
                    String.format("%,d", (int) (activityRollups[i].avgKCalsDay
                            + (bmrOn
                            ? activityRollups[i].avgRMRCalsDay : 0))),
                    WatchHelper.formatDurationSecondsForCoachScreen(sleepRollups[i].sleepAvg),
                    monthFormat.format(dl.getTime()).toUpperCase(),
                    String.valueOf(sleepStepsFraction)};

            // The strings live in the label's tag so a later tap can refresh the summary without a
            // database query; the selected label is refreshed at once.
            if (i < textViewDates.length && (textView = textViewDates[i]) != null) {

                textView.setTag(tIn);
                if (textView.isSelected())
                    setTextViewHighlighted(textView, tIn);
            }
            dl.add(Calendar.DATE, -getSlotDays());
        }
    }

    /**
     * Set when a sync ends and cleared by the next highlight, so the progress ring animates only
     * once after each sync.
     */
    private boolean justSynced;

    @Override
    public void bandEvent(BandEvent bandEvent) {
        Activity latchedActivity = getLatchedActivity();
        switch (bandEvent.event) {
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
    public void onClick(View v) {
        if (v.getId() == R.id.relativeLayoutCoachTips) {
            showScreen(new CoachTipsScreen());
        } else if (v.getTag() != null && v.getTag() instanceof String[]) {
            setTextViewHighlighted((TextView) v, (String[]) v.getTag());
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Changing the period brings the window back to the present, since current becomes now
        // again.
        current = new Date();
        updateAll();
    }

    private void setTextViewHighlighted(TextView textViewSelected, String[] text) {

        // Clears selection on the clickable labels 1 to length - 2, then selects the tapped one,
        // so exactly one of them shows as selected.
        for (int i = 1; i < textViewDates.length - 1; i++) {
            textViewDates[i].setSelected(false);
        }
        textViewSelected.setSelected(true);

        textViewStepsCurrent.setText(text[0]);
        textViewCaloriesCurrent.setText(text[1]);
        textViewSleepCurrent.setText(text[2]);
        textViewDateSummary.setText(text[3]);
        try {
            // The fraction comes back from its string form; "NaN" or "Infinity" from a zero goal
            // still parse, and any other failure is only printed.
            float progress = Float.parseFloat(text[4]);
            if (justSynced) {    // animate when we just synced
                progressRing.animateProgress(progress);
                justSynced = false;
            } else {
                progressRing.setProgress(progress);
            }
            // Shown as a whole percent, so 0.6875 becomes 68.
            progressRingText.setText(getString(R.string.sleep_progress, (int) (progress * 100)));
        } catch (Exception e) {
            e.printStackTrace();
        };
    }

    public void onValueSelectedCustom(Entry e, Highlight h) {
        // Chart x runs oldest first while labels run newest first, so x maps to label length - 1 -
        // x; with nine labels x = 2 clicks label 6. Edge points 0 and 8 fall back to
        // onNothingSelectedCustom.
        int pos = (int) e.getX();
        if (pos >= 1 && pos < SPAN_DAYS - 1)
            textViewDates[textViewDates.length - 1 - pos].performClick();
        else
            onNothingSelectedCustom();
    }

    public void onNothingSelectedCustom() {
        // Re-clicks the currently selected label so its stored tag is shown again in the summary
        // views.
        for (View v : textViewDates) {
            if (v.isSelected()) {
                v.callOnClick();
                break;
            }
        }
    }

    /**
     * Also the length of the rollup arrays and the number of slots collect fills.
     */
    private final int SPAN_DAYS = 9; // 7 days + 2 "fade out" days

    /**
     * Only used for the oldest-date queries in onCreateView.
     */
    private final TimeMode TIME_MODE = TimeMode.HOST_LOCAL;
    /**
     * Naps count toward the oldest sleep date and every sleep rollup.
     */
    private final NapInclusion NAP_INCLUDE = NapInclusion.YES;
    /**
     * 86,400,000 ms; the product fits in an int, and multiplying by it promotes to long.
     */
    final long ONE_DAY_MS = 3600 * 24 * 1000;

    private RadioGroup period;
    private TextView textViewDateSummary;

    private TextView textViewStepsCurrent;
    private TextView textViewCaloriesCurrent;
    private TextView textViewSleepCurrent;

    private LineChart lineGraphSteps;
    private LineChart lineGraphCalories;
    private LineChart lineGraphSleep;

    private View root;
    /**
     * current anchors slot 1 and is always kept between oldest and newest by scrollDays.
     */
    private Date oldest;
    private Date newest;
    private Date current;
    private TextView[] textViewDates;
    private ProgressRing progressRing;
    private TextView progressRingText;

    private View[] leftFades;
    private View[] rightFades;

}
