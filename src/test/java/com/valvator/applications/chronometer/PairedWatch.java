/*
 * A JUnit rule that gives each test a paired, connected watch. Before the test it waits for the
 * app to initialise, builds a radio around a hardware-34 StandInWatch, requires pairing to
 * succeed, takes the highest-priority device as band, and waits up to 30 s for it to connect.
 * After the test it ends the screens, shuts the radio down and terminates the app. request and
 * register read the watch's maps under the watch's own lock, the same lock tests use when they
 * clear lastRequest.
 */
package com.valvator.applications.chronometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.Database;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.StandInWatch;
import standin.WatchRadio;

/** The app started (ChronometerApplication), with the stand-in watch (hardware 34) paired and connected. */
public class PairedWatch extends ExternalResource {

    public final StandInWatch watch = new StandInWatch();
    public Band band;
    public WatchRadio radio;

    @Override
    protected void before() throws Throwable {
        // The platform has to be set before the radio is built and pairing runs.
        watch.hardwarePlatform = 34;
        radio = new WatchRadio(watch);
        ((ChronometerApplication) RuntimeEnvironment.getApplication()).waitForInitted();
        assertEquals(BandNotification.ABDF_PAIRING_SUCCESSFUL, WatchRadio.pairNewWatch());
        // With a single paired watch, the first device sorted by priority is that watch.
        band = (Band) Database.database().deviceListSortedBy(SortOrder.PRIORITY, true)[0];
        // Waits at most 300 × 100 ms, that is 30 s.
        for (int i = 0; i < 300 && !band.connected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(band.connected());
    }

    @Override
    protected void after() {
        Start.endAll();
        radio.shutdown();
        ChronometerApplication.getApplication().term("test");
    }

    /** The last request of this AB id that the watch received, or null. */
    public byte[] request(int id) {
        synchronized (watch) {
            return watch.lastRequest.get(id);
        }
    }

    /**
     * Returns the value the watch holds for a register number, or -1 when none has been written.
     */
    public int register(int number) {
        synchronized (watch) {
            Integer value = watch.registers.get(number);
            return value == null ? -1 : value;
        }
    }
}
