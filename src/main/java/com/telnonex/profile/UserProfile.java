/*
 * Declares a user's weight, height, sex, age, table version, adjustment state and calibration
 * entries for step calibration.
 */
package com.telnonex.profile;

public interface UserProfile {
	
	public abstract byte getTableVersion();
	
	public abstract boolean isAdjusted();
	
	public abstract int getWeight();
	
	public abstract int getHeight();
	
	public abstract boolean isFemale();
	
	public abstract int getAge();
	
	public abstract CalibrationEntry[] getEntries();
}
