/*
 * Builds and parses a body of a 4-byte timestamp followed by 5-byte calibration entries.
 * header.len starts at 4 for the timestamp, and serializeCalEntry grows it by 5 per entry, so
 * header.len - 4 is the number of bytes used in data. fillBytes and readBytes copy that many bytes
 * after the timestamp.
 */
package com.telnonex.m.a.settings;

import com.telnonex.common.StepParams;
import com.telnonex.profile.StepCalibrationRow;
import com.telnonex.logging.BinaryUtils;

public class CalTablePacket extends AbRequest
{
    public int timestamp;
    
    private static final int MAX_CAL_TABLE_DATA_PAYLOAD = 248;
    private final byte[] data;
    
    public CalTablePacket()
    {
        super(AbPacket.AB_SET_CAL_TABLE, 4);
        data = new byte[MAX_CAL_TABLE_DATA_PAYLOAD];
    }

    @Override
    protected void fillBytes(byte[] body, int offset) 
    {
        BinaryUtils.int32ToBytesBE(body, offset, timestamp);
        offset += 4;
        
        System.arraycopy(data, 0, body, offset, header.len - 4);
    }
    
    @Override
    protected void readBytes(byte[] body, int offset) 
    {
        timestamp = BinaryUtils.bytesToInt32BE(body, offset);
        offset += 4;
        
        System.arraycopy(body, offset, data, 0, header.len - 4);
    }
    
    /**
     * Appends a 5-byte cal table entry to the payload.
     * 
     * @return false if the entry does not fit
     */
    public boolean serializeCalEntry(StepParams calEntry)
    {
        // 252 is the 4-byte timestamp plus the 248-byte buffer, so at most 49 entries fit. At
        // header.len 249, the next entry would reach 254 and is refused.
        if ( (header.len + 5) > 252 )
            return false;
        
        int i = header.len - 4;
        
        // Entry layout is row number, then minimum cadence written with int16ToBytes rather than
        // the big-endian variant used for the timestamp, then distance and calories per step, each
        // truncated to one byte.
        data[i++] = calEntry.getRowNumber();
        BinaryUtils.int16ToBytes(data, i, calEntry.getMinCadence());
        i += 2;
        
        data[i++] = (byte)calEntry.getDistancePerStep();
        data[i++] = (byte)calEntry.getCaloriesPerStep();
        
        header.len += 5;
        return true;
    }
    
    /**
     * Deserialize cal table entry data.
     * 
     * @param index
     * @return the entry, or null if the index is past the payload
     */
    public StepParams deserializeCalEntry(int index)
    {
        int i = index * 5;
        // For example, after two entries header.len is 14, so index 1 starts at byte 5, while
        // index 2 starts at byte 10 and returns null.
        if (i >= (header.len - 4))
            return null;
        
        byte rowNumber = data[i++];
        short minCadence = (short)BinaryUtils.bytesToInt16(data, i);
        i += 2;
        
        byte distPerStep = data[i++];
        byte calsPerStep = data[i++];
        
        return new StepCalibrationRow(rowNumber, minCadence, distPerStep, calsPerStep);
    }
}
