// Stands for the Urban Airship SDK (push; not served by any registry): a plain stand-in that lets the code run.
// No push service is reached: push is reported unavailable and no channel or token is ever issued.
package com.urbanairship;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

import com.urbanairship.location.UALocationManager;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static Application application;
    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();
    private final UALocationManager locationManager = new UALocationManager();
    private final AirshipConfigOptions configOptions = new AirshipConfigOptions();

    public static void takeOff(Application app) { application = app; }

    /** The application, also before takeOff (the host's current application then). */
    public static Context getApplicationContext() {
        return application != null ? application : ActivityThread.currentApplication();
    }

    /**
     * Works before takeOff too; the SDK's shared() throws IllegalStateException unless takeOff
     * came first.
     */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) sharedAirship = new UAirship();
        return sharedAirship;
    }

    public PushManager getPushManager() { return pushManager; }

    public UALocationManager getLocationManager() { return locationManager; }

    public AirshipConfigOptions getAirshipConfigOptions() { return configOptions; }
}
