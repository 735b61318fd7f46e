package com.telnonex.data;

public enum MeasureType {
  /** The undefined type. */
  UNDEFINED(0),
  /** The reserved activity for tracking total step activity. */
  STEPS(1),
  /** The reserved activity for tracking total Calorie burn activity. */
  CALORIES(2),
  /** The reserved activity for tracking total distance. */
  DISTANCE(3);
  
  MeasureType(int val) { this.value = val; }
  public int value() { return value; }
  
  /**
   * Returns the first constant in declaration order carrying this value, or null when none does.
   */
  public static MeasureType fromValue(int val) {
    if (values == null)
      values = MeasureType.values();
    for (int i = 0; i < values.length; i++)
      if (values[i].value() == val)
        return values[i];
   
    return null;
  }
    
  private final int value;
  private static MeasureType[] values = null;
}
