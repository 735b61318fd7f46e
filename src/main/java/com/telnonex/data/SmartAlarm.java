/*
 * Models one alarm: a stop time of day, a day-of-week mask and one of three firing rules, with
 * only the window, duration or cycle settings object of the current type present. setType
 * allocates that object and drops the others. processSleepInfo feeds sleep progress into it as a
 * can-fire flag, a sleep start or a cycle-count check. epochOfEnd finds the next scheduled stop,
 * or the snooze time once snooze() has been called, and shouldFireAtTime tests a moment against it
 * with the type's rule.
 */
package com.telnonex.data;

import java.util.Calendar;

public class SmartAlarm
{
    public static final int ALARM_TYPE_WINDOW = 1;
    public static final int ALARM_TYPE_DURATION = 2;
    public static final int ALARM_TYPE_CYCLES = 3;

    private static final int ALARM_TYPE_NONE = 0;
    
    private static final int SLEEP_STATE_AWAKE = 1;
    private static final int SLEEP_STATE_LIGHT = 2;
    private static final int SLEEP_STATE_DEEP  = 3;

    private static final int FAR_FUTURE = Integer.MAX_VALUE;

    /**
     * Non-zero after snooze(). It then replaces the scheduled end in epoch_of_end and bypasses the
     * type rules in shouldFireAtTime.
     */
    private long snoozeEpochFire;
    private long computedEndEpoch;

    public long id;
    public long userId;
    public byte [] userData;
    public boolean enabled;
    public boolean inUse;
    public int stopTimeMins;
    /**
     * Bit 0 is Sunday through bit 6 Saturday, as epoch_of_end reads it; clear() sets all seven
     * bits (0x7f).
     */
    public int dayMask;
    
    public int type;

    public WindowSettings win;
    public DurationSettings dur;
    public CycleSettings cyc;


    public class WindowSettings
    {
        public int windowMins;
        public boolean canFire;
    }

    public class DurationSettings
    {
        public int sleepDurationMins;
        public int sleepBeginEpoch;
    }

    public class CycleSettings
    {
        public int cycles;
        public int durationMins;
        public boolean cycleCountReached;
        public boolean sleepStateOk;
    }

    /**
     * Returns today's local midnight, found by TimeUtils.previousMidnight with the host GMT
     * offset, plus minsOfDay in seconds; for example, 450 minutes add 27000 seconds.
     */
    public static int minsToEpoch(int minsOfDay)
    {
        int nowEpoch = (int) (System.currentTimeMillis() / 1000);
        int offsetSecs = TimeUtils.previousMidnight(nowEpoch, TimeUtils.hostGmtOffset());

        offsetSecs += minsOfDay * 60;

        return offsetSecs;
    }

    public static int epochToMins(int epoch)
    {
        Calendar cal = Calendar.getInstance();
        // Multiplying by 1000L keeps the millisecond value in long range. The hour and minute come
        // from the default Calendar's time zone.
        cal.setTimeInMillis(epoch * 1000L);
        return cal.get(Calendar.HOUR_OF_DAY) * 60
                + cal.get(Calendar.MINUTE);
    }
    
    public int type() { return type; }
    /**
     * For the three known types, only that type's settings object is kept, reusing an existing
     * one, and the other two become null; any other value changes only the type field. The
     * settings are then refreshed as if the sleeper were awake at the current time.
     */
    public void setType(int type)
    {
        if (type == ALARM_TYPE_WINDOW)
        {
            if (win == null)
                win = new WindowSettings();
            dur = null;
            cyc = null;
        }
        else if (type == ALARM_TYPE_DURATION)
        {
            if (dur == null)
                dur = new DurationSettings();
            win = null;
            cyc = null;
        }
        else if (type == ALARM_TYPE_CYCLES)
        {
            if (cyc == null)
                cyc = new CycleSettings();
            win = null;
            dur = null;
        }
        this.type = type;
        SleepProgress progress = new SleepProgress();
        progress.sleepState = SLEEP_STATE_AWAKE;
        processSleepInfo(progress, (int)TimeUtils.time());
    }

    /**
     * Overloads Object.equals. It compares type, stop time, day mask, both flags and user id, then
     * only the settings that define the type: window length, sleep duration, or cycle count and
     * length. Id, user data, snooze and sleep-derived state are not compared.
     */
    public boolean equals(SmartAlarm other)
    {
        if (this == other)
            return true;
        boolean equals = (type() == other.type()                    //
                    && stopTimeMins == other.stopTimeMins           //
                    && dayMask == other.dayMask                     //
                    && enabled == other.enabled                     //
                    && inUse == other.inUse                         //
                    && userId == other.userId);

        switch (type())
        {
        case ALARM_TYPE_WINDOW:
            equals = equals && (win.windowMins == other.win.windowMins);
            break;
        case ALARM_TYPE_DURATION:
            equals = equals && (dur.sleepDurationMins == other.dur.sleepDurationMins);
            break;
        case ALARM_TYPE_CYCLES:
            equals = equals && (cyc.cycles == other.cyc.cycles && cyc.durationMins == other.cyc.durationMins);
            break;
        }
        return equals;
    }

    public boolean shouldFireAtTime(int epoch)
    {
        if (!inUse)
            return false;
        if (!enabled)
            return false;
        // While snoozed, the type rules are skipped, and the answer depends on the current clock
        // rather than on epoch.
        if (snoozeEpochFire != 0)
            return TimeUtils.time() >= snoozeEpochFire;
        
        switch (type())
        {
        case ALARM_TYPE_WINDOW:
            return shouldFireAtTimeWin(epoch);
        case ALARM_TYPE_DURATION:
            return shouldFireAtTimeDur(epoch);
        case ALARM_TYPE_CYCLES:
            return shouldFireAtTimeCyc(epoch);
        }
        return false;
    }

    /**
     * Window alarms may fire early only while the state is awake or light. Duration alarms record
     * sleepBeginEpoch the first time light or deep sleep is seen and then keep it. Cycle alarms
     * note whether the state is awake or light and whether cyclesSoFar has reached the target.
     */
    void processSleepInfo(SleepProgress currentSleepProgress, int sleepBeginEpoch)
    {
        switch (type())
        {
        case ALARM_TYPE_WINDOW:
            win.canFire = currentSleepProgress.sleepState == SLEEP_STATE_AWAKE || currentSleepProgress.sleepState == SLEEP_STATE_LIGHT;
            break;
        case ALARM_TYPE_DURATION:
            if (dur.sleepBeginEpoch == 0               //
                    && (currentSleepProgress.sleepState == SLEEP_STATE_LIGHT || currentSleepProgress.sleepState == SLEEP_STATE_DEEP))
            {
                dur.sleepBeginEpoch = sleepBeginEpoch;
            }
            break;
        case ALARM_TYPE_CYCLES:
            cyc.sleepStateOk = currentSleepProgress.sleepState == SLEEP_STATE_AWAKE || currentSleepProgress.sleepState == SLEEP_STATE_LIGHT;
            cyc.cycleCountReached = currentSleepProgress.cyclesSoFar >= cyc.cycles;
            break;
        }
    }

    public void snooze(int minutes)
    {
        snoozeEpochFire = TimeUtils.time() + 60 * minutes;
    }

    /**
     * For duration alarms, the end is the earlier of the scheduled stop and sleep start plus
     * duration; for example, sleep begun at S with 480 minutes gives S + 28800 if that comes
     * sooner. Once snoozed, the sleep-based end is ignored and the snooze time decides.
     */
    public long epochOfEnd()
    {
        long snoozed = 0;

        if (type() == ALARM_TYPE_DURATION)
        {
            long sleepEnd = FAR_FUTURE;

            long alarmEnd = epoch_of_end();

            if (dur.sleepBeginEpoch != 0 && snoozeEpochFire == 0)
            {
                sleepEnd = dur.sleepBeginEpoch + 60 * dur.sleepDurationMins;
            }
            
            snoozed = Math.min(sleepEnd, alarmEnd);
        }
        else
        {
            snoozed = epoch_of_end();
        }
        return snoozed;
    }

    /**
     * Resets to no type with no settings objects, userId 1 and all seven days set.
     */
    void clear()
    {
        type = ALARM_TYPE_NONE;
        id = 0;
        userId = 1;
        enabled = false;
        inUse = false;
        snoozeEpochFire = 0;
        computedEndEpoch = 0;
        stopTimeMins = 0;
        dayMask = 0x7f;
        userData = null;
        cyc = null;
        win = null;
        dur = null;
    }

    public boolean isSnoozing()
    {
        return snoozeEpochFire != 0;
    }

    /**
     * Ends as a disabled, unused window alarm with a zero-minute window and no days set; userId
     * stays 1 from clear().
     */
    public SmartAlarm()
    {
        clear();
        setType(ALARM_TYPE_WINDOW);
        stopTimeMins = 0;
        win.windowMins = 0;
        enabled = false;
        inUse = false;
        dayMask = 0;
    }

    SmartAlarm(SmartAlarm that)
    {
        assign(that);
    }

    SmartAlarm(SmartAlarmCursor alarms)
    {
        clear();

        id = alarms.getLong(alarms.getColumnIndex("_id_SA"));
        userId = alarms.getLong(alarms.getColumnIndex("_userId_SA"));
        // setType runs before the type-specific columns are read, because it creates the settings
        // object they are stored in.
        setType(alarms.getInt(alarms.getColumnIndex("eAlarmType_SA")));
        enabled = alarms.getInt(alarms.getColumnIndex("bIsEnabled_SA")) != 0;
        stopTimeMins = alarms.getInt(alarms.getColumnIndex("nAlarmStopTimeMins_SA"));
        dayMask = alarms.getInt(alarms.getColumnIndex("nAlarmDayMask_SA"));
        userData = alarms.getBlob(alarms.getColumnIndex("blob_SA"));

        switch (type())
        {
        case ALARM_TYPE_WINDOW:
            win.windowMins = alarms.getInt(alarms.getColumnIndex("win_nWindowMins_SA"));
            break;
        case ALARM_TYPE_DURATION:
            dur.sleepDurationMins = alarms.getInt(alarms.getColumnIndex("dur_nDurationMins_SA"));
            break;
        case ALARM_TYPE_CYCLES:
            cyc.cycles = alarms.getInt(alarms.getColumnIndex("cyc_nCycles_SA"));
            cyc.durationMins = alarms.getInt(alarms.getColumnIndex("cyc_nDurationMins_SA"));
            break;
        }

        inUse = alarms.getInt(alarms.getColumnIndex("bInUse_SA")) != 0;
        snoozeEpochFire = 0;
    }

    public boolean lessThan(SmartAlarm rhs)
    {
        return epochOfEnd() < rhs.epochOfEnd();
    }

    /**
     * Fires at or after the end, or inside the window before it when canFire allows. With
     * windowMins 30, the window begins 1800 seconds before the end.
     */
    private boolean shouldFireAtTimeWin(int epoch)
    {
        computedEndEpoch = epochOfEnd();

        
        long windowBegin = computedEndEpoch - 60 * win.windowMins;
        return epoch >= computedEndEpoch || windowBegin <= epoch && epoch < computedEndEpoch && win.canFire;
    }

    private boolean shouldFireAtTimeDur(int epoch)
    {
        computedEndEpoch = epochOfEnd();

        if (epoch >= computedEndEpoch)
        {
            return true;
        }
        // Once sleep has begun, the alarm also fires when the sleep duration has passed since that
        // start, even before the scheduled end.
        if (dur.sleepBeginEpoch != 0)
        {
            long sleepEnd = dur.sleepBeginEpoch + 60 * dur.sleepDurationMins;
            if (sleepEnd <= epoch)
                return true;
        }
        
        return false;
    }

    private boolean shouldFireAtTimeCyc(int epoch)
    {
        computedEndEpoch = epochOfEnd();

        // Before the end, fires only from durationMins before it, and only when the cycle target
        // is met and the state is awake or light.
        long cycleBegin = computedEndEpoch - 60 * cyc.durationMins;

        return (epoch >= computedEndEpoch || cycleBegin <= epoch && cyc.cycleCountReached && cyc.sleepStateOk);
    }

    /**
     * Without a snooze, walks forward from today's local midnight one day at a time until a set
     * day's stop time lies after now. For example, with a stop at 420 minutes, mask 0x08
     * (Wednesday) and now Wednesday 08:00, today's 07:00 is past; flags 0x10 to 0x40 and 0x01 to
     * 0x04 are skipped, giving next Wednesday 07:00. With no weekday bit set, it returns
     * Integer.MAX_VALUE.
     */
    private long epoch_of_end()
    {
        if (snoozeEpochFire != 0)
            return snoozeEpochFire;

        long epochOfEnd = Integer.MAX_VALUE;

        int dayMask = this.dayMask;
        // An enabled alarm with no days set counts as every day.
        if (dayMask == 0 && enabled)
            dayMask = 0xff;

        if ((dayMask & 0x7f) != 0)
        {
            int dow;
            int nEpoch = (int) TimeUtils.time();

            Calendar cal = Calendar.getInstance();

            // bit 0 of the day mask is Sunday
            dow = cal.get(Calendar.DAY_OF_WEEK);
            dow--;
            int dayFlag = 1 << dow;

            // start at today's midnight and walk forward one day at a time
            int fullDateEpoch = TimeUtils.previousMidnight(nEpoch, TimeUtils.hostGmtOffset());

            while (true)
            {
                if ((dayFlag & dayMask) != 0)
                {
                    epochOfEnd = 60 * stopTimeMins + fullDateEpoch;
                    if (epochOfEnd > TimeUtils.time())
                    {
                        break;
                    }
                }

                fullDateEpoch += 24 * 60 * 60;
                dayFlag = dayFlag << 1;
                if (dayFlag == 0x80)
                {
                    dayFlag = 1;
                }
            }

        }

        return epochOfEnd;
    }

    /**
     * userData ends up referring to the same array as rhs. Settings objects are reused or created
     * and their fields are copied, so the two alarms don't share them.
     */
    private void assign(SmartAlarm rhs)
    {
        type = rhs.type;
        id = rhs.id;
        userId = rhs.userId;
        enabled = rhs.enabled;
        inUse = rhs.inUse;
        snoozeEpochFire = rhs.snoozeEpochFire;
        computedEndEpoch = rhs.computedEndEpoch;
        stopTimeMins = rhs.stopTimeMins;
        dayMask = rhs.dayMask;
        userData = rhs.userData;

        switch (type)
        {
        case ALARM_TYPE_WINDOW:
            if (win == null)
                win = new WindowSettings();
            dur = null;
            cyc = null;
            win.windowMins = rhs.win.windowMins;
            win.canFire = rhs.win.canFire;
            break;
        case ALARM_TYPE_DURATION:
            win = null;
            if (dur == null)
                dur = new DurationSettings();
            cyc = null;
            dur.sleepDurationMins = rhs.dur.sleepDurationMins;
            dur.sleepBeginEpoch = rhs.dur.sleepBeginEpoch;
            break;
        case ALARM_TYPE_CYCLES:
            win = null;
            dur = null;
            if (cyc == null)
                cyc = new CycleSettings();
            cyc.cycles = rhs.cyc.cycles;
            cyc.durationMins = rhs.cyc.durationMins;
            cyc.cycleCountReached = rhs.cyc.cycleCountReached;
            cyc.sleepStateOk = rhs.cyc.sleepStateOk;
            break;
        }

    }

    /**
     * Snapshot of sleep state passed to processSleepInfo; it starts awake with zero cycles.
     */
    public class SleepProgress
    {
        public int sleepState;
        public int cyclesSoFar;

        public void clear()
        {
            sleepState = SLEEP_STATE_AWAKE;
            cyclesSoFar = 0;
        }

        public SleepProgress()
        {
            clear();
        }
    }

    @Override
    public String toString()
    {
        return super.toString() //
                + " with id=" + id + ", enabled=" + enabled + ", inUse=" + inUse + ", dayMask=" + dayMask + ", stopTimeMins=" + stopTimeMins + ", type=" + type;
    }
}
