/*
 * Sends a control code byte followed by 251 data bytes, filling the 252-byte payload.
 */
package com.telnonex.m.a.settings;

public class MonitorIoctlRequest extends AbRequest {
	public MonitorIoctlRequest() {
		super(AbPacket.AB_MONITOR_IOCTL, 1 + PAYLOAD_SIZE);
	}
	private static final int PAYLOAD_SIZE = AB_PROTOCOL_MAX_DATA_PAYLOAD - 1;
	
	/// the control code
	public int code;
	public static final int MON_IOCTL_RC_OK = 0;
	public static final int MON_IOCTL_ENTER_MON = 1;
	public static final int MON_IOCTL_PING = 2;
	public static final int MON_IOCTL_REBOOT = 3;
	
	private final byte data[] = new byte[PAYLOAD_SIZE];	///  preinitialized to maximum PAYLOAD_SIZE buffer.

	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		buffer[offset] = (byte)this.code;
		System.arraycopy(this.data, 0, buffer, offset + 1, PAYLOAD_SIZE);
	}

	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		// Read sign-extended from one byte, which leaves the MON_IOCTL_ values 0 to 3 unaffected.
		this.code = buffer[p++];
		// Clamped to what the buffer holds after the code byte, whereas fillBytes always writes
		// all 251 bytes.
		System.arraycopy(buffer, p, this.data, 0, Math.min(PAYLOAD_SIZE, buffer.length - p));
	}
}
