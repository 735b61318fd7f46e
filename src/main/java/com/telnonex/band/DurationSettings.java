package com.telnonex.band;

/**
 * Recording duration settings. For details, see the {@link #mxCalculatedDurationSecs()} and
 * {@link #defaultDurationSecs()} members.
 */
public interface DurationSettings
{
    /**
     * Return the current max setting for recording duration.
     * @return the duration in seconds
     */
    public int maxDurationSecs();

    /**
     * Set the new max recording duration allowable for recordings.
     * @param value the duration in seconds
     */
    public void setMaxDurationSecs(int value);

    /**
     * Return the default setting for recording duration. It is used when
     * useMXCalculatedOptimalDuration is false.
     * @return the duration in seconds
     */
    public int defaultDurationSecs();

    /**
     * Set the new default recording duration. It is used when useMXCalculatedOptimalDuration
     * is false.
     * @param value the duration in seconds
     */
    public void setDefaultDurationSecs(int value);

    /**
     * Return the duration calculated by the mx algorithm. It is used when
     * useMXCalculatedOptimalDuration is true.
     * @return the duration in seconds
     */
    public int mxCalculatedDurationSecs();

    /**
     * Returns the current state of 'use MX calculated recording duration'. If true, then the
     * mxCalculatedDurationSecs is used, otherwise the defaultDurationSecs is used.
     * @return true or false
     */
    public boolean useMXCalculatedOptimalDuration();

    /**
     * Select whether or not you want to use the mxCalculatedDurationSecs or defaultDurationSecs
     * when a recording is started.
     * @see #useMXCalculatedOptimalDuration()
     * @param enable true to use the mxCalculatedDurationSecs
     */
    public void setUseMXCalculatedOptimalDuration(boolean enable);

    /**
     * When this returns true it means the band does not yet have the latest values.
     * @return true or false, whether the software knows about values that the band doesn't.
     */
    public boolean needsSync();
}
