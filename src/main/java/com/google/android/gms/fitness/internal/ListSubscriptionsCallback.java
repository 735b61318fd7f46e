/*
 * Declares the callback through which a list-subscriptions result is delivered across binder as
 * one ListSubscriptionsResult.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.ListSubscriptionsResult;

public interface ListSubscriptionsCallback extends IInterface {
   void onListSubscriptions(ListSubscriptionsResult response) throws RemoteException;
}
