/*
 * Maps a 5-byte payload onto a SmartAlert: big-endian 16-bit startTimeMins and stopTimeMins, then
 * the one-byte dayMask, read and written at offsets 0, 2 and 4.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.SmartAlert;

public class TimeWindowResponse extends Response2 {
   public SmartAlert data;

   TimeWindowResponse(PacketHeader header) {
      super(header);
      data = new SmartAlert();
   }

   public TimeWindowResponse() {
      super((byte) -94, 5);
      data = new SmartAlert();
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      // The offsets advance by the field widths, 2, 2 then 1, which add up to the 5 declared in
      // the no-argument constructor.
      data.startTimeMins = BinaryUtils.bytesToInt16BE(bb, xx);
      xx += 2;
      data.stopTimeMins = BinaryUtils.bytesToInt16BE(bb, xx);
      xx += 2;
      data.dayMask = bb[xx];
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      BinaryUtils.int16ToBytesBE(response, pos, data.startTimeMins);
      pos += 2;
      BinaryUtils.int16ToBytesBE(response, pos, data.stopTimeMins);
      pos += 2;
      response[pos] = data.dayMask;
   }
}
