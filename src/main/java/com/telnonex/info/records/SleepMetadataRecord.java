/*
 * Parses and writes an INFO record carrying sleep recording metadata as three payload bytes: type,
 * sensitivity and location.
 */
package com.telnonex.info.records;

public class SleepMetadataRecord extends InfoRecord {

   public int type, sensitivity, location;

   SleepMetadataRecord(int type, int subtype, int offset, byte[] bytes, int index) {
      super(Record.INFO, SLEEP_RECORDING_META_DATA, offset);
      // Throws AssertionError if the caller passes any other record type or info subtype.
      if (type != Record.INFO || subtype != SLEEP_RECORDING_META_DATA) {
         throw new AssertionError();
      }
      // type is read signed while the other two are masked to unsigned, so a byte of 0xFF gives
      // type -1 but sensitivity 255.
      this.type = bytes[index++];
      this.sensitivity = bytes[index++] & 0xff;
      this.location = bytes[index++] & 0xff;
   }

   public SleepMetadataRecord() {
      super(SLEEP_RECORDING_META_DATA);
   }

   public int toByteArray(byte[] bytes, int index) {
      index = super.toByteArray(bytes, index);
      bytes[index++] = (byte) type;
      bytes[index++] = (byte) sensitivity;
      bytes[index++] = (byte) location;
      return index;
   }

   public String toString() {
      return String.format("INFO SLEEP RECORDING METADATA: type %d, sensitivity %d, loc %d", type, sensitivity, location);
   }

}
