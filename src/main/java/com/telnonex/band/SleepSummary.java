package com.telnonex.band;

/**
 * Sleep totals across numberSleepRecordings recordings between startDateGMT and endDateGMT.
 * Durations are in seconds.
 */
public interface SleepSummary
{

    public DataFormat.TimeMode timeMode();

    /**
     * bandTimeZoneEnd exists separately, so the start and end zones may differ within one summary.
     */
    public int bandTimeZone();

    /**
     * @return
     *   The timezone at the end of this SleepSummary data range
     */
    public int bandTimeZoneEnd();

    public int startDateGMT();
    public int endDateGMT();

    public RecordingSummary recordingSummary();

    /**
     * @return the number of sleep recordings represented by this summary.
     */
    public int numberSleepRecordings();

    public int sleepGoalTimeSecs();

    public int avgTimeToSleepSecs();

    public int totalTimeInBedSecs();

    public int totalSleepTimeSecs();


    /**
     * Deep, light and awake totals are reported separately alongside totalSleepTimeSecs.
     */
    public int totalDeepSleepTimeSecs();

    public int totalLightSleepTimeSecs();

    public int totalAwakeTimeSecs();

    /**
     * @return
     *   Total number of times transitioned from deep to light sleep across summary
     */
    public int deepToLightTransitions();

    /**
     * @return
     *   Total number of times transitioned from light to deep sleep across summary
     */
    public int lightToDeepTransitions();

    /**
     * @return
     *   Total number of times transitioned from sleep to awake across summary
     */
    public int sleepToAwakeTransitions();

    /**
     * @return
     *   Total number of times transitioned from awake to sleep across summary
     */
    public int awakeToSleepTransitions();

    /**
     * @return
     *   The sleep efficiency as a percentage
     */
    public double sleepEfficiencyPercent();
}
