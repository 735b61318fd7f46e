/*
 * Builds a memory-write request: a big-endian 32-bit address, a length byte, a target byte, then
 * writeLen bytes taken from the front of data.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class FlashWriteRequest extends AbRequest {

    private static final int MAX_REQ = 246;

    public int address;
    public int writeLen;
    public byte where;	// 1 for serial flash, 2 for msp430 flash
    public static final byte FROM_SERIAL_FLASH = 1;
    public static final byte TO_SERIAL_FLASH = 1;
    public static final byte FROM_MSP430 = 2;
    public static final byte TO_MSP430 = 2;

    public final byte data[] = new byte[MAX_REQ];

    public FlashWriteRequest() {
        // The initial length allows a full 246-byte block; fillBytes then shrinks header.len to 6
        // + writeLen, for example 6 + 100 = 106 for a 100-byte write.
        super(AbPacket.AB_WRITE_MEMORY, 6 + MAX_REQ);
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        BinaryUtils.int32ToBytesBE(buf, offset, address);
        offset += 4;
        buf[offset++] = (byte) writeLen;
        buf[offset++] = where;
        System.arraycopy(data, 0, buf, offset, writeLen);
        header.len = 6 + writeLen;
    }

    @Override
    protected void readBytes(byte[] data, int offset) {
        address = BinaryUtils.bytesToInt32BE(data, offset);
        offset += 4;
        // Masking reads the length as 0 to 255, but writeLen must not exceed 246, the size of
        // data, for the copy to succeed.
        writeLen = data[offset++] & 0xFF;
        where = data[offset++];
        System.arraycopy(data, offset, this.data, 0, writeLen);
    }

}
