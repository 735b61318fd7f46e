/*
 * Builds and runs SQL over the slot tables of an ActivityDatabase and returns SlotCursor results
 * or plain arrays, and writes single slots together with their location. Reads go through the
 * private fourteen-argument getSlots, which turns each filter into a WHERE fragment and then hands
 * off to get_recording_slots for a recording or to query_builder, which merges the column lists
 * and join maps of each slot subclass into a SlotQuery. Those subclass lists come from
 * static_initializer, so it must run before any query. Writes change the base row and the derived
 * detail row in one transaction and report each change to DataExporter.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotStore {
    private static final String TAG = "SlotStore";

    private final ActivityDatabase database;

    public SlotStore(final ActivityDatabase db) {
	database = db;
    }

    /**
     * Returns null when tend is before tstart. A zero tend, generator_id, slot_id, recording_id or
     * limit turns that filter off, and the include flags choose between IN and NOT IN. When
     * recording_id is set, only the time condition, the order and the limit are kept, and the type
     * and generator filters are ignored.
     */
    private SlotCursor getSlots(final ArrayList<SlotType> slot_types,
	    final ArrayList<GeneratorType> generator_types, final boolean include_generator_types,
	    final ArrayList<Long> generator_ids, final boolean include_generator_ids, final long tstart,
	    final long tend, final boolean useBlt, final boolean useRedundantFilter, final long generator_id,
	    final long slot_id, final long recording_id, final boolean descending, final int limit) {
	final ArrayList<String> conditions = new ArrayList<String>();

	final StringBuilder sb = new StringBuilder();

	if (tend < tstart)
	    return null;

	String tcol;
	// The chosen column is used both for the range test and for the ORDER BY below.
	if (useBlt)
	    tcol = "TSlot.tBlt";
	else
	    tcol = "TSlot.tTimestamp";

	// time range condition, end is exclusive
	if (tend != 0) {
	    // The end is exclusive. With tstart 100 and tend 200 this gives BETWEEN 100 AND 199, and
	    // with tend 101 it gives =100. Equal bounds also produce =tstart.
	    if (tstart == tend)
		sb.append(tcol + "=" + tstart);
	    else if (tstart == tend - 1)
		sb.append(tcol + "=" + tstart);
	    else
		sb.append(tcol + " BETWEEN " + tstart + " AND " + (tend - 1));
	    conditions.add(sb.toString());
	    sb.setLength(0);
	}

	SlotCursor sc = null;
	if (recording_id != 0)
	    sc = get_recording_slots(recording_id, conditions, descending, limit);
	else {
	    ArrayList<SlotType> slot_types_internal;

	    // A null list becomes a new empty list so that later steps can add to it. A list from the
	    // caller is used as it is and can receive the looked-up slot type below and the default
	    // types in query_builder.
	    if (slot_types == null)
		slot_types_internal = new ArrayList<SlotType>();
	    else
		slot_types_internal = slot_types;

	    // One type gives a plain equality; several give an IN list, for example MONITOR and SLEEP
	    // give IN (0,2).
	    if (slot_types_internal.size() != 0) {
		if (slot_types_internal.size() == 1)
		    sb.append("TSlot.eSlotType=" + slot_types_internal.get(0).value());
		else {
		    sb.append("TSlot.eSlotType IN (");
		    for (int i = 0; i < slot_types_internal.size(); i++) {
			sb.append(slot_types_internal.get(i).value());
			if (i < slot_types_internal.size() - 1)
			    sb.append(',');
			else
			    sb.append(')');
		    }
		}
		conditions.add(sb.toString());
		sb.setLength(0);
	    }

	    if (useRedundantFilter)
		conditions.add("TSlot.bRedundantForTime=0");

	    if (generator_id != 0)
		conditions.add("TSlot._generatorId=" + generator_id);

	    // For a lookup by id with no types given, the type is read from the row itself, so
	    // query_builder joins only that subclass's detail table instead of every default type.
	    if (slot_id != 0) {
		if (slot_types_internal.size() == 0) {
		    SlotType stype = SlotType.fromValue(
			    (int) database.longForQuery("TSlot", "eSlotType", "_id=?", new String[] { String.valueOf(slot_id) }));
		    if (stype == SlotType.UNDEFINED)
			return null;
		    slot_types_internal.add(stype);
		}
		conditions.add("TSlot._id=" + slot_id);
	    }

	    // build SQL query for generator constraints
	    if (generator_types != null && generator_types.size() > 0) {
		sb.append("TGenerator.eType ");
		if (!include_generator_types)
		    sb.append("NOT ");
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (GeneratorType g : generator_types)
		    types.add(g.value());
		sb.append("IN (");
		sb.append(StoreUtil.toStringWithDelim(types, ",", false));
		sb.append(")");
		conditions.add(sb.toString());
		sb.setLength(0);
	    }

	    if (generator_ids != null && generator_ids.size() > 0) {
		sb.append("TSlot._generatorId ");
		if (!include_generator_ids)
		    sb.append("NOT ");
		sb.append("IN (");
		sb.append(StoreUtil.toStringWithDelim(generator_ids, ",", false));
		sb.append(")");
		conditions.add(sb.toString());
		sb.setLength(0);
	    }

	    // All conditions have been moved out of sb and sb has been reset, so at this point sb
	    // holds only the ORDER BY and optional LIMIT suffix.
	    sb.append(" ORDER BY " + tcol + ' ' + (descending ? "DESC" : "ASC"));
	    if (limit != 0)
		sb.append(" LIMIT " + limit);

	    // An empty type list is filled with the default types inside query_builder.
	    final SlotQuery sq = query_builder(slot_types_internal, conditions, sb.toString());

	    // The raw cursor is wrapped together with its query, and the caller must close the
	    // returned SlotCursor.
	    final Cursor cursor = database.rawQuery(sq.sql(), null);
	    sc = new SlotCursor(cursor, sq);
	}

	return sc;
    }

    /**
     * Public entry that keeps the recording lookup; it sets no generator filters, sorts ascending
     * and sets no limit.
     */
    public SlotCursor getSlots(final ArrayList<SlotType> slot_types, final long tstart, final long tend,
	    final boolean useBlt, final boolean useRedundantFilter, final long generator_id, final long slot_id,
	    final long recording_id) {
	return getSlots(slot_types, null, true, null, true, tstart, tend, useBlt, useRedundantFilter, generator_id,
		slot_id, recording_id, false, 0);
    }

    /**
     * The same as above without a recording; getSlotById uses it.
     */
    private SlotCursor getSlots(final ArrayList<SlotType> slot_types, final long tstart, final long tend,
	    final boolean useBlt, final boolean useRedundantFilter, final long generator_id, final long slot_id) {
	return getSlots(slot_types, null, true, null, true, tstart, tend, useBlt, useRedundantFilter, generator_id,
		slot_id, 0, false, 0);
    }

    public SlotCursor getSlots(final ArrayList<SlotType> slot_types, final long tstart, final long tend,
	    final boolean useBlt, final boolean useRedundantFilter, final long generator_id) {
	return getSlots(slot_types, null, true, null, true, tstart, tend, useBlt, useRedundantFilter, generator_id, 0, 0,
		false, 0);
    }

    public SlotCursor getSlots(final ArrayList<SlotType> slot_types, final long tstart, final long tend,
	    final boolean useBlt, final boolean useRedundantFilter) {
	return getSlots(slot_types, null, true, null, true, tstart, tend, useBlt, useRedundantFilter, 0, 0, 0, false, 0);
    }

    public SlotCursor getSlots(final ArrayList<SlotType> slot_types, final long tstart, final long tend,
	    final boolean useBlt) {
	// Defaults useRedundantFilter to true, so slots flagged redundant for time are left out.
	return getSlots(slot_types, null, true, null, true, tstart, tend, useBlt, true, 0, 0, 0, false, 0);
    }

    /**
     * Also defaults to the tTimestamp column.
     */
    public SlotCursor getSlots(final ArrayList<SlotType> slot_types, final long tstart, final long tend) {
	return getSlots(slot_types, null, true, null, true, tstart, tend, false, true, 0, 0, 0, false, 0);
    }

    /**
     * Zero bounds add no time condition, so every slot of the recording is returned in ascending
     * time order.
     */
    public SlotCursor getSlotsForRecording(final long recId) {
	return getSlots(null, 0, 0, false, false, 0, 0, recId);
    }

    public SlotCursor getSlotsForRecordingAfterTime(final long recId, final long tstart) {
	// Long.MAX_VALUE as the exclusive end gives BETWEEN tstart AND Long.MAX_VALUE-1, which in
	// effect has no upper bound.
	return getSlots(null, tstart, Long.MAX_VALUE, false, false, 0, 0, recId);
    }

    public SlotCursor getSlotsByGeneratorCharacteristics(final ArrayList<SlotType> slotTypes,
	    final ArrayList<GeneratorType> generator_types, final boolean include_generator_types,
	    final ArrayList<Long> generator_ids, final boolean include_generator_ids, final long tstart,
	    final long tend, final boolean useBlt, final boolean useRedundantFilter, final boolean descending,
	    final int limit) {
	return getSlots(slotTypes, generator_types, include_generator_types, generator_ids, include_generator_ids, tstart,
		tend, useBlt, useRedundantFilter, 0, 0, 0, descending, limit);
    }

    public Slot getSlotById(final long id) {
	// No time bounds and no types are given, so the type is read from the row and only the slot
	// with that id can match.
	final SlotCursor sc = getSlots(null, 0, 0, false, false, 0, id);
	// The cursor is closed on both paths. The Slot is taken out before close, and null is returned
	// when there is no row or no cursor.
	if (sc == null || sc.moveToFirst() == false) {
	    if (sc != null)
		sc.close();
	    return null;
	}
	final Slot slot = sc.slot();
	sc.close();
	return slot;
    }

    public long maxMonSlotTime() {
	// Latest tTimestamp among MONITOR slots only.
	return database.longForQuery("TSlot", new String[] { "max(tTimestamp)" }, "eSlotType=?",
		new String[] { String.valueOf(SlotType.MONITOR.value()) });
    }

    /**
     * Inserts the slot into the database. If the slot is present in the database, this
     * method resolves to the update.
     * 
     * @param slot the slot to store
     * @return When the insert succeeded, the <code>_id</code> of the slot; 0 otherwise
     */
    public long upsertSlot(final Slot slot) {
	if (slot == null)
	    throw new AssertionError();

	database.beginTransaction();

	// An id of 0 always means insert. Otherwise the row is looked up by dbid(), and a nonzero
	// result selects the update branch.
	long dbid =
	    slot.id == 0 ? 0 :
	    database.longForQuery(slot.getBaseTableName(), "_id", "_id=?", new String[] { String.valueOf(slot.dbid()) });
	if (dbid != 0) {
	    // update case

	    boolean fine = true;
	    // The location is written first, and a zero location id fails the update. Each later step
	    // is skipped by short-circuit once fine is false, and a zero row count on either table
	    // also fails.
	    final long locationId = StoreUtil.upsertLocation(database, slot.getLocation());
	    boolean updateLocation = locationId != 0;
	    if (updateLocation)
		slot.setLocationId(locationId);
	    if (!updateLocation || database.update(
		    slot.getBaseTableName(), slot.getBaseContentValues(),
		    slot.getBaseWhereString(), slot.getBaseWhereArgs()) == 0)
		fine = false;
	    if (!fine || database.update(
		    slot.getDerivedTableName(), slot.getDerivedContentValues(),
		    slot.getDerivedWhereString(), slot.getDerivedWhereArgs()) == 0)
		fine = false;

	    // DataExporter must also accept the change before the transaction is marked successful.
	    if (!fine || !DataExporter.noteModifiedSlot(slot))
		fine = false;
	    if (fine)
		database.setTransactionSuccessful();
	    else {
		// On failure the transaction is ended without setTransactionSuccessful and 0 is returned.
		Log.d("BKC DEBUG", "upsertSlot failed update");
		dbid = 0;
	    }
	} else {
	    // insert case

	    boolean fine = true;

	    final long locationId = StoreUtil.upsertLocation(database, slot.getLocation());
	    boolean insertLocation = locationId != 0;

	    long baseId = 0;
	    // The base row gets locationId, and the derived row is linked through baseId. The derived
	    // insert's returned id must equal baseId; otherwise an AssertionError is thrown.
	    if (!insertLocation || (baseId = database.insert(
		    slot.getBaseTableName(), null,
		    slot.getBaseContentValues(locationId))) == 0)
		fine = false;
	    if (!fine || (dbid = database.insert(
		    slot.getDerivedTableName(), null,
		    slot.getDerivedContentValues(baseId))) == 0)
		fine = false;

	    // base and derived rows must share the same id
	    if (fine && dbid != baseId)
		throw new AssertionError();

	    // slot.id is assigned before noteModifiedSlot so that the exporter sees the new id.
	    // locationId is stored on the slot only after every step has succeeded.
	    if (fine) {
		slot.id = dbid;
		if (!DataExporter.noteModifiedSlot(slot))
		    fine = false;
	    }

	    if (fine) {
		slot.locationId = locationId;
		database.setTransactionSuccessful();
	    } else {
		dbid = 0;
		Log.d("BKC DEBUG", "upsertSlot failed insert");
	    }
	}
	database.endTransaction();

	// update the slot object
	slot.id = dbid;

	// slot.id was just overwritten with this value, so a failed update also leaves the slot with
	// id 0.
	return dbid;
    }

    public boolean deleteSlot(final Slot slot) {
	if (slot == null)
	    throw new AssertionError();

	database.beginTransaction();

	boolean fine = true;
	// A slot without a base row is cleared and reported as failed, and nothing is deleted.
	// Otherwise each delete must remove exactly one row; any other count fails the whole deletion.
	if (database.longForQuery(slot.getBaseTableName(), "_id", "_id=?",
		new String[] { String.valueOf(slot.dbid()) }) == 0) {
	    fine = false;

	    // request for database deletion of non-existant slot
	    // clear the slot object as a precaution
	    slot.clear();
	}
	else if (database.delete(slot.getBaseTableName(), slot.getBaseWhereString(), slot.getBaseWhereArgs()) != 1)
	    fine = false;
	else if (database.delete(slot.getDerivedTableName(), slot.getDerivedWhereString(),
		slot.getDerivedWhereArgs()) != 1)
	    fine = false;

	// The exporter must accept the deletion for it to be committed.
	if (!fine || !DataExporter.noteDeletedSlot(slot))
	    fine = false;

	if (fine) {
	    database.setTransactionSuccessful();

	    // The slot object is cleared only after a successful delete, so a failed delete leaves its
	    // fields untouched.
	    slot.clear();
	}
	database.endTransaction();

	return fine;
    }

    /**
     * Both ends of the range are inclusive and every value is bound as an argument. An empty
     * marker_types list throws AssertionError, and a generator_id of 0 means any generator.
     */
    public long[] getTimesOfMarkersWithActivityTypeForPeriod(final long st, final long end,
	    final ArrayList<EventType> marker_types, final long generator_id) {
	if (marker_types.size() == 0)
	    throw new AssertionError();

	final ArrayList<String> args = new ArrayList<String>();
	final StringBuilder sql = new StringBuilder();
	sql.append("SELECT tTimestamp FROM TSlot JOIN TSlotMarkerDetail ON TSlot._id=TSlotMarkerDetail._slotId "
		+ "WHERE tTimestamp BETWEEN ? AND ? AND eSlotType=?");
	args.add(String.valueOf(st));
	args.add(String.valueOf(end));
	args.add(String.valueOf(SlotType.MARKER.value()));
	if (generator_id != 0) {
	    sql.append(" AND _generatorId=?");
	    args.add(String.valueOf(generator_id));
	}
	if (marker_types.size() == 1) {
	    sql.append(" AND TSlotMarkerDetail.eMarkerType=?");
	    args.add(String.valueOf(marker_types.get(0).value()));
	} else {
	    sql.append(" AND TSlotMarkerDetail.eMarkerType IN (");
	    // Adds one placeholder per type, for example three types give IN (?,?,?).
	    for (int i = 0, t = marker_types.size(); i < t; i++) {
		sql.append("?");
		args.add(String.valueOf(marker_types.get(i).value()));
		if (i == t - 1)
		    sql.append(")");
		else
		    sql.append(",");
	    }
	}
	sql.append(" ORDER BY tTimestamp ASC");

	final String[] a = args.toArray(new String[args.size()]);

	final Cursor c = database.rawQuery(sql.toString(), a);

	// The array is sized from the row count and filled in ascending timestamp order.
	final long[] times = new long[c.getCount()];
	boolean more = c.moveToFirst();
	for (int x = 0; more; x++) {
	    times[x] = c.getLong(0);
	    more = c.moveToNext();
	}

	c.close();

	return times;
    }

    public long[] getTimesOfMarkersWithActivityTypeForPeriod(final long st, final long end,
	    final ArrayList<EventType> marker_types) {
	// Matches markers from every generator.
	return getTimesOfMarkersWithActivityTypeForPeriod(st, end, marker_types, 0);
    }

    public ArrayList<MarkerSlot> getMarkersOfTypeForPeriod(final ArrayList<EventType> type_filter, final long st,
	    final long end, final long generator_id) {
	final ArrayList<SlotType> slot_types = new ArrayList<SlotType>(1);
	slot_types.add(SlotType.MARKER);

	final ArrayList<String> conditions = new ArrayList<String>();

	final StringBuilder sb = new StringBuilder();

	// Unlike getSlots, both ends are inclusive here. The range is skipped only when st and end are
	// both 0.
	if (st != 0 || end != 0) {
	    sb.append("TSlot.tTimestamp BETWEEN ");
	    sb.append(st);
	    sb.append(" AND ");
	    sb.append(end);
	    conditions.add(sb.toString());
	    sb.setLength(0);
	}

	// Without a marker-type filter, the slot type itself restricts the rows to MARKER.
	if (type_filter == null || type_filter.size() <= 0)
	    conditions.add("TSlot.eSlotType=" + SlotType.MARKER.value());
	else {
	    sb.append("TSlotMarkerDetail.eMarkerType");
	    if (type_filter.size() == 1) {
		sb.append('=');
		sb.append(type_filter.get(0).value());
	    } else {
		sb.append(" IN (");
		for (int i = 0, t = type_filter.size(); i < t; i++) {
		    sb.append(type_filter.get(i).value());
		    if (i == t - 1)
			sb.append(")");
		    else
			sb.append(",");
		}
	    }
	    conditions.add(sb.toString());
	    sb.setLength(0);
	}

	if (generator_id != 0) {
	    sb.append("TSlot._generatorId=");
	    sb.append(generator_id);
	    conditions.add(sb.toString());
	    sb.setLength(0);
	}

	final SlotQuery sq = query_builder(slot_types, conditions, "ORDER BY TSlot.tTimestamp ASC");

	final Cursor cursor = database.rawQuery(sq.sql(), null);
	final SlotCursor slot_cursor = new SlotCursor(cursor, sq);

	// Every row must decode as a MarkerSlot; otherwise an AssertionError is thrown, and in that
	// case the cursor is not closed.
	final ArrayList<MarkerSlot> markers = new ArrayList<MarkerSlot>(slot_cursor.getCount());
	while (slot_cursor.moveToNext()) {
	    final MarkerSlot m = slot_cursor.slotMark();
	    if (m == null)
		throw new AssertionError();
	    markers.add(m);
	}
	slot_cursor.close();

	return markers;
    }

    /**
     * Sets bIsAerobic on the activity detail rows of slots whose tTimestamp lies in the inclusive
     * range. It returns true however many rows change.
     */
    public boolean markAsAerobicSlotsInRangeInclusive(final long fromMs, final long toMs) {
	final ContentValues cv = new ContentValues();
	cv.put("bIsAerobic", "1");
	final String where = "_slotId IN (SELECT _id FROM TSlot WHERE tTimestamp BETWEEN ? AND ?)";
	database.update("TSlotActivityDetail", cv, where, new String[] { String.valueOf(fromMs), String.valueOf(toMs) });
	return true;
    }

    public boolean rollupActivity(final TimeZoneAbbrev tz, final long end_blt, final long st_blt,
	    final ActivitySummary3 as) {
	// A null summary returns false. Otherwise the rollup is delegated with end_blt before st_blt,
	// in that order.
	if (as == null)
	    return false;

	return ActivitySlot.fast_slot_rollup(database, tz, end_blt, st_blt, as);
    }

    void closeAllCompiledStatements() {
    }

    /**
     * Slot runs first because subclasses clone Slot's column list and join map, as WeightSlot
     * does; a subclass that ran earlier would have nothing to clone.
     */
    static void static_initializer() {
	Slot.static_initializer();

	ActivitySlot.static_initializer();
	RecordingSlot.static_initializer();
	SleepSlot.static_initializer();

	RmrSlot.static_initializer();

	MarkerSlot.static_initializer();

	LogSlot.static_initializer();

	HeartRateSlot.static_initializer();

	WeightSlot.static_initializer();
    }

    /**
     * The recording's eType selects the detail table and slot type: TIMED uses TSlotActivityDetail
     * with TEN_SEC slots, and SLEEP or NAP use TSlotSleepDetail with SLEEP slots. An eType of 0
     * logs a warning and throws; any other type also throws. The caller's conditions list receives
     * the _recordingId condition.
     */
    private SlotCursor get_recording_slots(final long recording_id, final ArrayList<String> conditions,
	    final boolean descending, final int limit) {
	final int rectype =
		(int) database.longForQuery("TRecording", new String[] { "eType" }, "_id=?",
		new String[] { String.valueOf(recording_id) });

	final ArrayList<SlotType> slot_types = new ArrayList<SlotType>();

	final SlotQuery sq = new SlotQuery();
	final HashMap<String, String> join_map = new HashMap<String, String>();
	final ArrayList<String> columns = new ArrayList<String>();

	String table_name;
	if (rectype == RecordingType.TIMED.value()) {
	    join_map.putAll(RecordingSlot.db_join_map());
	    columns.addAll(RecordingSlot.db_columns());
	    table_name = "TSlotActivityDetail";
	    slot_types.add(SlotType.TEN_SEC);
	} else if (rectype == RecordingType.SLEEP.value() || rectype == RecordingType.NAP.value()) {
	    join_map.putAll(SleepSlot.db_join_map());
	    columns.addAll(SleepSlot.db_columns());
	    table_name = "TSlotSleepDetail";
	    slot_types.add(SlotType.SLEEP);
	} else {
	    if (rectype == 0) {
		Log.w(TAG, "Recording " + recording_id + " does not exist");
		throw new AssertionError("invalid recording ID");
	    }
	    throw new AssertionError("invalid recording type");
	}

	if ((join_map.size() == 0) && conditions != null)
	    return null;

	sq.setRecordingQueryMode();
	sq.setSlotTypes(slot_types);
	sq.setColumns(columns);
	sq.setTables(table_name);
	sq.setJoinMap(join_map);
	conditions.add(table_name + "._recordingId=" + recording_id);
	sq.setWhere(conditions);
	sq.setSuffixStr("ORDER BY TSlot.tTimestamp " + (descending ? "DESC" : "ASC")
		+ (limit != 0 ? " LIMIT " + limit : ""));

	final Cursor cursor = database.rawQuery(sq.sql(), null);
	return new SlotCursor(cursor, sq);
    }

    private SlotQuery query_builder(final ArrayList<SlotType> slot_types, final String condition, final String suffix) {
	final ArrayList<String> conditions = new ArrayList<String>(1);
	conditions.add(condition);
	return query_builder(slot_types, conditions, suffix);
    }

    private SlotQuery query_builder(final ArrayList<SlotType> slot_types, final String condition) {
	final ArrayList<String> conditions = new ArrayList<String>(1);
	conditions.add(condition);
	return query_builder(slot_types, conditions, "");
    }

    /**
     * An empty list is filled in place with MONITOR, RECORDING, SLEEP, MARKER, RMR, HEART_RATE and
     * WEIGHT, which leaves out LOG. The join maps are merged by table name, so shared joins appear
     * once, while the column lists are appended type by type. RESPIRATION and UNDEFINED reach the
     * default case and throw.
     */
    private SlotQuery query_builder(final ArrayList<SlotType> slot_types, final ArrayList<String> conditions,
	    final String suffix) {
	ArrayList<SlotType> slot_types_internal;
	if (slot_types.size() == 0) {
	    slot_types_internal = slot_types;

	    slot_types_internal.add(SlotType.MONITOR);
	    slot_types_internal.add(SlotType.RECORDING);
	    slot_types_internal.add(SlotType.SLEEP);

	    slot_types_internal.add(SlotType.MARKER);

	    slot_types_internal.add(SlotType.RMR);

	    slot_types_internal.add(SlotType.HEART_RATE);

	    slot_types_internal.add(SlotType.WEIGHT);
	} else {
	    slot_types_internal = slot_types;
	}

	final SlotQuery sq = new SlotQuery();
	final HashMap<String, String> join_map = new HashMap<String, String>();
	final ArrayList<String> columns = new ArrayList<String>();

	for (final SlotType y : slot_types_internal)
	    switch (y) {
	    case SLEEP:
		join_map.putAll(SleepSlot.db_join_map());
		columns.addAll(SleepSlot.db_columns());
		break;
	    case MARKER:
		join_map.putAll(MarkerSlot.db_join_map());
		columns.addAll(MarkerSlot.db_columns());
		break;
	    case HEART_RATE:
		join_map.putAll(HeartRateSlot.db_join_map());
		columns.addAll(HeartRateSlot.db_columns());
		break;
	    case MONITOR:
		join_map.putAll(MonitorSlot.db_join_map());
		columns.addAll(MonitorSlot.db_columns());
		break;
	    case RMR:
		join_map.putAll(RmrSlot.db_join_map());
		columns.addAll(RmrSlot.db_columns());
		break;
	    case WEIGHT:
		join_map.putAll(WeightSlot.db_join_map());
		columns.addAll(WeightSlot.db_columns());
		break;
	    case LOG:
		join_map.putAll(LogSlot.db_join_map());
		columns.addAll(LogSlot.db_columns());
		break;
	    case RECORDING:
		join_map.putAll(RecordingSlot.db_join_map());
		columns.addAll(RecordingSlot.db_columns());
		break;
	    default:
		throw new AssertionError();
	    }

	sq.setSlotTypes(slot_types_internal);
	sq.setColumns(columns);
	sq.setTables("TSlot");
	sq.setJoinMap(join_map);
	sq.setWhere(conditions);
	sq.setSuffixStr(suffix);

	return sq;
    }
}
