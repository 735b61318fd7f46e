/*
 * Turns a coaching calculation's requested sleep metric into a number, a score and a display
 * string, and picks the percentile table for a reporting period. quantityForCalculation looks up
 * the stat's "Metric" text in a map that the constructor fills and passes the calculation to one
 * of five private handlers. Each handler looks up the stat's "Quality" text in the inherited
 * methodIndexForQuality map and reads one or two SleepSummary records from calc.getData(). With
 * one record it scores via noncomparisonScoreFromResult, and with two it takes
 * compareResultLatest's result. Each handler then writes integerQuantity and a formatted quantity
 * back onto the same calculation object.
 */
package com.telnonex.i.sleep;

import com.telnonex.coach.UserProfile;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract, so a concrete subclass supplies whatever StatCoach still leaves unimplemented; this
 * class only adds the sleep-specific dispatch, table choice and prefix.
 */
public abstract class SleepStats extends StatCoach {

    /**
     * The field initializer for methodIndexForMetric runs after super returns and before these
     * puts, so the map exists but is empty until this body finishes.
     */
    public SleepStats(DataFactory af, String localeDirectory) {
        super(af, localeDirectory);
        // Each display key maps to exactly one enum constant, so the five keys below are the only
        // "Metric" values that produce a result.
        methodIndexForMetric.put(kStatMetric_TotalSleep, SleepMetric.eSleepMetric_TotalSleep);
        methodIndexForMetric.put(kStatMetric_SleepEfficiency, SleepMetric.eSleepMetric_SleepEfficiency);
        methodIndexForMetric.put(kStatMetric_DeepSleepRatio, SleepMetric.eSleepMetric_DeepSleepRatio);
        methodIndexForMetric.put(kStatMetric_TimeToSleep, SleepMetric.eSleepMetric_TimeToSleep);
        methodIndexForMetric.put(kStatMetric_SleepGoalPercentage, SleepMetric.eSleepMetric_SleepGoalPercentage);
    }

    // /
    // / Sleep query keys
    // /

    public static final String kStatMetric_TotalSleep = "Total Sleep";
    /**
     * These strings are matched exactly and case-sensitively against the stat's "Metric" entry, so
     * renaming one silently stops that metric from being computed.
     */
    public static final String kStatMetric_SleepEfficiency = "Sleep Efficiency";
    public static final String kStatMetric_DeepSleepRatio = "Deep Sleep Ratio";
    public static final String kStatMetric_TimeToSleep = "Time To Sleep";
    public static final String kStatMetric_SleepGoalPercentage = "Sleep Goal Percentage";

    /**
     * Used only as a switch selector in quantityForCalculation; the declaration order carries no
     * meaning in this class.
     */
    public enum SleepMetric {
        eSleepMetric_TotalSleep,
        eSleepMetric_SleepEfficiency,
        eSleepMetric_DeepSleepRatio,
        eSleepMetric_TimeToSleep,
        eSleepMetric_SleepGoalPercentage
    }

    private final Map<String, SleepMetric> methodIndexForMetric = new HashMap<>();

    @Override
    protected void quantityForCalculation(CoachingCalculation calc) {
        // A missing or unknown "Metric" entry gives null here, and HashMap.get accepts a null key,
        // so the calculation is left untouched rather than failing.
        SleepMetric metric = methodIndexForMetric.get(calc.stat.get("Metric"));
        if (metric != null) {
            switch (metric) {
                case eSleepMetric_TotalSleep:
                    quantityOfTotalSleepForCalculation(calc);
                    break;
                case eSleepMetric_SleepEfficiency:
                    quantityOfSleepEfficiencyForCalculation(calc);
                    break;
                case eSleepMetric_DeepSleepRatio:
                    quantityOfDeepSleepRatioForCalculation(calc);
                    break;
                case eSleepMetric_TimeToSleep:
                    quantityOfTimeToSleepForCalculation(calc);
                    break;
                case eSleepMetric_SleepGoalPercentage:
                    quantityOfSleepGoalPercentageForCalculation(calc);
                    break;
            }
        }
    }

    @Override
    protected List<AggregateTableEntry> loadAggregateData(int period) {

        // The profile is passed on so the table loader can pick rows matching the user.
        UserProfile userProfile = getUserProfile();

        // period 1 is daily, period 7 is weekly
        switch (period) {
            // Only periods 1 and 7 have tables; for example period 30 falls through both cases.
            case 1:
                return AggregateTableEntry.loadAggregateData("daily_sleep_percentiles.csv", userProfile);
            case 7:
                return AggregateTableEntry.loadAggregateData("weekly_sleep_percentiles.csv", userProfile);
        }
        // Any other period gets an empty, immutable list instead of null, so callers can iterate
        // without a null check but must not add to it.
        return Collections.emptyList();
    }

    // Calculation Methods
    private void quantityOfTotalSleepForCalculation(CoachingCalculation calc) {
        // Stays 0 when the quality is unknown to this switch or the data list holds neither one
        // nor two records; that 0 then flows into the score and the formatted text.
        int result = 0;
        // A null or unrecognised "Quality" skips the whole method, leaving score, integerQuantity
        // and quantity as they were.
        CoachQuality quality = methodIndexForQuality.get(calc.stat.get("Quality"));
        if (quality != null) {
            // The record count picks the mode: one summary is scored on its own, and two are
            // compared. The casts assume every data entry is a SleepSummary.
            if (calc.getData().size() == 1) {
                SleepSummary sd = (SleepSummary) calc.getData().get(0);
                switch (quality) {
                    case eCoachQuality_Value:
                        result = sd.getSleepTotal();
                        break;
                    case eCoachQuality_Average:
                        result = sd.getSleepAvg();
                        break;
                    case eCoachQuality_Minimum:
                        result = sd.getSleepMin();
                        break;
                    case eCoachQuality_Maximum:
                        result = sd.getSleepMax();
                        break;
                }
                // This score is replaced a few lines below by the minutes-style rounding, so for
                // this metric only that later value survives.
                calc.score = noncomparisonScoreFromResult(result, sd, calc);
            } else if (calc.getData().size() == 2) {
                // Index 0 and index 1 are passed to compareResultLatest in that order, so swapping
                // them changes which summary counts as the latest.
                SleepSummary sd0 = (SleepSummary) calc.getData().get(0);
                SleepSummary sd1 = (SleepSummary) calc.getData().get(1);
                int result0 = 0;
                int result1 = 0;
                switch (quality) {
                    case eCoachQuality_Value:
                        result0 = sd0.getSleepTotal();
                        result1 = sd1.getSleepTotal();
                        break;
                    case eCoachQuality_Average:
                        result0 = sd0.getSleepAvg();
                        result1 = sd1.getSleepAvg();
                        break;
                    case eCoachQuality_Minimum:
                        result0 = sd0.getSleepMin();
                        result1 = sd1.getSleepMin();
                        break;
                    case eCoachQuality_Maximum:
                        result0 = sd0.getSleepMax();
                        result1 = sd1.getSleepMax();
                        break;
                }
                // In the two-record case the compared value, not either raw value, becomes the
                // quantity that is scored and shown.
                result = compareResultLatest(result0, result1, sd0, sd1, calc);
            }

            // Divides by 60.0 so the division is floating-point, then rounds half up: 450 gives
            // 7.5, which rounds to 8, and 449 gives about 7.48, which rounds to 7. Integer
            // division would have truncated both to 7.
            calc.score = (int) Math.round(result/60.0);
            // integerQuantity takes the rounded value, while the formatted quantity below uses the
            // unrounded result.
            calc.integerQuantity = calc.score;
            TimeFormats.DurationFormatter dFormatter = new TimeFormats.DurationFormatter();
            calc.quantity = dFormatter.format(result);
        }
    }

    private void quantityOfSleepEfficiencyForCalculation(CoachingCalculation calc) {
        int result = 0;
        // Only Value and Average are handled here; Minimum or Maximum leave result at 0 and so
        // show a 0 percentage.
        CoachQuality quality = methodIndexForQuality.get(calc.stat.get("Quality"));
        if (quality != null) {
            if (calc.getData().size() == 1) {
                SleepSummary sd = (SleepSummary) calc.getData().get(0);
                switch (quality) {
                    case eCoachQuality_Value:
                        result = sd.getSleepEfficiency();
                        break;
                    case eCoachQuality_Average:
                        result = sd.getAverageSleepEfficiency();
                        break;
                }
                calc.score = noncomparisonScoreFromResult(result, sd, calc);
            } else if (calc.getData().size() == 2) {
                // With two records this method never assigns calc.score, so the score is whatever
                // was already on the calculation or whatever compareResultLatest set on it.
                SleepSummary sd0 = (SleepSummary) calc.getData().get(0);
                SleepSummary sd1 = (SleepSummary) calc.getData().get(1);
                int result0 = 0;
                int result1 = 0;
                switch (quality) {
                    case eCoachQuality_Value:
                        result0 = sd0.getSleepEfficiency();
                        result1 = sd1.getSleepEfficiency();
                        break;
                    case eCoachQuality_Average:
                        result0 = sd0.getAverageSleepEfficiency();
                        result1 = sd1.getAverageSleepEfficiency();
                        break;
                }
                result = compareResultLatest(result0, result1, sd0, sd1, calc);
            }

            // Unlike the duration metrics, the percentage is stored unscaled, so a result of 85 is
            // stored as 85.
            calc.integerQuantity = result;
            TimeFormats.PercentFormatter pFormatter = new TimeFormats.PercentFormatter();
            calc.quantity = pFormatter.format(result);
        }
    }

    private void quantityOfDeepSleepRatioForCalculation(CoachingCalculation calc) {
        int result = 0;
        // Like efficiency, only Value and Average are mapped, so other qualities yield 0.
        CoachQuality quality = methodIndexForQuality.get(calc.stat.get("Quality"));
        if (quality != null) {
            if (calc.getData().size() == 1) {
                SleepSummary sd = (SleepSummary) calc.getData().get(0);
                switch (quality) {
                    case eCoachQuality_Value:
                        result = sd.getDeepSleepRatio();
                        break;
                    case eCoachQuality_Average:
                        result = sd.getAverageDeepSleepRatio();
                        break;
                }
                calc.score = noncomparisonScoreFromResult(result, sd, calc);
            } else if (calc.getData().size() == 2) {
                SleepSummary sd0 = (SleepSummary) calc.getData().get(0);
                SleepSummary sd1 = (SleepSummary) calc.getData().get(1);
                int result0 = 0;
                int result1 = 0;
                switch (quality) {
                    case eCoachQuality_Value:
                        result0 = sd0.getDeepSleepRatio();
                        result1 = sd1.getDeepSleepRatio();
                        break;
                    case eCoachQuality_Average:
                        result0 = sd0.getAverageDeepSleepRatio();
                        result1 = sd1.getAverageDeepSleepRatio();
                        break;
                }
                result = compareResultLatest(result0, result1, sd0, sd1, calc);
            }

            // Stored unscaled and shown with the percent formatter, the same way as sleep
            // efficiency.
            calc.integerQuantity = result;
            TimeFormats.PercentFormatter pFormatter = new TimeFormats.PercentFormatter();
            calc.quantity = pFormatter.format(result);
        }
    }

    private void quantityOfTimeToSleepForCalculation(CoachingCalculation calc) {
        int result = 0;
        CoachQuality quality = methodIndexForQuality.get(calc.stat.get("Quality"));
        if (quality != null) {
            if (calc.getData().size() == 1) {
                SleepSummary sd = (SleepSummary) calc.getData().get(0);
                // Value and Average both read getTimeToSleepAvg, so the two qualities give the
                // same number for this metric.
                switch (quality) {
                    case eCoachQuality_Value:
                        result = sd.getTimeToSleepAvg();
                        break;
                    case eCoachQuality_Average:
                        result = sd.getTimeToSleepAvg();
                        break;
                    case eCoachQuality_Minimum:
                        result = sd.getTimeToSleepMin();
                        break;
                    case eCoachQuality_Maximum:
                        result = sd.getTimeToSleepMax();
                        break;
                }
                calc.score = noncomparisonScoreFromResult(result, sd, calc);
            } else if (calc.getData().size() == 2) {
                SleepSummary sd0 = (SleepSummary) calc.getData().get(0);
                SleepSummary sd1 = (SleepSummary) calc.getData().get(1);
                int result0 = 0;
                int result1 = 0;
                switch (quality) {
                    case eCoachQuality_Value:
                        result0 = sd0.getTimeToSleepAvg();
                        result1 = sd1.getTimeToSleepAvg();
                        break;
                    case eCoachQuality_Average:
                        result0 = sd0.getTimeToSleepAvg();
                        result1 = sd1.getTimeToSleepAvg();
                        break;
                    case eCoachQuality_Minimum:
                        result0 = sd0.getTimeToSleepMin();
                        result1 = sd1.getTimeToSleepMin();
                        break;
                    case eCoachQuality_Maximum:
                        result0 = sd0.getTimeToSleepMax();
                        result1 = sd1.getTimeToSleepMax();
                        break;
                }
                result = compareResultLatest(result0, result1, sd0, sd1, calc);
            }
            // As with total sleep, the score set by noncomparisonScoreFromResult in the one-record
            // case is overwritten here by the rounded result divided by 60.
            calc.score = (int) Math.round(result/60.0);
            calc.integerQuantity = calc.score;
            TimeFormats.DurationFormatter dFormatter = new TimeFormats.DurationFormatter();
            calc.quantity = dFormatter.format(result);
        }
    }

    private void quantityOfSleepGoalPercentageForCalculation(CoachingCalculation calc) {
        int result = 0;
        // This is the only percentage metric whose handler maps all four qualities, including
        // Minimum and Maximum.
        CoachQuality quality = methodIndexForQuality.get(calc.stat.get("Quality"));
        if (quality != null) {
            if (calc.getData().size() == 1) {
                SleepSummary sd = (SleepSummary) calc.getData().get(0);
                switch (quality) {
                    case eCoachQuality_Value:
                        result = sd.getSleepGoalPercentage();
                        break;
                    case eCoachQuality_Average:
                        result = sd.getAverageSleepGoalPercentage();
                        break;
                    case eCoachQuality_Minimum:
                        result = sd.getMinSleepGoalPercentage();
                        break;
                    case eCoachQuality_Maximum:
                        result = sd.getMaxSleepGoalPercentage();
                        break;
                }
                calc.score = noncomparisonScoreFromResult(result, sd, calc);
            } else if (calc.getData().size() == 2) {
                SleepSummary sd0 = (SleepSummary) calc.getData().get(0);
                SleepSummary sd1 = (SleepSummary) calc.getData().get(1);
                int result0 = 0;
                int result1 = 0;
                switch (quality) {
                    case eCoachQuality_Value:
                        result0 = sd0.getSleepGoalPercentage();
                        result1 = sd1.getSleepGoalPercentage();
                        break;
                    case eCoachQuality_Average:
                        result0 = sd0.getAverageSleepGoalPercentage();
                        result1 = sd1.getAverageSleepGoalPercentage();
                        break;
                    case eCoachQuality_Minimum:
                        result0 = sd0.getMinSleepGoalPercentage();
                        result1 = sd1.getMinSleepGoalPercentage();
                        break;
                    case eCoachQuality_Maximum:
                        result0 = sd0.getMaxSleepGoalPercentage();
                        result1 = sd1.getMaxSleepGoalPercentage();
                        break;
                }
                // The comparison works on the raw percentages; no rescaling happens before or
                // after.
                result = compareResultLatest(result0, result1, sd0, sd1, calc);
            }

            // Stored unscaled and formatted as a percentage, the same way as the other two
            // percentage metrics.
            calc.integerQuantity = result;
            TimeFormats.PercentFormatter pFormatter = new TimeFormats.PercentFormatter();
            calc.quantity = pFormatter.format(result);
        }
    }

    /**
     * Declared final so no subclass can change the key prefix that the base class combines with
     * its own lookups.
     */
    @Override
    protected final String getPrefix() {
        return "STATS_SLEEP";
    }
}
