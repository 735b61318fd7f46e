/*
 * Moves a fixed 252-byte block in and out, whatever size is given to the constructor.
 */
package com.telnonex.m.a.settings;

public class RawDataRequest extends Response2 {
   private static final int MAX_REQ = 252;

   public final byte data[] = new byte[MAX_REQ];

   RawDataRequest(PacketHeader header) { super(header); }

   public RawDataRequest(int dataSize) {
      super((byte) 19, dataSize);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      // Always copies 252 bytes, so bb must hold that many from xx or arraycopy throws.
      System.arraycopy(bb, xx, data, 0, 252);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      System.arraycopy(data, 0, response, pos, MAX_REQ);
   }
}
