/*
 * Contract for one paired band: reset, user-assigned metadata, sync bookkeeping, hardware
 * identity, history queries over time windows, diagnostics and firmware upgrade packages. The
 * listener set here is the BandEventListener that receives BandEvent objects. type() is what
 * BandEvent.toString prints for an attached device.
 */
package com.telnonex.band;

import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.ConnectionType;
import com.telnonex.band.DataFormat.BandCommand;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.data.DailyActivityCounts;
import com.telnonex.data.DeviceUsage;
import com.telnonex.data.LogEntry;

import java.util.ArrayList;

public interface Device
{
	/**
	 * Two reset variants; the second, by its name, also deletes the device record.
	 */
	public abstract ResultCode resetBand();
	public abstract ResultCode resetBandDeleteDevice();
	public abstract boolean needsSync();

	/**
	 * Name, opaque byte data and priority are values the host assigns and reads back.
	 */
	public abstract void setUserName(String aName);
	public abstract String userName();
	public abstract void setUserData(byte[] arbitraryData);
	public abstract byte[] userData();
	public abstract void setUserPriority(int aPriority);
	public abstract int userPriority();
	
	public abstract BandEventListener listener();
	public abstract void setListener( BandEventListener listener );
	
	/**
	 * Most sync times come paired with a time-zone getter, so a time and its zone are read
	 * together.
	 */
	public abstract int lastSyncOldestRecTime();
	public abstract int lastSyncOldestRecTimeZone();
	public abstract int lastSyncTime( );
	public abstract int lastSyncHostTimeZone( );
	public abstract int lastSyncNewestRecTime( );
	public abstract int lastSyncNewestRecTimeZone( );
	public abstract int lastSuccessfulSyncTime( );
	
	/**
	 * Returns a ResultCode, so a refused day count is reported through the code rather than an
	 * exception.
	 */
	public abstract DataFormat.ResultCode limitSyncDataToDaysPast(int numDays);
	public abstract DataFormat.LocationFix location();
	
	public abstract int brandId();
	public abstract int modelId();
	public abstract String serialNumber();
	public abstract int hardwareVersion();
	public abstract int prodDateYear( );
	public abstract int prodDateMonth( );
	public abstract int prodDateDay( );
	public abstract String firmwareVersion( );
	public abstract int batteryLevelPercent( );
	public abstract int batteryLevelHostTimeZone( );
	public abstract int batteryLevelTime( );
	
	public abstract ConnectionType type();				// return type of device object
	public abstract boolean supportsDownloadAndActivate( );
	public abstract WearLocation sleepMeasurementSite();
	public abstract String getUUIDFromDB();

	
	/**
	 * Each history query takes a from/to pair of ints and returns an array of sample holders from
	 * this package or the data package.
	 */
	public abstract AnalyticsSample[] analyticsHistoryFromDate(int from, int to);
	public abstract ChargeSample[] chargeHistoryFromDate(int from, int to);
	public abstract BatterySample[] batteryHistoryFromDate(int from, int to);
	public abstract DailyActivityCounts[] bleStatsHistoryFromDate(int from, int to);
	public abstract EnvironmentReading[] sensorsHistoryFromDate(int from, int to);
	public abstract UvReading[] sensorUVHistoryFromDate(int from, int to);
	public abstract DeviceUsageSample[] hardwareStatisticsFromDate(int fromDate, int toDate);
	public abstract DeviceUsage[] sensorStatsHistoryFromDate(int fromDate, int toDate);

	public abstract ResultCode resetSleepMeasurementSite();
	public abstract ResultCode setSleepMeasurementSite(WearLocation site);
	
	public abstract Diagnostics diagnostics();
	/**
	 * Upgrade and check calls take the package as raw bytes and report the outcome as a
	 * ResultCode.
	 */
	public abstract ResultCode updateDeviceWithMxuPackage(byte[] mxUpgradePackage);
	public abstract ResultCode quickCheckMxuPackage( byte[] mxUpgradePackage );
	/**
	 * Adds a String array to the check; its use is not defined by this interface.
	 */
	public abstract ResultCode quickCheckMxuPackage( byte[] mxUpgradePackage, String[] pathFailure );

	/**
	 * Returns the error events from a time window
	 * 
	 * @param startTime	start of the time window
	 * @param endTime	end of the time window
	 * @return			the error events found
	 */
	public ArrayList<ErrorLogEvent> getErrorLogEventsFromTime(int startTime, int endTime);

	/**
	 * Same signature as Database.getMarkersWithTime, so the marker query can be made per device or
	 * database-wide.
	 */
	TimedMarker[] getMarkersWithTime(BandCommand[] types, int startTimestamp, int endTimestamp);

	/**
	 * Matches Database.getTimesOfMarker: one marker type, times returned as an int array.
	 */
	int[] getTimesOfMarker(BandCommand markerType, int startTimestamp, int endTimestamp);

	/**
	 * Retrieves error log entries in a time window.
	 * 
	 * @param startTime	
	 * @param endTime
	 * @return			a fetched array of error logs
	 */
	public abstract LogEntry[] markerErrorLogs(int startTime, int endTime);
}
