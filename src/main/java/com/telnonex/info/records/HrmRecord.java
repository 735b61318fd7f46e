package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

/**
 * A record holding a heart rate monitor reading.
 */
public class HrmRecord extends Record {

   private static final Logger2 log = Logger2.getLogger(HrmRecord.class);
      public int mHRM;

      /**
       * @param bytes  the data
       * @param offset the timestamp offset taken from the header
       * @param arry   the position of the reading in {@code bytes}
       */
      HrmRecord(int type, int offset, byte[] bytes, int arry) {
         // The type argument is not used; the type is always HRM_REC.
         super(Record.HRM_REC, offset);
         // The reading is a 16-bit big-endian value directly after the header.
         mHRM = BinaryUtils.bytesToInt16BE(bytes, arry );

      }


      public HrmRecord() {
         super(Record.HRM_REC);

      }

      /**
       * Reads exactly 4 bytes, shifting each up by 128 so -128 contributes 0 and 127 contributes
       * 255.
       */
      public static int toInt(byte[] bytes) {
         int result = 0;
         for (int i = 0; i < 4; i++) {
            result = (result << 8) + bytes[i] + 128;
         }
         return result;
      }


   HrmRecord(byte[] bytes, int index) {
      super(Record.HRM_REC);

         log.debug("bytes: " + BinaryUtils.bytesToHexString(bytes) + ", index: " + index);
         // Here the header is read little-endian, while the reading that follows is big-endian.
         int header   = ((BinaryUtils.bytesToInt16(bytes, index)) & 0xffff);
         offset  = (header >> 6) & 0x3ff;
         mHRM = BinaryUtils.bytesToInt16BE(bytes, index + 2);


      }



      public int toByteArray(byte[] bytes, int index) {
         // the 16-bit big-endian reading directly after the header
         index = super.toByteArray(bytes, index);
         BinaryUtils.int16ToBytesBE(bytes, index, mHRM);
         return index + 2;
      }

      public String toString() {
         return "SENSORS: " + "HRM: " + mHRM;
      }

      public int getSize() {
         // 2 header bytes plus the 2-byte reading.
         return 4;
      }
}
