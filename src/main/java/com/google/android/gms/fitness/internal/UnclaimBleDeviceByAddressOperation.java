/*
 * Releases a claimed BLE device by address: doExecute sends the fitness service an
 * UnclaimBleDeviceRequest with the address and an OperationCallback built on this operation.
 * BleApiImpl routes both unclaim overloads here, the BleDevice one through the device's address.
 */
package com.google.android.gms.fitness.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.ble.UnclaimBleDeviceRequest;

final class UnclaimBleDeviceByAddressOperation extends FitnessOperation {
   private final String address;

   UnclaimBleDeviceByAddressOperation(BleApiImpl bleApiImpl, GoogleApiClient client, String address) {
      super(client);
      this.address = address;
   }

   @Override
   protected final void doExecute(Api.AnyClient client) throws RemoteException {
      FitnessClient fcClient = (FitnessClient)client;
      OperationCallback opCallback = new OperationCallback(this);
      ((FitnessService)fcClient.getService()).unclaimBleDevice(new UnclaimBleDeviceRequest(this.address, opCallback));
   }
}
