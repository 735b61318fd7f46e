/*
 * Decodes and encodes a 9-byte clock payload: a big-endian 32-bit epochTime, a big-endian 32-bit
 * offsetFromGmtSeconds, then a one-byte dow, which fillBytes writes back in the same order.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class ClockResponse extends Response2 {
   public int epochTime;
   public int offsetFromGmtSeconds;
   public byte dow;

   ClockResponse(PacketHeader header) {
      super(header);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      epochTime = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      offsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      dow = bb[xx];
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      BinaryUtils.int32ToBytesBE(response, pos, epochTime);
      pos += 4;
      BinaryUtils.int32ToBytesBE(response, pos, offsetFromGmtSeconds);
      pos += 4;
      response[pos] = dow;
   }
}
