/*
 * Shows one heart-rate recording as statistics, zone bars, a zone-colored line chart, and a list
 * of all stored sessions below it. onCreateView reads the samples from the "hrms" argument in
 * getData, which also fills the shared arrayListTemp and the time labels. configureData then
 * derives min, max, average, y-axis bounds and zone percentages from that list, and configureGraph
 * styles the chart. updateAll is posted to run after layout and draws the data over a vertical
 * gradient split at the zone thresholds. Tapping a session row opens HrmSessionFragment for that
 * session's id, and touching the chart shows the bpm and time of the nearest sample.
 */
package com.valvator.applications.chronometer.history;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.RecordingSpan;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.ProgressRing;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.fragments.HrmSessionFragment;
import com.valvator.applications.chronometer.fragments.ResponseListener;
import com.valvator.applications.chronometer.fragments.SessionAdapter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Zone thresholds come from a maximum heart rate of 220 minus the age from getAgeOfUser. With the
 * fixed age of 32 that is 188 bpm, so the rest, fat-burning and cardio thresholds are 94, 131.6
 * and 159.8 bpm.
 */
public class HrmScreen extends BaseScreen implements View.OnClickListener {


    /**
     * Joda formatter for the session start time in the dayLabel; style "-S" prints the time in
     * short form and omits the date.
     */
    org.joda.time.format.DateTimeFormatter tfStart;
    private View root;
    private LineChart lineGraphHrm;
    private TextView textViewMinValue;
    private TextView textViewAverageValue;
    private TextView textViewMaxValue;
    private TextView textViewLowValue;
    private TextView textViewModerateValue;
    private TextView textViewIntenseValue;

    private TextView textViewHourStart;
    private TextView textViewHourMiddle;
    private TextView textViewHourStop;

    private TextView hrmLabel;

    private TextView dayLabel;
    /**
     * Set by configureData to the same list object as arrayListTemp, not a copy, so updateAll
     * plots exactly the values getData collected.
     */
    private List<Float> dataHrm;
    private RelativeLayout progressSpinner;

    /**
     * Statistics in bpm over all samples. They stay 0 when there are no samples, and updateAll
     * uses that to skip the progress ring.
     */
    private Float minValue = 0f;
    private Float maxValue = 0f;
    private Float averageValue = 0f;

    private Float lowValue = 0f;
    private Float moderateValue = 0f;
    private Float intenseValue = 0f;

    /**
     * Y-axis bounds: the sample range widened by 4 bpm on each side and then pushed out to a
     * multiple of 10.
     */
    private Float minValueToDisplay;
    private Float maxValueToDisplay;


    /**
     * Fractions of the maximum heart rate. They mark the lower edges of the low, moderate and
     * intense zones.
     */
    private Float restHeartRateThreshold = 0.5f;
    private Float fatBurningHeartRateThreshold = 0.7f;
    private Float cardioHeartRateThreshold = 0.85f;


    /**
     * First and last sample times in seconds since the epoch; each use multiplies them by 1000 to
     * get milliseconds.
     */
    private long timeStampStart;
    private long timeStampStop;

    /**
     * Raw list of Float bpm values, one per sample and in sample order, so index i matches
     * sensorsHRMList.get(i) and chart entry x = i.
     */
    private ArrayList arrayListTemp = new ArrayList();

    /**
     * Samples of the session being shown, taken once from the "hrms" argument.
     */
    private List<HeartRateSample> sensorsHRMList;
    /**
     * Every stored session, in the order the store returns them; row positions in the list view
     * index into this list.
     */
    private List<RecordingSpan> allHrmSessions;


    private LinearLayoutManager linearLayoutManager;
    private RecyclerView recyclerView;
    private NestedScrollView mScrollView;
    private SessionAdapter recyclerViewAdapter;
    /**
     * The adapter's own list, filled from allHrmSessions by getFirstData.
     */
    private List<RecordingSpan> adapterData;

    /**
     * Row-tap callback handed to SessionAdapter. The position it receives is used directly as an
     * index into allHrmSessions.
     */
    ResponseListener communication = new ResponseListener() {
        @Override
        public void respond(int _position) {

            // The session fragment gets a one-element id array with "index" 0, so it opens on that
            // single session.
            long[] ids = new long[]{allHrmSessions.get(_position).id};

            Bundle args = new Bundle();
            args.putLongArray("dbids", ids);
            args.putInt("index", 0);

            showScreen(new HrmSessionFragment(), args);

        }
    };

    //We can use same highlight for default color and onTouch
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    private org.joda.time.LocalDate date;

    /**
     * Returns an instance with no arguments. getData reads "hrms" from getArguments(), so the
     * caller must set an arguments bundle holding it before the view is created.
     */
    public static HrmScreen newInstance() {
        return new HrmScreen();
    }

    @Override
    protected void onNewData() {

    }

    @Override
    public android.view.View onCreateView(
            android.view.LayoutInflater inflater,
            android.view.ViewGroup container,
            android.os.Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.screen_hrm_fragment,
                container,
                false);

        lineGraphHrm = (LineChart) root.findViewById(R.id.graph);
        dayLabel = (TextView) root.findViewById(R.id.dayLabel);
        hrmLabel = (TextView) root.findViewById(R.id.sessionLabel);
        hrmLabel.setVisibility(View.INVISIBLE);


        textViewMinValue = (TextView) root.findViewById(R.id.textViewMinValue);
        textViewAverageValue = (TextView) root.findViewById(R.id.textViewAverageValue);
        textViewMaxValue = (TextView) root.findViewById(R.id.textViewMaxValue);
        textViewLowValue = (TextView) root.findViewById(R.id.textViewLowValue);
        textViewModerateValue = (TextView) root.findViewById(R.id.textViewModerateValue);
        textViewIntenseValue = (TextView) root.findViewById(R.id.textViewIntenseValue);

        textViewHourStart = (TextView) root.findViewById(R.id.sessionTime);
        textViewHourMiddle = (TextView) root.findViewById(R.id.sessionMidTime);
        textViewHourStop = (TextView) root.findViewById(R.id.sessionStopTime);
        progressSpinner = (RelativeLayout) root.findViewById(R.id.progress_spinner);
        // Setting a click listener makes the spinner clickable, so taps on it stop there; the
        // empty onClick then does nothing with them.
        progressSpinner.setOnClickListener(this);


        // Must be set before getData, which prints the start time with it.
        tfStart = org.joda.time.format.DateTimeFormat.forStyle("-S");

        //call and init data
        date = new org.joda.time.LocalDate();
        // Order matters: getData fills arrayListTemp and the labels, and configureData reads them.
        // configureGraph runs between them, so its null-data defaults are overwritten by
        // configureData.
        getData();
        configureGraph();
        configureData();
        // The zone gradients span the chart's height, which is known only once it is laid out.
        lineGraphHrm.post(new Runnable() {
            @Override
            public void run() {
                updateAll();
            }
        });
        initRecyclerView();


        return root;
    }

    /**
     * Starts by clearing arrayListTemp, so repeated calls never append duplicate values. The
     * samples are read only while the field is still null.
     */
    private void getData() {

        arrayListTemp.clear();
        if (sensorsHRMList == null) {

            sensorsHRMList = (ArrayList<HeartRateSample>) getArguments().getSerializable("hrms");
            // Removing the key means later reads of the arguments will not find it; after this the
            // field is the only copy.
            getArguments().remove("hrms");

        }
        if (sensorsHRMList != null) {
            // Samples are taken as already in time order: the first gives the start and the last
            // gives the end.
            timeStampStart = sensorsHRMList.get(0).timestamp;
            timeStampStop = sensorsHRMList.get(sensorsHRMList.size() - 1).timestamp;//get the last hrm to get end time

            // The day is formatted by getColloquialDateShort and the time by tfStart; both go into
            // the hrm_sessions_time string.
            String formDay = getColloquialDateShort(new Date(timeStampStart * 1000));
            String formTime = tfStart.print(timeStampStart * 1000);
            dayLabel.setText(getString(R.string.hrm_sessions_time, formDay, formTime));

            textViewHourStart.setText(getTimeFormTimeStamp(timeStampStart));
            // Midpoint in seconds, with integer division. For example, start 1000 and stop 1600
            // give 1000 + 300 = 1300.
            textViewHourMiddle.setText(getTimeFormTimeStamp((timeStampStart + ((timeStampStop - timeStampStart) / 2))));
            textViewHourStop.setText(getTimeFormTimeStamp(timeStampStop));

            // Copies each sample's mHRM as a Float so the statistics and the chart can work on one
            // plain list.
            for (int i = 0; i < sensorsHRMList.size(); i++) {
                arrayListTemp.add(Float.valueOf(sensorsHRMList.get(i).mHRM));
            }


        }
    }

    /**
     * Builds 60 synthetic samples with generatorId 4, spaced 10 seconds apart, starting from the
     * current time with the hour and minute fields set to 13 and 15.
     */
    private ArrayList<HeartRateSample> getHRMList() {

        ArrayList<HeartRateSample> hrmsList = new ArrayList<>();


        Calendar startDate = Calendar.getInstance();
        startDate.set(java.util.Calendar.HOUR, 13);
        startDate.set(Calendar.MINUTE, 15);


        int i = 0;

        for (i = 0; i < 60; i++) {

            HeartRateSample hrm = new HeartRateSample();
            hrm.generatorId = 4;
            // Calendar time is in milliseconds and samples hold seconds, so it is divided by 1000
            // before the 10-second step is added.
            hrm.timestamp = startDate.getTime().getTime() / 1000 + i * 10;
            // Random bpm between 84 and 150; both ends are included.
            hrm.mHRM = getRandomNumberInRange(84, 150);
            hrmsList.add(hrm);

        }

        return hrmsList;
    }


    /**
     * Takes seconds since the epoch and returns the hour and minute in 24-hour form in the
     * device's default time zone; a new SimpleDateFormat is built on each call.
     */
    public String getTimeFormTimeStamp(long timeStamp) {
        DateFormat formatter = new SimpleDateFormat("HH:mm");
        Date date = new Date(timeStamp * 1000);
        return formatter.format(date);
    }

    /**
     * Computes all the numbers the screen shows from arrayListTemp. It also sizes the three zone
     * bars through their layout weights, which needs root to be inflated already.
     */
    private void configureData() {

        dataHrm = new ArrayList<>();
        // Only the alias matters; the ArrayList created on the line above is replaced at once.
        dataHrm = arrayListTemp;

        // With no samples, every statistic and both axis bounds fall back to 0.
        if (arrayListTemp.size() > 0) {
            minValue = (Float) arrayListTemp.get(0);
            maxValue = (Float) arrayListTemp.get(0);
            for (int i = 0; i < arrayListTemp.size(); i++) {
                if ((Float) arrayListTemp.get(i) > maxValue) {
                    maxValue = (Float) arrayListTemp.get(i);
                }
                if ((Float) arrayListTemp.get(i) < minValue) {
                    minValue = (Float) arrayListTemp.get(i);
                }
            }

            // The 4 bpm pad keeps the extreme points off the chart edges.
            Float adjustedMinValue = minValue - 4;
            Float adjustedMaxValue = maxValue + 4;


            // Example for the lower bound: min 87 gives 83, and the floor to a multiple of 10
            // gives 80. Min 90 instead takes this branch: 90 - 4 - 10 = 76.
            if (minValue % 10 == 0) {

                minValueToDisplay = adjustedMinValue - 10;
            } else {
                minValueToDisplay = (float) (Math.floor(adjustedMinValue / 10) * 10);
            }

            // Example for the upper bound: max 143 gives 147, and the ceiling gives 150. Max 150
            // instead takes this branch: 150 + 4 + 10 = 164.
            if (maxValue % 10 == 0) {
                maxValueToDisplay = adjustedMaxValue + 10;
            } else {

                maxValueToDisplay = (float) (Math.ceil(adjustedMaxValue / 10) * 10);
            }

            // The mean is built by adding each value divided by the count. For example, [80, 100]
            // gives 40 + 50 = 90.
            averageValue = 0f;
            for (int i = 0; i < arrayListTemp.size(); i++) {
                averageValue += (Float) arrayListTemp.get(i) / arrayListTemp.size();
            }

        } else {
            minValue = 0f;
            maxValue = 0f;
            maxValueToDisplay = 0f;
            minValueToDisplay = 0f;
            averageValue = 0f;
        }


        if (arrayListTemp.size() > 0) {

            Float rest;
            Float fatBurning;
            Float cardio;

            // Age of user :
            int age = getAgeOfUser();
            // Max heart rate for user :
            int maxHeartRate = (220 - age);

            int dataInTheLowArea = 0;
            int dataInTheModerateArea = 0;
            int dataInTheIntenseArea = 0;


            // With age 32 these are 94, 131.6 and 159.8 bpm.
            rest = maxHeartRate * restHeartRateThreshold;
            fatBurning = maxHeartRate * fatBurningHeartRateThreshold;
            cardio = maxHeartRate * cardioHeartRateThreshold;


            // Zones are half-open ranges: low is (rest, fatBurning], moderate is (fatBurning,
            // cardio], and intense is above cardio. Samples at or below rest are not counted, so
            // the three percentages can add up to less than 100.
            for (int i = 0; i < arrayListTemp.size(); i++) {

                if ((Float) arrayListTemp.get(i) > rest && (Float) arrayListTemp.get(i) <= fatBurning) {
                    dataInTheLowArea += 1;
                } else if ((Float) arrayListTemp.get(i) > fatBurning && (Float) arrayListTemp.get(i) <= cardio) {
                    dataInTheModerateArea += 1;
                } else if ((Float) arrayListTemp.get(i) > cardio) {
                    dataInTheIntenseArea += 1;
                }
            }

            // Share of all samples, in percent. For example, 15 of 60 samples in the low zone
            // gives 25.
            lowValue = dataInTheLowArea * 100f / ((float) arrayListTemp.size());
            moderateValue = dataInTheModerateArea * 100f / ((float) arrayListTemp.size());
            intenseValue = dataInTheIntenseArea * 100f / ((float) arrayListTemp.size());

        }

        // Bar weights are percent divided by 100. A zone with 0% gets 0.03 instead, so its bar
        // still shows as a thin sliver rather than vanishing.
        double intenseValuePourcentage = 0.03d;
        if (intenseValue != 0f) {
            intenseValuePourcentage = 0.01d * intenseValue;
        }
        double moderateValuePourcentage = 0.03d;
        if (moderateValue != 0f) {
            moderateValuePourcentage = 0.01d * moderateValue;
        }
        double lowValuePourcentage = 0.03d;
        if (lowValue != 0f) {
            lowValuePourcentage = 0.01d * lowValue;
        }

        // Convert dp height to pixel
        android.content.res.Resources r = getContext().getResources();
        // Display density, used to scale the dp margins below into pixels.
        float px = (r.getDisplayMetrics().density);

        // Width 0 with a weight makes the parent LinearLayout split its width between the bars in
        // proportion to the weights.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                (float) intenseValuePourcentage);
        params1.topMargin = (int) (2f * px);
        params1.bottomMargin = (int) (2f * px);
        params1.setMarginStart((int) (10f * px));
        params1.setMarginEnd((int) (2f * px));
        LinearLayout layout2 = (LinearLayout) root.findViewById(R.id.llHeartRateIntenseLayout);
        layout2.setLayoutParams(params1);


        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                (float) moderateValuePourcentage);
        params2.topMargin = (int) (2f * px);
        params2.bottomMargin = (int) (2f * px);
        params2.setMarginStart((int) (10f * px));
        params2.setMarginEnd((int) (2f * px));
        LinearLayout layout3 = (LinearLayout) root.findViewById(R.id.llHeartRateModerateLayout);
        layout3.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                (float) lowValuePourcentage);
        params3.topMargin = (int) (2f * px);
        params3.bottomMargin = (int) (2f * px);
        params3.setMarginStart((int) (10f * px));
        params3.setMarginEnd((int) (2f * px));
        LinearLayout layout4 = (LinearLayout) root.findViewById(R.id.llHeartRateLowLayout);
        layout4.setLayoutParams(params3);

    }

    /**
     * If an adapter list already exists it is emptied and the change announced before the sessions
     * are loaded again from the ActivityStore2 singleton and a new adapter is built.
     */
    private void initRecyclerView() {

        if (adapterData != null) {
            adapterData.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }

        allHrmSessions = ActivityStore2.getInstance().returnAllHRMSessionFromDatabase();
        linearLayoutManager = new LinearLayoutManager(getContext());
        // adapterData is a separate list with the same order as allHrmSessions, so a row position
        // still picks the right session in communication.
        adapterData = getFirstData();

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewHrmSession);
        // Nested scrolling is turned off so the list moves with the enclosing NestedScrollView
        // rather than scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        mScrollView = (NestedScrollView) root.findViewById(R.id.ScrollView);

        // The adapter also receives the user's age, so its rows can use the same 220-minus-age
        // rule as this screen.
        recyclerViewAdapter = new SessionAdapter(getContext(), adapterData, recyclerView, communication, getAgeOfUser());
        recyclerView.setAdapter(recyclerViewAdapter);
    }


    private List<RecordingSpan> getFirstData() {
        // No load-more listener is set here, so the list holds every session at once.
        List<RecordingSpan> data = new ArrayList<>();
        if (allHrmSessions != null) {
            data.addAll(allHrmSessions);
        }
        return data;
    }


    @Override
    public void onClick(View v) {

    }


    @Override
    public void onResume() {
        super.onResume();
        // Sets the title on each resume, so it comes back after another screen has changed it.
        setTitle("HRM");
    }


    @Override
    public void onPause() {
        super.onPause();


    }


    // GRAPH ------------------------------------------------------------------------------

    private void configureGraph() {

        // Fallback bounds of 0 to 10 for when no data list has been set yet.
        if (dataHrm == null) {

            minValue = 0f;
            maxValue = 0f;
            averageValue = 0f;
            minValueToDisplay = 0f;
            maxValueToDisplay = 10f;
        }


        // Y-axis labels show whole bpm values, such as "80 bpm".
        IAxisValueFormatter formatter = new BpmValueFormatter();

        YAxis yAxis;
        {   // // Y-Axis Style // //
            yAxis = lineGraphHrm.getAxisLeft();
            yAxis.setValueFormatter(formatter);

            // disable dual axis (only use LEFT axis)
            lineGraphHrm.getAxisRight().setEnabled(false);
        }


        lineGraphHrm.getDescription().setEnabled(false);
        // X positions are just sample indexes, so the x axis is hidden; times appear instead in
        // the start, middle and stop labels.
        lineGraphHrm.getXAxis().setEnabled(false);

        // This turns off the chart's own gestures. The OnTouchListener set below still receives
        // touches and draws its own highlights.
        lineGraphHrm.setTouchEnabled(false);
        lineGraphHrm.setDragEnabled(false);
        lineGraphHrm.setScaleEnabled(false);
        lineGraphHrm.setDoubleTapToZoomEnabled(false);
        lineGraphHrm.setDrawGridBackground(false);

        lineGraphHrm.setBorderColor(0xff808080);
        lineGraphHrm.getLegend().setEnabled(false);

        lineGraphHrm.setOnTouchListener(new HighlightTouchListener());

    }


    /**
     * Needs the chart's laid-out height, which is why onCreateView posts it. It fills the value
     * boxes, sets the axis range, builds one line, chooses a gradient by how high maxValue
     * reaches, and updates the progress ring.
     */
    private void updateAll() {


        displayValuesInAllBoxes();
        lineGraphHrm.clear();
        // Fixed bounds from configureData stop the chart from auto-scaling the y range.
        lineGraphHrm.getAxisLeft().setAxisMinimum(minValueToDisplay);
        lineGraphHrm.getAxisLeft().setAxisMaximum(maxValueToDisplay);

        ArrayList<Entry> listEntriesHrm = new ArrayList<>();

        // History HRM
        ArrayList<String> listXValsHrm = new ArrayList<>();


        // Nothing is added to this list, so fixedHighlights ends up empty and only the touched
        // point is highlighted.
        LinkedList<Highlight> highlights = new LinkedList<>();

        if (dataHrm != null) {
            int i = 0;
            for (Float currentHR : dataHrm) {
                // The x value is the sample index, the same index the touch listener uses to find
                // the sample's timestamp.
                Entry nbrToAdd = new Entry(i, (float) currentHR);
                if (i >= 0) {
                    nbrToAdd.setData(i);

                }
                listEntriesHrm.add(nbrToAdd);

                // Label from the index counted in half-hour steps; for example, index 3 gives
                // "1:30".
                listXValsHrm.add((String.format("%d:%02d", i / 2, (i % 2) * 30)));


                i++; // Keep track of the index which is the X axis
            }
        }


        // HRM SET
        LineDataSet hrmLine = new LineDataSet(listEntriesHrm, null);

        {   // // Create DataSet // //
            hrmLine.setCircleSize(0f);
            hrmLine.setLineWidth(3f);
            hrmLine.setCubicIntensity(0.1f);
            // A smoothed cubic line with a low intensity of 0.1; circles and value text are turned
            // off so only the curve shows.
            hrmLine.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            hrmLine.setDrawCircleHole(false);
            hrmLine.setDrawFilled(true);
            hrmLine.setDrawValues(false);
            hrmLine.setDrawCircles(false);
            hrmLine.setDrawHorizontalHighlightIndicator(false);
            hrmLine.setHighlightLineWidth(2f);
        }


        // Recomputes the same thresholds configureData uses, here as floats for the gradient
        // stops.
        float age = getAgeOfUser();
        float maxPredictedHeartRate = 220 - age;
        float rest = maxPredictedHeartRate * restHeartRateThreshold;
        float fatBurning = maxPredictedHeartRate * fatBurningHeartRateThreshold;
        float cardio = maxPredictedHeartRate * cardioHeartRateThreshold;


        Log.d("ScreenHRM", "maxValueToDisplay: " + maxValueToDisplay);
        Log.d("ScreenHRM", "minValueToDisplay: " + minValueToDisplay);
        Log.d("ScreenHRM", "rest: " + rest);
        Log.d("ScreenHRM", "minValue: " + minValue);
        Log.d("ScreenHRM", "maxValue: " + maxValue);


        // Only the zones that maxValue reaches get a color split. If the peak stays at or below
        // rest, one color fills the whole height.
        if (maxValue <= rest) {

            Log.d("ScreenHRM", "1st");
            int gradientHeight = lineGraphHrm.getHeight();
            Paint paint = this.lineGraphHrm.getRenderer().getPaintRender();
            // The gradient runs from the top of the chart (y = 0) to its bottom, so stop 0 matches
            // maxValueToDisplay and stop 1 matches minValueToDisplay.
            LinearGradient linGrad = new LinearGradient(0, 0, 0, gradientHeight,
                    new int[]{0xff499d34, 0xff499d34},
                    new float[]{0, 1},
                    Shader.TileMode.MIRROR);
            paint.setShader(linGrad);
            lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);

        } else if (maxValue > rest && maxValue <= fatBurning) {

            Log.d("ScreenHRM", "2nd");

            // CONCEPT : We transform range [min max] to range [0 1] with different value proportionally.
            // We just have to calculate the process between the new zero and the value that we want.
            float seuilRest = (maxValueToDisplay - rest) / (maxValueToDisplay - minValueToDisplay);

            // Example: bounds 80 to 150 and rest 94 give (150 - 94) / 70 = 0.8, so the color
            // change sits 80% of the way down the chart.
            int gradientHeight = lineGraphHrm.getHeight();
            Log.d("ScreenHRM", "seuilRest: " + seuilRest);
            Paint paint = this.lineGraphHrm.getRenderer().getPaintRender();
            // Each threshold gets two stops, 0.03 on either side, so the colors blend over 6% of
            // the height. The color above the split runs from the top, and the color below runs to
            // the bottom.
            LinearGradient linGrad = new LinearGradient(0, 0, 0, gradientHeight,
                    new int[]{0xfff7dd55, 0xfff7dd55, 0xff499d34, 0xff499d34},
                    new float[]{0f, seuilRest - 0.03f, seuilRest + 0.03f, 1f},
                    Shader.TileMode.MIRROR);
            paint.setShader(linGrad);
            lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);


        } else if (maxValue > fatBurning && maxValue <= cardio) {

            Log.d("ScreenHRM", "3rd");

            // Same mapping as above. With bounds 80 to 150, fatBurning 131.6 lands at (150 -
            // 131.6) / 70 ≈ 0.263.
            float seuilRest = (maxValueToDisplay - rest) / (maxValueToDisplay - minValueToDisplay);
            float seuilFatBurning = (maxValueToDisplay - fatBurning) / (maxValueToDisplay - minValueToDisplay);

            int gradientHeight = lineGraphHrm.getHeight();
            Log.d("ScreenHRM", "seuilFatBurning: " + seuilFatBurning);
            Log.d("ScreenHRM", "seuilRest: " + seuilRest);
            Paint paint = this.lineGraphHrm.getRenderer().getPaintRender();
            int[] color = {0xfff0883c, 0xfff0883c, 0xfff7dd55, 0xfff7dd55,};
            // Stops for only the fat-burning split, used when the rest threshold is below every
            // sample.
            float[] gradient = {0f, seuilFatBurning - 0.03f, seuilFatBurning + 0.03f, +1f};
            for (int i = 0; i < color.length; i++) {
                Log.d("ScreenHRM", "color: " + color[i]);
            }

            for (int i = 0; i < gradient.length; i++) {
                Log.d("ScreenHRM", "gradient: " + gradient[i]);
            }

            // When minValue sits above the rest threshold, only the fatBurning split is drawn.
            // Otherwise the rest split is added below it.
            if (minValue > rest) {

                Log.d("ScreenHRM", "if");
                LinearGradient linGrad = new LinearGradient(0, 0, 0, gradientHeight,
                        color,
                        gradient,
                        Shader.TileMode.MIRROR);
                paint.setShader(linGrad);


            } else {
                Log.d("ScreenHRM", "else");
                // Three bands: the top color down to fatBurning, the middle color down to rest,
                // and the bottom color below that. The stops must stay in increasing order, as
                // listed.
                LinearGradient linGrad = new LinearGradient(0, 0, 0, gradientHeight,
                        new int[]{0xfff0883c, 0xfff0883c, 0xfff7dd55, 0xfff7dd55, 0xff499d34, 0xff499d34},
                        new float[]{0f, seuilFatBurning - 0.03f, seuilFatBurning + 0.03f, seuilRest - 0.03f, seuilRest + 0.03f, 1f},
                        Shader.TileMode.MIRROR);
                paint.setShader(linGrad);
                lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);
            }


        } else if (maxValue > cardio) {

            Log.d("ScreenHRM", "4th");


            // All three thresholds are mapped. A higher bpm gives a smaller stop because the
            // gradient starts at the top.
            float seuilRest = (maxValueToDisplay - rest) / (maxValueToDisplay - minValueToDisplay);
            float seuilFatBurning = (maxValueToDisplay - fatBurning) / (maxValueToDisplay - minValueToDisplay);
            float seuilCardio = (maxValueToDisplay - cardio) / (maxValueToDisplay - minValueToDisplay);

            int gradientHeight = lineGraphHrm.getHeight();

            Log.d("ScreenHRM", "seuilFatBurning: " + seuilFatBurning);
            Log.d("ScreenHRM", "seuilRest: " + seuilRest);
            Log.d("ScreenHRM", "seuilcardio: " + seuilCardio);

            Paint paint = this.lineGraphHrm.getRenderer().getPaintRender();
            // Four bands, ordered from the cardio color at the top to the rest color at the
            // bottom, with a 0.03 blend on each side of each split.
            LinearGradient linGrad = new LinearGradient(0, 0, 0, gradientHeight,
                    new int[]{0xffe93323, 0xffe93323, 0xfff0883c, 0xfff0883c, 0xfff7dd55, 0xfff7dd55, 0xff499d34, 0xff499d34},
                    new float[]{0f, seuilCardio - 0.03f, seuilCardio + 0.03f, seuilFatBurning - 0.03f, seuilFatBurning + 0.03f, seuilRest - 0.03f, seuilRest + 0.03f, 1f},
                    Shader.TileMode.MIRROR);
            paint.setShader(linGrad);
            lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);


        }


        {   // // Set Color // //
            // The last setDrawFilled call takes effect, so the line is drawn with no fill area
            // under it.
            hrmLine.setDrawFilled(false);
            hrmLine.setFillColor(0xffff9b4c);
            hrmLine.setFillAlpha(255);
        }


        // // Load ArrayList w/ data sets // //
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // The chart holds a single data set, the heart-rate line.
        dataSets.add(hrmLine);


        // Creating lineData using ArrayList holding dataSets
        LineData lineData = new LineData(dataSets);
        lineGraphHrm.setData(lineData);

        // Updating list of highlights
        fixedHighlights.clear();
        // fixedHighlights holds the default highlights that the touch listener returns to on
        // ACTION_UP.
        fixedHighlights.addAll(highlights);
        lineGraphHrm.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));


        // Skipped when there are no samples, since maxValue is then 0.
        if (maxValue != 0) {

            ProgressRing progressversion6R = (ProgressRing) root.findViewById(R.id.progressversion6R);

            // Peak as a percentage of the maximum heart rate. For example, 150 / 188 × 100 ≈ 79.8;
            // the ring gets 0.798 and the title shows 79 after truncation.
            float maxValuePourcentage = (maxValue / (220 - getAgeOfUser())) * 100;

            progressversion6R.animateProgress(maxValuePourcentage / 100);

            // getString throws IllegalStateException when the fragment is no longer attached,
            // which can happen because this runs from a posted Runnable.
            try {
                TextView dayTitle = (TextView) root.findViewById(R.id.dayTitle);
                dayTitle.setText(getString(R.string.maxHeartRate, ((int) maxValuePourcentage)));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }


    }


// UI VALUES DISPLAY ------------------------------------------------------------------------------

    private void displayMinAverageMaxValues() {
        // "%.0f" rounds to whole bpm; an average of 89.6 shows as "90 bpm". An empty sample list
        // shows "n/a" instead.
        if (arrayListTemp.size() > 0) {
            String minFormatted = String.format("%.0f", minValue) + " bpm";
            String maxFormatted = String.format("%.0f", maxValue) + " bpm";
            String averageFormatted = String.format("%.0f", averageValue) + " bpm";
            SpannableString minToSet = new SpannableString(minFormatted);
            SpannableString maxToSet = new SpannableString(maxFormatted);
            SpannableString averageToSet = new SpannableString(averageFormatted);
            // Make the " bpm" part smaller than the rest of each text view's text.
            int difference = 35;
            // getTextSize is in pixels, so the " bpm" suffix is drawn 35 pixels smaller than the
            // number.
            ChronometerUtils.setFontSizeForPath(minToSet, " bpm", ((int) textViewMinValue.getTextSize()) - difference);
            ChronometerUtils.setFontSizeForPath(maxToSet, " bpm", ((int) textViewMaxValue.getTextSize()) - difference);
            ChronometerUtils.setFontSizeForPath(averageToSet, " bpm", ((int) textViewAverageValue.getTextSize()) - difference);
            textViewMinValue.setText(minToSet);
            textViewMaxValue.setText(maxToSet);
            textViewAverageValue.setText(averageToSet);
        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

    private void displayLowModerateIntenseValues() {

        if (arrayListTemp.size() > 0) {
            // Percentages are rounded to whole numbers; samples at or below rest are in none of
            // the three, so the shown values need not add up to 100.
            String lowValueFormatted = String.format("%.0f", lowValue) + "%";
            String moderateFormatted = String.format("%.0f", moderateValue) + "%";
            String intenseFormatted = String.format("%.0f", intenseValue) + "%";
            textViewLowValue.setText(lowValueFormatted);
            textViewModerateValue.setText(moderateFormatted);
            textViewIntenseValue.setText(intenseFormatted);
        } else {
            textViewLowValue.setText("n/a");
            textViewModerateValue.setText("n/a");
            textViewIntenseValue.setText("n/a");
        }


    }

    /**
     * Called from updateAll, after configureData has set the values these boxes show.
     */
    private void displayValuesInAllBoxes() {
        displayMinAverageMaxValues();
        displayLowModerateIntenseValues();
    }


// HELPER FUNCTIONS ------------------------------------------------------------------------------

    private static int getRandomNumberInRange(int min, int max) {

        // Equal bounds are rejected even though they would describe a valid one-value range.
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        Random r = new Random();
        // nextInt(n) gives 0 to n - 1, so adding min makes both ends inclusive; 84 and 150 give
        // nextInt(67) + 84.
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Every zone threshold, the progress ring and the session adapter depend on this value; 32
     * gives a maximum heart rate of 188.
     */
    private int getAgeOfUser() {
        // Hard-coded age
        return 32;
    }


    /**
     * Y-axis formatter that appends " bpm" to each value.
     */
    public class BpmValueFormatter implements IAxisValueFormatter {


        private DecimalFormat mFormat;

        public BpmValueFormatter() {

            // DecimalFormat rounds half-even to a whole number; 80 becomes "80" and 95.5 becomes
            // "96".
            mFormat = new DecimalFormat("###"); // format values without decimal digits
        }

        @Override
        public String getFormattedValue(float value, AxisBase aAxis) {

            return mFormat.format(value) + " bpm";
        }
    }

    /**
     * Shows a temporary highlight and a bpm/time label while a finger is on the chart, and
     * restores the default highlights when it lifts.
     */
    class HighlightTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // ACTION_MASK removes the pointer index bits, so events from a second finger still
            // match these cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    Highlight h = lineGraphHrm.getHighlightByTouchPoint(event.getX(), event.getY());
                    // Update setHighlight
                    if (h != null) {
                        // Copies the default highlights and puts the touched one in the extra last
                        // slot, so the default highlights and the touched point are drawn
                        // together.
                        Highlight[] highlightToDrawOnTouch = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(highlightToDrawOnTouch);
                        highlightToDrawOnTouch[highlightToDrawOnTouch.length - 1] = h;
                        lineGraphHrm.highlightValues(highlightToDrawOnTouch);
                    }
                    if (h != null) {

                        hrmLabel.setVisibility(View.VISIBLE);

                        Entry entryByTouchPoint = lineGraphHrm.getEntryByTouchPoint(event.getX(), event.getY());
                        if (entryByTouchPoint != null) {
                            // Entry x is the sample index, so it also indexes sensorsHRMList to
                            // find that sample's timestamp.
                            int indexX = (int) entryByTouchPoint.getX(); // XIndex
                            HeartRateSample arrayHeartRateSample = sensorsHRMList.get(indexX);
                            long timeStampOfLabel = arrayHeartRateSample.timestamp;
                            String timeLabel = getTimeFormTimeStamp(timeStampOfLabel);

                            // An entry with a y value of -500 is labeled as 0 bpm rather than with
                            // its raw value.
                            if (entryByTouchPoint.getY() == -500) {
                                // There is currently nothing to see
                                hrmLabel.setText(getResources().getString(R.string.sessions_graph_titles, 0d, timeLabel));
                            } else {
                                hrmLabel.setText(getResources().getString(R.string.sessions_graph_titles, entryByTouchPoint.getY(), timeLabel));
                            }
                        } else {
                            hrmLabel.setText("");
                        }

                    }
                    break;
                }
                // Lifting the finger hides the label and puts back only the default highlights.
                case MotionEvent.ACTION_UP: {
                    hrmLabel.setVisibility(View.INVISIBLE);
                    // Reset setHighlight to default
                    lineGraphHrm.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
                }
            }
            // Returning true consumes every touch event, so the chart's own onTouchEvent does not
            // receive them.
            return true;
        }
    }

}
