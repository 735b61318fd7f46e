/*
 * Holds a 4-byte big-endian timestamp and a packed table of 5-byte calibration rows, where
 * header.len minus the 4 timestamp bytes counts the row bytes in use. serializeCalEntry appends
 * rows and grows header.len, and deSerializeCalEntry reads them back by index until the index
 * passes that length.
 */
package com.telnonex.m.a.settings;

import com.telnonex.common.StepParams;
import com.telnonex.profile.StepCalibrationRow;
import com.telnonex.logging.BinaryUtils;

public class CalTableResponse extends Response2 {

    private static final int MAX_CAL_TABLE_DATA_PAYLOAD = 248;
    public int timestamp;
    public byte[] data;

    CalTableResponse(PacketHeader header) {
        super(header);
        init();
    }

    public CalTableResponse() {
        // Starts with header.len 4, so the table is empty and the first appended row lands at data
        // offset 0.
        super((byte) -107, 4);
        init();
    }

    private void init() {
        timestamp = 0;
        data = new byte[MAX_CAL_TABLE_DATA_PAYLOAD];
    }

    public StepCalibrationRow deSerializeCalEntry(int index) {
        StepCalibrationRow step = null;
        int offset = index * 5;
        // Example: after two rows header.len is 14, so index 2 gives offset 10, which is not below
        // 10, and null is returned.
        if (offset >= (header.len - 4)) {
            // we've reached the end
            return step;
        }
        byte row = data[offset++];
        short minCadence = (short) BinaryUtils.bytesToInt16(data, offset);
        offset += 2;
        byte distancePerStep = data[offset++];
        byte caloriesPerStep = data[offset++];
        step = new StepCalibrationRow(row, minCadence, distancePerStep, caloriesPerStep);
        return step;
    }

    public boolean serializeCalEntry(StepParams step) {
        int newLength = header.len + 5;
        // Caps the packet at 252 bytes: with 49 rows header.len is 249, and a 50th row would make
        // it 254, so the append is refused.
        if (newLength > 252) {
            return false;
        }
        int offset = header.len - 4;
        data[offset++] = step.getRowNumber();
        BinaryUtils.int16ToBytes(data, offset, step.getMinCadence());
        offset += 2;
        data[offset++] = (byte) step.getDistancePerStep();
        data[offset++] = (byte) step.getCaloriesPerStep();
        header.len = newLength;
        return true;
    }

    @Override
    protected void fillBytes(byte[] buf, int offset) {
        BinaryUtils.int32ToBytesBE(buf, offset, timestamp);
        offset += 4;
        System.arraycopy(data, 0, buf, offset, MAX_CAL_TABLE_DATA_PAYLOAD);
    }

    @Override
    void unpackResponse(byte[] inb, int offset) {
        timestamp = BinaryUtils.bytesToInt32BE(inb, offset);
        offset += 4;
        System.arraycopy(inb, offset, data, 0, MAX_CAL_TABLE_DATA_PAYLOAD);
    }

}
