// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * The client a GoogleApiClient holds for the Fit APIs: it binds and connects at once (reporting on
 * the client's looper, as a service does), needing neither Play services nor an account.
 */
class FitClient implements Api.Client {
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private boolean connected;

    FitClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
        handler = new Handler(looper);
        connectionCallbacks = callbacks;
    }

    /**
     * Reports a successful binding on the looper without binding any service, so connecting never
     * fails, unlike a real Play-services client.
     */
    @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
            }
        });
    }
    @Override public void disconnect() { connected = false; }
    @Override public boolean isConnected() { return connected; }
    /**
     * Always false, even while the posted connect is still pending, unlike a real client.
     */
    @Override public boolean isConnecting() { return false; }
    /** The last step of connecting: the service is there, so the client reports itself connected. */
    @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionCallbacks.onConnected(null);
            }
        });
    }
    @Override public boolean requiresSignIn() { return false; }
    @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { }
    @Override public boolean requiresAccount() { return false; }
    @Override public boolean requiresGooglePlayServices() { return false; }
    @Override public boolean providesSignIn() { return false; }
    @Override public Intent getSignInIntent() { return null; }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    @Override public IBinder getServiceBrokerBinder() { return null; }
    @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
    @Override public int getMinApkVersion() { return 0; }
    @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
}
