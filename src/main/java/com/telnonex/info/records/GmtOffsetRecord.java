/*
 * Stores the offset from GMT in seconds as one signed big-endian 32-bit value after the inherited
 * header. NOT_SET provides -1 as a marker value.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

public class GmtOffsetRecord  extends Record
{
	public final static int NOT_SET = -1;
	
	/**
	 * number of seconds of offset from GMT
	 */
	public int offsetFromGmtSecs;
	
	public GmtOffsetRecord()
	{
		super(GMT);
	}
	
	GmtOffsetRecord(int type, int recId, byte[] buf, int pos) 
	{
        super(GMT, recId);
		
	    // The value is not masked, so negative offsets such as -3600 read back unchanged.
	    this.offsetFromGmtSecs = BinaryUtils.bytesToInt32BE(buf, pos); pos += 4;
    }
	
	@Override
	public int toByteArray(byte[] buf, int pos) 
	{
		pos = super.toByteArray(buf, pos);

		BinaryUtils.int32ToBytesBE(buf, pos, this.offsetFromGmtSecs); pos += 4;
		
		return pos;
	}
	
	@Override
	public String toString() 
	{
		return "GMT: offset: " + this.offsetFromGmtSecs;
	}
	
	@Override
	public int getSize()
	{
		return 2+4;
	}
}
