package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

/// simple response with just a status.
public class StatusResponse2 extends Response2 {
	StatusResponse2(PacketHeader header) {
		super(header);
	}
	
	public StatusResponse2(){
		// Payload holds only the status, as a 16-bit big-endian value.
		super((byte) -96, 2);
	}
	
	public int status;

	@Override
	protected void unpackResponse(byte[] buffer, int offset) {
        int p = offset; //offset where the value block starts.
        this.status = BinaryUtils.bytesToInt16BE(buffer, p);
	}
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		BinaryUtils.int16ToBytesBE(buffer, p, this.status);
	}
}
