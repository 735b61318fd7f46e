package com.telnonex.band;

/**
 * Band-side user configuration. needsSync covers every configurable member listed here.
 */
public interface UserSettings
{
    public UserProfile user();
    public void setUser(UserProfile user);

    public AlarmSet alarms();
    public void setAlarms(AlarmSet alarmSet);

    public Alert alert();
    public void setAlert(Alert alert);

    public SleepConfig goal();
    public void setGoal(SleepConfig sleepConf);

    public DataFormat.WearLocation sleepMeasurementSite();
    /**
     * This setter and the world timezone setters return a ResultCode, unlike the void setters
     * here.
     */
    public DataFormat.ResultCode setSleepMeasurementSite(DataFormat.WearLocation site);

    public DurationSettings nap();
    public void setNap(DurationSettings nap);

    // world timezone configuration
    public boolean worldTimezoneSupport();
    public DataFormat.ResultCode setWorldTimezoneSupport(boolean enable);

    public String[] worldTimezonePriorityList();
    public DataFormat.ResultCode setWorldTimezonePriorityList(String[] list);

    /**
     * @return
     *   true if any configurable member of this object has not been synched to the Band
     */
    public boolean needsSync();


}
