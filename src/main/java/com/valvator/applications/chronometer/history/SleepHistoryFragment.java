/*
 * Shows sleep-stage history as a day, week or month view, chosen with a radio group. Per-day lists
 * of bar entries, with index 0 the latest, come from the arguments or from saved state and are
 * kept in lastThirtyDaysData. onStart and every radio change run updateAll, which counts entries
 * whose Y is 1, 2 or 3 into the deep, light and awake totals, fills the bar or line chart and the
 * summary views, and then runs initRecyclerView to rebuild the list adapter. A touch listener on
 * the line chart writes the touched day's value into a label. A callback handed to the adapter
 * opens a detail screen, a custom marker draws dashed lines for highlighted sleep events, and
 * SleepBarDataSet colours each bar by its stage value.
 */
package com.valvator.applications.chronometer.history;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.RecordingDetailFragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Handles clicks on its own buttons, list item clicks and period changes. The calendar is read
 * once in onCreateView, so week and month ranges are measured against that moment, not against the
 * time of each later refresh.
 */
public class SleepHistoryFragment extends BaseScreen implements View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener
{

    /*
   Sleep history per day, week or month
    */
    private Context mContext;
    private RadioGroup pickerPeriodSleep;
    /**
     * One list of stage entries per day, with index 0 the latest day. The week and month branches
     * read indices from 0 up to the number of days covered, so the list must hold at least that
     * many days.
     */
    private ArrayList<ArrayList<com.github.mikephil.charting.data.BarEntry>> lastThirtyDaysData;
    private View root;
    private RelativeLayout sleepValues;
    private RelativeLayout averageValues;
    private TextView dayLabel;
    private TextView sleepLabel;
    private TextView xLabelStart;
    private TextView xLabelEnd;
    private NestedScrollView mScrollView;
    private View buttonCreateRecord;
    private View layoutProgressRings;
    private View layoutProgressRingsAverage;
    private View manualEntry;
    private LineChart lineGraphSteps;
    private BarChart barGraphSleep;
    /**
     * Colours for the day bar chart, read from the theme's toolbarColors attribute.
     * SleepBarDataSet picks from the first three.
     */
    private int[] barColors;
    private int[] fadeColors;
    private LinearLayoutManager linearLayoutManager;
    private SleepHistoryAdapter recyclerViewAdapter;
    /**
     * Captured when the view is created; the week length, month length and month labels are all
     * derived from it.
     */
    private Calendar calendar;
    private RecyclerView recyclerView;
    private List<org.joda.time.LocalDate> adapterData;

    /**
     * Handed to every SleepHistoryAdapter built in initRecyclerView. The calendar parameter
     * shadows the field, so the dates written into the bundles are the ones the caller passes in.
     */
    ChartDataCallback communication = new ChartDataCallback() {
        @Override
        public void respond(int type, String day, Calendar calendar,int state2, ArrayList<com.github.mikephil.charting.data.BarEntry> sleepsDay, ArrayList<ArrayList<com.github.mikephil.charting.data.BarEntry>> sleeps) {

            // A state2 of 0 or 2 opens the drill-down fragment with the day's entries and the
            // whole history. Any other value opens the recording detail screen for that date.
            if(state2 == 0 || state2 == 2)
            {
                SleepHistoryFragment2 sleepHistoryFragment2 = new SleepHistoryFragment2();
                Bundle bundle = new Bundle();
                bundle.putString("time", day);
                bundle.putLong("calendar", calendar.getTime().getTime());
                bundle.putSerializable("sleepsBar", sleepsDay);
                bundle.putSerializable("sleeps", sleeps);
                bundle.putInt("position", type);
                sleepHistoryFragment2.setArguments(bundle);

                // The replace is added to the back stack, so Back returns to this history screen
                // rather than leaving it.
                android.support.v4.app.FragmentTransaction trans3= getFragmentManager().beginTransaction();
                trans3.replace( R.id.fragment_container, sleepHistoryFragment2);
                trans3.addToBackStack((String) null);
                trans3.commit();
            }
            else
            {
                // The detail screen receives only the date in epoch milliseconds, under the key
                // dateMS.
                Bundle bundle = new Bundle();
                bundle.putLong("dateMS", calendar.getTime().getTime());
                showScreen(new RecordingDetailFragment(), bundle);

            }

        }
    };



    /**
     * Wires up every view and listener, reads the theme colours, and configures both charts before
     * any data is set. The data itself is drawn later, in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getContext();
        Log.d("FATAL EXCEPTION", "context: "+mContext);
        root = inflater.inflate(R.layout.f_sleep_history, container, false);
        pickerPeriodSleep = root.findViewById(R.id.picker_period_sleep);
        pickerPeriodSleep.setOnCheckedChangeListener(this);
        // Each attribute resolves to a colour-array resource id. getResourceId falls back to 0
        // when the theme lacks the attribute, and that 0 is passed straight to the colour parser.
        TypedArray ta = getLatchedActivity().obtainStyledAttributes(new int[] { R.attr.toolbarColors, R.attr.toolbarFadeColors });
        int barResId = ta.getResourceId(0, 0);
        int fadeResId = ta.getResourceId(1, 0);

        barColors = WatchHelper.parseColorsFromResource(barResId, getLatchedActivity());
        fadeColors = WatchHelper.parseColorsFromResource(fadeResId, getLatchedActivity());
        // The TypedArray is recycled only after both ids have been read, since reads after recycle
        // are not allowed.
        ta.recycle();

        barGraphSleep = root.findViewById(R.id.bar_graph_sleep);
        lineGraphSteps = root.findViewById(R.id.line_graph_steps);
        lineGraphSteps.setOnTouchListener(new SleepHistoryFragment.SleepTouchListener());
        buttonCreateRecord = root.findViewById(R.id.button_create_record);
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);
        root.findViewById(R.id.button_subtract).setOnClickListener(this);
        root.findViewById(R.id.button_add).setOnClickListener(this);

        manualEntry = root.findViewById(R.id.manual_entry);
        root.findViewById(R.id.manual_entry_button).setOnClickListener(this);

        layoutProgressRings = root.findViewById(R.id.layout_progress_rings);
        layoutProgressRings.setOnClickListener(this);
        layoutProgressRingsAverage = root.findViewById(R.id.layout_progress_rings_average);
        layoutProgressRingsAverage.setOnClickListener(this);

        dayLabel = root.findViewById(R.id.day_label);
        sleepLabel = root.findViewById(R.id.label_next_to_sleep);
        xLabelStart = root.findViewById(R.id.x_start_label);
        xLabelEnd = root.findViewById(R.id.x_end_label);
        sleepValues = root.findViewById(R.id.sleep_values);
        averageValues = root.findViewById(R.id.average_values);

        calendar = Calendar.getInstance();
        configureGraph();
        // Saved state takes priority over the arguments. onStart consults the arguments only when
        // the field is still null at that point.
        if (lastThirtyDaysData == null && savedInstanceState != null) {
            lastThirtyDaysData = (ArrayList<ArrayList<com.github.mikephil.charting.data.BarEntry>>) savedInstanceState.getSerializable("sleeps");
        }
        return root;
    }

    /**
     * Builds the date list given to the adapter. In every mode it returns a new, empty list.
     */
    private List<org.joda.time.LocalDate> getFirstData() {
        ArrayList<org.joda.time.LocalDate> data = new ArrayList<>();

        if(pickerPeriodSleep.getCheckedRadioButtonId() != R.id.button_day && pickerPeriodSleep.getCheckedRadioButtonId() != R.id.button_week) {
            pickerPeriodSleep.getCheckedRadioButtonId();
        }

        return data;
    }


    /**
     * Loads the data if needed, then draws the charts and the list for whichever period button is
     * checked.
     */
    @Override
    public void onStart() {
        super.onStart();
        // This runs only when neither a live field nor saved state supplied the data. The key is
        // then removed from the arguments, so after recreation the copy saved in
        // onSaveInstanceState is the one that gets restored.
        if (lastThirtyDaysData == null) {
            lastThirtyDaysData = (ArrayList<ArrayList<com.github.mikephil.charting.data.BarEntry>>) getArguments().getSerializable("sleeps");
            getArguments().remove("sleeps");
        }
        updateAll();
        initRecyclerView();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Only set the title when this screen is not hosted inside a ViewPager.
        String className = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", className);
        if (!className.equals("android.support.v4.view.ViewPager")) {
            setTitle(mContext.getString(R.string.title_stages_history));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the whole history under the same key that onCreateView reads back, so a recreated
     * fragment can redraw without its arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("sleeps", lastThirtyDaysData);
    }

    @Override
    protected void onNewData() {
    }

    /**
     * Hides the axes, legend and description on both charts. The line chart takes touches with
     * drag and scale turned off, so finger movement reaches SleepTouchListener as plain positions.
     */
    private void configureGraph() {
        com.github.mikephil.charting.components.YAxis leftAxis = lineGraphSteps.getAxisLeft();
        lineGraphSteps.getAxisRight().setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);
        leftAxis.setAxisMinimum(0);
        lineGraphSteps.getXAxis().setEnabled(false);
        lineGraphSteps.setTouchEnabled(true);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(Color.rgb(128,128,128));
        lineGraphSteps.getLegend().setEnabled(false);


        // The left axis is fixed to 0..3, matching the stage values 1 to 3, so each bar's height
        // shows its stage. Touch is off, so the bar chart shows highlights only when they are set
        // from code.
        barGraphSleep.getAxisLeft().setAxisMinimum(0);
        barGraphSleep.getAxisLeft().setAxisMaximum(3);
        barGraphSleep.setTouchEnabled(false);
        barGraphSleep.setDragEnabled(false);
        barGraphSleep.setScaleEnabled(false);
        barGraphSleep.setDoubleTapToZoomEnabled(true);
        barGraphSleep.setDrawGridBackground(false);
        barGraphSleep.getXAxis().setEnabled(false);
        barGraphSleep.getAxisLeft().setEnabled(false);
        barGraphSleep.getAxisRight().setEnabled(false);
        barGraphSleep.getLegend().setEnabled(false);
        barGraphSleep.getDescription().setEnabled(false);
        barGraphSleep.setBorderColor(Color.rgb(128,128,128));
        // This marker draws a dashed vertical line for each SleepMarkerEntry highlight. Its fields
        // carry the settings chosen in refreshContent over to the next draw call.
        barGraphSleep.setMarkerView(new com.github.mikephil.charting.components.MarkerView(getLatchedActivity(), R.layout.marker_view) {
            LinearGradient gradient = null;
            Paint linePaint = null;
            boolean drawDashedLine = false;
            boolean drawIcon = false;
            float xOffset = 0f;

            @Override
            public void refreshContent(com.github.mikephil.charting.data.Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
                View markerview = findViewById(R.id.marker_view_day_view);
                if (highlight instanceof SleepMarkerEntry) {
                    SleepMarkerEntry highlight2 = (SleepMarkerEntry) highlight;
                    switch (highlight2.type) {
                        case ALARM:
                            markerview.setVisibility(View.VISIBLE);
                            drawDashedLine = true;
                            xOffset = 0;
                            drawIcon = true;
                            break;
                        case RECORDING_START:
                            markerview.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = -com.github.mikephil.charting.utils.Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        case RECORDING_END:
                            markerview.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = com.github.mikephil.charting.utils.Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        default:
                            throw new AssertionError("Unhandled type: " + highlight2.type);
                    }
                } else {
                    markerview.setVisibility(View.INVISIBLE);
                    drawDashedLine = false;
                    xOffset = 0;
                    drawIcon = false;
                }
            }

            private com.github.mikephil.charting.utils.MPPointF mOffset;

            // The offset is built once and cached. It uses the width as it is at the first call,
            // so later size changes do not re-centre the marker.
            @Override
            public com.github.mikephil.charting.utils.MPPointF getOffset() {

                if (mOffset == null) {
                    // center the marker horizontally
                    mOffset = new com.github.mikephil.charting.utils.MPPointF(-(getWidth() / 2), -999999);
                }
                return mOffset;
            }

            // Draws the marker view first, then the dashed line at the marker's x plus the offset
            // chosen in refreshContent.
            @Override
            public void draw(Canvas canvas, float posX, float posY) {
                super.draw(canvas, posX, posY);
                float x = posX + xOffset;

                if (drawDashedLine) {
                    // The paint and its dash effect are built lazily on the first dashed draw and
                    // reused afterwards. Each dash is 4dp in pixels and each gap is half of that,
                    // but never less than 3px. At density 2 that gives 8px dashes with 4px gaps;
                    // at density 0.5 it gives 2px dashes with 3px gaps.
                    if (linePaint == null) {
                        linePaint = new Paint();
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(4f);
                        float stripeLengthDp = com.github.mikephil.charting.utils.Utils.convertDpToPixel(4f);
                        DashPathEffect effect = new DashPathEffect(new float[]{
                                stripeLengthDp,
                                Math.max(3f, stripeLengthDp / 2f)
                        }, 0f);
                        linePaint.setPathEffect(effect);
                    }
                    // The gradient runs from the marker view's height to the bottom of the canvas
                    // and is created only once. Later changes in the canvas height therefore keep
                    // the first gradient, and CLAMP repeats the end colours outside that range.
                    if (gradient == null) {
                        gradient = new LinearGradient(0f, getHeight(), 0f, canvas.getHeight(), SleepHistoryFragment.this.mContext.getResources().getIntArray(R.array.accent_gradient), null, Shader.TileMode.CLAMP);
                        linePaint.setShader(gradient);
                    }
                    // The line ends at the pixel y of value 0 on the left axis, the chart's
                    // baseline. It starts below the marker view when the icon is shown, and at the
                    // top of the canvas otherwise.
                    canvas.drawLine(x, drawIcon ? getHeight() : 0, x, (float) barGraphSleep.getPixelForValues(0, 0f, com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT).y, linePaint);
                }
            }
        });
    }

    /**
     * Redraws the summary for the checked period. Day uses only index 0 and the bar chart. Week
     * and month average over the covered days on the line chart. Any checked id other than day or
     * week falls into the month branch.
     */
    private void updateAll() {

        com.github.mikephil.charting.data.LineData data;
        if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_day) {
            lineGraphSteps.setVisibility(View.INVISIBLE);
            barGraphSleep.setVisibility(View.VISIBLE);
            sleepValues.setVisibility(View.VISIBLE);
            averageValues.setVisibility(View.GONE);
            dayLabel.setText("Last night");
            xLabelStart.setText("23:13");
            xLabelEnd.setText("07:18");

            manualEntry.setVisibility(View.GONE);
            ArrayList<com.github.mikephil.charting.interfaces.datasets.IBarDataSet> barEntries  = new ArrayList<>();
            // Day 0's entries become the single bar data set. With a bar width of 1, neighbouring
            // bars touch and form a continuous band.
            SleepBarDataSet set = new SleepBarDataSet(lastThirtyDaysData.get(0), null);
            set.setColors(barColors);
            set.setBarShadowColor(Color.WHITE);
            set.setHighlightEnabled(true);
            barEntries.add(set);
            set.setDrawValues(false);
            com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(barEntries);
            barData.setBarWidth(1);
            barGraphSleep.setData(barData);

            ProgressRing sleepProgressRing = root.findViewById(R.id.progress_ring);
            sleepProgressRing.animateProgress(0.90f);
            TextView progressLabel = root.findViewById(R.id.progress_label);
            progressLabel.setText(mContext.getString(R.string.progressRingValue, 90));
            // count1, count2 and count3 count entries with Y equal to 1, 2 and 3, which feed the
            // deep, light and awake totals. count4 counts awake runs that are followed by another
            // stage.
            float count1 = 0;
            float count2 = 0;
            float count3 = 0;
            int count4 =0;
            for(int i = 0; i < lastThirtyDaysData.get(0).size(); i++)
            {
                // The tests use exact float equality, so an entry whose Y is not exactly 1, 2 or 3
                // adds to no total.
                if(lastThirtyDaysData.get(0).get(i).getY() == 1)
                    count1++;
                else if(lastThirtyDaysData.get(0).get(i).getY() == 2)
                    count2++;
                else if(lastThirtyDaysData.get(0).get(i).getY() == 3)
                {
                    count3++;
                    // Count a wake-up each time an awake phase is followed by sleep
                    if(i+1 <= lastThirtyDaysData.get(0).size() - 1 && lastThirtyDaysData.get(0).get(i+1).getY() != 3)
                        count4++;
                }

            }
            TextView textViewTotalAsleep = root.findViewById(R.id.text_total_asleep);

            // Each total scales its share of 32 entries by 29100. For example, count1 = 16 and
            // count2 = 8 give an asleep total of 29100*24/32 = 21825, a light total of 7275 and a
            // deep total of 14550. The int cast drops any fraction.
            int totalAsleepSec = (int) (29100 * (count2 + count1) / 32f);
            textViewTotalAsleep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(totalAsleepSec));
            TextView textViewTotalLight = root.findViewById(R.id.textView_total_light);
            int totalLightSec = (int) (29100 * (count2) / 32f);
            textViewTotalLight.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(totalLightSec));

            TextView textViewTotalDeep = root.findViewById(R.id.text_total_deep);
            int totalDeepSec = (int) (29100 * (count1) / 32f);
            textViewTotalDeep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(totalDeepSec));


            TextView textViewTotalAwake = root.findViewById(R.id.textView_total_awake);
            textViewTotalAwake.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) (29100 * (count3) / 32f)));

            TextView textTimeStart = root.findViewById(R.id.text_time_start);
            textTimeStart.setText("23:13");
            TextView textTimeEnd = root.findViewById(R.id.text_time_end);
            textTimeEnd.setText("07:18");
            // The plural form is chosen by the wake-up count, which is also the formatted number.
            String endString = mContext.getResources().getQuantityString(R.plurals.sleep_times_awake, count4, count4);
            Spannable wordtoSpan = new SpannableString(endString);
            TextView timeAwake = root.findViewById(R.id.text_awake);
            timeAwake.setText(wordtoSpan);

            // Margins are given in dp and converted with the screen density. For example, 10dp
            // becomes 20px at density 2.
            float scale = getContext().getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params;
            // The weight is twice the deep share. In the example above it is 14550*2/21825 ≈ 1.33,
            // and the light weight is ≈ 0.67, so the two bars share a total weight of about 2.
            // When nothing counts as asleep, both totals are 0 and the weight becomes 0.
            if(totalAsleepSec != 0)
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (totalDeepSec*2f)/totalAsleepSec);
            else
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (totalDeepSec*2f)/1f);
            params.topMargin = (int) (2*scale);
            params.bottomMargin = (int) (2*scale);
            params.setMarginStart((int) (10*scale));
            params.setMarginEnd((int) (2*scale));

            LinearLayout sleepVIew = root.findViewById(R.id.text_sleep_1);
            sleepVIew.setLayoutParams(params);
            TextView percentageDeepSleep = root.findViewById(R.id.text_sleep_1_percent);
            // The percentage uses integer division before the float cast. In the example above,
            // 14550*100/21825 becomes 66, which is shown as "66.0%".
            if(totalAsleepSec != 0)
                percentageDeepSleep.setText((float) ((totalDeepSec*100)/totalAsleepSec) + "%");
            else
                percentageDeepSleep.setText("0%");

            LinearLayout.LayoutParams params2;
            if(totalAsleepSec != 0)
                params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (totalLightSec*2f)/totalAsleepSec);
            else
                params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (totalLightSec*2f)/1f);
            params2.topMargin = (int) (2*scale);
            params2.bottomMargin = (int) (2*scale);
            params2.setMarginStart((int) (10*scale));
            params2.setMarginEnd((int) (2*scale));

            LinearLayout sleepVIew2 = root.findViewById(R.id.text_sleep_2);
            sleepVIew2.setLayoutParams(params2);
            TextView percentageAwakeSleep = root.findViewById(R.id.text_sleep_2_percent);
            if(totalAsleepSec != 0)
                percentageAwakeSleep.setText((float) ((totalLightSec*100)/totalAsleepSec) + "%");
            else
                percentageAwakeSleep.setText("0%");


        } else if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_week) {

            // The line chart starts out visible but is hidden by the day branch, so it is shown
            // again here.
            if(lineGraphSteps.getVisibility() == View.INVISIBLE)
                lineGraphSteps.setVisibility(View.VISIBLE);

            barGraphSleep.setVisibility(View.INVISIBLE);
            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);

            // Unlike the day branch, avVal counts only stage 1 and stage 2 entries for each day,
            // which gives that day's asleep fraction.
            ArrayList<com.github.mikephil.charting.data.Entry> values = new ArrayList<>();
            float count1 = 0;
            float count2 = 0;
            float count3 = 0;
            int count4 =0;
            // The week covers the days from Monday to today, with index 0 being the latest. On a
            // Thursday, k runs 0..3 and x runs 3,2,1,0, so the latest day gets the highest x; a
            // Sunday covers 7 days.
            int weekDays = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            for(int k = 0; k < weekDays; k++){
                // Day k is plotted at x = weekDays-1-k, so the oldest day in range lands at x 0
                // and the latest at the right edge.
                ArrayList<com.github.mikephil.charting.data.BarEntry> sleepData = lastThirtyDaysData.get(k);
                float avVal = 0;
                for(int i = 0; i < sleepData.size(); i++)
                {
                    if(sleepData.get(i).getY() == 1)
                    {
                        avVal++;
                        count1++;
                    }
                    else if(sleepData.get(i).getY() == 2){
                        avVal++;
                        count2++;
                    }
                    else if(sleepData.get(i).getY() == 3)
                    {
                        count3++;
                        if(i+1 <= lastThirtyDaysData.get(k).size() - 1 && lastThirtyDaysData.get(k).get(i+1).getY() != 3)
                            count4++;
                    }

                }

                // Each day's point is its asleep fraction times 29100. For example, 24 asleep
                // entries out of 32 give 21825. A day with no entries gives 0/0, which is NaN in
                // float arithmetic.
                values.add(new com.github.mikephil.charting.data.Entry(weekDays-1-k, avVal/sleepData.size()*29100));
                // Sorting by x after each add leaves the list in ascending x order, which the line
                // chart expects.
                Collections.sort(values, new com.github.mikephil.charting.utils.EntryXComparator());
            }
            // The chart is padded with zero points up to x 6, so it always spans seven slots. The
            // days after today show as 0.
            for(int i = values.size(); i < 7; i++)
            {
                values.add(new com.github.mikephil.charting.data.Entry(i, 0));
            }

            com.github.mikephil.charting.data.LineDataSet dataSet = new com.github.mikephil.charting.data.LineDataSet(values, null);
            dataSet.setLineWidth(1.2f);
            dataSet.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.fade_green));
            dataSet.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawFilled(true);
            dataSet.setDrawValues(false);
            dataSet.setDrawCircles(false);
            dataSet.setColor(mContext.getResources().getColor(R.color .teal_700));
            dataSet.setDrawHorizontalHighlightIndicator(false);
            dataSet.setHighlightLineWidth(2);


            ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            data = new com.github.mikephil.charting.data.LineData(dataSets);


            lineGraphSteps.setData(data);
            lineGraphSteps.invalidate();
            ProgressRing sleepProgressRing = root.findViewById(R.id.progress_ring_average);
            // The average asleep fraction divides by 32 entries per covered day. For example, 96
            // asleep entries over 4 days give 96/128 = 0.75, and the label shows 75.
            sleepProgressRing.animateProgress((count2+count1)/(weekDays*32));
            TextView progressLabel = root.findViewById(R.id.progress_label_average);
            progressLabel.setText(mContext.getString(R.string.progressRingValue, Math.round(((count2+count1)/(weekDays*32))*100)));

            TextView textViewTotalAsleep = root.findViewById(R.id.textView_average_total_asleep);
            // The averages round to whole seconds. In the example above, 29100*0.75 gives 21825.
            textViewTotalAsleep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count2+count1)/(weekDays*32)))));
            TextView textViewTotalLight = root.findViewById(R.id.textView_average_light);
            textViewTotalLight.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count2)/(weekDays*32)))));
            TextView textViewTotalDeep = root.findViewById(R.id.textView_average_deep);
            textViewTotalDeep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count1)/(weekDays*32)))));
            TextView textViewTotalAwake = root.findViewById(R.id.textView_average_awake);
            textViewTotalAwake.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count3)/(weekDays*32)))));

            TextView textTimeStart = root.findViewById(R.id.text_time_start);
            textTimeStart.setText("23:13");
            TextView textTimeEnd = root.findViewById(R.id.text_time_end);
            textTimeEnd.setText("07:18");
            // Integer division rounds the average wake-ups down. For example, 5 wake-ups over 4
            // days show as 1.
            String endString = mContext.getResources().getQuantityString(R.plurals.sleep_times_awake, count4/weekDays, count4/weekDays);
            Spannable wordtoSpan = new SpannableString(endString);
            TextView timeAwake = root.findViewById(R.id.text_awake);
            timeAwake.setText(wordtoSpan);


        }
        else {

            // The month covers day 1 through today. Index k maps to x = DAY_OF_MONTH-1-k, so on
            // the 5th, k runs 0..4 and x runs 4..0.
            if(lineGraphSteps.getVisibility() == View.INVISIBLE)
                lineGraphSteps.setVisibility(View.VISIBLE);

            barGraphSleep.setVisibility(View.INVISIBLE);
            sleepValues.setVisibility(View.GONE);
            averageValues.setVisibility(View.VISIBLE);


           ArrayList<com.github.mikephil.charting.data.Entry> values = new ArrayList<>();
            float count1 = 0;
            float count2 = 0;
            float count3 = 0;
            int count4 =0;
            // This reads one list per elapsed day of the month, so late in a 31-day month it needs
            // 31 lists in lastThirtyDaysData.
            for(int k = 0; k < calendar.get(Calendar.DAY_OF_MONTH); k++){
                ArrayList<com.github.mikephil.charting.data.BarEntry> sleepData = lastThirtyDaysData.get(k);
                float avVal = 0;
                for(int i = 0; i < sleepData.size(); i++)
                {
                    if(sleepData.get(i).getY() == 1)
                    {
                        avVal++;
                        count1++;
                    }
                    else if(sleepData.get(i).getY() == 2){
                        avVal++;
                        count2++;
                    }
                    else if(sleepData.get(i).getY() == 3)
                    {
                        count3++;
                        if(i+1 <= lastThirtyDaysData.get(k).size() - 1 && lastThirtyDaysData.get(k).get(i+1).getY() != 3)
                            count4++;
                    }

                }

                // The point value uses the same asleep-fraction-times-29100 rule as the week
                // branch.
                values.add(new com.github.mikephil.charting.data.Entry(calendar.get(Calendar.DAY_OF_MONTH)-1-k, avVal/sleepData.size()*29100));
                Collections.sort(values, new com.github.mikephil.charting.utils.EntryXComparator());
            }
            // The chart is padded with zeros up to the month's length. In a 30-day month viewed on
            // the 12th, x 12..29 become 0.
            for(int i = values.size(); i < calendar.getActualMaximum(Calendar.DAY_OF_MONTH); i++)
            {
                values.add(new com.github.mikephil.charting.data.Entry(i, 0));
            }

            com.github.mikephil.charting.data.LineDataSet dataSet = new com.github.mikephil.charting.data.LineDataSet(values, null);
            dataSet.setLineWidth(1.2f);
            dataSet.setFillDrawable(ContextCompat.getDrawable(mContext, R.drawable.fade_green));
            dataSet.setMode(com.github.mikephil.charting.data.LineDataSet.Mode.CUBIC_BEZIER);
            dataSet.setDrawCircleHole(false);
            dataSet.setDrawFilled(true);
            dataSet.setDrawValues(false);
            dataSet.setDrawCircles(false);
            dataSet.setColor(mContext.getResources().getColor(R.color .teal_700));
            dataSet.setDrawHorizontalHighlightIndicator(false);
            dataSet.setHighlightLineWidth(2);


            ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            data = new com.github.mikephil.charting.data.LineData(dataSets);


            lineGraphSteps.setData(data);
            lineGraphSteps.invalidate();
            ProgressRing sleepProgressRing = root.findViewById(R.id.progress_ring_average);
            // Averages use the elapsed days of the month as the divisor. On the 10th with 240
            // asleep entries, that is 240/320 = 0.75.
            sleepProgressRing.animateProgress((count2+count1)/(calendar.get(Calendar.DAY_OF_MONTH)*32));
            TextView progressLabel = root.findViewById(R.id.progress_label_average);
            progressLabel.setText(mContext.getString(R.string.progressRingValue, Math.round(((count2+count1)/(calendar.get(Calendar.DAY_OF_MONTH)*32))*100)));

            TextView textViewTotalAsleep = root.findViewById(R.id.textView_average_total_asleep);
            textViewTotalAsleep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count2+count1)/(calendar.get(Calendar.DAY_OF_MONTH)*32)))));
            TextView textViewTotalLight = root.findViewById(R.id.textView_average_light);
            textViewTotalLight.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count2)/(calendar.get(Calendar.DAY_OF_MONTH)*32)))));
            TextView textViewTotalDeep = root.findViewById(R.id.textView_average_deep);
            textViewTotalDeep.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count1)/(calendar.get(Calendar.DAY_OF_MONTH)*32)))));
            TextView textViewTotalAwake = root.findViewById(R.id.textView_average_awake);
            textViewTotalAwake.setText(WatchHelper.formatDurationSecondsAsHoursColonMinutes(Math.round(29100*((count3)/(calendar.get(Calendar.DAY_OF_MONTH)*32)))));

            TextView textTimeStart = root.findViewById(R.id.text_time_start);
            textTimeStart.setText("23:13");
            TextView textTimeEnd = root.findViewById(R.id.text_time_end);
            textTimeEnd.setText("07:18");
            // As in the week branch, integer division rounds the average wake-up count down.
            String endString = mContext.getResources().getQuantityString(R.plurals.sleep_times_awake, count4/calendar.get(Calendar.DAY_OF_MONTH), count4/calendar.get(Calendar.DAY_OF_MONTH));
            Spannable wordtoSpan = new SpannableString(endString);
            TextView timeAwake = root.findViewById(R.id.text_awake);
            timeAwake.setText(wordtoSpan);
        }
    }


    /**
     * Only the progress ring layout reacts, by clearing any animation set on it. The other listed
     * ids have no action.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_add:
                break;
            case R.id.button_subtract:
                break;
            case R.id.button_create_record:
                break;
            case R.id.manual_entry_button:
                break;
            case R.id.layout_progress_rings:
                layoutProgressRings.setAnimation(null);
                break;

        }

    }

    /**
     * Opens the recording detail screen with an empty bundle, so no date is passed along.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        showScreen(new RecordingDetailFragment(), bundle);
    }

    /**
     * Runs on every period change. It redraws the charts and rebuilds the list first, then clears
     * the touch label so no value from the old period remains visible.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        updateAll();
        initRecyclerView();

        sleepLabel.setText("");

        if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_day){
            manualEntry.getVisibility();
        }
        else{
            // Outside the day view, the create button is hidden, and the manual entry panel is
            // hidden if it was showing.
            buttonCreateRecord.setVisibility(View.INVISIBLE);
            if(manualEntry.getVisibility() == View.VISIBLE)
                manualEntry.setVisibility(View.INVISIBLE);
        }
        // Exactly one of the three date-picker containers is made visible, the one matching the
        // new period.
        if(checkedId == R.id.button_day) {
            root.findViewById(R.id.layout_to_move_cardads_datepicker).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layout_to_move_cards_datepicker_week).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layout_to_move_cards_datepicker_month).setVisibility(View.INVISIBLE);

        } else  if(checkedId == R.id.button_week) {
            root.findViewById(R.id.layout_to_move_cardads_datepicker).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layout_to_move_cards_datepicker_week).setVisibility(View.VISIBLE);
            root.findViewById(R.id.layout_to_move_cards_datepicker_month).setVisibility(View.INVISIBLE);


        } else if(checkedId == R.id.button_month) {
            root.findViewById(R.id.layout_to_move_cardads_datepicker).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layout_to_move_cards_datepicker_week).setVisibility(View.INVISIBLE);
            root.findViewById(R.id.layout_to_move_cards_datepicker_month).setVisibility(View.VISIBLE);

            // The month labels run from the 1st to the month's last day. For February in a
            // non-leap year they read "1 February" and "28 February" in the default locale.
            TextView fromTime = root.findViewById(R.id.time_from_month);
            fromTime.setText("1 " + getMonthForInt(calendar.get(Calendar.MONTH)));
            TextView toTime = root.findViewById(R.id.time_to_month);
            toTime.setText(calendar.getActualMaximum(Calendar.DATE) + " " + getMonthForInt(calendar.get(Calendar.MONTH)));

        }
    }


    /**
     * Shows the touched day's value in sleepLabel while a finger is on the line chart, and hides
     * the label when it lifts. Returning true consumes every event, so the chart's own touch
     * handling does not run.
     */
    class SleepTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    sleepLabel.setVisibility(View.INVISIBLE);
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_DOWN:
                    sleepLabel.setVisibility(View.VISIBLE);
                    // This is null when the touch hits no entry. The label stays visible with its
                    // previous text.
                    com.github.mikephil.charting.data.Entry h1 = lineGraphSteps.getEntryByTouchPoint(event.getX(), event.getY());
                    if (h1 == null) {
                        break;
                    }
                    com.github.mikephil.charting.interfaces.datasets.ILineDataSet tempLineGraph = lineGraphSteps.getLineData().getDataSets().get(0);

                    for(int i = 0; i <= h1.getX(); i++) {
                        tempLineGraph.getEntryForIndex(i).getY();
                    }
                    // The entry is looked up by index using its x value. This is valid because the
                    // data set is sorted and every x from 0 upward is present, so index and x
                    // coincide.
                    float count = tempLineGraph.getEntryForIndex((int) h1.getX()).getY();
                    String day = new String();
                    // In the week view x is used directly as an index into the weekdays array,
                    // with 0 as the first day of the week range.
                    if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_week) {
                        String[] daysWeek= mContext.getResources().getStringArray(R.array.weekdays);
                        day = daysWeek[(int) h1.getX()];
                        // If the formatter throws IllegalStateException, only the day name is
                        // shown.
                        try {
                            sleepLabel.setText(day + ", " +WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) count) + " " + mContext.getResources().getString(R.string.hrs_minutes_unit));
                        } catch(IllegalStateException e) {
                            sleepLabel.setText(day);
                            e.printStackTrace();
                        }
                    }

                    // In the month view x is the day of the month minus 1. A Calendar set to that
                    // day gives the weekday and the month name.
                    if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_month) {
                        Calendar duration = Calendar.getInstance();
                        duration.set(Calendar.DAY_OF_MONTH,(int)h1.getX()+1);
                        String[] daysWeek= mContext.getResources().getStringArray(R.array.weekdays);
                        String[] days = mContext.getResources().getStringArray(R.array.months_array);
                        // (DAY_OF_WEEK+5)%7 maps Monday to 0 and Sunday to 6. For example, Sunday
                        // (1) gives 6%7 = 6, and Monday (2) gives 7%7 = 0. The month name uses
                        // Calendar.MONTH, which counts from 0.
                        day = daysWeek[(duration.get(Calendar.DAY_OF_WEEK)+5)%7] + " " + ((int)h1.getX()+1) + " " + days[duration.get(Calendar.MONTH)];
                        try {
                            sleepLabel.setText(day + ", " + WatchHelper.formatDurationSecondsAsHoursColonMinutes((int) count) + " " + mContext.getResources().getString(R.string.hrs_minutes_unit));
                        } catch(IllegalStateException e) {
                            sleepLabel.setText(day);
                            e.printStackTrace();
                        }
                    }

                    return true;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Returns the full month name for a 0-based month index in the default locale. Indices outside
     * 0..11 return "wrong".
     */
    String getMonthForInt(int num) {
        String month = "wrong";
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        if (num >= 0 && num <= 11 ) {
            month = months[num];
        }
        return month;
    }



    /**
     * A highlight that also carries a sleep event type, which the marker reads in refreshContent
     * to choose its line style. It is placed at the given x with y 0 on data set 0.
     */
    static class SleepMarkerEntry extends com.github.mikephil.charting.highlight.Highlight {
        final SleepEventType type;

        public SleepMarkerEntry(int x, SleepEventType type) {
            super(x, 0, 0);
            this.type = type;
        }
    }

    enum SleepEventType {
        ALARM, RECORDING_START, RECORDING_END
    };

    /**
     * Builds a new layout manager and adapter on each call, passing the mode string, the full
     * history and the callback.
     */
    private void initRecyclerView() {
        linearLayoutManager = new LinearLayoutManager(getContext());


        adapterData = this.getFirstData();
        recyclerView = root.findViewById(R.id.recycler_view);
        // Nested scrolling is turned off so the list scrolls together with the enclosing
        // NestedScrollView and does not scroll on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        mScrollView = root.findViewById(R.id.scroll_view);
        // If none of the three period buttons is checked, no adapter is built and the one from the
        // previous call is set again.
        if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_day) {
            recyclerViewAdapter = new SleepHistoryAdapter(getContext(), adapterData, recyclerView, lastThirtyDaysData, "day", communication, getLatchedActivity().getSupportFragmentManager());

        } else if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_week) {
            recyclerViewAdapter = new SleepHistoryAdapter(getContext(), adapterData, recyclerView, lastThirtyDaysData, "week", communication, getLatchedActivity().getSupportFragmentManager());

        } else if(pickerPeriodSleep.getCheckedRadioButtonId() == R.id.button_month) {
            recyclerViewAdapter = new SleepHistoryAdapter(getContext(), adapterData, recyclerView, lastThirtyDaysData, "month", communication, getLatchedActivity().getSupportFragmentManager());
        }
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerViewAdapter.notifyDataSetChanged();


        recyclerView.invalidate();
    }
    /**
     * Bar data set whose colour is chosen per entry from the stage value instead of cycling
     * through the colour list.
     */
    public class SleepBarDataSet extends com.github.mikephil.charting.data.BarDataSet {
        public SleepBarDataSet(List<com.github.mikephil.charting.data.BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            // Values up to 1 get colour 0, up to 2 colour 1, and up to 3 colour 2, so for example
            // 2.5 gets colour 2. Values above 3 fall back to colour 0, and values with a Y above 1
            // require at least three colours.
            if(getEntryForIndex(index).getY() <= 1)
                return mColors.get(0);
            else if(getEntryForIndex(index).getY() <= 2)
                return mColors.get(1);
            else if(getEntryForIndex(index).getY() <= 3)
                return mColors.get(2);
            else
                return mColors.get(0);
        }
    }
}
