/*
 * Holds a record range in 8 bytes: a 32-bit starting id followed by a 32-bit count, both
 * big-endian.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class RecordRangeResponse extends Response2 {
   public long startingRecordId;
   public int recordCount;

   RecordRangeResponse(PacketHeader header) {
      super(header);
   }

   public RecordRangeResponse() {
      super((byte) -122, 8);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      startingRecordId = BinaryUtils.bytesToInt32BE(bb, xx);
      // Keeps the id unsigned: bytes FF FF FF FF read as -1 and become 4294967295, and the int
      // cast in fillBytes restores the same four bytes.
      startingRecordId &= 0x00000000ffffffffL;
      recordCount = BinaryUtils.bytesToInt32BE(bb, xx + 4);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      BinaryUtils.int32ToBytesBE(response, pos, (int) startingRecordId);
      pos += 4;
      BinaryUtils.int32ToBytesBE(response, pos, recordCount);
   }
}
