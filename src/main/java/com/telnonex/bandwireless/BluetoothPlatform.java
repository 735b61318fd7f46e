/*
 * Picks, once at class load, the first constant in declaration order whose class name loads
 * through Class.forName, and stores it in PLATFORM; None is returned when no probe succeeds.
 */
package com.telnonex.bandwireless;

import com.telnonex.logging.Logger2;

public enum BluetoothPlatform {
    Android("android.bluetooth.BluetoothGatt"),
    None("");

    private static final Logger2 log = Logger2.getLogger(BluetoothPlatform.class);
    /**
     * Declared after log so the logger exists when getPlatform runs during static initialisation.
     */
    public static BluetoothPlatform PLATFORM = getPlatform();
    private final String value;

    BluetoothPlatform(final String value) {
        this.value = value;
    }

    private String getClassName() {
        return value;
    }


    private static BluetoothPlatform getPlatform() {

        BluetoothPlatform[] platforms = values();
        for (BluetoothPlatform platform:platforms) {
            try {
                log.debug("item: "+ platform.name() + " class: " + platform.getClassName());
                Class.forName(platform.getClassName());
                return platform;
            }
            catch ( Exception e) {log.error(platform.name() + " not found");}
        }
        return None;
    }
}
