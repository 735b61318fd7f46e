/*
 * Opens the hand-alignment screen through ScreenNewEmtpyActivity with the paired watch's serial.
 * It checks on register 61 of the PairedWatch model that the clockwise and counter-clockwise
 * buttons each send a one-step move and that OK saves the alignment.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.valvator.applications.chronometer.newMenu.ScreenNewEmtpyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HandAlignTest {

    @Rule
    public final PairedWatch paired = new PairedWatch();

    /** Register 61 of the watch: hand and signed steps of the last move, 0xFF00 in alignment, 0xFF01 saved. */
    @Test
    public void handsMoveInTheDirectionPressedAndTheAlignmentIsSaved() {
        Bundle arguments = new Bundle();
        arguments.putString("serial", paired.band.serialNumber());
        // The serial goes both as an extra and inside the arguments bundle, and "position" names
        // the screen to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenNewEmtpyActivity.class)
                .putExtra("position", "alignhands").putExtra("serial", paired.band.serialNumber())
                .putExtra("arguments", arguments);
        ActivityController<ScreenNewEmtpyActivity> screen = Robolectric.buildActivity(ScreenNewEmtpyActivity.class, intent).setup();
        // Opening the screen alone puts the watch in alignment mode.
        assertEquals(0xFF00, paired.register(61));

        screen.get().findViewById(R.id.btnCW).performClick();
        // The high byte 0x01 is the hand and the low byte 0x01 is +1 step.
        assertEquals(0x0101, paired.register(61));
        screen.get().findViewById(R.id.btnCCW).performClick();
        // The low byte 0xFF read as a signed byte is -1, one step counter-clockwise.
        assertEquals(0x01FF, paired.register(61));

        screen.get().findViewById(R.id.btnAlignHandsOk).performClick();
        assertEquals(0xFF01, paired.register(61));
    }
}
