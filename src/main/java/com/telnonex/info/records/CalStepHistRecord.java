/*
 * Stores a cadence and step count pair, parsed from and written back as two big-endian 16-bit
 * values after the inherited header, with cadence first.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

public class CalStepHistRecord extends Record
{
	public int cadence;
	
	public int stepCount;
	
	public CalStepHistRecord()
	{
		super(CAL_STEP_HIST);
	}
	
    /**
     * Ignores the type argument and reads 4 bytes from pos. Both values are masked to 0..65535.
     */
    CalStepHistRecord(int type, int recId, 
            byte[] buf, int pos) {
        
        super(CAL_STEP_HIST, recId);

        this.cadence = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
		this.stepCount = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
    }
    
	@Override
	public int toByteArray(byte[] buf, int pos) {

		pos = super.toByteArray(buf, pos);

		BinaryUtils.int16ToBytesBE(buf, pos, this.cadence); pos += 2;
		BinaryUtils.int16ToBytesBE(buf, pos, this.stepCount); pos += 2;
		
		return pos;
	}
	
	@Override
	public String toString() {
		
		return "CAL STEP HIST: cadence: " + this.cadence + " step count: " + this.stepCount;
	}
	
	@Override
	public int getSize()
	{
		return 2 + 4;
	}
}
