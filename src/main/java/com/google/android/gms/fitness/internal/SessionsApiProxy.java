/*
 * Implements SessionsApi as a binder proxy: each method places the interface token and its single
 * request in a parcel and sends it through BaseProxy with its own code, 1 insert, 2 read, 3 start,
 * 4 stop, 5 register listener and 6 unregister listener. The codes are tied to the remote
 * interface's numbering, not to method order in either file.
 */
package com.google.android.gms.fitness.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.fitness.request.BandConnection;
import com.google.android.gms.fitness.request.InsertSessionRequest;
import com.google.android.gms.fitness.request.ReadSessionsRequest;
import com.google.android.gms.fitness.request.RegisterSessionListenerRequest;
import com.google.android.gms.fitness.request.StartSessionRequest;
import com.google.android.gms.fitness.request.UnregisterSessionListenerRequest;

public final class SessionsApiProxy extends BaseProxy implements SessionsApi {
	SessionsApiProxy(IBinder binder) {
		// The descriptor must equal the remote sessions interface's string.
		super(binder, "com.google.android.gms.fitness.internal.IGoogleFitSessionsApi");
	}

	@Override
	public void insertSession(InsertSessionRequest request) throws RemoteException {
		Parcel parcel = this.obtainAndWriteInterfaceToken();
		ParcelUtils.writeParcelable(parcel, request);
		this.transactAndReadExceptionReturnVoid(1, parcel);
	}

	@Override
	public void readSessions(ReadSessionsRequest request) throws RemoteException {
		Parcel parcel = this.obtainAndWriteInterfaceToken();
		ParcelUtils.writeParcelable(parcel, request);
		this.transactAndReadExceptionReturnVoid(2, parcel);
	}

	@Override
	public void startSession(StartSessionRequest request) throws RemoteException {
		Parcel parcel = this.obtainAndWriteInterfaceToken();
		ParcelUtils.writeParcelable(parcel, request);
		// startSession is code 3 although it is declared first in SessionsApi; moving methods
		// around is harmless only while these literal codes stay unchanged.
		this.transactAndReadExceptionReturnVoid(3, parcel);
	}

	@Override
	public void stopSession(BandConnection request) throws RemoteException {
		Parcel parcel = this.obtainAndWriteInterfaceToken();
		ParcelUtils.writeParcelable(parcel, request);
		// stopSession takes a BandConnection rather than a stop-specific request type; the proxy
		// writes it like any other parcelable.
		this.transactAndReadExceptionReturnVoid(4, parcel);
	}

	@Override
	public void registerSessionListener(RegisterSessionListenerRequest request) throws RemoteException {
		Parcel parcel = this.obtainAndWriteInterfaceToken();
		ParcelUtils.writeParcelable(parcel, request);
		this.transactAndReadExceptionReturnVoid(5, parcel);
	}

	@Override
	public void unregisterSessionListener(UnregisterSessionListenerRequest request) throws RemoteException {
		Parcel parcel = this.obtainAndWriteInterfaceToken();
		ParcelUtils.writeParcelable(parcel, request);
		this.transactAndReadExceptionReturnVoid(6, parcel);
	}
}
