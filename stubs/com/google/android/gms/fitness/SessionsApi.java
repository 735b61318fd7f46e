// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface SessionsApi {
    PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request);

    PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request);

    /** Keeps inserted sessions; a read answers the sessions that overlap its interval, with their data sets. */
    class Recorder implements SessionsApi {
        @Override
        public PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request) {
            synchronized (Fitness.RECORDS) {
                Fitness.RECORDS.add(request);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<SessionReadResult> readSession(GoogleApiClient client, SessionReadRequest request) {
            Map<Session, List<DataSet>> found = new LinkedHashMap<>();
            synchronized (Fitness.RECORDS) {
                for (SessionInsertRequest r : Fitness.RECORDS) {
                    Session s = r.getSession();
                    // Only the interval filters here: the request's session name, id and data
                    // types are not checked, so every overlapping session comes back with all its
                    // data sets.
                    if (s.getStartTime(TimeUnit.MILLISECONDS) < request.getEndTime(TimeUnit.MILLISECONDS)
                            && s.getEndTime(TimeUnit.MILLISECONDS) > request.getStartTime(TimeUnit.MILLISECONDS))
                        found.put(s, new ArrayList<>(r.getDataSets()));
                }
            }
            return PendingResults.immediatePendingResult(new SessionReadResult(found));
        }
    }
}
