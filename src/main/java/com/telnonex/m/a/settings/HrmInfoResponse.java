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
      data = new RecordHeader();
   }

   @Override
   protected void unpackResponse(byte[] bb, int xx) {
      // This reads offsets 0 to 2 of bb relative to xx. fillBytes likewise writes at 0
      // to 2 relative to pos.
      data.id = bb[xx];
      data.len = bb[xx + 1];
      data.checksum = bb[xx + 2];
      Log.d("External\u00a0HRM", " checksum: " + (data.checksum & 0xff));
   }

   @Override
   protected void fillBytes(byte[] response, int pos) {
      response[pos] = data.id;
      response[pos + 1] = data.len;
      response[pos + 2] = data.checksum;
   }
}
