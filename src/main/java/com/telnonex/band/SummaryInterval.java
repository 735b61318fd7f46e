/*
 * Maps four summary granularities to fixed int codes and looks an interval up from its code.
 */
package com.telnonex.band;

import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;

public enum SummaryInterval implements IntValued
{
	MINUTE(0), HOUR(1), PROGRESS(2), DAY(3);
	private final int value;
	/**
	 * Filled on the first fromValue call, so values() is not rebuilt on every lookup.
	 */
	private static SummaryInterval[] values = null;
	
	private SummaryInterval(int value) {
		this.value = value;
	}

	public int value() {
		return this.value;
	}
	
	/**
	 * The match for the code is delegated to ValueFinder over the cached array.
	 */
	static public SummaryInterval fromValue(int value) {
		if (values == null) {
			values = SummaryInterval.values();
		}
		return ValueFinder.findValue(values, value);
	}
}
