/*
 * Gives the app one access point to its activity database: it opens the database, runs the small
 * admin, settings and sensor-history queries itself, and hands the slot, recording, generator and
 * user work to four sub-stores that share its database object. The constructor and reset() build
 * those sub-stores in the same order, slots before recordings, because the recording store is
 * handed the slot store. close() and reset() close the compiled statements kept by the concrete
 * subclass before the database itself. Rows queued in TExportable form the export backlog that the
 * upsert, list, delete, count and reset methods keep.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public abstract class ActivityStore
{
	/**
	 * Schema version given to ActivityOpenHelper when the database is opened.
	 */
	private final static int ACTIVITY_STORE_VERSION = 72;
	/**
	 * Kept only in memory, so it starts false again whenever a new store object is created.
	 */
	private boolean jsonExportEnabled = false;
	private static final String TAG = "ActivityStore";

	protected final ActivityOpenHelper opener;
	/**
	 * Package-visible and not final, because reset() swaps it for a freshly opened database.
	 */
	ActivityDatabase db;

	private SlotStore slotStore;
	private RecordingStore recordingStore;
	private GeneratorStore genStore;
	private UserStore userStore;

	private static ActivityStore getNewActivityStore(String name) {
		return ActivityStore2.getInstance(name);
	}

	public static ActivityStore getNewActivityStore() {
		return getNewActivityStore(StoreNames.ACTIVITY_STORE_NAME);
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Deletes the database file and starts again on an empty one; returns true only when the file
	 * was actually deleted, and a failed or throwing delete still goes on to reopen and rebuild.
	 */
	public boolean reset() {
		// Compiled statements belong to the open connection, so they are closed before the
		// connection itself.
		closeAllCompiledStatements();
		db.close();

		String filePath = db.getPath();
		// This local File shadows the db field, which is why the lines below reach the field
		// through this.db.
		File db = new File(filePath);
		boolean deleted = false;

		try {
			deleted = db.delete();
		} catch (Exception ignored) {
		}

		// clear the cached daily and nightly summaries
		SummaryCache.dailyCache.clear();
		// The summary caches hold results worked out from the old file, so they are emptied before
		// the new database is opened.
		SummaryCache.nightlyCache.clear();

		this.db = opener.getDatabase();

		// Each sub-store was built around the old database object, so all four are rebuilt against
		// the new one, slots first because RecordingStore takes the slot store.
		slotStore = new SlotStore(this.db);
		recordingStore = new RecordingStore(this.db, slotStore);
		genStore = new GeneratorStore(this.db);
		userStore = new UserStore(this.db);

		return deleted;
	}

	/**
	 * pnGmtOffset works as an output parameter: when it is not null, its element 0 receives the
	 * GMT offset in seconds recorded at the last sync; passing null skips that second query.
	 */
	public long lastSyncTime(int[] pnGmtOffset) {
		Log.d(TAG, "lastSyncTime");
		long nTime = db.intForQuery("SELECT tLastSyncTime FROM TAdmin");

		if (pnGmtOffset != null)
			pnGmtOffset[0] = db.intForQuery("SELECT nOffsetFromGmtSecsLastSync FROM TAdmin");

		Log.d(TAG, "lastSyncTime: returning time = " + nTime);

		return nTime;
	}

	/**
	 * Same pattern as lastSyncTime but reads the time the last sync started; the offset comes from
	 * the same nOffsetFromGmtSecsLastSync column.
	 */
	public long lastSyncTimeStart(int[] pnGmtOffset) {
		Log.d(TAG, "lastSyncTimeStart");
		long nTime = db.intForQuery("SELECT tLastSyncTimeStart FROM TAdmin");

		if (pnGmtOffset != null)
			pnGmtOffset[0] = db.intForQuery("SELECT nOffsetFromGmtSecsLastSync FROM TAdmin");

		Log.d(TAG, "lastSyncTimeStart: returning time = " + nTime);

		return nTime;
	}

	public long lastSuccessfulSyncTime() {
		return db.intForQuery("SELECT tLastSuccessfulSyncTime FROM TAdmin");
	}

	/**
	 * Only flips the in-memory flag; the result is true in every case.
	 */
	public boolean enableJsonExport(boolean enable) {
		jsonExportEnabled = enable;
		return true;
	}

	public boolean jsonExportEnabled() {
		return jsonExportEnabled;
	}

	public boolean autoNameNewGenerators(boolean enable) {
		return autoNameNewGenerators(enable, null);
	}

	/**
	 * Needs a default user, otherwise false. The format is stored only when enabling with a
	 * non-null format, so disabling keeps whatever format was saved before. Returns true only when
	 * upsertUser reports a positive result.
	 */
	public boolean autoNameNewGenerators(boolean enable, String defaultFormat) {
		User user = userStore.defaultUser();
		boolean ret = false;

		if (user != null) {
			user.setDefaultGenNameEnabled(enable);
			if (enable && defaultFormat != null)
				user.setDefaultGenNameFormat(defaultFormat);

			if (userStore.upsertUser(user) > 0)
				ret = true;
		}

		return ret;
	}

	public boolean isAutoNameNewGeneratorsEnabled() {
		User user = userStore.defaultUser();
		return user != null && user.defaultGenNameEnabled();
	}

	/**
	 * Writes the threshold onto the default user and saves it; false when there is no default user
	 * or the upsert does not return a positive value.
	 */
	public boolean setSleepStopStepThreshold(int stopThreshold) {
		boolean ret = false;
		User user = userStore.defaultUser();

		if (user != null) {
			user.setSleepStopStepThreshold(stopThreshold);
			if (userStore.upsertUser(user) > 0)
				ret = true;
		}

		return ret;
	}

	/**
	 * Returns 0, auto-stop off, when there is no default user.
	 */
	public int sleepStopStepThreshold() {
		User user = userStore.defaultUser();
		return user != null ? user.sleepStopStepThreshold() : 0;
	}

	public double getTotalDistanceMetersOfAllStopwatchRecordings() {
		// SQLite TOTAL always yields a floating value and gives 0.0 when no recordings match.
		return getTotalHelper("TOTAL(TRecordingTimed.nDistanceM)");
	}

	public double getFarthestDistanceMetersOfAllStopwatchRecordings() {
		// Unlike TOTAL, MAX yields SQL NULL when no finished timed recording exists.
		return getTotalHelper("MAX(TRecordingTimed.nDistanceM)");
	}

	public double getTotalStepsInWorkouts() {
		return getTotalHelper("TOTAL(TRecordingTimed.nSteps)");
	}

	public double getTotalTimeSecsInWorkouts() {
		return getTotalHelper("TOTAL(TRecording.nDurationS)");
	}

	public boolean autoNameNewWorkoutRecordings(boolean enable) {
		return autoNameNewWorkoutRecordings(enable, null);
	}

	public boolean autoNameNewWorkoutRecordings(boolean enable, String defaultFormat) {
		User user = userStore.defaultUser();
		boolean ret = false;

		if (user != null) {
			user.setDefaultRecordingNameEnabled(enable);
			if (enable && defaultFormat != null)
				user.setDefaultRecordingNameFormat(defaultFormat);

			if (userStore.upsertUser(user) > 0)
				ret = true;
		}

		return ret;
	}

	public boolean isAutoNameNewWorkoutRecordingsEnabled() {
		User user = userStore.defaultUser();
		return user != null && user.defaultRecordingNameEnabled();
	}

	/**
	 * Loads battery samples for one generator whose timestamps lie in the closed range
	 * [startTimestamp, endTimestamp]. Returns null only when the query gives no cursor; no rows
	 * gives an empty array.
	 */
	public BatterySample[] getBatteryInfo(long generatorId, long startTimestamp,
			long endTimestamp) {
		BatterySample retVal[];
		Cursor batteryCursor =
				db.query("TBattery",
						DatabaseTables.BATTERY_TABLE_COLUMNS,
						"_generatorId=? AND tTimestamp BETWEEN ? AND ?",
						new String[] {
								String.valueOf(generatorId),
								String.valueOf(startTimestamp),
								String.valueOf(endTimestamp)
						},
						null, null, null);
		if (batteryCursor == null)
			return null;
		// The array is sized from the row count, so each row fills one slot in cursor order.
		retVal = new BatterySample[batteryCursor.getCount()];
		int i = 0;

		while (batteryCursor.moveToNext()) {
			BatterySample sample = new BatterySample();
			// Column 0 of BATTERY_TABLE_COLUMNS is not read; the sample fields map to columns 1 to
			// 4 by position, so the column list and these indexes must change together.
			sample.generatorId = batteryCursor.getLong(1);
			sample.timestamp = batteryCursor.getInt(2);
			sample.percentCharge = batteryCursor.getFloat(3);
			sample.voltage = batteryCursor.getFloat(4);
			retVal[i++] = sample;
		}

		batteryCursor.close();
		return retVal;
	}

	/**
	 * Same shape as getBatteryInfo: BETWEEN is inclusive at both ends, null only for a missing
	 * cursor, and fields are read by position from column 1 of ANALYTICS_TABLE_COLUMNS.
	 */
	public BeatSample[] getAnalyticsInfo(long generatorId, long startTimestamp,
			long endTimestamp) {
		BeatSample retVal[];
		Cursor analyticsCursor =
				db.query("TAnalytics", DatabaseTables.ANALYTICS_TABLE_COLUMNS, "_generatorId=? AND tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(generatorId), String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (analyticsCursor == null) return null;
		retVal = new BeatSample[analyticsCursor.getCount()];
		int i = 0;

		while (analyticsCursor.moveToNext()) {
			BeatSample sample = new BeatSample();
			sample.generatorId = analyticsCursor.getLong(1);
			sample.timestamp = analyticsCursor.getInt(2);
			sample.beaterror = analyticsCursor.getFloat(3);
			sample.rate = analyticsCursor.getFloat(4);
			sample.amplitude = analyticsCursor.getFloat(5);
			retVal[i++] = sample;
		}

		analyticsCursor.close();
		return retVal;
	}

	/**
	 * Reads environment samples by position from SENSORS_TABLE_COLUMNS; pressure, altitude and
	 * temperature are all read as integers.
	 */
	public EnvironmentSample[] getSensorsInfo(long generatorId, long startTimestamp,
			long endTimestamp) {
		EnvironmentSample retVal[];
		Cursor sensorsCursor =
				db.query("TSensors", DatabaseTables.SENSORS_TABLE_COLUMNS, "_generatorId=? AND tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(generatorId), String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (sensorsCursor == null) return null;
		retVal = new EnvironmentSample[sensorsCursor.getCount()];
		int i = 0;

		while (sensorsCursor.moveToNext()) {
			EnvironmentSample sample = new EnvironmentSample();
			sample.generatorId = sensorsCursor.getLong(1);
			sample.timestamp = sensorsCursor.getInt(2);
			sample.mAbsPressure = sensorsCursor.getInt(3);
			sample.mAltMeter = sensorsCursor.getInt(4);
			sample.mTempCelsius = sensorsCursor.getInt(5);
			retVal[i++] = sample;
		}

		sensorsCursor.close();
		return retVal;
	}

	/**
	 * Reads UV samples for one generator and time range; the UV value is the single float at
	 * column 3.
	 */
	public UvSample[] getSensorUV(long generatorId, long startTimestamp, long endTimestamp) {
		UvSample retVal[];
		Cursor sensorUVCursor =
				db.query("TUV", DatabaseTables.SENSOR_UV_TABLE_COLUMNS, "_generatorId=? AND tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(generatorId), String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (sensorUVCursor == null) return null;
		retVal = new UvSample[sensorUVCursor.getCount()];
		int i = 0;

		while (sensorUVCursor.moveToNext()) {
			UvSample sample = new UvSample();
			sample.generatorId = sensorUVCursor.getLong(1);
			sample.timestamp = sensorUVCursor.getInt(2);
			sample.mUV = sensorUVCursor.getFloat(3);
			retVal[i++] = sample;
		}

		sensorUVCursor.close();
		return retVal;
	}

	/**
	 * Each row fills one DailyActivityCounts: columns 3 to 7 go to the counts and 8 to 12 to the
	 * minutes, in the same order of states, so reordering BLE_STATS_TABLE_COLUMNS shifts every
	 * field.
	 */
	public DailyActivityCounts[] getBLEStats(long generatorId, long startTimestamp,
			long endTimestamp) {
		DailyActivityCounts retVal[];
		Cursor bleStatsCursor =
				db.query("TBLEStats", DatabaseTables.BLE_STATS_TABLE_COLUMNS, "_generatorId=? AND tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(generatorId), String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (bleStatsCursor == null) return null;
		retVal = new DailyActivityCounts[bleStatsCursor.getCount()];
		int i = 0;

		while (bleStatsCursor.moveToNext()) {
			DailyActivityCounts sample = new DailyActivityCounts();
			sample.generatorId = bleStatsCursor.getLong(1);
			sample.timestamp = bleStatsCursor.getInt(2);
			sample.setCountAdvFast(bleStatsCursor.getInt(3));
			sample.setCountAdvSlow(bleStatsCursor.getInt(4));
			sample.setCountConnected(bleStatsCursor.getInt(5));
			sample.setCountConnectedSlow(bleStatsCursor.getInt(6));
			sample.setCountSleep(bleStatsCursor.getInt(7));
			sample.setMinsAdvFast(bleStatsCursor.getInt(8));
			sample.setMinsAdvSlow(bleStatsCursor.getInt(9));
			sample.setMinsConnected(bleStatsCursor.getInt(10));
			sample.setMinsConnectedSlow(bleStatsCursor.getInt(11));
			sample.setMinsSleep(bleStatsCursor.getInt(12));
			retVal[i++] = sample;
		}

		bleStatsCursor.close();
		return retVal;
	}

	/**
	 * Maps columns 3 to 7 of SENSOR_STATS_TABLE_COLUMNS onto the usage setters in that order.
	 */
	public DeviceUsage[] getSensorStats(long generatorId, long startTimestamp, long endTimestamp) {
		DeviceUsage retVal[];
		Cursor sensorStatsCursor =
				db.query("TSensorStats", DatabaseTables.SENSOR_STATS_TABLE_COLUMNS, "_generatorId=? AND tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(generatorId), String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (sensorStatsCursor == null) return null;
		retVal = new DeviceUsage[sensorStatsCursor.getCount()];
		int i = 0;

		while (sensorStatsCursor.moveToNext()) {
			DeviceUsage sample = new DeviceUsage();
			sample.generatorId = sensorStatsCursor.getLong(1);
			sample.timestamp = sensorStatsCursor.getInt(2);
			sample.setLcdRefreshSecs(sensorStatsCursor.getInt(3));
			sample.setPressureOnSecs(sensorStatsCursor.getInt(4));
			sample.setMagnetoOnSecs(sensorStatsCursor.getInt(5));
			sample.setUvOnSecs(sensorStatsCursor.getInt(6));
			sample.setFloors(sensorStatsCursor.getInt(7));
			retVal[i++] = sample;
		}

		sensorStatsCursor.close();
		return retVal;
	}

	/**
	 * Unlike the other history readers, this one has no generator filter and returns log entries
	 * from every generator within the range.
	 */
	public LogEntry[] getMarkerErrorLogs(long startTimestamp, long endTimestamp) {
		LogEntry retVal[];
		Cursor markerErrorCursor =
				db.query("TMarkerErrorLogs", DatabaseTables.MARKER_ERROR_TYPE_COLUMNS, "tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (markerErrorCursor == null) return null;
		retVal = new LogEntry[markerErrorCursor.getCount()];
		int i = 0;

		while (markerErrorCursor.moveToNext()) {
			LogEntry sample = new LogEntry();
			sample.timestamp = markerErrorCursor.getInt(1);
			sample.setLogType(markerErrorCursor.getInt(2));
			retVal[i++] = sample;
		}

		markerErrorCursor.close();
		return retVal;
	}

	/**
	 * Heart-rate samples come from THRMSlots; the reading is the integer at column 3.
	 */
	public HeartRateSample[] getHrmInfo(long generatorId, long startTimestamp, long endTimestamp) {
		HeartRateSample retVal[];
		Cursor logCursor =
				db.query("THRMSlots", DatabaseTables.SENSORS_HRM_TABLE_COLUMNS, "_generatorId=? AND tTimestamp BETWEEN ? AND ?"
						, new String[] {String.valueOf(generatorId), String.valueOf(startTimestamp),
						String.valueOf(endTimestamp)}, null, null, null);
		if (logCursor == null) return null;
		retVal = new HeartRateSample[logCursor.getCount()];
		int i = 0;

		while (logCursor.moveToNext()) {
			HeartRateSample sample = new HeartRateSample();
			sample.generatorId = logCursor.getLong(1);
			sample.timestamp = logCursor.getInt(2);
			sample.mHRM = logCursor.getInt(3);
			retVal[i++] = sample;
		}

		logCursor.close();
		return retVal;
	}

	/**
	 * Builds charge states from USB plug and unplug markers found by the slot store; isCharging is
	 * true for a plug marker and false for an unplug marker, and the array keeps the order the
	 * slot store returns.
	 */
	public ChargeState[] getChargeInfo(long generatorId, long startTimestamp, long endTimestamp) {
		ArrayList<EventType> types = new ArrayList<>(2);
		types.add(EventType.USB_PLUGGED);
		types.add(EventType.USB_UNPLUGGED);
		ArrayList<MarkerSlot> markerSlots =
				slotStore().getMarkersOfTypeForPeriod(types, startTimestamp, endTimestamp, generatorId);
		ChargeState result[] = new ChargeState[markerSlots.size()];
		int idx = 0;

		for (MarkerSlot slot : markerSlots) {
			ChargeState chargeState = new ChargeState();
			chargeState.date = slot.getTimestamp();
			chargeState.isCharging = (slot.markerType() == EventType.USB_PLUGGED);
			result[idx++] = chargeState;
		}

		return result;
	}

	/**
	 * A generatorId of 0 drops the generator filter and returns records for every generator. For
	 * example, generatorId 5 builds "_generatorId=? AND tTimestamp BETWEEN ? AND ? " with
	 * arguments {"5", start, end}, while 0 builds only the BETWEEN part with {start, end}.
	 */
	public ActivityTotals[] getStatRecords(long generatorId, long startTimestamp, long endTimestamp) {
		Cursor activityCursor;
		String[] columns =
				new String[] {
						"_generatorId AS _genId"
						, "tTimestamp AS ts"
						, "nSecondsActive AS active"
						, "nSecondsRest AS rest"
						, "nSecondsIdle AS idle"
				};
		String query = "";
		String[] queryArgs;
		int i;

		// i tracks the next free argument slot, so the two timestamp arguments land after the
		// generator id when it is present.
		if (generatorId != 0L) {
			query = query + "_generatorId=? AND ";
			queryArgs = new String[3];
			queryArgs[0] = String.valueOf(generatorId);
			i = 1;
		} else {
			queryArgs = new String[2];
			i = 0;
		}

		query += "tTimestamp BETWEEN ? AND ? ";
		queryArgs[i++] = String.valueOf(startTimestamp);
		queryArgs[i++] = String.valueOf(endTimestamp);
		activityCursor = db.query("TStatRec", columns,
				query, queryArgs);
		ActivityTotals[] statRecs = new ActivityTotals[activityCursor.getCount()];
		i = 0;

		while (activityCursor.moveToNext()) {
			ActivityTotals sample = new ActivityTotals();
			// The aliased columns are read by position, 0 to 4, in the order of the columns array
			// above.
			sample.generatorId = activityCursor.getLong(0);
			sample.timestamp = activityCursor.getLong(1);
			sample.secondsActive = activityCursor.getInt(2);
			sample.secondsRest = activityCursor.getInt(3);
			sample.secondsIdle = activityCursor.getInt(4);
			statRecs[i++] = sample;
		}

		activityCursor.close();
		return statRecs;
	}

	/**
	 * Same optional generator filter as getStatRecords, but rows come back sorted by ascending
	 * timestamp.
	 */
	public GeneratorStatus[] getDeviceHardwareStats(long generatorId, long startTimestamp,
			long endTimestamp) {
		GeneratorStatus result[];
		Cursor hwCursor;
		String[] columns =
				new String[] {
						"_generatorId AS _genId"
						, "tTimestamp AS ts"
						, "nGmtOffset AS gmt"
						, "nVibratorOnSecs AS vib"
						, "nLedOnSecs AS led"
				};
		String query = "";
		String[] queryArgs;
		int i;

		if (generatorId != 0L) {
			query += "_generatorId=? AND ";
			queryArgs = new String[3];
			queryArgs[0] = String.valueOf(generatorId);
			i = 1;
		} else {
			queryArgs = new String[2];
			i = 0;
		}

		query += "tTimestamp BETWEEN ? AND ? ";
		queryArgs[i++] = String.valueOf(startTimestamp);
		queryArgs[i++] = String.valueOf(endTimestamp);
		hwCursor =
				db.query("THardwareStats",
						columns, query, queryArgs, null, null,
						"tTimestamp ASC");
		result = new GeneratorStatus[hwCursor.getCount()];
		i = 0;

		while (hwCursor.moveToNext()) {
			GeneratorStatus genStats = new GeneratorStatus();
			genStats.generatorId = hwCursor.getLong(0);
			genStats.timestamp = hwCursor.getLong(1);
			genStats.gmtOffset = hwCursor.getInt(2);
			genStats.vibratorOnSecs = hwCursor.getInt(3);
			genStats.ledOnSecs = hwCursor.getInt(4);
			result[i++] = genStats;
		}

		hwCursor.close();
		return result;
	}

	public SlotStore slotStore() {
		return slotStore;
	}

	public RecordingStore recordingStore() {
		return recordingStore;
	}

	public GeneratorStore genStore() {
		return genStore;
	}

	public UserStore userStore() {
		return userStore;
	}

	/**
	 * Passes straight through to the shared database, so the sub-stores' writes made between begin
	 * and end fall in the same transaction.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public int getVersion() {
		return db.getVersion();
	}

	/**
	 * Closes compiled statements, then the database, then the open helper, and finally releases
	 * the ActivityStore2 singleton so a later getNewActivityStore call does not hand back this
	 * closed instance.
	 */
	public void close() {
		Log.d(TAG, "close()");
		closeAllCompiledStatements();
		db.close();
		opener.close();
		ActivityStore2.releaseSingleton();
	}

	protected abstract void closeAllCompiledStatements();

	protected abstract void closeCompiledSyncStatements();

	/**
	 * Opens the database, runs ANALYZE so SQLite's query planner has fresh index statistics, and
	 * builds the four sub-stores on that one database object.
	 */
	ActivityStore(String storeName) {
		opener = new ActivityOpenHelper(storeName, ACTIVITY_STORE_VERSION);
		db = opener.getDatabase();
		db.execSQL("ANALYZE"); // update index stats

		slotStore = new SlotStore(db);
		recordingStore = new RecordingStore(db, slotStore);
		genStore = new GeneratorStore(db);
		userStore = new UserStore(db);
	}

	/**
	 * Runs only when the open helper reports that sleep recordings need fixing. It loads finished
	 * SLEEP and NAP recordings, resyncs each recording's slots and upserts it inside one
	 * transaction.
	 */
	void postInitFixup() {
		if (opener.needsSleepRecordingFixup()) {
			db.beginTransaction();
			boolean abort = false;
			ArrayList<RecordingType> recTypes = new ArrayList<>(2);
			recTypes.add(RecordingType.SLEEP);
			recTypes.add(RecordingType.NAP);
			ArrayList<RecordingState> recStates = new ArrayList<>(1);
			recStates.add(RecordingState.FINISHED);
			RecordingFlags recFlags = new RecordingFlags(0);

			RecordingCursor cursor =
					recordingStore.getRecordings(recTypes, 0L, 0L, Integer.MAX_VALUE, 0, false, false, recFlags, recStates);

			// The flag starts true only when a cursor came back; a null cursor leaves it false, so
			// nothing is committed.
			if (cursor != null)
				abort = true;

			// The loop stops at the first upsert that does not return a positive value; the
			// transaction is committed only if every upsert succeeded, otherwise endTransaction
			// rolls all of them back.
			while (abort && cursor.moveToNext()) {
				// The cast relies on the query asking for SLEEP and NAP types only.
				SleepRecording recording = (SleepRecording) cursor.recording();
				recording.syncSlotsToRecording();
				if (recordingStore.upsertRecording(recording) > 0)
					abort = true;
				else
					abort = false;
			}

			if (abort)
				db.setTransactionSuccessful();

			db.endTransaction();
		}
	}

	/**
	 * CONFLICT_REPLACE makes this an upsert: a row that clashes on a unique key is replaced.
	 * Returns false only when the insert reports -1.
	 */
	boolean upsertExportable(StoredItemType type, long itemId, String itemIdEx, String json) {
		boolean result = true;
		ContentValues values = new ContentValues();
		values.put("eItemType", type.value());
		values.put("itemId", itemId);
		values.put("itemIdEx", itemIdEx);
		values.put("szJson", json);
		if (db.insertWithOnConflict("TExportable", null, values,
				SQLiteDatabase.CONFLICT_REPLACE) < 0) {
			result = false;
		}

		return result;
	}

	/**
	 * Enum values are written into the SQL itself rather than bound as arguments, so types with
	 * values 3 and 7 give "eItemType IN (3,7)".
	 */
	ItemCursor getExportables(StoredItemType... types) {
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("eItemType").append(" IN (");
		String sep = "";

		for (StoredItemType type : types) {
			whereClause.append(sep).append(String.valueOf(type.value()));
			sep = ",";
		}

		whereClause.append(")");
		return new ItemCursor(db.query("TExportable",
				new String[] {"eItemType", "itemId", "itemIdEx", "tTimestamp", "szJson"},
				whereClause.toString(),
				null,
				null,
				null,
				null));
	}

	/**
	 * Looks up queued exports by type and the text id itemIdEx, both bound as arguments.
	 */
	ItemCursor getItemExportables(StoredItemType type, String itemIdEx) {

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("eItemType=? AND itemIdEx=?");

		return new ItemCursor(db.query("TExportable",
				new String[] {"eItemType", "itemId", "itemIdEx", "tTimestamp", "szJson"},
				whereClause.toString(),
				new String[] {String.valueOf(type.value()), itemIdEx},
				null,
				null,
				null));
	}

	/**
	 * Matches on type and numeric item id only, ignoring itemIdEx; true when at least one row was
	 * removed.
	 */
	boolean deleteExportable(StoredItem item) {
		boolean result = db.delete("TExportable",
				"eItemType = ? AND itemId = ?",
				new String[] {String.valueOf(item.type.value()),
						String.valueOf(item.id)}) > 0;

		return result;
	}

	/**
	 * Gives 0 when the count query returns no row; the finally block closes the cursor even if
	 * reading fails.
	 */
	int exportDataCount() {
		String query = "SELECT COUNT(*) FROM TExportable";
		Cursor cursor = db.rawQuery(query, null);

		try {
			int result = 0;

			if (cursor.moveToFirst())
				result = cursor.getInt(0);

			return result;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Requeues everything for export inside one transaction. Slots of each exported type are added
	 * when their generator row exists (through the JOIN) and they are not marked redundant for
	 * time, then every user's configuration, then every recording that passes ok(). INSERT OR
	 * IGNORE leaves rows already queued untouched. setTransactionSuccessful is reached only when
	 * no step throws, so a failure rolls back every insert.
	 */
	void resetExportables() {
		db.beginTransaction();
		try {

			// slots
			String slotsQuery = "INSERT OR IGNORE INTO TExportable (eItemType,itemId) SELECT ";

			// monitor
			db.execSQL(slotsQuery + StoredItemType.SlotMon.value()
					+ ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
					+ SlotType.MONITOR.value() + " AND bRedundantForTime=0");

			// heart rate
			db.execSQL(slotsQuery + StoredItemType.SlotUserHeart.value()
					+ ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
					+ SlotType.HEART_RATE.value() + " AND bRedundantForTime=0");

			// weight
			db.execSQL(slotsQuery + StoredItemType.SlotUserWeight.value()
					+ ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
					+ SlotType.WEIGHT.value() + " AND bRedundantForTime=0");

			// respiration
			db.execSQL(slotsQuery + StoredItemType.SlotRespiration.value()
					+ ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
					+ SlotType.RESPIRATION.value() + " AND bRedundantForTime=0");

			// RMR
			db.execSQL(slotsQuery + StoredItemType.SlotRMR.value()
					+ ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
					+ SlotType.RMR.value() + " AND bRedundantForTime=0");

			// config
			db.execSQL(slotsQuery + StoredItemType.UserConfig.value()
					+ ",_id FROM TUser");

			// Recordings are queued through DataExporter rather than by SQL, so they run on the
			// same open transaction.
			RecordingCursor cursor = recordingStore.getRecordings(null, 0L, 0L);

			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						Recording rec = cursor.recording();
						if (rec.ok()) {
							DataExporter.noteModifiedRecording(rec, false);
						}
					}
				} finally {
					cursor.close();
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Applies the given aggregate to timed recordings only, counting just those that are finished,
	 * not deleted (eDeleteState=0) and not redundant for time. The expression is inserted into the
	 * SQL text unchanged, so callers pass fixed SQL only.
	 */
	private double getTotalHelper(String fetchExpression) {
		int timedType = RecordingType.TIMED.value();
		int statusFinished = RecordingState.FINISHED.value();
		return db.doubleForQuery("SELECT " + fetchExpression
				+ " FROM TRecordingTimed JOIN TRecording ON TRecordingTimed._recordingId=TRecording._id WHERE TRecording.eType="
				+ timedType + " AND TRecording.eDeleteState=0 AND TRecording.eState=" + statusFinished
				+ " AND bRedundantForTime=0");
	}

}
