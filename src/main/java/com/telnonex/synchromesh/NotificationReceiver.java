/*
 * Handles the Stop, Snooze and swipe broadcasts from the alarm notification. Each path re-enables
 * sync on every Band in the database's priority-sorted device list and dismisses its alarm. Snooze
 * also schedules AlarmReceiver to fire again after the user's snooze duration. Afterwards it stops
 * whichever static alarm player is still playing and cancels notification id 0.
 */
package com.telnonex.synchromesh;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;

public class NotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("BroadcastReceiver","BroadcastReceiver");
		String action = intent.getAction();
		if ("Stop".equals(action))
		{
			Log.v("shuffTest","Pressed Stop");
			Device[] listDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
			for (Device dev : listDevices)
			{
				if (dev instanceof Band)
				{
					Band band = (Band) dev;	
					band.setSyncEnabled(true);
					band.dismissAlarmWithSnooze(false);
				}
			}
		}
		else if ("Snooze".equals(action))
		{
			Log.v("shuffTest","Pressed Snooze");
			Device[] listDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
			int snoozeMins = Database.database().userConfig().alarms().getSnoozeDurationMins();
			for (Device dev : listDevices)
			{
				if (dev instanceof Band)
				{
					Band band = (Band) dev;
					band.setSyncEnabled(true);
					band.dismissAlarmWithSnooze(true);
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent alarmIntent = new Intent(context, AlarmReceiver.class);
					// Request code 999 with an identical intent gives the same PendingIntent on
					// every pass, so with several bands the alarm is replaced rather than set more
					// than once.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 999, alarmIntent, 0);
					// Example: a 9-minute snooze gives 1000*60*9 = 540000 ms past the
					// elapsed-realtime clock, which keeps counting through sleep and wakes the
					// device.
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							SystemClock.elapsedRealtime() + (1000 * 60 * snoozeMins), pendingIntent);
				}
			}
		}
		else 
		{
			// Any action other than Stop or Snooze, including the action-less delete intent, is
			// handled as a swipe.
			Log.v("shuffTest","Pressed SWIPE");
			Device[] listDevices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

			for (Device dev : listDevices)
			{
				if (dev instanceof Band)
				{
					Band band = (Band) dev;
					band.setSyncEnabled(true);
					band.dismissAlarmWithSnooze(false);
				}
			}
		}
		
		if (SyncHelper.player != null)
		{
			// A player is stopped and reset only while it is playing; AlarmReceiver releases its
			// old player before creating a new one.
			if (SyncHelper.player.isPlaying())
			{
				SyncHelper.player.stop();
				SyncHelper.player.reset();
			}
		}
		if (AlarmReceiver.player != null)
		{
			if (AlarmReceiver.player.isPlaying())
			{
				AlarmReceiver.player.stop();
				AlarmReceiver.player.reset();
			}
		}
		// Dismiss Notification
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int mId = 0;
		// Id 0 is the id AlarmReceiver posts the notification with.
		nm.cancel(mId);
	}
}
