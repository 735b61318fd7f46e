/*
 * Parses and writes counts of idle, rest and active seconds as three big-endian 16-bit values
 * after the header written by the superclass, in that order in both directions.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/**
 * record that stores idle, rest, and active seconds
 *
 */

public class StatsRecord extends Record
{
	// NUM IDLE SECS
	public int secondsIdle;
	
	// NUM REST SECS
	public int secondsRest;
	
	// NUM ACTIVE SECS
	public int secondsActive;
		
	
	public StatsRecord()
	{
		super(STATS_REC);
	}
	
	StatsRecord(int type, int recId, byte[] buf, int pos) {
        
        super(STATS_REC, recId);

        // Each count is masked to 0..65535, so one record holds at most 65535 seconds per
        // category.
        this.secondsIdle = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
		this.secondsRest = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
		this.secondsActive = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
    }
	
	@Override
	public int toByteArray(byte[] buf, int pos) {

		pos = super.toByteArray(buf, pos);
		
		// Counts above 65535 keep only their low 16 bits; for example, 70000 is written as 4464.
		BinaryUtils.int16ToBytesBE(buf, pos, this.secondsIdle); pos += 2;
		BinaryUtils.int16ToBytesBE(buf, pos, this.secondsRest); pos += 2;
		BinaryUtils.int16ToBytesBE(buf, pos, this.secondsActive); pos += 2;
		
		return pos;
	}
	
	@Override
	public String toString() {
		
		return "STATS: idle sec: " + this.secondsIdle + " rest secs: " + this.secondsRest + " active secs: " + this.secondsActive;
	}
	
	@Override
	public int getSize()
	{
		return 8;
	}

}
