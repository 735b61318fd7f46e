/*
 * Starts a BLE scan once the client runs it: doExecute builds a fresh RegisterListenerRequest that
 * keeps the caller's data types and timeout but carries the registry's scan listener instead of
 * the caller's callback, plus an OperationCallback built on this operation, and sends it to the
 * fitness service.
 */
package com.google.android.gms.fitness.internal;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.request.BleScanListener;
import com.google.android.gms.fitness.ble.RegisterListenerRequest;

final class StartBleScanOperation extends FitnessOperation {
   private final RegisterListenerRequest request;
   private final BleScanListener scanListener;

   StartBleScanOperation(BleApiImpl bleApiImpl, GoogleApiClient client, RegisterListenerRequest request, BleScanListener interestingCallback) {
      super(client);
      this.request = request;
      this.scanListener = interestingCallback;
   }

   @Override
   protected final void doExecute(Api.AnyClient client) throws RemoteException {
      FitnessClient fcClient = (FitnessClient)client;
      OperationCallback opCallback = new OperationCallback(this);
      ((FitnessService)fcClient.getService()).startBleScan(new RegisterListenerRequest(this.request.getDataTypes(), this.scanListener, this.request.getTimeoutSecs(), opCallback));
   }
}
