/*
 * Sends one replicate-count byte followed by 251 echo bytes, filling the 252-byte payload.
 */
package com.telnonex.m.a.settings;

/**
 * like plain old echo, but replies with multiple packets.
 */
public class EchoReplicateRequest extends AbRequest {

	public static final int MAX_REQ = AB_PROTOCOL_MAX_DATA_PAYLOAD - 1;

	public EchoReplicateRequest() {
		super(AbPacket.AB_ECHO_REPLICATE, MAX_REQ+1);
	}
	
	public int replicateCount;
	public final byte data[] = new byte[MAX_REQ];
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		buffer[p++] = (byte)this.replicateCount;
		System.arraycopy(this.data, 0, buffer, p, MAX_REQ);
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		// The count is read back signed, so a count of 200 sent as (byte)200 is stored as -56.
		this.replicateCount = buffer[p++];
		System.arraycopy(buffer, p, this.data, 0, MAX_REQ);
	}
}
