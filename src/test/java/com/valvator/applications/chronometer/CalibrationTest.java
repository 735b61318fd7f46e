package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.valvator.applications.chronometer.fragments.CalibrationFragment;
import com.valvator.applications.chronometer.newMenu.ScreenNewEmtpyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

    @Rule
    public final PairedWatch paired = new PairedWatch();

    /** Control register 103 of the watch holds the altitude calibration in metres. */
    @Test
    public void altitudeEnteredInThePickerReachesTheWatch() throws Exception {
        AppPreferences.setMetricDistance(true);
        ScreenNewEmtpyActivity activity = Robolectric.buildActivity(ScreenNewEmtpyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenNewEmtpyActivity.class)
                        .putExtra("position", "calibration").putExtra("serial", paired.band.serialNumber())).setup().get();
        CalibrationFragment screen = new CalibrationFragment();
        Bundle args = new Bundle();
        args.putString("serial", paired.band.serialNumber());
        screen.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.topFragment, screen).commitNow();

        activity.findViewById(R.id.calibrate_altitude).performClick();
        AlertDialog picker = null;
        for (int i = 0; i < 100 && picker == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) picker = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        numberPicker(picker.getWindow().getDecorView()).setValue(500 + 1234);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1234, paired.register(103));
    }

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
