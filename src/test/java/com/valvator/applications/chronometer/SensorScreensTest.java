/*
 * Renders the altitude, barometer and UV fragments through SyncedWeek.show over a hardware-34
 * watch's synced readings. Each test steps one day back with the page's left arrow and checks the
 * formatted minimum and maximum. The temperature page is reached differently: the app is started,
 * the home pager moves to item 5, and the page is found among the pager's child fragments. Its
 * tests either step back day by day or touch the chart on today, which has no readings.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.valvator.applications.chronometer.fragments.AltitudeFragment;
import com.valvator.applications.chronometer.fragments.BarometerFragment;
import com.valvator.applications.chronometer.fragments.UvFragment;
import com.valvator.applications.chronometer.history.TemperatureChartFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The altitude, temperature, barometer and UV pages of a hardware-34 watch over its synced sensor readings. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    @Rule
    public final SyncedWeek week = new SyncedWeek(34);

    @Test
    public void altitudeShowsYesterdaysReadings() {
        FragmentActivity activity = SyncedWeek.show(AltitudeFragment.newInstance());
        activity.findViewById(R.id.left_button).performClick();
        // 410 m and 460 m, in the default imperial units
        assertEquals("1345 ft", StepsFragmentTest.text(activity, R.id.min_value));
        assertEquals("1510 ft", StepsFragmentTest.text(activity, R.id.max_value));
    }

    /** From the app's start: Main's home pager, the watch's temperature page, on today. */
    private static View temperaturePage() {
        // These flags skip the first-run screens, so Start.launch lands on Main's home pager.
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
        FragmentActivity activity = (FragmentActivity) Start.launch();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(5, false);
        // One second of looper time lets the pager create the page's fragment and its view.
        AppStartTest.idle(1000);
        Fragment hub = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View temperature = null;
        for (Fragment page : hub.getChildFragmentManager().getFragments()) {
            // If no child is a TemperatureChartFragment, null is returned and the caller fails on
            // the first findViewById.
            if (page instanceof TemperatureChartFragment) {
                temperature = page.getView();
            }
        }
        return temperature;
    }

    @Test
    public void temperatureShowsEachDaysReadings() {
        View page = temperaturePage();
        FragmentActivity activity = (FragmentActivity) page.getContext();
        View previous = page.findViewById(R.id.arrow_left);
        // Each click moves one day back, so the second set of values belongs to two days ago.
        previous.performClick();
        assertEquals("12 \u00b0C", StepsFragmentTest.text(activity, R.id.txt_temperature_minValue));
        assertEquals("16 \u00b0C", StepsFragmentTest.text(activity, R.id.txt_temperature_averageValue));
        assertEquals("20 \u00b0C", StepsFragmentTest.text(activity, R.id.txt_temperature_maxValue));
        previous.performClick();
        assertEquals("5 \u00b0C", StepsFragmentTest.text(activity, R.id.txt_temperature_minValue));
        assertEquals("7 \u00b0C", StepsFragmentTest.text(activity, R.id.txt_temperature_averageValue));
        assertEquals("9 \u00b0C", StepsFragmentTest.text(activity, R.id.txt_temperature_maxValue));
    }

    @Test
    public void temperatureChartTouchedOnADayWithoutReadingsKeepsTheDayLabel() {
        View page = temperaturePage(); // the watch logged nothing today
        // An ACTION_DOWN at (10, 10) with zero timestamps touches the chart. With no data for
        // today, the day label has to stay visible.
        page.findViewById(R.id.lineGraphTemperature).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, page.findViewById(R.id.day_label).getVisibility());
    }

    @Test
    public void barometerShowsYesterdaysReadings() {
        // SyncedWeek.show builds the activity around the fragment. The left arrow then moves the
        // page to yesterday.
        FragmentActivity activity = SyncedWeek.show(BarometerFragment.newInstance());
        activity.findViewById(R.id.arrow_left).performClick();
        // 960.0 hPa at 410 m and 955.0 hPa at 460 m, reduced to sea level at 15 degrees
        assertEquals("1008 hPa", StepsFragmentTest.text(activity, R.id.value_min_barmoeter));
        assertEquals("1009 hPa", StepsFragmentTest.text(activity, R.id.value_max_barometer));
    }

    @Test
    public void uvShowsYesterdaysReadings() {
        // The UV readings are shown with one decimal place.
        FragmentActivity activity = SyncedWeek.show(UvFragment.newInstance());
        activity.findViewById(R.id.arrow_left).performClick();
        assertEquals("2.0", StepsFragmentTest.text(activity, R.id.textViewMinValue));
        assertEquals("6.0", StepsFragmentTest.text(activity, R.id.textViewMaxValue));
    }
}
