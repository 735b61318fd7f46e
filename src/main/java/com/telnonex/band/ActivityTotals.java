package com.telnonex.band;

/**
 * Totals over activitySlotArray(); slot timing comes from SlotTiming. The average speed leaves out
 * minutesNoActivity, so it matches the per-slot speeds, which also use active time only.
 */
public interface ActivityTotals extends SlotTiming {

	/**
	 * @return the total minutes of high activity
	 */
	public int minutesHighActivity();
	
	/**
	 * @return the total minutes of low activity
	 */
	public int minutesLowActivity();
	
	/**
	 * @return the total non-active time
	 */
	public int minutesNoActivity();

	/**
	 * @return the total distance in meters for all slots
	 */
	public double totalDistanceMeters();

	/**
	 * @return the average speed in meters per second over the total of active time
	 *         (average does not include minutes of non-activity)
	 */
	public double avgSpeedMetersSecond();

	/**
	 * @return total KiloCalories burned for the slot(s)
	 */
	public double totalKiloCalories();

	/**
	 * @return a 32-bit bit set representing an aggregate of the activity type summary
	 *         bits of all slots
	 * 
	 * @see ActivitySlotSummary#activityTypeSummary()
	 */
	public int totalActivityTypeSummary();
	
	/**
	 * @return the accumulated KCal burned during the Resting Metabolic Rate
	 */
	public double totalKiloCaloriesRMR();
	
	/**
	 * @return the duration (in wall clock seconds) of the viewed period
	 */
	public int totalSecs();

	/**
	 * 
	 * @return the activity data aggregated per time slot over the asked for time interval
	 */
	public ActivitySlotSummary[] activitySlotArray();

	/**
	 * Aerobic steps are reported apart from totalSteps().
	 */
	public int totalAerobicSteps();

	public int totalSteps();


}
