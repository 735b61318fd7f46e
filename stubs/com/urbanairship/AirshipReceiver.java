// Stands for the Urban Airship SDK (push; not served by any registry): a plain stand-in that lets the code run.
// No push service is reached: push is reported unavailable and no channel or token is ever issued.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

/** The callbacks an app overrides; no push arrives here, so none is called. */
public abstract class AirshipReceiver extends BroadcastReceiver {
    public static class NotificationInfo {
        private final PushMessage message;
        private final int notificationId;

        public NotificationInfo(PushMessage message, int notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage getMessage() { return message; }

        public int getNotificationId() { return notificationId; }
    }

    public static class ActionButtonInfo {
        private final String buttonId;

        public ActionButtonInfo(String buttonId) { this.buttonId = buttonId; }

        public String getButtonId() { return buttonId; }
    }

    /**
     * Ignores every intent; the SDK's onReceive reads each Airship action and calls the matching
     * callback below.
     */
    @Override
    public void onReceive(Context context, Intent intent) { }

    protected void onChannelCreated(Context context, String channelId) { }

    protected void onChannelUpdated(Context context, String channelId) { }

    protected void onChannelRegistrationFailed(Context context) { }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) { }

    protected void onNotificationPosted(Context context, NotificationInfo notificationInfo) { }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo) { return false; }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo) { return false; }

    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo) { }
}
