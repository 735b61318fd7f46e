/*
 * Configures a band device through BandServices and pulls its recorded data into the local store.
 * Most methods read user or band settings from the ActivityStore2, write them to the band as
 * control registers or config objects, and turn any ErrorCode other than NOERR (sometimes also
 * tolerating NAK) into a SyncException. Many methods first push the scaler field into the static
 * Timeout.setTimeoutScaler before talking to the device. getRecords stores a DbInserter, listener
 * and blob in fields and passes this object to services.getMultipleRecordsRaw as the
 * RecordListener. The callbacks notifyRecord, startReqRecords and hereComeRecords then forward
 * into that inserter, so they rely on those fields being set for the duration of the call.
 */
package com.telnonex.synchromesh;

import com.telnonex.m.settings.RecordFilter;

import com.telnonex.common.DailyTotals;
import com.telnonex.common.TimezoneInfo;
import com.telnonex.m.settings.DstState;
import com.telnonex.m.a.settings.DeviceInfoResponse;
import com.telnonex.info.records.Record;
import com.telnonex.logging.Logger2;
import com.telnonex.core.values.Holder;
import com.telnonex.core.values.Pair2;
import com.telnonex.core.values.TrackedValue;
import com.telnonex.data.ActivityRule;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.ActivityWindow;
import com.telnonex.data.AlarmList;
import com.telnonex.data.ConnectionType;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.DurationSettings;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorStore;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.MeasurementSite;
import com.telnonex.data.Recording;
import com.telnonex.data.RecordingCursor;
import com.telnonex.data.RecordList;
import com.telnonex.data.SyncState;
import com.telnonex.data.TimeUtils;
import com.telnonex.data.TimeZoneInfo;
import com.telnonex.data.TimeZoneStore;
import com.telnonex.data.User;
import com.telnonex.synchromesh.BandServices.HelloInfo;
import com.telnonex.synchromesh.BandServices.Timeout;

import java.util.ArrayList;

/**
 * Acts as the RecordListener handed to BandServices during getRecords, so the record callbacks at
 * the end of the class run only while a record download is in progress.
 */
public class BandConfigurator implements RecordListener {

	private static final Logger2 log = Logger2.getLogger(BandConfigurator.class); 

	private final BandServices services;
	private final GeoLocation loc;
	private final ActivityStore2 dataStore;

	/**
	 * Multiplier pushed into the static Timeout scaler at the start of most device calls. It
	 * starts at 1.0 and is changed only through setTimeoutScaler.
	 */
	private double scaler;  // timeout scaling

	/**
	 * Set by getRecords before the download starts and set back to null after pending writes
	 * finish; the RecordListener callbacks dereference it without a null check.
	 */
	private DbInserter inserter;
	/**
	 * Listener and blob of the current getRecords call; the callbacks pass the blob back to this
	 * listener unchanged.
	 */
	private SyncListener listener;
	private Object callbackBlob;

	public BandConfigurator(ActivityStore2 store, BandServices bs, GeoLocation loc) {
		this.dataStore = store;
		this.services = bs;
		this.loc = loc;

		scaler = 1.0;
	}

	void checkPromiscuity(Generator bandObj, Timeout... passedTimeout)
			throws SyncException {

		// The same optional-timeout pattern recurs below: the first vararg is used, any further
		// ones are ignored, and an empty call gets a default Timeout.
		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);

		// We need the WiSe Token
		
		final User user = dataStore.userStore().defaultUser();
		// Without a default user there is no token to compare, so the check fails as a DB error.
		if( user == null ) throw new SyncException(ErrorCode.DB_ERROR);
		// The token is the low 16 bits of the hashCode of the user's uuid, so it can be compared
		// with the 16-bit register read below. For example, a hashCode of 0x12345678 gives 0x5678.
		final int appWiSeToken = ( user.uuid().hashCode() & 0x0000ffff);
	
		// Reads the token last written to the band, from register 100.
		final int bandWiSeToken = getSyncStateReg(timeout);
		
		// A mismatch means the band's register holds a token other than this user's.
		if( appWiSeToken != bandWiSeToken ){
			log.info("Promiscuity check: Device has been UNFAITHFUL (me != them -> 0x%x != 0x%x)",appWiSeToken,bandWiSeToken);

			// somebody else has synced this band,
			// so flag EVERYTHING as dirty so it gets resynced into the band
			// by subsequent calls
			bandObj.setAllDirty();
			// The dirty flags are persisted before the new token is written to the band. If the
			// token write fails, the next check still sees a mismatch and marks everything dirty
			// again. An upsert result of 0 or less is treated as a database failure.
			if( dataStore.genStore().upsertGenerator(bandObj) <= 0L ) {
				throw new SyncException(ErrorCode.DB_ERROR);
			}
			log.info("Everything set dirty: %s",bandObj.dirtyString());

			// store our token on the band
			setSyncStateReg(appWiSeToken,timeout);
			log.info("Updated hash saved on device");

		} else {
		    // Ah, nothing to do here. On we go.
			log.info("Promiscuity check: Device has been faithful (me == them -> 0x%x == 0x%x)",appWiSeToken,bandWiSeToken);
		}

		return;
	}

	public void sendLocation(Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		// When the location is invalid, nothing is sent and the method returns without an error.
		if (loc.coordValid) {
			ErrorCode err = services.storeLocation(loc.latitude, loc.longitude, 0.0D, timeout);
			if (err != ErrorCode.NOERR) {
				throw new SyncException(err);
			}
		} else {
			log.info("Current location is not valid, did NOT try to send");
		}
		
	}

	public void setActiveBandTimeToHostTime(Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		ErrorCode err = services.setActiveBandTimeToHostTime(timeout);
		
		if (err != ErrorCode.NOERR) {
			throw new SyncException(err);
		}
	}

	/*
	 * Set some register values, given as register/value pairs
	 */
	public void sendRegisterSet(int count, int[] kvp, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);

		// count is the number of register/value pairs, so it needs 2*count ints. For example,
		// count 3 uses kvp[0..5] and needs kvp.length of at least 6; any extra entries are
		// ignored, and a count of 0 or less sends nothing.
		int arraySz = count * 2;
		if( arraySz > kvp.length ) {
			throw new IllegalArgumentException();
		}
		
		for( int i=0; i<arraySz; i+=2 ){
			// Each pair is a separate register write. The loop stops at the first failure, and the
			// writes made before it stay applied on the band.
			ErrorCode err = services.setControlRegister(kvp[i+0], kvp[i+1], null,new Timeout[]{timeout});
			if( err != ErrorCode.NOERR ) {
				throw new SyncException(err);
			}
		}
	}

	/*
	 * Read the 16-bit value of the sync state register
	 */
	public int getSyncStateReg(Timeout... passedTimeout) throws SyncException {

		// Unlike most methods here, this does not set the timeout scaler.
		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		final int REG = 100;
		int[] val = new int[1];
		ErrorCode err = services.getControlRegister((byte)REG, val, timeout);
		// A NAK is tolerated. The result is then whatever val[0] holds, which is 0 if the services
		// call left the array untouched.
		if( err != ErrorCode.NOERR && err != ErrorCode.NAK ) {
			throw new SyncException(err);
		}
		// Only the low 16 bits are kept. For example, 0x12345 becomes 0x2345.
		return (val[0] & 0x0ffff);

	}

	/*
	 * Set the 16-bit value of the sync state register
	 */
	public void setSyncStateReg(int synchStateRegVal, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		final int REG = 100;
		// Uses the same register 100 as getSyncStateReg; a NAK on the write is also tolerated.
		ErrorCode err = services.setControlRegister(REG, synchStateRegVal, null, new Timeout[]{timeout});
		if( err != ErrorCode.NOERR && err != ErrorCode.NAK ) {
			throw new SyncException(err);
		}
	}
	
	/*
	 * Test a 16-bit register value for a mask
	 */
	public void testRegisterBit(int regHold,int bit,Holder<Boolean> val,Timeout... passedTimeout) throws SyncException {

		// The default here is Timeout(4), not the plain Timeout used by most other methods.
		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout(4);

		Timeout.setTimeoutScaler(scaler);
		
		// regHold is cast to a byte for the read below, so 256 and above are rejected. These
		// AssertionErrors are thrown explicitly, so they fire whether or not JVM assertions are
		// enabled.
		if( regHold >= 256 ) {
			throw new AssertionError();
		}
		// bit is a mask, not a bit index; any value up to 0xffff is accepted.
		if( bit > 0xffff ) {
			throw new AssertionError();
		}
		if( val == null ) {
			throw new AssertionError();
		}
		
		int[] reg = new int[1];
		ErrorCode err = services.getControlRegister((byte)regHold,reg,timeout);
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}

		// call success if this bit is on
		boolean gotval = ( reg[0] & bit ) != 0;

		// The result is true when any bit of the mask is set. For example, a register value of
		// 0x31 with mask 0x10 gives true, and 0x21 gives false.
		val.set(gotval);
		
	}

	public void setClearNotifyBit(int bit, boolean set, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout(4);

		Timeout.setTimeoutScaler(scaler);
		
		if( bit > 0xffff ) {
			throw new AssertionError();
		}
	
		ErrorCode err;
		// Setting and clearing use two separate registers, 36 and 37, each taking the mask as its
		// value, rather than a read-modify-write of one register.
		if (set) {
			// set bit
			err = services.setControlRegister(36,bit,null,new Timeout[]{timeout});
			if( err != ErrorCode.NOERR ) {
				throw new SyncException(err);
			}
		} else {
			// clear bit
			err = services.setControlRegister(37,bit,null,new Timeout[]{timeout});
			if( err != ErrorCode.NOERR ) {
				throw new SyncException(err);
			}
		}
		
	}

	public boolean vibrateOnLoss(Timeout... passedTimeout) throws SyncException {

		final int FIP_RSSI_NOTIFY = 0x00000010;

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		Holder<Boolean> val = new Holder<Boolean>();
		// The state is read from register 35, while setVibrateOnLoss changes it through registers
		// 36 and 37.
		testRegisterBit(35,FIP_RSSI_NOTIFY,val);
		// testRegisterBit either fills val or throws, so the unboxing here does not see a null.
		return val.get();
		
	}

	public void setVibrateOnLoss(boolean vibrate, Timeout... passedTimeout) throws SyncException {

		final int FIP_RSSI_NOTIFY = 0x00000010;

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		setClearNotifyBit(FIP_RSSI_NOTIFY,vibrate,timeout);
		
	}

	/*
	 * Send the filter to the band
	 */
	public void setFilter(RecordFilter filter, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		ErrorCode err = services.setFilter(filter, null, timeout );
		// A NAK from the band is accepted here rather than failing the sync.
		if( err != ErrorCode.NOERR && err != ErrorCode.NAK ) {
			throw new SyncException(err);
		}

	}

	/*
	 * Program smart alarms
	 */
	public void sendAlarms(Generator bandObj, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		final User user = dataStore.userStore().defaultUser();
		if( user == null ) throw new SyncException(ErrorCode.DB_ERROR);
		final AlarmList smartAlarmList = user.alarms().alarmsOfType(1);

		// The alarm list is sent first; if that fails, the snooze register is not touched.
		ErrorCode err = services.sendSmartAlarmConfig(smartAlarmList,timeout);
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}

		// The snooze time is written only over a BLE channel and is capped at 255 (for example,
		// 300 becomes 255). The result is only logged, so a failure does not abort the call.
		if (bandObj.syncChannelType() == ConnectionType.BLE ) {
			// set snooze time
			int snoozeMins = Math.min(255,user.snoozeDurMins());
			ErrorCode err2 = services.setControlRegister(50,snoozeMins,null,new Timeout[]{timeout});
			log.info("Set duration result "+err2);
		}
			
	}

	/*
	 * Send alerts config
	 */
	public void sendAlerts(Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		final User user = dataStore.userStore().defaultUser();
		if( user == null) throw new SyncException(ErrorCode.DB_ERROR);

		// zero-base it all
		AlertConfig conf = new AlertConfig();

		// When alerts are disabled, the config is sent with the defaults of a new AlertConfig. The
		// byte casts keep only the low 8 bits of type and dayMask.
		if( user.alert().enabled() ) {
			// assignments
			final ActivityRule userconf = user.alert();
			conf.type = (byte)userconf.type().value();
			conf.dayMask = (byte)userconf.dayMask();
			conf.startTimeMins = userconf.startTimeMins();
			conf.stopTimeMins = userconf.stopTimeMins();
			conf.durationMins = userconf.durationMins();
			conf.threshold = userconf.threshold();
		}

		// send what we have
		ErrorCode err = services.sendAlertConfig(conf,timeout);
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}
		return;

	}

	/*
	 * Send goals config
	 */
	public void sendGoals(Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		final User user = dataStore.userStore().defaultUser();
		if( user == null ) throw new SyncException(ErrorCode.DB_ERROR);

		// zero-base it all
		GoalConfig conf = new GoalConfig();
		
		// assignments
		final ActivityWindow goal = user.goal();
		conf.type = (byte)goal.type().value();

		conf.startTimeMins = goal.startTimeMins();
		conf.stopTimeMins = goal.stopTimeMins();
		conf.yellowFlashThreshold = goal.thresholdPartialComplete();
		conf.greenFlashThreshold = goal.thresholdMajorityComplete();
		conf.greenSolidThreshold = goal.thresholdCompleted(); 

		// send
		ErrorCode err = services.sendGoalConfig(conf,timeout);
		// If the main goal config fails, the sleep goal is not attempted.
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}

        // configure sleep goal (in minutes, rounded)
		// only if the device supports it
		if( services.deviceProtoSupport().sleepGoal() ) {
			 // Converts seconds to minutes, rounding to the nearest minute. For example, 450 s
			 // gives 480/60 = 8, and 449 s gives 479/60 = 7.
			 int thresh = (goal.sleepSecs() + 30) / 60;
	         err = services.sendSleepGoal(thresh);
	         if( err != ErrorCode.NOERR ) {
	        	 throw new SyncException(err);
	         }
		}	else {
			log.info("Device doesn't support set sleep goal - skipped");
		}
			

	}

	/*
	 * Send naps config
	 */
	public void sendNaps(Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		final User user = dataStore.userStore().defaultUser();
		if( user == null) throw new SyncException(ErrorCode.DB_ERROR);

		final NapConfig conf = new NapConfig();
		
		final DurationSettings userconf = user.nap();
		// The calculated duration takes precedence over the default whenever useCalculatedDuration
		// is set.
		conf.defaultDurationSecs =
			userconf.useCalculatedDuration() ? userconf.calculatedDurationSecs() : userconf.defaultDurationSecs();
		conf.maxDurationSecs = userconf.maxDurationSecs();

		ErrorCode err = services.sendFullpowerNapConfig(conf,timeout);
		if( err != ErrorCode.NOERR ){
			throw new SyncException(err);
		}
			
	}

	public void sendSleepStopStepThreshold(Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		final User user = dataStore.userStore().defaultUser();
		if( user == null ) throw new SyncException(ErrorCode.DB_ERROR);

        final int sleepStopStepThreshold=user.sleepStopStepThreshold();

        final int REGISTER=0x31; // 49
        
		// The threshold goes straight into register 0x31 with no range check.
		ErrorCode err=services.setControlRegister(REGISTER,sleepStopStepThreshold,null,new Timeout[]{timeout});

		// NAK is okay - older firmwares don't support this register
		if( err == ErrorCode.NAK ) {
			log.warn("sendSleepStopStepThreshold got NAK, assuming old firmware and ignoring error");
			// A NAK is turned into success, so only other errors abort.
			err = ErrorCode.NOERR;
		}
    	if( err != ErrorCode.NOERR ) {
    		throw new SyncException(err);
    	}
        
	}
	
	/*
	 * Send the deletion notes of this band's recordings to the band
	 */
	public void sendDeleteNotes(Generator bandObj, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();
		
		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		// Retrieve all deleted records associated with this band from the database
		final RecordingCursor curs = dataStore.recordingStore().deletedRecordings(bandObj.dbid());
		// A null cursor is treated as a database failure.
		if( curs == null ) {
			throw new SyncException(ErrorCode.DB_ERROR);
		}
	
		// The rows are copied out and the cursor is closed before any device traffic starts.
		final ArrayList<Recording> flat = curs.vector();
		curs.close();
		
		// Send deleted records to band for deletion/cancellation as required
		for( int i=0; i<flat.size(); i++) {
			// Each deleted recording is marked by its unique id. The loop stops at the first
			// failure, and the records already marked stay marked on the band.
			ErrorCode err = services.markRecordingDeleted(flat.get(i).getUniqueId(),timeout);
			if( err != ErrorCode.NOERR ) {
				throw new SyncException(err);
			}
			
			try {
				// Pauses 100 ms between marks. An interrupt only cuts that pause short; the loop
				// continues.
				Thread.sleep(100);
			} catch( InterruptedException e ){
				// nothing
			}

		}
	
	}
	
	/*
	 * Restore today's totals so far on the band
	 */
	public void sendTodayData(Generator bandObj, Timeout... passedTimeout) throws SyncException {

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		log.info("Try to restore today");
		
		// When the feature is unsupported, the method returns before the scaler is set or the
		// database is touched.
		if( !services.deviceProtoSupport().restoreToday() ) {
			log.info("Device doesn't support restore today data");
			return;
		}
		
		log.warn("Device supports it. So here we go.");
		
		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		final DailyTotals totals = new DailyTotals();
		final DataAccessManager dataAccess = new DataAccessManager(dataStore);

		// Fills totals with today's sums for this band from the database; false is reported as a
		// DB error.
		if(!dataAccess.getTodayDataSoFar(totals,bandObj) ) {
			throw new SyncException(ErrorCode.DB_ERROR);
		}
		
		ErrorCode err = services.restoreTodayData(totals,timeout);
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}

		log.info("Restored steps: %d calories: %d distance: %d sleepMins: %d",totals.totalDaySteps,totals.totalDayCalories,totals.totalDayDistanceM,totals.totalDaySleepMins);
		
	}

	public void sendNextDstChange(Generator bandObj, Timeout timeout) throws SyncException {
		
		if( services.deviceProtoSupport().nextDstChange() ) {

			log.info("Sending time of next DST change");

			// timeout scaler
			Timeout.setTimeoutScaler(scaler);
			
			// get next DST change
			final DstState dstState = new DstState();
			// Failing to compute the next DST change is a general error, and nothing is sent.
			if( !TimeUtils.nextDaylightSavingTimeChange(dstState) ) {
				throw new SyncException(ErrorCode.GENERAL_ERR);
			}
			log.info(dstState.toString());

			// The band is updated before the database. If the upsert below fails, the band already
			// holds the new DST state.
			ErrorCode err = services.setNextDstChange(dstState);
			if( err != ErrorCode.NOERR ) {
				throw new SyncException(err);
			}
			
			bandObj.setNextDstChange(dstState);
			if( dataStore.genStore().upsertGenerator(bandObj) <= 0L ) {
				throw new SyncException(ErrorCode.DB_ERROR);
			}
		
		} else {
			log.info("Device doesn't support setting time of" +
					"next DST change");
		}

	}

	
	/*
	 * This is for preferred timezones implementation
	 */
	public void sendPreferredTimezones(Generator bandObj, Timeout timeout) throws SyncException {

		log.info("Try to send preferred timezones");
		
		// Sending requires both device support and the band's own preferredTimezonesEnabled flag.
		if( services.deviceProtoSupport().preferredTimezones() ) {

			log.info("Device supports it...");

			if( bandObj.preferredTimezonesEnabled().bool() ) {

				log.info("...and app has it switched ON, so here we go.");
				
				final TimeZoneStore tzStore = new TimeZoneStore(dataStore);

				final RecordList infos = tzStore.timezoneInfoVectorForTransmission(bandObj);
				// An empty list raises an AssertionError, not a SyncException, so callers that
				// catch only SyncException will not catch it.
				if( infos.size() == 0 ) {
					// This is insane
					log.warn("WTF?? timezone info vector is empty!! Skip send.");
					throw new AssertionError("WTF?? timezone info vector is empty!! Skip send.");
				}

				// copy to device config objects
				final TimezoneInfo tzInfosC[] = new TimezoneInfo[infos.size()];
				
				for( int i=0; i<tzInfosC.length; ++i ) {
					final TimeZoneInfo info = infos.get(i);
					// Each stored TimeZoneInfo is converted to a device TimezoneInfo in the same
					// order as the list.
					tzInfosC[i] = info.asTimeZoneConfig();
				}

				final ErrorCode err = services.setTimeZones(tzInfosC,timeout);
				if( err != ErrorCode.NOERR ) {
					throw new SyncException(err);
				}

				log.info("Sent TimeZoneInfos:");
				for( TimeZoneInfo info : infos ) {
					log.info(info.toString());
				}

			} else {
				log.info("...but app has it switched OFF, so skipping.");
			}
		
		} else {
			log.info("Device doesn't support setting of preferred timezones");
		}

	}

	public void sendSleepMeasurementDetails(Generator bander, Timeout... options) throws SyncException {
		
		final MeasurementSite site = bander.sleepMeasurementSite();
		// The site stored on the band object decides whether anything is sent; UNSUPPORTED returns
		// quietly.
		if( site == MeasurementSite.UNSUPPORTED ) {
			log.info("Device does not support setting sleep measurement details");
			return;
		}
		sendSleepMeasurementDetails(site,bander,options);

	}
	
	public void sendSleepMeasurementDetails(MeasurementSite site, Generator bander, Timeout... options) throws SyncException {

		// Guards direct callers of this overload, which can pass any site.
		if( site == MeasurementSite.UNSUPPORTED ) {
			log.warn("Measurement site value of 'unsupported' passed to setSleepMeasurementDetails, doing nothing");
			return;
		}

		// first battle is to make sure the FW supports it
		// try it
		final int REGISTER=0x37; // 55
		final int SITE = site.value();
		
		// set measurement site register
		ErrorCode err = services.setControlRegister(REGISTER,SITE);
		if( err == ErrorCode.NAK ) {
			log.info("Device does not support setting sleep measurement details (sez Device NAK)");
			return;
		} else {
	    	if( err != ErrorCode.NOERR ) throw new SyncException(err);
		}
		
		// Wrist and pajama clip both select value 1 in register 58. Pillow clip selects 0 and also
		// writes 50 to register 59. Any other site leaves registers 58 and 59 unchanged.
		if( site == MeasurementSite.WRIST || site == MeasurementSite.PAJAMA_CLIP ) {
			
		    // set sleep "valuation type" - classic
			log.info("Setting sleep measurement type to "+site);
	        err=services.setControlRegister(58,1); // 1=wrist
	        if( err != ErrorCode.NOERR ) throw new SyncException(err);
	        
		} else if( site == MeasurementSite.PILLOW_CLIP ){
			
	        // pillow parameters
	        log.info("Setting sleep measurement type to pillow");
	        err=services.setControlRegister(58,0); // 0=pillow
	        if( err != ErrorCode.NOERR ) throw new SyncException(err);

	        err=services.setControlRegister(59,50);
	        if(err!=ErrorCode.NOERR) throw new SyncException(err);

		}

		// done
		return;
		
	}
	

	// read the hello info from the device
	// if its flags ask for it, send the stored hardware personality to the device
	public void sendHardwarePersonality(Generator bandObj) throws SyncException {
		final HelloInfo helloObj = new HelloInfo();

		// The hello exchange uses a fixed Timeout(5) and always runs, even when no personality
		// needs to be sent.
		ErrorCode err = services.hello(helloObj,false,new Timeout[]{new Timeout(5)});
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}

		// When any bit of this mask is set in the hello flags, every stored personality pair is
		// sent. The result of each send is not checked.
		if( ( helloObj.flags & 0x000240000) != 0 ) {
			for( Pair2<Integer,byte[]> pair : dataStore.getHardwarePersonality(bandObj) ) {
			    services.sendHardwarePersonality(pair.first,pair.second);
			}
		}

		return;

	}

	public CalibrationManager calibrate(Generator bandObj, Timeout... passedTimeout) throws SyncException {

		// A null band fails fast as a parameter error, before the scaler is set.
		if(bandObj==null){throw new SyncException(ErrorCode.PARAM_ERR);}

		Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout();

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);
		
		CalibrationManager calabra = new CalibrationManager(dataStore.userStore().defaultUserId(),services,dataStore,bandObj.dbid(),timeout);
	
		// calDirty tells the manager whether calibration data changed since it was last sent.
		ErrorCode err = calabra.calibrate(bandObj.calDirty());
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}
	
		// if it succeeded, clear out the cal bit in the generator db
		if( bandObj.calDirty() ) {
			bandObj.clearCalDirty();
			if( dataStore.genStore().upsertGenerator(bandObj) <= 0L ) {
				throw new SyncException(ErrorCode.DB_ERROR);
			}
		}
	

		return calabra;
		
	}

	public void resetBand() throws SyncException {

		// open
		ErrorCode err = services.open();
		// This overload opens the connection itself to learn the serial, then closes it before the
		// per-band reset reopens it.
		if( err != ErrorCode.NOERR ) {
			throw new SyncException(err);
		}

		// get the serial number
		log.info("resetBand() get serial number");

		String serialNumber = services.getDeviceSerialNumber();
		// An empty serial is treated as a communication failure.
		if( serialNumber.length() == 0 ) {
			throw new SyncException(ErrorCode.NOCOMM);
		}

		services.close();
		
		// find the device in the table
		Generator bandObj = dataStore.genStore().getGeneratorByIdentifier(serialNumber);
		// Only a known and ok() band can be reset; the per-band overload asserts ok() again.
		if( bandObj == null || !bandObj.ok() ) {
			throw new SyncException(ErrorCode.NOT_FOUND);
		}
	
		 
		// The flag is set only on this in-memory object. resetBand(bandObj) reads it and then
		// marks the band deleted in the database.
		bandObj.setDeleteAfterReset();

		// sleep 1 second
		try { Thread.sleep(1000); } catch( InterruptedException e ) { }
	
		resetBand(bandObj);

	}

	public void sendPreferredUIConfig(ArrayList preferredUIConfig,int numUIConfig, Timeout... passedTimeout) throws SyncException {

		log.info("Try to send preferred UI Config");

		if (services.deviceProtoSupport().preferredUIConfig()) {

			log.info("Device supports it...");
			// A fixed 60-unit timeout is used regardless of passedTimeout. When the feature is
			// unsupported, nothing is sent and no error is raised.
			Timeout timeout = new Timeout(60);

			services.setUIConfig(preferredUIConfig, numUIConfig, timeout);

		}
	}

	public void sendPreferredHRMDevice(String preferredHRMDevice,int numHRMDeviceLength, Timeout... passedTimeout) throws SyncException {

		log.info("Try to pair preferred HRM device ");

		if (services.deviceProtoSupport().preferredHRMDevice()) {

			log.info("Device supports it...");
			Timeout timeout = new Timeout(60);

			// The result of the pairing request is not checked.
			services.setHRMDevice(preferredHRMDevice,numHRMDeviceLength,timeout);

		}
	}
	public DeviceInfoResponse getHRMDeviceStatus(Timeout... passedTimeout) throws SyncException {

		log.info("Try to pair preferred HRM device ");

		if (services.deviceProtoSupport().getHRMDeviceStatus()) {

			log.info("Device supports it...");
			Timeout timeout = new Timeout(60);

			return services.getHRMDeviceStatus(timeout);		}
		// Returns null when the device lacks the feature, so callers must handle null.
		return null;
	}

	public void sendPreferredNotifConfig( ArrayList preferredNotifConfig,int numNotifConfig,String destAlias,String name, Timeout... passedTimeout) throws SyncException {

		log.info("Try to send preferred Notif Config");

		if (services.deviceProtoSupport().preferredNotifConfig()) {

			log.info("Device supports it...");
			Timeout timeout = new Timeout(60);

			// Uses the same fixed 60-unit timeout as the other preferred-config senders.
			services.setNotifConfig(preferredNotifConfig, numNotifConfig, destAlias, name, timeout);
		}
	}

	public void resetBand(Generator bandObj) throws SyncException {

		// this function expects the bandObj parameter to be fully populated
		if( !bandObj.ok() ) {
			// Thrown before the try block, so this AssertionError does not go through the
			// close-and-log handling below.
			throw new AssertionError();
		}

		try {

			log.info("Start band reset...");

			if (bandObj.syncChannelType() == ConnectionType.WIRED) {

				log.info("Start wired band erase...");

				ErrorCode err = services.open();
				if( err != ErrorCode.NOERR ) {
					throw new SyncException(err);
				}

				HelloInfo helloObj = new HelloInfo();

				
				err = services.hello(helloObj,false,new Timeout[]{new Timeout(5)});
				if( err != ErrorCode.NOERR ) {
					throw new SyncException(err);
				}
				
				// the actual band has to be present at this point
				if( !helloObj.deviceSerialNumber.equals(bandObj.serial()) ) {
					throw new SyncException(ErrorCode.NO_BANDS_FOUND);
				}

				Timeout timeout = new Timeout(60);


				// The erase is a write to register 4; its result is checked on the wired path.
				err = services.setControlRegister(4,0x00005777,null,new Timeout[]{timeout});
				if( err != ErrorCode.NOERR ) {
					throw new SyncException(err);
				}
				log.info("Back from band erase - set time");

				// The band clock is reset right after the erase, without the timeout used above.
				err = services.setActiveBandTimeToHostTime();
				if( err != ErrorCode.NOERR ) {
					throw new SyncException(err);
				}
				log.info("time set");

				// The band is marked deleted and renamed in the database only when
				// deleteAfterReset is set, as it is by the serial-based overload.
				if( bandObj.deleteAfterReset() ) {
					GeneratorStore genStore = dataStore.genStore();
					bandObj.setAsDeleted();
					bandObj.setName("USER RESET");
					log.info("inval gen");
					if( genStore.upsertGenerator(bandObj) <= 0L ) {
						throw new SyncException(ErrorCode.DB_ERROR);
					}
				}

				log.info("Reboot band...");
				// The reboot command's result and the close are not checked, so a failure here
				// still ends in "Reset Complete".
				services.setControlRegister(0x0000000F,0x00001337);
				services.close();

			} else if (bandObj.syncChannelType() == ConnectionType.BLE) {

				log.info("Start BLE band erase...");

				ErrorCode err = services.open();
				if( err != ErrorCode.NOERR ) {
					throw new SyncException(err);
				}

				Timeout timeout = new Timeout(60);

				// On BLE, the erase register is written with a different value, and the result is
				// not checked.
				services.setControlRegister(4,0x00006445,null,new Timeout[]{timeout});

				if( bandObj.deleteAfterReset() ) {
					GeneratorStore genStore = dataStore.genStore();
					bandObj.setAsDeleted();
					bandObj.setName("USER RESET");
					log.info("inval gen");
					if( genStore.upsertGenerator(bandObj) <= 0L ) {
						throw new SyncException(ErrorCode.DB_ERROR);
					}
				}

				services.close();

			} else {

				// Channel types other than WIRED and BLE are rejected.
				log.error("Don't know how to reset a band with this sync channel type: "+bandObj.syncChannelType());
				throw new SyncException(ErrorCode.UNSUPPORTED_DEVICE);
			}

			log.info("Reset Complete");

		} catch( SyncException e ) {
			// Any SyncException from either path closes the connection before being rethrown, so
			// the caller never inherits an open session.
			log.error("Error in resetBand: "+e.err,e);
			services.close();
			throw e;

		}

	}

	// This code sez: don't give me any data that was recorded before the time limit.
	// Leaves startId unchanged if the time limit doesn't require a change.
	public void maybeChangeRecordIdForTimeLimit(long startTimeMs, TrackedValue<Long> startId) throws SyncException {

		// A null holder is a parameter error.
		if( startId == null ) {
			throw new SyncException(ErrorCode.PARAM_ERR);
		}

		// A startTimeMs of 0 means no time limit. Otherwise the start only moves forward. For
		// example, with startId 500, a lookup result of 620 sets it to 620, while 400 leaves it at
		// 500.
		if( startTimeMs != 0 ) {
			final long recordId = recordIdForTime(startTimeMs);
			if( recordId > startId.get() ) {
				log.info("Using \"filtered\" record start");
				startId.set(recordId);
			}
		}

	}

	public long recordIdForTime(long unixTimeMs) {
		final long[] recordId = new long[1];
		final int[] recsAvail = new int[1];

		recordId[0] = 0L;
		// Milliseconds are truncated to whole seconds as an int (for example, 90,500 ms becomes
		// 90). The result code is ignored, so on failure the preset 0 is returned, which never
		// raises a non-negative start id.
		services.getAvailableRecordsAfterTime((int)(unixTimeMs / 1000L),recordId,recsAvail);

		return recordId[0];
	}

	public void getRecords(SyncListener syncListener, Object optionalBlob, Generator bandObj, CalibrationManager calabra,
		long startTimeMs, long endTimeMs,
		Timeout... passedTimeout) throws SyncException {

		// The first vararg is the overall timeout (default 15), and the second is the per-record
		// timeout (default 3).
		final Timeout timeout = (passedTimeout.length >= 1) ? passedTimeout[0] : new Timeout(15);
		final Timeout recordTimeout = (passedTimeout.length >= 2) ? passedTimeout[1] : new Timeout(3);

		// timeout scaler
		Timeout.setTimeoutScaler(scaler);

		DbInserter inserter = new DbInserter(dataStore,bandObj,calabra);
		// The inserter must start its sync before any record can arrive through the callbacks.
		if( !inserter.startSync() ) {
			throw new SyncException(ErrorCode.DB_ERROR);
		}
		// These fields must be set before getMultipleRecordsRaw runs, because it calls back into
		// this object's RecordListener methods.
		this.inserter = inserter;

		listener = syncListener;
		callbackBlob = optionalBlob;

		try {
			// Blocks until the download completes or fails; records arrive through notifyRecord
			// meanwhile.
			services.getMultipleRecordsRaw(this, startTimeMs, endTimeMs, timeout, recordTimeout);
		} catch( SyncException e ) {
			// if there was an error let's hope it wasn't a cancel
			log.error("getRecords() error/cancel: "+e.err,e);
			// end sync
			inserter.endSync(e.err==ErrorCode.CANCEL,false,null);

			// wait for pending writes
			inserter.flushAndNotify().blockUntilDone();

			// On failure, the sync is ended with a flag for whether the error was a cancel, and
			// pending writes are flushed. The field is cleared and consuming stopped before the
			// original exception is rethrown.
			this.inserter = null;
			inserter.stopConsuming();

			throw e;
		}

		final SyncState sync = new SyncState();
		// On success, endSync fills sync; false triggers the same cleanup and is reported as a DB
		// error.
		if( !inserter.endSync(true,true,sync) ) {
			inserter.flushAndNotify().blockUntilDone();
			this.inserter = null;
			inserter.stopConsuming();
			throw new SyncException(ErrorCode.DB_ERROR);
		}

		// wait for pending writes
		inserter.flushAndNotify().blockUntilDone();

		// i suppose we have to wait for queue empty before doing this
		this.inserter = null;
		// Pending writes are flushed and awaited before the field is cleared and consuming
		// stopped.
		inserter.stopConsuming();

		// "pass" syncstate variable MUST wait for db to be empty before calling.
		syncListener.kitchenSyncNotifySyncTimeRange(sync.r,optionalBlob);
	}
	
	public void getRecords(SyncListener syncListener,Object optionalBlob, Generator bandObj, CalibrationManager calabra,long startTimeMs) throws SyncException {
		// Long.MAX_VALUE leaves the end of the range open.
		getRecords(syncListener,optionalBlob, bandObj, calabra, startTimeMs, Long.MAX_VALUE);	
	}

	public void getRecords(SyncListener syncListener,Object optionalBlob, Generator bandObj, CalibrationManager calabra) throws SyncException {
		// A start time of 0 and an end of Long.MAX_VALUE request the full range.
		getRecords(syncListener,optionalBlob,bandObj,calabra,0,Long.MAX_VALUE);
	}

	/*
	 * Record processing callback
	 */
	@Override
	public void notifyRecord(Record rec, int recordsRemaining, boolean metaDataRecord) throws SyncException {
		// The record is handed to the inserter first, then reported to the listener with the blob
		// from getRecords.
		inserter.processRecord(rec,metaDataRecord,null);
		listener.kitchenSyncNotifyCooked(rec,recordsRemaining,metaDataRecord,callbackBlob);
	}

	/*
	 * Reflect datacom's req new batch for band back to app
	 */
	@Override
	public void startReqRecords(long recordId) throws SyncException {
		// A stored inserter error aborts the next batch request, so a database failure stops the
		// download at a batch boundary.
		ErrorCode err = inserter.peekLastError();
		if( err != ErrorCode.NOERR ) throw new SyncException(err);

		err = inserter.datacomRequestingMoreRecords(recordId);
		if( err != ErrorCode.NOERR ) throw new SyncException(err);
	}

	/*
	 * Tell the inserter that records are about to arrive
	 */
	@Override
	public void hereComeRecords() throws SyncException {
		// Any error from the inserter here aborts the download.
		ErrorCode err = inserter.hereComeRecords();
		if( err != ErrorCode.NOERR ) throw new SyncException(err);
	}

	/*
	 * Firmware download progress = progress received
	 */
	@Override
	public void notifyFirmwareDownloadProgress(int percToGo) {
		listener.notifyFirmwareDownloadProgress(percToGo);
	}
	
	public void setTimeoutScaler(double sc) {
		// Only stores the value; it takes effect the next time a method passes it to
		// Timeout.setTimeoutScaler.
		scaler = sc;
	}

}
