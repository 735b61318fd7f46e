/*
 * Presents a DeviceStatus record as ConnectedDeviceInfo. Each getter reads a field of the wrapped
 * record at call time, and setInauguralStopSync writes back into that record, so the view and any
 * other holder of the record see each other's changes.
 */
package com.telnonex.bandservice;

import com.telnonex.band.ConnectedDeviceInfo;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class BandInfoView implements ConnectedDeviceInfo {

    private final DeviceStatus deviceInfo;

    private BandInfoView(DeviceStatus deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * devInfo is not checked; a null record makes every later getter throw NullPointerException.
     */
    public static BandInfoView create(DeviceStatus devInfo) {
        return new BandInfoView(devInfo);
    }

    @Override
    public boolean isInaugural() {
        return deviceInfo.inaugural;
    }

    public boolean getInauguralStopSync(){
        return deviceInfo.modemManagerShouldStopSync;
    }

    @Override
    public void setInauguralStopSync(boolean val){
        deviceInfo.modemManagerShouldStopSync = val;
    }

    @Override
    public int getTotalDevicesInDatabase() {
        return deviceInfo.totalDevicesInDatabase;
    }

    @Override
    public String getSerialNumber() {
        return deviceInfo.serialNumber;
    }

    @Override
    public int getFirmwareVersionMajor() {
        return deviceInfo.firmwareVersionMajor;
    }

    @Override
    public int getFirmwareVersionMinor() {
        return deviceInfo.firmwareVersionMinor;
    }

    @Override
    public int getFirmwareVersionBuild() {
        return deviceInfo.firmwareVersionBuild;
    }

    @Override
    public int getHardwareVersion() {
        return deviceInfo.hardwareVersion;
    }

    @Override
    public int getBatteryChargePercent() {
        return deviceInfo.batteryChargePercent;
    }

    @Override
    public TimeZone getBandTimeZone() {
        // Offset seconds become milliseconds; for example, 3600 gives a fixed UTC+1 zone with the
        // ID Band.
        return new SimpleTimeZone(deviceInfo.offsetFromGmtSecs*1000, "Band");
    }

    @Override
    public Date getBandTimeGMT() {
        // Widening to long before multiplying keeps large values from overflowing int; for
        // example, 2,000,000,000 seconds becomes 2,000,000,000,000 ms.
        return new Date((long) deviceInfo.deviceTimeEpochSecs * 1000l);
    }

    @Override
    public boolean isLowBattery() {
        return deviceInfo.deviceHasLowBattery;
    }
}
