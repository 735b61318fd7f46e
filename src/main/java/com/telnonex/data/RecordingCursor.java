package com.telnonex.data;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A cursor over a set of Recording rows.  Each row is returned as the subclass of Recording
 * that matches its recording type.
 */
public class RecordingCursor extends CursorWrapper {

	/**
	 * Construct a pointer to a set of Recording objects
	 *
	 * @param cursor query result set
	 * @param query query that produced the result set
	 */
	public RecordingCursor(Cursor cursor, RecordingQuery query) {
		super(cursor);
		query_ = query;
	}

	/**
	 * Copies another RecordingCursor, sharing its underlying cursor and copying its query and totals.
	 *
	 * @param cursor cursor to copy
	 */
	public RecordingCursor(RecordingCursor cursor) {
		// The underlying cursor is shared, not copied. The totals are copied, but the copied query
		// still shares the recording type list of the original.
		super(cursor.cursor);
		totalsCache = new AggregateTotals(cursor.totalsCache);
		query_ = new RecordingQuery(cursor.query_);
	}

	/**
	 * Get the current Recording as a subclass of Recording.
	 * Returns null if the position is not valid, or if the Recording is ok but its snapshot fails.
	 */
	public Recording recording() {
		if (!this.positionValid()) {
			return null;
		}
		Recording rcd;
		// A type other than TIMED, SLEEP or NAP fails here with an AssertionError.
		switch (Recording.typeAtRow(this)) {
		case TIMED:
			rcd = new TimedRecording(this);
			break;
		case SLEEP:
			rcd = new SleepRecording(this);
			break;
		case NAP:
			rcd = new NapRecording(this);
			break;
		default:
			throw new AssertionError();
		}
		// A Recording that is not ok is returned as is; otherwise its snapshot must succeed.
		if (!rcd.ok()) {
			return rcd;
		}
		// A Recording that is ok but whose snapshot fails is returned as null.
		return rcd.snapshot() ? rcd : null;
	}

	/**
	 * move to the first row of the query result and return the current Recording.
	 *
	 * <p>This method is equivalent to moveToFirst followed by recording</p>
	 *
	 * @return current Recording if cursor is defined
	 */
	public Recording first() {
		return this.moveToFirst() ? recording() : null;
	}

	/**
	 * Get a Vector of all Recording objects.  The current object will not change.
	 * If no Recordings are returned at all, an empty list will be returned.
	 */
	public ArrayList<Recording> vector() {
		ArrayList<Recording> list = new ArrayList<Recording>(this.getCount());
		// The position is saved and restored, so the caller's row is unchanged. The list can hold
		// nulls where recording() returned null.
		int cursorRecordNum = this.getPosition();
		for (boolean moreRecords = this.moveToFirst(); moreRecords; moreRecords = this.moveToNext()) {
			list.add(recording());
		}
		this.moveToPosition(cursorRecordNum);
		return list;
	}

	/**
	 * Retrieve Aggregate Totals.  The aggregates of every recording type in the query are
	 * computed over the query's result set and cached.
	 */
	public AggregateTotals totals() {
		// Totals are recomputed on every call until the cached totals are ok.
		if (null == totalsCache || !totalsCache.ok()) {
			ArrayList<String> cols = new ArrayList<String>();
			ArrayList<RecordingType> recordingTypes = query_.recordingTypesRef();
			for (RecordingType type : recordingTypes) {
				switch (type) {
				case TIMED:
					cols.addAll(TimedRecording.db_aggregates());
					break;
				case SLEEP:
					cols.addAll(SleepRecording.db_aggregates());
					break;
				case NAP:
					cols.addAll(NapRecording.db_aggregates());
					break;
				default:
					throw new AssertionError();
				}
			}
			RecordingQuery query = new RecordingQuery(query_);
			String sql = query.sql();
			// The query becomes a subquery, for example "SELECT a,b FROM (SELECT ...)", so the
			// aggregates cover its whole result set.
			sql = "SELECT " + StoreUtil.toStringWithDelim(cols, ",", false) + " FROM (" + sql + ")";

			Cursor cursor = (ActivityStore2.getInstance()).db().rawQuery(sql, null);

			// When no row comes back, the previous cache is returned unchanged and the totals are
			// tried again on the next call.
			if (null != cursor && cursor.moveToFirst()) {
				totalsCache = new AggregateTotals();
				Recording.collect_totals(cursor, totalsCache, query);
				// Only gather the totals that were fetched
				for (RecordingType type : query.recordingTypesRef()) {
					switch (type) {
					case TIMED:
						TimedRecording.collect_totals(cursor, totalsCache, query);
						break;
					case SLEEP:
						SleepRecording.collect_totals(cursor, totalsCache, query);
						break;
					case NAP:
						NapRecording.collect_totals(cursor, totalsCache, query);
						break;
					default:
						throw new AssertionError();
					}
				}
				totalsCache.set = true;
			}
			if (null != cursor) {
				cursor.close();
			}
		}
		return totalsCache;
	}

    public long size() {
		return getCount();
	}

    // Member data:
    private final RecordingQuery query_;
    private AggregateTotals totalsCache = new AggregateTotals();
}
