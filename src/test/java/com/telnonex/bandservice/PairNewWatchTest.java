/*
 * Runs pairing end to end. A WatchRadio built around a StandInWatch answers the pairing request,
 * and WatchRadio.pairNewWatch reports success. The watch then has to be the only device in the
 * database, with its serial number. tearDown shuts the radio down and calls LibraryMain.term(), so
 * the next test starts with the library closed.
 */
package com.telnonex.bandservice;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.LibraryMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInWatch;
import standin.WatchRadio;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairNewWatchTest {

    /**
     * The radio is kept as a field so that tearDown can shut it down after any assertion fails.
     */
    private WatchRadio radio;

    @After
    public void tearDown() {
        radio.shutdown();
        LibraryMain.term();
    }

    @Test
    public void aNewWatchNearbyIsPairedAndSaved() throws Exception {
        StandInWatch watch = new StandInWatch();
        radio = new WatchRadio(watch);
        LibraryMain.init(RuntimeEnvironment.getApplication(), "pairing.db");
        assertEquals(BandNotification.ABDF_PAIRING_SUCCESSFUL, WatchRadio.pairNewWatch());

        // This sorts by priority with true as the flag. With a single device the order cannot
        // matter; only the count and the serial are checked.
        Device[] devices = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
        assertEquals(1, devices.length);
        assertEquals(watch.serial, devices[0].serialNumber());
    }
}
