package com.telnonex.data;

/** Summary totals and per-day statistics over a span of activity data. */
public final class ActivitySummary3 {
	/** GMT timestamp of the earliest activity data available. */
	public int tEarliestDataGmt;
	/** GMT timestamp of the most recent activity data available. */
	public int tMostRecentDataGmt;

	/** Number of days that have data. */
	public int nDaysWithData;
	/** Total, and average, maximum and minimum per day, of active time. */
	public int nActiveTimeTotal, nAvgActiveTimeDay, nMaxActiveTimeDay, nMinActiveTimeDay;
	/** Total, and average, maximum and minimum per day, of steps. */
	public int nStepsTotal, nAvgStepsDay, nMaxStepsDay, nMinStepsDay;

	/** Total distance. */
	public double fDist;
	/** Average, maximum and minimum distance per day. */
	public double fAvgDistDay, fMaxDistDay, fMinDistDay;

	/** Total calories and total resting (RMR) calories. */
	public double fKCals, fRMRCals;
	/** Average, maximum and minimum calories per day. */
	public double fAvgKCalsDay, fMaxKCalsDay, fMinKCalsDay;
	/** Average, maximum and minimum resting (RMR) calories per day. */
	public double fAvgRMRCalsDay, fMaxKRMRCalsDay, fMinKRMRCalsDay;
}
