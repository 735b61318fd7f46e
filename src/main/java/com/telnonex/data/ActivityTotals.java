package com.telnonex.data;

/**
 * Wrapper class around activity data.
 */
public class ActivityTotals
{
    /**
     * The timestamp of the totals.
     */
    public long timestamp;

    /**
     * The generator of the totals
     */
    public long generatorId;
    
    /**
     * The time spent idle in seconds.
     */
    public int secondsIdle;
    
    /**
     * The time spent resting in seconds.
     */
    public int secondsRest;
    
    /**
     * The time spent active in seconds.
     */
    public int secondsActive;

    /**
     * Resets all the data to its default state.
     */
    public void clear()
    {
        // generatorId and timestamp are reset along with the totals, so a cleared instance carries
        // no source.
        generatorId = 0;
        timestamp = 0;
        secondsIdle = 0;
        secondsRest = 0;
        secondsActive = 0;
    }
}
