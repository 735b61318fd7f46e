/*
 * Sort orders for generator queries, each tied to an integer code. fromValue maps a code back to
 * its constant and returns null for an unknown code. NONE and SERIAL are aliases for UNDEFINED and
 * IDENTIFIER.
 */
package com.telnonex.data;

public enum GeneratorSortOrder {
  UNDEFINED(0), 
  NAME(1), 
  IDENTIFIER(2), 
  PRIORITY(3),
  CREATE_TIME(4),
  SYNC_TIME(5);
  
  public static final GeneratorSortOrder NONE = UNDEFINED;
  public static final GeneratorSortOrder SERIAL = IDENTIFIER;
  
  GeneratorSortOrder(int val) { 
    value = val; 
  }
  
  int value() { return value; }
  
  public static GeneratorSortOrder fromValue(int val) {
    if (values == null)
      values = GeneratorSortOrder.values();
    
    for (int i = 0; i < values.length; i++)
      if (values[i].value() == val)
        return values[i];
   
    return null;
  }
    
  private final int value;
  private static GeneratorSortOrder[] values = null;
}
