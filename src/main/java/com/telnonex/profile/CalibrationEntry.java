/*
 * Describes one calibration entry: adjust count, cadence, per-step distance and calories, and a
 * maximum calibration percent.
 */
package com.telnonex.profile;

public interface CalibrationEntry 
{
	public abstract int getAdjustCount();
	public abstract double getCadence();
	public abstract double getDistancePerStep();
	public abstract double getCaloriesPerStep();
	
	public abstract int getMaxCalibrationPercent();
}
