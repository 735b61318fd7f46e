/*
 * Declares one callback that loads time samples for a given slot timing.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.SlotTiming;
import com.telnonex.band.TimeInfo;

public interface Summarizable {
	public TimeInfo[] loadSlotsForSummary(SlotTiming tt);
}
