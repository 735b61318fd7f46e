/*
 * Getter/setter contract for sleep goal settings: aerobic steps, three completion thresholds,
 * sleep seconds, a GoalType, and a start and stop time. needsSync reports whether pending changes
 * still have to reach the band.
 */
package com.telnonex.band;

import com.telnonex.band.DataFormat.GoalType;

public interface SleepConfig
{
	public abstract int aerobicSteps();
	public abstract void setAerobicSteps(int aerobicSteps);
	public abstract int completedThreshold();
	public abstract void setCompletedThreshold(int completedThreshold);
	public abstract int majorityCompleteThreshold();
	public abstract void setMajorityCompleteThreshold(int majorityCompleteThreshold);
	public abstract int partialCompleteThreshold();
	public abstract void setPartialCompleteThreshold(int partialCompleteThreshold);
	public abstract int sleepSecs();
	public abstract void setSleepSecs(int sleepSecs);
	
	/**
	 * @return the type of the user goal
	 */
	public abstract GoalType type();
	public abstract void setType( GoalType type );
	/**
	 * Start and stop are kept as minutes past midnight, so a window that crosses midnight has a
	 * stop value below its start.
	 */
	public abstract int startTimeMinsPastMidnight();
	public abstract void setStartTimeMinsPastMidnight(int startTimeMinsPastMidnight);
	public abstract int stopTimeMinsPastMidnight();
	public abstract void setStopTimeMinsPastMidnight(int stopTimeMinsPastMidnight);
	
	public abstract boolean needsSync( );

}
