package com.telnonex.data;

public enum SensorType {
  /** Undefined measurement type. */
  UNDEFINED(0),
  PULSOCS(1),
  /** The Chest Strap reserved sensor type. */
  CHEST_STRAP(2),
  /** The Pressure sensor reserved sensor type. */
  PRESSURE(3);
  
  SensorType(int val) { this.value = val; }
  public int value() { return value; }
  
  /**
   * Returns null for an unknown value. The values array is filled on first use.
   */
  public static SensorType fromValue(int val) {
    if (values == null)
      values = SensorType.values();
    for (int i = 0; i < values.length; i++)
      if (values[i].value() == val)
        return values[i];
   
    return null;
  }
    
  private final int value;
  private static SensorType[] values = null;
}
