/*
 * Registers a sensor listener with the fitness service. registerListener casts the client to t and
 * gets or builds a z holder from the ab.zzw() registry, keyed by the stored listener holder. It
 * wraps the completion source in a ds callback and sends an ac built from the request, holder and
 * callback to the bg service.
 */
package com.google.android.gms.fitness;

import android.os.RemoteException;

import com.google.android.gms.fitness.internal.bg;
import com.google.android.gms.fitness.internal.ds;
import com.google.android.gms.fitness.internal.t;
import com.google.android.gms.fitness.ble.ab;
import com.google.android.gms.fitness.ble.ac;
import com.google.android.gms.fitness.ble.z;

final class ad extends com.google.android.gms.common.api.internal.l {
    /**
     * The ae class uses this same listener holder as the key to look the registration up again.
     */
    private final com.google.android.gms.common.api.internal.i zzg;
    private final com.google.android.gms.fitness.a.j zzy;

    ad(n outer, com.google.android.gms.common.api.internal.i holder,
            com.google.android.gms.common.api.internal.i listenerHolder, com.google.android.gms.fitness.a.j request) {
        super(holder);
        this.zzg = listenerHolder;
        this.zzy = request;
    }

    @Override
    protected final void registerListener(com.google.android.gms.common.api.a_2.b_2 client,
            com.google.android.gms.e.k completionSource) throws RemoteException {
        // The cast requires the client to be a t, otherwise a ClassCastException is thrown before
        // the service is contacted.
        t internalClient = (t) client;
        // The zzc call with zzg pairs with ae's zzd call on the same registry instance.
        z holder = ab.zzw().zzc(this.zzg);
        ds callback = ds.zza(completionSource);
        ((bg) internalClient.getService()).zza(new ac(this.zzy, holder, null, callback));
    }
}
