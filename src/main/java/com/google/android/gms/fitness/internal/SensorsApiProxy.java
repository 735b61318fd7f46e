/*
 * Implements SensorsApi as a binder proxy: each method writes the interface token and its request
 * into a parcel and sends it through BaseProxy under code 1 for listSensors, 2 for
 * registerSensorListener and 3 for unregisterSensorListener.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.ListSensorsRequest;
import com.google.android.gms.fitness.ble.SensorRequestParcel;
import com.google.android.gms.fitness.request.UnregisterSensorListenerRequest;

public final class SensorsApiProxy extends BaseProxy implements SensorsApi {
   SensorsApiProxy(IBinder binder) {
      // The descriptor must match the remote sensors interface's string.
      super(binder, "com.google.android.gms.fitness.internal.IGoogleFitSensorsApi");
   }

   @Override
   public void listSensors(ListSensorsRequest request) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, request);
      this.transactAndReadExceptionReturnVoid(1, parcel);
   }

   @Override
   public void registerSensorListener(SensorRequestParcel request) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, request);
      // This proxy keeps no state between calls, so unregistering depends only on what the
      // UnregisterSensorListenerRequest itself carries.
      this.transactAndReadExceptionReturnVoid(2, parcel);
   }

   @Override
   public void unregisterSensorListener(UnregisterSensorListenerRequest unregisterSensorListener) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, unregisterSensorListener);
      this.transactAndReadExceptionReturnVoid(3, parcel);
   }
}
