/*
 * Receives session-stop results: dispatchTransaction handles only code 1, rebuilding the
 * SessionStopResult with its CREATOR and handing it to the subclass's onSessionStop, and returns
 * false for any other code.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.SessionStopResult;

public abstract class SessionStopCallbackStub extends BaseStub implements SessionStopCallback {
   public SessionStopCallbackStub() {
      super("com.google.android.gms.fitness.internal.ISessionStopCallback");
   }

   /**
    * Returns null for a null binder; a same-process binder yields its local SessionStopCallback,
    * and any other binder is wrapped in a SessionStopCallbackProxy.
    */
   public static SessionStopCallback asSessionStopCallback(IBinder binder) {
      if(binder == null) {
         return null;
      } else {
         IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.fitness.internal.ISessionStopCallback");
         return (SessionStopCallback)(iInterface instanceof SessionStopCallback?(SessionStopCallback)iInterface:new SessionStopCallbackProxy(binder));
      }
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case 1:
         this.onSessionStop(ParcelUtils.readParcelable(data, SessionStopResult.CREATOR));
         return true;
      default:
         return false;
      }
   }
}
