/*
 * Packs a fixed table of eight SmartAlert slots into a 40-byte AB_SET_SMART_ALARM_LIST payload,
 * five bytes per slot in array order. A null slot is sent as five zero bytes so that later slots
 * keep their positions. Parsing fills only those slots whose five bytes lie inside the buffer.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.SmartAlert;

public class SmartAlertsRequest extends AbRequest {

    public final static int MAX_SUPPORTED_SMART_ALARMS = 8;

    /**
     * Slots start null; fillBytes accepts that, and readBytes replaces each slot it reads with a
     * new object.
     */
    public final SmartAlert[] data = new SmartAlert[MAX_SUPPORTED_SMART_ALARMS];

    public SmartAlertsRequest() {
        super(AbPacket.AB_SET_SMART_ALARM_LIST, SmartAlert.SIZE * MAX_SUPPORTED_SMART_ALARMS);
    }

    protected void fillBytes( byte[] bytes, int offset ) {
        for ( SmartAlert alert : data ) {
            if ( alert != null ) {
                BinaryUtils.int16ToBytesBE(bytes, offset, alert.startTimeMins);
                offset += 2;
                BinaryUtils.int16ToBytesBE(bytes, offset, alert.stopTimeMins);
                offset += 2;
                bytes[offset] = alert.dayMask;
                offset += 1;
            } else {
                // Zeroing keeps slot i at offset + 5 * i even when earlier slots are empty.
                bytes[offset + 1] = bytes[offset + 2] = bytes[offset + 3] = bytes[offset + 4] = bytes[offset] = 0;
                offset += 5;
            }
        }
    }

    protected void readBytes( byte[] bytes, int offset ) {
        for ( int i = 0; i < MAX_SUPPORTED_SMART_ALARMS; i++) {
            // The check is against the whole array length, and any slot that would run past the
            // end keeps its earlier value.
            if ((offset + SmartAlert.SIZE) <= bytes.length) {
                final SmartAlert alert = new SmartAlert();
                alert.startTimeMins = BinaryUtils.bytesToInt16BE(bytes, offset);
                offset += 2;
                alert.stopTimeMins = BinaryUtils.bytesToInt16BE(bytes, offset);
                offset += 2;
                alert.dayMask = bytes[offset];
                offset += 1;
                data[i] = alert;
            }
        }
    }
}
