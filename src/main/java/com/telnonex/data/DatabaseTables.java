/*
 * Holds table names and column lists for the analytics, sensor, UV, sensor-statistics,
 * BLE-statistics, marker-error, heart-rate and battery tables. Each column name is built from its
 * table name plus a dot, so the arrays can serve as projections in queries that join tables
 * without names clashing. A name's position in its array is the index a cursor reports for that
 * column, and the battery index constants rely on this.
 */
package com.telnonex.data;

class DatabaseTables
{
	static final String ANALYTICS_TABLE = "TAnalytics";
	static final String SENSORS_TABLE= "TSensors";
	static final String SENSOR_UV= "TUV";
	static final String SENSOR_STATS= "TSensorStats";
	static final String BLE_STATS= "TBLEStats";
	static final String MARKER_ERROR_LOGS= "TMarkerErrorLogs";
	static final String SENSORS_HRM= "THRMSlots";
	static final String BATTERY_TABLE= "TBattery";

	static final String[] ANALYTICS_TABLE_COLUMNS= { ANALYTICS_TABLE + "._id", ANALYTICS_TABLE+"._generatorId", ANALYTICS_TABLE+".tTimestamp", ANALYTICS_TABLE+".fBeatError", ANALYTICS_TABLE+".fRate", ANALYTICS_TABLE+".fAmplitude" };

	static final String[] SENSORS_TABLE_COLUMNS= { SENSORS_TABLE + "._id",  
		SENSORS_TABLE+"._generatorId", 
		SENSORS_TABLE+".tTimestamp", 
		SENSORS_TABLE+".fmAbsPressure",
		SENSORS_TABLE+".fmAltMeter",
		SENSORS_TABLE+".fmTempCelsius" };

	static final String[] SENSOR_UV_TABLE_COLUMNS= { SENSOR_UV + "._id",  SENSOR_UV+"._generatorId", SENSOR_UV+".tTimestamp", SENSOR_UV+".fmUV" };

	static final String[] SENSOR_STATS_TABLE_COLUMNS= { SENSOR_STATS + "._id",  SENSOR_STATS+"._generatorId", SENSOR_STATS+".tTimestamp",
		SENSOR_STATS+".lcdReferencesSecs",
		SENSOR_STATS+".pressureOnSecs",
		SENSOR_STATS+".magnetoOnSecs",
		SENSOR_STATS+".uvOnSecs",
		SENSOR_STATS+".floors" };

	static final String[] BLE_STATS_TABLE_COLUMNS= { BLE_STATS + "._id",  BLE_STATS+"._generatorId", BLE_STATS+".tTimestamp",
		BLE_STATS+".countAdvFast",
		BLE_STATS+".countAdvSlow",
		BLE_STATS+".countConnected",
		BLE_STATS+".countConnectedSlow",
		BLE_STATS+".countSleep",
		BLE_STATS+".minsAdvFast",
		BLE_STATS+".minsAdvSlow",
		BLE_STATS+".minsConnected",
		BLE_STATS+".minsConnectedSlow",
		BLE_STATS+".minsSleep" };

	/**
	 * Unlike the other lists this one has no _generatorId column, so its timestamp sits at index 1
	 * rather than 2.
	 */
	static final String[] MARKER_ERROR_TYPE_COLUMNS= { MARKER_ERROR_LOGS + "._id",  MARKER_ERROR_LOGS+".tTimestamp", MARKER_ERROR_LOGS+".errorType" };

	static final String[] SENSORS_HRM_TABLE_COLUMNS= { SENSORS_HRM + "._id",  
		SENSORS_HRM+"._generatorId", 
		SENSORS_HRM+".tTimestamp", 
		SENSORS_HRM+".fmHRM" };

	static final String[] BATTERY_TABLE_COLUMNS= { BATTERY_TABLE + "._id",  
		BATTERY_TABLE+"._generatorId", 
		BATTERY_TABLE+".tTimestamp", 
		BATTERY_TABLE+".nPercent", 
		BATTERY_TABLE+".nVoltage" 
	};

	/**
	 * These indexes follow the order of BATTERY_TABLE_COLUMNS, for example BATTERY_COLUMN_VOLTAGE
	 * 4 is nVoltage, so reordering that array means updating them too.
	 */
	static final int BATTERY_COLUMN_ID= 0;
	static final int BATTERY_COLUMN_GENERATOR_ID= 1;
	static final int BATTERY_COLUMN_TIMESTAMP= 2;
	static final int BATTERY_COLUMN_PERCENT= 3;
	static final int BATTERY_COLUMN_VOLTAGE= 4;
}
