/*
 * Receives session-read results: dispatchTransaction handles only code 1, rebuilding the
 * SessionReadResult with its CREATOR and handing it to the subclass's onSessionRead, and returns
 * false for any other code.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.SessionReadResult;

public abstract class SessionReadCallbackStub extends BaseStub implements SessionReadCallback {
   public SessionReadCallbackStub() {
      super("com.google.android.gms.fitness.internal.ISessionReadCallback");
   }

   /**
    * Returns null for a null binder; a same-process binder yields its local SessionReadCallback,
    * and any other binder is wrapped in a SessionReadCallbackProxy.
    */
   public static SessionReadCallback asSessionReadCallback(IBinder binder) {
      if(binder == null) {
         return null;
      } else {
         IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.fitness.internal.ISessionReadCallback");
         return (SessionReadCallback)(iInterface instanceof SessionReadCallback?(SessionReadCallback)iInterface:new SessionReadCallbackProxy(binder));
      }
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case 1:
         this.onSessionRead(ParcelUtils.readParcelable(data, SessionReadResult.CREATOR));
         return true;
      default:
         return false;
      }
   }
}
