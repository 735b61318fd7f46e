/*
 * Reads and writes recordings kept in a SQLite activity database, split between the TRecording
 * base table and per-type derived tables. The recording queries first turn their filters into SQL
 * where clauses and an ORDER BY suffix in build_where_and_order. query_builder then adds each
 * recording type's joins, columns and flag clauses. range_query_builder first fills the temporary
 * table TRangeTemp with the matching IDs, numbered in result order, and selects a window of those
 * numbers. Recording upserts, deletes and slot releases each run in one transaction that is marked
 * successful only when every step reports success, and they report failure as a 0 ID or false.
 * TRangeTemp is dropped and rebuilt by every range query and range count, so those calls share it.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordingStore {

    private final static String  LOG_TAG = "RecordingStore";

    /**
     * All reads, writes and transactions go through this handle, and the temporary table
     * TRangeTemp is created on it.
     */
    private final ActivityDatabase db;
    /**
     * Used only when inserting a new recording, to store its start and end heart-rate slots and
     * get back their IDs.
     */
    private final SlotStore        slotStore;

    public
    RecordingStore(ActivityDatabase db, SlotStore slotStore)
    {
        this.db = db;
        this.slotStore = slotStore;
    }

    /**
     * Main query, which the shorter overloads all reach. Returns a cursor over the rows matching
     * every filter, or null when building the clauses throws. A tMax of 0 turns the time filter
     * off, and any other tMax is exclusive. The pair (first, nCount) = (Integer.MAX_VALUE, 0) asks
     * for every match. Any other pair selects a window by 0-based position in result order, and
     * nCount 0 means only the row at first. The for_native clauses are taken verbatim, and strict
     * matters only together with endTime.
     */
    public
    RecordingCursor
    getRecordings(ArrayList<RecordingType> types, long tMin, long tMax, int first, int nCount, boolean endTime, boolean bIncludeBLT, RecordingFlags flags, ArrayList<RecordingState> desiredStates, long genId, long recordId, boolean reverse, int limit, ArrayList<String> for_native, boolean strict)
    {
        ArrayList<String> where = new ArrayList<String>();
        StringBuilder     ordering = new StringBuilder();
        RecordingQuery    rangeQuery = null;
        Cursor            cursor = null;

        /* Use empty lists in place of null ones. */
		if (types == null) {
			// Later steps call size() and add() on both lists, and an empty types list is filled
			// with default types.
			types = new ArrayList<RecordingType>();
		}
		if (desiredStates == null) {
			desiredStates = new ArrayList<RecordingState>();
		}
		
        try {
            build_where_and_order(types, tMin, tMax, endTime, strict, bIncludeBLT, flags, desiredStates, genId, recordId, reverse, limit, where, ordering);
            // Raw SQL fragments from the caller join the same clause list as the built ones, so
            // they go through the same query building.
            if (for_native != null) where.addAll(for_native);

            // The range path is taken for every pair except (Integer.MAX_VALUE, 0). Its
            // transaction covers both rebuilding TRangeTemp and opening the cursor that joins it.
            if (valid(first, nCount)) {
                db.beginTransaction();
                try {
                    rangeQuery = range_query_builder(first, nCount, types, where, ordering.toString(), flags);
                    cursor = db.rawQuery(rangeQuery.sql(), null);
                    // Moving to the first row makes the cursor run its query while the temp table
                    // and transaction are still live. Stepping back leaves it before the first
                    // row, as a fresh cursor is, so callers can loop with moveToNext.
                    cursor.moveToFirst();
                    cursor.moveToPrevious();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // Full result: no temp table and no transaction are needed.
                rangeQuery = query_builder(types, where, ordering.toString(), flags);
                cursor = db.rawQuery(rangeQuery.sql(), null);
            }
        } catch (ErrorException e) {
            Log.e(LOG_TAG, "Recording store exception", e);
            return null;
        }

        return new RecordingCursor(cursor, rangeQuery);
    }

    /**
     * Same as the main query with strict false, so end-time queries never get the extra clause
     * that lets a zero time match.
     */
    public RecordingCursor getRecordings(final ArrayList<RecordingType> types, final long tMin, final long tMax, final int first, final int nCount, final boolean endTime, final boolean bIncludeBLT, final RecordingFlags flags, final ArrayList<RecordingState> desiredStates,
                                         final long genId, final long recordId, final boolean reverse, final int limit,
                                         final ArrayList<String> for_native) {
        return getRecordings(types, tMin, tMax, first, nCount, endTime, bIncludeBLT, flags,
            desiredStates, genId, recordId, reverse, limit, for_native, false);
    }


    public RecordingCursor getRecordings(final ArrayList<RecordingType> types, final long tMin, final long tMax,
                                         final int first, final int nCount, final boolean endTime,
                                         final boolean bIncludeBLT, final RecordingFlags flags,
                                         final ArrayList<RecordingState> desiredStates,
                                         final long genId, final long recordId, final boolean reverse, final int limit)
    {
        return getRecordings(types, tMin, tMax, first, nCount, endTime, bIncludeBLT, flags, desiredStates, genId, recordId, reverse, limit, null);
    }

    /**
     * Package-private. Sorts ascending, adds no LIMIT and no raw clauses.
     */
    RecordingCursor getRecordings(ArrayList<RecordingType> types, long tMin, long tMax, int first, int nCount, boolean endTime, boolean bIncludeBLT, RecordingFlags flags, ArrayList<RecordingState> desiredStates, long genId, long recordId) {
        return getRecordings(types, tMin, tMax, first, nCount, endTime, bIncludeBLT, flags, desiredStates, genId, recordId, false, 0, null);
    }

    public RecordingCursor getRecordings(ArrayList<RecordingType> type, long tMin, long tMax, int first, int nCount, boolean endTime, boolean bIncludeBLT, RecordingFlags flags, ArrayList<RecordingState> desiredStates, long genId) {
        return getRecordings(type, tMin, tMax, first, nCount, endTime, bIncludeBLT, flags, desiredStates, genId, 0);
    }

    public RecordingCursor getRecordings(ArrayList<RecordingType> type, long tMin, long tMax, int first, int nCount, boolean endTime, boolean bIncludeBLT, RecordingFlags flags, ArrayList<RecordingState> desiredStates) {
        return getRecordings(type, tMin, tMax, first, nCount, endTime, bIncludeBLT, flags, desiredStates, 0, 0);
    }

    /**
     * A null state list means recordings in any state match.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> type, long tMin, long tMax, int first, int nCount, boolean endTime, boolean bIncludeBLT, RecordingFlags flags) {
        return getRecordings(type, tMin, tMax, first, nCount, endTime, bIncludeBLT, flags, null, 0, 0);
    }

    /**
     * Uses RecordingFlags.DEFAULT_FETCH for the flag-based clauses.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> type, long tMin, long tMax, int first, int nCount, boolean endTime, boolean bIncludeBLT) {
        return getRecordings(type, tMin, tMax, first, nCount, endTime, bIncludeBLT, RecordingFlags.DEFAULT_FETCH, null, 0, 0);
    }

    /**
     * Filters and sorts by start time, without the BLT column.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> type, long tMin, long tMax, int first, int nCount) {
        return getRecordings(type, tMin, tMax, first, nCount, false, false, RecordingFlags.DEFAULT_FETCH, null, 0, 0);
    }

    /**
     * (Integer.MAX_VALUE, 0) is the sentinel that makes this return every match rather than a
     * window.
     */
    public RecordingCursor getRecordings(ArrayList<RecordingType> type, long tMin, long tMax) {
        return getRecordings(type, tMin, tMax, Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, null, 0, 0);
    }

    /**
     * Counts rows of the given types that are not deleted, not redundant, have bit 8 of nFlags
     * clear and last at least minSeconds. A null or empty type list adds no type filter.
     */
    public int getRecordingCountOfMinimumDuration(ArrayList<RecordingType> types, int minSeconds)
    {
        StringBuilder selection = new StringBuilder();

        if ((types != null) && (types.size() > 0)) {
            selection.append("eType IN (");
            for (RecordingType t : types) {
                selection.append(t.value());
                selection.append(',');
            }
            // Replaces the trailing comma with the closing bracket, so two types give "eType IN
            // (a,b)" rather than "eType IN (a,b,".
            selection.setCharAt(selection.length()-1, ')');
            selection.append(" AND ");
        }

        selection.append("eDeleteState=0 AND ");
        selection.append("bRedundantForTime=0 AND ");
        selection.append("TRecording.nFlags&"+8+"=0 AND ");
        selection.append("nDurationS>=?");

        // minSeconds is bound as a query argument, not written into the SQL text.
        String[] selectionArgs = { Integer.toString(minSeconds) };

        return db.intForQuery("TRecording", "count(*)", selection.toString(), selectionArgs);
    }

    public
    Recording
    getRecordingById(long id)
    {
        // An ID of 0 returns null without touching the database.
        Recording rec = null;

        if (id != 0) {
            ArrayList<RecordingType> types = null;
            // (Integer.MAX_VALUE, 0) makes this a plain query. With no types given,
            // build_where_and_order first reads the row's eType, and if that maps to UNDEFINED the
            // cursor comes back null.
            RecordingCursor rc = getRecordings(types, 0, 0, Integer.MAX_VALUE, 0, false, false, new RecordingFlags(), null, 0, id);
            if (rc != null) {
                if (rc.moveToFirst()) {
                    rec = rc.recording();
                }
                rc.close();
            }
            Log.w(LOG_TAG, "getRecordingById("+id+") -> "+rec);
        }

        return rec;
    }


    public
    long
    upsertRecording(Recording rec)
    {
        return upsertRecording(rec, false);
    }

    /**
     * Insert a recording or update all data of that recording if the recording
     * was already inserted.
     *
     * @param rec - a recording
     *
     * @return the rec ID or 0 if upsert fails
     */
    public
    long
    upsertRecording(Recording rec, boolean bIgnoreRedundancy)
    {
        // Stays 0 unless an existing row is confirmed or both inserts succeed, and 0 is what the
        // caller sees on any failure.
        long id = 0;
        Log.d("upsertRecording DEBUGG", String.format("name: %s type: %s ", rec.getName(), rec.getType()));

        if (rec == null)                 throw new AssertionError();
        // Every stored recording must belong to a generator.
        if (rec.getGeneratorId() == 0)   throw new AssertionError();

        // Only a path on which every step succeeded marks the transaction successful before the
        // single endTransaction at the end.
        db.beginTransaction();

        /* A recording with an ID is updated if the DB still has a row for it. */
        if (rec.id != 0)
            id = db.longForQuery(rec.getBaseTableName(), "_id", "_id=?", new String[] { String.valueOf(rec.dbid()) });

        // Update path: each step runs only if all earlier ones succeeded. Both updates must change
        // at least one row, and here the exporter's result also decides the outcome. If rec.id is
        // set but its row is gone, the lookup gives 0 and the recording is inserted instead.
        if (id != 0) {
            /* Any non-zero result from upsertLocation() is taken as success. */
            long   locationId = StoreUtil.upsertLocation(db, rec.getLocation());
            boolean okay  = locationId != 0;

            if (okay) rec.setLocationId(locationId);
            if (okay) okay = db.update(rec.getBaseTableName(),    rec.getBaseContentValues(),    rec.getBaseWhereString(),    rec.getBaseWhereArgs()) != 0;
            if (okay) okay = db.update(rec.getDerivedTableName(), rec.getDerivedContentValues(), rec.getDerivedWhereString(), rec.getDerivedWhereArgs()) != 0;
            if (okay) okay = upsert_histogram_of(rec);
            if (okay) okay = DataExporter.noteModifiedRecording(rec, bIgnoreRedundancy);

            if (okay) {
                db.setTransactionSuccessful();
            } else {
                Log.d("QXR DEBUG", "upsertRecording failed update");
                id = 0;
            }
        } else {
            // Insert path: a location ID of 0 skips every insert and leaves id at 0.
            long locationId = StoreUtil.upsertLocation(db, rec.getLocation());
            if (locationId != 0) {
                boolean okay = true;
                long   blobId = 0, heartStartId = 0, heartEndId = 0;
                HeartRateSlot hrs;
                ContentValues cv;

                // Heart-rate slots are stored only when present and ok(); otherwise their IDs stay
                // 0 in the base row.
                hrs = rec.heartSlotStartNoQuery();
                if (hrs != null && hrs.ok()) {
                    heartStartId = slotStore.upsertSlot(hrs);
                    okay = heartStartId != 0;
                }

                hrs = rec.heartSlotEndNoQuery();
                if (hrs != null && hrs.ok()) {
                    heartEndId = slotStore.upsertSlot(hrs);
                    if (heartEndId == 0) okay = false;
                }

                if (okay) okay = upsert_histogram_of(rec);
                // The blob is stored before the base row because the base content values carry its
                // ID.
                if (okay) blobId = StoreUtil.upsertBlob(db, 0, rec.getUserData());

                /* Insert the base recording first, then insert the derived table */
                if (okay) {
                    cv = rec.getBaseContentValues(locationId, blobId, heartStartId, heartEndId);
                    id = db.insert(rec.getBaseTableName(), null, cv);
                    okay = id > 0;
                    if (okay) {
                        // The derived row is built from the new base ID, which is why the base
                        // insert has to come first.
                        cv = rec.getDerivedContentValues(id);
                        okay = db.insert(rec.getDerivedTableName(), null, cv) > 0;
                    }
                }
                if (okay) {
                    // The in-memory recording gets its new IDs only after both inserts succeed, so
                    // a failed insert leaves its ID fields as they were.
                    rec.setHeartRateStartId(heartStartId);
                    rec.setHeartRateEndId(heartEndId);
                    rec.setBlobId(blobId);
                    rec.setLocationId(locationId);
                    rec.id = id;
                    // Unlike the update path, the exporter's result here does not affect success.
                    DataExporter.noteModifiedRecording(rec, bIgnoreRedundancy);
                    db.setTransactionSuccessful();
                } else {
                    id = 0;
                }
            }
            if (id == 0) {
                Log.d("QXR DEBUG", "upsertRecording failed insert");
            }
        }
        db.endTransaction();
        return id;
    }

    /**
     * Updates or insert the histogram into the DB
     * @return db id of the histogram
     */
    public
    long
    upsertHistogram(RecordingHistogram rh)
    {
        // Returns the existing row ID after an update, whatever the update returns, or the ID that
        // insert gives for a new row.
        long  id = 0;

        if (rh == null)
            throw new AssertionError();
        // A histogram must already be tied to a recording.
        if (rh.recordingId == 0)
            throw new AssertionError();

        // A missing row yields 0, which selects the insert branch.
        id = db.intForQuery(rh.getTableName(), "_id", "_id=?", new String[] { String.valueOf(rh.dbid()) });

        if (id != 0) {
            db.update(rh.getTableName(), rh.getContentValues(), rh.getWhereString(), rh.getWhereArgs());
        } else {
            id = db.insert(rh.getTableName(), null, rh.getContentValues());
        }

        return id;
    }

    public
    boolean
    deleteRecording(Recording rec)
    {
        return deleteRecording(rec, false);
    }

    public
    boolean
    deleteRecording(Recording rec, boolean ignoreRedundancy)
    {
        // Each step runs only while all earlier ones succeeded. The base and derived deletes must
        // each remove exactly one row, so a missing or duplicated row fails the whole delete.
        boolean okay = true;

        if (rec == null)
            throw new AssertionError();

        db.beginTransaction();

        // The exporter is told before the rows go, while rec still holds its data, and its result
        // does not affect success.
        DataExporter.noteDeletedRecording(rec, ignoreRedundancy);

        if (okay) {
            int okayCount = db.delete(rec.getBaseTableName(), rec.getBaseWhereString(), rec.getBaseWhereArgs());
            if (okayCount != 1)
                okay = false;
        }

        if (okay) {
            int okayCount = db.delete(rec.getDerivedTableName(), rec.getDerivedWhereString(), rec.getDerivedWhereArgs());
            if (okayCount != 1)
                okay = false;
        }

        // The recording's slots are released in the same transaction as its rows.
        if (okay)
            okay = rec.dbReleaseRecordingSlots(db);

        if (okay) {
            db.setTransactionSuccessful();
            // rec is cleared only after success, so on failure the caller still holds the full
            // recording.
            rec.clear();
        }

        db.endTransaction();

        return okay;
    }

    /**
     * Release(delete) all slots associated with a recording
     * @return true if the slots were released
     */
    public
    boolean
    releaseSlotsOfRecording(Recording recording)
    {
        // Runs the slot release alone in its own transaction, which is marked successful only when
        // the release reports success.
        boolean okay = false;

        if (recording == null)
            throw new AssertionError();

        db.beginTransaction();

        okay = recording.dbReleaseRecordingSlots(db);

        if (okay) {
            db.setTransactionSuccessful();
        }

        db.endTransaction();

        return okay;
    }

    /**
     * Get next available auto name number for a new recording
     */
    public
    int
    nextAutoNameNumber()
    {
        return StoreUtil.nextAutoNameNumber(db, "TRecording", "nAutoName");
    }

    /**
     * Indicate if the recording by its ID has been marked as redundant
     *
     * @param id - the ID to check for existence or redundancy.
     *
     * @return true if the ID exists and is redundant, or false otherwise.
     */
    public
    boolean
    idIsRedundant(long id)
    {
        return db.boolForQuery("TRecording", "bRedundantForTime", "_id=?", new String[] { Long.toString(id) });
    }

    /**
     * Indicate if the recording by its ID has not been marked as redundant
     *
     * This is the direct boolean negation of idIsRedundant() above.
     *
     * @param id - the ID to check for existence or redundancy.
     *
     * @return false if the ID exists and is redundant, or true otherwise.
     */
    public
    boolean
    idIsNotRedundant(long id)
    {
        return !idIsRedundant(id);
    }

    /**
     * Counts matches by filling TRangeTemp with the same clauses a range query would use and
     * counting its rows. Only the clauses from build_where_and_order apply here, not the per-type
     * flag clauses that query_builder adds. Returns 0 when the clauses can't be built.
     */
    int     getRangeCount(ArrayList<RecordingType> types, long tMin, long tMax, boolean endTime, boolean bIncludeBLT, RecordingFlags flags, ArrayList<RecordingState> desiredStates, long genId, long recordId, ArrayList<String> for_native, boolean strict) {
        ArrayList<String> where = new ArrayList<String>();
        StringBuilder     ordering = new StringBuilder();
        int               count = 0;

        db.beginTransaction();
        try {
            build_where_and_order(types, tMin, tMax, endTime, strict, bIncludeBLT, flags, desiredStates, genId, recordId, false, 0, where, ordering);
            if (build_range_temp(types, where, ordering.toString())) {
                count = db.intForQuery("TRangeTemp", "count(_id)", null, null);
                db.setTransactionSuccessful();
            } else {
                Log.w(LOG_TAG, "Could not build temp range table");
            }
        } catch (ErrorException e) {
            Log.e(LOG_TAG, "Recording store getRangeCount() got exception ", e);
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Counts recordings of the given types, with no time, state, generator or ID filter.
     */
    public int getRangeCount(ArrayList<RecordingType> types) {
        return getRangeCount(types, 0, 0, false, false, RecordingFlags.DEFAULT_FETCH, null, 0, 0, null, false);
    }

    public
    RecordingCursor
    deletedRecordings(long generatorId)
    {
        ArrayList<RecordingType> types = null;
        ArrayList<RecordingState> sls = new ArrayList<RecordingState>(1);
        RecordingFlags flags = new RecordingFlags();

        sls.add(RecordingState.FINISHED);
        // 128 is bit 0x80 without bit 4, which in build_where_and_order keeps only rows with
        // eDeleteState=1. It adds no redundancy or nFlags clause, and the state list narrows the
        // result to FINISHED recordings.
        flags.flags = 128;

        return getRecordings(types, 0, 0, Integer.MAX_VALUE, 0, false, false, flags, sls, generatorId);
    }

    public
    int
    calibrationPendingCount(long generatorId)
    {
        // Joins each timed row to its base row and counts those pending calibration that are
        // neither deleted nor redundant. The generator ID is bound as an argument.
        String  query = "SELECT count(_id) FROM TRecordingTimed JOIN TRecording ON _recordingId=_id WHERE "+
                        "bCalibrationPending=1 AND "+
                        "eDeleteState=0 AND bRedundantForTime=0 AND "+
                        "_generatorId=?";

        return db.intForQuery(query, new String[] { String.valueOf(generatorId) });
    }

    public
    RecordingCursor
    calibrationPendingRecordings(long generatorId)
    {
        ArrayList<RecordingType>  types = new ArrayList<RecordingType>(1);
        ArrayList<String>         native_where = new ArrayList<String>(1);

        // The raw clause reads a TRecordingTimed column, and the type list is limited to TIMED, so
        // query_builder joins only that type's tables.
        native_where.add("TRecordingTimed.bCalibrationPending=1");
        types.add(RecordingType.TIMED);

        return getRecordings(types, 0, 0, Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, null, generatorId, 0, false, 0, native_where);
    }

    public
    boolean
    rollupSleep(TimeZoneAbbrev default_timezone_abbrev, YesNoOnly bIncludeRedundantForTime, long tMin, long tMax, SleepSummary sm)
    {
        // A null summary returns false without touching the database.
        if (sm == null) return false;
        return SleepRecording.fast_sleep_rollup(db, default_timezone_abbrev, bIncludeRedundantForTime, tMin, tMax, sm);
    }

    void closeAllCompiledStatements()
    {
        ;
    }

    static
    void
    static_initializer()
    {
        // Runs the static setup of Recording first, then that of each recording type.
        Recording.static_initializer();
        TimedRecording.static_initializer();
        SleepRecording.static_initializer();
        NapRecording.static_initializer();
    }

     /**
     * Perform DB upserts on stored histogram in timed recording.
     *
     * @return false if the recording is a Timed recording and one of its
     * histograms could not be upserted, true otherwise
     */
    private boolean upsert_histogram_of(Recording rec)
    {
        // Only TIMED recordings carry histograms. The loop stops at the first upsert that returns
        // 0, and the earlier upserts stay within the caller's transaction.
        boolean success = true;
        if (rec.getType() == RecordingType.TIMED) {
            TimedRecording trec = (TimedRecording) rec;
            for(RecordingHistogram h : trec.getHistogram()) {
                success = upsertHistogram(h) != 0;
                if (!success) {
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Wraps one clause in a list and adds no suffix.
     */
    private RecordingQuery query_builder(ArrayList<RecordingType> types, String where, RecordingFlags flags) {
        ArrayList<String> where_clauses = new ArrayList<String>(1);

        where_clauses.add(where);

        return query_builder(types, where_clauses, "", flags);
    }

    private RecordingQuery query_builder(ArrayList<RecordingType> types, String where, String suffix, RecordingFlags flags) {
        ArrayList<String> where_clauses = new ArrayList<String>(1);

        where_clauses.add(where);

        return query_builder(types, where_clauses, suffix, flags);
    }

    private RecordingQuery query_builder(ArrayList<RecordingType> types, ArrayList<String> where, String suffix, RecordingFlags flags)
    {
        // The defaults are added to the caller's list itself, so the caller sees all three types
        // afterwards.
        if (types.size() == 0) {
            /* When no types are specified you get everything. */
            types.add(RecordingType.TIMED);
            types.add(RecordingType.SLEEP);
            types.add(RecordingType.NAP);
        }

        RecordingQuery q = new RecordingQuery();
        HashMap<String,String> join_map = new HashMap<String,String>();
        ArrayList<String> columns = new ArrayList<String>();

        // Each type merges its joins into one map keyed by name, so a join shared by several types
        // is kept once. Each type may also append flag-based clauses to where.
        for (RecordingType t : types) {
            switch (t) {
                case TIMED:
                    join_map.putAll(TimedRecording.db_join_map());
                    columns.addAll(TimedRecording.db_columns());
                    TimedRecording.db_where_for_flags(where, flags);
                    break;

                case SLEEP:
                    join_map.putAll(SleepRecording.db_join_map());
                    columns.addAll(SleepRecording.db_columns());
                    SleepRecording.db_where_for_flags(where, flags);
                    break;

                case NAP:
                    join_map.putAll(NapRecording.db_join_map());
                    columns.addAll(NapRecording.db_columns());
                    NapRecording.db_where_for_flags(where, flags);
                    break;

                case UNDEFINED:
                default:
                    // A type with no tables can't be queried, so it aborts.
                    throw new AssertionError();
            }
        }

        // order_where removes the clauses it moves from where, so the caller's list shrinks.
        ArrayList<String> new_where = order_where(where);

        q.setRecordingTypes(types);
        q.setColumns(columns);
        q.setTables("TRecording");
        q.setJoinMap(join_map);
        q.setWhere(new_where);
        q.setSuffixStr(suffix);

        return q;
    }

    private boolean build_range_temp(ArrayList<RecordingType> types, ArrayList<String> where, String suffix)
    {
        RecordingQuery q = new RecordingQuery();
        ArrayList<String>  columns = new ArrayList<String>();

        // These two columns fill TRangeTemp's two columns. NULL in the INTEGER PRIMARY KEY makes
        // SQLite assign the next number, starting at 1 in the new table, and _id fills
        // _recordingId.
        columns.add("NULL");
        columns.add("_id");

        q.setRecordingTypes(types);
        q.setColumns(columns);
        q.setTables("TRecording");
        q.setWhere(where);
        q.setSuffixStr(suffix);

        /* Rebuild the temp table of matching recording IDs, numbered in query order. */
        db.execSQL("DROP TABLE IF EXISTS TRangeTemp");
        db.execSQL("CREATE TEMP TABLE TRangeTemp ("+
                   "_id INTEGER PRIMARY KEY,"+
                   "_recordingId INTEGER)");

        // The suffix carries the ORDER BY, so the numbers follow the same order as the full query.
        db.execSQL("INSERT INTO TRangeTemp "+q.sql());

        return true;
    }

    /**
     * Example: first=20 and count=5 give "TRangeTemp._id BETWEEN 21 AND 25", the 21st to 25th
     * matches. first=0 and count=0 give "TRangeTemp._id=1".
     */
    private RecordingQuery range_query_builder(int first, int count, ArrayList<RecordingType> types, ArrayList<String> where, String suffix, RecordingFlags flags) {
        RecordingQuery q = new RecordingQuery();

        // A count of 0 selects only the row at first. The temp table holds the matching IDs
        // numbered 1, 2, 3… in ORDER BY order.
        if (build_range_temp(types, where, suffix)) {
            q = query_builder(types, where, suffix, flags);

            String range;
            if (count == 0) {
                range = "TRangeTemp._id="+(first+1);
            } else {
                range = "TRangeTemp._id BETWEEN "+(first+1)+" AND "+(first+count);
            }

            // The query now starts from TRangeTemp and reaches TRecording through _recordingId, so
            // rows come back in temp-table number order.
            q.setWhere(range);
            q.setTables("TRangeTemp");
            q.setSuffixStr("ORDER BY TRangeTemp._id ASC");
            q.mapJoinRef().put("TRecording", "TRangeTemp._recordingId=TRecording._id");
            q.flagRangeQuery();
        }

        return q;
    }

    /**
     * Appends the filter clauses to where_out and writes "ORDER BY <time column> ASC|DESC", plus
     * an optional LIMIT, into ordering_out. Values are written into the SQL text. When recordId is
     * given with no types, the row's type is added to types.
     */
    private
    void
    build_where_and_order(
        ArrayList<RecordingType>  types, 
        long                tMin, 
        long                tMax, 
        boolean             endTime,
        boolean             strict,
		boolean             bIncludeBLT,
        RecordingFlags      flags,
        ArrayList<RecordingState> desiredStates,
        long                genId,
        long                recordId,
        boolean             reverse,
        int                 limit,
        ArrayList<String>   where_out,
        StringBuilder       ordering_out)
    throws ErrorException
    {
        // The zero-time alternative applies only to end-time queries made with strict set.
        boolean usingStartAndEndTime = endTime && strict;
        ArrayList<String>  where = (where_out == null) ? new ArrayList<String>() : where_out;
        StringBuilder      str   = new StringBuilder();

        // This check runs before tMax 0 is treated as no filter, so tMin=5 with tMax=0 throws
        // PARAM_ERR.
        if (tMax < tMin)
            throw new ErrorException(ErrorCode.PARAM_ERR);

        // A null or empty list means any state. One state uses "=", and several use "IN (...)"
        // with the trailing comma replaced.
        if ((desiredStates != null) && (desiredStates.size() != 0)) {
            if (desiredStates.size() == 1) {
                str.append("TRecording.eState=");
                str.append(desiredStates.get(0).value());
            } else {
                str.append("TRecording.eState IN (");
                for (RecordingState s : desiredStates) {
                    str.append(s.value());
                    str.append(',');
                }
                str.setCharAt(str.length()-1, ')');
            }

            where.add(str.toString());
            str.setLength(0);
        }

        // Bits 2 and 1 form a pair: 2 alone keeps non-redundant rows, 1 alone keeps redundant
        // ones, and both or neither add no clause. Bits 4 and 0x80 work the same way for
        // eDeleteState 0 and 1. Bits 0x40 and 0x20 do so for whether bit 8 of nFlags is clear or
        // set.
        if (((flags.flags & 2) != 0) &&
            ((flags.flags & 1) == 0))
            where.add("TRecording.bRedundantForTime=0");

        if (((flags.flags & 1) != 0) &&
            ((flags.flags & 2) == 0))
            where.add("TRecording.bRedundantForTime=1");

        if (((flags.flags & 4)    == 0) &&
            ((flags.flags & 0x80) != 0))
            where.add("TRecording.eDeleteState=1");

        if (((flags.flags & 4)    != 0) &&
            ((flags.flags & 0x80) == 0))
            where.add("TRecording.eDeleteState=0");

        if (((flags.flags & 0x40) != 0) &&
            ((flags.flags & 0x20) == 0))
            where.add("TRecording.nFlags&8==0");

        if (((flags.flags & 0x20) != 0) &&
            ((flags.flags & 0x40) == 0))
            where.add("TRecording.nFlags&8");

        // With no types given, the row's eType is read so that only that type's tables get joined.
        // An unknown type gives NOT_FOUND.
        if (recordId != 0) {
            if (types.size() == 0) {
                int intType = db.intForQuery("TRecording", "eType", "_id=?", new String[] { String.valueOf(recordId)});

                RecordingType type = RecordingType.fromValue(intType);

                if (type == RecordingType.UNDEFINED) throw new ErrorException(ErrorCode.NOT_FOUND);

                types.add(type);
            }
            where.add("TRecording._id="+recordId);
        }

        if (genId != 0) {
            where.add("TRecording._generatorId="+genId);
        }

        // endTime switches to tTimeEnd. bIncludeBLT turns "TRecording.tTimeStart" into
        // "TRecording.tTimeBLTStart", and "tTimeEnd" into "tTimeBLTEnd".
        String TIME_COL = "TRecording.tTimeStart";
        if (endTime)
            TIME_COL = "TRecording.tTimeEnd";
        if (bIncludeBLT)
            TIME_COL = TIME_COL.replace("Time", "Time"+"BLT");

        // tMax is exclusive. tMin=100 and tMax=200 give "BETWEEN 100 AND 199", and tMin=100 with
        // tMax=101 gives "=100" after the decrement. Equal bounds give an exact match. With
        // usingStartAndEndTime the clause becomes "(col=0 OR ...)", so rows whose time is 0 also
        // match.
        if (tMax != 0) {
            if (usingStartAndEndTime) {
                str.append("(");
                str.append(TIME_COL);
                str.append("=0 OR ");
            }

            if (tMin == tMax) {
                str.append(TIME_COL+"="+tMin);
            } else {
                tMax = tMax - 1;
                if (tMin == tMax) {
                    str.append(TIME_COL+"="+tMin);
                } else {
                    str.append(TIME_COL+" BETWEEN "+tMin+" AND "+tMax);
                }
            }

            if (usingStartAndEndTime)
                str.append(")");
            where.add(str.toString());
            str.setLength(0);
        }

        // Runs after the recordId lookup, so a type found there is included in this clause.
        if (types.size() != 0) {
            if (types.size() == 1) {
                str.append("TRecording.eType="+types.get(0).value());
            } else {
                str.append("TRecording.eType IN (");
                for (RecordingType t : types) {
                    str.append(t.value());
                    str.append(',');
                }
                str.setCharAt(str.length()-1, ')');
            }
            where.add(str.toString());
            str.setLength(0);
        }

        // Sorting uses the same time column as the filter. A limit of 0 means no LIMIT.
        str.append("ORDER BY "+TIME_COL+' '+(reverse ? "DESC" : "ASC"));
        if (limit != 0)
            str.append(" LIMIT "+limit);

        if (ordering_out != null)
            ordering_out.append(str);
    }

    /* Move the first clause that mentions each of these columns to the
     * front, in this order:
     *     tTime, _generatorId, eType, bRedundantForTime, eState
     * then append the remaining non-empty clauses.
     */
    private
    ArrayList<String>
    order_where(ArrayList<String> where)
    {
        ArrayList<String> cover = new ArrayList<String>();
        int len = where.size();
        // Matching is by plain substring, and each name moves at most one clause. For example,
        // clauses on eState, _generatorId and tTimeStart, in that order, come out as tTimeStart,
        // _generatorId, eState.
        String[] order_what = new String[] { "tTime", "_generatorId", "eType", "bRedundantForTime", "eState" };

        for (String what : order_what) {
            for (int i = 0 ; i < len; i++) {
                String str = where.get(i);
                if (str.length() > 0 && str.contains(what)) {
                    cover.add(str);
                    where.remove(i);
                    // len is reduced along with the removal, so the index stays in bounds and the
                    // second loop sees only the clauses left over.
                    len -= 1;
                    break;
                }
            }
        }

        for (int i = 0 ; i < len; i++) {
            if (where.get(i).length() > 0)
                cover.add(where.get(i));
        }

        return cover;
    }

    /**
     * Returns false only for (Integer.MAX_VALUE, 0), the sentinel for the whole result. Every
     * other pair, even (0, 0), takes the range path.
     */
    private
    static
    boolean
    valid(int used, int total)
    {
        boolean ok = true;
        if ((used == Integer.MAX_VALUE) && (total == 0))
            ok = false;
        return ok;
    }
}
