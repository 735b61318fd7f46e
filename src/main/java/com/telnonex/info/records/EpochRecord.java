/*
 * Stores an epoch timestamp in seconds together with the record id, encoding both as big-endian
 * 32-bit values after the header written by the superclass.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

import java.util.Date;

public class EpochRecord extends Record {

	
	// epoch timestamp in seconds
	public int epochTimestamp;

	
	public EpochRecord()
	{
		super(TIMESTAMP);
	}
	
    EpochRecord(int type, int recId, 
            byte[] buf, int pos) 
    {
        
        super(TIMESTAMP, recId);
        
        this.epochTimestamp = BinaryUtils.bytesToInt32BE(buf, pos); pos += 4;
        
        // The record id read from the body replaces the recId passed to the superclass
        // constructor.
        this.recordId = BinaryUtils.bytesToInt32BE(buf, pos); pos += 4;
    }
    
    @Override
    public int toByteArray(byte[] buf, int pos) {

        pos = super.toByteArray(buf, pos);
        
        BinaryUtils.int32ToBytesBE(buf, pos, this.epochTimestamp); pos += 4;
        BinaryUtils.int32ToBytesBE(buf, pos, (int)this.recordId); pos += 4;
        
        return pos;
    }

	@Override
	public String toString() {
		
		// Seconds are multiplied by 1000L in long arithmetic, so the millisecond value passed to
		// Date does not overflow int.
		return "EPOCH: recordId: " + this.recordId + " time: " + (new Date(this.epochTimestamp * 1000L)).toString();
	}
	
	@Override
	public int getSize()
	{
		return 4 + 6;
	}
}
