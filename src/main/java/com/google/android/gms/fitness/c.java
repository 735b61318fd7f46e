/*
 * Declares operations that read a data type by name, create a custom data type from an a.e request
 * and disable Fit for a GoogleApiClient.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.h;

public interface c {
    h<com.google.android.gms.fitness.b.f> readDataType(GoogleApiClient client, String dataTypeName);

    h<com.google.android.gms.fitness.b.f> createCustomDataType(GoogleApiClient client,
            com.google.android.gms.fitness.a.e request);

    h<Status> disableFit(GoogleApiClient client);
}
