/*
 * Sleep recording: holds the sleep totals (time to sleep, light, deep and awake seconds, and the
 * transition counts) plus measurement settings on top of the base Recording. The totals are read
 * from a cursor row through the aliased columns that static_initializer registers. Otherwise
 * syncSlotsToRecording recomputes them from slots through SleepBucketizer, and close,
 * forceCloseSelf and snapshot call it after fixing the end time. getDerivedContentValues writes
 * the same fields back to TRecordingSleep. fast_sleep_rollup runs three statements in a fixed
 * order (build the TNightTotals temp table, aggregate it into a SleepSummary, drop it) and is
 * synchronized because every call reuses that one table name.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SleepRecording extends Recording
{
	/**
	 * Builds one row per day, keyed by year and day-of-year of tTimeBLTEnd read as UTC, with no
	 * localtime modifier. It filters on tTimeBLTEnd, and its four binds are the start, the
	 * inclusive end and two recording types. Deleted and redundant rows are left out.
	 */
	static private final String fast_sleep_rollup_prep_string_BLT =
		"CREATE TEMP TABLE TNightTotals AS " +
			"SELECT " +
				"strftime('%Y%j',TRecording.tTimeBLTEnd,'unixepoch') as YD," +
				"min(TRecording.tTimeEnd) as tEarly," +
				"max(TRecording.tTimeEnd) as tLate," +
				"total(TRecording.nDurationS) nDur," +
				"total(TRecordingSleep.nTimeToSleep) as TTS," +
				"total(TRecordingSleep.nTotalSecsLight) as nLight," +
				"total(TRecordingSleep.nTotalSecsDeep) as nDeep," +
				"total(TRecordingSleep.nTotalSecsAwake) as nAwake," +
				"total(TRecordingSleep.nTotalSecsLight+TRecordingSleep.nTotalSecsDeep) as nSleep " +
			"FROM TRecording " +
			"JOIN TRecordingSleep on TRecording._id=TRecordingSleep._recordingId " +
			"WHERE TRecording.tTimeBLTEnd BETWEEN ? AND ? AND TRecording.eType IN (?,?) AND eDeleteState=0 AND bRedundantForTime=0 " +
			"GROUP BY YD";

	/**
	 * Same per-day build, but it keys and filters on tTimeEnd and converts the key to the device's
	 * local time with the localtime modifier.
	 */
	static private final String fast_sleep_rollup_prep_string_HLT =
			"CREATE TEMP TABLE TNightTotals AS " +
			"SELECT " +
			"strftime('%Y%j',TRecording.tTimeEnd,'unixepoch', 'localtime') as YD," +
			"min(TRecording.tTimeEnd) as tEarly," +
			"max(TRecording.tTimeEnd) as tLate," +
			"total(TRecording.nDurationS) nDur," +
			"total(TRecordingSleep.nTimeToSleep) as TTS," +
			"total(TRecordingSleep.nTotalSecsLight) as nLight," +
			"total(TRecordingSleep.nTotalSecsDeep) as nDeep," +
			"total(TRecordingSleep.nTotalSecsAwake) as nAwake," +
			"total(TRecordingSleep.nTotalSecsLight+TRecordingSleep.nTotalSecsDeep) as nSleep " +
			"FROM TRecording " +
			"JOIN TRecordingSleep on TRecording._id=TRecordingSleep._recordingId " +
			"WHERE TRecording.tTimeEnd BETWEEN ? AND ? AND TRecording.eType IN (?,?) AND eDeleteState=0 AND bRedundantForTime=0 " +
			"GROUP BY YD";


	/**
	 * Aggregates the per-day rows, so avg gives a per-night average. fast_sleep_rollup reads these
	 * columns by position, so their order must match its reads. On an empty table the query still
	 * returns one row, with count 0 and min, max and avg NULL.
	 */
	static private final String fast_sleep_rollup_query_string =
		"SELECT " +
			"count(*)," + // Days with data
			"min(tEarly)," + // Earliest day stop
			"max(tLate)," + // Latest day stop
			"avg(TTS)," +
			"min(TTS)," +
			"max(TTS)," +
			"avg(nLight)," +
			"total(nLight)," +
			"avg(nDeep)," +
			"total(nDeep)," +
			"avg(nAwake)," +
			"total(nAwake)," +
			"avg(nSleep)," +
			"min(nSleep)," +
			"max(nSleep)," +
			"total(nSleep)," +
			"avg(nDur)," +
			"min(nDur)," +
			"max(nDur)," +
			"total(nDur) " +

		"FROM TNightTotals";

	/**
	 * The temp table must be dropped after each rollup, or the next CREATE TEMP TABLE would fail
	 * because the table already exists.
	 */
	static private final String fast_sleep_rollup_cleanup_string =
			"DROP TABLE TNightTotals";

	private int timeToSleep;	//!< How long until user fell asleep [seconds]
	private int totalSecsLight; //!<	Total seconds of light sleep
	private int totalSecsDeep; 	//!<	Total seconds of deep sleep
	private int totalSecsAwake; //!<	Total seconds of awake time

	private int totalDeepToLightTransitions;	//!<	Number of deep to light sleep transitions detected
	private int totalLightToDeepTransitions;	//!<	Number of light to deep sleep transitions detected
	private int totalSleepToAwakeTransitions;	//!<	Number of sleep to awake transitions detected
	private int totalAwakeToSleepTransitions;	//!<	Number of awake to sleep transitions detected

	private MeasurementSite measurementSite;	//!< Location of body measurements
	private int measurementSensitivity;			//!< Setting of sleep sensitivity
	private int measurementType;

	/**
	 * These static lists start null and are filled only by static_initializer, as extended copies
	 * of Recording's lists.
	 */
	static private ArrayList<String> s_cols;
	static private ArrayList<String> s_aggregates;
	static private HashMap<String,String> s_join;

	/**
	 * Sleep totals keep their Java default of 0; only the type and the measurement fields are set
	 * explicitly.
	 */
	public SleepRecording()
	{
		super();
		setType(RecordingType.SLEEP);
		measurementSite = MeasurementSite.UNSUPPORTED;
		measurementSensitivity = 0;
		measurementType = 0;
	}

	/**
	 * The implicit super() runs first, and assign then overwrites both the base fields and the
	 * sleep fields with those of the given recording.
	 */
	public SleepRecording(SleepRecording newrecording)
	{
		assign(newrecording);
	}

	public SleepRecording(long uid, long tTimeStamp, GeoLocation location,
						  long tTimeEnd,
						  int nUtOffsetStart,
						  long nLocalUnixTimeStampBegin,
						  int nLocalUtOffsetStart,
						  boolean bUserCreated)
	{
		super(uid, tTimeStamp, location, tTimeEnd, nUtOffsetStart,nLocalUnixTimeStampBegin,nLocalUtOffsetStart);
		setType(RecordingType.SLEEP);
		// Only when bUserCreated is true is the user-created flag set; false leaves the base
		// default in place.
		if (bUserCreated)
			setUserCreated();
		measurementSite = MeasurementSite.UNSUPPORTED;
		measurementSensitivity = 0;
		measurementType = 0;
	}

	public SleepRecording(long uid, long tTimeStamp, GeoLocation location,
						  long tTimeEnd,
						  int nUtOffsetStart,
						  long nLocalUnixTimeStampBegin,
						  int nLocalUtOffsetStart)

	{
		// Delegates with bUserCreated false.
		this(uid, tTimeStamp, location, tTimeEnd, nUtOffsetStart,nLocalUnixTimeStampBegin,nLocalUtOffsetStart,false);
	}

	
	/**
	 * Reads columns by the aliases that static_initializer adds, so the query behind the cursor
	 * must select s_cols. The type is forced to SLEEP whatever the row holds.
	 */
	public SleepRecording(Cursor cursor)
	{
		super(cursor);
		setType(RecordingType.SLEEP);
		timeToSleep = cursor.getInt(cursor.getColumnIndex("tts_RS"));
    	totalSecsLight = cursor.getInt(cursor.getColumnIndex("tsl_RS"));
    	totalSecsDeep = cursor.getInt(cursor.getColumnIndex("tsd_RS"));
    	totalSecsAwake = cursor.getInt(cursor.getColumnIndex("tsa_RS"));
    	
    	totalDeepToLightTransitions = cursor.getInt(cursor.getColumnIndex("td2l_RS"));
    	totalLightToDeepTransitions = cursor.getInt(cursor.getColumnIndex("tl2d_RS"));
    	totalSleepToAwakeTransitions = cursor.getInt(cursor.getColumnIndex("ts2a_RS"));
    	totalAwakeToSleepTransitions = cursor.getInt(cursor.getColumnIndex("ta2s_RS"));
    	
    	measurementSite = MeasurementSite.fromValue(cursor.getInt(cursor.getColumnIndex("msite_RS")));
    	measurementSensitivity = cursor.getInt(cursor.getColumnIndex("msen_RS"));
    	measurementType = cursor.getInt(cursor.getColumnIndex("mtype_RS"));
	}

	ArrayList<SleepSlot> slotArray() 
	{
    	SlotCursor slots = slots();
    	// Gives null when the recording has no slot cursor, so callers must check before using the
    	// list.
    	return slots != null ? slots.vectorSleep() : null;
	}

	public int getTimeToSleep()
	{
		return timeToSleep;
	}
	
	public void setTimeToSleep(int secs)
	{
		timeToSleep = secs;
	}

	/**
	 * Calculates the number of seconds that the recording
	 * was asleep. It only calculates light + deep,
	 * it doesn't know anything about time to sleep nor
	 * any time awake while asleep ...
	 */
	public int getSecsSleep()
	{
		return totalSecsLight + totalSecsDeep;
	}
	
	public int getSecsLight()
	{
		return totalSecsLight;
	}

	public void setSecsLight(int nValue)
	{
		totalSecsLight = nValue;
	}

	public int getSecsDeep()
	{
		return totalSecsDeep;
	}

	public void setSecsDeep(int nValue)
	{
		totalSecsDeep = nValue;
	}

	public int getSecsAwake()
	{
		return totalSecsAwake;
	}

	public void setSecsAwake(int nValue)
	{
		totalSecsAwake = nValue;
	}

	public int getDeepToLight()
	{
		return totalDeepToLightTransitions;
	}

	void setDeepToLightTransitions(int cnt)
	{
		totalDeepToLightTransitions = cnt;
	}

	public int getLightToDeep()
	{
		return totalLightToDeepTransitions;
	}

	void setLightToDeepTransitions(int cnt)
	{
		totalLightToDeepTransitions = cnt;
	}

	public int getSleepToAwake()
	{
		return totalSleepToAwakeTransitions;
	}

	void setSleepToAwakeTransitions(int cnt)
	{
		totalSleepToAwakeTransitions = cnt;
	}

	public int getAwakeToSleep()
	{
		return totalAwakeToSleepTransitions;
	}

	void setAwakeToSleepTransitions(int cnt)
	{
		totalAwakeToSleepTransitions = cnt;
	}

	public MeasurementSite getMeasurementSite()
	{
		return measurementSite;
	}

	public int getMeasurementSensitivity()
	{
		return measurementSensitivity;
	}

	public int getMeasurementType()
	{
		return measurementType;
	}

	public void setMeasurementSite(MeasurementSite aSite)
	{
		measurementSite = aSite;
	}

	public void setMeasurementSensitivity(int n)
	{
		measurementSensitivity = n;
	}

	public void setMeasurementType(int t)
	{
		measurementType = t;
	}

	/**
	 * Collects the times of alarm-trigger markers inside this recording's span. The generator
	 * filter becomes 0 when the user has touched the recording or its generator is of SERVER type.
	 * With 0, snooze, smart and nap triggers are all requested. Otherwise snooze is requested plus
	 * nap for a NAP-type recording or smart for any other type.
	 */
	public long[] getAlarmFireTimes() {
		ActivityStore2 store = ActivityStore2.getInstance();
		long userGenID = this.generatorId;
		if (userTouched()) {
			userGenID = 0;
		} else if (store.genStore().genTypeOfId(getGeneratorId()) == GeneratorType.SERVER) {
			userGenID = 0;
		}
		ArrayList<EventType> rules = new ArrayList<EventType>();
		rules.add(EventType.SNOOZE_ALARM_TRIGGER);
		if (userGenID == 0) {
			rules.add(EventType.SMART_ALARM_TRIGGER);
			rules.add(EventType.NAP_ALARM_TRIGGER);
		} else if (getType() == RecordingType.NAP) {
			rules.add(EventType.NAP_ALARM_TRIGGER);
		} else {
			rules.add(EventType.SMART_ALARM_TRIGGER);
		}

		return store.slotStore().getTimesOfMarkersWithActivityTypeForPeriod(getTimestampStart(), getTimestampEnd(), rules, userGenID);
    }

	/**
	 * The sleep totals are recomputed only after the base close succeeds. The result is false if
	 * either the close or the sync fails, and a failed close skips both the auto-stop flag and the
	 * sync.
	 */
	public boolean close(ActivityStore2 store, long nTimeEnd, int nUtOffsetEnd, boolean autoStopped)
	{
		boolean ok = close(store, nTimeEnd, nUtOffsetEnd);
		if (ok)
		{
			if (autoStopped)
				setGenAutoStopped();
			ok &= syncSlotsToRecording(store);
		}
		return ok;
	}

	// Force close, keying off of the latest slot timestamp.
	@Override
	public void forceCloseSelf()
	{
		// Only an in-progress recording is closed; any other state is just logged.
		if (inProgress())
		{
			super.forceCloseSelf();

			ArrayList<SleepSlot> slots = slotArray();
			if (slots == null || slots.size() == 0) {
				// So no slots were found, so copy start time and  offset to end, indicating a 0 length recording.
				timestampEnd = timestampStart;
				gmtOffsetEnd = gmtOffsetStart;
			} else {
				SleepSlot lastslot = slots.get(slots.size() - 1);
				// The end is one second past the last slot's timestamp. For example, with start
				// 1000 and last slot 81000, the end is 81001, and the clamp below then cuts it to
				// 73000, giving a duration of 72000.
				timestampEnd = lastslot.getTimestamp() + 1;
				gmtOffsetEnd = lastslot.utOffset();
			}

			if (timestampEnd - timestampStart > 20 * 3600)    // Clamp to 20 hours
			{
				timestampEnd = timestampStart + 20 * 3600;
			}

			duration = (int) (timestampEnd - timestampStart);
			// Without slots the recording is closed with timestampEnd == timestampStart, yielding duration == 0
			if (slots != null && slots.size() != 0) {
				syncSlotsToRecording();
			}
		}
		else
		{
			Log.w("BKC DEBUG", "Got forceCloseSelf on a recording that wasn't in progress!  State = " + getState() + ", this = " + this);
		}
	}

	@Override
	public void clear()
	{
		// Base fields are cleared first, then the sleep totals and measurement settings go back to
		// the constructor defaults.
		super.clear();
		timeToSleep = 0;
		totalSecsLight = 0;
		totalSecsDeep = 0;
		totalSecsAwake = 0;
		totalDeepToLightTransitions = 0;
		totalLightToDeepTransitions = 0;
		totalSleepToAwakeTransitions = 0;
		totalAwakeToSleepTransitions = 0;

		measurementSite = MeasurementSite.UNSUPPORTED;
		measurementSensitivity = 0;
		measurementType = 0;

	}
	
	/**
	 * Take a snapshot of progress
	 */
	@Override
	public boolean snapshot()
	{
		boolean ok = true;
		if (inProgress())
		{
			// Only an in-progress recording is updated; otherwise it returns true with nothing
			// changed.
			Generator gen = this.getGenerator();
			
			// An end that is already set is kept, and only an unset end of 0 is derived here.
			if (timestampEnd == 0)
			{
				SlotCursor slots = this.slots();
				// The last slot is used only when a generator also exists. Without a generator,
				// even with slots, the end falls back to the current time and the start offset.
				if (slots != null && slots.moveToLast() && gen != null)
				{
					Slot lastSlot = slots.slot();
					timestampEnd = lastSlot.getTimestamp() + 1; // Set snapshot end to the timestamp of the last slot period received.
					gmtOffsetEnd = lastSlot.utOffset();
				}
				else
				{
					if (gen != null)
						timestampEnd = gen.lastSyncTimeUT();  // Set snapshot end to the last band sync time.
					else
						timestampEnd = TimeUtils.time();
					gmtOffsetEnd = gmtOffsetStart;
				}
				// The slot cursor is closed on both branches whenever one was obtained.
				if (slots != null)
					slots.close();
			}	 
	 		  	
	 		// First a backwards end is replaced by the current time. If it is still not after the
	 		// start, it becomes start+1, so the duration is at least 1 second.
	 		if (timestampEnd < timestampStart)
	 			timestampEnd = TimeUtils.time();
	 		if (timestampEnd <= timestampStart)
	 			timestampEnd = timestampStart +1;
	   	
	 		if (timestampEnd - timestampStart > 20*3600)  // Clamp to 20 hours
	 		{
	 			timestampEnd = timestampStart + 20*3600;
	 			Log.d("BKC DEBUG","snapshot: Clamping duration");
	 			Log.d("BKC DEBUG","snapshot: Duration is " + (timestampEnd - timestampStart));
	 		}
	 		// The band-local end adds the end offset to the UT end. For example, an end of 50000
	 		// with an offset of 3600 gives 53600.
	 		bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;
	 		duration = (int)(timestampEnd - timestampStart);

			ok = syncSlotsToRecording();
		}
		return ok;
	}

	public boolean syncSlotsToRecording()
	{
		// Uses the singleton store.
		return syncSlotsToRecording(ActivityStore2.getInstance());
	}

	boolean syncSlotsToRecording(ActivityStore2 store)
	{
		// The stored totals are replaced only when bucketizing returns non-null buckets that
		// report ok; on failure the previous totals stay.
		SleepBucketizer.SleepBuckets buckets = SleepBucketizer.bucketize(store, this);
		boolean ok = (buckets != null && buckets.ok());
		if (ok)
		{
			timeToSleep = buckets.timeToSleep;
			totalSecsLight = buckets.totalSecsLight;
			totalSecsDeep = buckets.totalSecsDeep;
			totalSecsAwake = buckets.totalSecsAwake;
			totalDeepToLightTransitions = buckets.totalDeepToLightTransitions;
			totalLightToDeepTransitions = buckets.totalLightToDeepTransitions;
			totalSleepToAwakeTransitions = buckets.totalSleepToAwakeTransitions;
			totalAwakeToSleepTransitions = buckets.totalAwakeToSleepTransitions;
		}
		return ok;
	}
	
	/**
	 * Keys are TRecordingSleep column names, and they match the ones the rollup SQL and s_cols
	 * use. measurementSite.value() needs a non-null site.
	 */
	@Override
	ContentValues getDerivedContentValues()
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("nTimeToSleep", timeToSleep);
		contentValues.put("nTotalSecsLight", totalSecsLight);
		contentValues.put("nTotalSecsDeep", totalSecsDeep);
		contentValues.put("nTotalSecsAwake", totalSecsAwake);
		contentValues.put("nTotalDeepToLightTransitions", totalDeepToLightTransitions);
		contentValues.put("nTotalLightToDeepTransitions", totalLightToDeepTransitions);
		contentValues.put("nTotalSleepToAwakeTransitions", totalSleepToAwakeTransitions);
		contentValues.put("nTotalAwakeToSleepTransitions", totalAwakeToSleepTransitions);
		contentValues.put("eMeasurementSite", measurementSite.value());
		contentValues.put("nMeasurementSensitivity", measurementSensitivity);
		contentValues.put("nMeasurementType", measurementType);

		return contentValues;
	}

	@Override
	boolean dbReleaseRecordingSlots(ActivityDatabase db)
	{
		String[] where_args = { String.valueOf(dbid()) };

		// For a manually created recording, its slots and detail rows are deleted. TSlot is
		// deleted first because its subquery finds the slot ids through TSlotSleepDetail; deleting
		// the detail rows first would leave those TSlot rows in place.
		if (getManuallyCreated())
		{
			db.delete("TSlot",
						"_id IN (SELECT _slotId FROM TSlotSleepDetail WHERE _recordingId=?)",
				where_args);
			db.delete("TSlotSleepDetail", "_recordingId=?",
                            where_args);
		}
		else
		{
			// For other recordings, the slot detail rows are kept but detached by setting their
			// recording id to 0. Both branches return true.
			ContentValues slotCV = new ContentValues();
			slotCV.put("_recordingId", 0);
        	db.update("TSlotSleepDetail", slotCV, "_recordingId=?",
                            where_args);
		}
		return true;
	}

    static ArrayList<String> db_columns()
    {
    	return s_cols;
    }
    
    static HashMap<String,String> db_join_map()
    {
    	return s_join;
    }
    
    static ArrayList<String> db_aggregates()
    {
    	return s_aggregates;
    }
    
    @Override
    String getDerivedTableName()
    {
    	return "TRecordingSleep";
    }
    
    static void collect_totals(Cursor cursor, AggregateTotals totals, RecordingQuery query)
    {
    }
    
    /**
     * Must run after Recording's lists are built and before db_columns, db_join_map or
     * db_aggregates are used, or those return null. The clones keep the base lists unchanged. The
     * added aliases are the ones the cursor constructor reads, and the join links each
     * TRecordingSleep row to its recording by id. Aggregates are copied without additions.
     */
    static void static_initializer()
    {
        s_cols = (ArrayList<String>) Recording.db_columns().clone();
        
        s_cols.add("TRecordingSleep.nTimeToSleep AS tts_RS");
        s_cols.add("TRecordingSleep.nTotalSecsLight AS tsl_RS");
        s_cols.add("TRecordingSleep.nTotalSecsDeep AS tsd_RS");
        s_cols.add("TRecordingSleep.nTotalSecsAwake AS tsa_RS");
        
        s_cols.add("TRecordingSleep.nTotalDeepToLightTransitions AS td2l_RS");
        s_cols.add("TRecordingSleep.nTotalLightToDeepTransitions AS tl2d_RS");
        s_cols.add("TRecordingSleep.nTotalSleepToAwakeTransitions AS ts2a_RS");
        s_cols.add("TRecordingSleep.nTotalAwakeToSleepTransitions AS ta2s_RS");

        s_cols.add("TRecordingSleep.eMeasurementSite AS msite_RS");
        s_cols.add("TRecordingSleep.nMeasurementSensitivity AS msen_RS");
        s_cols.add("TRecordingSleep.nMeasurementType AS mtype_RS");
                

        
        s_join = (HashMap<String,String>) Recording.db_join_map().clone();
        s_join.put("TRecordingSleep", "TRecording._id=TRecordingSleep._recordingId");

        s_aggregates = (ArrayList<String>) Recording.db_aggregates().clone();
    }
    
    static void db_where_for_flags(ArrayList<String> where, RecordingFlags recFlags)
    {
    }

	static synchronized boolean fast_sleep_rollup(ActivityDatabase db, TimeZoneAbbrev tza, YesNoOnly do_naps,
												  long tStartInclusive, long tEndExclusive, SleepSummary summary) {
		Object[] rbp;
		boolean ok = false;
        long start = tStartInclusive;
        long end = tEndExclusive;

		String prep = null;
		// For HLT, the window is shifted by the host GMT offset before binding. For example, a
		// start of 86400 with an offset of 3600 binds 82800. BLT binds the bounds as given, and
		// UTC is rejected.
		switch (tza) {
			case HLT:
				prep = fast_sleep_rollup_prep_string_HLT;
                start -= TimeUtils.hostGmtOffset();
                end -= TimeUtils.hostGmtOffset();
				break;
			case BLT:
				prep = fast_sleep_rollup_prep_string_BLT;
				break;
			case UTC:
				throw new AssertionError("Not supported");
		}

		// The IN (?,?) list takes two types. YES binds SLEEP and NAP, NO binds SLEEP twice, and
		// ONLY binds NAP twice. Any other value binds nulls, so IN matches no row.
		switch(do_naps)
		{
		case YES:
			// The exclusive end becomes an inclusive bound for BETWEEN. For example, an end of
			// 172800 binds 172799.
			rbp = new Object[] { new Long(start),new Long(end - 1), new Integer(RecordingType.SLEEP.value()), new Integer(RecordingType.NAP.value())};
			break;
		case NO:
			rbp = new Object[] { new Long(start),new Long(end - 1), new Integer(RecordingType.SLEEP.value()), new Integer(RecordingType.SLEEP.value())};
			break;
		case ONLY:
			rbp = new Object[] { new Long(start),new Long(end - 1), new Integer(RecordingType.NAP.value()), new Integer(RecordingType.NAP.value())};
			break;
		default:
			rbp = new Object[] { new Long(start),new Long(end - 1), null, null};
		}

        // Creates TNightTotals, which the next two statements read and drop.
        db.
        		execSQL(prep, rbp);

		Cursor cursor = db.rawQuery(fast_sleep_rollup_query_string, null);
		if (cursor.moveToFirst())
		{
			// n walks the query columns in order. Each avg, total, min and max in the same group
			// is read into the field of matching name, and the nDur group goes into the InBed
			// fields.
			int n = 0;
			summary.nDaysWithData =				cursor.getInt(n++);
	        summary.tEarliestDataGmt = 			cursor.getInt(n++);
	        summary.tMostRecentDataGmt =   	 	cursor.getInt(n++);

			
	        summary.nTimeToSleepAvg =		  	cursor.getInt(n++);
	        summary.nTimeToSleepMin = 		  	cursor.getInt(n++);
	        summary.nTimeToSleepMax =  		  	cursor.getInt(n++);

	        summary.nLightAvg =  		 	 	cursor.getInt(n++);
	        summary.nLightTotal =  		 	 	cursor.getInt(n++);

	        summary.nDeepAvg =  		 		cursor.getInt(n++);
	        summary.nDeepTotal =  		 		cursor.getInt(n++);

	        summary.nAwakeAvg =  		 		cursor.getInt(n++);
	        summary.nAwakeTotal =  		 		cursor.getInt(n++);

	        summary.nSleepAvg =  				cursor.getInt(n++);
	        summary.nSleepMin =  				cursor.getInt(n++);
	        summary.nSleepMax =  				cursor.getInt(n++);
	        summary.nSleepTotal =  			 	cursor.getInt(n++);
	        
	        summary.nInBedAvg =  				cursor.getInt(n++);
	        summary.nInBedMin =  				cursor.getInt(n++);
	        summary.nInBedMax =  				cursor.getInt(n++);
	        summary.nInBedTotal =  			 	cursor.getInt(n++);

			ok = true;
		}

		// The drop runs even when no row was read, so the temp table does not outlive the call.
		db.execSQL(fast_sleep_rollup_cleanup_string);
		return ok;
	}



  	private void assign(SleepRecording newrecording)
  	{
  		// Base fields are copied first, then every sleep total and measurement setting.
  		super.assign(newrecording);
  		timeToSleep = newrecording.timeToSleep;
  		totalSecsLight = newrecording.totalSecsLight;
  		totalSecsDeep = newrecording.totalSecsDeep;
  		totalSecsAwake = newrecording.totalSecsAwake;
  		totalDeepToLightTransitions = newrecording.totalDeepToLightTransitions;
  		totalLightToDeepTransitions = newrecording.totalLightToDeepTransitions;
  		totalSleepToAwakeTransitions = newrecording.totalSleepToAwakeTransitions;
  		totalAwakeToSleepTransitions = newrecording.totalAwakeToSleepTransitions;

  		measurementSite = newrecording.measurementSite;
  		measurementSensitivity = newrecording.measurementSensitivity;
  		measurementType = newrecording.measurementType;
  		
  	}
}
