// Stands for the Urban Airship SDK (push; not served by any registry): a plain stand-in that lets the code run.
// No push service is reached: push is reported unavailable and no channel or token is ever issued.
package com.urbanairship.push;

/** Keeps the switches the app sets. */
public class PushManager {
    private boolean pushEnabled, userNotificationsEnabled, tokenRegistrationEnabled;

    public void setPushEnabled(boolean enabled) { pushEnabled = enabled; }

    public boolean isPushEnabled() { return pushEnabled; }

    public void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }

    public void setPushTokenRegistrationEnabled(boolean enabled) { tokenRegistrationEnabled = enabled; }

    public boolean getPushTokenRegistrationEnabled() { return tokenRegistrationEnabled; }

    /**
     * Does nothing; the SDK starts the held-back channel registration here.
     */
    public void enableChannelCreation() { }

    public boolean isPushAvailable() { return false; }

    public String getChannelId() { return null; }

    public String getRegistrationToken() { return null; }
}
