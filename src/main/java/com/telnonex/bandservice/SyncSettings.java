/*
 * Keeps sync intervals, connect rates and a background-suspend flag in one private
 * SharedPreferences file, returning the fixed defaults below for any key never written. Each
 * setter writes one value, commits it and then sends the same global config-change event, so
 * listeners learn that something changed but not which setting. setContext must run before any
 * getter or setter, because prefs() and edit() both use the static context.
 */
package com.telnonex.bandservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.EventBus;

@SuppressWarnings("unused")
public final class SyncSettings
{
	private static final String PREFS_KEY = "MotionXPrefs";
	private static final String PREFS_KEY_SYNC_INTERVAL_FG = "SYNC_INTERVAL_FG";
	/**
	 * The stored key has no BG suffix, unlike its foreground partner; changing this string would
	 * leave values already saved under the old key unread.
	 */
	private static final String PREFS_KEY_SYNC_INTERVAL_BG = "SYNC_INTERVAL";
	private static final String PREFS_KEY_CONNECT_RATE_FG = "CONNECT_RATE_FG";
	private static final String PREFS_KEY_CONNECT_RATE_BG = "CONNECT_RATE_BG";
	private static final String PREFS_KEY_CONNECT_RATE_FASTEST = "CONNECT_RATE_FASTEST";
	private static final String PREFS_KEY_BG_SUSPEND_ENABLE = "BG_SUSPEND";

	/**
	 * These defaults are returned only while the matching key is absent from the file; once a
	 * setter has run, the stored value wins, even if it equals the default.
	 */
	private static final int DEFAULT_SYNC_INTERVAL_FG = 1;
	private static final int DEFAULT_SYNC_INTERVAL_BG = 20;
	private static final int DEFAULT_CONNECT_RATE_FG = 200;
	private static final int DEFAULT_CONNECT_RATE_BG = 1000;
	private static final int DEFAULT_CONNECT_RATE_FASTEST = 50;
	private static final boolean DEFAULT_SYNC_BG_SUSPEND_ENABLE = false;

	/**
	 * Shared by every method here and null until setContext is called, so an early call fails with
	 * a NullPointerException.
	 */
	private static Context context;

	public static void setContext(Context ctxt)
	{
		context = ctxt;
	}

	private static SharedPreferences prefs()
	{
		return context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	}

	private static SharedPreferences.Editor edit()
	{
		return context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).edit();
	}

	public static void setForegroundSyncInterval(int foregroundSyncInterval)
	{
		SharedPreferences.Editor editor = edit();
		editor.putInt(PREFS_KEY_SYNC_INTERVAL_FG, foregroundSyncInterval);
		// commit() writes synchronously and finishes before broadcast(), so the event is sent only
		// after the save completes. The other setters follow the same order.
		editor.commit();
		broadcast();
	}

	public static int getForegroundSyncInterval()
	{
		return prefs().getInt(PREFS_KEY_SYNC_INTERVAL_FG, DEFAULT_SYNC_INTERVAL_FG);
	}

	public static void setBackgroundSyncInterval(int backgroundSyncInterval)
	{
		SharedPreferences.Editor editor = edit();
		editor.putInt(PREFS_KEY_SYNC_INTERVAL_BG, backgroundSyncInterval);
		editor.commit();
		broadcast();
	}

	public static int getBackgroundSyncInterval()
	{
		return prefs().getInt(PREFS_KEY_SYNC_INTERVAL_BG, DEFAULT_SYNC_INTERVAL_BG);
	}

	public static void setForegroundConnectRate(int foregroundConnectRate)
	{
		SharedPreferences.Editor editor = edit();
		editor.putInt(PREFS_KEY_CONNECT_RATE_FG, foregroundConnectRate);
		editor.commit();
		broadcast();
	}

	public static int getForegroundConnectRate()
	{
		return prefs().getInt(PREFS_KEY_CONNECT_RATE_FG, DEFAULT_CONNECT_RATE_FG);
	}

	public static void setBackgroundConnectRate(int backgroundConnectRate)
	{
		SharedPreferences.Editor editor = edit();
		editor.putInt(PREFS_KEY_CONNECT_RATE_BG, backgroundConnectRate);
		editor.commit();
		broadcast();
	}

	public static int getBackgroundConnectRate()
	{
		return prefs().getInt(PREFS_KEY_CONNECT_RATE_BG, DEFAULT_CONNECT_RATE_BG);
	}

	public static void setFastestConnectRate(int fastestConnectRate)
	{
		SharedPreferences.Editor editor = edit();
		editor.putInt(PREFS_KEY_CONNECT_RATE_FASTEST, fastestConnectRate);
		editor.commit();
		broadcast();
	}

	public static int getFastestConnectRate()
	{
		return prefs().getInt(PREFS_KEY_CONNECT_RATE_FASTEST, DEFAULT_CONNECT_RATE_FASTEST);
	}

	public static void setBackgroundSuspendEnable(boolean enableBackgroundSuspend)
	{
		SharedPreferences.Editor editor = edit();
		editor.putBoolean(PREFS_KEY_BG_SUSPEND_ENABLE, enableBackgroundSuspend);
		editor.commit();
		broadcast();
	}

	public static boolean getBackgroundSuspendEnable()
	{
		return prefs().getBoolean(PREFS_KEY_BG_SUSPEND_ENABLE, DEFAULT_SYNC_BG_SUSPEND_ENABLE);
	}

	/**
	 * Sends one event per setter call, so changing three settings in a row sends three events.
	 */
	private static void broadcast()
	{
		EventBus.get().transmit(AppEvent.GLOBAL_CONFIG_CHANGE);
	}

}
