/*
 * Exercises the firmware-update screen with the watch from the PairedWatch rule. The tests burn
 * the bundled 7.4.9 package, run a two-step update when the boot loader is older, and refuse a
 * package whose stored file has a changed byte. Before each test, a socket on port 18080 answers
 * the connectivity check, and the bundled packages must already be copied, as the fwStore
 * preferences show. A sticky battery broadcast reports 90 percent, and Main is set up with the
 * update screen pushed. The tests press the OK button and then poll the watch's registers,
 * requests and boot-loader flag while idling the main looper, since the transfer runs on other
 * threads.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Rule
    public final PairedWatch paired = new PairedWatch();
    /** The connectivity check reaches the configured server (Config.plist: 127.0.0.1:18080). */
    private ServerSocket server;
    private ActivityController<Main> hub;

    /** The bundled packages are all copied at the start; the watch runs 7.3.1 on bootloader 10. */
    @Before
    public void openTheUpdateScreen() throws Exception {
        // Binding the configured port makes the connectivity check succeed. The socket is closed
        // after each test so that the next one can bind it again.
        server = new ServerSocket(18080);
        paired.watch.registers.put(0xF3, 10);
        Context app = RuntimeEnvironment.getApplication();
        // Copying is finished once lastCopy exists. The wait is up to 100 × 50 ms.
        for (int i = 0; i < 100 && !app.getSharedPreferences("fwStore", 0).contains("lastCopy"); i++) {
            Thread.sleep(50);
        }
        // Key "34" maps to version 7.4.9, matching the stored file 34_7.4.9.mxu.
        assertEquals("7.4.9", app.getSharedPreferences("fwStore", 0).getString("34", null));
        // Sticky, so the screen still receives the 90-of-100 level when it registers later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        hub = Robolectric.buildActivity(Main.class).setup();
        FirmwareUpdateScreen.pushScreenIfNotExist(hub.get().getSupportFragmentManager(), paired.band);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeScreen() throws Exception {
        hub.pause().stop().destroy();
        server.close();
    }

    @Test
    public void theBundledPackageForTheWatchIsBurnedInItsBootLoader() throws Exception {
        hub.get().findViewById(R.id.screen_firmware_button_uptodate_ok).performClick();
        assertTrue(sending(true));
        // The package's META.TXT phases: enter the boot loader (control register 5 = 0x4476), then
        // over NDP erase, burn the application and activate it, and the watch restarts into it.
        for (int i = 0; i < 600 && !(paired.watch.lastRequest.containsKey(0x106) && !paired.watch.inBootLoader); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Integer.valueOf(0x4476), paired.watch.registers.get(5));
        assertTrue(paired.watch.lastRequest.containsKey(0x106));
        assertFalse(paired.watch.inBootLoader);
        assertTrue(paired.watch.firmware.size() > 0);
        // The stand-in cannot read the version of the image it runs now: it reports the package's.
        // Once it is back and synced, the screen still shows completion and no update is offered.
        synchronized (paired.watch) {
            paired.watch.firmwareMinor = 4;
            paired.watch.firmwareBuild = 9;
            paired.watch.lastRequest.remove(0x01);
        }
        // Waits for a new 0x01 request and for the band to finish syncing.
        for (int i = 0; i < 600 && (paired.request(0x01) == null || paired.band.syncing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(paired.request(0x01));
        assertFalse(FirmwareUpdate.doesDeviceNeedUpdate(paired.band));
        assertTrue(hub.get().findViewById(R.id.screen_firmware_update_title_updatecomplete).isShown());
    }

    @Test
    public void anOlderBootLoaderGetsTheBootLoaderPackageFirstThenTheApplication() throws Exception {
        // Step 1/2 burns the boot-loader package; the watch restarts into the boot loader 10 it
        // installs, the band library asks for a package and the screen sends the application (2/2).
        synchronized (paired.watch) {
            // Boot loader 1 is older than the 10 the package needs, so the boot-loader package
            // goes first. After restarting, the watch reports newBootLoader 10.
            paired.watch.registers.put(0xF3, 1);
            paired.watch.newBootLoader = 10;
        }
        hub.get().findViewById(R.id.screen_firmware_button_uptodate_ok).performClick();
        // Up to 1200 rounds, each sleeping 50 ms and advancing the looper by 50 ms.
        for (int i = 0; i < 1200 && !hub.get().findViewById(R.id.screen_firmware_update_title_updatecomplete).isShown(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // Step 2 means the second of the two packages was the last one sent.
        assertEquals(2, FirmwareUpdate.getFirmwareStatus(paired.band).step);
        assertFalse(paired.watch.inBootLoader);
        assertTrue(hub.get().findViewById(R.id.screen_firmware_update_title_updatecomplete).isShown());
    }

    @Test
    public void aCorruptedPackageIsRefused() throws Exception {
        RandomAccessFile stored = new RandomAccessFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware/34_7.4.9.mxu"), "rw");
        stored.seek(20);
        // XOR with the nonzero mask 0x5A always changes the byte at offset 20, so the file no
        // longer matches its package.
        stored.write(stored.read() ^ 0x5A);
        stored.close();
        hub.get().findViewById(R.id.screen_firmware_button_uptodate_ok).performClick();
        // The package is checked on a thread of its own, which drops the status when it refuses it.
        for (int i = 0; i < 40 && FirmwareUpdate.getFirmwareStatus(paired.band) != null; i++) {
            Thread.sleep(50);
        }
        assertTrue(sending(false));
        assertNull(FirmwareUpdate.getFirmwareStatus(paired.band));
    }

    /** Waits until the watch's link holds a package for the transfer, or (expected false) until it is clear it does not. */
    private boolean sending(boolean expected) throws Exception {
        // Stops as soon as the link's state equals the expected one, or after 40 × 50 ms, and then
        // reports whether it matches.
        for (int i = 0; i < 40 && paired.band.sendingMxu() != expected; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return paired.band.sendingMxu() == expected;
    }
}
