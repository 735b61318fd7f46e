/*
 * Holds a one-byte marker code that tags an event in the record stream. It is read from the byte
 * after the 2-byte header and written back there, 3 bytes per record. The constants list the known
 * codes, and toString maps each one to its name.
 */
package com.telnonex.info.records;

public class MarkerRecord extends Record {

   public int markerType;

   MarkerRecord(int type, int offset, byte[] bytes, int index) {
      super(MARKER_REC, offset);
      // Masking with 0xff reads the byte as unsigned, so 0x80 yields 128 and matches LOG rather
      // than -128.
      this.markerType = bytes[index] & 0xff;
   }

   public MarkerRecord() {
      super(MARKER_REC);
   }

   public int toByteArray(byte[] bytes, int index) {
      index = super.toByteArray(bytes, index);
      // The cast writes the low 8 bits of markerType. The return value is the index after header
      // and code, e.g. index 10 returns 13.
      bytes[index++] = (byte) markerType;
      return index;
   }

   public int getSize() {
      // 2 header bytes plus the code byte, the same as sizesByType gives for MARKER_REC.
      return 3;
   }
   /**
    * LOG is the byte's high bit and stands apart from the consecutive codes 0x01 to 0x17.
    */
   public static final int LOG                              = 0x80;


   public static final int STOP_WATCH_START 				= 0x01;
   public static final int SLEEP_MODE_START 				= 0x02;
   public static final int SLEEP_MODE_STOP  				= 0x03;
   public static final int USB_PLUGGED      				= 0x04;
   public static final int USB_UNPLUGGED    				= 0x05;
   public static final int SMART_ALARM_TRIGGER   			= 0x06;
   public static final int CALIBRATION_UPDATED				= 0x07;
   public static final int FULLPOWER_NAP_MODE_START		= 0x08;
   public static final int FULLPOWER_NAP_MODE_STOP			= 0x09;
   public static final int FULLPOWER_NAP_ALARM_TRIGGER 	= 0x0A;
   public static final int GET_ACTIVE_ALERT				= 0x0B;
   public static final int START_DFU_MODE 					= 0x0C;
   public static final int SINGLE_BUTTON                    = 0x0F;
   public static final int DOUBLE_BUTTON                    = 0x10;
   public static final int SLEEP_AUTO_STOP                  = 0x11;
   public static final int NAP_AUTO_STOP                    = 0x12;
   public static final int BATTERY_CHARGE_COMPLETE          = 0x13;

   public static final int TIMED_STOP                   = 0x14;
   public static final int TIMED_AUTO_STOP                   = 0x15;
   public static final int SNOOZE_ALARM_TRIGGER                   =  0x16;
   public static final int SLEEPTRACKER_EVENT                   =  0x17;


   public String toString() {
      switch(markerType) {
         case STOP_WATCH_START: return "STOP_WATCH_START";
         case SLEEP_MODE_START: return "SLEEP_MODE_START";
         case SLEEP_MODE_STOP : return "SLEEP_MODE_STOP";
         case USB_PLUGGED     : return "USB_PLUGGED";
         case USB_UNPLUGGED   : return "USB_UNPLUGGED";
         case SMART_ALARM_TRIGGER   : return "SMART_ALARM_TRIGGER";
         case CALIBRATION_UPDATED   : return "CALIBRATION_UPDATED";
         case FULLPOWER_NAP_MODE_START   : return "FULLPOWER_NAP_MODE_START";
         case FULLPOWER_NAP_MODE_STOP   : return "FULLPOWER_NAP_MODE_STOP";
         case FULLPOWER_NAP_ALARM_TRIGGER   : return "FULLPOWER_NAP_ALARM_TRIGGER";
         case GET_ACTIVE_ALERT   : return "GET_ACTIVE_ALERT";
         case START_DFU_MODE 	: return "START_DFU_MODE";
         case SINGLE_BUTTON		: return "SINGLE_BUTTON";
         case DOUBLE_BUTTON		: return "DOUBLE_BUTTON";
         case SLEEP_AUTO_STOP		: return "SLEEP_AUTO_STOP";
         case NAP_AUTO_STOP		: return "NAP_AUTO_STOP";
         case BATTERY_CHARGE_COMPLETE	: return "BATTERY_CHARGE_COMPLETE";
         case TIMED_STOP		: return "TIMED_STOP";
         case TIMED_AUTO_STOP		: return "TIMED_AUTO_STOP";
         case LOG			: return "LOG";
         case SNOOZE_ALARM_TRIGGER			:   return "SNOOZE_ALARM_TRIGGER";
         case SLEEPTRACKER_EVENT            : return "SLEEPTRACKER_EVENT";

         // Any code without a case, such as 0x0D, 0x0E, or anything above 0x17 other than 0x80,
         // prints in this form, e.g. "Unknown - 24" for 0x18.
         default: return "Unknown - " + markerType;
      }
      }


}
