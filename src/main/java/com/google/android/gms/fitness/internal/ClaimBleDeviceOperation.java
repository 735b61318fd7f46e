/*
 * Claims a BLE device from a full BleDevice object, sending the same kind of claim request as the
 * address-only operation.
 */
package com.google.android.gms.fitness.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.data.BleDevice;
import com.google.android.gms.fitness.request.BleDeviceClaimRequest;

final class ClaimBleDeviceOperation extends FitnessOperation {
   private final BleDevice device;

   ClaimBleDeviceOperation(BleApiImpl bleApiImpl, GoogleApiClient client, BleDevice device) {
      super(client);
      this.device = device;
   }

   @Override
   protected final void doExecute(Api.AnyClient client) throws RemoteException {
      FitnessClient fcClient = (FitnessClient)client;
      // The request carries both the device's address and the device itself, unlike the
      // address-only claim, which passes null for the device; the OperationCallback is built on
      // this operation.
      OperationCallback opCallback = new OperationCallback(this);
      ((FitnessService)fcClient.getService()).claimBleDevice(new BleDeviceClaimRequest(this.device.getAddress(), this.device, opCallback));
   }
}
