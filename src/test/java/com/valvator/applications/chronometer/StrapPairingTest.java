/*
 * Pairs a heart-rate strap through HeartRateMonitorFragment to the watch that PairedWatch pairs.
 * The test fakes the strap's scan result and hands it to the scan callback the screen registered.
 * It then picks the strap from the list and waits for the request the watch receives. scanCallback
 * is the shared wait for that registration, and it also shows that a scan begins once Bluetooth is
 * turned on late.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valvator.applications.chronometer.fragments.HeartRateMonitorFragment;
import com.valvator.applications.chronometer.newMenu.ScreenNewEmtpyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StrapPairingTest {

    @Rule
    public final PairedWatch paired = new PairedWatch();

    /** The watch's external heart-rate sensor request (AB 0x2E) carries the strap's name. */
    @Test
    public void theStrapFoundInTheScanIsPairedToTheWatch() throws Exception {
        ScreenNewEmtpyActivity activity = Robolectric.buildActivity(ScreenNewEmtpyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenNewEmtpyActivity.class)
                        .putExtra("position", "hrm").putExtra("serial", paired.band.serialNumber())).setup().get();
        // commitNow adds the fragment synchronously, so its views exist right after this line.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.topFragment, new HeartRateMonitorFragment()).commitNow();

        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:0D");
        shadowOf(strap).setName("Strap HR");
        byte[] advertisement = {2, 1, 6, 3, 3, 0x0D, 0x18}; // flags, heart rate service 0x180D
        // parseFromBytes is not public API, so it is reached through reflection to turn the raw
        // advertisement into a ScanRecord.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement));
        // The callback is the one the screen's own scan registered, so this result reaches the
        // screen as a real scan hit would; it carries RSSI -60 and timestamp 0.
        scanCallback().onScanResult(0, new ScanResult(strap, record, -60, 0));

        ListView found = activity.findViewById(R.id.listView);
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        byte[] sent = null;
        // Up to 100 rounds of 50 ms plus a looper idle, about 5 s, for the watch to receive the
        // request; if none arrives, sent stays null and the String constructor throws.
        for (int i = 0; i < 100 && sent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            sent = paired.request(0x2E);
        }
        // ISO-8859-1 maps each byte to one char, so the strap's name reads as the request's
        // leading text.
        assertTrue(new String(sent, "ISO-8859-1").startsWith("Strap HR"));
    }

    /** Opened while Bluetooth is off, the screen starts its scan once Bluetooth is on and it resumes. */
    @Test
    public void theScanStartsWhenBluetoothIsSwitchedOnLater() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // no LE scanner while off
        ActivityController<ScreenNewEmtpyActivity> screen = Robolectric.buildActivity(ScreenNewEmtpyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenNewEmtpyActivity.class)
                        .putExtra("position", "hrm").putExtra("serial", paired.band.serialNumber())).setup();
        screen.get().getSupportFragmentManager().beginTransaction().add(R.id.topFragment, new HeartRateMonitorFragment()).commitNow();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pause and resume run the screen's resume path again, this time with Bluetooth on.
        screen.pause().resume();
        assertNotNull(scanCallback());
    }

    private static ScanCallback scanCallback() throws InterruptedException {
        // Polls up to 100 times every 20 ms, about 2 s, and returns the first registered callback,
        // or null when none appeared.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            if (!shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()) {
                return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            }
        }
        return null;
    }
}
