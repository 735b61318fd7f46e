/*
 * Declares the client view of the history binder interface: each method sends one parcelable
 * request and returns nothing, so no result comes back from the call itself. HistoryApiProxy gives
 * each method its own transaction code.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.ActivitySlotSummary;
import com.google.android.gms.fitness.request.BandEventListener;
import com.google.android.gms.fitness.request.DailyTotalRequest;
import com.google.android.gms.fitness.request.DeleteDataRequest;
import com.google.android.gms.fitness.request.HistorySessionsReadRequest;
import com.google.android.gms.fitness.request.ReadDataRequest;
import com.google.android.gms.fitness.request.SubscribeDataRequest;

public interface HistoryApi extends IInterface {
   void insertData(ActivitySlotSummary capture) throws RemoteException;

   void readData(ReadDataRequest read) throws RemoteException;

   void deleteData(DeleteDataRequest delete) throws RemoteException;

   /**
    * Takes a HistorySessionsReadRequest, a different type from the ReadSessionsRequest used by
    * SessionsApi.readSessions.
    */
   void readSessions(HistorySessionsReadRequest read) throws RemoteException;

   void unsubscribeData(BandEventListener unsubscribe) throws RemoteException;

   void subscribeData(SubscribeDataRequest subscribe) throws RemoteException;

   void readDailyTotal(DailyTotalRequest read) throws RemoteException;
}
