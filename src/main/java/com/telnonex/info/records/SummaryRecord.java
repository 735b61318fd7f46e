package com.telnonex.info.records;

import android.util.Log;

import com.telnonex.band.Band;
import com.telnonex.logging.BinaryUtils;

/**
 * record that stores an activity summary for a segment of the day (used for stop watch segments)
 *
 */

public class SummaryRecord extends Record
{
	public static final int STOP_WATCH_END_TYPE_VALUE_MASK	= 0x0F;
	public static final int STOP_WATCH_END_TYPE_FLAG_MASK	= 0xF0;
	public static final int STOP_WATCH_END_AUTO_STOPPED_FLAG	= 0x80; 
	public static final int STOP_WATCH_END_CAL_UNDEF		= 2;
	public static final int STOP_WATCH_END_CAL_NONE			= 3;

	public static final int STOP_WATCH_END_CAL_DEFAULT		= 4;
	public static final int STOP_WATCH_END_CAL_ADJUSTED		= 5;
	
	// SUMMARY TYPE of the segment
	public int summaryType;
	
	// whether the segment was auto-stopped
	public boolean autoStopped;
		
	// DISTANCE M for segment
	public int cumulativeDistanceM;
	
	// ACTIVE TIME SECS for segment
	public int cumulativeActiveTimeS;
	
	// STEPS for segment
	public int cumulativeSteps;
	
	// CALORIES KCALS for segment
	public int cumulativeKCalories;
	
	// ELAPSED TIME SECS for segment
	public int elapsedTimeSec;
	
	// ACTIVE TYPE SUMMARY of the segment
	public int cumulativeActivityTypeSummary;
	
    public int stepRecordType;
    
	private int activityType;
	
	private Band device;
	
	public SummaryRecord()
	{
		super(SUMMARY_REC);
	}
	
	/**
	 * After the base record come a flags byte, then four big-endian 16-bit low halves (distance,
	 * active time, steps, kcal), a 32-bit word and a type byte.
	 */
	SummaryRecord(int type, int recId, 
            byte[] buf, int pos) {
        
        super(SUMMARY_REC, recId);

        // 1 byte
        int val8 = buf[pos++] & 0xFF;
        this.summaryType = val8 & STOP_WATCH_END_TYPE_VALUE_MASK;
        // Only the auto-stop bit of the high nibble is kept, and the other flag bits are dropped.
        this.autoStopped = ((val8 & STOP_WATCH_END_TYPE_FLAG_MASK) & STOP_WATCH_END_AUTO_STOPPED_FLAG) != 0;
		        
        // 2 bytes
	    int val16 = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
        this.cumulativeDistanceM = val16;
        
        // 2 bytes
        val16 =BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
        this.cumulativeActiveTimeS = val16;
        
        // 2 bytes
        val16 = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
        this.cumulativeSteps = val16;
        
        // 2 bytes
        val16 = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
        this.cumulativeKCalories = val16;
        
        // 6 bits steps, 2 bits distance MSB, 20 bits for elapsed time
        int val32 = BinaryUtils.bytesToInt32BE(buf, pos); pos += 4;
        
        // Bits 26..31 become step bits 16..21, so steps reach 4194303. This must run after the
        // 16-bit low half is assigned.
        this.cumulativeSteps |= ((val32 >> (32 - 6)) & 0x3F) << 16;
        
        // Shifting by 20 takes bits 20..21 as distance bits 16..17, giving up to 262143 m. Bits
        // 22..25 are not read.
        this.cumulativeDistanceM |= ((val32 >> (31 - 11)) & 3) << 16;
        
        // Low 20 bits hold elapsed time, up to 1048575 s, about 12 days.
        this.elapsedTimeSec = val32 & 0xFFFFF;
        
        // 4 bits activity type summary, 2 bits step record type
        val8 = buf[pos++] & 0xFF;
        this.cumulativeActivityTypeSummary = val8 & 0xF;
        // Summary is in bits 0..3 and record type in bits 5..6. Bit 4 is skipped.
        this.stepRecordType = (val8 >> 5) & 3; 
        
        Log.i("ActivitySteps",String.valueOf(cumulativeSteps));
        Log.i("ActivityType",String.valueOf(cumulativeActivityTypeSummary));
    }
    
	@Override
	public int toByteArray(byte[] buf, int pos) {

		pos = super.toByteArray(buf, pos);

		// summaryType must fit the low nibble, and the auto-stop flag goes into bit 7.
		int val8 = this.summaryType;
		
		if( this.autoStopped )
			val8 |= STOP_WATCH_END_AUTO_STOPPED_FLAG;
		
		// 6 bits steps, 2 bits distance MSB, 20 bits for elapsed time
		int val32 = 
			((this.cumulativeSteps >> 16) & 0x3F) << (32-6) | 
			((this.cumulativeDistanceM >> 16) & 3) << (31-11) | 
			(this.elapsedTimeSec & 0xFFFFF);
		
		// 1 byte
		buf[pos++] = (byte)val8;
		
        // 2 bytes
        BinaryUtils.int16ToBytesBE(buf, pos, this.cumulativeDistanceM); pos += 2;
        
        // 2 bytes
        BinaryUtils.int16ToBytesBE(buf, pos, this.cumulativeActiveTimeS); pos += 2;
        
        // 2 bytes
        BinaryUtils.int16ToBytesBE(buf, pos, this.cumulativeSteps); pos += 2;
        
        // 2 bytes
        BinaryUtils.int16ToBytesBE(buf, pos, this.cumulativeKCalories); pos += 2;
        
        // The 16-bit writes above carry only the low halves. The high bits of steps and distance
        // travel in this word.
        BinaryUtils.int32ToBytesBE(buf, pos, val32); pos += 4;
        
        // 1 byte
        buf[pos++] = (byte)(this.cumulativeActivityTypeSummary | (this.stepRecordType << 5));
        
		return pos;
	}
	
	@Override
	public String toString() {
		
		return "SUMMARY: type: " + this.summaryType + 
						" distM: " + this.cumulativeDistanceM + 
						" timeS: " + this.cumulativeActiveTimeS + 
						" steps: " + this.cumulativeSteps + 
						" calories: " + this.cumulativeKCalories + 
						" elapsed time: " + this.elapsedTimeSec+
						" ActivtyTypeSummary: " + this.cumulativeActivityTypeSummary;
	}
	
	@Override
	public int getSize()
	{
		return 4+11;
	}

}
