/*
 * Implements the band Database interface on top of one ActivityStore2 opened from a file path. The
 * static database() factory creates and caches a single instance, and getSingleton() hands it out
 * afterwards. Most methods follow one pattern: check that the store is present, query or update
 * one of its sub-stores (recordings, slots, generators, users) or a DataAccessManager built on it,
 * then wrap the results in store adapter objects that keep a reference back to this instance.
 * Daily activity and sleep summaries go through the shared SummaryCache, and range summaries fold
 * later days into the first day's summary. Manual heart-rate and weight entries hang off the first
 * USER generator, whose lastRecordId counter is advanced inside a store transaction.
 */
package com.telnonex.bandservice;

import android.util.Log;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.Band;
import com.telnonex.band.BandTimeRange;
import com.telnonex.band.DataExport;
import com.telnonex.band.DataFormat;
import com.telnonex.band.DataFormat.BandCommand;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.SummaryField;
import com.telnonex.band.DataFormat.TextRange;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.HeartRateSample;
import com.telnonex.band.HeartRateSummary;
import com.telnonex.band.RecordingInfo;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSummary;
import com.telnonex.band.TimedMarker;
import com.telnonex.band.UserSettings;
import com.telnonex.band.WeightEntry;
import com.telnonex.band.WeightSummary;
import com.telnonex.store.adapter.ActivitySlotSummary;
import com.telnonex.store.adapter.DailySummaryAdapter;
import com.telnonex.store.adapter.GeneratorDevice;
import com.telnonex.store.adapter.RecordingsSummary;
import com.telnonex.store.adapter.SessionSummary;
import com.telnonex.store.adapter.SleepRecordingAdapter;
import com.telnonex.store.adapter.RecordingSummary;
import com.telnonex.store.adapter.NightlySummary;
import com.telnonex.store.adapter.PairingSession;
import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;
import com.telnonex.m.settings.FeatureFlags;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.ActivitySummary3;
import com.telnonex.data.ActivitySummary4;
import com.telnonex.data.AggregateTotals;
import com.telnonex.data.ConnectionType;
import com.telnonex.data.CsvExporter;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.DayActivityReader;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.EventType;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorCursor;
import com.telnonex.data.GeneratorSortOrder;
import com.telnonex.data.GeneratorStore;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.HeartRateSlot;
import com.telnonex.data.MarkerSlot;
import com.telnonex.data.NightlySleepSummary;
import com.telnonex.data.Recording;
import com.telnonex.data.RecordingCursor;
import com.telnonex.data.RecordingStore;
import com.telnonex.data.RecordingType;
import com.telnonex.data.SensorType;
import com.telnonex.data.SleepDayReport;
import com.telnonex.data.SlotCursor;
import com.telnonex.data.SlotType;
import com.telnonex.data.SummaryCache;
import com.telnonex.data.TimeUtils;
import com.telnonex.data.TimeZoneAbbrev;
import com.telnonex.data.TimedRecording;
import com.telnonex.data.User;
import com.telnonex.data.ValidityFilter;
import com.telnonex.data.WearPosition;
import com.telnonex.data.WeightSlot;
import com.telnonex.data.YesNoOnly;
import com.telnonex.logging.Logger2;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.EventBus;
import com.telnonex.synchromesh.CalibrationManager;
import com.telnonex.synchromesh.SyncHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DatabaseImpl extends Database
{
	/**
	 * The one storage handle every query and update goes through; it is set once in the
	 * constructor from ActivityStore2.getInstance(path), and a null value makes most methods
	 * return an error or empty result.
	 */
	private final ActivityStore2 db; // storage manager instance

	/**
	 * Path the instance was opened with, reported back unchanged by databaseName().
	 */
	private final String databasePath;

	private static final Logger2 log = Logger2.getLogger(DatabaseImpl.class);
	
	/**
	 * Shared instance written by database() and cleared by shutdown(); getSingleton() and
	 * preInstanceWirelessDevices() read it, so database() must succeed before either is used.
	 */
	private static DatabaseImpl singleton;
	
	
	/**
	 * Returns the cached instance if one exists, ignoring all arguments in that case. Otherwise it
	 * checks for the file: a missing file with createIfNew false yields null, and an existing file
	 * always opens without sample data. The new instance is kept only if its store handle is
	 * non-null; on failure null is both stored and returned, so a later call tries again from
	 * scratch. Synchronized so that two callers cannot build two instances.
	 */
	public static synchronized DatabaseImpl database(String strPath, boolean createIfNew, boolean sampleDataOn)
	{
		boolean isUsingSampleData;
		log.debug("BCPP: ABDatabaseImpl::database: strPath = %s, createIfNew = %b, sampleDataOn = %b", strPath, createIfNew, sampleDataOn);

		// Once an instance exists, a later call with a different path still gets the first
		// instance back.
		if (singleton != null) {
			return singleton; // singleton
		}
		
		if (!(DatabaseImpl.databaseExists(strPath))) {
			log.debug("BCPP: ABDatabaseImpl::database: database does not exist");
			if (!createIfNew) {
				log.debug("BCPP: ABDatabaseImpl::database: !createIfNew => FAIL");
				return null;
			}
			log.debug("BCPP: ABDatabaseImpl::database: createIfNew");
			if (sampleDataOn) {
				log.debug("BCPP: ABDatabaseImpl::database: sampleDataOn.  setting up sample database.");
				ResultCode eSetup = DatabaseImpl.setup_file_at_path(strPath, sampleDataOn);
				log.debug("BCPP: ABDatabaseImpl::database: setup_file_at_path result = " + eSetup);
				if (eSetup != ResultCode.OK) {
					log.debug("BCPP: ABDatabaseImpl::database: setup_file_at_path failed => FAIL");
					return null;
				}
				log.debug("BCPP: ABDatabaseImpl::database: setup_file_at_path OK!");
				isUsingSampleData = true;
			}
			else {
				log.debug("BCPP: ABDatabaseImpl::database: !sampleDataOn");
				isUsingSampleData = false;
			}
		}
		else {
			log.debug("BCPP: ABDatabaseImpl::database: database exists");
			isUsingSampleData = false;
		}

		log.debug("BCPP: ABDatabaseImpl::database: isUsingSampleData = %b", isUsingSampleData);
		
		// Constructing the instance opens the store through ActivityStore2.getInstance, so the
		// null check on astore() below is the only signal of an open failure.
		DatabaseImpl db = new DatabaseImpl(strPath);
		log.debug("BCPP: ABDatabaseImpl::database: db pointer = " + db);

		
		ActivityStore2 pDb;
		if (isUsingSampleData) {
			pDb = db.astore();
			log.debug("BCPP: ABDatabaseImpl::database: pDb (1) = " + pDb);
			if (pDb != null) {
				throw new Error("TODO: PORT ME (sample data");
			}
		}
		else {
			pDb = null;
		}
		
		ResultCode result = ResultCode.OK; 
		// With no sample data pDb is still null here, so the store handle is fetched and checked
		// at this point.
		if (pDb == null) {
			pDb = db.astore();
		}
		if (pDb == null) {
			result = ResultCode.DB_ERROR;
		}
		log.debug("BCPP: ABDatabaseImpl::database: extra init result = " + result);
		
		if (result != ResultCode.OK) {
			log.debug("BCPP: ABDatabaseImpl::database: FAILED to create/initialize/setup the DB!");
			db = null;
		}
		
		log.debug("BCPP: ABDatabaseImpl::database: have db = " + db);
		
		// Written even when db was set to null above, which clears any stale value and lets the
		// next call retry.
		singleton = db;
		
		log.debug("BCPP: ABDatabaseImpl::database: RETURNING db = " + db);
		
		return db;
	}
	
	/**
	 * Builds a pairing session for every generator with a BLE connection type, reading from the
	 * singleton's generator store, so database() must have succeeded first. An unreadable or
	 * not-ok generator stops the walk at once with DB_ERROR. The generator with the fixed local
	 * MAC constant is only marked as found; it gets a session only when
	 * FeatureFlags.localBandEnabled is set. When that flag is set and no such generator turned up,
	 * an AssertionError is raised. A null cursor gives DB_ERROR.
	 */
	public static ResultCode preInstanceWirelessDevices()
	{
		ResultCode result = ResultCode.OK;
		ArrayList<ConnectionType> connectionTypes = new ArrayList<ConnectionType>();
		connectionTypes.add(ConnectionType.BLE);
		GeneratorCursor cursor = getSingleton().db.genStore().getGenerators(null, connectionTypes);
		if (cursor == null) {
			result = ResultCode.DB_ERROR;
		}
		else {
			boolean foundLocalBand = false;
			while (cursor.moveToNext()) {
				Generator generator = cursor.generator();
				if (generator == null || !generator.ok()) {
					return ResultCode.DB_ERROR;
				}
				// the local band is only instanced when it is enabled
				if ("FF:FF:FF:00:00:00".equals(generator.bleMacAddress())) {
					foundLocalBand = true;
					if (!FeatureFlags.localBandEnabled) {
						continue;
					}
				}
				PairingSession.createWithGenerator(generator);
			}
			cursor.close();
			if (!foundLocalBand && FeatureFlags.localBandEnabled) {
				throw new AssertionError();
			}
		}
		return result;
	}
	
	/**
	 * Returns the instance set up by database(); callers must not reach it before that has run.
	 */
	public static synchronized DatabaseImpl getSingleton()
	{
		try {
			if (singleton == null) {
				throw new AssertionError("ERROR");
			}
			return singleton;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Closes the store and clears the shared instance only when one is registered, so a second
	 * call does nothing; the next database() call then builds a fresh instance.
	 */
	public void shutdown()
	{
		if (singleton != null) {
			astore().close();
			singleton = null;
		}
	}
	
	/**
	 * Existence is judged only by whether a file or directory is present at the path; its content
	 * is not checked.
	 */
	public static boolean databaseExists(String strPath)
	{
		return new File(strPath).exists();
	}
	
	private static ResultCode setup_file_at_path(String strPath, boolean sampleData)
	{
		ResultCode result = ResultCode.OK;
		if (!(databaseExists(strPath))) {
			if (sampleData) {
				throw new Error("TODO: PORT ME (sample data)");
			}
		}
		return ResultCode.INTERNAL_ERROR;
	}

	/**
	 * Opens or reuses the store for the path. Normally reached through database() so that the
	 * singleton is kept consistent.
	 */
	public DatabaseImpl(String strPath)
	{
		super();
		
		log.debug("ABDATABASEIMPL: ****CONSTRUCTOR****");
		
		log.debug("BCPP: ABDatabaseImpl::ABDatabaseImpl: strPath = " + strPath);
		
		this.databasePath = strPath;
		
		db = ActivityStore2.getInstance(strPath);
	}
	
	/**
	 * Returns the same handle as astore().
	 */
	public ActivityStore2 pDB() {
		return db;
	}
	
	public ActivityStore2 astore() 
	{
		return db;
	}
	
	/**
	 * Passes a null array so that only the time is returned and no time zone is written back.
	 */
	public long lastSyncTime()
	{
		int[] tz = null;
		return db.lastSyncTime(tz);
	}
	
	/**
	 * The store writes the time zone of the last sync into the one-element array, which serves as
	 * an out-parameter; the time itself is thrown away.
	 */
	public int lastSyncTimeZone()
	{
		int[] tz = new int[1];
		db.lastSyncTime(tz);
		return tz[0];
	}
	
	@Override
	public long lastSuccessfulSyncTime()
	{
		return db.lastSuccessfulSyncTime();
	}
	
	/**
	 * Summarises MONITOR slots inside the period at the given intervalization. It returns null
	 * when the store is absent, the period fails SyncConversions.checkPeriod, the cursor is null
	 * or it has no totals. Otherwise the summary is built from the cursor totals, its slots are
	 * loaded in band-local time, and the total seconds that the loader reports through the
	 * one-element array are stored on it.
	 */
	public ActivitySlotSummary monitorSlotsForTimePeriod(EpochPeriod epochPeriodStruct, int intervalization)
	{
		ActivitySlotSummary	result = null;
		ActivitySummary4 pActivityTotals = null;
	
		if (db != null) {
			if (SyncConversions.checkPeriod(epochPeriodStruct)) {
					
					ArrayList<SlotType> allowedSlotTypes = new ArrayList<SlotType>(1);
					allowedSlotTypes.add(SlotType.MONITOR);
					SlotCursor cursor = db.slotStore().getSlots(allowedSlotTypes,  epochPeriodStruct.start, epochPeriodStruct.end);
					
					if (cursor != null) {
						pActivityTotals = cursor.totals();
					}
					
					if (pActivityTotals != null) {	
						// One-element out-parameter that CursorSlotLoader fills with the seconds
						// it covered.
						int[] totalSeconds = new int[1];
						totalSeconds[0] = 0;
						result = ActivitySlotSummary.createWithResolutionAndTotals(intervalization, pActivityTotals);	
						result.setSlots( CursorSlotLoader.loadActivitySlotsFromCursor(cursor, intervalization, epochPeriodStruct, TimeMode.BAND_LOCAL, totalSeconds));
						result.setTotalSeconds(totalSeconds[0]);
					}
					// Closed whether or not totals were found, after the loader has finished
					// reading from it.
					if (cursor != null) {
						cursor.close();
					}
			}
		}
		
		return result;
	}

	/**
	 * The sync helper is torn down before the store is wiped so that no sync writes into it
	 * mid-reset. Afterwards the pairing sessions are rebuilt from whatever BLE generators remain.
	 */
	@Override
	public ResultCode reset()
	{
		SyncHelperManager.destroy();
		
		if (db == null || !db.reset()) {
			return ResultCode.DB_ERROR;
		}
		preInstanceWirelessDevices();

		return ResultCode.OK;
	}	

	@Override
	public String databaseName()
	{
		return databasePath;
	}

	// activity and sleep summaries
	@Override
	public ActivitySummary2 activitySummaryForYearMonthDay(int y, int m, int d, TimeMode tmd)
	{

		// Maps the band time mode to the store's zone code; an unknown mode gives null.
		TimeZoneAbbrev tza = ab_to_as_time_mode(tmd);
		SummaryCache<com.telnonex.data.ActivitySummary> sc = SummaryCache.dailyCache;		
		DayActivityReader dar = DayActivityReader.create(astore(), y, m, d, tza); 
		
		com.telnonex.data.ActivitySummary uppableCopy = sc.summaryFor(y, m, d, tza, YesNoOnly.NO);
		
		DailySummaryAdapter result = null;
		if (uppableCopy != null) {
			result =  new DailySummaryAdapter(uppableCopy, this, dar);
		}
		else {
			// not cached yet: build the summary and store it in the cache
			com.telnonex.data.ActivitySummary data = new com.telnonex.data.ActivitySummary();
			if (dar.make(data) == ErrorCode.NOERR) {
				sc.upsert(data, tza, YesNoOnly.NO);
				result = new DailySummaryAdapter(data, this, dar);
			}
		}
		
		return result;
		
	}
	
	@Override
	public ActivitySummary2 activitySummaryForDates(CalendarDate cdFrom, CalendarDate cdTo, TimeMode tmd) 
	{
		DailySummaryAdapter firstSummary = (DailySummaryAdapter)this.activitySummaryForYearMonthDay(cdFrom.year, cdFrom.month, cdFrom.day, tmd);
		SummaryCache<com.telnonex.data.ActivitySummary> sc = SummaryCache.dailyCache;
		sc.clear();
		
		// Calendar arithmetic handles month and year rollover when stepping days, e.g. 31 December
		// plus one gives 1 January of the next year with month 1.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, cdFrom.year);
		cal.set(Calendar.MONTH, cdFrom.month-1); // the calendar uses a base-0 month representation
		cal.set(Calendar.DATE, cdFrom.day);

		
		CalendarDate cdNext = cdFrom;
		
		cal.add(Calendar.DAY_OF_YEAR, 1); cdNext.year = cal.get(Calendar.YEAR); cdNext.month = cal.get(Calendar.MONTH) + 1; cdNext.day = cal.get(Calendar.DATE);
		
		List<ActivitySummary2> apApp = new ArrayList<ActivitySummary2>();
		
		// Compares whole calendar dates, so the loop stops as soon as the next day reaches cdTo.
		while (cdNext.compareTo(cdTo) < 0) {
			ActivitySummary2 pAB = this.activitySummaryForYearMonthDay(cdNext.year, cdNext.month, cdNext.day, tmd);
			
			apApp.add(pAB);
			
			cal.add(Calendar.DAY_OF_YEAR, 1); cdNext.year = cal.get(Calendar.YEAR); cdNext.month = cal.get(Calendar.MONTH) + 1; cdNext.day = cal.get(Calendar.DATE);
		}
		
		// The later days are merged into the first day's adapter, which then stands for the whole
		// range.
		firstSummary.add(apApp);
		
		return firstSummary;
	}
	
	@Override
	public SleepSummary sleepSummaryForYearMonthDay(int y, int m, int d, TimeMode tmd)
	{
		return sleepSummaryForYearMonthDay(y, m, d, tmd, NapInclusion.YES);
	}

	@Override
	public SleepSummary sleepSummaryForYearMonthDay(int y, int m, int d, TimeMode tmd, NapInclusion ni)
	{
		TimeZoneAbbrev tza = ab_to_as_time_mode(tmd);
		SummaryCache<NightlySleepSummary> sc = SummaryCache.nightlyCache;		
		YesNoOnly ynoId = ab_to_as_nap_include(ni);
		SleepDayReport sdr = SleepDayReport.create(astore(), y, m, d, tza, ynoId);
		NightlySleepSummary uppableCopy = sc.summaryFor(y, m, d, tza, ynoId);
		
		NightlySummary result = null;
	
		if (uppableCopy != null) {
			result = new NightlySummary(uppableCopy, this, sdr);
		} else {
			NightlySleepSummary data = new NightlySleepSummary();
			
			if (sdr.make(data) == ErrorCode.NOERR) {
				sc.upsert(data, tza, ynoId);
				result = new NightlySummary(data, this, sdr);
			}
		}
		
		return result;
	}
	
	@Override
	public SleepSummary sleepSummaryForDates(CalendarDate cdFrom, CalendarDate cdTo, TimeMode timeMode, NapInclusion napInclusion)
	{
			
		NightlySummary firstSummary = (NightlySummary)this.sleepSummaryForYearMonthDay(cdFrom.year, cdFrom.month, cdFrom.day, timeMode, napInclusion);
		
		List<SleepSummary> ssApp = new ArrayList<SleepSummary>();
		SummaryCache<NightlySleepSummary> sc = SummaryCache.nightlyCache;		
		sc.clear();
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, cdFrom.year);
		cal.set(Calendar.MONTH, cdFrom.month-1); // the calendar uses a base-0 month representation
		cal.set(Calendar.DATE, cdFrom.day);
		
		CalendarDate cdNext = cdFrom;
		
		cal.add(Calendar.DAY_OF_YEAR, 1); cdNext.year = cal.get(Calendar.YEAR); cdNext.month = cal.get(Calendar.MONTH) + 1; cdNext.day = cal.get(Calendar.DATE);
		
		while (cdNext.compareTo(cdTo) < 0) {
			SleepSummary pAB1 = this.sleepSummaryForYearMonthDay(cdNext.year, cdNext.month, cdNext.day, timeMode, napInclusion);
			ssApp.add(pAB1);
			
			cal.add(Calendar.DAY_OF_YEAR, 1); cdNext.year = cal.get(Calendar.YEAR); cdNext.month = cal.get(Calendar.MONTH) + 1; cdNext.day = cal.get(Calendar.DATE);
		}
		
		firstSummary.add(ssApp);
		
		return firstSummary;
		
	}
	
	@Override
	public ResultCode oldestActivityDate(CalendarDate cd, TimeMode tmd) 
	{
		TimeZoneAbbrev tz = ab_to_as_time_mode(tmd);
			
		DayActivityReader reader = DayActivityReader.create(astore());
		
		int[] ymdArray = new int[3];
		ErrorCode errorCode = reader.oldestActivityDate(tz, ymdArray);
		
		if (ErrorCode.NOERR == errorCode) {
			cd.year = ymdArray[0]; cd.month = ymdArray[1] ; cd.day = ymdArray[2];
		}
		
		return SyncConversions.abResultFromFpError(errorCode);
	}
	
	@Override
	public ResultCode mostRecentActivityDate(CalendarDate cd,  TimeMode tmd)
	{
		TimeZoneAbbrev tz = ab_to_as_time_mode(tmd);
		
		DayActivityReader reader = DayActivityReader.create(astore());
		
		int[] ymdArray = new int[3];
		ErrorCode errorCode = reader.mostRecentActivityDate(tz, ymdArray);
		
		if (ErrorCode.NOERR == errorCode) {
			cd.year = ymdArray[0]; cd.month = ymdArray[1] ; cd.day = ymdArray[2];
		}

		return SyncConversions.abResultFromFpError(errorCode);
	}
	
	@Override
	public ResultCode oldestSleepDate(CalendarDate cd, TimeMode tmd)
	{
		return this.oldestSleepDate(cd, tmd, NapInclusion.YES);
	}
	
	@Override
	public ResultCode oldestSleepDate(CalendarDate cd,  TimeMode tmd, NapInclusion ni)
	{
		TimeZoneAbbrev tz = ab_to_as_time_mode(tmd);
		YesNoOnly napIncludeValue = ab_to_as_nap_include(ni);
		
		SleepDayReport reader = SleepDayReport.create(astore());
		
		int[] ymdArray = new int[3];
		ErrorCode errorCode = reader.oldestSleepDate(tz, napIncludeValue, ymdArray);
		
		if (ErrorCode.NOERR == errorCode) {
			cd.year = ymdArray[0]; cd.month = ymdArray[1] ; cd.day = ymdArray[2];
		}

		return SyncConversions.abResultFromFpError(errorCode);
	}
	
	@Override
	public ResultCode mostRecentSleepDate(CalendarDate cd, TimeMode tmd)
	{
		return this.mostRecentSleepDate(cd, tmd, NapInclusion.YES);
	}	
	
	@Override
	public ResultCode mostRecentSleepDate(CalendarDate cd, TimeMode tmd, NapInclusion ni)
	{
		TimeZoneAbbrev tz = ab_to_as_time_mode(tmd);
		YesNoOnly napIncludeValue = ab_to_as_nap_include(ni);		
		SleepDayReport reader = SleepDayReport.create(astore());
		
		int[] ymdArray = new int[3];		
		ErrorCode errorCode = reader.mostRecentSleepDate(tz, napIncludeValue, ymdArray);
			
		if (ErrorCode.NOERR == errorCode) {
			cd.year = ymdArray[0]; cd.month = ymdArray[1] ; cd.day = ymdArray[2];
		}

		return SyncConversions.abResultFromFpError(errorCode);
	}
	
	@Override
	public int workoutRecordingCount()
	{
		if (db != null) {
			ArrayList<RecordingType> rtypes = new ArrayList<RecordingType>(1);
			rtypes.add(RecordingType.TIMED);
			return db.recordingStore().getRangeCount(rtypes);
		}
		
		return 0;
	}
	
	@Override
	public ActivitySummary[] workoutRecordingsForRange(TextRange range)
	{
		ArrayList<RecordingType> rtypes = new ArrayList<RecordingType>(1);
		rtypes.add(RecordingType.TIMED);
		
		ActivitySummary[] result = null;
		
		if (db != null && SyncConversions.checkRange(range)) {
			RecordingCursor cursor = db.recordingStore().getRecordings(rtypes, 0L, 0L, range.location, range.length);
			
			if (cursor != null) {
				// Sized from the cursor before iterating, so each moveToNext fills the next slot
				// in order.
				result = new ActivitySummary[cursor.getCount()];
				int k = 0;
				while (cursor.moveToNext()) {
					ActivitySummary summary = (ActivitySummary)com.telnonex.store.adapter.Recording.createWithRecording(cursor.recording(),this);
					
					if (summary == null) {
						throw new AssertionError();
					}
		            result[k] = summary;
		            k++;
					
				}
				cursor.close();
			}
		}
		
		return result;
	}
	
	@Override
	public ActivitySummary workoutRecordingForIndex(int index)
	{
		TextRange range = new TextRange();
		range.location = index;
		range.length = 1;
		
		ActivitySummary[] aaItemForIndex = this.workoutRecordingsForRange(range);
		
		if (aaItemForIndex == null) {
			return null;
		}
		
		return aaItemForIndex[0];
	}
	
	// sleep	
	
	@Override
	public int sleepRecordingCountIncludeNaps(NapInclusion ni)
	{
		return db.recordingStore().getRangeCount(explode_nap_inclusion_type(ni));
	}
	
	@Override
	public int sleepRecordingCountOfMinimumDuration(int minimumDuration)
	{
		return db.recordingStore().getRecordingCountOfMinimumDuration(explode_nap_inclusion_type(NapInclusion.YES), minimumDuration);
	}
	
	@Override
	public SleepRecording[]	sleepRecordingsForRangeIncludeNaps(TextRange range,	NapInclusion ni)
	{
	
		SleepRecording[] result = null;
		
		if (db != null) {	
			if (SyncConversions.checkRange(range)) {	
				ArrayList<RecordingType> rtypes = explode_nap_inclusion_type(ni);
				
				RecordingCursor cursor = db.recordingStore().getRecordings(rtypes, 0L, 0L, range.location, range.length);
				if (cursor != null) {	
					result = new SleepRecording[cursor.getCount()];
					int k = 0;
					while (cursor.moveToNext()) {
						SleepRecording recording = (SleepRecording)com.telnonex.store.adapter.Recording.createWithRecording(cursor.recording(), this);
						
						if (recording == null) {
							throw new AssertionError();
						}

			            result[k] = recording;
			            k += 1;
						
					}
		            cursor.close();
				}
			}
		}
	
		return result;
	}
	
	@Override
	public SleepRecording sleepRecordingForIndexIncludeNaps(int index, NapInclusion ni)
	{
		TextRange range = new TextRange();
		range.location = index;
		range.length = 1;
		
		SleepRecording[] srItemForIndex = this.sleepRecordingsForRangeIncludeNaps(range, ni);
		if (srItemForIndex == null) {
			return null;
		}
		
		return srItemForIndex[0];
	}
	
	@Override
	public RecordingInfo recordingRecForId(long dbid)
	{
		RecordingInfo result = null;		
		if (db != null) {			
			Recording record = db.recordingStore().getRecordingById(dbid);
			if (record != null && record.ok()) {
				result = com.telnonex.store.adapter.Recording.createWithRecording(record, this);
			}
		}	
		
		return result;
	}
	
	@Override
	public ResultCode deleteRecording(long dbid)
	{
		ResultCode result = ResultCode.OK;
		
		if (db == null) {
			result = ResultCode.UN_INIT_ERR;
		}
		else {
			Recording record = db.recordingStore().getRecordingById(dbid);
			if (record == null || !record.ok()) {
				result = ResultCode.NOT_FOUND;
			}
			else {
				// a recording that a BLE generator is still delivering can't be deleted
				if (record.inProgress()) {
					long generatorId = record.getGeneratorId();
					Generator generator = db.genStore().getGeneratorById(generatorId);
				
					if (generator.type() == GeneratorType.BLE) {
						result = ResultCode.BUSY_ERROR;
					}
				}
				
				if (result == ResultCode.OK) {
					DataAccessManager dataman = new DataAccessManager(db);
							
					if (!dataman.userRequestsDeleteOfRecording(record)) {
						result = ResultCode.DB_ERROR;
					}
				}
			}
		}
		
		return result;		
	}
	
	@Override
	public ResultCode setRecordingName(String newName, long dbid)
	{
		ResultCode result = ResultCode.OK;
		
		if (db == null) {
			result = ResultCode.UN_INIT_ERR;
		}
		else {			
			RecordingStore recordStore = db.recordingStore();
			Recording record = recordStore.getRecordingById(dbid);
			if (record == null || !record.ok()) {
				result = ResultCode.NOT_FOUND;
			}
			else {				
				record.setName(newName);
				
				if (recordStore.upsertRecording(record) <= 0L) {
					result = ResultCode.DB_ERROR;
				}
			}
	
		}
		
		return result;
	}
	
	@Override
	public ResultCode markForCalibrationRecordingWithId(long dbid, int calibratedDistanceM)
	{
		ResultCode result = ResultCode.OK;
		
		if (db == null) {
			result = ResultCode.UN_INIT_ERR;
		}
		else {		
			RecordingStore recordStore = db.recordingStore();
			Recording record = recordStore.getRecordingById(dbid);
			if (record == null || !record.ok()) {
				result = ResultCode.NOT_FOUND;
			}
			else {
				if (record.getType() != RecordingType.TIMED) {
					result = ResultCode.PARAM_ERR;
				}
				else {
					TimedRecording workout = (TimedRecording)record;
					workout.setCalibratedDistanceM(calibratedDistanceM);
					
					if (recordStore.upsertRecording(workout) <= 0L) {
						result = ResultCode.DB_ERROR;
					}
					else {
						EventBus bus = EventBus.get();
						bus.transmit(AppEvent.TIMED_RECORDING_CALIBRATED);
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isMarkedForCalibrationRecordingWithId(long id)
	{
		if (db == null) {
			return false;
		}
		
		RecordingStore recordStore = db.recordingStore();
		Recording record = recordStore.getRecordingById(id);
		
		if (record != null && record.ok()) {
		
			if (record.getType() == RecordingType.TIMED) {
				TimedRecording workout = (TimedRecording)record;
				return workout.getUseToCalibrate();	
			}
		}
		
		return false;
	}
	
	@Override
	public ResultCode autoNameNewWorkoutRecordings(boolean useAutoNames)
	{
		return this.autoNameNewWorkoutRecordings(useAutoNames, null);
	}
	
	@Override
	public ResultCode autoNameNewWorkoutRecordings(boolean useAutoNames, String prefix)
	{
		ResultCode result  = ResultCode.OK;
		
		if (db == null) {
			result = ResultCode.INTERNAL_ERROR;
		}
		else {
			boolean alreadyAutoNaming = db.isAutoNameNewWorkoutRecordingsEnabled();

			if (useAutoNames && !alreadyAutoNaming) {
				result = this.set_max_recording_name_number();
			
				if (result == ResultCode.OK && (!db.autoNameNewWorkoutRecordings(useAutoNames, prefix)))
					result = ResultCode.DB_ERROR;
			}
		}
		
		return result;
	}
	
	@Override
	public ResultCode createSleepRecording(SleepRecording[] ppRecording, int startTime, int gmtOff, int endTime, int endGmtOff)
	{
		return this.createSleepRecording(ppRecording, startTime, gmtOff, endTime, endGmtOff, TimeZoneAbbrev.HLT);
	}
	
	@Override
	public ResultCode createSleepRecording(SleepRecording[] ppRecording, int startTime, int endTime)
	{
		return this.createSleepRecording(ppRecording, startTime, 0, endTime, 0, TimeZoneAbbrev.BLT);
	}
	
	private ResultCode createSleepRecording(SleepRecording[] result, int startTime, int startOff, int endTime, int endOff, TimeZoneAbbrev tz)
	{
		ResultCode aberr;
		com.telnonex.data.SleepRecording rec = null;
		DataAccessManager dataman;
		
		if (this.db == null) {
			aberr = ResultCode.DB_ERROR;
		}
		else if (result == null || result.length < 1 ||  !SyncConversions.checkRecordingEditTimes(startTime, startOff, endTime, endOff)) {
			aberr = ResultCode.PARAM_ERR;
		}
		else {
			try {
				dataman = new DataAccessManager(this.db);
				rec = dataman.createSleepRecording(startTime, startOff, endTime, endOff, tz);
				if (rec == null || !rec.ok()) {
					aberr = ResultCode.DB_ERROR;		
				}
				else {
					aberr = ResultCode.OK;
				}
			}
			catch (ErrorException e) {
				aberr = SyncConversions.abResultFromFpError(e.err);
			}
		}
		
		if (aberr == ResultCode.OK) {
			result[0] = (SleepRecording)com.telnonex.store.adapter.Recording.createWithRecording(rec, this);
		}
		
		return aberr;
	}	
	
	@Override
	public ResultCode changeSleepRecordingTimes(SleepRecording sleepRec, int startTime, int gmtOff, int endTime, int endGmtOff,	SleepRecording[] result)
	{
		ResultCode aberr;
		com.telnonex.data.SleepRecording rec = null;
		SleepRecordingAdapter sleepAdapter;
		DataAccessManager dataman;
		
		if (db == null) {
			aberr = ResultCode.DB_ERROR;
		}
		else if ((sleepRec == null || result == null || result.length < 1) || !SyncConversions.checkRecordingEditTimes(startTime, gmtOff, endTime, endGmtOff)) {
			aberr = ResultCode.PARAM_ERR;
		}
		else if (sleepRec.inProgress()) {
			aberr = ResultCode.BUSY_ERROR;
		}
		else {
			sleepAdapter = (SleepRecordingAdapter)sleepRec;
			com.telnonex.data.SleepRecording ghostWriterSR = sleepAdapter.asSleepRecording();	
			try {
				dataman = new DataAccessManager(db);
				rec = dataman.changeSleepRecordingTimes(ghostWriterSR, startTime, gmtOff, endTime, endGmtOff);
				if (rec == null || rec.ok() != true) {
					aberr = ResultCode.DB_ERROR;
				}
				else {
					aberr = ResultCode.OK;
				}
			}
			catch (ErrorException e) {
				aberr = SyncConversions.abResultFromFpError(e.err);
			}
		}
		
		if (aberr == ResultCode.OK) {
			result[0] = (SleepRecording)com.telnonex.store.adapter.Recording.createWithRecording(rec, this);
		}
		
		return aberr;
	}	
	
	@Override
	public ResultCode setUserConfig(UserSettings pUCNew)
	{
		DataAccessManager dataman = new DataAccessManager(this.db);
		
		// One-element flag that setConfigForUser can set to show that a band sync must follow.
		final boolean[] saved = new boolean[1]; // set when a sync has to be kicked afterwards
		// Callback handed to DataAccessManager. When it runs, it builds a CalibrationManager on
		// this store and reports whether the user profile change calls for recalibration.
		DataAccessManager.RecalibrationPolicy recalibrationPolicy = new DataAccessManager.RecalibrationPolicy() {

			@Override
			public boolean maybeRecalibrate() 
			{
				CalibrationManager calMan = new CalibrationManager(1L, null, db, 0L);
				return calMan.userProfileChanged();
			}
			
		};
		
		if (db != null) {
			// The settings must be the store adapter type, since its user store object is what
			// gets saved.
			com.telnonex.store.adapter.UserSettings usa = (com.telnonex.store.adapter.UserSettings)pUCNew;
			User userNew = usa.asUserStoreObject();
			
			if (userNew != null && dataman.setConfigForUser(userNew, recalibrationPolicy, saved)) {
				// The sync is kicked only when the save set the flag; the result is OK either way.
				if (saved[0]) {
					SyncHelperManager.get().kickSyncAll(); // kick the band sync
				}
				return ResultCode.OK;
			}
		}
		
		return ResultCode.DB_ERROR;
	}
	
	@Override
	public UserSettings userConfig()
	{
		com.telnonex.store.adapter.UserSettings result;
		
		User user;
		
		if (db == null) {
			result = null;
		}
		else {
			user = db.userStore().defaultUser();
			result = (com.telnonex.store.adapter.UserSettings) com.telnonex.store.adapter.UserSettings.createWithUserStoreObject(user);
		}
		return result;
	}
	
	@Override
	public ResultCode resetUserCalibration()
	{
		DataAccessManager dataman;
		ResultCode result;
		
		dataman = new DataAccessManager(this.db);
		if ((db == null) || !dataman.resetCalibrationForDefaultUser()) {
			result	= ResultCode.DB_ERROR;
		}
		else {
			result = ResultCode.OK;
		}
		return result;
	}
	
	@Override
	public boolean isUsingDefaultCalibration()
	{
		boolean isDefault = true;
		long keydb;
		long userdb;
		
		if (db != null) {
			
			userdb = db.userStore().defaultUserId();
			
			if (db.getCalibrationStateLengthForUser(userdb) == 0) {
				keydb = 0;
			}
			else {
				keydb = db.getStrideTableTimestampForUser(userdb);
			}
			
			if ((keydb != 0L) && !CalibrationManager.isDigest(keydb)) {
				isDefault = false;
			}
		}
		return isDefault;
	}
	
	@Override
	public void setSleepStopStepThreshold(int newThreshold)
	{
		DataAccessManager dataman;

		if (db != null && newThreshold != db.sleepStopStepThreshold()) {
		
			dataman = new DataAccessManager(this.db);
			dataman.setSleepStopStepThreshold(newThreshold);
			SyncHelperManager.get().kickSyncAll();
		}
		
	}
	
	@Override
	public int sleepStopStepThreshold()
	{
		return db.sleepStopStepThreshold();
	}
	
	@Override
	public Device[] deviceListSortedBy(SortOrder sortOrder, boolean ascending)
	{
		Device[] result = null;
		if (db != null) {
			GeneratorSortOrder sortCode = null;
			switch (sortOrder.getSortCode()) {
			case SortOrder.CREATE_TIME_INT: sortCode = GeneratorSortOrder.CREATE_TIME; break;
			case SortOrder.PRIORITY_INT: sortCode = GeneratorSortOrder.PRIORITY; break;
			case SortOrder.NAME_INT: sortCode = GeneratorSortOrder.NAME; break;
			case SortOrder.SERIAL_INT: sortCode = GeneratorSortOrder.IDENTIFIER; break;
			case SortOrder.SYNC_TIME_INT: sortCode = GeneratorSortOrder.SYNC_TIME; break;
			default: sortCode = GeneratorSortOrder.UNDEFINED;
			}
			
			GeneratorStore generatorStore = db.genStore();
			if (!(sortCode == GeneratorSortOrder.UNDEFINED)) {
				// Only generators that pass the NOT_INVALID validity filter are returned; the
				// other filters are left unset.
				GeneratorCursor cursor = generatorStore.getGenerators(null, null, 0L, null, ValidityFilter.NOT_INVALID, sortCode, !ascending);
				
				if (cursor != null) {
					ArrayList<Device> devices = new ArrayList<Device>(cursor.getCount());
					while (cursor.moveToNext()) {
						Generator generator = cursor.generator();
						if (generator == null || !generator.ok()) {
							cursor.close();
							throw new Error("Got " + (generator == null ? "null" : "!ok") + " back from cursor");
						}
						if (generator.hideFromUser()) {
							continue;
						}
						if (generator.type() == null) {
							continue;
						}
						if (generator.type() == GeneratorType.USER) {
							continue;
						}
						
						Device daDevice = GeneratorDevice.createWithGenerator(generator, this);
						if (daDevice == null) {
							cursor.close();
							throw new Error("BCPP: ABDatabaseImpl.deviceListSortedBy(%d, %d) failed to get devicePtr");
						}
						devices.add(daDevice);
					}
					cursor.close();
					// A typed array of the exact size lets toArray fill it in place.
					Device[] daTempArray = new Device[devices.size()];
					result = devices.toArray(daTempArray);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public Band emulatedLocalBand()
	{
		Band pEmuLocalBand;
		Generator emuLocalGenerator = db.genStore().getFirstOfType(GeneratorType.EMU_LOCAL);
		if (emuLocalGenerator == null || !emuLocalGenerator.ok()) {
			pEmuLocalBand = null;
		}
		else {
			pEmuLocalBand = (Band)GeneratorDevice.createWithGenerator(emuLocalGenerator, this);
		}
		
		return pEmuLocalBand;
	}
	
	@Override
	public Device deviceForSerial(String serialNum)
	{
		Device d = null;
		if (db != null) {
			Generator generator = db.genStore().getGeneratorByIdentifier(serialNum);
			if (generator != null && generator.type() != GeneratorType.USER) {
				d = GeneratorDevice.createWithGenerator(generator, this);
			}
		}
		return d;
	}

	@Override
	public ResultCode saveDevice(Device daDevice)
	{
		ResultCode result = ResultCode.OK;
		Generator g = null;
		long genid = 0;
		
		if (db == null || daDevice == null || daDevice.type() == DataFormat.ConnectionType.UNDEFINED) {
			result = ResultCode.PARAM_ERR;
		}
		else {
			g = ((GeneratorDevice)daDevice).asGenerator();
			if (g == null || ((genid = db.genStore().upsertGenerator(g)) <= 0L)) {
				result = ResultCode.PARAM_ERR;
			}
		}
		
		return result;
	}
	
	@Override
	public ResultCode deleteDevice(Device d)
	{
		DataAccessManager dataman;
		ResultCode result = ResultCode.OK;
		Generator g = null;
		
		if (db == null || d == null || d.type() == DataFormat.ConnectionType.UNDEFINED) {
			result = ResultCode.PARAM_ERR;
		}
		else {
			g = ((GeneratorDevice)d).asGenerator();
			
			if (d instanceof Band) {
				SyncHelperManager.get().stopEngineDeleteGenerator(g);
			}
			else {
				dataman = new DataAccessManager(this.db);			
				if (!dataman.deleteGenerator(g)) {
					result = ResultCode.DB_ERROR;
				}
			}
		}
		return result;
	}
		
	@Override
	public ResultCode autoNameNewABDevices(boolean useAutoNames)
	{
		return this.autoNameNewABDevices(useAutoNames, null);
	}
	
	@Override
	public ResultCode autoNameNewABDevices(boolean useAutoNames, String prefix)
	{
		ResultCode result  = ResultCode.OK;
		
		if (db == null) {
			result = ResultCode.INTERNAL_ERROR;
		}
		else {
			boolean alreadyAutoNaming = db.isAutoNameNewGeneratorsEnabled();
			
			if (useAutoNames && !alreadyAutoNaming) {
				result = this.set_max_band_name_number();
				
				if (result == ResultCode.OK && (!db.autoNameNewGenerators(useAutoNames, prefix))) {
					result = ResultCode.DB_ERROR;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public double singleDatumQuery(SummaryField sumField)
	{
		if (db == null) {
			return -1.0D;
		}
	
		double result;
		switch (sumField.getSelectorCode()) {
		case SummaryField.TOTAL_WORKOUT_DISTANCE_M_INT:
			result = db.getTotalDistanceMetersOfAllStopwatchRecordings();
			break;
		case SummaryField.FARTHEST_WORKOUT_DISTANCE_M_INT:
			result = db.getFarthestDistanceMetersOfAllStopwatchRecordings();
			break;
		case SummaryField.TOTAL_STEPS_IN_WORKOUTS_INT:
			result = db.getTotalStepsInWorkouts();
			break;
		case SummaryField.TOTAL_TIME_IN_WORKOUTS_SECS_INT:
			result = db.getTotalTimeSecsInWorkouts();
			break;
		default:
			result = -1.0;
		}
		
		return result;
	}
	
	@Override
	public int[] getActiveAlertTimes(int tFrom, int tTo)
	{
		return this.getTimesOfMarker(BandCommand.GET_ACTIVE_ALERT, tFrom, tTo);
	}
	
	@Override
    public int[] getTimesOfMarker(BandCommand cmd, int tFrom, int tTo)
    {
    	return this.getTimesOfMarker(cmd, tFrom, tTo, 0L);
    }
	
    /**
     * For BAND_RESTARTED the times come from the generator store's update times. Any other command
     * is turned into the event type with the same numeric value and looked up in the marker slots
     * of the period. The skipDBID is passed through unchanged to both lookups. The long timestamps
     * are narrowed to int one by one.
     */
    public int[] getTimesOfMarker(BandCommand cmd, int tFrom, int tTo, long skipDBID)
    {
    	int[] timesOfMarker = null;
    	
    	if (db == null) {
    		return null;
    	}
    	
		if (cmd == BandCommand.BAND_RESTARTED) {
                // band restarts come from the generator update times, not from marker slots
                return db.genStore().getGeneratorUpdateTimes(tFrom, tTo, skipDBID);
		}
		
		ArrayList<EventType> wantedmarkers = new ArrayList<EventType>(1);
		wantedmarkers.add(EventType.fromValue(cmd.value()));
		
		long[] raw = db.slotStore().getTimesOfMarkersWithActivityTypeForPeriod(tFrom, tTo, wantedmarkers, skipDBID);
        timesOfMarker = new int[raw.length];
        for (int k = 0; k < timesOfMarker.length; k++) {
                timesOfMarker[k] = (int)raw[k];
        }
        			
    	return timesOfMarker;
    }
	
	@Override
	public TimedMarker[]	getMarkersWithTime(BandCommand[] markers, int tFrom, int tTo)
    {
    	return this.getMarkersWithTime(markers, tFrom, tTo, 0L);
    }
    
    /**
     * Collects marker slots of the requested types in the period and turns each one into a
     * TimedMarker. An empty request, or any BAND_RESTARTED entry, also brings in restart times
     * from the generator store, and these are merged with the slot markers into one array ordered
     * by timestamp. BAND_RESTARTED itself is never put into the slot type list.
     */
    public TimedMarker[] getMarkersWithTime(BandCommand[] markers, int tFrom, int tTo, long skipDBID)
    {
    	TimedMarker[] result = null;

    	boolean getBandRestartMarkers = ((markers.length == 0));
        ArrayList<EventType> betweenTheLines = null;
        
        if (markers != null && markers.length > 0) {
        	betweenTheLines = new ArrayList<EventType>(markers.length);
        	
        	for (int i = 0; i < markers.length; i++) {
        		BandCommand cmdExposed = markers[i];
        		
        		if (cmdExposed != BandCommand.BAND_RESTARTED) {
        			betweenTheLines.add(EventType.fromValue(cmdExposed.value()));
        		}
        		else {
        			getBandRestartMarkers = true;
        		}
        	}
        }
        
        ArrayList<MarkerSlot> bayou = db.slotStore().getMarkersOfTypeForPeriod(betweenTheLines, tFrom, tTo, skipDBID);
        
        // The slot markers become TimedMarkers with the command whose numeric value matches the
        // slot's marker type.
        int count = bayou.size();
        
        TimedMarker[] apMarkers = new TimedMarker[count];

        for (int i = 0; i < count; i++) {
        	MarkerSlot curSlot = bayou.get(i);
        	apMarkers[i] = new TimedMarker(BandCommand.fromValue(curSlot.markerType().value()), (int)curSlot.getTimestamp());
        }
        
       if (getBandRestartMarkers) {
            int[] genTimes = this.getTimesOfMarker(BandCommand.BAND_RESTARTED, tFrom, tTo, skipDBID);
           
            int generatorCount = genTimes.length;
            int markerCount = apMarkers.length;
            TimedMarker[] genMarkers = new TimedMarker[generatorCount];
            
            for (int i = 0; i < genMarkers.length; i++) {
            	genMarkers[i] = new TimedMarker(BandCommand.BAND_RESTARTED, genTimes[i]);
            }
            TimedMarker[] allMarkers = new TimedMarker[markerCount + generatorCount];
        	
            // merge both timestamp-ordered lists
            int i = 0;
            int j = 0;        
            int k = 0;
            
            while ((i < markerCount) && (j < generatorCount)) {
                // The comparison is strict, so when a slot marker and a restart share a timestamp
                // the restart goes first; e.g. slot times 10 and 20 with a restart at 20 merge as
                // 10, restart 20, 20.
                if (apMarkers[i].timestamp < genMarkers[j].timestamp) {
                	allMarkers[k++] = apMarkers[i++];
                }
                else {
                	allMarkers[k++] = genMarkers[j++];
                }                    
            }
            
            // Add any stragglers
            while (i < markerCount) {
            	allMarkers[k++] = apMarkers[i++];
            }    
            while (j < generatorCount) {
            	allMarkers[k++] = genMarkers[j++];
            }
            result  = allMarkers;         
        }
        else {
        	result = apMarkers;
        }
       
    	return result;
    }
	
	/**
	 * Loads recordings of the given types in the period and wraps them in a summary with the
	 * cursor totals. The first type chooses the shape: TIMED must stand alone and gives a
	 * RecordingsSummary, while SLEEP or NAP allow up to two types and give a RecordingSummary. Any
	 * other first type is an assertion failure. The result is null when nothing was found or the
	 * store or period checks fail.
	 */
	public BandTimeRange recordingsForPeriod(EpochPeriod epochPeriodStruct, ArrayList<RecordingType> recordTypes)
	{
		SessionSummary	result = null;
		RecordingCursor cursor;
		RecordingInfo lastRecording = null;
		AggregateTotals pTotals = null;
		
		if (db != null) {
			
			if (SyncConversions.checkPeriod(epochPeriodStruct)) {
				
				cursor = db.recordingStore().getRecordings(recordTypes, epochPeriodStruct.start, epochPeriodStruct.end);
				if (cursor != null) {
					pTotals	=  cursor.totals();				
				
					Object[] tempArray;
					if (recordTypes.get(0) == RecordingType.TIMED) { 
						if (recordTypes.size() > 1) {
							throw new AssertionError();
						}
						// The array is created with the element type of the result, so the later
						// cast to ActivitySummary[] or SleepRecording[] succeeds.
						tempArray = new ActivitySummary[cursor.getCount()];
					}
					else {
						if (recordTypes.size() > 2) {
							throw new AssertionError();
						}
						
						if ((recordTypes.get(0) == RecordingType.SLEEP) || (recordTypes.get(0) == RecordingType.NAP)) {
							tempArray = new SleepRecording[cursor.getCount()];
						}
						else {
							throw new AssertionError();
						}
					}
					
					int k = 0;
					while (cursor.moveToNext()) {
						
						lastRecording = com.telnonex.store.adapter.Recording.createWithRecording(cursor.recording(), this);
			            if (lastRecording == null) {
			            	throw new AssertionError();
			            }
			            tempArray[k] = lastRecording;
			            k += 1;
					}
			
					// An empty cursor leaves the result null, even though totals were read.
					if (tempArray.length > 0) {
						if (recordTypes.get(0) == RecordingType.TIMED) {
							result = new RecordingsSummary((ActivitySummary[])tempArray, pTotals);
						}
						else if ((recordTypes.get(0) == RecordingType.SLEEP) || (recordTypes.get(0) == RecordingType.NAP)) {
							result = new RecordingSummary((SleepRecording[])tempArray, pTotals);
						}
						else {
							throw new AssertionError();
						}
					}
					
					cursor.close();
				}
			}
		}

		return result;
			
	}
	
	// manual entry
	
	@Override
	public ResultCode manuallyEnterSteps(int steps, int sstartTime, int sendTime, int gmtOff, LocationFix locFix, boolean createRecording, ActivitySummary[] ppRecording)
	{
		ResultCode result;
		
		try {
			// reject a reversed period and 256 or more steps per second
			if ((sendTime < sstartTime) || (sendTime > sstartTime) && (steps / (sendTime - sstartTime) >= 256)) {
				return ResultCode.PARAM_ERR;
			}
			
			GeoLocation geoLocation = null;
			Recording recording;
			boolean successful;
	
			if (locFix != null) {
				geoLocation = 	SyncConversions.makeActivityLocationFromABLocation(locFix);
			}
			else {
				// Without a location fix a default GeoLocation is stored.
				geoLocation =  new GeoLocation();
			}
			
			DataAccessManager dataman = new DataAccessManager(db);
			ManualRecordingWriter rw = new ManualRecordingWriter(dataman, db);
			
			successful = rw.makeSteps(sstartTime, gmtOff, sendTime, geoLocation, steps);
			if (successful != true) {
				return ResultCode.DB_ERROR;
			}
			
			if (createRecording == true) {
				recording = rw.makeTimedRecording(sstartTime, gmtOff, sendTime, geoLocation, steps);
				if (ppRecording != null) {
					ppRecording[0] = (ActivitySummary)com.telnonex.store.adapter.Recording.createWithRecording(recording, this);
				}
			}
			result = ResultCode.OK;
		}
		catch (ErrorException e) {
			log.error("Exception in manuallyEnterSteps: " + e.err, e);
			result = ResultCode.fromValue(e.err.getCode());
		}
		
		return result;
		
	}
	
	@Override
	public ResultCode manuallyEnterSleep(int sstartTime, int sendTime, int gmtOff, LocationFix locFix, SleepRecording[] ppRecording)
	{
		ResultCode result;
		GeoLocation loc = null;
		ManualRecordingWriter rw;
		com.telnonex.data.SleepRecording recording;
		
		try {
			if (sendTime >= sstartTime) {
				if (locFix != null) {
					loc = SyncConversions.makeActivityLocationFromABLocation(locFix);
				}
				else {
					loc = new GeoLocation();
				}
				
				DataAccessManager dataman = new DataAccessManager(db);
				
				rw = new ManualRecordingWriter(dataman, db);
				recording = rw.makeSleepRecording(sstartTime, gmtOff, sendTime, gmtOff, loc);
				
				if (ppRecording != null) {
					ppRecording[0] = (SleepRecording) com.telnonex.store.adapter.Recording.createWithRecording(recording, this);
				}
				result = ResultCode.OK;
			}
			else {
				throw new ErrorException(ErrorCode.PARAM_ERR);
			}
		}
		catch (ErrorException e) {	
			log.error("Exception in manuallyEnterSleep: " + e.err, e);
			result = ResultCode.fromValue(e.err.getCode());
		}
		
		return result;
		
	}

	@Override
	public void setHardwarePersonality(int sdbid, int machineCountIncr, int machineModelNum, int personalitySlots, byte[] serialNumText)
	{
		db.setHardwarePersonality(sdbid, machineCountIncr, machineModelNum, personalitySlots, serialNumText);
	}
	
	@Override
	public String exportCSVFile(boolean sleep, boolean activity, boolean workouts, boolean includeEmptyDays, int days)
	{
		CsvExporter csv = new CsvExporter(db);
		csv.timeModeHybrid();
		
		if (includeEmptyDays) {
			csv.includeEmptyDays();
		}
		else {
			csv.excludeEmptyDays();
		}
		
		if (days != -1) {
			// activity covers the last "days" days up to now
			Calendar roomEnd = Calendar.getInstance();
			csv.endDateAll(roomEnd);
			
			Calendar roomStart = Calendar.getInstance();
			roomStart.add(Calendar.DAY_OF_YEAR, -days);
			csv.startDateAll(roomStart);
			
			// sleep is counted back from the most recent sleep date
			SleepDayReport reader = SleepDayReport.create(db);
			int[] ymdArray = new int[3];		
			ErrorCode errorCode = reader.mostRecentSleepDate(TimeZoneAbbrev.BLT, YesNoOnly.YES, ymdArray);
			
			if (ErrorCode.NOERR == errorCode) {
				// Months from the reader are 1-based and GregorianCalendar's are 0-based, hence
				// the minus one.
				Calendar today = new GregorianCalendar(ymdArray[0], ymdArray[1] - 1, ymdArray[2], 23, 59, 59);
				today.add(Calendar.DAY_OF_YEAR, 1);
				
				csv.endDateSleep(today);
				
				Calendar yesterday = new GregorianCalendar(ymdArray[0], ymdArray[1] - 1, ymdArray[2], 0, 0, 0);
				yesterday.add(Calendar.DAY_OF_YEAR, -days + 1);
				
				csv.startDateSleep(yesterday);
				
			}
		}
		
		if (sleep) {
			csv.exportSleep();
		}
		
		if (activity) {
			csv.exportActivity();
		}
		
		if (workouts) {
			csv.exportWorkouts();
		}
		
		// The export text is only returned when the exporter reports ok.
		if (!csv.ok()) 
		{
			throw new AssertionError();
		}
		else
		{
			return csv.getResult();
		}
	}
	
	@Override
	public ResultCode setHeartRateForStartOfRecording(HeartRateSample sample, long recordId){
		return setHeartRateOnRecording(sample, recordId, true);
	}
	
	@Override
	public ResultCode setHeartRateForEndOfRecording(HeartRateSample sample, long recordId){
		return setHeartRateOnRecording(sample, recordId, false);
	}
	
	/**
	 * Attaches the sample to the recording as its start or end heart slot, tagged with the USER
	 * generator and that generator's next record id. A zero record id or null sample gives
	 * PARAM_ERR, a missing recording NOT_FOUND, and a missing USER generator DB_ERROR. The
	 * recording and generator upserts run in one transaction that is only marked successful when
	 * both return a non-zero id; only then are the stored slot's id, value and time copied back
	 * into the sample.
	 */
	private ResultCode setHeartRateOnRecording(HeartRateSample sample, long recordId, boolean start){
		ResultCode result = ResultCode.OK;
		
		if(recordId == 0 || sample == null){
			return ResultCode.PARAM_ERR;
		}
		
		// Get Recording and User generator
		Recording rec = db.recordingStore().getRecordingById(recordId);
		if(rec == null || !rec.ok()){
			result = ResultCode.NOT_FOUND;
		} else {
			Generator gen = db.genStore().getFirstOfType(GeneratorType.USER);
			if(gen != null && gen.ok()){
				long recID = gen.lastRecordId();
				// The counter is advanced before the slot is built, so the slot carries the new
				// value; e.g. 41 becomes 42 on both the slot and the generator.
				recID++;
				gen.setLastRecordId(recID);
				HeartRateSlot slotHeart = slotHeartFromABHeartRate(sample, gen.location(), gen.dbid(), gen.lastRecordId());
				rec.setHeartSlot(slotHeart, start);
				
				db.beginTransaction();
				if(db.recordingStore().upsertRecording(rec) == 0L){
					result = ResultCode.DB_ERROR;
				} else if(db.genStore().upsertGenerator(gen) == 0L){
					result = ResultCode.DB_ERROR;
				} else {
					db.setTransactionSuccessful();
					result = ResultCode.OK;
					updateABHeartRateFromSlotHeart(sample, rec.heartSlot(start));
				}
				// Ended on every path; without setTransactionSuccessful the store is expected to
				// discard both upserts.
				db.endTransaction();
			} else {
				result = ResultCode.DB_ERROR;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a heart slot from the sample's fields, with the given generator and record id, and
	 * fixed sensor and wear-position values.
	 */
	private HeartRateSlot slotHeartFromABHeartRate(HeartRateSample sampleHeartRate, GeoLocation loc, long generatorId, long lastRecordId){
		return new HeartRateSlot(sampleHeartRate.dbid, sampleHeartRate.timestamp, sampleHeartRate.offset, sampleHeartRate.value, generatorId, lastRecordId, loc, SensorType.PULSOCS, WearPosition.FINGER);
	}
	
	/**
	 * Copies the stored slot's id, bpm, time and offset back into the caller's sample, narrowing
	 * the time to int.
	 */
	private void updateABHeartRateFromSlotHeart(HeartRateSample sampleHeartRate, HeartRateSlot slotHeart){
		sampleHeartRate.dbid = slotHeart.dbid() ;
		sampleHeartRate.value = slotHeart.bpm() ;
		sampleHeartRate.timestamp = (int)slotHeart.getTimestamp() ;
		sampleHeartRate.offset = slotHeart.utOffset() ;
	}
	
	/**
	 * Same field mapping as the update helper, but into a new sample.
	 */
	private HeartRateSample createABHeartRateFromSlotHeart(HeartRateSlot slotHeart){
		HeartRateSample sampleHeartRate = new HeartRateSample();
		sampleHeartRate.dbid = slotHeart.dbid() ;
		sampleHeartRate.value = slotHeart.bpm() ;
		sampleHeartRate.timestamp = (int)slotHeart.getTimestamp() ;
		sampleHeartRate.offset = slotHeart.utOffset() ;
		return sampleHeartRate;
	}
	
	/**
	 * Collects the heart-rate slots of one day. For UTC and band-local modes the day is the 86400
	 * seconds from epochForDate, and band-local also records the offsets of the slots nearest the
	 * start and end and asks the slot query for GMT handling. Host-local moves the start back by
	 * the host offset; e.g. an offset of 3600 starts the window one hour earlier. Any other mode
	 * gives null. The end stored on the summary is inclusive, one second before the next day.
	 */
	@Override
	public HeartRateSummary heartRateSummaryForYearMonthDay(int year, int month, int day,
			TimeMode timeMode){
		HeartRateSummary heartRateSummary = new HeartRateSummary();
		int dateStartGMT = TimeUtils.epochForDate(year, month, day);
		int dateNextGMT;
		int DAY_SECS = 60 * 60 * 24;
		boolean gmt = false;
		if(timeMode == TimeMode.UTC || timeMode  == TimeMode.BAND_LOCAL){
			dateNextGMT = dateStartGMT + DAY_SECS;
			if(timeMode == TimeMode.BAND_LOCAL) {
				heartRateSummary.offsetStart = (db.gmtFromSlotClosestToTime(dateStartGMT));
				heartRateSummary.offsetEnd = (db.gmtFromSlotClosestToTime(dateNextGMT-1));
				gmt = true;
			}
		}
		else if(timeMode == TimeMode.HOST_LOCAL){
			int hostGMT = TimeUtils.hostGmtOffset();
			dateStartGMT += -hostGMT;
			dateNextGMT = dateStartGMT + DAY_SECS;
			heartRateSummary.offsetStart = (hostGMT);
			heartRateSummary.offsetEnd = (hostGMT);
		} else {
			return null;
		}
		
		heartRateSummary.startDateGMT = (dateStartGMT);
		heartRateSummary.endDateGMT = (dateNextGMT-1);
		
		ArrayList<SlotType> allowedTypes = new ArrayList<SlotType>(1);
		allowedTypes.add(SlotType.HEART_RATE);
		SlotCursor cursor = db.slotStore().getSlots(allowedTypes, dateStartGMT, dateNextGMT, gmt);
		int count = cursor.getCount();
		heartRateSummary.heartRateObjectArray = (new HeartRateSample[count]);
		
		int countAn=0, totalAn = 0;
		int obtainedA = 0;
		
		// The minimum only starts at Integer.MAX_VALUE when slots exist, so an empty day keeps the
		// summary's default minimum.
		if(count > 0){
			heartRateSummary.minBPM = Integer.MAX_VALUE;
		}
		while (cursor.moveToNext()){ 
			HeartRateSlot slot= cursor.slotHeart();
			if(slot == null || !slot.ok()){
				throw new AssertionError();
			}	
			int value = slot.bpm();
			totalAn += value;
			if(value < heartRateSummary.minBPM){
				heartRateSummary.minBPM = value;
			}
			if(value > heartRateSummary.maxBPM){
				heartRateSummary.maxBPM = value;
			}
			
			HeartRateSample entry = createABHeartRateFromSlotHeart(slot);
			heartRateSummary.heartRateObjectArray[obtainedA++] = entry;
			countAn++;
		}
		cursor.close();
		
		// Integer average; e.g. 70, 71 and 73 bpm sum to 214 and give 71. Zero when there were no
		// slots.
		heartRateSummary.avgBPM = (countAn > 0) ? (totalAn/countAn) : (0);
		
		return heartRateSummary;
	}
	
	@Override
	public HeartRateSample[] getUserHeartRateEntries(){
		return getUserHeartRateEntriesFromDateToDate(0,0);
	}
	
	@Override
	public HeartRateSample[] getUserHeartRateEntriesFromDateToDate(int tFrom, int tTo){
		Generator gen = db.genStore().getFirstOfType(GeneratorType.USER);
		if(gen != null && gen.ok()){
			ArrayList<SlotType> allowedTypes = new ArrayList<SlotType>(1);
			allowedTypes.add(SlotType.HEART_RATE);
			
			SlotCursor c = db.slotStore().getSlots(allowedTypes, tFrom,tTo,false,true, gen.dbid());
			HeartRateSample[] result = new HeartRateSample[c.getCount()];
			int obtainedA = 0;
			while (c.moveToNext()) { 
				HeartRateSlot slot = c.slotHeart();
				if (slot == null) {
					throw new AssertionError();
				}
			
				HeartRateSample entry = createABHeartRateFromSlotHeart(slot);
				result[obtainedA++] = entry;
			}
			c.close();
			return result;	
		}
		return null;
	}
	
	@Override
	public ResultCode saveUserHeartRateMeasurement(HeartRateSample sample, LocationFix locFix){
		
		if(sample == null){
			return ResultCode.PARAM_ERR;
		}
		
		ResultCode result = ResultCode.DB_ERROR;
		GeoLocation loc = null;
		if(locFix != null) {
			loc = SyncConversions.makeActivityLocationFromABLocation(locFix);
		} else {
			loc = new GeoLocation();
		}
		
		Generator gen = db.genStore().getFirstOfType(GeneratorType.USER);
		if(gen != null && gen.ok()){
			HeartRateSlot slot = slotHeartFromABHeartRate(sample, loc, gen.dbid(), gen.lastRecordId()+1);
			if(slot != null && slot.ok()){
				db.beginTransaction();
				if(db.slotStore().upsertSlot(slot) != 0L){
					updateABHeartRateFromSlotHeart(sample, slot);
					gen.setLastRecordId(gen.lastRecordId() + 1);
					
					if(db.genStore().upsertGenerator(gen) > 0L){
						db.setTransactionSuccessful();
						result = ResultCode.OK;	
					}
				}
				db.endTransaction();
			}
		}
		return result;		
	}
	
	@Override
	public HeartRateSample heartRateWithValue(int value){
		return heartRateWithValue( value, (int)TimeUtils.time(), TimeUtils.hostGmtOffset());
	}
	
	@Override
	public HeartRateSample heartRateWithValue(int value, int timestamp, int offset){
		return createABHeartRateFromSlotHeart(new HeartRateSlot(0L,timestamp,offset,value));
	}
	
	@Override
	public ResultCode deleteUserHeartRateMeasurement(HeartRateSample sample){
		
		if(sample == null){
			return ResultCode.PARAM_ERR;
		}
		
		HeartRateSlot slot = slotHeartFromABHeartRate(sample, null, 0L, 0L);
		if(db.slotStore().deleteSlot(slot)){
			updateABHeartRateFromSlotHeart(sample, slot);
			return ResultCode.OK;
		}
		
		return ResultCode.DB_ERROR;	
	}
	
	@Override
	public WeightSummary weightSummaryForYearMonthDay(int year, int month, int day,
			TimeMode timeMode){
		WeightSummary weightSummary = new WeightSummary();
		int dateStartGMT = TimeUtils.epochForDate(year, month, day);
		int dateNextGMT;
		int DAY_SECS = 60 * 60 * 24;
		boolean gmt = false;
		if(timeMode == TimeMode.UTC || timeMode  == TimeMode.BAND_LOCAL){
			dateNextGMT = dateStartGMT + DAY_SECS;
			if(timeMode == TimeMode.BAND_LOCAL) {
				weightSummary.offsetStart = (db.gmtFromSlotClosestToTime(dateStartGMT));
				weightSummary.offsetEnd = (db.gmtFromSlotClosestToTime(dateNextGMT-1));
				gmt = true;
			}
		}
		else if(timeMode == TimeMode.HOST_LOCAL){
			int hostGMT = TimeUtils.hostGmtOffset();
			dateStartGMT += -hostGMT;
			dateNextGMT = dateStartGMT + DAY_SECS;
			weightSummary.offsetStart = (hostGMT);
			weightSummary.offsetEnd = (hostGMT);
		} else {
			return null;
		}
		
		weightSummary.startDateGMT = (dateStartGMT);
		weightSummary.endDateGMT = (dateNextGMT-1);
		
		ArrayList<SlotType> allowedTypes = new ArrayList<SlotType>(1);
		allowedTypes.add(SlotType.WEIGHT);
		SlotCursor cursor = db.slotStore().getSlots(allowedTypes, dateStartGMT, dateNextGMT, gmt);
		int count = cursor.getCount();
		weightSummary.weightObjectArray = (new WeightEntry[count]);
		
		int obtainedA = 0;
		int countAn = 0;
		double total = 0.0;
		
		// The minimum starts at Double.MAX_VALUE only when slots exist, so an empty day keeps the
		// default.
		if(count > 0){
			weightSummary.minWeight = (Double.MAX_VALUE);
		}
		while (cursor.moveToNext()) { 
			WeightSlot slot = cursor.slotWeight();
			if(slot == null || !slot.ok()){
				throw new AssertionError();
			}	
			double value = slot.weightKg();
			total += value;
			if(value < weightSummary.minWeight){
				weightSummary.minWeight = value;
			}
			if(value > weightSummary.maxWeight){
				weightSummary.maxWeight = value;
			}
			
			WeightEntry entry = createABWeightFromSlotWeight(slot);
			weightSummary.weightObjectArray[obtainedA++] = entry;
			countAn++;
		}
		cursor.close();
		
		// Floating-point average; e.g. 70.0 and 71.0 kg give 70.5. Zero when there were no slots.
		weightSummary.avgWeight = (countAn > 0) ? (total/countAn) : (0);
		
		return weightSummary;
	}
	
	@Override
	public WeightEntry[] getUserWeightEntries(){
		return getUserWeightEntriesFromDateToDate(0,0);
	}
	
	@Override
	public WeightEntry[] getUserWeightEntriesFromDateToDate(int tFrom, int tTo){
		Generator gen = db.genStore().getFirstOfType(GeneratorType.USER);
		if(gen != null && gen.ok()){
			ArrayList<SlotType> allowedTypes = new ArrayList<SlotType>(1);
			allowedTypes.add(SlotType.WEIGHT);
			
			SlotCursor c = db.slotStore().getSlots(allowedTypes, tFrom,tTo,false,true, gen.dbid());
			WeightEntry[] result = new WeightEntry[c.getCount()];
			int obtainedA = 0;
			while (c.moveToNext()) { 
				WeightSlot slot = c.slotWeight();
				if(slot == null) {
					throw new AssertionError();
				}
				WeightEntry entry = createABWeightFromSlotWeight(slot);
				result[obtainedA++] = entry;
			}
			c.close();
			return result;	
		}
		return null;
	}
	
	@Override
	public ResultCode saveUserWeightMeasurement(WeightEntry sample, DataFormat.LocationFix locFix){
		
		if(sample == null){
			return ResultCode.PARAM_ERR;
		}
		
		ResultCode result = ResultCode.DB_ERROR;
		GeoLocation loc = null;
		if(locFix != null) {
			loc = SyncConversions.makeActivityLocationFromABLocation(locFix);
		} else {
			loc = new GeoLocation();
		}
		
		Generator gen = db.genStore().getFirstOfType(GeneratorType.USER);
		if(gen != null && gen.ok()){
			WeightSlot slot = slotWeightFromABWeight(sample, loc, gen.dbid(), gen.lastRecordId()+1);
			if(slot != null && slot.ok()){
				db.beginTransaction();
				if(db.slotStore().upsertSlot(slot) != 0L){
					updateABWeightFromSlotWeight(sample, slot);
					gen.setLastRecordId(gen.lastRecordId() + 1);
					
					if(db.genStore().upsertGenerator(gen) > 0L){
						db.setTransactionSuccessful();
						result = ResultCode.OK;	
					}
				}
				db.endTransaction();
			}
		}
		return result;		
	}
	
	@Override
	public WeightEntry weightWithValue(double value){
		return weightWithValue( value, (int)TimeUtils.time(), TimeUtils.hostGmtOffset());
	}
	
	@Override
	public WeightEntry weightWithValue(double value, int timestamp, int offset){
		return createABWeightFromSlotWeight(new WeightSlot(0L,timestamp,offset,value));
	}
	
	@Override
	public ResultCode deleteUserWeightMeasurement(WeightEntry sample){
		
		if(sample == null){
			return ResultCode.PARAM_ERR;
		}
		
		WeightSlot slot = slotWeightFromABWeight(sample, null, 0L, 0L);
		if(db.slotStore().deleteSlot(slot)){
			updateABWeightFromSlotWeight(sample, slot);
			return ResultCode.OK;
		}
		
		return ResultCode.DB_ERROR;	
	}
	
	/**
	 * The slot is built with 0.0 for its second numeric measurement; only weightKg comes from the
	 * entry.
	 */
	private WeightSlot slotWeightFromABWeight(WeightEntry sampleWeight, GeoLocation loc, long generatorId, long lastRecordId){
		return new WeightSlot(sampleWeight.dbid, sampleWeight.timestamp, sampleWeight.offset, sampleWeight.weightKg, 0.0,  generatorId, lastRecordId, loc);
	}
	
	private void updateABWeightFromSlotWeight(WeightEntry sampleWeight, WeightSlot slotWeight){
		sampleWeight.dbid = slotWeight.dbid() ;
		sampleWeight.weightKg = slotWeight.weightKg() ;
		sampleWeight.timestamp = (int)slotWeight.getTimestamp() ;
		sampleWeight.offset = slotWeight.utOffset() ;
	}
	
	private WeightEntry createABWeightFromSlotWeight(WeightSlot slotWeight){
		WeightEntry sampleWeight = new WeightEntry();
		sampleWeight.dbid = slotWeight.dbid() ;
		sampleWeight.weightKg = slotWeight.weightKg() ;
		sampleWeight.timestamp = (int)slotWeight.getTimestamp() ;
		sampleWeight.offset = slotWeight.utOffset() ;
		return sampleWeight;
	}
	
	@Override
	public ResultCode rollupSleepFromStartDateToEndDateExclusive(CalendarDate startDate, CalendarDate endToExclusiveDate, NapInclusion includeNaps, DataFormat.SleepSummary ssm){
		ResultCode result = ResultCode.OK;
		
		DataFormat.CalendarDate dadFrom = startDate;
		DataFormat.CalendarDate dadTo = endToExclusiveDate;
		org.joda.time.LocalDate from = new org.joda.time.LocalDate(dadFrom.year,dadFrom.month,dadFrom.day);
		org.joda.time.LocalDate to = new org.joda.time.LocalDate(dadTo.year,dadTo.month,dadTo.day);
		
		if(ssm == null || startDate.compareTo(endToExclusiveDate) >= 0){
			return ResultCode.PARAM_ERR;
		}
		
		com.telnonex.data.SleepSummary ret = new com.telnonex.data.SleepSummary();
		boolean success = new DataAccessManager(db).rollupSleep(from,to, this.ab_to_as_nap_include(includeNaps), ret);
		if(!success){
			return ResultCode.DB_ERROR;
		}
		ssm.daysWithData = (ret.nDaysWithData);
		ssm.earliestDataGmt = (ret.tEarliestDataGmt);
		ssm.mostRecentDataGmt = (ret.tMostRecentDataGmt);
		
		ssm.timeToSleepAvg = (ret.nTimeToSleepAvg);
		ssm.timeToSleepMin = (ret.nTimeToSleepMin);
		ssm.timeToSleepMax = (ret.nTimeToSleepMax);
		
		ssm.lightAvg = (ret.nLightAvg);
		ssm.lightTotal = (ret.nLightTotal);
		ssm.deepAvg = (ret.nDeepAvg);
		ssm.deepTotal = (ret.nDeepTotal);
		ssm.awakeAvg = (ret.nAwakeAvg);
		ssm.awakeTotal = (ret.nAwakeTotal);
		
		ssm.inBedAvg = (ret.nInBedAvg);
		ssm.inBedMin = (ret.nInBedMin);
		ssm.inBedMax = (ret.nInBedMax);
		ssm.inBedTotal = (ret.nInBedTotal);
		
		ssm.sleepAvg = (ret.nSleepAvg);
		ssm.sleepMin = (ret.nSleepMin);
		ssm.sleepMax = (ret.nSleepMax);
		ssm.sleepTotal = (ret.nSleepTotal);
		
		return result;
	}
	
	@Override
	public ResultCode rollupActivityFromStartDateToEndDateExclusive(DataFormat.CalendarDate startDate, DataFormat.CalendarDate endToExclusiveDate, DataFormat.ActivitySummary asm){
		ResultCode result = ResultCode.OK;
		
		DataFormat.CalendarDate dadFrom = startDate;
		DataFormat.CalendarDate dadTo = endToExclusiveDate;
		org.joda.time.LocalDate from = new org.joda.time.LocalDate(dadFrom.year,dadFrom.month,dadFrom.day);
		org.joda.time.LocalDate to = new org.joda.time.LocalDate(dadTo.year,dadTo.month,dadTo.day);
		
		Log.d("BCK DEBUG", "in ABDB.rollupActivityBlah");
		if(asm == null || startDate.compareTo(endToExclusiveDate) >= 0){
			Log.d("BCK DEBUG", "PARAM_ERR!");
			return ResultCode.PARAM_ERR;
		}
		
		ActivitySummary3 ret = new ActivitySummary3();
		boolean success = new DataAccessManager(db).rollupActivity(from,to, ret);
		if(!success){
			Log.d("BCK DEBUG", "DB_ERROR!");
			return ResultCode.DB_ERROR;
		}
		
		asm.earliestDataGmt = (ret.tEarliestDataGmt);
		asm.mostRecentDataGmt = ret.tMostRecentDataGmt;
		asm.daysWithData = ret.nDaysWithData;
		
		asm.stepsTotal = ret.nStepsTotal;
		asm.avgStepsDay = ret.nAvgStepsDay;
		asm.maxStepsDay = ret.nMaxStepsDay;
		asm.minStepsDay = ret.nMinStepsDay;
		
		asm.dist = ret.fDist;
		asm.avgDistDay = ret.fAvgDistDay;
		asm.maxDistDay = ret.fMaxDistDay;
		asm.minDistDay = ret.fMinDistDay;
		
		asm.KCals = ret.fKCals;
		asm.avgKCalsDay = ret.fAvgKCalsDay;
		asm.maxKCalsDay = ret.fMaxKCalsDay;
		asm.minKCalsDay = ret.fMinKCalsDay;
		
		asm.RMRCals = ret.fRMRCals;
		asm.avgRMRCalsDay = ret.fAvgRMRCalsDay;
		asm.maxKRMRCalsDay = ret.fMaxKRMRCalsDay;
		asm.minKRMRCalsDay = ret.fMinKRMRCalsDay;
		
		asm.activeTimeTotal = ret.nActiveTimeTotal;
		asm.avgActiveTimeDay = ret.nAvgActiveTimeDay;
		asm.maxActiveTimeDay = ret.nMaxActiveTimeDay;
		asm.minActiveTimeDay = ret.nMinActiveTimeDay;
		
		return result;
	}
	
	@Override
	public DataExport getDataExport(){
		return new com.telnonex.store.adapter.DataExport(db);
	}
	
	/**
	 * YES gives SLEEP and NAP, NO gives SLEEP, and ONLY or any other value gives NAP only.
	 */
	private ArrayList<RecordingType> explode_nap_inclusion_type(NapInclusion napInclusion)
	{
		ArrayList<RecordingType> rtypes = new ArrayList<RecordingType>(2);
		if (napInclusion == NapInclusion.YES) {
			rtypes.add(RecordingType.SLEEP);
			rtypes.add(RecordingType.NAP);
		}
		else if (napInclusion == NapInclusion.NO) {
			rtypes.add(RecordingType.SLEEP);
		}
		else {
			rtypes.add(RecordingType.NAP);
		}
		
		return rtypes;
	}
	
	/**
	 * Returns OK with no other work, so the auto-naming path always reaches the store call.
	 */
	private ResultCode set_max_recording_name_number()
	{
		return ResultCode.OK;
	}
	
	private ResultCode set_max_band_name_number()
	{
		return ResultCode.OK;
	}
	
	/**
	 * Returns the same array when the range covers it exactly, null when the range runs past its
	 * end, and otherwise a copy of the slice; e.g. location 2 and length 3 over ten ids copy
	 * ids[2] to ids[4].
	 */
	private long[] trim_dbid_vector_to_range(TextRange range, long[] managedDbids)
	{
		long[]	mutableIds;
		
		if (range.location == 0 && range.length == managedDbids.length) {
			return managedDbids;
		}
		
		if ((range.location + range.length) > managedDbids.length) {
			return null;
		}
		
		mutableIds = new long[range.length];
		System.arraycopy(managedDbids, range.location, mutableIds, 0, range.length);
		
		return mutableIds;
	}
	
	private RecordingInfo[] recordings_for_range(TextRange range, ArrayList<RecordingType> rtypes)
	{
		throw new AssertionError();
	}
	
	/**
	 * UTC, band-local and host-local map to the store's UTC, BLT and HLT codes; any other code
	 * gives null.
	 */
	private TimeZoneAbbrev ab_to_as_time_mode(TimeMode timeMode)
	{
		switch(timeMode.getModeCode())
		{
			case TimeMode.UTC_INT:
				return TimeZoneAbbrev.UTC;
			case TimeMode.BAND_LOCAL_INT:
				return TimeZoneAbbrev.BLT;
			case TimeMode.HOST_LOCAL_INT:
				return TimeZoneAbbrev.HLT;
			default:
				return null;
		}
	}
	
	/**
	 * NO, YES and ONLY map one to one to the store's YesNoOnly values; any other code gives null.
	 */
	private YesNoOnly ab_to_as_nap_include(NapInclusion napInclusion)
	{
		switch(napInclusion.getNapInclusionCode())
		{
			case NapInclusion.NO_INT:
				return YesNoOnly.NO;
			case NapInclusion.YES_INT:
				return YesNoOnly.YES;
			case NapInclusion.ONLY_INT:
				return YesNoOnly.ONLY;
			default:
				return null;
		}
	}
	
	public static boolean hasSystemMotion() 
	{
		return false;
	}
}
