/*
 * Asks for one control register, whose number goes out as a single byte.
 */
package com.telnonex.m.a.settings;

public class GetControlRegRequest extends AbRequest {

	public GetControlRegRequest() {
		super(AbPacket.AB_GET_CONTROL_REG, 1);
	}

	public int regNum;
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		// Only the low 8 bits are sent, so 256 goes out as 0.
		buffer[offset] = (byte)this.regNum;
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		this.regNum = buffer[offset];
	}
}
