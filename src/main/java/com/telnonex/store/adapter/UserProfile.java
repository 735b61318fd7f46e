/*
 * Adapts a stored user profile to the band's profile interface, reading and writing the wrapped
 * record in place. Height is converted between the record's centimetres and the interface's
 * metres, and the sync check asks the shared activity store.
 */
package com.telnonex.store.adapter;

import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;

public class UserProfile implements com.telnonex.band.UserProfile {

    private final com.telnonex.data.UserProfile _rec;

    public UserProfile(com.telnonex.data.UserProfile rec) {
        _rec = rec;
    }

    /**
     * Example: 175 cm returns 1.75 m.
     */
    @Override
    public double heightMeters() {
        return _rec.heightCm()/100.0;
    }

    @Override
    public int birthDate() {
        return _rec.birthTime();
    }

    @Override
    public double weightKg() {
        return _rec.weightKg();
    }

    @Override
    public boolean isFemale() {
        return _rec.isFemale();
    }

    /**
     * Example: 1.75 m is stored as 175.0 cm.
     */
    @Override
    public void setHeightMeters(double heightMeters) {
        _rec.setHeightCm(heightMeters*100.0);
    }

    @Override
    public void setBirthDate(int epochTimeSecs) {
        _rec.setBirthTime(epochTimeSecs);
    }

    @Override
    public void setWeightKg(double weightKg) {
        _rec.setWeightKg(weightKg);
    }

    @Override
    public void setIsFemale(boolean isFemale) {
        _rec.setIsFemale(isFemale);
    }

	/**
	 * Reports the store's generatorsCalDirty flag, which is the same for every profile.
	 */
	@Override
	public boolean needsSync() {
	    ActivityStore2 db = ActivityStore2.getInstance();
	    return new DataAccessManager(db).generatorsCalDirty();
	}

	/**
	 * Returns the wrapped record, which already holds every change made through the setters.
	 */
	public com.telnonex.data.UserProfile asUserStoreObject() {
		return _rec;
	}
}
