// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A session with the data sets written inside it. */
public class SessionInsertRequest {
    private final Session session;
    private final List<DataSet> dataSets;

    private SessionInsertRequest(Builder b) {
        session = b.session;
        dataSets = Collections.unmodifiableList(new ArrayList<>(b.dataSets));
    }

    public Session getSession() { return session; }

    public List<DataSet> getDataSets() { return dataSets; }

    public static class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder setSession(Session session) { this.session = session; return this; }

        public Builder addDataSet(DataSet dataSet) { dataSets.add(dataSet); return this; }

        public SessionInsertRequest build() {
            // Only a null session is refused here; Google Fit's build also refuses a session that
            // has no end time.
            if (session == null) throw new IllegalStateException("Must specify a valid session");
            return new SessionInsertRequest(this);
        }
    }
}
