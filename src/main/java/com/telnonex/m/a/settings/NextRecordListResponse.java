/*
 * Reads a record-list chunk made of a big-endian 32-bit nextRecordId followed by raw record bytes,
 * and writes the same layout back. The byte area is sized from header.len minus the 4-byte id, and
 * copyLength bounds every copy.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

public class NextRecordListResponse extends Response2 {
   private static final int PAYLOAD_SIZE = 252 - 4;

   public static final int CONT = 0xfe;
   public static final int END = 0xff;

   private static final Logger2 log = Logger2.getLogger(Response2.class);

   public int nextRecordId;
   public final byte data[];

   NextRecordListResponse(PacketHeader header) {
      super(header);
      // Clamped at zero, so a header.len below 4 gives an empty array instead of a negative size.
      data = new byte[Math.max(header.len - 4, 0)];
   }

   public NextRecordListResponse() {
      super((byte) -117, 252);
      data = new byte[PAYLOAD_SIZE];
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      log.debug(".unpackResponse ,pos = " + xx + ", rawdata = " + bb + ", my data size = " + data.length + " , header len : " + header.len);
      nextRecordId = BinaryUtils.bytesToInt32BE(bb, xx);
      xx += 4;
      System.arraycopy(bb, xx, data, 0, copyLength(bb.length - xx));
      log.debug("Done AbResponseNextRecordList.unpackResponse ,pos = " + xx + ", rawdata = " + bb + ", my data size = " + data.length + " , header len : " + header.len);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      log.debug(".fillBytes,pos = " + pos + ", data size = " + data.length + " , header len : " + header.len);
      BinaryUtils.int32ToBytesBE(response, pos, nextRecordId);
      pos += 4;
      System.arraycopy(data, 0, response, pos, copyLength(response.length - pos));
      log.debug("Done AbResponseNextRecordList.fillBytes,pos = " + pos + ", data = " + data + ", buffer size = " + response.length);
   }

   /**
    * Takes the smallest of header.len - 4, data.length and the bytes available, floored at 0. With
    * header.len 100 and 50 bytes left after the id, it returns 50.
    */
   private int copyLength(int available) {
      int len = Math.min(header.len - 4, data.length);
      return Math.max(Math.min(len, available), 0);
   }
}
