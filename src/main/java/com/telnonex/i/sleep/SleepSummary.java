/*
 * Read-only view of a sleep period's totals, averages, extremes and derived percentages, as
 * integers. Durations are in seconds and ratios are whole percents.
 */
package com.telnonex.i.sleep;

public interface SleepSummary extends PeriodData {
    int getAverageDeepSleepRatio();

    int getAverageSleepEfficiency();

    int getAverageSleepGoalPercentage();

    int getAwakeAvg();

    int getAwakeTotal();

    int getDeepAvg();

    int getDeepSleepRatio();

    int getDeepTotal();

    int getInBedAvg();

    int getInBedMax();

    int getInBedMin();

    int getInBedTotal();

    int getLightAvg();

    int getLightTotal();

    int getMaxSleepGoalPercentage();

    int getMinSleepGoalPercentage();

    int getRemAvg();

    int getRemTotal();

    int getSleepAvg();

    int getSleepEfficiency();

    int getSleepGoalPercentage();

    int getSleepMax();

    int getSleepMin();

    int getSleepToAwakeTransitions();

    int getSleepTotal();

    int getTimeToSleepAvg();

    int getTimeToSleepMax();

    int getTimeToSleepMin();
}
