/*
 * Persists device activity data to an SQLite-backed store. Sensor, battery, heart-rate, statistics
 * and error samples each become one row in their own table, while calibration state,
 * band-local-time offsets and hardware personalities use lookup-then-update-or-insert logic. One
 * shared instance per store name is handed out through synchronized getInstance methods, and every
 * query goes through the inherited db handle. Time-zone offsets are resolved from TBandLocalTime
 * rows against a timestamp, falling back to the host offset when no row applies. Compiled
 * statements are created lazily and are closed through the override hooks.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.telnonex.core.values.Pair2;
import com.telnonex.m.settings.ProductionInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivityStore2 extends ActivityStore {
    /**
     * Name the current singleton was opened with; getInstance compares against it to decide
     * whether to reuse, replace or reject.
     */
    private static String theName;
    /**
     * Shared instance; cleared by releaseSingleton so the next getInstance call opens a fresh
     * store.
     */
    private static ActivityStore2 theInstance;

    private ActivityStore2(String openFileName) {
        super(openFileName);
    }

    /**
     * The first call creates the instance under the given name and runs postInitFixup. A later
     * call with the same name reuses it. A different name is accepted only when it is
     * StoreNames.ACTIVITY_STORE_NAME, which replaces the instance; any other name throws
     * AssertionError. So a store opened under a custom name can be swapped back to the default,
     * but never to another custom name.
     */
    public static synchronized ActivityStore2 getInstance(String name) {
        if (null == theInstance) {
            theInstance = new ActivityStore2(name);
            theName = name;
            theInstance.postInitFixup();
        } else if (!theName.equals(name)) {
            if (name.equals(StoreNames.ACTIVITY_STORE_NAME)) {
                theInstance = new ActivityStore2(name);
                theName = name;
                theInstance.postInitFixup();
            } else
                throw new AssertionError();
        }
        return theInstance;
    }

    /**
     * With no name yet, or with the default name already active, this delegates to the named
     * overload, which creates the store on the first call. When a custom-named store is active,
     * that instance is returned as is, so callers do not force it back to the default.
     */
    public static synchronized ActivityStore2 getInstance() {
        if (null == theName || theName.equals(StoreNames.ACTIVITY_STORE_NAME))
            return getInstance(StoreNames.ACTIVITY_STORE_NAME);
        return theInstance;
    }

    /**
     * Drops only the reference; compiled statements and the database are not closed here.
     */
    static synchronized void releaseSingleton() {
        theInstance = null;
    }

    /**
     * Calibration rows with eType 1 hold the stride table for a user; this reads its timestamp
     * column.
     */
    public long getStrideTableTimestampForUser(long userId) {
        // TCalibration(_userId, eType, tTimestamp, nDataLength, blobData)
        return db.longForQuery("TCalibration", "tTimestamp", "_userId=? AND eType=1",
                new String[] { String.valueOf(userId) });
    }

    /**
     * The row is created first if missing, so the update targets exactly one row. The result is
     * true only when exactly one row changed.
     */
    public boolean setStrideTableTimestampForUser(long userId, int timestampMinutes) {
        ContentValues cv = new ContentValues();
        cv.put("tTimestamp", timestampMinutes);
        if (createCalibrationEntryForUser(userId)) {
            return 1 == db.update("TCalibration", cv, "_userId=? AND eType=1", new String[] { String.valueOf(userId) });
        }
        return false;
    }

    /**
     * Reads the stored byte length, which setCalibrationStateBytesForUser keeps equal to the
     * blob's length.
     */
    public int getCalibrationStateLengthForUser(long userId) {
        // TCalibration(_userId, eType, tTimestamp, nDataLength, blobData)
        return db.intForQuery("TCalibration", "nDataLength", "_userId=? AND eType=1",
                new String[] { String.valueOf(userId) });
    }

    public byte[] getCalibrationStateBytesForUser(long userId) {
        // TCalibration(_userId, eType, tTimestamp, nDataLength, blobData)
        return db.blobForQuery("TCalibration", "blobData", "_userId=? AND eType=1",
                new String[] { String.valueOf(userId) });
    }

    /**
     * The declared length must match the array; a mismatch throws AssertionError before anything
     * is written. The row is created on demand, and the && stops the update from running when that
     * insert fails.
     */
    public boolean setCalibrationStateBytesForUser(long userId, int len, byte[] blob) {
        if (len != blob.length) {
            throw new AssertionError();
        }
        ContentValues cv = new ContentValues();
        cv.put("nDataLength", len);
        cv.put("blobData", blob);
        boolean success = createCalibrationEntryForUser(userId)
                && 1 == db.update("TCalibration", cv, "_userId=? AND eType=1", new String[] { String.valueOf(userId) });
        return success;
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    /**
     * Both overloads pass straight through to the database handle so that long bulk transactions
     * can let other threads in.
     */
    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }

    public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
        return db.yieldIfContendedSafely(sleepAfterYieldDelay);
    }

    /**
     * Resets the pending-calibration flag on every TRecording row, because no where clause is
     * given. It returns true whatever the update count is.
     */
    public boolean clearPendingRecordings() {
        ContentValues cv = new ContentValues();
        cv.put("bCalibrationPending", 0);
        db.update("TRecording", cv, null, null);
        return true;
    }

    public long upsertSlot(Slot slot) {
        return slotStore().upsertSlot(slot);
    }

    /**
     * Appends an error row; the insert result is not checked.
     */
    public void addError(long timestamp, String message, String logging) {
        ContentValues values = new ContentValues();

        values.put("tTimestamp", timestamp);
        values.put("szErrorMessage", message);
        values.put("szAdditionalInfo", logging);

        db.insert("TError", values);
    }

    // ------------
    private ActivityStatement offsetFromBLT;
    /**
     * Compiled statements held for reuse; closeAllCompiledStatements closes them and sets them to
     * null.
     */
    private ActivityStatement offsetForLast;
    /**
     * Compiled lazily by mostRecentBLT and released by closeCompiledSyncStatements.
     */
    private ActivityStatement getRecentBLT;

    public int gmtFromSlotClosestToTime(long timestamp) {
        return gmtFromSlotClosestToTime(timestamp, false);
    }

    /**
     * In exact mode, all rows are loaded ordered by band local time (tTimestamp plus offset), and
     * the offset of the last row whose local time does not exceed timestamp is chosen. For
     * example, with blt values 100, 200 and 300 and timestamp 250, the loop stops at index 2,
     * steps back to 1 and returns that row's offset. In non-exact mode, the most recent row at or
     * before timestamp is used, in GMT order.
     */
    public int gmtFromSlotClosestToTime(long timestamp, boolean exact) {
        if (exact) {
            Cursor cursor = db.query("TBandLocalTime",
                    new String[] { "tTimestamp+nOffsetFromGmtSecs as blt", "tTimestamp", "nOffsetFromGmtSecs" }, null, null, null,
                    null, "blt", null);
            BltRow[] blts = new BltRow[cursor.getCount()];
            int count = 0;
            while (cursor.moveToNext()) {
                BltRow br = new BltRow();
                br.blt = cursor.getLong(0);
                br.gmt = cursor.getLong(1);
                br.offset = cursor.getInt(2);
                blts[count++] = br;
            }
            cursor.close();
            int i;
            // The index ends one before the first row whose blt is later than timestamp. It
            // becomes -1 when even the first row is later, and equals the length when no row is
            // later.
            for (i = 0; i < blts.length; i++) {
                if (blts[i].blt > timestamp) {
                    --i;
                    break;
                }
            }
            // With no rows at all, the host's own offset is the only source.
            if (blts.length == 0) {
                // 0 entries, use host
                return TimeUtils.hostGmtOffset();
            } else if (i == -1 || blts.length == 1) {
                // one entry, both before first and after last return first
                return blts[0].offset;
            } else if (i == blts.length) {
                // after last, if offset change occurred before use earlier otherwise use last.
                i = blts.length - 1;
                // Rows sorted by local time can have their GMT order reversed when the offset
                // dropped between them. In that case, the earlier row wins once its GMT plus the
                // last offset has been reached.
                if (blts[i - 1].gmt > blts[i].gmt) {
                    // over bridge, pick earlier or next
                    if (blts[i - 1].gmt + blts[i].offset <= timestamp)
                        return blts[i - 1].offset;
                    else
                        return blts[i].offset;
                } else {
                    return blts[i].offset;
                }
            } else {
                // Normal case: timestamp falls between two rows, so the row at or before it
                // applies.
                return blts[i].offset;
            }
        } else {
            // The newest row with tTimestamp at or before timestamp is chosen. For example, with
            // rows at 1000 (offset 3600) and 5000 (offset 7200), timestamp 4000 gives 3600.
            Cursor cursor = db.query("TBandLocalTime", new String[] { "nOffsetFromGmtSecs" }, "tTimestamp<=?",
                    new String[] { String.valueOf(timestamp) }, null, null, "tTimestamp DESC", "1");
            int offset;
            if (cursor == null) {
                offset = TimeUtils.hostGmtOffset();
            } else if (cursor.moveToFirst()) {
                offset = cursor.getInt(0);
            } else {
                cursor.close();
                // No row precedes timestamp, so the earliest row is used if timestamp lies before
                // it. With the rows above, timestamp 500 gives 3600. An empty table falls through
                // to the host offset.
                cursor = db.query("TBandLocalTime", new String[] { "tTimestamp", "nOffsetFromGmtSecs" }, null, null, null, null,
                        "tTimestamp ASC", "1");
                if (cursor.moveToFirst() && timestamp < cursor.getLong(0)) {
                    offset = cursor.getInt(1);
                } else {
                    offset = TimeUtils.hostGmtOffset();
                }
            }
            cursor.close();
            return offset;
        }
    }

    /**
     * The statement is compiled on the first call and kept until closeCompiledSyncStatements. The
     * hasAny flag tells an empty table apart from a real result, and an empty table yields -1.
     */
    public int mostRecentBLT() {
        if (null == getRecentBLT)
            getRecentBLT = db.getCompiledStatement(
                    "SELECT nOffsetFromGmtSecs" +
                            " FROM TBandLocalTime ORDER BY tTimestamp DESC LIMIT 1");
        boolean hasAny[] = new boolean[1];
        int offset = getRecentBLT.simpleQueryForInt(hasAny);
        return hasAny[0] ? offset : -1;
    }

    /**
     * Upserts by exact timestamp. The existence check uses the returned tTimestamp being positive.
     * The return value is the update count when a row existed, or the insert's result otherwise.
     */
    public long storeNewBLT(long timestamp, int gmtOffsetSec) {
        ContentValues values = new ContentValues();
        values.put("tTimestamp", timestamp);
        values.put("nOffsetFromGmtSecs", gmtOffsetSec);
        String limit[] = new String[] { String.valueOf(timestamp) };
        if (db.longForQuery("TBandLocalTime", "tTimestamp", "tTimestamp=?", limit) > 0)
            return db.update("TBandLocalTime", values, "tTimestamp=?", limit);
        else
            return db.insert("TBandLocalTime", values);
    }

    /**
     * Each save method below follows the same pattern: a null sample returns false without
     * touching the database, and otherwise success means the insert did not return a negative id.
     */
    public boolean saveBatteryInfo(BatterySample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("nPercent", sample.percentCharge);
            values.put("nVoltage", sample.voltage);
            success = db.insert("TBattery", values) >= 0;
        }
        return success;
    }

    public boolean saveAnalyticsInfo(BeatSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fBeatError", sample.beaterror);
            values.put("fRate", sample.rate);
            values.put("fAmplitude", sample.amplitude);
            success = db.insert("TAnalytics", values) >= 0;
        }
        return success;
    }

    public boolean saveSensorsInfo(EnvironmentSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmAbsPressure", sample.mAbsPressure);
            values.put("fmAltMeter", sample.mAltMeter);
            values.put("fmTempCelsius", sample.mTempCelsius);
            success = db.insert("TSensors", values) >= 0;
        }
        return success;
    }

    /**
     * Temperature, pressure and altitude samples all share TSensors with the combined environment
     * samples. The columns they do not measure are written as 0, so every row has all three
     * values.
     */
    public boolean saveTemperatureInfo(TemperatureSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmTempCelsius", sample.mTempCelsius);
            values.put("fmAbsPressure", 0);
            values.put("fmAltMeter", 0);
            success = db.insert("TSensors", values) >= 0;
        }
        return success;
    }

    public boolean savePressureInfo(PressureSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmAbsPressure", sample.mAbsPressure);
            values.put("fmTempCelsius", 0);
            values.put("fmAltMeter", 0);
            success = db.insert("TSensors", values) >= 0;
        }
        return success;
    }

    public boolean saveAltitudeInfo(AltitudeSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmAltMeter", sample.mAltMeter);
            values.put("fmTempCelsius", 0);
            values.put("fmAbsPressure", 0);
            success = db.insert("TSensors", values) >= 0;
        }
        return success;
    }

    public double returnEarliestTimeStampFromTSLOTTable() {
        return db.returnEarliestTimeStampFromTSLOTTable();
    }

    public long returnEarliestTimeStampFromTSensorStatsTable() {
        return db.returnEarliestTimeStampFromTSensorStatsTable();
    }

    public double returnEarliestTimeStampFromTAnalyticsTable() {
        return db.returnEarliestTimeStampFromTAnalyticsTable();
    }

    public boolean saveHRM(HeartRateSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmHRM", sample.mHRM);
            success = db.insert("THRMSlots", values) >= 0;
        }
        return success;
    }

    /**
     * Unlike saveHRM, this records the session id the sample belongs to, and it inserts through
     * the database's cloud-specific insert rather than a plain insert.
     */
    public boolean saveHRMFromCloud(HeartRateSample sample, long idSession) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("_idSession", idSession);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmHRM", sample.mHRM);
            success = db.insertHRMFromCloud(values) >= 0;
        }
        return success;
    }

    public boolean saveHRMSession(RecordingSpan sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestampStart", sample.timestampStart);
            values.put("tTimestampStop", sample.timestampStop);
            success = db.insert("THRMSession", values) >= 0;
        }
        return success;
    }

    /**
     * Returns the database's result for the new session, or 0 when the sample is null. Callers can
     * use it as the session id passed to saveHRMFromCloud.
     */
    public long saveHRMSessionFromCloud(RecordingSpan sample) {
        long session = 0;
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestampStart", sample.timestampStart);
            values.put("tTimestampStop", sample.timestampStop);
            session = db.insertHRMSessionsFromCloud(values);
        }
        return session;
    }

    public List<RecordingSpan> returnAllHRMSessionFromDatabase() {
        return db.returnAllHRMSessionFromDatabase();
    }

    public List<RecordingSpan> returnHRMSessionFromDatabase(long startTimestamp, long endTimestamp) {
        return db.returnHRMSessionFromDatabase(startTimestamp, endTimestamp);
    }

    public List<HeartRateSample> returnHRMSlotFromDatabase(long idSession) {
        return db.returnHRMSlotsFromDatabase(idSession);
    }

    public List<BeatSample> returnAnalyticsFromDatabase(long timeWindowRequest, long expiry) {
        return db.returnAnalyticsFromDatabase(timeWindowRequest, expiry);
    }

    public boolean saveBLEStats(DailyActivityCounts sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("countConnected", sample.getCountConnected());
            values.put("countAdvFast", sample.getCountAdvFast());
            values.put("countAdvSlow", sample.getCountAdvSlow());
            values.put("countSleep", sample.getCountSleep());
            values.put("countConnectedSlow", sample.getCountConnectedSlow());

            values.put("minsConnected", sample.getMinsConnected());
            values.put("minsAdvFast", sample.getMinsAdvFast());
            values.put("minsAdvSlow", sample.getMinsAdvSlow());
            values.put("minsSleep", sample.getMinsSleep());
            values.put("minsConnectedSlow", sample.getMinsConnectedSlow());

            success = db.insert("TBLEStats", values) >= 0;
        }
        return success;
    }

    public boolean saveSensorStat(DeviceUsage sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            // The getter's value is stored in the lcdReferencesSecs column.
            values.put("lcdReferencesSecs", sample.getLcdRefreshSecs());
            values.put("uvOnSecs", sample.getUvOnSecs());
            values.put("pressureOnSecs", sample.getPressureOnSecs());
            values.put("magnetoOnSecs", sample.getMagnetoOnSecs());
            values.put("floors", sample.getFloors());

            success = db.insert("TSensorStats", values) >= 0;
        }
        return success;
    }

    public boolean saveMarkerError(long errorTime, int errorTypeInt) {
        ContentValues values = new ContentValues();
        values.put("tTimestamp", errorTime);
        values.put("errorType", errorTypeInt);

        return db.insert("TMarkerErrorLogs", values) >= 0;
    }

    // Below save UV and Stats to data base
    public boolean saveSensorUV(UvSample sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("fmUV", sample.mUV);

            success = db.insert("TUV", values) >= 0;
        }
        return success;
    }

    public boolean saveDeviceHardwareStats(GeneratorStatus sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("nVibratorOnSecs", sample.vibratorOnSecs);
            values.put("nLedOnSecs", sample.ledOnSecs);
            values.put("nGmtOffset", sample.gmtOffset);

            success = db.insert("THardwareStats", values) >= 0;
        }
        return success;
    }

    // Below save activity totals in TStatRec table
    public boolean saveStatRecord(ActivityTotals sample) {
        boolean success = sample != null;
        if (success) {
            ContentValues values = new ContentValues();
            values.put("_generatorId", sample.generatorId);
            values.put("tTimestamp", sample.timestamp);
            values.put("nSecondsActive", sample.secondsActive);
            values.put("nSecondsRest", sample.secondsRest);
            values.put("nSecondsIdle", sample.secondsIdle);

            success = db.insert("TStatRec", values) >= 0;
        }
        return success;
    }

    /*
     *  Log a diagnostic based on a format and positional args
     */
    public boolean log(String format, Object... args) {
        // The %q, %Q and %z specifiers are turned into %s so that String.format accepts them. For
        // example, "id=%q" with argument 7 logs "id=7".
        return log(String.format(format.replaceAll("%[qQz]", "%s"), args));
    }

    /*
     * Log the diagnostic
     */
    boolean log(String text) {
        // The insert and the trimming run in one transaction, so the log is never left
        // half-trimmed. After inserting row id N, rows with ids below N minus 1025 are deleted,
        // keeping the log bounded to about its latest 1025 entries. When the insert fails, the
        // transaction ends without being marked successful and is therefore rolled back.
        ContentValues values = new ContentValues();
        values.put("tTimestamp", TimeUtils.time());
        values.put("szText", text);
        boolean success;
        db.beginTransaction();
        long id = db.insert("TLog", values);
        if (id > 0) {
            db.delete("TLog", "_id < ? - 1024", new String[] { String.valueOf(id) });
            db.setTransactionSuccessful();
            success = true;
        } else {
            success = false;
        }
        db.endTransaction();
        return success;
    }

    /**
     * Update-then-insert: the four key columns are added to the values only on the insert path,
     * because the update already matches on them through the where clause.
     */
    public void setHardwarePersonality(int hardwareId, int brandId, int modelId, int personalityType, byte[] blob) {
        ContentValues cv = new ContentValues();
        cv.put("blob", blob);
        if (0 == db.update("THardwarePersonality", cv,
                "nHardwarePlatform=? AND nBrand=? AND nModel=? AND nPersonalityType=?",
                new String[] { String.valueOf(hardwareId), String.valueOf(brandId), String.valueOf(modelId),
                        String.valueOf(personalityType) })) {
            // nothing got updated, insert an new one, otherwise we're done
            cv.put("nHardwarePlatform", hardwareId);
            cv.put("nBrand", brandId);
            cv.put("nModel", modelId);
            cv.put("nPersonalityType", personalityType);
            db.insert("THardwarePersonality", cv);
        }
    }

    public List<Pair2<Integer, byte[]>> getHardwarePersonality(Generator gen) {
        ProductionInfo pi = gen.productionInfo();
        // Brand and model come from the generator's production info, and the hardware platform
        // comes from the generator itself.
        return getHardwarePersonality(gen.hwPlatformId(), pi.brandId(), pi.modelId());
    }

    /*
     * A personality is specific to each hardware model, brand
     */
    public List<Pair2<Integer, byte[]>> getHardwarePersonality(int hardwareId, int brandId, int modelId) {
        // Each personality type stored for this hardware, brand and model becomes one (type, blob)
        // pair. The result is an empty list when none are stored.
        Cursor blobRow = db.query("THardwarePersonality",
                new String[] { "nPersonalityType", "blob" },
                "nHardwarePlatform=? AND nBrand=? AND nModel=?",
                new String[] { String.valueOf(hardwareId), String.valueOf(brandId), String.valueOf(modelId) },
                null, null, null);
        List<Pair2<Integer, byte[]>> pairs = new ArrayList<Pair2<Integer, byte[]>>(blobRow.getCount());
        while (blobRow.moveToNext()) {
            pairs.add(new Pair2<Integer, byte[]>(blobRow.getInt(0), blobRow.getBlob(1)));
        }
        return pairs;
    }

    //static trigger
    static {
        // Runs once when this class is initialized, so the related stores are always initialized
        // before any ActivityStore2 is created.
        firstCallAtStartup();
    }

    // Forces the related store classes to run their static initialization first.
    private static boolean firstCallAtStartup() {
        GeneratorStore.static_initializer();
        SlotStore.static_initializer();
        RecordingStore.static_initializer();
        return true;
    }

    public String getAutoNameFormatString() {
        return userStore().defaultUser().defaultRecordingNameFormat();
    }

    public String getGeneratorAutoNameFormatString() {
        return userStore().defaultUser().defaultGenNameFormat();
    }

    ActivityDatabase db() {
        return db;
    }

    public boolean beginBulkInsertMode() {
        // Dropping indices speeds up large inserts; endBulkInsertMode must be called afterwards to
        // restore them.
        return opener.dropAllIndices();
    }

    public boolean endBulkInsertMode() {
        // The indices are dropped again before the app's indices are recreated, so recreation
        // starts from a known state. ANALYZE then refreshes SQLite's query-planner statistics
        // after the bulk load.
        boolean success = opener.dropAllIndices() && opener.setIndicesForApp();
        if (success)
            db.execSQL("ANALYZE");
        return success;
    }

    // ------------------------------- internal methods ---------------------------------------    

    private boolean createCalibrationEntryForUser(long userId) {
        // The row is inserted only when the count is zero, so repeated calls never create
        // duplicate calibration rows. tTimestamp starts at 0 until a real value is set.
        if (0 == db.longForQuery("TCalibration", "count(*)", "_userId=? AND eType=1", new String[] { String.valueOf(userId) })) {
            ContentValues cv = new ContentValues();
            cv.put("_userId", userId);
            cv.put("eType", 1);
            cv.put("tTimestamp", 0);
            return db.insert("TCalibration", cv) >= 0;
        }
        return true;
    }

    // ------------------------------- internal overrides --------------------------------------

    @Override
    protected void closeCompiledSyncStatements() {
        // Setting the field to null lets mostRecentBLT compile the statement again on its next
        // call.
        if (null != getRecentBLT)
            getRecentBLT.close();
        getRecentBLT = null;
    }

    @Override
    protected void closeAllCompiledStatements() {
        // Sync statements are closed first, then those owned by the slot and recording stores,
        // then this class's own.
        closeCompiledSyncStatements();
        slotStore().closeAllCompiledStatements();
        recordingStore().closeAllCompiledStatements();
        if (null != offsetFromBLT)
            offsetFromBLT.close();
        offsetFromBLT = null;
        if (null != offsetForLast)
            offsetForLast.close();
        offsetForLast = null;
    }


    // ------------------------------------ internal -------------------------------------

    private class BltRow {
        /**
         * Band local time, tTimestamp plus nOffsetFromGmtSecs; the exact lookup sorts and compares
         * on this field.
         */
        long blt;
        /**
         * Raw tTimestamp of the row; the exact lookup compares this field to detect rows whose GMT
         * order runs against their local-time order.
         */
        long gmt;
        int offset;
    }
}
