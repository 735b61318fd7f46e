/*
 * Builds the AB_SET_TIME_V2 request: a big-endian 32-bit UTC time followed by a big-endian 32-bit
 * GMT offset in seconds, 8 bytes in all. readBytes decodes the same two fields in order.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class TimeSync extends AbRequest {

    public int timeUTC;
    public int offsetFromGmtSeconds;

    public TimeSync() {
        super(AbPacket.AB_SET_TIME_V2, 8);
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
        BinaryUtils.int32ToBytesBE(data, offset, timeUTC);
        offset += 4;
        BinaryUtils.int32ToBytesBE(data, offset, offsetFromGmtSeconds);
    }

    @Override
    protected void readBytes(byte[] data, int offset) {
        timeUTC = BinaryUtils.bytesToInt32BE(data, offset);
        offset += 4;
        offsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(data, offset);
    }

}
