/*
 * Fills a CoachingCalculation for activity tips by mapping the stat's "Metric" text to one of four
 * metrics (steps, active time, active calories, steps goal percentage) and its "Quality" text, via
 * the inherited methodIndexForQuality, to total, average, minimum or maximum. A single data entry
 * is read directly and scored with noncomparisonScoreFromResult. Two entries are read as latest
 * and prior values and passed to compareResultLatest. Each path stores the integer in
 * integerQuantity and formatted text in quantity. loadAggregateData chooses percentile tables by
 * the stat's range in days.
 */
package com.telnonex.i.sleep;

import com.telnonex.coach.UserProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActivityCoachCalculator extends StatCoach {

	/**
	 * Dispatch keys for quantityForCalculation; each constant has one matching private quantity
	 * method.
	 */
	enum ActivityMetric {
		eActivityMetric_TotalSteps,
		eActivityMetric_ActiveTime,
		eActivityMetric_ActiveCalories,
		eActivityMetric_StepsGoalPercentage
	}

	private static final String kStatMetric_TotalSteps = "Total Steps";
	private static final String kStatMetric_ActiveTime = "Active Time";
	private static final String kStatMetric_ActiveCalories = "Active Calories";
	private static final String kStatMetric_StepsGoalPercentage = "Steps Goal Percentage";

	/**
	 * Filled once in the constructor with the four label-to-metric pairs; a HashMap lookup is
	 * exact and case-sensitive, so a stat whose Metric text differs in any character gets null.
	 */
	private final Map<String, ActivityMetric> methodIndexForMetric = new HashMap<>();

	
	@Override
	protected String getPrefix()
	{
		return "STATS_MOVE";
	}
	
	/**
	 * The superclass is built first, then the labels are registered, so the map is ready before
	 * any quantityForCalculation call.
	 */
	public ActivityCoachCalculator(DataFactory dataFactory, String coachItemId)
	{
		super(dataFactory, coachItemId);
		
		methodIndexForMetric.put(kStatMetric_TotalSteps, ActivityMetric.eActivityMetric_TotalSteps);
		methodIndexForMetric.put(kStatMetric_ActiveTime, ActivityMetric.eActivityMetric_ActiveTime);
		methodIndexForMetric.put(kStatMetric_ActiveCalories, ActivityMetric.eActivityMetric_ActiveCalories);
		methodIndexForMetric.put(kStatMetric_StepsGoalPercentage, ActivityMetric.eActivityMetric_StepsGoalPercentage);
	}
	

	@Override
	protected void quantityForCalculation(CoachingCalculation calculation)
	{
		
		// A missing or unrecognised Metric gives null, and the calculation is then left untouched:
		// no score, quantity or integerQuantity is set.
		ActivityMetric metric = methodIndexForMetric.get(calculation.stat.get("Metric"));
	       
		if (metric != null) {
			switch (metric) {
			case eActivityMetric_TotalSteps:
				quantityOfTotalStepsForCalculation(calculation);
				break;
			case eActivityMetric_ActiveTime:
				quantityOfActiveTimeForCalculation(calculation);
				break;
			case eActivityMetric_ActiveCalories:
				quantityOfActiveCaloriesForCalculation(calculation);
				break;
			case eActivityMetric_StepsGoalPercentage:
				quantityOfStepsGoalPercentageForCalculation(calculation);
				break;
			}
		}
	}

	/**
	 * Steps are read from ActivityData and formatted with digit grouping; the other three quantity
	 * methods follow this same shape with different getters and formatters.
	 */
	private void quantityOfTotalStepsForCalculation(CoachingCalculation calculation)
	{
		// An unrecognised Quality also leaves the calculation unchanged, just as an unknown Metric
		// does.
		CoachQuality quality = methodIndexForQuality.get(calculation.stat.get("Quality"));
	       
		if (quality != null) {
			int value = 0;
    		final int size = calculation.getData().size();
    		// Only data lists of size 1 or 2 are handled; for any other size, including empty,
    		// value stays 0 and 0 is still written to integerQuantity and quantity below.
    		if (size == 1)
    		{
    			ActivityData day = (ActivityData) calculation.getData().get(0);
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				value = day.getStepsTotal();
    				break;
    			case eCoachQuality_Average:
    				value = day.getAvgStepsDay();
    				break;
    			case eCoachQuality_Minimum:
    				value = day.getMinStepsDay();
    				break;
    			case eCoachQuality_Maximum:
    				value = day.getMaxStepsDay();
    				break;
    			}
    			// Score is set only in the single-entry branch; the two-entry branch leaves
    			// calculation.score to whatever compareResultLatest does.
    			calculation.score = noncomparisonScoreFromResult(value, day, calculation);
    		} else if (calculation.getData().size() == 2)
    		{
    			// Element 0 is read as the latest entry and element 1 as the prior one, so callers
    			// must order the data newest first.
    			ActivityData latestDay = (ActivityData) calculation.getData().get(0);
    			ActivityData priorDay = (ActivityData) calculation.getData().get(1);
    			int latestValue, priorValue;
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				latestValue = latestDay.getStepsTotal();
    				priorValue = priorDay.getStepsTotal();
    				break;
    			case eCoachQuality_Average:
    				latestValue = latestDay.getAvgStepsDay();
    				priorValue = priorDay.getAvgStepsDay();
    				break;
    			case eCoachQuality_Minimum:
    				latestValue = latestDay.getMinStepsDay();
    				priorValue = priorDay.getMinStepsDay();
    				break;
    			case eCoachQuality_Maximum:
    				latestValue = latestDay.getMaxStepsDay();
    				priorValue = priorDay.getMaxStepsDay();
    				break;
    			default:
    				// Gives both values a definite assignment for the compiler; any quality
    				// outside the four cases compares 0 with 0.
    				latestValue = priorValue = 0;
    				break;
    			}
    			// The comparison's return value replaces the raw reading, so integerQuantity and
    			// the displayed text show that result rather than the latest day's steps.
    			value = compareResultLatest(latestValue, priorValue, latestDay, priorDay, calculation);
    		}
    		calculation.integerQuantity = value;
    		calculation.quantity =  new TimeFormats.GroupedNumberFormatter().format(value);
		}
	}

    /**
     * A range of 1 day merges the daily steps and daily calories percentile tables into one list;
     * 7 days uses only the weekly steps table.
     */
    @Override
    protected List<AggregateTableEntry> loadAggregateData(int statTimeRangeDays)
    {
        UserProfile ui = getUserProfile();
        switch (statTimeRangeDays)
        {
            case 1:
            	List<AggregateTableEntry> aggregateValues = AggregateTableEntry.loadAggregateData("daily_steps_percentiles.csv", ui);
            	// addAll needs the list returned for the steps table to be modifiable; an
            	// unmodifiable one would throw here.
            	aggregateValues.addAll(AggregateTableEntry.loadAggregateData("daily_calories_percentiles.csv", ui));
            	return aggregateValues;
            case 7:
                return AggregateTableEntry.loadAggregateData("weekly_steps_percentiles.csv", ui);
            default:
                // Any other range, for example 30, gets an immutable empty list, so callers must
                // not add to it.
                return Collections.emptyList();
        }
    }

	/**
	 * Same flow as total steps, but the integer is rendered with DurationFormatter instead of
	 * digit grouping.
	 */
	private void quantityOfActiveTimeForCalculation(CoachingCalculation calculation)
	{
		CoachQuality quality = methodIndexForQuality.get(calculation.stat.get("Quality"));
	       
		if (quality != null) {
			int value = 0;
    		final int size = calculation.getData().size();
    		if (size == 1)
    		{
    			ActivityData day = (ActivityData) calculation.getData().get(0);
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				value = day.getActiveTimeTotal();
    				break;
    			case eCoachQuality_Average:
    				value = day.getAvgActiveTimeDay();
    				break;
    			case eCoachQuality_Minimum:
    				value = day.getMinActiveTimeDay();
    				break;
    			case eCoachQuality_Maximum:
    				value = day.getMaxActiveTimeDay();
    				break;
    			}
    			calculation.score = noncomparisonScoreFromResult(value, day, calculation);
    		} else if (calculation.getData().size() == 2)
    		{
    			ActivityData latestDay = (ActivityData) calculation.getData().get(0);
    			ActivityData priorDay = (ActivityData) calculation.getData().get(1);
    			int latestValue, priorValue;
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				latestValue = latestDay.getActiveTimeTotal();
    				priorValue = priorDay.getActiveTimeTotal();
    				break;
    			case eCoachQuality_Average:
    				latestValue = latestDay.getAvgActiveTimeDay();
    				priorValue = priorDay.getAvgActiveTimeDay();
    				break;
    			case eCoachQuality_Minimum:
    				latestValue = latestDay.getMinActiveTimeDay();
    				priorValue = priorDay.getMinActiveTimeDay();
    				break;
    			case eCoachQuality_Maximum:
    				latestValue = latestDay.getMaxActiveTimeDay();
    				priorValue = priorDay.getMaxActiveTimeDay();
    				break;
    			default:
    				latestValue = priorValue = 0;
    				break;
    			}
    			value = compareResultLatest(latestValue, priorValue, latestDay, priorDay, calculation);
    		}
    		calculation.integerQuantity = value;
    		calculation.quantity =  new TimeFormats.DurationFormatter().format(value);
		}
	}
	
	private void quantityOfActiveCaloriesForCalculation(CoachingCalculation calculation)
	{
		CoachQuality quality = methodIndexForQuality.get(calculation.stat.get("Quality"));
	       
		if (quality != null) {
			int value = 0;
    		final int size = calculation.getData().size();
    		if (size == 1)
    		{
    			ActivityData day = (ActivityData) calculation.getData().get(0);
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				// The cast truncates toward zero, so 245.8 kcal becomes 245 before scoring and
    				// display.
    				value = (int) day.getKCals();
    				break;
    			case eCoachQuality_Average:
    				value = (int) day.getAvgKCalsDay();
    				break;
    			case eCoachQuality_Minimum:
    				value = (int) day.getMinKCalsDay();
    				break;
    			case eCoachQuality_Maximum:
    				value = (int) day.getMaxKCalsDay();
    				break;
    			}
    			calculation.score = noncomparisonScoreFromResult(value, day, calculation);
    		} else if (calculation.getData().size() == 2)
    		{
    			ActivityData latestDay = (ActivityData) calculation.getData().get(0);
    			ActivityData priorDay = (ActivityData) calculation.getData().get(1);
    			int latestValue, priorValue;
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				// Both values are truncated the same way before comparison, so 300.9 against
    				// 300.1 compares 300 with 300.
    				latestValue = (int) latestDay.getKCals();
    				priorValue = (int) priorDay.getKCals();
    				break;
    			case eCoachQuality_Average:
    				latestValue = (int) latestDay.getAvgKCalsDay();
    				priorValue = (int) priorDay.getAvgKCalsDay();
    				break;
    			case eCoachQuality_Minimum:
    				latestValue = (int) latestDay.getMinKCalsDay();
    				priorValue = (int) priorDay.getMinKCalsDay();
    				break;
    			case eCoachQuality_Maximum:
    				latestValue = (int) latestDay.getMaxKCalsDay();
    				priorValue = (int) priorDay.getMaxKCalsDay();
    				break;
    			default:
    				latestValue = priorValue = 0;
    				break;
    			}
    			value = compareResultLatest(latestValue, priorValue, latestDay, priorDay, calculation);
    		}
    		calculation.integerQuantity = value;
    		calculation.quantity = new TimeFormats.GroupedNumberFormatter().format(value);
		}
	}

	/**
	 * Same flow again, using the activity goal percentage getters and percent formatting.
	 */
	private void quantityOfStepsGoalPercentageForCalculation(CoachingCalculation calculation)
	{
		CoachQuality quality = methodIndexForQuality.get(calculation.stat.get("Quality"));
	       
		if (quality != null) {
			int value = 0;
    		final int size = calculation.getData().size();
    		if (size == 1)
    		{
    			ActivityData day = (ActivityData) calculation.getData().get(0);
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				value = day.getActivityGoalPercentage();
    				break;
    			case eCoachQuality_Average:
    				value = day.getAverageActivityGoalPercentage();
    				break;
    			case eCoachQuality_Minimum:
    				value = day.getMinActivityGoalPercentage();
    				break;
    			case eCoachQuality_Maximum:
    				value = day.getMaxActivityGoalPercentage();
    				break;
    			}
    			calculation.score = noncomparisonScoreFromResult(value, day, calculation);
    		} else if (calculation.getData().size() == 2)
    		{
    			ActivityData latestDay = (ActivityData) calculation.getData().get(0);
    			ActivityData priorDay = (ActivityData) calculation.getData().get(1);
    			int latestValue, priorValue;
    			switch (quality)
    			{
    			case eCoachQuality_Value:
    				latestValue = latestDay.getActivityGoalPercentage();
    				priorValue = priorDay.getActivityGoalPercentage();
    				break;
    			case eCoachQuality_Average:
    				latestValue = latestDay.getAverageActivityGoalPercentage();
    				priorValue = priorDay.getAverageActivityGoalPercentage();
    				break;
    			case eCoachQuality_Minimum:
    				latestValue = latestDay.getMinActivityGoalPercentage();
    				priorValue = priorDay.getMinActivityGoalPercentage();
    				break;
    			case eCoachQuality_Maximum:
    				latestValue = latestDay.getMaxActivityGoalPercentage();
    				priorValue = priorDay.getMaxActivityGoalPercentage();
    				break;
    			default:
    				latestValue = priorValue = 0;
    				break;
    			}
    			value = compareResultLatest(latestValue, priorValue, latestDay, priorDay, calculation);
    		}
    		calculation.integerQuantity = value;
    		// Only the displayed text drops the sign: a compared result of -15 is stored as -15 in
    		// integerQuantity but formatted from 15.
    		calculation.quantity = new TimeFormats.PercentFormatter().format(Math.abs(value));
		}
	}
}
