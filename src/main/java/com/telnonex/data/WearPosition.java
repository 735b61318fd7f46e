package com.telnonex.data;

/**
  * The following enum describes the "wear position" of
  * the activity generator on the user's body.
  */
public enum WearPosition {  
  /** Undefined wear position describes a non-wearable device. */
  UNDEFINED(0),
  /** The chest position */
  CHEST(1),
  /** The finger position */
  FINGER(2),
  /** The foundation mattress position. */
  FOUNDATION_MATTRESS(3);
  
  WearPosition(int val) { this.value = val; }
  public int value() { return value; }
  
  /**
   * Returns null for an unknown value. The values array is filled on first use.
   */
  public static WearPosition fromValue(int val) {
    if (values == null)
      values = WearPosition.values();
    for (int i = 0; i < values.length; i++)
      if (values[i].value() == val)
        return values[i];
   
    return null;
  }
    
  private final int value;
  private static WearPosition[] values = null;
}
