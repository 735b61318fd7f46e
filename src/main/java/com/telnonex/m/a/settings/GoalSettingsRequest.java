/*
 * Maps a GoalSettings value onto an 11-byte AB_SET_GOAL payload: one type byte followed by five
 * 16-bit fields in fixed order. Both directions advance the same offset step by step. Inserting a
 * field therefore means updating fillBytes, readBytes and GoalSettings.SIZE together.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.m.settings.GoalSettings;

public class GoalSettingsRequest extends AbRequest {

    public final GoalSettings data = new GoalSettings();

    public GoalSettingsRequest() {
        super(AbPacket.AB_SET_GOAL, GoalSettings.SIZE);
    }

    /**
     * Layout from offset: type at 0, start minutes at 1, stop minutes at 3, then the yellow-flash,
     * green-flash and green-solid thresholds at 5, 7 and 9.
     */
    protected void fillBytes( byte[] bytes, int offset ) {
        bytes[offset] = data.type;
        offset += 1;
        BinaryUtils.int16ToBytesBE(bytes, offset, data.startTimeMins);
        offset += 2;
        BinaryUtils.int16ToBytesBE(bytes, offset, data.stopTimeMins);
        offset += 2;
        BinaryUtils.int16ToBytesBE(bytes, offset, data.yellowFlashThreshold);
        offset += 2;
        BinaryUtils.int16ToBytesBE(bytes, offset, data.greenFlashThreshold);
        offset += 2;
        BinaryUtils.int16ToBytesBE(bytes, offset, data.greenSolidThreshold);
    }

    protected void readBytes( byte[] bytes, int offset ) {
        // Advancing offset here only changes the local parameter; the caller's value is untouched.
        data.type = bytes[offset];
        offset += 1;
        data.startTimeMins = BinaryUtils.bytesToInt16BE(bytes, offset);
        offset += 2;
        data.stopTimeMins = BinaryUtils.bytesToInt16BE(bytes, offset);
        offset += 2;
        data.yellowFlashThreshold = BinaryUtils.bytesToInt16BE(bytes, offset);
        offset += 2;
        data.greenFlashThreshold = BinaryUtils.bytesToInt16BE(bytes, offset);
        offset += 2;
        data.greenSolidThreshold = BinaryUtils.bytesToInt16BE(bytes, offset);
    }
}
