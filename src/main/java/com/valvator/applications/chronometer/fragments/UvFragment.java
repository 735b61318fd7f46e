/*
 * Shows one day of UV-index readings from the band on a gauge screen: a needle angled from the
 * last reading, the day's minimum, average and maximum, and the time of the last reading. The
 * shown day can change through the arrow taps, a "Day" argument, a new calendar day on resume, or
 * a sync end or new-data event. Each change runs the same sequence: getData fills the parallel
 * lists arrayList and arrayListDate, configureData derives the statistics only when the list is
 * non-empty, and updateAll redraws. Those fields are the state shared between the steps, so
 * configureData must follow getData, and updateAll reads what both left behind. Band events are
 * received only between onResume and onPause, and their redraw is posted to the UI thread.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.EnvironmentReading;
import com.telnonex.band.UvReading;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.TipListScreen;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import org.joda.time.LocalDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Listens to its own arrow views for day navigation and to band events so a finished sync reloads
 * the screen.
 */
public class UvFragment extends BaseScreen implements View.OnClickListener, BandEventListener {


    public static UvFragment newInstance() {
        return new UvFragment();
    }

    private View root;
    private TextView dayLabel;
    private TextView uvLabel;
    private View arrowLeft;
    private View arrowRight;
    /**
     * Filled by Database.oldestActivityDate in onResume, and in onCreateView when arguments exist;
     * updateAll enables the left arrow only while this date is strictly before the shown day.
     */
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();
    /**
     * The day whose readings are shown. All navigation changes it before calling getData, because
     * getData builds its time range from it.
     */
    private LocalDate date;
    private TextView textViewMinValue;
    private TextView textViewAverageValue;
    private TextView textViewMaxValue;
    private TextView textViewValueLastUV;
    private TextView textViewValueLastHour;
    private ImageView imageViewUV;
    private ImageView imageViewArrowUV;
    private Float maxValue;
    /**
     * Holds the UV values clamped to 0..12; arrayListDate holds the matching "HH:mm" labels at the
     * same index.
     */
    private ArrayList arrayList;
    private ArrayList arrayListDate;
    private ArrayList FinalarrayList;
    private UvReading[] sensorUV;
    private List<Float> dataUV;
    private Float averageValue;
    private String lastDate;
    private Float lastValue;
    private Float minValue;
    private Float maxValueToDisplay;
    private Float minValueToDisplay;
    private Drawable marker;
    private boolean justSynced;
    /**
     * Starts true so that a screen opened on today follows the calendar to the next day in
     * onResume.
     */
    private boolean isToday = true;
    private int colorOuter;

    private DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);



    public UvFragment() {
        this.arrayList = new ArrayList();
        this.arrayListDate = new ArrayList();
        this.FinalarrayList = new ArrayList();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {


        root = inflater.inflate(R.layout.fragment_uv, container, false);
        imageViewUV = (ImageView) root.findViewById(R.id.imageViewUV);
        imageViewArrowUV = (ImageView) root.findViewById(R.id.imageViewArrowUV);

        this.arrowLeft = root.findViewById(R.id.arrow_left);
        this.arrowLeft.setOnClickListener(this);

        this.arrowRight = root.findViewById(R.id.arrow_right);
        this.arrowRight.setOnClickListener(this);

        this.dayLabel = (TextView) root.findViewById(R.id.day_label);
        this.uvLabel = (TextView) root.findViewById(R.id.uv_label);
        this.uvLabel.setVisibility(View.INVISIBLE);

        this.textViewMinValue     = (TextView) root.findViewById(R.id.textViewMinValue);
        this.textViewAverageValue = (TextView) root.findViewById(R.id.textViewAverageValue);
        this.textViewMaxValue     = (TextView) root.findViewById(R.id.textViewMaxValue);

        this.textViewValueLastUV   = (TextView) root.findViewById(R.id.textViewValueLastUVLabel);
        this.textViewValueLastHour = (TextView) root.findViewById(R.id.textViewValueLastHour);

        final Bundle bundle = this.getArguments();
        // Starts on today; a "Day" argument then moves it back from here.
        date = new LocalDate();
        if (bundle != null) {
            this.date = new LocalDate();
            // Read before gotodate because gotodate calls updateAll, which enables the left arrow
            // from this date.
            Database.database().oldestActivityDate(this.oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
            final int day = bundle.getInt("Day");
            Log.d("CC", "daydayday : " + day);
            // Day counts days back from today, so 0 stays on today and 2 shows the day two days
            // earlier.
            gotodate(day);

        }

        getData();
        // configureData reads the first and last elements, so it runs only when the day has
        // readings; otherwise an index error would be raised.
        if (arrayList.size() > 0) {
            configureData();
        }
        TextView view = (TextView) root.findViewById(R.id.textFigure007);

        root.findViewById(R.id.link_to_tips).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                TipListScreen tipList = new TipListScreen();
                showScreen(tipList);
            }
        });

        // Comparing against new Locale(code).getLanguage() matches the code as Locale normalises
        // it, and the tips link is hidden for any of these seven languages.
        if(Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()) ||
           Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage()) ||
           Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage()) ||
           Locale.getDefault().getLanguage().equals(new Locale("th").getLanguage()) ||
           Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage()) ||
           Locale.getDefault().getLanguage().equals(new Locale("ar").getLanguage()) ||
           Locale.getDefault().getLanguage().equals(new Locale("hi").getLanguage())) {

            RelativeLayout linkToTips = (RelativeLayout) root.findViewById(R.id.link_to_tips);
            linkToTips.setVisibility(View.GONE);

        }
        return root;

    }

    /**
     * Builds the half-open range from local midnight of the shown day to local midnight of the
     * next day, in Unix seconds, and loads that range's UV history into the parallel lists.
     * Working through Calendar lets the range span 23 or 25 hours on clock-change days instead of
     * a fixed 86400 seconds.
     */
    private void getData() {
        final Calendar calendar = Calendar.getInstance();
        final Calendar calendarNextDay = Calendar.getInstance();
        final int year = this.date.getYear();
        final int month = this.date.getMonthOfYear();
        final int dayOfMonth = this.date.getDayOfMonth();
        // clear() drops the current time of day and milliseconds, so the set() below yields
        // midnight without leftovers.
        calendar.clear();
        // Joda months run 1..12 and Calendar months 0..11, so Joda month 3 becomes Calendar month
        // 2, March.
        calendar.set(year, month - 1, dayOfMonth);
        calendarNextDay.setTime(calendar.getTime());
        // Adds one day; add() rolls over month and year ends.
        calendarNextDay.add(Calendar.DAY_OF_YEAR, 1);
        // Clearing HOUR_OF_DAY, MINUTE and SECOND pins both bounds to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendarNextDay.set(Calendar.HOUR_OF_DAY, 0);
        calendarNextDay.set(Calendar.MINUTE, 0);
        calendarNextDay.set(Calendar.SECOND, 0);
        // Milliseconds divided by 1000 give seconds, the unit sensorUVHistoryFromDate is given,
        // narrowed to int.
        final int startDate = (int) (calendar.getTimeInMillis() / 1000);
        final int endDate = (int)(calendarNextDay.getTimeInMillis() / 1000);

        final Device[] devices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        if (devices.length > 0) {

            for (int i = 0; i < devices.length; i++) {
                final Device device = devices[i];
                // True for the first device in priority order and for any later device with the
                // same serial number.
                final boolean isFirstDevice = devices[0].serialNumber().equals(devices[i].serialNumber());
                // Readings come only from a device whose hardware version equals 34 and that
                // matches the first device; the lists are replaced only inside this branch.
                if (device.hardwareVersion() == 34 && isFirstDevice) {
                    Log.e("do","date: " + startDate + " " + endDate);
                    sensorUV = device.sensorUVHistoryFromDate(startDate, endDate);
                    arrayList= new ArrayList();
                    arrayListDate = new ArrayList();
                    for (int j = 0; j < sensorUV.length; ++j) {
                        new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                        final ZoneOverrideDateFormat zoneOverrideDateFormat = new ZoneOverrideDateFormat("HH:mm");
                        final UvReading uvReading = new UvReading();
                        uvReading.date = sensorUV[j].date;
                        uvReading.uv = sensorUV[j].uv;
                        new ZoneOverrideDateFormat("HH");
                        new ZoneOverrideDateFormat("mm");
                        // The reading's date is in seconds; multiplying by 1000L makes it
                        // milliseconds in long arithmetic, avoiding int overflow.
                        arrayListDate.add(zoneOverrideDateFormat.format(sensorUV[j].date * 1000L));
                        // UV index is clamped to the gauge range 0..12
                        if (sensorUV[j].uv < 0.0f) {
                            arrayList.add(0.0f);
                        } else if (sensorUV[j].uv > 12.0f) {
                            arrayList.add(12.0f);
                        } else {
                            arrayList.add(sensorUV[j].uv);
                        }
                    }
                }
            }
            for (int k = 0; k < arrayList.size(); ++k) {
                Calendar.getInstance();
                new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                new ZoneOverrideDateFormat("mm");
                new EnvironmentReading();
            }

        }
    }

    /**
     * Derives minValue, maxValue, averageValue, lastValue and lastDate from the lists getData
     * filled; requires a non-empty arrayList because both extremes start from element 0.
     */
    private void configureData() {
        Float.valueOf(0.0f);
        Float.valueOf(12.0f);
        dataUV = new ArrayList();
        // dataUV becomes the same list object as arrayList, so both names see the same readings.
        dataUV = arrayList;
        this.minValue = dataUV.get(0);
        this.maxValue = dataUV.get(0);
        for (int size = 0; size < dataUV.size(); ++size) {
            if (dataUV.get(size) > this.maxValue) {
                this.maxValue = dataUV.get(size);
            }
            if (dataUV.get(size) < this.minValue) {
                this.minValue = dataUV.get(size);
            }
        }
        // The last value and the label at the same final index make up the latest entry shown in
        // the values bar.
        this.lastValue = dataUV.get(dataUV.size() - 1);
        this.lastDate = (String) arrayListDate.get(arrayListDate.size() - 1);
        this.averageValue = 0.0f;
        for (int size2 = 0; size2 < dataUV.size(); ++size2) {
            // Each term is divided before adding, so values 2, 4 and 9 sum as 0.667 + 1.333 + 3.0
            // to an average of 5.0.
            averageValue = averageValue + dataUV.get(size2) / dataUV.size();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume UV", "IsCalled");
        BandEventDispatcher.addBandEventListener(this);
        // When the screen was on today but the date has since moved on, it jumps to the new today;
        // a day chosen in the past stays as it is.
        if (this.isToday && !new LocalDate().equals(this.date)) {
            this.date = new LocalDate();
            this.getData();
            if (arrayList.size() > 0) {
                this.configureData();
            }
        }
        // Refreshed on every resume so the left arrow reflects data synced while the screen was
        // away.
        Database.database().oldestActivityDate(this.oldestActivity, DataFormat.TimeMode.HOST_LOCAL);
        updateAll();


        String parentName = this.getView().getParent().getClass().getName();
        Log.i("XXClassName", parentName);

        // The title is set only when the parent view is not a support-library ViewPager, going by
        // the parent's class name.
        if (!parentName.equals("android.support.v4.view.ViewPager"))
        {
            setTitle( this.getString(R.string.uv_title));
        }
    }


    @Override
    protected void onNewData() {
        // updateAll touches views, so it is posted to the UI thread. With no latched activity the
        // update is dropped. The runnable reloads the day's readings before redrawing.
        final Activity latchedActivity = this.getLatchedActivity();
        if (latchedActivity != null) {
            latchedActivity.runOnUiThread(this.updateAllRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the add in onResume so band events reach this screen only while it is
        // resumed.
        BandEventDispatcher.removeBandEventListener(this);
    }

    // Maps the UV index onto the gauge needle: -132 degrees at the bottom,
    // 24 degrees per index step, clamped to +/-132 degrees.
    private void setArrowUV(final Float value) {
        // With no readings or a null value the needle stays at -132 degrees, so values left over
        // from an earlier day are not drawn.
        final int size = arrayList.size();
        float rotation = -132.0f;
        if (size != 0 && value != null) {
            float angle;
            if (value < 0.5f) {
                angle = -132.0f;
            } else if (value >= 0.5f && value <= 1.0f) {
                angle = -120.0f;
            } else {
                final String rounded = String.valueOf(Math.round(value));
                angle = (Float.valueOf(rounded) - 1.0f) * 24.0f + -120.0f;
            }
            if (!(angle < -132.0f)) {
                rotation = angle;
            }
            if (rotation > 132.0f) {
                rotation = 132.0f;
            }
        }
        imageViewArrowUV.setRotation(rotation);
    }

    /**
     * Each statistic is shown with one decimal place using the default locale's decimal separator;
     * a null statistic shows "n/a", and so do all three when the day has no readings, whatever
     * values are left in the fields.
     */
    private void displayMinAverageMaxValues() {
        if (arrayList.size() > 0) {
            String minText = "n/a";
            String maxText = "n/a";
            String averageText = "n/a";
            if (minValue != null) {
                minText = String.format("%.01f", minValue);
            }
            if (maxValue != null) {
                maxText = String.format("%.01f", maxValue);
            }
            if (averageValue != null) {
                averageText = String.format("%.01f", averageValue);
            }
            final SpannableString spannableString = new SpannableString(minText);
            final SpannableString spannableString2 = new SpannableString(maxText);
            final SpannableString spannableString3 = new SpannableString(averageText);
            textViewMinValue.setText(spannableString);
            textViewMaxValue.setText(spannableString2);
            textViewAverageValue.setText(spannableString3);
            return;
        }
        textViewMinValue.setText("n/a");
        textViewMaxValue.setText("n/a");
        textViewAverageValue.setText("n/a");
    }

    private void displayValuesBar() {
        final SimpleDateFormat bestTimeFormat = WatchHelper.getBestTimeFormat(this.getLatchedActivity());
        final Calendar calendar = Calendar.getInstance();
        ChronometerUtils.initCalendarTime(calendar, 23, 30, 0);
        bestTimeFormat.format(calendar.getTime());
        // A day with no readings shows dashes even if lastValue still holds a reading from another
        // day.
        if (arrayList.size() == 0) {
            textViewValueLastUV.setText(String.format("-"));
            textViewValueLastHour.setText(String.format("-"));
            return;
        }
        // The UV value and its "HH:mm" time are shown together only when lastValue is set.
        if (this.lastValue != null) {
            textViewValueLastUV.setText(String.format("%.01f", this.lastValue));
        } else {
            textViewValueLastUV.setText(String.format("-"));
        }
        if (this.lastValue != null) {
            textViewValueLastHour.setText(this.lastDate);
        } else {
            textViewValueLastHour.setText(String.format("-"));
        }
    }


    private void checkIsToday() {
        // LocalDate equality compares year, month and day, so any time on today's date counts.
        this.isToday = this.date.equals(new LocalDate());
    }

    private void gotodate(final int daysBack) {
        // plusDays with a negative count moves back, so daysBack 3 shows three days earlier.
        this.date = this.date.plusDays(-daysBack);
        this.checkIsToday();
        this.getData();
        if (arrayList.size() > 0) {
            this.configureData();
        }
        this.updateAll();
    }

    /**
     * Redraws the screen from the current fields. It does not load data, so callers run getData
     * and configureData first.
     */
    private void updateAll() {
        final Calendar instance = Calendar.getInstance();
        final int year = this.date.getYear();
        final int month = this.date.getMonthOfYear();
        final int dayOfMonth = this.date.getDayOfMonth();
        instance.clear();
        // clear() before set() leaves the Calendar at midnight of the shown day, which is passed
        // to getColloquialDate for the day label.
        instance.set(year, month - 1, dayOfMonth);
        this.dayLabel.setText(this.getColloquialDate(instance.getTime(), 1, 1));
        this.arrowRight.setEnabled(this.canMoveForward());
        // Strictly before: when the shown day equals the oldest activity day, the left arrow is
        // disabled.
        this.arrowLeft.setEnabled(new LocalDate(this.oldestActivity.year, this.oldestActivity.month, this.oldestActivity.day).isBefore(this.date));
        setArrowUV(lastValue);
        displayMinAverageMaxValues();
        displayValuesBar();
    }

    /**
     * Allows moving forward while the shown day is before today or before the most recent activity
     * date, so on today the right arrow is disabled unless that date lies after today.
     */
    private boolean canMoveForward() {
        final DataFormat.CalendarDate calendarDate = new DataFormat.CalendarDate();
        Database.database().mostRecentActivityDate(calendarDate, DataFormat.TimeMode.HOST_LOCAL);
        final LocalDate mostRecentDate = new LocalDate(calendarDate.year, calendarDate.month, calendarDate.day);
        final LocalDate today = LocalDate.now();
        final boolean beforeToday = this.date.compareTo(today) < 0;
        final boolean beforeMostRecent = this.date.compareTo(mostRecentDate) < 0;
        return beforeToday || beforeMostRecent;
    }


    @Override
    public void bandEvent(final BandEvent bandEvent) {
        final Activity latchedActivity = this.getLatchedActivity();
        // Both sync outcomes trigger a full reload, since either may have written new readings.
        switch (bandEvent.event) {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                this.justSynced = true;
                if (latchedActivity != null) {
                    // The reload touches views, so it is posted to the UI thread, and only while
                    // an activity is latched.
                    latchedActivity.runOnUiThread(this.updateAllRunnable);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.arrow_left: {
                // Each arrow moves one day, updates isToday and then runs the same load, derive
                // and redraw sequence as the other paths.
                this.date = this.date.plusDays(-1);
                this.checkIsToday();
                this.getData();
                if (arrayList.size() > 0) {
                    this.configureData();
                }
                this.updateAll();
                break;
            }
            case R.id.arrow_right: {
                this.date = this.date.plusDays(1);
                this.checkIsToday();
                this.getData();
                if (arrayList.size() > 0) {
                    this.configureData();
                }
                this.updateAll();
                break;
            }
        }
    }

    /**
     * One shared Runnable used by bandEvent and onNewData; it reloads the shown day, derives
     * statistics when there are readings, and redraws.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            UvFragment.this.getData();
            if (arrayList.size() > 0) {
                UvFragment.this.configureData();
            }
            UvFragment.this.updateAll();
        }
    };
}
