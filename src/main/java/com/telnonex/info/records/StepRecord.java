/*
 * Packs one step segment into 4 bytes after the inherited header: a byte holding activity type and
 * slot kind, a step-count byte, and a big-endian 16-bit word holding distance and active time. The
 * parsing constructor unpacks these bit fields and toByteArray repacks them the same way, so both
 * must change together.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/**
 * step record: activity/step type byte, step count byte, then 10 bits distance and 6 bits active time
 *
 */


public class StepRecord extends Record
{
	public final static int SRT_ONE_MINUTE_SLOT = 0;
	public final static int SRT_TEN_SECOND_SLOT = 1;

	
	// ACTIVITY TYPE of the segment
	private int activityType;
	
	// SRT_ONE_MINUTE_SLOT, SRT_TEN_SECOND_SLOT
	public int stepRecordType;
	
	// STEPS
	public int measuredSteps;
	
	// DISTANCE M
	public int measuredDistanceM;
	
	// STEP TIME
	public int measuredActiveTimeS;
	
	
	public StepRecord()
	{
		super(STEP_DATA);
	}
	
	StepRecord(int type, int recId, byte[] buf, int pos) 
    {
        super(STEP_DATA, recId);

        int val8 = buf[pos++] & 0xFF;
        
        // Bits 0..4 hold the activity type and bits 5..6 hold the slot kind. For example, 0x25
        // gives type 5 and SRT_TEN_SECOND_SLOT.
        this.activityType = val8 & 31;
        this.stepRecordType = (val8 >> 5) & 3;
		
	    this.measuredSteps = buf[pos++] & 0xFF;

	    int val16 = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
	    
	    // Distance takes the low 10 bits (0..1023) and active time the top 6 bits (0..63). For
	    // example, 0x7864 gives 100 m and 30 s.
	    this.measuredDistanceM = val16 & 0x3FF;
	    this.measuredActiveTimeS = (val16 >> 10) & 0x3F;
    }
	
	@Override
	public int toByteArray(byte[] buf, int pos) 
	{
		pos = super.toByteArray(buf, pos);
		
		// activityType is not masked here, so it must stay within 0..31, and stepRecordType within
		// 0..3, for this byte to parse back to the same values.
		byte val8 = (byte)(this.activityType | (this.stepRecordType << 5));
		int val16 = (this.measuredDistanceM & 0x3FF) | ((this.measuredActiveTimeS & 0x3F) << 10);
		
		buf[pos++] = val8;
		
		buf[pos++] = (byte)this.measuredSteps;
			
		BinaryUtils.int16ToBytesBE(buf, pos, val16); pos += 2;
		
		return pos;
	}
	
	@Override
	public String toString() 
	{
		return "STEP: type: " + this.activityType + " step type: " + this.stepRecordType + " steps: " + this.measuredSteps + 
		" distanceM: " + this.measuredDistanceM + " timeS: " + this.measuredActiveTimeS;
	}
	
	@Override
	public int getSize()
	{
		return 6;
	}
}
