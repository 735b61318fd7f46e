/*
 * Robolectric tests of ActivityStore2, each on a newly opened store. openStore resets the
 * singleton so every test gets a new instance, and storeDay writes four one-minute monitor slots
 * through DataAccessManager. The tests read those slots back through a day rollup, hourly buckets,
 * a half-hour day summary and the earliest-timestamp query. Other tests cover stat records,
 * analytics samples, the sleep threshold with no default user, and upgrading a file rewound to
 * schema version 65.
 */
package com.telnonex.data;

import android.app.Application;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.store.adapter.DailySummaryAdapter;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityStoreTest {
    /**
     * Epoch seconds for the test day as TimeUtils computes them; the tests add plain second
     * offsets to it, so 3600 is one hour in and 86400 is the next day.
     */
    static final long DAY = TimeUtils.epochForLocalDate(new LocalDate(2024, 3, 10));

    /** Opens the store as LibraryMain.init does, on a fresh database file. */
    static ActivityStore2 openStore() {
        ActivityOpenHelper.setContext(RuntimeEnvironment.getApplication());
        // Releasing the singleton first makes getInstance build a new store instead of returning
        // the one from the previous test.
        ActivityStore2.releaseSingleton();
        return ActivityStore2.getInstance();
    }

    /** A one-minute band slot as DbInserter builds it. */
    static MonitorSlot slot(ActivityStore2 store, long id, long time, int steps) {
        // The slot is attributed to the first USER generator, and that generator's dbid and
        // priority are copied onto it.
        Generator user = store.genStore().getFirstOfType(GeneratorType.USER);
        MonitorSlot s = new MonitorSlot();
        s.setTimestamp(time);
        s.setGeneratorId(user.dbid());
        s.setUniqueId(id);
        s.setUtOffset(0);
        s.setUserGeneratorPriority(user.priority());
        s.setSteps(steps);
        // Distance and calories scale with steps: 100 steps give 70 m and 5 kcal, and each slot
        // counts 60 s of active time.
        s.setDistanceM(steps * 0.7);
        s.setKcals(steps * 0.05);
        s.setActiveTime(60);
        return s;
    }

    /**
     * Every save must return true, including the second slot in an already stored minute, so
     * conflict resolution has to accept that case rather than fail.
     */
    static void storeDay(ActivityStore2 store) {
        DataAccessManager dam = new DataAccessManager(store);
        assertTrue(dam.resolveAnyConflictAndSave(slot(store, 1, DAY + 3600, 100)));
        // Slot 2 lies ten seconds after slot 1, with its own unique id.
        assertTrue(dam.resolveAnyConflictAndSave(slot(store, 2, DAY + 3610, 100)));   // same minute again
        assertTrue(dam.resolveAnyConflictAndSave(slot(store, 3, DAY + 7200, 250)));
        assertTrue(dam.resolveAnyConflictAndSave(slot(store, 4, DAY + 86400 + 60, 999)));  // next day
    }

    @Test
    public void storesAndRollsUpADayOfSlots() {
        ActivityStore2 store = openStore();
        // A newly opened store reports schema version 72.
        assertEquals(72, store.getVersion());
        storeDay(store);

        ActivitySummary3 sum = new ActivitySummary3();
        // The expected totals are 350 = 100 + 250, so the repeated minute is not added twice and
        // the next day's 999 steps fall outside the range; 120 s of active time is two slots of 60
        // s.
        assertTrue(new DataAccessManager(store).rollupActivity(new LocalDate(2024, 3, 10), new LocalDate(2024, 3, 11), sum));
        assertEquals(350, sum.nStepsTotal);
        assertEquals(1, sum.nDaysWithData);
        assertEquals(120, sum.nActiveTimeTotal);
    }

    @Test
    public void statRecordsReadBackAsStored() {
        ActivityStore2 store = openStore();
        ActivityTotals in = new ActivityTotals();
        in.generatorId = 2;
        in.timestamp = DAY;
        in.secondsActive = 30;
        in.secondsRest = 40;
        in.secondsIdle = 50;
        assertTrue(store.saveStatRecord(in));

        // The query range of one second either side of DAY brackets the single stored record.
        ActivityTotals[] out = store.getStatRecords(2, DAY - 1, DAY + 1);
        assertEquals(1, out.length);
        assertEquals(DAY, out[0].timestamp);
        assertEquals(30, out[0].secondsActive);
        assertEquals(50, out[0].secondsIdle);
    }

    @Test
    public void bucketsEndWithTheLastBucketWhenASlotLiesPastIt() {
        ActivityStore2 store = openStore();
        storeDay(store);
        ArrayList<SlotType> types = new ArrayList<SlotType>();
        types.add(SlotType.MONITOR);
        // The cursor spans two days, so the next-day slot lies past the last hourly bucket.
        SlotCursor cur = store.slotStore().getSlots(types, DAY, DAY + 2 * 86400);
        // With 3600-second buckets over 86400 seconds there are 24 buckets, and endTime stays at
        // the requested end despite the later slot.
        ActivityBucketizer.BucketSummary day = ActivityBucketizer.bucketizeFromCursor(cur, 3600, DAY, DAY + 86400, TimeZoneAbbrev.UTC);
        cur.close();
        assertEquals(24, day.bucketArray.length);
        assertEquals(DAY + 86400, day.endTime);
    }

    @Test
    public void adapterWithoutAReaderSlotsItsOwnDay() {
        ActivityStore2 store = openStore();
        storeDay(store);
        ActivitySummary day = new ActivitySummary();
        DayActivityReader.create(store, 2024, 3, 10, TimeZoneAbbrev.HLT).make(day);
        com.telnonex.band.ActivitySlotSummary[] slots = new DailySummaryAdapter(day, new DatabaseImpl(StoreNames.ACTIVITY_STORE_NAME))
                .slotSummaryUsingSecondsPerSlot(1800).activitySlotArray();
        assertEquals(48, slots.length);
        // Index 2 covers seconds 3600 to 5400, which holds only the 100-step minute; index 4
        // covers 7200 to 9000 and holds the 250 steps.
        assertEquals(100, slots[2].steps());
        assertEquals(250, slots[4].steps());
    }

    @Test
    public void upgradeFromVersion65KeepsDisplayAndTeamNames() {
        ActivityStore2 store = openStore();
        User user = store.userStore().defaultUser();
        user.profile.setDisplayName("Ann");
        user.profile.setTeamName("Night Owls");
        // The names are saved under schema 72 first, so only the upgrade path decides whether they
        // survive.
        store.userStore().upsertUser(user);
        // Take the file back to version 65: TUser and TAdmin as they were, and none of what
        // to_66..to_72 add.
        ActivityDatabase db = store.db();
        for (String col : new String[]{"tUserProfileTimestamp", "bDefaultRecordingNameEnabled", "szDefaultRecordingNameFormat",
                "bDefaultGenNameEnabled", "szDefaultGenNameFormat", "eSleepMeasurementSite", "bRMRCaloriesEnabled",
                "nSleepStopStepThreshold", "bPreferredTimezonesEnabled", "szPreferredTimezoneList"})
            db.execSQL("ALTER TABLE TUser DROP COLUMN " + col);
        db.execSQL("DROP TABLE TAdmin");
        // TAdmin is rebuilt with the older column set, and the following insert gives it one row
        // of column defaults.
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %d',szDefaultBandNameFormat TEXT DEFAULT 'Band %d',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
        db.execSQL("INSERT INTO TAdmin DEFAULT VALUES");
        for (String col : new String[]{"nMaxPreferredTimezones", "szPreferredTimezoneList", "bPreferredTimezonesEnabled", "tLastSuccessfulSyncTime"})
            db.execSQL("ALTER TABLE TGenerator DROP COLUMN " + col);
        db.execSQL("ALTER TABLE TRecordingTimed DROP COLUMN nActivityTypeSummary");
        for (String table : new String[]{"TUserPreferredTimezone", "TAnalytics", "TSensors", "TUV", "THRMSession", "THRMSlots",
                "TBLEStats", "TSensorStats", "TMarkerErrorLogs"})
            db.execSQL("DROP TABLE " + table);
        // The version must be set before closing, so the next open sees 65 and runs the upgrade to
        // 72.
        db.setVersion(65);
        store.close();

        store = openStore();
        assertEquals(72, store.getVersion());
        user = store.userStore().defaultUser();
        assertEquals("Ann", user.profile().displayName());
        assertEquals("Night Owls", user.profile().teamName());
    }

    @Test
    public void sleepStopThresholdReadsWithNoDefaultUser() {
        ActivityStore2 store = openStore();
        // With the default user deleted, the threshold must still read, and it comes back as 0.
        assertTrue(store.userStore().deleteUser(store.userStore().defaultUser()));
        assertEquals(0, store.sleepStopStepThreshold());
    }

    @Test
    public void earliestSlotTimeIsTheStoredSecond() {
        ActivityStore2 store = openStore();
        storeDay(store);
        // The delta of 0.0 requires the exact stored second DAY + 3600, with no rounding to a
        // minute or a day.
        assertEquals(DAY + 3600, store.returnEarliestTimeStampFromTSLOTTable(), 0.0);
    }

    @Test
    public void earliestAnalyticsTimeIsTheStoredSecond() {
        ActivityStore2 store = openStore();
        BeatSample sample = new BeatSample();
        sample.generatorId = 2;
        sample.timestamp = DAY + 3600;
        assertTrue(store.saveAnalyticsInfo(sample));
        // The same exact-second rule applies to the analytics table.
        assertEquals(DAY + 3600, store.returnEarliestTimeStampFromTAnalyticsTable(), 0.0);
    }
}
