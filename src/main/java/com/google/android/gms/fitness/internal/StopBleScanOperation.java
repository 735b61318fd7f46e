/*
 * Stops a BLE scan: doExecute sends the fitness service a BleScanRequest holding the registration
 * that BleApiImpl.stopBleScan got back from the registry, together with an OperationCallback built
 * on this operation. BleApiImpl creates it only when the registry returned a registration.
 */
package com.google.android.gms.fitness.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.request.BleScanListener;
import com.google.android.gms.fitness.ble.BleScanRequest;

final class StopBleScanOperation extends FitnessOperation {
   private final BleScanListener scanListener;

   StopBleScanOperation(BleApiImpl bleApiImpl, GoogleApiClient client, BleScanListener registration) {
      super(client);
      this.scanListener = registration;
   }

   @Override
   protected final void doExecute(Api.AnyClient client) throws RemoteException {
      FitnessClient fcClient = (FitnessClient)client;
      OperationCallback opCallback = new OperationCallback(this);
      ((FitnessService)fcClient.getService()).stopBleScan(new BleScanRequest(this.scanListener, opCallback));
   }
}
