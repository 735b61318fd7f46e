/*
 * Plain data holder for one goal: a type code (steps, calories or distance), a minute window and
 * three thresholds.
 */
package com.telnonex.synchromesh;

public class GoalConfig 
{
	static final byte FP_GOAL_TYPE_STEPS = 1;
	static final byte FP_GOAL_TYPE_CALORIES = 2;
	static final byte FP_GOAL_TYPE_DISTANCE = 3;
	static final public int SIZE = 11;
	
	public byte type;
	public int startTimeMins;
	public int stopTimeMins;
	public int yellowFlashThreshold;
	public int greenFlashThreshold;
	public int greenSolidThreshold;
}
