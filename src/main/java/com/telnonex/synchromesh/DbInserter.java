/*
 * Queues sync commands and band records, then writes the records into the activity store as sensor
 * samples, slots and recordings, opening and closing sleep, nap and timed recordings as marker and
 * summary records arrive. Each public method only deposits a command object and returns success at
 * once; process later dispatches it to the matching *_real method, and any failure is stored in
 * lastError for getLastError to report. hereComeRecords_real begins a store transaction that
 * requestingMoreRecords_real commits. startSync must run before records are closed or endSync
 * runs, because it fills startInProgressIds, which both of those read. Open recordings are cached
 * per type, and syncTimeRange grows as records and closed recordings are stored.
 */
package com.telnonex.synchromesh;

import android.database.sqlite.SQLiteConstraintException;
import android.util.Log;

import com.telnonex.band.DataFormat.BandCommand;
import com.telnonex.band.DataFormat.FaultCode;
import com.telnonex.common.SleepStage;
import com.telnonex.info.records.AnalyticsRecord;
import com.telnonex.info.records.BatteryRecord;
import com.telnonex.info.records.BleStatRecord;
import com.telnonex.info.records.CalStepHistRecord;
import com.telnonex.info.records.EpochRecord;
import com.telnonex.info.records.GmtOffsetRecord;
import com.telnonex.info.records.HostNoteRecord;
import com.telnonex.info.records.HrmRecord;
import com.telnonex.info.records.HwStatRecord;
import com.telnonex.info.records.InfoRecord;
import com.telnonex.info.records.LocationRecord;
import com.telnonex.info.records.LocationRecord2;
import com.telnonex.info.records.MarkerRecord;
import com.telnonex.info.records.Record;
import com.telnonex.info.records.SensorRecord;
import com.telnonex.info.records.SensorStatRecord;
import com.telnonex.info.records.SensorUvRecord;
import com.telnonex.info.records.SleepMetadataRecord;
import com.telnonex.info.records.SleepRecord;
import com.telnonex.info.records.StatsRecord;
import com.telnonex.info.records.StepRecord;
import com.telnonex.info.records.SummaryRecord;
import com.telnonex.info.records.VersionInfoRecord;
import com.telnonex.data.ActivitySlot;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.ActivityTotals;
import com.telnonex.data.ActivityType;
import com.telnonex.data.AltitudeSample;
import com.telnonex.data.BatterySample;
import com.telnonex.data.BeatSample;
import com.telnonex.data.CalibrationMode;
import com.telnonex.data.ConnectionType;
import com.telnonex.data.DailyActivityCounts;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.DeviceUsage;
import com.telnonex.data.EventType;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorStatus;
import com.telnonex.data.GeneratorStore;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.LogSlot;
import com.telnonex.data.MarkerSlot;
import com.telnonex.data.MeasurementSite;
import com.telnonex.data.MonitorSlot;
import com.telnonex.data.NapRecording;
import com.telnonex.data.PressureSample;
import com.telnonex.data.Recording;
import com.telnonex.data.RecordingCursor;
import com.telnonex.data.RecordingFlags;
import com.telnonex.data.RecordingHistogram;
import com.telnonex.data.RecordingSlot;
import com.telnonex.data.RecordingSpan;
import com.telnonex.data.RecordingState;
import com.telnonex.data.RecordingStore;
import com.telnonex.data.RecordingType;
import com.telnonex.data.RmrSlot;
import com.telnonex.data.SleepRecording;
import com.telnonex.data.SleepSlot;
import com.telnonex.data.Slot;
import com.telnonex.data.SlotType;
import com.telnonex.data.SyncState;
import com.telnonex.data.TemperatureSample;
import com.telnonex.data.TimeUtils;
import com.telnonex.data.TimedRecording;
import com.telnonex.data.UvSample;
import com.telnonex.logging.BackgroundQueue;
import com.telnonex.logging.Logger2;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/** This class listens for new cooked records in the activity
 * log, hashes out sessions, and puts them into the DB.
 */
public class DbInserter extends BackgroundQueue {

	/**
	 * One logger shared by all instances; messages are prefixed by the class it was made for.
	 */
	private static final Logger2 log = Logger2.getLogger(DbInserter.class);

	/**
	 * Every sample, slot and recording write goes through this store; it also owns the transaction
	 * opened per batch of records.
	 */
	private ActivityStore2 activityStore;
	/**
	 * Database id of the band whose records are being inserted, copied from the generator at
	 * construction and stamped on every sample and slot.
	 */
	private long generatorId;
	/**
	 * Supplies calorie estimates for step slots and timed recordings, and decides whether a closed
	 * timed recording can be used for calibration.
	 */
	private CalibrationManager calibrator;
	/**
	 * Final reference, but its contents are refreshed from the database in hereComeRecords_real
	 * and changed by record processing before being upserted.
	 */
	private final Generator generator;
	/**
	 * Starts as the generator's stored location and is replaced when a location record differs in
	 * two dimensions; every new slot and recording takes it.
	 */
	private GeoLocation currentLocation;
	/**
	 * Time range covered by this sync, as start, end and their GMT offsets; reset at sync start
	 * and copied to the caller at sync end.
	 */
	private SyncState syncTimeRange;

	/**
	 * Caches for the open recording of each type; validate_cache_for reloads one from
	 * recordingManager whenever it is null or not ok.
	 */
	private TimedRecording currentRecordingTimed;
	private SleepRecording currentRecordingSleep;
	private NapRecording currentRecordingNap;

	/**
	 * Helper over the activity store for conflict resolution, recording saves and the current
	 * recording lookup.
	 */
	private DataAccessManager recordingManager;

	/** The list of IN_PROGRESS or PAUSED recording ids at the start of a sync session. */
	private ArrayList<Long> startInProgressIds;

	/**
	 * Identity-compared marker object; process matches it with ==, so each command needs its own
	 * instance.
	 */
	private final static Command STORE_LAST_RECORD_ID = new Command();

	/**
	 * inflate fills in a record's full information before it is used, and getNextRecordId gives
	 * one past the last record it has seen.
	 */
	private RecordClock inflater;
	
	/**
	 * Looks the generator up by id and delegates; activityStore is used here before the other
	 * constructor's null check runs.
	 */
	public DbInserter(ActivityStore2 activityStore, long generatorId, CalibrationManager acal)
	{
		this(activityStore, activityStore.genStore().getGeneratorById(generatorId), acal);
	}

	/**
	 * Rejects a null store or calibration manager with NullPointerException; the generator is
	 * dereferenced at once, so null fails there too.
	 */
	public DbInserter(ActivityStore2 activityStore, Generator g, CalibrationManager acal) {
		super(false,128,null);
		if (activityStore == null)
			throw new NullPointerException();
		if (acal == null)
			throw new NullPointerException();
		this.activityStore = activityStore;
		this.generatorId = g.dbid();
		calibrator = acal;
		this.generator = g;
		this.currentLocation = g.location();

		recordingManager = new DataAccessManager(activityStore);
		syncTimeRange = new SyncState();
		inflater = new RecordClock();
	}

	/**
	 * Always returns true; a failure in startSync_real shows up only through getLastError.
	 */
	public boolean startSync() 
	{
		deposit(START_SYNC);
		return true;
	}

	/**
	 * Always returns true; the store is skipped later if an earlier error is still pending.
	 */
	public boolean storeLastRecordId() 
	{
		deposit(STORE_LAST_RECORD_ID);
		return true;
	}

	/**
	 * Wraps the three arguments so they reach endSync_real unchanged; range may be null when the
	 * caller does not want the final time range.
	 */
	public boolean endSync(boolean ok, boolean completeCompleteness, SyncState range)
	{
		deposit(new EndSyncMessage(ok, completeCompleteness, range));
		return true;
	}

	/**
	 * requestedRecordId is not used; the deposit leads to the current transaction being committed.
	 */
	public ErrorCode datacomRequestingMoreRecords(long requestedRecordId) 
	{
		deposit(REQUESTING_MORE_RECORDS);
		return ErrorCode.NOERR;
	}
	
	/**
	 * Returns NOERR before the transaction is opened; a failure to reload the generator appears
	 * later through getLastError.
	 */
	public ErrorCode hereComeRecords()
	{
		deposit(HERE_COME_RECORDS);
		return ErrorCode.NOERR;
	}

	/**
	 * Queues the record, then tracks the id it expects the record to carry. An epoch record
	 * carries its own id and resets the count; any other record is assumed to be the next id. For
	 * example, with lastRecordQueued at 41 an epoch record 42 passes quietly, while 45 logs an
	 * error and still becomes the new count. When deferredSyncRecordId is given, its first slot
	 * receives that expected id.
	 */
	public ErrorCode processRecord(Record record, boolean last, long[] deferredSyncRecordId)
	{
		deposit(new RecordMessage(record, last));
		if (record instanceof EpochRecord)
		{
			long id = ((EpochRecord)record).recordId;
			long lastId = lastRecordQueued;
			if (lastId != 0 && lastId+1 != id)
			{
				log.error("DB inserter got unexpected epoch record id "+id+" when expecting "+(lastId+1));
			}
			lastRecordQueued = id;
		}
		else
		{
			++lastRecordQueued;
		}
		if (null != deferredSyncRecordId) {
			deferredSyncRecordId[0] = lastRecordQueued;
		}
		return ErrorCode.NOERR;
	}

	/**
	 * Further identity-compared commands, paired with the public methods of the same purpose.
	 */
	private static final Command START_SYNC = new Command();
	private static final Command REQUESTING_MORE_RECORDS = new Command();
	private static final Command HERE_COME_RECORDS = new Command();

	/**
	 * Zero means no record queued yet, which turns off the sequence check in processRecord.
	 */
	private long lastRecordQueued = 0;
	/**
	 * Last GMT offset passed to storeNewBLT; read from the store at sync start so that only
	 * changes are stored.
	 */
	private int currentBLT;

	/**
	 * Dispatches one deposited object. Once lastError is set, the store-id, more-records,
	 * here-come and record commands return without work until getLastError clears it, while start
	 * and end sync always run. Writes to lastError are synchronized with getLastError. An object
	 * of any other kind is logged and then raises IllegalArgumentException.
	 */
	@Override	
	protected void process(Object o, int flags) 
	{
		if (o == START_SYNC)
		{
			if (!startSync_real())
			{
				log.error("DB inserter got error from startSync()");
				synchronized (this)
				{
					lastError = ErrorCode.DB_ERROR;
				}
			}
		}
		else if (o == STORE_LAST_RECORD_ID) 
		{
			if (lastError != ErrorCode.NOERR)
				return;
			// One less than the inflater's next id is the last record seen; zero or less means
			// nothing has been inflated, so nothing is stored.
			long id = inflater.getNextRecordId() - 1;
			if (id <= 0) return;
			long now = System.currentTimeMillis()/1000;
			GeneratorStore genStore = activityStore.genStore();
			// The id is set on the shared generator and the whole generator row is upserted; a
			// result of zero or less changed rows counts as a database error.
			generator.setLastRecordId(id);
			long changes = genStore.upsertGenerator(generator);
			if (changes <= 0)
			{
				log.error("DB inserter got error from storeLastRecordId()");
				synchronized (this)
				{
					lastError = ErrorCode.DB_ERROR;
				}
			}
		}
		else if (o == REQUESTING_MORE_RECORDS) 
		{
			if (lastError != ErrorCode.NOERR)
				return;
			ErrorCode err = requestingMoreRecords_real();
			if (err != ErrorCode.NOERR)
			{
				log.error("DB inserter got error from requestingMoreRecords(): "+err);
				synchronized (this)
				{
					lastError = err;
				}
			}
		}
		else if (o == HERE_COME_RECORDS) 
		{
			if (lastError != ErrorCode.NOERR)
				return;
			ErrorCode err = hereComeRecords_real();
			if (err != ErrorCode.NOERR)
			{
				log.error("DB inserter got error from hereComeRecords(): "+err);
				synchronized (this)
				{
					lastError = err;
				}
			}
		}
		else if (o instanceof EndSyncMessage)
		{
			EndSyncMessage e = (EndSyncMessage) o;

			if (!endSync_real(e.ok, e.completelyComplete, e.range))
			{
				log.error("DB inserter got error from endSync()");
				synchronized (this)
				{
					lastError = ErrorCode.DB_ERROR;
				}
			}
		}
		else if (o instanceof RecordMessage)
		{
			if (lastError != ErrorCode.NOERR)
				return;
			RecordMessage r = (RecordMessage) o;
			ErrorCode err = processRecord_real(r.record, r.last, null);
			if (err != ErrorCode.NOERR)
			{
				log.error("DB inserter got error from processRecord(): "+err);
				synchronized (this)
				{
					lastError = err;
				}
			}
		}
		else
		{
			log.error("DB inserter got unkown object to process: "+o);
			throw new IllegalArgumentException();
		}
	}

    /**
     * Set by process and cleared only by getLastError; NOERR means commands keep running.
     */
    private ErrorCode lastError = ErrorCode.NOERR;

    /** Get the last error details, and clear the error */
    public synchronized ErrorCode getLastError() {
    	ErrorCode c = lastError;
    	lastError = ErrorCode.NOERR;
    	return c;
    }

    /** Peek at the error details, and leave the last error intact */
    public ErrorCode peekLastError() {
    	return lastError;
    }

	/**
	 * Clears the three recording caches so the first lookup of each type goes back to the
	 * database. It snapshots which recordings are open, paused or auto-paused, so endSync_real can
	 * report changes and closes can tell older recordings from new ones. It resets the time range
	 * and reloads the last stored GMT offset. It always returns true.
	 */
	private boolean startSync_real() {
		currentRecordingTimed = null;
		currentRecordingSleep = null;
		currentRecordingNap = null;
		startInProgressIds = in_progress();
		syncTimeRange.reset();
		currentBLT = activityStore.mostRecentBLT();
		
		return true;
	}

	/**
	 * The parameter syncTimeRange shadows the field; this.syncTimeRange is the one being updated
	 * and the parameter only receives a copy. The generator's last successful sync time advances
	 * only for a complete sync. Open recordings are extended before the copy is made, and start
	 * and stop events fire only when ok is true. The snapshot is cleared so a later sync starts
	 * from a fresh one.
	 */
	private boolean endSync_real(boolean ok, boolean complete, SyncState syncTimeRange)
	{
		this.syncTimeRange.lastSync = TimeUtils.time();
		this.syncTimeRange.hostGmtOffsetLastSync = TimeUtils.hostGmtOffset();

		if (complete)
			generator.setLastSuccessfulSyncTime(this.syncTimeRange.lastSync);

		boolean ok2 = recordingManager.doSyncEndChores(ok, generator, this.syncTimeRange);
		updateOpenRecordingEndTimes(complete);

		if (syncTimeRange != null) 
			syncTimeRange.assign(this.syncTimeRange);
		if (ok)
			fire_in_progress(startInProgressIds, in_progress());
		startInProgressIds.clear();
		
		return ok2 ;
	}

	/**
	 * Stamps the sync time on the generator and, when a transaction is open, upserts the generator
	 * inside it and commits. If the upsert changes no row, the transaction is ended without being
	 * marked successful and DB_ERROR is returned. With no transaction open it returns NOERR
	 * without writing.
	 */
	private ErrorCode requestingMoreRecords_real()
	{
		syncTimeRange.lastSync = TimeUtils.time();
		syncTimeRange.hostGmtOffsetLastSync = TimeUtils.hostGmtOffset();
		generator.updateLastSyncTimes(syncTimeRange);

		if (activityStore.inTransaction())
		{
			long ok = activityStore.genStore().upsertGenerator(generator);
			if (ok <= 0)
			{
				activityStore.endTransaction();
				return ErrorCode.DB_ERROR;
			}
			activityStore.setTransactionSuccessful();
			activityStore.endTransaction();
		}
		return ErrorCode.NOERR;
	}

	/**
	 * Opens a transaction unless one is already open, so records up to the next
	 * requestingMoreRecords_real are written inside it. The generator row is then reread and
	 * copied into the shared object, so changes made elsewhere, such as the last server record id,
	 * are seen. A missing or not-ok row ends the transaction unmarked and returns DB_ERROR.
	 */
	private ErrorCode hereComeRecords_real()
	{
		// Open a transaction and reload the generator row from the database.
		if (!activityStore.inTransaction())
			activityStore.beginTransaction();
		Generator g = this.activityStore.genStore().getGeneratorById(generator.dbid());
		if(g == null  || !g.ok()) 
		{
			activityStore.endTransaction();
			return ErrorCode.DB_ERROR;
		}
		this.generator.assign(g);
		return ErrorCode.NOERR;
	}
	
	/**
	 * Checks, inflates and stores one record, then updates the sync time range. A record of size
	 * zero or less returns BAD_CONTENT, which process stores in lastError, so later records are
	 * skipped until the error is read. Records other than GMT offset records advance the
	 * generator's last record id even when they are later ignored as too old.
	 */
	private ErrorCode processRecord_real(Record rec, boolean last, long[] deferredSyncRecordId)
	{
		// Ignore corrupted records.
		if (rec.getSize() <= 0)
			return ErrorCode.BAD_CONTENT;
		
		// Inflate full record information.
		inflater.inflate(rec);
		boolean gmtOffset = rec instanceof GmtOffsetRecord;
		if (!gmtOffset)
		{
			generator.setLastRecordId(rec.recordId);
		}
		
		// Ignore records with time set before 1 Jan 2010.
		if (rec.epochTime < 1262304000)
		{
			return ErrorCode.NOERR;
		}
		
		// The first stored record sets both ends of the range, so an empty range becomes a single
		// instant.
		if (syncTimeRange.isNotSet()) {
			syncTimeRange.r.start = syncTimeRange.r.end = rec.epochTime;
			syncTimeRange.gmtOffsetOldest = syncTimeRange.gmtOffsetNewest = rec.gmtOffset;
		}

		// Only a GMT offset record whose offset differs from the last one stored adds an entry, so
		// repeated offsets add nothing.
		if (rec.gmtOffset != currentBLT && gmtOffset) {
			activityStore.storeNewBLT(rec.epochTime, rec.gmtOffset);
			currentBLT = rec.gmtOffset;
		}
		
		// Always null when called from process, so this branch does not run there; when given, it
		// receives one less than the next id, not going below zero.
		if (null != deferredSyncRecordId) {
			deferredSyncRecordId[0] = inflater.getNextRecordId();
			if (0 < deferredSyncRecordId[0]) {
				--deferredSyncRecordId[0];
			}
		}
		
		ErrorCode err = ErrorCode.NOERR;

		// A DB_ERROR or constraint failure is written to the store's error log and not returned,
		// so one bad record does not stop the sync. After a constraint exception err is still
		// NOERR, so processing goes on as for a stored record.
		try {
			err = put_cooked_rec_in_db(rec);
			if (err == ErrorCode.DB_ERROR) {
				activityStore.addError(System.currentTimeMillis(), "Got DB_ERROR", rec.toString());
				err = ErrorCode.NOERR;
			}
		} catch (SQLiteConstraintException e) {
			// catch SQlite exception here to avoid stoping a synch process 
			activityStore.addError(System.currentTimeMillis(), e.toString(), rec.toString());
		}

		// Checked after each stored record, using the record's time as the current time for
		// recording length limits.
		if (err == ErrorCode.NOERR)
			err = force_close_excessively_long_open_recordings(rec);

		// Update the current time range only after the record is put in the database.
		if (err == ErrorCode.NOERR) {
			syncTimeRange.r.end = rec.epochTime;
			syncTimeRange.gmtOffsetNewest = rec.gmtOffset;
		}
		return err;
	}

	/**
	 * Turns one inflated record into store writes according to its type and returns NOERR unless a
	 * write this method checks fails. Environment, heart rate, stats, usage, analytics, battery
	 * and UV saves are not checked. Marker and summary records drive the recording lifecycle, and
	 * step, history, sleep and metadata records attach to whichever recording is open. Unknown
	 * types and info subtypes are logged and skipped.
	 */
	ErrorCode put_cooked_rec_in_db(Record rec) 
	{
		log.debug("put_cooked_rec_in_db, record is "+rec.getClass().toString());
		switch (rec.getType()) {

			// One environment record gives three samples that share the generator and timestamp.
			case Record.ENV_SENSORS_REC: {
				SensorRecord sensorRec = (SensorRecord) rec;				

				TemperatureSample tempSample = new TemperatureSample();
				PressureSample pressureSample = new PressureSample();
				AltitudeSample altitudeSample = new AltitudeSample();

				tempSample.generatorId = generatorId;
				pressureSample.generatorId = generatorId;
				altitudeSample.generatorId = generatorId;

				tempSample.timestamp = rec.epochTime;
				pressureSample.timestamp = rec.epochTime;
				altitudeSample.timestamp = rec.epochTime;

				tempSample.mTempCelsius = sensorRec.mTempCelsius;
				pressureSample.mAbsPressure = sensorRec.mAbsPressure;
				altitudeSample.mAltMeter = sensorRec.mAltMeter;

				activityStore.saveTemperatureInfo(tempSample);
				activityStore.savePressureInfo(pressureSample);
				activityStore.saveAltitudeInfo(altitudeSample);
			}
			break;

			case Record.HRM_REC: {
				HrmRecord hrmRec = (HrmRecord) rec;				

				HeartRateSample heartRateSample = new HeartRateSample();
				heartRateSample.generatorId = generatorId;
				heartRateSample.timestamp = rec.epochTime;
				heartRateSample.mHRM = hrmRec.mHRM;
				Log.d("HRM", "HRM value: " + hrmRec.mHRM + " timestamp: " + rec.epochTime);
				activityStore.saveHRM(heartRateSample);
			}
			break;

			// createStepSlot chooses the slot kind: monitor slots go through conflict resolution,
			// while recording slots belong to the open timed recording.
			case Record.STEP_DATA: {
				StepRecord stepRec = (StepRecord) rec;
				
				ActivitySlot slot = createStepSlot(stepRec);
				
				if (slot.getType() == SlotType.MONITOR) {
					if (!recordingManager.resolveAnyConflictAndSave(slot)) {
						return ErrorCode.DB_ERROR;
					}
				}
				else if (slot.getType() == SlotType.RECORDING) {
					// Stopwatch slots belong to the open timed recording; orphans are discarded.
					Recording recordingTimed = validate_cache_for(RecordingType.TIMED);
					if (recordingTimed != null && recordingTimed.ok()) {
						// A slot earlier than the recording's start pulls the start back, so the
						// recording covers all of its slots; the change is made on the cached
						// recording object.
						if (slot.getTimestamp() < recordingTimed.getTimestampStart()) {
							recordingTimed.setTimestampStart(slot.getTimestamp());
						}
					    ((RecordingSlot)slot).setRecordingId(recordingTimed.dbid());
						if (activityStore.slotStore().upsertSlot(slot) <= 0) {
							return ErrorCode.DB_ERROR;
						}
					} else {
						log.warn("DB inserter got orphaned stopwatch slot (sliced recording?), discarding");
					}
				} else {
					throw new AssertionError();
				}

			}
			break;

			// Cadence histogram entries are added only while a timed recording is open; otherwise
			// the record is dropped without an error.
			case Record.CAL_STEP_HIST: {
				CalStepHistRecord calStepHistRec = (CalStepHistRecord)rec;
				TimedRecording recordingTimed = (TimedRecording) validate_cache_for(RecordingType.TIMED);
				if (recordingTimed != null && recordingTimed.ok()) {
					RecordingHistogram calStepHist = new RecordingHistogram(
							calStepHistRec.cadence, calStepHistRec.stepCount);
					if (!recordingTimed.addAndSaveHistogramEntryOn(calStepHist, activityStore)) {
						return ErrorCode.DB_ERROR;
					}
				}
			}
			break;

			case Record.MARKER_REC: {
				MarkerRecord markerRec = (MarkerRecord) rec;
				
				// A set high bit marks a log entry, whose code is the low seven bits; otherwise
				// the marker type is a band command. For example, 0x85 becomes a log slot with
				// code 5.
				if ((markerRec.markerType & 0x80) != 0)
				{
					LogSlot slot = createLogSlot(markerRec);
					if (activityStore.slotStore().upsertSlot(slot) <= 0)
					{
						return ErrorCode.DB_ERROR;
					}
					// A band reset closes any dangling open recordings.
					int code = slot.logCode();
					// Codes at or above the boot reason base mean the band restarted, so every
					// open recording is force closed.
					if (code >= FaultCode.BOOT_REASON_CODE_BASE.value()) {
						log.info("Band RESET seen.  Closing any open recordings.");
						ErrorCode errCode = force_close_all_open_recordings();
						if (errCode != ErrorCode.NOERR) {
							return errCode;
						}
					}
				}
				else
				{
					// The marker slot is stored before the command is acted on, so start and stop
					// markers are kept even when no recording opens or closes.
					MarkerSlot slot = createMarkerSlot(markerRec);
					if (activityStore.slotStore().upsertSlot(slot) <= 0) {
						return ErrorCode.DB_ERROR;
					}
					BandCommand type = BandCommand.fromValue(markerRec.markerType);
					switch (type) {
						case TIMED_RECORDING_START:
							// A start marker opens a recording only when its record id is past the
							// last one the server sent down.
							if (the_server_has_not_sent_this_recording_down(markerRec)) {
								ErrorCode err = open_current_recording(RecordingType.TIMED, markerRec);
								if (err != ErrorCode.NOERR) return err;
							}
							break;
						case HRM_START:
							// Heart rate sessions are stored as separate start and stop rows, with
							// zero in the end not yet known.
							final RecordingSpan spanStart = new RecordingSpan();
							spanStart.generatorId = generatorId;
							spanStart.timestampStart = markerRec.epochTime;
							spanStart.timestampStop = 0;
							Log.d("HRM DEBUG", "START HRM, timestamp: " + markerRec.epochTime);
							activityStore.saveHRMSession(spanStart);
							break;
						case HRM_STOP:
							final RecordingSpan spanStop = new RecordingSpan();
							spanStop.generatorId = generatorId;
							spanStop.timestampStart = 0;
							spanStop.timestampStop = markerRec.epochTime;
							Log.d("HRM DEBUG", "STOP HRM, timestamp: " + markerRec.epochTime);
							activityStore.saveHRMSession(spanStop);							
							break;
						case SLEEP_MODE_START:
							if (the_server_has_not_sent_this_recording_down(markerRec)) {
								ErrorCode err = open_current_recording(RecordingType.SLEEP, markerRec);
								if (err != ErrorCode.NOERR) return err;
							}
							break;
						case SLEEP_MODE_AUTO_STOP:
						// Auto and manual stop markers both close the open sleep recording;
						// close_current_recording reads which one it was from the marker type.
						case SLEEP_MODE_STOP: {
							ErrorCode err = close_current_recording(RecordingType.SLEEP, markerRec);
							if (err != ErrorCode.NOERR) return err;
						}
						break;
						case FULLPOWER_NAP_MODE_START:
							if (the_server_has_not_sent_this_recording_down(markerRec)) {
								ErrorCode err = open_current_recording(RecordingType.NAP, markerRec);
								if (err != ErrorCode.NOERR) return err;
							}
							break;
						case FULLPOWER_NAP_MODE_STOP:
						case FULLPOWER_NAP_MODE_AUTO_STOP: {
							ErrorCode err = close_current_recording(RecordingType.NAP, markerRec);
							if (err != ErrorCode.NOERR) return err;
						}
						break;
						default:
							break;
					}
				}
			}
			break;

			case Record.SUMMARY_REC: {
				SummaryRecord summaryRec = (SummaryRecord) rec;

				// Only session end summaries close the timed recording.
				switch (summaryRec.summaryType) {
				case SummaryRecord.STOP_WATCH_END_CAL_UNDEF:
				case SummaryRecord.STOP_WATCH_END_CAL_NONE:
				case SummaryRecord.STOP_WATCH_END_CAL_DEFAULT:
				case SummaryRecord.STOP_WATCH_END_CAL_ADJUSTED: {
						// close_current_recording casts the record for TIMED to SummaryRecord, so
						// only this path may close a timed recording.
						ErrorCode err = close_current_recording(RecordingType.TIMED, summaryRec);
						if (err != ErrorCode.NOERR) return err;
					}
					break;
				default:
					break;
				}
			}
			break;
			
			// A resting calorie slot is stored only when the calculator returns a positive value;
			// the activity totals are saved every time.
			case Record.STATS_REC: {
				StatsRecord statsRec = (StatsRecord) rec;
				
				double kcal = RmrCalorieCalculator.calculate(
						activityStore, statsRec, currentLocation, generator);
				if (kcal > 0) {
					RmrSlot slot = createRMRSlot(statsRec, kcal);
					recordingManager.resolveAnyConflictAndSave(slot);
				}
				
				ActivityTotals stat = new ActivityTotals();
				stat.generatorId = generator.dbid();
				stat.timestamp = statsRec.epochTime;
				stat.secondsActive = statsRec.secondsActive;
				stat.secondsRest = statsRec.secondsRest;
				stat.secondsIdle = statsRec.secondsIdle;
				activityStore.saveStatRecord(stat);
			}
			break;
				
			case Record.SLEEP_DATA: {
				SleepRecord sleepRec = (SleepRecord) rec;
				
				// Associate the sleep slot with the open sleep (or nap) recording, if any.
				Recording r = validate_cache_for(RecordingType.SLEEP);
				if (r == null || !r.ok()) {
					r = validate_cache_for(RecordingType.NAP);
				}
				long recordingId = 0;
				if (r != null && r.ok()) {
					recordingId = r.dbid();
				}
				SleepSlot slot = createSleepSlot(sleepRec,recordingId);
				if (activityStore.slotStore().upsertSlot(slot) <= 0)
				{
					return ErrorCode.DB_ERROR;
				}
			}
			break;
			
			case Record.INFO: {
				InfoRecord infoRecord = (InfoRecord)rec;
				
				switch (infoRecord.subtype) {
				
				case InfoRecord.LOCATION: {
				    LocationRecord locationRecord = (LocationRecord)rec;
				    ErrorCode err = put_location_record_in_db(locationRecord.locationRec);
				    if (err != ErrorCode.NOERR) return err;
				}
			    break;
			    
				case InfoRecord.VERSION: {
					VersionInfoRecord versionInfo = (VersionInfoRecord)rec;
					// Builds a dotted version string, for example 1, 2 and 30 give "1.2.30",
					// recorded against the record's time.
					String ver = String.format("%d.%d.%d", versionInfo.major, versionInfo.minor, versionInfo.build);
					recordingManager.setGeneratorVersionAtTime(generatorId, ver, rec.epochTime);
			    }
			    break;
			    
			    case InfoRecord.TYPE_BLE_STAT: {
			    	BleStatRecord bleRec = (BleStatRecord)rec;
			    			    	
			    	DailyActivityCounts ble = new DailyActivityCounts();
					ble.generatorId = generatorId;
					ble.timestamp = rec.epochTime;
			    	
			    	ble.setCountAdvFast(bleRec.countAdvFast);
			    	ble.setCountAdvSlow(bleRec.countAdvSlow);
			    	ble.setCountConnected(bleRec.countConnected);
			    	ble.setCountConnectedSlow(bleRec.countConnectedSlow);
			    	ble.setCountSleep(bleRec.countSleep);
			    	 
			    	ble.setMinsAdvFast(bleRec.minsAdvFast);
			    	ble.setMinsAdvSlow(bleRec.minsAdvSlow);
			    	ble.setMinsConnected(bleRec.minsConnected);
			    	ble.setMinsConnectedSlow(bleRec.minsConnectedSlow);
			    	ble.setMinsSleep(bleRec.minsSleep);
			    	activityStore.saveBLEStats(ble);
			    }
			    break;
			    
			    case InfoRecord.HW_STAT: {
			    	HwStatRecord hwRec = (HwStatRecord)rec;
			    	
					GeneratorStatus gs = new GeneratorStatus();
					// Finds the start of the band's local day. For example, epochTime 100000 with
					// offset 3600 gives 103600 % 86400 = 17200 seconds into the day, so the
					// timestamp is 82800. Under five seconds into the day the stats are filed
					// under the previous day.
					int secsIntoDay = (rec.epochTime + rec.gmtOffset) % (24 * 60 * 60);
					gs.timestamp = rec.epochTime - secsIntoDay;				
					if (secsIntoDay < 5) {
						gs.timestamp -= (24 * 60 * 60); // Day before.
					}
					// The stored offset comes from the slot closest to the day start, not from
					// this record.
					gs.gmtOffset = activityStore.gmtFromSlotClosestToTime(gs.timestamp, false);
					gs.generatorId = generator.dbid();
					gs.vibratorOnSecs = hwRec.vibratorOnSecs;
					gs.ledOnSecs = hwRec.ledOnSecs;
					if (!activityStore.saveDeviceHardwareStats(gs)) {
						return ErrorCode.DB_ERROR;
					}
			    }
			    break;
			    
			    case InfoRecord.TYPE_SENSOR_STAT: {
			    	SensorStatRecord statRec = (SensorStatRecord)rec;
			    	
			    	DeviceUsage usage = new DeviceUsage();
			    	usage.generatorId = generatorId;
			    	usage.timestamp = rec.epochTime;
			    	usage.setLcdRefreshSecs(statRec.lcdRefreshSecs);
			    	usage.setMagnetoOnSecs(statRec.magnetoOnSecs);
			    	usage.setPressureOnSecs(statRec.pressureOnSecs);
			    	usage.setUvOnSecs(statRec.uvOnSecs);
			    	usage.setFloors(statRec.floors);
			    	activityStore.saveSensorStat(usage);
			    }
			    break;
			    
			    case InfoRecord.ANALYTICS: {
			    	AnalyticsRecord ar = (AnalyticsRecord)rec;
			    	
			    	BeatSample beatSample = new BeatSample();
			    	beatSample.generatorId = generatorId;
			    	beatSample.timestamp = rec.epochTime;
			    	beatSample.beaterror = ar.beatError;
			    	beatSample.rate = ar.Rate;
			    	beatSample.amplitude = ar.Amplitude;
			    	log.info("ANALYTICS REC beaterror "+ar.beatError);
			    	log.info("ANALYTICS REC rate "+ar.Rate);
			    	log.info("ANALYTICS REC Amplitude "+ar.Amplitude);
                    activityStore.saveAnalyticsInfo(beatSample);
			    }
			    break;

			    case InfoRecord.BATTERY: {
			    	BatteryRecord batteryRecord = (BatteryRecord)rec;
			    	
			    	BatterySample batterySample = new BatterySample();
			    	batterySample.generatorId = generatorId;
			    	batterySample.timestamp = rec.epochTime;
			    	batterySample.percentCharge = batteryRecord.batteryPercent;
			    	// Voltage is the raw ADC reading divided by the record's scaling factor, for
			    	// example 3700 / 1000 = 3.7, computed in float.
			    	batterySample.voltage = ((float)batteryRecord.batteryADCreading) / batteryRecord.batteryADCscalingFactor;
			    	activityStore.saveBatteryInfo(batterySample);
			    }
			    break;

			    case InfoRecord.SENSOR_UV: {
			    	SensorUvRecord suv = (SensorUvRecord) rec;
			    	UvSample uvSample = new UvSample();
			    	uvSample.generatorId = generatorId;
			    	uvSample.timestamp = rec.epochTime;
			    	uvSample.mUV = suv.mUV;
			    	log.info("SENSORS REC mUV "+suv.mUV);
			    	activityStore.saveSensorUV(uvSample);
			    }
			    break;

			    case InfoRecord.HOST_NOTE: {
			    	HostNoteRecord note = (HostNoteRecord) rec;
			    	// Only the delete-recording note is acted on; its first integer is used as the
			    	// recording's unique id for this generator.
			    	if (note.subSubType == HostNoteRecord.DEL_RECORDING) {
			    		long recordId = note.getInt(0) & ~0L;
			    		recordingManager.deleteRecordingByGenAndUniqueId(generatorId, recordId);
			    	}
			    }
			    break;

			    case InfoRecord.SLEEP_RECORDING_META_DATA: {
			    	SleepMetadataRecord sleepMetaRec = (SleepMetadataRecord)rec;

			    	// Save the measurement details against the sleep recording (or nap) that is currently open.
			    	Recording sleepRec = validate_cache_for(RecordingType.SLEEP);
			    	if(sleepRec == null || !sleepRec.ok()) {
			    		sleepRec = validate_cache_for(RecordingType.NAP);
			    	}
			    	if (sleepRec != null && sleepRec.ok()) {
			    		SleepRecording sleepRecording = (SleepRecording)sleepRec;
			    		sleepRecording.setMeasurementSite(MeasurementSite.fromValue(sleepMetaRec.location));
			    		sleepRecording.setMeasurementSensitivity(sleepMetaRec.sensitivity);
			    		sleepRecording.setMeasurementType(sleepMetaRec.type);
			    		log.info("Set/save sleep recording measurement details. Site: %d Sensitivity: %d Type: %d",
			    				sleepMetaRec.location, sleepMetaRec.sensitivity, sleepMetaRec.type);
			    		if (!recordingManager.saveRecording(sleepRecording)) {
							return ErrorCode.DB_ERROR;
						}
			    	} else {
			    		log.warn("?? Sleep recording meta data arrived with no open sleep recording ??");
			    	}
			    }
			    break;

			    default: {
			        log.info("DB inserter not inserting info record of subtype " + infoRecord.subtype);
			    }
	    		break;
	    	}
	    }
	    break;

			// Both location record kinds end in put_location_record_in_db, which updates the
			// generator only when the position has moved.
			case Record.LOCATION_REC: {
			    LocationRecord2 locationRecord = (LocationRecord2)rec;
			    ErrorCode err = put_location_record_in_db(locationRecord);
			    if (err != ErrorCode.NOERR) return err;
			}
		    break;

			default:
				log.info("DB inserter not inserting record of type "+rec.getType());
				break;
		}
		
		return ErrorCode.NOERR;
	}
	
	/**
	 * Parallel to RECORDING_MAX_DURATIONS: the limit at each index applies to the type at the same
	 * index, so the two must be reordered together.
	 */
	private static final RecordingType[] RECORDING_TYPES = new RecordingType[] {
		RecordingType.SLEEP, RecordingType.TIMED, RecordingType.NAP };

	/**
	 * Limits in seconds, compared against the record's epoch time rather than the clock.
	 */
	private static final int[] RECORDING_MAX_DURATIONS = new int[] {
			60 * 60 * 20,     // 20 hour max sleep recording
			60 * 60 * 12,	  // 12 hour max timed recording
			60 * 60 * 20      // 20 hour max nap
	};

	/**
	 * Force closes any open recording that began more than its type's limit before this record.
	 * For example, a sleep recording starting at 1000 has a limit of 72000 seconds, so a record at
	 * 73001 closes it. Each closed recording is saved, widens the sync range and is cleared; the
	 * first failed save stops the loop with DB_ERROR.
	 */
	private ErrorCode force_close_excessively_long_open_recordings(Record rec) {

		for (int idx = 0; idx < RECORDING_TYPES.length; idx++) {
			Recording r = validate_cache_for(RECORDING_TYPES[idx]);
			if (r != null && r.ok() && r.getTimestampStart() + RECORDING_MAX_DURATIONS[idx] < rec.epochTime) {
				recording_force_close_self_wrapper(r);
				if (!recordingManager.saveRecording(r)) {
					log.error("Error saving force closed recording " + RECORDING_TYPES[idx]);
					return ErrorCode.DB_ERROR;
				}
				maybe_adjust_sync_time_range_at_recording_close(r);
				log.info("Force closed recording due to excessive length: " + r);
				// Clear the cached recording so that a new one can be opened.
				r.clear();
			}
		}
		return ErrorCode.NOERR;
	}

	/**
	 * Only one recording of each type may be open: an existing one is force closed, saved and
	 * cleared before the new one is created. The new recording is placed in its cache field before
	 * it is upserted, so it stays cached even when the upsert fails and DB_ERROR is returned.
	 */
	private ErrorCode open_current_recording(RecordingType type, MarkerRecord marker) {

		// An already open recording of the same type is force closed before the new one is opened.
		Recording activeRecording = validate_cache_for(type);
		if (activeRecording != null && activeRecording.ok()) {
			log.warn("Opening " + type + " recording, but already have one open (Number "+activeRecording.dbid()+").  Force close.");
			recording_force_close_self_wrapper(activeRecording);
			if (!recordingManager.saveRecording(activeRecording)) {
				log.error("Error saving force closed " + type + " recording");
				return ErrorCode.DB_ERROR;
			}
			maybe_adjust_sync_time_range_at_recording_close(activeRecording);
			log.info("Force closed recording " + activeRecording.dbid() + " saved");
			activeRecording.clear();
		}
		Recording newRecording;
		if (type == RecordingType.SLEEP) {
			currentRecordingSleep =  createSleepRecording(marker);
			newRecording = currentRecordingSleep;
		}
		else if (type == RecordingType.TIMED) {
			currentRecordingTimed = createTimedRecording(marker);
			newRecording = currentRecordingTimed;
		}
		else if (type == RecordingType.NAP) {
			currentRecordingNap = createNapRecording(marker);
			newRecording = currentRecordingNap;
		}
		else {
			throw new AssertionError();				
		}
		if (activityStore.recordingStore().upsertRecording(newRecording) <= 0) {
			return ErrorCode.DB_ERROR;
		}
		log.info("Opened " + type + " recording " + newRecording.dbid());
		return ErrorCode.NOERR;
	}

	/**
	 * Closes the open recording of the given type using a summary record for TIMED or a marker
	 * record for SLEEP and NAP; a close with nothing open is ignored with NOERR. A recording that
	 * will not close is deleted, or, if it was already open at sync start on a BLE connection,
	 * hidden and kept. A closed timed recording also gets a synthesized stop marker slot at the
	 * summary's time.
	 */
	private ErrorCode close_current_recording(RecordingType type, Record rec) {
		Recording r = validate_cache_for(type);
		if (r == null || !r.ok()) {
			log.warn("Close marker for " + type + " recording, but no open recording.  Ignoring");
			return ErrorCode.NOERR;
		}
		
		boolean moveToWaste = true;
		// moveToWaste is false only for BLE syncs where the recording was already open at sync
		// start; it picks hiding over deleting and is passed on to saveRecording.
		if (generator.syncChannelType() == ConnectionType.BLE) {
			if (startInProgressIds.contains(r.dbid())) {
				moveToWaste = false;
			}
		}

		boolean close;
		switch (r.getType()) {
		case TIMED: {
			TimedRecording tr = (TimedRecording) r;
			final SummaryRecord summary = (SummaryRecord) rec;
			
			CalibrationMode mode;
			switch (summary.summaryType) {
			case SummaryRecord.STOP_WATCH_END_CAL_UNDEF:
				mode = CalibrationMode.UNDEFINED;
				break;
			case SummaryRecord.STOP_WATCH_END_CAL_NONE:
				mode = CalibrationMode.NO_CAL;
				break;
			case SummaryRecord.STOP_WATCH_END_CAL_DEFAULT:
				mode = CalibrationMode.DEFAULT_CAL;
				break;
			case SummaryRecord.STOP_WATCH_END_CAL_ADJUSTED:
				mode = CalibrationMode.ADJUSTED_CAL;
				break;
			default:
				throw new AssertionError();
			}
			
			// Calories come from the summary's cumulative distance and active time and are stored
			// divided by 1000 before close is called.
			final double kCal = calibrator.getCalories(summary.cumulativeDistanceM, summary.cumulativeActiveTimeS);
			tr.setKcals(kCal/1000);
			close = tr.close(
					activityStore, rec.epochTime, rec.gmtOffset,
					summary.cumulativeDistanceM, summary.cumulativeActiveTimeS, summary.cumulativeSteps, 
					summary.cumulativeActivityTypeSummary, summary.autoStopped, mode);
			// Calibration is tried only after a successful close, since it reads the closed
			// recording's totals.
			if (close) {
				tr.setCanUseToCalibrate(calibrator.tryCalibrateWithRecording(
						activityStore,
						activityStore.userStore().defaultUserId(),
						tr));
			}
		}
		break;
		case SLEEP:
		case NAP: {
			SleepRecording sr = (SleepRecording) r;
			BandCommand command = BandCommand.fromValue(((MarkerRecord)rec).markerType);
			boolean autoStopped = command == BandCommand.FULLPOWER_NAP_MODE_AUTO_STOP || command == BandCommand.SLEEP_MODE_AUTO_STOP;
			close = sr.close(activityStore, rec.epochTime, rec.gmtOffset, autoStopped);
		}
		break;
		default:
			throw new AssertionError();
		}
		if (!close) {			
			if (moveToWaste) {
				log.warn("Deleting un-closeable recording "+r.dbid());
				activityStore.recordingStore().deleteRecording(r);
			} else {
				log.warn("Hiding un-closeable recording "+r.dbid());
				r.setHidden();
				activityStore.recordingStore().upsertRecording(r);
			}
			r.clear();
			return ErrorCode.NOERR;
		}
		
		// The stop marker takes its time, id and offset from the summary record, and its type from
		// whether the band reported an auto stop.
		if (type == RecordingType.TIMED) {
			MarkerSlot stopSlot = new MarkerSlot();
			initBaseSlot(stopSlot, rec);
			if (r.genAutoStopped()) {
				stopSlot.setMarkerType(EventType.TIMED_AUTO_STOP);
			}
			else {
				stopSlot.setMarkerType(EventType.TIMED_STOP);
			}
			
			if (activityStore.slotStore().upsertSlot(stopSlot) <= 0) {
				return ErrorCode.DB_ERROR;
			}
			
			log.info("Stop timed recording MARKER synthesized");
		}
		
		// The stop marker is stored before the recording is saved, so a failed save leaves the
		// marker in place and the recording still cached.
		if (!recordingManager.saveRecording(r, moveToWaste)) {
			return ErrorCode.DB_ERROR;
		}
		maybe_adjust_sync_time_range_at_recording_close(r);
		log.info("Closed " + type + " recording "+r.dbid());
		r.clear();
		return ErrorCode.NOERR;
	}

	/**
	 * Used when a band reset is logged. Each open recording of sleep, timed and nap is force
	 * closed, saved with the same hide-or-delete rule as close_current_recording, and cleared. It
	 * stops at the first failed save; otherwise it returns NOERR.
	 */
	private ErrorCode force_close_all_open_recordings() {
		// loop through sleep, timed, nap.
		ErrorCode errCode = ErrorCode.NOERR;
		Recording[] activeRecordings = new Recording[] {
				validate_cache_for(RecordingType.SLEEP),
				validate_cache_for(RecordingType.TIMED),
				validate_cache_for(RecordingType.NAP)
		};
		for (int idx = 0; idx < activeRecordings.length; idx++) {
			Recording r = activeRecordings[idx];
			if (r != null && r.ok()) {
				recording_force_close_self_wrapper(r);
				
				boolean moveToWaste = true;
				if (generator.syncChannelType() == ConnectionType.BLE && startInProgressIds.contains(r.dbid())
						) {
					moveToWaste = false;
				}

				if (!recordingManager.saveRecording(r, moveToWaste)) {
					return ErrorCode.DB_ERROR;
				}
				maybe_adjust_sync_time_range_at_recording_close(r);
				log.info("Closed recording " + r);
				r.clear();
			}
		}
		return errCode;
	}
	
	// True when the marker is newer than the last record the server has sent down.
	private boolean the_server_has_not_sent_this_recording_down(MarkerRecord marker) {
		return (generator.lastServerRecordId() < marker.recordId);
	}

	/**
	 * If the range is unset, or the recording began before it, both ends move to the recording's
	 * start with its start offset. The end is then set to the recording's end whether or not that
	 * is later than the current end.
	 */
	private void maybe_adjust_sync_time_range_at_recording_close(Recording r) 
	{
		// Widen the synced time range so that it covers the closed recording.
		if (syncTimeRange.isNotSet() || (r.ok() && r.getTimestampStart() < syncTimeRange.r.start)) {
			syncTimeRange.r.start = syncTimeRange.r.end = r.getTimestampStart();
			syncTimeRange.gmtOffsetOldest = r.utOffsetStart();
			log.info("Sync time range adjusted to " + r.getType() + " recording start at BLT " + r.getBandLocalTimestampStart());
		}
		syncTimeRange.r.end = r.getTimestampEnd();
		syncTimeRange.gmtOffsetNewest = r.utOffsetEnd();
	}

	/**
	 * With no stored record (range end 0) nothing changes. Otherwise the end moves to one second
	 * past the last record, or to the current time if that is later and updateToNowTime is set.
	 * For example, end 5000 gives 5001, or 6000 if now is 6000. Only recordings still in progress
	 * are updated and saved.
	 */
	private ErrorCode updateOpenRecordingEndTimes(boolean updateToNowTime) {
		long lastConnectionMessageTime = syncTimeRange.r.end;
		if (lastConnectionMessageTime == 0) return ErrorCode.NOERR;

		// Extend open recordings to just past the last synced record, or to now.
		long newEndTime = lastConnectionMessageTime+1;
		if (updateToNowTime) {
			long nowTime = System.currentTimeMillis() / 1000;
			if (nowTime > newEndTime) {
				newEndTime = nowTime;
			}
		}
		for (int i = 0; i < RECORDING_TYPES.length; i++) {
			Recording r =  validate_cache_for(RECORDING_TYPES[i]);
			if (r != null && r.ok() && r.inProgress()) {
				r.updateTimestampEndOfOpenRecording(newEndTime);
				if (!recordingManager.saveRecording(r)) {
					log.error("Error saving end-time of open recording " + RECORDING_TYPES[i]);
					return ErrorCode.DB_ERROR;
				}
			}
		}
		return ErrorCode.NOERR;
	}
	
	/**
	 * Latitude and longitude arrive in hundredths of a degree and altitude in tens of metres; for
	 * example 4512 gives 45.12 degrees and 15 gives 150 metres. The generator is upserted only
	 * when the new position differs in two dimensions, so altitude-only changes are not stored.
	 */
	private ErrorCode put_location_record_in_db(LocationRecord2 locationStruct) {
	    GeoLocation gl = new GeoLocation(
	    		(double)locationStruct.latCentiDegs/100.0,
	    		(double)locationStruct.lonCentiDegs/100.0,
	    		(double)locationStruct.altDecaMeters*10.0,
	    		(long)locationStruct.epochTime);

	    log.info("Got location record with <lat:"+gl.latitude+", lon:"+gl.longitude+">");
	    log.info("New location equals old?  "+currentLocation.equals2D(gl));

	    if (!currentLocation.equals2D(gl)) {
	        currentLocation = gl;
	        generator.setLocation(currentLocation);
	        long changes = activityStore.genStore().upsertGenerator(generator);
	        if (changes <= 0) {
				return ErrorCode.DB_ERROR;
	        }
	    }
	    return ErrorCode.NOERR;
	}

	/**
	 * Returns the currently open recording, if any.
	 * @param type type of recording to return.
	 * @return currently open recording or null if none.
	 */	
	private Recording validate_cache_for(RecordingType type) {
		// A cached recording is kept only while ok() holds; after clear() the next call asks
		// recordingManager for the generator's current recording of that type.
		if (type == RecordingType.SLEEP) {
			if (currentRecordingSleep == null || !currentRecordingSleep.ok()) {
				currentRecordingSleep = (SleepRecording) recordingManager.getCurrentRecording(type, generatorId);
			}
			return currentRecordingSleep;
		}
		else if (type == RecordingType.TIMED) {
			if (currentRecordingTimed == null || !currentRecordingTimed.ok()) {
				currentRecordingTimed = (TimedRecording) recordingManager.getCurrentRecording(type, generatorId);
			}
			return currentRecordingTimed;
		}
		else if (type == RecordingType.NAP) {
			if (currentRecordingNap == null || !currentRecordingNap.ok()) {
				currentRecordingNap = (NapRecording) recordingManager.getCurrentRecording(type, generatorId);
			}
			return currentRecordingNap;
		}
		return null;
	}

	/**
	 * Lists ids of this generator's recordings that are paused, auto-paused or in progress; not-ok
	 * rows are skipped. A null cursor gives null rather than an empty list.
	 */
	private ArrayList<Long> in_progress()
	{
		RecordingStore recordingStore = activityStore.recordingStore();
		ArrayList<RecordingState> states = new ArrayList<RecordingState>(3);
		states.add(RecordingState.PAUSED);
		states.add(RecordingState.AUTO_PAUSED);
		states.add(RecordingState.IN_PROGRESS);

		final RecordingCursor cur = recordingStore.getRecordings(
	            null, 0, 0, Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, states, generatorId);
		if (cur == null)
			return null;
		ArrayList<Long> ids = new ArrayList<Long>(cur.getCount());
		while (cur.moveToNext())
		{
			Recording recording = cur.recording();
			if (recording != null && recording.ok())
			{
				ids.add(recording.dbid());
			}
		}
		cur.close();
		return ids;
	}

	/**
	 * Compares the open ids from sync start and end. For example, start [1, 2] and end [2, 3] fire
	 * a start event for 3 and a stop event for 1; id 2 fires nothing.
	 */
	private void fire_in_progress(ArrayList<Long> start, ArrayList<Long> end) {
		log.info("fire_in_progress, start:"+start+", end:"+end+".");
		for (Long id : end)
		{
			if (!start.contains(id))
			{
				EventBus.get().transmit(AppEvent.IN_PROGRESS_RECORDING_START, id);
			}
		}
		for (Long id : start)
		{
			if (!end.contains(id))
			{
				EventBus.get().transmit(AppEvent.IN_PROGRESS_RECORDING_STOP, id);
			}
		}
	}
	
	
	/**
	 * Calories are set before forceCloseSelf and calibration is tried after it, the same order
	 * close_current_recording uses for a normal timed close; other recording types are only force
	 * closed.
	 */
	private void recording_force_close_self_wrapper(Recording r) {
		boolean closingTimedRecording = r instanceof TimedRecording;
		
		if (closingTimedRecording) {
			TimedRecording tr = (TimedRecording) r;
			final double kCal = calibrator.getCalories(tr.getDistanceM(), tr.getActiveTime());
			tr.setKcals(kCal / 1000);
		}
		
		r.forceCloseSelf();
		
		if (closingTimedRecording) {
			TimedRecording tr = (TimedRecording) r;
			tr.setCanUseToCalibrate(calibrator.tryCalibrateWithRecording(
					activityStore,
					activityStore.userStore().defaultUserId(),
					tr));
		}
	}

	/**
	 * Step record type 0 becomes a walking monitor slot and type 1 a running recording slot; any
	 * other type raises AssertionError. The record's time marks the interval's end, so the slot is
	 * moved back by its duration, for example 1000 with a 60-second duration gives 940.
	 */
	private ActivitySlot createStepSlot(StepRecord stepRec) {
		ActivitySlot slot = null;
		
		if (stepRec.stepRecordType == 0) {
			slot = new MonitorSlot();
			slot.setActivityType(ActivityType.WALKING);
		}
		else if (stepRec.stepRecordType == 1) {
			slot = new RecordingSlot();
			slot.setActivityType(ActivityType.RUNNING);
		}
		else {
			throw new AssertionError();
		}
		
		initBaseSlot(slot, stepRec);
		slot.setTimestamp(slot.getTimestamp() - slot.duration());
		
		slot.setDistanceM(stepRec.measuredDistanceM);
		slot.setSteps(stepRec.measuredSteps);
		final double kCal = calibrator.getCalories(stepRec.measuredDistanceM, stepRec.measuredActiveTimeS);
		slot.setKcals(kCal/1000);
		slot.setActiveTime(stepRec.measuredActiveTimeS);
		
		return slot;
	}
	
	/**
	 * Marker types with no matching event type raise AssertionError instead of storing a slot with
	 * no type.
	 */
	private MarkerSlot createMarkerSlot(MarkerRecord markerRec) {
		MarkerSlot slot = new MarkerSlot();
		initBaseSlot(slot, markerRec);
		
		EventType type = EventType.fromValue(markerRec.markerType);
		if (type == null) {
			throw new AssertionError();
		}
		slot.setMarkerType(type);
		return slot;
	}
	
	private SleepSlot createSleepSlot(SleepRecord sleepRec, long recordingId) {
		SleepSlot slot = new SleepSlot();
		
		initBaseSlot(slot, sleepRec);

		slot.setSleepType(SleepStage.fromValue(sleepRec.activityType));
		slot.setSleepMetric(sleepRec.sleepMetric);
		slot.setRecordingId(recordingId);

		return slot;
	}
	
	/**
	 * Placed at the start of the hour before the record's hour, for example epochTime 7300 gives
	 * 7200 - 3600 = 3600.
	 */
	private RmrSlot createRMRSlot(StatsRecord statsRec, double kCal) {
		RmrSlot slot = new RmrSlot();
		initBaseSlot(slot, statsRec);
		slot.setTimestamp(((statsRec.epochTime / 3600) * 3600) - 3600);
		slot.setKcals(kCal);
		return slot;
	}
	
	/**
	 * Keeps only the low seven bits, dropping the high bit that made this record a log entry.
	 */
	private LogSlot createLogSlot(MarkerRecord markerRec) {
		LogSlot slot = new LogSlot();
		initBaseSlot(slot, markerRec);
		
		slot.setLogCode(markerRec.markerType & 0x7f);
		
		return slot;
	}
	
	/**
	 * Every slot carries the record's time, id and offset, this generator, its priority and the
	 * current location, so a location record changes the location of later slots only.
	 */
	private void initBaseSlot(Slot slot, Record rec) {
		slot.setTimestamp(rec.epochTime);
		slot.setGeneratorId(generatorId);
		slot.setUniqueId(rec.recordId);
		slot.setUtOffset(rec.gmtOffset);
		slot.setLocation(currentLocation);
		slot.setUserGeneratorPriority(generator.priority());
	}
	
	private SleepRecording createSleepRecording(MarkerRecord start) {
		SleepRecording recording = new SleepRecording();
		initBaseRecording(recording, start);
		return recording;
	}
	
	private TimedRecording createTimedRecording(MarkerRecord start) {
		TimedRecording recording = new TimedRecording();
		initBaseRecording(recording, start);
		return recording;
	}
	
	private NapRecording createNapRecording(MarkerRecord start) {
		NapRecording recording = new NapRecording();
		initBaseRecording(recording, start);
		return recording;
	}
	
	/**
	 * The start marker's record id becomes the recording's unique id, the same id compared with
	 * the server's last record id before opening.
	 */
	private void initBaseRecording(Recording r, MarkerRecord start) {
		r.setGeneratorId(generatorId);
		r.setTimestampStart(start.epochTime);
		r.setUtOffsetStart(start.gmtOffset);
		r.setUniqueId(start.recordId);
		r.setLocation(currentLocation);
		r.setName("In Progress");
		r.setState(RecordingState.IN_PROGRESS);
	}

	/**
	 * Base for deposited objects; the plain singletons are matched by identity, the subclasses by
	 * instanceof.
	 */
	private static class Command {}

	private static class RecordMessage extends Command {
		final Record record;
		final boolean last;
		/**
		 * last is carried with the record but is not read when the record is processed.
		 */
		public RecordMessage(Record record, boolean last) {
			this.record = record;
			this.last = last;
		}
	}
	
	/**
	 * Carries the end-of-sync arguments; completelyComplete is the flag that advances the last
	 * successful sync time.
	 */
	private static class EndSyncMessage extends Command {
		public final boolean ok;
		public final boolean completelyComplete;
		public final SyncState range;
		public EndSyncMessage(boolean ok, boolean complete, SyncState range) {
			this.ok = ok;
			this.completelyComplete = complete;
			this.range = range;
		}
	}
	
	/**
	 * Takes seconds since the epoch and converts them to milliseconds before formatting.
	 */
	private String format(int ut) {
		return dateFormat.format(new Date((long)ut * 1000));
	}

	/**
	 * Takes milliseconds, unlike the int overload, which takes seconds.
	 */
	private String format(long ut) {
		return dateFormat.format(new Date(ut));
	}

	/**
	 * Short date and time style in the default locale.
	 */
	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

}
