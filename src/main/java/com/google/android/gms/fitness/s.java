/*
 * Unregisters a listener by its key: it looks up the registration for the stored holder, answers
 * false when there is none, and otherwise sends an aw request carrying that registration and a
 * callback.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.fitness.internal.av;
import com.google.android.gms.fitness.internal.ds;
import com.google.android.gms.fitness.internal.eq;
import com.google.android.gms.fitness.ble.ListenerHolder;
import com.google.android.gms.common.api.internal.UnregisterListenerMethod;
import com.google.android.gms.fitness.ble.aw;
import com.google.android.gms.fitness.ble.bf;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Internal operation for unregistering a listener.
 */
final class s extends UnregisterListenerMethod {

  private final ListenerHolder zzg;

  /**
   * The first argument is not stored; only the key and the holder are kept.
   */
  s(
      b_2 registrationHolder, ListenerHolder.ListenerKey listenerKey, ListenerHolder listenerHolder) {
    super(listenerKey);
    zzg = listenerHolder;
  }

  @Override
  protected
  final void unregisterListener(
      com.google.android.gms.common.api.a_2.b_2 client, TaskCompletionSource taskCompletionSource)
      throws RemoteException {
    eq fitnessClient = (eq) client;

    // The result depends on the holder given at construction, not on the listener key.
    com.google.android.gms.fitness.a.n registration =
        bf.zzt().zzb(zzg);
    // Nothing was registered for this holder.
    if (registration == null) {
      taskCompletionSource.setResult(false);
      return;
    }
    // The service completes the task through this callback, built with ds.zzb, not ds.zza as in
    // registration.
    ds callback = ds.zzb(taskCompletionSource);
    ((av) fitnessClient.getService())
        .zza(new aw(registration, callback));
  }

}
