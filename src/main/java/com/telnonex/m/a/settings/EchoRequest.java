package com.telnonex.m.a.settings;

/**
 * used for testing communications; if the bytes sent change, then an error occured.
 */
public class EchoRequest extends AbRequest {
	public static final int MAX_REQ = AB_PROTOCOL_MAX_DATA_PAYLOAD;

	public EchoRequest() {
		// Always sends all 252 bytes of data; readBytes needs offset + 252 bytes in buffer or
		// arraycopy throws.
		super(AbPacket.AB_ECHO, MAX_REQ);
	}
	public final byte data[] = new byte[MAX_REQ];
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		System.arraycopy(this.data, 0, buffer, offset, MAX_REQ);
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		System.arraycopy(buffer, offset, this.data, 0, MAX_REQ);
	}
}
