/*
 * Holds a band's production details, with every field at -1 and isSet false until one of the
 * assign overloads fills them. The accessors return the stored values directly. A caller should
 * check isSet first to tell real data from the cleared markers.
 */
package com.telnonex.m.settings;

import android.util.Log;

public class ProductionInfo {

    private int year;
    private int month;
    private int day;
    private int hwRev;
    private int config;
    private int testInfo;
    private int other;

    private boolean isSet;

    public ProductionInfo() {
        clear();
    }

    public void assign(int year, int month, int day, int hwRev, int config, int testInfo, int other) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hwRev = hwRev;
        this.config = config;
        this.testInfo = testInfo;
        this.other = other;
        isSet = true;
    }

    /**
     * isSet is copied too, so assigning from a cleared instance leaves this one cleared.
     */
    public void assign(ProductionInfo otherPi) {
        year = otherPi.year;
        month = otherPi.month;
        day = otherPi.day;
        hwRev = otherPi.hwRev;
        config = otherPi.config;
        testInfo = otherPi.testInfo;
        other = otherPi.other;
        isSet = otherPi.isSet;
    }

    public boolean isSet() {
        return isSet;
    }


    public void clear() {
        year = -1;
        month = -1;
        day = -1;
        hwRev = -1;
        config = -1;
        testInfo = -1;
        other = -1;
        isSet = false;
    }

    @Override
    public String toString() {
        // Each call also writes the raw fields to the Android log before formatting.
        Log.d("ProductionInfo: ", "" + hwRev + " " + year + " " + month + " " + day+ " " + config + " " + testInfo + " " + other);
        // Month and day are padded to two digits, so 5 prints as 05; a cleared field prints as -1.
        return String.format("ProductionInfo: v.%d, date: %d-%02d-%02d. Config: %d. Test Info: %d, other: %d", hwRev, year, month, day, config, testInfo, other);
    }


    public int year() {
        return year;
    }

    public int month() {
        return month;
    }

    public int day() {
        return day;
    }

    public int hardwareRevision() {
        return hwRev;
    }

    public int testInfo() {
        return testInfo;
    }

    /**
     * Returns the config value stored by assign.
     */
    public int brandId() {
        return config;
    }

    /**
     * Returns the value passed as other to assign.
     */
    public int modelId() {
        return other;
    }



}
