/*
 * Holds one calibration row of five values (cadence, distance per step, calories per step, adjust
 * count and maximum calibration percent) and exposes them through the profile CalibrationEntry
 * interface. The fields are public and mutable, so each getter returns whatever was last assigned.
 * The constructor takes the values in the same order the getters list them.
 */
package com.telnonex.calibration3;

public class CalibrationEntry implements com.telnonex.profile.CalibrationEntry {
    public double cadence;
    public double distancePerStep;
    public double caloriesPerStep;
    public int adjustCount;
    public int maxCalPct;

    public CalibrationEntry(double cadence, double distancePerStep, double caloriesPerStep, int adjustCount, int maxCalPct) {
        this.cadence = cadence;
        this.distancePerStep = distancePerStep;
        this.caloriesPerStep = caloriesPerStep;
        this.adjustCount = adjustCount;
        this.maxCalPct = maxCalPct;
    }

    /** {@inheritDoc} */
    @Override
    public double getCadence() {
        return cadence;
    }

    /** {@inheritDoc} */
    @Override
    public double getDistancePerStep() {
        return distancePerStep;
    }

    /** {@inheritDoc} */
    @Override
    public double getCaloriesPerStep() {
        return caloriesPerStep;
    }

    /** {@inheritDoc} */
    @Override
    public int getAdjustCount() {
        return adjustCount;
    }

    /** {@inheritDoc} */
    @Override
    public int getMaxCalibrationPercent() {
        return maxCalPct;
    }
}
