/*
 * Requests one smart alarm by an index carried in a single payload byte.
 */
package com.telnonex.m.a.settings;

public class GetSmartAlarmRequest extends AbRequest{
	
	public GetSmartAlarmRequest(){
		super(AbPacket.AB_GET_SMART_ALARM, 1);
	}
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		buffer[offset] =(byte) this.index;
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		// Sign-extended on read, so indexes above 127 come back negative.
		this.index = buffer[offset];
	}

	public int index;
}
