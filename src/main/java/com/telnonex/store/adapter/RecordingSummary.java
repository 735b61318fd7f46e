/*
 * Pairs an array of sleep recordings with session totals, passing the totals to the base session
 * summary and returning the array as given.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.SleepRecording;
import com.telnonex.data.AggregateTotals;

public class RecordingSummary extends SessionSummary implements com.telnonex.band.RecordingSummary {

	private final SleepRecording[] _recordings;

	public RecordingSummary(SleepRecording[] records, AggregateTotals agg) {
		super(agg);
		_recordings = records;
	}
	
	@Override
	public SleepRecording[] recordings() {
		return _recordings;
	}

}
