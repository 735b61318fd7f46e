package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/**
 * holds the alarm settings
 *
 */
public class AlarmInfoRecord extends InfoRecord 
{
	/**
	 * alarm start time in minutes
	 */
	public int startTimeMins;
	
	/**
	 * alarm stop time in minutes
	 */
	public int stopTimeMins;
	
	/**
	 * bit mask of the days the alarm is set for
	 */
	public int dayMask;
	
	public AlarmInfoRecord()
	{
		super(SMART_ALARM_CONFIG);
	}
	
	/**
	 * Five bytes: start and stop minutes, each masked to 0..65535, then a one-byte unsigned day
	 * mask. toByteArray writes the same order.
	 */
	AlarmInfoRecord(int type, int recSequenceNumber, int recordSerLen, byte[] serialized, int pos)
	{
		super(INFO, SMART_ALARM_CONFIG, recordSerLen);
		
		this.startTimeMins = BinaryUtils.bytesToInt16(serialized, pos) & 0xFFFF; pos += 2;
		this.stopTimeMins = BinaryUtils.bytesToInt16(serialized, pos) & 0xFFFF; pos += 2;
		this.dayMask = serialized[pos++] & 0xFF;
	}
	
	@Override
	public int toByteArray(byte[] serialized, int pos)
	{
		pos = super.toByteArray(serialized, pos);
		
		BinaryUtils.int16ToBytes(serialized, pos, this.startTimeMins); pos += 2;
		BinaryUtils.int16ToBytes(serialized, pos, this.stopTimeMins); pos += 2;
		serialized[pos++] = (byte)this.dayMask;
		
		return pos;
	}
	
	@Override
	public String toString() 
	{
		return "INFO ALARM: start: " + this.startTimeMins + " stop: " + this.stopTimeMins + " day mask: " + Integer.toBinaryString(this.dayMask);
	}
}
