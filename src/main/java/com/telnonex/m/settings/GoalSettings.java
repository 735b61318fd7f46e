/*
 * Value holder for a goal: goal type, start and stop minutes and three thresholds. The type codes
 * cover steps, calories and distance.
 */
package com.telnonex.m.settings;

public class GoalSettings {

    public final static byte FP_GOAL_TYPE_STEPS = 1;
    public final static byte FP_GOAL_TYPE_CALORIES = 2;
    public final static byte FP_GOAL_TYPE_DISTANCE = 3;

    public byte   type;
    public int startTimeMins;
    public int stopTimeMins;
    public int yellowFlashThreshold;
    public int greenFlashThreshold;
    public int greenSolidThreshold;

    /**
     * One type byte plus five two-byte fields: 1 + 5 * 2 = 11.
     */
    public final static int SIZE = 11;

    public boolean equals(Object o) {
        if (!(o instanceof GoalSettings))
            return false;
        if (o == this)
            return true;
        GoalSettings other = (GoalSettings) o;
        return type == other.type &&
               startTimeMins == other.startTimeMins &&
               stopTimeMins == other.stopTimeMins &&
               yellowFlashThreshold == other.yellowFlashThreshold &&
               greenFlashThreshold == other.greenFlashThreshold &&
               greenSolidThreshold == other.greenSolidThreshold;
    }
}
