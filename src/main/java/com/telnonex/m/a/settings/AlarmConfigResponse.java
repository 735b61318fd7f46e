/*
 * Maps the ten-byte alert configuration payload to and from an ActivityAlert: one byte each for
 * type and day mask, then four big-endian 16-bit fields. Response2.getResponseForHeader builds it
 * from a received header and calls unpackResponse, while the public constructor starts an empty
 * one that fillBytes writes out in the same layout.
 */
package com.telnonex.m.a.settings;

import com.telnonex.m.settings.ActivityAlert;
import com.telnonex.logging.BinaryUtils;

public class AlarmConfigResponse extends Response2 {

    public ActivityAlert data = new ActivityAlert();

    AlarmConfigResponse(PacketHeader header) {
        super(header);
    }

    public AlarmConfigResponse() {
        // Payload length 10 = 2 single bytes + 4 fields of 2 bytes each.
        super((byte) -115, 10);
    }

    @Override
    protected void unpackResponse(byte[] buf, int offset) {
        data.type = buf[offset++];
        data.dayMask = buf[offset++];
        data.startTimeMins = BinaryUtils.bytesToInt16BE(buf, offset);
        offset += 2;
        data.stopTimeMins = BinaryUtils.bytesToInt16BE(buf, offset);
        offset += 2;
        data.durationMins = BinaryUtils.bytesToInt16BE(buf, offset);
        offset += 2;
        data.threshold = BinaryUtils.bytesToInt16BE(buf, offset);
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        buf[offset++] = data.type;
        buf[offset++] = data.dayMask;
        BinaryUtils.int16ToBytesBE(buf, offset, data.startTimeMins);
        offset += 2;
        BinaryUtils.int16ToBytesBE(buf, offset, data.stopTimeMins);
        offset += 2;
        BinaryUtils.int16ToBytesBE(buf, offset, data.durationMins);
        offset += 2;
        BinaryUtils.int16ToBytesBE(buf, offset, data.threshold);
    }

}
