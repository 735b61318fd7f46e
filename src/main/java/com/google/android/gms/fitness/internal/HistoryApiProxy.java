/*
 * Implements HistoryApi as a binder proxy: every method obtains a parcel with the interface token,
 * writes its single request with ParcelUtils.writeParcelable and sends it under a fixed
 * transaction code through BaseProxy. The codes are 1, 2, 3, 7, 9, 10 and 11, not consecutive;
 * each must match the numbering the remote service dispatches on, or the call reaches the wrong
 * handler.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.ActivitySlotSummary;
import com.google.android.gms.fitness.request.BandEventListener;
import com.google.android.gms.fitness.request.DailyTotalRequest;
import com.google.android.gms.fitness.request.DeleteDataRequest;
import com.google.android.gms.fitness.request.HistorySessionsReadRequest;
import com.google.android.gms.fitness.request.ReadDataRequest;
import com.google.android.gms.fitness.request.SubscribeDataRequest;

public final class HistoryApiProxy extends BaseProxy implements HistoryApi {
   HistoryApiProxy(IBinder binder) {
      // The descriptor must equal the string the remote service uses for this interface, or the
      // remote side will not match the calls to it.
      super(binder, "com.google.android.gms.fitness.internal.IGoogleFitHistoryApi");
   }

   @Override
   public void insertData(ActivitySlotSummary capture) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, capture);
      this.transactAndReadExceptionReturnVoid(1, parcel);
   }

   @Override
   public void readData(ReadDataRequest read) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, read);
      this.transactAndReadExceptionReturnVoid(2, parcel);
   }

   @Override
   public void deleteData(DeleteDataRequest delete) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, delete);
      this.transactAndReadExceptionReturnVoid(3, parcel);
   }

   @Override
   public void readSessions(HistorySessionsReadRequest read) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, read);
      // Code 7 follows deleteData's 3 directly in this class; the numbering is set by the remote
      // interface, so renumbering to close the gap would misroute the call.
      this.transactAndReadExceptionReturnVoid(7, parcel);
   }

   @Override
   public void unsubscribeData(BandEventListener unsubscribe) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, unsubscribe);
      this.transactAndReadExceptionReturnVoid(9, parcel);
   }

   @Override
   public void subscribeData(SubscribeDataRequest subscribe) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, subscribe);
      this.transactAndReadExceptionReturnVoid(10, parcel);
   }

   @Override
   public void readDailyTotal(DailyTotalRequest read) throws RemoteException {
      Parcel parcel = this.obtainAndWriteInterfaceToken();
      ParcelUtils.writeParcelable(parcel, read);
      // readDailyTotal uses 11, the highest code this proxy sends.
      this.transactAndReadExceptionReturnVoid(11, parcel);
   }
}
