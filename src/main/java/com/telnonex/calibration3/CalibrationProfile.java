/*
 * Holds a user's body data, a table version, an adjusted flag and a table of calibration rows, and
 * exposes them through the profile UserProfile interface. The package-private constructor keeps
 * the caller's CalibrationEntry array as the table. The public constructor builds a new array and
 * copies every interface entry into a concrete CalibrationEntry, so any implementation of the
 * interface can be turned into this type. getEntries returns the stored array itself, so changes
 * to its elements show up in the profile.
 */
package com.telnonex.calibration3;

public class CalibrationProfile implements com.telnonex.profile.UserProfile {
    public int ver;
    public int heightIn;
    public int weightLbs;
    public int age;
    public boolean female;
    public boolean adjusted;
    /**
     * The reference is final, but the array elements and each entry's public fields can still be
     * changed.
     */
    public final CalibrationEntry table[];

    CalibrationProfile(int ver,
                       int heightIn,
                       int weightLbs,
                       int age,
                       boolean female,
                       boolean adjusted,
                       CalibrationEntry[] entries) {
        this.ver = ver;
        this.heightIn = heightIn;
        this.weightLbs = weightLbs;
        this.age = age;
        this.female = female;
        this.adjusted = adjusted;
        // The array is stored by reference, so the caller and this profile share the same entries.
        table = entries;
    }

    public CalibrationProfile(int ver,
                       int heightIn,
                       int weightLbs,
                       int age,
                       boolean female,
                       boolean adjusted,
                              com.telnonex.profile.CalibrationEntry[] entries) {
        this.ver = ver;
        this.heightIn = heightIn;
        this.weightLbs = weightLbs;
        this.age = age;
        this.female = female;
        this.adjusted = adjusted;

        // A null entries array, or a null element inside it, makes this constructor throw
        // NullPointerException.
        int len = entries.length;
        table = new CalibrationEntry[len];
        for(int e = 0; e < len; ++e) {
            com.telnonex.profile.CalibrationEntry iEntry = entries[e];
            // Each row is copied field by field, so the new table keeps none of the caller's entry
            // objects.
            table[e] = new CalibrationEntry(iEntry.getCadence(),
                    iEntry.getDistancePerStep(),
                    iEntry.getCaloriesPerStep(),
                    iEntry.getAdjustCount(),
                    iEntry.getMaxCalibrationPercent());
        }
    }

    @Override
    public byte getTableVersion() {
        // Only the low 8 bits are kept: a ver of 300 (0x12C) returns 0x2C, which is 44.
        return (byte)(ver & 0xff);
    }

    @Override
    public int getHeight() {
        return heightIn;
    }

    @Override
    public int getWeight() {
        return weightLbs;
    }

    @Override
    public int getAge() {
        return age;
    }

    @Override
    public boolean isFemale() {
        return female;
    }

    @Override
    public boolean isAdjusted() {
        return adjusted;
    }

    @Override
    public com.telnonex.profile.CalibrationEntry[] getEntries() {
        return table;
    }
}
