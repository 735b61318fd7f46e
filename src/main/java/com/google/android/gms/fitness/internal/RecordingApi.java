/*
 * Declares the client view of the recording binder interface, with one method each to subscribe,
 * unsubscribe and list subscriptions; RecordingApiProxy sends them as codes 1, 2 and 3.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.ble.ClaimBleDeviceRequest;
import com.google.android.gms.fitness.ble.DataSourceListenerRequest;
import com.google.android.gms.fitness.request.Nap;

public interface RecordingApi extends IInterface {
   void subscribe(ClaimBleDeviceRequest subscribe) throws RemoteException;

   void unsubscribe(DataSourceListenerRequest unsubscribe) throws RemoteException;

   void listSubscriptions(Nap request) throws RemoteException;
}
