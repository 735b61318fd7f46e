/*
 * Presents a stored Generator record as a band Device. Most getters read straight from the record,
 * and several history queries fetch rows for the record's dbid from the database's activity store
 * and copy each row into the band-side sample type. Reset, firmware update, sync limiting and
 * diagnostics go to the Synchronizer. Only the two sleep measurement site methods write the record
 * back, through upsertGenerator, and a zero result becomes DB_ERROR. quickCheckMxuPackage parses a
 * firmware package and checks it against the record's hardware and update protocol, and
 * createWithGenerator picks between this class and PairingSession by the record's sync channel.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.AnalyticsSample;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.BatterySample;
import com.telnonex.band.ChargeSample;
import com.telnonex.band.DataFormat;
import com.telnonex.band.DataFormat.BandCommand;
import com.telnonex.band.DataFormat.FaultCode;
import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.band.Device;
import com.telnonex.band.Diagnostics;
import com.telnonex.band.DeviceUsageSample;
import com.telnonex.band.EnvironmentReading;
import com.telnonex.band.ErrorLogEvent;
import com.telnonex.band.Synchronizer;
import com.telnonex.band.TimedMarker;
import com.telnonex.band.UvReading;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.bandservice.SyncConversions;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.BeatSample;
import com.telnonex.data.ChargeState;
import com.telnonex.data.ConnectionType;
import com.telnonex.data.DailyActivityCounts;
import com.telnonex.data.DeviceUsage;
import com.telnonex.data.EnvironmentSample;
import com.telnonex.data.Generator;
import com.telnonex.data.GeneratorStatus;
import com.telnonex.data.LogEntry;
import com.telnonex.data.LogSlot;
import com.telnonex.data.MeasurementSite;
import com.telnonex.data.ProtocolVersion;
import com.telnonex.data.Slot;
import com.telnonex.data.SlotCursor;
import com.telnonex.data.SlotType;
import com.telnonex.data.UvSample;
import com.telnonex.firmware.FirmwareImage;
import com.telnonex.firmware.MxuPackageInfo;
import com.telnonex.firmware.MxuPackageParser;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.FeatureSet;

import java.util.ArrayList;

public class GeneratorDevice implements Device {

	/**
	 * In this class it reports only failed writes of the sleep measurement site; the LogSlot local
	 * named log in getErrorLogEventsFromTime hides it inside that loop.
	 */
	private static final Logger2 log = Logger2.getLogger(GeneratorDevice.class);
	/**
	 * Backing record; setters such as setUserName, setUserPriority and setUserData change it in
	 * memory only, and nothing here persists those changes.
	 */
	Generator _rec;
	/**
	 * Supplies astore() for the history queries and the marker lookups keyed by the record's dbid.
	 */
	final DatabaseImpl _database;
    /**
     * Only stored and returned here; no method in this class calls it.
     */
    BandEventListener listener;
    
	@Override
    public BandEventListener listener() {
        return listener;
    }

    @Override
    public void setListener(BandEventListener l) {
        listener = l;
    }

    /**
     * Package-private; other code gets instances through createWithGenerator, which may return a
     * PairingSession instead.
     */
    GeneratorDevice(Generator rec, DatabaseImpl database) {
		_rec = rec;
		_database = database;
	}

	@Override
	public String userName() {
		return _rec.name();
	}

	@Override
	public int userPriority() {
		return _rec.priority();
	}

	@Override
	public void setUserName(String name) {
		_rec.setName(name);
	}

	@Override
	public void setUserPriority(int priority) {
		_rec.setPriority(priority);
	}

	@Override
	public String serialNumber() {
		return _rec.identifier();
	}

	@Override
	public String firmwareVersion() {
		return _rec.firmwareVersion();
	}

	@Override
	public LocationFix location() {
		return SyncConversions.makeABLocationFromActivityLocation(_rec.location());
	}

	@Override
	public com.telnonex.band.DataFormat.ConnectionType type() {
		// The two ConnectionType enums are matched by numeric value, so their numbers must agree
		// for the mapping to hold.
		return com.telnonex.band.DataFormat.ConnectionType.fromValue(_rec.type().value());
	}

	@Override
	public int hardwareVersion() {
		return _rec.hwPlatformId();
	}

	@Override
	public String getUUIDFromDB() {	    
        // Returns the string form of the record's BLE MAC address as the identifier.
        return String.valueOf(_rec.bleMacAddress());
    }
	@Override
	public byte[] userData() {
		return _rec.userData();
	}

	@Override
	public void setUserData(byte[] arg) {
		_rec.setUserData(arg);
		
	}

	@Override
	public int lastSyncTime() {
		// Narrowing cast from the record's long value; like the other time getters here, only the
		// low 32 bits survive.
		return (int)_rec.lastSyncTimeUT();
	}  

    @Override
    public int lastSuccessfulSyncTime() {
        return (int)_rec.lastSuccessfulSyncTime();
    }

    @Override
    public int lastSyncHostTimeZone() {
        // The time zone offsets come from the record's syncTimeRange object, while the times come
        // from separate record getters.
        return _rec.syncTimeRange().hostGmtOffsetLastSync;
    }

    @Override
    public int lastSyncOldestRecTime() {
        return (int)_rec.lastSyncTimeOldestUT();
    }

	@Override
	public int lastSyncOldestRecTimeZone() {
		return _rec.syncTimeRange().gmtOffsetOldest;
	}

	@Override
	public int lastSyncNewestRecTime() {
		return (int)_rec.lastSyncTimeNewestUT();
	}

	@Override
	public int lastSyncNewestRecTimeZone() {
		return _rec.syncTimeRange().gmtOffsetNewest;
	}

	@Override
	public int batteryLevelPercent() {
		return _rec.batteryPercent();
	}

	@Override
	public int batteryLevelTime() {
		return (int) _rec.batteryPercentTimeUT();
	}

	@Override
	public int batteryLevelHostTimeZone() {
		return _rec.batteryLevel().hostUtOffset;
	}

	@Override
	public WearLocation sleepMeasurementSite() {
		// WearLocation and MeasurementSite are converted through their numeric values, in both
		// directions.
		return WearLocation.fromValue(_rec.sleepMeasurementSite().value());
	}
	
	@Override
	public ResultCode setSleepMeasurementSite(WearLocation wearLocation) {
		// Checked before the record state, so UNSUPPORTED gives PARAM_ERR even when the record is
		// not ok.
		if(wearLocation == WearLocation.UNSUPPORTED)
			return DataFormat.ResultCode.PARAM_ERR;
		
		if (!_rec.ok())
			return DataFormat.ResultCode.GENERAL_ERROR;

		MeasurementSite measSite = MeasurementSite.fromValue(wearLocation.value());
		_rec.setSleepMeasurementSite(measSite);
		// The site is already set on _rec before this write, so a DB_ERROR return leaves the
		// in-memory record holding the new site.
		long stored = _database.astore().genStore().upsertGenerator(_rec);
		
		if (stored == 0) {
			log.error("Attempt to write updated sleepMeasurementSite failed");
			return DataFormat.ResultCode.DB_ERROR;
	     }
		return DataFormat.ResultCode.OK;
	}
	
	@Override
	public ResultCode resetSleepMeasurementSite() {
		if (!_rec.ok())
			return DataFormat.ResultCode.GENERAL_ERROR;
		
		// Unlike setSleepMeasurementSite there is no argument to check; only the record state can
		// stop the reset.
		_rec.setSleepMeasurementSite(MeasurementSite.NOT_SET);
		
		long stored = _database.astore().genStore().upsertGenerator(_rec);
		
		if (stored == 0) {
			log.error("Attempt to write updated sleepMeasurementSite failed");
			return DataFormat.ResultCode.DB_ERROR;
	     }
		
		return DataFormat.ResultCode.OK;
	}

	@Override
	public Diagnostics diagnostics() {
		// The result comes from the Synchronizer, not from _rec.
		Synchronizer sync = Synchronizer.getSynchronizer();
		return sync.diagnostics();
	}
	
	@Override
	public BatterySample[] batteryHistoryFromDate(int fromDate, int toDate) {
		// Rows are limited to this record's dbid and the given date range.
		com.telnonex.data.BatterySample data[] = _database.astore().getBatteryInfo(_rec.dbid(), fromDate, toDate);
				
		// A null from the store becomes an empty array, so this method does not return null.
		if (data == null)
			return new BatterySample[0];
		
		BatterySample retData[] = new BatterySample[data.length];
		
		for (int i = 0; i < data.length; ++i) 
		{
			com.telnonex.data.BatterySample dataSample = data[i];
			BatterySample sample = new BatterySample();
			// The stored long timestamp is narrowed to int for the band sample.
			sample.date = (int) dataSample.timestamp;
			sample.percentCharge = dataSample.percentCharge;
			sample.voltage = dataSample.voltage;
			retData[i] = sample;
		}
		
		return retData;
	}

	@Override
	public AnalyticsSample[] analyticsHistoryFromDate(int fromDate, int toDate) {
		BeatSample data[] = _database.astore().getAnalyticsInfo(_rec.dbid(), fromDate, toDate);
		
		if (data == null)
			return new AnalyticsSample[0];

		AnalyticsSample retData[] = new AnalyticsSample[data.length];
		
		for (int i = 0; i < data.length; ++i) 
		{
			BeatSample dataSample = data[i];
			AnalyticsSample sample = new AnalyticsSample();
			sample.date = (int) dataSample.timestamp;
			sample.beatError = dataSample.beaterror;
			sample.Rate = dataSample.rate;
			sample.Amplitude = dataSample.amplitude;
			retData[i] = sample;
		}
		
		return retData;
	}

	@Override
	public EnvironmentReading[] sensorsHistoryFromDate(int fromDate, int toDate) {
		EnvironmentSample data[] = _database.astore().getSensorsInfo(_rec.dbid(), fromDate, toDate);
		
		if (data == null)
			return new EnvironmentReading[0];

		EnvironmentReading retData[] = new EnvironmentReading[data.length];
		
		for (int i = 0; i < data.length; ++i) 
		{
			EnvironmentSample dataSample = data[i];
			EnvironmentReading sample = new EnvironmentReading();
			sample.date = (int) dataSample.timestamp;
			sample.pressure = dataSample.mAbsPressure;
			sample.altitude = dataSample.mAltMeter;
			sample.temperature = dataSample.mTempCelsius;
			retData[i] = sample;
		}
		
		return retData;
	}
	
	@Override
	public DeviceUsage[] sensorStatsHistoryFromDate(int fromDate, int toDate) {
		// Passes the store's array through unchanged, without the null-to-empty step the converted
		// histories use.
		return _database.astore().getSensorStats(_rec.dbid(), fromDate, toDate);
	}

	@Override
	public DailyActivityCounts[] bleStatsHistoryFromDate(int fromDate, int toDate) {
		return _database.astore().getBLEStats(_rec.dbid(), fromDate, toDate);
	}
	
	 @Override
     public LogEntry[] markerErrorLogs(int fromDate, int toDate) {
     	// Unlike the other history queries, no dbid is passed, so only the dates limit the result.
     	return _database.astore().getMarkerErrorLogs(fromDate, toDate); 	
     }

	@Override
	public UvReading[] sensorUVHistoryFromDate(int fromDate, int toDate) {
		UvSample data[] = _database.astore().getSensorUV(_rec.dbid(), fromDate, toDate);
				
		if (data == null)
			return new UvReading[0];

		UvReading retData[] = new UvReading[data.length];
		
		for (int i = 0; i < data.length; ++i) 
		{
			UvSample dataSample = data[i];
			UvReading sample = new UvReading();
			sample.date = (int) dataSample.timestamp;
			sample.uv = dataSample.mUV;
			retData[i] = sample;
		}
		
		return retData;
	}

	
	@Override
	public ChargeSample[] chargeHistoryFromDate(int fromDate, int toDate) {
		ChargeState data[] = _database.astore().getChargeInfo(_rec.dbid(), fromDate, toDate);
				
		if (data == null)
			return new ChargeSample[0];

		ChargeSample retData[] = new ChargeSample[data.length];
		
		for (int i = 0; i < data.length; ++i) 
		{
			ChargeState dataSample = data[i];
			ChargeSample sample = new ChargeSample();
			sample.date = (int) dataSample.date;
			sample.isCharging = dataSample.isCharging;
			retData[i] = sample;
		}
		
		return retData;
	}

	@Override
	public DeviceUsageSample[] hardwareStatisticsFromDate(int fromDate, int toDate) {
		GeneratorStatus gs[] = _database.astore().getDeviceHardwareStats(_rec.dbid(), fromDate, toDate);
		// Each GeneratorStatus is copied field by field into a new DeviceUsageSample at the same
		// index.
		DeviceUsageSample[] statsamp = new DeviceUsageSample[gs.length];
		for(int i = 0; i < gs.length; i++)
		{
			DeviceUsageSample ds = new DeviceUsageSample();
			GeneratorStatus g = gs[i];
			
			ds.timestamp = g.timestamp;
			ds.gmtOffset = g.gmtOffset;
			ds.vibratorOnSecs = g.vibratorOnSecs;
			ds.ledOnSecs = g.ledOnSecs;
			
			statsamp[i] = ds;
		}
		return statsamp;
	}


	@Override
	public int[] getTimesOfMarker(BandCommand markerType,  int fromDate, int toDate) {
		return _database.getTimesOfMarker(markerType, fromDate, toDate,_rec.dbid());
	}


	@Override
	public ArrayList<ErrorLogEvent> getErrorLogEventsFromTime(
			int samplesFromDate, int toDate) {
		
		ActivityStore2 store = _database.astore();
		
		ArrayList<ErrorLogEvent> events = new ArrayList<ErrorLogEvent>();
		
		ArrayList<SlotType> theTypes = new ArrayList<SlotType>();
		theTypes.add(SlotType.LOG);
		// Only LOG slots are requested, which is what makes the LogSlot cast below hold.
		SlotCursor cursor = store.slotStore().getSlots(theTypes,
				samplesFromDate, toDate, false, true,_rec.dbid());
		Slot slot;
		// Stops when the cursor is exhausted or yields a null slot.
		while (cursor.moveToNext()) {
			slot = cursor.slot();
			if (slot == null)
				break;
			LogSlot log = (LogSlot) slot;
			FaultCode fc = FaultCode.fromValue(log.logCode());
			// Skips the two boot-reason codes SOFTWARE_BOR and SW_SLEEP_WAKEUP_BOR; every other
			// fault code becomes an event, for example three log slots with one SOFTWARE_BOR give
			// two events.
			if(fc != FaultCode.BOOT_REASON_CODE_SOFTWARE_BOR
	         		&& fc != FaultCode.BOOT_REASON_CODE_SW_SLEEP_WAKEUP_BOR)
		   {
				ErrorLogEvent event = new ErrorLogEvent();
				event.timestamp = (int) log.getTimestamp();
				event.code = fc;
				events.add(event);
		    }
		}
		// Closed only after the loop ends normally.
		cursor.close();

		return events;
	 }

	@Override
	public ResultCode limitSyncDataToDaysPast(int numDays) {
    	Synchronizer sync = Synchronizer.getSynchronizer();
    	return sync.limitSyncDataToDaysPast(numDays);
	}

	@Override
	public ResultCode quickCheckMxuPackage(byte[] mxuRam) {
    	// Passing null means the package version is not reported.
    	return quickCheckMxuPackage(mxuRam, null);
	} 
	
	@Override
	public ResultCode quickCheckMxuPackage(byte [] mxuRam, String [] versionToReturn)
	{
		ErrorCode errCode;
		MxuPackageInfo package_info = new MxuPackageInfo();
		MxuPackageParser parser = new MxuPackageParser();
		// A null package yields PARAM_ERR without parsing, and versionToReturn is left untouched.
		if(mxuRam == null)
			errCode = ErrorCode.PARAM_ERR;
		else
		{
			// Parsing fills package_info; any result other than NOERR skips every check below and
			// leaves versionToReturn untouched.
			errCode = parser.mxuRamToPackage(mxuRam, package_info);
			if(errCode == ErrorCode.NOERR)
			{
				Generator gen = _rec;
				// With a missing or not-ok record the hardware and protocol checks are skipped and
				// DB_ERROR is returned.
				if (gen == null || gen.ok() == false)
					errCode = ErrorCode.DB_ERROR;
				else
				{
					FirmwareImage app = package_info.getApplication();
					// check if HW_VER matches that of device
					if(gen.hwPlatformId() != app.getNumericValueForKey("HW_VER"))
						errCode = ErrorCode.HW_VER_DIFFER;
					else
					{
						ProtocolVersion dfuFlavor = gen.dfuFlavor();
						// UNDEFINED and UNSUPPORTED flavors are rejected. DOWNLOAD_AND_ACTIVATE is
						// rejected only when protocol is nonzero and the FeatureSet built from
						// protocol and pduBits lacks store-and-burn DFU; with protocol 0 the
						// feature check is skipped. Any other flavor passes.
						if( dfuFlavor == ProtocolVersion.UNDEFINED 
								|| dfuFlavor == ProtocolVersion.UNSUPPORTED
								|| (dfuFlavor == ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE 
										&& (gen.protocol() != 0 && new FeatureSet(gen.protocol(),  gen.pduBits()).storeAndBurnOverTheAirDFU() == false)))
							errCode = ErrorCode.UNSUPPORTED_DEVICE;
						else
						{
							errCode = ErrorCode.NOERR;
						}
					}
				}
				
				// Runs whenever parsing succeeded, even if a check above failed; for example a
				// HW_VER_DIFFER result still fills versionToReturn[0].
				if(versionToReturn != null && versionToReturn.length > 0)
				{
					// The meta file's firmware version is preferred, and the application image's
					// APP_VER key is used when there is no meta file.
					if(package_info.getMetaFile() != null)
						versionToReturn[0] = package_info.getMetaFile().firmwareVersion();
					else
					{
						FirmwareImage app = package_info.getApplication();
						versionToReturn[0] = app.getStringValueForKey("APP_VER");
					}
				}
			}
		}
		
		// The internal ErrorCode is translated into the band ResultCode only here, at the single
		// return.
		return ResultCode.getResultForError(errCode);
	}
	
	@Override
	public ResultCode updateDeviceWithMxuPackage(byte[] mxuRAM) {
    	ResultCode code;
    	Synchronizer sync = Synchronizer.getSynchronizer();
    	// Hands the package straight to the Synchronizer; quickCheckMxuPackage is not called first
    	// here.
    	code = sync.updateDeviceWithMxuPackage(mxuRAM);
    	return code;
	}

	@Override
	public boolean supportsDownloadAndActivate()
	{
		Generator gen = _rec;
		if (gen != null && gen.ok())
		{
			// True only for an ok record whose DFU flavor is DOWNLOAD_AND_ACTIVATE; a missing or
			// not-ok record gives false.
			if(gen.dfuFlavor() == ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE)
				return true;
		}
		return false;
	}

	@Override
	public ResultCode resetBandDeleteDevice() {
		Synchronizer sync = Synchronizer.getSynchronizer();
		return sync.resetBandAndBlockUntilDone(true); // true means delete device.
	}
	
	@Override
	public ResultCode resetBand() {
		// Delegates to resetBandDeleteDevice, so this reset also passes true and deletes the
		// device.
		return resetBandDeleteDevice();
	}

	@Override
	public TimedMarker[] getMarkersWithTime(BandCommand[] markerType,
			int fromDate, int toDate) {
		return _database.getMarkersWithTime(markerType, fromDate, toDate, _rec.dbid());
	}

	@Override
	public int brandId() {
		// The brand, model and production date getters all read from the record's productionInfo.
		return _rec.productionInfo().brandId();
	}

	@Override
	public int modelId() {
		return _rec.productionInfo().modelId();
	}

	@Override
	public int prodDateDay() {
		return _rec.productionInfo().day();
	}

	@Override
	public int prodDateMonth() {
		return _rec.productionInfo().month();
	}

	@Override
	public int prodDateYear() {
		return _rec.productionInfo().year();
	}

	@Override
	public boolean needsSync() {
		// True if any of the record's dirty flags is set or the next DST change is dirty.
		return _rec.anyDirty() || _rec.nextDstChangeDirty();
	}

	public Generator asGenerator() {
		return _rec;
	}
	
	static public Device createWithGenerator(Generator gen, DatabaseImpl database)
	{
		// BLE generators go to PairingSession, which receives only the record and not the
		// database; every other channel type gets a GeneratorDevice.
		if (gen.syncChannelType() == ConnectionType.BLE)
			return PairingSession.createWithGenerator(gen);
		else
			return new GeneratorDevice(gen, database);
	}
}
