/*
 * Carries the one-byte start index of a calibration table read.
 */
package com.telnonex.m.a.settings;

public class GetCalTableRequest extends AbRequest {
	public GetCalTableRequest() {
		super(AbPacket.AB_GET_CAL_TABLE, 1);
	}
	
	public int startIndex;
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		buffer[offset] = (byte)this.startIndex;
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		// Read back signed, so an index of 200 returns as -56.
		this.startIndex = buffer[offset];
	}
}
