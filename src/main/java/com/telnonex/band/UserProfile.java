package com.telnonex.band;

/**
 * Demographic info for the user.
 */
public interface UserProfile
{
    public boolean isFemale();
    public void setIsFemale(boolean female);

    /**
     * Units follow the names: kilograms and meters. The birth date is an int GMT time stamp.
     */
    public double weightKg();
    public void setWeightKg(double kg);

    public double heightMeters();
    public void setHeightMeters(double heightAsMeters);

    public int birthDate();
    public void setBirthDate(int birthDateGMT);

    /**
     * @return
     *   true if any configurable member of this object has not been synched to the Band
     */
    public boolean needsSync();


}
