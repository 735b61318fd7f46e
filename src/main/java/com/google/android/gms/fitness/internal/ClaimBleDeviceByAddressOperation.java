/*
 * Claims a BLE device given only its address: doExecute casts the connected client to
 * FitnessClient and sends the fitness service a BleDeviceClaimRequest with the address, a null
 * device and an OperationCallback built on this operation.
 */
package com.google.android.gms.fitness.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.request.BleDeviceClaimRequest;

final class ClaimBleDeviceByAddressOperation extends FitnessOperation {
   private final String address;

   ClaimBleDeviceByAddressOperation(BleApiImpl bleApiImpl, GoogleApiClient client, String address) {
      super(client);
      this.address = address;
   }

   @Override
   protected final void doExecute(Api.AnyClient client) throws RemoteException {
      FitnessClient fcClient = (FitnessClient)client;
      OperationCallback opCallback = new OperationCallback(this);
      ((FitnessService)fcClient.getService()).claimBleDevice(new BleDeviceClaimRequest(this.address, null, opCallback));
   }
}
