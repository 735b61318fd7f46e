/*
 * Receives Status results: dispatchTransaction reads a Status with Status.CREATOR for code 1 and
 * passes it to the subclass's onResult, returning false for other codes.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class StatusCallbackStub extends BaseStub implements StatusCallback {
   public StatusCallbackStub() {
      super("com.google.android.gms.fitness.internal.IStatusCallback");
   }

   public static StatusCallback asStatusCallback(IBinder binder) {
      if(binder == null) {
         return null;
      } else {
         // A null binder gives null; a binder in this process returns its local StatusCallback,
         // and a remote one is wrapped in a StatusCallbackProxy so calls go through transactions.
         IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.fitness.internal.IStatusCallback");
         return (StatusCallback)(iInterface instanceof StatusCallback?(StatusCallback)iInterface:new StatusCallbackProxy(binder));
      }
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case 1:
         this.onResult(ParcelUtils.readParcelable(data, Status.CREATOR));
         return true;
      default:
         return false;
      }
   }
}
