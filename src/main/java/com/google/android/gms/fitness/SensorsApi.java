/*
 * Declares sensor operations on a GoogleApiClient that return an h. Data sources are found through
 * an a.d request. An a.j request is registered against either an a.i listener or a PendingIntent.
 */
package com.google.android.gms.fitness;

import android.annotation.SuppressLint;
import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.h;

public interface SensorsApi {
    h<com.google.android.gms.fitness.b.e> findDataSources(GoogleApiClient client, com.google.android.gms.fitness.a.d request);

    @SuppressLint("InlinedApi")
    h<Status> add(GoogleApiClient client, com.google.android.gms.fitness.a.j request, com.google.android.gms.fitness.a.i listener);

    @SuppressLint("InlinedApi")
    h<Status> add(GoogleApiClient client, com.google.android.gms.fitness.a.j request, PendingIntent pendingIntent);

    /**
     * Each remove overload mirrors an add overload, so a registration is removed with the same
     * kind of handle it was added with.
     */
    h<Status> remove(GoogleApiClient client, com.google.android.gms.fitness.a.i listener);

    h<Status> remove(GoogleApiClient client, PendingIntent pendingIntent);
}
