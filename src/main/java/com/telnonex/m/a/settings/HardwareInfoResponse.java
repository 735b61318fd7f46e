/*
 * Keeps the raw negotiation payload as an opaque block of up to 252 bytes, with no field-level
 * decoding.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.Logger2;

public class HardwareInfoResponse extends Response2 {

    private final static Logger2 log = Logger2.getLogger(HardwareInfoResponse.class);

    public static final int PROTOCOL = 1;
    public static final int PROTOCOL_LEN = 1;
    public static final int HW_VERSION = 2;
    public static final int HW_VERSION_LEN = 2;
    public static final int SUPPORTED_FSK = 3;
    public static final int SUPPORTED_FSK_LEN = 1;

    /**
     * The full data block
     */
    public final byte[] data = new byte[252];

    HardwareInfoResponse(PacketHeader header) {
        super(header);
    }

    @Override
    protected void unpackResponse(byte[] inb, int offset) {
    	log.debug("CH HEADER LEN: "+header.len);
        // Clamps the copy length three ways: to the wire length, to the 252-byte block and to the
        // bytes left in inb, never below zero. For example, header.len 300 with 100 bytes left
        // gives 100.
        int len = Math.min(header.len, data.length);
        len = Math.max(0, Math.min(len, inb.length - offset));
        // Rewriting header.len makes fillBytes copy back exactly the bytes that were stored.
        header.len = len;
        System.arraycopy(inb, offset, data, 0, len);
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        System.arraycopy(data, 0, buf, offset, header.len);
    }

}
