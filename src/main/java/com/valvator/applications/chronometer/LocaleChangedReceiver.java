/*
 * Refreshes the zone-name cache for the current default locale each time the registered broadcast
 * arrives.
 */
package com.valvator.applications.chronometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

/**
 * Loads the zone names of the new default locale into the cache when the locale changes.
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    private final LocaleZoneNameCache cache;

    public LocaleChangedReceiver(LocaleZoneNameCache cache) {
        this.cache = cache;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the default locale at receipt time instead of any intent extra.
        cache.prepForLocale(Locale.getDefault());
    }
}
