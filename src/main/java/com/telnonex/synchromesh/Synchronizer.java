package com.telnonex.synchromesh;

import com.telnonex.m.settings.RecordFilter;

import android.util.Log;

import com.telnonex.band.BandStats;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.TrackedValue;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.AlarmList;
import com.telnonex.data.ConnectionType;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorStore;
import com.telnonex.data.Recording;
import com.telnonex.data.RecordingCursor;
import com.telnonex.data.User;
import com.telnonex.info.records.Record;

/**
 * Runs one sync session with a band: hello, time, location, registers, filter,
 * alarms/alerts/goals, calibration, then the record pull. Record and time-range callbacks from
 * BandConfigurator come back through the SyncListener methods.
 */
public class Synchronizer implements SyncListener {
	private static final Logger2 log = Logger2.getLogger(Synchronizer.class);

	/**
	 * Called at every SyncStep. Returning false aborts the sync, and ctx.callbackErrorCode becomes
	 * the result.
	 */
	public interface ProgressListener {
		boolean progressUpdated(SyncContext ctx);
	}

	/**
	 * There is one instance per code, so steps can be compared by reference. Codes run 1 to 10 in
	 * the order go() reports them.
	 */
	public static class SyncStep {
		public static final int INIT_CODE                     = 1;
		public static final int SENT_HELLO_CODE               = 2;
		public static final int SENT_TIME_CODE                = 3;
		public static final int SENT_REGISTER_SET_CODE        = 4;
		public static final int SENT_FILTER_CODE              = 5;
		public static final int SENT_ALARMS_ALERTS_GOALS_CODE = 6;
		public static final int CALIBRATED_CODE               = 7;
		public static final int PULLING_RECORDS_CODE          = 8;
		public static final int SENT_GOODBYE_CODE             = 9;
		public static final int TERM_CODE                     = 10;
		

		public static final SyncStep INIT                     = new SyncStep(INIT_CODE);
		public static final SyncStep SENT_HELLO               = new SyncStep(SENT_HELLO_CODE);
		public static final SyncStep SENT_TIME                = new SyncStep(SENT_TIME_CODE);
		public static final SyncStep SENT_REGISTER_SET        = new SyncStep(SENT_REGISTER_SET_CODE);
		public static final SyncStep SENT_FILTER              = new SyncStep(SENT_FILTER_CODE);
		public static final SyncStep SENT_ALARMS_ALERTS_GOALS = new SyncStep(SENT_ALARMS_ALERTS_GOALS_CODE);
		public static final SyncStep CALIBRATED               = new SyncStep(CALIBRATED_CODE);
		public static final SyncStep PULLING_RECORDS          = new SyncStep(PULLING_RECORDS_CODE);
		public static final SyncStep SENT_GOODBYE             = new SyncStep(SENT_GOODBYE_CODE);
		public static final SyncStep TERM                     = new SyncStep(TERM_CODE);

		/**
		 * TERM has the highest code, so its code (10) is also the number of steps.
		 */
		public static final SyncStep _TOTAL_SYNC_STEPS_       = TERM;

		private final int MESSAGE;
		
		private SyncStep(int messageCode) {
			this.MESSAGE = messageCode;
		}
		
		public int getCode() {
			return this.MESSAGE;
		}
		
		/**
		 * Get a message type from a message code.
		 * @param messageCode The code of the message.
		 * @return The message represented by the passed in code.
		 */
		SyncStep getMessageFromCode(int messageCode) {
			SyncStep ret = null;
			// Any code outside 1..10, including 0, returns null.
			switch(messageCode) {
				case INIT_CODE:
					ret = INIT;
					break;
				case SENT_HELLO_CODE:
					ret = SENT_HELLO;
					break;
				case SENT_TIME_CODE:
					ret = SENT_TIME;
					break;
				case SENT_REGISTER_SET_CODE:
					ret = SENT_REGISTER_SET;
					break;
				case SENT_FILTER_CODE:
					ret = SENT_FILTER;
					break;
				case SENT_ALARMS_ALERTS_GOALS_CODE:
					ret = SENT_ALARMS_ALERTS_GOALS;
					break;
				case CALIBRATED_CODE:
					ret = CALIBRATED;
					break;
				case PULLING_RECORDS_CODE:
					ret = PULLING_RECORDS;
					break;
				case SENT_GOODBYE_CODE:
					ret = SENT_GOODBYE;
					break;
				case TERM_CODE:
					ret = TERM;
					break;
			}
			return ret;
		}
	}

	/**
	 * Mutable state handed to the ProgressListener at each step. The listener reads msg and that
	 * step's fields, and may set callbackErrorCode to choose the code returned when it aborts.
	 */
	public class SyncContext {
		/**
		 * Unlike a fresh instance, reset() leaves helloInfo and filter null. It does not touch msg
		 * or recordStartTime.
		 */
		void reset() {
            this.callbackErrorCode = ErrorCode.NOERR;
            this.percentRecordXferDone = 0;
            this.rec = null;
            this.last = false;
            
            this.deviceInaugural = false;
            this.totalDevicesInDatabase = 0; // only filled in if deviceInaugural is true
            this.ref = null;
            this.helloInfo = null;
            this.filter = null;
            
            this.synchro = null;
            this.syncRange = null;
            this.bandRegisters = null;
        }

        public BandServices.HelloInfo helloInfo = new BandServices.HelloInfo();
        public RecordFilter filter = new RecordFilter();
        /**
         * Register/value pairs: an even index holds the register and the next index its value. For
         * example {5, 1, 7, 0} sets two registers, and go() passes length / 2 = 2 as the pair
         * count.
         */
        public int[] bandRegisters;
        public EpochPeriod syncRange;
        public boolean deviceInaugural;
        public int totalDevicesInDatabase;
        public Record rec;
        public byte[] ref;
        public SyncStep msg;
        public ErrorCode callbackErrorCode;
        public int percentRecordXferDone;
        public boolean last;
        public Synchronizer synchro;
        /**
         * Passed to maybeChangeRecordIdForTimeLimit, which may move the record id the pull starts
         * from.
         */
        public int recordStartTime;
    }
	
	/**
	 * Seeds for go()'s lastRecord. SYNC_SEED_NEW resumes after the generator's last record id and
	 * SYNC_SEED_ALL (0) asks the band for all records. Any other value is used as the starting
	 * record id as is.
	 */
	public static final int SYNC_SEED_NEW = -1;
	private static final int SYNC_SEED_ALL = 0;

    private SyncSession job;

	/**
	 * Volatile because cancel() can run on a different thread from the one inside go().
	 */
	private volatile boolean cancel;
    private final ActivityStore2 store;
    private final BandServices services;
    private final BandConfigurator ks;
    private final GeneratorProber genProber;
    private GeoLocation currentLocation = new GeoLocation();

    public Synchronizer(DeviceTransport transport, String path, BandServices.PlatformType platform, GeoLocation currentLocation) {
        this.currentLocation = currentLocation;
        this.store = DatabaseImpl.getSingleton().astore();
        this.services = new BandServices(transport, platform);
        this.genProber = new GeneratorProber(store, services, this.currentLocation);
        this.ks = new BandConfigurator(store, services, this.currentLocation);
    }

    /**
     * genProber and ks keep the GeoLocation given to the constructor; this replaces only the field
     * here.
     */
    void setCurrentLocation(GeoLocation loc) {
        currentLocation = loc;
    }

    private static void throwIf(boolean flag, ErrorCode err) throws SyncException {
        if (flag) {
            throw new SyncException(err);
        }
    }

	private static void throwIfErr(ErrorCode err) throws SyncException {
		if (err != ErrorCode.NOERR) {
			throw new SyncException(err);
		}
	}

    /**
     * Pulls only records newer than the generator's last stored record id.
     */
    public ErrorCode go(long userId) {
        return go(userId, SYNC_SEED_NEW);
    }

	/**
	 * Synchronize with the band.
	 * @param userID User being synced.
	 * @param lastRecord unique id for band record.
	 * @return The error code for the success of the sync.
	 */
    ErrorCode go(long userID, int lastRecord) {
        return go(userID, lastRecord, null);
    }

	ErrorCode go(long userID, int lastRecord, ProgressListener progListener) {
		return go(userID, lastRecord, progListener, null);
	}

	public ErrorCode go(long userID, int lastRecord, ProgressListener progListener, byte[] reference) {
		return go(userID, lastRecord, progListener, reference, null);
	}

	/**
	 * Helper function for doing a sync.	
	 * @param userID User being synced.
	 * @param lastRecord  unique id for band record.
	 * @param progListener The progress listener.
	 * @param reference The reference data.
	 * @param restorePro The restore pro object.
	 * @return The error code for the success of the sync.
	 */
	ErrorCode go(long userID, int lastRecord, ProgressListener progListener, byte[] reference, Generator restorePro) {
		// callbackErrorCode starts as CANCEL, so a listener that returns false without setting it
		// ends the sync as cancelled.
		final SyncContext ctx = new SyncContext();
		if (progListener == null) {
			progListener = new ProgressListener() {
				@Override
				public boolean progressUpdated(SyncContext c) {
					return true;
				}
			};
		}
        ctx.synchro = this;
        ctx.ref = reference;
        ctx.callbackErrorCode = ErrorCode.CANCEL;

        // Nothing has run yet if open fails, so the error is returned without closing.
        ErrorCode err = services.open();
        if (err != ErrorCode.NOERR) {
			return err;
        }
		ctx.msg = SyncStep.INIT;
		if (!progListener.progressUpdated(ctx)) {
			return closeAndExit(ctx.callbackErrorCode);
		}

        try {
            if (restorePro != null && restorePro.ok()) {
				throwIf(restorePro.syncChannelType() != ConnectionType.BLE, ErrorCode.PARAM_ERR);
                throw new SyncException(ErrorCode.PARAM_ERR);
            }

	        // Get the band information before running the sync.
	        genProber.hello(ctx.helloInfo);

			// Check if this is the first time this band has been synced
	        final int[] deviceCount = new int[1];
	        // deviceCount[0] is written only when the band's generator is not yet in the database.
	        // It then holds the number of UP and BLE generators.
	        if (genProber.inaugural(deviceCount)) {
		        ctx.deviceInaugural = true;
		        ctx.totalDevicesInDatabase = deviceCount[0];
	        }
            
			ctx.msg = SyncStep.SENT_HELLO;
			Log.d("BKC DEBUG", "Progress: SENT_HELLO ");
			throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);
	        
	        log.debug("BKC DEBUG: " + ctx.helloInfo.deviceSerialNumber);
	        log.debug("BKC DEBUG: " + (int) ctx.helloInfo.bandHardwareVersion);
            
            // generator() runs its own hello. It may create and save a new generator, or replace
            // it after a filesystem UUID mismatch.
            final Generator generator = genProber.generator(ctx.helloInfo.bandHardwareVersion);


            // Copies this session's hello values into the generator so the upsert below stores
            // them.
            generator.updateFromHelloInfoContents(
                            ctx.helloInfo.firmwareVersionStr(),
                            ctx.helloInfo.batteryChargePercent,
                            ctx.helloInfo.deviceTimeEpochSecs,
                            ctx.helloInfo.deviceProtocolVersion,
                            ctx.helloInfo.pduBits,
                            ctx.helloInfo.prodInfo,
                            ctx.helloInfo.deviceSerialNumber);
			
	        // Save the generator to the database.
	        throwIf(store.genStore().upsertGenerator(generator) <= 0L, ErrorCode.DB_ERROR);

			// The band clock is set before any other configuration is sent.
			ks.setActiveBandTimeToHostTime();
			ctx.msg = SyncStep.SENT_TIME;
			throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);

			ks.sendLocation();


			// bandRegisters is null in a fresh context, so this step runs only if a listener
			// filled it in during an earlier callback.
			if (ctx.bandRegisters != null && ctx.bandRegisters.length != 0) {
				ks.sendRegisterSet(ctx.bandRegisters.length / 2, ctx.bandRegisters);
				ctx.msg = SyncStep.SENT_REGISTER_SET;
				throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);
			}
			ks.setFilter(ctx.filter);
			ctx.msg = SyncStep.SENT_FILTER;
			throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);

			ks.sendAlarms(generator);
			ks.sendAlerts();
			ks.sendGoals();
			ks.sendNaps();
			ks.sendDeleteNotes(generator);

			ctx.msg = SyncStep.SENT_ALARMS_ALERTS_GOALS;
			throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);

			// The returned CalibrationManager is needed by getRecords below.
			final CalibrationManager cm = ks.calibrate(generator);
			ctx.msg = SyncStep.CALIBRATED;
			throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);
			

			// Determine the recordId from the last received record.
			long xferRecId = SYNC_SEED_ALL;
			// Example: if generator.lastRecordId() is 41, SYNC_SEED_NEW starts the pull at record
			// 42.
			switch(lastRecord) {
				case SYNC_SEED_NEW:
					xferRecId = generator.lastRecordId() + 1;
					break;
				case SYNC_SEED_ALL:
					xferRecId = SYNC_SEED_ALL; // Used to trigger a full sync on the band.
					break;
				default:
					xferRecId = lastRecord;
					break;
			}

            // This method can modify the xferRecId parameter.
            final TrackedValue tVal = new TrackedValue(xferRecId);
			ks.maybeChangeRecordIdForTimeLimit(ctx.recordStartTime, tVal);
	        // The unboxing requires TrackedValue to still hold a Long after the call.
	        xferRecId = (Long)tVal.get();
			
			
			// The kitchenSyncNotify* callbacks cast this cookie, so index 0 must stay the
			// SyncContext and index 1 the ProgressListener.
			final Object[] cookie = new Object[2];
			cookie[0] = ctx;
			cookie[1] = progListener;
	        ks.getRecords(Synchronizer.this, cookie, generator, cm, xferRecId);
			ks.sendTodayData(generator);
		} catch (SyncException ex) {
			// Every step failure and every listener abort arrives here as a SyncException, and its
			// code is returned after closing.
			Synchronizer.log.error("Sychromesh error/cancel: " + ex.err, ex);
			return closeAndExit(ex.err);
		}
		Synchronizer.log.info("Sychromesh exit OK");
		return closeAndExit(ErrorCode.NOERR);
	}

    /**
     * Called for each record pulled. An abort throws SyncException so the pull unwinds back into
     * go(). callbackErrorCode is reset to CANCEL each time so a code set for an earlier record is
     * not reused.
     */
    @Override
    public void kitchenSyncNotifyCooked(Record rec, int percentCompleted, boolean last, Object cookie) throws SyncException {
		final Object[] objs = (Object[]) cookie;
		final SyncContext ctx = (SyncContext) objs[0];
		final ProgressListener progListener = (ProgressListener) objs[1];
		ctx.msg = SyncStep.PULLING_RECORDS;
		ctx.callbackErrorCode = ErrorCode.CANCEL;
		ctx.rec = rec;
		ctx.percentRecordXferDone = percentCompleted;
		ctx.last = last;
		// throw if the client requests so
		throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);
    }

    /**
     * Reports SENT_GOODBYE at 100 percent, closes the services, then reports TERM. A failed close
     * is thrown as a SyncException.
     */
    @Override
	public void kitchenSyncNotifySyncTimeRange(EpochPeriod range, Object cookie) throws SyncException {
        final Object[] objs = (Object[]) cookie;
        final SyncContext ctx = (SyncContext) objs[0];
        final ProgressListener progListener = (ProgressListener) objs[1];
        ctx.syncRange = range;
        ctx.msg = SyncStep.SENT_GOODBYE;
        ctx.percentRecordXferDone = 100;
        throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);
		
		throwIfErr(services.close());
        ctx.msg = SyncStep.TERM;
        throwIf(!progListener.progressUpdated(ctx), ctx.callbackErrorCode);
	}

    @Override
	public void notifyFirmwareDownloadProgress(int percentCompleted) {
		// ignore
	}

	/**
	 * Resets the band.
	 *
	 * @return NOERR on success, otherwise the error of the failed reset.
	 */
	public ErrorCode resetBand() {
		ErrorCode err = ErrorCode.NOERR;
		try {
			ks.resetBand();	
		} catch (SyncException e) {
			err = e.err;
			Synchronizer.log.error("Sychromesh reset error/cancel: " + e.err, e);
		}

		return err;
	}
	
	/**
	 * Resets the band associated with the given generator.
	 *
	 * @return NOERR on success, otherwise the error of the failed reset.
	 */
	public ErrorCode resetBand(Generator g) {
		ErrorCode err = ErrorCode.NOERR;
		try {
			ks.resetBand(g);	
		} catch (SyncException e) {
			err = e.err;
			Synchronizer.log.error("Sychromesh reset with generator error/cancel: " + e.err, e);
		}
		
		return err;
	}

	/**
	 * Only the first call reaches services.cancel(). Nothing in this class clears the flag, so
	 * later calls do nothing.
	 */
	public void cancel() {
		if(!this.cancel) {
			this.cancel = true;
			this.services.cancel();
		}
	}
	
	public BandStats stats() {
		return this.services.stats();
	}

    /**
     * Used on every exit from go() after open succeeded. The result of close() is ignored so that
     * the caller still gets err.
     */
    private ErrorCode closeAndExit(ErrorCode err) {
        services.close();
        return err;
    }

    private ErrorCode goodbyeCloseAndExit(ErrorCode err) {
        services.goodbye();
        return closeAndExit(err);
    }

	/**
	 * Writes the smart alarms, goal, alert and nap settings of the indicated
	 * user to the currently connected band.
	 *
	 * @return the first failing code of the band send calls, or DB_ERROR
	 * if the user could not be read from the database
	 */
	private ErrorCode sendAlarmsAlertsAndGoals(long userId) {

        ErrorCode err;
        
        User u = this.store.userStore().getUserById(userId);

        if (u == null) {
            err = ErrorCode.DB_ERROR;
        }
		else {
            GoalConfig gc = new GoalConfig();
            gc.type = (byte)u.goal.type().value();
            gc.startTimeMins = u.goal.startTimeMins();
            gc.stopTimeMins = u.goal.stopTimeMins();
            gc.yellowFlashThreshold = u.goal.thresholdPartialComplete();
            gc.greenFlashThreshold = u.goal.thresholdMajorityComplete();
            gc.greenSolidThreshold = u.goal.thresholdCompleted();

            AlarmList alarmList = u.alarms.alarmsOfType(1);

            AlertConfig ac = new AlertConfig();
            ac.type = (byte)u.alert.type().value();
            ac.dayMask = (byte)u.alert.dayMask();
            ac.startTimeMins =  u.alert.startTimeMins();
            ac.stopTimeMins = u.alert.stopTimeMins();
            ac.durationMins = u.alert.durationMins();
            ac.threshold = u.alert.threshold();

            NapConfig np = new NapConfig();
            np.defaultDurationSecs = u.nap.useCalculatedDuration() ?
                            u.nap.calculatedDurationSecs() :
                            u.nap.defaultDurationSecs();
            np.maxDurationSecs = u.nap.maxDurationSecs();

			err = services.sendSmartAlarmConfig(alarmList);
			if (err == ErrorCode.NOERR) {
				err = services.sendGoalConfig(gc);
				if (err == ErrorCode.NOERR) {
					err = services.sendAlertConfig(ac);
					if (err == ErrorCode.NOERR) {
						err = services.sendFullpowerNapConfig(np);
					}
				}
			}
		}
		return err;
	}

	
	private ErrorCode sendDeleteNotes(long userId)
	{
		final RecordingCursor cc = this.store.recordingStore().deletedRecordings(userId);
        if (cc == null) {
            throw new AssertionError();
        }
		while(cc.moveToNext()) {
			final Recording n = cc.recording();
			this.services.markRecordingDeleted(n.getUniqueId());
		}
		cc.close();
		return ErrorCode.NOERR;
	}
	
	/**
	 * Apply the array values listed in 'bandRegisters' to the corresponding
	 * control registers of the band.
	 *
	 * @return Returns NOERR if able to set all of the listed controlRegisters,
	 * or returns the first failure code of the set failures (further sets in
	 * the list will be unattempted but just skipped
	 */
	private ErrorCode sendRegisterSet(int[] bandRegisters) {
		ErrorCode err = ErrorCode.NOERR;

		final int count = bandRegisters.length;
		for (int i = 0; i < count && err == ErrorCode.NOERR; i += 2)
        {
			Synchronizer.log.info("Setting register: " + bandRegisters[i] + " to " + bandRegisters[i + 1]);
			err = services.setControlRegister(
					bandRegisters[i],
					bandRegisters[i + 1]);
		}
		return err;	
	}

	/**
	 * Compares the UUID of the band filesystem (control register 19) with the
	 * one saved in the generator. On a mismatch the generator is invalidated
	 * and replaced by a new one; an empty saved UUID is filled in from the band.
	 * 
	 * @return DB_ERROR if the database could not be updated, otherwise NOERR.
	 */
	private ErrorCode checkFilesystemUuid(String path, long generatorId) {
		ErrorCode syncErr = ErrorCode.NOERR;

        GeneratorStore genStmt = this.store.genStore();
        // Get the generator from the database.
        Generator gen = genStmt.getGeneratorById(generatorId);
        int genFsUuid = gen.uuidFs();
        boolean emptyUuid = false;
		final int [] bandFsUuid = new int[1];

        // register 19 holds the band filesystem UUID
        ErrorCode err = services.getControlRegister((byte) 19, bandFsUuid);
        if(err != ErrorCode.NOERR || bandFsUuid[0] == 0) {
            emptyUuid = true;
        }

        if(!emptyUuid && genFsUuid != 0 && genFsUuid != bandFsUuid[0]) {
            gen = new DataAccessManager(this.store).invalidateAndNewGenerator(gen);
            
            if(gen == null || !gen.ok()) {
                Log.d("BKC DEBUG", "FAILURE 1");
                syncErr = ErrorCode.DB_ERROR;
                emptyUuid = true;
            }
            genFsUuid = 0;
        }

		// empty UUID and this is the right time to save it, do so and continue
		if(!emptyUuid && genFsUuid == 0) {
			gen.setUuidFs(bandFsUuid[0]);
			if(genStmt.upsertGenerator(gen) <= 0L) {
                Log.d("BKC DEBUG", "FAILURE 2");
                syncErr = ErrorCode.DB_ERROR;
            }
		}

        return syncErr;
	}

	private ErrorCode sendLocation() {
		ErrorCode ok = ErrorCode.NOERR;

		if (this.currentLocation != null && this.currentLocation.coordValid) {
			ok = this.services.storeLocation(this.currentLocation.latitude, this.currentLocation.longitude, 0.0);
		}

		if (ok != ErrorCode.NOERR) {
			// A failed location send does not stop the sync.
			Synchronizer.log.info("Send location to band failed (" + ok.toString() + ")...continuing anyway");
			ok = ErrorCode.NOERR;
		}

		return ok;
	}
	
	private static int gmtEpochNow() {
		return (int)(System.currentTimeMillis() / 1000L);
	}
	
	private boolean newRecordFromBand(Record record, int percentRecordXferDone, boolean last) {
        ErrorCode err;
        
        final long[] lastSeenRecId = new long[1];
        // The record is processed before the cancel check, so it is stored even when the sync has
        // been cancelled.
        err = this.job.dbInserter.processRecord(record, last, lastSeenRecId);
        this.job.lastRecordSeen = lastSeenRecId[0];
        
        SyncContext ctx = new SyncContext();

        if(this.cancel) {
        	return false;
        }
        
        ctx.msg = SyncStep.PULLING_RECORDS;
        ctx.callbackErrorCode = ErrorCode.CANCEL;
        ctx.rec = record;
        ctx.percentRecordXferDone = percentRecordXferDone;
        ctx.last = last;
        
		// A listener abort sets the job result to CANCEL, replacing processRecord's own error.
		if (!this.job.callback.progressUpdated(ctx)) {
			this.job.result = ErrorCode.CANCEL;
			return false;
		}

		this.job.result = err;

		// Stops on either this record's error or an error the inserter still reports from earlier.
		if(err != ErrorCode.NOERR || this.job.dbInserter.getLastError() != ErrorCode.NOERR) {
			return false;
		}
		
		return true;
	}
	
    BandServices svc() {
        return this.services;
    }
    
    ActivityStore2 store() {
        return this.store;
    }
    
	/**
	 * Callback for when a new {@link Record} is obtained from the band.
	 * @param record The new record that has been obtained.
	 * @param percentRecordXferDone The percent completed.
	 * @param last True if this is the last record in the sync.
	 * @return True if the record was processed successfully, false if not.
	 */
	public boolean processRecord(Record record, int percentRecordXferDone, boolean last) {
		// Returning false tells the caller to stop delivering records. With no sync session (job
		// unset) there is no inserter to store the record, so it is refused.
		return this.job != null && this.newRecordFromBand(record, percentRecordXferDone, last);
	}
}
