// Stands for the Urban Airship SDK (push; not served by any registry): a plain stand-in that lets the code run.
// No push service is reached: push is reported unavailable and no channel or token is ever issued.
package com.urbanairship.location;

/** Keeps the switches the app sets. */
public class UALocationManager {
    private boolean updatesEnabled, backgroundAllowed;

    public void setLocationUpdatesEnabled(boolean enabled) { updatesEnabled = enabled; }

    public void setBackgroundLocationAllowed(boolean allowed) { backgroundAllowed = allowed; }
}
