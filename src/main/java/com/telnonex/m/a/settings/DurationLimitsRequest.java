/*
 * Carries a DurationLimits value under AB_SET_NAP as two 16-bit big-endian fields: the default at
 * offset and the maximum at offset + 2.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.DurationLimits;

public class DurationLimitsRequest extends AbRequest {

    /**
     * Final, so callers set the fields of this one object before sending and read them from it
     * after readBytes.
     */
    public final DurationLimits data = new DurationLimits();

    public DurationLimitsRequest() {
        super(AbPacket.AB_SET_NAP, DurationLimits.SIZE);
    }

    protected void fillBytes( byte[] bytes, int offset ) {
        BinaryUtils.int16ToBytesBE(bytes, offset, data.defaultDurationSecs);
        BinaryUtils.int16ToBytesBE(bytes, offset + 2, data.maxDurationSecs);
    }

    protected void readBytes( byte[] bytes, int offset ) {
        data.defaultDurationSecs = BinaryUtils.bytesToInt16BE(bytes, offset);
        data.maxDurationSecs = BinaryUtils.bytesToInt16BE(bytes, offset + 2);
    }
}
