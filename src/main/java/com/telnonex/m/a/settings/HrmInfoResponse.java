package com.telnonex.m.a.settings;

import android.util.Log;
import com.telnonex.m.settings.RecordHeader;

public class HrmInfoResponse extends Response2 {

   public RecordHeader data;

   HrmInfoResponse(PacketHeader header) {
      super(header);
      data = new RecordHeader();
   }

   public HrmInfoResponse() {
      super((byte) -82, 3);
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      // This reads fixed offsets 0 to 2 of bb and does not use xx. fillBytes likewise writes at 0
      // to 2 and does not use pos.
      data.id = bb[0];
      data.len = bb[1];
      data.checksum = bb[2];
      Log.d("External\u00a0HRM", " checksum: " + (data.checksum & 0xff));
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      response[0] = data.id;
      response[1] = data.len;
      response[2] = data.checksum;
   }
}
