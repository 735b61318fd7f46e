package com.telnonex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class UniqueIdProvider	{
	// Provides an application unique identifier, stored in the shared preferences.

	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	/**
	 * Cached per process after the first call; later calls skip the preferences.
	 */
	private static String uniqueID = null;

	public synchronized static String id(Context context) {
	    if (uniqueID == null) {
	        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        if (uniqueID == null) {
	            // The name-based UUID is deterministic: the same class name and device id always
	            // give the same value.
	            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	            if ("9774d56d682e549c".equals(id)) {
	            	// This id is bogus because it represents multiple devices.
	            	// Accordingly, we'll use our own approach.
	            	uniqueID = UUID.randomUUID().toString();
	            } else {
	            	// Derive the id from the application class name and the device id.
	            	uniqueID = UUID.nameUUIDFromBytes((context.getApplicationInfo().className + id).getBytes()).toString();
	            }

	            // Persisted, so even the random UUID is returned unchanged by later processes.
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, uniqueID);
	            editor.commit();
	        }
	    }
	    return uniqueID;
	}
}
