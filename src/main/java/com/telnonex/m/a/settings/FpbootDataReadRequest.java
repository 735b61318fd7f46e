package com.telnonex.m.a.settings;

/**
 * sent to the band to read data, similar to an InputStream.
 * 
 */
public class FpbootDataReadRequest extends AbRequest {
	public FpbootDataReadRequest() {
		// One payload byte. readLen is a signed byte, so 200 reads back as -56.
		super(AbPacket.AB_FPBOOT_DATA_READ, 1);
	}
	
	public byte readLen;
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		buffer[offset] = this.readLen;
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		this.readLen = buffer[offset];
	}
}
