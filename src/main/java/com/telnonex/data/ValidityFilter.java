/*
 * Chooses whether generator queries include invalid rows. ALL adds no condition, while NOT_INVALID
 * makes GeneratorStore require bInvalid=0. fromValue returns null for an unknown code.
 */
package com.telnonex.data;

public enum ValidityFilter {
  ALL(0),
  NOT_INVALID(1);
  
  ValidityFilter(int val) { this.value = val; }
  int value() { return value; }
  
  public static ValidityFilter fromValue(int val) {
    if (values == null)
      values = ValidityFilter.values();
    for (int i = 0; i < values.length; i++)
      if (values[i].value() == val)
        return values[i];
   
    return null;
  }
    
  private final int value;
  private static ValidityFilter[] values = null;
}
