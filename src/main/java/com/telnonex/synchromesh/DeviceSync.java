/*
 * Drives one band sync by pairing calls to the band, made through the prober and configurator,
 * with the generator row kept in the activity store. hello reads device info and saves it. Each
 * *Dirty method reports a pending setting on the cached generator, and the matching *Sent method
 * reloads the row with refreshGen, clears the flag and saves it in one transaction. setGenerator
 * must be called before any method that uses the generator, and preRun sets the calibrator to
 * null, so calibrate has to run before getRecs. As a SyncListener it keeps the reported sync time
 * range and forwards record and firmware progress to the listener.
 */
package com.telnonex.synchromesh;

import com.telnonex.m.settings.RecordFilter;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.Generator;
import com.telnonex.data.TimeUtils;
import com.telnonex.m.settings.DstState;
import com.telnonex.info.records.Record;
import com.telnonex.m.a.settings.RecordFilterRequest;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.BandServices.Timeout;

import java.util.Calendar;

public class DeviceSync implements SyncListener
{
	private static final Logger2 log = Logger2.getLogger(DeviceSync.class);
	private final ActivityStore2 syncInterface;	/* Database interface */
	private Generator gen;	/* Fitness Tracker to sync devices */
	/**
	 * Overwritten by each time-range callback and zeroed by preRun.
	 */
	private final EpochPeriod syncTimePeriod = new EpochPeriod(0L, 0L);
	private final GeneratorProber generatorProxy; 
	private final BandConfigurator keySync;
	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	private int syncDaysBack;
	/**
	 * Starts as a manager over the store, is replaced by calibrate and set to null by preRun;
	 * getRecs needs it to report ok.
	 */
	private CalibrationManager calibrator;
	private final FirmwareProgressListener listener;

	
	
	
	public DeviceSync( ActivityStore2 as, BandConfigurator ks,
	                   GeneratorProber gp, FirmwareProgressListener l)
	{
		this.syncInterface = as;
		this.keySync = ks;
		this.generatorProxy = gp;
		calibrator = new CalibrationManager(as);
		this.listener = l;
	}

	public void setGenerator(Generator gen)
	{
		this.gen = gen;
	}
	
	public void setSyncDaysBack(int numberOfDaysBack)
	{
		this.syncDaysBack = numberOfDaysBack;
	}
	public int getSyncDaysBack()
	{
		return syncDaysBack;
	}
	
	/**
	 * The band is queried before the transaction begins, so no transaction is open during band
	 * I/O. refreshGen then reloads the row so the hello fields are applied over the latest stored
	 * values. Returns the band clock in epoch seconds.
	 */
	public int hello(BandServices.Timeout timeout) throws SyncException {
		BandServices.HelloInfo helloInfo = new BandServices.HelloInfo();
		generatorProxy.hello( helloInfo, timeout);
		
		try
		{
			syncInterface.beginTransaction();
			refreshGen();
			gen.updateFromHelloInfoContents( helloInfo.firmwareVersionStr(),
                        helloInfo.batteryChargePercent, helloInfo.deviceTimeEpochSecs,
                        helloInfo.deviceProtocolVersion, helloInfo.pduBits, helloInfo.prodInfo,
                        helloInfo.deviceSerialNumber);
			long key = syncInterface.genStore().upsertGenerator(gen); // insert or update
			// A non-positive key counts as a failed save; throwing here skips
			// setTransactionSuccessful, so endTransaction closes the transaction without it being
			// marked successful.
			if (key <= 0L)
				throw new SyncException(ErrorCode.DB_ERROR);
			log.info("Firmware: " + gen.firmwareVersion() +
					" Battery: " + gen.batteryPercent());
			syncInterface.setTransactionSuccessful( );
		}
		finally
		{
			syncInterface.endTransaction( );
		}
		return helloInfo.deviceTimeEpochSecs;
	}

	public void fsUuid(Timeout timeout) throws SyncException {
		generatorProxy.checkFilesystemUuid( gen, timeout);
	}
	
	public void restoreToday(Timeout timeout) throws SyncException {
		keySync.sendTodayData( gen, timeout);
		// Unlike the *Sent methods, this save runs without a transaction or a reload of the row
		// first.
		long genId = syncInterface.genStore().upsertGenerator(gen);
		if (genId <= 0L)
			throw new SyncException(ErrorCode.DB_ERROR);
	}
	
	/**
	 * Works out the host's next DST change and returns true when it differs from the one stored on
	 * the generator.
	 */
	public boolean nextDstDirty() {
		DstState dstState = new DstState();
		TimeUtils.nextDaylightSavingTimeChange(dstState);
		return !dstState.equals(gen.nextDstChange());
	}


	public long nextRecId() {
		return gen.lastRecordId() + 1;
	}


	
	/**
	 * Inverse of nextRecId: passing 501 stores 500 as the last record id, so nextRecId returns 501
	 * again; 0 is stored as 0 rather than -1.
	 */
	public void setNextRecId(long nextId)
	{
		if ( nextId != 0L)
		{
			nextId -= 1;
		}
		gen.setLastRecordId( nextId);
	}

	public boolean goalDirty()
	{
		return gen.goalDirty();
	}

	/**
	 * alertSent, alarmSent, napSent and userItemsSent use the same reload, clear, save and commit
	 * sequence; on a failed save the transaction is not marked successful, while the cached
	 * generator already has the flag cleared.
	 */
	public void goalSent() throws SyncException
	{
		try
		{
			syncInterface.beginTransaction();
			refreshGen();
			gen.clearGoalDirty();
			if ( syncInterface.genStore().upsertGenerator(gen) <= 0L)
				throw new SyncException(ErrorCode.DB_ERROR);
			syncInterface.setTransactionSuccessful();
		}
		finally
		{
			syncInterface.endTransaction();
		}
	}

	public boolean alertDirty()
	{
		return gen.alertDirty();
	}

	public void alertSent() throws SyncException
	{
		try
		{
			syncInterface.beginTransaction();
			refreshGen();
			gen.clearAlertDirty();
			if ( syncInterface.genStore().upsertGenerator(gen) <= 0L)
				throw new SyncException(ErrorCode.DB_ERROR);
			syncInterface.setTransactionSuccessful();
		}
		finally
		{
			syncInterface.endTransaction();
		}
	}

	public boolean alarmDirty()
	{
		return gen.alarmDirty();
	}

	public void alarmSent() throws SyncException
	{
		try
		{
			syncInterface.beginTransaction();
			refreshGen();
			gen.clearAlarmDirty();
			if ( syncInterface.genStore().upsertGenerator(gen) <= 0L)
				throw new SyncException(ErrorCode.DB_ERROR);
			syncInterface.setTransactionSuccessful();
		}
		finally
		{
			syncInterface.endTransaction();
		}
	}	

	public boolean napDirty()
	{
		return gen.napDirty();
	}

	public void napSent() throws SyncException
	{
		try
		{
			syncInterface.beginTransaction();
			refreshGen();
			gen.clearNapDirty();
			if ( syncInterface.genStore().upsertGenerator(gen) <= 0L)
				throw new SyncException(ErrorCode.DB_ERROR);
			syncInterface.setTransactionSuccessful();
		}
		finally
		{
			syncInterface.endTransaction();
		}
	}

	/**
	 * Maps to the generator's user flag, which userItemsSent clears.
	 */
	public boolean userItemsDirty()
	{
		return gen.userDirty();
	}

	public void userItemsSent() throws SyncException
	{
		try
		{
			syncInterface.beginTransaction();
			refreshGen();
			gen.clearUserDirty();
			if ( syncInterface.genStore().upsertGenerator(gen) <= 0L)
				throw new SyncException(ErrorCode.DB_ERROR);
			syncInterface.setTransactionSuccessful();
		}
		finally
		{
			syncInterface.endTransaction();
		}
	}	

	public long recIdForTime(long epochSecs)
	{
		return keySync.recordIdForTime(epochSecs);
	}

	public void setNextDst(Timeout timeout) throws SyncException {
		keySync.sendNextDstChange( gen, timeout);
	}

	public void sendHardwarePersonality() throws SyncException {
		keySync.sendHardwarePersonality( gen);
	}

	public void setTime(Timeout timeout) throws SyncException {
		keySync.setActiveBandTimeToHostTime( timeout);
	}

	public void setLoc(Timeout timeout) throws SyncException {
		keySync.sendLocation( timeout);
	}

	// regs holds register/value pairs, so its length must be even and non-zero
	public void setRegs(Timeout timeout, int... regs)
			throws SyncException
	{
		if ( regs.length == 0 || (regs.length & 0x01) != 0)
			throw new SyncException(ErrorCode.PARAM_ERR);
		// Four values, for instance, are sent as a count of two pairs.
		keySync.sendRegisterSet( regs.length/2, regs, timeout);
	}

	public void setDefFilt( Timeout timeout) throws SyncException {
		RecordFilter filter = new RecordFilter();
		filter.recordFilter = RecordFilterRequest.NO_ACC;
		keySync.setFilter( filter, timeout);
	}


	public void setAlarms( Timeout timeout) throws SyncException {
		keySync.sendAlarms( gen, timeout);
	}

	public void setAlerts(Timeout timeout) throws SyncException {
		keySync.sendAlerts( timeout);
	}
	
	public void setGoals(Timeout timeout) throws SyncException {
		keySync.sendGoals( timeout);
	}
	
	public void setNaps(Timeout timeout) throws SyncException {
		keySync.sendNaps( timeout);
	}
	/**
	 * The two sends run in order; if the first throws, the second is not attempted.
	 */
	public void setUserItems(Timeout timeout) throws SyncException {
		keySync.sendSleepStopStepThreshold( timeout);
		keySync.sendSleepMeasurementDetails( gen, timeout);
	}
	public void setPreferredTz( Timeout timeout) throws SyncException {
		keySync.sendPreferredTimezones( gen, timeout);
	}
	
	public void setVibrateOnLoss(Timeout timeout) throws SyncException {
		// Reads the band's setting first and writes the generator's value only when the two
		// differ, so a match costs a single read.
		boolean bandSaysVibrate = keySync.vibrateOnLoss( timeout);
		boolean genSaysVibrate = gen.vibrateOnLoss();
		if ( bandSaysVibrate != genSaysVibrate)
			keySync.setVibrateOnLoss( genSaysVibrate, timeout);
	}

	public void setDnotes(Timeout timeout) throws SyncException {
		keySync.sendDeleteNotes( gen, timeout);
	}
	
	public void calibrate(Timeout timeout) throws SyncException {
		// Replaces the calibrator with the one the configurator returns for this generator.
		calibrator = keySync.calibrate( gen, timeout);
	}


	public void getRecs(long epochSecsEarliest, long epochSecsLatest,
	        Timeout timeoutPerPdu, Timeout timeoutFinal)
	throws SyncException
	{
		if ( !calibrator.ok())
			throw new SyncException(ErrorCode.EXCEPTION);

		
		// Passes this object as the listener, so each record and the sync time range come back
		// through the callbacks below.
		keySync.getRecords( this, null, gen, calibrator,
				epochSecsEarliest, epochSecsLatest, timeoutPerPdu, timeoutFinal);
	}

	/**
	 * Reads host local time through the default Calendar.
	 */
	public int min() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.MINUTE);
	}

	public int hour() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.HOUR_OF_DAY);
	}

	public void checkPromiscuity( Timeout timeout) throws SyncException {
		keySync.checkPromiscuity( gen, timeout);
	}
	

	/**
	 * Loads the row by the cached generator's id and copies it into the same object with assign,
	 * so the instance already handed to the configurator sees the new values. A missing or not-ok
	 * row throws DB_ERROR.
	 */
	void refreshGen() throws SyncException
	{
		// refresh the generator fields
		Generator updatedGen = syncInterface.genStore().getGeneratorById( gen.dbid());
		if ( updatedGen == null || !updatedGen.ok())
			throw new SyncException( ErrorCode.DB_ERROR);
		gen.assign( updatedGen);
	}

	public void preRun() throws SyncException
	{
		syncTimePeriod.end = 0L;
		syncTimePeriod.start = 0L;
		calibrator = null;
		refreshGen();
	}

	
	public void postRun() throws SyncException
	{
		refreshGen();
	}


	/**
	 * Only the record id is forwarded; the record, its flag and the extra data are ignored.
	 */
	@Override
	public void kitchenSyncNotifyCooked( Record r2, int recordId,
			boolean isValid, Object dataFromSynci)
	{
		listener.notifyProgress( recordId);
	}

	@Override
	public void kitchenSyncNotifySyncTimeRange(
			EpochPeriod temporalPeriod, Object syncListenerDataFromSynciHSM) {
		// The fields are copied, so the stored period does not share the caller's object.
		syncTimePeriod.start = temporalPeriod.start;
		syncTimePeriod.end = temporalPeriod.end;
	}

	@Override
	public void notifyFirmwareDownloadProgress(int i)
	{
		listener.notifyFirmwareDownloadProgress(i);
	}

	void notifyUserSent()
	{
		log.info("notify-user-sent");
		listener.userConfigSent();
	}

}
