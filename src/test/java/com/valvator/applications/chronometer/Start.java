/*
 * Drives the app in Robolectric the way a user starting it would. launch grants the permissions,
 * builds ScreenSplash from a launcher intent and hands it to follow. follow pumps real time and
 * the main looper until the splash starts another activity, then builds that one. The start test
 * prints the activity it reached, its visible fragments and its visible texts. Other tests reuse
 * launch to reach the app's first real screen, and endAll to end whatever activities a test left
 * alive.
 */
package com.valvator.applications.chronometer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's start: launches ScreenSplash as the launcher intent does (the user grants the
 * permissions it asks for), follows the activities it starts, and prints the activity and screen
 * it reaches with their visible texts. Run with: mvn -B test -Dtest=Start [-Dpaired=true]
 * (not a *Test, so the test suite leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // -Dpaired=true: a watch paired, intro and wizard done, today's steps and sleep stored.
        Activity activity = Boolean.getBoolean("paired") ? AppStartTest.startPairedWithToday() : launch();
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            printScreens(((FragmentActivity) activity).getSupportFragmentManager());
        }
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    /** Launches ScreenSplash as the launcher does, the user granting what it asks, and follows it. */
    static Activity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ScreenSplash.class.getName());
        // setup() takes the splash through create, start and resume before follow begins waiting
        // for it.
        return follow(Robolectric.buildActivity(ScreenSplash.class, launcher).setup().get());
    }

    /**
     * Runs the main looper until the splash starts the next activity, then opens that. The library
     * starts on its own thread, so real time passes too (at most 30 s).
     */
    static Activity follow(Activity splash) {
        Intent next = null;
        // At most 1500 rounds, and 1500 × 20 ms is the 30 s of real time; the looper meanwhile
        // advances 100 ms a round, 150 s in all, and the loop stops at the first started intent.
        for (int i = 0; i < 1500 && next == null; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            // When nothing was started within the limit, the splash itself is returned, so callers
            // still get a live activity.
            return splash;
        }
        try {
            // The class comes from the intent's component, and the intent itself is passed on, so
            // the new activity sees the extras the splash put in.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // Three seconds of looper time let the new activity's posted work run before it is
            // returned.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends every activity of this test that is still alive, however it was started, as the system
     * does when the user leaves the app: their screens stop listening for band events, which would
     * otherwise reach them from later tests in the same JVM.
     */
    static void endAll() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        // Each stage gets only the lifecycle calls it still lacks. A resumed activity is paused,
        // stopped and destroyed; a paused, started or restarted one is stopped and destroyed; a
        // stopped or created one is only destroyed.
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED,
                Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
    }

    /** The screens on show: visible fragments, and of a pager only its current page. */
    static void printScreens(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // getUserVisibleHint is false for the pages a pager keeps alive off screen, so only
            // its current page is printed before the walk goes into the fragment's own children.
            if (f.isVisible() && f.getUserVisibleHint()) {
                System.out.println("Screen: " + f.getClass().getSimpleName());
                printScreens(f.getChildFragmentManager());
            }
        }
    }

    static void printTexts(View v, String indent) {
        // A hidden view, or one with no part on screen, is skipped together with everything inside
        // it.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Line breaks become spaces so each text prints on one line, and every text gets the
            // same indent whatever its depth.
            System.out.println(indent + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }
}
