/*
 * Public fields for one activity summary's type, calories, distance, steps and active time, on top
 * of LocationRecord.
 */
package com.telnonex.data;

public class ActivitySummary2
	extends LocationRecord
{
	public ActivityType activityType;
	public int activityTypeSummary;
	public boolean isAerobic;
	public double kiloCalories;
	public double kiloCaloriesRMR;
	public double distanceMeters;
	public int steps;
	public double activeTime;
	
}
