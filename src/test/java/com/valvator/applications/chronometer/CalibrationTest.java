/*
 * Checks that calibration and sensor settings made in the app reach the watch, through the
 * PairedWatch rule's watch and radio. An instance initialiser queues a recorded workout on the
 * watch. One test enters the workout's true distance and reads the stride table that the next sync
 * sends. The other two set values in the sensor menu and read watch registers, or push a compass
 * status packet and wait for the dialog. The helpers open the sensor menu as a user would, click
 * list rows by their text and search a dialog for its NumberPicker.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.Database;
import com.telnonex.info.records.CalStepHistRecord;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.MarkerRecord;
import com.telnonex.info.records.StepRecord;
import com.telnonex.info.records.SummaryRecord;
import com.valvator.applications.chronometer.newMenu.DeviceSettingsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.StandInWatch;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @Rule
    public final PairedWatch paired = new PairedWatch();
    private Main main;

    { // the watch logged a 7-minute walk an hour ago: 100 steps and 70 m a minute
        // Initialisers run in textual order, so paired.watch already exists here, and the records
        // are queued before the rule's statement runs.
        EpochRecord epoch = new EpochRecord();
        // The epoch is one hour before now, in seconds.
        epoch.epochTimestamp = (int) (System.currentTimeMillis() / 1000) - 3600;
        epoch.recordId = 20;
        paired.watch.addRecord(epoch);
        MarkerRecord start = new MarkerRecord();
        // A stopwatch-start marker opens the workout that the summary record below closes.
        start.markerType = MarkerRecord.STOP_WATCH_START;
        paired.watch.addRecord(start);
        for (int minute = 0; minute < 7; minute++) {
            StepRecord steps = new StepRecord();
            steps.offset = minute * 60;
            steps.measuredSteps = 100;
            steps.measuredDistanceM = 70;
            steps.measuredActiveTimeS = 60;
            paired.watch.addRecord(steps);
        }
        CalStepHistRecord histogram = new CalStepHistRecord(); // steps by cadence bin, by its step period in ms
        // All 700 steps fall in the cadence bin whose step period is 575 ms.
        histogram.cadence = 575;
        histogram.stepCount = 700;
        paired.watch.addRecord(histogram);
        SummaryRecord end = new SummaryRecord();
        end.offset = 7 * 60;
        end.summaryType = SummaryRecord.STOP_WATCH_END_CAL_DEFAULT;
        // Totals of the seven minutes: 7*100 = 700 steps, 7*70 = 490 m, and 420 s both active and
        // elapsed.
        end.cumulativeSteps = 700;
        end.cumulativeDistanceM = 490;
        end.cumulativeActiveTimeS = end.elapsedTimeSec = 7 * 60;
        paired.watch.addRecord(end);
    }

    /** A workout's true distance, entered on its calibration screen, recalibrates the stride table (AB 0x08) that the next sync sends. */
    @Test
    public void distanceEnteredForAWorkoutReachesTheWatchsStrideTable() throws Exception {
        // Waits up to about 20 s until the sync has stored the workout and has stopped syncing.
        for (int i = 0; i < 200 && (Database.database().workoutRecordingCount() == 0 || paired.band.syncing()); i++) {
            Thread.sleep(100);
        }
        AppPreferences.setMetricDistance(true);
        // Snapshot of the last stride-table request, so that a new one can be detected later.
        byte[] before = paired.request(0x08);
        Bundle args = new Bundle();
        args.putLongArray("dbids", new long[] {Database.database().workoutRecordingForIndex(0).dbid()});
        WorkoutFragment2 workout = new WorkoutFragment2();
        workout.setArguments(args);
        FragmentActivity activity = SyncedWeek.show(workout);
        activity.findViewById(R.id.calibrate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonDistanceUnits).performClick();
        NumberPicker km = numberPicker(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        km.setValue(1);
        // NumberPicker.setValue does not notify its listener, so the listener is invoked by hand
        // for the change from 0 to 1.
        shadowOf(km).getOnValueChangeListener().onValueChange(km, 0, 1); // 1.49 km for the 0.49 km measured
        activity.findViewById(R.id.buttonCalibrate).performClick();
        // Polls until a stride-table request that differs from the snapshot has been sent.
        for (int i = 0; i < 200 && Arrays.equals(before, paired.request(0x08)); i++) {
            Thread.sleep(100);
        }
        byte[] table = paired.request(0x08); // time, then rows of 5: row, step period in ms, cm a step, calories a step
        // The value is read at 4 time bytes plus 6 rows of 5 plus offset 3, which is the cm-a-step
        // byte of the seventh row. It is read unsigned. 1490 m over 700 steps gives 212.86 cm,
        // which rounds to 213.
        assertEquals(Math.round(1490 * 100 / 700f), table[4 + 6 * 5 + 3] & 0xff); // the 575 ms row
    }

    /** Registers 103, 104 and 106 hold the altitude in metres, the pressure in tenths of hPa and the magnetic declination in degrees. */
    @Test
    public void altitudePressureAndDeclinationChosenInTheSensorMenuReachTheWatch() throws Exception {
        AppPreferences.setMetricDistance(true);
        RecyclerView menu = sensorMenu().getView().findViewById(R.id.list);
        click(menu, main.getString(R.string.menu_milestone_interval_title)); // altitude
        // The picker's value is the altitude plus 500, so 1734 is stored as 1234 m.
        pick(500 + 1234);
        assertEquals(1234, paired.register(103));
        click(menu, main.getString(R.string.menu_pressure_title));
        pick(1013);
        // 1013 hPa is stored in tenths as 10130.
        assertEquals(10130, paired.register(104));
        click(menu, main.getString(R.string.menu_magnetic_declination_title));
        // The picker's value is the declination plus 90, so 102 is stored as 12 degrees.
        pick(90 + 12);
        assertEquals(12, paired.register(106));
    }

    /** Register 77 of the watch: 0x80 runs its compass calibration; it reports the outcome as command status 0x2018. */
    @Test
    public void compassCalibrationRunsOnTheWatchAndTheScreenShowsTheOutcomeItReports() throws Exception {
        RecyclerView menu = sensorMenu().getView().findViewById(R.id.list);
        click(menu, main.getString(R.string.menu_magnetic_calibration_title));
        AppStartTest.idle(500);
        main.findViewById(R.id.compass_calibration).performClick();
        assertEquals(0x80, paired.register(77));
        AppStartTest.idle(500);
        // Pushes status 0x2018 from the watch's side, which is what the screen waits on to show
        // its outcome.
        paired.radio.push(StandInWatch.statusPacket(0x2018, 2000));
        String success = main.getString(R.string.compass_calibration_success_title), shown = null;
        // Polls up to 100 times, sleeping so the radio thread can deliver the packet and advancing
        // the looper so the dialog is shown.
        for (int i = 0; i < 100 && !success.equals(shown); i++) {
            Thread.sleep(50);
            AppStartTest.idle(50);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            shown = latest == null ? null : shadowOf(latest).getTitle().toString();
        }
        assertEquals(success, shown);
    }

    /** The sensor menu as the app opens it: Extras, watch information, then its "Other" row. */
    private DeviceSettingsFragment sensorMenu() {
        AppPreferences.setIntroDone();
        AppPreferences.setWizardDone();
        AppPreferences.setSliderDone();
        // The three flags make the launch land on Main; otherwise this cast would fail.
        main = (Main) Start.launch();
        main.findViewById(R.id.id_extras_icon_text).performClick();
        AppStartTest.idle(500);
        main.findViewById(R.id.watchInfo).performClick();
        AppStartTest.idle(500);
        click((RecyclerView) main.findViewById(R.id.my_recycler), main.getString(R.string.screen_my_watch_new_info_other));
        AppStartTest.idle(500);
        // The "Other" row attaches a DeviceSettingsFragment, which is found here among the
        // attached fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeviceSettingsFragment) {
                return (DeviceSettingsFragment) f;
            }
        }
        throw new AssertionError("the sensor menu did not open");
    }

    /** Clicks each row of the list that shows the text. */
    static void click(RecyclerView rows, String text) {
        rows.measure(0, 0);
        // Without a measure and layout pass the RecyclerView has no child views to search, so it
        // is laid out in a large fixed frame.
        rows.layout(0, 0, 1000, 4000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.item_content);
            if (title != null && text.equals(title.getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
    }

    /** Sets the number picker of the dialog that the screen opens once it has read the watch, and presses OK. */
    private static void pick(int value) throws InterruptedException {
        NumberPicker picker = null;
        // The dialog opens only after the screen has read the watch, and until then the latest
        // dialog may have no picker, so this retries up to 100 times.
        for (int i = 0; i < 100 && picker == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            picker = numberPicker(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        picker.setValue(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first NumberPicker found, or null when the tree has
     * none.
     */
    private static NumberPicker numberPicker(View v) {
        if (v instanceof NumberPicker) return (NumberPicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NumberPicker p = numberPicker(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
