package com.telnonex.band;

import com.telnonex.band.DataFormat.GoalType;
import com.telnonex.band.DataFormat.TimeMode;

/**
 * Dates are GMT. The band zone is kept separately for start and end, so a period spanning a zone
 * change keeps both. slotSummaryUsingSecondsPerSlot regroups the same period into slots of the
 * caller's length.
 */
public interface ActivitySummary2 {

	
	/**
	 *	The time zone where the band was when this data was recorded.
	 */
	public int bandTimeZone();

	/**
	 * @return the end date (GMT) of this summary
	 */
	public int endDateGMT();

	/**
	 * @return the start date (GMT) of this summary
	 */
	public int startDateGMT();

	/**
	 * @return the timezone of the band for this record ending date
	 */
	public int bandTimeZoneEnd();

	/**
	 * @return how far the user has advanced towards their goal. This value may exceed 100% if the user exceeds their goal
	 */
	public double percentGoalCompleted();
	
	/**
	 * @return the type of the user's goal
	 */
	public GoalType userGoalType();

	/**
	 * @return returns the user defined step goal threshold.
	 */
	public int userGoalThreshold();

	/**
	 * @return the aerobic steps goal
	 */
	public int aerobicStepsGoal();

	/**
	 * @return the total user steps taken
	 */
	public int totalSteps();

	/**
	 * @return the total user aerobic steps
	 */
	public int totalAerobicSteps();

	/**
	 * @return the total active time in minutes that were high-activity
	 */
	public int activityMinutesHigh();

	/**
	 * @return the total active time in minutes that were low-activity
	 */
	public int activityMinutesLow();
	
	/**
	 * @return the total distance of activity in meters
	 */
	public double totalDistanceMeters();

	/**
	 * @return the number of active hours, counted in five-minute granularity
	 */
	public int totalFiveMinuteActiveHours();

	/**
	 * @return the total active time in seconds
	 */
	public int totalActiveTimeSecs();
	
	/**
	 * @return the number of kilocalories burned over the period
	 */
	public double totalKiloCalories();
	
	/**
	 * @return energy expended attributable to just the resting metabolic rate (RMR)
	 */
	public double totalKiloCaloriesRMR();

	/**
	 * @return a summary of this period broken into slots of the given number of seconds
	 */
	public ActivityTotals slotSummaryUsingSecondsPerSlot(int secondsPerSlot);

	/**
	 *  The time mode of this summary.
	 */
	public TimeMode timeMode();

}
