/*
 * Plain holder of aggregate sleep figures: total, minimum, maximum and average for in-bed, sleep
 * and time-to-sleep, plus earliest and latest data times, a day count, and per-stage totals and
 * averages.
 */
package com.telnonex.data;

public final class
SleepSummary
{
   public int nInBedTotal;
   public int nInBedMin;
   public int nInBedMax;
   public int nInBedAvg;

   public int nSleepTotal;
   public int nSleepMin;
   public int nSleepMax;
   public int nSleepAvg;

   public int nTimeToSleepAvg;
   public int nTimeToSleepMin;
   public int nTimeToSleepMax;

   public int tMostRecentDataGmt;
   public int tEarliestDataGmt;
   public int nDaysWithData;

   public int nAwakeTotal;
   public int nAwakeAvg;

   public int nLightTotal;
   public int nLightAvg;

   public int nDeepTotal;
   public int nDeepAvg;
}
