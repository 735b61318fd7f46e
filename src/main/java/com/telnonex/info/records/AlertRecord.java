/*
 * Carries the alert configuration as an info record and maps it to and from a serialized buffer.
 * The parsing constructor and toByteArray share one 10-byte field order after the header written
 * by the superclass: type, day mask, start, stop, duration, threshold. This order differs from the
 * order the fields are declared in, and changing either method means changing the other.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/**
 * holds the alert settings
 *
 */

public class AlertRecord extends InfoRecord 
{
	// alert type
	public int alertType; 
	
	// alert start time in minutes
	public int startTimeMins;
	
	// alert stop time in minutes
	public int stopTimeMins;

	// bit mask of the days the alert is set for
	public int dayMask;
	
	// alert threshold
	public int threshold; 
	
	// alert duration in minutes
	public int durationMins;

	public AlertRecord()
	{
		super(ALERT_CONFIG);
	}
	
	AlertRecord(int type, int recSequenceNumber, int recordSerLen, byte[] serialized, int pos)
	{
		super(INFO, ALERT_CONFIG, recordSerLen);
		
		// Single bytes are masked with 0xFF so they read as 0..255, and the 16-bit fields are
		// masked to 0..65535.
		this.alertType = serialized[pos++] & 0xFF;
		
		this.dayMask = serialized[pos++] & 0xFF;
		
		this.startTimeMins = BinaryUtils.bytesToInt16(serialized, pos) & 0xFFFF; pos += 2;
		this.stopTimeMins = BinaryUtils.bytesToInt16(serialized, pos) & 0xFFFF; pos += 2;
		
		this.durationMins = BinaryUtils.bytesToInt16(serialized, pos) & 0xFFFF; pos += 2;
		
		this.threshold = BinaryUtils.bytesToInt16(serialized, pos) & 0xFFFF; pos += 2;
	}
	
	@Override
	public int toByteArray(byte[] serialized, int pos)
	{
		pos = super.toByteArray(serialized, pos);
		
		// Byte casts keep only the low 8 bits; for example, an alertType of 257 is written as 1.
		serialized[pos++] = (byte)this.alertType;
		serialized[pos++] = (byte)this.dayMask;
		
		BinaryUtils.int16ToBytes(serialized, pos, this.startTimeMins); pos += 2;
		BinaryUtils.int16ToBytes(serialized, pos, this.stopTimeMins); pos += 2;
		
		BinaryUtils.int16ToBytes(serialized, pos, this.durationMins); pos += 2;
		BinaryUtils.int16ToBytes(serialized, pos, this.threshold); pos += 2;
		
		return pos;
	}
	
	@Override
	public String toString() 
	{
		return "INFO ALERT: start: " + this.startTimeMins + " stop: " + this.stopTimeMins + " day mask: " + Integer.toBinaryString(this.dayMask) + " type: " + this.alertType + " duration: " + this.durationMins + " threshold: " + threshold;
	}
}
