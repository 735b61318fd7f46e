/*
 * Tests how Start.launch routes by the stored flags and paired watches: a fresh install opens
 * Intro, a paired start opens Main with the day's goal percentages, and the first start after
 * pairing shows the slider once. The static helpers pairWatch, startPairedWithToday, idle and text
 * are shared with other tests. tearDown ends the activities, shuts the radio down and terminates
 * the application so that the next test starts with nothing paired.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.newMenu.SliderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import standin.StandInWatch;
import standin.WatchRadio;

/**
 * The start and the home page: ScreenSplash routes by the prefs and the paired watches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartRoutesToIntro() {
        // With no flags set and no watch paired, the first screen is Intro.
        assertTrue(Start.launch() instanceof Intro);
    }

    @Test
    public void pairedStartLandsOnMainWithTheDayAgainstTheGoals() {
        Activity main = startPairedWithToday();
        assertTrue(main instanceof Main);
        // Sleep as the library sums the stored recording (time to fall asleep left out).
        Calendar c = Calendar.getInstance();
        int sleep = Database.database().sleepSummaryForYearMonthDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), TimeMode.HOST_LOCAL, NapInclusion.YES).totalSleepTimeSecs();
        // The stored six hours count for less once the library drops the time taken to fall
        // asleep, so only a lower bound is asserted.
        assertTrue(sleep > 5 * 3600);
        // Integer percentages, for example a full 21600 s gives 21600*100/28800 = 75. Steps give
        // 2500*100/10000 = 25, and the centre would then be (25+75)/2 = 50.
        int sleepPercent = sleep * 100 / (8 * 3600);
        assertEquals("25%", text(main, R.id.percent_completed_steps));
        assertEquals(sleepPercent + "%", text(main, R.id.percent_completed_sleep));
        assertEquals((25 + sleepPercent) / 2 + "%", text(main, R.id.center_percentage));
    }

    @Test
    public void introDemoShowsTheWelcomeSlides() {
        Activity intro = Start.launch();
        intro.findViewById(R.id.demofc).performClick();
        // Robolectric only records the intent to start the demo, so the test builds the activity
        // from that intent itself.
        Intent demo = shadowOf(intro).getNextStartedActivity();
        ActivityDemoPresentation a = Robolectric.buildActivity(ActivityDemoPresentation.class, demo).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof WelcomeScreen);
    }

    @Test
    public void firstStartAfterPairingShowsTheSliderOnce() {
        ChronometerApplication.getApplication().waitForInitted();
        pairWatch();
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        assertTrue(Start.launch() instanceof SliderActivity);
        // Launching sets the slider flag, which is why the slider appears only once.
        assertTrue(AppPreferences.isSliderDone());
    }

    /**
     * Pairs a watch, sets goals of 10000 steps and 8 hours of sleep, stores today's 2500 steps and
     * 6 hours of sleep, marks intro, wizard and slider done, then starts the app.
     */
    static Activity startPairedWithToday() {
        ChronometerApplication.getApplication().waitForInitted();
        pairWatch();
        Database db = Database.database();
        UserSettings settings = db.userConfig();
        settings.goal().setCompletedThreshold(10000);
        settings.goal().setSleepSecs(8 * 3600);
        db.setUserConfig(settings);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // Local midnight in epoch seconds; the time-zone offset at that instant, in seconds, is
        // stored with each manual entry.
        int midnight = (int) (day.getTimeInMillis() / 1000);
        int gmtOff = TimeZone.getDefault().getOffset(day.getTimeInMillis()) / 1000;
        // 2500 steps entered between 08:00 and 09:00 today.
        db.manuallyEnterSteps(2500, midnight + 8 * 3600, midnight + 9 * 3600, gmtOff, null, false, null);
        // Sleep entered from midnight to 06:00.
        db.manuallyEnterSleep(midnight, midnight + 6 * 3600, gmtOff, null, null);
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
        return Start.launch();
    }

    /**
     * Static so that tearDown can shut down the radio created by the static helpers; it is set
     * back to null after shutdown.
     */
    static WatchRadio radio;

    /** Pairs the stand-in watch through the library's own discovery, as the pairing screen does. */
    static void pairWatch() {
        StandInWatch watch = new StandInWatch();
        watch.hardwarePlatform = 30; // a brand-0 (FC) watch of the newFc line
        radio = new WatchRadio(watch);
        try {
            // Pairing waits for discovery, and an interrupt is turned into a test failure.
            WatchRadio.pairNewWatch();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Exactly one device must be known after pairing.
        assertEquals(1, WatchHelper.deviceCount());
    }

    @After
    public void tearDown() {
        Start.endAll();
        if (radio != null) {
            radio.shutdown();
            radio = null;
        }
        ChronometerApplication.getApplication().term("test");
    }

    static void idle(long ms) {
        // idleFor advances the looper clock, so tasks delayed by up to ms milliseconds also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
