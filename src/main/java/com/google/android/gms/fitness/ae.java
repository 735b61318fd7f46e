/*
 * Unregisters a sensor listener. It looks up the z holder for the stored listener holder through
 * ab.zzw().zzd and sends an af request to the bg service, or ends the task at once when nothing is
 * found.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.fitness.internal.bg;
import com.google.android.gms.fitness.internal.ds;
import com.google.android.gms.fitness.internal.t;
import com.google.android.gms.common.api.internal.u;
import com.google.android.gms.fitness.ble.ab;
import com.google.android.gms.fitness.ble.af;
import com.google.android.gms.fitness.ble.z;

final class ae extends u {
    private final com.google.android.gms.common.api.internal.i zzg;

    ae(n outer, com.google.android.gms.common.api.internal.i.a_2 notifier,
            com.google.android.gms.common.api.internal.i listenerHolder) {
        super(notifier);
        this.zzg = listenerHolder;
    }

    @Override
    protected final void unregisterListener(com.google.android.gms.common.api.a_2.b_2 client,
            com.google.android.gms.e.k completionSource) throws RemoteException {
        t internalClient = (t) client;
        z holder = ab.zzw().zzd(this.zzg);
        // A null holder finishes the task with false and makes no service call.
        if (holder == null) {
            completionSource.setResult(false);
            return;
        }
        // Removal wraps the completion source with zzb, while registration in ad uses zza.
        ds callback = ds.zzb(completionSource);
        ((bg) internalClient.getService()).zza(new af(holder, null, callback));
    }
}
