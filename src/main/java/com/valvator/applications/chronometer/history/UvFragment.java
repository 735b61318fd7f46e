/*
 * Shows one day's UV readings from a thirty-day history: a gauge needle angled from the day's last
 * reading, the day's minimum, average and maximum, and the last reading as text. onCreateView
 * builds the history once, runs configureData for today and then updateAll to paint the views. The
 * arrow buttons move position and date together one day at a time, recompute the statistics when
 * the chosen day has readings, and repaint. configureData writes position-dependent statistics
 * into fields that the display methods later read.
 */
package com.valvator.applications.chronometer.history;

import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.TipListScreen;

import org.joda.time.LocalDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class UvFragment extends BaseScreen implements View.OnClickListener {
    private boolean isToday = true;
    private View root;
    private ImageView imageViewUV, imageViewArrowUV;
    private View arrowLeft, arrowRight;
    private TextView dayLabel, uvLabel;
    private TextView textViewMinValue, textViewMaxValue, textViewAverageValue;
    private TextView textViewValueLastUV, textViewValueLastHour;
    private Float minValueToDisplay, maxValueToDisplay;
    private LocalDate date;
    /**
     * Index of the shown day in lastThirtyDaysData: 0 is today and each step up is one day
     * earlier; onClick keeps it within 0 to 29.
     */
    int position;
    private ArrayList<ArrayList<Float>> lastThirtyDaysData;
    private List<Float> dataUV;
    /**
     * Written only by configureData, so after moving to a day with no readings they still hold the
     * previous day's values; the display methods check the day's list size before using them.
     */
    private Float minValue, maxValue, averageValue, lastValue;

    public static UvFragment newInstance() {
        return new UvFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_uv_history, container, false);
        imageViewUV = (ImageView) root.findViewById(R.id.imageViewUV);
        imageViewArrowUV = (ImageView) root.findViewById(R.id.imageView_arrowUV);
        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.dayLabel);
        uvLabel = (TextView) root.findViewById(R.id.uvLabel);
        uvLabel.setVisibility(View.INVISIBLE);
        textViewMinValue = root.findViewById(R.id.textView_min_value);
        textViewAverageValue = root.findViewById(R.id.textView_average_value);
        textViewMaxValue = root.findViewById(R.id.textView_max_value);
        textViewValueLastUV = root.findViewById(R.id.textView_value_lastUV);
        textViewValueLastHour = root.findViewById(R.id.textView_value_lastHour);
        TextView units = (TextView) root.findViewById(R.id.units);
        RelativeLayout toolsTabCard = (RelativeLayout) root.findViewById(R.id.toolsTabCard);
        toolsTabCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new TipListScreen());
            }
        });
        // The tips card is hidden when the device language is Japanese, Chinese, Vietnamese, Thai,
        // Korean, Arabic or Hindi; only the language part of the locale is compared, so every
        // region of these languages matches.
        boolean isLanguageCJK = Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage());
        if (isLanguageCJK || Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("th").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ar").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("hi").getLanguage())) {
            toolsTabCard.setVisibility(View.GONE);
        }
        position = 0;
        date = new LocalDate();
        // The history must exist before configureData reads lastThirtyDaysData.get(position), and
        // configureData must run before updateAll, which reads lastValue and the other statistics.
        lastThirtyDaysData = getListOfThirtyDaysOfUV();
        getData();
        configureData();
        updateAll();
        return root;
    }

    private void getData() {
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        // Create object of Calendar
        Calendar start = Calendar.getInstance();
        // clear() zeroes every field, so the hour, minute, second and millisecond are 0 rather
        // than the current time; month - 1 converts Joda's 1 to 12 months to Calendar's 0-based
        // months.
        start.clear();
        start.set(year, month - 1, day);

        Calendar end = Calendar.getInstance();
        // end copies start's instant and then gains one day through Calendar arithmetic, so month
        // and year ends roll over, e.g. 31 December becomes 1 January of the next year.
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
     * Precondition: the list at position must be non-empty, since get(0) and get(size - 1) throw
     * on an empty list; onClick checks the size first, and today's list always holds three values.
     */
    private void configureData() {
        minValueToDisplay = 0f;
        maxValueToDisplay = 12f;

        dataUV = new ArrayList<>();
        dataUV = lastThirtyDaysData.get(position);

        minValue = dataUV.get(0);
        maxValue = dataUV.get(0);

        // The running extremes start from the first reading; for today's readings 6, 3 and 4.5 the
        // loop ends with minValue 3 and maxValue 6.
        for (int i = 0; i < dataUV.size(); i++) {
            if (dataUV.get(i) > maxValue)
                maxValue = dataUV.get(i);
            if (dataUV.get(i) < minValue)
                minValue = dataUV.get(i);
        }
        lastValue = dataUV.get(dataUV.size() - 1);

        averageValue = 0f;
        // Each reading is divided by the count before being added, giving the mean without a
        // separate total: 6/3 + 3/3 + 4.5/3 = 2 + 1 + 1.5 = 4.5.
        for (int j = 0; j < dataUV.size(); j++) {
            averageValue = averageValue + dataUV.get(j) / dataUV.size();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume UV", "IsCalled");
        // The screen title is set only when the parent view is not a support ViewPager, that is,
        // when the fragment is shown on its own.
        String check = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", "" + check);
        if (!check.equals("android.support.v4.view.ViewPager"))
            setTitle(getString(R.string.my_uv_data));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewData() {
    }

    /**
     * Maps the reading to a needle rotation in degrees from -132 to 132: missing data or readings
     * below 0.5 give -132, 0.5 to 1.0 give -120, and larger readings are rounded to a whole number
     * and add 24 degrees per step above 1.
     */
    private void setArrowUV(Float lastValue) {
        float angle = -132f;
        if (lastThirtyDaysData.get(position).size() == 0 || lastValue == null) {
            angle = -132f;
        }
        else if (lastValue < 0.5f) {
            angle = -132f;
        }
        else if (0.5f <= lastValue && lastValue <= 1.0f) {
            angle = -120f;
        }
        else {
            float VarA = 24f;
            // Math.round turns 3.4 into 3, so the angle is -120 + (3 - 1) * 24 = -72; 1.2 rounds
            // to 1 and stays at -120.
            String value = String.valueOf(Math.round(lastValue));
            float UV = Float.valueOf(value);
            float firstLevel = 1;
            angle = -120f + (UV-firstLevel)*VarA;
        }

        // At the top of the scale a reading of 12 gives -120 + 11 * 24 = 144, which is limited to
        // 132; 11 gives 120 and passes unchanged.
        if (angle < -132f)
            angle = -132f;
        if (angle > 132f)
            angle = 132f;
        imageViewArrowUV.setRotation(angle);
    }

    /**
     * A day with no readings shows n/a without reading the statistics fields, which may hold
     * another day's values; otherwise each value gets one decimal in the default locale's format,
     * e.g. 4.5 or 4,5.
     */
    private void displayMinAverageMaxValues() {
        if (lastThirtyDaysData.get(position).size() > 0) {
            String min = minValue != null ? String.format("%.01f", minValue) : "n/a";
            String max = maxValue != null ? String.format("%.01f", maxValue) : "n/a";
            String average = averageValue != null ? String.format("%.01f", averageValue) : "n/a";
            SpannableString minSpan = new SpannableString(min);
            SpannableString maxSpan = new SpannableString(max);
            SpannableString averageSpan = new SpannableString(average);
            textViewMinValue.setText(minSpan);
            textViewMaxValue.setText(maxSpan);
            textViewAverageValue.setText(averageSpan);

        } else {
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }

    private void displayValuesBar() {
        SimpleDateFormat sdf = WatchHelper.getBestTimeFormat(getLatchedActivity());
        Calendar cal = Calendar.getInstance();
        ChronometerUtils.initCalendarTime(cal, 23, 30, 0);
        String dateOneString = sdf.format(cal.getTime());

        if (lastThirtyDaysData.get(position).size() == 0) {
            textViewValueLastUV.setText(String.format("-"));
            textViewValueLastHour.setText(String.format("-"));
        } else {
            // The last-hour field shows a dash in every branch; only the last-UV field shows a
            // number, with one decimal.
            if (lastValue != null) {
                textViewValueLastUV.setText(String.format("%.01f", lastValue));
            } else {
                textViewValueLastUV.setText(String.format("-"));
            }
            textViewValueLastHour.setText(String.format("-"));
        }
    }

    private void checkIsToday() {
        LocalDate check = new LocalDate();
        // isToday is true only when date equals a newly constructed LocalDate.
        isToday = (date.equals(check));
    }

    /**
     * Callers must update date and, when the day has readings, run configureData before calling
     * this, because the needle and summary read the statistics fields.
     */
    private void updateAll() {
        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();
        // Create object of Calendar
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day);
        dayLabel.setText(getColloquialDate(cal.getTime(), 1, 1));

        setArrowUV(lastValue);
        displayMinAverageMaxValues();
        displayValuesBar();
    }


    @Override
    public void onClick(View v) {
        // The left arrow steps one day back until position 29, the oldest day; the right arrow
        // steps forward until position 0, today. Presses past either end are ignored, so position
        // and date stay in step.
        switch (v.getId()) {
            case R.id.arrow_left:
                if (position < 29) {
                    position++;
                    date = date.plusDays(-1);
                    checkIsToday();
                    getData();
                    // configureData is skipped for an empty day because it would throw on get(0);
                    // updateAll still runs and the display methods fall back to n/a and dashes.
                    if (lastThirtyDaysData.get(position).size() > 0)
                        configureData();
                    updateAll();
                }
                break;
            case R.id.arrow_right:
                if (position > 0) {
                    position--;
                    date = date.plusDays(1);
                    checkIsToday();
                    getData();
                    if (lastThirtyDaysData.get(position).size() > 0)
                        configureData();
                    updateAll();
                }
                break;
        }
    }

    /**
     * Index 0 holds the fixed readings 6, 3 and 4.5; indices 1 to 29 each hold three random whole
     * numbers from 1 to 10, so earlier days get new values every time this runs.
     */
    ArrayList<ArrayList<Float>> getListOfThirtyDaysOfUV() {
        ArrayList<ArrayList<Float>> list = new ArrayList<>();
        ArrayList<Float> list1 = new ArrayList<>();
        Float hour1 = new Float(6);
        Float hour2 = new Float(3);
        Float hour3 = new Float(4.5);
        list1.add(hour1);
        list1.add(hour2);
        list1.add(hour3);
        list.add(list1);
        for (int i = 1; i < 30; i++) {
            ArrayList<Float> list2 = new ArrayList<>();
            for (int j = 0; j < 3; j++) {
                int min = 1;
                int max = 10;
                float result = getRandomNumberInRange(min, max);
                Float value = new Float(result);
                list2.add(value);
            }
            list.add(list2);
        }
        return list;
    }
    /**
     * nextInt(max - min + 1) yields 0 to max - min and adding min shifts it, so min and max are
     * both reachable: for 1 and 10, nextInt(10) gives 0 to 9 and the result is 1 to 10. Throws
     * IllegalArgumentException when min is not below max.
     */
    private static int getRandomNumberInRange(int min, int max) {
        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }
}
