package com.telnonex.i.tips;

import com.telnonex.i.sleep.SleepSummary;
import com.telnonex.logging.Logger2;

/**
 * Picks a sleep tip trigger from the summary given to setRecording. With no summary, the trigger
 * is general.
 */
public abstract class SleepTips extends Tips {

    private static final Logger2 log = Logger2.getLogger(SleepTips.class);

    private SleepSummary sleepSummary = null;

    public SleepTips(String tipsFilename) {
        super(tipsFilename);
    }

    public void setRecording(SleepSummary recording) {
        this.sleepSummary = recording;
    }

    /**
     * Every score ranges from 0 to 5 and the highest one chooses the trigger. A null summary or
     * 18000 seconds or less of sleep gives general.
     */
    public TipTrigger chooseTipTrigger(SleepSummary ss) {
        TipTrigger trigger = TipTrigger.general;

        // Only more than five hours of sleep (in seconds) get a specific trigger
        if (null != ss && ss.getSleepTotal() > 18000) {
            // Choose category that produces the highest score here.
            int sleepDurationScore = sleepDurationScoreFrom(ss);
            int poorSleepEfficencyScore = sleepEfficiencyScoreFrom(ss);
            int deepSleepRatioScore = ratioDeepSleepScoreFrom(ss);
            int awakenScore = awakeEventsScoreFrom(ss);
            int timeToSleepScore = timeToSleepScoreFrom(ss);
            // If there is a tie then it goes with in the order:
            // Time to sleep
            // Awake
            // Poor sleep efficiency
            // Deep sleep ratio
            // Short duration
            if (timeToSleepScore >= awakenScore
                    && timeToSleepScore >= deepSleepRatioScore
                    && timeToSleepScore >= poorSleepEfficencyScore
                    && timeToSleepScore >= sleepDurationScore) {
                // All-zero scores also land here, since every >= comparison holds.
                trigger = TipTrigger.timetosleep;
            } else if (awakenScore >= timeToSleepScore
                    && awakenScore >= deepSleepRatioScore
                    && awakenScore >= poorSleepEfficencyScore
                    && awakenScore >= sleepDurationScore) {
                trigger = TipTrigger.awake;
            } else if (poorSleepEfficencyScore >= awakenScore
                    && poorSleepEfficencyScore >= deepSleepRatioScore
                    && poorSleepEfficencyScore >= timeToSleepScore
                    && poorSleepEfficencyScore >= sleepDurationScore) {
                trigger = TipTrigger.poor;
            } else if (deepSleepRatioScore >= awakenScore
                    && deepSleepRatioScore >= timeToSleepScore
                    && deepSleepRatioScore >= poorSleepEfficencyScore
                    && deepSleepRatioScore >= sleepDurationScore) {
                trigger = TipTrigger.deepsleepratio;
            } else {
                // Reached only when the duration score is strictly higher than all the others.
                trigger = TipTrigger.durationshort;
            }

            log.debug(
                    "Sleep Tip category chosen: " + trigger +
                            "\nScores -> Duration Short:" + sleepDurationScore +
                            "\nPoor Efficiency:" + poorSleepEfficencyScore +
                            "\nDeep sleep ratio:" + deepSleepRatioScore +
                            "\nAwake:" + awakenScore +
                            "\nTime to sleep:" + timeToSleepScore);
        }
        return trigger;
    }

    // Returns a sleep duration score for a recording,
    // from light plus deep sleep in minutes:
    // more than 498 -> 0
    // more than 441 -> 1
    // more than 402 -> 2
    // more than 373 -> 3
    // more than 349 -> 4
    // 349 or less -> 5
    private int sleepDurationScoreFrom(SleepSummary ss) {
        int sleepDurationScore = 0;
        // Light plus deep sleep in seconds, divided by 60 below. For example 25200 gives 420,
        // which scores 2. Anything above 498 keeps the score at 0.
        int sleepDuration = ss.getLightTotal() + ss.getDeepTotal();
        // clamp negative values to zero
        int sleepDurationSeconds = Math.max(sleepDuration / 60, 0);
        if (sleepDurationSeconds <= 498) {
            if (sleepDurationSeconds > 441) {
                sleepDurationScore = 1;
            } else if (sleepDurationSeconds > 402) {
                sleepDurationScore = 2;
            } else if (sleepDurationSeconds > 373) {
                sleepDurationScore = 3;
            } else if (sleepDurationSeconds > 349) {
                sleepDurationScore = 4;
            } else if (sleepDurationSeconds <= 349) {
                sleepDurationScore = 5;
            }

        }
        return sleepDurationScore;
    }

    // Returns a sleep efficiency score for a recording
    // above 97% -> 0
    // above 94% -> 1
    // above 90% -> 2
    // above 85% -> 3
    // above 80% -> 4
    // 80% or below -> 5
    private int sleepEfficiencyScoreFrom(SleepSummary ss) {
        int sleepEfficiencyScore = 0;
        // clamp negative values to zero
        int sleepEfficiency = Math.max(ss.getSleepEfficiency(), 0);


        if (sleepEfficiency > 97) {
            sleepEfficiencyScore = 0;
        } else if (sleepEfficiency > 94) {
            sleepEfficiencyScore = 1;
        } else if (sleepEfficiency > 90) {
            sleepEfficiencyScore = 2;
        } else if (sleepEfficiency > 85) {
            sleepEfficiencyScore = 3;
        } else if (sleepEfficiency > 80) {
            sleepEfficiencyScore = 4;
        } else if (sleepEfficiency <= 80) {
            sleepEfficiencyScore = 5;
        }

        return sleepEfficiencyScore;
    }

    // Returns a deep sleep ratio score for a recording
    // above 65% -> 0
    // above 49% -> 1
    // above 39% -> 2
    // above 33% -> 3
    // above 28% -> 4
    // 28% or below -> 5
    private int ratioDeepSleepScoreFrom(SleepSummary ss) {
        int ratioDeepSleepScore = 0;
        // clamp negative values to zero
        double ratioDeepSleep = Math.max((double) ss.getDeepTotal() / (ss.getLightTotal() + ss.getDeepTotal()), 0);

        if (ratioDeepSleep > .65) {
            ratioDeepSleepScore = 0;
        } else if (ratioDeepSleep > .49) {
            ratioDeepSleepScore = 1;
        } else if (ratioDeepSleep > .39) {
            ratioDeepSleepScore = 2;
        } else if (ratioDeepSleep > .33) {
            ratioDeepSleepScore = 3;
        } else if (ratioDeepSleep > .28) {
            ratioDeepSleepScore = 4;
        } else if (ratioDeepSleep <= .28) {
            ratioDeepSleepScore = 5;
        }

        return ratioDeepSleepScore;
    }

    private int awakeEventsScoreFrom(SleepSummary ss) {
        // One point per awakening after the first, capped at 5
        return Math.min(Math.max(ss.getSleepToAwakeTransitions() - 1, 0), 5);
    }

    // Returns a time to sleep score for a recording.
    private int timeToSleepScoreFrom(SleepSummary ss) {
        int timeToSleepScore = 0;
        // Using the average time to sleep, calculate the score
        int timeToSleep = Math.max(ss.getTimeToSleepAvg() / 60, 0);
        if (timeToSleep >= 4) {
            if (timeToSleep < 8) {
                timeToSleepScore = 1;
            } else if (timeToSleep < 13) {
                timeToSleepScore = 2;
            } else if (timeToSleep < 18) {
                timeToSleepScore = 3;
            } else if (timeToSleep < 24) {
                timeToSleepScore = 4;
            } else if (timeToSleep >= 24) {
                timeToSleepScore = 5;
            }
        }

        return timeToSleepScore;
    }

    @Override
    protected TipTrigger getTrigger() {
        // Until setRecording is called the summary is null, which yields general.
        return chooseTipTrigger(sleepSummary);
    }

    @Override
    protected String getPrefix() {
        return "TIPS_SLEEP";
    }

}
