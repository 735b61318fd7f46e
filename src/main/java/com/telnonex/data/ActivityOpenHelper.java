/*
 * Creates, migrates and indexes the app's SQLite activity database through Android's
 * SQLiteOpenHelper. A static Context must be supplied with setContext before construction.
 * getDatabase then lazily wraps the writable connection in an ActivityDatabase and caches it until
 * close() runs or the wrapper is found closed. A new file goes through onCreate, which runs one
 * createX dispatcher per table, each forwarding to its newest _revNN builder, then builds every
 * index in indexDef and seeds default rows. An existing file goes through onUpgrade, which
 * rebuilds from scratch below version 37 and otherwise chains the to_NN steps in one transaction,
 * with index drops before them and index creation after.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telnonex.common.SleepStage;
import com.telnonex.common.TriState;

import java.util.UUID;

/**
 * Table and column names appear twice: in the constants below, which migrations concatenate into
 * SQL, and spelled out inside the literal CREATE statements. Changing a constant alters only the
 * concatenated SQL, so a rename has to be made in both places for fresh and upgraded files to
 * agree.
 */
public class ActivityOpenHelper extends SQLiteOpenHelper
{
    private static final String ACTIVE_TIME_S = "nActiveTimeS";
    /**
     * Column of TRecordingTimed that to_70 adds through this constant.
     * createRecordingTimedTable_rev70 writes the same name inside its literal, so the two
     * spellings must stay identical.
     */
    private static final String ACTIVITY_TYPE_SUMMARY = "nActivityTypeSummary";
    static final String ADMIN_BAND_NAME_NUMBER = "nBandNameNumber";
    static final String ADMIN_DEFAULT_BAND_NAME_ENABLED = "bDefaultBandNameEnabled";
    static final String ADMIN_DEFAULT_BAND_NAME_FORMAT = "szDefaultBandNameFormat";
    static final String ADMIN_DEFAULT_RECORDING_NAME_ENABLED = "bDefaultRecordingNameEnabled";
    static final String ADMIN_DEFAULT_RECORDING_NAME_FORMAT = "szDefaultRecordingNameFormat";
    static final String ADMIN_IS_SAMPLE = "bIsSample";
    /**
     * TAdmin column added by to_67 and filled with the largest per-generator value of the same
     * name.
     */
    static final String ADMIN_LAST_SUCCESSFUL_SYNC_TIME = "tLastSuccessfulSyncTime";
    static final String ADMIN_LAST_SYNC_TIME = "tLastSyncTime";
    static final String ADMIN_OFFSET_FROM_GMT_SECS_LAST_SYNC = "nOffsetFromGmtSecsLastSync";
    static final String ADMIN_RECORDING_NAME_NUMBER = "nRecordingNameNumber";
    static final String ADMIN_RMR_CALORIES_ENABLED = "bRMRCaloriesEnabled";
    /**
     * Correctly spelled sleep-stop threshold. createAdminTable_rev54 uses this spelling, and to_54
     * moves the value into it from the misspelled column.
     */
    static final String ADMIN_SLEEP_STOP_STEPS_THRESHOLD = "nSleepStopStepThreshold";
    /**
     * Spelling that to_53 adds to TAdmin. After to_54 no table carries this column any more, but
     * to_54 still needs the name to read the old value out of TAdminOld.
     */
    static final String ADMIN_SLEEP_STOP_STEPS_THRESHOLD_MISSPELLED = "nSleepStopStepsThreshold";
    /**
     * insertDefaultValues seeds exactly one row here. to_66 depends on there being a single row,
     * because it cross-joins this table with TUser.
     */
    private static final String ADMIN_TABLE = "TAdmin";
    private static final String ALARM_BLOB_ID = "_blobId";
    private static final String ALARM_CYCLES = "cyc_nCycles";
    private static final String ALARM_CYCLE_DURATION = "cyc_nDurationMins";
    private static final String ALARM_DAY_MASK = "nAlarmDayMask";
    private static final String ALARM_DURATION_MINS = "dur_nDurationMins";
    private static final String ALARM_IN_USE = "bInUse";
    private static final String ALARM_IS_ENABLED = "bIsEnabled";
    private static final String ALARM_STOP_TIME_MINS = "nAlarmStopTimeMins";
    private static final String ALARM_TABLE = "TAlarm";
    private static final String ALARM_TYPE = "eAlarmType";
    /**
     * Column of the pre-38 alarm table. to_38 moves its contents into TBlob and links each alarm
     * to its blob through _blobId instead of keeping the data in TAlarm.
     */
    static final String ALARM_USER_DATA = "userData";
    private static final String ALARM_USER_ID = "_userId";
    private static final String ALARM_WINDOW_MINS = "win_nWindowMins";
    private static final int ALL_RECORDING_TYPES = 0;
    private static final String ALTITUDE_M = "nAltitudeM";
    private static final String ANALYTICS_AMPLITUDE = "fAmplitude";
    private static final String ANALYTICS_BEATERROR = "fBeatError";
    private static final String ANALYTICS_GENERATOR_ID = "_generatorId";
    private static final String ANALYTICS_RATE = "fRate";
    private static final String ANALYTICS_TABLE = "TAnalytics";
    /**
     * Comma-separated TAnalytics columns in the order that createAnalyticsTable_rev38 lists them
     * after _id.
     */
    static final String ANALYTICS_TABLE_COLUMNS = "_generatorId,tTimestamp,fBeatError,fRate,fAmplitude";
    private static final String ANALYTICS_TIMESTAMP = "tTimestamp";
    private static final String ASCENT_M = "nAscentM";
    static final String BANDTIME_OFFSET_FROM_GMT = "nOffsetFromGmtSecs";
    /**
     * TBandLocalTime has no _id or key; each row pairs a timestamp with a GMT offset. to_40 and
     * to_69 are the steps here that edit its contents.
     */
    private static final String BANDTIME_TABLE = "TBandLocalTime";
    static final String BANDTIME_TIMESTAMP = "tTimestamp";
    private static final String BAND_LOCAL_JULIAN = "nBandLocalJulian";
    private static final String BATTERY_GENERATOR_ID = "_generatorId";
    private static final String BATTERY_PERCENT = "nPercent";
    private static final String BATTERY_TABLE = "TBattery";
    static final String BATTERY_TABLE_COLUMNS = "_generatorId,tTimestamp,nPercent,nVoltage";
    private static final String BATTERY_TIMESTAMP = "tTimestamp";
    private static final String BATTERY_VOLTAGE = "nVoltage";
    private static final String BLE_STATS = "TBLEStats";
    private static final String BLE_STATS_COUNT_ADV_FAST = "countAdvFast";
    private static final String BLE_STATS_COUNT_ADV_SLOW = "countAdvSlow";
    private static final String BLE_STATS_COUNT_CONNECTED = "countConnected";
    private static final String BLE_STATS_COUNT_CONNECTED_SLOW = "countConnectedSlow";
    private static final String BLE_STATS_COUNT_SLEEP = "countSleep";
    private static final String BLE_STATS_GENERATOR_ID = "_generatorId";
    private static final String BLE_STATS_MINS_ADV_FAST = "minsAdvFast";
    private static final String BLE_STATS_MINS_ADV_SLOW = "minsAdvSlow";
    private static final String BLE_STATS_MINS_CONNECTED = "minsConnected";
    private static final String BLE_STATS_MINS_CONNECTED_SLOW = "minsConnectedSlow";
    private static final String BLE_STATS_MINS_SLEEP = "minsSleep";
    private static final String BLE_STATS_TIMESTAMP = "tTimestamp";
    /**
     * Type fragments begin with a space so they can be appended straight after a column name, as
     * to_42 does with GENERATOR_PDU_BITS + BLOB.
     */
    private static final String BLOB = " BLOB";
    private static final String BLOB_BLOB = "blob";
    private static final String BLOB_ID = "_blobId";
    private static final String BLOB_TABLE = "TBlob";
    private static final String BLT = "tBlt";
    private static final String CALIBRATION_DATA = "blobData";
    private static final String CALIBRATION_DATA_LENGTH = "nDataLength";
    private static final String CALIBRATION_TABLE = "TCalibration";
    private static final String CALIBRATION_TIME_STAMP = "tTimestamp";
    private static final String CALIBRATION_TYPE = "eType";
    private static final String CALIBRATION_USER_ID = "_userId";
    /**
     * Fragments for building CREATE TABLE text. CREATE_TABLE + "TBlob" + ID_COLUMN + "blob" + BLOB
     * + END_TABLE would produce "CREATE TABLE TBlob (_id INTEGER PRIMARY KEY,  blob BLOB)". The
     * builders below use full literals instead.
     */
    private static final String CREATE_TABLE = "CREATE TABLE ";
    static final String DAILY_ACTIVE_GOAL_COMPLETE_THRESHOLD = "nActiveGoalCompleteThreshold";
    static final String DAILY_ACTIVE_GOAL_TYPE = "nActiveGoalType";
    static final String DAILY_ACTIVITY_SCORE = "nActivityScore";
    static final String DAILY_ACTIVITY_SCORE_AEROBIC_COMPONENT = "nActivityScoreAerobicComponent";
    static final String DAILY_ACTIVITY_SCORE_ALL_DAY_COMPONENT = "nActivityScoreAllDayComponent";
    static final String DAILY_ACTIVITY_SCORE_TOTAL_COMPONENT = "nActivityScoreTotalComponent";
    static final String DAILY_AEROBIC_STEPS_GOAL = "nAerobicStepsGoal";
    static final String DAILY_BAND_LOCAL_DATE = "szBandLocalDate";
    static final String DAILY_DAY_END_GMT_SECS = "tDayEndGmtSecs";
    static final String DAILY_DAY_START_GMT_SECS = "tDayStartGmtSecs";
    static final String DAILY_DOW = "nDOW";
    static final String DAILY_FIVE_MIN_ACTIVE_HOURS = "nFiveMinActiveHours";
    static final String DAILY_MINUTES_ACTIVE_HIGH = "nMinutesActiveHigh";
    static final String DAILY_MINUTES_ACTIVE_LOW = "nMinutesActiveLow";
    static final String DAILY_OFFSET_FROM_GMT_SECS_END = "nOffsetFromGmtSecsEnd";
    static final String DAILY_OFFSET_GMT_SECS_START = "nOffsetFromGmtSecsStart";
    static final String DAILY_SCORE_ROOM_VERSION = "nScoreRoomVersion";
    private static final String DAILY_TABLE = "TDaily";
    static final String DAILY_TOTAL_ACTIVE_TIME = "nTotalActiveTime";
    static final String DAILY_TOTAL_AEROBIC_STEPS = "nTotalAerobicSteps";
    static final String DAILY_TOTAL_CALORIES = "nTotalCalories";
    static final String DAILY_TOTAL_CALORIES_RMR = "nTotalCaloriesRMR";
    static final String DAILY_TOTAL_DISTANCE = "nTotalDistance";
    static final String DAILY_TOTAL_STEPS = "nTotalSteps";
    static final String DAILY_USER_ID = "nUserId";
    private static final String DESCENT_M = "nDescentM";
    private static final String DISTANCE_M = "nDistanceM";
    private static final String DOUBLE = " DOUBLE";
    private static final String DOUBLE_DEFAULT_0 = " DOUBLE DEFAULT 0";
    private static final String DOUBLE_NOT_NULL = " DOUBLE NOT NULL";
    private static final String DURATION_S = "nDurationS";
    private static final String END_TABLE = ")";
    static final String ERROR_ADDITIONAL_INFO = "szAdditionalInfo";
    static final String ERROR_MESSAGE = "szErrorMessage";
    static final String ERROR_TABLE = "TError";
    static final String ERROR_TIMESTAMP = "tTimestamp";
    /**
     * Integer column that to_38_helper fills with the last digit run found in the name column of
     * the same row.
     */
    private static final String GENERATOR_AUTO_NAME = "nAutoName";
    private static final String GENERATOR_BATTERY_HOST_OFFSET = "nHostGmtOffsetBatteryLevel";
    private static final String GENERATOR_BATTERY_LEVEL = "nBatteryLevel";
    private static final String GENERATOR_BATTERY_TIMESTAMP = "tBatteryLevel";
    /**
     * to_59 fills this from szUuidBle whenever that value has the shape of six colon-separated
     * two-character groups.
     */
    private static final String GENERATOR_BLE_MAC_ADDRESS = "szBleMacAddress";
    private static final String GENERATOR_BLOB_ID = "_blobId";
    private static final String GENERATOR_CHANNEL_TYPE = "eChannelType";
    private static final String GENERATOR_CREATE_TIME = "tCreateTime";
    private static final String GENERATOR_DFU_FLAVOR = "eDfuFlavor";
    private static final String GENERATOR_DIRTY_ALARM = "nDirtyAlarm";
    private static final String GENERATOR_DIRTY_ALERT = "nDirtyAlert";
    private static final String GENERATOR_DIRTY_CAL = "nDirtyCal";
    private static final String GENERATOR_DIRTY_GOAL = "nDirtyGoal";
    private static final String GENERATOR_DIRTY_NAP = "nDirtyNap";
    private static final String GENERATOR_DIRTY_SLEEP_STOP_STEP_THRESHOLD = "nDirtySleepStopStepThreshold";
    private static final String GENERATOR_FIRMWARE_VERSION = "szFirmwareVer";
    private static final String GENERATOR_FLAGS = "nFlags";
    private static final String GENERATOR_HOST_OFFSET_LAST_SYNC = "nHostGmtOffsetLastSync";
    private static final String GENERATOR_ID = "_generatorId";
    private static final String GENERATOR_IDENTIFIER = "szIdentifier";
    /**
     * Generator column name used by the pre-38 TSlots and TRecording tables. to_38 reads it when
     * it copies rows into the new _generatorId columns.
     */
    static final String GENERATOR_ID_OLD = "nGeneratorId";
    private static final String GENERATOR_INVALID = "bInvalid";
    static final String GENERATOR_LAST_LATITUDE = "nLastLatitude";
    static final String GENERATOR_LAST_LONGITUDE = "nLastLongitude";
    private static final String GENERATOR_LAST_SUCCESSFUL_SYNC_TIME = "tLastSuccessfulSyncTime";
    private static final String GENERATOR_LAST_SYNC_NEWEST = "tLastSyncNewest";
    private static final String GENERATOR_LAST_SYNC_OLDEST = "tLastSyncOldest";
    private static final String GENERATOR_LAST_SYNC_TIME = "tLastSyncTime";
    private static final String GENERATOR_LAST_UNIQUE_RECORD_ID = "nLastUniqueRecordIdReceived";
    private static final String GENERATOR_LOCATION_ID = "_locationId";
    static final String GENERATOR_LOCATION_TIMESTAMP = "tLocationTimestamp";
    private static final String GENERATOR_NAME = "szGeneratorName";
    private static final String GENERATOR_NEXT_DST_LAST_DST_FLAG_SENT = "nNextDstLastDstFlagSent";
    private static final String GENERATOR_NEXT_DST_LAST_EPOCH_SENT = "nNextDstLastEpochSent";
    private static final String GENERATOR_NEXT_DST_LAST_OFFSET_SENT = "nNextDstLastOffsetSent";
    private static final String GENERATOR_OFFSET_NEWEST = "nGmtOffsetNewest";
    private static final String GENERATOR_OFFSET_OLDEST = "nGmtOffsetOldest";
    private static final String GENERATOR_PDU_BITS = "blobPduBits";
    private static final String GENERATOR_PLATFORM_ID = "nPlatformId";
    private static final String GENERATOR_PROD_CONFIG = "nProdConfig";
    private static final String GENERATOR_PROD_DAY = "nProdDay";
    private static final String GENERATOR_PROD_HARDWARE_REV = "nProdHardwareRev";
    private static final String GENERATOR_PROD_MONTH = "nProdMonth";
    private static final String GENERATOR_PROD_OTHER_INFO = "nProdOtherInfo";
    private static final String GENERATOR_PROD_TEST_INFO = "nProdTestInfo";
    private static final String GENERATOR_PROD_YEAR = "nProdYear";
    private static final String GENERATOR_PROTOCOL_ID = "nProtocolId";
    private static final String GENERATOR_RESET_CAL_ON_NEXT_SYNC = "bResetCalOnNextSync";
    private static final String GENERATOR_SLEEP_MEASUREMENT_SITE = "eSleepMeasurementSite";
    private static final String GENERATOR_STORAGE_UUID = "nStorageUUID";
    private static final String GENERATOR_TABLE = "TGenerator";
    private static final String GENERATOR_TYPE = "eType";
    private static final String GENERATOR_USER_ID = "_userId";
    private static final String GENERATOR_USER_PRIORITY = "nUserPriority";
    private static final String GENERATOR_UUID_BLE = "szUuidBle";
    static final String GENERATOR_VERSION_GENERATOR_ID = "_generatorId";
    static final String GENERATOR_VERSION_TABLE = "TGeneratorVersion";
    static final String GENERATOR_VERSION_UPDATE_TIME = "tUpdateTime";
    static final String GENERATOR_VERSION_VERSION_ID = "szVersionId";
    private static final String GENERATOR_WIFI_MAC_ADDRESS = "szWifiMacAddress";
    private static final String HW_STAT_TABLE = "THardwareStats";
    private static final String ID = "_id";
    private static final String ID_COLUMN = " (_id INTEGER PRIMARY KEY, ";
    static final int ID_INDEX = 0;
    private static final String INTEGER = " INTEGER";
    private static final String INTEGER_DEFAULT_0 = " INTEGER DEFAULT 0";
    private static final String INTEGER_DEFAULT_1 = " INTEGER DEFAULT 1";
    private static final String INTEGER_NOT_NULL = " INTEGER NOT NULL";
    private static final String KILOCALORIES = "nKiloCalories";
    static final String LAST_SUCCESSFUL_SYNC_TIME = "tLastSuccessfulSyncTime";
    static final String LAST_SYNC_TIME = "tLastSyncTime";
    private static final String LATITUDE = "nLatitude";
    static final String LOCATION_ALTITUDE = "nAltitudeM";
    static final String LOCATION_CUMULATIVE_DISTANCE = "nDistance";
    private static final String LOCATION_ID = "_locationId";
    static final String LOCATION_ID_OLD = "nLocationId";
    static final String LOCATION_KILO_CALORIES = "nKiloCalories";
    static final String LOCATION_LATITUDE_DEG = "nLatitudeDeg";
    static final String LOCATION_LONGITUDE_DEG = "nLongitudeDeg";
    static final String LOCATION_SIGNAL_STRENGTH = "nSignalStrength";
    static final String LOCATION_SPEED_MPS = "nSpeedMPS";
    static final String LOCATION_STATUS_FLAGS = "nStatusFlags";
    private static final String LOCATION_TABLE = "TLocation";
    static final String LOCATION_TIME_STAMP = "tTimestamp";
    private static final String LONGITUDE = "nLongitude";
    private static final String MARKER_ERROR_LOGS = "TMarkerErrorLogs";
    private static final String MARKER_ERROR_TIMESTAMP = "tTimestamp";
    private static final String MARKER_ERROR_TYPE = "errorType";
    static final String NIGHTLY_AVERAGE_TIME_TO_SLEEP = "nAverageTimeToSleep";
    static final String NIGHTLY_AWAKE_TO_ASLEEP_TRANSITIONS = "nAwakeToSleepTransitions";
    static final String NIGHTLY_BAND_LOCAL_DATE = "szBandLocalDate";
    static final String NIGHTLY_DAY_END_GMT_SECS = "tDayEndGmtSecs";
    static final String NIGHTLY_DAY_START_GMT_SECS = "tDayStartGmtSecs";
    static final String NIGHTLY_DEEP_TO_LIGHT_TRANSITIONS = "nDeepToLightTransitions";
    static final String NIGHTLY_DOW = "nDOW";
    static final String NIGHTLY_LIGHT_TO_DEEP_TRANSITIONS = "nLightToDeepTransitions";
    static final String NIGHTLY_OFFSET_FROM_GMT_SECS_END = "nOffsetFromGmtSecsEnd";
    static final String NIGHTLY_OFFSET_FROM_GMT_SECS_START = "nOffsetFromGmtSecsStart";
    static final String NIGHTLY_SCORE_ROOM_VERSION = "nScoreRoomVersion";
    static final String NIGHTLY_SLEEP_GOAL_SECONDS = "nSleepGoalSeconds";
    static final String NIGHTLY_SLEEP_SCORE = "nSleepScore";
    static final String NIGHTLY_SLEEP_SCORE_QUALITY_COMPONENT = "nSleepScoreQualityComponent";
    static final String NIGHTLY_SLEEP_SCORE_RATIO_COMPONENT = "nSleepScoreRatioComponent";
    static final String NIGHTLY_SLEEP_SCORE_TOTAL_COMPONENT = "nSleepScoreTotalComponent";
    static final String NIGHTLY_SLEEP_TO_AWAKE_TRANSITIONS = "nSleepToAwakeTransitions";
    private static final String NIGHTLY_TABLE = "TNightly";
    static final String NIGHTLY_TOTAL_SECONDS_AWAKE = "nTotalSecondsAwake";
    static final String NIGHTLY_TOTAL_SECONDS_DEEP = "nTotalSecondsDeep";
    static final String NIGHTLY_TOTAL_SECONDS_LIGHT = "nTotalSecondsLight";
    static final String NIGHTLY_TOTAL_SLEEP_RECORDINGS = "nTotalSleepRecordings";
    static final String NIGHTLY_TOTAL_SLEEP_SECONDS = "nTotalSleepSeconds";
    static final String NIGHTLY_USER_ID = "nUserId";
    private static final String OFFSET_FROM_GMT_SECS = "nOffsetFromGmtSecs";
    static final String RECORDING_ACTIVE_TIME = "nActiveTimeS";
    static final String RECORDING_ALTITUDE = "nAltitudeM";
    static final String RECORDING_ASCENT = "nAscentM";
    static final String RECORDING_BAND_LOCAL_JULIAN = "nBandLocalJulian";
    static final String RECORDING_CALIBRATED_DISTANCE = "nCalibratedDistanceM";
    static final String RECORDING_CALIBRATION_PENDING = "bCalibrationPending";
    static final String RECORDING_CAL_STATE = "eCalState";
    static final String RECORDING_CAN_USE_TO_CALIBRATE = "bCanUseToCalibrate";
    static final String RECORDING_DELETED = "bDeleted";
    static final String RECORDING_DESCENT = "nDescentM";
    static final String RECORDING_DISTANCE = "nDistanceM";
    static final String RECORDING_DURATION = "nDurationS";
    static final String RECORDING_GENERATOR_ID = "_generatorId";
    static final String RECORDING_HISTOGRAM_CADENCE = "nCadMs";
    static final String RECORDING_HISTOGRAM_RECORDING_ID = "nRecordingId";
    static final String RECORDING_HISTOGRAM_STEP_COUNT = "nStepCount";
    private static final String RECORDING_HISTOGRAM_TABLE = "TRecordingHistogram";
    private static final String RECORDING_ID = "nRecordingId";
    static final String RECORDING_KILO_CALORIES = "nKiloCalories";
    static final String RECORDING_LATITUDE = "nLatitude";
    static final String RECORDING_LONGITUDE = "nLongitude";
    static final String RECORDING_NAME = "szRecordingName";
    static final String RECORDING_OFFSET_GMT_SECS = "nOffsetFromGmtSecs";
    static final String RECORDING_OFFSET_GMT_SECS_END = "nOffsetFromGmtSecsEnd";
    static final String RECORDING_OFFSET_GMT_SECS_old = "nOffsetToGmtSecs";
    static final String RECORDING_REDUNDANT_FOR_TIME = "bRedundantForTime";
    static final String RECORDING_REFERENCE_ID_old = "nReferenceId";
    static final String RECORDING_START_TIME = "tStartTime";
    static final String RECORDING_STATE = "eState";
    static final String RECORDING_STEPS = "nSteps";
    static final String RECORDING_STOP_TIME = "tStopTime";
    /**
     * eSubType numbers of the pre-38 recording table. to_38's subtype test in its long-sleep
     * update uses the same numbers, 1 and 0.
     */
    private static final int RECORDING_SUBTYPE_FP_NAP = 1;
    private static final int RECORDING_SUBTYPE_UNDEFINED = 0;
    static final String RECORDING_SUB_TYPE = "eSubType";
    private static final String RECORDING_TABLE = "TRecording";
    static final String RECORDING_TYPE = "eType";
    static final String RECORDING_TYPE_old = "nType";
    static final String RECORDING_UNIQUE_RECORD_ID_FROM_GENERATOR = "nUniqueRecordIdFromGenerator";
    private static final String REDUNDANT_FOR_TIME = "bRedundantForTime";
    private static final String SEGMENT_ID = "nSegmentId";
    private static final String SEGMENT_LOCATIONS_TABLE = "TSegmentLocations";
    private static final String SEGMENT_SLOTS_TABLE = "TSegmentSlots";
    private static final String SEGMENT_TABLE = "TSegment";
    private static final String SENSORS_ALTITUDE = "fmAltMeter";
    private static final String SENSORS_GENERATOR_ID = "_generatorId";
    private static final String SENSORS_PRESSURE = "fmAbsPressure";
    private static final String SENSORS_TABLE = "TSensors";
    static final String SENSORS_TABLE_COLUMNS = "_generatorId,tTimestamp,fmAbsPressure,fmAltMeter,fmTempCelsius";
    private static final String SENSORS_TEMPERATURE = "fmTempCelsius";
    private static final String SENSORS_TIMESTAMP = "tTimestamp";
    private static final String SENSOR_GENERATOR_ID = "_generatorId";
    private static final String SENSOR_HRM_GENERATOR_ID = "_generatorId";
    private static final String SENSOR_HRM_ID_SESSION = "_idSession";
    private static final String SENSOR_HRM_SESSION = "THRMSession";
    private static final String SENSOR_HRM_SESSION_GENERATOR_ID = "_generatorId";
    private static final String SENSOR_HRM_SLOT = "THRMSlots";
    private static final String SENSOR_HRM_TIMESTAMP = "tTimestamp";
    private static final String SENSOR_HRM_TIMESTAMP_START = "tTimestampStart";
    private static final String SENSOR_HRM_TIMESTAMP_STOP = "tTimestampStop";
    private static final String SENSOR_HRM_VAL = "fmHRM";
    private static final String SENSOR_STATS = "TSensorStats";
    private static final String SENSOR_STATS_FLOORS = "floors";
    private static final String SENSOR_STATS_GENERATOR_ID = "_generatorId";
    private static final String SENSOR_STATS_LCD = "lcdReferencesSecs";
    private static final String SENSOR_STATS_MAGNETO = "magnetoOnSecs";
    private static final String SENSOR_STATS_PRESSURE = "pressureOnSecs";
    private static final String SENSOR_STATS_TIMESTAMP = "tTimestamp";
    private static final String SENSOR_STATS_UV = "uvOnSecs";
    private static final String SENSOR_TIMESTAMP = "tTimestamp";
    private static final String SENSOR_UV = "TUV";
    static final String SENSOR_UV_TABLE_COLUMNS = "_generatorId,tTimestamp,fmUV";
    private static final String SENSOR_UV_VAL = "fmUV";
    /**
     * Same number as the eType=2 test that to_38 applies to the old recording table when it
     * selects rows for TRecordingSleep.
     */
    private static final int SLEEP_RECORDING_TYPE = 2;
    /**
     * Name of the pre-38 slot table. to_38 reads every slot from it into TSlot and the detail
     * tables, then drops it.
     */
    static final String SLOTS_TABLE_IS_NOW_SLOT_TABLE = "TSlots";
    static final String SLOT_ACTIVE_TIME = "nActiveTime";
    static final String SLOT_ACTIVITY_TYPE = "eActivityType";
    static final String SLOT_ALTITUDE = "nAltitudeM";
    static final String SLOT_BAND_LOCAL_JULIAN = "nBandLocalJulian";
    private static final String SLOT_BLT = "tBlt";
    static final String SLOT_DISTANCE = "nDistanceM";
    private static final String SLOT_GENERATOR_ID = "_generatorId";
    static final String SLOT_IS_AEROBIC = "bIsAerobic";
    static final String SLOT_KILO_CALORIES = "nKiloCalories";
    static final String SLOT_LATITUDE = "nLatitude";
    private static final String SLOT_LOCATION_ID = "_locationId";
    static final String SLOT_LONGITUDE = "nLongitude";
    private static final String SLOT_OFFSET_GMT_SECS = "nOffsetFromGmtSecs";
    private static final String SLOT_REDUNDANT_FOR_TIME = "bRedundantForTime";
    static final String SLOT_SPEED_MPS = "nSpeedMPS";
    static final String SLOT_STEPS = "nSteps";
    static final String SLOT_STEP_RECORD_TYPE = "eStepRecordType";
    static final String SLOT_STEP_RECORD_TYPE_old = "nStepRecordType";
    private static final String SLOT_TABLE = "TSlot";
    private static final String SLOT_TIME_STAMP = "tTimestamp";
    private static final String SLOT_TYPE = "eSlotType";
    private static final String SLOT_UNIQUE_REC_ID = "nUniqueRecId";
    private static final String SPEED_MPS = "nSpeedMPS";
    private static final String START_TABLE = " (";
    private static final String START_TIME = "tStartTime";
    private static final String STATE = "eState";
    private static final String STAT_GENERATOR_ID = "_generatorId";
    private static final String STAT_GMT_OFFSET = "nGmtOffset";
    private static final String STAT_LED_ON_SECS = "nLedOnSecs";
    private static final String STAT_SECONDS_ACTIVE = "nSecondsActive";
    private static final String STAT_SECONDS_IDLE = "nSecondsIdle";
    private static final String STAT_SECONDS_REST = "nSecondsRest";
    private static final String STAT_TABLE = "TStatRec";
    private static final String STAT_TIMESTAMP = "tTimestamp";
    private static final String STAT_VIBRATOR_ON_SECS = "nVibratorOnSecs";
    private static final String STEPS = "nSteps";
    /**
     * Same number as the eType=1 test that to_38 uses to pick the recordings that receive a
     * TRecordingTimed row.
     */
    private static final int STOPWATCH_RECORDING_TYPE = 1;
    private static final String STOP_TIME = "tStopTime";
    private static final String TEXT = " TEXT";
    private static final String TEXT_NOT_NULL = " TEXT NOT NULL";
    private static final String TIMESTAMP = "tTimestamp";
    private static final String TYPE = "eType";
    static final String USER_ALARM_DAY_MASK_old = "nAlarmDayMask";
    static final String USER_ALARM_START_TIME_old = "nAlarmStartTimeMins";
    static final String USER_ALARM_STOP_TIME_old = "nAlarmStopTimeMins";
    private static final String USER_ALERT_DAY_MASK = "nAlertDayMask";
    private static final String USER_ALERT_DURATION = "nAlertDurationMins";
    static final String USER_ALERT_ENABLED = "bAlertEnabled";
    private static final String USER_ALERT_START_TIME = "nAlertStartTimeMins";
    private static final String USER_ALERT_STOP_TIME = "nAlertStopTimeMins";
    private static final String USER_ALERT_THRESHOLD = "nAlertThreshold";
    private static final String USER_ALERT_TYPE = "eAlertType";
    private static final String USER_AWAKE_THRESHOLD = "nAwakeThreshold";
    private static final String USER_BIRTH_TIME = "tUserBirthtime";
    static final String USER_CALIBRATION_STATE_LENGTH_old = "nCalibrationStateLen";
    static final String USER_CALIBRATION_STATE_old = "blobCalibrationState";
    static final String USER_DISPLAY_NAME = "szDisplayName";
    static final String USER_GOAL_AEROBIC_STEPS = "nGoalAerobicSteps";
    static final String USER_GOAL_SLEEP_SECS = "nGoalSleepSecs";
    private static final String USER_GOAL_START_TIME = "nGoalStartTimeMins";
    private static final String USER_GOAL_STOP_TIME = "nGoalStopTimeMins";
    private static final String USER_GOAL_THRESHOLD_COMPLETED = "nGoalThresholdCompleted";
    private static final String USER_GOAL_THRESHOLD_MAJORITY = "nGoalThresholdMajority";
    private static final String USER_GOAL_THRESHOLD_PARTIAL = "nGoalThresholdPartial";
    private static final String USER_GOAL_TYPE = "eGoalType";
    private static final String USER_HEIGHT = "nUserHeightCm";
    private static final String USER_ID = "_userId";
    /**
     * User column name of the pre-38 TAlarm and TGenerator tables. to_38 copies it into the new
     * _userId columns.
     */
    static final String USER_ID_OLD = "nUserId";
    private static final String USER_IS_FEMALE = "bIsFemale";
    private static final String USER_LIGHT_SLEEP_THRESHOLD = "nLightSleepThreshold";
    static final String USER_NAP_CALCULATED_DURATION_SECS = "nNapMxCalculatedDurationSecs";
    static final String USER_NAP_DEFAULT_DURATION_SECS = "nNapDefaultDurationSecs";
    static final String USER_NAP_MAX_DURATION_SECS = "nNapMaxDurationSecs";
    static final String USER_NAP_USE_CALCULATED_DURATION = "bNapUseMxCalculatedDuration";
    private static final String USER_PREFERRED_TIME_ZONE_TABLE = "TUserPreferredTimezone";
    static final String USER_SNOOZE_DUR_MINS = "nSnoozeDurMins";
    static final String USER_STRIDE_TABLE_TIMESTAMP_old = "tStrideTableTimestamp";
    private static final String USER_TABLE = "TUser";
    static final String USER_TEAM_NAME = "szTeamName";
    /**
     * TUser.szUUID is NOT NULL and has no default, so every insert into TUser must supply it.
     * insertDefaultValues does so with a random UUID.
     */
    static final String USER_UUID = "szUUID";
    private static final String USER_WEIGHT = "nUserWeightKg";
    /**
     * Shared by every instance and read when the super constructor runs. setContext must be called
     * before the first new ActivityOpenHelper, otherwise construction throws.
     */
    private static Context context;
    private static final String kMe = "ActivityOpenHelper";
    /**
     * Cached wrapper around the writable connection. getDatabase rebuilds it when it is null or
     * closed, and close() clears it.
     */
    private ActivityDatabase database;

    /**
     * Set to true only by to_38, whose TRecordingSleep copy carries just the recording ids.
     * Nothing here resets it, so once that step has run it stays true for the life of this helper.
     */
    private boolean needsSleepRecordingFixup;

    /**
     * Current index set. indexSetup creates an index when its flags share a bit with the requested
     * mask and drops it otherwise. Every entry carries kApp. Only the TSlot, slot-detail and
     * TServerRecordingOriginTable entries also carry kSyn, so a sync-mode setup drops the
     * TRecording and TRecordingHistogram indices.
     */
    private final IndexDefinition[] indexDef =
    {
            new IndexDefinition("iTSlotTs","TSlot", IndexDefinition.kApp|IndexDefinition.kSyn,"tTimestamp,eSlotType,bRedundantForTime,_generatorId"),
            new IndexDefinition("iTSlotBLT","TSlot", IndexDefinition.kApp|IndexDefinition.kSyn,"tBLT,eSlotType,bRedundantForTime,_generatorId"),
            new IndexDefinition("iTSlotType","TSlot", IndexDefinition.kApp|IndexDefinition.kSyn,"eSlotType,bRedundantForTime,_generatorId"),

            new IndexDefinition("iTSlotActivityDetail1","TSlotActivityDetail", IndexDefinition.kApp|IndexDefinition.kSyn,"_recordingId"),
            new IndexDefinition("iTSlotSleepDetail1","TSlotSleepDetail", IndexDefinition.kApp|IndexDefinition.kSyn,"_recordingId"),

            new IndexDefinition("iTRecording1","TRecording", IndexDefinition.kApp,"tTimeStart,tTimeEnd,eType,bRedundantForTime,eState,eDeleteState"),
            new IndexDefinition("iTRecording2","TRecording", IndexDefinition.kApp,"tTimeEnd,eType,bRedundantForTime,eState,eDeleteState"),
            new IndexDefinition("iTRecording3","TRecording", IndexDefinition.kApp,"eType,eState,eDeleteState"),
            new IndexDefinition("iTRecording4","TRecording", IndexDefinition.kApp,"_generatorId,eState,eDeleteState"),
            new IndexDefinition("iTRecording5","TRecording", IndexDefinition.kApp,"eState"),

            new IndexDefinition("iTRecordingHisto","TRecordingHistogram", IndexDefinition.kApp,"_recordingId"),

            new IndexDefinition("iTRecordingOrigin","TServerRecordingOriginTable", IndexDefinition.kApp|IndexDefinition.kSyn,"_recordingId")
    };

    /**
     * Index names that are no longer in indexDef but may still exist in older files.
     * dropObseleteIndices removes them at the start of every upgrade.
     */
    private final String[] obseleteIndices = {
            "iTSlot1",
            "iTSlot2"
    };

    /**
     * Java requires the super call to come first, so the null check only runs afterwards and an
     * unset context surfaces as an Error. The version passed here is what makes the framework
     * choose between onCreate and onUpgrade when the file is first opened.
     */
    public ActivityOpenHelper(String databaseName,int databaseVersion)
    {
        super(context,databaseName,null,databaseVersion);
        if (context==null) {
            throw new Error("Need a context");
        }
        Log.d(kMe, "CONSTRUCTOR: context=" + context + ", name=" + databaseName + ", version=" + databaseVersion);
    }

    /**
     * Reports whether to_38 ran on this instance. After that step, TRecordingSleep rows hold only
     * their recording ids, with every other column at its default.
     */
    public boolean needsSleepRecordingFixup()
    {
        return needsSleepRecordingFixup;
    }

    /**
     * Returns the cached wrapper while it is still open. Otherwise it builds a new one over
     * getWritableDatabase, which is also the call that triggers onCreate or onUpgrade on first
     * open.
     */
    public ActivityDatabase getDatabase() {
        Log.d(kMe, "getDatabase()");
        boolean isOpen = isDatabaseOpen();
        // A closed wrapper is discarded so that the null check below creates a fresh one.
        if (!isOpen)
            database = null;
        if (database == null) {
            Log.d(kMe, "getDatabase(): creating new ActivityDatabase");
            database = new ActivityDatabase(getWritableDatabase());
            database.execSQL("PRAGMA synchronous = OFF");
        }
        return database;
    }

    /**
     * Closes the helper's connection first, then the wrapper, and clears the cache so the next
     * getDatabase reopens. It is synchronized like the base-class method it overrides.
     */
    @Override
    public synchronized void close()
    {
        Log.d(kMe, "close()");
        super.close();
        if (database!=null)
            database.close();
        database = null;
    }

    /**
     * Asks the wrapper, not the helper. A missing wrapper counts as closed even if the helper
     * itself still holds an open connection.
     */
    boolean isDatabaseOpen() {
        boolean result;
        if (database!=null)
            result = database.isOpen();
        else
            result = false;
        Log.d(kMe, "isDatabaseOpen() returning isOpen=" + result);
        return result;
    }

    /**
     * This only happens the first time the database is opened
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Tables are created in dependency-like order, but SQLite accepts a FOREIGN KEY that names
        // a table not yet created, so the order that matters is the last two calls: indices and
        // seed rows need every table to exist.
        Log.d(kMe, "onCreate(): START");
        try
        {
            createUserTable(db);
            createCalibrationTable(db);
            createAlarmTable(db);
            createUserPreferredTimeZoneTable(db);
            createGeneratorTable(db);
            createGeneratorVersionTable(db);
            createBatteryTable(db);
            createAnalyticsTable(db);
            createSensorsTable(db);
            createSensorUVTable(db);
            createBLEStatTable(db);
            createSensorStatTable(db);
            createMarkerErrorTable(db);
            createSensorHRMSessionTable(db);
            createSensorHRMSlotsTable(db);
            createStatTable(db);
            createHwStatTable(db);
            createSlotTable(db);
            createSlotActivityDetailTable(db);
            createSlotSleepDetailTable(db);
            createSlotMarkerDetailTable(db);
            createSlotRMRDetailTable(db);
            createSlotHeartDetailTable(db);
            createSlotLogDetailTable(db);
            createSlotWeightDetailTable(db);
            createRecordingTable(db);
            createRecordingHistogramTable(db);
            createRecordingTimedTable(db);
            createRecordingSleepTable(db);
            createLocationTable(db);
            createBlobTable(db);
            createBandLocalTimeTable(db);
            createAdminTable(db);
            createLogTable(db);
            createExportableTable(db);
            createHardwarePersonalityTable(db);
            createServerRecordingOriginTable(db);
            createErrorTable(db);

            // createAllIndices passes mask -1, whose bits cover every flag, so each indexDef entry
            // is created here.
            createAllIndices(db);
            // Runs last because it writes to TAdmin, TUser, TExportable and TGenerator.
            insertDefaultValues(db);
        }
        catch (SQLException e) {
            // The exception is logged and swallowed, so onCreate returns normally even when
            // creation stopped partway. Tables after the failing statement would then be absent.
            Log.d(kMe, "onCreate(): EXCEPTION! sqle = " + e);
        }
        Log.d(kMe, "onCreate(): DONE");
    }

    /**
     * Each createX dispatcher below forwards to the newest _revNN builder for its table, so
     * onCreate always produces the latest schema. A schema change means adding a new _revNN
     * builder, pointing the dispatcher at it, and adding a matching to_NN step so that upgraded
     * files reach the same columns.
     */
    private void createUserTable(SQLiteDatabase db) {
        createUserTable_rev66(db);
    }

    private void createCalibrationTable(SQLiteDatabase db) {
        createCalibrationTable_rev38(db);
    }

    private void createAlarmTable(SQLiteDatabase db) {
        createAlarmTable_rev61(db);
    }

    private void createUserPreferredTimeZoneTable(SQLiteDatabase db) {
        createUserPreferredTimeZoneTable_rev66(db);
    }

    /**
     * rev67 carries the same columns that to_42 through to_67 append to an older TGenerator. The
     * column order differs, because ALTER TABLE always appends at the end.
     */
    private void createGeneratorTable(SQLiteDatabase db) {
        createGeneratorTable_rev67(db);
    }

    private void createGeneratorVersionTable(SQLiteDatabase db) {
        createGeneratorVersionTable_rev38(db);
    }

    private void createBatteryTable(SQLiteDatabase db) {
        createBatteryTable_rev38(db);
    }

    private void createAnalyticsTable(SQLiteDatabase db) {
        createAnalyticsTable_rev38(db);
    }

    private void createSensorsTable(SQLiteDatabase db) {
        createSensorsTable_rev38(db);
    }

    private void createSensorUVTable(SQLiteDatabase db) {
        createSensorUVTable_rev38(db);
    }
    private void createBLEStatTable(SQLiteDatabase db) {
        createBLEStatTable_rev38(db);
    }
    private void createSensorStatTable(SQLiteDatabase db) {
        createSensorStatTable_rev38(db);
    }
    private void createMarkerErrorTable(SQLiteDatabase db) {
        createMarkerErrorTable_rev38(db);
    }
    /**
     * The dispatcher names say Sensor while the builders say HRM. Both pairs target THRMSlots and
     * THRMSession.
     */
    private void createSensorHRMSlotsTable(SQLiteDatabase db) {
        createHRMSlotsTable_rev38(db);
    }
    private void createSensorHRMSessionTable(SQLiteDatabase db) {
        createHRMSessionTable_rev38(db);
    }

    private void createStatTable(SQLiteDatabase db) {
        createStatTable_rev39(db);
    }

    private void createHwStatTable(SQLiteDatabase db) {
        createHwStatTable_rev43(db);
    }

    private void createSlotTable(SQLiteDatabase db) {
        createSlotTable_rev38(db);
    }

    private void createSlotActivityDetailTable(SQLiteDatabase db) {
        createSlotActivityDetailTable_rev38(db);
    }

    private void createSlotSleepDetailTable(SQLiteDatabase db) {
        createSlotSleepDetailTable_rev38(db);
    }

    private void createSlotMarkerDetailTable(SQLiteDatabase db) {
        createSlotMarkerDetailTable_rev38(db);
    }

    private void createSlotRMRDetailTable(SQLiteDatabase db) {
        createSlotRMRDetailTable_rev38(db);
    }

    private void createSlotHeartDetailTable(SQLiteDatabase db) {
        createSlotHeartDetailTable_rev38(db);
    }

    private void createSlotLogDetailTable(SQLiteDatabase db) {
        createSlotLogDetailTable_rev38(db);
    }

    private void createSlotWeightDetailTable(SQLiteDatabase db) {
        createSlotWeightDetailTable_rev38(db);
    }

    /**
     * New files get the rev60 TRecording, which is the layout to_60 rebuilds older tables into.
     */
    private void createRecordingTable(SQLiteDatabase db) {
        createRecordingTable_rev60(db);
    }

    private void createRecordingHistogramTable(SQLiteDatabase db) {
        createRecordingHistogramTable_rev38(db);
    }

    private void createRecordingTimedTable(SQLiteDatabase db) {
        // Points at rev70, the only TRecordingTimed layout that includes nActivityTypeSummary.
        createRecordingTimedTable_rev70(db);
    }

    private void createRecordingSleepTable(SQLiteDatabase db) {
        createRecordingSleepTable_rev44(db);
    }

    private void createLocationTable(SQLiteDatabase db) {
        // rev39 is rev38 plus the tTimestamp column that to_39 adds by ALTER TABLE.
        createLocationTable_rev39(db);
    }

    private void createBlobTable(SQLiteDatabase db) {
        createBlobTable_rev38(db);
    }

    private void createBandLocalTimeTable(SQLiteDatabase db) {
        createBandLocalTimeTable_rev38(db);
    }

    /**
     * rev67 TAdmin keeps only sync-time columns. The naming, RMR and threshold settings it held
     * before to_66 now live in TUser.
     */
    private void createAdminTable(SQLiteDatabase db) {
        createAdminTable_rev67(db);
    }

    private void createLogTable(SQLiteDatabase db) {createLogTable_rev38(db);}

    private void createErrorTable(SQLiteDatabase db) {createErrorTable_rev41(db);}

    /**
     * rev62 includes itemIdEx and szJson, the two columns that to_56 and to_62 append to an older
     * TExportable.
     */
    private void createExportableTable(SQLiteDatabase db) {createExportableTable_rev62(db);}
    private void createHardwarePersonalityTable(SQLiteDatabase db) {createHardwarePersonalityTable_rev57(db);}

    private void createServerRecordingOriginTable(SQLiteDatabase db) {createServerRecordingOriginTable_rev63(db);}

    /**
     * to_38 fills this layout by position: 25 copied columns including _id, then a literal UUID
     * for szUUID and 10 for nSnoozeDurMins. The column order here must not change.
     */
    private void createUserTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL)");
    }

    /**
     * rev38 with szDisplayName and szTeamName appended, which is the shape that to_45 reaches by
     * ALTER TABLE.
     */
    private void createUserTable_rev45(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL)");
    }

    /**
     * to_38 refills this from the renamed table with SELECT *, which copies by position, so the
     * column count and order must match the pre-38 TCalibration.
     */
    private void createCalibrationTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TCalibration (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,eType INTEGER DEFAULT 1,tTimestamp DOUBLE NOT NULL,nDataLength INTEGER DEFAULT 0,blobData BLOB,FOREIGN KEY (_userId) REFERENCES TUser(_id))");
    }

    /**
     * _blobId comes third. to_38 writes NULL into it during the copy and sets it afterwards from
     * TBlob.
     */
    private void createAlarmTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAlarm (_id INTEGER PRIMARY KEY, _userId INTEGER NOT NULL,_blobId INTEGER DEFAULT NULL,eAlarmType INTEGER NOT NULL,bIsEnabled INTEGER DEFAULT 1,nAlarmStopTimeMins INTEGER DEFAULT 480,nAlarmDayMask INTEGER DEFAULT 0,win_nWindowMins INTEGER DEFAULT 0,dur_nDurationMins INTEGER DEFAULT 0,cyc_nCycles INTEGER DEFAULT 0,cyc_nDurationMins INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * to_38 copies only a subset of the old columns. The firmware, battery and location columns
     * are filled by later updates in to_38, and every other column takes the default listed here.
     */
    private void createGeneratorTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * to_38 copies the old rows in with SELECT *, so this column order must match the pre-38
     * table.
     */
    private void createGeneratorVersionTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGeneratorVersion (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,szVersionId TEXT NOT NULL,tUpdateTime INTEGER,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    /**
     * Same SELECT * positional copy in to_38 as TGeneratorVersion.
     */
    private void createBatteryTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TBattery (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nPercent DOUBLE NOT NULL,nVoltage DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    /**
     * Created by onCreate and, for older files, by to_70 through the createAnalyticsTable
     * dispatcher.
     */
    private void createAnalyticsTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAnalytics (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,fBeatError DOUBLE NOT NULL,fRate DOUBLE NOT NULL,fAmplitude DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    /**
     * Added to older files by to_70, together with TUV.
     */
    private void createSensorsTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSensors (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,fmAbsPressure INTEGER NOT NULL,fmAltMeter INTEGER NOT NULL,fmTempCelsius INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    private void createSensorUVTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TUV (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,fmUV DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    /**
     * Added to older files by to_72, together with TSensorStats and TMarkerErrorLogs.
     */
    private void createBLEStatTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TBLEStats (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,countAdvFast INTEGER NOT NULL,countAdvSlow INTEGER NOT NULL,countConnected INTEGER NOT NULL,countConnectedSlow INTEGER NOT NULL,countSleep INTEGER NOT NULL,minsAdvFast INTEGER NOT NULL,minsAdvSlow INTEGER NOT NULL,minsConnected INTEGER NOT NULL,minsConnectedSlow INTEGER NOT NULL,minsSleep INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }
    private void createSensorStatTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSensorStats (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,lcdReferencesSecs INTEGER NOT NULL,pressureOnSecs INTEGER NOT NULL,magnetoOnSecs INTEGER NOT NULL,uvOnSecs INTEGER NOT NULL,floors INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    private void createMarkerErrorTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TMarkerErrorLogs (_id INTEGER PRIMARY KEY, tTimestamp DOUBLE NOT NULL,errorType INTEGER NOT NULL)");
    }
    /**
     * Each heart-rate sample references both its generator and its THRMSession row. to_71 creates
     * the session table before this one.
     */
    private void createHRMSlotsTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE THRMSlots (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,_idSession INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,fmHRM DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_idSession) REFERENCES THRMSession(_id))");
    }
    private void createHRMSessionTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE THRMSession (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestampStart DOUBLE NOT NULL,tTimestampStop DOUBLE NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }
    /**
     * Added to older files by to_39.
     */
    private void createStatTable_rev39(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TStatRec (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nSecondsActive INTEGER NOT NULL,nSecondsRest INTEGER NOT NULL,nSecondsIdle INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }

    /**
     * Added to older files by to_43.
     */
    private void createHwStatTable_rev43(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE THardwareStats (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nVibratorOnSecs INTEGER NOT NULL,nLedOnSecs INTEGER NOT NULL,nGmtOffset INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id))");
    }
    /**
     * tBlt holds the timestamp shifted by the GMT offset; to_38 computes it as tTimestamp +
     * nOffsetFromGmtSecs. UNIQUE (_generatorId,nUniqueRecId) rejects a second slot carrying the
     * same record id from the same generator.
     */
    private void createSlotTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlot (_id INTEGER PRIMARY KEY, _generatorId INTEGER NOT NULL,_locationId INTEGER DEFAULT 0,nUniqueRecId INTEGER NOT NULL,tTimestamp DOUBLE NOT NULL,nOffsetFromGmtSecs INTEGER DEFAULT 0,tBlt DOUBLE NOT NULL,bRedundantForTime INTEGER DEFAULT 0,eSlotType INTEGER NOT NULL,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id), UNIQUE (_generatorId,nUniqueRecId))");
    }

    /**
     * Keyed by _slotId, so a slot has at most one activity detail row. _recordingId defaults to 0
     * until a recording is linked, as to_38 does from TSegmentSlots.
     */
    private void createSlotActivityDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotActivityDetail (_slotId INTEGER PRIMARY KEY,_recordingId INTEGER DEFAULT 0,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nKCals DOUBLE DEFAULT 0.0,nActiveTime DOUBLE DEFAULT 0.0,bIsAerobic INTEGER DEFAULT 0,eActivityType INTEGER DEFAULT "
                + ActivityType.UNDEFINED
                + ",FOREIGN KEY (_slotId) REFERENCES TSlot(_id),FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    /**
     * Same one-row-per-slot shape as the activity detail table. to_38 fills eSleepType from the
     * old eActivityType.
     */
    private void createSlotSleepDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotSleepDetail ( _slotId INTEGER PRIMARY KEY,_recordingId INTEGER DEFAULT 0,eSleepType INTEGER DEFAULT "
                + SleepStage.UNDEFINED
                + ",nSleepMetric INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id),FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }

    private void createSlotMarkerDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotMarkerDetail ( _slotId INTEGER PRIMARY KEY,eMarkerType INTEGER NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }

    private void createSlotRMRDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotRMRDetail ( _slotId INTEGER PRIMARY KEY,nRMRKCals DOUBLE NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }

    private void createSlotHeartDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotHeartDetail ( _slotId INTEGER PRIMARY KEY,nBPM INTEGER NOT NULL,eSensorType INTEGER DEFAULT "
                + SensorType.UNDEFINED + ",eSensorLoc INTEGER DEFAULT " + WearPosition.UNDEFINED
                + ",nSignalStrength DOUBLE DEFAULT 0.0,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }

    private void createSlotLogDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotLogDetail ( _slotId INTEGER PRIMARY KEY,eLogType INTEGER NOT NULL,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }

    private void createSlotWeightDetailTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TSlotWeightDetail ( _slotId INTEGER PRIMARY KEY,nWeightKg DOUBLE NOT NULL,nBodyFatPct DOUBLE DEFAULT 0.0,FOREIGN KEY (_slotId) REFERENCES TSlot(_id))");
    }

    /**
     * bDeletePend occupies the position where rev60 has eDeleteState. This lets to_60 copy rows
     * with SELECT * and carry the flag into the new column.
     */
    private void createRecordingTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TRecording ( _id INTEGER PRIMARY KEY,_generatorId INTEGER NOT NULL,_locationId INTEGER NOT NULL,_blobId INTEGER DEFAULT 0,nAutoName INTEGER DEFAULT NULL,nUniqueRecId INTEGER DEFAULT 0,tTimeStart DOUBLE NOT NULL,nOffsetFromGmtSecsStart INTEGER NOT NULL,tTimeBLTStart DOUBLE NOT NULL,tTimeEnd DOUBLE DEFAULT 0,nOffsetFromGmtSecsEnd INTEGER NOT NULL,tTimeBLTEnd DOUBLE NOT NULL,nDurationS DOUBLE NOT NULL,eType INTEGER NOT NULL,eState INTEGER NOT NULL,bDeletePend INTEGER DEFAULT 0,szRecordingName TEXT,bRedundantForTime INTEGER DEFAULT 0,_heartRateStart INTEGER DEFAULT NULL,_heartRateEnd   INTEGER DEFAULT NULL,nFlags INTEGER DEFAULT 0,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id),FOREIGN KEY (_heartRateStart) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateEnd) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateStart) REFERENCES TSlot(_id),FOREIGN KEY (_heartRateEnd) REFERENCES TSlot(_id),UNIQUE (nUniqueRecId,_generatorId))");
    }

    /**
     * to_38 copies the old histogram rows in with SELECT *, so the four columns must keep this
     * order.
     */
    private void createRecordingHistogramTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TRecordingHistogram (_id INTEGER PRIMARY KEY , _recordingId INTEGER NOT NULL,nCadMs INTEGER DEFAULT 0,nStepCount INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    /**
     * Nine columns in the order that to_38's INSERT lists them, ending with eCalState, which to_38
     * sets to CalibrationMode.UNDEFINED.value().
     */
    private void createRecordingTimedTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TRecordingTimed ( _recordingId INTEGER PRIMARY KEY,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nKiloCalories DOUBLE DEFAULT 0.0,nActiveTimeS DOUBLE DEFAULT 0.0,bCanUseToCalibrate INTEGER DEFAULT 0,bCalibrationPending INTEGER DEFAULT 0,nCalibratedDistanceM DOUBLE DEFAULT 0,eCalState INTEGER DEFAULT "
                + CalibrationMode.UNDEFINED + ",FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    /**
     * nActivityTypeSummary sits between nSteps and nKiloCalories here, while to_70 appends it
     * last. Column positions therefore differ between new and upgraded files.
     */
    private void createRecordingTimedTable_rev70(SQLiteDatabase db)
    {
        // Fresh installs get nActivityTypeSummary here; to_70 adds it to older files.
        db.execSQL("CREATE TABLE TRecordingTimed ( _recordingId INTEGER PRIMARY KEY,nDistanceM DOUBLE DEFAULT 0.0,nSteps INTEGER DEFAULT 0,nActivityTypeSummary INTEGER DEFAULT 0,nKiloCalories DOUBLE DEFAULT 0.0,nActiveTimeS DOUBLE DEFAULT 0.0,bCanUseToCalibrate INTEGER DEFAULT 0,bCalibrationPending INTEGER DEFAULT 0,nCalibratedDistanceM DOUBLE DEFAULT 0,eCalState INTEGER DEFAULT "
                + CalibrationMode.UNDEFINED + ",FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    /**
     * to_38 inserts only _recordingId, so every other column of an upgraded row starts at 0.
     */
    private void createRecordingSleepTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TRecordingSleep ( _recordingId INTEGER PRIMARY KEY,nTimeToSleep INTEGER DEFAULT 0,nTotalSecsLight INTEGER DEFAULT 0,nTotalSecsDeep INTEGER DEFAULT 0,nTotalSecsAwake INTEGER DEFAULT 0,nTotalDeepToLightTransitions INTEGER DEFAULT 0,nTotalLightToDeepTransitions INTEGER DEFAULT 0,nTotalSleepToAwakeTransitions INTEGER DEFAULT 0,nTotalAwakeToSleepTransitions INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    /**
     * Rows are bare coordinates. to_38 avoids duplicates by inserting a triple only when no
     * existing row matches all three values.
     */
    private void createLocationTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TLocation (_id INTEGER PRIMARY KEY,nLat DOUBLE NOT NULL,nLon DOUBLE NOT NULL,nAlt DOUBLE NOT NULL)");
    }

    private void createLocationTable_rev39(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TLocation (_id INTEGER PRIMARY KEY,nLat DOUBLE NOT NULL,nLon DOUBLE NOT NULL,nAlt DOUBLE NOT NULL,tTimestamp DOUBLE DEFAULT 0)");
    }

    /**
     * Generic blob store referenced through _blobId by TAlarm, TGenerator and TRecording.
     */
    private void createBlobTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TBlob (_id INTEGER PRIMARY KEY, blob BLOB)");
    }

    /**
     * Has no primary key or UNIQUE constraint, so duplicate timestamps are possible. to_40 removes
     * zero-offset duplicates.
     */
    private void createBandLocalTimeTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TBandLocalTime (tTimestamp DOUBLE NOT NULL,nOffsetFromGmtSecs INTEGER NOT NULL )");
    }

    /**
     * Eight columns in the order that to_38 copies them from the old TAdmin.
     */
    private void createAdminTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1)");
    }

    /**
     * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so ids only grow.
     */
    private void createLogTable_rev38(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TLog ( _id INTEGER PRIMARY KEY AUTOINCREMENT,tTimestamp DOUBLE NOT NULL,szText TEXT NOT NULL)");
    }

    /**
     * Added to older files by to_41.
     */
    private void createErrorTable_rev41(SQLiteDatabase db){
        db.execSQL("CREATE TABLE TError ( _id INTEGER PRIMARY KEY AUTOINCREMENT,tTimestamp DOUBLE NOT NULL,szErrorMessage TEXT NOT NULL,szAdditionalInfo TEXT)");
    }

    /**
     * rev38 plus the three measurement columns that to_44 appends to an older TRecordingSleep.
     */
    private void createRecordingSleepTable_rev44(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TRecordingSleep ( _recordingId INTEGER PRIMARY KEY,nTimeToSleep INTEGER DEFAULT 0,nTotalSecsLight INTEGER DEFAULT 0,nTotalSecsDeep INTEGER DEFAULT 0,nTotalSecsAwake INTEGER DEFAULT 0,nTotalDeepToLightTransitions INTEGER DEFAULT 0,nTotalLightToDeepTransitions INTEGER DEFAULT 0,nTotalSleepToAwakeTransitions INTEGER DEFAULT 0,nTotalAwakeToSleepTransitions INTEGER DEFAULT 0,eMeasurementSite INTEGER DEFAULT "
                + MeasurementSite.UNSUPPORTED.value()
                + ",nMeasurementSensitivity INTEGER DEFAULT 0,nMeasurementType INTEGER DEFAULT 0,FOREIGN KEY (_recordingId) REFERENCES TRecording(_id))");
    }

    /**
     * The rev38 columns plus those appended by to_42 (protocol id, PDU bits), to_44 (sleep site),
     * to_48 (dfu flavor) and to_49 (channel type).
     */
    private void createGeneratorTable_rev49(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * rev49 plus the three DST columns that to_50 adds.
     */
    private void createGeneratorTable_rev50(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * rev50 plus the seven production columns that to_51 adds, each defaulting to -1.
     */
    private void createGeneratorTable_rev51(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * rev51 plus nDirtySleepStopStepThreshold, which to_53 adds.
     */
    private void createGeneratorTable_rev53(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * Carries the misspelled nSleepStopStepsThreshold, the form that to_53 adds by ALTER TABLE.
     */
    private void createAdminTable_rev53(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepsThreshold INTEGER DEFAULT 250)");
    }

    /**
     * Identical to rev53 except for the corrected threshold name. to_54 copies into it by
     * position.
     */
    private void createAdminTable_rev54(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',szDefaultBandNameFormat TEXT DEFAULT 'Band %u',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
    }

    /**
     * The composite key (eItemType,itemId) makes a second insert of the same item fail.
     * CURRENT_TIMESTAMP gives a text value of the form 'YYYY-MM-DD HH:MM:SS' even though the
     * column is declared INTEGER.
     */
    private void createExportableTable_rev55(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(eItemType,itemId)) ");
    }

    /**
     * rev55 plus itemIdEx, which to_56 adds.
     */
    private void createExportableTable_rev56(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,itemIdEx TEXT DEFAULT NULL,PRIMARY KEY(eItemType,itemId)) ");
    }

    /**
     * nBrand and nModel default to NULL. SQLite treats NULLs in this key as distinct, so two rows
     * that differ only by a NULL brand or model do not conflict.
     */
    private void createHardwarePersonalityTable_rev57(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE THardwarePersonality (nHardwarePlatform INTEGER NOT NULL,nBrand INTEGER DEFAULT NULL,nModel INTEGER DEFAULT NULL,nPersonalityType INTEGER NOT NULL,blob BLOB NOT NULL,PRIMARY KEY (nHardwarePlatform,nBrand,nModel,nPersonalityType))");
    }

    /**
     * Uses %d name formats, the values that to_58 writes into existing TAdmin rows.
     */
    private void createAdminTable_rev58(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAdmin (bIsSample INTEGER DEFAULT 0,tLastSyncTime DOUBLE DEFAULT 0.0,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %d',szDefaultBandNameFormat TEXT DEFAULT 'Band %d',bDefaultBandNameEnabled INTEGER DEFAULT 0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0,bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250)");
    }

    /**
     * rev53 plus the two MAC address columns that to_59 adds.
     */
    private void createGeneratorTable_rev59(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * bDeletePend becomes eDeleteState at the same position, which is what lets to_60 copy with
     * SELECT *.
     */
    private void createRecordingTable_rev60(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TRecording ( _id INTEGER PRIMARY KEY,_generatorId INTEGER NOT NULL,_locationId INTEGER NOT NULL,_blobId INTEGER DEFAULT 0,nAutoName INTEGER DEFAULT NULL,nUniqueRecId INTEGER DEFAULT 0,tTimeStart DOUBLE NOT NULL,nOffsetFromGmtSecsStart INTEGER NOT NULL,tTimeBLTStart DOUBLE NOT NULL,tTimeEnd DOUBLE DEFAULT 0,nOffsetFromGmtSecsEnd INTEGER NOT NULL,tTimeBLTEnd DOUBLE NOT NULL,nDurationS DOUBLE NOT NULL,eType INTEGER NOT NULL,eState INTEGER NOT NULL,eDeleteState INTEGER DEFAULT 0,szRecordingName TEXT,bRedundantForTime INTEGER DEFAULT 0,_heartRateStart INTEGER DEFAULT NULL,_heartRateEnd   INTEGER DEFAULT NULL,nFlags INTEGER DEFAULT 0,FOREIGN KEY (_generatorId) REFERENCES TGenerator(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id),FOREIGN KEY (_heartRateStart) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateEnd) REFERENCES TSlotHeartDetail(_slotId),FOREIGN KEY (_heartRateStart) REFERENCES TSlot(_id),FOREIGN KEY (_heartRateEnd) REFERENCES TSlot(_id),UNIQUE (nUniqueRecId,_generatorId))");
    }

    /**
     * Created by to_60 and dropped again by to_62.
     */
    private void createServerDeleteNotesTable_rev60(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TServerDeleteNotes(szIdentifier TEXT NOT NULL,nHwPlatform INTEGER NOT NULL,nUniqueRecId INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(szIdentifier,nHwPlatform,nUniqueRecId))");
    }

    /**
     * rev38 plus bInUse, which to_61 adds and seeds from bIsEnabled.
     */
    private void createAlarmTable_rev61(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAlarm (_id INTEGER PRIMARY KEY, _userId INTEGER NOT NULL,_blobId INTEGER DEFAULT NULL,eAlarmType INTEGER NOT NULL,bIsEnabled INTEGER DEFAULT 1,nAlarmStopTimeMins INTEGER DEFAULT 480,nAlarmDayMask INTEGER DEFAULT 0,win_nWindowMins INTEGER DEFAULT 0,dur_nDurationMins INTEGER DEFAULT 0,cyc_nCycles INTEGER DEFAULT 0,cyc_nDurationMins INTEGER DEFAULT 0,bInUse INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    private void createExportableTable_rev62(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TExportable (eItemType INTEGER NOT NULL,itemId  INTEGER NOT NULL,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,itemIdEx TEXT DEFAULT NULL,szJson TEXT DEFAULT NULL,PRIMARY KEY(eItemType,itemId)) ");
    }

    /**
     * Key of identifier, platform, record id, brand and model. rev63 widens it with nFSUUID.
     */
    private void createServerRecordingOriginTable_rev62(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TServerRecordingOriginTable(szIdentifier TEXT NOT NULL,nHwPlatform INTEGER NOT NULL,nBrandId INTEGER DEFAULT -1 NOT NULL,nModelId INTEGER DEFAULT -1 NOT NULL,nUniqueRecId INTEGER NOT NULL,_recordingId INTEGER NOT NULL,nServerDeviceId INTEGER DEFAULT 0,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(szIdentifier,nHwPlatform,nUniqueRecId,nBrandId,nModelId))");
    }

    /**
     * nFSUUID sits before nUniqueRecId and joins the primary key. to_63 fills it with 0 for
     * existing rows.
     */
    private void createServerRecordingOriginTable_rev63(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TServerRecordingOriginTable(szIdentifier TEXT NOT NULL,nHwPlatform INTEGER NOT NULL,nBrandId INTEGER DEFAULT -1 NOT NULL,nModelId INTEGER DEFAULT -1 NOT NULL,nFSUUID INTEGER NOT NULL,nUniqueRecId INTEGER NOT NULL,_recordingId INTEGER NOT NULL,nServerDeviceId INTEGER DEFAULT 0,tTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY(szIdentifier,nHwPlatform,nBrandId,nModelId,nFSUUID,nUniqueRecId))");
    }

    /**
     * rev59 plus nLastUniqueServerRecordIdReceived, which to_63 adds.
     */
    private void createGeneratorTable_rev63(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT 0,eDfuFlavor INTEGER DEFAULT "
                + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0,FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * rev45 plus bAlertEnabled defaulting to 1, the same default that to_64 uses.
     */
    private void createUserTable_rev64(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,szUUID TEXT NOT NULL,nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL,bAlertEnabled INTEGER DEFAULT 1)");
    }

    /**
     * Absorbs per-user settings that TAdmin used to hold: name formats, RMR calories and the
     * sleep-stop threshold. bAlertEnabled defaults to 0 here, while to_64 added it with default 1.
     * to_66 copies the existing value explicitly, so only newly inserted users take this default.
     */
    private void createUserTable_rev66(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TUser (_id INTEGER PRIMARY KEY, tUserProfileTimestamp DOUBLE DEFAULT 0 NOT NULL,szUUID TEXT NOT NULL,nUserHeightCm DOUBLE DEFAULT 182.88,tUserBirthtime DOUBLE DEFAULT 536486400,nUserWeightKg DOUBLE DEFAULT 83.91458845,bIsFemale INTEGER DEFAULT 0,eAlertType INTEGER DEFAULT 1,nAlertDayMask INTEGER DEFAULT 0,nAlertStartTimeMins INTEGER DEFAULT 480,nAlertStopTimeMins INTEGER DEFAULT 1020,nAlertDurationMins INTEGER DEFAULT 60,nAlertThreshold INTEGER DEFAULT 10,bAlertEnabled INTEGER DEFAULT 0,eGoalType INTEGER DEFAULT 1,nGoalStartTimeMins INTEGER DEFAULT 480,nGoalStopTimeMins INTEGER DEFAULT 1020,nGoalThresholdCompleted INTEGER DEFAULT 10000,nGoalThresholdMajority INTEGER DEFAULT 5000,nGoalThresholdPartial INTEGER DEFAULT 1500,nGoalAerobicSteps INTEGER DEFAULT 600,nGoalSleepSecs INTEGER DEFAULT 25200,nLightSleepThreshold INTEGER DEFAULT 25,nAwakeThreshold INTEGER DEFAULT 150,bNapUseMxCalculatedDuration INTEGER DEFAULT 1,nNapDefaultDurationSecs INTEGER DEFAULT 1590,nNapMaxDurationSecs INTEGER DEFAULT 2700,nNapMxCalculatedDurationSecs INTEGER DEFAULT 1590,bDefaultRecordingNameEnabled INTEGER DEFAULT 0,szDefaultRecordingNameFormat TEXT DEFAULT 'Timed Steps %u',bDefaultGenNameEnabled INTEGER DEFAULT 0,szDefaultGenNameFormat TEXT DEFAULT 'Band %d',nSnoozeDurMins INTEGER DEFAULT 10 NOT NULL,eSleepMeasurementSite INTEGER DEFAULT "
                + MeasurementSite.WRIST.value()
                + ",bRMRCaloriesEnabled INTEGER DEFAULT 1,nSleepStopStepThreshold INTEGER DEFAULT 250,bPreferredTimezonesEnabled INTEGER DEFAULT 0,szPreferredTimezoneList TEXT DEFAULT '',szDisplayName TEXT DEFAULT NULL,szTeamName TEXT DEFAULT NULL)");
    }

    /**
     * Created for older files by to_66.
     */
    private void createUserPreferredTimeZoneTable_rev66(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TUserPreferredTimezone (_id INTEGER PRIMARY KEY, szNameIana TEXT NOT NULL)");
    }

    /**
     * rev63 plus the three preferred-timezone columns that to_66 adds.
     */
    private void createGeneratorTable_rev66(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT "
                + MeasurementSite.NOT_SET.value() + ",eDfuFlavor INTEGER DEFAULT " + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0,nMaxPreferredTimezones INTEGER DEFAULT 2,szPreferredTimezoneList TEXT DEFAULT '',bPreferredTimezonesEnabled INTEGER DEFAULT "
                + TriState.UNSET_FALSE.value()
                + ",FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * Keeps only the sync columns that to_66 copies from the old TAdmin.
     */
    private void createAdminTable_rev66(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAdmin (tLastSyncTime DOUBLE DEFAULT 0.0,tLastSyncTimeStart DOUBLE DEFAULT 0.0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0)");
    }

    /**
     * rev66 plus tLastSuccessfulSyncTime, which to_67 adds and fills from tLastSyncNewest.
     */
    private void createGeneratorTable_rev67(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TGenerator (_id INTEGER PRIMARY KEY, _userId INTEGER DEFAULT 1,_locationId INTEGER DEFAULT 0,_blobId INTEGER DEFAULT 0,szIdentifier TEXT NOT NULL,nAutoName INTEGER DEFAULT NULL,szGeneratorName TEXT,nLastUniqueRecordIdReceived INTEGER DEFAULT 0,bInvalid INTEGER DEFAULT 0,nStorageUUID INTEGER DEFAULT 0,nUserPriority INTEGER DEFAULT 0,bResetCalOnNextSync INTEGER DEFAULT 0,eType INTEGER DEFAULT 1,tLastSyncTime DOUBLE DEFAULT 0,tLastSuccessfulSyncTime INTEGER DEFAULT 0,nPlatformId INTEGER DEFAULT 0,tCreateTime INTEGER DEFAULT 0,nFlags INTEGER DEFAULT 0,szUuidBle TEXT DEFAULT '',tLastSyncOldest INTEGER DEFAULT 0,tLastSyncNewest INTEGER DEFAULT 0,nHostGmtOffsetLastSync INTEGER DEFAULT 0,nGmtOffsetOldest INTEGER DEFAULT 0,nGmtOffsetNewest INTEGER DEFAULT 0,nBatteryLevel INTEGER DEFAULT 0,tBatteryLevel INTEGER DEFAULT 0,nHostGmtOffsetBatteryLevel INTEGER DEFAULT 0,szFirmwareVer TEXT DEFAULT '',nDirtyAlarm INTEGER DEFAULT 0,nDirtyGoal INTEGER DEFAULT 0,nDirtyAlert INTEGER DEFAULT 0,nDirtyNap INTEGER DEFAULT 0,nDirtyCal INTEGER DEFAULT 0,nProtocolId INTEGER DEFAULT 0,blobPduBits BLOB DEFAULT NULL,eSleepMeasurementSite INTEGER DEFAULT "
                + MeasurementSite.NOT_SET.value() + ",eDfuFlavor INTEGER DEFAULT " + ProtocolVersion.UNDEFINED.value()
                + ",eChannelType INTEGER DEFAULT 0,nNextDstLastEpochSent INTEGER DEFAULT 1,nNextDstLastOffsetSent INTEGER DEFAULT 0,nNextDstLastDstFlagSent INTEGER DEFAULT 0,nProdYear INTEGER DEFAULT -1,nProdMonth INTEGER DEFAULT -1,nProdDay INTEGER DEFAULT -1,nProdConfig INTEGER DEFAULT -1,nProdHardwareRev INTEGER DEFAULT -1,nProdOtherInfo INTEGER DEFAULT -1,nProdTestInfo INTEGER DEFAULT -1,nDirtySleepStopStepThreshold INTEGER DEFAULT 0,szBleMacAddress TEXT DEFAULT '',szWifiMacAddress TEXT DEFAULT '',nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0,nMaxPreferredTimezones INTEGER DEFAULT 2,szPreferredTimezoneList TEXT DEFAULT '',bPreferredTimezonesEnabled INTEGER DEFAULT "
                + TriState.UNSET_FALSE.value()
                + ",FOREIGN KEY (_userId) REFERENCES TUser(_id),FOREIGN KEY (_locationId) REFERENCES TLocation(_id),FOREIGN KEY (_blobId) REFERENCES TBlob(_id))");
    }

    /**
     * rev66 plus tLastSuccessfulSyncTime, which to_67 adds to an older TAdmin.
     */
    private void createAdminTable_rev67(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE TAdmin (tLastSyncTime DOUBLE DEFAULT 0.0,tLastSuccessfulSyncTime Integer DEFAULT 0.0,tLastSyncTimeStart DOUBLE DEFAULT 0.0,nOffsetFromGmtSecsLastSync INTEGER DEFAULT 0)");
    }

    /**
     * Seeds one TAdmin row, one TUser row with a fresh random UUID, a TExportable UserConfig entry
     * for that user, and three generators: USER, SERVER and an EMU_LOCAL named LB. The USER
     * generator's identifier is the user's UUID, the same pairing that to_65 establishes on
     * upgraded files.
     */
    private void insertDefaultValues(SQLiteDatabase db)
    {
        // DEFAULT VALUES works because every rev67 TAdmin column has a default.
        db.execSQL("INSERT INTO " + ADMIN_TABLE + " DEFAULT VALUES");

        String uuid =  UUID.randomUUID().toString();
        ContentValues userCV = new ContentValues();
        userCV.put(USER_UUID, uuid);
        db.insert(USER_TABLE, null, userCV);

        // INSERT ... SELECT over TUser picks up the row just inserted. With one user, this adds
        // exactly one entry.
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.UserConfig.value() + ",_id FROM TUser");

        ContentValues userGeneratorCV = new ContentValues();
        userGeneratorCV.put(GENERATOR_IDENTIFIER, uuid);

        // The platform ids 254, 251 and 253 used for the three seeded generators all appear in
        // to_48's UNSUPPORTED dfu list. to_46 also uses 251 and 253 when it restores the SERVER
        // and LB rows.
        userGeneratorCV.put(GENERATOR_PLATFORM_ID, 254);
        userGeneratorCV.put(GENERATOR_TYPE, GeneratorType.USER.value());
        userGeneratorCV.put(GENERATOR_CHANNEL_TYPE, ConnectionType.NONE.value());
        userGeneratorCV.put(GENERATOR_CREATE_TIME, TimeUtils.time());
        // Flags value 2 is the same bit that to_49 ORs into USER generators and that to_46 writes
        // for all three seeded kinds.
        userGeneratorCV.put(GENERATOR_FLAGS, 2);

        db.insert(GENERATOR_TABLE, null, userGeneratorCV);

        ContentValues serverGeneratorCV = new ContentValues();
        serverGeneratorCV.put(GENERATOR_NAME, "SERVER");
        serverGeneratorCV.put(GENERATOR_IDENTIFIER, "SSSSSSSS");

        serverGeneratorCV.put(GENERATOR_PLATFORM_ID, 251);
        serverGeneratorCV.put(GENERATOR_TYPE, GeneratorType.SERVER.value());
        serverGeneratorCV.put(GENERATOR_CHANNEL_TYPE, ConnectionType.NONE.value());
        serverGeneratorCV.put(GENERATOR_CREATE_TIME, TimeUtils.time());
        // Priority -10 for SERVER and 10001 for LB match the values to_46 writes. Nothing in this
        // class reads them back.
        serverGeneratorCV.put(GENERATOR_USER_PRIORITY,-10);
        serverGeneratorCV.put(GENERATOR_FLAGS, 2);

        db.insert(GENERATOR_TABLE, null, serverGeneratorCV);

        ContentValues lbCV = new ContentValues();

        lbCV.put(GENERATOR_NAME, "LB");
        lbCV.put(GENERATOR_IDENTIFIER, "303030303030");
        lbCV.put(GENERATOR_PLATFORM_ID, 253);
        lbCV.put(GENERATOR_TYPE, GeneratorType.EMU_LOCAL.value());
        lbCV.put(GENERATOR_CHANNEL_TYPE, ConnectionType.BLE.value());
        lbCV.put(GENERATOR_UUID_BLE, "FF:FF:FF:00:00:00");
        // The same placeholder serves as BLE UUID and BLE MAC. It fits to_59's '__:__:__:__:__:__'
        // pattern, so that step would derive the same MAC from the UUID.
        lbCV.put(GENERATOR_BLE_MAC_ADDRESS, "FF:FF:FF:00:00:00");
        lbCV.put(GENERATOR_CREATE_TIME, TimeUtils.time());
        lbCV.put(GENERATOR_USER_PRIORITY, 10001);
        lbCV.put(GENERATOR_FLAGS, 2);
        lbCV.put(GENERATOR_SLEEP_MEASUREMENT_SITE, MeasurementSite.MATTRESS.value());

        db.insert(GENERATOR_TABLE, null, lbCV);
    }

    /**
     * Framework callback run when the stored version is below the one passed to the constructor.
     * The framework already wraps this call in its own transaction, so an exception in any step
     * rolls everything back and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        Log.d(kMe, "onUpgrade(): fromVersion = " + fromVersion + ", toVersion = " + toVersion);
        // Requests to go down in version are rejected outright rather than migrated.
        if (fromVersion>toVersion)
            throw new AssertionError();
        // Files older than 37 are not migrated. Every table is dropped and the schema is recreated
        // empty with default rows.
        if (fromVersion < 37) {
            tooOldToUpgrade(db);
        } else {
            db.beginTransaction();
            try {
                // Mask 0 drops every indexDef index before the steps run, so the table rebuilds
                // and bulk copies below do not have to maintain them.
                indexSetup(0,db);
                dropObseleteIndices(db);
                // fromVersion picks the first step, and the cases fall through to the end, so
                // every later step runs too; toVersion is never consulted. A file at 66 runs to_67
                // through to_72. There is no to_47: 45 runs to_46 and then falls into 46/47, which
                // share the entry to to_48. A file at 72 or above matches no case and only gets
                // its indices rebuilt.
                switch (fromVersion) {
                    case 37:to_38(db); // Fall-through is intentional.
                    case 38:to_39(db);
                    case 39:to_40(db);
                    case 40:to_41(db);
                    case 41:to_42(db);
                    case 42:to_43(db);
                    case 43:to_44(db);
                    case 44:to_45(db);
                    case 45:to_46(db);
                    case 46:
                    case 47:to_48(db);
                    case 48:to_49(db);
                    case 49:to_50(db) ;
                    case 50:to_51(db) ;
                    case 51:to_52(db) ;
                    case 52:to_53(db) ;
                    case 53:to_54(db) ;
                    case 54:to_55(db) ;
                    case 55:to_56(db) ;
                    case 56:to_57(db) ;
                    case 57:to_58(db) ;
                    case 58:to_59(db) ;
                    case 59:to_60(db) ;
                    case 60:to_61(db) ;
                    case 61:to_62(db) ;
                    case 62:to_63(db) ;
                    case 63:to_64(db) ;
                    case 64:to_65(db) ;
                    case 65:to_66(db) ;
                    case 66:to_67(db) ;
                    case 67:to_68(db) ;
                    case 68:to_69(db);
                    case 69:to_70(db);
                    case 70:to_71(db);
                    case 71:to_72(db);
                }
                // Recreates the kApp indices. With the current indexDef, that is all of them.
                indexSetup(IndexDefinition.kApp,db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Drops every table, trigger and legacy index a pre-37 file may hold, then calls onCreate to
     * build the current schema with fresh default rows, so no earlier data remains. All drops use
     * IF EXISTS, so names absent from a given file are skipped.
     */
    private void tooOldToUpgrade(SQLiteDatabase db) {
        Log.d(kMe, "onUpgrade(): dropping everything and recreating database");
        String[] oldTables = {
                "TAdmin",
                "TDaily",
                "TNightly",
                "TGenerator",
                "TGeneratorVersion",
                "TSlot",
                "TRecording",
                "TSegment",
                "TSegmentSlots",
                "TRecordingHistogram",
                "TLocation",
                "TSegmentLocations",
                "TUser",
                "TCalibration",
                "TBandLocalTime",
                "TAlarm",
                "TBattery",
                "TAnalytics",
                "TSensors",
                "TUV",
                "TStatRec",
                "TBlob",
                "TUserLastSync",
                "TAlarmLastSync",
                "TRecordingSlots",
                "TSlots"
        };

        String[] oldTriggers = {
                "TRecording_delete",
                "TSegment_delete"
        };

        db.beginTransaction();
        try {
            Log.d(kMe, "onUpgrade(): dropping old tables");
            for (String oldTable : oldTables)
                db.execSQL("DROP TABLE IF EXISTS " + oldTable);
            Log.d(kMe, "onUpgrade(): dropping old triggers");
            for (String oldTrigger : oldTriggers)
                db.execSQL("DROP TRIGGER IF EXISTS " + oldTrigger);
            Log.d(kMe, "onUpgrade(): dropping old indices");
            dropAllOldIndices(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the drop transaction commits, still inside the framework's upgrade
        // transaction. onCreate's own exception handling applies from here on.
        onCreate(db);
    }

    /**
     * Index names from several earlier schemas, including indices on tables that no longer exist.
     * Some names appear twice, which IF EXISTS makes harmless.
     */
    private void dropAllOldIndices(SQLiteDatabase db) {
        String[] obseleteIndices = new String[]{
                "iTGeneratorVersion",
                "iTSlots1",
                "iTSlots2",
                "iTSlots3",
                "iTSlots4",
                "iTSlots5",
                "iTSlots6",
                "iTSlots7",
                "iTRecording1",
                "iTRecording2",
                "iTRecording3",
                "iTRecording4",
                "iTRecording5",
                "iTRecordingSlots",
                "iTSegmentSlots",
                "iTRecordingHisto",
                "iTSlot1",
                "iTSlot2",
                "iTSlotActivityDetail1",
                "iTSlotSleepDetail1",
                "iTRecording1",
                "iTRecording2",
                "iTRecording3",
                "iTRecording4",
                "iTRecordingHisto"
        };
        for (String obseleteIndex: obseleteIndices) {
            db.execSQL("DROP INDEX IF EXISTS " + obseleteIndex);
        }
    }

    /**
     * Splits the single TSlots table into TSlot plus per-type detail tables, rebuilds TRecording
     * as a core table with timed and sleep detail tables, moves coordinates into TLocation, moves
     * alarm data into TBlob, and drops the segment tables. Each pre-38 table is read before it is
     * dropped, so the order of statements below matters.
     */
    private void to_38(SQLiteDatabase db) {
        // The old last-sync tables have no successor and are simply removed.
        db.execSQL("DROP TABLE IF EXISTS TUserLastSync");
        db.execSQL("DROP TABLE IF EXISTS TAlarmLastSync");
        // TUser is rebuilt by renaming it, creating the rev38 table, copying rows across and
        // dropping the old one. The same pattern is used for several tables below.
        db.execSQL("ALTER TABLE TUser RENAME TO TUserOld");
        createUserTable_rev38(db);
        // The UUID is generated once in Java and embedded as a string literal, so every copied
        // user row receives the same value. nSnoozeDurMins receives the literal 10.
        db.execSQL("INSERT INTO TUser SELECT _id,nUserHeightCm,tUserBirthTime,nUserWeightKg,bIsFemale,eAlertType,nAlertDayMask,nAlertStartTimeMins,nAlertStopTimeMins,nAlertDurationMins,nAlertThreshold,eGoalType,nGoalStartTimeMins,nGoalStopTimeMins,nGoalThresholdCompleted,nGoalThresholdMajority,nGoalThresholdPartial,nLightSleepThreshold,nAwakeThreshold,bNapUseMxCalculatedDuration,nNapDefaultDurationSecs,nNapMaxDurationSecs,nGoalAerobicSteps,nGoalSleepSecs,nNapMxCalculatedDurationSecs, '"
                + UUID.randomUUID().toString() + "',10 FROM TUserOld");
        db.execSQL("DROP TABLE TUserOld");
        db.execSQL("ALTER TABLE TCalibration RENAME TO TCalibrationOld");
        createCalibrationTable_rev38(db);
        db.execSQL("INSERT INTO TCalibration SELECT * FROM TCalibrationOld");
        db.execSQL("DROP TABLE TCalibrationOld");
        // TBlob must exist before the alarm copy below moves userData into it.
        createBlobTable_rev38(db);
        db.execSQL("ALTER TABLE TAlarm RENAME TO TAlarmOld");
        createAlarmTable_rev38(db);
        // _blobId is written as NULL here and linked after the blobs are stored.
        db.execSQL("INSERT INTO TAlarm SELECT _id,nUserId,NULL,eAlarmType,bIsEnabled,nAlarmStopTimeMins,nAlarmDayMask,win_nWindowMins,dur_nDurationMins,cyc_nCycles,cyc_nDurationMins FROM TAlarmOld");
        db.execSQL("INSERT INTO TBlob (blob) SELECT userData FROM TAlarmOld");
        // Links each alarm to the blob whose content equals its old userData. If two alarms had
        // identical data, the scalar subquery returns the first matching blob for both. An alarm
        // whose userData was NULL matches nothing and keeps NULL.
        db.execSQL("UPDATE TAlarm SET _blobId=(SELECT TBlob._id FROM TBlob JOIN TAlarmOld ON TAlarm._id=TAlarmOld._id WHERE TBlob.blob=TAlarmOld.userData)");
        db.execSQL("DROP TABLE TAlarmOld");
        // TLocation is rebuilt from the distinct coordinates in TSlots while that table still
        // exists. TSlots is dropped only after TSlot has been linked to these rows.
        db.execSQL("DROP TABLE TLocation");
        createLocationTable_rev38(db);
        db.execSQL("INSERT INTO TLocation SELECT DISTINCT NULL,nLatitude,nLongitude,nAltitudeM FROM TSlots");
        db.execSQL("ALTER TABLE TGenerator RENAME TO TGeneratorOld");
        createGeneratorTable_rev38(db);
        // Only the listed columns are carried over. The remaining columns take rev38 defaults
        // until the updates below fill them.
        db.execSQL("INSERT INTO TGenerator(_id,_userId,szIdentifier,szGeneratorName,nLastUniqueRecordIdReceived,bInvalid,nStorageUUID,nUserPriority,bResetCalOnNextSync,eType,tLastSyncTime,nPlatformId) SELECT _id,nUserId,szIdentifier,szGeneratorName,nLastUniqueRecordIdReceived,bInvalid,nStorageUUID,nUserPriority,bResetCalOnNextSync,eType,tLastSyncTime,nPlatformId FROM TGeneratorOld");
        // Temporary table of distinct generator locations, merged into TLocation below
        db.execSQL("CREATE TEMP TABLE TGenLocs (nLat DOUBLE,nLon DOUBLE,nAlt DOUBLE)");
        // Generator positions have no altitude, so 0 is stored. The NOT EXISTS check then skips
        // any coordinate triple already present from TSlots.
        db.execSQL("INSERT INTO TGenLocs SELECT DISTINCT nLastLatitude,nLastLongitude,0 FROM TGeneratorOld");
        db.execSQL("INSERT INTO TLocation (nLat,nLon,nAlt) SELECT nLat,nLon,nAlt FROM TGenLocs WHERE NOT EXISTS (SELECT 1 FROM TLocation WHERE TGenLocs.nLat=TLocation.nLat AND TGenLocs.nLon=TLocation.nLon AND TGenLocs.nAlt=TLocation.nAlt)");
        db.execSQL("DROP TABLE TGenLocs");

        // Matches on latitude and longitude only. If several TLocation rows share them with
        // different altitudes, the scalar subquery takes the first one SQLite returns. A generator
        // with no match gets NULL.
        db.execSQL("UPDATE TGenerator SET _locationId=(SELECT TLocation._id FROM TLocation JOIN TGeneratorOld ON TGenerator._id=TGeneratorOld._id WHERE nLat=nLastLatitude AND nLon=nLastLongitude)");

        db.execSQL("DROP TABLE TGeneratorOld");
        // Battery level is the newest TBattery voltage times 100/4.1, capped at 100 and rounded.
        // For example, 3.69 gives 90, and 4.3 gives 104.9, which is capped to 100. The subqueries
        // are not tied to the generator, so every WIRED or BLE row receives the same newest
        // reading and the same newest TBandLocalTime offset.
        db.execSQL("UPDATE TGenerator SET nBatteryLevel=(SELECT round(min(nVoltage*100/4.1,100),0) FROM TBattery ORDER BY tTimestamp DESC LIMIT 1),tBatteryLevel=(SELECT tTimestamp FROM TBattery ORDER BY tTimestamp DESC LIMIT 1), nHostGmtOffsetBatteryLevel=(SELECT nOffsetFromGmtSecs FROM TBandLocalTime ORDER BY tTimestamp DESC LIMIT 1) WHERE eType IN ("
                + GeneratorType.WIRED.value() + "," + GeneratorType.BLE.value() + ")");
        // SELECT * copies by position, so the old and new TGeneratorVersion column orders must
        // match.
        db.execSQL("ALTER TABLE TGeneratorVersion RENAME TO old_gv");
        createGeneratorVersionTable_rev38(db);

        db.execSQL("INSERT INTO TGeneratorVersion SELECT * FROM old_gv");

        db.execSQL("DROP TABLE old_gv");

        // For each WIRED or BLE generator, the firmware version becomes the szVersionId with the
        // latest tUpdateTime. It falls back to '0.0.0' when the generator has no version rows.
        Cursor cursor = db.query(
                "TGenerator",
                new String[] {"_id"},
                "eType IN (?,?)",
                new String[] {
                        String.valueOf(GeneratorType.WIRED.value()),
                        String.valueOf(GeneratorType.BLE.value())
                },
                null,null,null,null);

        while (cursor.moveToNext()) {
            String generatorId = String.valueOf(cursor.getLong(0));
            Cursor inner_cursor = db.query(
                    "TGeneratorVersion",
                    new String[] {
                            "szVersionId",
                    },
                    "_generatorId=?",
                    new String[] {
                            generatorId,
                    },
                    null,
                    null,
                    "tUpdateTime DESC",
                    "1"
            );
            ContentValues cv1 = new ContentValues();
            if(inner_cursor.moveToFirst()) {
                cv1.put(
                        GENERATOR_FIRMWARE_VERSION,
                        inner_cursor.getString(0)
                );
            } else {
                cv1.put(
                        GENERATOR_FIRMWARE_VERSION,
                        "0.0.0"
                );
            }
            db.update(
                    "TGenerator",
                    cv1,
                    "_id=?",
                    new String[] {
                            generatorId,
                    }
            );
        }

        // Same rename, recreate, copy and drop cycle, with a positional SELECT *.
        db.execSQL("ALTER TABLE TBattery RENAME TO old_bat");
        createBatteryTable_rev38(db);
        db.execSQL("INSERT INTO TBattery SELECT * FROM old_bat");
        db.execSQL("DROP TABLE old_bat");

        // All slot detail tables are created before the TSlots split below fills them.
        createSlotTable_rev38(db);
        createSlotActivityDetailTable_rev38(db);
        createSlotSleepDetailTable_rev38(db);
        createSlotMarkerDetailTable_rev38(db);
        createSlotRMRDetailTable_rev38(db);
        createSlotHeartDetailTable_rev38(db);
        createSlotLogDetailTable_rev38(db);
        createSlotWeightDetailTable_rev38(db);

        // tBlt is the timestamp plus the offset: a slot at 1,000,000 with offset -18,000 gets
        // 982,000. _locationId starts at 0 and is linked by the next statement. The old
        // eStepRecordType becomes eSlotType.
        db.execSQL("INSERT INTO TSlot SELECT _id,nGeneratorId,0,nUniqueRecId,tTimestamp,nOffsetFromGmtSecs,(tTimestamp+nOffsetFromGmtSecs),bRedundantForTime,eStepRecordType FROM TSlots");

        // Save the previously calculated locations
        db.execSQL("UPDATE TSlot SET _locationId=(SELECT TLocation._id FROM TLocation JOIN TSlots ON TSlots._id=TSlot._id WHERE nLat=nLatitude AND nLon=nLongitude AND nAlt=nAltitudeM)");

        // Only ONE_MIN and TEN_SEC slots carry activity figures. The literal 0 leaves _recordingId
        // for the segment link below.
        db.execSQL("INSERT INTO TSlotActivityDetail SELECT _id,0,nDistanceM,nSteps,nKiloCalories,nActiveTime,bIsAerobic,eActivityType FROM TSlots WHERE eStepRecordType IN ("
                + SlotType.ONE_MIN.value() + "," + SlotType.TEN_SEC.value() + ")");

        // The old eActivityType value is stored as the sleep type, and nSleepMetric starts at 0.
        db.execSQL("INSERT INTO TSlotSleepDetail SELECT _id,0,eActivityType,0 FROM TSlots WHERE eStepRecordType="
                + SlotType.SLEEP.value());

        // slot detail is a 1-1 relation with segment id for activity and sleep.

        db.execSQL("CREATE INDEX migratefoo ON TSegmentSlots (nSlotId,nSegmentId)");

        // The WHERE clause limits this update to slots that appear in TSegmentSlots, so unlinked
        // activity slots keep _recordingId 0. The sleep update below has no such filter and sets
        // unlinked rows to NULL.
        db.execSQL("UPDATE TSlotActivityDetail SET _recordingId=(SELECT nSegmentId FROM TSegmentSlots WHERE TSlotActivityDetail._slotId=TSegmentSlots.nSlotId) WHERE (SELECT 1 FROM TSegmentSlots WHERE TSlotActivityDetail._slotId=TSegmentSlots.nSlotId)");

        db.execSQL("UPDATE TSlotSleepDetail SET _recordingId=(SELECT nSegmentId FROM TSegmentSlots WHERE TSlotSleepDetail._slotId=TSegmentSlots.nSlotId)");

        db.execSQL("DROP INDEX migratefoo");
        db.execSQL("DROP TABLE TSegmentSlots");

        // Marker slots keep their eActivityType as the marker type, and RMR slots keep only their
        // calories.
        db.execSQL("INSERT INTO TSlotMarkerDetail SELECT _id,eActivityType FROM TSlots WHERE eStepRecordType="
                + SlotType.MARKER.value());

        db.execSQL("INSERT INTO TSlotRMRDetail SELECT _id,nKiloCalories FROM TSlots WHERE eStepRecordType="
                + SlotType.RMR.value());

        // Dropped only after the location link and every detail copy have read from it.
        db.execSQL("DROP TABLE TSlots");
        // zapo collects marker slots whose marker type is NAP_ALARM_TRIGGER. Their detail rows are
        // deleted before the slots themselves, so no detail row is left pointing at a removed
        // slot.
        db.execSQL("CREATE TEMP TABLE zapo (_id INTEGER PRIMARY KEY)");
        db.execSQL("INSERT INTO zapo SELECT _id FROM TSlot LEFT JOIN TSlotMarkerDetail ON _id=_slotId WHERE eSlotType="
                + SlotType.MARKER.value() + " AND eMarkerType=" + EventType.NAP_ALARM_TRIGGER.value());
        db.execSQL("DELETE FROM TSlotMarkerDetail WHERE _slotId IN (SELECT _id FROM zapo)");
        db.execSQL("DELETE FROM TSlot WHERE _id IN (SELECT _id FROM zapo)");
        db.execSQL("DROP TABLE zapo");
        // Runs on the old table before it is renamed. Rows with eType 2 and subtype 1 lasting over
        // 10800 s, three hours, are set to subtype 0. The type mapping below then turns them into
        // new type 2 instead of 3.
        db.execSQL("UPDATE TRecording SET eSubType=0 WHERE nDurationS > 10800 AND eType=2 AND eSubType=1");

        db.execSQL("ALTER TABLE TRecording RENAME TO TRecordingOld");
        db.execSQL("ALTER TABLE TRecordingHistogram RENAME TO TRecordingHistogramOld");
        createRecordingTable_rev38(db);
        createRecordingHistogramTable_rev38(db);
        createRecordingTimedTable_rev38(db);
        createRecordingSleepTable_rev38(db);

        // Positional copy into the rev38 TRecording. Old eType 1 stays 1; other types become 2 for
        // subtype 0 and 3 otherwise. A missing duration is recomputed as stop minus start, so
        // start 1,000 and stop 4,600 give 3,600. The BLT columns add each offset to its time,
        // bDeleted lands in bDeletePend, and _locationId starts at 0.
        db.execSQL("INSERT INTO TRecording SELECT _id,nGeneratorId,0,NULL,NULL,nUniqueRecordIdFromGenerator,tStartTime,nOffsetFromGmtSecs,tStartTime+nOffsetFromGmtSecs,tStopTime,nOffsetFromGmtSecsEnd,tStopTime+nOffsetFromGmtSecsEnd,CASE WHEN nDurationS IS NULL THEN tStopTime-tStartTime ELSE nDurationS END,CASE WHEN eType IS 1 THEN 1 ELSE CASE WHEN eSubType IS 0 THEN 2 ELSE 3 END END,eState,bDeleted,szRecordingName,bRedundantForTime,NULL,NULL,0 FROM TRecordingOld");

        // Temporary table of distinct recording locations, merged into TLocation below
        db.execSQL("CREATE TEMP TABLE TRecLocs (nLat DOUBLE,nLon DOUBLE,nAlt DOUBLE)");
        // Same merge-then-link scheme as for generators, but this time all three coordinates are
        // matched.
        db.execSQL("INSERT INTO TRecLocs SELECT DISTINCT nLatitude,nLongitude,nAltitudeM FROM TRecordingOld");
        db.execSQL("INSERT INTO TLocation (nLat,nLon,nAlt) SELECT nLat,nLon,nAlt FROM TRecLocs WHERE NOT EXISTS (SELECT 1 FROM TLocation WHERE TRecLocs.nLat=TLocation.nLat AND TRecLocs.nLon=TLocation.nLon AND TRecLocs.nAlt=TLocation.nAlt)");
        db.execSQL("DROP TABLE TRecLocs");

        db.execSQL("UPDATE TRecording SET _locationId=(SELECT TLocation._id FROM TLocation JOIN TRecordingOld ON TRecording._id=TRecordingOld._id WHERE nLat=nLatitude AND nLon=nLongitude AND nAlt=nAltitudeM)");

        // Recordings of eType 1 get a timed detail row with calibration mode UNDEFINED.
        db.execSQL("INSERT INTO TRecordingTimed SELECT _id,nDistanceM,nSteps,nKiloCalories,nActiveTimeS,bCanUseToCalibrate,bCalibrationPending,nCalibratedDistanceM,"
                + CalibrationMode.UNDEFINED.value() + " FROM TRecordingOld WHERE eType=1");

        // Only the ids are copied here; the remaining sleep details are filled in later (see needsSleepRecordingFixup()).
        db.execSQL("INSERT INTO TRecordingSleep (_recordingId) SELECT _id FROM TRecordingOld WHERE eType=2");
        needsSleepRecordingFixup = true;
        db.execSQL("DROP TABLE TRecordingOld");
        // Positional copy into the rev38 histogram table.
        db.execSQL("INSERT INTO TRecordingHistogram SELECT * FROM TRecordingHistogramOld");
        db.execSQL("ALTER TABLE TAdmin RENAME TO TAdminOld");
        createAdminTable_rev38(db);
        // Eight settings are carried over. Any other TAdminOld columns disappear with the table.
        db.execSQL("INSERT INTO TAdmin SELECT bIsSample,tLastSyncTime,bDefaultRecordingNameEnabled,szDefaultRecordingNameFormat,szDefaultBandNameFormat,bDefaultBandNameEnabled,nOffsetFromGmtSecsLastSync,bRMRCaloriesEnabled FROM TAdminOld");
        db.execSQL("DROP TABLE TAdminOld");

        createLogTable_rev38(db);
        db.execSQL("DROP TABLE TSegment");
        db.execSQL("DROP TABLE TSegmentLocations");
        db.execSQL("DROP TRIGGER IF EXISTS TRecording_delete");
        db.execSQL("DROP TRIGGER IF EXISTS TSegment_delete");

        // Drops every legacy index name, then creates each indexDef entry on the rebuilt tables.
        dropAllOldIndices(db);
        createAllIndices(db);

        // Derives the auto-name numbers for recordings and generators from their existing names.
        to_38_helper(db,"TRecording","szRecordingName","nAutoName");
        to_38_helper(db,"TGenerator","szGeneratorName","nAutoName");

    }

    /**
     * For each row with a non-empty name, stores the last digit run of the name as a number.
     * 'Timed Steps 12' splits into '' and '12', giving 12. 'Band 3a' gives 3. A name without
     * digits splits into an empty array and gives 0. A digit run too long for a long makes
     * Long.parseLong throw NumberFormatException, which aborts the upgrade.
     */
    private void to_38_helper(SQLiteDatabase db, String tableName, String nameColumnName, String autoNameColumnName) {
        Cursor names = db.query(
                tableName,
                new String[] {"_id", nameColumnName},
                nameColumnName + " IS NOT NULL AND " + nameColumnName + "<>''",
                null,
                null,null,null,null
        );
        while (names.moveToNext()) {
            String name = names.getString(1);
            String[] pieces = name.split("[^0-9]+");
            long val = pieces.length > 0 ? Long.parseLong(pieces[pieces.length-1]) : 0L;
            ContentValues gen_names = new ContentValues();
            gen_names.put(autoNameColumnName, val);
            db.update(tableName,gen_names,"_id=?",new String[]{String.valueOf(names.getLong(0))});
        }
    }

    /**
     * Adds TStatRec and gives TLocation a timestamp column that defaults to 0.
     */
    private void to_39(SQLiteDatabase db) {
        createStatTable_rev39(db);
        db.execSQL("ALTER TABLE "+ LOCATION_TABLE+" ADD COLUMN "+LOCATION_TIME_STAMP+" DOUBLE DEFAULT 0");
    }

    /**
     * Removes a TBandLocalTime row with offset 0 whenever another row has the same timestamp and a
     * nonzero offset. Rows (500, 0) and (500, 3600) leave only (500, 3600), while a lone (600, 0)
     * is kept.
     */
    private void to_40(SQLiteDatabase db) {
        db.execSQL ("DELETE FROM " + BANDTIME_TABLE
                + " WHERE " + BANDTIME_OFFSET_FROM_GMT + " == 0"
                + " AND " + BANDTIME_TIMESTAMP + " in ("
                + "SELECT " + BANDTIME_TIMESTAMP + " from " + BANDTIME_TABLE
                + " WHERE " + BANDTIME_OFFSET_FROM_GMT + " != 0)");
    }

    private void to_41(SQLiteDatabase db) {
        createErrorTable_rev41(db);
    }

    /**
     * Both columns are appended at the end of TGenerator, whatever order the later CREATE
     * revisions give them.
     */
    private void to_42(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROTOCOL_ID+" INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PDU_BITS+BLOB+" DEFAULT NULL");
    }

    private void to_43(SQLiteDatabase db) {
        createHwStatTable_rev43(db);
    }

    /**
     * The new column defaults to 0. Generators on the first list of platform ids become WRIST, ids
     * 253 and 255 become MATTRESS, and all others keep 0. TRecordingSleep then gains three
     * measurement columns, with eMeasurementSite defaulting to UNSUPPORTED.
     */
    private void to_44(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_SLEEP_MEASUREMENT_SITE+ " INTEGER DEFAULT 0");
        ContentValues cvForSleepSite = new ContentValues();
        cvForSleepSite.put(GENERATOR_SLEEP_MEASUREMENT_SITE,MeasurementSite.WRIST.value());
        db.update(GENERATOR_TABLE, cvForSleepSite,
                GENERATOR_PLATFORM_ID + " in (7,8,12,13,14,15,16,51)", null);
        ContentValues cvForMattressSite = new ContentValues();
        cvForMattressSite.put(GENERATOR_SLEEP_MEASUREMENT_SITE, MeasurementSite.MATTRESS.value());
        db.update(GENERATOR_TABLE,cvForMattressSite,
                GENERATOR_PLATFORM_ID+" in (?, ?)", new String[]{"253", "255"});
        db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN eMeasurementSite INTEGER DEFAULT " + MeasurementSite.UNSUPPORTED.value());
        db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN nMeasurementSensitivity INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE TRecordingSleep ADD COLUMN nMeasurementType INTEGER DEFAULT 0");
    }

    private void to_45(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + USER_DISPLAY_NAME + " TEXT DEFAULT NULL");
        db.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + USER_TEAM_NAME + " TEXT DEFAULT NULL");
    }

    /**
     * Normalises the built-in generators. USER rows get flags 2. SERVER and EMU_LOCAL rows are
     * overwritten with the fixed name, identifier, platform, priority and flags that
     * insertDefaultValues uses.
     */
    private void to_46(SQLiteDatabase db)  {
        ContentValues cvUser = new ContentValues();
        cvUser.put(GENERATOR_FLAGS,2);

        db.update(GENERATOR_TABLE,cvUser,GENERATOR_TYPE+"=?",new String[]{String.valueOf(GeneratorType.USER.value())});

        ContentValues cvServer = new ContentValues();
        cvServer.put(GENERATOR_NAME, "SERVER");
        cvServer.put(GENERATOR_IDENTIFIER, "SSSSSSSS");
        cvServer.put(GENERATOR_PLATFORM_ID, 251);
        cvServer.put(GENERATOR_USER_PRIORITY, -10);
        cvServer.put(GENERATOR_FLAGS, 2);
        int result = db.update(GENERATOR_TABLE, cvServer, GENERATOR_TYPE + "=?", new String[]{String.valueOf(GeneratorType.SERVER.value())});
        // update returns the number of rows changed. A count of 0 means no SERVER row exists, so
        // the same values plus type and creation time are inserted. After this step each of the
        // two types has at least one row.
        if (result == 0) {
            cvServer.put(GENERATOR_TYPE, GeneratorType.SERVER.value());
            cvServer.put(GENERATOR_CREATE_TIME,TimeUtils.time());
            db.insert(GENERATOR_TABLE, null, cvServer);
        }

        ContentValues lbCV = new ContentValues();
        lbCV.put(GENERATOR_NAME, "LB");
        lbCV.put(GENERATOR_IDENTIFIER, "303030303030");
        lbCV.put(GENERATOR_PLATFORM_ID, 253);
        lbCV.put(GENERATOR_UUID_BLE, "FF:FF:FF:00:00:00");
        lbCV.put(GENERATOR_USER_PRIORITY, 10001);
        lbCV.put(GENERATOR_FLAGS, 2);
        lbCV.put(GENERATOR_SLEEP_MEASUREMENT_SITE, MeasurementSite.MATTRESS.value());
        result = db.update(GENERATOR_TABLE, lbCV, GENERATOR_TYPE + "=?", new String[]{String.valueOf(GeneratorType.EMU_LOCAL.value())});
        if (result == 0) {
            lbCV.put(GENERATOR_TYPE, GeneratorType.EMU_LOCAL.value());
            lbCV.put(GENERATOR_CREATE_TIME,TimeUtils.time());
            db.insert(GENERATOR_TABLE, null, lbCV);
        }

    }

    /**
     * Adds eDfuFlavor with default UNDEFINED and sets it per platform id. Ids that appear in none
     * of the four lists keep UNDEFINED. One ContentValues is reused, and each put replaces its
     * single value before the next update.
     */
    private void to_48(SQLiteDatabase db)  {
        db.execSQL("ALTER TABLE " + GENERATOR_TABLE + " ADD COLUMN "
                + GENERATOR_DFU_FLAVOR + " INTEGER DEFAULT " + ProtocolVersion.UNDEFINED.value());
        ContentValues dfuFlavorCV = new ContentValues();
        dfuFlavorCV.put(GENERATOR_DFU_FLAVOR,ProtocolVersion.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE.value());
        db.update(GENERATOR_TABLE,dfuFlavorCV,GENERATOR_PLATFORM_ID+"=14",null);

        dfuFlavorCV.put(GENERATOR_DFU_FLAVOR,ProtocolVersion.MSP_2010.value());
        db.update(GENERATOR_TABLE, dfuFlavorCV, GENERATOR_PLATFORM_ID + " in (0,6,7,12,13)", null);

        dfuFlavorCV.put(GENERATOR_DFU_FLAVOR, ProtocolVersion.DIRECT_BURN_2014.value());
        db.update(GENERATOR_TABLE, dfuFlavorCV, GENERATOR_PLATFORM_ID + "=16", null);

        dfuFlavorCV.put(GENERATOR_DFU_FLAVOR,ProtocolVersion.UNSUPPORTED.value());
        db.update(GENERATOR_TABLE,dfuFlavorCV,GENERATOR_PLATFORM_ID+" in (15,51,255,254,253,252,251)",null);

    }

    /**
     * Adds eChannelType and fills it from eType: USER and SERVER become NONE, MXAE becomes
     * LOCAL_WIRED, UP becomes WIRED, and BLE becomes BLE. Other types, including EMU_LOCAL, keep
     * the default 0.
     */
    private void to_49(SQLiteDatabase db)  {
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_CHANNEL_TYPE+" INTEGER DEFAULT 0;");
        ContentValues noneConnection = new ContentValues();
        noneConnection.put(GENERATOR_CHANNEL_TYPE,ConnectionType.NONE.value());
        db.update(GENERATOR_TABLE,noneConnection,GENERATOR_TYPE+"="+GeneratorType.USER.value(),null);
        db.update(GENERATOR_TABLE,noneConnection,GENERATOR_TYPE+"="+GeneratorType.SERVER.value(),null);
        noneConnection.clear();
        // The flag has to be OR-ed in SQL; a ContentValues value would be stored as literal text.
        db.execSQL("UPDATE "+GENERATOR_TABLE+" SET "+GENERATOR_FLAGS+"="+GENERATOR_FLAGS+"|2 WHERE "+GENERATOR_TYPE+"="+GeneratorType.USER.value());

        noneConnection.clear();
        // The shared ContentValues is cleared before each put, so every update writes only
        // eChannelType.
        noneConnection.put(GENERATOR_CHANNEL_TYPE,ConnectionType.LOCAL_WIRED.value());
        db.update(GENERATOR_TABLE,noneConnection,GENERATOR_TYPE+"="+GeneratorType.MXAE.value(),null);
        noneConnection.clear();
        noneConnection.put(GENERATOR_CHANNEL_TYPE,ConnectionType.WIRED.value());
        db.update(GENERATOR_TABLE,noneConnection,GENERATOR_TYPE+"="+GeneratorType.UP.value(),null);
        noneConnection.clear();
        noneConnection.put(GENERATOR_CHANNEL_TYPE,ConnectionType.BLE.value());
        db.update(GENERATOR_TABLE,noneConnection,GENERATOR_TYPE+"="+GeneratorType.BLE.value(),null);
    }

    private void to_50(SQLiteDatabase db)  {
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_NEXT_DST_LAST_EPOCH_SENT+" INTEGER DEFAULT 1");
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_NEXT_DST_LAST_OFFSET_SENT+" INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_NEXT_DST_LAST_DST_FLAG_SENT+" INTEGER DEFAULT 0");
    }

    /**
     * The production fields start at -1 on existing rows.
     */
    private void to_51(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_YEAR+" INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_MONTH+" INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_DAY+" INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_CONFIG+" INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_HARDWARE_REV+" INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_OTHER_INFO+" INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_PROD_TEST_INFO+" INTEGER DEFAULT -1");
    }

    /**
     * to_49 left EMU_LOCAL generators at channel 0. This sets them to BLE, matching the LB row
     * that insertDefaultValues creates.
     */
    private void to_52(SQLiteDatabase db) {
        ContentValues cvLb = new ContentValues();
        cvLb.put(GENERATOR_CHANNEL_TYPE,ConnectionType.BLE.value());
        db.update(GENERATOR_TABLE,cvLb,GENERATOR_TYPE+"="+GeneratorType.EMU_LOCAL.value(),null);
    }

    /**
     * The TAdmin column is added under the misspelled name, which to_54 replaces in the next step.
     * The matching dirty flag goes onto TGenerator.
     */
    private void to_53(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ADMIN_TABLE+" ADD COLUMN "+ADMIN_SLEEP_STOP_STEPS_THRESHOLD_MISSPELLED+" INTEGER DEFAULT 250");
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+
                GENERATOR_DIRTY_SLEEP_STOP_STEP_THRESHOLD+" INTEGER DEFAULT 0");
    }

    private void to_54(SQLiteDatabase db) {
        // Recreates TAdmin to rename the misspelled sleep stop threshold column
        db.execSQL("ALTER TABLE "+ADMIN_TABLE+" RENAME TO "+ADMIN_TABLE+"Old");
        createAdminTable_rev54(db);
        // The INSERT copies by position, so the nine names listed must stay in rev54 column order.
        // The value from the misspelled column lands in nSleepStopStepThreshold.
        db.execSQL("INSERT INTO "+ADMIN_TABLE+" SELECT "+
                ADMIN_IS_SAMPLE+","+
                ADMIN_LAST_SYNC_TIME+","+
                ADMIN_DEFAULT_RECORDING_NAME_ENABLED+","+
                ADMIN_DEFAULT_RECORDING_NAME_FORMAT+","+
                ADMIN_DEFAULT_BAND_NAME_FORMAT+","+
                ADMIN_DEFAULT_BAND_NAME_ENABLED+","+
                ADMIN_OFFSET_FROM_GMT_SECS_LAST_SYNC+","+
                ADMIN_RMR_CALORIES_ENABLED+","+
                ADMIN_SLEEP_STOP_STEPS_THRESHOLD_MISSPELLED+
                " FROM "+ADMIN_TABLE+"Old");
        db.execSQL("DROP TABLE "+ADMIN_TABLE+"Old");
    }

    /**
     * Creates TExportable and enqueues existing data: finished SLEEP and NAP recordings not
     * pending deletion as SlotRecordingSleep, and finished TIMED ones as SlotRecordingTimed. It
     * also enqueues slots of five types and every TUser row as UserConfig.
     */
    private void to_55(SQLiteDatabase db) {
        createExportableTable_rev55(db);
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotRecordingSleep.value()
                + ",_id FROM TRecording WHERE eType=" + RecordingType.SLEEP.value() + " AND eState=" + RecordingState.FINISHED.value()
                + " AND bDeletePend=0");

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotRecordingSleep.value()
                + ",_id FROM TRecording WHERE eType=" + RecordingType.NAP.value() + " AND eState=" + RecordingState.FINISHED.value()
                + " AND bDeletePend=0");

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotRecordingTimed.value()
                + ",_id FROM TRecording WHERE eType=" + RecordingType.TIMED.value() + " AND eState=" + RecordingState.FINISHED.value()
                + " AND bDeletePend=0");

        // The TGenerator join excludes slots from SERVER generators, and bRedundantForTime=0 keeps
        // only slots not flagged redundant. The same filter is repeated for each slot type below.
        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotMon.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.MONITOR.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.value());

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotUserHeart.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.HEART_RATE.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.value());

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotUserWeight.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.WEIGHT.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.value());

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotRespiration.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.RESPIRATION.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.value());

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.SlotRMR.value()
                + ",TSlot._id FROM TSlot JOIN TGenerator ON TSlot._generatorId=TGenerator._id WHERE eSlotType="
                + SlotType.RMR.value() + " AND bRedundantForTime=0 AND TGenerator.eType != " + GeneratorType.SERVER.value());

        db.execSQL("INSERT INTO TExportable (eItemType,itemId) SELECT " + StoredItemType.UserConfig.value() + ",_id FROM TUser");
    }

    private void to_56(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE TExportable ADD COLUMN itemIdEx TEXT DEFAULT NULL");
    }

    private void to_57(SQLiteDatabase db) {
        createHardwarePersonalityTable_rev57(db);
    }

    /**
     * There is no WHERE clause, so every TAdmin row gets the %d formats, replacing the %u values
     * and any format the user had edited.
     */
    private void to_58(SQLiteDatabase db) {
        ContentValues adminCV = new ContentValues();
        adminCV.put(ADMIN_DEFAULT_RECORDING_NAME_FORMAT,"Timed Steps %d");
        adminCV.put(ADMIN_DEFAULT_BAND_NAME_FORMAT,"Band %d");

        db.update(ADMIN_TABLE,adminCV,null,null);
    }

    /**
     * In LIKE, '_' matches any single character. Any BLE UUID shaped as six two-character groups
     * joined by colons, such as 'FF:FF:FF:00:00:00', is copied into szBleMacAddress; other values
     * leave it as ''.
     */
    private void to_59(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_BLE_MAC_ADDRESS+" TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_WIFI_MAC_ADDRESS+" TEXT DEFAULT ''");
        db.execSQL("UPDATE "+GENERATOR_TABLE+" SET "+GENERATOR_BLE_MAC_ADDRESS+"="+GENERATOR_UUID_BLE+" WHERE "+GENERATOR_UUID_BLE+" LIKE '__:__:__:__:__:__'");
    }

    /**
     * Rebuilds TRecording into rev60 with SELECT *, which copies by position, so the old
     * bDeletePend value lands in eDeleteState. It then creates TServerDeleteNotes and removes
     * TExportable entries whose item type lies from 10001 to 10003.
     */
    private void to_60(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+RECORDING_TABLE+" RENAME TO "+RECORDING_TABLE+"Old");
        createRecordingTable_rev60(db);
        db.execSQL("INSERT INTO "+RECORDING_TABLE+" SELECT * FROM "+RECORDING_TABLE+"Old");
        db.execSQL("DROP TABLE "+RECORDING_TABLE+"Old");
        createServerDeleteNotesTable_rev60(db);
        db.execSQL("DELETE FROM TExportable WHERE eItemType BETWEEN 10001 AND 10003");
    }

    /**
     * bInUse starts as a copy of bIsEnabled for each existing alarm.
     */
    private void to_61(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ALARM_TABLE+" ADD COLUMN "+ALARM_IN_USE+" INTEGER DEFAULT 0");
        db.execSQL("UPDATE "+ALARM_TABLE+" SET "+ALARM_IN_USE+"="+ALARM_IS_ENABLED);
    }

    /**
     * szJson is added without a declared type, so SQLite gives the column no type affinity. The
     * rev62 builder declares it TEXT.
     */
    private void to_62(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS TServerDeleteNotes");
        db.execSQL("ALTER TABLE TExportable ADD COLUMN szJson DEFAULT NULL");
        createServerRecordingOriginTable_rev62(db);
    }

    /**
     * Existing origin rows get nFSUUID 0, which becomes part of the widened primary key.
     */
    private void to_63(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ GENERATOR_TABLE+" ADD COLUMN nLastUniqueServerRecordIdReceived INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE TServerRecordingOriginTable RENAME TO TOriginOld");
        createServerRecordingOriginTable_rev63(db);
        db.execSQL("INSERT INTO TServerRecordingOriginTable SELECT szIdentifier,nHwPlatform,nBrandId,nModelId,0,nUniqueRecId,_recordingId,nServerDeviceId,tTimestamp FROM TOriginOld");
        db.execSQL("DROP TABLE TOriginOld");
    }

    /**
     * Existing users get bAlertEnabled 1 from the column default. Users whose alert duration is 0
     * are switched off and given a duration of 60.
     */
    private void to_64(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + USER_TABLE + " ADD COLUMN " + USER_ALERT_ENABLED + " INTEGER DEFAULT 1");
        ContentValues defaultUserCV = new ContentValues();
        defaultUserCV.put(USER_ALERT_ENABLED, 0);
        defaultUserCV.put(USER_ALERT_DURATION, 60);
        db.update(USER_TABLE, defaultUserCV, USER_ALERT_DURATION + "=?", new String[]{"0"});
    }

    /**
     * Copies the UUID of the TUser row SQLite returns first into every USER generator's
     * identifier. This needs TUser to have at least one row: on an empty table, moveToFirst fails
     * and getString throws.
     */
    private void to_65(SQLiteDatabase db) {
        Cursor cursor = db.query(
                USER_TABLE,
                new String[]{USER_UUID},
                null,
                null,
                null,
                null,
                null,
                "1"
        );
        cursor.moveToFirst();
        String uuid = cursor.getString(0);
        ContentValues generatorCV = new ContentValues();
        generatorCV.put(GENERATOR_IDENTIFIER, uuid);
        db.update(GENERATOR_TABLE,
                generatorCV,
                GENERATOR_TYPE + "=?",
                new String[]{String.valueOf(GeneratorType.USER.value())});
    }

    /**
     * Moves per-user settings out of TAdmin into a rebuilt TUser and shrinks TAdmin to its sync
     * columns. The old band-name columns become bDefaultGenNameEnabled and szDefaultGenNameFormat,
     * and tUserProfileTimestamp starts at 0.
     */
    private void to_66(SQLiteDatabase db) {
        createUserPreferredTimeZoneTable_rev66(db);
        db.execSQL("ALTER TABLE TGenerator ADD COLUMN nMaxPreferredTimezones INTEGER DEFAULT 2");
        db.execSQL("ALTER TABLE TGenerator ADD COLUMN szPreferredTimezoneList TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE TGenerator ADD COLUMN bPreferredTimezonesEnabled INTEGER DEFAULT "
                + TriState.UNSET_FALSE.value());
        db.execSQL("ALTER TABLE TAdmin RENAME TO TAdminOld");
        createAdminTable_rev66(db);
        // Only the sync columns are copied here. TAdminOld stays until the TUser copy below has
        // read the remaining settings from it.
        db.execSQL("INSERT INTO TAdmin (tLastSyncTime,nOffsetFromGmtSecsLastSync) SELECT tLastSyncTime,nOffsetFromGmtSecsLastSync FROM TAdminOld");

        db.execSQL("ALTER TABLE TUser RENAME TO TUserOld");
        createUserTable_rev66(db);
        // FROM TUserOld,TAdminOld is a cross join, pairing every user row with every admin row.
        // With the single TAdmin row that insertDefaultValues creates, each user is copied exactly
        // once.
        db.execSQL("INSERT INTO TUser (tUserProfileTimestamp,szUUID,nUserHeightCm,tUserBirthTime,nUserWeightKg,bIsFemale,eAlertType,nAlertDayMask,nAlertStartTimeMins,nAlertStopTimeMins,nAlertDurationMins,nAlertThreshold,bAlertEnabled,eGoalType,nGoalStartTimeMins,nGoalStopTimeMins,nGoalThresholdCompleted,nGoalThresholdMajority,nGoalThresholdPartial,nGoalAerobicSteps,nGoalSleepSecs,nLightSleepThreshold,nAwakeThreshold,bNapUseMxCalculatedDuration,nNapMxCalculatedDurationSecs,nNapDefaultDurationSecs,nNapMaxDurationSecs,bDefaultRecordingNameEnabled,szDefaultRecordingNameFormat,bDefaultGenNameEnabled,szDefaultGenNameFormat,nSnoozeDurMins,bRMRCaloriesEnabled,nSleepStopStepThreshold,szDisplayName,szTeamName) SELECT 0,szUUID,nUserHeightCm,tUserBirthTime,nUserWeightKg,bIsFemale,eAlertType,nAlertDayMask,nAlertStartTimeMins,nAlertStopTimeMins,nAlertDurationMins,nAlertThreshold,bAlertEnabled,eGoalType,nGoalStartTimeMins,nGoalStopTimeMins,nGoalThresholdCompleted,nGoalThresholdMajority,nGoalThresholdPartial,nGoalAerobicSteps,nGoalSleepSecs,nLightSleepThreshold,nAwakeThreshold,bNapUseMxCalculatedDuration,nNapMxCalculatedDurationSecs,nNapDefaultDurationSecs,nNapMaxDurationSecs,bDefaultRecordingNameEnabled,szDefaultRecordingNameFormat,bDefaultBandNameEnabled,szDefaultBandNameFormat,nSnoozeDurMins,bRMRCaloriesEnabled,nSleepStopStepThreshold,szDisplayName,szTeamName FROM TUserOld,TAdminOld");
        db.execSQL("DROP TABLE TUserOld");
        db.execSQL("DROP TABLE TAdminOld");
    }

    /**
     * Seeds each generator's last successful sync from tLastSyncNewest, then sets TAdmin's value
     * to the largest of those. With no generators, MAX yields NULL.
     */
    private void to_67(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+GENERATOR_TABLE+" ADD COLUMN "+GENERATOR_LAST_SUCCESSFUL_SYNC_TIME+" INTEGER DEFAULT 0");
        db.execSQL("UPDATE "+GENERATOR_TABLE+" SET "+GENERATOR_LAST_SUCCESSFUL_SYNC_TIME+"="+GENERATOR_LAST_SYNC_NEWEST);
        db.execSQL("ALTER TABLE "+ADMIN_TABLE+" ADD COLUMN "+ADMIN_LAST_SUCCESSFUL_SYNC_TIME+" INTEGER DEFAULT 0");
        db.execSQL("UPDATE "+ADMIN_TABLE+" SET "+ADMIN_LAST_SUCCESSFUL_SYNC_TIME+"=(SELECT MAX("+GENERATOR_LAST_SUCCESSFUL_SYNC_TIME+") FROM "+GENERATOR_TABLE+")");
    }

    /**
     * Reclassifies generators on the listed platform ids as WATCH.
     */
    private void to_68(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(GENERATOR_TYPE,GeneratorType.WATCH.value());
        db.update(
                GENERATOR_TABLE,
                values,
                GENERATOR_PLATFORM_ID+" IN (18,20,30,31,21,22)",
                null);
    }

    private void to_69(SQLiteDatabase db) {
        // Keep at least one tuple in the BandLocalTime table
        Cursor cursor = db.query(
                SLOT_TABLE,
                new String[] {
                        SLOT_TIME_STAMP,
                        SLOT_OFFSET_GMT_SECS,
                },
                null, null, null, null, SLOT_TIME_STAMP,"1"
        );

        // Finds the earliest slot and inserts a TBandLocalTime row with its timestamp and offset
        // when no band row lies at or before that time. For example, an earliest slot at 1,000
        // with offset 3,600 and band rows only from 2,000 onward gives the new row (1,000, 3,600).
        // An empty TSlot leaves the table untouched.
        if (cursor.moveToNext()) {
            // Read as a long, so any fractional part of the DOUBLE timestamp is dropped before
            // comparing and storing.
            long time = cursor.getLong(0);
            int offset = cursor.getInt(1);
            Cursor c = db.query(
                    BANDTIME_TABLE,
                    new String[]{BANDTIME_TIMESTAMP},
                    BANDTIME_TIMESTAMP+" <= ?",
                    new String[] {String.valueOf(time)},
                    null, null,BANDTIME_TIMESTAMP,"1"
            );

            if(c.getCount()==0) {
                ContentValues values_bt = new ContentValues();
                values_bt.put(BANDTIME_TIMESTAMP, time);
                values_bt.put(BANDTIME_OFFSET_FROM_GMT, offset);
                db.insert(BANDTIME_TABLE, null, values_bt);
            }
            c.close();
        }
        cursor.close();
    }

    /**
     * Adds the summary column, then the three sensor tables through their dispatchers, which point
     * at the same rev38 builders that onCreate uses.
     */
    private void to_70(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE TRecordingTimed ADD COLUMN "+ACTIVITY_TYPE_SUMMARY + " INTEGER DEFAULT 0");
        createAnalyticsTable(db);
        createSensorsTable(db);
        createSensorUVTable(db);
    }

    /**
     * Session table first, because each THRMSlots row references a THRMSession row.
     */
    private void to_71(SQLiteDatabase db) {
        createSensorHRMSessionTable(db);
        createSensorHRMSlotsTable(db);
    }

    private void to_72(SQLiteDatabase db) {
        createBLEStatTable(db);
        createSensorStatTable(db);
        createMarkerErrorTable(db);
    }

    /**
     * Goes through getDatabase, so calling it can open the file and trigger onCreate or onUpgrade.
     */
    private boolean indexSetup(int flag) {
        return indexSetup(flag,null);
    }

    /**
     * Creates every index whose flags match the given mask and drops all others.
     */
    private boolean indexSetup(int flag,SQLiteDatabase sqlDatabase) {
        // A connection passed in, as during onCreate and onUpgrade, is wrapped directly, because
        // calling getDatabase from inside those callbacks would re-enter getWritableDatabase. Mask
        // examples: kSyn (2) keeps iTSlotTs, whose flags are 3, since 3&2=2, but drops
        // iTRecording1, flags 1, since 1&2=0. A mask of -1 keeps everything, and 0 drops
        // everything.
        ActivityDatabase database;
        if (sqlDatabase==null)
            database=getDatabase();
        else
            database=new ActivityDatabase(sqlDatabase);
        if (database==null)
            return false;
        for (int ii=0;ii<indexDef.length;ii++) {
            if ((indexDef[ii].flags&flag)!=0) {
                // IF NOT EXISTS leaves an existing index of the same name untouched, even if its
                // columns differ from indexDef.
                database.execSQL("CREATE INDEX IF NOT EXISTS " + indexDef[ii].indexName + " ON " +
                        indexDef[ii].tableName + "(" + indexDef[ii].fields + ")");
            } else {
                database.execSQL("DROP INDEX IF EXISTS " + indexDef[ii].indexName);
            }
        }
        return true;
    }

    /**
     * Removes the index names that indexDef no longer lists. Each drop uses IF EXISTS, so a name
     * absent from the file is skipped.
     */
    private boolean dropObseleteIndices(SQLiteDatabase db) {
        for (String index: obseleteIndices)
        {
            db.execSQL("DROP INDEX IF EXISTS "+index);
        }
        return true;
    }

    /**
     * Switches to the kSyn set: TSlot, slot-detail and origin indices stay, while the TRecording
     * and histogram indices are dropped.
     */
    public boolean setIndicesForSync() {
        return indexSetup(IndexDefinition.kSyn);
    }

    /**
     * Every current indexDef entry has kApp, so this creates all the indices.
     */
    public boolean setIndicesForApp() {
        return indexSetup(IndexDefinition.kApp);
    }

    /**
     * Mask -1 has every bit set, so every entry is created.
     */
    public boolean createAllIndices() {
        return indexSetup(-1);
    }

    /**
     * Mask 0 matches no flags, so every entry is dropped.
     */
    public boolean dropAllIndices() {
        return indexSetup(0);
    }

    boolean createAllIndices(SQLiteDatabase db) { return indexSetup(-1,db); }

    /**
     * Must be called before the first constructor call. The value is stored statically, shared by
     * all instances and used by later ones too.
     */
    public static void setContext(Context context) {
        Log.d(kMe, "setContext: context=" + context);
        ActivityOpenHelper.context = context;
    }

    /**
     * One named index: its target table, a comma-separated column list inserted verbatim into
     * CREATE INDEX, and a bit mask built from kApp and kSyn.
     */
    private class IndexDefinition {
        /**
         * Distinct single bits, so an entry can carry both modes, as kApp|kSyn gives 3.
         */
        final static int kApp=0x01;
        final static int kSyn=0x02;

        final String indexName;
        final String tableName;
        final int flags;
        final String fields;
        IndexDefinition(String indexName, String tableName,int flags,String fields) {
            this.indexName = indexName;
            this.tableName = tableName;
            this.flags = flags;
            this.fields = fields;
        }
    }
}
