/*
 * Holds one sleep rollup. The inherited fields come from the band's SleepSummary type, and this
 * class adds period length, efficiency, deep-sleep ratio and goal percentage fields, exposing all
 * of them through the package's SleepSummary interface. Getters only read stored values, and the
 * REM and transition getters report 0.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.DataFormat;

/**
 * The class extends DataFormat.SleepSummary and implements the interface of the same simple name
 * from this package; the unqualified name here refers to that interface.
 */
class SleepRollup  extends DataFormat.SleepSummary implements SleepSummary   {
  /**
   * Period length in days, 0 until setPeriodDays stores a value.
   */
  int periodDays;
  /**
   * These ratio and percentage fields are package-private and the inherited summary does not fill
   * them, so they read 0 until code in this package assigns them.
   */
  int sleepEfficiency;
  int averageSleepEfficiency;
  int deepSleepRatio;
  int averageDeepSleepRatio;
  int sleepGoalPercentage;
  int averageSleepGoalPercentage;
  int minSleepGoalPercentage;
  int maxSleepGoalPercentage;

  /**
   * Each getter returns its field unchanged. Nothing is derived on read, so a value is only as
   * current as the last fill.
   */
  @Override public int   getDaysWithData()                              { return daysWithData;                              }
  @Override public int   getPeriodDays()                                { return periodDays;                                }
  @Override public void   setPeriodDays(int pDays)                      { periodDays = pDays;                               }
  @Override public int   getEarliestDataGmt()                           { return earliestDataGmt;                           }
  @Override public int   getMostRecentDataGmt()                         { return mostRecentDataGmt;                         }
  /**
   * Time-to-sleep and in-bed figures come with average, minimum and maximum getters; light, deep
   * and awake figures come with average and total getters.
   */
  @Override public int   getTimeToSleepAvg()                            { return timeToSleepAvg;                            }
  @Override public int   getTimeToSleepMin()                            { return timeToSleepMin;                            }
  @Override public int   getTimeToSleepMax()                            { return timeToSleepMax;                            }
  @Override public int   getLightAvg()                                  { return lightAvg;                                  }
  @Override public int   getLightTotal()                                { return lightTotal;                                }
  @Override public int   getDeepAvg()                                   { return deepAvg;                                   }
  @Override public int   getDeepTotal()                                 { return deepTotal;                                 }
  @Override public int   getAwakeAvg()                                  { return awakeAvg;                                  }
  @Override public int   getAwakeTotal()                                { return awakeTotal;                                }
  @Override public int   getInBedAvg()                                  { return inBedAvg;                                  }
  @Override public int   getInBedMin()                                  { return inBedMin;                                  }
  @Override public int   getInBedMax()                                  { return inBedMax;                                  }
  @Override public int   getInBedTotal()                                { return inBedTotal;                                }
  @Override public int   getSleepAvg()                                  { return sleepAvg;                                  }
  @Override public int   getSleepMin()                                  { return sleepMin;                            }
  @Override public int   getSleepMax()                                  { return sleepMax;                            }
  @Override public int   getSleepTotal()                                { return sleepTotal;                          }
  @Override public int   getSleepEfficiency()                           { return sleepEfficiency;                           }
  @Override public int   getAverageSleepEfficiency()                    { return averageSleepEfficiency;                      }
  @Override public int getDeepSleepRatio()                              { return deepSleepRatio;                               }
  @Override public int getAverageDeepSleepRatio()                       { return averageDeepSleepRatio;                        }
  @Override public int getSleepGoalPercentage()                         { return sleepGoalPercentage;                          }
  @Override public int getAverageSleepGoalPercentage()                  { return averageSleepGoalPercentage;                   }
  @Override public int getMinSleepGoalPercentage()                      { return minSleepGoalPercentage;                       }
  @Override public int getMaxSleepGoalPercentage()                      { return maxSleepGoalPercentage;                       }



  /**
   * The REM and transition getters return a constant 0, regardless of what the stored summary
   * holds.
   */
  @Override
  public int getRemAvg() {
    return 0;
  }

  @Override
  public int getSleepToAwakeTransitions() {
    return 0;
  }

  @Override
  public int getRemTotal() {
    return 0;
  }
}
