/*
 * Handles a fired alarm broadcast by looping a bundled buzzer sound through a static MediaPlayer
 * and posting a high-priority notification with Stop and Snooze buttons. The buttons and the
 * swipe-away delete intent are broadcasts to NotificationReceiver, which uses the static player to
 * stop the sound and cancels notification id 0.
 */
package com.telnonex.synchromesh;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valvator.applications.chronometer.R;

public class AlarmReceiver extends BroadcastReceiver
{
	Uri		uri	= RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	/**
	 * Static so that NotificationReceiver, running in a separate broadcast, can stop the sound
	 * this receiver started.
	 */
	public static MediaPlayer	player;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("START NOTIF","START NOTIF");
		
		// Make sound for the alarm
		String PKG_NAME = context.getPackageName();
		Uri soundPath = Uri.parse( "android.resource://" + PKG_NAME + "/" + R.raw.buzzerexta );
		// Loops the alarm sound until NotificationReceiver stops it.
		if (player != null)
		{
			// Releases the player from an earlier alarm before replacing it, so that player's loop
			// is not left running.
			player.release();
		}
		player = MediaPlayer.create(context,  soundPath);
		player.setLooping(true);
		player.start();
		Uri notSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_ALARM);
		
		// Notifications
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_stat_name_1_)
				.setLargeIcon(
						BitmapFactory.decodeResource(context.getResources(),
								R.drawable.icon))
				.setContentTitle("MMT-365 Smart Alarm")
				.setVibrate(new long[]
				{ 1000, 1000, 1000, 1000, 1000 }).setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentText(String.format("Wake Up", "Wake Up"))
				.setDefaults(NotificationCompat.DEFAULT_SOUND);

		// This PendingIntent is created before any action is set, so a swipe arrives at
		// NotificationReceiver with no action and takes its swipe branch.
		Intent notificationIntent = new Intent(context, NotificationReceiver.class);
		PendingIntent pendIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				notificationIntent, 0);
		
		// Changing the action makes each PendingIntent distinct even though all use request code
		// 0, because the action counts when intents are matched.
		notificationIntent.setAction("Stop");
		PendingIntent pStopSelf = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.addAction(R.drawable.notifstop2, "Stop", pStopSelf);

		notificationIntent.setAction("Snooze");
		PendingIntent pSnoozeSelf = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.addAction(R.drawable.ic_snooze_white_48dp, "Snooze",
				pSnoozeSelf);

		// Swiping the notification away sends an intent without an action
		mBuilder.setDeleteIntent(pendIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId = 0;
		// NotificationReceiver cancels the same id 0, and a new alarm replaces any earlier
		// notification with that id.
		mNotificationManager.notify(mId, mBuilder.build());
	}
}
