/*
 * Shows one recorded heart-rate session from the band as a line chart plus summary boxes.
 * onCreateView reads the session ids and the chosen id from the arguments, then getData loads that
 * session's samples into arrayListTemp and fills the date and hour labels, and configureData
 * derives min, max, average, zone percentages and the widths of three zone bars. updateAll writes
 * the boxes at once and posts a runnable that rebuilds the chart, colours it by the zones reached
 * and sets the progress ring. Zones are fractions of 220 minus the user's age. The arrows cycle
 * through sessions, and sync events or onNewData redraw on the UI thread.
 */
package com.valvator.applications.chronometer.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.HeartRateSample;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.TipsFragment;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen for a single heart-rate session; it registers itself as a band listener only between
 * onResume and onPause.
 */
public class HrmSessionFragment extends BaseScreen
        implements View.OnClickListener, BandEventListener {

    /**
     * Filled in place by oldestActivityDate; it is an output holder, not read elsewhere here.
     */
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
    private LineChart lineGraphHrm;
    private List<Float> dataHrm;
    private List<HeartRateSample> sensorsHRMList;
    /**
     * Database ids of the sessions that can be browsed with the arrows; never null after
     * onCreateView, possibly empty.
     */
    private long[] hrmSessions;
    /**
     * Position in hrmSessions of the session on screen, not a database id.
     */
    private int currentSession;

    private org.joda.time.LocalDate date;
    org.joda.time.format.DateTimeFormatter dateTimeFormatter;

    private int colorOuter;
    private View root;
    private boolean isToday = true;
    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    private Drawable marker;
    /**
     * Statistics of the current session, written by configureData and read by updateAll and the
     * display methods.
     */
    private Float minValue = 0f;
    private Float maxValue = 0f;
    private Float averageValue = 0f;
    private Float lowValue = 0f;
    private Float moderateValue = 0f;
    private Float intenseValue = 0f;
    // Value to be displayed on minimum axis
    private Float minValueToDisplay;
    // Value to be displayed on maximum axis
    private Float maxValueToDisplay;
    /**
     * Fractions of the maximum heart rate (220 minus age) that bound the zones: above 0.5 counts
     * as low, above 0.7 as moderate, above 0.85 as intense.
     */
    private Float restHeartRateThreshold = 0.5f;
    private Float fatBurningHeartRateThreshold = 0.7f;
    private Float cardioHeartRateThreshold = 0.85f;
    private TextView dayLabel;
    private TextView hrmLabel;


    private TextView textViewMinValue;
    private TextView textViewMaxValue;
    private TextView textViewAverageValue;
    private TextView textViewLowValue;
    private TextView textViewModerateValue;
    private TextView textViewIntenseValue;
    private TextView textViewHourStart;
    private TextView textViewHourMiddle;
    private TextView textViewHourStop;

    /**
     * Handler created on the thread that builds the fragment, which updateAll uses to post the
     * chart redraw.
     */
    private Handler mHandler = new Handler();
    private long timeStampStart;
    private long timeStampStop;
    private RelativeLayout progressSpinner;
    private View arrowLeft;
    private View arrowRight;
    /**
     * Set by a sync end event so the next redraw animates the ring instead of jumping, then
     * cleared.
     */
    private boolean justSynced;

    Database database = Database.database();
    UserSettings userSettings = database.userConfig();
    UserProfile userProfile = userSettings.user();

    private ArrayList arrayList = new ArrayList();
    /**
     * Heart rate values of the current session as Float objects, in sample order; configureData
     * also exposes it as dataHrm.
     */
    private ArrayList arrayListTemp = new ArrayList();
    private ArrayList FinalarrayList = new ArrayList();

    /**
     * Baseline highlights that a touch adds to and that lifting the finger restores.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();

    /**
     * Shared runnable so band callbacks can hand updateAll to the UI thread.
     */
    private final Runnable updateAllRunnable = new Runnable()
    {
        public void run()
        {
            updateAll();
        }
    };

    /**
     * Builds the view, picks the session to show and prepares data before the first redraw, which
     * onResume triggers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.chronometer_fragment_hrm, container, false);
        lineGraphHrm =  root.findViewById(R.id.lineGraphHrm);
        arrowLeft =  root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight =  root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);
        dayLabel = root.findViewById(R.id.day_label);
        hrmLabel = root.findViewById(R.id.graph_marker);
        hrmLabel.setVisibility(View.INVISIBLE);

        textViewMinValue = root.findViewById(R.id.text_view_minimum_value);
        textViewAverageValue = root.findViewById(R.id.text_view_average_value);
        textViewMaxValue = root.findViewById(R.id.text_view_maximum_value);
        textViewLowValue = root.findViewById(R.id.text_view_low_value);
        textViewModerateValue = root.findViewById(R.id.text_view_moderate_value);
        textViewIntenseValue = root.findViewById(R.id.text_view_intense_value);
        textViewHourStart = root.findViewById(R.id.hrm_hour_start_graph);
        textViewHourMiddle= root.findViewById(R.id.hrm_hour_middle_graph);
        textViewHourStop = root.findViewById(R.id.hrm_hour_stop_graph);
        progressSpinner = root.findViewById(R.id.uv_progress_spinner);
        progressSpinner.setOnClickListener(this);
        dateTimeFormatter = org.joda.time.format.DateTimeFormat.forStyle("-S");
        Bundle b = getArguments();

        // A "Day" argument moves date back that many days before date is reset to today just
        // below.
        if (b != null) {
            date = new org.joda.time.LocalDate();
            Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
            int dayf = b.getInt("Day");
            Log.d("CC","daydayday : " + dayf);
            gotodate(dayf);
        }
        date = new org.joda.time.LocalDate();

        // "dbids" lists the session ids; a missing array becomes empty so later length checks
        // work.
        hrmSessions = b != null ? b.getLongArray("dbids") : null;
        if (hrmSessions == null)
            hrmSessions = new long[0];
        int index = b != null ? b.getInt("index") : 0;

        // Maps the requested id to its position. With dbids {5, 9, 12} and index 9, currentSession
        // becomes 1; with no match it stays 0.
        for (int i = 0; i < hrmSessions.length; i++) {
            if (index == hrmSessions[i]) {
                currentSession = i;
            }
        }
        // getData must run before configureData, which reads arrayListTemp. configureGraph runs
        // while dataHrm is still null on first creation, so it sets a 0 to 10 axis that
        // configureData then replaces.
        getData();
        configureGraph();
        configureData();

        return root;
    }

    /**
     * Loads the samples of hrmSessions[currentSession] and sets the date label and the start,
     * middle and end hour labels from their timestamps.
     */
    private void getData() {
        // Cleared first so an empty session list leaves no values from the previous session.
        arrayListTemp.clear();
        if (hrmSessions.length == 0)
            return;
        sensorsHRMList = ActivityStore2.getInstance().returnHRMSlotFromDatabase(hrmSessions[currentSession]);
        if (sensorsHRMList != null) {
            // Colloquial Date Set
            timeStampStart = sensorsHRMList.get(0).timestamp;
            timeStampStop = sensorsHRMList.get(sensorsHRMList.size() -1).timestamp;
            String dateColloquialHRM = getColloquialDateShort(new Date(timeStampStart * 1000));
            String dateGlue = dateTimeFormatter.print(timeStampStart *1000);
            dayLabel.setText(getString(R.string.chronometer_hrm_date_format, dateColloquialHRM, dateGlue));
            //Set Hours
            textViewHourStart.setText(getTimeFormTimeStamp(timeStampStart));
            // Midpoint of the session: start 1000 and stop 4600 give 2800.
            textViewHourMiddle.setText(getTimeFormTimeStamp(timeStampStart + (timeStampStop - timeStampStart) / 2 ));
            textViewHourStop.setText(getTimeFormTimeStamp(timeStampStop));

            for (int y = 0; y < sensorsHRMList.size(); y++) {
                arrayListTemp.add(Float.valueOf(sensorsHRMList.get(y).mHRM));
            }
        }
    }

    /**
     * Derives axis range, average, zone percentages and zone bar weights from arrayListTemp.
     */
    private void configureData() {
        dataHrm = new ArrayList<Float>();
        // dataHrm becomes the same list object as arrayListTemp, so later getData calls change
        // what the chart reads.
        dataHrm = arrayListTemp;

        if (arrayListTemp.size() > 0) {
            // Get Minimum and Maximum value from data
            minValue = (float) arrayListTemp.get(0);
            maxValue = (float) arrayListTemp.get(0);
            for (int i = 0; i < arrayListTemp.size(); i++) {
                if ((float) arrayListTemp.get(i) > maxValue) {
                    maxValue =  (float) arrayListTemp.get(i);
                }
                if ((float) arrayListTemp.get(i) < minValue) {
                    minValue =  (float) arrayListTemp.get(i);
                }
            }
            // Add blank space on minimum and maximum axis
            minValueToDisplay = minValue - 4f;
            maxValueToDisplay = maxValue + 4f;
            if( minValue % 10 == 0){
                minValueToDisplay = minValueToDisplay - 10f;
            }else{
                minValueToDisplay = (float) (Math.floor(minValueToDisplay / 10f) * 10);
            }
            if( maxValue % 10 == 0){
                maxValueToDisplay = maxValueToDisplay + 10f;
            }else{
                maxValueToDisplay = (float) (Math.ceil(maxValueToDisplay / 10f) * 10);
            }
            // Calculate Average value
            averageValue = 0f;
            for (int i = 0; i < arrayListTemp.size(); i++) {
                averageValue += (float) arrayListTemp.get(i) / arrayListTemp.size();
            }
        }else{
            minValue = 0f;
            maxValue = 0f;
            minValueToDisplay = 0f;
            maxValueToDisplay = 0f;
            averageValue = 0f;
        }
        if (arrayListTemp.size() > 0) {
            // Get heart rate thresholds
            float maxHrm = 220  - getAgeOfUser();
            float restHrm = restHeartRateThreshold * maxHrm;
            float fatBurrunningHrm = fatBurningHeartRateThreshold * maxHrm;
            float cardioHrm = cardioHeartRateThreshold * maxHrm;
            int low = 0;
            int moderate = 0;
            int intense = 0;
            // Runs through the dataList
            for (int i = 0; i < arrayListTemp.size(); i++) {
                float item =  (float) arrayListTemp.get(i);
                if (item > restHrm && item <= fatBurrunningHrm ){
                    low++;
                }else if (item > fatBurrunningHrm && item <= cardioHrm){
                    moderate++;
                }else if (item > cardioHrm){
                    intense++;
                }
            }
            // Percent of all samples in each zone, e.g. 30 low samples of 120 give 25.
            lowValue = (100 * low) / (float) arrayListTemp.size();
            moderateValue = (100 * moderate) / (float) arrayListTemp.size();
            intenseValue = (100 * intense) / (float) arrayListTemp.size();
        }

        // Each bar keeps a weight of 0.03 when its zone is 0 so it stays visible; otherwise the
        // weight is the percentage over 100, e.g. 25 gives 0.25.
        double w1 = 0.03;
        double w2 = 0.03;
        double w3 = 0.03;

        if (intenseValue != 0f){
            w3 = ((double)intenseValue.floatValue() * 0.01);
        }
        if (moderateValue != 0f){
            w2 = ((double)moderateValue.floatValue() * 0.01);
        }
        if (lowValue != 0f){
            w1 = ((double)lowValue.floatValue() * 0.01);
        }
        // Variable for dp conversion
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Zero width with a weight lets the LinearLayout split the row among view1, view2 and
        // view3 in proportion to w1, w2 and w3.
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                (float) w3
        );

        params3.topMargin = (int)(2 * scale);
        params3.bottomMargin = (int)(2 * scale);
        params3.setMarginStart((int)(10 * scale));
        params3.setMarginEnd((int)(2 * scale));

        root.findViewById(R.id.view3).setLayoutParams(params3);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                (float) w2
        );
        params2.topMargin = (int)(2 * scale);
        params2.bottomMargin = (int)(2 * scale);
        params2.setMarginStart((int)(10 * scale));
        params2.setMarginEnd((int)(2 * scale));
        root.findViewById(R.id.view2).setLayoutParams(params2);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                (float) w1
        );
        params1.topMargin = (int)(2 * scale);
        params1.bottomMargin = (int)(2 * scale);
        params1.setMarginStart((int)(10 * scale));
        params1.setMarginEnd((int)(2 * scale));
        root.findViewById(R.id.view1).setLayoutParams(params1);
    }

    public static HrmSessionFragment newInstance() {
        // Create new instance of this fragment
        return new HrmSessionFragment();
    }

    /**
     * Listener registration here is paired with removal in onPause so band events only reach a
     * visible screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume HRM", "IsCalled");
        BandEventDispatcher.addBandEventListener(this);
        // Refreshes date while on today so a screen resumed after midnight follows the new day.
        if (isToday) {
            date = new org.joda.time.LocalDate();
        }
        Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);

        updateAll();

        // The title is set only when the parent view is not a ViewPager, i.e. when the screen
        // stands on its own.
        String ClassName = getView().getParent().getClass().getName();
        Log.i("XXClassName", ClassName);
        if (!ClassName.equals("android.support.v4.view.ViewPager")) {
            setTitle("HRM");
        }
        configureGraph();
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Sets chart options that do not depend on the data: formatter for the left axis, no right
     * axis, description, x axis, legend, gestures or zoom, and the custom touch listener.
     */
    private void configureGraph() {

        // No information for averages if there is no data yet
        if (dataHrm == null) {
            minValue = 0f;
            maxValue = 0f;
            averageValue = 0f;
            minValueToDisplay = 0f;
            maxValueToDisplay = 10f;
        }

        // Y-Axis defined
        lineGraphHrm.getAxisLeft().setValueFormatter(new HrmValueFormatter());

        // Y-Axis right
        YAxis rightAxis = lineGraphHrm.getAxisRight();
        rightAxis.setEnabled(false);

        // Description Label
        Description desc = lineGraphHrm.getDescription();
        desc.setEnabled(false);

        // X-Axis Disabled
        XAxis xAxis = lineGraphHrm.getXAxis();
        xAxis.setEnabled(false);

        // Turns off the chart's own touch handling; HrmTouchListener, set below, drives highlights
        // and the label instead.
        lineGraphHrm.setTouchEnabled(false);

        // disable scaling and dragging
        lineGraphHrm.setDragEnabled(false);
        lineGraphHrm.setScaleEnabled(false);

        lineGraphHrm.setDoubleTapToZoomEnabled(false);

        lineGraphHrm.setDrawGridBackground(false);
        lineGraphHrm.setBorderColor(0xff808080);

        Legend l = lineGraphHrm.getLegend();
        l.setEnabled(false);

        lineGraphHrm.setOnTouchListener(new HrmTouchListener());

    }

    /**
     * Writes the summary boxes immediately, then posts the chart rebuild through mHandler to run a
     * millisecond later.
     */
    private void updateAll() {

        // Display Min, Max, Average, Low, Moderate and Intense values
        displayValuesInAllBoxes();

        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                lineGraphHrm.clear();
                // The axis range comes from configureData, or the 0 to 10 fallback.
                lineGraphHrm.getAxisLeft().setAxisMinimum(minValueToDisplay);
                lineGraphHrm.getAxisLeft().setAxisMaximum(maxValueToDisplay);

                ArrayList<Entry> yEntriesHrm = new ArrayList<>();
                ArrayList<String> xEntriesHrm = new ArrayList<>();
                LinkedList<Highlight> highlights = new LinkedList<>();


                if (dataHrm != null) {
                    for (int i = 0; i < dataHrm.size() ; i++){

                        // Each sample becomes an entry whose x is its index, which is also stored
                        // as the entry's data and later used to look up the sample's timestamp.
                        Float floatX = dataHrm.get(i);
                        Entry entryAdded = new Entry(i,floatX);
                        // turn your data into Entry objects
                        if (i >= 0) {
                            entryAdded.setData(i);
                        }

                        yEntriesHrm.add(entryAdded);

                        // Half-hour labels from the index: i = 3 gives "1:30".
                        xEntriesHrm.add(String.format("%d:%02d", i / 2, i % 2 * 30));
                    }
                }

                LineDataSet set1 = new LineDataSet(yEntriesHrm, null);

                set1.setCircleSize(0f);
                set1.setLineWidth(3f);
                set1.setCubicIntensity(0.1f);
                set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                set1.setDrawCircleHole(false);
                set1.setDrawFilled(true);
                set1.setDrawValues(false);
                set1.setDrawCircles(false);
                set1.setDrawHorizontalHighlightIndicator(false);
                set1.setHighlightLineWidth(2f);

                // get Heart Rate Zone
                float max = 220  - getAgeOfUser();
                float low = restHeartRateThreshold * max;
                float moderate  = fatBurningHeartRateThreshold * max;
                float intense  = cardioHeartRateThreshold * max;
                // The session maximum chooses how many coloured bands the gradient has, from one
                // up to four.
                Float heartRate = maxValue;

                List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                // Colour the line with one band per heart rate zone reached
                if (heartRate <= low) {
                    float height = lineGraphHrm.getHeight();
                    Paint paint = lineGraphHrm.getRenderer().getPaintRender();

                    int[] color = new int[]{0xff499d34, 0xff499d34};
                    LinearGradient linearGradient = new LinearGradient(0, 0, 0, height, color, new float[]{0, 1}, Shader.TileMode.MIRROR);
                    paint.setShader(linearGradient);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);

                } else if (heartRate > low && heartRate <= moderate) {
                    // Each stop is the fraction of the axis span above a bound, measured from the
                    // top. Axis 50 to 140 with the low bound at 95 gives (140 - 95) / 90 = 0.5,
                    // and the colours change between 0.47 and 0.53.
                    float yellow = (maxValueToDisplay - low) / (maxValueToDisplay - minValueToDisplay);
                    float height = lineGraphHrm.getHeight();
                    // The shader is placed on the renderer's own Paint object, and that same
                    // object is then registered for the grid background slot.
                    Paint paint = lineGraphHrm.getRenderer().getPaintRender();

                    int[] color = new int[]{0xfff7dd55, 0xfff7dd55, 0xff499d34, 0xff499d34};
                    LinearGradient linearGradient = new LinearGradient(0, 0, 0, height, color, new float[]{0, yellow - 0.03f, yellow + 0.03f, 1}, Shader.TileMode.MIRROR);
                    paint.setShader(linearGradient);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);

                } else if (heartRate > moderate && heartRate <= intense) {
                    float yellow = (maxValueToDisplay - low) / (maxValueToDisplay - minValueToDisplay);
                    float orange = (maxValueToDisplay - moderate) / (maxValueToDisplay - minValueToDisplay);
                    float height = lineGraphHrm.getHeight();
                    Paint paint = lineGraphHrm.getRenderer().getPaintRender();

                    int[] color = new int[]{0xfff0883c, 0xfff0883c, 0xfff7dd55, 0xfff7dd55, 0xff499d34, 0xff499d34};
                    LinearGradient linearGradient = new LinearGradient(0, 0, 0, height, color, new float[]{0, orange - 0.03f, orange + 0.03f, yellow - 0.03f, yellow + 0.03f, 1}, Shader.TileMode.MIRROR);
                    paint.setShader(linearGradient);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);

                } else if (heartRate > intense) {
                    float yellow = (maxValueToDisplay - low) / (maxValueToDisplay - minValueToDisplay);
                    float orange = (maxValueToDisplay - moderate) / (maxValueToDisplay - minValueToDisplay);
                    float red = (maxValueToDisplay - intense) / (maxValueToDisplay - minValueToDisplay);

                    float height = lineGraphHrm.getHeight();
                    Paint paint = lineGraphHrm.getRenderer().getPaintRender();

                    int[] color = new int[]{0xffe93323, 0xffe93323, 0xfff0883c, 0xfff0883c, 0xfff7dd55, 0xfff7dd55, 0xff499d34, 0xff499d34};
                    LinearGradient linearGradient = new LinearGradient(0, 0, 0, height, color, new float[]{0, red - 0.03f, red + 0.03f, orange - 0.03f, orange + 0.03f, yellow - 0.03f, yellow + 0.03f, 1}, Shader.TileMode.MIRROR);
                    paint.setShader(linearGradient);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);
                }

                // The fill enabled earlier is switched off again here, so the line is drawn
                // without fill.
                set1.setDrawFilled(false);
                set1.setFillColor(0xffff9b4c);
                set1.setFillAlpha(255);
                dataSets.add(set1); // add the datasets

                // create a data object with the datasets
                LineData data = new LineData(dataSets);

                lineGraphHrm.setData(data);

                // highlights is empty in this method, so this clears the baseline and any
                // highlight left on the chart.
                fixedHighlights.clear();
                fixedHighlights.addAll(highlights);
                lineGraphHrm.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

                // The ring shows the session maximum as a share of 220 minus age: max 152 at age
                // 30 gives 80, so the ring gets 0.8 and the text shows 80.
                if (maxValue != 0f) {
                    ProgressRing progressBar = root.findViewById(R.id.uv_progress_ring);
                    float progress = ((float) maxValue / (220 - getAgeOfUser())) * 100;
                    if (justSynced) {
                        progressBar.animateProgress(progress / 100);
                        justSynced = false;
                    } else {
                        progressBar.setProgress(progress / 100);
                    }
                    // getString throws IllegalStateException when the fragment is not attached,
                    // which can happen because this runs after a delay.
                    try {
                        TextView textView = root.findViewById(R.id.uv_progress_spinner_text);
                        textView.setText(getString(R.string.maximum_heart_rate, (int) progress));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1);
    }

    /**
     * True when date is before today or before the newest stored activity day.
     */
    private boolean canMoveForward() {
        DataFormat.CalendarDate newestActivity = new DataFormat.CalendarDate();
        Database.database().mostRecentActivityDate(newestActivity, DataFormat.TimeMode.HOST_LOCAL);
        org.joda.time.LocalDate latest = new org.joda.time.LocalDate(newestActivity.year, newestActivity.month, newestActivity.day);
        org.joda.time.LocalDate tom = org.joda.time.LocalDate.now();

        boolean notTom = (date.compareTo(tom) < 0);
        boolean notNew = (date.compareTo(latest) < 0);

        return notTom || notNew;
    }

    /**
     * Both successful and failed sync ends redraw with animation. If no activity is latched,
     * justSynced stays set and the next redraw animates instead.
     */
    public void bandEvent(BandEvent bandEvent) {
        Activity activity = getLatchedActivity();
        switch(bandEvent.event){
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (activity != null)
                {
                    activity.runOnUiThread(updateAllRunnable);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each arrow moves date by one day and steps to the previous or next session with wraparound.
     * With 0 or 1 sessions only the date changes and nothing is reloaded.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.arrow_left) {
            date = date.plusDays(-1);
            checkIsToday();
            if (hrmSessions.length > 1) {
                // With three sessions, going left from position 0 wraps to 2.
                if (currentSession == 0) {
                    currentSession = hrmSessions.length - 1;
                } else {
                    currentSession = currentSession - 1;
                }
                // Reload, recompute and redraw in this order, since each step reads what the
                // previous one wrote.
                getData();
                configureData();
                updateAll();
            }
        } else if (id == R.id.arrow_right) {
            date = date.plusDays(1);
            checkIsToday();
            if (hrmSessions.length > 1) {
                // Going right from the last position wraps to 0.
                if (currentSession == hrmSessions.length - 1) {
                    currentSession = 0;
                }else{
                    currentSession = currentSession + 1;
                }
                getData();
                configureData();
                updateAll();
            }
        } else if (id == R.id.uv_progress_spinner) {
            TipsFragment tipsFragment = new TipsFragment();

            showScreen(tipsFragment);
        }
    }

    /**
     * Kept in step with date so onResume knows whether to move date to the current day.
     */
    private void checkIsToday() {
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    /**
     * Moves date back dayf days, so 2 means two days ago.
     */
    private void gotodate(int dayf) {
        date = date.plusDays(-dayf);
        checkIsToday();
        updateAll();
    }

    @SuppressLint("SetTextI18n")
    private void displayMinAverageMaxValues()  {
        if (arrayListTemp.size() > 0) {
            String minText = String.format("%.0f", minValue) + " bpm";
            String maxText = String.format("%.0f", maxValue) + " bpm";
            String averageText = String.format("%.0f", averageValue) + " bpm";
            SpannableString s = new SpannableString(minText);
            SpannableString s1 = new SpannableString(maxText);
            SpannableString s2 = new SpannableString(averageText);

            ChronometerUtils.setFontSizeForPath(s,
                    " bpm",
                    (int) (textViewMinValue.getTextSize()) - 35);
            ChronometerUtils.setFontSizeForPath(s1,
                    " bpm",
                    (int) (textViewMaxValue.getTextSize()) - 35);
            ChronometerUtils.setFontSizeForPath(s2,
                    " bpm",
                    (int) (textViewAverageValue.getTextSize()) - 35);

            textViewMinValue.setText(s);
            textViewMaxValue.setText(s1);
            textViewAverageValue.setText(s2);
        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

    @SuppressLint("SetTextI18n")
    private void displayLowModerateIntenseValues()  {
        if (arrayListTemp.size() > 0) {
            String lowText = String.format("%.0f", lowValue) + "%";
            String moderateText = String.format("%.0f", moderateValue) + "%";
            String intenseText = String.format("%.0f", intenseValue) + "%";

            textViewLowValue.setText(lowText);
            textViewModerateValue.setText(moderateText);
            textViewIntenseValue.setText(intenseText);
        } else {
            textViewLowValue.setText("n/a");
            textViewModerateValue.setText("n/a");
            textViewIntenseValue.setText("n/a");
        }
    }

    private void displayValuesInAllBoxes() {
        // Min, Max and Average Value
        displayMinAverageMaxValues();

        // Intense, Moderate and Low Value
        displayLowModerateIntenseValues();
    }

    /**
     * Same UI-thread redraw as a sync event, but it leaves justSynced unchanged, so the ring jumps
     * unless a sync set the flag.
     */
    @Override
    protected void onNewData() {
        Activity activity = getLatchedActivity();
        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }
    //Get Age to calculate bpm
    private int getAgeFromBirthDate(int year, int month, int day) {
        // Load calendar instances
        int ageInt = 0;
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // Set Date of birthday (Calendar months are zero-based)
        dob.set(year, month - 1, day);

        ageInt = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if(today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR))
        {
            ageInt--;
        }
        return new Integer(ageInt);
    }

    private int getAgeOfUser(){

        // birthDate is in seconds and formatted as yyyy-MM-dd, so the fixed substrings 0-4, 5-7
        // and 8-10 are year, month and day.
        ZoneOverrideDateFormat dateFormat = new ZoneOverrideDateFormat("yyyy-MM-dd");
        String birthDateString = String.valueOf(dateFormat.format(userProfile.birthDate() * 1000L));

        int year = Integer.parseInt(birthDateString.substring(0, 4));
        int mois = Integer.parseInt(birthDateString.substring(5, 7));
        int jour = Integer.parseInt(birthDateString.substring(8, 10));

        return getAgeFromBirthDate(year, mois, jour);
    }

    /**
     * Formats a timestamp in seconds as date and time in the default time zone.
     */
    public String getDatafTimeStamp(long timeStampInLong){
        Date timeStampDate = new Date(timeStampInLong*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(timeStampDate);
    }

    /**
     * Formats a timestamp in seconds as 24-hour hour and minute, used for the hour labels and the
     * touch label.
     */
    public String getTimeFormTimeStamp(long timeStampInLong){
        Date timeStampDate = new Date(timeStampInLong*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(timeStampDate);
    }

    /**
     * Left axis labels: "###" prints no decimals, so 72.6 becomes "73 bpm".
     */
    public class HrmValueFormatter implements IAxisValueFormatter
    {
        private DecimalFormat mFormat;
        public HrmValueFormatter() {
            mFormat = new DecimalFormat("###");
        }
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value) + " bpm"  ;
        }
    }

    /**
     * While a finger is down or moving, the touched point is highlighted on top of the baseline
     * and the label shows its bpm and sample time. Lifting the finger hides the label and restores
     * the baseline. It returns true, so the chart gets no touch events.
     */
    class HrmTouchListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float clickY = event.getY();
            float clickX = event.getX();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:{
                    Highlight h = lineGraphHrm.getHighlightByTouchPoint(clickX,clickY);
                    if (h != null) {
                        // Copies the baseline into a one-larger array and puts the touched
                        // highlight last.
                        Highlight[] tmp = new Highlight[fixedHighlights.size()+1];
                        fixedHighlights.toArray(tmp);
                        tmp[tmp.length-1] = h;
                        lineGraphHrm.highlightValues(tmp);
                    }

                    if (h != null) {
                        hrmLabel.setVisibility(View.VISIBLE);
                        Entry e = lineGraphHrm.getEntryByTouchPoint(clickX, clickY);
                        if (e != null) {
                            // The entry's x is the sample index, matching sensorsHRMList because
                            // the entries were built from the same samples in order.
                            String tack = getTimeFormTimeStamp(sensorsHRMList.get((int) e.getX()).timestamp);
                            // An entry value of -500 is shown as 0 bpm.
                            if (e.getY() == -500) {
                                hrmLabel.setText(getResources().getString(R.string.chronometer_hrm_format, (double) 0, tack));
                            } else {
                                hrmLabel.setText(getResources().getString(R.string.chronometer_hrm_format, e.getY(), tack));
                            }
                        } else {
                            hrmLabel.setText("");
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    hrmLabel.setVisibility(View.INVISIBLE);

                    lineGraphHrm.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

                    break;
                }
            }

            return true;
        }
    }

}
