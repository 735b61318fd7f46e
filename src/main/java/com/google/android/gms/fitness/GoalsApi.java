/*
 * Declares one goal-reading operation that takes a GoogleApiClient and an a.h request, with its
 * result typed as b.g.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.h;

public interface GoalsApi {
    h<com.google.android.gms.fitness.b.g> readCurrentGoals(GoogleApiClient client,
            com.google.android.gms.fitness.a.h request);
}
