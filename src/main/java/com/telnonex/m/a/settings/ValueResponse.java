/*
 * Holds a single 16-bit value carried big-endian in a 2-byte payload. It is read into an int and
 * written back with the matching 16-bit helper.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class ValueResponse extends Response2 {

    public int value;

    ValueResponse(PacketHeader header) {
        super(header);
    }

    public ValueResponse() {
        super((byte) -110, 2);
    }

    @Override
    protected void unpackResponse(byte[] buf, int offset) {
        value = BinaryUtils.bytesToInt16BE(buf, offset);
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        BinaryUtils.int16ToBytesBE(buf, offset, value);
    }

}
