/*
 * Client-side binder proxy for the goals interface: submitGoal writes the interface token and the
 * GoalsRequest into a parcel and sends it as transaction code 1 through BaseProxy.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.GoalsRequest;

public final class GoalsApiProxy extends BaseProxy implements GoalsApi {
   GoalsApiProxy(IBinder binder) {
      super(binder, "com.google.android.gms.fitness.internal.IGoogleFitGoalsApi");
   }

   @Override
   public void submitGoal(GoalsRequest request) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, request);
      this.transactAndReadExceptionReturnVoid(1, parcel);
   }
}
