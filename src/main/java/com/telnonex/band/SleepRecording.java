package com.telnonex.band;

/**
 * Sleep-specific view of a recording.
 */
public interface SleepRecording
    extends RecordingInfo
{
    /**
     * @return
     *   true if this sleep recording is a Fullpower nap
     */
    public boolean isFullpowerNap();

    /**
     * Use sleepSlotSummaryUsingSecondsPerSlot below when a specific slot size in seconds is
     * needed.
     */
    public SleepSlotSummary sleepSlotSummary();

    /**
     * @return
     *   the sleep slot summary rebuilt with the requested slot size
     *
     * @param slotSizeSecs
     *   The desired size of each slot in seconds
     */
    public SleepSlotSummary sleepSlotSummaryUsingSecondsPerSlot(int slotSizeSecs);

    /**
     * Where the band was worn.
     */
    public DataFormat.WearLocation measurementSite();

    /**
     * @return
     *   The smart alarm fire dates in GMT
     */
    public int[] smartAlarmFireDateArrayGMT();

}
