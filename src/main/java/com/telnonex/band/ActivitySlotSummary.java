package com.telnonex.band;

/**
 * Time bounds come from TimeInfo. speedMetersSecond averages over activeTimeSecs only, not the
 * full slot length.
 */
public interface ActivitySlotSummary extends TimeInfo {
	
	/**
	 * @return total distance in meters for this time slot period
	 */
	public double distanceMeters();

	/**
	 * @return number of wall clock seconds where speed was non-zero
	 */
	public int activeTimeSecs();

	/**
	 * @return speed in meters per second (average over active time of this slot 
	 *         - i.e., does not include non-active time)
	 */
	public double speedMetersSecond();

	/**
	 * @return kcal burned during just this slot.
	 */
	public double kiloCalories();

	/**
	 * @return a 32-bit bit-field summarizing the activity states seen in this slot
	 */
	public int activityTypeSummary();

	/**
	 * @return number of kcal burned during rest (just RMR based value)
	 */
	public double kiloCaloriesRMR();

	
	/**
	 * @return the number of steps for this time slot 
	 */
	public int steps();
	
	/**
	 * @return whether this time slot was aerobic
	 */
	public boolean aerobic();

}
