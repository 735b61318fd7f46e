/*
 * Holds one timestamped three-axis reading and converts it to and from a big-endian byte buffer.
 * The package-private constructor parses a body starting at pos, and toByteArray writes the
 * inherited header through the superclass and then the same fields in the same order.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/**
 * stores an accelerometer reading
 * data is comprised of 3 shorts: X, Y, Z
 */

public class AccelerometerRecord extends Record {
	
	// relative time in microseconds
	public int relTimeUs;
	
	// accelerometer data
	public final int data[] = new int[3];
	
	public AccelerometerRecord()
	{
		super(RAW_ACC);
	}
	
    /**
     * The type argument is not used, since the record type passed up is RAW_ACC. Reads 10 bytes: a
     * 4-byte time, then three 2-byte axes masked to 0..65535.
     */
    AccelerometerRecord(int type, int recId, 
            byte[] buf, int pos) {
        
        super(RAW_ACC, recId);

        relTimeUs = BinaryUtils.bytesToInt32BE(buf, pos); pos += 4;
        data[0] = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
        data[1] = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
        data[2] = BinaryUtils.bytesToInt16BE(buf, pos) & 0xFFFF; pos += 2;
    }
    
	@Override
	public int toByteArray(byte[] buf, int pos) {

		pos = super.toByteArray(buf, pos);
		
		BinaryUtils.int32ToBytesBE(buf, pos, relTimeUs); pos += 4;
		// Each axis is written as 2 bytes, so only the low 16 bits of each data entry survive a
		// round trip.
		BinaryUtils.int16ToBytesBE(buf, pos, data[0]); pos += 2;
		BinaryUtils.int16ToBytesBE(buf, pos, data[1]); pos += 2;
		BinaryUtils.int16ToBytesBE(buf, pos, data[2]); pos += 2;
		return pos;
	}

	@Override
	public String toString() {
		
		return "ACC: relTimeUs: " + this.relTimeUs + " x: " + this.data[0] + " y: " + this.data[1] + " z: " + this.data[2];
	}
	
	@Override
	public int getSize()
	{
		return 4+8;
	}
}
