/*
 * Walks the first-run flows in Robolectric and checks what they store: the setup wizard from the
 * splash through profile, goals and terms, the height and weight pickers, the goal slider and its
 * page order, and the privacy link on the terms step. Tests reach views through the current screen
 * and drive them as a user would, with touch events on dials and lists, typed number-picker fields
 * and dialog buttons, idling the main looper after each step. Assertions then read the stored user
 * config from the database. The wizard field is set by the tests that use it and read by the
 * shown, next and scrollTwice helpers. Each test ends with AppStartTest's tear-down.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.newMenu.SliderActivity;
import com.valvator.applications.chronometer.newMenu.WizardNewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.StandInWatch;
import standin.WatchRadio;

@RunWith(RobolectricTestRunner.class)
public class WizardNewActivityTest {

    private WizardNewActivity wizard;

    @Test
    public void newUserWalksTheWizardIntoTheUserProfile() throws InterruptedException {
        ChronometerApplication app = (ChronometerApplication) RuntimeEnvironment.getApplication();
        // Grants location and storage permissions up front and marks only the intro done, so the
        // splash is expected to route to the wizard.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppPreferences.setIntroDone();
        ScreenSplash splash = Robolectric.setupActivity(ScreenSplash.class);
        Intent start = null;
        // Polls up to 500 rounds, each advancing the looper 100 ms and sleeping 5 ms of real time,
        // until the splash has started another activity; a timeout leaves start null and the next
        // line throws.
        for (int i = 0; i < 500 && start == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            start = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(WizardNewActivity.class.getName(), start.getComponent().getClassName());
        // The wizard is built from the splash's own intent, so it gets whatever extras the splash
        // passed.
        wizard = Robolectric.buildActivity(WizardNewActivity.class, start).setup().get();

        // Metric height and weight match the values typed below: 180 stored as 1.80 m, and 72 with
        // 5 stored as 72.5 kg.
        AppPreferences.setMetricHeight(true);
        AppPreferences.setMetricWeight(true);
        next(); // account screen: go on without an account
        View profile = wizard.getCurrentScreen().getView();
        profile.findViewById(R.id.profileLabelGender).performClick();
        type((NumberPicker) dialogView(), "Female");
        press(DialogInterface.BUTTON_POSITIVE);
        profile.findViewById(R.id.profileLabelHeight).performClick();
        // The height dialog's second child holds its wheels; the second wheel gets 180.
        type(((ViewGroup) ((ViewGroup) dialogView()).getChildAt(1)).getChildAt(1), "180");
        press(DialogInterface.BUTTON_POSITIVE);
        profile.findViewById(R.id.profileLabelWeight).performClick();
        // The weight wheels: 72 goes in the second and 5 in the third, together expected as 72.5
        // kg.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) dialogView()).getChildAt(1);
        type(wheels.getChildAt(1), "72");
        type(wheels.getChildAt(2), "5");
        press(DialogInterface.BUTTON_POSITIVE);
        profile.findViewById(R.id.profileLabelAge).performClick();
        ((DatePicker) dialogView()).updateDate(1990, Calendar.MAY, 17);
        press(DialogInterface.BUTTON_POSITIVE);

        next(); // goals: steps, then sleep
        // Half a turn puts each goal dial at the bottom, half its range; the checks below expect
        // 10000 steps and 86400 / 4 = 21600 s, six hours, of sleep.
        drag((Dial) wizard.getCurrentScreen().getView().findViewById(R.id.dialActivity), 0.5);
        next();
        drag((Dial) wizard.getCurrentScreen().getView().findViewById(R.id.dialSleep), 0.5);
        next();
        ((CheckBox) wizard.getCurrentScreen().getView().findViewById(R.id.checkbox_accept_terms)).setChecked(true);
        next();

        assertTrue(AppPreferences.isWizardDone());
        UserSettings config = Database.database().userConfig();
        assertTrue(config.user().isFemale());
        assertEquals(1.80, config.user().heightMeters(), 0.001);
        assertEquals(72.5, config.user().weightKg(), 0.01);
        Calendar birth = Calendar.getInstance();
        // birthDate is in seconds; multiplying by 1000L keeps the product in long arithmetic.
        birth.setTimeInMillis(config.user().birthDate() * 1000L);
        assertEquals(1990, birth.get(Calendar.YEAR));
        assertEquals(17, birth.get(Calendar.DAY_OF_MONTH));
        assertEquals(10000, config.goal().completedThreshold());
        assertEquals(86400 / 4, config.goal().sleepSecs());
    }

    @Test
    public void pickersShowTheStoredHeightAndWeightAndStoreWhatTheyShow() {
        // Stores the height and weight the pickers should open on and signs in a normal account
        // before launching.
        ChronometerApplication.getApplication().waitForInitted();
        UserSettings config = Database.database().userConfig();
        config.user().setHeightMeters(1.83);
        config.user().setWeightKg(83.9);
        Database.database().setUserConfig(config);
        AppPreferences.setUserEmail("ann@mail.test");
        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        AppPreferences.setIntroDone();
        wizard = (WizardNewActivity) Start.launch();
        next(); // a signed-in user's wizard opens on the gender: on to the height, in feet and inches
        AppStartTest.idle(1000);
        // 1.83 m is 183 / 2.54 = 72.05 in, shown as 6 ft 0 in.
        assertEquals("6 ft, 0 in", shown());
        scrollTwice();
        // Splitting on runs of non-digits turns "6 ft, 2 in" into 6 and 2, so inches = 6 * 12 + 2
        // = 74.
        String[] feetInches = shown().split("\\D+");
        int inches = Integer.parseInt(feetInches[0]) * 12 + Integer.parseInt(feetInches[1]);
        next();
        AppStartTest.idle(1000);
        // The stored height is expected to be the shown inches in centimetres, rounded, over 100:
        // 74 in gives 187.96, rounded to 188, so 1.88 m.
        assertEquals(Math.round(inches * 2.54) / 100.0, Database.database().userConfig().user().heightMeters(), 0.001);

        assertEquals("183 Pounds", shown());
        scrollTwice();
        int pounds = Integer.parseInt(shown().split(" ")[0]);
        next();
        // The stored weight is expected to be the shown pounds in kilograms, rounded to a whole
        // number: 185 lb gives 83.91, so 84.
        assertEquals(Math.round(pounds * 0.453592), Database.database().userConfig().user().weightKg(), 0.01);
    }

    @Test
    public void goalsSetOnTheSliderStay() {
        ChronometerApplication.getApplication().waitForInitted();
        AppStartTest.pairWatch();
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        // The cast fails if the launched activity is not the slider.
        SliderActivity slider = (SliderActivity) Start.launch();
        // Half a turn on the sleep ring is expected to store 6 * 3600 = 21600 s; three quarters on
        // the steps dial, the left of its ring, is expected to store 15000 steps.
        drag((Dial) slider.findViewById(R.id.sleepRing), 0.5);
        slider.findViewById(R.id.next).performClick();
        AppStartTest.idle(1000);
        drag((Dial) slider.findViewById(R.id.steps_dial), 0.75);
        slider.findViewById(R.id.next).performClick();
        AppStartTest.idle(1000);
        assertEquals(6 * 3600, Database.database().userConfig().goal().sleepSecs());
        assertEquals(15000, Database.database().userConfig().goal().completedThreshold());
    }

    /** A watch without get-active (platform 16) whose firmware 7.4 starts sleep by itself. */
    @Test
    public void theSliderOfAWatchWithAutoStartSleepButNoGetActiveEndsOnCongrats() throws InterruptedException {
        ChronometerApplication.getApplication().waitForInitted();
        StandInWatch watch = new StandInWatch();
        // The watch keeps its default platform 16, with firmware minor 4 giving 7.4.
        watch.firmwareMinor = 4;
        AppStartTest.radio = new WatchRadio(watch);
        WatchRadio.pairNewWatch();
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        SliderActivity slider = (SliderActivity) Start.launch();
        ViewPager pager = slider.findViewById(R.id.vpPager);
        List<String> pages = new ArrayList<String>();
        // Clicks next at most 10 times, while it stays visible, and records the page reached after
        // each click.
        for (int i = 0; i < 10 && slider.findViewById(R.id.next).getVisibility() == View.VISIBLE; i++) {
            slider.findViewById(R.id.next).performClick();
            AppStartTest.idle(1000);
            // The support FragmentPagerAdapter tags each page fragment as android:switcher:<pager
            // id>:<position>, so this finds the fragment of the current page.
            Bundle page = slider.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.vpPager + ":" + pager.getCurrentItem()).getArguments();
            // A page without arguments counts as the goal page; the others are named by their page
            // argument.
            pages.add(page == null ? "goal" : page.getString("page"));
        }
        // Four pages are expected, with alignhands before congrats and none after congrats.
        assertEquals(Arrays.asList("goal", "sleep", "alignhands", "congrats"), pages);
    }

    @Test
    public void theCloudPrivacyPolicyOnTheTermsStepOpensItsPage() {
        ChronometerApplication.getApplication().waitForInitted();
        WizardActivity old = Robolectric.buildActivity(WizardActivity.class).setup().get();
        WizardTermsFragment terms = new WizardTermsFragment();
        // Pushes the terms screen straight into the older WizardActivity; idle then runs the push
        // so the terms view exists before the click.
        old.pushScreen(terms);
        shadowOf(Looper.getMainLooper()).idle();
        terms.getView().findViewById(R.id.button_cloud_privacy_policy).performClick();
        Intent page = shadowOf(old).getNextStartedActivity();
        assertEquals(ActivityWebview.class.getName(), page.getComponent().getClassName());
        // The first entry of the urls extra must be the privacyStatement string.
        assertEquals(old.getString(R.string.privacyStatement), page.getStringArrayExtra("urls")[0]);
    }

    @After
    public void tearDown() {
        // Reuses AppStartTest's tear-down on a new instance, so both test classes end a run the
        // same way.
        new AppStartTest().tearDown();
    }

    /** Drags the picker's list up twice, as a user does: the value shown moves on. */
    private void scrollTwice() {
        // Remembered so that the final check proves the drags moved the value.
        String opened = shown();
        RecyclerView list = wizard.getCurrentScreen().getView().findViewById(R.id.recyclerViewWeightPickUp);
        for (int i = 0; i < 2; i++) {
            // Each drag starts at the list's centre.
            float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Ten moves of 6 px each, with 50 ms idles between them, carry the finger 60 px up as
            // a steady drag rather than one jump.
            for (int step = 1; step <= 10; step++) {
                AppStartTest.idle(50);
                list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 6 * step, 0));
            }
            // Holds for 300 ms before lifting at the same 60 px point; the 1000 ms idle afterwards
            // lets the list settle on a value.
            AppStartTest.idle(300);
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 60, 0));
            AppStartTest.idle(1000);
        }
        assertNotEquals(opened, shown());
    }

    private String shown() {
        // The same text view serves both the height step and the weight step.
        return ((TextView) wizard.getCurrentScreen().getView().findViewById(R.id.textViewWeightPickUpValue)).getText().toString();
    }

    private void next() {
        wizard.getNextButton().performClick();
        // Idles the looper so the next screen is current before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView() {
        // The custom view set on the latest alert dialog, such as its picker or its wheel layout.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private static void press(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into a number picker's text field and leaves it, as a user does. */
    private static void type(View picker, String value) {
        ViewGroup p = (ViewGroup) picker;
        // Every EditText child of the view gets the value.
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i) instanceof EditText) {
                EditText field = (EditText) p.getChildAt(i);
                // Removes the field's input filters so the whole string is set as given.
                field.setFilters(new InputFilter[0]);
                field.setText(value);
                // Calls the focus listener with hasFocus false, as when the user leaves the field,
                // so the picker takes up the typed text.
                field.getOnFocusChangeListener().onFocusChange(field, false);
            }
    }

    /** Drags the dial's thumb along its ring to this part of a turn from the top (0.5: the bottom, half of the goal's range). */
    private static void drag(Dial dial, double turn) {
        // The ring is centred in the usable area, its radius 16 px inside the smaller half-side.
        float cx = dial.getUsableWidth() / 2, cy = dial.getUsableHeight() / 2, r = Math.min(cx, cy) - 16;
        // Turn 0 is the top and turns run clockwise: 0.5 gives sin = 0 and cos = -1, so (cx, cy +
        // r), the bottom; 0.75 gives (cx - r, cy), the left.
        float x = (float) (cx + r * Math.sin(2 * Math.PI * turn)), y = (float) (cy - r * Math.cos(2 * Math.PI * turn));
        long t = SystemClock.uptimeMillis();
        // Down, move and up all come at that one point and time, a touch and release on the ring.
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }
}
