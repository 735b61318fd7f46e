/*
 * Holds one activity total: distance, calories, active time, steps, aerobic steps, minute counts
 * at two intensities for one-minute and ten-second resolution, and the covered time span. Every
 * field is public and is filled by other code. The set flag records whether the values are valid,
 * and copyFrom duplicates a summary field by field, including that flag.
 */
package com.telnonex.data;

public class ActivitySummary4 {
    public int minutesActiveHigh1m;
    public int minutesActiveLow1m;
    public int minutesActiveHigh10s;
    public int minutesActiveLow10s;

    /**
     * Stays false until some producer marks the summary filled, and ok() reports it; a new
     * instance is therefore never valid.
     */
    public boolean set = false;

    public long minTime, maxTime;
    public double totalDistanceM;
    public double totalKiloCalories;
    public double totalKiloCaloriesRMR;
    public double totalActiveTime;
    public int totalSteps;

    public int totalActivityTypeSummary;
    public long count;

    public int totalAerobicSteps;

    public boolean ok() {
	return set;
    }

    public ActivitySummary4() {
    }

    public ActivitySummary4(final ActivitySummary4 activitySummary) {
	copyFrom(activitySummary);
    }

    /**
     * Copies every field, including set, so the copy is valid exactly when the source is; as must
     * not be null.
     */
    public void copyFrom(final ActivitySummary4 as) {
	this.count = as.count;
	this.minTime = as.minTime;
	this.maxTime = as.maxTime;
	this.totalDistanceM = as.totalDistanceM;
	this.totalKiloCalories = as.totalKiloCalories;
	this.totalKiloCaloriesRMR = as.totalKiloCaloriesRMR;
	this.totalActiveTime = as.totalActiveTime;
	this.totalSteps = as.totalSteps;

	this.totalActivityTypeSummary = as.totalActivityTypeSummary;
	this.totalAerobicSteps = as.totalAerobicSteps;

	this.minutesActiveHigh1m = as.minutesActiveHigh1m;
	this.minutesActiveLow1m = as.minutesActiveLow1m;
	this.minutesActiveHigh10s = as.minutesActiveHigh10s;
	this.minutesActiveLow10s = as.minutesActiveLow10s;

	this.set = as.set;
    }
}
