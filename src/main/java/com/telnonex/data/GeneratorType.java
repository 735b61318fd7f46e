package com.telnonex.data;

public enum GeneratorType {
  /** The reserved type for Wired hardware. */
  WIRED(0),
  /** The Undefined Type */  
  UNDEFINED (1),
  /** The reserved type for MXAE. */  
  MXAE (2),
  USER(3),
  /** The reserved type for Ble hardware. */
  BLE(4),
  /** The reserved type for local emulator hardware. */
  EMU_LOCAL(5),
  /** The reserved type for M7 hardware emulator. */
  EMU_M7(6),
  SERVER(7),
  /** The reserved type for a passive remote infrared sensor */
  REMOTE_PIR(8),
  WATCH(9),
  /** The reserved type for a foundation mattress */
  FOUNDATION_MATTRESS(10);

  /**
   * UP is an alias, so fromValue(0) returns WIRED.
   */
  public static final GeneratorType UP = WIRED;
  
  GeneratorType(int val) { this.value = val; }
  public int value() { return value; }
  
  public static GeneratorType fromValue(int val) {
    if (values == null)
      values = GeneratorType.values();
    for (int i = 0; i < values.length; i++)
      if (values[i].value() == val)
        return values[i];
   
    return null;
  }
  
  /**
   * Maps a hardware platform id to a generator type. Several ids share a type, and any id not
   * listed returns null.
   */
  public static GeneratorType fromPlatformId(int nPlatformId) {
	   switch (nPlatformId) {
	   case 0:
	   case 6:
		 return GeneratorType.WIRED;
	   case 18:
		 return GeneratorType.WATCH;
	   case 51:
	     return GeneratorType.BLE;
	   case 255:
	     return GeneratorType.MXAE;
	   case 20:
	   case 21:
	   case 22:
	   case 30:
	   case 31:
	   case 33:
	   case 34:
	     return GeneratorType.WATCH;
	   case 17:
		 return GeneratorType.REMOTE_PIR;
	   case 7:
	   case 8:
	   case 12:
	   case 13:
	   case 14:
	   case 15:
	   case 16:
		 return GeneratorType.BLE;
	   case 24:
	     return GeneratorType.WATCH;
	   }
	   return null;
	  }
    
  private final int value;
  private static GeneratorType[] values = null;
}
