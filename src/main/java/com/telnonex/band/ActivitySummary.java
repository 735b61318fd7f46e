package com.telnonex.band;

public interface ActivitySummary
    extends RecordingInfo
{

    /**
     * canBeUsedToCalibrate and useToCalibrate are separate flags. calibratedDistMeters is whole
     * meters, while distanceMeters is a double.
     */
    public boolean canBeUsedToCalibrate();
    public boolean useToCalibrate();
    public int calibratedDistMeters();

    public double distanceMeters();
    public double kiloCalories();
    public int steps();

    public int activeTimeSecs();

    /**
     * Rebuilds the activity slots using the requested number of seconds per slot.
     */
    public ActivityTotals activitySlotSummaryUsingSecondsPerSlot(int secsPerActivityArrayEntryDesired);

    public int activityTypeSummary();

    public DataFormat.ResultCode refreshWithLatestData();
}
