/*
 * Sends a starting record id as one big-endian 32-bit field; only the low 32 bits of the long are
 * written.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class RecordStartRequest extends AbRequest {

    public long startingRecordID;

    public RecordStartRequest() {
        super(AbPacket.AB_START_GET_RECS, 4);
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
        BinaryUtils.int32ToBytesBE(data, offset, (int) startingRecordID);
    }

    @Override
    protected void readBytes(byte[] data, int offset) {
        // The int is widened with its sign and not masked, so an id with the top bit set is read
        // back as negative.
        startingRecordID = BinaryUtils.bytesToInt32BE(data, offset);
    }

}
