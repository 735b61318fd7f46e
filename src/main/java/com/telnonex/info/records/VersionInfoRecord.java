/*
 * Parses and writes an INFO record of subtype 1 whose three payload bytes are the major, minor and
 * build numbers.
 */
package com.telnonex.info.records;

public class VersionInfoRecord extends InfoRecord {

   public int major, minor, build;

   VersionInfoRecord(int type, int subtype, int offset, byte[] bytes, int index) {
      super(Record.INFO, 1, offset);
      // Read without masking, so bytes above 0x7F become negative, e.g. 0xC8 gives -56; the cast
      // in toByteArray writes the same byte back.
      this.major = bytes[index++];
      this.minor = bytes[index++];
      this.build = bytes[index++];
   }

   public VersionInfoRecord() {
      super(1);
   }

   public int toByteArray(byte[] bytes, int index) {
      index = super.toByteArray(bytes, index);
      bytes[index++] = (byte) major;
      bytes[index++] = (byte) minor;
      bytes[index++] = (byte) build;
      return index;
   }

   public String toString() {
      return "INFO VERSION: major: " + major + " minor: " + minor + " build: " + build;
   }
}
