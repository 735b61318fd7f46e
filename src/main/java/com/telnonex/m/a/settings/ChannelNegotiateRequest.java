/*
 * Carries a 252-byte block of type-length-value negotiation data, copied whole between data and
 * the packet buffer in both directions.
 */
package com.telnonex.m.a.settings;

/**
 * Contains the info for channel and protocol negotiation,
 * as a series of type-length-value blocks.
 *
 */
public class ChannelNegotiateRequest extends AbRequest {
	public ChannelNegotiateRequest() {
		super(AbPacket.AB_CHANNEL_NEGOTIATE, AB_PROTOCOL_MAX_DATA_PAYLOAD);
	}
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		// Clamped to the room left in buffer; in the 255-byte array from getByteStream, 253 bytes
		// follow offset 2, so all 252 are copied.
		System.arraycopy(this.data, 0, buffer, offset, Math.min(AB_PROTOCOL_MAX_DATA_PAYLOAD, buffer.length - offset));
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		// A shorter received buffer copies only what follows offset and leaves the rest of data as
		// it was.
		System.arraycopy(buffer, offset, this.data, 0, Math.min(AB_PROTOCOL_MAX_DATA_PAYLOAD, buffer.length - offset));
	}
	public static final byte PROTOCOL = (byte)0x01;
	public static final int PROTOCOL_LEN = 1;
	public static final byte PROTOCOL_VERSION = (byte)0x01;
	public static final byte SUPPORTED_FSK = (byte)0x03;
	public static final int SUPPORTED_FSK_LEN = 1;
	
	public static final byte HW_VERSION = (byte)0x02;
	public static final int HW_VERSION_LEN = 2;
	
	public final byte data[] = new byte[AB_PROTOCOL_MAX_DATA_PAYLOAD];
}
