/*
 * Serializes a daylight-saving change notice as an 11-byte payload of type AB_SET_NEXT_DST_CHANGE.
 * The payload holds the next change time, the new GMT offset, a DST flag and two reserved bytes.
 * fillBytes and readBytes walk the same field order with a running offset, so changing one means
 * changing the other.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class DstRequest extends AbRequest {

    public int    nextTimeChangeEpoch;              				// time of the next change (seconds since the epoch)
    public int    newOffsetFromGmtSeconds;          				// new offset in seconds
    public boolean willBeDst;
    public short  reserved;

    public DstRequest()
    {
        // 4 + 4 + 1 + 2 covers the two ints, the flag byte and the reserved short, which sit at
        // offsets 0, 4, 8 and 9.
        super(AbPacket.AB_SET_NEXT_DST_CHANGE, 4 + 4 + 1 + 2);
    }

    protected void fillBytes(byte[] data, int offset)
    {
        int off = offset;
        BinaryUtils.int32ToBytesBE(data, off, nextTimeChangeEpoch);
        off += 4;
        BinaryUtils.int32ToBytesBE(data, off, newOffsetFromGmtSeconds);
        off += 4;
        data[off] = (byte)(willBeDst ? 1 : 0);
        off += 1;
        BinaryUtils.int16ToBytesBE(data, off, reserved);
    }

    protected void readBytes(byte[] data, int offset)
    {
        int off = offset;
        nextTimeChangeEpoch = BinaryUtils.bytesToInt32BE(data, off);
        off += 4;
        newOffsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(data, off);
        off += 4;
        // Any nonzero byte reads back as true, though fillBytes only ever writes 0 or 1.
        willBeDst = (data[off] != 0);
        off += 1;
        reserved = (short)BinaryUtils.bytesToInt16BE(data, off);
    }
}
