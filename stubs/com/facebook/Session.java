// Stands for the Facebook Android SDK 3.x (not served by any registry): a plain stand-in that lets the code run.
// No session ever opens here (sign-in services are not rebuilt), so nothing is posted.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Arrays;
import java.util.List;

public class Session {
    private static Session active;
    private SessionState state = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;
        List<String> permissions;

        public OpenRequest(Fragment fragment) { }

        public OpenRequest setPermissions(String... permissions) { this.permissions = Arrays.asList(permissions); return this; }

        public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
    }

    public Session(Context context) { }

    public static Session getActiveSession() { return active; }

    public static void setActiveSession(Session session) { active = session; }

    /** Restores a cached session; the stand-in caches none. */
    public static Session restoreSession(Context context, SharedPreferencesTokenCachingStrategy cache, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static void saveSession(Session session, Bundle bundle) { }

    public boolean isOpened() { return state.isOpened(); }

    /** The login cannot take place: the callback hears that it failed. */
    public void openForPublish(OpenRequest request) {
        state = SessionState.CLOSED_LOGIN_FAILED;
        if (request.callback != null) request.callback.call(this, state, null);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }

    public void closeAndClearTokenInformation() { state = SessionState.CLOSED; }
}
