/*
 * Declares the callback that delivers a SessionReadResult across binder in a single one-parameter
 * call.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.SessionReadResult;

public interface SessionReadCallback extends IInterface {
   void onSessionRead(SessionReadResult response) throws RemoteException;
}
