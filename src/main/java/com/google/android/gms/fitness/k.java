/*
 * Declares recording subscription operations on a GoogleApiClient. A subscription is started by
 * DataType or by data.a_2 source, and stopped by DataType, by source or by a data.h subscription
 * object. Subscriptions are listed either all together or filtered by DataType.
 */
package com.google.android.gms.fitness;

import android.annotation.SuppressLint;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.h;
import com.google.android.gms.fitness.data.DataType;

public interface k {
    @SuppressLint("InlinedApi")
    h<Status> subscribe(GoogleApiClient client, DataType dataType);

    @SuppressLint("InlinedApi")
    h<Status> subscribe(GoogleApiClient client, com.google.android.gms.fitness.data.a_2 dataSource);

    h<Status> unsubscribe(GoogleApiClient client, DataType dataType);

    h<Status> unsubscribe(GoogleApiClient client, com.google.android.gms.fitness.data.a_2 dataSource);

    h<Status> unsubscribe(GoogleApiClient client, com.google.android.gms.fitness.data.h subscription);

    h<com.google.android.gms.fitness.b.h> listSubscriptions(GoogleApiClient client);

    /**
     * The DataType argument narrows the listing, and the result type b.h is the same as for the
     * unfiltered overload.
     */
    h<com.google.android.gms.fitness.b.h> listSubscriptions(GoogleApiClient client, DataType dataType);
}
