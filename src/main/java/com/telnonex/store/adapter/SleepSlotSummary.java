/*
 * Holds a sleep slot summary: per-stage sleep totals, time to sleep, slot length via the base
 * class and an optional slot array. Instances come only from create, and the slot array stays null
 * until setSlots is called.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.SleepSlot;

public class SleepSlotSummary extends SummaryBase implements com.telnonex.band.SleepSlotSummary {

	private final int _totalSleepSecondsLight;
	private final int _totalSleepSecondsDeep;
	private final int _totalSleepSecondsAwake;
	private final int _timeToSleep;
	private SleepSlot[] _sleepSlotArray;
	
	/**
	 * Replaces the array reference; SleepRecordingAdapter calls this right after create.
	 */
	public void setSlots(SleepSlot[] slots) {
		_sleepSlotArray = slots;
	}

	@Override
	public int timeToSleepSecs() {
		return _timeToSleep;
	}

	@Override
	public int totalSleepSecsLight() {
		return _totalSleepSecondsLight;
	}

	@Override
	public int totalSleepSecsDeep() {
		return _totalSleepSecondsDeep;
	}

	@Override
	public int totalSleepSecsAwake() {
		return _totalSleepSecondsAwake;
	}

	@Override
	public SleepSlot[] sleepSlotArray() {
		return _sleepSlotArray;
	}

	/**
	 * The first argument is the slot length in seconds stored by SummaryBase; the rest are the
	 * light, deep and awake totals and time to sleep.
	 */
	public static com.telnonex.band.SleepSlotSummary create(int lcslotTimingSecs, int totalSleepLightSec, int totalSleepDeepSec, int totalSleepAwakeSec, int lctimeToSleepSecs) {
		return new SleepSlotSummary(lcslotTimingSecs, totalSleepLightSec, totalSleepDeepSec, totalSleepAwakeSec, lctimeToSleepSecs);
	}
	
	/**
	 * Private, so create is the only way to build one.
	 */
	private SleepSlotSummary(int lcslotTimingSecs, int totalSleepLightSec, int totalSleepDeepSec, int totalSleepAwakeSec, int lctimeToSleepSecs) {
		super(lcslotTimingSecs);
		_totalSleepSecondsLight = totalSleepLightSec;
		_totalSleepSecondsDeep = totalSleepDeepSec;
		_totalSleepSecondsAwake = totalSleepAwakeSec;
		_timeToSleep = lctimeToSleepSecs;
		_sleepSlotArray = null;
	}
}
