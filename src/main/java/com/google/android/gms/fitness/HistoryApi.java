/*
 * Declares fitness history operations, each taking a GoogleApiClient and returning an h. Data can
 * be inserted as a DataSet, or updated, deleted and read through request objects. Daily totals are
 * read per DataType, and data update listeners are registered and unregistered.
 */
package com.google.android.gms.fitness;

import android.annotation.SuppressLint;
import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.h;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

public interface HistoryApi {
    h<Status> insertData(GoogleApiClient client, DataSet dataSet);

    h<Status> updateData(GoogleApiClient client, com.google.android.gms.fitness.a.g request);

    h<Status> deleteData(GoogleApiClient client, com.google.android.gms.fitness.a.b_2 request);

    h<com.google.android.gms.fitness.b.d> readData(GoogleApiClient client, com.google.android.gms.fitness.a.c request);

    h<com.google.android.gms.fitness.b.b_2> readDailyTotal(GoogleApiClient client, DataType dataType);

    h<com.google.android.gms.fitness.b.b_2> readDailyTotalFromLocalDevice(GoogleApiClient client, DataType dataType);

    /**
     * The suppression silences Android Lint's InlinedApi warning for this method.
     */
    @SuppressLint("InlinedApi")
    h<Status> registerDataUpdateListener(GoogleApiClient client, com.google.android.gms.fitness.a.f request);

    /**
     * Unregistering takes only the PendingIntent, whereas registering takes an a.f request.
     */
    h<Status> unregisterDataUpdateListener(GoogleApiClient client, PendingIntent pendingIntent);
}
