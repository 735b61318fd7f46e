/*
 * Sleep slots with SlotTiming's seconds per entry, plus deep, light and awake totals.
 */
package com.telnonex.band;

public interface SleepSlotSummary
        extends SlotTiming
{

    public SleepSlot[] sleepSlotArray();

    public int timeToSleepSecs();

    public int totalSleepSecsDeep();

    public int totalSleepSecsLight();

    public int totalSleepSecsAwake();
}
