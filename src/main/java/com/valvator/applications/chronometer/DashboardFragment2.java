/*
 * Builds a dashboard screen: it inflates a layout, sizes its cards from the screen height,
 * configures line and bar charts, and fills every card with fixed or randomly generated sample
 * values. onCreate prepares a Handler and a heart-rate sample list. onCreateView looks up all
 * views, configures the charts and then calls updateAll, which sets the three progress rings, the
 * charts and the workout card, plus the extra sensor cards in one build flavor. The inner
 * AnimationManager cycles the text in the ring centre through steps, sleep and goal with fades;
 * onStart starts the cycle, onStop stops it and taps on the ring area skip ahead. onClick routes
 * taps on cards to detail screens, either through showScreen with a Bundle or through a
 * FragmentTransaction added over mainPane.
 */
package com.valvator.applications.chronometer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.data.HeartRateSample;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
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
import com.github.mikephil.charting.utils.Utils;
import com.valvator.applications.chronometer.history.AltitudeFragment;
import com.valvator.applications.chronometer.history.BarometerFragment;
import com.valvator.applications.chronometer.history.HrmScreen;
import com.valvator.applications.chronometer.history.SleepHistoryFragment;
import com.valvator.applications.chronometer.history.StepsChartFragment;
import com.valvator.applications.chronometer.history.TemperatureChartFragment;
import com.valvator.applications.chronometer.history.UvFragment;
import com.valvator.applications.chronometer.history.WorkoutFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Registered as the click listener for every card and button wired in onCreateView. As back-stack
 * listener its callback shows the back button only while entries are stacked; onDestroy
 * unregisters it from the fragment manager.
 */
@SuppressLint({"SetTextI18n", "SimpleDateFormat", "DefaultLocale"})
public class DashboardFragment2 extends TipScreen implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener {
    // Stays true until the end of the first onResume. Because onCreateView runs before onResume,
    // the first updateAll sees true and uses the preference delay. The first onStart also sees
    // true and waits 3500 ms before the centre cycle starts; later starts and recreated views see
    // false.
    private boolean isFirsttime = true;
    // A single manager per fragment; its state() also decides which text updateCenterText shows,
    // so the two must share this instance.
    private AnimationManager animationManager = new AnimationManager();
    // Built once in onCreate and handed unchanged to the heart-rate and steps detail screens.
    // configureHRMData reads it for the zone card.
    ArrayList<HeartRateSample> dataHrm;
    // The last DelayedAnimation posted by updateAll, kept so a later call can set its cancel flag.
    // The runnable stays queued; the flag only turns its run into a no-op.
    private DelayedAnimation delayedAnimation;
    // Read by updateAll and updateStepsGraph to choose animated over instant progress; both reset
    // it to false after reading.
    private boolean justSynced;
    // The three outer rings; updateAll sets their progress and AnimationManager toggles the
    // selected highlight of the one matching its current state.
    private ProgressRing ringSteps;
    private ProgressRing ringSleep;
    private ProgressRing ringGoal;
    // Its alpha is what AnimationManager fades between 0 and 1; the text and image inside are
    // filled by updateCenterText.
    private LinearLayout progressRingCenter;
    private TextView progressRingCenterText;
    private ImageView progressRingCenterImage;
    // Steps chart configured by configureGraphSteps and filled by updateStepsGraph; the altitude
    // and temperature charts are configured and filled only in one flavor.
    private LineChart lineGraphSteps;
    private LineChart lineGraphAltitude;
    private LineChart lineGraphTemperature;
    private BarChart barGraphSleep;

    private ImageView workoutImage;
    private TextView workoutTitle;
    private TextView workoutTime;
    private TextView workoutSteps;
    private TextView workoutDuration;
    private TextView workoutCalories;
    private TextView workoutDistance;

    private TextView xLabelStart;
    private TextView xLabelEnd;
    // Colour list loaded from a theme attribute in configureGraphSleep. SleepBarDataSet indexes it
    // at 0, 1 and 2, so it needs at least three entries.
    private int[] barColors;

    // Hidden in onCreateView but still given the click listener.
    private View buttonCreateRecord;
    private View manualEntry;

    // Created in onCreate, so it is bound to the thread running the lifecycle callbacks; onStart
    // and AnimationManager post their delayed steps on it.
    private Handler handler;
    // Reused across calls: updateStepsGraph clears it and refills it before passing it as an array
    // to highlightValues.
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    // Captured when the altitude and temperature charts are configured; they stay null in flavors
    // that skip that configuration.
    private YAxis yAxisTemperature;
    private YAxis yAxisAltitude;

    // Arrow images rotated by updateBarometer; the rotation is in degrees around the view's pivot.
    private ImageView imageViewArrowMinimumBarometer;
    private ImageView imageViewArrowLastBarometer;
    private ImageView imageViewArrowMaximumBarometer;
    private TextView textViewBarometer;
    private ImageView imageViewArrowUV;
    private TextView textViewUv;
    // Container of the three rings. onCreateView sets its height to two fifths of the screen, and
    // a tap on it feeds AnimationManager.userClicked.
    private LinearLayout ringLinearLayout;
    private TextView textViewTemperature;
    private TextView textViewAltitude;
    // Assigned twice in onCreateView, so after that method it holds the second coach card.
    private RelativeLayout coachRelativeLayout;
    // Inflated view kept so later update methods can look up views that have no field of their
    // own.
    private View root;
    // Most of these cards get a fixed pixel height of one third of the screen in onCreateView; the
    // workout and heart-rate cards keep their layout height.
    private CardView stepsCardView;
    private CardView workoutCardView;
    private CardView hrmCardView;
    private CardView uvCardView;
    private CardView barometerCardView;
    private CardView sleepCardView;
    private CardView temperatureCardView;
    private CardView altitudeCardView;
    private RelativeLayout getInTouch;

    // The argument is not read; it returns a fresh instance with no arguments Bundle.
    public static DashboardFragment2 newInstance(String args) {
        return new DashboardFragment2();
    }


    // Fragments need a public no-argument constructor so the framework can re-create them after
    // process death or configuration changes.
    public DashboardFragment2() {
        // Required empty public constructor
    }

    // Runs before onCreateView, which matters because updateAll may read dataHrm and onStart posts
    // on handler. The list is built once per fragment instance and reused on every later view
    // creation.
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        dataHrm = getHRMRandomValues(155, 80);
    }

    // Removes this fragment as back-stack listener so the manager does not keep calling a
    // destroyed fragment.
    @Override
    public void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }

    // The order matters: every view must be found and the sleep chart configured, which loads
    // barColors, before updateAll runs at the end and writes to them. A view returned by
    // findViewById is null when the layout lacks that id, and the calls that follow would then
    // throw.
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Height in pixels from the deprecated Display.getHeight. For example, with 1920 px the
        // ring area becomes 768 px and each sized card 640 px.
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int ScreenHeight = windowManager.getDefaultDisplay().getHeight();


        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_dashboard, container, false);




        // Layout params already exist here because inflate received the container, so the helper
        // can change their height.
        ringLinearLayout = root.findViewById(R.id.RingLinearLayout);
        setHeightPercentLinearLayout(ringLinearLayout,(ScreenHeight*2)/5);






        // Each card that gets setHeightPercentCardView receives an absolute pixel height, not a
        // share of its parent.
        stepsCardView = root.findViewById(R.id.stepsCard);
        stepsCardView.setOnClickListener(this);
        setHeightPercentCardView(stepsCardView,(ScreenHeight)/3);

        // The same field is pointed first at one coach card and then at the other; both cards get
        // this fragment as listener, and onClick tells them apart by id.
        coachRelativeLayout = root.findViewById(R.id.coachCard);
        coachRelativeLayout.setOnClickListener(this);
        coachRelativeLayout = root.findViewById(R.id.coachCardMove);
        coachRelativeLayout.setOnClickListener(this);




        // Tapping the workout card opens WorkoutFragment with an empty Bundle.
        workoutCardView = root.findViewById(R.id.cardViewWorkoutActivity);
        workoutCardView.setOnClickListener(this);

        // These views receive fixed sample text in updateWorkout.
        workoutImage = root.findViewById(R.id.workout_image);
        workoutTitle = root.findViewById(R.id.recordingTxt);
        workoutTime = root.findViewById(R.id.timeRecordingTxt);
        workoutSteps = root.findViewById(R.id.steps_txt);
        workoutDistance = root.findViewById(R.id.distance_txt);
        workoutDuration = root.findViewById(R.id.duration_txt);
        workoutCalories = root.findViewById(R.id.calories_txt);

        // The heart-rate card is the only card made clickable here without a fixed height.
        hrmCardView = root.findViewById(R.id.cardViewHrm);
        hrmCardView.setOnClickListener(this);
        altitudeCardView = root.findViewById(R.id.cardViewAltitude);
        altitudeCardView.setOnClickListener(this);
        setHeightPercentCardView(altitudeCardView,(ScreenHeight)/3);

        temperatureCardView = root.findViewById(R.id.cardViewTemperature);
        temperatureCardView.setOnClickListener(this);
        setHeightPercentCardView(temperatureCardView,(ScreenHeight)/3);
        sleepCardView = root.findViewById(R.id.cardViewSleep);
        sleepCardView.setOnClickListener(this);
        setHeightPercentCardView(sleepCardView,(ScreenHeight)/3);
        barometerCardView = root.findViewById(R.id.cardViewBarometer);
        barometerCardView.setOnClickListener(this);
        setHeightPercentCardView(barometerCardView,(ScreenHeight)/3);
        uvCardView = root.findViewById(R.id.cardViewUV);
        uvCardView.setOnClickListener(this);
        setHeightPercentCardView(uvCardView,(ScreenHeight)/3);
        // getInTouch is hidden in one flavor; its click opens a web view screen.
        getInTouch = root.findViewById(R.id.getInTouch);
        getInTouch.setOnClickListener(this);

        root.findViewById(R.id.getInTouch).setOnClickListener(this);
        ringLinearLayout.setOnClickListener(this);


        // The three dashboard rings, distinct from the small coach rings that updateStepsGraph and
        // updateSleepGraph look up by other ids.
        ringSteps = (ProgressRing) root.findViewById(R.id.progressRingSteps);
        ringSleep = (ProgressRing) root.findViewById(R.id.progressRingSleep);
        ringGoal = (ProgressRing) root.findViewById(R.id.progressRingGoal);

        // Centre views used by updateCenterText and faded as one unit through progressRingCenter.
        progressRingCenter = (LinearLayout) root.findViewById(R.id.progressRingCenter);
        progressRingCenterText = (TextView) root.findViewById(R.id.progressRingCenterText);
        progressRingCenterImage = (ImageView) root.findViewById(R.id.progressRingCenterImage);
        lineGraphSteps = (LineChart) root.findViewById(R.id.line_chart);
        lineGraphAltitude = (LineChart) root.findViewById(R.id.line_altitude);
        textViewAltitude = (TextView) root.findViewById(R.id.text_altitude);
        lineGraphTemperature = (LineChart) root.findViewById(R.id.line_temperature);
        textViewTemperature = (TextView) root.findViewById(R.id.text_temperature);
        barGraphSleep = (BarChart) root.findViewById(R.id.bar_chart_sleep);

        // Start and end labels under the sleep chart; updateSleepGraph writes fixed times into
        // them.
        xLabelStart = (TextView) root.findViewById(R.id.xLabelStart);
        xLabelEnd = (TextView) root.findViewById(R.id.xLabelEnd);

        buttonCreateRecord = root.findViewById(R.id.buttonCreateRecord);
        manualEntry = root.findViewById(R.id.manualEntry);
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);

        // onClick has a branch for the button without GPS, which opens RecordingDetailFragment
        // with today's date.
        root.findViewById(R.id.buttonStartActivityWithGps).setOnClickListener(this);
        root.findViewById(R.id.buttonStartActivityWithoutGps).setOnClickListener(this);

        // Barometer and UV views are looked up in every flavor but filled only where updateAll
        // calls updateBarometer and updateUV.
        imageViewArrowMinimumBarometer = root.findViewById(R.id.imageViewArrowMinimumBarometer);
        imageViewArrowLastBarometer = root.findViewById(R.id.imageViewArrowLastBarometer);
        imageViewArrowMaximumBarometer = root.findViewById(R.id.imageViewArrowMaximumBarometer);
        textViewBarometer = root.findViewById(R.id.text_barometer);
        imageViewArrowUV = root.findViewById(R.id.imageViewArrowUV);
        textViewUv = root.findViewById(R.id.text_uv);
        // The steps and sleep charts are configured in every flavor; the altitude and temperature
        // charts are configured only in the same flavor for which updateAll fills them.
        configureGraphSteps();

        configureGraphSleep();

        // The second flavor swaps several icons and hides the heart-rate, altitude, temperature,
        // barometer, UV and contact cards instead.
        if (BuildConfig.FLAVOR.equals("alpinerX")) {
            configureGraphAltitude();
            configureGraphTemperature();
        } else if (BuildConfig.FLAVOR.equals("newFc")) {

            ((ImageView) root.findViewById(R.id.iconeWater)).setImageResource(R.drawable.ico_capevol);

            ((ImageView) root.findViewById(R.id.iconeMail)).setImageResource(R.drawable.ico_mir);

            ((ImageView) root.findViewById(R.id.steps_icon)).setImageResource(R.drawable.dash_icon_marche);
            ((ImageView) root.findViewById(R.id.calories_icon)).setImageResource(R.drawable.dash_icon_stopwatch);
            ((ImageView) root.findViewById(R.id.duration_icon)).setImageResource(R.drawable.dash_icon_heartrate);
            ((ImageView) root.findViewById(R.id.distance_icon)).setImageResource(R.drawable.ico_dashwatch);
            //hrm
            hrmCardView.setVisibility(View.GONE);
            //altimetre
            altitudeCardView.setVisibility(View.GONE);
            //temperature
            temperatureCardView.setVisibility(View.GONE);
            //barometer
            barometerCardView.setVisibility(View.GONE);
            //uv
            uvCardView.setVisibility(View.GONE);
            //get in touch
            getInTouch.setVisibility(View.GONE);
        }

        ((TextView) root.findViewById(R.id.text_coach_first)).setText(getContext().getResources().getString(R.string.sleep_coach_card_title1));

        ((TextView) root.findViewById(R.id.text_coach_second)).setText(getContext().getResources().getString(R.string.move_coach_card_title2));
        // Only a default language of French selects the French coach texts; every other language
        // gets English.
        if (!Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage())) {
            ((TextView) root.findViewById(R.id.text_coach_first_simplest)).setText("You walked over 7,000 steps yesterday. That’s just over 3 miles, roughly 'a 5K'. The fastest 5K was run by\u00a0Kenenisa Bekele from Ethiopia in 12 minutes 37 seconds!");
            ((TextView) root.findViewById(R.id.text_coach_second_simplest)).setText("You've started monitoring your sleep, but how can you make it more efficient? According to recent research, exercising consistently is one way to do that over time.");


        } else {

            ((TextView) root.findViewById(R.id.text_coach_first_simplest)).setText("Vous avez marché plus de 7 000 pas hier. Cela est un peu plus de 3 miles, soit pratiquement l’équivalent de “5K”. Le 5K le plus rapide a été couru en 12 minutes 37 secondes par Kenenisa Bekele d’Éthiopie!");
            ((TextView) root.findViewById(R.id.text_coach_second_simplest)).setText("Vous avez commencé à surveiller votre sommeil, mais comment pouvez-vous le rendre plus efficace? Selon des recherches récentes, l'exercice est toujours une façon de le faire au fil du temps.");

        }
        // The theme preference is written each time the view is created, before the data is filled
        // in.
        AppPreferences.setTheme("AlpinerX");
        // Fills all cards now, so the view is complete when returned to the framework.
        updateAll();
        return root;
    }

    // Both Y axes are hidden and touch is off, yet highlights still draw because updateStepsGraph
    // sets them in code and the marker is drawn for each one.
    private void configureGraphSteps() {
        YAxis yAxis = lineGraphSteps.getAxisLeft();

        lineGraphSteps.getAxisRight().setEnabled(false);
        lineGraphSteps.getAxisLeft().setEnabled(false);
        lineGraphSteps.getDescription().setEnabled(false);
        // A minimum of 0 keeps the filled area anchored at the bottom even when all values are
        // large.
        yAxis.setAxisMinimum(0);

        XAxis xAxis = lineGraphSteps.getXAxis();
        xAxis.setEnabled(false);
        lineGraphSteps.setTouchEnabled(false);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(0xff808080);

        Legend legend = lineGraphSteps.getLegend();
        legend.setEnabled(false);

        // The layout id passed here is ignored by the ActivityMarkerView constructor, which always
        // inflates its own marker layout.
        ActivityMarkerView mv = new ActivityMarkerView(getContext(), R.layout.chart_marker_activity);
        lineGraphSteps.setMarker(mv);


    }

    // Unlike the steps chart, the left axis stays enabled and is kept in yAxisAltitude; its range
    // is left to the chart's auto-scaling because no minimum or maximum is set.
    private void configureGraphAltitude() {
        yAxisAltitude = lineGraphAltitude.getAxisLeft();

        lineGraphAltitude.getAxisRight().setEnabled(false);

        lineGraphAltitude.getDescription().setEnabled(false);

        XAxis xAxis = lineGraphAltitude.getXAxis();
        xAxis.setEnabled(false);
        lineGraphAltitude.setTouchEnabled(false);
        lineGraphAltitude.setDragEnabled(false);
        lineGraphAltitude.setScaleEnabled(false);
        lineGraphAltitude.setDoubleTapToZoomEnabled(false);
        lineGraphAltitude.setDrawGridBackground(false);
        lineGraphAltitude.setBorderColor(0xff808080);

        Legend legend = lineGraphAltitude.getLegend();
        legend.setEnabled(false);

    }

    // Same setup as the altitude chart, keeping the left axis in yAxisTemperature and letting it
    // auto-scale to the data.
    private void configureGraphTemperature() {
        yAxisTemperature = lineGraphTemperature.getAxisLeft();

        lineGraphTemperature.getAxisRight().setEnabled(false);

        lineGraphTemperature.getDescription().setEnabled(false);

        XAxis xAxis = lineGraphTemperature.getXAxis();
        xAxis.setEnabled(false);
        lineGraphTemperature.setTouchEnabled(false);
        lineGraphTemperature.setDragEnabled(false);
        lineGraphTemperature.setScaleEnabled(false);
        lineGraphTemperature.setDoubleTapToZoomEnabled(false);
        lineGraphTemperature.setDrawGridBackground(false);
        lineGraphTemperature.setBorderColor(0xff808080);

        Legend legend = lineGraphTemperature.getLegend();
        legend.setEnabled(false);

    }

    // Sets a fixed 0 to 3 value range, hides the axes, legend and description, and attaches a
    // marker that can draw dashed vertical event lines.
    private void configureGraphSleep() {
        String dateFormat = null;
        // Skeleton for getBestDateTimePattern: "Hm" for a 24-hour clock, "hma" for a 12-hour clock
        // with an AM/PM marker.
        if (WatchHelper.is24HourFormat(getLatchedActivity())) {
            dateFormat = "Hm";
        } else {
            dateFormat = "hma";
        }
        String localDate = DateFormat.getBestDateTimePattern(Locale.getDefault(),
                dateFormat);

        // Two attributes are requested but only index 0 is read, with 0 as the default resource
        // id. recycle must follow because TypedArray instances are pooled.
        int[] attrs = new int[]{R.attr.maj_bar_colors, R.attr.min_bar_colors};
        TypedArray ta = getLatchedActivity().obtainStyledAttributes(attrs);
        barColors = WatchHelper.parseColorsFromResource(ta.getResourceId(0, 0), getLatchedActivity());
        ta.recycle();

        // The range 0 to 3 matches sleep values of 1 to 3, so a bar of value 3 reaches the top of
        // the chart.
        barGraphSleep.getAxisLeft().setAxisMinimum(0f);
        barGraphSleep.getAxisLeft().setAxisMaximum(3f);

        barGraphSleep.setTouchEnabled(false);
        barGraphSleep.setDragEnabled(false);
        barGraphSleep.setScaleEnabled(false);
        barGraphSleep.setDoubleTapToZoomEnabled(true);
        barGraphSleep.setDrawGridBackground(false);

        XAxis xAxis = barGraphSleep.getXAxis();
        xAxis.setEnabled(false);


        barGraphSleep.getAxisLeft().setEnabled(false);
        barGraphSleep.getAxisRight().setEnabled(false);
        barGraphSleep.getLegend().setEnabled(false);
        barGraphSleep.getDescription().setEnabled(false);

        barGraphSleep.setBorderColor(0xff808080);

        // Anonymous marker. refreshContent chooses a drawing mode from the highlight type,
        // getOffset pins the marker, and draw adds a dashed line from the marker or the top down
        // to the chart's zero line.
        barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(), R.layout.chart_marker_view_below) {

                                                          // State computed in refreshContent and read in draw;
                                                          // the paint and gradient are built lazily on the
                                                          // first draw that needs them.
                                                          LinearGradient gradient = null;
                                                          Paint linePaint = null;
                                                          boolean drawDashedLine = false;
                                                          boolean drawIcon = false;
                                                          float xOffset = 0;

                                                          @Override
                                                          public void refreshContent(Entry entry, Highlight highlight) {

                                                              View viewIcon = findViewById(R.id.icon);

                                                              if (highlight instanceof EventHighlight) {
                                                                  @SuppressWarnings("SpellCheckingInspection") EventHighlight eventHighlight = (EventHighlight) highlight;
                                                                  switch (eventHighlight.type) {
                                                                      case ALARM:
                                                                          viewIcon.setVisibility(View.VISIBLE);
                                                                          drawDashedLine = true;
                                                                          xOffset = 0;
                                                                          drawIcon = true;
                                                                          break;

                                                                      case RECORDING_START:
                                                                          viewIcon.setVisibility(View.INVISIBLE);
                                                                          drawDashedLine = true;
                                                                          xOffset = -Utils.convertDpToPixel(1);
                                                                          drawIcon = false;
                                                                          break;

                                                                      case RECORDING_END:
                                                                          viewIcon.setVisibility(View.INVISIBLE);
                                                                          drawDashedLine = true;
                                                                          xOffset = Utils.convertDpToPixel(1);
                                                                          drawIcon = false;
                                                                          break;

                                                                      // Reached only if a new EventType constant is added
                                                                      // without a branch here.
                                                                      default:
                                                                          throw new AssertionError("Unhandled type: "
                                                                                  + eventHighlight.type);
                                                                  }
                                                              } else {
                                                                  // Any highlight that is not an EventHighlight shows
                                                                  // neither icon nor line.
                                                                  viewIcon.setVisibility(View.INVISIBLE);
                                                                  drawDashedLine = false;
                                                                  xOffset = 0;
                                                                  drawIcon = false;
                                                              }
                                                          }

                                                          // Computed on the first call and cached, so the
                                                          // marker width at that moment stays in use. The
                                                          // large negative y is clamped by the library so that
                                                          // the marker is not drawn above the chart, which in
                                                          // effect pins it to the top edge.
                                                          private MPPointF mOffset;

                                                          @Override
                                                          public MPPointF getOffset() {

                                                              if (mOffset == null) {
                                                                  mOffset = new MPPointF(-(getWidth() / 2), -999999);
                                                              }

                                                              return mOffset;
                                                          }

                                                          // super.draw paints the inflated marker view first;
                                                          // the dashed line is added on top.
                                                          @Override
                                                          public void draw(Canvas canvas, float posx, float posy) {
                                                              super.draw(canvas, posx, posy);

                                                              float x = posx + xOffset;
                                                              if (drawDashedLine) {
                                                                  // Stroke width is 4 px; dash length is 4 dp and the
                                                                  // gap is half of that but at least 3 px. At density
                                                                  // 2 that gives an 8 px dash and a 4 px gap.
                                                                  if (linePaint == null) {
                                                                      linePaint = new Paint();
                                                                      linePaint.setStyle(Paint.Style.STROKE);
                                                                      linePaint
                                                                              .setStrokeWidth(4);
                                                                      float dashWidth = Utils.convertDpToPixel(4);
                                                                      DashPathEffect dashPathEffect = new DashPathEffect(
                                                                              new float[]{dashWidth, Math.max(3, dashWidth / 2)}, 0);
                                                                      linePaint.setPathEffect(dashPathEffect);
                                                                  }

                                                                  // The gradient runs from the bottom of the marker to
                                                                  // the bottom of the canvas, using the sizes seen at
                                                                  // the first draw; later size changes do not rebuild
                                                                  // it.
                                                                  if (gradient == null) {
                                                                      int[] colors = getResources().getIntArray((R.array.sleep_graph_colors));
                                                                      gradient = new LinearGradient(0, getHeight(), 0, canvas.getHeight(), colors, null, Shader.TileMode.CLAMP);
                                                                      linePaint.setShader(gradient);
                                                                  }

                                                                  // The end y is the pixel position of value 0 on the
                                                                  // left axis, which is the bottom of the bars; the
                                                                  // start is the marker bottom when an icon is drawn,
                                                                  // otherwise the top of the canvas.
                                                                  canvas.drawLine(x,
                                                                          drawIcon ? getHeight() : 0,
                                                                          x,
                                                                          (float) barGraphSleep.getPixelForValues(0, 0, YAxis.AxisDependency.LEFT).y,
                                                                          linePaint);
                                                              }
                                                          }
                                                      }

        );
    }


    // Sets an absolute height in pixels. setLayoutParams is needed for the change to trigger a new
    // layout pass; the view must already have layout params, otherwise setting the height throws.
    private void setHeightPercentLinearLayout(LinearLayout linearLayout, int value) {
        ViewGroup.LayoutParams layoutBtn = linearLayout.getLayoutParams();

        layoutBtn.height = value;
        linearLayout.setLayoutParams(layoutBtn);
    }

    // Same as the other height helpers, for a RelativeLayout.
    private void setHeightPercentRelativeLayout(RelativeLayout relativeLayout, int value) {
        ViewGroup.LayoutParams layoutBtn = relativeLayout.getLayoutParams();

        layoutBtn.height = value;
        relativeLayout.setLayoutParams(layoutBtn);
    }


    // Same as the other height helpers, for a CardView.
    private void setHeightPercentCardView(CardView cardView, int value) {
        ViewGroup.LayoutParams layoutBtn = cardView.getLayoutParams();

        layoutBtn.height = value;
        cardView.setLayoutParams(layoutBtn);
    }



    // The centre cycle runs only when the preference allows it. The first start delays it by 3500
    // ms; later starts begin it immediately.
    @Override
    public void onStart() {
        super.onStart();
        Log.i("onStart", String.valueOf("IsCalled"));
        if (AppPreferences.isHomeViewCycleEnabled()) {

            if (isFirsttime) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animationManager.startAnimating();
                    }
                }, 3500);
            } else {
                animationManager.startAnimating();
            }
        }

    }

    // Clears the title and hides the back button, then fetches the two coach tips on a background
    // thread. Any exception there is printed and ignored, so a failed fetch leaves the screen
    // unchanged.
    @Override
    public void onResume() {
        super.onResume();


        setTitle("");
        setBackButtonVisible(false);

        new Thread() {
            @SuppressLint("PrivateResource")
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                try {
                    // The sleep tip flag is set to the inverse of the first-time flag before the
                    // tips are fetched.
                    AppPreferences.setShowSleepTip(!AppPreferences.getShowSleepTipFirst());


                    fetchCoachItem(TipType.sleep_stat, false);
                    fetchCoachItem(TipType.move_stat, false);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }.start();

        // From here on, onStart starts the cycle without delay and updateAll for a recreated view
        // measures remaining ring animation time.
        isFirsttime = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    // Stops the centre cycle so no steps run while the fragment is not visible.
    @Override
    public void onStop() {
        super.onStop();
        animationManager.stopAnimating();
    }

    // getFragmentManager can return null once the fragment is detached, hence the check.
    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            setBackButtonVisible(fm.getBackStackEntryCount() > 0);
        }
    }

    // Decides how the three rings reach their values, then fills every card. For example, on first
    // creation the rings animate after the preference delay. On a later creation with 400 ms of
    // ring animation left, a new animation is queued after 400 ms. With none left, progress is set
    // at once unless justSynced is set.
    private void updateAll() {
        boolean startSync = true;
        long remainingAnim;
        // First creation waits for the configured delay instead of measuring the rings.
        if (isFirsttime) {
            remainingAnim = AppPreferences.progressRingDelay();
        } else {
            remainingAnim = ringSteps.remainingAnimationMillis();
            // while the rings are still animating, a new delayed animation is queued below
            if (remainingAnim <= 0) {
                // Both branches cancel any queued DelayedAnimation so it cannot overwrite the
                // values set here.
                if (justSynced) {
                    ringSteps.animateProgress(0.5f);
                    ringSleep.animateProgress(0.9f);
                    ringGoal.animateProgress(0.7f);

                    if (delayedAnimation != null) {
                        delayedAnimation.cancel();
                    }
                } else {

                    // Running animations are cancelled before setProgress so they do not continue
                    // toward an older target.
                    ringSteps.cancelAnimation();
                    ringSleep.cancelAnimation();
                    ringGoal.cancelAnimation();

                    ringSteps.setProgress(0.5f);
                    ringSleep.setProgress(0.9f);
                    ringGoal.setProgress(0.7f);


                    if (delayedAnimation != null) {
                        delayedAnimation.cancel();
                    }


                }
                // Skips queuing below, since the values were already applied.
                startSync = false;
            }
        }
        // Cleared here; updateStepsGraph, called later in this method, therefore always sees
        // false.
        justSynced = false;

        // The new DelayedAnimation replaces the field without cancelling the previous one, so a
        // pending one may still run.
        if (startSync) {
            delayedAnimation = new DelayedAnimation(
                    0.5f,
                    0.9f,
                    0.7f);
            // A new Handler bound to the current thread; the delay is remainingAnim in
            // milliseconds.
            new Handler().postDelayed(delayedAnimation, remainingAnim);
        }

        // At first creation the manager is still in NONE, so only the sync label shows; the
        // numbers appear when the view is recreated while a state is selected.
        updateCenterText(8357, 25300, 70);

        updateStepsGraph();
        updateSleepGraph();

        updateWorkout();
        // Heart-rate zones, altitude, temperature, barometer and UV are filled only in this
        // flavor, matching the charts configured in onCreateView.
        if (BuildConfig.FLAVOR.equals("alpinerX")) {

            configureHRMData();
            updateAltitudeGraph();
            updateTemperatureGraph();
            updateBarometer();
            updateUV();
        }


    }


    // Runs the centre-text cycle as a state machine. Fade phases advance when their animator ends,
    // and FULL and EMPTY advance through posted StepRunnables. Trace from the initial FULL: the
    // first step goes to FADE_OUT with state NONE, then EMPTY, then FADE_IN showing STEPS, then
    // FULL waiting 1250 ms, then FADE_OUT, and so on through SLEEP and GOAL.
    private class AnimationManager implements Animator.AnimatorListener {
        /**
         * Fade durations and pauses in milliseconds; the shortest fade is used when several taps
         * are queued.
         */
        private static final int FADE_TIME_SHORT = 250;
        private static final int FADE_TIME_LONG = 750;
        private static final int FADE_TIME_SHORTEST = 10;
        private static final int PAUSE_TIME_FULL = 1250;
        private static final int PAUSE_TIME_EMPTY = 0;

        private CenterState state = CenterState.NONE;
        private AnimationPhase phase = AnimationPhase.FULL;
        private ObjectAnimator textAnim;
        private boolean animating = false;
        /**
         * Number of taps not yet consumed. Each FULL phase consumes one, and while any remain the
         * fades are shortened.
         */
        private int userClicked = 0;
        /**
         * After the last queued tap is consumed, the automatic cycle resumes after this many
         * milliseconds, if the preference allows.
         */
        private static final int RESUME_ANIMATING_DELAY = 3000;
        /**
         * Posted to resume the cycle after taps; it goes through startAnimating, so it sets
         * animating back to true.
         */
        Runnable startAnimationRunnable = new Runnable() {
            @Override
            public void run() {
                startAnimating();
            }
        };
        /**
         * The most recently created StepRunnable. Creating a new one cancels this, so only the
         * newest posted step acts.
         */
        private StepRunnable pendingStepRunnable;

        /**
         * Read by updateCenterText to choose which text and image to show.
         */
        public CenterState state() {
            return state;
        }

        /**
         * Sets the flag and steps once at once; every later step comes from animator ends or
         * posted runnables.
         */
        public void startAnimating() {
            animating = true;
            step();
        }

        /**
         * Clearing the flag stops FULL from posting the next step. Cancelling the pending step and
         * the ring selection animations stops the visible motion, and the centre is set back to
         * fully opaque.
         */
        public void stopAnimating() {
            animating = false;
            if (pendingStepRunnable != null) {
                pendingStepRunnable.cancel();
            }

            ringSteps.cancelSelectedAnimation();
            ringSleep.cancelSelectedAnimation();
            ringGoal.cancelSelectedAnimation();

            if (textAnim != null) {
                textAnim.cancel();
                textAnim = null;
                progressRingCenter.setAlpha(1f);
            }
        }

        /**
         * In a waiting phase (FULL or EMPTY) the pending wait is cancelled and the next step runs
         * now. During a fade the tap is only counted and consumed at the next FULL. Example: two
         * taps in FULL give a 250 ms fade out, then a 10 ms fade in, then a 10 ms wait, a 250 ms
         * fade out and fade in, and finally a 3000 ms pause before the cycle resumes.
         */
        public void userClicked() {
            userClicked++;
            if (phase == AnimationPhase.FULL || phase == AnimationPhase.EMPTY) {
                // shortcut animation
                if (pendingStepRunnable != null) {
                    pendingStepRunnable.cancel();
                }
                step();
            }
        }

        /**
         * Guards against posted runnables or animator callbacks that arrive after the fragment was
         * detached, when getString and the views would no longer be usable.
         */
        private void step() {
            if (getActivity() == null) {
                // fragment no longer attached to an activity
                return;
            }

            // The phase advances before the switch, so each case handles the phase just entered.
            phase = phase.next();

            boolean showCenterTextAnimated = false;
            boolean visible = false;

            switch (phase) {
                // The state advances only on FADE_IN, so FADE_OUT fades the same ring and text
                // that were shown.
                case FADE_IN:
                    showCenterTextAnimated = true;
                    visible = true;
                    state = state.next();

                    updateCenterText();
                    break;

                // With taps pending, one is consumed. If more remain the next step follows after
                // 10 ms, otherwise resumption is scheduled. Without taps the next step is posted
                // after the full pause, but only while animating.
                case FULL:
                    int clicked = this.userClicked;
                    if (clicked > 0) {
                        this.userClicked = clicked - 1;
                        if (this.userClicked > 0) {
                            handler.postDelayed(new StepRunnable(),
                                    FADE_TIME_SHORTEST);
                        } else {
                            if (AppPreferences.isHomeViewCycleEnabled()) {
                                handler.postDelayed(startAnimationRunnable, RESUME_ANIMATING_DELAY);
                            }
                        }
                    } else {
                        if (animating) {
                            handler.postDelayed(new StepRunnable(),
                                    PAUSE_TIME_FULL);
                        }
                    }
                    break;
                // Fades out with the same state, so the same ring is deselected.
                case FADE_OUT:
                    showCenterTextAnimated = true;
                    break;
                // Posting with a 0 ms delay moves the next step to a later message instead of
                // calling step recursively.
                case EMPTY:
                    handler.postDelayed(new StepRunnable(),
                            PAUSE_TIME_EMPTY);
                    break;
            }

            // FULL and EMPTY only schedule the next step; they start no animation.
            if (!showCenterTextAnimated) {
                return;
            }

            // Example: with userClicked at 2 the fade takes 10 ms, at 1 it takes 250 ms, and at 0
            // it takes 750 ms.
            int fadeTime = FADE_TIME_LONG;
            int clicked = this.userClicked;
            if (clicked > 1) {
                fadeTime = FADE_TIME_SHORTEST;
            } else if (clicked > 0) {
                fadeTime = FADE_TIME_SHORT;
            }

            // In state NONE no ring is selected, so only the centre text fades.
            ProgressRing ring = null;
            switch (state) {
                case STEPS:
                    ring = ringSteps;
                    break;
                case SLEEP:
                    ring = ringSleep;
                    break;
                case GOAL:
                    ring = ringGoal;
                    break;
            }

            if (ring != null) {
                ring.animateSelected(visible, fadeTime);
            }

            // The listener is added after start; the end callback still arrives because it is
            // delivered later, once the animation has run its duration.
            textAnim = ObjectAnimator
                    .ofFloat(progressRingCenter, "alpha", visible ? 1f : 0f)
                    .setDuration(fadeTime);
            textAnim.start();
            textAnim.addListener(this);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        /**
         * The listener is removed before stepping, so this animator cannot drive the cycle twice;
         * step then starts the next phase.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeListener(this);
            step();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        /**
         * A one-shot step that can be cancelled. Cancel only sets a flag, so a cancelled runnable
         * stays queued on the handler and does nothing when it runs.
         */
        private class StepRunnable implements Runnable {
            private boolean cancelled;

            /**
             * Registering in the constructor means just creating a StepRunnable cancels the one
             * created before it.
             */
            public StepRunnable() {
                if (pendingStepRunnable != null) {
                    pendingStepRunnable.cancel();
                }
                pendingStepRunnable = this;
            }

            private void cancel() {
                cancelled = true;
            }

            @Override
            public void run() {
                if (!cancelled) {
                    step();
                }
            }
        }
    }

    // Cyclic order FADE_IN, FULL, FADE_OUT, EMPTY; the default branch cannot be reached with these
    // four constants.
    private enum AnimationPhase {
        FADE_IN,
        FULL,
        FADE_OUT,
        EMPTY;

        private AnimationPhase next() {
            switch (this) {
                case FADE_IN:
                    return FULL;
                case FULL:
                    return FADE_OUT;
                case FADE_OUT:
                    return EMPTY;
                case EMPTY:
                    return FADE_IN;
                default:
                    return null;
            }
        }
    }

    // NONE is only the initial state; next leaves it for STEPS, and the cycle never returns to it.
    private enum CenterState {
        NONE,
        STEPS,
        SLEEP,
        GOAL;

        private CenterState next() {
            switch (this) {
                case STEPS:
                    return SLEEP;
                case SLEEP:
                    return GOAL;
                case GOAL:
                    return STEPS;
                case NONE:
                    return STEPS;
                default:
                    return null;
            }
        }
    }

    // Used by the centre cycle at each FADE_IN, with its own fixed values.
    @SuppressLint("SetTextI18n")
    private void updateCenterText() {
        updateCenterText(5857, 25300, 70);
    }

    // Formats the centre for the manager's current state. The step count uses default-locale
    // grouping, for example 8357 shows as "8,357" in English. 25300 sleep seconds equal 7 h 1 min
    // 40 s before formatting. The goal uses the percent string resource. Images are set only in
    // two flavors; in the others, and in NONE, the image is left as it was.
    @SuppressLint("SetTextI18n")
    private void updateCenterText(int steps, int sleepSeconds, int goalPercent) {
        TextView centerText = progressRingCenterText;
        ImageView centerImage = progressRingCenterImage;

        switch (animationManager.state()) {
            case STEPS:
                centerText.setText(
                        getString(R.string.dashboard_ring_steps_label_line1) + "\n"
                                + NumberFormat.getInstance().format(steps) + '\n'
                                + getString(R.string.dashboard_ring_steps_label_line2));

                if (BuildConfig.FLAVOR.equals("hybrid")) {
                    centerImage.setBackgroundResource(R.drawable.center_icon_steps);
                } else if (BuildConfig.FLAVOR.equals("alpinerX")) {

                    centerImage.setBackgroundResource(R.drawable.dash_ico_jour2);

                }
                break;
            case SLEEP:

                centerText.setText(
                        getString(R.string.dashboard_ring_sleep_label) + '\n'
                                + WatchHelper
                                .formatDurationSecondsAsHoursColonMinutes(sleepSeconds));

                if (BuildConfig.FLAVOR.equals("hybrid")) {
                    centerImage.setBackgroundResource(R.drawable.center_icon_sleep);
                } else if (BuildConfig.FLAVOR.equals("alpinerX")) {

                    centerImage.setBackgroundResource(R.drawable.dash_ico_nuit2);

                }
                break;
            case GOAL:
                centerText.setText(
                        getString(R.string.dashboard_ring_goal_label) + '\n'
                                + getString(R.string.unit_percent, goalPercent));
                if (BuildConfig.FLAVOR.equals("hybrid")) {
                    centerImage.setBackgroundResource(R.drawable.center_icon_objectiv);
                } else if (BuildConfig.FLAVOR.equals("alpinerX")) {

                    centerImage.setBackgroundResource(R.drawable.dash_ico_obj_normal2);

                }
                break;
            case NONE:
                centerText.setText(R.string.dashboard_ring_sync_label);
                break;
            default:
                // Reached only if CenterState gains a constant without a branch here.
                throw new AssertionError("Got unexpected state " + animationManager.state());
        }
    }


    // Overrides the TipScreen callback with an empty body, so tip results delivered here change
    // nothing on this screen.
    @Override
    public void onTipReady(TipType tipType, String html, String data, String... msgs) {
    }

    // Sets the steps coach ring and its percentage, then fills the steps chart with the first
    // day's activity and places the fixed goal highlights.
    @SuppressLint("SetTextI18n")
    private void updateStepsGraph() {

        // The local variable hides the ringSteps field; this is the small coach ring, not the
        // dashboard ring.
        ProgressRing ringSteps = (ProgressRing) root.findViewById(R.id.ringStepCoach);
        TextView textSteps = (TextView) root.findViewById(R.id.goal_steps_txt);
        // 0.84 times 100 rounds to 84, shown through the percent string resource.
        int rateSteps = (int) Math.round(0.84 * 100);
        textSteps.setText(getString(R.string.unit_percent, rateSteps));
        if (justSynced) {
            ringSteps.animateProgress(0.84f);
            justSynced = false;
        } else {
            ringSteps.setProgress(0.84f);
        }

        ArrayList<ArrayList<Entry>> dataMap = new ArrayList<>();
        LinkedList<Highlight> highlights = new LinkedList<>();

        lineGraphSteps.clear();
        ArrayList<String> activitylabels = new ArrayList<>();

        // Builds 48 half-hour labels: i = 0 gives "0:00" and i = 47 gives "23:30".
        for (int i = 0; i < 48; i++) {

            activitylabels.add(String.format("%d:%02d", i / 2, (i % 2) * 30));

        }

        // In this flavor an extra highlight at x = 25 has stack index 20, which ActivityMarkerView
        // maps to the heart-rate icon because that entry carries data. x = 37 with stack index 2
        // maps to the running icon.
        if (BuildConfig.FLAVOR.equals("alpinerX")) {
            highlights.addLast(new GoalHighlight(25, 0, 20));

        }

        highlights.addLast(new GoalHighlight(37, 0, 2));

        // Only day 0 is drawn; the other 29 days are regenerated with new random values on every
        // call.
        dataMap = getListOfThirtyDaysOfActivity();

        LineDataSet stepSet = new LineDataSet(dataMap.get(0), null);
        stepSet.setLineWidth(1.2f);
        // The fill drawable provides the gradient under the curve; the setFillColor call below
        // does not replace it.
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.gradient_drawable);
        stepSet.setFillDrawable(drawable);
        stepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        stepSet.setDrawCircleHole(false);
        stepSet.setDrawFilled(true);
        stepSet.setDrawValues(false);
        stepSet.setDrawCircles(false);
        stepSet.setColor(getResources().getColor(R.color.goal_fill));
        stepSet.setDrawHorizontalHighlightIndicator(false);
        stepSet.setHighlightLineWidth(2f);
        stepSet.setHighLightColor(getResources().getColor(R.color.goal_fill));
        stepSet.setFillColor(getResources().getColor(R.color.goal_fill));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(stepSet);


        LineData testData = new LineData(dataSets);

        // Leaves 20 % headroom above the highest value so markers fit. For day 0 the maximum is
        // 1680, giving an axis maximum of 2016.
        lineGraphSteps.getAxisRight().setAxisMaximum(testData.getYMax() + (float) (testData.getYMax() * 0.20));
        lineGraphSteps.getAxisLeft().setAxisMaximum(testData.getYMax() + (float) (testData.getYMax() * 0.20));


        lineGraphSteps.setData(testData);

        // highlightValues draws the marker for every highlight in the array, even with touch
        // disabled.
        fixedHighlights.clear();
        fixedHighlights.addAll(highlights);
        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));


    }


    // Fills the workout card with fixed sample values. 2893.9655 m times 0.001 shows as "2.89" in
    // the default locale, and 2220 seconds is a 37-minute duration.
    @SuppressLint("SetTextI18n")
    private void updateWorkout() {

        workoutTitle.setText(getContext().getString(R.string.move_workout_driving));
        workoutImage.setImageResource(R.drawable.dash_icon_voiture);
        String d=getColloquialDateShort(new Date());
        workoutTime.setText(getContext().getString(R.string.card_view_recording_time, d,"19:17"));
        workoutSteps.setText("3357 "+getContext().getResources().getString(R.string.dashboard_ring_steps_label_line2));

        String distanceUnit = getContext().getResources().getString(R.string.unit_distance_short);


        workoutDistance.setText(String.format("%.2f", 2893.9655f * 0.001f) + " " + distanceUnit);
        workoutDuration.setText(WatchHelper.formatDurationSecondsForCoachScreen(2220));
        workoutCalories.setText(1860 + " cal.");
    }

    // Lays out three heart-rate zone bars with fixed percentages. Width 0 with weights makes each
    // bar's width its share of the total weight: 84, 64 and 52 of 200.
    @SuppressLint("SetTextI18n")
    private void updateHrm() {
        int maxHRM = 0;
        int avgHRM = 0;
        int minHRM = 0;
        String d=getColloquialDateShort(new Date());
        TextView textView = root.findViewById(R.id.textViewHrmDate);
        textView.setText(getString(R.string.card_view_recording_time, d,"13:15"));

        Float zone1 = 42f;
        Float zone2 = 32f;
        Float zone3 = 26f;

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels by truncation; at density 2.625 that is 5 px.
        int _2dp = (int) (2f * scale);

        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zone1 * 2f);
        layoutParams.topMargin = _2dp;
        layoutParams.bottomMargin = _2dp;
        TextView textView1 = root.findViewById(R.id.hrmZone1);
        textView1.setLayoutParams(layoutParams);
        textView1.setText(getContext().getResources().getString(R.string.weight_zone1) + " " + (int) zone1.floatValue() + "%");

        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zone2 * 2f);
        layoutParams.topMargin = _2dp;
        layoutParams.bottomMargin = _2dp;
        TextView textView2 = root.findViewById(R.id.hrmZone2);
        textView2.setLayoutParams(layoutParams);
        textView2.setText(getContext().getResources().getString(R.string.weight_zone2) + " " + (int) zone2.floatValue() + "%");


        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zone3 * 2f);
        layoutParams.topMargin = _2dp;
        layoutParams.bottomMargin = _2dp;
        TextView textView3 = root.findViewById(R.id.hrmZone3);
        textView3.setLayoutParams(layoutParams);
        textView3.setText(getContext().getResources().getString(R.string.weight_zone3) + " " + (int) zone3.floatValue() + "%");

    }

    // Draws day 0 of the altitude data with the same line style as the steps chart; the left axis
    // scales to the values.
    private void updateAltitudeGraph() {

        ArrayList<ArrayList<Entry>> dataMap = new ArrayList<>();

        ArrayList<String> activitylabels = new ArrayList<>();

        for (int i = 0; i < 48; i++) {

            activitylabels.add(String.format("%d:%02d", i / 2, (i % 2) * 30));

        }

        // Days 1 to 29 are random and not drawn here.
        dataMap = getListOfThirtyDaysOfAltitude();

        LineDataSet stepSet = new LineDataSet(dataMap.get(0), null);
        stepSet.setLineWidth(1.2f);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.gradient_drawable);
        stepSet.setFillDrawable(drawable);
        stepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        stepSet.setDrawCircleHole(false);
        stepSet.setDrawFilled(true);
        stepSet.setDrawValues(false);
        stepSet.setDrawCircles(false);
        stepSet.setColor(getResources().getColor(R.color.goal_fill));
        stepSet.setDrawHorizontalHighlightIndicator(false);
        stepSet.setHighlightLineWidth(2f);


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(stepSet);


        LineData testData = new LineData(dataSets);
        lineGraphAltitude.setData(testData);
    }

    // Draws day 0 of the temperature data with the same style as the altitude chart.
    private void updateTemperatureGraph() {

        ArrayList<ArrayList<Entry>> dataMap = new ArrayList<>();

        ArrayList<String> activitylabels = new ArrayList<>();

        for (int i = 0; i < 48; i++) {

            activitylabels.add(String.format("%d:%02d", i / 2, (i % 2) * 30));

        }

        dataMap = getListOfThirtyDaysOfTemperature();

        LineDataSet stepSet = new LineDataSet(dataMap.get(0), null);
        stepSet.setLineWidth(1.2f);
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.gradient_drawable);
        stepSet.setFillDrawable(drawable);
        stepSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        stepSet.setDrawCircleHole(false);
        stepSet.setDrawFilled(true);
        stepSet.setDrawValues(false);
        stepSet.setDrawCircles(false);
        stepSet.setColor(getResources().getColor(R.color.goal_fill));
        stepSet.setDrawHorizontalHighlightIndicator(false);
        stepSet.setHighlightLineWidth(2f);


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();

        dataSets.add(stepSet);


        LineData testData = new LineData(dataSets);
        lineGraphTemperature.setData(testData);
    }


    // Sets the sleep coach ring, which is animated on every call, fixed time labels, and the sleep
    // bars for day 0.
    @SuppressLint("SetTextI18n")
    private void updateSleepGraph() {

        ProgressRing ringSleep = (ProgressRing) root.findViewById(R.id.ringSleepCoach);
        TextView textSleep = (TextView) root.findViewById(R.id.sleep_stats_txt);
        int rateSleep = (int) Math.round(0.90 * 100);
        textSleep.setText(getString(R.string.unit_percent, rateSleep));

        ringSleep.animateProgress(0.90f);


        ArrayList<ArrayList<BarEntry>> dataMap = new ArrayList<>();

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        barGraphSleep.clear();

        xLabelStart.setText("23:13");
        xLabelEnd.setText("07:05");


        // The manual entry view is hidden whenever sleep data is shown.
        manualEntry.setVisibility(View.GONE);
        dataMap = getListOfThirtyDaysOfSleep();
        // SleepBarDataSet colours each bar by its value using barColors, loaded in
        // configureGraphSleep.
        BarDataSet majSet = new SleepBarDataSet(dataMap.get(0), null);
        majSet.setColors(barColors);
        majSet.setBarShadowColor(0xffffffff);
        majSet.setHighlightEnabled(true);
        dataSets.add(majSet);
        majSet.setDrawValues(false);

        BarData testData = new BarData(dataSets);
        // With one x unit between entries, a bar width of 1 makes the 32 bars touch with no gap.
        testData.setBarWidth(1f);
        barGraphSleep.setData(testData);

    }

    // Colours bars by sleep level instead of cycling colours by index.
    public class SleepBarDataSet extends BarDataSet {
        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        /**
         * Value up to 1 uses colour 0, up to 2 colour 1, up to 3 colour 2, and anything above 3
         * falls back to colour 0. Example: y = 2 returns mColors.get(1).
         */
        @Override
        public int getColor(int index) {
            if (getEntryForIndex(index).getY() <= 1.0f) {
                return mColors.get(0);
            } else if (getEntryForIndex(index).getY() <= 2) {
                return mColors.get(1);
            } else if (getEntryForIndex(index).getY() <= 3) {
                return mColors.get(2);
            } else {
                return mColors.get(0);
            }
        }
    }

    // Rotations in degrees position the three arrows; the text "%.0f" turns 1032f into "1032 hPa".
    private void updateBarometer() {
        imageViewArrowMaximumBarometer.setRotation(-50);
        imageViewArrowLastBarometer.setRotation(50);
        imageViewArrowMinimumBarometer.setRotation(60);
        CharSequence pascal=String.format("%.0f", 1032f) + " hPa";
        SpannableString s = new SpannableString(pascal);
        textViewBarometer.setText(s);
    }

    // The arrow rotation and the value shown are fixed.
    private void updateUV() {
        imageViewArrowUV.setRotation(-50);
        textViewUv.setText("4.5");
    }




        // Handles taps in one of three ways. Some ids do nothing. Some call showScreen with a
        // Bundle right away. The rest set newScreen, which is added over mainPane at the end.
        @Override
        public void onClick(View v) {

            BaseScreen newScreen = null;
            Bundle args = null;

            switch (v.getId()) {
                // These ids are accepted but do nothing.
                case R.id.workoutReplay_arrow_left:
                case R.id.workoutReplay_arrow_forward:
                case R.id.btnLastWorkoutDetail:
                case R.id.btnLastWorkoutDetail2: {
                    break;
                }

                case R.id.goto_activity_graph:
                case R.id.goto_sleep_graph: {
                    newScreen = new ActivitySleepFragment();
                    break;
                }

                // Ring taps only speed up the centre cycle and open no screen.
                case R.id.RingLinearLayout:
                {
                    animationManager.userClicked();
                    break;
                }

                case R.id.buttonStartActivityWithoutGps: {
                    args = new Bundle();
                    // Joda's LocalDate.now().toDate() gives today's local midnight, passed in
                    // milliseconds.
                    args.putLong("dateMS", org.joda.time.LocalDate.now().toDate().getTime());
                    showScreen(new RecordingDetailFragment(), args);
                    break;
                }
                // Fresh activity data is generated for this tap, so its random days differ from
                // those the dashboard drew.
                case R.id.stepsCard: {

                    new StepsChartFragment();
                    args = new Bundle();
                    args.putSerializable("activities", getListOfThirtyDaysOfActivity());
                    args.putSerializable("hrms", dataHrm);
                    showScreen(new StepsChartFragment(), args);
                    break;
                }

                // Fresh sleep data is generated for this tap as well.
                case R.id.cardViewSleep: {


                    new SleepHistoryFragment();
                    args = new Bundle();
                    args.putSerializable("sleeps", getListOfThirtyDaysOfSleep());
                    showScreen(new SleepHistoryFragment(), args);
                    break;
                }

                case R.id.cardViewWorkoutActivity: {

                    args = new Bundle();
                    showScreen(new WorkoutFragment(), args);

                    break;

                }

                case R.id.cardViewHrm:
                   {
                    args = new Bundle();
                    args.putSerializable("hrms", dataHrm);
                    showScreen(new HrmScreen(), args);

                    break;

                }

                case R.id.cardViewAltitude: {

                    newScreen = new AltitudeFragment();
                    break;

                }

                case R.id.cardViewTemperature: {

                    newScreen = new TemperatureChartFragment();
                    break;
                }

                // The first coach card opens the insights screen with type "move", the second with
                // type "sleep"; both get the same two data lists.
                case R.id.coachCard: {
                    args = new Bundle();
                    args.putSerializable("activities", getListOfThirtyDaysOfActivity());
                    args.putSerializable("sleeps", getListOfThirtyDaysOfSleep());
                    args.putString("type","move");
                    showScreen(new ActivitySleepInsightsFragment(), args);
                    break;
                }
                case R.id.coachCardMove: {
                    args = new Bundle();
                    args.putSerializable("activities", getListOfThirtyDaysOfActivity());
                    args.putSerializable("sleeps", getListOfThirtyDaysOfSleep());
                    args.putString("type","sleep");
                    showScreen(new ActivitySleepInsightsFragment(), args);
                    break;
                }

                case R.id.cardViewBarometer: {

                    newScreen = new BarometerFragment();
                    break;

                }

                case R.id.cardViewUV: {

                    newScreen = new UvFragment();
                    break;

                }
                // Opens the web view screen with a single address in the "urls" array.
                case R.id.getInTouch: {
                    args = new Bundle();
                    args.putStringArray("urls", new String[]{"https://docs.google.com/forms/d/e/FORM_ID/viewform"});
                    showScreen(new WebViewScreen(), args);
                    break;


                }

                default: {
                    break;
                }
            }



            // add rather than replace keeps the dashboard under the new screen, and addToBackStack
            // lets Back remove it. A commit after the state is saved throws IllegalStateException,
            // which is printed and ignored here.
            if (newScreen != null) {

                try {
                    FragmentTransaction ft = getLatchedActivity().getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.mainPane, newScreen);
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }



    // Calendar months are zero-based, so March is 2. The age is the year difference, less one when
    // today's day of year comes before the birth date's.
    private int getAgeFromBirthDate(int year, int month, int day) {

        Calendar birthDate = Calendar.getInstance();
        Calendar current = Calendar.getInstance();

        birthDate.set(year, month, day);

        int age = current.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        if (current.get(Calendar.DAY_OF_YEAR) < birthDate.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }

        return new Integer(age);
    }

    // Returns 30 days of 32 sleep bars. Day 0 is fixed; each later bar is a random whole number
    // from 1 to 3, so the 0 to 3 axis always fits.
    ArrayList<ArrayList<BarEntry>> getListOfThirtyDaysOfSleep() {

        ArrayList<ArrayList<BarEntry>> dataSet = new ArrayList<>();
        ArrayList<BarEntry> firstDay = new ArrayList<>();
        firstDay.add(new BarEntry(0, 1, null));
        firstDay.add(new BarEntry(1, 1, null));
        firstDay.add(new BarEntry(2, 1, null));
        firstDay.add(new BarEntry(3, 2, null));
        firstDay.add(new BarEntry(4, 2, null));
        firstDay.add(new BarEntry(5, 2, null));
        firstDay.add(new BarEntry(6, 1, null));
        firstDay.add(new BarEntry(7, 1, null));
        firstDay.add(new BarEntry(8, 1, null));
        firstDay.add(new BarEntry(9, 1, null));
        firstDay.add(new BarEntry(10, 2, null));
        firstDay.add(new BarEntry(11, 2, null));
        firstDay.add(new BarEntry(12, 2, null));
        firstDay.add(new BarEntry(13, 2, null));
        firstDay.add(new BarEntry(14, 3, null));
        firstDay.add(new BarEntry(15, 3, null));
        firstDay.add(new BarEntry(16, 3, null));
        firstDay.add(new BarEntry(17, 1, null));
        firstDay.add(new BarEntry(18, 1, null));
        firstDay.add(new BarEntry(19, 1, null));
        firstDay.add(new BarEntry(20, 2, null));
        firstDay.add(new BarEntry(21, 1, null));
        firstDay.add(new BarEntry(22, 2, null));
        firstDay.add(new BarEntry(23, 3, null));
        firstDay.add(new BarEntry(24, 1, null));
        firstDay.add(new BarEntry(25, 1, null));
        firstDay.add(new BarEntry(26, 1, null));
        firstDay.add(new BarEntry(27, 2, null));
        firstDay.add(new BarEntry(28, 2, null));
        firstDay.add(new BarEntry(29, 2, null));
        firstDay.add(new BarEntry(30, 2, null));
        firstDay.add(new BarEntry(31, 1, null));

        dataSet.add(firstDay);
        // A new random list is built on every call, so two calls never return the same later days.
        for (int i = 1; i < 30; i++) {

            ArrayList<BarEntry> tmpData = new ArrayList<>();
            for (int j = 0; j < 32; j++) {
                float yVal = getRandomNumberInRange(1, 3);
                BarEntry p = new BarEntry(j, yVal, null);
                tmpData.add(p);
            }
            dataSet.add(tmpData);
        }


        return dataSet;
    }


    // Returns 30 days of 48 half-hour step counts. Day 0 is fixed and tags two entries with data
    // for the marker; later days are random from 0 to 600 only in slots 15 to 42, that is 7:30 to
    // 21:00, and 0 otherwise.
    ArrayList<ArrayList<Entry>> getListOfThirtyDaysOfActivity() {

        ArrayList<ArrayList<Entry>> dataSet = new ArrayList<>();
        ArrayList<Entry> firstDay = new ArrayList<>();
        firstDay.add(new Entry(0, 0));
        firstDay.add(new Entry(1, 0));
        firstDay.add(new Entry(2, 0));
        firstDay.add(new Entry(3, 0));
        firstDay.add(new Entry(4, 0));
        firstDay.add(new Entry(5, 0));
        firstDay.add(new Entry(6, 0));
        firstDay.add(new Entry(7, 0));
        firstDay.add(new Entry(8, 0));
        firstDay.add(new Entry(9, 0));
        firstDay.add(new Entry(10, 0));
        firstDay.add(new Entry(11, 0));
        firstDay.add(new Entry(12, 0));
        firstDay.add(new Entry(13, 0));
        firstDay.add(new Entry(14, 0));
        firstDay.add(new Entry(15, 94));
        firstDay.add(new Entry(16, 0));
        firstDay.add(new Entry(17, 136));
        firstDay.add(new Entry(18, 155));
        firstDay.add(new Entry(19, 62));
        firstDay.add(new Entry(20, 50));
        firstDay.add(new Entry(21, 0));
        firstDay.add(new Entry(22, 0));
        firstDay.add(new Entry(23, 68));
        firstDay.add(new Entry(24, 253));
        // The data tag matters only where a highlight is placed; updateStepsGraph highlights x =
        // 25 only in this same flavor.
        Entry e2 = new Entry(25, 290);
        if (BuildConfig.FLAVOR.equals("alpinerX")) {
            e2.setData(1);
        }
        firstDay.add(e2);
        firstDay.add(new Entry(26, 80));
        firstDay.add(new Entry(27, 580));
        firstDay.add(new Entry(28, 753));
        firstDay.add(new Entry(29, 623));
        firstDay.add(new Entry(30, 0));
        firstDay.add(new Entry(31, 0));
        firstDay.add(new Entry(32, 0));
        firstDay.add(new Entry(33, 0));
        firstDay.add(new Entry(34, 706));
        firstDay.add(new Entry(35, 640));
        firstDay.add(new Entry(36, 360));
        // Both branches set 2, so this entry carries data in every flavor and its marker shows an
        // activity icon rather than the goal icon.
        Entry e = new Entry(37, 1677);
        if (BuildConfig.FLAVOR.equals("alpinerX")) {
            e.setData(2);
        } else {
            e.setData(2);
        }
        firstDay.add(e);
        firstDay.add(new Entry(38, 1680));
        firstDay.add(new Entry(39, 0));
        firstDay.add(new Entry(40, 0));
        firstDay.add(new Entry(41, 0));
        firstDay.add(new Entry(42, 150));
        firstDay.add(new Entry(43, 0));
        firstDay.add(new Entry(44, 0));
        firstDay.add(new Entry(45, 0));
        firstDay.add(new Entry(46, 0));
        firstDay.add(new Entry(47, 0));

        dataSet.add(firstDay);
        for (int i = 1; i < 30; i++) {

            ArrayList<Entry> tmpData = new ArrayList<>();
            for (int j = 0; j < 48; j++) {
                float yVal = 0;
                if (j > 14 && j < 43) {
                    yVal = getRandomNumberInRange(0, 600);
                }
                Entry p = new Entry(j, yVal, null);
                tmpData.add(p);
            }
            dataSet.add(tmpData);
        }


        return dataSet;
    }

    // Returns 30 days of 48 altitude values; day 0 is fixed and later days are random whole
    // numbers from 500 to 800.
    ArrayList<ArrayList<Entry>> getListOfThirtyDaysOfAltitude() {

        ArrayList<ArrayList<Entry>> dataSet = new ArrayList<>();
        ArrayList<Entry> firstDay = new ArrayList<>();
        firstDay.add(new Entry(0, 450));
        firstDay.add(new Entry(1, 450));
        firstDay.add(new Entry(2, 450));
        firstDay.add(new Entry(3, 444));
        firstDay.add(new Entry(4, 500));
        firstDay.add(new Entry(5, 520));
        firstDay.add(new Entry(6, 520));
        firstDay.add(new Entry(7, 525));
        firstDay.add(new Entry(8, 525));
        firstDay.add(new Entry(9, 511));
        firstDay.add(new Entry(10, 519));
        firstDay.add(new Entry(11, 520));
        firstDay.add(new Entry(12, 500));
        firstDay.add(new Entry(13, 500));
        firstDay.add(new Entry(14, 500));
        firstDay.add(new Entry(15, 700));
        firstDay.add(new Entry(16, 711));
        firstDay.add(new Entry(17, 713));
        firstDay.add(new Entry(18, 722));
        firstDay.add(new Entry(19, 722));
        firstDay.add(new Entry(20, 722));
        firstDay.add(new Entry(21, 718));
        firstDay.add(new Entry(22, 718));
        firstDay.add(new Entry(23, 450));
        firstDay.add(new Entry(24, 455));
        firstDay.add(new Entry(25, 452));
        firstDay.add(new Entry(26, 455));
        firstDay.add(new Entry(27, 455));
        firstDay.add(new Entry(28, 455));
        firstDay.add(new Entry(29, 470));
        firstDay.add(new Entry(30, 480));
        firstDay.add(new Entry(31, 480));
        firstDay.add(new Entry(32, 480));
        firstDay.add(new Entry(33, 480));
        firstDay.add(new Entry(34, 477));
        firstDay.add(new Entry(35, 477));
        firstDay.add(new Entry(36, 456));
        firstDay.add(new Entry(37, 450));
        firstDay.add(new Entry(38, 450));
        firstDay.add(new Entry(39, 450));
        firstDay.add(new Entry(40, 450));
        firstDay.add(new Entry(41, 470));
        firstDay.add(new Entry(42, 470));
        firstDay.add(new Entry(43, 480));
        firstDay.add(new Entry(44, 480));
        firstDay.add(new Entry(45, 480));
        firstDay.add(new Entry(46, 480));
        firstDay.add(new Entry(47, 480));
        dataSet.add(firstDay);
        for (int i = 1; i < 30; i++) {

            ArrayList<Entry> tmpData = new ArrayList<>();
            for (int j = 0; j < 48; j++) {
                float yVal = 0;
                yVal = getRandomNumberInRange(500, 800);
                Entry p = new Entry(j, yVal, null);
                tmpData.add(p);
            }
            dataSet.add(tmpData);
        }


        return dataSet;
    }

    // Returns 30 days of 48 temperature values; day 0 is fixed and later days are random whole
    // numbers from 27 to 31.
    ArrayList<ArrayList<Entry>> getListOfThirtyDaysOfTemperature() {

        ArrayList<ArrayList<Entry>> dataSet = new ArrayList<>();
        ArrayList<Entry> firstDay = new ArrayList<>();
        firstDay.add(new Entry(0, 30));
        firstDay.add(new Entry(1, 30));
        firstDay.add(new Entry(2, 30));
        firstDay.add(new Entry(3, 32));
        firstDay.add(new Entry(4, 30));
        firstDay.add(new Entry(5, 30));
        firstDay.add(new Entry(6, 31));
        firstDay.add(new Entry(7, 31));
        firstDay.add(new Entry(8, 31));
        firstDay.add(new Entry(9, 32));
        firstDay.add(new Entry(10, 30));
        firstDay.add(new Entry(11, 31));
        firstDay.add(new Entry(12, 31));
        firstDay.add(new Entry(13, 32));
        firstDay.add(new Entry(14, 29));
        firstDay.add(new Entry(15, 30));
        firstDay.add(new Entry(16, 29));
        firstDay.add(new Entry(17, 30));
        firstDay.add(new Entry(18, 31));
        firstDay.add(new Entry(19, 31));
        firstDay.add(new Entry(20, 31));
        firstDay.add(new Entry(21, 32));
        firstDay.add(new Entry(22, 33));
        firstDay.add(new Entry(23, 32));
        firstDay.add(new Entry(24, 30));
        firstDay.add(new Entry(25, 30));
        firstDay.add(new Entry(26, 30));
        firstDay.add(new Entry(27, 31));
        firstDay.add(new Entry(28, 31));
        firstDay.add(new Entry(29, 31));
        firstDay.add(new Entry(30, 31));
        firstDay.add(new Entry(31, 31));
        firstDay.add(new Entry(32, 32));
        firstDay.add(new Entry(33, 32));
        firstDay.add(new Entry(34, 32));
        firstDay.add(new Entry(35, 33));
        firstDay.add(new Entry(36, 31));
        firstDay.add(new Entry(37, 32));
        firstDay.add(new Entry(38, 30));
        firstDay.add(new Entry(39, 30));
        firstDay.add(new Entry(40, 30));
        firstDay.add(new Entry(41, 30));
        firstDay.add(new Entry(42, 30));
        firstDay.add(new Entry(43, 30));
        firstDay.add(new Entry(44, 30));
        firstDay.add(new Entry(45, 31));
        firstDay.add(new Entry(46, 31));
        firstDay.add(new Entry(47, 31));
        dataSet.add(firstDay);
        for (int i = 1; i < 30; i++) {

            ArrayList<Entry> tmpData = new ArrayList<>();
            for (int j = 0; j < 48; j++) {
                float yVal = 0;
                yVal = getRandomNumberInRange(27, 31);
                Entry p = new Entry(j, yVal, null);
                tmpData.add(p);
            }
            dataSet.add(tmpData);
        }


        return dataSet;
    }

    // Highlight on data set 0 with stack index 0 that carries an EventType; the sleep chart's
    // marker reads the type to choose how the dashed line is drawn.
    static class EventHighlight extends Highlight {

        final EventType type;

        public EventHighlight(int x, EventType type) {
            super(x, 0, 0);
            this.type = type;
        }
    }

    // Its stack index is read by ActivityMarkerView as an icon code (0 to 6, 19 or 20), not as a
    // position in a stacked bar.
    static class GoalHighlight extends Highlight {

        public GoalHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }

    enum EventType {
        ALARM, RECORDING_START, RECORDING_END
    }

    // Applies three ring targets when the handler runs it. cancel only sets a flag that run
    // checks, so cancelling after the run has happened changes nothing.
    private class DelayedAnimation implements Runnable {
        final float floatSteps;
        final float floatSleep;
        final float floatGoal;
        boolean started = false;
        boolean cancel = false;

        private DelayedAnimation(float floatSteps, float floatSleep, float floatGoal) {
            super();
            this.floatSteps = floatSteps;
            this.floatSleep = floatSleep;
            this.floatGoal = floatGoal;
        }

        /**
         * started is set even when the run is cancelled, so it records that the handler reached
         * this runnable, not that rings moved.
         */
        @Override
        public synchronized void run() {
            started = true;
            if (cancel) {
                return;
            }
            ringSteps.animateProgress(floatSteps);
            ringSleep.animateProgress(floatSleep);
            ringGoal.animateProgress(floatGoal);
        }

        /**
         * Uses a tolerance of 0.01 per value: 0.5 against 0.505 counts as equal, 0.5 against 0.52
         * as different.
         */
        public boolean isDifferent(float floatSteps, float floatSleep, float floatGoal) {
            return Math.abs(floatSteps - this.floatSteps) > 0.01f ||
                    Math.abs(floatSleep - this.floatSleep) > 0.01f || Math.abs(floatGoal - this.floatGoal) > 0.01f;
        }

        public void cancel() {
            cancel = true;
        }
    }


    // Marker for the steps chart that shows one of several activity icons or a goal icon. Field
    // initializers run after the superclass constructor has inflated the layout, so these
    // findViewById calls find its views.
    private class ActivityMarkerView extends MarkerView {

        private MPPointF mOffset;
        ImageView stopWatchActivity = (ImageView) findViewById(R.id.image_stopWatch_Activity);
        ImageView walkActivity = (ImageView) findViewById(R.id.image_walk_Activity);
        ImageView runActivity = (ImageView) findViewById(R.id.image_run_Activity);
        ImageView walkNordicActivity = (ImageView) findViewById(R.id.image_walkNordic_Activity);
        ImageView treadMillActivity = (ImageView) findViewById(R.id.image_treadMill_Activity);
        ImageView swimActivity = (ImageView) findViewById(R.id.image_swim_Activity);
        ImageView bicycleActivity = (ImageView) findViewById(R.id.image_bicycle_Activity);
        ImageView hrm = (ImageView) findViewById(R.id.image_hrm);
        ImageView goalReached = (ImageView) findViewById(R.id.goalReached);

        /**
         * The layoutResource argument is ignored; the marker always uses
         * stats_activity_markerview.
         */
        public ActivityMarkerView(Context context, int layoutResource) {
            super(context, R.layout.stats_activity_markerview);


        }

        /**
         * For a GoalHighlight, an entry without data, or stack index 19, shows the goal icon.
         * Indices 0 to 6 show one activity icon each and 20 shows the heart-rate icon. Any other
         * index leaves the icons as the previous highlight set them. For any other highlight type
         * every icon is hidden.
         */
        @Override
        public void refreshContent(Entry e, Highlight highlight) {


            super.refreshContent(e, highlight);
            if (highlight instanceof GoalHighlight) {

                // The data check comes first, so stack indices only matter for entries that carry
                // data.
                if (e.getData() == null) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);

                    goalReached.setVisibility(View.VISIBLE);

                } else if (highlight.getStackIndex() == 19) {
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

        /**
         * Cached on the first call like the sleep marker's offset; the large negative y is clamped
         * by the library, pinning the marker to the top of the chart.
         */
        @Override
        public MPPointF getOffset() {

            if (mOffset == null) {
                mOffset = new MPPointF(-(getWidth() / 2), -999999);
            }

            return mOffset;
        }
    }

    // Returns seven fixed readings (67, 84, 81, 81, 81, 100, 94) taken 10 s apart from 13:15
    // today. Only the hour and minute are set, so the seconds of the current time carry over.
    // Timestamps are in seconds, not milliseconds.
    ArrayList<HeartRateSample> getHRMRandomValues(int max_hrm, int min_hrm) {

        ArrayList<HeartRateSample> listHRM = new ArrayList<>();
        Calendar currentTime = Calendar.getInstance();

        currentTime.set(Calendar.HOUR_OF_DAY,13);
        currentTime.set(Calendar.MINUTE,15);
        Log.d("ScreenHRM",currentTime.getTime().toString());
        HeartRateSample hrm1 = new HeartRateSample();
        hrm1.generatorId = 4;
        hrm1.timestamp=(currentTime.getTime().getTime()/1000)+0;
        hrm1.mHRM = 67;
        listHRM.add(hrm1);


        HeartRateSample hrm2 = new HeartRateSample();
        hrm2.generatorId = 4;
        hrm2.timestamp=(currentTime.getTime().getTime()/1000)+10;
        hrm2.mHRM = 84;
        listHRM.add(hrm2);

        HeartRateSample hrm3 = new HeartRateSample();
        hrm3.generatorId = 4;
        hrm3.timestamp=(currentTime.getTime().getTime()/1000)+20;
        hrm3.mHRM = 81;
        listHRM.add(hrm3);

        HeartRateSample hrm4 = new HeartRateSample();
        hrm4.generatorId = 4;
        hrm4.timestamp=(currentTime.getTime().getTime()/1000)+30;
        hrm4.mHRM = 81;
        listHRM.add(hrm4);

        HeartRateSample hrm5 = new HeartRateSample();
        hrm5.generatorId = 4;
        hrm5.timestamp=(currentTime.getTime().getTime()/1000)+40;
        hrm5.mHRM = 81;
        listHRM.add(hrm5);

        HeartRateSample hrm6 = new HeartRateSample();
        hrm6.generatorId = 4;
        hrm6.timestamp=(currentTime.getTime().getTime()/1000)+50;
        hrm6.mHRM = 100;
        listHRM.add(hrm6);

        HeartRateSample hrm7 = new HeartRateSample();
        hrm7.generatorId = 4;
        hrm7.timestamp=(currentTime.getTime().getTime()/1000)+60;
        hrm7.mHRM = 94;
        listHRM.add(hrm7);

        return listHRM;

    }


    // Both bounds are inclusive: for (1, 3), nextInt(3) gives 0 to 2, and adding 1 gives 1 to 3.
    // Equal or reversed bounds throw. A new Random is created on each call.
    private static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    // Computes the minimum, maximum, average and zone shares of dataHrm, then sizes and labels the
    // three zone bars. With the fixed samples: minimum 67, maximum 100, average 84. The maximum
    // heart rate is 220 - 32 = 188, so the zones start above 94, 131.6 and 159.8.
    private void configureHRMData() {

        Float maxHRM = 0f;
        Float avgHRM = 0f;
        Float minHRM = 0f;
        Float graphMinHRM;
        Float graphMaxHRM;
        Float zone1 = 0f;
        Float zone2 = 0f;
        Float zone3 = 0f;


        Float classic1 = 0.50f;
        Float classic2 = 0.70f;
        Float boosted = 0.85f;

        ArrayList<Float> hrmList = new ArrayList<>();
        for (HeartRateSample item : dataHrm) {

            hrmList.add((float) (item.mHRM));
        }
        // An empty list skips all statistics, leaves every zone at 0 and gives bars of weight 0.
        if (hrmList.size() > 0) {

            minHRM = hrmList.get(0);
            maxHRM = hrmList.get(0);
            for (int i = 0; i < hrmList.size(); i++) {
                if (hrmList.get(i) > maxHRM)
                    maxHRM = hrmList.get(i);
                if (hrmList.get(i) < minHRM)
                    minHRM = hrmList.get(i);
            }

            // The bounds are padded by 4 beats before rounding to tens; with 67 and 100 that gives
            // 63 and 104.
            float lowerBound = minHRM - 4;
            float upperBound = maxHRM + 4;
            // For a minimum not divisible by 10, 63 rounds down to 60. A minimum that is a
            // multiple of 10 is instead padded a further 10 below.
            if (minHRM % 10 == 0) {
                graphMinHRM = lowerBound - 10;
            } else {

                graphMinHRM = (float) (Math.floor(lowerBound / 10) * 10);

            }

            // A maximum that is a multiple of 10, such as 100, gives 104 + 10 = 114. Other values
            // are rounded up to the next ten.
            if (maxHRM % 10 == 0) {
                graphMaxHRM = upperBound + 10;
            } else {

                graphMaxHRM = (float) (Math.ceil(upperBound / 10) * 10);

            }

            avgHRM = 0f;
            for (int i = 0; i < hrmList.size(); i++) {

                // Each reading is divided before adding, so the average is a float sum of shares:
                // 588 / 7 = 84 for the fixed samples.
                avgHRM = avgHRM + hrmList.get(i) / hrmList.size();
            }

        } else {
            minHRM = 0f;
            maxHRM = 0f;
            graphMinHRM = 0f;
            graphMaxHRM = 0f;
            avgHRM = 0f;
        }

        if (hrmList.size() > 0) {
            // zone limits are fractions of the age-based maximum heart rate
            float maxHeartRate = 220f - getAgeOfUser();
            float _50maxHRM = classic1 * maxHeartRate;
            float _70maxHRM = classic2 * maxHeartRate;
            float _85maxHRM = boosted * maxHeartRate;
            int z1 = 0;
            int z2 = 0;
            int z3 = 0;
            for (int i = 0; i < hrmList.size(); i++) {
                // Each bound is exclusive below and inclusive above. A reading of exactly 94 falls
                // in no zone, and readings at or below 50 % are not counted, so the three shares
                // can sum to less than 100.
                if (hrmList.get(i) > _50maxHRM && hrmList.get(i) <= _70maxHRM) {
                    z1 = z1 + 1;
                } else if (hrmList.get(i) > _70maxHRM && hrmList.get(i) <= _85maxHRM) {
                    z2 = z2 + 1;
                } else if (hrmList.get(i) > _85maxHRM) {
                    z3 = z3 + 1;
                }

            }
            // Multiplying by 100 before dividing by the float size gives a percentage: one of
            // seven readings is 14.2857, shown as "14%" after truncation.
            zone1 = (z1 * 100) / (float) (hrmList.size());
            zone2 = (z2 * 100) / (float) (hrmList.size());
            zone3 = (z3 * 100) / (float) (hrmList.size());

        }


        if (zone3 != 0) {
        }


        if (zone2 != 0) {
        }
        if (zone1 != 0) {
        }

        // The date label uses today's short colloquial date with a fixed time.
        String d=getColloquialDateShort(new Date());
        TextView textView = root.findViewById(R.id.textViewHrmDate);
        textView.setText(getString(R.string.card_view_recording_time, d,"13:15"));

        float scale = getContext().getResources().getDisplayMetrics().density;
        int _2dp = (int) (2f * scale);

        LinearLayout.LayoutParams layoutParams;
        // A weight of twice the percentage keeps the bars proportional; for example, 14.29 % gives
        // weight 28.57, and a zone at 0 gets no width.
        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zone1 * 2f);
        layoutParams.topMargin = _2dp;
        layoutParams.bottomMargin = _2dp;
        TextView textView1 = root.findViewById(R.id.hrmZone1);
        textView1.setLayoutParams(layoutParams);
        textView1.setText(getContext().getResources().getString(R.string.weight_zone1) + " " + (int) zone1.floatValue() + "%");

        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zone2 * 2f);
        layoutParams.topMargin = _2dp;
        layoutParams.bottomMargin = _2dp;
        TextView textView2 = root.findViewById(R.id.hrmZone2);
        textView2.setLayoutParams(layoutParams);
        textView2.setText(getContext().getResources().getString(R.string.weight_zone2) + " " + (int) zone2.floatValue() + "%");


        layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, zone3 * 2f);
        layoutParams.topMargin = _2dp;
        layoutParams.bottomMargin = _2dp;
        TextView textView3 = root.findViewById(R.id.hrmZone3);
        textView3.setLayoutParams(layoutParams);
        textView3.setText(getContext().getResources().getString(R.string.weight_zone3) + " " + (int) zone3.floatValue() + "%");


    }

    // Fixed age used in the maximum heart-rate formula in configureHRMData.
    private int getAgeOfUser() {
        return 32;
    }


}
