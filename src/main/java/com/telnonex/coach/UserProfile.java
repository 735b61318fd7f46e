/*
 * Holds a user's weight, height, birth time in milliseconds and sex as immutable public fields,
 * and derives an approximate age from the current clock.
 */
package com.telnonex.coach;

public class UserProfile {

	public final double weightKg;
	public final double heightMeters;
	public final long birthDateUTCMSecs;
	public final boolean isFemale;

	public UserProfile(double weightKg, double heightMeters, long birthDateUTCMSecs, boolean isFemale)
	{
		this.weightKg = weightKg;
		this.heightMeters = heightMeters;
		this.birthDateUTCMSecs = birthDateUTCMSecs;
		this.isFemale = isFemale;
	}

    public int getAgeInYearsFromNow()
    {
    	long msecOffMilliseconds = System.currentTimeMillis();
    	long msecDifference = msecOffMilliseconds - birthDateUTCMSecs;
    	long secondsDifference = msecDifference / 1000L;
    	// A 365.25-day year is 31,557,600 seconds; integer division truncates, so 29.9 elapsed
    	// years reports 29.
    	int secondsInAYear = Math.round(60.0F * 60.0F * 24.0F * 365.25F);
    	return (int) (secondsDifference / secondsInAYear);
    }

}
