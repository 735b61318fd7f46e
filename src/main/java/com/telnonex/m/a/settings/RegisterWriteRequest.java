/*
 * Three-byte AB_SET_CONTROL_REG payload: a one-byte register number followed by a 16-bit
 * big-endian value.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class RegisterWriteRequest extends AbRequest {

    public int regNum;
    public int newValue;

    public RegisterWriteRequest()
    {
        super(AbPacket.AB_SET_CONTROL_REG, 3);
    }

    protected void fillBytes( byte[] data, int offset )
    {
        data[offset] = (byte)regNum;
        BinaryUtils.int16ToBytesBE(data, offset + 1, newValue);

    }

    protected void readBytes( byte[] data, int offset )
    {
        // The byte is sign-extended, so register numbers above 127 read back negative.
        regNum = (int) data[offset];
        newValue = BinaryUtils.bytesToInt16BE( data, offset + 1);
    }
}
