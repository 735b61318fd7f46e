/*
 * Wraps a DataPacket as an AB_WRITE_COMMAND_REG request. The payload length comes from the packet
 * itself, and the byte layout is left to the packet's serialize and deserialize methods.
 */
package com.telnonex.m.a.settings;

import com.telnonex.message.DataPacket;

public class RegistrationMessage extends AbRequest {

    public DataPacket regData;

    public RegistrationMessage(DataPacket data) {
        super(AbPacket.AB_WRITE_COMMAND_REG, data.getSerializedLengthFromData());
        regData = data;
    }

    public void setData(DataPacket data) {
        // Replacing regData through this method keeps header.len in step with the new packet's
        // serialized length.
        header.len = data.getSerializedLengthFromData();
        regData = data;
    }

    public RegistrationMessage() {
        super(AbPacket.AB_WRITE_COMMAND_REG, 4);
        regData = new DataPacket();
    }

    @Override
    protected void fillBytes(byte[] data, int offset) {
        regData.serializeData(data, offset);
    }

    @Override
    protected void readBytes(byte[] data, int offset) {
        regData.deserializeData(data, offset);
    }

}
