/*
 * Presents one stored daily activity record through the band's ActivitySummary2 interface. The
 * constructor caches the GMT day bounds, time-zone offsets and goal completion percentage, and
 * most getters read the record live. add() merges other summaries into the same record, changing
 * it in place. Slot breakdowns are bucketed by the DayActivityReader at a requested resolution and
 * wrapped as ActivitySlotSummary with ActivitySlotWrapper slots.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivitySummary4;
import com.telnonex.data.DayActivityReader;
import com.telnonex.data.TimeZoneAbbrev;
import com.telnonex.data.ActivityBucketizer.BucketSummary;

import java.util.List;

public class DailySummaryAdapter
		implements com.telnonex.band.ActivitySummary2
{
	private com.telnonex.data.ActivitySummary _rec;
	private int _bandTimeZone;
	private int _bandTimeZoneEnd;
	private int _startDateGMT;
	private int _endDateGMT;
	private double _percentGoalCompleted;
	private DayActivityReader _singleDaily;

	public DailySummaryAdapter(com.telnonex.data.ActivitySummary rec, DatabaseImpl store) {
		// A reader for the record's own day in host-local time, the mode timeMode() reports here.
		this(rec, store, DayActivityReader.create(store.astore(), rec.header.year, rec.header.month, rec.header.day, TimeZoneAbbrev.HLT));
	}

	public DailySummaryAdapter(com.telnonex.data.ActivitySummary rec, DatabaseImpl store,
							   DayActivityReader singleDaily) {
		// Either constructor fails with AssertionError on a null store.
		if (store == null) {
			throw new AssertionError();
		}

		_rec = rec;

		_startDateGMT = (int) _rec.header.dayStartGmtSecs;
		_endDateGMT = (int) _rec.header.dayEndGmtSecs;
		_bandTimeZone = _rec.header.offsetFromGmtSecsStart;
		_bandTimeZoneEnd = _rec.header.offsetFromGmtSecsEnd;

		double currentProgress = 0;
		double totalGoal = 0;

		// Progress is the total that matches the goal type; any other type leaves progress at 0,
		// so the percentage is 0.
		switch (_rec.goal.type()) {
			case DISTANCE:
				currentProgress = _rec.totalDistance;
				break;
			case CALORIES:
				currentProgress = _rec.totalCalories;
				break;
			case STEPS:
				currentProgress = _rec.totalSteps;
				break;
			default:
				break;
		}

		totalGoal = _rec.goal.thresholdCompleted();

		// Example: a 10000-step goal with 7500 steps gives 75.0. A zero threshold yields 0 rather
		// than Infinity or NaN.
		if (totalGoal != 0)
			_percentGoalCompleted = (currentProgress * 100.0) / totalGoal;
		else
			_percentGoalCompleted = 0;

		_singleDaily = singleDaily;
	}

	public int startDateGMT() {
		return _startDateGMT;
	}

	public int endDateGMT() {
		return _endDateGMT;
	}

	public int bandTimeZone() {
		return _bandTimeZone;
	}

	public int bandTimeZoneEnd() {
		return _bandTimeZoneEnd;
	}

	public int totalSteps() {
		return _rec.totalSteps;
	}

	public int totalAerobicSteps() {
		return _rec.totalAerobicSteps;
	}

	public double totalDistanceMeters() {
		return _rec.totalDistance;
	}

	public double totalKiloCalories() {
		return _rec.totalCalories;
	}

	public double totalKiloCaloriesRMR() {
		return _rec.totalCaloriesRMR;
	}

	public int totalActiveTimeSecs() {
		return (int) _rec.totalActiveTime;
	}

	public int totalFiveMinuteActiveHours() {
		return _rec.fiveMinActiveHours;
	}

	public int aerobicStepsGoal() {
		return _rec.goal.aerobicSteps();
	}

	public com.telnonex.band.DataFormat.GoalType userGoalType() {
		return com.telnonex.band.DataFormat.GoalType.fromValue(_rec.goal.type().value());
	}

	public int userGoalThreshold() {
		return _rec.goal.thresholdCompleted();
	}

	public double percentGoalCompleted() {
		return _percentGoalCompleted;
	}

	public int activityMinutesHigh() {
		return _rec.minutesActivityHigh;
	}

	public int activityMinutesLow() {
		return _rec.minutesActivityLow;
	}

	/**
	 * Widens the date range to the earliest start and the latest end, then adds each summary's
	 * totals into the wrapped record. The aerobic steps goal is summed, not averaged.
	 */
	public void add(List<com.telnonex.band.ActivitySummary2> summaries) {
		for (com.telnonex.band.ActivitySummary2 s2 : summaries) {
			if (s2.startDateGMT() < startDateGMT())
				_startDateGMT = s2.startDateGMT();
			if (s2.endDateGMT() > endDateGMT())
				_endDateGMT = s2.endDateGMT();
			_rec.totalSteps += s2.totalSteps();
			_rec.totalAerobicSteps += s2.totalAerobicSteps();
			_rec.totalDistance += s2.totalDistanceMeters();
			_rec.totalCalories += s2.totalKiloCalories();
			_rec.totalCaloriesRMR += s2.totalKiloCaloriesRMR();
			_rec.totalActiveTime += s2.totalActiveTimeSecs();
			_rec.fiveMinActiveHours += s2.totalFiveMinuteActiveHours();
			_rec.goal.setAerobicSteps(_rec.goal.aerobicSteps() + s2.aerobicStepsGoal());
			_rec.goal.setThresholdCompleted(_rec.goal.thresholdCompleted() + s2.userGoalThreshold());
			_rec.minutesActivityHigh += s2.activityMinutesHigh();
			_rec.minutesActivityLow += s2.activityMinutesLow();
		}
		// Turns the summed thresholds into their average over this record plus the merged ones,
		// using integer division. Example: 10000 + 8000 + 8000 over 3 gives 8666. With an empty
		// list it divides by 1, so the threshold is unchanged.
		_rec.goal.setThresholdCompleted(_rec.goal.thresholdCompleted() / (summaries.size() + 1));
	}

	/**
	 * Maps the reader's time-zone abbreviation to the band's time mode; with no reader it reports
	 * host-local time.
	 */
	public com.telnonex.band.DataFormat.TimeMode timeMode() {
		if (_singleDaily == null) {
			return TimeMode.HOST_LOCAL;
		}

		switch (_singleDaily.timeMode()) {
			case UTC:
				return TimeMode.UTC;
			case BLT:
				return TimeMode.BAND_LOCAL;
			case HLT:
				return TimeMode.HOST_LOCAL;
			default:
				return null;
		}
	}

	@Override
	public com.telnonex.band.ActivityTotals slotSummaryUsingSecondsPerSlot(int s) {
		return slotSummaryUsingSingleDaily(s);
	}

	/**
	 * slotsAtResolution fills totals as an out parameter and returns the buckets; when it returns
	 * null, this method returns null too.
	 */
	com.telnonex.band.ActivityTotals slotSummaryUsingSingleDaily(int resolutionSeconds) {
		com.telnonex.band.ActivityTotals retval = null;
		ActivitySummary4 totals = new ActivitySummary4();
		BucketSummary bucketSummary = _singleDaily.slotsAtResolution(resolutionSeconds, totals);
		if (bucketSummary != null) {
			com.telnonex.band.ActivitySlotSummary[] slotArray = new com.telnonex.band.ActivitySlotSummary[bucketSummary.bucketArray.length];
			for (int i = 0; i < bucketSummary.bucketArray.length; i++) {
				// The cast requires createWithBucket to return an ActivitySlotWrapper, otherwise
				// it throws ClassCastException.
				slotArray[i] = (ActivitySlotWrapper) TimedLocationSample.createWithBucket(bucketSummary.bucketArray[i]);
			}
			ActivitySlotSummary aSum = ActivitySlotSummary.createWithResolutionAndTotals(resolutionSeconds, totals);
			// The span counts both end points: start 0 and end 86399 give 86400 seconds; an end at
			// or before the start gives 0.
			int numSecs = (bucketSummary.endTime > bucketSummary.startTime ? (int) (bucketSummary.endTime - bucketSummary.startTime + 1) : 0);
			aSum.setSlots(slotArray);
			aSum.setTotalSeconds(numSecs);
			retval = aSum;
		}

		return retval;

	}

}
