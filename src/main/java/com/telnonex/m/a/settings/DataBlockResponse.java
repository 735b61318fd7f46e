/*
 * Moves a fixed 252-byte block between the packet buffer and data, always copying the full MAX_REQ
 * bytes whatever header.len holds, so the buffer passed in must have at least 252 bytes past
 * offset.
 */
package com.telnonex.m.a.settings;

public class DataBlockResponse extends Response2 {

    private static final int MAX_REQ = 252;

    public byte[] data;

    DataBlockResponse(PacketHeader header) {
        super(header);
        data = new byte[MAX_REQ];
    }

    public DataBlockResponse() {
        super((byte) -99, MAX_REQ);
        data = new byte[MAX_REQ];
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        System.arraycopy(data, 0, buf, offset, MAX_REQ);
    }

    @Override
    protected void unpackResponse(byte[] buf, int offset) {
        System.arraycopy(buf, offset, data, 0, MAX_REQ);
    }

}
