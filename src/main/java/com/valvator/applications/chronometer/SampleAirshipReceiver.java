/*
 * Logs Airship push-channel and notification events to the system log under one tag and does
 * nothing else with them. The Airship receiver base class calls each of these overrides. The
 * handlers share no state and need no call order. Each line records the channel id, or the message
 * alert and notification id, that the callback passes in.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.util.Log;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

public class SampleAirshipReceiver extends AirshipReceiver {
    /**
     * Tag used by every log line here, so filtering the log on it shows only this receiver's
     * output.
     */
    private static final String TAG = "airshipReceiver";

    @Override
    protected void onChannelCreated(Context context, String channelId) {
        Log.i(TAG, "Channel created. Channel Id:" + channelId + ".");
    }
    
    @Override
    protected void onChannelUpdated(Context context, String channelId) {
        Log.i(TAG, "Channel updated. Channel Id:" + channelId + ".");
    }
    
    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i(TAG, "Channel registration failed.");
    }
    
    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        // The notificationPosted flag tells whether a notification was shown for this push, so a
        // silent push logs false here.
        Log.i(TAG, "Received push message. Alert: " + message.getAlert()
                + ". posted notification: " + notificationPosted);
    }
    
    @Override
    protected void onNotificationPosted(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        Log.i(TAG, "Notification posted. Alert: " + notificationInfo.getMessage().getAlert()
                + ". NotificationId: " + notificationInfo.getNotificationId());
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        Log.i(TAG, "Notification opened. Alert: " + notificationInfo.getMessage().getAlert()
                + ". NotificationId: " + notificationInfo.getNotificationId());
        // Returning false leaves the open to the base receiver's default handling, since nothing
        // here starts an activity.
        return false;
    }
    
    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo notificationInfo,
            AirshipReceiver.ActionButtonInfo actionButtonInfo) {
        Log.i(TAG, "Notification action button opened. Button ID: " + actionButtonInfo.getButtonId()
                + ". NotificationId: " + notificationInfo.getNotificationId());
        // Same return as the plain open handler, so a tap on an action button is also handled by
        // the base class.
        return false;
    }

    @Override
    protected void onNotificationDismissed(Context context, AirshipReceiver.NotificationInfo notificationInfo) {
        Log.i(TAG, "Notification dismissed. Alert: " + notificationInfo.getMessage().getAlert()
                + ". Notification ID: " + notificationInfo.getNotificationId());
    }
}
