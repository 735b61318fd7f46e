package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.fitness.internal.av;
import com.google.android.gms.fitness.internal.ds;
import com.google.android.gms.fitness.internal.eq;
import com.google.android.gms.fitness.ble.ListenerHolder;
import com.google.android.gms.common.api.internal.RegisterListenerMethod;
import com.google.android.gms.fitness.ble.bf;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

/**
 * Internal operation for registering a listener.
 */
final class r extends RegisterListenerMethod {

  private final ListenerHolder zzg;
  private final List zzh;
  private final int zzi;

  r(
      b_2 registrationHolder,
      ListenerHolder listenerHolder,
      ListenerHolder registrationHolder2,
      List dataSources,
      int samplingRate) {
    super(listenerHolder);
    zzg = registrationHolder2;
    zzh = dataSources;
    zzi = samplingRate;
  }

  @Override
  protected
  final void registerListener(
      com.google.android.gms.common.api.a_2.b_2 client, TaskCompletionSource taskCompletionSource)
      throws RemoteException {
    eq fitnessClient = (eq) client;
    com.google.android.gms.fitness.a.n registration = bf.zzt()
        .zza(zzg);
    ds callback = ds.zza(taskCompletionSource);
    ((av) fitnessClient.getService()).zza(
        new com.google.android.gms.fitness.a.m(zzh, registration, zzi,
            callback));
  }
}
