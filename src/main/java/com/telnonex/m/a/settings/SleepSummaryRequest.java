/*
 * Three-byte AB_SET_SLEEP_GOAL payload: total sleep minutes as a 16-bit big-endian value followed
 * by one reserved byte.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class SleepSummaryRequest extends AbRequest {

    public short  totalSleepMinutes;
    public byte   reserved;

    public SleepSummaryRequest()
    {
        super(AbPacket.AB_SET_SLEEP_GOAL, (2 + 1));
    }

    protected void fillBytes( byte[] data, int offset )
    {
        BinaryUtils.int16ToBytesBE(data, offset, totalSleepMinutes);
        data[offset+2] = reserved;
    }

    protected void readBytes( byte[] data, int offset )
    {
        // The result is cast back to short, so a value with the top bit set reads back negative.
        totalSleepMinutes = (short)BinaryUtils.bytesToInt16BE(data, offset);
        reserved     = data[offset+2];
    }
}
