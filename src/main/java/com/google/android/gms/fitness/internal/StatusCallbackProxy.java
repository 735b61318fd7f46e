/*
 * Delivers a Status to a remote StatusCallback: the Status is parceled after the interface token
 * and sent one-way with code 1, the code StatusCallbackStub dispatches to onResult.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class StatusCallbackProxy extends BaseProxy implements StatusCallback {
   StatusCallbackProxy(IBinder binder) {
      super(binder, "com.google.android.gms.fitness.internal.IStatusCallback");
   }

   @Override
   public void onResult(Status status) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, status);
      this.transactOneway(1, parcel);
   }
}
