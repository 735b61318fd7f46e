/*
 * Abstract entry point for finding and pairing a nearby wireless band; getWirelessDeviceFinder
 * returns the instance from WirelessDeviceFinderImpl. It declares listener registration, discovery
 * start and cancel, returnWirelessBand to obtain the found band, a BLE support check and state
 * query, and getter/setter pairs for sensitivity, RSSI voting threshold and shake timeout.
 */
package com.telnonex.band;

import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandservice.WirelessDeviceFinderImpl;

/**
 * Finds and pairs nearby wireless bands.
 */
public abstract class WirelessDeviceFinder {
    public abstract void setBandEventListener(BandEventListener listener);

    public abstract void startDiscoveryAndPairOfNewDevice();

    public abstract void cancel();

    public abstract WirelessBand returnWirelessBand();

    /**
     * Delegates to WirelessDeviceFinderImpl's static accessor rather than building a finder here.
     */
    public static WirelessDeviceFinder getWirelessDeviceFinder() {
        return WirelessDeviceFinderImpl.getWirelessDeviceFinderImpl();
    }

    /**
     * @return true if the device supports Bluetooth Low Energy
     */
    public abstract boolean deviceSupportsBle();


    public abstract void setSensitivity(int newValue);

    public abstract int getSensitivity();

    public abstract void setRSSIVotingThreshold(double newRSSIVotingThreshold);

    public abstract double getRSSIVotingThreshold();

    public abstract DataFormat.BluetoothState getDeviceFinderState();

    public abstract int getShakeTimeout();

    public abstract void setShakeTimeout( int newTimeout );
}
