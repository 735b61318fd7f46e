package com.telnonex.data;

import com.telnonex.common.SleepStage;

/**
 * Sleep stage and the seconds spent in light, deep and awake sleep.
 */
public class SleepStats extends LocationRecord
{
	/**
	 * Stage for this record; the counters hold seconds per stage.
	 */
	public SleepStage sleepType;
	public int secondsSleepLight;
	public int secondsSleepDeep;
	public int secondsSleepAwake;
}
