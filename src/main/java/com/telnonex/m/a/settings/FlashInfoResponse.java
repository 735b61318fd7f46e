/*
 * Decodes flash layout figures: a manufacturer byte followed by eight big-endian 32-bit counts and
 * sizes, which form the fixed part, then an optional 9-byte tail with page head and tail, the next
 * record id and a head-page offset. Both unpackResponse and fillBytes use header.len to decide
 * whether the tail is present. A response built from a short header therefore leaves the tail
 * fields at zero and never writes them.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class FlashInfoResponse extends Response2 {

    public byte manufacturerCode;
    public int sectorCount;
    public int sectorSize;
    public int auSize;
    public int writtenAuCount;
    public int availableAuCount;
    public int totalAuCount;
    public int firstAvailableAu;
    public int erasableSectorCount;
    public short pageHead;
    public short pageTail;
    public long nextRecordId;
    public byte headPageOffset;

    FlashInfoResponse(PacketHeader header) {
        super(header);
    }

    public FlashInfoResponse() {
        // The public constructor uses the minimum length, so fillBytes on such an object skips the
        // tail unless header.len is raised by at least 9.
        super((byte) 16, getMinLen());
    }

    @Override
    protected void unpackResponse(byte[] buf, int offset) {
        manufacturerCode = buf[offset++];
        sectorCount = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        sectorSize = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        auSize = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        writtenAuCount = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        availableAuCount = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        totalAuCount = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        firstAvailableAu = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        erasableSectorCount = BinaryUtils.bytesToInt32BE(buf, offset);
        offset += 4;
        // The tail is read only when the wire length is at least 33 + 9 = 42 bytes: two 16-bit
        // fields, one 32-bit id and one byte.
        if (header.len >= getMinLen() + 9) {
            pageHead = (short) BinaryUtils.bytesToInt16BE(buf, offset);
            offset += 2;
            pageTail = (short) BinaryUtils.bytesToInt16BE(buf, offset);
            offset += 2;
            nextRecordId = BinaryUtils.bytesToInt32BE(buf, offset);
            // The 32-bit id is held in a long and masked, so that, for example, bytes FF FF FF FF
            // give 4294967295 instead of -1.
            nextRecordId &= 0xFFFFFFFFL;
            offset += 4;
            headPageOffset = buf[offset++];
        }
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        buf[offset++] = manufacturerCode;
        BinaryUtils.int32ToBytesBE(buf, offset, sectorCount);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, sectorSize);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, auSize);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, writtenAuCount);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, availableAuCount);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, totalAuCount);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, firstAvailableAu);
        offset += 4;
        BinaryUtils.int32ToBytesBE(buf, offset, erasableSectorCount);
        offset += 4;
        if (header.len >= getMinLen() + 9) {
            BinaryUtils.int16ToBytesBE(buf, offset, pageHead);
            offset += 2;
            BinaryUtils.int16ToBytesBE(buf, offset, pageTail);
            offset += 2;
            BinaryUtils.int32ToBytesBE(buf, offset, (int)nextRecordId);
            offset += 4;
            buf[offset++] = headPageOffset;
        }
    }

    public final static int getMinLen() {
        // 16 + 17 = 33 = 1 manufacturer byte + 8 fields of 4 bytes.
        return 16 + 17;
    }

}
