/*
 * Holds totals and counts for a night's sleep, keyed by a DayRecord header, with the sleep-score
 * components kept private. Callers such as the nap calculator add straight into the public
 * counters, so they need a fresh or reset instance before summing.
 */
package com.telnonex.data;

public class NightlySleepSummary
{
/**
 * Final and created once in the constructor; reset clears it in place instead of replacing it.
 */
public final DayRecord header;
	
	private int sleepScore;
	
	private byte sleepScoreTotalComponent;
		
	private byte sleepScoreQualityComponent;
	
	private byte sleepScoreRatioComponent;

	public int totalSleepSeconds;
	
	public int totalSecondsLight;
	
	public int totalSecondsDeep;
	
	public int totalSecondsAwake;
	
	public int sleepGoalSeconds;
	
	public int totalSleepRecordings;
	
	public int averageTimeToSleepSeconds;
	
	public int deepToLightTransitions;
	
	public int lightToDeepTransitions;
	
	public int sleepToAwakeTransitions;
	
	public int awakeToSleepTransitions;

	public NightlySleepSummary()
	{
		header = new DayRecord();
	}

	/**
	 * Prints only the header's identity and date fields and the sleep score, not the counters.
	 */
	public String toString()
	{
		return (new StringBuilder (getClass().getName() + " with: " )).append
		( "\n\tid = " + header.id ).append
		( "\n\tuserId = " + header.userId ).append
		( "\n\tyear = " + (int) header.year ).append
		( "\n\tmonth = " + (int) header.month ).append
		( "\n\tday = " + (int) header.day ).append
		( "\n\tsleepScore = " + sleepScore ).toString();
	}

	public void reset()
	{
		header.reset();

		this.sleepScore= 0;
		
		this.sleepScoreTotalComponent= 0;
		this.sleepScoreQualityComponent= 0;
		this.sleepScoreRatioComponent= 0;

		this.totalSleepSeconds= 0;
		this.totalSecondsLight= 0;
		this.totalSecondsDeep= 0;
		this.totalSecondsAwake= 0;
		this.sleepGoalSeconds= 0;
		this.totalSleepRecordings= 0;
		this.deepToLightTransitions= 0;
		this.lightToDeepTransitions= 0;
		this.sleepToAwakeTransitions= 0;
		this.awakeToSleepTransitions= 0;
		this.averageTimeToSleepSeconds= 0;
	}
}
