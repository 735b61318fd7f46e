/*
 * Holds one big-endian 16-bit value, which unpackResponse reads into oldValue and fillBytes writes
 * back from it; the no-argument form declares a 2-byte payload.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class Int16ValueResponse extends Response2 {
   public int oldValue;

   Int16ValueResponse(PacketHeader header) { super(header); }

   public Int16ValueResponse() {
      super((byte) -111, 2);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      oldValue = BinaryUtils.bytesToInt16BE(bb, xx);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      BinaryUtils.int16ToBytesBE(response, pos, oldValue);
   }
}
