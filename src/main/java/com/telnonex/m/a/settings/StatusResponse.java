/*
 * Carries a single status byte. unpackResponse fixes header.len at 1 whatever length arrived, so
 * fillBytes writes exactly that byte.
 */
package com.telnonex.m.a.settings;

public class StatusResponse extends Response2 {

    public byte status;

    StatusResponse(PacketHeader header) {
        super(header);
    }

    public StatusResponse() {
        super((byte) -92, 1);
    }

    @Override
    protected void unpackResponse(byte[] data, int offset) {
        header.len = 1;
        status = data[offset];
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        buf[offset] = status;
    }

}
