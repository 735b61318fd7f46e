/*
 * Holds public int totals for one day: calories, distance, sleep, steps.
 */
package com.telnonex.common;

public class DailyTotals
{
    public int totalDayCalories;
    public int totalDayDistanceM;
    public int totalDaySleepMins;
    public int totalDaySteps;

}
