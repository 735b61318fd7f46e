/*
 * Carries an opaque payload whose size comes from header.len, copying it in and out without
 * interpreting any byte.
 */
package com.telnonex.m.a.settings;

/**
 * Fixed-size raw data packet whose payload length is taken from the header.
 */
public class DataBlockResponse2 extends Response2 {
   private static final int PAYLOAD_SIZE = 252;

   /**
    * Field initializers run after super(header) returns, so header.len is already set when this
    * array is sized.
    */
   public final byte data[] = new byte[header.len];

   DataBlockResponse2(PacketHeader header) {
      super(header);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      System.arraycopy(bb, xx, data, 0, Math.max(Math.min(data.length, bb.length - xx), 0));
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      System.arraycopy(data, 0, response, pos, Math.max(Math.min(data.length, response.length - pos), 0));
   }
}
