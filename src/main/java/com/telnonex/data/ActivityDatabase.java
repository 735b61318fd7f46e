/*
 * Wraps an already opened Android SQLiteDatabase, forwarding most calls unchanged and adding
 * table-specific insert rules, readers for heart-rate sessions, slots and analytics, and helpers
 * that return one value per query. The two-argument insert picks its behaviour by table name.
 * TSensors rows with a stored time stamp are merged into an update, THRMSlots rows are tied to the
 * session whose stop time stamp is 0, THRMSession rows open or close that session, and
 * TMarkerErrorLogs rows are skipped when their time stamp exists. The list readers return null
 * instead of an empty list, and the *ForQuery helpers read column 0 of the first row or fall back
 * to a default.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteStatement;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each public method that only forwards its arguments keeps the wrapped database's behaviour,
 * exceptions and threading rules unchanged; only the two-argument insert, the return* readers and
 * the *ForQuery helpers add logic of their own.
 */
public class ActivityDatabase {
	//// Private vars
	private final static String LOG_TAG = "ActivityDatabase";
	/**
	 * Set once in the constructor and never replaced; every method reads and writes through it, so
	 * close() here closes the database for every user of this wrapper.
	 */
	private final SQLiteDatabase hostDatabase;

	//// Public methods
	public void beginTransaction() {
		// As with SQLiteDatabase, each begin must be matched by endTransaction on the same thread,
		// with setTransactionSuccessful called first if the changes are to be kept.
		hostDatabase.beginTransaction();
	}

	public void beginTransactionNonExclusive() {
		hostDatabase.beginTransactionNonExclusive();
	}

	public void beginTransactionWithListener(SQLiteTransactionListener transactionListener) {
		hostDatabase.beginTransactionWithListener(transactionListener);
	}

	public void beginTransactionWithListenerNonExclusive(SQLiteTransactionListener transactionListener) {
		hostDatabase.beginTransactionWithListenerNonExclusive(transactionListener);
	}

	public void close() {
		hostDatabase.close();
	}

	public SQLiteStatement compileStatement(String sql) {
		return hostDatabase.compileStatement(sql);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return hostDatabase.delete(table, whereClause, whereArgs);
	}

	public void disableWriteAheadLogging() {
		hostDatabase.disableWriteAheadLogging();
	}

	public boolean enableWriteAheadLogging() {
		return hostDatabase.enableWriteAheadLogging();
	}

	public void endTransaction() {
		hostDatabase.endTransaction();
	}

	public void execSQL(String s) {
		hostDatabase.execSQL(s);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		hostDatabase.execSQL(sql, bindArgs);
	}

	public List<Pair<String, String>> getAttachedDbs() {
		return hostDatabase.getAttachedDbs();
	}

	public long getMaximumSize() {
		return hostDatabase.getMaximumSize();
	}

	public long getPageSize() {
		return hostDatabase.getPageSize();
	}

	public final String getPath() {
		return hostDatabase.getPath();
	}

	public Map<String, String> getSyncedTables() {
		return hostDatabase.getSyncedTables();
	}

	public int getVersion() {
		return hostDatabase.getVersion();
	}

	public boolean inTransaction() {
		return hostDatabase.inTransaction();
	}

	/**
	 * Three-argument insert goes straight to the database and skips the per-table merge and
	 * duplicate rules of insert(tableName, values).
	 */
	public long insert(String tableName, String columnName, ContentValues values) {
		return hostDatabase.insert(tableName, columnName, values);
	}

	public long insertOrThrow(String tableName, String columnName, ContentValues values) {
		return hostDatabase.insertOrThrow(tableName, columnName, values);
	}

	public long insertWithOnConflict(String tableName, String columnName, ContentValues values, int conflictAlgorithm) {
		return hostDatabase.insertWithOnConflict(tableName, columnName, values, conflictAlgorithm);
	}

	public boolean isDatabaseIntegrityOk() {
		return hostDatabase.isDatabaseIntegrityOk();
	}

	public boolean isDbLockedByCurrentThread() {
		return hostDatabase.isDbLockedByCurrentThread();
	}

	public boolean isDbLockedByOtherThreads() {
		return hostDatabase.isDbLockedByOtherThreads();
	}

	public boolean isOpen() {
		return hostDatabase.isOpen();
	}

	public boolean isReadOnly() {
		return hostDatabase.isReadOnly();
	}

	public boolean isWriteAheadLoggingEnabled() {
		return hostDatabase.isWriteAheadLoggingEnabled();
	}

	public void markTableSyncable(String tableName, String deletedTable, String coalesceTo) {
		hostDatabase.markTableSyncable(tableName, deletedTable, coalesceTo);
	}

	public void markTableSyncable(String tableName, String deletedTable) {
		hostDatabase.markTableSyncable(tableName, deletedTable);
	}

	public boolean needUpgrade(int newVersion) {
		return hostDatabase.needUpgrade(newVersion);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return hostDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal) {
		return hostDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		return hostDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		return hostDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] projection, String selection, String[] whereClause, String groupBy, String having, String sortOrder, String limit, CancellationSignal cancelationSignal) {
		return hostDatabase.queryWithFactory(cursorFactory, distinct, table, projection, selection, whereClause, groupBy, having, sortOrder, limit, cancelationSignal);
	}

	public Cursor queryWithFactory(CursorFactory cursorFactory, boolean distinct, String table, String[] projection, String selection, String[] whereClause, String groupBy, String having, String sortOrder, String limit) {
		return hostDatabase.queryWithFactory(cursorFactory, distinct, table, projection, selection, whereClause, groupBy, having, sortOrder, limit);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs, CancellationSignal cancellationSignal) {
		return hostDatabase.rawQuery(sql, selectionArgs, cancellationSignal);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return hostDatabase.rawQuery(sql, selectionArgs);
	}

	public Cursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable) {
		return hostDatabase.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);
	}

	public Cursor rawQueryWithFactory(CursorFactory cursorFactory, String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal) {
		return hostDatabase.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
	}

	public long replace(String table, String nullColumnHack, ContentValues initialValues) {
		return hostDatabase.replace(table, nullColumnHack, initialValues);
	}

	public long replaceOrThrow(String table, String nullColumnHack, ContentValues initialValues) {
		return hostDatabase.replaceOrThrow(table, nullColumnHack, initialValues);
	}

	public void setForeignKeyConstraintsEnabled(boolean enable) {
		hostDatabase.setForeignKeyConstraintsEnabled(enable);
	}

	public void setLocale(Locale locale) {
		hostDatabase.setLocale(locale);
	}

	public void setLockingEnabled(boolean lockingEnabled) {
		hostDatabase.setLockingEnabled(lockingEnabled);
	}

	public void setMaxSqlCacheSize(int cacheSize) {
		hostDatabase.setMaxSqlCacheSize(cacheSize);
	}

	public long setMaximumSize(long numBytes) {
		return hostDatabase.setMaximumSize(numBytes);
	}

	public void setPageSize(long numBytes) {
		hostDatabase.setPageSize(numBytes);
	}

	public void setTransactionSuccessful() {
		hostDatabase.setTransactionSuccessful();
	}

	public void setVersion(int version) {
		hostDatabase.setVersion(version);
	}

	@Override
	public String toString() {
		return hostDatabase.toString();
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return hostDatabase.update(table, values, whereClause, whereArgs);
	}

	public int updateWithOnConflict(String table, ContentValues values, String selection, String[] selectionArgs, int conflictAlgorithm) {
		return hostDatabase.updateWithOnConflict(table, values, selection, selectionArgs, conflictAlgorithm);
	}

	public boolean yieldIfContended() {
		return hostDatabase.yieldIfContended();
	}

	public boolean yieldIfContendedSafely(long sleepAfterYieldDelay) {
		return hostDatabase.yieldIfContendedSafely(sleepAfterYieldDelay);
	}

	public boolean yieldIfContendedSafely() {
		return hostDatabase.yieldIfContendedSafely();
	}

	/*package*/ ActivityDatabase(SQLiteDatabase sqlDatabase) {
		// Logging happens before assignment, and the second log calls getPath, so a null
		// sqlDatabase fails here with a NullPointerException rather than later.
		android.util.Log.d(LOG_TAG, "CONSTRUCTOR(sqlDatabase): sqlDatabase = "+sqlDatabase);
		hostDatabase = sqlDatabase;
		android.util.Log.d(LOG_TAG, "CONSTRUCTOR(sqlDatabase): hostDbFile = "+hostDatabase.getPath());
	}
	
	/**
	 * Group, having, order and limit are all null, so rows come back unbounded and in no set
	 * order.
	 */
	public Cursor query(String tableName, String[] columns, String whereClause, String[] whereArgs) {
		return hostDatabase.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
	}
	
	/**
	 * The return value depends on the branch: a row id (or -1) when a row is inserted, the count
	 * of updated rows when a row is merged or a session closed, and 0 when the row is dropped. A
	 * TSensors row whose time stamp already exists therefore returns 1, not a row id.
	 */
	public long insert(String tableName, ContentValues values) {
		
		/*
		 * some tables get special handling so that rows with an
		 * already stored time stamp are merged or skipped
		 */
		if(tableName.equals("TSensors")){
			
			String findDupRowsQuery = "SELECT  * FROM " + tableName + " WHERE tTimestamp=?";
			// The time stamp is bound as a parameter; values must hold tTimestamp, or null is
			// bound and no row matches.
			Cursor cursor = hostDatabase.rawQuery(findDupRowsQuery, new String[] {values.getAsString("tTimestamp")});
			int retRowCnt = cursor.getCount();
			
			// For each of the three measurements, 0 in the incoming values means keep the stored
			// value. Example: stored fmAbsPressure 1013 and incoming 0 keeps 1013, while incoming
			// fmAltMeter 250 replaces the stored one. The three keys must be present, since
			// comparing a missing (null) Integer with 0 throws.
			if(retRowCnt > 0){
				
				ContentValues updateValues = new ContentValues();
				
				updateValues.put("_generatorId", values.getAsInteger("_generatorId"));
				updateValues.put("tTimestamp", values.getAsLong("tTimestamp"));
				
				if(values.getAsInteger("fmAbsPressure") == 0){
					// moveToFirst is repeated in each branch because any one branch may be the
					// first to need the cursor; it always points at the first matching row.
					cursor.moveToFirst();
					updateValues.put("fmAbsPressure", cursor.getInt(cursor.getColumnIndex("fmAbsPressure")));
				} else {
					updateValues.put("fmAbsPressure", values.getAsInteger("fmAbsPressure"));
				}
				
				if(values.getAsInteger("fmAltMeter") == 0){
					cursor.moveToFirst();
					updateValues.put("fmAltMeter", cursor.getInt(cursor.getColumnIndex("fmAltMeter")));
				} else {
					updateValues.put("fmAltMeter", values.getAsInteger("fmAltMeter"));
				}
				
				if(values.getAsInteger("fmTempCelsius") == 0){
					cursor.moveToFirst();
					updateValues.put("fmTempCelsius", cursor.getInt(cursor.getColumnIndex("fmTempCelsius")));
				} else {
					updateValues.put("fmTempCelsius", values.getAsInteger("fmTempCelsius"));
				}
				
				// Closed before the update so no cursor stays open on the table being written.
				cursor.close();
				
				// Every row sharing this tTimestamp gets the merged values, so duplicates already
				// stored all end up alike; the result is their count.
				return hostDatabase.update(tableName, updateValues, String.format("%s = ?", "tTimestamp"),
						new String[] { updateValues.getAsString("tTimestamp") });
			} else {
				cursor.close();
				// No stored row with this time stamp, so a plain insert returns the new row id.
				return hostDatabase.insert(tableName, null, values);
			}
		}else if(tableName.equals("THRMSlots")){
			
			
			// THRMSlots: the open session is the THRMSession row whose tTimestampStop is still 0.
			Cursor cursor = hostDatabase.rawQuery( "SELECT * FROM THRMSession WHERE tTimestampStop=?",
					new String[]{Integer.toString(0)});
			
			int retRowCnt = cursor.getCount();
			
			// Stays 0 when no session is open, so the slot is not stored and 0 is returned.
			long result = 0;
			
			if(retRowCnt > 0){
				// With more than one open session, the first row of an unordered query is used.
				cursor.moveToFirst();
				
				ContentValues insertValues = new ContentValues();
				
				insertValues.put("_generatorId", values.getAsInteger("_generatorId"));
				
				/*
				 * link the slot to the currently open session
				 * (the one whose stop time stamp is still 0)
				 */
				
				insertValues.put("_idSession", cursor.getInt(cursor.getColumnIndex("_id")));
				insertValues.put("tTimestamp", values.getAsLong("tTimestamp"));
				// Only _generatorId, tTimestamp and fmHRM are copied; any other key in values is
				// ignored and _idSession always comes from the open session.
				insertValues.put("fmHRM", values.getAsDouble("fmHRM"));
				
				cursor.close();
				
				result = hostDatabase.insert(tableName, null, insertValues);
				
			}
			
			return result;
		}else if(tableName.equals("THRMSession")){
			// THRMSession with a stop time stamp of 0 starts a new session; any session still open
			// is closed first. values must hold tTimestampStop, or the unboxing throws.
			if(values.getAsLong("tTimestampStop") == 0){
				
				/*
				 * close a still open session, using the latest slot
				 * time stamp as its stop, before creating a new session
				 */
				
				String findDupRowsQuery = "SELECT * FROM " + tableName + " WHERE tTimestampStop=?";
				Cursor cursor = hostDatabase.rawQuery(findDupRowsQuery, new String[] { Integer.toString(0)});
				
				int retRowCnt = cursor.getCount();
				
				if(retRowCnt > 0){
					cursor.moveToFirst();
					ContentValues updateValues = new ContentValues();
					// Copies the open session's identifying columns so the update rewrites them
					// with the same values and only tTimestampStop changes.
					updateValues.put("_generatorId", cursor.getInt(cursor.getColumnIndex("_generatorId")));
					updateValues.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
					updateValues.put("tTimestampStart", cursor.getLong(cursor.getColumnIndex("tTimestampStart")));
					cursor.close();
					
					// MAX over all THRMSlots rows, not only the slots of this session. An
					// aggregate with no GROUP BY returns exactly one row, so the following branch
					// always runs.
					cursor = hostDatabase.query("THRMSlots", new String[] { "MAX(tTimestamp)" }, null, null, null, null, null);
					retRowCnt = cursor.getCount();
					if(retRowCnt > 0){
						cursor.moveToFirst();
						
						updateValues.put("tTimestampStop", cursor.getLong(0));
						cursor.close();
						
						String formatString = "THRMSession, generatorId: " + updateValues.getAsInteger("_generatorId") + " id: " + updateValues.getAsInteger("_id")
								+ " tTimestampStart: " + updateValues.getAsInteger("tTimestampStart") + " tTimestampStop: "
								+ updateValues.getAsInteger("tTimestampStop");
						Log.d("HRM", formatString);
						
						// The update is keyed on tTimestampStart, so every session sharing that
						// start time stamp receives the same stop. Example: open session started
						// at 500, latest slot at 860: its tTimestampStop becomes 860.
						hostDatabase.update(tableName, updateValues, String.format("%s = ?", "tTimestampStart"), new String[] { updateValues.getAsString("tTimestampStart") });
					}
				}
				
				// The new session row takes only _generatorId, tTimestampStart and tTimestampStop
				// (here 0) from values.
				ContentValues insertValues = new ContentValues();
				insertValues.put("_generatorId", values.getAsInteger("_generatorId"));
				insertValues.put("tTimestampStart", values.getAsLong("tTimestampStart"));
				insertValues.put("tTimestampStop", values.getAsLong("tTimestampStop"));
				
				return hostDatabase.insert(tableName, null, insertValues);
					
			} else {
				
				// Non-zero stop time stamp: the open session is closed with that stop instead of a
				// row being inserted.
				String findDupRowsQuery = "SELECT * FROM " + tableName + " WHERE tTimestampStop=?";
				Cursor cursor = hostDatabase.rawQuery(findDupRowsQuery, new String[] { Integer.toString(0)});
				
				int retRowCnt = cursor.getCount();
				
				if(retRowCnt > 0){
					cursor.moveToFirst();
					ContentValues updateValues = new ContentValues();
					updateValues.put("_generatorId", cursor.getInt(cursor.getColumnIndex("_generatorId")));
					updateValues.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
					updateValues.put("tTimestampStart", cursor.getLong(cursor.getColumnIndex("tTimestampStart")));
					// The stop comes from the caller, unlike the other branch, which uses the
					// latest slot time stamp.
					updateValues.put("tTimestampStop", values.getAsLong("tTimestampStop"));
					cursor.close();
					
					
					String formatString = "THRMSession, generatorId: " + updateValues.getAsInteger("_generatorId") + " id: " + updateValues.getAsInteger("_id")
							+ " tTimestampStart: " + updateValues.getAsInteger("tTimestampStart") + " tTimestampStop: "
							+ updateValues.getAsInteger("tTimestampStop");
					Log.d("HRM", formatString);
					
					
					// Returns the number of sessions updated, keyed on tTimestampStart as above.
					return hostDatabase.update(tableName, updateValues, String.format("%s = ?", "tTimestampStart"), new String[] { updateValues.getAsString("tTimestampStart") });
				}
				
				// No open session to close, so nothing is written and 0 is returned.
				return 0;
			}
		}else if(tableName.equals("TMarkerErrorLogs")){
			/*
			 * skip markers whose time stamp is already stored
			 */
			String findDupRowsQuery = "SELECT * FROM " + tableName + " WHERE tTimestamp=?";
			// getAsLong(...).toString() throws when values has no tTimestamp.
			Cursor cursor = hostDatabase.rawQuery(findDupRowsQuery, new String[] { values.getAsLong("tTimestamp").toString()});
			
			int retRowCnt = cursor.getCount();
			
			cursor.close();
			
			// Only a time stamp not yet stored is inserted; a repeat returns 0 and leaves the
			// table unchanged.
			if(retRowCnt == 0){
				
				return hostDatabase.insert(tableName, null, values);
				
			} else {
				return 0;
			}
		}else{
			// Any other table name gets a plain insert with no merge or duplicate check.
			return hostDatabase.insert(tableName, null, values);
		}
	}
	
	/**
	 * Inserts the session as given, then finds it again by its start and stop pair and returns
	 * that row's _id; the insert's own return value is not used. If an earlier row has the same
	 * pair, the first matching row's _id is returned, and 0 when nothing matches.
	 */
	public long insertHRMSessionsFromCloud(ContentValues values){
		hostDatabase.insert("THRMSession", null, values);
		
		Cursor cursor = hostDatabase.rawQuery("SELECT * FROM THRMSession WHERE tTimestampStart=? AND tTimestampStop=?",
				new String[]{Long.toString(values.getAsLong("tTimestampStart")),Long.toString(values.getAsLong("tTimestampStop"))});
		
		long result = 0;
		
		int retRowCnt = cursor.getCount();
		if(retRowCnt > 0){
			cursor.moveToFirst();
			result = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Slots are stored exactly as given, with no open-session lookup, so values must already carry
	 * _idSession.
	 */
	public long insertHRMFromCloud(ContentValues values){
		return hostDatabase.insert("THRMSlots", null, values);
	}
	
	/*
	 * earliest time stamp of the raw data in various tables
	 */
	public double returnEarliestTimeStampFromTSLOTTable(){
		// MIN over all rows returns a single row even on an empty table, so moveToFirst always
		// finds a row.
		Cursor cursor = hostDatabase.query("TSlot", new String[] { "min(tTimestamp)" }, null, null, null, null, null);
		cursor.moveToFirst();
		double result = cursor.getDouble(0);
		cursor.close();
		return result;
	}
	
	/**
	 * Same lookup as the other earliest-time-stamp methods, but read as a long.
	 */
	public long returnEarliestTimeStampFromTSensorStatsTable(){
		Cursor cursor = hostDatabase.query("TSensorStats", new String[] { "min(tTimestamp)" }, null, null, null, null, null);
		cursor.moveToFirst();
		long result = cursor.getLong(0);
		cursor.close();
		return result;
	}
	
	public double returnEarliestTimeStampFromTAnalyticsTable(){
		Cursor cursor = hostDatabase.query("TAnalytics", new String[] { "min(tTimestamp)" }, null, null, null, null, null);
		cursor.moveToFirst();
		double result = cursor.getDouble(0);
		cursor.close();
		return result;
	}
	
	/**
	 * Reads every session ordered by start time stamp into RecordingSpan objects; listQuery is
	 * only logged and not run.
	 */
	public List<RecordingSpan> returnAllHRMSessionFromDatabase(){
		
		List<RecordingSpan> sessionList = new ArrayList<RecordingSpan>();
		
		String listQuery = "SELECT  * FROM THRMSession";
		android.util.Log.d("ScreenActivityQuery", listQuery);
		
		Cursor cursor = hostDatabase.rawQuery("SELECT  * FROM THRMSession ORDER BY tTimestampStart ASC", new String[] {});
		// The loop counts up to getCount and steps with moveToNext, so the cursor must start on
		// the first row.
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			for(int i = 0; i < cursor.getCount(); i++){
				RecordingSpan span = new RecordingSpan();
				
				span.id = cursor.getInt(cursor.getColumnIndex("_id"));
				span.timestampStart = cursor.getInt(cursor.getColumnIndex("tTimestampStart"));
				span.timestampStop = cursor.getInt(cursor.getColumnIndex("tTimestampStop"));
				
				sessionList.add(span);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		// Null, not an empty list, when the table has no rows, so callers must check for null.
		if(sessionList.isEmpty()){
			return null; /* no sessions */
		} else {
			return sessionList;
		}
		
	}
	
	/**
	 * Keeps sessions lying fully inside the inclusive range. Example with startTime 100 and
	 * stopTime 200: a session 120 to 180 is kept, 90 to 150 is not, and an open session starting
	 * at 150 is kept because its stop of 0 is at most 200.
	 */
	public List<RecordingSpan> returnHRMSessionFromDatabase(long startTime, long stopTime){
		
		List<RecordingSpan> sessionList = new ArrayList<RecordingSpan>();
		
		// Logged text shows the bounds inline; the query actually run binds them as parameters.
		String listQuery = "SELECT  * FROM THRMSession WHERE tTimestampStart>=" + startTime + " AND tTimestampStop<=" + stopTime;
		android.util.Log.d("ScreenActivityQuery", listQuery);
		
		Cursor cursor = hostDatabase.rawQuery("SELECT  * FROM THRMSession WHERE tTimestampStart>=? AND tTimestampStop<=? ORDER BY tTimestampStart ASC",
				new String[] { String.valueOf(startTime), String.valueOf(stopTime) });
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			for(int i = 0; i < cursor.getCount(); i++){
				RecordingSpan span = new RecordingSpan();
				
				span.id = cursor.getInt(cursor.getColumnIndex("_id"));
				span.timestampStart = cursor.getInt(cursor.getColumnIndex("tTimestampStart"));
				span.timestampStop = cursor.getInt(cursor.getColumnIndex("tTimestampStop"));
				
				sessionList.add(span);
				cursor.moveToNext();
			}
		}
		cursor.close();
		
		if(sessionList.isEmpty()){
			return null; /* no sessions */
		} else {
			return sessionList;
		}
		
	}
	
	/**
	 * Slots of one session, matched on _idSession and ordered by time stamp; null when the session
	 * has none.
	 */
	public List<HeartRateSample> returnHRMSlotsFromDatabase(long session){
		
		List<HeartRateSample> sessionList = new ArrayList<HeartRateSample>();
		
		Cursor cursor = hostDatabase.rawQuery("SELECT  * FROM THRMSlots WHERE _idSession=? ORDER BY tTimestamp ASC", new String[] {String.valueOf(session)});
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			
			for(int i = 0; i < cursor.getCount(); i++){
				
				HeartRateSample span = new HeartRateSample();
				
				span.timestamp = cursor.getInt(cursor.getColumnIndex("tTimestamp"));
				span.mHRM = cursor.getInt(cursor.getColumnIndex("fmHRM"));
				sessionList.add(span);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		if(sessionList.isEmpty()){
			return null;
		} else {
			return sessionList;
		}
		
	}
	
	/**
	 * TAnalytics rows whose tTimestamp lies in the inclusive range, oldest first, each turned into
	 * a BeatSample with rate, beat error and amplitude.
	 */
	public List<BeatSample> returnAnalyticsFromDatabase(long startTime, long stopTime){
		List<BeatSample> accelList = new ArrayList<BeatSample>();
		String listQuery = "SELECT  * FROM TAnalytics WHERE tTimestamp>=" + startTime + " AND tTimestamp<=" + stopTime;
		Log.d("cloudBackup", listQuery);
		
		Cursor cursor = hostDatabase.rawQuery("SELECT  * FROM TAnalytics WHERE tTimestamp>=? AND tTimestamp<=? ORDER BY tTimestamp ASC",
				new String[] { String.valueOf(startTime), String.valueOf(stopTime) });
		cursor.moveToFirst();
		
		if(cursor.getCount() > 0){
			
			for(int i = 0; i < cursor.getCount(); i++){
				BeatSample data = new BeatSample();
				data.timestamp = cursor.getInt(cursor.getColumnIndex("tTimestamp"));
				data.rate = cursor.getFloat(cursor.getColumnIndex("fRate"));
				data.beaterror = cursor.getFloat(cursor.getColumnIndex("fBeatError"));
				data.amplitude = cursor.getFloat(cursor.getColumnIndex("fAmplitude"));
				accelList.add(data);
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		
		if(accelList.isEmpty()){
			return null;
		} else {
			return accelList;
		}
		
	}
	
	
	/**
	 * Reads the minimum time stamp from TSlot, the same table and column as
	 * returnEarliestTimeStampFromTSLOTTable.
	 */
	public double returnEarliestTimeStampFromTSensorsTable(){
		Cursor cursor = hostDatabase.query("TSlot", new String[] { "min(tTimestamp)" }, null, null, null, null, null);
		cursor.moveToFirst();
		double result = cursor.getDouble(0);
		cursor.close();
		return result;
	}
	
	/*package*/ ActivityStatement getCompiledStatement(String sql) {
		// Null when the database is closed, so callers must check before using the statement.
		return isOpen() ? new ActivityStatement(this, sql) : null;
	}

	/*package*/ boolean boolForQuery(String table, String column, String selection, String[] selectionArgs) {
		// Limit "1" reads at most one row; any non-zero integer in column 0 counts as true, e.g. 2
		// gives true, while 0 or no row gives false.
		final Cursor cursor = hostDatabase.query(table, new String[] { column}, selection, selectionArgs, null, null, null, "1");

		boolean result = false;
		if(cursor != null && cursor.moveToFirst()) {
			result = (0 != cursor.getInt(0));
		}

		if(cursor != null) cursor.close();

		return result;
	}

	public double doubleForQuery(String table, String column, String selection, String[] selectionArgs) {
		// Wraps the single column in an array and delegates to the array overload.
		return doubleForQuery(table, new String[] {column}, selection, selectionArgs);
	}
	
	/*package*/ double doubleForQuery(String table, String[] columns, String selection,
			String[] selectionArgs) {

		// NaN as the default lets callers tell "no row" apart from a stored 0.0.
		double result = Double.NaN;
		final Cursor cursor = hostDatabase.query(table, columns, selection, selectionArgs, null, null, null, "1");

		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getDouble(0);
		}
		if(cursor != null)
			cursor.close();
		return result;
	}

	public double doubleForQuery(String sql) {
		// Null arguments: the SQL must carry no ? placeholders.
		return doubleForQuery(sql, null);
	}
	
	/*package*/ double doubleForQuery(String sql, String[] selectionArgs) {
		final Cursor cursor = hostDatabase.rawQuery(sql, selectionArgs);

		double result = Double.NaN;
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getDouble(0);
		}

		if(cursor != null)
			cursor.close();

		return result;
	}

	public long longForQuery(String table, String column, String selection, String[] selectionArgs) {
		return longForQuery(table, new String[] { column}, selection, selectionArgs);
	}
	
	public long longForQuery(String table, String[] columns, String selection,
			String[] selectionArgs) {

		// Unlike the double helpers, the default is 0, so "no row" and a stored 0 look the same.
		long result = 0;
		final Cursor cursor = hostDatabase.query(table, columns, selection, selectionArgs, null, null, null, "1");
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getLong(0);
		}
		if(cursor != null) {
			cursor.close();
		}

		return result;
	}

	public long longForQuery(String sql) {
		return longForQuery(sql, null);
	}
	
	public long longForQuery(String sql, String[] selectionArgs) {
		long result = 0;
		// rawQuery adds no limit; the whole result is built but only the first row is read.
		final Cursor cursor = hostDatabase.rawQuery(sql, selectionArgs);
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getLong(0);
		}
		if(cursor != null) {
			cursor.close();
		}

		return result;
	}

	public int intForQuery(String table, String column, String selection, String[] selectionArgs) {
		return intForQuery(table, new String[] {column}, selection, selectionArgs);
	}
	
	/*package*/ int intForQuery(String table, String[] columns, String selection,
			String[] selectionArgs) {

		// Default 0 when no row matches, as in the long helpers.
		int result = 0;
		Cursor cursor = hostDatabase.query(table, columns, selection, selectionArgs, null, null, null, "1");
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return result;
	}

	public int intForQuery(String sql) {
		return intForQuery(sql, null);
	}
	
	public int intForQuery(String sql, String[] selectionArgs) {
		int result = 0;
		Cursor cursor = hostDatabase.rawQuery(sql, selectionArgs);
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}

		if(cursor != null) {
			cursor.close();
		}
		return result;
	}

	public byte[] blobForQuery(String table, String column, String selection, String[] selectionArgs) {
		return blobForQuery(table, new String[] {column}, selection, selectionArgs);
	}
	
	/*package*/ byte[] blobForQuery(String table, String[] columns, String selection,
			String[] selectionArgs) {

		// Null when no row matches, so callers must check before using the array.
		byte[] result = null;
		Cursor cursor = hostDatabase.query(table, columns, selection, selectionArgs, null, null, null, "1");

		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getBlob(0);
		}
		if(cursor != null) cursor.close();

		return result;
	}

	public byte[] blobForQuery(String sql) {
		return blobForQuery(sql, null);
	}
	
	/*package*/ byte[] blobForQuery(String sql, String[] selectionArgs) {
		byte[] result = null;
		Cursor cursor = hostDatabase.rawQuery(sql, selectionArgs);
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getBlob(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return result;
	}

	public String stringForQuery(String table, String column, String selection, String[] selectionArgs) {
		return stringForQuery(table, new String[] {column}, selection, selectionArgs);
	}
	
	/*package*/ String stringForQuery(String table, String[] columns, String selection,
			String[] selectionArgs) {

		// Null when no row matches; a stored NULL also comes back as null.
		String result = null;
		Cursor cursor = hostDatabase.query(table, columns, selection, selectionArgs, null, null, null, "1");
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(0);
		}

		if(cursor != null) {
			cursor.close();
		}

		return result;
	}

	public String stringForQuery(String table, String column, String selection, String[] selectionArgs, String sortOrder) {
		String result = null;
		// sortOrder decides which row is first, e.g. "tTimestamp DESC" returns the value from the
		// latest row.
		Cursor cursor = hostDatabase.query(table, new String[] {column}, selection, selectionArgs, null, null, sortOrder, "1");
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return result;
	}

	public String stringForQuery(String sql) {
		return stringForQuery(sql, null);
	}
	
	/*package*/ String stringForQuery(String sql, String[] selectionArgs) {
		String result = null;
		Cursor cursor = hostDatabase.rawQuery(sql, selectionArgs);
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		if(cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Copies the first row's columns 0 to output.length-1 into output. With no row, output is left
	 * as it was; if the row has fewer columns than output, the exception is logged and the entries
	 * already written stay filled.
	 */
	public void numericArrayForQuery(String sql, String[] selectionArgs, double[] output) {
		Cursor cursor = null;
		try {
			cursor = hostDatabase.rawQuery(sql, selectionArgs);
			if(cursor.moveToFirst()) {
				for(int iCol = 0; iCol < output.length; iCol++) {
					output[iCol] = cursor.getDouble(iCol);
				}
			}
		} catch(Exception ex) {
			Log.d(LOG_TAG, "numericArrayForQuery: EXCEPTION!", ex);
		} finally {
			// The finally block closes the cursor even after a logged exception.
			if(null != cursor) {
				cursor.close();
			}
		}

	}

}
