package com.telnonex.band;

import com.telnonex.band.DataFormat.LocationFix;
import com.telnonex.band.DataFormat.RecordingStatus;

/**
 * Read-only view of one recording. dbid() is its database key, start and end dates are int GMT
 * seconds, and the band time zone is an index given separately for the start and the end.
 * inProgress() and finished() are independent methods, and device() returns the Device that
 * produced the recording.
 */
public interface RecordingInfo
{
    /**
     * Get the unique database ID associated with this recording.
     * @return the database id
     */
    public long dbid();

    /**
     * Get the date of the beginning of the recording, in GMT seconds.
     * @return the date value in seconds
     */
    public int startDateGMT();
    
    /**
     * Get the date of the end of the recording, in GMT seconds.
     * @return the date value in seconds
     */
    public int endDateGMT();

    /**
     * Get the duration of the recording, in seconds.
     * @return the value in seconds
     */
    public int durationSecs();

    /**
     * Get the heart rate at the beginning of the recording.
     * @return the heart rate
     */
    public int heartRateBegin();
    
    /**
     * Get the heart rate at the end of the recording.
     * @return the heart rate
     */
    public int heartRateEnd();

    /**
     * Get the location of this recording.
     * @return the location fix
     */
    public LocationFix location();
    
    /**
     * Get the time zone of the band when the recording begins.
     * @return time zone index 
     */
    public int bandTimeZone();
    
    /**
     * Get the time zone of the band when the recording ends.
     * @return time zone index 
     */
    public int bandTimeZoneEnd();

    /**
     * Get the state of this recording.
     * @return the state
     */
    public RecordingStatus state();
    
    /**
     * Returns true if this recording was created manually.
     * @return true or false
     */
    public boolean isManuallyCreated();
    
    /**
     * Returns true if the recording isn't complete.
     * @return true or false
     */
    public boolean inProgress();
    
    /**
     * Returns true if this recording is finished.
     * @return true or false
     */
    public boolean finished();

    /**
     * Get the name of this recording.
     * @return the name
     */
    public String name();
    
    /**
     * Get a reference to the {@link Device} which produced this recording.
	 * @return the device
     */
    public Device device();
}
