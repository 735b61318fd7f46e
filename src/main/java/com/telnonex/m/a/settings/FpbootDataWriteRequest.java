/*
 * Copies header.len bytes of data into or out of the packet payload.
 */
package com.telnonex.m.a.settings;

/**
 * sends data blocks up to the band after sending the control message.
 * 
 */
public class FpbootDataWriteRequest extends AbRequest {
	public FpbootDataWriteRequest() {
		super(AbPacket.AB_FPBOOT_DATA_WRITE, AB_PROTOCOL_MAX_DATA_PAYLOAD);
	}
	/**
	 * header.len must stay at or below 252, the length of this array, or System.arraycopy throws
	 * IndexOutOfBoundsException; lowering it sends fewer bytes.
	 */
	public byte data[] = new byte[252];
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		System.arraycopy(this.data, 0, buffer, p, header.len);
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		System.arraycopy(buffer, p, this.data, 0, header.len);
	}
	/**
	 * 252 - 3 = 249.
	 */
	public static final int AB_PROTOCOL_BEST_DATA_PAYLOAD = AB_PROTOCOL_MAX_DATA_PAYLOAD - 3;
	
	
}
