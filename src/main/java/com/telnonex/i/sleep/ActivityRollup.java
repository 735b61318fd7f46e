/*
 * Holds one activity rollup. The database fills the inherited summary fields, and
 * ActivityCalculation.getDataFor adds the four goal percentages. Both sets of figures are exposed
 * through the ActivityData interface, so callers read them through getters rather than the summary
 * type.
 */
package com.telnonex.i.sleep;

import com.telnonex.band.DataFormat;

class ActivityRollup  extends DataFormat.ActivitySummary implements  ActivityData    {
  /**
   * Total steps as a percent of the goal summed over the days with data, using integer division:
   * 42000 steps over 7 days with a 10000 goal gives 4200000 / 70000 = 60.
   */
  int activityGoalPercentage;
  /**
   * Average, maximum and minimum daily steps, each as a percent of one day's goal. These and the
   * total percentage stay 0 when the goal or the day count is 0.
   */
  int averageActivityGoalPercentage;
  int maxActivityGoalPercentage;
  int minActivityGoalPercentage;
  /**
   * Length of the queried period in days. It stays 0 until setPeriodDays stores a value, because
   * the inherited summary has no such field to fill.
   */
  int periodDays;
  /**
   * Each getter returns the field of the same name unchanged. The figures are computed when the
   * summary is filled, not on read, so repeated calls return the same values.
   */
  @Override public int   getDaysWithData()                              { return daysWithData;                              }
  @Override public int   getPeriodDays()                                { return periodDays;                                }
  @Override public void   setPeriodDays(int pDays)                      { periodDays = pDays;                               }
  @Override public int   getEarliestDataGmt()                           { return earliestDataGmt;                           }
  @Override public int   getMostRecentDataGmt()                         { return mostRecentDataGmt;                         }
  @Override public int   getStepsTotal()                                { return stepsTotal;                                }
  @Override public int   getAvgStepsDay()                               { return avgStepsDay;                               }
  @Override public int   getMaxStepsDay()                               { return maxStepsDay;                               }
  @Override public int   getMinStepsDay()                               { return minStepsDay;                               }
  @Override public double  getDist()                                    { return dist;                                      }
  @Override public double  getAvgDistDay()                              { return avgDistDay;                                }
  @Override public double  getMaxDistDay()                              { return maxDistDay;                                }
  @Override public double  getMinDistDay()                              { return minDistDay;                                }
  /**
   * The calorie, RMR and distance getters follow the step ones: a total or average, then maximum
   * and minimum, each returned as stored.
   */
  @Override public double  getKCals()                                   { return KCals;                                     }
  @Override public double  getAvgKCalsDay()                             { return avgKCalsDay;                               }
  @Override public double  getMaxKCalsDay()                             { return maxKCalsDay;                               }
  @Override public double  getMinKCalsDay()                             { return minKCalsDay;                               }
  @Override public double  getRMRCals()                                 { return RMRCals;                                   }
  @Override public double  getAvgRMRCalsDay()                           { return avgRMRCalsDay;                             }
  @Override public double  getMaxKRMRCalsDay()                          { return maxKRMRCalsDay;                            }
  @Override public double  getMinKRMRCalsDay()                          { return minKRMRCalsDay;                            }
  /**
   * Active-time figures are ints like the step counts, while distance and calories are doubles.
   */
  @Override public int   getActiveTimeTotal()                           { return activeTimeTotal;                           }
  @Override public int   getAvgActiveTimeDay()                          { return avgActiveTimeDay;                          }
  @Override public int   getMaxActiveTimeDay()                          { return maxActiveTimeDay;                          }
  @Override public int getMinActiveTimeDay()                            { return minActiveTimeDay;                          }
  @Override public int getActivityGoalPercentage()                      { return activityGoalPercentage;                    }
  @Override public int getAverageActivityGoalPercentage()               { return averageActivityGoalPercentage;             }
  @Override public int getMaxActivityGoalPercentage()                   { return maxActivityGoalPercentage;                 }
  @Override public int getMinActivityGoalPercentage()                   { return minActivityGoalPercentage;                 }
}
