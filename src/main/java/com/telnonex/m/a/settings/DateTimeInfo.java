/*
 * Builds the AB_SET_TIME request from calendar fields: a big-endian 16-bit year, six single bytes
 * for month, day, day of week, hour, minute and seconds, then a big-endian 32-bit offset from GMT
 * in seconds. readBytes decodes the same layout in the same order.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class DateTimeInfo extends AbRequest {

    public short year;
    public byte month;
    public byte day;
    public byte dow;
    public byte hour;
    public byte minute;
    public byte seconds;
    public int offsetFromGmtSeconds;

    public DateTimeInfo() {
        // Payload length 12 = 2 (year) + 6 single bytes + 4 (offset).
        super(AbPacket.AB_SET_TIME, 12);
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
        BinaryUtils.int16ToBytesBE(data, offset, year);
        offset += 2;
        data[offset++] = month;
        data[offset++] = day;
        data[offset++] = dow;
        data[offset++] = hour;
        data[offset++] = minute;
        data[offset++] = seconds;
        BinaryUtils.int32ToBytesBE(data, offset, offsetFromGmtSeconds);
    }

    @Override
    protected void readBytes(byte[] data, int offset) {
        year = (short) BinaryUtils.bytesToInt16BE(data, offset);
        offset += 2;
        month = data[offset++];
        day = data[offset++];
        dow = data[offset++];
        hour = data[offset++];
        minute = data[offset++];
        seconds = data[offset++];
        offsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(data, offset);
    }

}
