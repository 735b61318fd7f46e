package com.telnonex.band;

import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.DataFormat.BandCommand;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.SummaryField;
import com.telnonex.band.DataFormat.TextRange;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.bandservice.DatabaseImpl;

/**
 * Abstract, so instances come only from the static factories, which return DatabaseImpl objects.
 */
public abstract class Database
{
	/**
	 * Passes the fixed flags true and false to DatabaseImpl; callers cannot choose them here.
	 */
	static public Database database(String databaseName) {
		return DatabaseImpl.database(databaseName, true, false);
	}
	/**
	 * Returns the shared DatabaseImpl singleton, with no name argument, unlike database(String).
	 */
	static public Database database() {
		return DatabaseImpl.getSingleton();
	}
	
	public abstract String databaseName();
	
	
	//
	// TEST / DEBUG
	//

	public abstract Band emulatedLocalBand();

	/**
	 * Test/debug setting, read back by sleepStopStepThreshold().
	 */
	public abstract void setSleepStopStepThreshold(int threshold);
	public abstract int sleepStopStepThreshold();
	


	// -----------------------------------------------------------------
	/* Users notion of autoNaming new Bands */
	//

	public abstract ResultCode autoNameNewABDevices(boolean aOn, String ssidPrefix);
	/**
	 * Overload without the ssidPrefix argument.
	 */
	public abstract ResultCode autoNameNewABDevices(boolean aOn);

	/**
	 * Same pattern as the device auto-naming pair, applied to workout recordings.
	 */
	public abstract ResultCode autoNameNewWorkoutRecordings( boolean aOn );
	public abstract ResultCode autoNameNewWorkoutRecordings( boolean aOn, String ssidPrefix );
	
	/** Save end of recording heart rate in database.
	 * 
	 * @param aSample the heart rate sample to save
	 * @param recordingDbid the recording id to associate with the sample
	 * @return the result of the save
	 */
	public abstract ResultCode setHeartRateForEndOfRecording( HeartRateSample aSample, long recordingDbid  );

	/** Save start of recording heart rate in database.
	 * 
	 * @param aSample the heart rate sample to save
	 * @param recordingDbid the recording id to associate with the sample
	 * @return the result of the save
	 */
	public abstract ResultCode setHeartRateForStartOfRecording( HeartRateSample aSample, long recordingDbid  );

	/**
	 * rename a recording with a recordingID
	 */
	public abstract ResultCode setRecordingName(String aName, long recordingID);
	/**
	 * Uses the same recording id as setRecordingName and recordingRecForId.
	 */
	public abstract ResultCode deleteRecording(long recordingID);
	
	/**
	 * Get recording info for a recording id
	 */
	public abstract RecordingInfo recordingRecForId(long recordingID );
	
	/**
	 * Every field comes back as a double, whatever the field's own type.
	 */
	public abstract double singleDatumQuery(SummaryField aType);

	/**
	 * Used to mark a recording specified by aRecordingID for calibration.
	 */
	public abstract ResultCode markForCalibrationRecordingWithId( long aRecordingID, int command );
	/**
	 * Reads back the mark set by markForCalibrationRecordingWithId for the same id.
	 */
	public abstract boolean isMarkedForCalibrationRecordingWithId( long aRecordingID );
	
	public abstract boolean isUsingDefaultCalibration();
	public abstract ResultCode resetUserCalibration();

	//
	// MISC BATCH PROCESS 
	//

	public abstract ResultCode rollupActivityFromStartDateToEndDateExclusive(CalendarDate aFirstDay, CalendarDate aLastDay, DataFormat.ActivitySummary dstType);
	/**
	 * By its name the end date is exclusive, as in the activity rollup above, so a first day equal
	 * to the last day covers no days.
	 */
	public abstract ResultCode rollupSleepFromStartDateToEndDateExclusive(CalendarDate aFirstDay, CalendarDate aLastDay, NapInclusion sleepStyle, DataFormat.SleepSummary summaryStyle);
	
	//
	// CONFIG
	//

	public abstract ResultCode reset();
	/**
	 * The whole UserSettings object is read and written at once; there are no per-field setters
	 * here.
	 */
	public abstract UserSettings userConfig();
	public abstract ResultCode setUserConfig( UserSettings config );
	
	public abstract Device deviceForSerial( String serialNumber );

	
	// *****************************************
	// Device type related
	// *****************************************
	public abstract void setHardwarePersonality(int modelNumber, int brandID, int hardwareVersion, int deviceCaps, byte[] kpp);
	/**
	 * Each measurement is saved with the LocationFix it came from. Deletion takes an entry as
	 * returned by the getters below.
	 */
	public abstract ResultCode saveUserWeightMeasurement( WeightEntry weightEntry, LocationFix measurementDevice );
	public abstract ResultCode saveUserHeartRateMeasurement( HeartRateSample heartRateEntry, LocationFix measurementDevice );
	public abstract WeightEntry[] getUserWeightEntries();
	public abstract ResultCode deleteUserWeightMeasurement( WeightEntry toDelete );
	public abstract HeartRateSample[] getUserHeartRateEntries();
	public abstract ResultCode deleteUserHeartRateMeasurement( HeartRateSample toDelete );
	/**
	 * Date bounds are int timestamps, like the dates on the samples themselves.
	 */
	public abstract WeightEntry[] getUserWeightEntriesFromDateToDate( int aStartDate, int anEndDate );
	public abstract HeartRateSample[] getUserHeartRateEntriesFromDateToDate( int aStartDate, int anEndDate );
	public abstract int workoutRecordingCount();
	/**
	 * Pairs with workoutRecordingCount(), which gives the number of indexable recordings.
	 */
	public abstract ActivitySummary workoutRecordingForIndex( int anIndex );
	public abstract ActivitySummary[] workoutRecordingsForRange( TextRange aRangeType );
	public abstract ResultCode deleteDevice( Device band );
	public abstract int sleepRecordingCountOfMinimumDuration(int aMinimumInterval);
	/** Returns a count of the number of recordings using the restriction on nap inclusion
	 * @param includeNaps whether naps are included
	 * @return number of recordings 
	 */
	public abstract int sleepRecordingCountIncludeNaps(NapInclusion includeNaps);
	/**
	 * Use the same NapInclusion as sleepRecordingCountIncludeNaps; which recordings get counted
	 * depends on it.
	 */
	public abstract SleepRecording sleepRecordingForIndexIncludeNaps( int anIndex, NapInclusion includeNaps);
	public abstract SleepRecording[] sleepRecordingsForRangeIncludeNaps( TextRange aRangeType, NapInclusion includeNaps );
	/**
	 * timeMode is a plain int here, not the TimeMode enum used by the summary queries.
	 */
	public abstract ResultCode createSleepRecording(SleepRecording[] aPeriodList, int timeMode, int startDate);
    /**
     * Both ends take a date plus a time of day.
     */
    public abstract ResultCode changeSleepRecordingTimes( SleepRecording sleepRecording, int aNewStartDate, int aNewStartTOD, int aNewEndDate, int aNewEndTOD, SleepRecording[] affectedRecs );
	/**
	 * Adds a timeZone and stopDate to the shorter overload.
	 */
	public abstract ResultCode createSleepRecording(SleepRecording[] aPeriodList, int timeMode, int startDate, int timeZone, int stopDate);
	public abstract HeartRateSummary heartRateSummaryForYearMonthDay( int aYear, int aMonth, int aDay, TimeMode availTimeModes );
	public abstract ActivitySummary2 activitySummaryForYearMonthDay( int aYear, int aMonth, int aDay, TimeMode availTimeModes );
	public abstract SleepSummary	sleepSummaryForYearMonthDay( int aYear, int aMonth, int aDay, TimeMode availTimeModes );
	/**
	 * Same as the overload above, plus control over whether naps count.
	 */
	public abstract SleepSummary	sleepSummaryForYearMonthDay( int aYear, int aMonth, int aDay, TimeMode availTimeModes, NapInclusion snoozeStyle );
	public abstract WeightSummary	weightSummaryForYearMonthDay(int aYear, int aMonth, int aDay, TimeMode availTimeModes);
	public abstract ActivitySummary2 activitySummaryForDates( CalendarDate aStartDate, CalendarDate anEndDate, TimeMode timeMode );
	public abstract ResultCode manuallyEnterSteps( int aYear, int aMonth, int aDay, int someSteps,
			LocationFix toleranceLimit, boolean onlySetActSum, ActivitySummary[] someVarArgPtrs );
	public abstract ResultCode manuallyEnterSleep(int aYear, int aMonth, int aDay, LocationFix wasThereDevice,
			SleepRecording[] someVarArgsSleepRecords);
	public abstract SleepSummary sleepSummaryForDates( CalendarDate aStartDate, CalendarDate anEndDate, TimeMode timeMode, NapInclusion snoozeStyle );
	public abstract WeightEntry weightWithValue( double someKG );
	/**
	 * Sets an explicit GMT date and time of day; the shorter overload takes only the value.
	 */
	public abstract WeightEntry weightWithValue( double someKG, int aDateGMT, int aTOD);
	public abstract HeartRateSample heartRateWithValue( int aValue );
	public abstract HeartRateSample heartRateWithValue( int aValue, int aDateGMT, int aTOD);
	/**
	 * By its parameter name, the found date is written into the caller's CalendarDate. The
	 * ResultCode reports whether that succeeded.
	 */
	public abstract ResultCode oldestActivityDate( CalendarDate ptrToDateToChange, TimeMode availTimeModes );
	public abstract ResultCode mostRecentActivityDate( CalendarDate ptrToDateToChange, TimeMode availTimeModes );
	public abstract ResultCode oldestSleepDate( CalendarDate ptrToDateToChange, TimeMode availTimeModes );
	public abstract ResultCode mostRecentSleepDate( CalendarDate ptrToDateToChange, TimeMode availTimeModes );
	public abstract ResultCode oldestSleepDate( CalendarDate ptrToDateToChange, TimeMode availTimeModes, NapInclusion snoozeStyle );
	public abstract ResultCode mostRecentSleepDate( CalendarDate ptrToDateToChange, TimeMode availTimeModes, NapInclusion snoozeStyle );

	//
	// DEVICES
	//
	public abstract ResultCode saveDevice(Device dev);
	
	/**
	 * The sort key and direction are chosen by the caller.
	 */
	public abstract Device[] deviceListSortedBy(SortOrder order, boolean ascending);

	
	/**
	 * Returns a long here, while Device.lastSuccessfulSyncTime() returns an int.
	 */
	public abstract long lastSuccessfulSyncTime();
	
	/**
	 * get the times at which the given marker was set between the two timestamps
	 * @param markerType
	 * @param startTimestamp
	 * @param endTimestamp
	 */
	public abstract int[] getTimesOfMarker(BandCommand markerType, int startTimestamp, int endTimestamp);
	/**
	 * Returns marker objects for several types, while getTimesOfMarker returns bare times for one
	 * type.
	 */
	public abstract TimedMarker[] getMarkersWithTime(BandCommand[] types, int startTimestamp, int endTimestamp);
	
	
	/**
	 * For making a CSV file, with data until a timestamp
	 */
	public abstract String exportCSVFile(boolean minimizeAggregateFields, boolean minimizeEachCycleField, 
			boolean minimizeWaveFields, boolean minimizeEpochs, int thruTimestamp);
	
	public abstract DataExport getDataExport();
	
	public abstract int[] getActiveAlertTimes(int anAlertMask, int noPropTime);
	
}
