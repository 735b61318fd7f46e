/*
 * Holds the persisted state of one sync source (identity, hardware platform and protocol ids, sync
 * time range, battery reading, flag bits, saturating dirty counters and timezone settings) and
 * maps it to and from the TGenerator table. static_initializer must fill the column list and join
 * map before a query built from them reaches the Cursor constructor, which reads the _G aliases
 * defined there. getContentValues writes the same state back under the table's own column names,
 * and getWhereString with getWhereArgs selects the row by id. New instances come from factory,
 * which picks type, connection type and dfu flavor from the low byte of the platform id, or from
 * the copy constructor and assign. Several getters fall back to the owning or default user from
 * ActivityStore2 when the local value is unset.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.common.TriState;
import com.telnonex.m.settings.DstState;
import com.telnonex.m.settings.ProductionInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class Generator {

	/**
	 * Reserved platform ids from 251 to 255; factory's switch handles the same numbers as
	 * literals, logging a singleton warning for each and building an MXAE generator only for 255.
	 */
	public static int HardwareVersion_EmuLocalGen = 253;
	public static int HardwareVersion_EmuM7M8 = 252;
	public static int HardwareVersion_LocalGen = 255;
	public static int HardwareVersion_Server = 251;
	public static int HardwareVersion_SystemBase = 200;
	public static int HardwareVersion_Undefined = 250;
	public static int HardwareVersion_UserGen = 254;

	/**
	 * System priorities span -20000..20000 and user priorities 1..10000;
	 * resolverPriorityFromUserPriority shifts user values past the system range.
	 */
	public static final int HIGHEST_SYSTEM_PRIORITY = -20000;
	public static final int SERVER_GENERATOR_PRIORITY = -10;
	public static final int LOWEST_SYSTEM_PRIORITY = 20000;
	public static final int HIGHEST_USER_PRIORITY = 1;
	public static final int LOWEST_USER_PRIORITY = 10000;
	
	/**
	 * Serial or other hardware identifier; serial() and identifier() both return it, and the hello
	 * info replaces it on every update.
	 */
	private String identifier; // npc serial, phone id etc. 
	
	private GeneratorType type;
	// dfu stuff
	private ProtocolVersion dfuFlavor;
	// transport layer between the phone and the band
	private ConnectionType channelType;
	
	// User assigned values
	private String name;
	private int autoName;
	/**
	 * Opaque bytes loaded from the joined TBlob row; the generator only passes them through.
	 */
	private byte[] userData;
	
	/**
	 * Dirty counters saturate at 2 and count down to 0; a category counts as pending while its
	 * counter is non-zero, so two sets need two clears.
	 */
	private int dirtyAlarm;
	private int dirtyGoal;
	private int dirtyAlert;
	private int dirtyNap;
	private int dirtyCal;
	private int dirtyUser; // sleep thresholds
	/**
	 * Set when the generator is retired; setAsDeleted sets it, rebirthBleFrom and
	 * initFromJustInvalidated clear it.
	 */
	private boolean invalid;
	/**
	 * 0 means no user priority; setPriority clamps other values into 1..10000.
	 */
	private int userPriority;

	/**
	 * Storage id exposed as uuidFs() and included in identityTuple().
	 */
	private int storageUUID;
    /**
     * Replaced together with locationId reset to 0 by setLocation, so the next save writes a new
     * TLocation row.
     */
    private GeoLocation location;
    
    // Info on sync with hardware
    private SyncState syncTimeRange; // this is in UTC not local
    /**
     * Highest record id received from the hardware; incAndGetLastRecId advances it and
     * setLastRecordId(ActivityStore) rebuilds it from stored rows.
     */
    private long lastUniqueRecIdReceived;
    private long lastUniqueServerRecIdReceived;
    
    /**
     * Seconds value set only by setLastSuccessfulSyncTime; clear() leaves it untouched.
     */
    private long lastSuccessfulSync;
    
    /**
     * Bit set holding the FLAG_ values below; rebirthBleFrom zeroes every bit at once.
     */
    private int flags;
    
    private static final int FLAG_VIBRATE_ON_LOSS 	= 0x00000001; //vibrate on alert sessions for this gen (default off)
    /**
     * Package-private, unlike the other flag bits.
     */
    static final int FLAG_HIDE_FROM_USER 		= 0x00000002; //hide a gen from the settings view (default off)
    private static final int FLAG_DELETE_AFTER_RESET 	= 0x00000004;
    /**
     * 0x10 skips 0x8, so any code testing bits must use these masks rather than positions.
     */
    private static final int FLAG_SYNC_DISABLED = 0x00000010;

    private int platformId;
    private int protocolId;
    /**
     * Raw pdu bytes; constructors, updateFromHelloInfoContents and assign clone the array, while
     * setPduBits and the Cursor constructor keep the reference given.
     */
    private byte[] pduBits;
    /**
     * Seconds from TimeUtils.time() at creation; rebirthBleFrom and initFromJustInvalidated reset
     * it.
     */
    private long createTime;
    
	/**
	 * Shared column list and join map for queries, filled by static_initializer; every instance
	 * and caller sees the same objects.
	 */
	private static final ArrayList<String> s_cols = new ArrayList<String>();
	private static final HashMap<String, String> s_join = new HashMap<String, String>();
	
	private static final String GENERATOR_TAG = "Generator";
	
	private MeasurementSite sleepMeasurementSite;
	private String uuidBle; 
	private String firmwareVer;
	private String bleMacAddress;
	private String wifiMacAddress;
	private BatteryStatus batteryLevel;
	
	/**
	 * Row ids of this generator and its TUser, TLocation and TBlob rows; id 0 means not yet saved.
	 */
	long blobId;
	private long id;
	private long userId;
	private long locationId;
	
	// host next dst change 
	private DstState nextDst;

	private ProductionInfo productionInfo;
	
	/**
	 * Empty list means fall back to the user's list in preferredTimeZoneIdList().
	 */
	private TimeZoneIdList timeZoneIdList;
	/**
	 * 2 for generators built by the BLE constructor, 0 for those built with an explicit connection
	 * type.
	 */
	private int maxPreferredTimezones;
	/**
	 * Starts as UNSET_FALSE so preferredTimezonesEnabled() can fall back to the user's setting.
	 */
	private TriState preferredTimezonesEnabled;
	
	/**
	 * The sub-objects are created before clear() runs because clear() calls clear on
	 * syncTimeRange, batteryLevel, nextDst and productionInfo; clear() then resets the dirty
	 * counters set to 1 here back to 0, so a default generator has nothing dirty and type
	 * UNDEFINED.
	 */
	public Generator()
	{
		 userData = new byte[0];

		 syncTimeRange = new SyncState();
		 batteryLevel = new BatteryStatus();
		dirtyAlarm = 1;
		dirtyGoal = 1;
		dirtyAlert = 1;
		dirtyNap = 1;
		dirtyUser = 1;
		nextDst = new DstState();
		productionInfo = new ProductionInfo();
		timeZoneIdList = new TimeZoneIdList();
		preferredTimezonesEnabled = TriState.UNSET_FALSE;
		clear();
	}
	
	// creates BLE-connected generators (BLE, watch, remote)
	// RULE: new Generator type? Change factory() method
	private Generator( GeneratorType gt, String in_szSerial, String in_szBluetoothSerial, String in_szSecondBleMacAddress, GeoLocation in_pLocation, int in_nPlatformId, String in_szFwVer, int in_nProtocolId, byte[] in_pPduBits )
	{
		
		 // Creates BLE, watch and remote generators; no clear() call follows, so the alarm, goal,
		 // alert, nap and user counters stay at 1 (dirty) and the cal counter at 0. factory passes
		 // the second BLE address as both uuidBle and bleMacAddress and an empty string as name.
		 userData = new byte[0];
		 syncTimeRange = new SyncState();
		 batteryLevel = new BatteryStatus();
		dirtyAlarm = 1;
		dirtyGoal = 1;
		dirtyAlert = 1;
		dirtyNap = 1;
		dirtyUser = 1;
		nextDst = new DstState();
		productionInfo = new ProductionInfo();
		timeZoneIdList = new TimeZoneIdList();
		preferredTimezonesEnabled = TriState.UNSET_FALSE;

		identifier = in_szSerial;
		uuidBle = in_szBluetoothSerial;
		bleMacAddress = in_szBluetoothSerial;
		name = in_szSecondBleMacAddress;
		
		location = in_pLocation;
		platformId = in_nPlatformId;
		firmwareVer = in_szFwVer;
		protocolId = in_nProtocolId;
		// Throws NullPointerException on a null array; factory substitutes a 16-byte zero array
		// first.
		pduBits = in_pPduBits.clone();
		
		type = gt;
		channelType = ConnectionType.BLE;
		
		createTime = TimeUtils.time();
		
		syncTimeRange = new SyncState();
		// Forced because the non-forced setter filters by type; factory may override this
		// afterwards, for example with NOT_SET for watches.
		setSleepMeasurementSite( MeasurementSite.WRIST,true);
		maxPreferredTimezones = 2;
		preferredTimezonesEnabled = TriState.UNSET_FALSE;
	}
	
	// creates generators with an explicit connection type (wired, local emulation)
	// RULE: new Generator type? Change factory() method
	private Generator( GeneratorType gt, ConnectionType ct, String in_szIdentifier, GeoLocation in_pLocation, int in_nPlatformId, int in_nProtocolId, byte[] in_pPduBits )
	{
		
		 // Same defaults as the other constructors and again without clear(), so five dirty
		 // counters start at 1.
		 userData = new byte[0];
		 syncTimeRange = new SyncState();
		 batteryLevel = new BatteryStatus();
		 dirtyAlarm = 1;
		 dirtyGoal = 1;
		 dirtyAlert = 1;
		 dirtyNap = 1;
		 dirtyUser = 1;
		 nextDst = new DstState();
		 productionInfo = new ProductionInfo();
		 timeZoneIdList = new TimeZoneIdList();
		 preferredTimezonesEnabled = TriState.UNSET_FALSE;

		 identifier = in_szIdentifier;
		 location = in_pLocation;
		 platformId = in_nPlatformId;
		 protocolId = in_nProtocolId;
		 pduBits = in_pPduBits.clone();	// The pdu bits associated with the generator
		 type = gt;
		 channelType = ct;
		
		createTime = TimeUtils.time();

		// Forced set, so the type filter in setSleepMeasurementSite does not apply; only MXAE and
		// EMU_LOCAL get MATTRESS, only BLE gets WRIST, and every other type gets UNSUPPORTED.
		switch (gt) {
			case WIRED:
			case UNDEFINED:
			case USER:
			case SERVER:
			case EMU_M7:
				setSleepMeasurementSite(MeasurementSite.UNSUPPORTED, true);
				break;
			case MXAE:
			case EMU_LOCAL:
				setSleepMeasurementSite(MeasurementSite.MATTRESS, true);
				break;
			case BLE:
				setSleepMeasurementSite(MeasurementSite.WRIST, true);
				break;
			default:
				setSleepMeasurementSite(MeasurementSite.UNSUPPORTED, true);
				break;
		}
		
		maxPreferredTimezones = 0;
		preferredTimezonesEnabled = TriState.FALSE;
		
	}
	// makes a copy of the argument
	public Generator(Generator that)
	{
		 // Defaults are built first so assign finds productionInfo to assign into; assign then
		 // overwrites every other field shown here.
		 userData = new byte[0];
		 syncTimeRange = new SyncState();
		 batteryLevel = new BatteryStatus();
		 dirtyAlarm = 1;
		 dirtyGoal = 1;
		 dirtyAlert = 1;
		 dirtyNap = 1;
		 dirtyUser = 1;
		 nextDst = new DstState();
		 productionInfo = new ProductionInfo();
		 timeZoneIdList = new TimeZoneIdList();
		 preferredTimezonesEnabled = TriState.UNSET_FALSE;

		assign(that);
	}
		
	// builds a generator from a row of the generator query
	Generator(Cursor pCursor)
	{
		
		 // Reads a row produced by a query over db_columns_(), using the _G aliases from
		 // static_initializer; the sub-objects are created first because later steps fill
		 // syncTimeRange, batteryLevel and productionInfo in place.
		 userData = new byte[0];
		 syncTimeRange = new SyncState();
		 batteryLevel = new BatteryStatus();
		 dirtyAlarm = 1;
		 dirtyGoal = 1;
		 dirtyAlert = 1;
		 dirtyNap = 1;
		 dirtyUser = 1;
		 nextDst = new DstState();
		 productionInfo = new ProductionInfo();
		 timeZoneIdList = new TimeZoneIdList();
		 preferredTimezonesEnabled = TriState.UNSET_FALSE;

		
		// A row without a database id, or with an undefined type, is rejected with AssertionError
		// rather than returned.
		id = pCursor.getLong(pCursor.getColumnIndex("_id_G"));
		if (id == 0) {
			throw new AssertionError();
		}

		userId = pCursor.getLong(pCursor.getColumnIndex("_userId_G"));
		locationId = pCursor.getLong(pCursor.getColumnIndex("_locationId_G"));
		blobId = pCursor.getLong(pCursor.getColumnIndex("_blobId_G"));
		
		identifier = pCursor.getString(pCursor.getColumnIndex("szIdentifier_G"));
		autoName = pCursor.getInt(pCursor.getColumnIndex("nAutoName_G"));
		name = pCursor.getString(pCursor.getColumnIndex("szGeneratorName_G"));
		lastUniqueRecIdReceived = pCursor.getLong(pCursor.getColumnIndex("nLastUniqueRecordIdReceived_G"));
		lastUniqueServerRecIdReceived = pCursor.getLong(pCursor.getColumnIndex("nLastUniqueServerRecordIdReceived_G"));
		
		invalid = (pCursor.getInt(pCursor.getColumnIndex("bInvalid_G")) != 0) ? true : false;
		storageUUID = pCursor.getInt(pCursor.getColumnIndex("nStorageUUID_G"));
		userPriority = pCursor.getInt(pCursor.getColumnIndex("nUserPriority_G"));
		
		// setType runs before ok() because ok() only checks the type just set; the value is read
		// again solely to build the error message.
		setType(GeneratorType.fromValue(pCursor.getInt(pCursor.getColumnIndex("eType_G"))));
		if (!ok()) {
			int eType = pCursor.getInt(pCursor.getColumnIndex("eType_G"));
			throw new AssertionError("Building generator " + name + " (" + identifier + ") from cursor got type = " + eType + " -> " + GeneratorType.fromValue(eType));
		}
		setSyncChannelType(ConnectionType.fromValue(pCursor.getInt(pCursor.getColumnIndex("eChannelType_G"))));
		set_dfu_flavor(ProtocolVersion.fromValue(pCursor.getInt(pCursor.getColumnIndex("eDfuFlavor_G"))));
		
		// syncTimeRange must be filled before the location is built below, because the GeoLocation
		// takes lastSync as its fourth argument.
		syncTimeRange.lastSync = pCursor.getLong(pCursor.getColumnIndex("tLastSyncTime_G"));
		syncTimeRange.hostGmtOffsetLastSync = pCursor.getInt(pCursor.getColumnIndex("nHostGmtOffsetLastSync_G"));
		syncTimeRange.r.start = pCursor.getLong(pCursor.getColumnIndex("tLastSyncOldest_G"));
		syncTimeRange.gmtOffsetOldest = pCursor.getInt(pCursor.getColumnIndex("nGmtOffsetOldest_G"));
		syncTimeRange.r.end = pCursor.getLong(pCursor.getColumnIndex("tLastSyncNewest_G"));
		syncTimeRange.gmtOffsetNewest = pCursor.getInt(pCursor.getColumnIndex("nGmtOffsetNewest_G"));
		
		lastSuccessfulSync = pCursor.getLong(pCursor.getColumnIndex("tLastSuccessfulSyncTime_G"));
		
		platformId = pCursor.getInt(pCursor.getColumnIndex("nPlatformId_G"));
		protocolId = pCursor.getInt(pCursor.getColumnIndex("nProto_G"));
		// Unlike the constructors, the blob array is kept as returned, not cloned.
		pduBits = pCursor.getBlob(pCursor.getColumnIndex("blobPduBits_G"));
		
		createTime = pCursor.getLong(pCursor.getColumnIndex("tCreate_G"));
		flags = pCursor.getInt(pCursor.getColumnIndex("nFlags_G")); 
		sleepMeasurementSite = MeasurementSite.fromValue(pCursor.getInt(pCursor.getColumnIndex("msite_G")));
		uuidBle = pCursor.getString(pCursor.getColumnIndex("szUuidBle_G"));
		
		batteryLevel.batteryPercent = pCursor.getInt(pCursor.getColumnIndex("nBatteryLevel_G"));
		batteryLevel.timestamp = pCursor.getLong(pCursor.getColumnIndex("tBatteryLevel_G"));
		batteryLevel.hostUtOffset = pCursor.getInt(pCursor.getColumnIndex("nHostGmtOffsetBatteryLevel_G"));
		// Latitude, longitude and altitude come from the joined TLocation row via the s_join
		// entry.
		location = new GeoLocation(pCursor.getDouble(pCursor.getColumnIndex("nLat_G")),
				    				pCursor.getDouble(pCursor.getColumnIndex("nLon_G")),
				    				pCursor.getDouble(pCursor.getColumnIndex("nAlt_G")),
				    				syncTimeRange.lastSync );
		// Comes from the joined TBlob row, replacing the empty array set above.
		userData = pCursor.getBlob(pCursor.getColumnIndex("blob_G"));
		
		firmwareVer = pCursor.getString(pCursor.getColumnIndex("szFirmwareVer_G"));
		
		dirtyAlarm = pCursor.getInt(pCursor.getColumnIndex("nDirtyAlarm_G"));
		dirtyGoal = pCursor.getInt(pCursor.getColumnIndex("nDirtyGoal_G"));
		dirtyAlert = pCursor.getInt(pCursor.getColumnIndex("nDirtyAlert_G"));
		dirtyNap = pCursor.getInt(pCursor.getColumnIndex("nDirtyNap_G"));
		dirtyCal = pCursor.getInt(pCursor.getColumnIndex("nDirtyCal_G"));
		dirtyUser = pCursor.getInt(pCursor.getColumnIndex("nDirtySleepStopStepThreshold_G"));
		
		// The aliased columns are the nNextDstLast...Sent columns, so this is the last DST change
		// stored for the device; a non-zero flag column means willBeDst.
		nextDst = new DstState(pCursor.getInt(pCursor.getColumnIndex("nNextDstEpoch_G")), 
							   pCursor.getInt(pCursor.getColumnIndex("nNextDstOfs_G")), 
							  (pCursor.getInt(pCursor.getColumnIndex("nNextDstFlag_G")) != 0)?true:false);
		// Arguments go in the order year, month, day, hardware revision, config, test info, other
		// info; getContentValues writes config from brandId() and other info from modelId().
		productionInfo.assign(pCursor.getInt(pCursor.getColumnIndex("nProdYear_G")),
							   pCursor.getInt(pCursor.getColumnIndex("nProdMonth_G")), 
							   pCursor.getInt(pCursor.getColumnIndex("nProdDay_G")), 
							   pCursor.getInt(pCursor.getColumnIndex("nProdHardwareRev_G")), 
							   pCursor.getInt(pCursor.getColumnIndex("nProdConfig_G")),
							   pCursor.getInt(pCursor.getColumnIndex("nProdTestInfo_G")),
							   pCursor.getInt(pCursor.getColumnIndex("nProdOtherInfo_G")));

		bleMacAddress = pCursor.getString(pCursor.getColumnIndex("szBleMacAddress_G"));
		wifiMacAddress = pCursor.getString(pCursor.getColumnIndex("szWifiMacAddress_G"));
		
		// Built from the stored string form that getContentValues writes with toString().
		timeZoneIdList = new TimeZoneIdList(pCursor.getString(pCursor.getColumnIndex("szTimezoneList_G")));
		
		maxPreferredTimezones = pCursor.getInt(pCursor.getColumnIndex("nMaxPreferredTimezones_G"));
		// Stored as an int and mapped back through TriState.fromValue.
		preferredTimezonesEnabled = TriState.fromValue(pCursor.getInt(pCursor.getColumnIndex("bPreferredTimezonesEnabled_G")));
		
	}
	

	
	/**
	 * False for a freshly cleared or default-built generator; the Cursor constructor and identity
	 * logic rely on it.
	 */
	public boolean ok() {
		return( this.type() != GeneratorType.UNDEFINED );
	}
	
	/**
	 * Resets to an unsaved, UNDEFINED generator with all dirty counters at 0; it leaves
	 * lastSuccessfulSync, timeZoneIdList, maxPreferredTimezones and preferredTimezonesEnabled as
	 * they are, and sets userData and pduBits to null rather than empty arrays.
	 */
	public void clear()
	{
		id = 0;
		userId = 0;
		locationId = 0;
		blobId = 0;
		
		type = GeneratorType.UNDEFINED;
		channelType = ConnectionType.UNDEFINED;
		dfuFlavor = ProtocolVersion.UNDEFINED;
		
		identifier = "";
		name = "";
		lastUniqueRecIdReceived = 0;
		lastUniqueServerRecIdReceived = 0;
		storageUUID = 0;
		userPriority = 0;
		
		location = null;
		userData = null;
		syncTimeRange.clear();
		
		platformId = 0;
		protocolId = 0;
		pduBits = null;

		createTime = 0;
		
		autoName = 0;
		
		invalid = false;
		
		firmwareVer = null;
		
		flags = 0;
		
		sleepMeasurementSite = MeasurementSite.UNSUPPORTED;
		uuidBle = null;
		bleMacAddress = null;
		wifiMacAddress = null;
		batteryLevel.clear();
		
		dirtyAlarm = 0;
		dirtyGoal = 0;
		dirtyAlert = 0;
		dirtyNap = 0;
		dirtyCal = 0;
		dirtyUser = 0;
	
		nextDst.clear();
		productionInfo.clear();
	}
	
	/**
	 * Merges a partial sync report: a zero field in the input means no value and keeps the stored
	 * one, and each time moves together with its own offset. Example: input lastSync 0, start 500,
	 * end 900 updates only start and end and their offsets.
	 */
	public void updateLastSyncTimes(SyncState in_syncTimeRange) {

		if (in_syncTimeRange.lastSync != 0) {
			syncTimeRange.lastSync = in_syncTimeRange.lastSync;
			syncTimeRange.hostGmtOffsetLastSync = in_syncTimeRange.hostGmtOffsetLastSync;
		}
		if (in_syncTimeRange.r.start != 0 ) {
			syncTimeRange.r.start = in_syncTimeRange.r.start;
			syncTimeRange.gmtOffsetOldest = in_syncTimeRange.gmtOffsetOldest;
		}
		if (in_syncTimeRange.r.end != 0) {
			syncTimeRange.r.end = in_syncTimeRange.r.end;
			syncTimeRange.gmtOffsetNewest = in_syncTimeRange.gmtOffsetNewest;
		}
	
	}
	/**
	 * Stamps the last sync with the current time and the current host offset, leaving the
	 * oldest/newest range unchanged.
	 */
	public void updateLastSyncTime() {

			syncTimeRange.lastSync = TimeUtils.time();
			syncTimeRange.hostGmtOffsetLastSync = TimeUtils.hostGmtOffset();
		}
	
	public void updateFromHelloInfoContents(String in_szFirmwareVer,
											int in_nBatteryPercent, 
											int in_nBatteryPercentTime, 
											int in_nMspProtoId, 
											byte[] in_contentsPduBits,
											ProductionInfo new_productionInfo,
											String in_szSerial)
	{
		// Overwrites identity, protocol and pdu data with what the hardware reported, then
		// replaces the battery object and productionInfo by reference.
		firmwareVer = in_szFirmwareVer;
		//we also need to update the identifier,
		identifier = in_szSerial;
		protocolId = in_nMspProtoId;
		pduBits = in_contentsPduBits.clone();
		
		BatteryStatus batteryStatus = new BatteryStatus();
		batteryStatus.batteryPercent = in_nBatteryPercent;
		// The int time argument is widened to long; the offset recorded is the host's offset now,
		// not the device's.
		batteryStatus.timestamp = in_nBatteryPercentTime;
		batteryStatus.hostUtOffset = TimeUtils.hostGmtOffset();
		
		setBatteryLevel(batteryStatus);
			
		productionInfo = new_productionInfo;
	}
	
	/**
	 * Reuses a stored generator's state, including its id, so a save updates the same row; invalid
	 * is cleared, createTime renewed, every flag bit cleared and name set to null.
	 */
	public void rebirthBleFrom(final Generator in_copy, final String in_wbtAddress)
	{
		assign(in_copy);
			
		// might have been invalidated
		invalid = false;
		
		// new lease on life
		createTime = TimeUtils.time();
		
		flags = 0;
		setBleMacAddress(in_wbtAddress);
		name = null;
	}
	
	/**
	 * id 0 makes the next save insert a new row, and the record ids restart at 0 so new records
	 * are numbered afresh; alarm, goal, alert and nap are marked dirty for resend, while cal and
	 * user counters keep the copied values.
	 */
	public void initFromJustInvalidated( final Generator in_copy )
	{
		assign(in_copy);
		
		// new copy that will generate all new data records
		id = 0;
		lastUniqueRecIdReceived = 0;
		lastUniqueServerRecIdReceived = 0;
		invalid = false;
		
		createTime = TimeUtils.time();
		
		setGoalDirty();
		setAlertDirty();
		setAlarmDirty();
		setNapDirty();
	}
	
	public GeneratorType type() {
		return type;
	}
	void setType( GeneratorType type ) {
		this.type = type;
	}
	

    /**
     * Builds a generator from hardware ids; only the low byte of each id is used, so platform
     * 0x1207 is treated as 7 and yields a BLE generator. Null arguments become empty strings, a
     * default GeoLocation and a 16-byte zero pdu array. Returns null for the reserved ids 251 to
     * 254 and throws AssertionError for an unknown platform byte.
     */
    public static Generator factory(final int in_nHwPlatformId, 
    								String in_szIdentifier, 
    								final int in_nProtocolId, 
    								String in_szFwVer, 
    								GeoLocation in_pLocation, 
    								String in_szSecondBleAddress, 
    								byte[] in_pPduBits)
    {
    	//in_szSecondBleAddress can be null for most gen setups
    	if (null == in_pLocation) {
    		in_pLocation = new GeoLocation();
    	}
    	         
    	if (null == in_szSecondBleAddress) {
    		in_szSecondBleAddress = new String();
    	}
    	if ( null == in_szIdentifier) {
    		in_szIdentifier = new String();
    	}
    	
    	if ( null == in_szFwVer) {
    		in_szFwVer = new String();
    	}
    	
    	final int particularPlatformId = in_nHwPlatformId & 0x000000FF;
    	final int particularProtocolId = in_nProtocolId & 0x000000FF;
    	
    	if (null == in_pPduBits) {
    		in_pPduBits = new byte[16];
    	}
    	
    	Generator pGen = null;
    	switch (particularPlatformId) {
	    	case 0:
	    	case 6:
	    		pGen = new Generator( GeneratorType.WIRED, ConnectionType.WIRED, in_szIdentifier, in_pLocation, particularPlatformId, particularProtocolId, in_pPduBits );
	    		break;
	    		
	    	case 7:
	    	case 8:
	    	case 12:
	    	case 13:
	    	case 14:
	    	case 15:
	    	case 16:
	    	case 51:
	    		// Passing an empty string as the last string argument leaves name empty; the
	    		// second BLE address becomes both uuidBle and bleMacAddress.
	    		pGen = new Generator( GeneratorType.BLE, in_szIdentifier, in_szSecondBleAddress, new String(), in_pLocation, particularPlatformId, in_szFwVer, particularProtocolId, in_pPduBits );
	    		break;
	    		
	    	case 17:
	    		pGen = new Generator(GeneratorType.REMOTE_PIR, in_szIdentifier, in_szSecondBleAddress, new String(), in_pLocation, particularPlatformId, in_szFwVer, particularProtocolId, in_pPduBits);
	    		// Overrides the WRIST site set by the constructor.
	    		pGen.setSleepMeasurementSite(MeasurementSite.REMOTE, true);
	    		break;
    			
    		case 18:
    		case 20:
    		case 21:
    		case 22:
    		case 24:
    		case 30:
    		case 31:
    		case 33:
    		case 34:
    			pGen = new Generator(GeneratorType.WATCH, in_szIdentifier, in_szSecondBleAddress, new String(), in_pLocation, particularPlatformId, in_szFwVer, particularProtocolId, in_pPduBits);
    			// NOT_SET lets sleepMeasurementSite() resolve the site from the user.
    			pGen.setSleepMeasurementSite(MeasurementSite.NOT_SET,true); // use person site if generator hasn't been set
    			break;
    			
    		case 251:
    			Log.w(GENERATOR_TAG, "server generator is a system singleton");
    			break;
    		case 252:
   				Log.w(GENERATOR_TAG, "emulated internal phone band is a system singleton");
   				break;
   				
    		case 255:
   				// Builds an MXAE wired generator, then continues into the 253 case and logs its
   				// warning too.
   				pGen = new Generator( GeneratorType.MXAE, ConnectionType.WIRED, in_szIdentifier, in_pLocation, particularPlatformId, particularProtocolId, in_pPduBits );
   				// fall through to warning below
   			case 253:
   				Log.w(GENERATOR_TAG, "emulated local BLE band is a system singleton");
   				break;
   				
   			case 254:
   				Log.w(GENERATOR_TAG, "user generator is a system singleton");
   				break;
   				
    		default:
    			throw new AssertionError("Unknown generator hardware version " + particularPlatformId );
    	}
    	
    	// Second switch maps the same platform byte to a dfu flavor; it only takes effect when the
    	// first switch produced a generator.
    	ProtocolVersion flavor;
    	switch (particularPlatformId) {
	    	case 0:
	    	case 6:
	    	case 7:
	    	case 12:
	    	case 13:
	    		flavor = ProtocolVersion.MSP_2010;
	    		break;
	    	case 8:
	    	case 15:
	    	case 17:
	    	case 51:
	    	case 251:
	    	case 252:
	    	case 253:
	    	case 254:
	    	case 255:
	    		flavor = ProtocolVersion.UNSUPPORTED;
	    		break;
	    	case 14:
	    		flavor = ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE;
	    		break;
	    	case 16:
	    	case 18:
	    	case 20:
	    	case 21:
	    	case 22:
	    	case 24:
	    	case 30:
	    	case 31:
	    	case 33:
	    	case 34:
	    		flavor = ProtocolVersion.DIRECT_BURN_2014;
	    		break;
    		default:
    			flavor = ProtocolVersion.UNDEFINED;
    			break;
    	}
    	
    	// system singletons yield no generator
    	if (pGen != null) {
    		pGen.set_dfu_flavor(flavor);
    	}
    	
    	return pGen;
    }
    
    public ConnectionType  syncChannelType() {
    	return channelType;
    }

	/**
	 * @param in_channelType the syncChannelType to set
	 */
	public void setSyncChannelType(ConnectionType  in_channelType) {
		this.channelType = in_channelType;
	}
	
	/**
	 * True for both EMU_LOCAL and MXAE, which is the type factory creates for platform 255.
	 */
	public boolean isLocalEmu() {
		return  type == GeneratorType.EMU_LOCAL ||
				type ==  GeneratorType.MXAE;
	}
	
	public boolean isServer() {
		return  type == GeneratorType.SERVER;
	}
	
	public String identifier() {
		return identifier;
	}
	
	/**
	 * Same field as identifier(); setSerial changes both.
	 */
	public String serial() {
		
		return identifier;
	}
		
	public void setSerial(String s) {
		identifier = s;
	}
	
	/**
	 * Combines serial, platform id, brand and model from productionInfo, and storage uuid into one
	 * identity value.
	 */
	public GeneratorIdentity identityTuple() {
		
		return new GeneratorIdentity( serial(),
									  hwPlatformId(),
									  productionInfo().brandId(),
									  productionInfo().modelId(),
									  uuidFs() );
    }
	
	public String name() {
		return name;
	}
	
	/**
	 * A user-chosen name cancels any auto-name number, which getContentValues then stores as NULL.
	 */
	public void setName( String s ) {
		
		name = s;
		autoName = 0; 
	}

	public long lastRecordId() {
		
		return lastUniqueRecIdReceived; 
	}
	
	public long incAndGetLastRecId() {
		
		// Pre-increments, so a stored value of 5 returns 6 and the first id after a reset is 1.
		lastUniqueRecIdReceived += 1;
		return lastUniqueRecIdReceived; 
	}
	
	public void setLastRecordId(long n) {
		Log.d("LASTRECID","lastRecordId was " + lastUniqueRecIdReceived + ", setting to " + n);
		lastUniqueRecIdReceived = n; 
	}

	/**
	 * Recomputes the highest record id already stored for this generator from TSlot and TRecording
	 * and keeps the larger; it uses id, so the generator must already be saved. Example: slot max
	 * 40, recording max 57 gives 57.
	 */
	void setLastRecordId(final ActivityStore in_pActivityStore ) {
		final long slotIdRec = in_pActivityStore.db.longForQuery( "SELECT MAX(nUniqueRecId) FROM TSlot WHERE _generatorId = ?", new String[] {String.valueOf(id)});
		final long recordingIdRec = in_pActivityStore.db.longForQuery( "SELECT MAX(nUniqueRecId) FROM TRecording WHERE _generatorId = ?", new String[] {String.valueOf(id)});
		
		Log.d("Generator","setLastRecordId:lastUniqueRecIdReceived=" + lastUniqueRecIdReceived + ",slotUniqueRecId=" + slotIdRec + ",recordingUniqueRecId=" + recordingIdRec + ",id=" + id);
		
		lastUniqueRecIdReceived = Math.max(slotIdRec, recordingIdRec);
	}
	
	public long lastServerRecordId() {
		
		return lastUniqueServerRecIdReceived; 
	}
	
	public void setLastServerRecordId(long n) {
		
		lastUniqueServerRecIdReceived = n; 
	}
	
	public int uuidFs() {
		return storageUUID;
	}
	
	public void setUuidFs( int n ) {
		
		storageUUID = n;
	}
	
		public int priority() {
			return userPriority;
		}
		
	     // clamp user priority to representable users, use 1 aka high priority if negative is passed in
		public void setPriority( int n ) {
			
			// Values above 10000 become 10000, negatives become 1, and 0 passes through unchanged
			// as no user priority. Example: 15000 gives 10000, -3 gives 1.
			if (n > LOWEST_USER_PRIORITY) 
				n = LOWEST_USER_PRIORITY;
			
			userPriority = n >= 0 ? n : HIGHEST_USER_PRIORITY;
		}
	
	public GeoLocation location() { 
		return location;
	}
	
	public void setLocation( GeoLocation in_pLocation ) {
		location = in_pLocation;
		// Dropping locationId detaches the generator from its old TLocation row.
		locationId = 0;// force save to new location row when commit
	}
	
	public byte[] userData() {
		return userData;
	}
	
	public void setUserData( byte[] in_pbData ) {
		userData = in_pbData;
	}
	
	public byte[] pduBits() {
		return pduBits;
	}
	
	public void setPduBits( byte[] in_data ) {
		pduBits = in_data;	
	}
	
	public long lastSyncTimeUT() {
		return syncTimeRange.lastSync;
	}
	/**
	 * Offsets are added in the same units as the stored times; for example lastSync 1000 with a
	 * saved offset 3600 gives 4600. SavedHLT uses the offset stored with the sync, HLT uses the
	 * host's offset now, and BLT uses the offset stored for that end of the range.
	 */
	public long lastSyncTimeSavedHLT() {
		return syncTimeRange.lastSync + syncTimeRange.hostGmtOffsetLastSync;
	}
	public long lastSyncTimeHLT() {
		return syncTimeRange.lastSync + TimeUtils.hostGmtOffset();
	}
	public long lastSyncTimeOldestUT() {
		return syncTimeRange.r.start;
	}
	public long lastSyncTimeOldestBLT() {
		return syncTimeRange.r.start + syncTimeRange.gmtOffsetOldest;
	}
	public long lastSyncTimeOldestHLT() {
		return syncTimeRange.r.start + TimeUtils.hostGmtOffset();
	}
	public long lastSyncTimeNewestUT() {
		return syncTimeRange.r.end;
	}
	public long lastSyncTimeNewestBLT() {
		return syncTimeRange.r.end + syncTimeRange.gmtOffsetNewest;
	}
	public long lastSyncTimeNewestHLT() {
		return syncTimeRange.r.end + TimeUtils.hostGmtOffset();
	}
	
	/**
	 * Returns the live object, so changes through it alter this generator directly.
	 */
	public SyncState syncTimeRange() {
		return syncTimeRange;
	}

	void clearLastSyncTime() {
		// Clears only lastSync; the oldest/newest range and offsets stay.
		syncTimeRange.lastSync = 0;
	}
	
	public long lastSuccessfulSyncTime() {
		return lastSuccessfulSync;
	}
	
	public void setLastSuccessfulSyncTime(final long timeSecs) {
		lastSuccessfulSync = timeSecs;
	}
	
	public int hwPlatformId() {
		return platformId;
	}
	
	public void setHwPlatformId(int in_hardwareVersion) {
		platformId = in_hardwareVersion;
	}

	
	public int protocol( ) {
		
		return protocolId;
	}
	
	public void setProtocol(int in_nProtocolId) {
		protocolId = in_nProtocolId;
	}
	
	long createTime() {
		return createTime;
	}
	
	public boolean invalid() {
		return invalid;
	}
	
	public void setInvalid() {
		invalid = true;
	}
	
	public void clearInvalid() {
		invalid = false;
	}
	
	public String uuidBle() {
		return uuidBle;
	}
	
	void setUuidBle(String s) {
		uuidBle = s;
	}
	
	public String bleMacAddress() {
		return bleMacAddress;
	}
	
	public void setBleMacAddress(String s) {
		bleMacAddress = s;
	}
	
	public String wifiMacAddress() {
		return wifiMacAddress;
	}
	
	public void setWifiMacAddress(String s) {
		wifiMacAddress = s;
	}
	
	public String firmwareVersion() {
		return firmwareVer;
	}
	
	public void setFirmwareVersion( String s ) {
		firmwareVer = s;
	}
	
	public DstState nextDstChange() {
		return nextDst;
	}
	
	// dirty unless the host's next dst change equals the one stored here
	public boolean nextDstChangeDirty() {
		// Dirty whenever the host's next DST change, computed now, differs from the one last
		// stored here.
		DstState timeUtils = new DstState();
		TimeUtils.nextDaylightSavingTimeChange( timeUtils );
		return timeUtils.equals(nextDst) == false;
	}
	public void setNextDstChange(DstState in_nextDst) {
		nextDst = in_nextDst;
	}
	
	public void setNextDstChangeDirty() {
		// Clears the stored change so the next comparison runs against a cleared state instead of
		// the last value sent.
		nextDst.clear();
	}

	
	public boolean alarmDirty() {
		return dirtyAlarm != 0 ? true : false;
	}
	
	public void setAlarmDirty() {
		// Each set adds one and caps at 2; each clear subtracts one and stops at 0. Example: set,
		// set, set gives 2; one clear leaves 1, still dirty. The goal, alert, nap, cal and user
		// setters below follow the same rule.
		++dirtyAlarm;
		if (dirtyAlarm > 2) {
			dirtyAlarm = 2;
		}
	}
	
	public void clearAlarmDirty() {
		if ( dirtyAlarm > 0) 
			--dirtyAlarm;
	}
	
	public boolean goalDirty() {
		return dirtyGoal != 0 ? true : false;
	}
	
	public void setGoalDirty() {
		++dirtyGoal;
		if (dirtyGoal > 2) {
			dirtyGoal = 2;
		}
	}
	
	public void clearGoalDirty() {
		if ( dirtyGoal > 0) 
			--dirtyGoal;
	}
	
	public boolean alertDirty() {
		return dirtyAlert != 0 ? true : false;
	}
	
	public void setAlertDirty() {
		++dirtyAlert;
		if (dirtyAlert > 2) {
			dirtyAlert = 2;
		}
	}
	
	public void clearAlertDirty() {
		if ( dirtyAlert > 0) 
			--dirtyAlert;
	}
	
	public boolean napDirty() {
		return dirtyNap != 0 ? true : false;
	}
	
	public void setNapDirty() {
		++dirtyNap;
		if (dirtyNap > 2) {
			dirtyNap = 2;
		}
	}
	
	public void clearNapDirty() {
		if ( dirtyNap > 0) 
			--dirtyNap;
	}

	public boolean calDirty() {
		return dirtyCal != 0 ? true : false;
	}
	
	public void setCalDirty() {
		++dirtyCal;
		if (dirtyCal > 2) {
			dirtyCal = 2;
		}
	}
	
	public void clearCalDirty() {
		if ( dirtyCal > 0) 
			--dirtyCal;
	}
	
	public boolean userDirty() {
		return dirtyUser != 0 ? true : false;
	}
	
	public void setUserDirty() {
		++dirtyUser;
		if (dirtyUser > 2) {
			dirtyUser = 2;
		}
	}
	
	public void clearUserDirty() {
		if ( dirtyUser > 0) 
			--dirtyUser;
	}
	
	public boolean anyDirty() {
		// Bitwise OR of all six counters is zero only when every counter is zero.
		return (dirtyAlarm | 
				dirtyGoal | 
				dirtyAlert | 
				dirtyNap | 
				dirtyCal |
				dirtyUser) != 0 ? true : false;
	}
	
	public void setAllDirty() {
		// Raises each of the six counters by one, capped at 2.
		setAlarmDirty();
		setGoalDirty();
		setAlertDirty();
		setNapDirty();
		setCalDirty();
		setUserDirty();
	}
	
	public void setSyncDisabled() {
		// Sets or clears only the 0x10 bit, leaving the other flags intact.
		flags |= FLAG_SYNC_DISABLED;
	}

	public void setSyncEnabled() {
		flags &= ~FLAG_SYNC_DISABLED;
	}
	
	public boolean syncDisabled() {
		return 0 != (flags & FLAG_SYNC_DISABLED);
	}
    
	public boolean syncEnabled() {
		return 0 == (flags & FLAG_SYNC_DISABLED);
	}
	
	//// Place any setter/getter that refer to (flags & SOME_FLAG_BIT) here
	public void setVibrateOnLossOn() {
		// Each flag accessor below touches only its own bit through OR, AND-NOT or AND.
		flags |= FLAG_VIBRATE_ON_LOSS;
	}

	public void setVibrateOnLossOff() {
		flags &= ~FLAG_VIBRATE_ON_LOSS;
	}
	public boolean vibrateOnLoss() {
		return 0 != (flags & FLAG_VIBRATE_ON_LOSS);
	}

	public void setHideFromUserOn() {
		flags |= FLAG_HIDE_FROM_USER;
	}
	
	public void setHideFromUserOff() {
		flags &= ~FLAG_HIDE_FROM_USER;
	}
	
	public boolean hideFromUser() {
		return 0 != (flags & FLAG_HIDE_FROM_USER);
	}

	public void setDeleteAfterReset() {
		flags |= FLAG_DELETE_AFTER_RESET;
	}
	
	public void clearDeleteAfterReset() {
		flags &= ~FLAG_DELETE_AFTER_RESET;
	}
	
	public boolean deleteAfterReset() {
		return 0 != (flags & FLAG_DELETE_AFTER_RESET);
	}
	
	public int batteryPercent() {
		return batteryLevel.batteryPercent;
	}

	public long batteryPercentTimeUT() {
		return batteryLevel.timestamp;
	}
	public long batteryPercentTimeSavedHLT() {
		// Timestamp plus the host offset saved with the reading, as opposed to the current host
		// offset in batteryPercentTimeHLT.
		return batteryLevel.timestamp + batteryLevel.hostUtOffset;
	}
	public long batteryPercentTimeHLT() {
		return batteryLevel.timestamp + TimeUtils.hostGmtOffset();
	}
	public BatteryStatus batteryLevel() {
		return batteryLevel;
	}
	
	void setBatteryLevel(BatteryStatus param) {
		// Stores the reference given; later changes to the argument show through batteryLevel().
		batteryLevel = param;
	}
	
	public long dbid()
	{
		return id;
	}
	
	public long userId()
	{
		return userId;
	}
	public long locationId() {
		return locationId;
	}
	
	public MeasurementSite sleepMeasurementSite()
	{
		// Falls back to the user's site by default.
		return sleepMeasurementSite(true); 
	}
	
	public MeasurementSite sleepMeasurementSite(boolean in_fallbackToPerson )
	{
		// Only NOT_SET triggers the fallback; UNSUPPORTED and real sites are returned as stored.
		// The user is looked up by userId, or the default user when userId is 0, and a missing
		// user throws AssertionError.
		MeasurementSite ret = sleepMeasurementSite;
		if (ret == MeasurementSite.NOT_SET && in_fallbackToPerson) 
		{
			final ActivityStore2 pActivityStore = ActivityStore2.getInstance();
			User user;
			if (this.userId != 0) {
				user = pActivityStore.userStore().getUserById(this.userId);
			} else {
				user = pActivityStore.userStore().defaultUser();
			}
			if(user == null) {
				throw new AssertionError();
			}
			ret = user.sleepMeasurementSite();
		}
		return ret;
	}
	
	public void setSleepMeasurementSite(MeasurementSite in_sleepMeasurementSite)
	{
		this.setSleepMeasurementSite(in_sleepMeasurementSite, false);
	}
	
	public void setSleepMeasurementSite(MeasurementSite in_sleepMeasurementSite, boolean in_force)
	{
		// Forced calls always store the value; unforced calls ignore UNSUPPORTED and ignore any
		// site for WIRED, MXAE, EMU_M7 and SERVER generators.
		if (in_force) {
			this.sleepMeasurementSite = in_sleepMeasurementSite;
		}else {
			if ((in_sleepMeasurementSite != MeasurementSite.UNSUPPORTED) &&
					(type != GeneratorType.WIRED) &&
					(type != GeneratorType.MXAE) &&
					(type != GeneratorType.EMU_M7) &&
					(type != GeneratorType.SERVER)) 
			{
				this.sleepMeasurementSite = in_sleepMeasurementSite;
			}
		}
	}
	
	public void setAutoNameNumber(int in_number){
		autoName = in_number; 
	}
	
	public int autoNameNumber(){
		return autoName;
	}
	
	
	public void setProductionInfo(ProductionInfo in_productionInfo) {
		productionInfo = in_productionInfo;
	}
	
	public ProductionInfo productionInfo() {
		return productionInfo;
	}
	
	public void setPreferredTimeZoneIdList( TimeZoneIdList in_pIdList ) {
		timeZoneIdList = in_pIdList;
	}
	// falls back to the user's list when this generator has none
	public TimeZoneIdList preferredTimeZoneIdList() {
		// Default call falls back to the user's list when this generator's list is empty.
		return preferredTimeZoneIdList(true);
	}
	
	public TimeZoneIdList preferredTimeZoneIdList(boolean in_fallbackToPerson) {
		TimeZoneIdList ret = timeZoneIdList;
		// Same user lookup as sleepMeasurementSite: by userId, or the default user when userId is
		// 0, with AssertionError if none is found.
		if (ret.size() == 0 && in_fallbackToPerson) 
		{
			final ActivityStore2 pActivityStore = ActivityStore2.getInstance();
			User user;
			if (this.userId != 0) {
				user = pActivityStore.userStore().getUserById(this.userId);
			} else {
				user = pActivityStore.userStore().defaultUser();
			}
			if(user == null) {
				throw new AssertionError();
			}
			ret = user.timezoneIdList();
		}
		return ret;
	}
	
	public void setMaxPreferredTimezones( final int in_value)  {
		maxPreferredTimezones = in_value;
	}
	
	public int maxPreferredTimezones( ) {
		return maxPreferredTimezones;
		
	}
	
	public void setPreferredTimezonesEnabled( final TriState in_value ) {
		preferredTimezonesEnabled = in_value;  
	}
	
	public void setPreferredTimezonesEnabled( final boolean in_value ) {
		
		preferredTimezonesEnabled = TriState.fromBool(in_value);  
		
	}
	
	public void resetPreferredTimezonesEnabled(  ) {
		// Returns to UNSET_FALSE so preferredTimezonesEnabled() can defer to the user again.
		preferredTimezonesEnabled = TriState.UNSET_FALSE;
	}
	
	public TriState preferredTimezonesEnabled() {
		return preferredTimezonesEnabled(true);
	}
	
	public TriState preferredTimezonesEnabled(boolean in_fallbackToPerson) {
		TriState ret = preferredTimezonesEnabled;
		// Falls back only when the stored TriState reports notSet(); the user's boolean is then
		// converted with TriState.fromBool.
		if (ret.notSet() && in_fallbackToPerson) 
		{
			final ActivityStore2 pActivityStore = ActivityStore2.getInstance();
			User user;
			if (this.userId != 0) {
				user = pActivityStore.userStore().getUserById(this.userId);
			} else {
				user = pActivityStore.userStore().defaultUser();
			}
			if(user == null) {
				throw new AssertionError();
			}
			ret = TriState.fromBool(user.preferredTimezonesEnabled()); 
		}
		return ret;
	}
	
	public void setAsDeleted()
	{
		// Marks the generator invalid with no priority and no auto name, and appends "-DELETED" to
		// the name: "Tracker" becomes "Tracker-DELETED", while a null or empty name becomes
		// "DELETED".
		setInvalid();
		clearDeleteAfterReset();
		setPriority(0);
		setAutoNameNumber(0);
		if (null != name && 
			name().length() > 0)  {
			setName(name( )+ "-DELETED");
		} else {
			setName("DELETED");
		}
	}
	
	public String dirtyString() {
		// Compact dump of the six counters for logs, for example A:1 G:0 L:2 N:0 C:0 U:1.
		return "A:" + dirtyAlarm + " G:" + dirtyGoal + " L:" + dirtyAlert + " N:" + dirtyNap + " C:" + dirtyCal + " U:" + dirtyUser;
	}

	public static int resolverPriorityFromUserPriority( int userPriority ) {

		// Shifts user priorities past the system range by adding 20000; 0 maps to 20001 + 20000 =
		// 40001, ranking below every user value, while 1 maps to 20001 and 10000 to 30000.
		return (userPriority == 0 ? (LOWEST_SYSTEM_PRIORITY + 1) : userPriority) + Math.abs(HIGHEST_SYSTEM_PRIORITY);
	}

	public void assign(Generator in_that) {

		// id, type, counters and scalar fields are copied by value; pduBits is cloned, nextDst and
		// timeZoneIdList are rebuilt from the source, productionInfo is assigned in place, but
		// syncTimeRange, batteryLevel, location and userData are shared with in_that, so changes
		// through one generator show in the other.
		id = in_that.id;
		userId = in_that.userId;
		locationId = in_that.locationId;
		blobId = in_that.blobId;

		type = in_that.type;
		channelType = in_that.channelType;
		dfuFlavor = in_that.dfuFlavor;
		
		identifier = in_that.identifier;
		name = in_that.name;

		lastUniqueRecIdReceived = in_that.lastUniqueRecIdReceived;
		lastUniqueServerRecIdReceived = in_that.lastUniqueServerRecIdReceived;
		lastSuccessfulSync = in_that.lastSuccessfulSync;

		storageUUID = in_that.storageUUID;
		userPriority = in_that.userPriority;

		location = in_that.location;

		userData = in_that.userData;
		syncTimeRange = in_that.syncTimeRange;

		platformId = in_that.platformId;
		protocolId = in_that.protocolId;
		pduBits = (in_that.pduBits != null) ? in_that.pduBits.clone() : null;

		createTime = in_that.createTime;

		autoName = in_that.autoName;
		invalid = in_that.invalid;

		firmwareVer = in_that.firmwareVer;

		flags = in_that.flags;
		sleepMeasurementSite = in_that.sleepMeasurementSite;
		uuidBle = in_that.uuidBle;
		bleMacAddress = in_that.bleMacAddress;
		wifiMacAddress = in_that.wifiMacAddress;
		batteryLevel = in_that.batteryLevel;

		dirtyAlarm = in_that.dirtyAlarm;
		dirtyGoal = in_that.dirtyGoal;
		dirtyUser = in_that.dirtyUser;
		dirtyAlert = in_that.dirtyAlert;
		dirtyNap = in_that.dirtyNap;
		dirtyCal = in_that.dirtyCal;
		nextDst = new DstState(in_that.nextDst);
		productionInfo.assign(in_that.productionInfo);
		timeZoneIdList = new TimeZoneIdList(in_that.timeZoneIdList);
		maxPreferredTimezones = in_that.maxPreferredTimezones;
		preferredTimezonesEnabled = in_that.preferredTimezonesEnabled;

	}

	public ProtocolVersion dfuFlavor() {
		return dfuFlavor;
	}

	void setId(long in_id) {
		id = in_id;		
	}
	
	void setUserId(long in_userId) {
		userId = in_userId;	
	}
	
	void setLocationId(long in_locationId) {
		locationId = in_locationId;		
	}
	
	void setBlobId(long in_blobId) {
		blobId = in_blobId;		
	}

	
	/**
	 * Uses the stored foreign keys; the overload lets a caller supply freshly inserted user,
	 * location and blob row ids instead.
	 */
	ContentValues getContentValues() {
	    return getContentValues(this.userId,this.locationId, this.blobId);
	}
	
	 ContentValues getContentValues(long in_userId,long in_locationId, long in_blobId ) {
		final ContentValues cv = new ContentValues();
		
		cv.put("_userId", in_userId);
		cv.put("_locationId", in_locationId);
		cv.put("_blobId", in_blobId);

		// Keys here are the TGenerator column names, not the _G aliases the Cursor constructor
		// reads.
		cv.put("szIdentifier", identifier);
		// no auto name is stored as null
		if (autoName == 0)
			cv.putNull("nAutoName");
		else 
			cv.put("nAutoName", autoName);
		
		cv.put("szGeneratorName", name);
		cv.put("nLastUniqueRecordIdReceived", lastUniqueRecIdReceived);
		cv.put("nLastUniqueServerRecordIdReceived", lastUniqueServerRecIdReceived);
		cv.put("bInvalid", invalid ? 1 : 0);		
		cv.put("nStorageUUID", storageUUID);
		cv.put("nUserPriority", userPriority);
		cv.put("eType", type.value());
		cv.put("tLastSyncTime",  lastSyncTimeUT());
		cv.put("tLastSuccessfulSyncTime", lastSuccessfulSync);
		cv.put("nPlatformId", platformId);
		cv.put("nProtocolId", protocolId);
		// null when clear() ran and no pdu data was set since.
		cv.put("blobPduBits", pduBits);
		cv.put("tCreateTime", createTime());
		cv.put("nFlags", flags);
		cv.put("eSleepMeasurementSite", sleepMeasurementSite.value());
		cv.put("szUuidBle", uuidBle);

		cv.put("tLastSyncOldest", lastSyncTimeOldestUT());
		cv.put("tLastSyncNewest", lastSyncTimeNewestUT());
		
		cv.put("nHostGmtOffsetLastSync", syncTimeRange.hostGmtOffsetLastSync);
		cv.put("nGmtOffsetOldest", syncTimeRange.gmtOffsetOldest);
		cv.put("nGmtOffsetNewest", syncTimeRange.gmtOffsetNewest);
		
		cv.put("nBatteryLevel", batteryPercent());
		cv.put("tBatteryLevel", batteryPercentTimeUT());
		cv.put("nHostGmtOffsetBatteryLevel", batteryLevel.hostUtOffset);
		
		cv.put("szFirmwareVer", firmwareVersion());
		
		cv.put("nDirtyAlarm", dirtyAlarm);
		cv.put("nDirtyGoal", dirtyGoal);
		cv.put("nDirtyAlert", dirtyAlert);
		cv.put("nDirtyNap", dirtyNap);
		cv.put("nDirtyCal", dirtyCal);
		cv.put("nDirtySleepStopStepThreshold", dirtyUser);
		cv.put("eDfuFlavor", dfuFlavor.value());
		cv.put("eChannelType", channelType.value());
		
		// The next DST state is written to the ...LastSent columns, which the Cursor constructor
		// reads back through the nNextDst aliases.
		cv.put("nNextDstLastEpochSent", nextDst.tEpoch);
		cv.put("nNextDstLastOffsetSent", nextDst.gmtOffset);
		cv.put("nNextDstLastDstFlagSent", nextDst.willBeDst ? 1 : 0);
		cv.put("nProdYear",productionInfo.year());
		cv.put("nProdMonth",productionInfo.month());
		cv.put("nProdDay",productionInfo.day());
		cv.put("nProdConfig",productionInfo.brandId());
		cv.put("nProdHardwareRev",productionInfo.hardwareRevision());
		cv.put("nProdTestInfo",productionInfo.testInfo());
		cv.put("nProdOtherInfo",productionInfo.modelId());
		
		// String form read back by the TimeZoneIdList string constructor.
		cv.put("szPreferredTimezoneList", timeZoneIdList.toString());
		cv.put("nMaxPreferredTimezones", maxPreferredTimezones);
		cv.put("bPreferredTimezonesEnabled", preferredTimezonesEnabled.value());
		cv.put("szBleMacAddress", bleMacAddress);
		cv.put("szWifiMacAddress", wifiMacAddress);
	
		return cv;
	}
    /**
     * Pairs with getWhereString's "_id=?"; an unsaved generator yields "0".
     */
    String[] getWhereArgs() {
    	return new String[] { String.valueOf(id) };
    }	

    static ArrayList<String> db_columns_() 
    {
    	// Returns the shared list itself, so callers that modify it change every later query.
    	return s_cols;
    }
    
    static HashMap<String, String> db_join_map_() 
    {
		return s_join;
    }

	/**
	 * Appends every column alias and both join conditions to the shared static collections; each
	 * call appends the columns again, so a second call duplicates the list. The aliases must match
	 * the names the Cursor constructor reads.
	 */
	static void static_initializer()
	{

		// columns to query and instantiate a view of the object
		s_cols.add( "TGenerator._id AS _id_G" );
		// Each entry selects one TGenerator column under a _G alias so it cannot collide with
		// columns of the joined tables.
		s_cols.add( "TGenerator._userId AS _userId_G" );
		s_cols.add( "TGenerator._locationId AS _locationId_G" );
		s_cols.add( "TGenerator._blobId AS _blobId_G" );
		s_cols.add( "TGenerator.eType AS eType_G" );
		s_cols.add( "TGenerator.eChannelType AS eChannelType_G" );
		s_cols.add( "TGenerator.bInvalid AS bInvalid_G");
		s_cols.add( "TGenerator.nAutoName AS nAutoName_G" );
		s_cols.add( "TGenerator.tCreateTime AS tCreate_G" );
		s_cols.add( "TGenerator.szIdentifier AS szIdentifier_G" );
		s_cols.add( "TGenerator.szGeneratorName AS szGeneratorName_G" );
		s_cols.add( "TGenerator.nLastUniqueRecordIdReceived AS nLastUniqueRecordIdReceived_G" );
		s_cols.add( "TGenerator.nLastUniqueServerRecordIdReceived AS nLastUniqueServerRecordIdReceived_G" );
		s_cols.add( "TGenerator.nUserPriority AS nUserPriority_G" );
		
		s_cols.add( "TGenerator.szFirmwareVer AS szFirmwareVer_G" );
		s_cols.add( "TGenerator.szUuidBle AS szUuidBle_G" );
		
		s_cols.add( "TGenerator.tLastSyncTime AS tLastSyncTime_G" );
		s_cols.add( "TGenerator.tLastSuccessfulSyncTime AS tLastSuccessfulSyncTime_G" );
		s_cols.add( "TGenerator.tLastSyncOldest AS tLastSyncOldest_G" );
		s_cols.add( "TGenerator.tLastSyncNewest AS tLastSyncNewest_G" );
		s_cols.add( "TGenerator.nHostGmtOffsetLastSync AS nHostGmtOffsetLastSync_G" );
		s_cols.add( "TGenerator.nGmtOffsetOldest AS nGmtOffsetOldest_G" );
		s_cols.add( "TGenerator.nGmtOffsetNewest AS nGmtOffsetNewest_G" );
		s_cols.add( "TGenerator.nFlags AS nFlags_G");

    	
		s_cols.add( "TGenerator.eSleepMeasurementSite AS msite_G" );

		s_cols.add( "TGenerator.nPlatformId AS nPlatformId_G" );

		s_cols.add( "TGenerator.nStorageUUID AS nStorageUUID_G" );
		s_cols.add( "TGenerator.nBatteryLevel AS nBatteryLevel_G" );
		s_cols.add( "TGenerator.tBatteryLevel AS tBatteryLevel_G" );
		s_cols.add( "TGenerator.nHostGmtOffsetBatteryLevel AS nHostGmtOffsetBatteryLevel_G" );
		s_cols.add( "TGenerator.nDirtyAlarm AS nDirtyAlarm_G" );
		s_cols.add( "TGenerator.nDirtyGoal AS nDirtyGoal_G" );
		s_cols.add( "TGenerator.nDirtyAlert AS nDirtyAlert_G" );
		s_cols.add( "TGenerator.nDirtyNap AS nDirtyNap_G" );
		s_cols.add( "TGenerator.nDirtyCal AS nDirtyCal_G" );
		s_cols.add( "TGenerator.nDirtySleepStopStepThreshold AS nDirtySleepStopStepThreshold_G" );
		s_cols.add( "TGenerator.nProtocolId AS nProto_G" );
		s_cols.add( "TGenerator.blobPduBits AS blobPduBits_G" );
		s_cols.add( "TGenerator.eDfuFlavor AS eDfuFlavor_G" );
		s_cols.add( "TGenerator.nNextDstLastEpochSent   AS nNextDstEpoch_G" );
		s_cols.add( "TGenerator.nNextDstLastOffsetSent  AS nNextDstOfs_G" );
		s_cols.add( "TGenerator.nNextDstLastDstFlagSent AS nNextDstFlag_G" );

		s_cols.add( "TGenerator.nProdYear as nProdYear_G" );
		s_cols.add( "TGenerator.nProdMonth as nProdMonth_G" );
		s_cols.add( "TGenerator.nProdDay as nProdDay_G" );
		s_cols.add( "TGenerator.nProdConfig as nProdConfig_G" );
		s_cols.add( "TGenerator.nProdHardwareRev as nProdHardwareRev_G" );
		s_cols.add( "TGenerator.nProdOtherInfo as nProdOtherInfo_G" );
		s_cols.add( "TGenerator.nProdTestInfo as nProdTestInfo_G" );
		
		s_cols.add( "TGenerator.szPreferredTimezoneList as szTimezoneList_G" );
		s_cols.add( "TGenerator.nMaxPreferredTimezones as nMaxPreferredTimezones_G" );
		s_cols.add( "TGenerator.bPreferredTimezonesEnabled as bPreferredTimezonesEnabled_G" );
		s_cols.add( "TGenerator.szBleMacAddress as szBleMacAddress_G" );
		s_cols.add( "TGenerator.szWifiMacAddress as szWifiMacAddress_G" );

        s_cols.add( "TLocation.nLat AS nLat_G");
    	s_cols.add( "TLocation.nLon AS nLon_G");
    	s_cols.add( "TLocation.nAlt AS nAlt_G");
    	// tLoc_G is selected, but the Cursor constructor takes the location time from
    	// tLastSyncTime instead.
    	s_cols.add( "TLocation.tTimestamp AS tLoc_G");
    	
    	
		s_cols.add( "TBlob.blob AS blob_G" );
		
		// Joins TLocation and TBlob by the generator's foreign keys to supply the location and
		// userData columns above.
		s_join.put("TLocation", "TGenerator._locationId=TLocation._id");
		s_join.put("TBlob", "TGenerator._blobId=TBlob._id");
	}

	/**
	 * Set by factory from the platform byte and by the Cursor constructor from the stored value.
	 */
	void set_dfu_flavor(ProtocolVersion flavor) {

		dfuFlavor = flavor;
	}
	
	String getTableName() {
		return "TGenerator";
	}
	
	/**
	 * Placeholder bound to the value from getWhereArgs.
	 */
	String getWhereString() {
		return "_id=?";
	}

}
