/*
 * Wraps the k subscription operations as j-typed tasks. Each method passes asGoogleApiClient() and
 * its argument straight to a shared cx instance. The Void methods hand the h result to
 * s.toVoidTask, and the listings map b.h to a List<h> through getSubscriptions.
 */
package com.google.android.gms.fitness;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.fitness.internal.cx;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.s;
import com.google.android.gms.e.j;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public class l extends e<f> {
    /**
     * Every l instance shares this static k, because each call passes its own client.
     */
    private static final k zzw = new cx();

    l(Context context, f options) {
        // Both constructors pass the same n.zzew key and default settings, so they differ only in
        // taking a Context or an Activity.
        super(context, com.google.android.gms.c.g.n.zzew, options, e.a_2.DEFAULT_SETTINGS);
    }

    l(Activity activity, f options) {
        super(activity, com.google.android.gms.c.g.n.zzew, options, e.a_2.DEFAULT_SETTINGS);
    }

    @SuppressLint("InlinedApi")
    public j<Void> subscribe(DataType dataType) {
        // The returned j carries no value, so callers learn only whether the call completed or
        // failed.
        return s.toVoidTask(zzw.subscribe(asGoogleApiClient(), dataType));
    }

    @SuppressLint("InlinedApi")
    public j<Void> subscribe(com.google.android.gms.fitness.data.a_2 dataSource) {
        return s.toVoidTask(zzw.subscribe(asGoogleApiClient(), dataSource));
    }

    public j<Void> unsubscribe(DataType dataType) {
        return s.toVoidTask(zzw.unsubscribe(asGoogleApiClient(), dataType));
    }

    public j<Void> unsubscribe(com.google.android.gms.fitness.data.a_2 dataSource) {
        return s.toVoidTask(zzw.unsubscribe(asGoogleApiClient(), dataSource));
    }

    public j<Void> unsubscribe(com.google.android.gms.fitness.data.h subscription) {
        return s.toVoidTask(zzw.unsubscribe(asGoogleApiClient(), subscription));
    }

    public j<List<com.google.android.gms.fitness.data.h>> listSubscriptions() {
        // The getSubscriptions method reference extracts the list from the b.h result.
        return s.toTask(zzw.listSubscriptions(asGoogleApiClient()), com.google.android.gms.fitness.b.h::getSubscriptions);
    }

    public j<List<com.google.android.gms.fitness.data.h>> listSubscriptions(DataType dataTypeFilter) {
        // The filter is passed on unchanged.
        return s.toTask(zzw.listSubscriptions(asGoogleApiClient(), dataTypeFilter), com.google.android.gms.fitness.b.h::getSubscriptions);
    }
}
