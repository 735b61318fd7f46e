/*
 * Wraps a stored DurationSettings record as the band-side DurationSettings. Each getter and setter
 * forwards to the wrapped record without persisting it, while needsSync ignores the record and
 * asks a DataAccessManager over the ActivityStore2 instance whether the generators' nap settings
 * are dirty.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.DurationSettings;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;

public class NapGoal implements DurationSettings {
	
	@Override
	public boolean useMXCalculatedOptimalDuration() {
		return _rec.useCalculatedDuration();
	}
	@Override
	public int defaultDurationSecs() {
		return _rec.defaultDurationSecs();
	}
	@Override
	public int maxDurationSecs() {
		return _rec.maxDurationSecs();
	}
	@Override
	public int mxCalculatedDurationSecs() {
		return _rec.calculatedDurationSecs();
	}
	@Override
	public void setUseMXCalculatedOptimalDuration(
			boolean useMXCalculatedOptimalDuration) {
		_rec.setUseCalculatedDuration(useMXCalculatedOptimalDuration);
	}
	@Override
	public void setDefaultDurationSecs(int defaultDurationSecs) {
		_rec.setDefaultDurationSecs(defaultDurationSecs);
	}
	@Override
	public void setMaxDurationSecs(int maxDurationSecs) {
		_rec.setMaxDurationSecs(maxDurationSecs);
	}
	@Override
	public boolean needsSync() {
		ActivityStore2 store = ActivityStore2.getInstance();
		// A new DataAccessManager is built on each call, and the answer does not depend on _rec.
		return new DataAccessManager(store).generatorsNapDirty();	
	}
	private final com.telnonex.data.DurationSettings _rec;

	public NapGoal(com.telnonex.data.DurationSettings durSettings) {
		_rec = durSettings;
	}

	/**
	 * Returns the wrapped object itself, so changes made through the setters show up in it.
	 */
	public com.telnonex.data.DurationSettings asUserStoreObject() {
		return _rec;
	}
}
