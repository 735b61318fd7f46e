/*
 * A three-way setting with the codes 0, 1 and 2.
 */
package com.telnonex.data;

public enum YesNoOnly
{
	NO( 0 ),
	YES( 1 ),
	ONLY( 2 );


    private final int value;

    private static YesNoOnly[] values = null;

    private YesNoOnly(int _value)
    {
        this.value = _value;
    }

    int value()
    {
        return value;
    }

    /**
     * Lazily caches values() and scans it; any code other than 0, 1 or 2 returns null.
     */
    public static YesNoOnly fromValue(int value)
    {
      if(values == null) {
        values = YesNoOnly.values();
      }

      for (int i = 0; i < values.length; i++){
       if(values[i].value() == value)
       {
         return values[i];
       }
      }

      return null;
    }
}
