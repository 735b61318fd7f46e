/*
 * Keeps the hardware addresses of bands that have connected before in a private SharedPreferences
 * store, so they can be resolved without scanning. loadConfiguration must run first, because all
 * other methods use the static set and preferences it fills. The stored set is trusted only when
 * the saved build fingerprint matches and the saved boot time is within 10 ms of the current one;
 * otherwise the store is wiped and starts empty. addNewBand and forgetBand change the in-memory
 * set and write the whole set back with apply().
 */
package com.telnonex.bandwireless.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;

import java.util.HashSet;
import java.util.Set;

class KnownBandStore {
    private static final String STORE_NAME = "FPBC";
    private static final String VERSION_FIELD = "version";
    private static final String BOOT_TIME_FIELD = "boot_time";
    private static final String KNOWN_DEVICES = "device_addresses";
    private static SharedPreferences configuration;
    private static Set<String> knownBandAddresses;

    private static final Logger2 log = Logger2.getLogger(KnownBandStore.class);

    static void loadConfiguration() {
        configuration = AppContext.getContext().getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

        String softwareID = configuration.getString(VERSION_FIELD, "");
        log.debug("softwareID: " + softwareID);
        long storedBootTime = configuration.getLong(BOOT_TIME_FIELD, 0);
        // Boot time is wall-clock time minus time since boot: 1,000,000 minus 400,000 gives
        // 600,000, and a stored 600,005 differs by 5, so the set is kept.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        log.debug("Boot time difference is: " + Math.abs(storedBootTime - bootTime));

        if (softwareID.equals(Build.FINGERPRINT) && Math.abs(storedBootTime - bootTime) <= 10) {
            // Good to go
            knownBandAddresses = new HashSet<String>(configuration.getStringSet(KNOWN_DEVICES, new HashSet<String>()));
        } else {
            // Must reinitialize the file
            SharedPreferences.Editor editor = configuration.edit();
            // The wipe also drops the known addresses, so after a reboot or a system update every
            // band has to be found by scanning again.
            editor.clear();
            editor.putString(VERSION_FIELD, Build.FINGERPRINT);
            editor.putLong(BOOT_TIME_FIELD, bootTime);
            editor.apply();
            knownBandAddresses = new HashSet<String>();
        }
    }

    /**
     * A null band is reported as not known; otherwise the band's device address is looked up in
     * the set.
     */
    static boolean isBandKnown(AndroidWirelessBand band) {
        if (band == null) {
            return false;
        }
        log.debug("Known from band: " + band.getDevice().getAddress() + " " + knownBandAddresses.contains(band.getDevice().getAddress()));
        return knownBandAddresses.contains(band.getDevice().getAddress());
    }

    static boolean isBandKnown(String address) {
        log.debug("Known from address: " + address + " " + knownBandAddresses.contains(address));
        return knownBandAddresses.contains(address);
    }

    /**
     * Null bands, empty or null addresses and addresses already stored are ignored, so nothing is
     * written unless the set grows.
     */
    static void addNewBand(AndroidWirelessBand band) {
        if (band == null) {
            return;
        }
        String address = band.getDevice().getAddress();
        if (address == null || address.length() == 0) {
            return;
        } else if (knownBandAddresses.contains(address)) {
            return;
        }
        knownBandAddresses.add(address);
        SharedPreferences.Editor editor = configuration.edit();
        editor.putStringSet(KNOWN_DEVICES, knownBandAddresses);
        editor.apply();
    }

    /**
     * Mirrors addNewBand: writes only when an address that is present gets removed.
     */
    static void forgetBand(AndroidWirelessBand band) {
        if (band == null) {
            return;
        }
        String address = band.getDevice().getAddress();
        if (address == null || address.length() == 0) {
            return;
        } else if (!knownBandAddresses.contains(address)) {
            return;
        }
        knownBandAddresses.remove(address);
        SharedPreferences.Editor editor = configuration.edit();
        editor.putStringSet(KNOWN_DEVICES, knownBandAddresses);
        editor.apply();
    }
}
