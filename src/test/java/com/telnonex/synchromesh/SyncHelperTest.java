package com.telnonex.synchromesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.band.LibraryMain;
import com.telnonex.band.Synchronizer;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.Record;
import com.telnonex.info.records.StepRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInWatch;
import standin.WatchRadio;

/**
 * The sync engine run by the library as the app starts it, against the stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncHelperTest {

    private final StandInWatch watch = new StandInWatch();
    private final LinkedBlockingQueue<BandEvent> events = new LinkedBlockingQueue<BandEvent>();
    private WatchRadio radio;

    @Before
    public void pairTheWatch() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 0);
        EpochRecord epoch = new EpochRecord();
        epoch.epochTimestamp = (int) (start.getTimeInMillis() / 1000);
        watch.addRecord(encode(epoch));
        for (int minute = 0; minute < 3; minute++) {
            StepRecord steps = new StepRecord();
            steps.offset = minute;
            steps.measuredSteps = 100;
            steps.measuredDistanceM = 70;
            steps.measuredActiveTimeS = 50;
            watch.addRecord(encode(steps));
        }
        radio = new WatchRadio(watch);
        LibraryMain.init(RuntimeEnvironment.getApplication(), "sync-test.db", null);
        BandEventListener listener = new BandEventListener() {
            @Override
            public void bandEvent(BandEvent event) {
                events.add(event);
            }
        };
        Synchronizer.getSynchronizer().setBandEventListener(listener);
        WirelessDeviceFinder finder = WirelessDeviceFinder.getWirelessDeviceFinder();
        finder.setBandEventListener(listener);
        finder.startDiscoveryAndPairOfNewDevice();
    }

    @After
    public void stop() {
        LibraryMain.term();
        radio.shutdown();
    }

    @Test
    public void pairedWatchSyncsItsStepsIntoTheDatabase() throws Exception {
        await(BandNotification.SYNC_END_OK);
        Calendar day = Calendar.getInstance();
        assertEquals(300, Database.database().activitySummaryForYearMonthDay(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), TimeMode.HOST_LOCAL).totalSteps());
    }

    private BandEvent await(BandNotification what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        BandEvent e;
        do {
            e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no " + what, e);
            System.out.println("EVENT " + e.event + " " + e.param1);
        } while (e.event != what);
        return e;
    }

    private static byte[] encode(Record r) {
        byte[] b = new byte[r.getSize()];
        r.toByteArray(b, 0);
        return b;
    }
}
