/*
 * A mutable record of one activity window: a measure type, start and stop times in minutes, three
 * completion thresholds, an aerobic step count and a sleep duration in seconds. Callers fill it
 * through the setters, compare two instances field by field with equals, clear it with reset and
 * overwrite it from another instance with copyFrom. Those last two let one object be reused
 * instead of allocating a new one.
 */
package com.telnonex.data;

public class ActivityWindow {
  public MeasureType type()                     { return type; } 
  public int startTimeMins()                    { return startTimeMins; } 
  public int stopTimeMins()                     { return stopTimeMins; }
  public int thresholdPartialComplete()         { return thresholdPartialComplete; }
  public int thresholdMajorityComplete()        { return thresholdMajorityComplete; }
  public int thresholdCompleted()               { return thresholdCompleted; }
  public int aerobicSteps()                     { return aerobicSteps; }
  public int sleepSecs()                        { return sleepSecs; }
  
  public void setType(MeasureType t)            { type = t; }
  public void setStartTimeMins(int t)           { startTimeMins = t; }
  public void setStopTimeMins(int t)            { stopTimeMins = t; }
  public void setThresholdPartialComplete(int v) { thresholdPartialComplete = v; }
  public void setThresholdMajorityComplete(int v) { thresholdMajorityComplete = v; }
  public void setThresholdCompleted(int v)      { thresholdCompleted = v; }
  public void setAerobicSteps(int v)            { aerobicSteps = v; }
  public void setSleepSecs(int v)               { sleepSecs = v; }
 
  
  /**
   * Prints the class name, then one tab-indented line each for the type, both times and the three
   * thresholds; aerobicSteps and sleepSecs are not printed.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(this.getClass().getName() + " with: ");
    sb.append("\n\t\ttype = " + type);
    sb.append("\n\t\tstartTimeMins = " + startTimeMins);
    sb.append("\n\t\tstopTimeMins = " + stopTimeMins);
    sb.append("\n\t\tthresholdPartialComplete = " + thresholdPartialComplete);
    sb.append("\n\t\tthresholdMajorityComplete = " + thresholdMajorityComplete);
    sb.append("\n\t\tthresholdCompleted = " + thresholdCompleted);
    return sb.toString();
  }
  
  /**
   * Overloads rather than overrides Object.equals, so it is picked only when the argument's static
   * type is ActivityWindow; a null argument throws NullPointerException, and == on type works
   * because enum constants are singletons.
   */
  public boolean equals(ActivityWindow other) {
    return (type == other.type &&
            startTimeMins == other.startTimeMins &&
            stopTimeMins == other.stopTimeMins &&
            thresholdPartialComplete == other.thresholdPartialComplete &&
            thresholdMajorityComplete == other.thresholdMajorityComplete &&
            thresholdCompleted == other.thresholdCompleted &&
            aerobicSteps == other.aerobicSteps &&
            sleepSecs == other.sleepSecs);
  }
  
  /**
   * Sets type to UNDEFINED rather than null, so a reset object differs from a newly constructed
   * one, whose type is null until set.
   */
  public void reset() {
    type = MeasureType.UNDEFINED;
    startTimeMins = 0;
    stopTimeMins = 0;
    thresholdPartialComplete = 0;
    thresholdMajorityComplete = 0;
    thresholdCompleted = 0;
    aerobicSteps = 0;
    sleepSecs = 0;
  }
  
  /**
   * Copies all eight fields; the type is an enum constant, so sharing the reference is enough, and
   * a null argument throws NullPointerException.
   */
  public void copyFrom(ActivityWindow other) {
    type = other.type;
    startTimeMins = other.startTimeMins;
    stopTimeMins = other.stopTimeMins;
    thresholdPartialComplete = other.thresholdPartialComplete;
    thresholdMajorityComplete = other.thresholdMajorityComplete;
    thresholdCompleted = other.thresholdCompleted;
    aerobicSteps = other.aerobicSteps;
    sleepSecs = other.sleepSecs;
  }
  
  

  private MeasureType type;
  private int startTimeMins;
  private int stopTimeMins;
  private int thresholdPartialComplete;
  private int thresholdMajorityComplete;
  private int thresholdCompleted;
  private int aerobicSteps;
  private int sleepSecs;
}
