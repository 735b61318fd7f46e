/*
 * Decodes and encodes a 16-byte value block of four 32-bit fields, in this order: record count,
 * record ID, timestamp and GMT offset in seconds.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class RecordInfoResponse extends Response2 {

	public int recordCount;
	public long recordId;
	public int timestamp;
	public int offsetFromGmtSeconds;

	RecordInfoResponse(PacketHeader header) {
		super(header);
	}
	
    public RecordInfoResponse() {
        // 16 is the four 4-byte fields.
        super((byte) -121, 16);
    }
    
	@Override
	protected void unpackResponse(byte[] buffer, int offset) {
        // Each field advances p by 4, in the same order fillBytes writes them.
        int p = offset; //offset where the value block starts.
        this.recordCount = BinaryUtils.bytesToInt32BE(buffer, p);
        
        p += 4;
        this.recordId = ((long)BinaryUtils.bytesToInt32BE(buffer, p)) & 0xFFFFFFFF;
        
        p += 4;
        this.timestamp = BinaryUtils.bytesToInt32BE(buffer, p);
        
        p += 4;
        this.offsetFromGmtSeconds = BinaryUtils.bytesToInt32BE(buffer, p);
	}
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		BinaryUtils.int32ToBytesBE(buffer, p, this.recordCount);
		p += 4;
		// recordId is a long, but only its low 32 bits are written.
		BinaryUtils.int32ToBytesBE(buffer, p, (int)this.recordId);
		p += 4;
		BinaryUtils.int32ToBytesBE(buffer, p, this.timestamp);
		p += 4;
		BinaryUtils.int32ToBytesBE(buffer, p, this.offsetFromGmtSeconds);
	}

}
