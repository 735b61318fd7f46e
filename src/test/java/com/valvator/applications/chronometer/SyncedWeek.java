/*
 * A JUnit rule that fills a StandInWatch with a week of records, pairs it through the library and
 * blocks until the first sync ends, then undoes all of that after the test. The records go in
 * oldest day first, each day opened by an epoch record that the later records' offsets count from.
 * A WatchRadio built on the filled watch serves them. Tests read the same days back through
 * nineOClock, and put screens on show with show.
 */
package com.valvator.applications.chronometer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.info.records.AnalyticsRecord;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.MarkerRecord;
import com.telnonex.info.records.SensorRecord;
import com.telnonex.info.records.SensorUvRecord;
import com.telnonex.info.records.StepRecord;
import com.telnonex.info.records.SummaryRecord;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInWatch;
import standin.WatchRadio;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A watch that logged a week: on each of the 7 days before today, at 9:00, a workout of (8 - days ago)
 * minutes of 100 steps a minute, then sensor readings at 9:00 and 9:30
 * (altitude 400 + 10 * days ago m, then 50 m higher; pressure 960.0, then 955.0 hPa; UV 2, then 6;
 * 12, then 20 C yesterday and 5, then 9 C the days before) and a movement analysis (rate 5.5 s/d, beat error 0.8 ms, amplitude 270). Once the app has started, it is paired and synced, as the app does.
 */
public class SyncedWeek extends ExternalResource {
    public final StandInWatch watch = new StandInWatch();
    public WatchRadio radio;
    /**
     * Filled from the listener's callback and drained by before() while it waits.
     */
    private final LinkedBlockingQueue<BandNotification> events = new LinkedBlockingQueue<BandNotification>();
    private final BandEventListener listener = new BandEventListener() {
        @Override
        public void bandEvent(BandEvent event) {
            events.add(event.event);
        }
    };

    /**
     * Set at construction, so the watch reports this platform from the first pairing on.
     */
    public SyncedWeek(int hardwarePlatform) {
        watch.hardwarePlatform = hardwarePlatform;
    }

    @Override
    protected void before() throws Throwable {
        // Counting down from 7 writes the days in time order. Epoch record ids grow by 20 a day,
        // from 20 a week ago to 140 yesterday, and each half-past epoch takes id + 15, below the
        // next day's.
        for (int daysAgo = 7; daysAgo >= 1; daysAgo--) {
            EpochRecord epoch = new EpochRecord();
            epoch.epochTimestamp = (int) (nineOClock(daysAgo).getTimeInMillis() / 1000);
            epoch.recordId = (8 - daysAgo) * 20;
            watch.addRecord(epoch);
            watch.addRecord(marker(MarkerRecord.STOP_WATCH_START, 0));
            int minutes = 8 - daysAgo;
            // Yesterday gets 7 step records and a week ago 1, each one minute after the previous.
            for (int minute = 0; minute < minutes; minute++) {
                StepRecord steps = new StepRecord();
                steps.offset = minute * 60;
                steps.measuredSteps = 100;
                steps.measuredDistanceM = 70;
                steps.measuredActiveTimeS = 60;
                watch.addRecord(steps);
            }
            SummaryRecord end = new SummaryRecord(); // a stopwatch ends with its summary
            end.offset = minutes * 60;
            end.summaryType = SummaryRecord.STOP_WATCH_END_CAL_DEFAULT;
            end.cumulativeSteps = minutes * 100;
            end.cumulativeDistanceM = minutes * 70;
            // Active and elapsed time are both the workout's length, 420 s yesterday.
            end.cumulativeActiveTimeS = end.elapsedTimeSec = minutes * 60;
            watch.addRecord(end);
            for (int i = 0; i < 2; i++) {
                // The second reading gets its own epoch 1800 s after 9:00, so it is stamped 9:30.
                if (i == 1) {
                    EpochRecord halfPast = new EpochRecord();
                    halfPast.epochTimestamp = epoch.epochTimestamp + 1800;
                    halfPast.recordId = epoch.recordId + 15;
                    watch.addRecord(halfPast);
                }
                SensorRecord sensors = new SensorRecord();
                sensors.mAltMeter = 400 + daysAgo * 10 + i * 50;
                // Pressure in tenths: 9600, then 9550.
                sensors.mAbsPressure = 9600 - i * 50;
                sensors.mTempCelsius = daysAgo == 1 ? 12 + i * 8 : 5 + i * 4;
                watch.addRecord(sensors);
                SensorUvRecord uv = new SensorUvRecord();
                uv.mUV = 2 + i * 4;
                watch.addRecord(uv);
            }
            AnalyticsRecord analytics = new AnalyticsRecord();
            analytics.Rate = 5.5f;
            analytics.beatError = 0.8f;
            analytics.Amplitude = 270f;
            watch.addRecord(analytics);
        }
        radio = new WatchRadio(watch);
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        // Heard beside the app's own listeners, which see the sync too.
        BandEventDispatcher.addBandEventListener(listener);
        // Set on the finder as well, so the events of its pairing and sync reach the queue.
        WirelessDeviceFinder.getWirelessDeviceFinder().setBandEventListener(listener);
        WirelessDeviceFinder.getWirelessDeviceFinder().startDiscoveryAndPairOfNewDevice();
        // Other notifications, and a 20 s timeout that yields null, just continue the wait, so
        // before() returns only on a successful sync end.
        while (events.poll(20, TimeUnit.SECONDS) != BandNotification.SYNC_END_OK) { }
    }

    public static Calendar nineOClock(int daysAgo) {
        // Uses local time, and subtracting days rolls over month and year: on the 1st,
        // nineOClock(1) is the previous month's last day at 9:00:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static MarkerRecord marker(int type, int offset) {
        MarkerRecord marker = new MarkerRecord();
        marker.markerType = type;
        marker.offset = offset;
        return marker;
    }

    /** Shows a screen the way the app's hub shows it: in an activity, in its frame_container. */
    public static FragmentActivity show(Fragment screen) {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.frame_container);
        activity.setContentView(frame);
        // commitNow creates the fragment's view at once, and idling the main looper then runs what
        // it posted.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.frame_container, screen).commitNow();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Override
    protected void after() {
        BandEventDispatcher.removeBandEventListener(listener);
        Start.endAll();
        radio.shutdown();
        ChronometerApplication.getApplication().term("test");
    }
}
