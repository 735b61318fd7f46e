/*
 * Holds a user's body and identity data, with height and weight each stored in both metric and
 * imperial units. Every height or weight setter writes both fields, so the pair stays consistent
 * with whichever unit was set last. Birth time is in seconds since the epoch, and age comes from
 * dividing the elapsed seconds by 31556926, about 365.24 days.
 */
package com.telnonex.data;

/**
 * Class for storing user profile data 
 */
public class UserProfile 
{
    private double heightCm;
    private double heightInches;
    private long birthTime;		// since Epoch time in seconds
    private double weightKg;
    private double weightPounds;
    private boolean isFemale;
    private String displayName;
    private String teamName;

    /**
     * The defaults give 182.88 cm, which the setter turns into 72.00 inches, and 83.9146 kg, about
     * 185 pounds; the display and team names stay null.
     */
    public UserProfile()
    {
    	//	reasonable defaults
    	setHeightCm(182.88);
    	setBirthTime(548121600L);//UTC 1987-05-16
    	setWeightKg(83.9146);
    	setIsFemale(false);
    }
    
    public double heightCm()
    {
        return heightCm;
    }

    public double heightInches()
    {
        return heightInches;
    }

    /**
     * Returns the stored seconds narrowed to int.
     */
    public int birthTime()
    {
        return (int)birthTime;
    }

    public double weightKg()
    {
        return weightKg;
    }

    public double weightPounds()
    {
        return weightPounds;
    }

    public boolean isFemale()
    {
        return isFemale;
    }

    public String displayName()
    {
        return displayName;
    }

    public String teamName()
    {
        return teamName;
    }
    
    public void setIsFemale(boolean isFemale)
    {
        this.isFemale = isFemale;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public void setTeamName(String teamName)
    {
    	this.teamName = teamName;
    }

    public int age()
    {
    	// Gives whole years, truncated: someone born 946707780 seconds ago (30 * 31556926) is 30,
    	// and one second less gives 29.
    	return (int) (((System.currentTimeMillis() / 1000L) - this.birthTime) / 31556926L);
    }

    public void setHeightCm(double cm)
	{
		this.heightCm = cm;
		// Both units are kept, and converting back with 2.54 may not give the original value
		// exactly, which matters because equals compares doubles exactly.
		this.heightInches = cm * 0.393701;
	}

	public void setHeightInches(double inches)
	{
		this.heightInches = inches;
		this.heightCm = inches * 2.54;
	}

	public void setBirthTime(long birthTime)
	{
		// Birth times later than the current second are rejected with AssertionError; setAge makes
		// no such check.
		if ( birthTime > (System.currentTimeMillis() / 1000L) )
	   	   throw new AssertionError();
		this.birthTime = birthTime;
	}

	public void setAge(int age)
	{
		// The inverse of age(): setAge(30) sets birthTime to now minus 946707780 seconds, so age()
		// returns 30 until another year passes.
		this.birthTime = (int) ((System.currentTimeMillis() / 1000L) - (age * 31556926L));
	}
	
	public void setWeightKg(double weightKg)
	{
		this.weightKg = weightKg;
		this.weightPounds = weightKg * 2.20462;
	}

	public void setWeightPounds(double weightPounds)
	{
		this.weightPounds = weightPounds;
		this.weightKg = weightPounds * 0.453592;
	}

    public String toString()
    {
        return (new StringBuilder (getClass().getName() + " with: " )).append
            ( "\n\t\theightCm = " + heightCm ).append
            ( "\n\t\theightInches = " + heightInches ).append
            ( "\n\t\tbirthTime = " + birthTime ).append
            ( "\n\t\tweightKg = " + weightKg ).append
            ( "\n\t\tweightLbs = " + weightPounds ).append
            ( "\n\t\tisFemale = " + isFemale ).append
            ( "\n\t\tdisplayName = " + displayName ).append
            ( "\n\t\tteamName = " + teamName ).toString();
    }
    
    /**
     * Overloads rather than overrides Object.equals. Names are compared null-safely and doubles
     * exactly, so equal heights entered in different units can compare unequal.
     */
    public boolean equals(UserProfile rhs)
    {
        return this.heightCm == rhs.heightCm &&
               this.heightInches == rhs.heightInches &&
               this.birthTime == rhs.birthTime &&
               this.weightKg == rhs.weightKg &&
               this.weightPounds == rhs.weightPounds &&
               this.isFemale == rhs.isFemale &&
               (this.displayName == null 
                   ? rhs.displayName == null 
                   : this.displayName.equals(rhs.displayName)) &&
               (this.teamName == null 
                       ? rhs.teamName == null 
                       : this.teamName.equals(rhs.teamName));
    }
    
    public void copyFrom(UserProfile rhs)
    {
        this.heightCm = rhs.heightCm;
        this.heightInches = rhs.heightInches;
        this.birthTime = rhs.birthTime;
        this.weightKg = rhs.weightKg;
        this.weightPounds = rhs.weightPounds;
        this.isFemale = rhs.isFemale;
        this.displayName = rhs.displayName;
        this.teamName = rhs.teamName;
    }
}
