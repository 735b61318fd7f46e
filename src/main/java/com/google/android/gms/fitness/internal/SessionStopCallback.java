/*
 * Declares the callback that delivers a SessionStopResult across binder in a single one-parameter
 * call.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.result.SessionStopResult;

public interface SessionStopCallback extends IInterface {
   void onSessionStop(SessionStopResult response) throws RemoteException;
}
