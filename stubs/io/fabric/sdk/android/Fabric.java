// Stands for Fabric/Crashlytics (crash reports; not served by any registry): a plain stand-in that lets the
// code run. No report is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    /**
     * Ignores the kits, which Fabric would initialize.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        return singleton;
    }
}
