/*
 * Copies an AggregateTotals into a fixed time range. The constructor takes the first start, the
 * last end and the first GMT offset, narrowing the times to int, and the getters return those
 * copies.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.BandTimeRange;
import com.telnonex.data.AggregateTotals;

public class SessionSummary implements BandTimeRange {
	
	@Override
	public int startDateGMT() {
		return _startDateGMT;
	}

	@Override
	public int endDateGMT() {
		return _endDateGMT;
	}

	@Override
	public int bandTimeZone() {
		return _bandTimeZone;
	}

	private final int _startDateGMT;
	private final int _endDateGMT;
	private final int _bandTimeZone;

	SessionSummary(AggregateTotals aggregateTotals) {
		_startDateGMT = (int) aggregateTotals.firstTimeStart;
		_endDateGMT = (int) aggregateTotals.lastTimeEnd;
		_bandTimeZone = aggregateTotals.firstGmtOffset;
	}
}
