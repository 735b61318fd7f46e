/*
 * Sends a ListSubscriptionsResult to a remote ListSubscriptionsCallback: the result is parceled
 * after the interface token and delivered one-way under code 1.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.ListSubscriptionsResult;

public final class ListSubscriptionsCallbackProxy extends BaseProxy implements ListSubscriptionsCallback {
   ListSubscriptionsCallbackProxy(IBinder binder) {
      super(binder, "com.google.android.gms.fitness.internal.IListSubscriptionsCallback");
   }

   @Override
   public void onListSubscriptions(ListSubscriptionsResult response) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, response);
      // Code 1 must match the single case in ListSubscriptionsCallbackStub.dispatchTransaction.
      this.transactOneway(1, parcel);
   }
}
