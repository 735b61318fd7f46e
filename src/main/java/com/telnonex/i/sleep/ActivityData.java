/*
 * Read access to activity figures for one period, added to PeriodData's day counts: active time,
 * distance, steps, kcal and RMR calories, each as a total with per-day average, minimum and
 * maximum, plus activity-goal percentages.
 */
package com.telnonex.i.sleep;

public interface ActivityData extends PeriodData {

	int getActiveTimeTotal();
	int getAvgActiveTimeDay();
	int getMinActiveTimeDay();
	int getMaxActiveTimeDay();
	int getActivityGoalPercentage();

	double getDist();
	double getAvgDistDay();
	double getMinDistDay();
	double getMaxDistDay();

	int getStepsTotal();
	int getAvgStepsDay();
	int getMaxStepsDay();
	int getMinStepsDay();

	double getKCals();
	double getAvgKCalsDay();
	double getMinKCalsDay();
	double getMaxKCalsDay();

	double getRMRCals();
	double getAvgRMRCalsDay();
	double getMaxKRMRCalsDay();
	double getMinKRMRCalsDay();
	int getMaxActivityGoalPercentage();
	int getMinActivityGoalPercentage();
	int getAverageActivityGoalPercentage();

}
