/*
 * Maps a 40-byte payload onto a BandInfo: status and battery bytes, a 30-byte name field, a 6-byte
 * slot whose first two bytes hold address, then a 2-byte checksum. unpackResponse and fillBytes
 * walk the same offsets.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.BandInfo;

public class DeviceInfoResponse extends Response2 {

   public BandInfo data;

   DeviceInfoResponse(PacketHeader header) {
      super(header);
      data = new BandInfo();
   }

   public DeviceInfoResponse() {
      super((byte) -81, 40);
      data = new BandInfo();
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      data.status = bb[xx++];
      data.battery = bb[xx++];
      data.name = new String();
      // Each nonzero byte becomes one char by a plain cast, not a charset decode. Zero bytes are
      // skipped wherever they fall, so a zero between two letters is dropped instead of ending the
      // name.
      for (int ii = 0; ii < 30; ii++) {
         byte bval = bb[xx++];
         if (bval == 0)
            continue;
         char cval = (char)bval;
         if (cval == 0x00)
            continue;
         data.name += cval;
      }
      data.address = BinaryUtils.bytesToInt16(bb, xx);
      xx += 6;
      data.checksum = BinaryUtils.bytesToInt16(bb, xx);
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      response[pos++] = (byte) data.status;
      response[pos++] = (byte) data.battery;
      BinaryUtils.stringToBytes(response, pos, data.name);
      pos += 30;
      BinaryUtils.int16ToBytes(response, pos, data.address);
      pos += 6;
      BinaryUtils.int16ToBytes(response, pos, data.checksum);
   }
}
