/*
 * Declares the callback that returns a single Status across binder through onResult.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public interface StatusCallback extends IInterface {
   void onResult(Status status) throws RemoteException;
}
