// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SessionReadResult implements Result {
    private final Map<Session, List<DataSet>> sessions;

    public SessionReadResult(Map<Session, List<DataSet>> sessions) { this.sessions = sessions; }

    public List<Session> getSessions() { return new ArrayList<>(sessions.keySet()); }

    public List<DataSet> getDataSet(Session session) {
        List<DataSet> l = sessions.get(session);
        // An unknown session gives an empty list here, where Google Fit throws
        // IllegalArgumentException.
        return l == null ? Collections.<DataSet>emptyList() : l;
    }

    @Override
    public Status getStatus() { return Status.RESULT_SUCCESS; }
}
