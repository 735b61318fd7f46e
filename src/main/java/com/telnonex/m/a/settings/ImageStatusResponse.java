/*
 * Decodes an image status: status and extra bytes, a big-endian 32-bit current offset and total
 * length, then a 16-bit CRC.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class ImageStatusResponse extends Response2 {

    public byte status;
    public byte extra;
    public int imageCurOfs;
    public int imageLen;
    public short imageCrc;

    ImageStatusResponse(PacketHeader header) {
        super(header);
    }

    public ImageStatusResponse() {
        // 12 = 1 + 1 + 4 + 4 + 2 bytes.
        super((byte) -93, 12);
    }

    @Override
    protected void unpackResponse(byte[] data, int offset) {
        // Forces header.len to the fixed 12-byte layout whatever length arrived, so later
        // fillBytes calls write exactly these fields.
        header.len = 12;
        status = data[offset++];
        extra = data[offset++];
        imageCurOfs = BinaryUtils.bytesToInt32BE(data, offset);
        offset += 4;
        imageLen = BinaryUtils.bytesToInt32BE(data, offset);
        offset += 4;	// crc is 16 bits
        imageCrc = (short) BinaryUtils.bytesToInt16BE(data, offset);
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
        data[offset++] = status;
        data[offset++] = extra;
        BinaryUtils.int32ToBytesBE(data, offset,imageCurOfs);
        offset += 4;
        BinaryUtils.int32ToBytesBE(data, offset,imageLen);
        offset += 4;
        BinaryUtils.int16ToBytesBE(data, offset,imageCrc);
    }

}
