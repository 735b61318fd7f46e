// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

public class Fitness {
    /** What the app has written, oldest first: sessions, and data sets written outside sessions. */
    static final List<SessionInsertRequest> RECORDS = new ArrayList<>();
    static final List<DataSet> HISTORY = new ArrayList<>();

    public static final Api<Api.ApiOptions.NoOptions> SESSIONS_API = api("Fitness.SESSIONS_API");
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = api("Fitness.HISTORY_API");
    public static final SessionsApi SessionsApi = new SessionsApi.Recorder();
    /**
     * Typed by a nested interface: the type name HistoryApi is held by the left-out Play-services
     * file of that name in src/main/java, and callers only use the field.
     */
    public static final History HistoryApi = new History() {
        @Override
        public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            synchronized (RECORDS) {
                HISTORY.add(dataSet);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public List<DataSet> readData(DataType type) {
            List<DataSet> found = new ArrayList<>();
            synchronized (RECORDS) {
                for (DataSet d : HISTORY) if (d.getDataType() == type) found.add(d);
            }
            return found;
        }
    };

    public interface History {
        PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet);

        /** The data sets of a type written so far. */
        List<DataSet> readData(DataType type);
    }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
        // Context and account are ignored; each call gives a new client, and all of them share the
        // one static store.
        return new ConfigClient();
    }

    private static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<FitClient, Api.ApiOptions.NoOptions>() {
            @Override
            public FitClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                         GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                return new FitClient(looper, callbacks);
            }
        }, new Api.ClientKey<FitClient>());
    }
}
