package com.telnonex.band;

public interface AlarmSet
{
    /** Constant equal to the maximum number of alarms supported. */
    public static final int MAX_ALARMS = 8;

    /**
     * alarmNumber picks one of MAX_ALARMS slots. The snooze duration is kept once for the whole
     * set.
     */
    public Alarm getAlarm(int alarmNumber);

    /**
     * Specifies the Alarm to store at the given alarmNumber
     */
    public void setAlarm(int alarmNumber, Alarm alarm);

    /**
     * @return
     *   The snooze duration in minutes
     */
    public int getSnoozeDurationMins();

    /**
     * Sets the snooze duration in minutes
     */
    public void setSnoozeDurationMins(int durationMinutes);

}
