/*
 * Declares the client view of the sessions binder interface: starting, stopping, inserting and
 * reading sessions, and registering or unregistering a session listener. The declaration order
 * differs from the transaction codes SessionsApiProxy uses, where insertSession is 1 and
 * startSession 3, so reordering these methods changes nothing on the wire.
 */
package com.google.android.gms.fitness.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.BandConnection;
import com.google.android.gms.fitness.request.InsertSessionRequest;
import com.google.android.gms.fitness.request.ReadSessionsRequest;
import com.google.android.gms.fitness.request.RegisterSessionListenerRequest;
import com.google.android.gms.fitness.request.StartSessionRequest;
import com.google.android.gms.fitness.request.UnregisterSessionListenerRequest;

public interface SessionsApi extends IInterface {
	void startSession(StartSessionRequest start) throws RemoteException;
	void insertSession(InsertSessionRequest insert) throws RemoteException;
	void readSessions(ReadSessionsRequest read) throws RemoteException;
	void stopSession(BandConnection stop) throws RemoteException;
	void registerSessionListener(RegisterSessionListenerRequest register) throws RemoteException;
	void unregisterSessionListener(UnregisterSessionListenerRequest unregister) throws RemoteException;
}
