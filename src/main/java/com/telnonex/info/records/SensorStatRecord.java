/*
 * Holds five unsigned 16-bit sensor usage values for info subtype 0x14 (20). The parsing
 * constructor checks that the type is INFO and the subtype matches, then reads ten bytes from the
 * payload index and logs them. toByteArray writes the same ten bytes after the header and returns
 * the index past them.
 */
package com.telnonex.info.records;

import android.util.Log;
import com.telnonex.logging.BinaryUtils;

/** info type=20 */
public class SensorStatRecord extends InfoRecord {
    public int lcdRefreshSecs; // u16
    public int uvOnSecs; // u16
    public int pressureOnSecs; // u16
    public int magnetoOnSecs; // u16
    public int floors; // u16

    public SensorStatRecord() {
        super(TYPE_SENSOR_STAT);
    }

    SensorStatRecord(int type, int subType, int offset, byte[] buf, int index) {
        super(INFO, TYPE_SENSOR_STAT, offset);

        // The type argument is the record tag that createFromByteArray passes in, so any other tag
        // throws AssertionError before any payload byte is read.
        if (type != INFO || subType != TYPE_SENSOR_STAT) {
            throw new AssertionError();
        }

        int i = index;

        // Masking with 0xFFFF keeps each value in 0 to 65535, so a raw 0xFFFF means 65535 seconds
        // rather than -1.
        lcdRefreshSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
        i += 2;
        uvOnSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
        i += 2;
        pressureOnSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
        i += 2;
        magnetoOnSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
        i += 2;
        // floors is the last field, so the parser does not move the index after it and the reads
        // end at index + 10.
        floors = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;

        Log.d("ABInfoSensorStatRecord:", " lcdRefreshSecs: " + lcdRefreshSecs
                + " uvOnSecs: " + uvOnSecs + " pressureOnSecs: " + pressureOnSecs
                + " magnetoOnSecs: " + magnetoOnSecs + " floors: " + floors
        );
    }

    /**
     * Writes the five values in read order with int16ToBytes. The order must match the parsing
     * constructor.
     */
    @Override
    public int toByteArray(byte[] buf, int index) {
        int i = super.toByteArray(buf, index);

        BinaryUtils.int16ToBytes(buf, i, lcdRefreshSecs);
        i += 2;
        BinaryUtils.int16ToBytes(buf, i, uvOnSecs);
        i += 2;
        BinaryUtils.int16ToBytes(buf, i, pressureOnSecs);
        i += 2;
        BinaryUtils.int16ToBytes(buf, i, magnetoOnSecs);
        i += 2;
        BinaryUtils.int16ToBytes(buf, i, floors);
        i += 2;

        return i;
    }

    @Override
    public String toString() {
        return "INFO Sensor STAT";
    }

}
