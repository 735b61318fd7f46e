/*
 * Sends a SessionStopResult to a remote SessionStopCallback by parceling it after the interface
 * token and transacting one-way with code 1, which SessionStopCallbackStub dispatches to
 * onSessionStop.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.SessionStopResult;

public final class SessionStopCallbackProxy extends BaseProxy implements SessionStopCallback {
   SessionStopCallbackProxy(IBinder binder) {
      super(binder, "com.google.android.gms.fitness.internal.ISessionStopCallback");
   }

   @Override
   public void onSessionStop(SessionStopResult response) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, response);
      this.transactOneway(1, parcel);
   }
}
