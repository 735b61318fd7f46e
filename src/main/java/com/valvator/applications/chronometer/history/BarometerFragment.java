/*
 * Shows one day of barometric pressure readings in hPa. The latest reading, the minimum, the
 * average of positive readings and the maximum appear as text, and three dial arrows show minimum,
 * latest and maximum. When the view is created, a list of thirty daily reading lists is built
 * once, with index 0 for today; position picks the day and date follows it. Each change of day
 * runs getData, configureData and updateAll in that order, because the display methods read the
 * min, max, last and average fields that configureData sets.
 */
package com.valvator.applications.chronometer.history;

import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class BarometerFragment extends BaseScreen implements View.OnClickListener{
    private View root;
    private View arrowRight;
    private View arrowLeft;
    private ImageView imageViewBarometer;

    private ImageView imageViewArrowMinimumBarometer;
    private ImageView imageViewArrowLastBarometer;
    private ImageView imageViewArrowMaximumBarometer;

    private TextView textViewValueLastPression;
    private TextView textViewValueLastHour;
    private TextView textViewAverageValue;

    private TextView textViewMinValue;
    private TextView textViewMaxValue;


    private TextView dayLabel;
    private TextView barometerLabel;
    private org.joda.time.LocalDate date;
    private boolean isToday = true;
    private boolean justSynced;
    /**
     * Readings of the day being shown. configureData points it at the entry of lastThirtyDaysData
     * for position, so it is that same list object.
     */
    private List<Float> dataBarometer;
    /**
     * Thirty lists of readings: index 0 is today and index n is n days before. Within each list
     * the last element is taken as the latest value.
     */
    private ArrayList<ArrayList<Float>> lastThirtyDaysData;
    /**
     * Null when the selected day has no readings; setArrowsBarometer and
     * displayMinAverageMaxValues check for this and fall back to zero rotation or n/a.
     */
    private Float minValue;
    private Float maxValue;
    private Float lastValue;
    private Float averageValue;

    /**
     * Days back from today of the shown day. onClick keeps it within 0..29, so it is always a
     * valid index into the 30 entries of lastThirtyDaysData.
     */
    int position;


    public static BarometerFragment newInstance() {
        return new BarometerFragment();
    }

    public BarometerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.barometer_content, container, false);

        //initialize the imageViews
        imageViewBarometer = (ImageView) root.findViewById(R.id.image_view_barometer);

        imageViewArrowMinimumBarometer = (ImageView) root.findViewById(R.id.image_earth_arrow_minimum);
        imageViewArrowLastBarometer = (ImageView) root.findViewById(R.id.image_earth_arrow_last);
        imageViewArrowMaximumBarometer = (ImageView) root.findViewById(R.id.image_sun_arrow_maximum);

        arrowLeft = root.findViewById(R.id.GraphBtn);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.GraphForwardBtn);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.DayLabel);
        barometerLabel = (TextView) root.findViewById(R.id.CloudLabel);
        barometerLabel.setVisibility(View.INVISIBLE);
        textViewValueLastPression = (TextView) root.findViewById(R.id.current_clouds_value);
        textViewValueLastHour = (TextView) root.findViewById(R.id.tendinta_clouds_value);
        textViewMinValue = (TextView) root.findViewById(R.id.min_thickness_value);
        textViewAverageValue = (TextView) root.findViewById(R.id.avg_thickness_value);
        textViewMaxValue = (TextView) root.findViewById(R.id.max_thickness_value);

        position = 0;

        //initialize date
        date = new org.joda.time.LocalDate();

        //definition of list of data it will be a list of thirty days of data
        lastThirtyDaysData = getListOfThirtyDaysOfTemperature(); //position 0 is today, 29 is 29 days before today, yesterday is 1

        getData();
        // configureData must fill the summary fields before updateAll reads them to draw the
        // screen.
        configureData();
        updateAll();

        //return the root view
        return root;
    }

    /**
     * Computes the bounds of the selected day in the default time zone: start is that date at
     * 00:00:00 and end is the following midnight. Adding DAY_OF_YEAR rolls over the ends of months
     * and years.
     */
    private void getData() {
        //configure the interval of the selected day
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        Calendar start = Calendar.getInstance();
        start.clear(); //initialize without time
        // Calendar months are zero-based while Joda's getMonthOfYear runs 1..12, hence month - 1.
        start.set(year, month - 1, day);
        Calendar end = Calendar.getInstance();
        end.setTime(start.getTime());
        end.add(Calendar.DAY_OF_YEAR, 1);

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);

        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
    }

    /**
     * Derives the summary of the reading list at position. With today's readings 998, 1035 and
     * 1032 it gives min 998, max 1035, last 1032 and average 3065 / 3 ≈ 1021.67. An empty list
     * sets min, max and average to null and leaves lastValue as it was.
     */
    private void configureData() {

        dataBarometer = new ArrayList<>();

        dataBarometer = lastThirtyDaysData.get(position);

        if(dataBarometer.size() > 0) {
            minValue = dataBarometer.get(0);
            maxValue = dataBarometer.get(0);
            for (int i = 0; i < dataBarometer.size(); i++) {
                if (dataBarometer.get(i) > maxValue) {
                    maxValue = dataBarometer.get(i);
                }
                // The minimum starts at the first reading and only takes later readings that are
                // both smaller and positive, so zero or negative readings after the first are
                // passed over.
                if (dataBarometer.get(i) < minValue && dataBarometer.get(i) > 0)
                    minValue = dataBarometer.get(i);
            }
            // The last element is taken as the latest reading; unlike min and max it is not
            // rounded.
            lastValue = dataBarometer.get(dataBarometer.size() - 1);

            //round to whole values
            maxValue = (float) Math.round(maxValue);
            minValue = (float) Math.round(minValue);

            //average of the positive values
            averageValue = (float) 0;
            // Only readings above zero count toward the sum and the divisor of the average.
            int nrOfNotNullData = 0;
            for (int j = 0; j < dataBarometer.size(); j++) {

                if (dataBarometer.get(j) > 0) {
                    averageValue = averageValue + dataBarometer.get(j);
                    nrOfNotNullData++;
                }

            }
            // Guards the division; when no reading is positive the average stays 0.
            if (nrOfNotNullData != 0)
                averageValue = averageValue / nrOfNotNullData;
        }else
        {
            minValue = null;
            maxValue = null;
            averageValue = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        Log.i("onResume Barometer","IsCalled");

        // The parent view's class name tells whether the fragment sits directly in a support
        // ViewPager. The action bar title is set only when it does not.
        String str_classname = getView().getParent().getClass().getName();
        Log.i("XXClassName",str_classname);

        if(!str_classname.equals("android.support.v4.view.ViewPager"))
        {
            setTitle(getString(R.string.barometer_fragment_title)); //Title for action bar
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Turns min, latest and max into arrow rotations in degrees. Each value is clamped to
     * 970..1060 first, so 970 gives -135 and 1060 gives 135. With 998, 1032 and 1035 the arrows
     * turn to -51, 51 and 60 degrees. If any of the three values is null, all arrows go back to 0.
     */
    private void setArrowsBarometer() {
        float minValueForArrow = 0;
        float lastValueForArrow = 0;
        float maxValueForArrow = 0;
        // For an empty day the float copies stay 0, so the null fields are never unboxed.
        if(dataBarometer.size() > 0)
        {
            minValueForArrow = minValue;
            lastValueForArrow = lastValue;
            maxValueForArrow = maxValue;

        }
        float rotationMinimum, rotationLast, rotationMaximum;
        if(minValue != null && lastValue != null && maxValue != null) {
            if (minValueForArrow < 970)
                minValueForArrow = 970;
            if (minValueForArrow > 1060)
                minValueForArrow = 1060;

            if (lastValueForArrow < 970)
                lastValueForArrow = 970;
            if (lastValueForArrow > 1060)
                lastValueForArrow = 1060;

            if (maxValueForArrow < 970)
                maxValueForArrow = 970;
            if (maxValueForArrow > 1060)
                maxValueForArrow = 1060;

            //map the 970..1060 hPa range onto a 270 degree dial centered at 0
            rotationLast = (lastValueForArrow - 970) / 90 * 270 - 135;
            rotationMinimum = (minValueForArrow - 970) / 90 * 270 - 135;
            rotationMaximum = (maxValueForArrow - 970) / 90 * 270 - 135;
        }else
        {
            rotationMinimum = 0;
            rotationLast = 0;
            rotationMaximum = 0;
        }

        imageViewArrowMaximumBarometer.setRotation(rotationMaximum);
        imageViewArrowLastBarometer.setRotation(rotationLast);
        imageViewArrowMinimumBarometer.setRotation(rotationMinimum);

    }

    /**
     * Shows min, max and average rounded to whole hPa with %.0f; for example, an average of
     * 1021.67 shows as 1022 hPa. An empty day shows n/a in all three views.
     */
    private void displayMinAverageMaxValues() {
        String min, max, avg;

        if(dataBarometer.size() > 0) {
            if (minValue != null) {
                min = String.format("%.0f", minValue) + " hPa";
            } else
                min = "n/a";
            if (maxValue != null) {
                max = String.format("%.0f", maxValue) + " hPa";
            } else
                max = "n/a";
            if (averageValue != null) {
                avg = String.format("%.0f", averageValue) + " hPa";
            } else
                avg = "n/a";

            SpannableString spanStringMin = new SpannableString(min);
            SpannableString spanStringMax = new SpannableString(max);
            SpannableString spanStringAvg = new SpannableString(avg);

            // The " hPa" suffix is passed a size 35 px below the view's current text size.
            ChronometerUtils.setFontSizeForPath(spanStringMin, " hPa", (int) textViewMinValue.getTextSize() - 35);
            textViewMinValue.setText(spanStringMin);

            ChronometerUtils.setFontSizeForPath(spanStringMax, " hPa", (int) textViewMaxValue.getTextSize() - 35);
            textViewMaxValue.setText(spanStringMax);

            ChronometerUtils.setFontSizeForPath(spanStringAvg, " hPa", (int) textViewAverageValue.getTextSize() - 35);
            textViewAverageValue.setText(spanStringAvg);
        }else
        {
            String nv = "n/a";
            textViewMinValue.setText(nv);
            textViewMaxValue.setText(nv);
            textViewAverageValue.setText(nv);
        }
    }

    /**
     * Shows the latest reading with a " hPa" suffix sized 10 px below the view's text size, or "-"
     * when lastValue is null. The hourly field always shows "-".
     */
    private void displayValuesBar() {

        String lastValueBar = String.format("%.0f", lastValue) + " hPa";
        SpannableString lastValueSpanString = new SpannableString(lastValueBar);
        SimpleDateFormat timeFormatter = WatchHelper.getBestTimeFormat(getLatchedActivity());

        Calendar currentSyncTimeCal = Calendar.getInstance();
        ChronometerUtils.initCalendarTime(currentSyncTimeCal, 23, 30, 0);
        timeFormatter.format(currentSyncTimeCal.getTime());

        int size = (int) textViewValueLastPression.getTextSize();

        ChronometerUtils.setFontSizeForPath(lastValueSpanString, " hPa", size - 10);

        if(lastValue != null)
            textViewValueLastPression.setText(lastValueSpanString);
        else
            textViewValueLastPression.setText(String.format("-"));
        textViewValueLastHour.setText(String.format("-"));
    }

    private void checkIsToday() {
        // LocalDate equality compares only the calendar date, so this is true exactly when the
        // shown day is the current date.
        isToday = date.equals(new org.joda.time.LocalDate());
    }

    /**
     * Refreshes the whole screen from date and from the fields set by configureData: the day
     * label, the three arrows, the latest value and the min, average and max texts.
     */
    private void updateAll() {

        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        Calendar start = Calendar.getInstance();
        start.clear(); //initialize without time
        start.set(year, month - 1, day);

        // The selected date at midnight is passed to the inherited getColloquialDate to build the
        // day label.
        String dateLabelText = getColloquialDate(start.getTime(), 1, 1);
        dayLabel.setText(dateLabelText);

        setArrowsBarometer();

        displayValuesBar();

        displayMinAverageMaxValues();

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The back arrow moves one day into the past, at most 29 days before today. position and
        // date change together so the data shown matches the label.
        if (id == R.id.GraphBtn) {
            if(position < 29) {
                position++;

                date = date.plusDays(-1);
                checkIsToday();

                getData();
                configureData();

                updateAll();
            }


        } else if (id == R.id.GraphForwardBtn) {
            // The forward arrow steps one day toward today and stops at position 0.
            if(position > 0) {
                position--;

                date = date.plusDays(1);
                checkIsToday();

                getData();
                configureData();

                updateAll();
            }
        }

    }

    /**
     * Builds the thirty per-day lists. Index 0 holds the readings 998, 1035 and 1032. Indexes 1 to
     * 29 each hold three random whole values from 990 to 1050, drawn anew on each call.
     */
    ArrayList<ArrayList<Float>> getListOfThirtyDaysOfTemperature() {
        ArrayList<ArrayList<Float>> listToReturn = new ArrayList<ArrayList<Float>>();

        //first element it will be today

        ArrayList<Float> tempValuesOne = new ArrayList<Float>();
        tempValuesOne.add(new Float(998));
        tempValuesOne.add(new Float(1035));
        tempValuesOne.add(new Float(1032));

        listToReturn.add(tempValuesOne);

        //now we need to complete the rest of 29 days
        for(int i = 1; i < 30; i++)
        {
            ArrayList<Float> tempArray = new ArrayList<Float>();
            //put random data
            for(int j = 0; j < 3; j++)
            {
                float value = getRandomNumberInRange(990, 1050);
                tempArray.add(new Float(value));
            }

            listToReturn.add(tempArray);
        }

        return listToReturn;
    }

    /**
     * Returns a pseudo-random number from min to max, inclusive.
     * The difference between min and max can be at most
     * <code>Integer.MAX_VALUE - 1</code>.
     *
     * @param min Minimum value
     * @param max Maximum value.  Must be greater than min.
     * @return Integer between min and max, inclusive.
     * @see java.util.Random#nextInt(int)
     */
    private static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        // nextInt(bound) returns 0..bound-1, so adding 1 makes max inclusive: for 990 and 1050,
        // nextInt(61) gives 0..60 and the result is 990..1050.
        return r.nextInt((max - min) + 1) + min;
    }
}
