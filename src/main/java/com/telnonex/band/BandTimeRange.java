package com.telnonex.band;

/**
 * The implementor of this class represents a start, end, and band time zone.
 */
public interface BandTimeRange
{
    
    /**
     * Get the date when this period of time began, in GMT seconds.
     * @return the date value in seconds
     */
    public int startDateGMT();
    
    /**
     * Get the date when this period of time ended, in GMT seconds.
     * @return the date value in seconds
     */
    public int endDateGMT();

    /**
     * Get the time zone of the band for this time range.
     * @return time zone index 
     */
    public int bandTimeZone();

}
