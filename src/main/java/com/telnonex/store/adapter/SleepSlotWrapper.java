/*
 * Wraps one sleep statistics sample as a band sleep slot, reusing the base class for time and
 * location and converting the sleep stage once at construction.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.SleepStage;
import com.telnonex.band.SleepSlot;
import com.telnonex.data.SleepStats;

public class SleepSlotWrapper extends TimedLocationSample implements SleepSlot {

	private final SleepStage _sleepType;
	
	public SleepSlotWrapper(SleepStats dataPoint) {
		super(dataPoint);
		// AWAKE, LIGHT and DEEP map one to one; any other stage, null included, becomes UNDEF.
		_sleepType = (dataPoint.sleepType == com.telnonex.common.SleepStage.AWAKE ? SleepStage.AWAKE : 
			(dataPoint.sleepType == com.telnonex.common.SleepStage.LIGHT ? SleepStage.LIGHT : 
				(dataPoint.sleepType == com.telnonex.common.SleepStage.DEEP ? SleepStage.DEEP : SleepStage.UNDEF)));
	}

	@Override
	public SleepStage sleepType() {
		return _sleepType;
	}

}
