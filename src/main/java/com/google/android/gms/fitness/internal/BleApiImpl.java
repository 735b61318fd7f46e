/*
 * Implements the BLE part of the fitness API by turning each call into a FitnessOperation that the
 * GoogleApiClient runs against the fitness service. Scan start and stop go through the shared
 * BleScanListenerRegistry, which keys a registration on the user's callback and the client's
 * looper, so a scan is only stopped with the same callback and client used to start it. Scans and
 * the device listing use enqueue, while claim and unclaim use execute.
 */
package com.google.android.gms.fitness.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.BleApi;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.ble.BleScanCallback;
import com.google.android.gms.fitness.ble.BleScanListenerRegistry;
import com.google.android.gms.fitness.ble.BleScanRegistration;
import com.google.android.gms.fitness.ble.RegisterListenerRequest;
import com.google.android.gms.fitness.result.BleDevicesResult;

public final class BleApiImpl implements BleApi {

   @Override
   public PendingResult<Status> startBleScan(GoogleApiClient client, final RegisterListenerRequest request) {
      // Registering before enqueueing means the registration exists before the operation runs;
      // that registration, not the user's callback, is what the service is given.
      final BleScanRegistration registration = BleScanListenerRegistry.getInstance().register(request.getCallback(), client.getLooper());
      return client.enqueue(new StartBleScanOperation(this, client, request, registration));
   }

   @Override
   public PendingResult<Status> stopBleScan(GoogleApiClient client, BleScanCallback callback) {
      final BleScanRegistration registeredCallback = BleScanListenerRegistry.getInstance().unregister(callback, client.getLooper());
      // A null registration means this callback and looper were never registered or were already
      // unregistered, so success is reported at once and the service is not contacted.
      return registeredCallback == null?PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client):client.enqueue(new StopBleScanOperation(this, client, registeredCallback));
   }

   @Override
   public PendingResult<Status> claimBleDevice(GoogleApiClient client, String address) {
      return client.execute(new ClaimBleDeviceByAddressOperation(this, client, address));
   }

   @Override
   public PendingResult<Status> claimBleDevice(GoogleApiClient client, BleDevice device) {
      return client.execute(new ClaimBleDeviceOperation(this, client, device));
   }

   @Override
   public PendingResult<Status> unclaimBleDevice(GoogleApiClient client, String address) {
      return client.execute(new UnclaimBleDeviceByAddressOperation(this, client, address));
   }

   @Override
   public PendingResult<Status> unclaimBleDevice(GoogleApiClient client, BleDevice device) {
      // Unclaiming by device reduces to its address, so both overloads send the same request.
      return this.unclaimBleDevice(client, device.getAddress());
   }

   @Override
   public PendingResult<BleDevicesResult> listClaimedBleDevices(GoogleApiClient client) {
      return client.enqueue(new ListClaimedBleDevicesOperation(this, client));
   }
}
