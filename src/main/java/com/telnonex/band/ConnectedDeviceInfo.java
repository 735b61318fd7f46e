package com.telnonex.band;

import java.util.Date;
import java.util.TimeZone;

/**
 * 
 * Information about band accessible after its brought on line
 *
 */
public interface ConnectedDeviceInfo {
    /**
     * Only readable once the band is online. Band time is GMT, with its zone given separately.
     */
    boolean isLowBattery();
    boolean isInaugural();
    int getFirmwareVersionBuild();
    int getFirmwareVersionMajor();
    int getFirmwareVersionMinor();
    int getHardwareVersion();
    Date getBandTimeGMT( );
    int getBatteryChargePercent( );
    TimeZone getBandTimeZone();
    /**
     * Counts all devices in the database, not just this band.
     */
    int getTotalDevicesInDatabase();
    
    String getSerialNumber();
    
    /**
     * Setting this to true will cause the inaugural sync to stop
     * @param aFlag
     */
    void setInauguralStopSync( boolean aFlag );
}
