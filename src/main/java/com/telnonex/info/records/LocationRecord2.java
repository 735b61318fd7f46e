/*
 * Parses and writes a location record: a 2-byte header followed by latitude and longitude as
 * 16-bit values and altitude as one unsigned byte, 7 bytes in all. toByteArray writes the fields
 * big-endian, while toByteArrayEmbeddedForBand uses the non-BE helpers that Record also uses for
 * band headers.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

/**
 * A location record: latitude and longitude in hundredths of a degree, followed by an altitude byte.
 */
public class LocationRecord2 extends Record {

   private static final Logger2 log = Logger2.getLogger(LocationRecord2.class);

   public int latCentiDegs, lonCentiDegs, altDecaMeters;

   /**
    * arry points just past the header, as Record's factory passes index + 2. Unlike the other byte
    * constructor, this one reads latitude and longitude with the non-BE helper.
    */
   LocationRecord2(int type, int offset, byte[] bytes, int arry) {
      super(LOCATION_REC, offset);
      this.latCentiDegs = BinaryUtils.bytesToInt16(bytes, arry);
      this.lonCentiDegs = BinaryUtils.bytesToInt16(bytes, arry + 2);
      this.altDecaMeters = ((int) bytes[arry + 4] & 0xff);
   }


   public LocationRecord2() {
      super(Record.LOCATION_REC);
   }
   

   LocationRecord2(byte[] bytes, int index) {
      super(LOCATION_REC);
      log.debug("bytes: " + BinaryUtils.bytesToHexString(bytes) + ", index: " + index);
         // The header is read with the non-BE helper but the fields big-endian; offset is the
         // header's upper 10 bits, e.g. header 0x004B gives type 0x0B and offset 1.
         int header = ((BinaryUtils.bytesToInt16(bytes, index)) & 0xffff);
         index += 2;
         offset = (header >> 6) & 0x3ff;
         latCentiDegs = BinaryUtils.bytesToInt16BE(bytes, index);
         index += 2;
         lonCentiDegs = BinaryUtils.bytesToInt16BE(bytes, index);
         index += 2;
         altDecaMeters = bytes[index] & 0xff;
      }


      @Override
      public int toByteArray(byte[] bytes, int index) {
         int i = super.toByteArray(bytes, index);
         BinaryUtils.int16ToBytesBE(bytes, i, latCentiDegs);
         i += 2;
         BinaryUtils.int16ToBytesBE(bytes, i, lonCentiDegs);
         i += 2;
         // The cast keeps only the low 8 bits, so an altitude of 300 is written as 44.
         bytes[i++] = (byte) altDecaMeters;
         return i;
      }

   @Override
   public int toByteArrayEmbeddedForBand(byte[] bytes, int index) {
      int i = super.toByteArrayEmbeddedForBand(bytes, index);
      BinaryUtils.int16ToBytes(bytes, i, latCentiDegs);
      i += 2;
      BinaryUtils.int16ToBytes(bytes, i, lonCentiDegs);
      i += 2;
      bytes[i++] = (byte) altDecaMeters;
      return i;
   }

      @Override
      public String toString() {
         double latDegs = (double) latCentiDegs / 100.0;
         double lonDegs = (double) lonCentiDegs / 100.0;
         // For example, latCentiDegs 4512 prints as 45.12 and altDecaMeters 123 prints as 12.3.
         double altMeters = (double) altDecaMeters / 10.0;
         return "LOCATION: lat: " + latDegs + " lon: " + lonDegs + " alt: " + altMeters;
      }


      @Override
      public int getSize() {
         // 2 header bytes plus 2 + 2 + 1 payload bytes, the same as sizesByType gives for
         // LOCATION_REC.
         return 7;
   }
}
