/*
 * Receives list-subscriptions results on the callback side: dispatchTransaction unparcels the
 * ListSubscriptionsResult sent by the proxy and passes it to onListSubscriptions, which subclasses
 * implement. asListSubscriptionsCallback turns a raw IBinder into the interface for the sending
 * side.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.ListSubscriptionsResult;

public abstract class ListSubscriptionsCallbackStub extends BaseStub implements ListSubscriptionsCallback {
   public ListSubscriptionsCallbackStub() {
      super("com.google.android.gms.fitness.internal.IListSubscriptionsCallback");
   }

   public static ListSubscriptionsCallback asListSubscriptionsCallback(IBinder binder) {
      if(binder == null) {
         return null;
      } else {
         // A binder in the same process answers with its local object, used directly; otherwise
         // the binder is remote and is wrapped in a ListSubscriptionsCallbackProxy.
         IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.fitness.internal.IListSubscriptionsCallback");
         return (ListSubscriptionsCallback)(iInterface instanceof ListSubscriptionsCallback?(ListSubscriptionsCallback)iInterface:new ListSubscriptionsCallbackProxy(binder));
      }
   }

   @Override
   protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch(code) {
      case 1:
         this.onListSubscriptions(ParcelUtils.readParcelable(data, ListSubscriptionsResult.CREATOR));
         return true;
      default:
         return false;
      }
   }
}
