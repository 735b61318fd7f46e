/*
 * Represents an INFO record of any subtype without reading its payload. It keeps only the subtype,
 * so toString can report it and toByteArray writes InfoRecord's part alone.
 */
package com.telnonex.info.records;

public class UnsupportedRecord extends InfoRecord {

   UnsupportedRecord(int type, int subtype, int offset, byte[] bytes, int index) {
      super(Record.INFO, subtype, offset);
   }

   public UnsupportedRecord(int subtype) {
      super(subtype);
   }

   public int toByteArray(byte[] bytes, int index) {
      // Writes only what InfoRecord writes, no payload.
      index = super.toByteArray(bytes, index);
      return index;
   }

   public String toString() {
      return "INFO UNSUPPORTED RECORD (SUBTYPE " + subtype + ")";
   }
}
