/*
 * Encodes one SmartAlert as the 5-byte AB_SET_SMART_ALARM payload: 16-bit start minutes, 16-bit
 * stop minutes, then the day-mask byte.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.SmartAlert;

public class SingleSmartAlertRequest extends AbRequest {

    public final SmartAlert data = new SmartAlert();

    public SingleSmartAlertRequest() {
        super(AbPacket.AB_SET_SMART_ALARM, SmartAlert.SIZE);
    }

    protected void fillBytes( byte[] bytes, int offset ) {
        // The raw fields are written, so the bits 12 to 15 that SmartAlert's setters preserve
        // travel along with the minutes.
        BinaryUtils.int16ToBytesBE(bytes, offset, data.startTimeMins);
        offset += 2;
        BinaryUtils.int16ToBytesBE(bytes, offset, data.stopTimeMins);
        offset += 2;
        bytes[offset] = data.dayMask;
    }

    protected void readBytes( byte[] bytes, int offset ) {
        data.startTimeMins = BinaryUtils.bytesToInt16BE(bytes, offset);
        offset += 2;
        data.stopTimeMins = BinaryUtils.bytesToInt16BE(bytes, offset);
        offset += 2;
        data.dayMask = bytes[offset];
    }
}
