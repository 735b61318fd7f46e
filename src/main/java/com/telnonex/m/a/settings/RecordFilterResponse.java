/*
 * Encodes a RecordFilter as six big-endian 32-bit values, 24 bytes in all: recordFilter,
 * timeFilter, then four filterTimes entries. fillBytes writes them in the order unpackResponse
 * reads them.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.RecordFilter;

public class RecordFilterResponse extends Response2 {
   public RecordFilter filter;

   RecordFilterResponse(PacketHeader header) {
      super(header);
      filter = new RecordFilter();
   }

   public RecordFilterResponse() {
      super((byte) -123, 24 );
      filter = new RecordFilter();
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      int ii;
      filter.recordFilter = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      filter.timeFilter = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      // Indexes filterTimes 0 to 3, so that array must hold at least four entries. Entry ii sits
      // at offset 8 + 4*ii, so entry 3 is at 20.
      for ( ii = 0; ii < 4; ii++ ) {
         filter.filterTimes[ii] = BinaryUtils.bytesToInt32BE(bb, xx);
         xx += 4;
      }
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      int ii;
      BinaryUtils.int32ToBytesBE(response, pos, filter.recordFilter);
      pos += 4;
      BinaryUtils.int32ToBytesBE(response, pos, filter.timeFilter);
      pos += 4;
      for ( ii = 0; ii < 4; ii++ ) {
         BinaryUtils.int32ToBytesBE(response, pos, filter.filterTimes[ii]);
         pos += 4;
      }
   }
}
