/*
 * Exposes a fixed set of activity totals and a list of recordings through the RecordingGroup
 * interface. The same AggregateTotals object goes to the superclass and is kept here. Each getter
 * reads one of its fields, and recordings() returns the stored array as given.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.RecordingGroup;
import com.telnonex.data.AggregateTotals;

public class RecordingsSummary extends SessionSummary implements RecordingGroup
{
	public RecordingsSummary( ActivitySummary[] 	s, 	AggregateTotals totals)
	{
		super(totals);
		_totals = totals;
		_recordings = s;
	}

	public double totalDistanceMeters() {
		return _totals.totalDistanceM;
	}

	public double totalCalibratedDistanceMeters() {
		return _totals.totalCalibratedDistanceM;
	}

	public double totalKiloCalories() {
		return _totals.totalKiloCalories;
	}

	public int totalActiveTimeSecs() {
		// The narrowing cast drops any fractional part of the stored active time; the same applies
		// to the longest duration below.
		return (int)_totals.totalActiveTime;
	}

	public int totalSteps() {
		return _totals.totalSteps;
	}

	public double longestDistanceMeters() {
		return _totals.longestDistanceM;
	}

	public int longestRecordingDuration() {
		return (int)_totals.longestDurationSecs;
	}

	public ActivitySummary[] recordings() {
		return _recordings;
	}
	
	private final AggregateTotals _totals;
	private final ActivitySummary[] _recordings;
}
