/*
 * Splits its payload into a leading code byte followed by data bytes, and fillBytes reverses the
 * split.
 */
package com.telnonex.m.a.settings;

public class MonControlRequest extends Response2 {
   public final byte data[] = new byte[header.len];

   private static final int PAYLOAD_SIZE = 251;

   public static final int MON_IOCTL_RC_OK = 0;
   public static final int MON_IOCTL_ENTER_MON = 1;
   public static final int MON_IOCTL_PING = 2;
   public static final int MON_IOCTL_REBOOT = 3;

   private int code;

   MonControlRequest(PacketHeader header) {
      super(header);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      code = bb[xx];
      // Copies up to header.len bytes after the code and stops at the end of bb. With header.len 5
      // and three bytes from xx, two data bytes are copied and the rest stay zero.
      System.arraycopy(bb, xx + 1, data, 0, Math.max(Math.min(data.length, bb.length - xx - 1), 0));
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      response[pos] = (byte) code;
      System.arraycopy(data, 0, response, pos + 1, Math.max(Math.min(data.length, response.length - pos - 1), 0));
   }
}
