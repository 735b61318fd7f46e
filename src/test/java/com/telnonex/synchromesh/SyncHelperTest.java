package com.telnonex.synchromesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.DataFormat.GoalType;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.band.LibraryMain;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.SummaryInterval;
import com.telnonex.band.Synchronizer;
import com.telnonex.band.UserSettings;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.data.GeoLocation;
import com.telnonex.firmware.Rc4Cipher;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.Record;
import com.telnonex.info.records.StepRecord;
import com.telnonex.info.records.SummaryRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import standin.StandInWatch;
import standin.WatchRadio;

/**
 * The sync engine as the library runs it for a newly paired watch, against the stand-in watch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncHelperTest {

    private final StandInWatch watch = new StandInWatch();
    private final LinkedBlockingQueue<BandEvent> events = new LinkedBlockingQueue<BandEvent>();
    private final Calendar yesterday = Calendar.getInstance();
    private WatchRadio radio;
    private final BandEventListener listener = new BandEventListener() {
        @Override
        public void bandEvent(BandEvent event) {
            events.add(event);
        }
    };

    /**
     * The watch (hardware 14: firmware is downloaded, then activated) logged 3 minutes of 100
     * steps yesterday at 9:00; it is paired and synced once.
     */
    @Before
    public void pairAndSync() throws Exception {
        watch.hardwarePlatform = 14;
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 9);
        yesterday.set(Calendar.MINUTE, 0);
        EpochRecord epoch = new EpochRecord();
        epoch.epochTimestamp = (int) (yesterday.getTimeInMillis() / 1000);
        epoch.recordId = 1;
        watch.addRecord(encode(epoch));
        for (int minute = 0; minute < 3; minute++) {
            StepRecord steps = new StepRecord();
            steps.offset = minute * 60;
            steps.measuredSteps = 100;
            steps.measuredDistanceM = 70;
            steps.measuredActiveTimeS = 50;
            watch.addRecord(encode(steps));
        }
        radio = new WatchRadio(watch);
        LibraryMain.init(RuntimeEnvironment.getApplication(), "sync-test.db", null);
        Synchronizer.getSynchronizer().setBandEventListener(listener);
        WirelessDeviceFinder finder = WirelessDeviceFinder.getWirelessDeviceFinder();
        finder.setBandEventListener(listener);
        finder.startDiscoveryAndPairOfNewDevice();
        await(BandNotification.SYNC_END_OK);
    }

    @After
    public void stop() {
        LibraryMain.term();
        radio.shutdown();
    }

    @Test
    public void pairedWatchSyncsItsStepsIntoTheDatabase() {
        assertEquals(300, stepsYesterday());
    }

    private int stepsYesterday() {
        return Database.database().activitySummaryForYearMonthDay(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH), TimeMode.HOST_LOCAL)
                .totalSteps();
    }

    @Test
    public void atTheNextStartTheWatchIsFoundAgainAndItsNewRecordsSynced() throws Exception {
        LibraryMain.term();
        syncFiftyMoreStepsAtTheNextStart();
        assertEquals(350, stepsYesterday());
    }

    @Test
    public void aWatchBeforeFirmware7_3SyncsTheRecordsAfterItsShorterSummary() throws Exception {
        LibraryMain.term();
        watch.firmwareMinor = 2; // 7.2.10: its summaries are getSize() bytes, the last byte came with 7.3
        watch.firmwareBuild = 10;
        byte[] summary = new byte[16];
        new SummaryRecord().toByteArray(summary, 0);
        watch.addRecord(Arrays.copyOf(summary, new SummaryRecord().getSize()));
        syncFiftyMoreStepsAtTheNextStart();
        assertEquals(350, stepsYesterday());
    }

    /** The watch logs 50 more steps ten minutes after yesterday's first; the library starts again and syncs. */
    private void syncFiftyMoreStepsAtTheNextStart() throws InterruptedException {
        StepRecord steps = new StepRecord();
        steps.offset = 600;
        steps.measuredSteps = 50;
        watch.addRecord(encode(steps));
        events.clear();
        LibraryMain.init(RuntimeEnvironment.getApplication(), "sync-test.db", null);
        Synchronizer.getSynchronizer().setBandEventListener(listener);
        await(BandNotification.SYNC_END_OK);
    }

    @Test
    public void alarmAndGoalSetInTheAppReachTheWatchOnTheNextSync() throws Exception {
        Database db = Database.database();
        UserSettings settings = db.userConfig();
        AlarmSet alarms = settings.alarms();
        Alarm alarm = alarms.getAlarm(0);
        alarm.setDayMask(0x7F);
        alarm.setMinutesPastMidnightStartAndStopTime(420, 450);
        alarm.setEnabled(true);
        alarm.setInUse(true);
        alarms.setAlarm(0, alarm);
        settings.setAlarms(alarms);
        SleepConfig goal = settings.goal();
        goal.setCompletedThreshold(12345);
        goal.setType(GoalType.STEPS);
        settings.setGoal(goal);
        db.setUserConfig(settings);

        await(BandNotification.SYNC_END_OK);
        synchronized (watch) {
            byte[] alarmsSent = watch.lastRequest.get(0x1C);
            assertEquals(450, ByteBuffer.wrap(alarmsSent).getShort(2) & 0xFFF);
            byte[] goalSent = watch.lastRequest.get(0x0A);
            assertEquals(12345, ByteBuffer.wrap(goalSent).getShort(9));
        }
    }

    @Test
    public void handAlignmentReachesTheWatch() {
        Band band = (Band) Database.database().deviceListSortedBy(SortOrder.PRIORITY, true)[0];
        assertEquals(ResultCode.OK, band.beginHandAlignment());
        assertEquals(0xFF00, register(61));
        assertEquals(ResultCode.OK, band.adjustHandAlignmentBySteps(SummaryInterval.HOUR, (byte) 5));
        assertEquals(0x0105, register(61));
        assertEquals(ResultCode.OK, band.saveHandAlignment());
        assertEquals(0xFF01, register(61));
    }

    @Test
    public void firmwarePackageReachesTheWatch() throws Exception {
        Band band = (Band) Database.database().deviceListSortedBy(SortOrder.PRIORITY, true)[0];
        assertEquals(ResultCode.OK, band.downloadFirmwareFromMxuPackage(mxuPackage()));
        await(BandNotification.FIRMWARE_DOWNLOAD_COMPLETE);
        assertEquals(ResultCode.OK, band.activateFirmware());
        synchronized (watch) {
            assertTrue(new String(watch.firmware.toByteArray(), "ISO-8859-1").contains("\u0031\u0040\u0000\u0024\u00B0\u0013"));
        }
    }

    /** A package as the app bundles it: RC4 over gzip over tar {application image, RAM BSL image}. */
    private static byte[] mxuPackage() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(gz));
        for (String[] entry : new String[][] {{"app.txt", "; APP_VER = 2.1.8\n; HW_VER = 14\n@4400\n31 40 00 24 B0 13\nq\n"},
                {"bsl.txt", "; BSL = 1\n@2000\n0A 0B 0C\nq\n"}}) {
            byte[] data = entry[1].getBytes("US-ASCII");
            tar.putNextEntry(new TarEntry(TarHeader.createHeader(entry[0], data.length, 0, false, 0644)));
            tar.write(data);
        }
        tar.close();
        return new Rc4Cipher(new byte[16]).encrypt(gz.toByteArray());
    }

    @Test
    public void aRecordHandedToTheSyncEngineOutsideASyncSessionIsRefused() {
        com.telnonex.synchromesh.Synchronizer engine = new com.telnonex.synchromesh.Synchronizer(null, "sync-test.db",
                BandServices.PlatformType.ON_ANDROID, new GeoLocation());
        assertFalse(engine.processRecord(new StepRecord(), 100, true));
    }

    private int register(int number) {
        synchronized (watch) {
            return watch.registers.get(number);
        }
    }

    private void await(BandNotification what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        BandEvent e;
        do {
            e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no " + what, e);
        } while (e.event != what);
    }

    private static byte[] encode(Record r) {
        byte[] b = new byte[r.getSize()];
        r.toByteArray(b, 0);
        return b;
    }
}
