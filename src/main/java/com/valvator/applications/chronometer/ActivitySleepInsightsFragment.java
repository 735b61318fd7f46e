/*
 * Turns per-day activity and sleep sample lists into four charts and four average readouts for a
 * week, month or year, and switches every label, icon and chart between an activity mode and a
 * sleep mode. The lists arrive in the fragment arguments, move into fields in onStart, and survive
 * recreation through onSaveInstanceState and onCreate. Three radio groups (mode, activity period,
 * sleep period) all report to onCheckedChanged, which swaps the visible period picker and calls
 * updateAllKyriakos. That single method groups the data into chart slots, fills the charts and
 * writes the average and tip texts. The code treats index 0 of each day list as the current day,
 * and every grouping reverses the lists so slots run from the oldest period on the left to the
 * latest. The chart touch listeners format a tapped value through returnTime, and like it they
 * read which period picker is visible to know the mode.
 */
package com.valvator.applications.chronometer;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.DataFormat.NapInclusion;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Acts as the change listener for all three radio groups, so onCheckedChanged tells them apart by
 * reading each group's checked state. As a click listener it opens CoachTipsScreen when the view
 * with id detailsContainer is clicked.
 */
public class ActivitySleepInsightsFragment extends BaseScreen implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    // GUI components
    private TextView textActiveTimeOrRiseTime;
    /**
     * Caption labels of the four chart cards; onCheckedChanged rewrites them when the mode
     * switches, for example steps becomes bedtime and goal becomes efficiency.
     */
    private TextView textDistanceOrGoal;
    private TextView textCaloriesOrSleepDuration;
    private TextView textStepsOrBedtime;

    /**
     * Average readouts of the same four cards, written at the end of updateAllKyriakos from the
     * non-zero chart slots only.
     */
    private TextView textAvgActiveTimeOrRiseTime;
    private TextView textAvgDistanceOrGoal;
    private TextView textAvgCaloriesOrSleepDuration;
    private TextView textAvgStepsOrBedtime;


    /**
     * One period picker per mode. Only one is visible at a time, and that visibility is what the
     * touch listeners and returnTime read to decide which mode is showing.
     */
    private RadioGroup pickerPeriodActivity;
    private RadioGroup pickerPeriodSleep;

    /**
     * Card icons, swapped between the activity set and the sleep set in onCheckedChanged.
     */
    private ImageView imageDistanceOrGoal;
    private ImageView imageActiveTimeOrRiseTime;
    private ImageView imageCaloriesOrSleepDuration;
    private ImageView imageStepsOrBedtime;

    /**
     * Readouts for a tapped chart value, filled by the touch listeners and cleared on every picker
     * change so an old selection is not shown beside a new chart.
     */
    private TextView valuesDistanceOrGoal;
    private TextView valuesActiveTimeOrRiseTime;
    private TextView valuesCaloriesOrSleepDuration;
    private TextView valuesStepsOrBedtime;

    /**
     * Stats and tip cards; updateAllKyriakos fills them with fixed English text, or French text
     * when the default locale's language is French.
     */
    private TextView textStatsTitle;
    private TextView textStatsContent;
    private TextView textTipTitle;
    private TextView textTipContent;

    private View root;

    // Internal fields
    private ArrayList<ArrayList<com.github.mikephil.charting.data.Entry>> lastThirtyDaysDataActivity;
    /**
     * Per-day sample lists, activity above and sleep here; index k is taken as k days before
     * today. Activity entries are summed by Y, while sleep entries count as asleep when Y is 1.0
     * or 2.0. Both come from the arguments under the keys activities and sleeps.
     */
    private ArrayList<ArrayList<com.github.mikephil.charting.data.Entry>> lastThirtyDaysDataSleep;
    /**
     * Bedtime and rise time for each day in seconds after midnight, 30 values each, rebuilt in
     * every onStart; index k pairs with day k of the sleep list.
     */
    private ArrayList<Float> lastThirtyDaysDataSleepBedtime;
    private ArrayList<Float> lastThirtyDaysDataSleepRisetime;

    private final NapInclusion NAP_INCLUDE = NapInclusion.YES;
    /**
     * Date the calendar in updateAllKyriakos is built from. It is set in onCreateView and again on
     * every picker change, so grouping follows the day of the last change.
     */
    private Date current;

    /**
     * Two column charts (calories or sleep duration, distance or goal) and two line charts (steps
     * or bedtime, active time or rise time); each plots activity or sleep values according to the
     * mode.
     */
    private ColumnChartView chartDistanceOrGoal;
    private LineChartView chartActiveTimeOrRiseTime;
    private ColumnChartView chartCaloriesOrSleepDuration;
    private LineChartView chartStepsOrBedtime;

    /**
     * Chart data built anew by every updateAllKyriakos call and handed to the matching view.
     */
    private ColumnChartData dataDistanceOrGoal;
    private LineChartData dataActiveTimeOrRiseTime;
    private ColumnChartData dataCaloriesOrSleepDuration;
    private LineChartData dataStepsOrBedtime;

    /**
     * Mode picker; its checked id, radio_movement or otherwise, selects the activity or sleep
     * branch everywhere in the class.
     */
    private RadioGroup pickerType;
    private RadioButton radioButtonActivity;
    private RadioButton radioButtonSleep;

    /**
     * Period buttons of both pickers. On a mode switch onCheckedChanged reads one set and checks
     * the matching button of the other, so week, month or year carries across.
     */
    private RadioButton radioButtonWeekActivity;
    private RadioButton radioButtonMonthActivity;
    private RadioButton radioButtonYearActivity;

    private RadioButton radioButtonWeekSleep;
    private RadioButton radioButtonMonthSleep;
    private RadioButton radioButtonYearSleep;

    /**
     * Header icons; imageInsights gets a graph drawable per mode and imageDynamicCoach gets the
     * moon in sleep mode.
     */
    private ImageView imageDynamicCoach;
    private ImageView imageInsights;

    /**
     * Returns a plain instance. onCreateView reads the type string, and onStart reads the
     * activities and sleeps lists, from the fragment arguments, so those must be set on it before
     * it is shown.
     */
    public static ActivitySleepInsightsFragment newInstance(String category) {

        return new ActivitySleepInsightsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance gets the lists back under the keys that onStart reads.
        if (savedInstanceState != null && savedInstanceState.containsKey("activities")) {
            // Requires the arguments bundle to exist at this point. The lists come back only when
            // the activities key was saved, which onSaveInstanceState does only after onStart has
            // loaded them.
            this.getArguments().putSerializable("activities", savedInstanceState.getSerializable("activities"));
            this.getArguments().putSerializable("sleeps", savedInstanceState.getSerializable("sleeps"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only once onStart has loaded the activity list; the sleep list goes with it under
        // the paired key, matching the single containsKey check in onCreate.
        if (lastThirtyDaysDataActivity != null) {
            outState.putSerializable("activities", lastThirtyDaysDataActivity);
            outState.putSerializable("sleeps", lastThirtyDaysDataSleep);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The null check lets a later onStart after a stop keep the loaded list. Because the key
        // is removed once read, the arguments stop carrying the list, and only the saved state
        // brings it back after recreation.
        if (lastThirtyDaysDataActivity == null) {
            lastThirtyDaysDataActivity = (ArrayList<ArrayList<com.github.mikephil.charting.data.Entry>>) this.getArguments()
                    .getSerializable("activities");
            this.getArguments().remove("activities");
        }

        if (lastThirtyDaysDataSleep == null) {
            lastThirtyDaysDataSleep = (ArrayList<ArrayList<com.github.mikephil.charting.data.Entry>>) this.getArguments()
                    .getSerializable("sleeps");
            this.getArguments().remove("sleeps");
        }

        // Bedtimes are drawn again in every onStart, so each start gives new bedtime and rise time
        // values for the sleep charts.
        lastThirtyDaysDataSleepBedtime = returnThirtyDaysBedTime();

        lastThirtyDaysDataSleepRisetime = new ArrayList<>();
        // For a bedtime of 81000 seconds (22h30min), 81000 + 29100 = 110100 wraps to 23700, which
        // reads 6h35min; a bedtime of 82800 gives 25500, which reads 7h5min.
        for (Float bedTime : lastThirtyDaysDataSleepBedtime) {
            // rise time is bedtime plus 29100 seconds, wrapped to a single day
            lastThirtyDaysDataSleepRisetime.add(new Float((bedTime + 29100) % 86400));
        }

        // pickerType is null until onCreateView has bound the views, and stays null when the
        // application was not initialised. On first creation the radio change fired from
        // onCreateView found the lists still null, which leaves this call to do the first draw.
        if (pickerType != null) {
            updateAllKyriakos();
        }
    }

    /**
     * Does nothing, so charts are redrawn only from onStart and from picker changes.
     */
    @Override
    protected void onNewData() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Inflated without attaching; root is kept for onPause, which uses it to reach the
        // window's root view.
        root = inflater.inflate(R.layout.fragment_activity_insights, container, false);

        // When the application is not initialised, the bare layout is returned with no listeners
        // set and no fields bound; pickerType stays null, which onStart checks before drawing.
        if (!ChronometerApplication.getApplication().initted()) {
            return root;
        }


        // All three groups share this fragment as listener, so any change in any group ends in a
        // redraw once the data is loaded.
        pickerType = (RadioGroup) root.findViewById(R.id.picker_type);
        pickerType.setOnCheckedChangeListener(this);

        radioButtonActivity = (RadioButton) root.findViewById(R.id.radio_movement);
        radioButtonSleep = (RadioButton) root.findViewById(R.id.radio_sleep);

        pickerPeriodActivity = (RadioGroup) root.findViewById(R.id.picker_period_activity);
        pickerPeriodActivity.setOnCheckedChangeListener(this);

        pickerPeriodSleep = (RadioGroup) root.findViewById(R.id.picker_period_sleep);
        pickerPeriodSleep.setOnCheckedChangeListener(this);

        radioButtonWeekActivity = (RadioButton) root.findViewById(R.id.week);
        radioButtonMonthActivity = (RadioButton) root.findViewById(R.id.month);
        radioButtonYearActivity = (RadioButton) root.findViewById(R.id.year);

        radioButtonWeekSleep = (RadioButton) root.findViewById(R.id.week1);
        radioButtonMonthSleep = (RadioButton) root.findViewById(R.id.month1);
        radioButtonYearSleep = (RadioButton) root.findViewById(R.id.year1);

        // The views are cast to the chart types declared for each card, so the layout must hold a
        // LineChartView or ColumnChartView under each of these ids.
        chartStepsOrBedtime = (LineChartView) root.findViewById(R.id.chart_label_image_text);
        chartCaloriesOrSleepDuration = (ColumnChartView) root.findViewById(R.id.chart_label_image_text2);
        chartActiveTimeOrRiseTime = (LineChartView) root.findViewById(R.id.chart_label_image_text3);
        chartDistanceOrGoal = (ColumnChartView) root.findViewById(R.id.chart_label_image_text4);

        valuesStepsOrBedtime = (TextView) root.findViewById(R.id.textView2);
        valuesCaloriesOrSleepDuration = (TextView) root.findViewById(R.id.textView3);
        valuesActiveTimeOrRiseTime = (TextView) root.findViewById(R.id.textView4);
        valuesDistanceOrGoal = (TextView) root.findViewById(R.id.textView5);

        imageDynamicCoach = (ImageView) root.findViewById(R.id.imageView1);
        imageInsights = (ImageView) root.findViewById(R.id.imageView4);

        imageStepsOrBedtime = (ImageView) root.findViewById(R.id.imageView5);
        imageCaloriesOrSleepDuration = (ImageView) root.findViewById(R.id.imageView2);
        imageActiveTimeOrRiseTime = (ImageView) root.findViewById(R.id.imageView8);
        imageDistanceOrGoal = (ImageView) root.findViewById(R.id.imageView3);

        textStepsOrBedtime = (TextView) root.findViewById(R.id.text1);
        textCaloriesOrSleepDuration = (TextView) root.findViewById(R.id.text3);
        textActiveTimeOrRiseTime = (TextView) root.findViewById(R.id.text2);
        textDistanceOrGoal = (TextView) root.findViewById(R.id.text4);

        textStatsTitle = (TextView) root.findViewById(R.id.textView1);
        textStatsContent = (TextView) root.findViewById(R.id.text_stats_content);
        textTipTitle = (TextView) root.findViewById(R.id.textView6);
        textTipContent = (TextView) root.findViewById(R.id.textView8);

        textAvgStepsOrBedtime = (TextView) root.findViewById(R.id.distance1);
        textAvgCaloriesOrSleepDuration = (TextView) root.findViewById(R.id.distance4);
        textAvgActiveTimeOrRiseTime = (TextView) root.findViewById(R.id.distance2);
        textAvgDistanceOrGoal = (TextView) root.findViewById(R.id.distance3);

        // Zoom is off on every chart, so the taller viewport set at the end of updateAllKyriakos
        // is the window each chart shows.
        chartStepsOrBedtime.setZoomEnabled(false);
        chartCaloriesOrSleepDuration.setZoomEnabled(false);
        chartActiveTimeOrRiseTime.setZoomEnabled(false);
        chartDistanceOrGoal.setZoomEnabled(false);

        // Starting date for the first grouping; onCheckedChanged replaces it on every change.
        current = new Date();

        // build flavor checks
        if ("newFc".equals("alpinerX")) {
            imageDynamicCoach.setBackgroundResource(R.drawable.green);
            imageStepsOrBedtime.setBackgroundResource(R.drawable.light);
            imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.half_steps);
            imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.time);
            imageDistanceOrGoal.setBackgroundResource(R.drawable.enetia);

        } else if ("newFc".equals("newFc")) {
            imageDynamicCoach.setBackgroundResource(R.drawable.green_app_color);
            imageStepsOrBedtime.setBackgroundResource(R.drawable.light_app_color);
            imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.half_steps_app_color);
            imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.time_app_color);
            imageDistanceOrGoal.setBackgroundResource(R.drawable.target_app_color);
        }

        // The type argument must be present and picks the initial mode. Checking a button fires
        // onCheckedChanged, which swaps labels, icons and period picker, but on first creation the
        // data lists are still null, so no chart is drawn yet. Any other value leaves both mode
        // buttons unchecked.
        String type = this.getArguments().getString("type");

        if (type.equals("move")) {
            radioButtonActivity.setChecked(true);
        } else if (type.equals("sleep")) {
            radioButtonSleep.setChecked(true);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent view's class name decides the title: it is set only when the fragment is not
        // hosted directly by a support ViewPager. The name is also logged.
        String className = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", className);

        if (!className.equals("android.support.v4.view.ViewPager")) {
            this.setTitle(getString(R.string.sleep_history));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any touch listener on the window's root view and puts the top bar back to its
        // standard height when the fragment leaves the screen.
        root.getRootView().setOnTouchListener(null);
        changeTopBarSizeForThisScreen(false);
    }

    /**
     * Chooses between two height dimensions, the home-screen one when the flag is true, and writes
     * it into the bar's existing layout params. Those params must be RelativeLayout params, or the
     * cast throws. Only onPause calls it, with false.
     */
    private void changeTopBarSizeForThisScreen(boolean isForThisScreen) {
        View topBar = getLatchedActivity().findViewById(R.id.stack_info_cont);

        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) topBar
                .getLayoutParams();
        linearParams.height = getResources().getDimensionPixelSize(
                isForThisScreen ? R.dimen.home_screen_top_info_bar_height : R.dimen.top_info_bar_height);
    }

    /**
     * Redraws everything in three stages: group the day lists into slot values, one per weekday,
     * month day or month, ordered oldest to newest; turn the slots into points and columns while
     * summing non-zero slots for the averages; then set the axis, viewports, touch listeners and
     * text cards. Activity mode fills allDaysGroupedValues and sleep mode fills the four sleep
     * lists, so the other set stays empty, which the axis loop relies on. Both day lists must be
     * loaded, with at least seven days each for the week views.
     */
    private void updateAllKyriakos() {

        // At most one decimal place, trailing zero dropped: 5555.56 formats as 5555.6 and 7000.0
        // as 7000.
        DecimalFormat df = new DecimalFormat("#.#");

        String[] days;

        // One calendar set to current, so day of month, weekday and month all describe the same
        // date throughout the grouping.
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(current);

        // Slot lists: the first for activity, then sleep duration and the per-slot mean, then
        // bedtime and rise time per slot.
        ArrayList<Float> allDaysGroupedValues = new ArrayList<Float>();
        ArrayList<Float> allDaysGroupedValuesSleep = new ArrayList<>();
        ArrayList<Float> allDaysGroupedValuesAverage = new ArrayList<>();
        ArrayList<Float> lastThirtyDaysDataSleepBedtimeNew = new ArrayList<>();
        ArrayList<Float> lastThirtyDaysDataSleepRisetimeNew = new ArrayList<>();

        // check if the view is Activity or Sleep
        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            // check if the view is Year or Month or Week
            if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.year) {
                // Twelve month labels. The loop builds at most two groups: the days of the current
                // month, then the rest of the list, which the padding below places under the
                // previous month.
                days = this.getResources().getStringArray(R.array.months);

                ArrayList<Float> groupedValues = new ArrayList<Float>();

                // Counts the list days already grouped; both passes advance it once per day read.
                int dayIndex = 0;

                // The first pass sets dayIndex to the day of month, at most the list size. The
                // second pass advances it to the list size, which ends the loop when the list holds
                // 30 days.
                while (dayIndex < 30) {
                    // On the 10th with a thirty-day list, the first pass sums days 0 to 9 and
                    // leaves dayIndex at 10; the next round fails this test and sums days 10 to 29
                    // as the second group, leaving dayIndex at 30.
                    if (dayIndex < currentCalendar.get(Calendar.DAY_OF_MONTH)) {

                        float averageSteps = 0;

                        // Reads one entry per elapsed day of the current month, as far as the list
                        // reaches. On the 31st a thirty-day list gives 30 entries.
                        for (int j = 0; j < Math.min(currentCalendar.get(Calendar.DAY_OF_MONTH), lastThirtyDaysDataActivity.size()); j++) {

                            float sumOfGroup = 0;

                            ArrayList<com.github.mikephil.charting.data.Entry> data = lastThirtyDaysDataActivity.get(j);

                            for (int z = 0; z < data.size(); z++) {
                                sumOfGroup += data.get(z).getY();
                            }

                            // averageSteps collects the group total, not a mean; it is charted as
                            // the month's value.
                            averageSteps += sumOfGroup;

                            dayIndex++;

                            Log.d("SmartCoachMonitor", j + " if step steps: " + sumOfGroup);
                        }

                        Log.d("SmartCoachMonitor", "if step counter: " + dayIndex);

                        // One value per group: the sum of every sample Y over the days read.
                        groupedValues.add(new Float(averageSteps));

                    } else if (currentCalendar.get(Calendar.MONTH) != 0) {
                        float averageSteps = 0;

                        for (int k = dayIndex; k < lastThirtyDaysDataActivity.size(); k++) {

                            float sumOfGroup = 0;

                            ArrayList<com.github.mikephil.charting.data.Entry> data = lastThirtyDaysDataActivity.get(k);

                            for (int j = 0; j < data.size(); j++) {

                                sumOfGroup += data.get(j).getY();

                            }

                            averageSteps += sumOfGroup;

                            dayIndex++;

                            Log.d("SmartCoachMonitor", k + " else step steps: " + sumOfGroup);
                        }

                        Log.d("SmartCoachMonitor", "else step counter: " + dayIndex);

                        groupedValues.add(new Float(averageSteps));
                    } else {
                        // January has no earlier month to group
                        break;
                    }

                }

                // Empty slots for the months before the earliest group, so each group lands under
                // its own month label.
                for (int i = groupedValues.size(); i <= currentCalendar.get(Calendar.MONTH); i++) {
                    allDaysGroupedValues.add(new Float(0));
                }

                // Reverses the order, so the group built from index 0 ends up in the last filled
                // slot, which is the current month.
                for (int i = 0; i < groupedValues.size(); i++) {
                    allDaysGroupedValues.add(groupedValues.get(groupedValues.size() - 1 - i));
                }

                // Pads to twelve slots, one per month label. In May (MONTH 4) with two groups:
                // three zeros, the older group in slot 3, the current month in slot 4, then zeros
                // in slots 5 to 11.
                for (int i = allDaysGroupedValues.size(); i < 12; i++) {
                    allDaysGroupedValues.add(new Float(0));
                }
            } else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.week) {
                // Week view, Monday first. Calendar counts Sunday as 1, so this reads
                // (DAY_OF_WEEK + 5) % 7 + 1 days: one on Monday, six on Saturday, seven on Sunday.
                days = this.getResources().getStringArray(R.array.days_week);

                ArrayList<Float> groupedValues = new ArrayList<Float>();

                // On a Wednesday DAY_OF_WEEK is 4, so (4 + 5) % 7 + 1 = 3 days are read; the list
                // must hold at least that many days.
                for (int i = 0; i < (currentCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; i++) {

                    ArrayList<com.github.mikephil.charting.data.Entry> dataPerDay = lastThirtyDaysDataActivity.get(i);

                    float sumOfGroup = 0;

                    for (int j = 0; j < dataPerDay.size(); j++) {

                        sumOfGroup += dataPerDay.get(j).getY();

                    }

                    // add(i, value) appends here, because i always equals the current size.
                    groupedValues.add(i, new Float(sumOfGroup));

                }

                // Reversal puts the oldest day read in slot 0, Monday, and the current day in its
                // own weekday slot: on that Wednesday day 0 lands in slot 2.
                for (int i = 0; i < groupedValues.size(); i++) {
                    allDaysGroupedValues.add(i, groupedValues.get(groupedValues.size() - 1 - i));
                }

                // Weekdays after today stay zero so the chart always has seven slots.
                for (int i = allDaysGroupedValues.size(); i < 7; i++) {
                    allDaysGroupedValues.add(i, new Float(0));
                }

            } else {
                // Labels are 0 to length - 1 here; the axis loop shifts them so slot 0 reads 1.
                days = new String[currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)];

                ArrayList<Float> groupedValues = new ArrayList<Float>();

                for (int i = 0; i < currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                    days[i] = Integer.toString(i);
                }

                // One entry per elapsed day. A day past the end of the list (the 1st, on the 31st of
                // a thirty-day list) counts as empty, so each day keeps its own column.
                for (int i = 0; i < currentCalendar.get(Calendar.DAY_OF_MONTH); i++) {

                    ArrayList<com.github.mikephil.charting.data.Entry> dataPerDay = i < lastThirtyDaysDataActivity.size()
                            ? lastThirtyDaysDataActivity.get(i) : new ArrayList<com.github.mikephil.charting.data.Entry>();

                    float sumOfGroup = 0;

                    for (int j = 0; j < dataPerDay.size(); j++) {

                        sumOfGroup += dataPerDay.get(j).getY();

                    }

                    groupedValues.add(i, new Float(sumOfGroup));

                }

                // Day 0, the current day, goes to slot d - 1 and the first of the month to slot 0;
                // on the 10th index 0 goes to slot 9 and index 9 to slot 0.
                for (int i = 0; i < groupedValues.size(); i++) {
                    allDaysGroupedValues.add(i, groupedValues.get(groupedValues.size() - 1 - i));
                }

                // Days after today are zero-filled up to the month's length, 28 to 31 slots, so
                // each slot matches a day label.
                for (int i = allDaysGroupedValues.size(); i < currentCalendar
                        .getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                    allDaysGroupedValues.add(i, new Float(0));
                }

            }
        } else {
            // check if the view is Year or Month or Week
            if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.year1) {

                // Same two-pass month grouping as the activity year view, but each day adds its
                // sleep duration, and the bedtime and rise time of every day read are collected
                // alongside.
                days = this.getResources().getStringArray(R.array.months);

                ArrayList<Float> groupedValues = new ArrayList<Float>();
                ArrayList<Float> groupedValuesAverage = new ArrayList<Float>();

                ArrayList<Float> groupedValuesBedtime = new ArrayList<Float>();
                ArrayList<Float> groupedValuesRisetime = new ArrayList<Float>();

                int dayIndex = 0;

                while (dayIndex < 30) {
                    if (dayIndex < currentCalendar.get(Calendar.DAY_OF_MONTH)) {

                        float averageSteps = 0;

                        for (int j = 0; j < Math.min(currentCalendar.get(Calendar.DAY_OF_MONTH), lastThirtyDaysDataSleep.size()); j++) {

                            float sumOfGroup = 0;

                            ArrayList<com.github.mikephil.charting.data.Entry> data = lastThirtyDaysDataSleep.get(j);

                            for (int z = 0; z < data.size(); z++) {

                                // Only Y of exactly 1.0 or 2.0 is counted, while data.size()
                                // counts every sample; 360 of 480 samples at 1.0 or 2.0 give 0.75
                                // × 29100 = 21825 seconds, which reads 6h3min.
                                if (data.get(z).getY() == 1.0) {
                                    sumOfGroup++;
                                } else if (data.get(z).getY() == 2.0) {
                                    sumOfGroup++;
                                }

                            }

                            // share of sleeping samples scaled to 29100 seconds
                            averageSteps += (sumOfGroup / data.size()) * 29100;

                            dayIndex++;

                            // Bedtime and rise time are taken per day read, using the same index
                            // as the sleep list.
                            groupedValuesBedtime.add(lastThirtyDaysDataSleepBedtime.get(j));

                            groupedValuesRisetime.add(lastThirtyDaysDataSleepRisetime.get(j));

                        }

                        Log.d("SmartCoachMonitor", "sleep: " + averageSteps);

                        groupedValues.add(new Float(averageSteps));

                        // Mean per day of the first group: the total divided by the days read,
                        // which is dayIndex because it started at 0 in this pass.
                        groupedValuesAverage.add(new Float(averageSteps / dayIndex));

                    } else if (currentCalendar.get(Calendar.MONTH) != 0) {

                        float averageSteps = 0;

                        // counter1 counts only the days of this second group, so its mean is taken
                        // over its own days.
                        int counter1 = 0;

                        for (int k = dayIndex; k < lastThirtyDaysDataSleep.size(); k++) {

                            float sumOfGroup = 0;

                            ArrayList<com.github.mikephil.charting.data.Entry> data = lastThirtyDaysDataSleep.get(k);

                            for (int j = 0; j < data.size(); j++) {

                                if (data.get(j).getY() == 1.0) {
                                    sumOfGroup++;
                                } else if (data.get(j).getY() == 2.0) {
                                    sumOfGroup++;
                                }
                            }

                            averageSteps += (sumOfGroup / data.size()) * 29100;
                            dayIndex++;

                            counter1++;

                            groupedValuesBedtime.add(lastThirtyDaysDataSleepBedtime.get(k));

                            groupedValuesRisetime.add(lastThirtyDaysDataSleepRisetime.get(k));

                        }

                        Log.d("SmartCoachMonitor", "sleep: " + averageSteps);

                        groupedValues.add(new Float(averageSteps));
                        // For 20 days totalling 420000 seconds the mean is 21000 seconds, which
                        // reads 5h50min.
                        groupedValuesAverage.add(new Float(averageSteps / counter1));
                    } else {
                        // January has no earlier month to group
                        break;
                    }

                }

                // Reverses all four lists so the latest group or day ends up last.
                for (int i = 0; i < groupedValues.size(); i++) {

                    allDaysGroupedValuesSleep.add(i, groupedValues.get(groupedValues.size() - 1 - i));

                    allDaysGroupedValuesAverage.add(i,
                            groupedValuesAverage.get(groupedValuesAverage.size() - 1 - i));

                    lastThirtyDaysDataSleepBedtimeNew.add(i,
                            groupedValuesBedtime.get(groupedValuesBedtime.size() - 1 - i));

                    lastThirtyDaysDataSleepRisetimeNew.add(i,
                            groupedValuesRisetime.get(groupedValuesRisetime.size() - 1 - i));

                }

                // Pads every sleep list to twelve with zeros; zero slots are left out of the
                // averages further down.
                for (int i = allDaysGroupedValuesSleep.size(); i < 12; i++) {

                    allDaysGroupedValuesSleep.add(new Float(0));

                    allDaysGroupedValuesAverage.add(new Float(0));

                    lastThirtyDaysDataSleepBedtimeNew.add(new Float(0));

                    lastThirtyDaysDataSleepRisetimeNew.add(new Float(0));

                }

            } else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.week1) {

                // Reads the same (DAY_OF_WEEK + 5) % 7 + 1 days as the activity week view. Each
                // slot is one day, so the mean list holds the same value as the duration list.
                days = this.getResources().getStringArray(R.array.days_week);

                ArrayList<Float> groupedValues = new ArrayList<Float>();
                ArrayList<Float> groupedValuesAverage = new ArrayList<Float>();

                ArrayList<Float> groupedValuesBedtime = new ArrayList<Float>();
                ArrayList<Float> groupedValuesRisetime = new ArrayList<Float>();

                for (int i = 0; i < (currentCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; i++) {

                    ArrayList<com.github.mikephil.charting.data.Entry> dataPerDay = lastThirtyDaysDataSleep.get(i);

                    float sumOfGroup = 0;

                    for (int j = 0; j < dataPerDay.size(); j++) {

                        if (dataPerDay.get(j).getY() == 1.0) {
                            sumOfGroup++;
                        } else if (dataPerDay.get(j).getY() == 2.0) {
                            sumOfGroup++;
                        }

                    }

                    Log.d("SmartCoachMonitor", "sleep: " + (sumOfGroup / dataPerDay.size()) * 29100);

                    // add(i, value) appends, since i equals the size, the same as in the activity
                    // branches.
                    groupedValues.add(i, new Float((sumOfGroup / dataPerDay.size()) * 29100));

                    groupedValuesAverage.add(new Float((sumOfGroup / dataPerDay.size()) * 29100));

                    groupedValuesBedtime.add(lastThirtyDaysDataSleepBedtime.get(i));

                    groupedValuesRisetime.add(lastThirtyDaysDataSleepRisetime.get(i));

                }

                for (int i = 0; i < groupedValues.size(); i++) {

                    allDaysGroupedValuesSleep.add(i, groupedValues.get(groupedValues.size() - 1 - i));

                    allDaysGroupedValuesAverage.add(i,
                            groupedValuesAverage.get(groupedValuesAverage.size() - 1 - i));

                    lastThirtyDaysDataSleepBedtimeNew.add(i,
                            groupedValuesBedtime.get(groupedValuesBedtime.size() - 1 - i));

                    lastThirtyDaysDataSleepRisetimeNew.add(i,
                            groupedValuesRisetime.get(groupedValuesRisetime.size() - 1 - i));

                }

                // Later weekdays get zero duration, mean, bedtime and rise time so all four lists
                // reach seven entries.
                for (int i = allDaysGroupedValuesSleep.size(); i < 7; i++) {

                    allDaysGroupedValuesSleep.add(i, new Float(0));

                    allDaysGroupedValuesAverage.add(i, new Float(0));

                    lastThirtyDaysDataSleepBedtimeNew.add(new Float(0));

                    lastThirtyDaysDataSleepRisetimeNew.add(new Float(0));

                }

            } else {

                days = new String[currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)];

                ArrayList<Float> groupedValues = new ArrayList<Float>();
                ArrayList<Float> groupedValuesAverage = new ArrayList<Float>();

                ArrayList<Float> groupedValuesBedtime = new ArrayList<Float>();
                ArrayList<Float> groupedValuesRisetime = new ArrayList<Float>();

                for (int i = 0; i < currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
                    days[i] = Integer.toString(i);
                }

                // One day per elapsed day of the month, as far as the list reaches, with duration,
                // bedtime and rise time taken from the same index.
                for (int i = 0; i < Math.min(currentCalendar.get(Calendar.DAY_OF_MONTH), lastThirtyDaysDataSleep.size()); i++) {

                    ArrayList<com.github.mikephil.charting.data.Entry> dataPerDay = lastThirtyDaysDataSleep.get(i);

                    float sumOfGroup = 0;

                    for (int j = 0; j < dataPerDay.size(); j++) {

                        if (dataPerDay.get(j).getY() == 1.0) {
                            sumOfGroup++;
                        } else if (dataPerDay.get(j).getY() == 2.0) {
                            sumOfGroup++;
                        }

                    }

                    Log.d("SmartCoachMonitor", "sleep: " + (sumOfGroup / dataPerDay.size()) * 29100);

                    groupedValues.add(i, new Float((sumOfGroup / dataPerDay.size()) * 29100));

                    groupedValuesAverage.add(new Float((sumOfGroup / dataPerDay.size()) * 29100));

                    groupedValuesBedtime.add(lastThirtyDaysDataSleepBedtime.get(i));

                    groupedValuesRisetime.add(lastThirtyDaysDataSleepRisetime.get(i));

                }

                for (int i = 0; i < groupedValues.size(); i++) {

                    allDaysGroupedValuesSleep.add(i, groupedValues.get(groupedValues.size() - 1 - i));

                    allDaysGroupedValuesAverage.add(i,
                            groupedValuesAverage.get(groupedValuesAverage.size() - 1 - i));

                    lastThirtyDaysDataSleepBedtimeNew.add(i,
                            groupedValuesBedtime.get(groupedValuesBedtime.size() - 1 - i));

                    lastThirtyDaysDataSleepRisetimeNew.add(i,
                            groupedValuesRisetime.get(groupedValuesRisetime.size() - 1 - i));

                }

                // Pads all four lists to the month's length with zeros.
                for (int i = allDaysGroupedValuesSleep.size(); i < currentCalendar
                        .getActualMaximum(Calendar.DAY_OF_MONTH); i++) {

                    allDaysGroupedValuesSleep.add(i, new Float(0));

                    allDaysGroupedValuesAverage.add(i, new Float(0));

                    lastThirtyDaysDataSleepBedtimeNew.add(new Float(0));

                    lastThirtyDaysDataSleepRisetimeNew.add(new Float(0));

                }

            }
        }

        // Points and columns for the four charts; each point's x and each column's position is the
        // slot index, which the touch listeners pass to returnTime to get a label back.
        List<PointValue> pointsStepsOrBedtime = new ArrayList<>();
        List<Line> linesStepsOrBedtime = new ArrayList<>();
        List<Column> columnsCaloriesOrSleepDuration = new ArrayList<>();

        List<PointValue> pointsActiveTimeOrRiseTime = new ArrayList<>();
        List<Line> linesActiveTimeOrRiseTime = new ArrayList<>();
        List<Column> columnsDistanceOrGoal = new ArrayList<>();

        // Per card, a count of non-zero slots and their running sum. The averages divide sum by
        // count, and the text code checks for a zero count before dividing.
        int countAvgSteps = 0;
        double countSteps = 0;

        int countAvgSleep = 0;
        double countSleep = 0;

        int countAvgActive = 0;
        double countActive = 0;

        int countAvgDistance = 0;
        double countDistance = 0;

        // In activity mode both line charts and both column charts plot the same slot values, so
        // the four cards differ only in how their averages and tapped values are scaled.
        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            for (int i = 0; i < allDaysGroupedValues.size(); i++) {

                List<SubcolumnValue> value1 = new ArrayList<SubcolumnValue>();
                List<SubcolumnValue> value3 = new ArrayList<SubcolumnValue>();

                pointsActiveTimeOrRiseTime.add(new PointValue(i,
                        allDaysGroupedValues.get(i)));

                value1.add(new SubcolumnValue(
                        allDaysGroupedValues.get(i), this.getResources().getColor(R.color.chart1)));

                pointsStepsOrBedtime.add(new PointValue(i,
                        allDaysGroupedValues.get(i)));

                value3.add(new SubcolumnValue(
                        allDaysGroupedValues.get(i), this.getResources().getColor(R.color.chart1)));

                // Zero slots are skipped in every sum and count, so padding for slots with no data
                // does not pull the averages down. The sums scale the same slot value: × 1.07 for
                // active time, × 1.68 for calories, as it is for steps and ÷ 1.26 for distance.
                if (allDaysGroupedValues.get(i) != 0) {
                    countAvgActive++;
                    countActive += allDaysGroupedValues.get(i) * 1.07;
                }

                if (allDaysGroupedValues.get(i) != 0) {
                    countAvgSleep++;
                    countSleep += allDaysGroupedValues.get(i) * 1.68;
                }

                if (allDaysGroupedValues.get(i) != 0) {
                    countAvgSteps++;
                    countSteps += allDaysGroupedValues.get(i);
                }

                if (allDaysGroupedValues.get(i) != 0) {
                    countAvgDistance++;
                    countDistance += allDaysGroupedValues.get(i) / 1.26;
                }

                columnsCaloriesOrSleepDuration.add(new Column(value1));
                columnsDistanceOrGoal.add(new Column(value3));

            }

        } else {

            // In sleep mode the line charts plot bedtime and rise time per slot, and the columns
            // plot sleep duration and the per-slot mean.
            for (int i = 0; i < allDaysGroupedValuesSleep.size(); i++) {

                List<SubcolumnValue> value1 = new ArrayList<SubcolumnValue>();
                List<SubcolumnValue> value2 = new ArrayList<SubcolumnValue>();

                pointsActiveTimeOrRiseTime.add(new PointValue(i,
                        lastThirtyDaysDataSleepRisetimeNew.get(i)));

                value1.add(new SubcolumnValue(
                        allDaysGroupedValuesSleep.get(i), this.getResources().getColor(R.color.chart2)));

                pointsStepsOrBedtime.add(new PointValue(i,
                        lastThirtyDaysDataSleepBedtimeNew.get(i)));

                value2.add(new SubcolumnValue(
                        allDaysGroupedValuesAverage.get(i), this.getResources().getColor(R.color.chart2)));

                if (lastThirtyDaysDataSleepRisetimeNew.get(i) != 0) {
                    countAvgActive++;
                    countActive += lastThirtyDaysDataSleepRisetimeNew.get(i);
                }

                if (allDaysGroupedValuesSleep.get(i) != 0) {
                    countAvgSleep++;
                    countSleep += allDaysGroupedValuesSleep.get(i);
                }

                if (lastThirtyDaysDataSleepBedtimeNew.get(i) != 0) {
                    countAvgSteps++;
                    countSteps += lastThirtyDaysDataSleepBedtimeNew.get(i);
                }

                // The mean is expressed as a percentage of 28100 seconds; 21825 gives 77.67, shown
                // as 77.7 %.
                if (allDaysGroupedValuesAverage.get(i) != 0) {
                    countAvgDistance++;
                    countDistance += allDaysGroupedValuesAverage.get(i) * 100 / 28100;
                }

                columnsCaloriesOrSleepDuration.add(new Column(value1));
                columnsDistanceOrGoal.add(new Column(value2));
            }

        }

        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            // For slots 8000 and 6000 the steps average is 7000; active time is 7000 × 1.07 = 7490
            // seconds, 2h4min; distance is 7000 ÷ 1.26 ÷ 1000 = 5.6 km; calories are 11760.
            if (countAvgSteps != 0) {
                textAvgStepsOrBedtime.setText(df.format(countSteps / countAvgSteps) + " "
                        + getResources().getString(R.string.steps));
            } else {
                textAvgStepsOrBedtime.setText(0 + getResources().getString(R.string.steps));
            }
            if (countAvgActive != 0) {
                // Seconds split into whole hours and leftover minutes; any seconds under a minute
                // are dropped.
                int average = (int) (countActive / countAvgActive);
                int hours = average / 3600;
                int minutes = (average % 3600) / 60;
                textAvgActiveTimeOrRiseTime.setText("" + hours + "h" + minutes + "min");
            } else {
                textAvgActiveTimeOrRiseTime.setText("" + 0 + "h" + 0 + "min");
            }
            if (countAvgDistance != 0) {
                textAvgDistanceOrGoal.setText(df
                        .format((countDistance / countAvgDistance) / 1000)
                        + " km");
            } else {
                textAvgDistanceOrGoal.setText("" + 0 + "km");
            }
            if (countAvgSleep != 0) {
                textAvgCaloriesOrSleepDuration.setText(df.format((countSleep / countAvgSleep))
                        + " " + getResources().getString(R.string.calories));
            } else {
                textAvgCaloriesOrSleepDuration.setText(0 + getResources()
                        .getString(R.string.calories));
            }
        } else {
            // Bedtime, duration and rise time averages are all seconds; bedtimes 81000 and 82800
            // average 81900, shown as 22h45min.
            if (countAvgSteps != 0) {
                int average = (int) (countSteps / countAvgSteps);
                int hours = average / 3600;
                int minutes = (average % 3600) / 60;
                textAvgStepsOrBedtime.setText("" + hours + "h" + minutes + "min");
            } else {
                textAvgStepsOrBedtime.setText("" + 0 + "h" + 0 + "min");
            }
            if (countAvgSleep != 0) {
                int average = (int) (countSleep / countAvgSleep);
                int hours = average / 3600;
                int minutes = (average % 3600) / 60;
                textAvgCaloriesOrSleepDuration.setText("" + hours + "h" + minutes + "min");
            } else {
                textAvgCaloriesOrSleepDuration.setText("" + 0 + "h" + 0 + "min");
            }
            if (countAvgActive != 0) {
                int average = (int) (countActive / countAvgActive);
                int hours = average / 3600;
                int minutes = (average % 3600) / 60;
                textAvgActiveTimeOrRiseTime.setText("" + hours + "h" + minutes + "min");
            } else {
                textAvgActiveTimeOrRiseTime.setText(0 + "h" + 0 + "min");
            }
            if (countAvgDistance != 0) {
                textAvgDistanceOrGoal.setText(df.format((countDistance / countAvgDistance)) + " %");
            } else {
                textAvgDistanceOrGoal.setText(0 + "%");
            }

        }

        // The active time or rise time line: cubic, filled, with circle points in the mode's chart
        // colour.
        Line line = new Line(pointsActiveTimeOrRiseTime);
        line.setHasPoints(false);
        line.setCubic(true);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setShape(ValueShape.CIRCLE);

        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            line.setColor(this.getResources().getColor(R.color.chart1));
            line.setPointColor(this.getResources().getColor(R.color.chart1));
        } else {
            line.setColor(this.getResources().getColor(R.color.chart2));
            line.setPointColor(this.getResources().getColor(R.color.chart2));
        }

        linesActiveTimeOrRiseTime.add(line);

        // The steps or bedtime line gets the same style without a point shape set.
        Line line2 = new Line(pointsStepsOrBedtime);
        line2.setHasPoints(false);
        line2.setCubic(true);
        line2.setFilled(true);
        line2.setHasPoints(true);

        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            line2.setColor(this.getResources().getColor(R.color.chart1));
            line2.setPointColor(this.getResources().getColor(R.color.chart1));
        } else {
            line2.setColor(this.getResources().getColor(R.color.chart2));
            line2.setPointColor(this.getResources().getColor(R.color.chart2));
        }
        linesStepsOrBedtime.add(line2);

        // New data objects each redraw, so no chart keeps values from the previous mode or period.
        dataStepsOrBedtime = new LineChartData(linesStepsOrBedtime);
        dataDistanceOrGoal = new ColumnChartData(columnsDistanceOrGoal);

        dataActiveTimeOrRiseTime = new LineChartData(linesActiveTimeOrRiseTime);
        dataCaloriesOrSleepDuration = new ColumnChartData(columnsCaloriesOrSleepDuration);

        List<AxisValue> axisXValues = new ArrayList<AxisValue>();

        // Label arrays shorter than 20 entries (weekdays, months) are used as they are. Longer
        // month-day arrays are shifted by one, so a 31-day month reads "1" up to "31".
        // Only the list of the current mode is filled, so the sum of both sizes is its slot count.
        for (int i = 0; i < allDaysGroupedValues.size() + allDaysGroupedValuesSleep.size(); i++) {
            // Weekday and month arrays are indexed directly by slot, so each slot index must exist
            // in the label array.
            if (days.length < 20) {
                axisXValues.add(new AxisValue(i, days[i].toCharArray()));
            } else {
                // The shifted copy is rebuilt for every slot: label j takes the text of label j +
                // 1, and the last one is the array length, so a 31-day month ends with 31.
                String[] newDays = new String[days.length];
                for (int j = 0; j < days.length; j++) {
                    if (j == days.length - 1) {
                        newDays[j] = String.valueOf(j + 1);
                    } else {
                        newDays[j] = days[j + 1];
                    }

                }
                axisXValues.add(new AxisValue(i, newDays[i].toCharArray()));
            }
        }

        // One axis object is set on all four chart data objects, so the four charts share their x
        // labels.
        Axis axisX = new Axis(axisXValues).setMaxLabelChars(3)
                .setTextColor(Color.BLACK).setTextSize(8);

        dataStepsOrBedtime.setAxisXBottom(axisX);
        dataDistanceOrGoal.setAxisXBottom(axisX);

        dataActiveTimeOrRiseTime.setAxisXBottom(axisX);
        dataCaloriesOrSleepDuration.setAxisXBottom(axisX);

        chartStepsOrBedtime.setLineChartData(dataStepsOrBedtime);
        chartDistanceOrGoal.setColumnChartData(dataDistanceOrGoal);
        chartActiveTimeOrRiseTime.setLineChartData(dataActiveTimeOrRiseTime);
        chartCaloriesOrSleepDuration.setColumnChartData(dataCaloriesOrSleepDuration);

        // extend each viewport by 15% to leave room above the highest value
        Viewport v = new Viewport(chartStepsOrBedtime.getMaximumViewport());
        // A top of 10000 becomes 11500; the raised viewport is set as both the maximum and the
        // current one.
        v.top = v.top + (float) (v.top * 0.15);
        chartStepsOrBedtime.setMaximumViewport(v);
        chartStepsOrBedtime.setCurrentViewport(v);
        chartStepsOrBedtime.setViewportCalculationEnabled(true);
        chartStepsOrBedtime.setOnValueTouchListener(new StepsValueTouchListener());

        // The other three charts get the same 15% headroom and their own listener instance on
        // every redraw.
        Viewport v22 = new Viewport(chartDistanceOrGoal.getMaximumViewport());
        v22.top = v22.top + (float) (v22.top * 0.15);
        chartDistanceOrGoal.setMaximumViewport(v22);
        chartDistanceOrGoal.setCurrentViewport(v22);
        chartDistanceOrGoal.setViewportCalculationEnabled(true);
        chartDistanceOrGoal.setOnValueTouchListener(new DistanceValueTouchListener());

        Viewport v2 = new Viewport(chartActiveTimeOrRiseTime.getMaximumViewport());
        v2.top = v2.top + (float) (v2.top * 0.15);
        chartActiveTimeOrRiseTime.setMaximumViewport(v2);
        chartActiveTimeOrRiseTime.setCurrentViewport(v2);
        chartActiveTimeOrRiseTime.setViewportCalculationEnabled(true);
        chartActiveTimeOrRiseTime.setOnValueTouchListener(new ActiveTimeValueTouchListener());

        Viewport v23 = new Viewport(chartCaloriesOrSleepDuration.getMaximumViewport());
        v23.top = v23.top + (float) (v23.top * 0.15);
        chartCaloriesOrSleepDuration.setMaximumViewport(v23);
        chartCaloriesOrSleepDuration.setCurrentViewport(v23);
        chartCaloriesOrSleepDuration.setViewportCalculationEnabled(true);
        chartCaloriesOrSleepDuration.setOnValueTouchListener(new CaloriesValueTouchListener());

        // The text cards hold fixed strings chosen by mode and by language only; they do not
        // depend on the charted data.
        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            textStatsTitle.setText(getContext().getResources().getString(R.string.stats));
            textTipTitle.setText("Activity Insight");

            // Compares language codes, so every French locale, whatever its region, gets the
            // French text and any other language the English text.
            if (!Locale.getDefault().getLanguage()
                    .equals(new Locale("fr").getLanguage())) {
                textStatsContent
                        .setText("You walked over 7,000 steps yesterday. That\u2019s just over 3 miles, roughly 'a 5K'. The fastest 5K was run by\u00a0Kenenisa Bekele from Ethiopia in 12 minutes 37 seconds!");
                textTipContent
                        .setText("Put down the TV remote and join a sports league like softball, basketball or soccer. In addition to being beneficial for the mind, body and spirit, team sports are good for accountability, dedication and leadership.");
            } else {
                textStatsContent
                        .setText("Vous avez march\u00e9 plus de 7 000 pas hier. Cela est un peu plus de 3 miles, soit pratiquement l\u2019\u00e9quivalent de \u201c5K\u201d. Le 5K le plus rapide a \u00e9t\u00e9 couru en 12 minutes 37 secondes par Kenenisa Bekele d\u2019\u00c9thiopie!");
                textTipContent
                        .setText("D\u00e9posez la t\u00e9l\u00e9commande du t\u00e9l\u00e9viseur et rejoignez une ligue sportive comme le softball, le basketball ou le soccer. En plus d'\u00eatre b\u00e9n\u00e9fiques pour la t\u00eate, le corps et l'esprit, les sports d'\u00e9quipe sont bons pour la responsabilisation, le d\u00e9vouement et le leadership.");
            }

        } else {
            textStatsTitle.setText(getContext().getResources().getString(R.string.sleep));
            textTipTitle.setText("Sleep Insight");
            if (!Locale.getDefault().getLanguage()
                    .equals(new Locale("fr").getLanguage())) {
                textStatsContent
                        .setText("You've started monitoring your sleep, but how can you make it more efficient? According to recent research, exercising consistently is one way to do that over time.");
                textTipContent
                        .setText("Having trouble falling back asleep at night? Reset your routine by getting up, drinking water, relaxing and then returning to bed. Avoid bright lights and electronics.");
            } else {
                textStatsContent
                        .setText("Vous avez commenc\u00e9 \u00e0 surveiller votre sommeil, mais comment pouvez-vous le rendre plus efficace? Selon des recherches r\u00e9centes, l'exercice est toujours une fa\u00e7on de le faire au fil du temps.");
                textTipContent
                        .setText("Vous avez du mal \u00e0 vous rendormir la nuit? R\u00e9initialisez votre routine en vous levant, en buvant de l'eau, en vous relaxant et en retournant au lit. \u00c9vitez les lumi\u00e8res vives et les appareils \u00e9lectroniques.");
            }
        }

    }

    @Override
    public void onClick(View v) {

        // Only the detailsContainer view leads anywhere; it opens CoachTipsScreen.
        if (v.getId() == R.id.detailsContainer) {
            showScreen(new CoachTipsScreen());
        } else if (v.getTag() != null) {
            boolean hasCandidates = v.getTag() instanceof String[];
        }

    }

    /**
     * Reads the checked state of the groups rather than its arguments, so a change in any of the
     * three groups is handled the same way.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // A new date each time, so a redraw after midnight groups by the new day.
        current = new Date();

        // Clears the tapped-value readouts, which referred to slots of the chart being replaced.
        valuesDistanceOrGoal.setText("");
        valuesActiveTimeOrRiseTime.setText("");
        valuesCaloriesOrSleepDuration.setText("");
        valuesStepsOrBedtime.setText("");

        if (pickerType.getCheckedRadioButtonId() == R.id.radio_movement) {
            // The other picker's visibility shows whether the mode has just switched; a period
            // change within the same mode finds it already hidden and skips this block.
            if (pickerPeriodSleep.getVisibility() == View.VISIBLE) {

                pickerPeriodSleep.setVisibility(View.INVISIBLE);
                pickerPeriodActivity.setVisibility(View.VISIBLE);

                imageInsights.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_show_graph));

                if ("newFc".equals("alpinerX")) {
                    imageDynamicCoach.setBackgroundResource(R.drawable.green);
                    imageStepsOrBedtime.setBackgroundResource(R.drawable.light);
                    imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.half_steps);
                    imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.time);
                    imageDistanceOrGoal.setBackgroundResource(R.drawable.enetia);

                } else if ("newFc".equals("newFc")) {
                    imageDynamicCoach.setBackgroundResource(R.drawable.green_app_color);
                    imageStepsOrBedtime.setBackgroundResource(R.drawable.light_app_color);
                    imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.half_steps_app_color);
                    imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.time_app_color);
                    imageDistanceOrGoal.setBackgroundResource(R.drawable.target_app_color);
                }

                textStepsOrBedtime.setText(getResources().getText(R.string.steps));
                textCaloriesOrSleepDuration
                        .setText(getResources().getText(R.string.calories));
                textActiveTimeOrRiseTime.setText(getResources().getText(R.string.lable_active_time));
                textDistanceOrGoal.setText(getResources().getText(R.string.lable_goal));

                // Checking the matching activity button may fire this method again; by then the
                // sleep picker is hidden, so that nested call only redraws, and the outer call
                // redraws once more at the end.
                if (radioButtonWeekSleep.isChecked()) {
                    radioButtonWeekActivity.setChecked(true);
                } else if (radioButtonMonthSleep.isChecked()) {
                    radioButtonMonthActivity.setChecked(true);
                } else if (radioButtonYearSleep.isChecked()) {
                    radioButtonYearActivity.setChecked(true);
                }
            }
        } else {
            if (pickerType.getCheckedRadioButtonId() == R.id.radio_sleep) {
                if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {

                    pickerPeriodSleep.setVisibility(View.VISIBLE);
                    pickerPeriodActivity.setVisibility(View.INVISIBLE);

                    // Sleep icons and captions replace the activity ones; the header image gets
                    // the moon.
                    imageDynamicCoach.setBackgroundResource(R.drawable.moon);
                    imageInsights.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_show_graph_sleep));

                    imageStepsOrBedtime.setBackgroundResource(R.drawable.clock);
                    imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.lamp);
                    imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.moon1);
                    imageDistanceOrGoal.setBackgroundResource(R.drawable.sun);

                    textStepsOrBedtime.setText(getResources().getText(R.string.lable_bedtime));
                    textCaloriesOrSleepDuration.setText(getResources().getText(
                            R.string.lable_sleep_duration));
                    textActiveTimeOrRiseTime.setText(getResources().getText(R.string.lable_risetime));
                    textDistanceOrGoal.setText(getResources().getText(R.string.lable_efficiency));

                    // Mirror of the activity case: the sleep picker takes over the period checked
                    // on the activity side, which may fire a nested redraw.
                    if (radioButtonWeekActivity.isChecked()) {
                        radioButtonWeekSleep.setChecked(true);
                    } else if (radioButtonMonthActivity.isChecked()) {
                        radioButtonMonthSleep.setChecked(true);
                    } else if (radioButtonYearActivity.isChecked()) {
                        radioButtonYearSleep.setChecked(true);
                    }
                }
            }
        }

        // The lists are null until onStart loads them, so changes made while onCreateView sets the
        // initial mode do not draw.
        if (lastThirtyDaysDataActivity != null && lastThirtyDaysDataSleep != null) {
            updateAllKyriakos();
        }
    }

    /**
     * Turns a chart slot index into the label shown with a tapped value, choosing mode from which
     * period picker is visible and period from its checked button. Week and year slots index the
     * weekday and month arrays directly; month slots become weekday, day with suffix and month
     * name. Returns an empty string when no period button is checked.
     */
    private String returnTime(int number) {

        String output = new String();
        // rightNow starts at the device's current date, not at current, so the month and weekdays
        // come from today.
        Calendar rightNow = Calendar.getInstance();

        if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
            if (radioButtonWeekActivity.isChecked()) {
                output = this.getResources().getStringArray(R.array.days_week)[number];
            } else if (radioButtonMonthActivity.isChecked()) {

                // Slot i is day i + 1 of the current month; the calendar is moved to that day to
                // find its weekday.
                number = number + 1;

                rightNow.set(Calendar.DAY_OF_MONTH, number);

                // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6 in the weekday
                // array. Days 1, 2 and 3 get st, nd and rd, and every other number gets th.
                if (number == 1) {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "st "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];

                } else if (number == 2) {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "nd "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];
                } else if (number == 3) {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "rd "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];
                } else {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "th "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];
                }

            } else if (radioButtonYearActivity.isChecked()) {
                output = this.getResources().getStringArray(R.array.months)[number];

            }

        } else {
            // Same formatting for the sleep period buttons when the sleep picker is the visible
            // one.
            if (radioButtonWeekSleep.isChecked()) {
                output = this.getResources().getStringArray(R.array.days_week)[number];
            } else if (radioButtonMonthSleep.isChecked()) {

                number = number + 1;
                rightNow.set(Calendar.DAY_OF_MONTH, number);

                if (number == 1) {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "st "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];

                } else if (number == 2) {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "nd "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];
                } else if (number == 3) {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "rd "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];
                } else {
                    output = this.getResources().getStringArray(R.array.days_week)[(rightNow
                            .get(Calendar.DAY_OF_WEEK) + 5) % 7]
                            + " "
                            + number
                            + "th "
                            + this.getResources().getStringArray(R.array.months)[rightNow
                            .get(Calendar.MONTH)];
                }

            } else if (radioButtonYearSleep.isChecked()) {

                output = this.getResources().getStringArray(R.array.months)[number];
            }
        }

        return output;
    }

    /**
     * Activity columns read as the slot value × 1.68 calories, so 7000 shows 11760; sleep columns
     * read as hours and minutes, so 21825 shows 6h3min. segmentIndex is the column, that is the
     * slot index.
     */
    private class CaloriesValueTouchListener implements lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener {

        @Override
        public void onValueSelected(int segmentIndex, int subSegmentIndex, SubcolumnValue value) {

            DecimalFormat df = new DecimalFormat("#.#");

            if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
                valuesCaloriesOrSleepDuration.setText(returnTime(segmentIndex) + " , "
                        + df.format(value.getValue() * 1.68) + " "
                        + getResources().getString(R.string.calories));
            } else {
                int average = (int) value.getValue();
                int hours = average / 3600;
                int minutes = ((int) value.getValue() % 3600) / 60;

                valuesCaloriesOrSleepDuration.setText(returnTime(segmentIndex) + " , " + hours + "h"
                        + minutes + "min");
            }

        }

        @Override
        public void onValueDeselected() {

        }

    }

    /**
     * Activity columns read as value ÷ 1.26 ÷ 1000 km, so 7000 shows 5.6 km; sleep columns read as
     * value ÷ 291 percent, so 21825 shows 75 %.
     */
    private class DistanceValueTouchListener implements lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener {

        @Override
        public void onValueSelected(int segmentIndex, int subSegmentIndex,
                SubcolumnValue value) {

            DecimalFormat df = new DecimalFormat("#.#");

            if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
                valuesDistanceOrGoal.setText(returnTime(segmentIndex) + " , "
                        + df.format((value.getValue() / 1.26) / 1000) + " km");
            } else {
                valuesDistanceOrGoal.setText(returnTime(segmentIndex) + " , "
                        + df.format(value.getValue() / 291) + " %");
            }

        }

        @Override
        public void onValueDeselected() {

        }

    }

    /**
     * Formats a tapped point of the active time or rise time line; pointIndex is the slot index
     * handed to returnTime.
     */
    private class ActiveTimeValueTouchListener implements lecho.lib.hellocharts.listener.LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {

            // In activity mode the point value is scaled by 1.07 before being split into hours and
            // minutes; in sleep mode the rise time is used as it is. For example, 10000 gives
            // 10700, which reads 2h58min.
            double scale = pickerPeriodActivity.getVisibility() == View.VISIBLE ? 1.07 : 1;
            int average = ((int) (value.getY() * scale)) / 3600;
            int hours = average;
            int minutes = (((int) (value.getY() * scale)) % 3600) / 60;

            if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
                valuesActiveTimeOrRiseTime.setText(returnTime(pointIndex) + " , " + hours + "h"
                        + minutes + "min");
            } else {
                valuesActiveTimeOrRiseTime.setText(returnTime(pointIndex) + " , " + hours + "h"
                        + minutes + "min");
            }

        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Activity points show the slot total cut to whole steps; sleep points are bedtimes in seconds
     * after midnight, so 81000 reads 22h30min.
     */
    private class StepsValueTouchListener implements lecho.lib.hellocharts.listener.LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {

            if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
                valuesStepsOrBedtime.setText(returnTime(pointIndex) + " , "
                        + (int) (value.getY()) + " "
                        + getResources().getString(R.string.steps));
            } else {
                int average = ((int) value.getY()) / 3600;
                int hours = average;
                int minutes = (((int) value.getY()) % 3600) / 60;

                valuesStepsOrBedtime.setText(returnTime(pointIndex) + " , " + hours + "h"
                        + minutes + "min");

            }

        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Returns a number from min to max inclusive, since nextInt(max - min + 1) yields 0 to max -
     * min; (22, 23) gives 22 or 23, and min >= max throws.
     */
    private static int getRandomNumberInRange(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Builds 30 bedtimes in seconds after midnight, each 22 or 23 hours plus 0 to 59 minutes, so
     * values run from 79200 to 86340; onStart derives the rise times from them.
     */
    private ArrayList<Float> returnThirtyDaysBedTime() {

        ArrayList<Float> bedtimes = new ArrayList<>();

        for (int i = 0; i < 30; i++) {
            Float bedTime = new Float(getRandomNumberInRange(22, 23) * 3600 + getRandomNumberInRange(0, 59) * 60);
            bedtimes.add(bedTime);
        }

        return bedtimes;
    }
}
