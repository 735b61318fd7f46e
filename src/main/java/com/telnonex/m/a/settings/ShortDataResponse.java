/*
 * Passes an 8-byte payload through unchanged. Both directions copy exactly 8 bytes, so the source
 * must hold that many from the given offset or arraycopy throws.
 */
package com.telnonex.m.a.settings;

public class ShortDataResponse extends Response2 {
   private static final int MAX_REQ_LEN = 8;

   public final byte responseData[] = new byte[MAX_REQ_LEN];

   ShortDataResponse(PacketHeader header) {
      super(header);
   }

   public ShortDataResponse() {
      super((byte) -103, MAX_REQ_LEN);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      System.arraycopy(bb, xx, responseData, 0, MAX_REQ_LEN);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      System.arraycopy(responseData, 0, response, pos, MAX_REQ_LEN);
   }
}
