/*
 * Checks which coaching tip the app picks. The smart-coach tip must come from the bundled tips
 * that fit a stored 70-year-old woman. The home page's sleep tip must draw from the tips whose
 * trigger matches a synced night. Tapping the coach tip must open CoachTipsScreen. Expected sets
 * are built from the bundled .properties files, where each tip id has .Text, .Gender, .AgeRange
 * and .Trigger entries, so the assertions follow the assets rather than fixed strings. Cleanup is
 * borrowed from AppStartTest.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telnonex.band.DataFormat.SleepStage;
import com.telnonex.band.Database;
import com.telnonex.band.UserSettings;
import com.telnonex.i.tips.Tips;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Coaching: the smart coach shows a tip that fits the stored profile.
 */
@RunWith(RobolectricTestRunner.class)
public class CoachingTest {

    @After
    public void tearDown() {
        // Reuses AppStartTest's teardown, so the app state is reset the same way in both suites.
        new AppStartTest().tearDown();
    }

    @Test
    public void smartCoachShowsATipForTheStoredProfile() throws Exception {
        // a woman of 70, set before the app's screens fetch today's tip
        ChronometerApplication.getApplication().waitForInitted();
        Calendar born = Calendar.getInstance();
        // Seventy years plus ten days back puts her age at 70, clear of a birthday falling today.
        born.add(Calendar.YEAR, -70);
        born.add(Calendar.DAY_OF_MONTH, -10);
        Database db = Database.database();
        UserSettings settings = db.userConfig();
        // Stored as seconds since the epoch; the division drops the milliseconds.
        settings.user().setBirthDate((int) (born.getTimeInMillis() / 1000));
        settings.user().setIsFemale(true);
        db.setUserConfig(settings);
        // The profile is saved before the app starts, so the first tip fetch already sees age and
        // gender.
        AppStartTest.startPairedWithToday();

        // the home page takes turns between sleep and move tips; the coach shows the next kind
        String file = AppPreferences.getShowSleepTipFirst() ? "englishsleeptips.properties" : "englishmovetips.properties";
        BaseScreen.getCurrentScreen().showScreen(new SmartCoachMonitorFragment(), new Bundle());
        // Twenty rounds of sleep and idling let the tip load off the main thread before its text
        // is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppStartTest.idle(200);
        }
        String tip = SleepScreensTest.text(BaseScreen.getCurrentScreen().getView(), R.id.tip_text_view_watch);

        // the tips for her gender and age (general ones, and the sleep tips for her stored 6 hours: a short night), as the bundled file lists them
        Properties tips = new Properties();
        tips.load(RuntimeEnvironment.getApplication().getAssets().open(file));
        Set<String> hers = new HashSet<String>();
        Set<String> others = new HashSet<String>();
        for (String key : tips.stringPropertyNames()) {
            if (key.endsWith(".Text")) {
                // Strips ".Text" (5 characters), so "x.Text" gives the id "x".
                String id = key.substring(0, key.length() - 5);
                // A range such as "65-80" splits into two bounds, both inclusive in the test
                // below.
                String[] ages = tips.getProperty(id + ".AgeRange").split("-");
                // A tip fits when its gender is not "men", 70 lies in its age range, and its
                // trigger is general or durationshort. A missing trigger counts as general.
                boolean fits = !tips.getProperty(id + ".Gender").equals("men")
                        && Integer.parseInt(ages[0]) <= 70 && 70 <= Integer.parseInt(ages[1])
                        && Arrays.asList("general", "durationshort").contains(tips.getProperty(id + ".Trigger", "general"));
                (fits ? hers : others).add(tips.getProperty(key));
            }
        }
        // Without excluded tips the membership check would pass for any tip, so the filter must
        // reject something.
        assertFalse(others.isEmpty());
        assertTrue(tip, hers.contains(tip));
    }

    @Test
    public void aShortNightGivesTipsForShortNights() throws Exception {
        // 5:30 asleep, half of it deep
        assertSleepTipsFollowLastNight(33, "durationshort", SleepStage.DEEP, SleepStage.LIGHT);
    }

    @Test
    public void aNightOfManyAwakeningsGivesTipsForPoorSleep() throws Exception {
        // 9 hours in bed, awake every third slot: 6 hours asleep, 67% of the time in bed
        assertSleepTipsFollowLastNight(54, "poor", SleepStage.DEEP, SleepStage.DEEP, SleepStage.AWAKE);
    }

    /**
     * Syncs a night of 10-minute slots that ended at 5:00 today and starts the app: the sleep tip on
     * the home page is one of the tips for the night's trigger and the general ones, the pool that
     * the app's sleep tips draw from.
     */
    private static void assertSleepTipsFollowLastNight(int slots, String trigger, SleepStage... cycle) throws Exception {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 5);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        // The start is 5:00 today minus slots × 600 s. For 33 slots that is 23:30 the day before,
        // so the night ends at 5:00.
        Activity main = SleepScreensTest.startWithSyncedNight((int) (end.getTimeInMillis() / 1000) - slots * 600, slots, cycle);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppStartTest.idle(200);
        }
        assertTrue(AppPreferences.getShowSleepTipFirst()); // the home page fetched a sleep tip
        Properties tips = new Properties();
        tips.load(RuntimeEnvironment.getApplication().getAssets().open("englishsleeptips.properties"));
        Set<String> triggers = new HashSet<String>();
        Set<String> pool = new HashSet<String>();
        // The ids the sleep tip manager may choose from are mapped to their triggers and texts
        // through the bundled file.
        for (String id : ((Tips) TipScreen.sleepTipMgrEnglish).getItemCandidates()) {
            triggers.add(tips.getProperty(id + ".Trigger"));
            pool.add(tips.getProperty(id + ".Text"));
        }
        // The candidate pool must hold exactly the night's trigger and general, nothing else.
        assertEquals(new HashSet<String>(Arrays.asList(trigger, "general")), triggers);
        String tip = AppStartTest.text(main, R.id.homeTipTextDescription);
        assertTrue(tip, pool.contains(tip));
    }

    @Test
    public void tappingTheSmartCoachTipOpensTheCoachingTips() throws Exception {
        Main main = (Main) AppStartTest.startPairedWithToday();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        TextView tip = null;
        // Polls until the coach tip has text, for up to 20 rounds.
        for (int i = 0; i < 20 && (tip == null || tip.getText().length() == 0); i++) {
            Thread.sleep(50);
            AppStartTest.idle(200);
            tip = main.findViewById(R.id.tip_text_view_watch);
        }
        // the user scrolls the page to the tip and taps its text
        tip.requestRectangleOnScreen(new Rect(0, 0, tip.getWidth(), tip.getHeight()), true);
        AppStartTest.idle(100);
        int[] at = new int[2];
        tip.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // Down and up 2 px inside the tip's top-left corner, 50 ms apart, go through the activity,
        // so normal touch routing must turn them into a click.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0));
        AppStartTest.idle(500);
        assertTrue(BaseScreen.getCurrentScreen() instanceof CoachTipsScreen);
    }
}
