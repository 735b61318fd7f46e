/*
 * Declares the client view of the sensors binder interface: listing sensors and registering or
 * unregistering a sensor listener, each sent as one parcelable request with no return value.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.ListSensorsRequest;
import com.google.android.gms.fitness.ble.SensorRequestParcel;
import com.google.android.gms.fitness.request.UnregisterSensorListenerRequest;

public interface SensorsApi extends IInterface {
   void listSensors(ListSensorsRequest request) throws RemoteException;

   void registerSensorListener(SensorRequestParcel request) throws RemoteException;

   void unregisterSensorListener(UnregisterSensorListenerRequest request) throws RemoteException;
}
