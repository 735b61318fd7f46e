/*
 * Mutable static switches shared by the whole process; a change is seen by every reader at once.
 */
package com.telnonex.m.settings;

public class FeatureFlags {
    public static boolean btWirelessBandEnabled = true;
    public static boolean localBandEnabled = false;
    public static boolean jsonExportEnabled = false;   // exporting data in json
}
