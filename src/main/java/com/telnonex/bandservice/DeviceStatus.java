package com.telnonex.bandservice;

/**
 * Status information for a Motion Band device.
 */
@SuppressWarnings("unused")
public class DeviceStatus
{
	public int totalDevicesInDatabase;		// total devices in the database
	public int batteryChargePercent;		// battery charge percent
	/**
	 * A signed int holds epoch seconds only up to 2147483647.
	 */
	public int deviceTimeEpochSecs;			// GMT centric time format
	public int offsetFromGmtSecs;			// offset of device time from GMT
	public int firmwareVersionMajor;		// Major firmware version
	public int firmwareVersionMinor;		// Minor firmware version
	public int firmwareVersionBuild;		// Build firmware version
	public int hardwareVersion;				// Hardware version number
	public String serialNumber;				// Device Serial Number
	public boolean inaugural;				// True if this is the first time the device has been synced
	public boolean deviceHasLowBattery;		// True if the device has low battery percentage
	/**
	 * This is a flag for the caller to check; nothing in this class enforces it.
	 */
	public boolean modemManagerShouldStopSync;	// do not start sync
}
