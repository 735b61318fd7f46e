/*
 * Wraps up to 252 bytes of monitoring data, copying header.len bytes each way.
 */
package com.telnonex.m.a.settings;

/**
 * message containing wrapped monitoring data.
 * 
 */
public class MonitorDataRequest extends AbRequest {
	public MonitorDataRequest() {
		super(AbPacket.AB_MONITOR_DATA, PAYLOAD_SIZE);
	}
	private static final int PAYLOAD_SIZE = AB_PROTOCOL_MAX_DATA_PAYLOAD;
	/// preinitialized to maximum PAYLOAD_SIZE buffer.
	public final byte data[] = new byte[PAYLOAD_SIZE];
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		// header.len also sizes the getByteStream array, so setting it to 10 gives a 13-byte
		// packet carrying data[0] to data[9]. It must not exceed 252.
		System.arraycopy(this.data, 0, buffer, p, this.header.len);
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		System.arraycopy(buffer, p, this.data, 0, this.header.len);
	}
}
