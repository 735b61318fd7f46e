/*
 * Builds a StandInWatch record log for one night: an epoch, a sleep-start marker, one epoch and
 * one sleep record per 10-minute slot, then a closing epoch and a stop marker. It pairs and syncs
 * the watch through the library's finder and synchronizer, launches the app, and checks the sleep
 * day, summary and recording screens against what the database summed. syncAndStart routes band
 * events into a queue until the sync ends, then gives the app its dispatcher back. The hand-entry
 * tests store yesterday's recording with the default times, try edits that the detail screen must
 * refuse, and check the stored recording is unchanged.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.SleepStage;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSummary;
import com.telnonex.band.Synchronizer;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.MarkerRecord;
import com.telnonex.info.records.SleepRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInWatch;
import standin.WatchRadio;

/**
 * Sleep: a night synced from the stand-in watch, shown by the day, summary and history screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepScreensTest {

    @After
    public void tearDown() {
        // Uses AppStartTest's teardown, so the app started here ends in the same way as in the
        // other tests.
        new AppStartTest().tearDown();
    }

    /**
     * Starts the app with a watch that logged last night: asleep from 23:00 to 05:00 in 10-minute
     * slots (light, light, deep, deep, light, awake, repeated), then syncs it.
     */
    static Activity startWithSyncedNight() throws InterruptedException {
        // This is yesterday at 23:00:00 local time. Milliseconds are not cleared; the division by
        // 1000 below drops them.
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, -1);
        night.set(Calendar.HOUR_OF_DAY, 23);
        night.set(Calendar.MINUTE, 0);
        night.set(Calendar.SECOND, 0);
        // 36 slots × 10 min = 6 h, ending at 05:00. The six-stage cycle runs six times, giving 18
        // light slots (3 h), 12 deep (2 h) and 6 awake (1 h).
        return startWithSyncedNight((int) (night.getTimeInMillis() / 1000), 36,
                SleepStage.LIGHT, SleepStage.LIGHT, SleepStage.DEEP, SleepStage.DEEP, SleepStage.LIGHT, SleepStage.AWAKE);
    }

    /** Starts the app with a watch that logged a night from start: 10-minute slots of the stages of cycle, repeated. */
    static Activity startWithSyncedNight(int start, int slots, SleepStage... cycle) throws InterruptedException {
        StandInWatch watch = new StandInWatch();
        // Set before syncAndStart builds the radio around the watch.
        watch.hardwarePlatform = 30;
        // Record ids keep rising: 1 for the opening epoch, 10 + 2 × slot for each slot's epoch,
        // and 10 + 2 × slots for the closing one. With 36 slots that gives 10, 12, … 80, and 82 at
        // the close.
        watch.addRecord(epoch(start, 1));
        watch.addRecord(marker(2)); // SLEEP_MODE_START
        for (int slot = 0; slot < slots; slot++) {
            // Each slot's epoch lies 600 s after the previous one. Its sleep record takes the
            // stage at slot modulo the cycle's length, so slot 7 of a six-stage cycle takes stage
            // 1.
            watch.addRecord(epoch(start + slot * 600, 10 + 2 * slot));
            SleepRecord sleep = new SleepRecord();
            sleep.activityType = cycle[slot % cycle.length].value();
            sleep.sleepMetric = 10;
            watch.addRecord(sleep);
        }
        watch.addRecord(epoch(start + slots * 600, 10 + 2 * slots));
        watch.addRecord(marker(3)); // SLEEP_MODE_STOP
        return syncAndStart(watch);
    }

    /** Pairs the app with the watch and syncs what it logged, then starts the app. */
    static Activity syncAndStart(StandInWatch watch) throws InterruptedException {
        ChronometerApplication.getApplication().waitForInitted();
        AppStartTest.radio = new WatchRadio(watch);
        // The same listener is set on both the synchronizer and the finder, so pairing and sync
        // events land in one queue.
        BlockingQueue<BandEvent> events = new LinkedBlockingQueue<BandEvent>();
        BandEventListener listener = events::add;
        Synchronizer.getSynchronizer().setBandEventListener(listener);
        WirelessDeviceFinder.getWirelessDeviceFinder().setBandEventListener(listener);
        WirelessDeviceFinder.getWirelessDeviceFinder().startDiscoveryAndPairOfNewDevice();
        BandEvent e;
        // Waits up to 60 s for each event and skips every event other than SYNC_END_OK. A timeout
        // returns null and fails with "no sync".
        do {
            e = events.poll(60, TimeUnit.SECONDS);
            assertNotNull("no sync", e);
        } while (e.event != BandNotification.SYNC_END_OK);
        BandEventDispatcher.init(); // the app's own listener again
        // These flags skip the first-run screens, so the launch goes straight to Main.
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
        return Start.launch();
    }

    static EpochRecord epoch(int time, int id) {
        EpochRecord epoch = new EpochRecord();
        epoch.epochTimestamp = time;
        epoch.recordId = id;
        return epoch;
    }

    static MarkerRecord marker(int type) {
        MarkerRecord marker = new MarkerRecord();
        marker.markerType = type;
        return marker;
    }

    private static SleepSummary today() {
        Calendar c = Calendar.getInstance();
        // Calendar's month is 0-based, so 1 is added for the database's year-month-day lookup.
        return Database.database().sleepSummaryForYearMonthDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), TimeMode.HOST_LOCAL, NapInclusion.YES);
    }

    private static BaseScreen show(BaseScreen screen, Bundle args) {
        BaseScreen.getCurrentScreen().showScreen(screen, args);
        // Two seconds of looper time let the screen load its data and lay out before its view is
        // read.
        AppStartTest.idle(2000);
        return screen;
    }

    @Test
    public void dayViewShowsTheNightsStagesAndTotals() throws Exception {
        startWithSyncedNight();
        View day = show(new SleepDayFragment(), new Bundle()).getView();
        // 3 h light and 2 h deep asleep, 1 h awake, as the library summed the synced slots
        assertEquals("5:00", text(day, R.id.textSleepTotal));
        assertEquals("3:00", text(day, R.id.textSleepLight));
        assertEquals("2:00", text(day, R.id.textSleepDeep));
        assertEquals("1:00", text(day, R.id.textSleepTotalAwake));
        // The array is indexed by bar height, 0 to 3; a height of 4 or more would throw.
        int[] minutes = new int[4];
        for (IBarDataSet set : ((BarChart) day.findViewById(R.id.graph_sleep)).getData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                minutes[(int) set.getEntryForIndex(i).getY()]++;
            }
        }
        // one bar a minute, its height the stage: deep 1, light 2, awake 3 (the last minutes close the recording)
        assertEquals(120, minutes[1]);
        assertEquals(180, minutes[2]);
        // The six awake slots make 60 minutes. The range allows for the minutes at the recording's
        // close being drawn differently.
        assertTrue(minutes[3] >= 50 && minutes[3] <= 60);
    }

    @Test
    public void summaryChartShowsTheWeek() throws Exception {
        Locale.setDefault(Locale.UK); // weeks start on Monday
        startWithSyncedNight();
        View summary = show(new SleepSummaryFragment(), new Bundle()).getView();
        ((RadioButton) summary.findViewById(R.id.overview_sleep_time_period_week)).setChecked(true);
        AppStartTest.idle(1000);
        LineData week = ((LineChart) summary.findViewById(R.id.steps_chart)).getData();
        assertEquals(7, week.getEntryCount());
        // this morning's 5 hours on today's weekday, nothing on the others
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        for (int day = 0; day < 7; day++) {
            // 5 h is 18000 s. The last argument is a tolerance of 1 on the float value.
            assertEquals(day == today ? 5 * 3600 : 0, week.getDataSets().get(0).getEntryForIndex(day).getY(), 1);
        }
        assertEquals("05:00", text(summary, R.id.sleep_value_hours_average));
    }

    @Test
    public void sleepEnteredByHandIsStoredAndShownAndAnEndBeforeTheStartIsRefused() throws Exception {
        startWithSyncedNight();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        SleepRecording stored = enterYesterdaysNightByHand(yesterday);
        // The default 22:00 to 07:00 spans 9 h, which is 32400 s.
        assertEquals(9 * 3600, stored.endDateGMT() - stored.startDateGMT());
        View shown = show(new SleepDayFragment(), new Bundle()).getView();
        shown.findViewById(R.id.arrow_left).performClick();
        // Yesterday is read in BAND_LOCAL time here, whereas today() uses HOST_LOCAL.
        SleepSummary summary = Database.database().sleepSummaryForYearMonthDay(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), TimeMode.BAND_LOCAL, NapInclusion.YES);
        assertTrue(summary.totalSleepTimeSecs() > 8 * 3600);
        // The shown total must match the screen's own formatting helper applied to the summary's
        // seconds.
        assertEquals(WatchHelper.formatDurationSecondsAsHoursColonMinutes(summary.totalSleepTimeSecs()), text(shown, R.id.textSleepTotal));

        // editing it: the end moved to the day before, before its start
        editEndToTheDayBeforeYesterday(stored);
        AppStartTest.idle(500);
        save(BaseScreen.getCurrentScreen());
        // The refused save shows the general recording error in an alert dialog.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.recording_err_general),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal, the stored recording must keep both its start and its end.
        SleepRecording kept = yesterdaysRecording(yesterday);
        assertEquals(stored.startDateGMT(), kept.startDateGMT());
        assertEquals(stored.endDateGMT(), kept.endDateGMT());
    }

    @Test
    public void anEditRefusedAsTooShortKeepsTheSleepEnteredByHand() throws Exception {
        startWithSyncedNight();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        SleepRecording stored = enterYesterdaysNightByHand(yesterday);

        // its end moved to 22:20 on its first day: 20 minutes, too short for a night
        View edit = editEndToTheDayBeforeYesterday(stored);
        // viewTime opens a TimePickerDialog. updateTime followed by the positive button applies
        // the hour and minute to the selected end.
        edit.findViewById(R.id.viewTime).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TimePickerDialog) dialog).updateTime(22, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStartTest.idle(500);
        save(BaseScreen.getCurrentScreen());
        SleepRecording kept = yesterdaysRecording(yesterday);
        assertEquals(stored.startDateGMT(), kept.startDateGMT());
        assertEquals(stored.endDateGMT(), kept.endDateGMT());
    }

    /** A night entered on the sleep day screen with the new recording's default: 22:00 the day before to 07:00. */
    private static SleepRecording enterYesterdaysNightByHand(Calendar yesterday) throws InterruptedException {
        View day = show(new SleepDayFragment(), new Bundle()).getView();
        day.findViewById(R.id.arrow_left).performClick();
        // The create button opens the recording detail screen as the current screen. Saving it
        // without changes stores the default times.
        day.findViewById(R.id.button_create_record).performClick();
        AppStartTest.idle(1000);
        save(BaseScreen.getCurrentScreen());
        return yesterdaysRecording(yesterday);
    }

    /** Opens the recording's detail screen and moves its end's date to the day before yesterday. */
    private static View editEndToTheDayBeforeYesterday(SleepRecording stored) {
        Bundle args = new Bundle();
        // The detail screen loads the recording by the database id passed as the dbid argument.
        args.putLong("dbid", stored.dbid());
        View edit = show(new RecordingDetailFragment(), args).getView();
        ((RadioButton) edit.findViewById(R.id.endTime)).setChecked(true);
        edit.findViewById(R.id.viewDate).performClick();
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The DatePicker is found by walking the dialog's view tree, because here the dialog is
        // typed only as an AlertDialog.
        DatePicker picker = find(dateDialog.getWindow().getDecorView(), DatePicker.class);
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DAY_OF_MONTH, -2);
        // Calendar's month is 0-based, and so is the month updateDate takes, so it is passed on
        // unchanged.
        picker.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), before.get(Calendar.DAY_OF_MONTH));
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return edit;
    }

    private static void save(BaseScreen recordingDetail) throws InterruptedException {
        recordingDetail.getView().findViewById(R.id.buttonSave).performClick();
        // Alternates 50 ms of real sleep with 200 ms of looper time, 20 times over, so both
        // off-thread work and main-looper callbacks from the save can finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppStartTest.idle(200);
        }
    }

    private static SleepRecording yesterdaysRecording(Calendar yesterday) {
        SleepRecording[] recordings = Database.database().sleepSummaryForYearMonthDay(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), TimeMode.BAND_LOCAL,
                NapInclusion.YES).recordingSummary().recordings();
        // Fails unless exactly one recording is counted for yesterday, then returns that
        // recording.
        assertEquals(1, recordings.length);
        return recordings[0];
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when none exists.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException when the view with this id is not a TextView, and
     * NullPointerException when no view has the id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
