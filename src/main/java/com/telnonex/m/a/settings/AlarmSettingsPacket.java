/*
 * An AbRequest subclass with a fixed 10-byte body holding one ActivityAlert. fillBytes writes the
 * alert fields at offset and readBytes reads them back in the same order: type and day mask as
 * single bytes, then start, stop, duration and threshold as big-endian 16-bit values.
 */
package com.telnonex.m.a.settings;

import com.telnonex.m.settings.ActivityAlert;
import com.telnonex.logging.BinaryUtils;

public class AlarmSettingsPacket extends AbRequest 
{
    public final ActivityAlert data;
    
    public AlarmSettingsPacket()
    {
        super(AbPacket.AB_SET_ALERT, 10);
        data = new ActivityAlert();
    }
    
    @Override
    protected void fillBytes(byte[] body, int offset) 
    {
        // The layout totals 1+1+2+2+2+2 = 10 bytes, matching the length given to the superclass.
        // Byte casts keep only the low 8 bits.
        body[offset++] = (byte)data.type;
        body[offset++] = (byte)data.dayMask;
        
        BinaryUtils.int16ToBytesBE(body, offset, data.startTimeMins);
        offset += 2;
        
        BinaryUtils.int16ToBytesBE(body, offset, data.stopTimeMins);
        offset += 2;
        
        BinaryUtils.int16ToBytesBE(body, offset, data.durationMins);
        offset += 2;
        
        BinaryUtils.int16ToBytesBE(body, offset, data.threshold);
        offset += 2;
    }

    @Override
    protected void readBytes(byte[] body, int offset) 
    {
        // These bytes are not masked, so type and day mask values of 128 and above are read back
        // as negative.
        data.type = body[offset++];
        data.dayMask = body[offset++];
        
        data.startTimeMins = BinaryUtils.bytesToInt16BE(body, offset);
        offset += 2;
        
        data.stopTimeMins = BinaryUtils.bytesToInt16BE(body, offset);
        offset += 2;
        
        data.durationMins = BinaryUtils.bytesToInt16BE(body, offset);
        offset += 2;
        
        data.threshold = BinaryUtils.bytesToInt16BE(body, offset);
        offset += 2;
        
    }
}
