/*
 * Starts NotificationService on every broadcast it gets. If this instance holds no message
 * receiver yet, it creates a ScreenNotificationANCS.testclass and registers it with
 * LocalBroadcastManager for local "GPSLocationUpdates" broadcasts. The null check keeps one
 * instance from registering a second receiver.
 */
package com.valvator.applications.chronometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, NotificationService.class));
		if (mMessageReceiver == null) {
			mMessageReceiver = new ScreenNotificationANCS().new testclass();
			LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
			LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("GPSLocationUpdates"));
		}
		Log.i("FOLKmsg", "IM STARTING");
	}

	private ScreenNotificationANCS.testclass mMessageReceiver;

}
