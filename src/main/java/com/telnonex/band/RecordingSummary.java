package com.telnonex.band;

/**
 * Adds the summarized sleep recordings to a band time range.
 */
public interface RecordingSummary
    extends BandTimeRange
{

    /**
     * @return
     *   The sleep recordings in this summary
     */
    public SleepRecording[] recordings();

}
