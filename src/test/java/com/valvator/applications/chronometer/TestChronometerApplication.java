/*
 * Ends the activities a test left alive whenever the app terminates, before the application's own
 * termination runs.
 */
package com.valvator.applications.chronometer;

/**
 * The app as Robolectric runs it in the tests (it takes a Test-prefixed subclass of the manifest's
 * application when there is one). Robolectric terminates the app after each test; first the
 * activities that the test left open are ended, so their screens leave the static band-event
 * listener list instead of hearing the next tests' watches.
 */
public class TestChronometerApplication extends ChronometerApplication {

    @Override
    public void onTerminate() {
        // endAll comes before super.onTerminate, so the activities end before the app terminates.
        Start.endAll();
        super.onTerminate();
    }
}
