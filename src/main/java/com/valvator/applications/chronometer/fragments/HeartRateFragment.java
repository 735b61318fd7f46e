/*
 * Shows one recorded heart-rate session as a line chart with min, max and average, the share of
 * samples in three zones derived from 220 minus the user's age, and a history list of all
 * sessions. onCreateView reads the session ids from the arguments, then getData fills
 * arrayListTemp from ActivityStore2, configureData derives the statistics and zone bar weights,
 * configureGraph sets chart options and initRecyclerView builds the paged history. updateAll, run
 * from onResume, from sync band events and from onNewData, fills the text boxes at once and posts
 * the chart drawing, which paints the line with a vertical gradient split at the zone borders. The
 * arrow buttons cycle currentSession through hrmSessions with wrap-around, and tapping a history
 * row opens HrmSessionFragment for that session.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.telnonex.data.RecordingSpan;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles clicks for the two arrows and the progress spinner, and receives band events only
 * between onResume, where it registers with BandEventDispatcher, and onPause, where it
 * unregisters.
 */
public class HeartRateFragment extends BaseScreen implements View.OnClickListener, BandEventListener {

    /* variables declaration */
    private org.joda.time.LocalDate date;
    /**
     * Filled by Database.oldestActivityDate in onCreateView and onResume, in host-local time.
     */
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
    private View root;
    /**
     * When true, onResume re-anchors date to the current day; checkIsToday recomputes it after
     * every date change.
     */
    private boolean isToday = true;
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
     * Joda style "-S" prints only a short time with no date part; used for the session start in
     * the header.
     */
    DateTimeFormatter tfStart;
    private View arrowLeft;
    private View arrowRight;
    /**
     * First and last sample timestamps of the current session, in seconds, so they are multiplied
     * by 1000 before being turned into Date or Joda millis.
     */
    private long timeStampStart;
    private long timeStampStop;
    /**
     * Database ids of the sessions passed in the "dbids" argument, never null after onCreateView
     * (empty when absent); currentSession is a position in this array.
     */
    private long[] hrmSessions;
    private RelativeLayout progressSpinner;
    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    private Float minValue = 0.0f;
    private Float maxValue = 0.0f;
    /**
     * Chart axis bounds: the data range widened by 4 bpm and then moved outward to a multiple of
     * 10, as traced in configureData.
     */
    private Float minValueToDisplay;
    private Float maxValueToDisplay;
    private Float averageValue = 0.0f;
    private Float lowValue = 0.0f;
    private Float moderateValue = 0.0f;
    private Float intenseValue = 0.0f;
    /**
     * Zone borders as fractions of the age-based maximum 220 minus age: up to 50% counts in no
     * zone, 50–70% is low, 70–85% moderate, above 85% intense.
     */
    private Float restHeartRateThreshold = (float) 0.50;
    private Float fatBurningHeartRateThreshold = (float) 0.70;
    private Float cardioHeartRateThreshold = (float) 0.85;
    private int currentSession;
    private int colorOuter;
    /**
     * Runs the deferred chart drawing posted by updateAll on the main thread.
     */
    private Handler mHandler = new Handler();
    Database fullPowerDatabase = Database.database();
    UserSettings userRec = fullPowerDatabase.userConfig();
    /**
     * Supplies birthDate for every age computation in this class.
     */
    UserProfile profileRec = userRec.user();
    private List<Float> dataHrm;
    /**
     * Raw list of boxed Float heart rates for the current session; configureData makes dataHrm
     * point at this same object, so the clear in getData also empties the chart data.
     */
    private ArrayList arrayListTemp = new ArrayList(); //Temp array for hrm
    /**
     * Indexed the same way as the chart entries, so the touch listener can turn an entry's x value
     * back into the sample's timestamp.
     */
    private List<HeartRateSample> sensorsHRMList; //heart-rate samples of the current session
    /**
     * Highlights kept across touches; each updateAll replaces them with the empty list it builds,
     * so only the touched point is ever highlighted.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    /**
     * Set by a finished sync so the next chart drawing animates the progress ring once instead of
     * setting it directly.
     */
    private boolean justSynced;
    /**
     * Every session from the database; the history rows in adapterData are a prefix of this list,
     * so a row position is also an index here.
     */
    private List<RecordingSpan> allHrmSessions;
    private Drawable marker;

    private LineChart lineGraphHrm;
    private NestedScrollView mScrollView;
    private RecyclerView recyclerView;
    private SessionAdapter recyclerViewAdapter;
    /**
     * Rows currently shown: the first sessions of allHrmSessions, grown five at a time, with a
     * trailing null while a load is in progress.
     */
    private List<RecordingSpan> adapterData;
    /**
     * Delays each load-more batch by 2000 ms.
     */
    private Handler handler;
    private LinearLayoutManager linearLayoutManager;


    /**
     * Passed to SessionAdapter; respond receives a row position, looks up that session in
     * allHrmSessions and opens HrmSessionFragment with a one-element "dbids" array and "index" 0.
     */
    ResponseListener communication = new ResponseListener() {
        @Override
        public void respond(int index) {

            long[] dbids = new long[1];
            // convert List to array, to fit in the Bundle easily
            dbids[0] = allHrmSessions.get(index).id;

            Bundle args = new Bundle();
            args.putLongArray("dbids", dbids);
            args.putInt("index", 0);
            showScreen(new HrmSessionFragment(), args);


        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        root = inflater.inflate(R.layout.heart_rate_fragment, container, false);

        lineGraphHrm = ((LineChart) root.findViewById(R.id.chart));

        arrowLeft = root.findViewById(R.id.arrowLeft);
        arrowLeft.setOnClickListener(this);

        arrowRight = root.findViewById(R.id.arrowRight);
        arrowRight.setOnClickListener(this);

        dayLabel = (TextView) root.findViewById(R.id.dayLabel);
        hrmLabel = (TextView) root.findViewById(R.id.hrm_text_view);
        // Stays hidden until a finger is on the chart; GraphTouchListener shows and hides it.
        hrmLabel.setVisibility(View.INVISIBLE);
        textViewMinValue = root.findViewById(R.id.textViewMinValue);
        textViewAverageValue = root.findViewById(R.id.textViewAverageValue);
        textViewMaxValue = root.findViewById(R.id.textViewMaxValue);
        textViewLowValue = root.findViewById(R.id.textViewLow);
        textViewModerateValue = root.findViewById(R.id.textViewModerate);
        textViewIntenseValue = root.findViewById(R.id.textViewIntense);
        textViewHourStart = (TextView) root.findViewById(R.id.textViewHourStart);
        textViewHourMiddle = (TextView) root.findViewById(R.id.textViewHourMiddle);
        textViewHourStop = (TextView) root.findViewById(R.id.textViewHourStop);

        progressSpinner = (RelativeLayout) root.findViewById(R.id.progress_spinner);
        // A tap on the spinner goes through onClick and opens TipsFragment.
        progressSpinner.setOnClickListener(this);

        tfStart = DateTimeFormat.forStyle("-S"); // formatter for the session start time

        Bundle b = getArguments();

        // With arguments present, "Day" is a number of days back from today applied by gotodate,
        // which already runs updateAll; at that point no session is loaded, so the boxes show
        // "n/a".
        if (b != null) {
            date = new org.joda.time.LocalDate();

            Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);

            int day = b.getInt("Day");

            Log.d("CC", "daydayday : " + day);

            gotodate(day);
        }
        date = new org.joda.time.LocalDate();

        /* retrieving all the values from the fragment */

        hrmSessions = b != null ? b.getLongArray("dbids") : null;
        if (hrmSessions == null)
            hrmSessions = new long[0];

        // "index" is matched against the session ids themselves, not positions; the matching
        // position becomes currentSession and no match leaves it at 0, e.g. dbids {12, 40} with
        // index 40 gives currentSession 1.
        int index = b != null ? b.getInt("index") : 0;

        for (int i = 0; i < hrmSessions.length; i++) {
            if (index == hrmSessions[i])
                currentSession = i;
        }
        // getData must come before configureData, which reads arrayListTemp; configureGraph runs
        // while dataHrm is still null and resets the statistics, after which configureData sets
        // them from the loaded samples.
        getData();
        configureGraph();
        configureData();
        initRecyclerView();

        return root;
    }

    /**
     * Loads the samples of hrmSessions[currentSession], updates the header and the three hour
     * labels, and copies the heart rates into arrayListTemp.
     */
    private void getData() {
        //remove all the values before getting the value from the sensors
        arrayListTemp.clear();
        // With no sessions the list stays empty and the labels keep their layout text; the display
        // methods then show "n/a".
        if (hrmSessions.length == 0)
            return;

        // A non-null result must hold at least one sample, because the first and last entries are
        // read directly for the time range.
        sensorsHRMList = ActivityStore2.getInstance().returnHRMSlotFromDatabase(hrmSessions[currentSession]);
        if (sensorsHRMList != null) {

            timeStampStart = sensorsHRMList.get(0).timestamp;
            timeStampStop = sensorsHRMList.get(sensorsHRMList.size() - 1).timestamp;


            String date = getColloquialDateShort(new Date(timeStampStart * 1000));
            String time = tfStart.print(timeStampStart * 1000);

            // display the title to the header bar

            dayLabel.setText(getString(R.string.HrmTitle, date, time));

            // show first hour in bottom left
            textViewHourStart.setText(getTimeFormTimeStamp(timeStampStart));

            // show middle hour at the bottom
            textViewHourMiddle.setText(getTimeFormTimeStamp(timeStampStart + (timeStampStop - timeStampStart) / 2));

            // show last hour at the bottom
            textViewHourStop.setText(getTimeFormTimeStamp(timeStampStop));

            // Values are boxed as Float so configureData can cast each raw element back.
            for (int i = 0; i < sensorsHRMList.size(); i++) {
                arrayListTemp.add(Float.valueOf(sensorsHRMList.get(i).mHRM));
            }
        }
    }

    // display the datas
    private void configureData() {

        dataHrm = new ArrayList<Float>();
        // From here dataHrm and arrayListTemp are the same list object.
        dataHrm = arrayListTemp;

        // Single pass finds min and max, both seeded with the first sample.
        if (arrayListTemp.size() > 0) {
            minValue = (Float) arrayListTemp.get(0);
            maxValue = (Float) arrayListTemp.get(0);
            for (int z = 0; z < arrayListTemp.size(); z++) {
                if ((Float) arrayListTemp.get(z) > maxValue) {
                    maxValue = (Float) arrayListTemp.get(z);
                }
                if ((Float) arrayListTemp.get(z) < minValue) {
                    minValue = (Float) arrayListTemp.get(z);
                }
            }

            // Axis padding example: min 62 gives 58, then floor(5.8)*10 = 50; max 148 gives 152,
            // then ceil(15.2)*10 = 160.
            minValueToDisplay = minValue - 4;
            maxValueToDisplay = maxValue + 4;

            // When the minimum is already a multiple of 10 the padded value is lowered by a
            // further 10 without rounding, e.g. min 60 gives 56 and then 46.
            if (minValue % 10 == 0) {
                minValueToDisplay = minValueToDisplay - 10;
            } else {

                minValueToDisplay = (float) (Math.floor(minValueToDisplay / 10) * 10);
            }

            // Same rule for the top: max 150 gives 154 and then 164, while max 148 rounds up to
            // 160.
            if (maxValue % 10 == 0) {
                maxValueToDisplay = maxValueToDisplay + 10;
            } else {

                maxValueToDisplay = (float) (Math.ceil(maxValueToDisplay / 10) * 10);
            }

            // Each value is divided by the count before adding, e.g. {60, 80} gives 30 + 40 = 70.
            averageValue = 0.0f;
            for (int z = 0; z < arrayListTemp.size(); z++) {
                averageValue += (Float) arrayListTemp.get(z) / (float) arrayListTemp.size();
            }
        } else {
            // With no samples every statistic and both axis bounds are zero.
            minValue = 0.0f;
            maxValue = 0.0f;
            maxValueToDisplay = 0.0f;
            minValueToDisplay = 0.0f;
            averageValue = 0.0f;
        }

        if (arrayListTemp.size() > 0) {
            // Zone borders in bpm, e.g. age 30 gives maximum 190, so rest 95, fat burning 133 and
            // cardio 161.5.
            float restHeartRate = (220 - getAgeOfUser()) * restHeartRateThreshold;
            float fatBurningHeartRate = (220 - getAgeOfUser()) * fatBurningHeartRateThreshold;
            float cardioHeartRate = (220 - getAgeOfUser()) * cardioHeartRateThreshold;


            int lowCpt = 0;
            int moderateCpt = 0;
            int intenseCpt = 0;

            for (int z = 0; z < arrayListTemp.size(); z++) {

                float value = (Float) arrayListTemp.get(z);

                // Samples at or below the rest border fall in no zone, so the three percentages
                // can sum to less than 100.
                if (value > restHeartRate && value <= fatBurningHeartRate) {
                    lowCpt++;
                } else if (value > fatBurningHeartRate && value <= cardioHeartRate) {
                    moderateCpt++;
                } else if (value > cardioHeartRate) {
                    intenseCpt++;
                }
            }
            // Example: 10 samples with 2 low, 5 moderate and 1 intense give 20, 50 and 10 percent.
            lowValue = lowCpt * 100 / (float) arrayListTemp.size();
            moderateValue = moderateCpt * 100 / (float) arrayListTemp.size();
            intenseValue = intenseCpt * 100 / (float) arrayListTemp.size();
        }

        /* code to adjust the low / moderate / intense progress bars */

        double param1 = 0.03;
        // Each bar's layout weight is its zone share divided by 100; a zero share keeps the
        // minimum weight 0.03 so that bar still takes a sliver of the row.
        double param2 = 0.03;
        double param3 = 0.03;

        if (intenseValue != 0) {
            param1 = intenseValue * 0.01;
        }
        if (moderateValue != 0) {
            param2 = moderateValue * 0.01;
        }
        if (lowValue != 0) {
            param3 = lowValue * 0.01;
        }

        // Converts the dp margins below to pixels, e.g. 10 dp at density 2.0 is 20 px.
        final float scale = getContext().getResources().getDisplayMetrics().density;

        // Width 0 with a weight lets the LinearLayout split the space by zone share.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) param1);

        layoutParams1.topMargin = (int) (2 * scale);
        layoutParams1.bottomMargin = (int) (2 * scale);
        layoutParams1.setMarginStart((int) (10 * scale));
        layoutParams1.setMarginEnd((int) (2 * scale));

        LinearLayout intense = root.findViewById(R.id.intense);
        intense.setLayoutParams(layoutParams1);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) param2);

        layoutParams2.topMargin = (int) (2 * scale);
        layoutParams2.bottomMargin = (int) (2 * scale);
        layoutParams2.setMarginStart((int) (10 * scale));
        layoutParams2.setMarginEnd((int) (2 * scale));

        LinearLayout moderate = root.findViewById(R.id.moderate);
        moderate.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) param3);

        layoutParams3.topMargin = (int) (2 * scale);
        layoutParams3.bottomMargin = (int) (2 * scale);
        layoutParams3.setMarginStart((int) (10 * scale));
        layoutParams3.setMarginEnd((int) (2 * scale));

        LinearLayout low = root.findViewById(R.id.low);
        low.setLayoutParams(layoutParams3);

        /* end of the adjustment for the progress bars */
    }


    // initialise the recyclerview for history
    private void initRecyclerView() {

        // adapterData is non-null when the view is rebuilt for the same fragment instance; the old
        // rows are cleared and announced before a new adapter replaces them.
        if (adapterData != null) {
            // remove all items to avoid duplication
            adapterData.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            recyclerView.invalidate();
        }
        // get the sessions data

        allHrmSessions = ActivityStore2.getInstance().returnAllHRMSessionFromDatabase();
        handler = new Handler();
        linearLayoutManager = new LinearLayoutManager(getContext());

        //get the first data to present
        adapterData = getFirstData();

        // initiate the recycler view
        recyclerView = root.findViewById(R.id.recyclerView);
        // Nested scrolling is off so the outer NestedScrollView does the scrolling, and its scroll
        // listener below drives paging instead of the list's own scroll events.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);
        mScrollView = root.findViewById(R.id.scrollview);
        recyclerViewAdapter = new SessionAdapter(getContext(), adapterData, recyclerView, communication, getAgeOfUser());
        recyclerView.setAdapter(recyclerViewAdapter);


        recyclerViewAdapter.setOnLoadMoreListener(new SessionAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add progress item
                adapterData.add(null);
                // The insert notification is posted to the view's queue so it is announced after
                // the current callback returns.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerViewAdapter.notifyItemInserted(adapterData.size() - 1);
                    }
                });

                // After 2000 ms the null placeholder, always the last row, is removed and up to
                // five more sessions are appended; since the rows are a prefix, adapterData.size()
                // is the next index, e.g. 5 shown of 12 total adds sessions 5 to 9.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //remove progress item
                        adapterData.remove(adapterData.size() - 1);
                        // After the removal the size equals the position the placeholder occupied.
                        recyclerViewAdapter.notifyItemRemoved(adapterData.size());
                        //add items one by one
                        for (int i = 0; i < 5; i++) {
                            if (allHrmSessions.size() > adapterData.size()) {
                                adapterData.add(allHrmSessions.get(adapterData.size()));
                                recyclerViewAdapter.notifyItemInserted(adapterData.size() - 1);
                            }

                        }
                        recyclerViewAdapter.setLoaded();
                    }
                }, 2000);

            }
        });
        // diff is zero when the bottom of the scroll content is exactly at the bottom of the
        // visible area, e.g. child bottom 2400, height 1800 and scrollY 600.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                //here passing recycler view as this will be at the last item of recyclerview always
                View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (mScrollView.getHeight() + mScrollView
                        .getScrollY()));
                if (diff == 0) {
                    // your pagination code
                    if (!recyclerViewAdapter.loading && recyclerViewAdapter.totalItemCount <= (recyclerViewAdapter.lastVisibleItem + recyclerViewAdapter.visibleThreshold)) {
                        if (recyclerViewAdapter.onLoadMoreListener != null
                                && recyclerViewAdapter.lastVisibleItem != -1)
                            recyclerViewAdapter.onLoadMoreListener.onLoadMore();

                        recyclerViewAdapter.loading = true;
                    }
                }
            }
        });


    }

    /**
     * Takes up to the first five sessions; fewer or none when the list is shorter.
     */
    private List<RecordingSpan> getFirstData() {
        List<RecordingSpan> firstData = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            if (i < allHrmSessions.size()) {
                firstData.add(allHrmSessions.get(i));
            }
        }
        return firstData;
    }


    public static HeartRateFragment newInstance() {
        return new HeartRateFragment();
    }

    /* Set the right display and registering the band event listener */

    @Override
    public void onResume() {

        // The listener is added on every resume and removed in onPause, so band events reach this
        // fragment only while it is in the foreground.
        super.onResume();

        //Register the band event listener
        Log.i("onResume HRM", "IsCalled");
        BandEventDispatcher.addBandEventListener(this);

        if (isToday)
            date = new org.joda.time.LocalDate();

        Database.database().oldestActivityDate(oldestActivity, DataFormat.TimeMode.HOST_LOCAL);

        // The chart part of updateAll is posted, so the configureGraph call later in this method
        // is applied before the chart is drawn.
        updateAll();

        //Set the title  if the parent is not a ViewPager
        String CLASS_NAME = getView().getParent().getClass().getName();
        Log.i("XXClassName", CLASS_NAME);

        if (!CLASS_NAME.equals("android.support.v4.view.ViewPager"))
            setTitle("HRM");

        configureGraph();

    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }


    /**
     * Applies fixed chart options; when called before any data is loaded it also sets an empty 0
     * to 10 bpm axis.
     */
    private void configureGraph() {

        if (dataHrm == null) {
            minValue = 0.0f;
            maxValue = 0.0f;
            averageValue = 0.0f;
            minValueToDisplay = 0.0f;
            maxValueToDisplay = 10.0f;
        }

        // Built-in touch, drag and zoom are off, and GraphTouchListener takes over touches to show
        // highlights and the value label.
        lineGraphHrm.getAxisLeft().setValueFormatter(new HeartRateValueFormatter());
        lineGraphHrm.getAxisRight().setEnabled(false);
        lineGraphHrm.getDescription().setEnabled(false);
        lineGraphHrm.getXAxis().setEnabled(false);
        lineGraphHrm.setTouchEnabled(false);
        lineGraphHrm.setDragEnabled(false);
        lineGraphHrm.setScaleEnabled(false);
        lineGraphHrm.setDoubleTapToZoomEnabled(false);
        lineGraphHrm.setDrawGridBackground(false);
        lineGraphHrm.setBorderColor(0xff808080);
        lineGraphHrm.getLegend().setEnabled(false);
        lineGraphHrm.setOnTouchListener(new GraphTouchListener());
    }


    /**
     * Fills the text boxes immediately, then posts the chart drawing to mHandler with a 1 ms delay
     * so it runs on the main thread after the current work.
     */
    private void updateAll() {

        displayValuesInAllBoxes();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // clear graph data
                lineGraphHrm.clear();
                // Axis bounds come from configureData, or from configureGraph's defaults before
                // any data.
                lineGraphHrm.getAxisLeft().setAxisMinimum(minValueToDisplay);
                lineGraphHrm.getAxisLeft().setAxisMaximum(maxValueToDisplay);

                // create a dataset and give it a type
                List<Entry> values = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                List<Highlight> highlights = new LinkedList<Highlight>();

                if (dataHrm != null) {
                    for (int i = 0; i < dataHrm.size(); i++) {

                        Float val = dataHrm.get(i);

                        // The entry's x is the sample index, which GraphTouchListener uses to look
                        // up the sample's timestamp.
                        Entry entry = new Entry(i, val);
                        if (i >= 0) {
                            entry.setData(i);
                        }
                        values.add(entry);
                        labels.add(String.format("%d:%02d", i / 2, (i % 2) * 30));
                    }
                }

                // The data set has no label; the legend is disabled in configureGraph.
                LineDataSet set1 = new LineDataSet(values, null);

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

                // colour the line by heart-rate zone (green, yellow, orange, red)
                float rest = (220 - getAgeOfUser()) * restHeartRateThreshold;
                float fatBurning = (220 - getAgeOfUser()) * fatBurningHeartRateThreshold;
                float cardio = (220 - getAgeOfUser()) * cardioHeartRateThreshold;


                // The gradient depends on the highest zone that maxValue reaches; each border sits
                // at (axis max - border) / (axis max - axis min) of the view height from the top,
                // e.g. axis 50–160 and border 95 give about 0.59, and colours blend over ±0.03
                // around it.
                if (maxValue <= rest) {

                    //rest
                    float min_rest = 0f;


                    final int height = lineGraphHrm.getHeight();
                    // The shader is set on the renderer's paint, which draws the data line, so the
                    // line itself takes the zone colours; this branch uses a single green.
                    final Paint paint = lineGraphHrm.getRenderer().getPaintRender();
                    final Shader shader = new LinearGradient(0, 0,
                            0, height, new int[]{
                            0xFF499D34,  // green
                            0xFF499D34  // green
                    }, new float[]{
                            min_rest,

                            1f}, Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);
                } else if (maxValue > rest && maxValue <= fatBurning) {

                    //cardio
                    float fat_cardio = 0f;
                    //fat burning
                    float rest_fat = (maxValueToDisplay - rest) / (maxValueToDisplay - minValueToDisplay);


                    final int height = lineGraphHrm.getHeight();
                    final Paint paint = lineGraphHrm.getRenderer().getPaintRender();
                    // Yellow from the top down to the rest border, green below it.
                    final Shader shader = new LinearGradient(0, 0,
                            0, height, new int[]{
                            0xFFF7DD55, //yellow
                            0xFFF7DD55, //yellow
                            0xFF499D34, //green
                            0xFF499D34  //green
                    }, new float[]{
                            fat_cardio,
                            rest_fat - 0.03f,
                            rest_fat + 0.03f,
                            1f}, Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);

                } else if (maxValue > fatBurning && maxValue <= cardio) {
                    //cardio
                    float fat_cardio = (maxValueToDisplay - fatBurning) / (maxValueToDisplay - minValueToDisplay);
                    //fat burning
                    float rest_fat = (maxValueToDisplay - rest) / (maxValueToDisplay - minValueToDisplay);

                    final int height = lineGraphHrm.getHeight();
                    final Paint paint = lineGraphHrm.getRenderer().getPaintRender();
                    // Orange above the fat-burning border, yellow down to the rest border, green
                    // below.
                    final Shader shader = new LinearGradient(0, 0,
                            0, height, new int[]{
                            0xFFF0883C,  //orange
                            0xFFF0883C, //orange
                            0xFFF7DD55, //yellow
                            0xFFF7DD55, //yellow
                            0xFF499D34,  //green
                            0xFF499D34  //green
                    }, new float[]{
                            0f,
                            fat_cardio - 0.03f,
                            fat_cardio + 0.03f,
                            rest_fat - 0.03f,
                            rest_fat + 0.03f,
                            1f}, Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);

                } else if (maxValue > cardio) {
                    //intense
                    float cardio_intense = (maxValueToDisplay - cardio) / (maxValueToDisplay - minValueToDisplay);
                    //cardio
                    float fat_cardio = (maxValueToDisplay - fatBurning) / (maxValueToDisplay - minValueToDisplay);
                    //fat burning
                    float rest_fat = (maxValueToDisplay - rest) / (maxValueToDisplay - minValueToDisplay);

                    final int height = lineGraphHrm.getHeight();

                    final Paint paint = lineGraphHrm.getRenderer().getPaintRender();

                    // Red above the cardio border, then orange, yellow and green, each switching
                    // at its border.
                    final Shader shader = new LinearGradient(0, 0, 0, height,
                            new int[]{
                                    0xFFE93323,  //red
                                    0xFFE93323,  //red
                                    0xFFF0883C,  //orange
                                    0xFFF0883C, //orange
                                    0xFFF7DD55,  //yellow
                                    0xFFF7DD55, //yellow
                                    0xFF499D34,  //green
                                    0xFF499D34  //green
                            },
                            new float[]{
                                    0f,
                                    cardio_intense - 0.03f,
                                    cardio_intense + 0.03f,
                                    fat_cardio - 0.03f,
                                    fat_cardio + 0.03f,
                                    rest_fat - 0.03f,
                                    rest_fat + 0.03f,
                                    1f},
                            Shader.TileMode.MIRROR);
                    paint.setShader(shader);
                    lineGraphHrm.setPaint(paint, Chart.PAINT_GRID_BACKGROUND);
                }
                // Turning fill off overrides the earlier setDrawFilled(true), so only the gradient
                // line is drawn.
                set1.setDrawFilled(false);
                set1.setFillColor(-25780);
                set1.setFillAlpha(255);

                // create an array to store our graphs
                ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

                dataSets.add(set1); // add the datasets

                // create a data object with the datasets
                LineData data = new LineData(dataSets);

                // set data
                lineGraphHrm.setData(data);
                // highlights was built empty above, so every redraw clears the fixed highlights.
                fixedHighlights.clear();
                fixedHighlights.addAll(highlights);

                lineGraphHrm.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));

                // Ring value is max as a share of 220 minus age, e.g. age 30 and max 152 give 80%;
                // it animates only on the first drawing after a sync, then the flag is cleared.
                if (maxValue != 0.0f) {

                    ProgressRing progressRing = (ProgressRing) root.findViewById(R.id.progress_ring);

                    float percent = (maxValue / (220 - getAgeOfUser())) * 100f;

                    if (justSynced) {

                        progressRing.animateProgress(percent / 100f);
                        justSynced = false;

                    } else {

                        progressRing.setProgress(percent / 100f);
                    }

                    // getString throws IllegalStateException when the fragment is no longer
                    // attached, which can happen since this runs from a posted runnable.
                    try {

                        TextView maxHRtv = (TextView) root.findViewById(R.id.progress_text);
                        maxHRtv.setText(getString(R.string.percent, (int) percent));

                    } catch (IllegalStateException e) {

                        e.printStackTrace();

                    }
                }

            }
        }, 1);
    }

    /**
     * True when date is before today or before the most recent activity date stored in the
     * database.
     */
    private boolean canMoveForward() {
        DataFormat.CalendarDate mostRecent = new DataFormat.CalendarDate();
        Database.database().mostRecentActivityDate(mostRecent, DataFormat.TimeMode.HOST_LOCAL);
        org.joda.time.LocalDate mostRecentLocalDate = new org.joda.time.LocalDate(mostRecent.year, mostRecent.month, mostRecent.day);
        org.joda.time.LocalDate today = org.joda.time.LocalDate.now();

        boolean todayAfterDate = date.compareTo(today) < 0;
        boolean mostRecentAfterDate = date.compareTo(mostRecentLocalDate) < 0;

        return todayAfterDate || mostRecentAfterDate;
    }

    // band events from the sync process

    @Override
    public void bandEvent(BandEvent event) {
        // Only the two sync-end events, success or failure, trigger a redraw; the flag is set even
        // when no activity is latched and then applies on the next drawing.
        Activity activity = getLatchedActivity();
        switch (event.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                justSynced = true;
                if (activity != null)
                    activity.runOnUiThread(updateAllRunnable);
                break;
        }
    }

    /* Switches on the view type, and invokes the associated handler */

    @Override
    public void onClick(View v) {
        // Each arrow moves date by one day and, with two or more sessions, steps currentSession
        // with wrap-around, e.g. 3 sessions at position 0 and left gives 2, then reloads and
        // redraws; with one or no sessions only the date changes.
        int id = v.getId();
        if (id == R.id.arrowLeft) {

            date = date.plusDays(-1);
            checkIsToday();

            if (hrmSessions.length > 1) {
                if (currentSession == 0)
                    currentSession = hrmSessions.length - 1;
                else
                    currentSession -= 1;

                getData();
                configureData();
                updateAll();

            }
        } else if (id == R.id.arrowRight) {

            date = date.plusDays(+1);
            checkIsToday();

            if (hrmSessions.length > 1) {
                if (currentSession == hrmSessions.length - 1)
                    currentSession = 0;
                else
                    currentSession += 1;

                getData();
                configureData();
                updateAll();
            }
        } else if (id == R.id.progress_spinner) {
            showScreen(new TipsFragment());
        }
    }

    /**
     * Compares with the current date in the default time zone.
     */
    private void checkIsToday() {
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    /**
     * Moves date back by day days, e.g. 3 means three days earlier, then refreshes the display.
     */
    private void gotodate(int day) {

        date = date.plusDays(-day);
        checkIsToday();
        updateAll();
    }

    /**
     * Values are rounded to whole bpm, and the " bpm" suffix is drawn 35 px smaller than the
     * value's text size.
     */
    private void displayMinAverageMaxValues() {
        // update labels if has activity data for this day
        if (arrayListTemp.size() > 0) {
            // create datas label min average max and add bpm
            String text1 = String.format("%.0f", minValue) + " bpm";
            String text2 = String.format("%.0f", maxValue) + " bpm";
            String text3 = String.format("%.0f", averageValue) + " bpm";
            SpannableString minHR = new SpannableString(text1);
            SpannableString maxHR = new SpannableString(text2);
            SpannableString averageHR = new SpannableString(text3);
            // Add size on bpm
            ChronometerUtils.setFontSizeForPath(minHR, " bpm", (int) textViewMinValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(maxHR, " bpm", (int) textViewMaxValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(averageHR, " bpm", (int) textViewAverageValue.getTextSize() - 35);
            // display the updated labels
            textViewMinValue.setText(minHR);
            textViewMaxValue.setText(maxHR);
            textViewAverageValue.setText(averageHR);
        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

    /**
     * Percentages are rounded to whole numbers, e.g. 33.3 is shown as "33%".
     */
    private void displayLowModerateIntenseValues() {
        // display values for low moderate and intense or show n/a if no activity

        if (arrayListTemp.size() > 0) {
            String text4 = String.format("%.0f", lowValue) + "%";
            String text5 = String.format("%.0f", moderateValue) + "%";
            String text6 = String.format("%.0f", intenseValue) + "%";

            textViewLowValue.setText(text4);
            textViewModerateValue.setText(text5);
            textViewIntenseValue.setText(text6);
        } else {
            textViewLowValue.setText("n/a");
            textViewModerateValue.setText("n/a");
            textViewIntenseValue.setText("n/a");
        }
    }


    /**
     * Both groups show "n/a" when the current session has no samples.
     */
    private void displayValuesInAllBoxes() {
        // if there is data then display all the values inside the boxes, else show n/a

        displayMinAverageMaxValues();

        displayLowModerateIntenseValues();


    }


    // new data from the database

    @Override
    protected void onNewData() {
        // Redraws on the UI thread only while an activity is latched.
        Activity activity = getLatchedActivity();
        if (activity != null) activity.runOnUiThread(updateAllRunnable);
    }

    /**
     * One shared runnable used by bandEvent and onNewData to run updateAll on the UI thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        public void run() {
            updateAll();
        }
    };


    /**
     * On down and move it highlights the touched point on top of the fixed highlights and shows
     * its bpm and sample time; on up it hides the label and restores the fixed highlights; every
     * event is consumed by returning true.
     */
    class GraphTouchListener implements View.OnTouchListener {


        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    Highlight highlight = lineGraphHrm.getHighlightByTouchPoint(event.getX(), event.getY());

                    if (highlight != null) {
                        // The array is one longer than the fixed list; toArray fills the front and
                        // the touched highlight goes in the last slot.
                        Highlight[] highlights = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(highlights);
                        highlights[highlights.length - 1] = highlight;
                        lineGraphHrm.highlightValues(highlights);
                    }
                    if (highlight != null) {
                        hrmLabel.setVisibility(View.VISIBLE);
                        Entry entry = lineGraphHrm.getEntryByTouchPoint(event.getX(), event.getY());
                        if (entry != null) {
                            // Entry x is the sample index, so it indexes sensorsHRMList directly;
                            // a y value of -500 is shown as 0.0.
                            String time = getTimeFormTimeStamp(sensorsHRMList.get((int) entry.getX()).timestamp);
                            if (entry.getY() == -500)
                                hrmLabel.setText(getResources().getString(R.string.hrm_time_format, 0.0d, time));
                            else
                                hrmLabel.setText(getResources().getString(R.string.hrm_time_format, entry.getY(), time));

                        } else {

                            hrmLabel.setText("");
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    hrmLabel.setVisibility(View.INVISIBLE);
                    lineGraphHrm.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;

            }
            return true;
        }
    }


    /**
     * Left-axis labels as whole numbers followed by " bpm", e.g. 72.6 becomes "73 bpm".
     */
    public class HeartRateValueFormatter implements IAxisValueFormatter {

        private DecimalFormat mFormat;

        public HeartRateValueFormatter() {
            mFormat = new DecimalFormat("###");
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mFormat.format(value) + " bpm"; /* append the unit to the value */
        }
    }


    /**
     * Year difference, minus one when today's day of the year is before the birthday's, e.g. a
     * June birthday seen in March with a difference of 34 gives 33.
     */
    private int getAgeFromBirthDate(int year, int month, int day) {

        Calendar dateOfBirth = Calendar.getInstance();

        Calendar today = Calendar.getInstance();

        // Calendar months are zero-based
        dateOfBirth.set(year, month - 1, day);

        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth.get(Calendar.DAY_OF_YEAR)) {

            age--;

        }

        return new Integer(age);
    }


    /**
     * birthDate is in seconds; it is formatted as yyyy-MM-dd and the year, month and day are cut
     * at fixed offsets 0–4, 5–7 and 8–10, the month being 1-based as getAgeFromBirthDate expects.
     */
    private int getAgeOfUser() {

        ZoneOverrideDateFormat df = new ZoneOverrideDateFormat("yyyy-MM-dd");
        String string = String.valueOf(df.format(Long.valueOf(profileRec.birthDate() * 1000L)));

        return getAgeFromBirthDate(Integer.parseInt(string.substring(0, 4)), Integer.parseInt(string.substring(5, 7)), Integer.parseInt(string.substring(8, 10)));
    }

    /* Formatting datas */

    public String getDatafTimeStamp(long timeStamp) {

        // Converts seconds to milliseconds and formats as date and time in the default time zone.
        Date date = new Date(timeStamp * 1000);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Converts seconds to milliseconds and formats as 24-hour HH:mm in the default time zone; used
     * for the hour labels and the touch label.
     */
    public String getTimeFormTimeStamp(long timeStamp) {

        Date date = new Date(timeStamp * 1000);
        DateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(date);
    }
}
