/*
 * Holds a single float UV reading for info subtype 0x10. It is parsed from four bytes at the
 * payload index and logged, and toByteArray writes it back and returns the index four bytes past
 * the header.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.BandServices;

/** info type=16 */

public class SensorUvRecord  extends InfoRecord {
    /**
     * The logger is obtained for BandServices, so the debug lines from this class appear under
     * that class's name.
     */
    private static final Logger2 log = Logger2.getLogger(BandServices.class);

    public float mUV;

    public SensorUvRecord() {
        super(SENSOR_UV);
    }

    SensorUvRecord(int type, int subType, int offset, byte[] buf, int index) {
        super(INFO, SENSOR_UV, offset);
        int i = index;

        mUV = (float) BinaryUtils.bytesToFloat(buf, i);
        log.debug("SENSORS: UV: "+ mUV);

    }

    /**
     * Writes the value as a 4-byte little-endian float, as the parser reads it.
     */
    @Override
    public int toByteArray(byte[] buf, int index) {
        int i = super.toByteArray(buf, index);
        BinaryUtils.int32ToBytes(buf, i, Float.floatToIntBits(mUV));
        return i + 4;
    }

    @Override
    public String toString() {
        // Every call to toString also writes a debug log line, besides returning the text.
        log.debug("SENSORS: UV: "+ mUV);
        return "SENSORS: UV: "+ mUV;
    }

}
