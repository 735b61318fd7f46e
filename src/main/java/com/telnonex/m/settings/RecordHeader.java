/*
 * Three one-byte fields (id, len and checksum) matching SIZE 3, compared field by field. Its type
 * constants have the same values as ActivityAlert's.
 */
package com.telnonex.m.settings;

public class RecordHeader {

    public final static byte FP_ALERT_TYPE_STEPS = 1;
    public final static byte FP_ALERT_TYPE_CALORIES = 2;
    public final static byte FP_ALERT_TYPE_DISTANCE = 3;

    public byte id;
    public byte len;
    public byte checksum;

    public final static int SIZE = 3;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecordHeader))
            return false;
        if (o == this)
            return true;
        RecordHeader other = (RecordHeader)o;
        return id == other.id &&
               len == other.len &&
               checksum == other.checksum;
    }
}
