/*
 * Gives each device placement a fixed integer code; fromValue maps a code back to its constant by
 * linear search and returns null for any code no constant carries.
 */
package com.telnonex.data;

public  enum
MeasurementSite
{
   UNSUPPORTED          (0),
   WRIST			     (1),
   MATTRESS        (2),
   CHEST           (3),
   POCKET          (4),
   PAJAMA_CLIP     (5),
   PILLOW_CLIP     (6),
   REMOTE          (7),
   NOT_SET			  (1024);

   private final int value;
   private static MeasurementSite[] values = null;

   MeasurementSite(int value)
   {
      this.value = value;
   }

   public int
   value()
   {
      return value;
   }


   public static MeasurementSite
   fromValue(int value)
   {
      // Caches values() on first use, since each values() call returns a fresh array.
      if (null == MeasurementSite.values)
         MeasurementSite.values = MeasurementSite.values();

      for (int i = 0; i < MeasurementSite.values.length; i++)
      {
         if (values[i].value() == value)
            return values[i];
      }

      return null;
	}
}
