/*
 * Implements RecordingApi as a binder proxy that parcels each request behind the interface token
 * and sends it through BaseProxy, using code 1 for subscribe, 2 for unsubscribe and 3 for
 * listSubscriptions.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.ble.ClaimBleDeviceRequest;
import com.google.android.gms.fitness.ble.DataSourceListenerRequest;
import com.google.android.gms.fitness.request.Nap;

public final class RecordingApiProxy extends BaseProxy implements RecordingApi {
   RecordingApiProxy(IBinder binder) {
      // This descriptor must stay identical to the string the remote recording interface uses,
      // since it names the interface each call is meant for.
      super(binder, "com.google.android.gms.fitness.internal.IGoogleFitRecordingApi");
   }

   @Override
   public void subscribe(ClaimBleDeviceRequest subscribe) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, subscribe);
      this.transactAndReadExceptionReturnVoid(1, parcel);
   }

   @Override
   public void unsubscribe(DataSourceListenerRequest unsubscribe) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, unsubscribe);
      this.transactAndReadExceptionReturnVoid(2, parcel);
   }

   @Override
   public void listSubscriptions(Nap request) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, request);
      // The Nap request is written like any other parcelable; only code 3 tells the remote side
      // this is a listing.
      this.transactAndReadExceptionReturnVoid(3, parcel);
   }
}
