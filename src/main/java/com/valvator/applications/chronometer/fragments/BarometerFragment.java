/*
 * Shows one day of barometric readings from the band. getData pulls that day's sensor history from
 * the top-priority device, converts each reading to sea-level pressure and keeps it with its HH:mm
 * time. configureData reduces that list to the last, minimum, maximum and average values, and
 * updateAll draws the day label, three gauge needles and the text values from those fields, so the
 * calls must run in that order. The shown day changes through the arrow buttons, an optional "Day"
 * offset argument and a rollover check on resume. Sync-end band events and new data re-run the
 * whole chain on the UI thread.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.EnvironmentReading;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BarometerFragment extends BaseScreen implements View.OnClickListener, BandEventListener {

    private boolean justSynced;

    private ImageView imageViewBarometer;
    private ImageView imageViewArrowMaximumBarometer;
    private ImageView imageViewArrowMinimumBarometer;
    private ImageView imageViewArrowLastBarometer;

    private TextView textViewValueLastPression;
    private TextView textViewValueLastHour;
    private TextView textViewMinValue;
    private TextView textViewMaxValue;
    private TextView textViewAverageValue;

    private View arrowLeft;
    private View arrowRight;
    /**
     * Raw readings returned by the last history query; only date, pressure and altitude are read
     * from them.
     */
    private EnvironmentReading[] sensorsInfo;

    /**
     * Day being shown; getData builds its local-midnight query bounds from it.
     */
    private org.joda.time.LocalDate date;

    private TextView dayLabel;
    private TextView barometerLabel;
    private View root;
    private List<Float> dataBarometer;
    /**
     * Reduced values of the current list; null means the shown day has no readings.
     */
    private Float lastValue, minValue, maxValue, averageValue;
    private String lastDate;

    /**
     * Re-runs load, reduce and redraw together so the fields stay consistent; posted through
     * runOnUiThread so the view updates happen on the UI thread.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            getData();
            configureData();
            updateAll();
        }
    };

    /**
     * Sea-level pressures in hPa as Float, one per reading, index-aligned with arrayListDate,
     * which holds the matching HH:mm strings.
     */
    private ArrayList arrayList = new ArrayList();
    private ArrayList arrayListDate = new ArrayList();
    private DataFormat.CalendarDate oldestActivity = new DataFormat.CalendarDate();

    /**
     * Starts true so a fresh screen follows the calendar day; onResume reads it to decide whether
     * to roll over to the new today.
     */
    private boolean isToday = true;

    public static BarometerFragment newInstance() {
        return new BarometerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.barometer, container, false);
        imageViewBarometer = (ImageView) root.findViewById(R.id.image_barometer);
        imageViewArrowMinimumBarometer = (ImageView) root.findViewById(R.id.image_arrow_min_barometer);
        imageViewArrowLastBarometer = (ImageView) root.findViewById(R.id.imaeg_arrow_last_barometer);
        imageViewArrowMaximumBarometer = (ImageView) root.findViewById(R.id.image_arrow_max_barometer);
        arrowLeft = root.findViewById(R.id.arrow_left);
        arrowLeft.setOnClickListener(this);
        arrowRight = root.findViewById(R.id.arrow_right);
        arrowRight.setOnClickListener(this);
        dayLabel = (TextView) root.findViewById(R.id.label_day);
        barometerLabel = (TextView) root.findViewById(R.id.label_barometer);
        barometerLabel.setVisibility(View.INVISIBLE);

        textViewValueLastPression = (TextView) root.findViewById(R.id.value_recently_barometer);
        textViewValueLastHour = (TextView) root.findViewById(R.id.hour_recently_baormeter);
        textViewMinValue = (TextView) root.findViewById(R.id.value_min_barmoeter);
        textViewAverageValue = (TextView) root.findViewById(R.id.value_moy_barometer);
        textViewMaxValue = (TextView) root.findViewById(R.id.value_max_barometer);

        Bundle args = getArguments();
        // Starts from today; a "Day" argument then shifts it backwards.
        this.date = new org.joda.time.LocalDate();
        if (args != null) {
            this.date = new org.joda.time.LocalDate();

            // Loaded before gotodate because gotodate ends in updateAll, which reads
            // oldestActivity to enable the left arrow.
            Database.database().oldestActivityDate(oldestActivity, TimeMode.HOST_LOCAL );
            int day = args.getInt("Day");
            Log.d("CC","daydayday : " + day);
            // The offset counts backwards, so Day = 3 shows the date three days before today.
            gotodate(day);
        }

        // No updateAll here, because onResume calls it before the screen is shown.
        getData();
        configureData();
        return this.root;
    }

    private void getData() {

        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        Calendar begin = Calendar.getInstance();
        // clear zeroes every field, including milliseconds; month-1 converts Joda's 1-12 month to
        // Calendar's zero-based month.
        begin.clear();
        begin.set(year, month-1, day);

        Calendar finish = Calendar.getInstance();
        finish.setTime(begin.getTime());
        // finish is the following midnight, so the query covers one local calendar day; adding to
        // DAY_OF_YEAR rolls month and year, e.g. 31 December to 1 January.
        finish.add(Calendar.DAY_OF_YEAR, 1);

        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);

        finish.set(Calendar.HOUR_OF_DAY, 0);
        finish.set(Calendar.MINUTE, 0);
        finish.set(Calendar.SECOND, 0);

        // Epoch seconds in the default time zone, cast to int for the device query.
        int fromTime = (int) (begin.getTimeInMillis() / 1000L);
        int toTime = (int) (finish.getTimeInMillis() / 1000L);

        Device[] deviceList = Database.database().deviceListSortedBy(SortOrder.PRIORITY,true);
        if (deviceList.length > 0){
            for (Device device : deviceList) {
                // Every device is compared with the first in priority order, so only that device
                // is read, and only when its hardware version is 34.
                boolean selectDevice = deviceList[0].serialNumber().equals(device.serialNumber());
                if (device.hardwareVersion() == 34 &&
                        selectDevice){
                    Log.e("do","date: " + fromTime + " " + toTime);
                    sensorsInfo = device.sensorsHistoryFromDate(fromTime,toTime);

                    // Fresh lists for this day, so readings from a previously shown day are not
                    // mixed in.
                    arrayList = new ArrayList();
                    arrayListDate = new ArrayList();

                    for (int x = 0; x < sensorsInfo.length; x++){

                        ZoneOverrideDateFormat format = new ZoneOverrideDateFormat("HH:mm");
                        EnvironmentReading environmentReading = new EnvironmentReading();
                        environmentReading.date = sensorsInfo[x].date;
                        environmentReading.pressure = sensorsInfo[x].pressure;

                        int temp = 15;
                        // Integer division drops the last digit, e.g. 10132 becomes 1013, before
                        // the sea-level reduction.
                        int press = environmentReading.pressure / 10;

                        // A fixed 15 degrees is passed as temperature together with the reading's
                        // own altitude.
                        float pressure_mbar = mmt_sea_level_pressure(1, press, sensorsInfo[x].altitude,temp);
                       arrayList.add(pressure_mbar);
                       // Reading time is in seconds, so it is scaled to milliseconds before
                       // formatting as HH:mm.
                       arrayListDate.add(format.format(environmentReading.date * 1000L));
                    }
                }
            }
        }

    }

    /**
     * Reduces station pressure to sea level with the barometric formula p / (1 - 0.0065·h / (T +
     * 273.15))^5.2559. At altitude 0 the value is unchanged; 1013 at altitude 100 and 15 degrees
     * gives 1013 / 0.9882 ≈ 1025.1.
     */
    private float mmt_sea_level_pressure(float mSeaLevelPressure,
                                         float pressure,
                                         float altitude,
                                         float temperature) {
        double SLP, T;
        SLP = ((double) pressure) / (Math.pow(0.0065f / (temperature +  273.15f) * (0.0f - altitude) + 1.0f, 5.255876541137695));
        T = SLP;
        return (float) T;
    }

    private void configureData() {
        this.dataBarometer = new ArrayList<>();
        // dataBarometer ends up as the same list object as arrayList, not a copy.
        this.dataBarometer = arrayList;

        if (arrayList.size() > 0) {

            // Both bounds start at the first reading; later readings lower minValue only when
            // above zero.
            minValue = dataBarometer.get(0);
            maxValue = dataBarometer.get(0);

            for (int i = 0; i < dataBarometer.size(); i++) {

                if (dataBarometer.get(i) > maxValue) {
                    maxValue = dataBarometer.get(i);
                }
                if (dataBarometer.get(i) < minValue && dataBarometer.get(i) > 0) {
                    minValue = dataBarometer.get(i);
                }
            }
            // lastValue is the final reading, unrounded, and lastDate is its HH:mm string from the
            // parallel list.
            lastValue = dataBarometer.get(dataBarometer.size() - 1);
            lastDate = (String) arrayListDate.get(arrayListDate.size() - 1);
            // Only min and max are rounded, e.g. 1012.6 becomes 1013.
            maxValue = (float) (Math.round(maxValue));
            minValue = (float) (Math.round(minValue));

            // The average counts only positive readings; if none are positive it stays 0 rather
            // than null.
            averageValue = 0f;
            int numberOfValue = 0;
            for (int i = 0; i < dataBarometer.size(); i++) {
                if (dataBarometer.get(i) > 0) {
                    averageValue += dataBarometer.get(i);
                    numberOfValue++;
                }
            }
            if (numberOfValue != 0) {
                averageValue = averageValue / (numberOfValue);
            }
        } else {
            // Null marks an empty day for the display methods; lastDate keeps its earlier value.
            maxValue = null;
            minValue = null;
            averageValue = null;
            lastValue = null;
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.i("onResume Barometer","IsCalled");
        BandEventDispatcher.addBandEventListener(this);
        // Rolls over to the new day only while today was being shown, so a browsed past day stays
        // put across resumes.
        if (isToday && !new org.joda.time.LocalDate().equals(this.date)) {
            this.date = new org.joda.time.LocalDate();
            getData();
            configureData();
        }
        // Re-read on each resume so the left arrow's lower bound follows the current database.
        Database.database().oldestActivityDate(oldestActivity, TimeMode.HOST_LOCAL );
        updateAll();
        // When the parent is a ViewPager the title is not set; otherwise the fragment sets its own
        // title.
        final String className = getView().getParent().getClass().getName();
        Log.i("XXClassName", className);
        if (!className.equals("android.support.v4.view.ViewPager")) {
            setTitle(getString(R.string.title_barometre));
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so band events are not handled while paused.
        BandEventDispatcher.removeBandEventListener( this );
    }

    private void setArrowsBarometer() {
        float minValue2;
        float maxValue2;
        float lastValue2;

        // The Float fields are unboxed only when the list is non-empty, where configureData has
        // set them.
        if (arrayList.size() > 0){
            minValue2 = minValue;
            maxValue2 = maxValue;
            lastValue2 = lastValue;
        }else{
            minValue2 = 0;
            maxValue2 = 0;
            lastValue2 = 0;
        }

        float rotateCurve = 0 ;
        float rotateLastBar = 0;
        float rotateMinBar = 0;


        if (minValue != null && lastValue != null && maxValue != null) {

            // Clamps each value into the 970 to 1060 hPa span of the dial.
            if (minValue2 < 970){
                minValue2 = 970;
            }
            if (minValue2 > 1060){
                minValue2 = 1060;
            }
            if (lastValue2 < 970){
                lastValue2 = 970;
            }
            if (lastValue2 > 1060){
                lastValue2 = 1060;
            }
            if (maxValue2 < 970){
                maxValue2 = 970;
            }
            if (maxValue2 > 1060){
                maxValue2 = 1060;
            }

            //Formule pour la fleche Derniere valeure
            rotateLastBar = -135 + (((lastValue2 - 970)/90) * 270) ;
            // Maps 970..1060 hPa linearly onto -135..+135 degrees, 3 degrees per hPa; 1013 gives
            // -135 + 43/90·270 = -6 degrees.
            rotateMinBar = -135 + (((minValue2 - 970)/90) * 270) ;
            rotateCurve = -135 + (((maxValue2 - 970)/90) * 270) ;
        }

        // With no data all three needles stay at 0 degrees, the same angle as 1015 hPa.
        imageViewArrowMaximumBarometer.setRotation(rotateCurve);
        imageViewArrowLastBarometer.setRotation(rotateLastBar);
        imageViewArrowMinimumBarometer.setRotation(rotateMinBar);

    }

    private void displayMinAverageMaxValues() {
        if (arrayList.size() > 0) {


            // Each value becomes "n/a" if null, otherwise a whole number followed by " hPa".
            final String minValueString = minValue != null ?
                (String.format("%.0f", minValue) + " " + "hPa") :
                "n/a";
            final String maxValueString = maxValue != null ?
                (String.format("%.0f", maxValue) + " " + "hPa") :
                "n/a";
            final String averageValueString = averageValue != null ?
                (String.format("%.0f", averageValue) + " " + "hPa") :
                "n/a";
            final SpannableString minString = new SpannableString(minValueString);
            final SpannableString maxString = new SpannableString(maxValueString);
            final SpannableString averageString = new SpannableString(averageValueString);

            // The " hPa" suffix is drawn 35 px smaller than the view's own text size.
            ChronometerUtils.setFontSizeForPath(minString, " hPa", (int) textViewMinValue
                    .getTextSize() - 35);
            textViewMinValue.setText(minString);

            ChronometerUtils.setFontSizeForPath(maxString, " hPa", (int) textViewMaxValue
                    .getTextSize() - 35);
            textViewMaxValue.setText(maxString);

            ChronometerUtils.setFontSizeForPath(averageString, " hPa", (int) textViewAverageValue
                    .getTextSize() - 35);
            textViewAverageValue.setText(averageString);


        }else{
            // Empty day: all three text views show "n/a" without a unit.
            textViewMinValue.setText("n/a");
            textViewMaxValue.setText("n/a");
            textViewAverageValue.setText("n/a");
        }
    }


    private void displayValuesBar() {

        // Built before the null check; it is shown only when lastValue is non-null.
        final String valueLastHour = String.format("%.0f", lastValue) + " " + "hPa";
        final SpannableString lastString = new SpannableString(valueLastHour);

        SimpleDateFormat format = WatchHelper.getBestTimeFormat(getLatchedActivity());
        Calendar currentDate = Calendar.getInstance();
        ChronometerUtils.initCalendarTime(currentDate, 23, 30, 00);
        format.format(currentDate.getTime());

        // The suffix on the last value is only 10 px smaller than its text.
        ChronometerUtils.setFontSizeForPath(lastString, " hPa", (int) textViewValueLastPression
                .getTextSize() - 10);

        if (lastValue != null) {
            textViewValueLastPression.setText(lastString);
        } else {
            textViewValueLastPression.setText(String.format("-"));
        }

        if (lastValue != null) {
            // Shows the HH:mm time of the last reading in the list.
            textViewValueLastHour.setText(lastDate);
        } else {
            textViewValueLastHour.setText((String.format("-")));
        }
    }

    private void checkIsToday(){
        org.joda.time.LocalDate todayDate = new org.joda.time.LocalDate();
        // Today is compared by calendar date only; the result drives onResume's rollover.
        if (date.equals(todayDate)){
            isToday = true;
        }else {
            isToday = false;
        }
    }

    private void gotodate(int x){
        // Subtracting x moves backwards, e.g. x = 1 shows yesterday; it then loads and redraws
        // like an arrow click.
        this.date = this.date.plusDays(-x);
        checkIsToday();
        getData();
        configureData();
        updateAll();
    }

    private void updateAll() {

        int year = date.getYear();
        int month = date.getMonthOfYear();
        int day = date.getDayOfMonth();

        Calendar calc = Calendar.getInstance();
        calc.clear();
        // Rebuilds the shown day as a Calendar at midnight; month-1 again converts Joda's month to
        // Calendar's.
        calc.set(year, month-1, day);

        dayLabel.setText(getColloquialDate(calc.getTime(), 1, 1));

        // Going forward depends on today and on the most recent activity date, via canMoveForward.
        arrowRight.setEnabled(canMoveForward());
        org.joda.time.LocalDate oldestDate = new org.joda.time.LocalDate( this.oldestActivity.year, this.oldestActivity.month , this.oldestActivity.day );
        // Going back is allowed only while the oldest activity day lies strictly before the shown
        // day, so the earliest recorded day is the first reachable.
        arrowLeft.setEnabled(oldestDate.isBefore(this.date));
        setArrowsBarometer();
        displayValuesBar();
        displayMinAverageMaxValues();
    }

    private boolean canMoveForward() {
        final CalendarDate mostRecentDay = new CalendarDate();
        Database.database().mostRecentActivityDate(mostRecentDay, TimeMode.HOST_LOCAL );
        final org.joda.time.LocalDate mostRecentDate = new org.joda.time.LocalDate(mostRecentDay.year, mostRecentDay.month, mostRecentDay.day);
        final org.joda.time.LocalDate todayDate = org.joda.time.LocalDate.now();
        // Going forward is allowed while the shown day is before today or before the most recent
        // activity day; e.g. yesterday returns true, while today with activity up to today returns
        // false.
        boolean notToday = this.date.compareTo(todayDate) < 0;
        boolean notMostRecent = this.date.compareTo(mostRecentDate) < 0;
        return notToday || notMostRecent;
    }

    @Override
    public void bandEvent( BandEvent event ){
        Activity latchedActivity = getLatchedActivity();
        // Only the end of a sync, whether it succeeded or failed, triggers a reload.
        switch ( event.event )
        {
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                this.justSynced = true;
                if (latchedActivity != null) {
                    // The reload is skipped when no activity is latched.
                    latchedActivity.runOnUiThread(updateAllRunnable);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.arrow_left) {
            // Each arrow moves one day, then rechecks isToday and runs load, reduce and redraw in
            // order.
            date = date.plusDays(-1);
            checkIsToday();
            getData();
            configureData();
            updateAll();
        } else if (i == R.id.arrow_right) {
            date = date.plusDays(+1);
            checkIsToday();
            getData();
            configureData();
            updateAll();
        }
    }

    @Override
    protected void onNewData() {
        Activity latchedActivity = getLatchedActivity();
        if (latchedActivity != null) {
            latchedActivity.runOnUiThread(updateAllRunnable);
        }
    }
}
