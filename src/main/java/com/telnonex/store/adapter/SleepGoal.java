/*
 * Exposes a stored ActivityWindow as the band-side SleepConfig. Getters and setters forward to the
 * window, and the setters only change it in memory. The goal type is translated between GoalType
 * and MeasureType by numeric value, and needsSync ignores the window and asks a DataAccessManager
 * over the ActivityStore2 instance whether generator goals are dirty.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DataFormat.GoalType;
import com.telnonex.band.SleepConfig;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.ActivityWindow;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.MeasureType;

public class SleepGoal implements SleepConfig {
		
	@Override
	public GoalType type() {
		// GoalType and MeasureType are matched by numeric value, so the two enums must share
		// numbers.
		return GoalType.fromValue(_rec.type().value());
	}

	@Override
	public int startTimeMinsPastMidnight() {
		return _rec.startTimeMins();
	}

	@Override
	public int stopTimeMinsPastMidnight() {
		return _rec.stopTimeMins();
	}

	@Override
	public int partialCompleteThreshold() {
		return _rec.thresholdPartialComplete();
	}

	@Override
	public int majorityCompleteThreshold() {
		return _rec.thresholdMajorityComplete();
	}

	@Override
	public int completedThreshold() {
		return _rec.thresholdCompleted();
	}

	@Override
	public int aerobicSteps() {
		return _rec.aerobicSteps();
	}

	@Override
	public int sleepSecs() {
		return _rec.sleepSecs();
	}

	@Override
	public void setType(GoalType type) {
		// Reverse of the mapping in type(), again by numeric value.
		_rec.setType(MeasureType.fromValue(type.value()));
	}

	@Override
	public void setStartTimeMinsPastMidnight(int startTimeMinsPastMidnight) {
		_rec.setStartTimeMins(startTimeMinsPastMidnight);
	}

	@Override
	public void setStopTimeMinsPastMidnight(int stopTimeMinsPastMidnight) {
		_rec.setStopTimeMins(stopTimeMinsPastMidnight);
	}

	@Override
	public void setPartialCompleteThreshold(int partialCompleteThreshold) {
		_rec.setThresholdPartialComplete(partialCompleteThreshold);
	}

	@Override
	public void setMajorityCompleteThreshold(int majorityCompleteThreshold) {
		_rec.setThresholdMajorityComplete(majorityCompleteThreshold);
	}

	@Override
	public void setCompletedThreshold(int completedThreshold) {
		_rec.setThresholdCompleted(completedThreshold);
	}

	@Override
	public void setAerobicSteps(int aerobicSteps) {
		_rec.setAerobicSteps(aerobicSteps);
	}

	@Override
	public void setSleepSecs(int sleepSecs) {
		_rec.setSleepSecs(sleepSecs);
	}

	@Override
	public boolean needsSync() {
		ActivityStore2 store = ActivityStore2.getInstance();
		// A new DataAccessManager is built per call, and the result does not depend on _rec.
		return (new DataAccessManager(store)).generatorsGoalDirty();
	}

	private final ActivityWindow _rec;

	public SleepGoal(ActivityWindow actWin) {
		_rec = actWin;	
	}

	/**
	 * Returns the same wrapped window, so setter changes are visible to whoever stores it.
	 */
	public ActivityWindow asUserStoreObject() {
		return _rec;
	}

}
