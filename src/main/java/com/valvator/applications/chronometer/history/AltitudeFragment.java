/*
 * Shows one day's altitude readings as a line chart with minimum, average and maximum figures, and
 * lets the user step back through 30 days with two arrow buttons. onCreateView inflates the layout
 * and configures the chart, including its left axis. onStart then loads 30 lists of 48 half-hour
 * readings, and getData, configureData and updateAll run in that order each time the day changes,
 * sharing the selected list, the derived statistics and the chart through fields. Touching the
 * chart highlights the nearest reading and swaps the day label for one giving that reading's
 * altitude and time of day; releasing swaps back.
 */
package com.valvator.applications.chronometer.history;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;

import org.joda.time.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Fragment screen that also listens for clicks on both day arrows; the day shown is tracked by
 * date, position and isToday, which must change together.
 */
public class AltitudeFragment extends BaseScreen implements  View.OnClickListener
{

    private View root;

    private LineChart lineGraphAltitude;

    private View arrowLeft;

    private View arrowRight;

    /**
     * Whether the shown day is the current date; onResume uses it to refresh date, and
     * checkIsToday recomputes it after each arrow press.
     */
    private boolean isToday = true;

    private LocalDate date;

    private TextView dayLabel;

    private TextView altitudeLabel;

    private TextView textViewAverageValue;

    private TextView textViewMaxValue;

    private TextView textViewMinValue;

    /**
     * Y values of the selected day's entries in order, rebuilt by configureData and read by
     * updateAll to plot the line.
     */
    private List<Float> dataAltitude ;

    private Float minValue, maxValue, averageValue, minValueToDisplay,maxValueToDisplay;

    YAxis yAxis;

    /**
     * Thirty daily lists of 48 entries each, index 0 for the current day and higher indexes for
     * earlier days, filled on each onStart.
     */
    private ArrayList<ArrayList<Entry>> lastThirtyDaysData;

    /**
     * Index into lastThirtyDaysData of the shown day, kept between 0 and 29 by onClick and moved
     * one step per arrow press in step with date.
     */
    int position;

    /**
     * Entries of the shown day, taken from lastThirtyDaysData by getData; its size decides whether
     * displayMinAverageMaxValues shows numbers or n/a.
     */
    private ArrayList<Entry> FinalarrayList= new ArrayList<>();

    /**
     * Highlights kept on the chart apart from the finger's one; each touch draws these plus the
     * touched point, and release restores just these.
     */
    private ArrayList< Highlight > fixedHighlights = new ArrayList< Highlight >();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {

        root = inflater.inflate(R.layout.graph_daily_altitude, container, false);

        lineGraphAltitude = root.findViewById(R.id.graph_daily_altitude);

        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);

        arrowRight =root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);

        dayLabel = root.findViewById(R.id.graph_daily_altitude_day);

        altitudeLabel = root.findViewById(R.id.graph_daily_altitude_altitude);

        // The altitude label stays hidden until the chart is touched, so the day label shows
        // first.
        altitudeLabel.setVisibility(View.INVISIBLE);

        textViewMinValue = root.findViewById(R.id.min_value);

        textViewAverageValue = root.findViewById(R.id.average_value);

        textViewMaxValue = root.findViewById(R.id.max_value);

        // Starts on the current date, matching position 0, which selects the first list.
        date= new LocalDate();

        position = 0;

        // Must run before onStart, since configureData sets the minimum on the yAxis field that
        // configureGraph assigns.
        configureGraph();

        return root;
    }

    /**
     * Picks the shown day's entry list by position, which the caller must already have moved
     * together with date; lastThirtyDaysData must have been filled by onStart first.
     */
    private void getData()
    {
        final int year = date.getYear();

        final int month = date.getMonthOfYear();

        final int day = date.getDayOfMonth();

        final Calendar cal = Calendar.getInstance();

        cal.clear();

        cal.set(year, month - 1, day);

        final Calendar nextCal = Calendar.getInstance();

        nextCal.setTime(cal.getTime());

        nextCal.add(Calendar.DAY_OF_YEAR, 1);

        cal.set(Calendar.HOUR_OF_DAY, 0);

        cal.set(Calendar.MINUTE, 0);

        cal.set(Calendar.SECOND, 0);

        nextCal.set(Calendar.HOUR_OF_DAY, 0);

        nextCal.set(Calendar.MINUTE, 0);

        nextCal.set(Calendar.SECOND, 0);

        // A position outside 0 to 29 would throw IndexOutOfBoundsException here; onClick keeps it
        // in range.
        FinalarrayList= lastThirtyDaysData.get(position);

    }

    /**
     * Derives statistics from FinalarrayList: rounded min and max, the mean, and the chart's
     * lowest y value; with no entries every figure is zero.
     */
    private void configureData()
    {

        dataAltitude = new ArrayList<>();

        for (Entry variable : FinalarrayList)
        {
            dataAltitude.add(variable.getY());
        }

        if(dataAltitude.size()>0)
        {
            minValue = dataAltitude.get(0);
            maxValue = dataAltitude.get(0);

            // One pass keeps the running extremes, seeded from the first value so negative
            // readings work too; 450, 444 and 722 give min 444 and max 722.
            for (int i = 0 ; i < dataAltitude.size() ; i++)
            {
                if (dataAltitude.get(i) > maxValue)
                {
                    maxValue = dataAltitude.get(i);
                }
                if (dataAltitude.get(i) < minValue)
                {
                    minValue = dataAltitude.get(i);
                }
            }

            boolean isNegative =true;

            for (int i = 0 ; i < dataAltitude.size() ; i++)
            {
                if(dataAltitude.get(i)>0)
                {
                    isNegative =false;
                }
            }

            if(isNegative)
            {
                minValueToDisplay = (float) (Math.floor(minValue)-1);
                maxValueToDisplay = 0f;
            }
            else
            {
                maxValueToDisplay = (float) (Math.floor(maxValue)+5);
                if(Math.floor(minValue) >= 0)
                {
                    minValueToDisplay = 0f;
                }
                else{
                    minValueToDisplay = (float) (Math.floor(minValue)-1);
                }

            }

            // Rounded to whole units for the labels, so 722.6 becomes 723 and 444.4 becomes 444.
            maxValue= (float) Math.round(maxValue);
            minValue= (float) Math.round(minValue);

            averageValue = 0f;
            for (int i = 0 ; i < dataAltitude.size() ; i++)
            {

                // Each value is divided by the count before summing, so the mean builds up in the
                // loop; 450 and 460 add 225 and 230 to give 455.
                averageValue += ( (dataAltitude.get(i) / dataAltitude.size()) );

            }

        }
        else
        {
            maxValue= 0.f;
            minValue= 0.f;

            maxValueToDisplay = 0f;
            minValueToDisplay = 0f;

            maxValue= (float) Math.round(maxValue);
            minValue= (float) Math.round(minValue);

            averageValue = 0f;

            averageValue+=0f;
        }


        // The axis starts at zero when every reading rounds above zero, and otherwise at the
        // rounded minimum, so a minimum of 444 gives 0 and a minimum of -3 gives -3.
        if(minValue>0)
            yAxis.setAxisMinimum(0);
        else
            yAxis.setAxisMinimum(minValue);
    }

    /**
     * Factory returning a new fragment with no arguments.
     */
    public static AltitudeFragment newInstance()
    {
        return new AltitudeFragment();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Lists are rebuilt on every start, so the 29 generated earlier days get new values each
        // time.
        lastThirtyDaysData= getListOfThirtyDaysOfAltitude();

        // Order matters: getData selects the list, configureData derives statistics and the axis
        // minimum from it, and updateAll draws them.
        getData();

        configureData();

        updateAll();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.i("onResume ALTITUDE", "IsCalled");

        // Keeps the date current when the screen returns on a later day, but only while the
        // current date was being shown.
        if(isToday)
        {
            date = new LocalDate();
        }

        // The title is set only when the view's parent is not a support ViewPager, judged by its
        // class name.
        final String className2 = getView().getParent().getClass().getName();

        Log.i("XXClassName", className2);

        if (!className2.equals("android.support.v4.view.ViewPager"))
        {
            setTitle(getString(R.string.altitude_label));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Sets up the chart once: just the left axis is shown, description, legend and x axis are off,
     * and touch stays on while drag, scale and double-tap zoom are off so the custom listener
     * handles gestures.
     */
    private void configureGraph()
    {
        yAxis =lineGraphAltitude.getAxisLeft();

        YAxis rightAxis =lineGraphAltitude.getAxisRight();
        rightAxis.setEnabled(false);

        // Remove the description
        final Description description = lineGraphAltitude.getDescription();
        description.setEnabled(false);

        XAxis xAxis = lineGraphAltitude.getXAxis();
        xAxis.setEnabled(false);

        lineGraphAltitude.setTouchEnabled(true);

        lineGraphAltitude.setDragEnabled(false);

        lineGraphAltitude.setScaleEnabled(false);

        lineGraphAltitude.setDoubleTapToZoomEnabled(false);

        lineGraphAltitude.setDrawGridBackground(false);

        lineGraphAltitude.setBorderColor(0xFF808080);

        // Remove the legend
        final Legend l = lineGraphAltitude.getLegend();
        l.setEnabled(false);

        // The listener returns true for every event, so the chart's own touch handling does not
        // run and highlights come from ChartTouchListener.
        lineGraphAltitude.setOnTouchListener( new ChartTouchListener());
    }

    /**
     * Redraws the screen from the derived fields, so configureData must run first: fills the
     * statistic labels, writes the day label for date and replaces the chart data with one line.
     */
    private void updateAll()
    {
        displayMinAverageMaxValues();

        final int year = date.getYear();

        final int month = date.getMonthOfYear();

        final int day = date.getDayOfMonth();

        final Calendar cal = Calendar.getInstance();

        // clear() zeroes every field, so the calendar holds the chosen date at midnight rather
        // than the current time.
        cal.clear();

        cal.set(year, month - 1, day);

        dayLabel.setText(getColloquialDate( cal.getTime(), 1, 1));

        lineGraphAltitude.clear();

        final ArrayList< Entry > yVals = new ArrayList< Entry >();

        final ArrayList< String > xVals = new ArrayList< String >();

        final List<Float> selectedPeriod = new LinkedList<>();

        // One entry per reading with x equal to its index; the matching time label is the index
        // times half an hour, so index 3 reads 1:30 and index 47 reads 23:30.
        for (int i = 0 ; i < dataAltitude.size() ; i++)
        {
            final float value =  dataAltitude.get(i);

            final Entry entryValue = new Entry(i,value);

            if(i>=0)
                entryValue.setData(i);

            yVals.add(entryValue) ;

            // 48 items / 24 hours, 0.5 = 30 minutes
            final String xValue = String.format("%d:%02d", (int) ( i * (1/2F)),(i % 2) * 30);

            xVals.add(xValue) ;
        }

        // Line
        LineDataSet dataset = new LineDataSet(yVals, null);
        // Line style: a cubic curve filled with the gradient drawable, with no points, circles or
        // value text, and only a vertical highlight line on touch.
        dataset.setLineWidth(1.2f);

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.altitude_graph_gradient);
        dataset.setFillDrawable(drawable);

        dataset.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataset.setDrawCircleHole(false);
        dataset.setDrawFilled(true);
        dataset.setDrawValues(false);
        dataset.setDrawCircles(false);

        Resources resources = this.getResources();
        dataset.setColor(resources.getColor(R.color.altitude_light_blue));

        dataset.setDrawHorizontalHighlightIndicator(false);

        dataset.setHighlightLineWidth(2.0f);

        List< ILineDataSet > dataSets = new ArrayList< ILineDataSet >();
        dataSets.add( dataset );

        LineData data = new LineData( dataSets );

        // Set after clear(), so the previous day's line is replaced rather than added to.
        lineGraphAltitude.setData( data );

    }

    /**
     * Arrow presses step one day: left moves back (position up, date minus one day) and right
     * moves forward, within the 30 stored days, then reload in the same order as onStart.
     */
    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            case R.id.arrow_left:
                // Position 29 is the oldest of the 30 lists, so left does nothing there.
                if(position < 29)
                {
                    position +=1;
                    date = date.plusDays(-1);
                    Log.d("CC", "Dateinfo : " + date);
                    checkIsToday();
                    getData();
                    configureData();
                    updateAll();
                }
                break;
            case R.id.arrow_right:
                // Position 0 is the current day, so right cannot go past it.
                if(position > 0)
                {
                    position -= 1;
                    date = date.plusDays(1);
                    Log.d("CC", "Dateinfo : " + date);
                    checkIsToday();
                    getData();
                    configureData();
                    updateAll();

                }
                break;

            default:
                break;
        }
    }

    /**
     * LocalDate equality compares the calendar day only, so time of day does not matter.
     */
    private void checkIsToday(){
        isToday = date.equals(new LocalDate());

    }

    /**
     * Writes min, average and max with the unit chosen from preferences: min is floored, max
     * ceiled and average rounded to whole numbers, and a day with no entries shows n/a in all
     * three.
     */
    private void displayMinAverageMaxValues() {

        String distance_unit;

        if (AppPreferences.isMetricDistance())
            distance_unit = " m";
        else
            distance_unit = " ft";

        if (FinalarrayList.size()>0)
        {

            String minValueText = String.format("%.0f",  Math.floor(minValue)) + distance_unit;
            String maxValueText = String.format("%.0f",  Math.ceil(maxValue)) + distance_unit;
            String average_value= String.format("%d",  Math.round(averageValue.doubleValue())) + distance_unit;

            SpannableString minValueSpan = new SpannableString(minValueText);
            SpannableString maxValueSpan = new SpannableString(maxValueText);
            SpannableString averageValueSpan = new SpannableString(average_value);

            // Each unit suffix is passed to setFontSizeForPath with a size 35 below its view's
            // text size.
            ChronometerUtils.setFontSizeForPath(minValueSpan, distance_unit, (int) textViewMinValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(maxValueSpan, distance_unit, (int) textViewMaxValue.getTextSize() - 35);
            ChronometerUtils.setFontSizeForPath(averageValueSpan, distance_unit, (int) textViewAverageValue.getTextSize() - 35);

            textViewMinValue.setText(minValueSpan);
            textViewMaxValue.setText(maxValueSpan);
            textViewAverageValue.setText(averageValueSpan);

        }else
        {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }


    /**
     * Builds 30 lists of 48 half-hourly entries: the first, used for the current day, has fixed
     * altitudes, and each of the other 29 holds random whole values from 500 to 800.
     */
    ArrayList<ArrayList<Entry>> getListOfThirtyDaysOfAltitude()
    {
        ArrayList<ArrayList<Entry>> finalList= new ArrayList<ArrayList<Entry>>();

        ArrayList<Entry> arrayList1 = new ArrayList<>();

        arrayList1.add(new Entry(0, 450));
        arrayList1.add(new Entry(1,450));
        arrayList1.add(new Entry(2, 450));
        arrayList1.add(new Entry(3, 444));
        arrayList1.add(new Entry(4, 500));
        arrayList1.add(new Entry(5, 520));
        arrayList1.add(new Entry(6, 520));
        arrayList1.add(new Entry(7, 525));
        arrayList1.add(new Entry(8, 525));
        arrayList1.add(new Entry(9, 511));
        arrayList1.add(new Entry(10, 519));
        arrayList1.add(new Entry(11, 520));
        arrayList1.add(new Entry(12, 500));
        arrayList1.add(new Entry(13, 500));
        arrayList1.add(new Entry(14, 500));
        arrayList1.add(new Entry(15, 700));
        arrayList1.add(new Entry(16, 711));
        arrayList1.add(new Entry(17, 713));
        arrayList1.add(new Entry(18, 722));
        arrayList1.add(new Entry(19, 722));
        arrayList1.add(new Entry(20, 722));
        arrayList1.add(new Entry(21, 718));
        arrayList1.add(new Entry(22, 718));
        arrayList1.add(new Entry(23, 450));
        arrayList1.add(new Entry(24, 455));
        arrayList1.add(new Entry(25, 452));
        arrayList1.add(new Entry(26, 455));
        arrayList1.add(new Entry(27, 455));
        arrayList1.add(new Entry(28, 455));
        arrayList1.add(new Entry(29, 470));
        arrayList1.add(new Entry(30, 480));
        arrayList1.add(new Entry(31, 480));
        arrayList1.add(new Entry(32, 480));
        arrayList1.add(new Entry(33, 480));
        arrayList1.add(new Entry(34, 477));
        arrayList1.add(new Entry(35, 477));
        arrayList1.add(new Entry(36, 456));
        arrayList1.add(new Entry(37, 450));
        arrayList1.add(new Entry(38, 450));
        arrayList1.add(new Entry(39, 450));
        arrayList1.add(new Entry(40, 450));
        arrayList1.add(new Entry(41, 470));
        arrayList1.add(new Entry(42, 470));
        arrayList1.add(new Entry(43, 480));
        arrayList1.add(new Entry(44, 480));
        arrayList1.add(new Entry(45, 480));
        arrayList1.add(new Entry(46, 480));
        arrayList1.add(new Entry(47, 480));

        finalList.add(arrayList1);
        ArrayList<Entry> arrayList;
        // j starts at 1 because index 0 is the fixed list already added.
        for(int j=1;j<30;j++)
        {        arrayList = new ArrayList<>();

            for(int i=0;i<48;i++)
            {
                float f= getRandomNumberInRange(500,800);
                Entry entryValue = new Entry(i,f,null);
                arrayList.add(entryValue);
            }

            finalList.add(arrayList);

        }

        return finalList;
    }

    /**
     * Returns a whole number from min to max inclusive: nextInt(max - min + 1) yields 0 to max -
     * min, so 500 and 800 give 0 to 300 plus 500. Throws when min is not below max.
     */
    private static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Left empty, so a call to it changes nothing on this screen.
     */
    @Override
    protected void onNewData()
    {
    }

    /**
     * Inner listener, reading the fragment's chart and labels, that shows a reading while a finger
     * is on the chart and restores the day label on release.
     */
    class ChartTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            switch (event. getAction() & MotionEvent.ACTION_MASK)
            {
                // ACTION_DOWN has no break, so a first touch and every move run the same
                // highlight-and-label code.
                case MotionEvent.ACTION_DOWN:

                case MotionEvent.ACTION_MOVE:

                    Highlight h =AltitudeFragment.this. lineGraphAltitude.getHighlightByTouchPoint(event. getX(), event.getY());

                    if (h != null)
                    {
                        // Copies fixedHighlights into an array one longer and puts the touched
                        // highlight last, so the kept ones stay drawn beside it.
                        Highlight[] highlights = new Highlight[fixedHighlights.size() + 1];
                        fixedHighlights.toArray(highlights);
                        highlights[highlights.length - 1] = h;
                        AltitudeFragment.this.lineGraphAltitude.highlightValues(highlights);
                    }

                    dayLabel.setVisibility(View.INVISIBLE);
                    altitudeLabel.setVisibility(View.VISIBLE);

                    Entry entry = AltitudeFragment.this.lineGraphAltitude.getEntryByTouchPoint(event. getX(), event.getY());
                    // A touch away from any entry shows the day label again and hides the altitude
                    // label.
                    if (entry == null) {
                        dayLabel.setVisibility(View.VISIBLE);
                        altitudeLabel.setVisibility(View.INVISIBLE);
                        break;
                    }

                    // The cast applies before the multiply, so x becomes a whole count of half
                    // hours turned into minutes; x 15 gives 450 minutes, split into 7 hours and 30
                    // minutes.
                    int hours = (int) entry.getX() * 30;
                    int remainderHours = hours / 60;
                    final int remainderMins = hours - remainderHours * 60;

                    // The time text uses the format WatchHelper picks for the activity, applied to
                    // a calendar set to that hour and minute.
                    SimpleDateFormat fmt = WatchHelper.getBestTimeFormat(getLatchedActivity());
                    Calendar cal = Calendar.getInstance();
                    ChronometerUtils.initCalendarTime(cal, remainderHours,  remainderMins, 0);
                    String time = fmt.format(cal.getTime());


                    // getResources throws IllegalStateException when the fragment is not attached
                    // to an activity; then just the time is shown.
                    try {
                        if (AppPreferences.isMetricDistance())
                            altitudeLabel.setText(getResources().getString(R.string.altitude_metric_value, entry.getY(), time));
                        else
                            altitudeLabel.setText(getResources().getString(R.string.altitude_imperial_value, entry.getY(), time));
                    } catch (IllegalStateException e) {
                        // In case we get an exception because we're called before attach etc..
                        altitudeLabel.setText(time);
                        e.printStackTrace();
                    }
                    break;

                // Release restores the day label and redraws only the kept highlights, dropping
                // the touched one.
                case MotionEvent.ACTION_UP:
                    dayLabel.setVisibility(View.VISIBLE);
                    altitudeLabel.setVisibility(View.INVISIBLE);
                    lineGraphAltitude.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));
                    break;
            }

            // Returning true consumes every event, including actions not handled above, so the
            // chart never receives them.
            return true;
        }
    }
}
