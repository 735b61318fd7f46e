/*
 * Exposes goal reading as a j-typed task. It delegates to a GoalsApi implementation and passes
 * that implementation the client from asGoogleApiClient().
 */
package com.google.android.gms.fitness;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.fitness.internal.ck;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.internal.s;
import com.google.android.gms.e.j;

import java.util.List;

public class GoalsClient extends e<f> {
    /**
     * A single ck instance is held statically and shared by every GoalsClient. It keeps no
     * per-client state, because the client is passed on each call.
     */
    private static final GoalsApi zzo = new ck();

    GoalsClient(Context context, f options) {
        super(context, com.google.android.gms.c.g.c.zzew, options, e.a_2.DEFAULT_SETTINGS);
    }

    GoalsClient(Activity activity, f options) {
        super(activity, com.google.android.gms.c.g.c.zzew, options, e.a_2.DEFAULT_SETTINGS);
    }

    public j<List<com.google.android.gms.fitness.data.d>> readCurrentGoals(com.google.android.gms.fitness.a.h request) {
        // The getGoals method reference turns the b.g result into the List<d> carried by the
        // returned j.
        return s.toTask(zzo.readCurrentGoals(asGoogleApiClient(), request), com.google.android.gms.fitness.b.g::getGoals);
    }
}
