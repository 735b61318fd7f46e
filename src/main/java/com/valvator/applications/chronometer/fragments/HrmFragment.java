/*
 * Shows one recorded heart-rate session as a zone-coloured line chart, with min, average and max
 * beats per minute and the share of samples in each heart-rate zone. onCreateView picks a session
 * from the "dbids" and "index" arguments, getData loads its samples into arrayListTemp and fills
 * the time labels, and configureData derives the statistics and chart bounds into shared fields.
 * updateAll writes the text boxes at once and posts the chart rebuild to mHandler. Arrow clicks
 * step through the sessions with wraparound, and sync-end band events and onNewData rerun
 * updateAll on the UI thread while the fragment is registered between onResume and onPause.
 */
package com.valvator.applications.chronometer.fragments;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.ActivitySummary2;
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
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class HrmFragment extends BaseScreen implements View.OnClickListener, BandEventListener {

    private ActivitySummary2 activitySummary;

    private View root;
    private View arrowRight;
    private View arrowLeft;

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

    private LineChart lineGraphHrm;
    private RelativeLayout progressSpinner;

    private int colorOuter;
    /**
     * Day being browsed. The arrows and gotodate shift it, and onResume resets it to the current
     * day only while isToday is true.
     */
    private org.joda.time.LocalDate date;


    /**
     * Filled in place by Database.oldestActivityDate in onCreateView and onResume.
     */
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
    /**
     * Kept in step with date by checkIsToday. While true, onResume moves date to the new current
     * day, so the view follows a day change.
     */
    private boolean isToday = true;
    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);

    private Float minValue = 0f;
    private Float maxValue = 0f;
    private Float averageValue = 0f;


    /**
     * Vertical axis bounds padded and rounded by configureData. updateAll applies them to the
     * chart, and the gradient stop positions are fractions of this range.
     */
    private Float minValueToDisplay;
    private Float maxValueToDisplay;

    /**
     * Percentages from 0 to 100 of samples falling in each zone. They are only recomputed when the
     * session has samples; otherwise the boxes show "n/a" instead.
     */
    private Float lowValue = 0f;
    private Float moderateValue = 0f;
    private Float intenseValue = 0f;

    /**
     * Fractions of the estimated maximum heart rate (220 minus age) that bound the zones. For age
     * 30 the maximum is 190, giving bounds 95, 133 and 161.5 bpm.
     */
    private Float restHeartRateThreshold = 0.5f;
    private Float fatBurningHeartRateThreshold = 0.7f;
    private Float cardioHeartRateThreshold = 0.85f;

    /**
     * The chart rebuild in updateAll is posted here, so it runs as a later message on this
     * handler's looper rather than inline.
     */
    private Handler mHandler = new Handler();
    /**
     * The profile read here supplies the birth date that getAgeOfUser turns into the age used by
     * every zone threshold.
     */
    Database database = Database.database();
    UserSettings userSettings = database.userConfig();
    UserProfile user = userSettings.user();
    /**
     * First and last sample timestamps, in seconds; they are multiplied by 1000 wherever a Date is
     * built.
     */
    private long timeStampStart;
    private long timeStampStop;

    private ArrayList arrayList = new ArrayList();
    /**
     * Heart-rate values of the current session in sample order, stored as Float in a raw list, so
     * each read casts back to float. getData clears and refills it on every session change.
     */
    private ArrayList arrayListTemp = new ArrayList();
    private ArrayList FinalarrayList = new ArrayList();
    /**
     * Null until configureData first runs, and from then on the same list object as arrayListTemp.
     * configureGraph and updateAll check it for null.
     */
    private List<Float> dataHrm;
    private Drawable marker;

    /**
     * Highlights that persist across touches. updateAll refills it from an empty list on every
     * rebuild, so a touch shows only its own live highlight.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();

    /**
     * Database ids of all sessions that can be browsed. currentSession is an index into this
     * array, and onClick wraps it around at both ends.
     */
    private long[] hrmSessions;
    private int currentSession;

    /**
     * Samples of the current session. Chart entry x values are positions in this list, which lets
     * the touch listener map a touched point back to a sample timestamp.
     */
    private List<HeartRateSample> sensorsHRMList;
    /**
     * Set by bandEvent when a sync ends and cleared by the next chart rebuild, so the progress
     * ring animates once per sync.
     */
    private boolean justSynced;

    /**
     * Binds the views, reads the arguments, then runs getData, configureGraph and configureData in
     * that order. getData must fill arrayListTemp before configureData derives values from it.
     * configureGraph runs while dataHrm is still null, so its placeholder bounds are overwritten
     * by configureData; the chart itself is drawn later by updateAll from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_hrm, container, false);
        lineGraphHrm = (LineChart) root.findViewById(R.id.line_graph_peak_pai);

        arrowLeft = root.findViewById(R.id.day_left_arrow);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.day_right_arrow);
        arrowRight.setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.text_day);
        hrmLabel = (TextView) root.findViewById(R.id.text_hrm);
        hrmLabel.setVisibility(View.INVISIBLE);

        textViewMinValue = (TextView) root.findViewById(R.id.value_min);
        textViewAverageValue = (TextView) root.findViewById(R.id.value_average);
        textViewMaxValue = (TextView) root.findViewById(R.id.value_max);

        textViewLowValue = (TextView) root.findViewById(R.id.value_low);
        textViewModerateValue = (TextView) root.findViewById(R.id.value_moderate);
        textViewIntenseValue = (TextView) root.findViewById(R.id.value_intense);

        textViewHourStart = (TextView) root.findViewById(R.id.hour_start);
        textViewHourMiddle = (TextView) root.findViewById(R.id.hour_middle);
        textViewHourStop = (TextView) root.findViewById(R.id.hour_stop);

        progressSpinner = (RelativeLayout) root.findViewById(R.id.progress_spinner);
        progressSpinner.setOnClickListener(this);

        // The "-S" style omits the date part and gives a short time, used for the session start
        // time in the day label.
        tfStart = org.joda.time.format.DateTimeFormat.forStyle("-S");

        // With arguments, date moves back by the "Day" count through gotodate, which also starts
        // an updateAll with whatever values are current at that point.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            date = new org.joda.time.LocalDate();
            Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
            int cy = bundle.getInt("Day");
            Log.d("CC", "daydayday : " + cy);
            gotodate(cy);
        }

        // date is set to the current day here whatever gotodate did above. The session shown is
        // picked by the ids below.
        date = new org.joda.time.LocalDate();

        // "index" is matched against the ids themselves, not used as a position. Without
        // arguments there is no session to show.
        hrmSessions = bundle != null ? bundle.getLongArray("dbids") : null;
        if (hrmSessions == null)
            hrmSessions = new long[0];
        // Example: dbids {11, 42, 57} with index 42 selects position 1. With duplicates the last
        // match wins, and with no match currentSession keeps its value, 0 on a fresh instance.
        int dbid = bundle != null ? bundle.getInt("index") : 0;

        for (int i = 0; i < hrmSessions.length; i++) {
            if (dbid == hrmSessions[i]) {
                currentSession = i;
            }
        }

        Log.d("ScreenHRMFragment", "hrm count: " + hrmSessions.length);

        getData();
        configureGraph();
        configureData();

        return root;
    }

    /**
     * Leaves arrayListTemp empty when there are no sessions or the store returns null. In those
     * cases the labels and timestamps keep their previous values.
     */
    private void getData() {

        arrayListTemp.clear();
        if (hrmSessions.length == 0)
            return;

        // Loads the samples stored under the id at currentSession.
        sensorsHRMList = ActivityStore2.getInstance().returnHRMSlotFromDatabase(hrmSessions[currentSession]);
        if (sensorsHRMList != null) {

            // A non-null list is read at positions 0 and size-1, so it is expected to hold at
            // least one sample.
            timeStampStart = sensorsHRMList.get(0).timestamp;
            timeStampStop = sensorsHRMList.get(sensorsHRMList.size() - 1).timestamp;

            String date = getColloquialDateShort(new Date(timeStampStart * 1000));
            String time = tfStart.print(timeStampStart * 1000);

            dayLabel.setText(getString(R.string.hrm_day_fmt, date, time));

            textViewHourStart.setText(getTimeFormTimeStamp(timeStampStart));
            // Midpoint in whole seconds. Start 1000 and stop 4601 give 1000 + 3601/2 = 1000 + 1800
            // = 2800.
            textViewHourMiddle.setText(getTimeFormTimeStamp(timeStampStart + (timeStampStop - timeStampStart) / 2));
            textViewHourStop.setText(getTimeFormTimeStamp(timeStampStop));

            for (int i = 0; i < sensorsHRMList.size(); i++) {

                // Appended in the same order as sensorsHRMList, so position i here and there refer
                // to the same sample.
                arrayListTemp.add(Float.valueOf(sensorsHRMList.get(i).mHRM));
            }
        }
    }

    org.joda.time.format.DateTimeFormatter tfStart;

    /**
     * Computes min, max, average, padded axis bounds and zone percentages from arrayListTemp into
     * fields that updateAll and the display methods read. It must run after getData for the same
     * session.
     */
    private void configureData() {

        dataHrm = new ArrayList<Float>();

        dataHrm = arrayListTemp;

        if (arrayListTemp.size() > 0) {
            minValue = (float) arrayListTemp.get(0);
            maxValue = (float) arrayListTemp.get(0);

            for (int i = 0; i < arrayListTemp.size(); i++) {
                if ((float) arrayListTemp.get(i) > maxValue) {
                    maxValue = (float) arrayListTemp.get(i);
                }
                if ((float) arrayListTemp.get(i) < minValue) {
                    minValue = (float) arrayListTemp.get(i);
                }
            }

            // Pads by 4 bpm, then rounds outward to a multiple of 10. Min 63 and max 148 give 59 →
            // 50 and 152 → 160. Min 60 gives 56 - 10 = 46, and max 150 gives 154 + 10 = 164.
            float value0 = minValue - 4;
            float value1 = maxValue + 4;

            if (minValue % 10 == 0) {
                minValueToDisplay = value0 - 10;
            } else {
                minValueToDisplay = (float) (Math.floor(value0 / 10) * 10);
            }
            if (maxValue % 10 == 0) {
                maxValueToDisplay = value1 + 10;
            } else {
                maxValueToDisplay = (float) (Math.ceil(value1 / 10) * 10);
            }

            // Each value is divided by the count before it is summed, rather than dividing the sum
            // afterwards. {60, 90} gives 30 + 45 = 75.
            averageValue = 0f;
            for (int i = 0; i < arrayListTemp.size(); i++) {
                averageValue += ((float) arrayListTemp.get(i)) / arrayListTemp.size();
            }

        } else {
            // An empty session leaves both axis bounds at 0. updateAll then takes its
            // single-colour gradient branch, which has no division by the range.
            minValue = 0f;
            maxValue = 0f;
            averageValue = 0f;
            minValueToDisplay = 0f;
            maxValueToDisplay = 0f;
        }

        if (arrayListTemp.size() > 0) {
            // Maximum heart rate estimated as 220 minus age
            float age = 220f - getAgeOfUser();
            float restThreshold = restHeartRateThreshold * age;
            float fatBurningThreshold = fatBurningHeartRateThreshold * age;
            float cardioThreshold = cardioHeartRateThreshold * age;

            int lowCount = 0;
            int moderateCount = 0;
            int intenseCount = 0;

            // Samples at or below restThreshold count in no zone, so the three percentages can
            // total less than 100. For age 30: 90 counts nowhere, 120 is low, 140 moderate and 170
            // intense.
            for (int i = 0; i < arrayListTemp.size(); i++) {
                float value = (float) arrayListTemp.get(i);
                if (value > restThreshold && value <= fatBurningThreshold) {
                    lowCount++;
                } else if (value > fatBurningThreshold && value <= cardioThreshold) {
                    moderateCount++;
                } else if (value > cardioThreshold) {
                    intenseCount++;
                }
            }
            lowValue = (lowCount * 100f) / arrayListTemp.size();
            moderateValue = (moderateCount * 100f) / arrayListTemp.size();
            intenseValue = (intenseCount * 100f) / arrayListTemp.size();
        }
    }

    public static HrmFragment newInstance() {
        return new HrmFragment();
    }

    /**
     * Registers for band events, to be undone in onPause. It refreshes the oldest activity date
     * and redraws values and chart before reapplying the chart setup.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume HRM", "IsCalled");
        BandEventDispatcher.addBandEventListener(this);
        if (isToday) {
            date = new org.joda.time.LocalDate();
        }

        Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
        updateAll();
        // The title is set only when the parent view is not a ViewPager, compared by class name
        // string.
        String fragName = getView().getParent().getClass().getName();
        Log.i("XXClassName", fragName);
        if (!fragName.equals("android.support.v4.view.ViewPager")) {
            this.setTitle("HRM");
        }

        configureGraph();

    }

    @Override
    public void onPause() {
        super.onPause();

        BandEventDispatcher.removeBandEventListener(this);
    }

    /**
     * Hides the axes, description and legend, and turns off the chart's own touch, drag and zoom
     * handling. It then installs GraphTouchListener, which returns true and so receives and
     * consumes the touches itself.
     */
    private void configureGraph() {

        // True only before configureData has first run. The 0 to 10 range gives the axis a nonzero
        // span until real bounds exist.
        if (dataHrm == null) {
            minValue = 0f;
            maxValue = 0f;
            averageValue = 0f;
            minValueToDisplay = 0f;
            maxValueToDisplay = 10f;
        }

        YAxis axisLeft = lineGraphHrm.getAxisLeft();
        YAxis axisRight = lineGraphHrm.getAxisRight();
        axisRight.setEnabled(false);
        axisLeft.setEnabled(false);
        lineGraphHrm.getDescription().setEnabled(false);
        // Overwritten in each chart rebuild by minValueToDisplay.
        axisLeft.setAxisMinimum(0);

        XAxis xAxis = lineGraphHrm.getXAxis();
        xAxis.setEnabled(false);

        lineGraphHrm.setTouchEnabled(false);
        lineGraphHrm.setDragEnabled(false);
        lineGraphHrm.setScaleEnabled(false);
        lineGraphHrm.setDoubleTapToZoomEnabled(false);
        lineGraphHrm.setDrawGridBackground(false);

        lineGraphHrm.setBorderColor(-8355712);
        lineGraphHrm.getLegend().setEnabled(false);

        lineGraphHrm.setOnTouchListener(new GraphTouchListener());
    }

    /**
     * While a finger is down or moving, it highlights the nearest entry together with the fixed
     * highlights and swaps the day label for a label with the sample value and time. On release it
     * restores the day label and only the fixed highlights.
     */
    class GraphTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            int actionCode = action & MotionEvent.ACTION_MASK;
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    Highlight highlight = lineGraphHrm.getHighlightByTouchPoint(event.getX(), event.getY());
                    if (highlight != null) {
                        // Add highlight to set
                        Highlight[] highlights =
                                new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(highlights);
                        highlights[highlights.length - 1] = highlight;
                        lineGraphHrm.highlightValues(highlights);
                    }
                    if (highlight != null) {
                        dayLabel.setVisibility(View.INVISIBLE);
                        hrmLabel.setVisibility(View.VISIBLE);
                        Entry dataObj = lineGraphHrm.getEntryByTouchPoint(event.getX(), event.getY());
                        if (dataObj != null) {

                            // The entry's x value is its sample position, cast to int to index
                            // sensorsHRMList for the sample's timestamp.
                            String timeSTamp = getTimeFormTimeStamp(sensorsHRMList.get((int) dataObj.getX()).timestamp);
                            // Entries whose value equals -500 are printed as 0 instead of their
                            // own value.
                            if(dataObj.getY()==-500){
                                hrmLabel.setText(getResources().getString(R.string.hrmOhne0,0D, timeSTamp));
                            }else {
                                hrmLabel.setText(getResources().getString(R.string.hrmOhne0,dataObj.getY(), timeSTamp));
                            }

                        } else {
                            hrmLabel.setText("");
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    dayLabel.setVisibility(View.VISIBLE);
                    hrmLabel.setVisibility(View.INVISIBLE);
                    lineGraphHrm.highlightValues(
                            fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
            }
            return true;
        }

    }

    /**
     * One shared instance, posted through runOnUiThread by bandEvent and onNewData.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        public void run() {
            updateAll();
        }
    };

    /**
     * Text boxes update immediately from the current fields. The chart is cleared and rebuilt in
     * the posted runnable, which reads dataHrm and the bounds when it runs rather than when it is
     * posted.
     */
    private void updateAll() {
        displayValuesInAllBoxes();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lineGraphHrm.clear();
                lineGraphHrm.getAxisLeft().setAxisMinimum(minValueToDisplay);
                lineGraphHrm.getAxisLeft().setAxisMaximum(maxValueToDisplay);
                ArrayList<Entry> yVals1 = new ArrayList<Entry>();
                ArrayList xVals = new ArrayList();
                Entry data;
                LinkedList highlights = new LinkedList();

                if (dataHrm != null) {

                    for (int i = 0; i < dataHrm.size(); i++) {
                        Float value = dataHrm.get(i);
                        // x is the sample position, so entries run from 0 to size-1 and touch
                        // lookups map back to sensorsHRMList. The position is also attached as the
                        // entry's data.
                        data = new Entry(i, value);
                        if (i >= 0) {
                            data.setData(Integer.valueOf(i));
                        }

                        yVals1.add(data);
                        // Each position is labelled as a half-hour step: i = 3 gives "1:30".
                        xVals.add(String.format("%d:%02d", i / 2, (i % 2 * 30)));
                    }

                }

                LineDataSet dataSet1;

                dataSet1 = new LineDataSet(yVals1, null);
                dataSet1.setCircleSize(0f);
                dataSet1.setLineWidth(3f);
                dataSet1.setCubicIntensity(0.1f);
                dataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                dataSet1.setDrawCircleHole(false);

                dataSet1.setDrawFilled(true);
                dataSet1.setDrawValues(false);
                dataSet1.setDrawCircles(false);
                dataSet1.setDrawHorizontalHighlightIndicator(false);
                dataSet1.setHighlightLineWidth(2f);

                // Same zone bounds as configureData, rebuilt from the user's current age.
                float age = 220 - getAgeOfUser();
                float restThreshold = restHeartRateThreshold * age;
                float fatBurningThreshold = fatBurningHeartRateThreshold * age;
                float cardioThreshold = cardioHeartRateThreshold * age;

                // Colour the line by heart-rate zone, with a short blend at each zone boundary
                if (maxValue <= restThreshold) {

                    int gradientHeight = lineGraphHrm.getHeight();
                    Paint p = lineGraphHrm.getRenderer().getPaintRender();
                    p.setShader(new LinearGradient(0, 0, 0, gradientHeight,
                            new int[] {-11952844, -11952844},
                            new float[] {0, 1f}, Shader.TileMode.MIRROR));
                    lineGraphHrm.setPaint(p, Chart.PAINT_GRID_BACKGROUND);
                } else if (maxValue > restThreshold && maxValue <= fatBurningThreshold) {

                    // Stop positions are measured from the top of the range: (maxValueToDisplay -
                    // threshold) / (maxValueToDisplay - minValueToDisplay). With bounds 50 to 160
                    // and a threshold of 95, this is 65 / 110 ≈ 0.59, and the colours blend across
                    // 0.56 to 0.62.
                    float restThreshold2 = ((maxValueToDisplay - restThreshold) / (maxValueToDisplay - minValueToDisplay));

                    int gradientHeight = lineGraphHrm.getHeight();
                    Paint p = lineGraphHrm.getRenderer().getPaintRender();
                    p.setShader(new LinearGradient(0, 0, 0, gradientHeight,
                            new int[] {-533163, -533163,
                                    -11952844, -11952844 },
                            new float[] {
                                    0f, restThreshold2 - 0.03f, restThreshold2 + 0.03f, 1f
                            }, Shader.TileMode.MIRROR));
                    lineGraphHrm.setPaint(p, Chart.PAINT_GRID_BACKGROUND);
                } else if (maxValue > fatBurningThreshold && maxValue <= cardioThreshold) {

                    float restThreshold2 = ((maxValueToDisplay - restThreshold) / (maxValueToDisplay - minValueToDisplay));
                    float fatburningThreshold2 = ((maxValueToDisplay - fatBurningThreshold) / (maxValueToDisplay - minValueToDisplay));

                    int gradientHeight = lineGraphHrm.getHeight();
                    Paint p = lineGraphHrm.getRenderer().getPaintRender();
                    p.setShader(new LinearGradient(0, 0, 0, gradientHeight,
                            new int[] {
                                    -1013700, -1013700, -533163,
                                    -533163,
                                    -11952844, -11952844 },
                            new float[] {
                                    0f, fatburningThreshold2 - 0.03f, fatburningThreshold2 + 0.03f,
                                    restThreshold2
                                    - 0.03f, restThreshold2 + 0.03f, 1f
                            }, Shader.TileMode.MIRROR));
                    lineGraphHrm.setPaint(p, Chart.PAINT_GRID_BACKGROUND);
                } else if (maxValue > cardioThreshold) {

                    // The highest sample lies above every threshold, so all three boundaries get a
                    // blend and a fourth colour fills the top band. Each higher branch adds one
                    // colour over the previous one.
                    float restThreshold2 = ((maxValueToDisplay - restThreshold) / (maxValueToDisplay - minValueToDisplay));
                    float fatburningThreshold2 = ((maxValueToDisplay - fatBurningThreshold) / (maxValueToDisplay - minValueToDisplay));
                    float cardioThreshold2 = ((maxValueToDisplay - cardioThreshold) / (maxValueToDisplay - minValueToDisplay));

                    int gradientHeight = lineGraphHrm.getHeight();
                    int maxhrmColor = -1494237;
                    Paint p = lineGraphHrm.getRenderer().getPaintRender();
                    p.setShader(new LinearGradient(0, 0, 0, gradientHeight,
                            new int[] {
                                    maxhrmColor, maxhrmColor,
                                    -1013700, -1013700, -533163,
                                    -533163,
                                    -11952844, -11952844 },
                            new float[] {
                                    0f, cardioThreshold2 - 0.03f, cardioThreshold2 + 0.03f,
                                    fatburningThreshold2 - 0.03f, fatburningThreshold2 + 0.03f,
                                    restThreshold2
                                    - 0.03f, restThreshold2 + 0.03f, 1f
                            }, Shader.TileMode.MIRROR));
                    lineGraphHrm.setPaint(p, Chart.PAINT_GRID_BACKGROUND);
                }

                // Overrides the earlier setDrawFilled(true), so the fill colour and alpha set
                // below have no visible area unless filling is switched on again.
                dataSet1.setDrawFilled(false);
                dataSet1.setFillColor(-25780);
                dataSet1.setFillAlpha(255);

                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
                dataSets.add(dataSet1);

                LineData data1 = new LineData(dataSets);

                lineGraphHrm.setData(data1);
                // highlights is never filled above, so fixedHighlights ends up empty and the chart
                // starts with no highlight.
                fixedHighlights.clear();
                fixedHighlights.addAll(highlights);
                lineGraphHrm.highlightValues(
                        fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                // Skipped for an empty session. The ring takes a 0..1 fraction of the estimated
                // maximum: age 30 and a peak of 152 give 152 / 190 = 80%. A peak above the
                // estimate gives more than 1.
                if (maxValue != 0) {
                    ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progress_ring);
                    float floatPercentage = maxValue / (220 - getAgeOfUser()) * 100f;

                    Log.d("ScreenHRMFragmentPerc", "age: " + getAgeOfUser() + " maxValueToDisplay: " + String
                            .valueOf(maxValue) + " floatPercentage: " + floatPercentage);

                    if (justSynced) {
                        progressRing.animateProgress(floatPercentage / 100f);
                        justSynced = false;
                    } else if (!justSynced) {
                        progressRing.setProgress(floatPercentage / 100f);
                    }

                    // getString throws IllegalStateException when the fragment is no longer
                    // attached. This posted code can run after detach, so the exception is caught
                    // and only printed.
                    try {
                        TextView fitness_value = (TextView) root.findViewById(R.id.top_percent);
                        fitness_value
                                .setText(getString(R.string.hrm_percent, (int) floatPercentage));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                }
            }
        }, 1);

    }

    /**
     * True when date lies before the current day or before the most recent activity date reported
     * by the database. Example: for yesterday it returns true; for the current day it depends only
     * on the most recent activity date.
     */
    private boolean canMoveForward() {
        DataFormat.CalendarDate mostRecent = new DataFormat.CalendarDate();
        Database.database().mostRecentActivityDate(mostRecent, DataFormat.TimeMode.HOST_LOCAL);

        org.joda.time.LocalDate mostLoc = new org.joda.time.LocalDate(mostRecent.year, mostRecent.month, mostRecent.day);
        org.joda.time.LocalDate todayLoc = org.joda.time.LocalDate.now();

        boolean smaller = date.compareTo(todayLoc) < 0;
        boolean insideCache = date.compareTo(mostLoc) < 0;

        return (smaller || insideCache);
    }

    /**
     * Acts only on sync-end events, whether successful or failed. It flags the ring to animate and
     * reruns updateAll on the UI thread, and does nothing further when no activity is latched.
     */
    @Override
    public void bandEvent(BandEvent event) {

        Activity activity = getLatchedActivity();

        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (activity != null) {
                    activity.runOnUiThread(updateAllRunnable);
                }
                break;
        }
    }

    /**
     * Each arrow moves date by one day and, when there is more than one session, steps
     * currentSession with wraparound, then reloads and redraws in order. With 3 sessions at
     * position 0, left goes to 2. With one or no session only date changes.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.day_left_arrow:

                date = date.plusDays(-1);
                checkIsToday();

                if (hrmSessions.length > 1) {
                    if (currentSession == 0) {
                        currentSession = hrmSessions.length - 1;
                    } else {
                        currentSession--;
                    }
                    getData();
                    configureData();
                    updateAll();
                }

                break;
            case R.id.day_right_arrow:

                date = date.plusDays(1);
                checkIsToday();

                if (hrmSessions.length > 1) {
                    if (currentSession == hrmSessions.length - 1) {
                        currentSession = 0;
                    } else {
                        currentSession++;
                    }

                    getData();
                    configureData();
                    updateAll();
                }

                break;
            case R.id.progress_spinner:
                showScreen(new TipsFragment());
                break;

        }
    }

    /**
     * Compares against a fresh LocalDate for the current day, so the result changes when the day
     * rolls over.
     */
    private void checkIsToday() {
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    /**
     * Moves date back by v days: v = 0 keeps it and v = 2 goes two days back. It then redraws with
     * the current values.
     */
    private void gotodate(int v) {
        date = date.plusDays(-v);
        checkIsToday();
        updateAll();
    }

    /**
     * "%.0f" rounds to whole beats, so 72.6 shows as "73 bpm". The " bpm" suffix is drawn 35 px
     * smaller than the view's text size.
     */
    private void displayMinAverageMaxValues() {
        if (arrayListTemp.size() > 0) {
            String minValueString = String.format("%.0f", minValue) + " bpm";
            String maxValueString = String.format("%.0f", maxValue) + " bpm";
            String averageValueString = String.format("%.0f", averageValue) + " bpm";

            SpannableString spanMinValue = new SpannableString(minValueString);
            SpannableString spanMaxValue = new SpannableString(maxValueString);
            SpannableString spanAverageValue = new SpannableString(averageValueString);

            ChronometerUtils
                    .setFontSizeForPath(spanMinValue, " bpm", (int) textViewMinValue.getTextSize() - 35);
            ChronometerUtils
                    .setFontSizeForPath(spanMaxValue, " bpm", (int) textViewMaxValue.getTextSize() - 35);
            ChronometerUtils
                    .setFontSizeForPath(spanAverageValue, " bpm", (int) textViewAverageValue.getTextSize() - 35);


            textViewMinValue.setText(spanMinValue);
            textViewMaxValue.setText(spanMaxValue);
            textViewAverageValue.setText(spanAverageValue);
        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

    /**
     * Rounds each zone share to a whole percent, so 33.3 shows as "33%".
     */
    private void displayLowModerateIntenseValues() {
        if (arrayListTemp.size() > 0) {
            String lowValueString = String.format("%.0f", lowValue) + "%";
            String moderateValueString = String.format("%.0f", moderateValue) + "%";
            String intenseValueString = String.format("%.0f", intenseValue) + "%";

            textViewLowValue.setText(lowValueString);
            textViewModerateValue.setText(moderateValueString);
            textViewIntenseValue.setText(intenseValueString);
        } else {
            textViewLowValue.setText("n/a");
            textViewModerateValue.setText("n/a");
            textViewIntenseValue.setText("n/a");
        }
    }

    private void displayValuesInAllBoxes() {
        displayMinAverageMaxValues();
        displayLowModerateIntenseValues();
    }

    /**
     * Only redraws from values already loaded; the session is not reloaded here.
     */
    @Override
    protected void onNewData() {

        Activity activity = getLatchedActivity();

        if (activity != null) {
            activity.runOnUiThread(updateAllRunnable);
        }
    }

    /**
     * month is zero-based, as in Calendar. The year difference drops by one when today's day of
     * year is before the birth day of year: a year difference of 34 with day 61 today and day 166
     * for the birth gives 33.
     */
    private int getAgeFromBirthDate(int year, int month, int day) {
        Calendar dateOfBirth = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        dateOfBirth.set(year, month, day);

        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }

        return new Integer(age);
    }

    /**
     * The birth date is stored in seconds and is scaled to milliseconds. The text "yyyy-MM-dd" is
     * split at fixed character positions, so the pattern and those positions must change together.
     */
    private int getAgeOfUser() {
        String birthDate = String.valueOf(new ZoneOverrideDateFormat("yyyy-MM-dd")
                .format(user.birthDate() * 1000L));
        String year = birthDate.substring(0, 4);
        String month = birthDate.substring(5, 7);
        String day = birthDate.substring(8, 10);

        // Calendar months are zero-based
        return getAgeFromBirthDate(Integer.parseInt(year), Integer.parseInt(month) - 1,
                Integer.parseInt(day));

    }

    /**
     * Converts seconds to "yyyy-MM-dd HH:mm:ss" in the device's default time zone, with a new
     * formatter per call.
     */
    public String getDatafTimeStamp(long timeStamp) {

        String date = "";

        Date dtime = new java.util.Date(timeStamp * 1000);
        SimpleDateFormat sdfr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        date = sdfr.format(dtime);

        return date;

    }

    /**
     * Converts seconds to 24-hour "HH:mm" in the default time zone. It feeds the three hour labels
     * and the touch label.
     */
    public String getTimeFormTimeStamp(long timeStamp) {
        String date = "";
        Date dtime = new java.util.Date(timeStamp * 1000);
        SimpleDateFormat sdfr = new SimpleDateFormat("HH:mm");

        date = sdfr.format(dtime);
        return date;
    }
}
