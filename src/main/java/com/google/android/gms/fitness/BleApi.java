/*
 * Declares Bluetooth LE device operations that each take a connected GoogleApiClient and return an
 * h. Devices can be claimed or unclaimed either by a plain address string or by a BleDevice.
 * Claimed devices can be listed, and scans can be started and stopped.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.h;
import com.google.android.gms.fitness.data.BleDevice;

public interface BleApi {
    h<Status> claimBleDevice(GoogleApiClient client, String deviceAddress);

    h<Status> claimBleDevice(GoogleApiClient client, BleDevice device);

    h<Status> unclaimBleDevice(GoogleApiClient client, String deviceAddress);

    h<Status> unclaimBleDevice(GoogleApiClient client, BleDevice device);

    h<com.google.android.gms.fitness.b.a_2> listClaimedBleDevices(GoogleApiClient client);

    @Deprecated
    h<Status> startBleScan(GoogleApiClient client, com.google.android.gms.fitness.a.m request);

    /**
     * Stopping a scan takes an a.a_2 callback, not the a.m request that startBleScan receives.
     */
    h<Status> stopBleScan(GoogleApiClient client, com.google.android.gms.fitness.a.a_2 callback);
}
