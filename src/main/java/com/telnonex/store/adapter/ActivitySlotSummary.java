/*
 * Activity totals for one slot resolution, built from ActivitySummary4 totals through the static
 * factory. The constructor copies the totals, derives average speed and sets the minute split to
 * zero. setTotalSeconds() then fills the no, low and high activity minutes from the active time
 * and the aerobic share of steps. Slots are set directly, or loaded once from the delegate when
 * first asked for.
 */
package com.telnonex.store.adapter;

public class ActivitySlotSummary
	extends SummaryBase
	implements com.telnonex.band.ActivityTotals
{
	private int _totalSteps;
	private int _totalActivityTypeSummary;
	/**
	 * Active time in seconds; setTotalSeconds() divides it by 60 to get minutes.
	 */
	private int _totalActiveTime;
	private int _totalSeconds;
	private double _totalKiloCalories;
	private double _totalKiloCaloriesRMR;
	private double _totalDistanceMeters;
	private int _totalAerobicSteps;
	private double _avgSpeedMetersSecond;
	/**
	 * These three minute counts stay 0 until setTotalSeconds() runs.
	 */
	private int _minutesNoActivity;
	private int _minutesLowActivity;
	private int _minutesHighActivity;
	private com.telnonex.band.ActivitySlotSummary[] _activitySlotArray;

	public void setSlots(com.telnonex.band.ActivitySlotSummary[] res) {
		_activitySlotArray=res;
	}

	/**
	 * Example: active time 1200 s is 20 min; 250 aerobic of 1000 steps gives a ratio of 0.25, so
	 * high is 5 and low is 15; with 3600 s in total, idle is 60 - 20 = 40.
	 */
	public void setTotalSeconds(int seconds) {
		_totalSeconds=seconds;
		
		// split active time by the ratio of aerobic steps
		double activeTimeSecs = (double) _totalActiveTime;
		// After this division activeTimeSecs holds minutes, and the lines below use it as minutes.
		activeTimeSecs = activeTimeSecs/60.0;	//seconds to minutes
		double totalAerobicMinutes    = 0;
		
		// With no steps the aerobic share is undefined, so all active time counts as low activity.
		if ( _totalSteps != 0)
		{
			double stepsAerobicRatio = (double)_totalAerobicSteps/(double)_totalSteps;
			totalAerobicMinutes = stepsAerobicRatio * activeTimeSecs;
		}
		double totalNonAerobicMinutes = activeTimeSecs - totalAerobicMinutes;

		double totalMinutes = (double) _totalSeconds;
		totalMinutes = totalMinutes/60.0;
		double idleMinutes = totalMinutes - activeTimeSecs;
		
		// Adding 0.5 before the int cast rounds non-negative values to the nearest minute, e.g.
		// 14.6 becomes 15.
		_minutesLowActivity  = (int) (totalNonAerobicMinutes + 0.5); // Round to nearest
		_minutesHighActivity = (int) (totalAerobicMinutes + 0.5);
		_minutesNoActivity   = (int) (idleMinutes + 0.5);
	}

	public double totalDistanceMeters() { return _totalDistanceMeters; }
	public double totalKiloCalories() { return _totalKiloCalories; }
	public double totalKiloCaloriesRMR() { return _totalKiloCaloriesRMR; }
	public double avgSpeedMetersSecond() { return _avgSpeedMetersSecond; }
	public int totalSteps() { return _totalSteps; }
	public int totalActivityTypeSummary() { return _totalActivityTypeSummary; }
	public int totalAerobicSteps() { return _totalAerobicSteps; }

	public int totalSecs() { return _totalSeconds; }
	public int minutesLowActivity() { return _minutesLowActivity; }
	public int minutesHighActivity() { return _minutesHighActivity; }
	public int minutesNoActivity() { return _minutesNoActivity; }

	public com.telnonex.band.ActivitySlotSummary[] activitySlotArray() {
		// Loaded only when no slots are set and a delegate exists; the result is kept for later
		// calls. Without a delegate the method returns null.
		if (_activitySlotArray==null && delegate()!=null) {
			_activitySlotArray=(com.telnonex.band.ActivitySlotSummary[])delegate().loadSlotsForSummary(this);
		}
		return _activitySlotArray;
	}
	
	public int activeTime() {
		return _totalActiveTime;
	}

	public static ActivitySlotSummary createWithResolutionAndTotals(int resolutionSeconds,
	                                                                com.telnonex.data.ActivitySummary4 totals)
	{
		return new ActivitySlotSummary(resolutionSeconds,totals);

	}
    /**
     * Example: 3000 m over 1200 s of active time gives 2.5 m/s; zero distance or zero active time
     * gives 0.0.
     */
    protected ActivitySlotSummary(int resolutionSeconds,
								 com.telnonex.data.ActivitySummary4 totals)
	{
		super(resolutionSeconds);
		// The cast narrows the active time to int before the speed division below uses it.
		_totalActiveTime=(int)totals.totalActiveTime;
		_totalDistanceMeters=totals.totalDistanceM;
		_totalKiloCalories=totals.totalKiloCalories;
		_totalKiloCaloriesRMR=totals.totalKiloCaloriesRMR;
		_totalSteps=totals.totalSteps;
		_totalActivityTypeSummary = totals.totalActivityTypeSummary;
		_totalAerobicSteps = totals.totalAerobicSteps; 
		_avgSpeedMetersSecond=(_totalDistanceMeters==0 || _totalActiveTime==0)? 0.0 : _totalDistanceMeters/_totalActiveTime;
		
		_totalSeconds = 0;
		_minutesNoActivity = 0;
		_minutesLowActivity = 0;
		_minutesHighActivity = 0;
				
		_activitySlotArray=null;
	}
}
