/*
 * Sends a one-byte command id followed by a fixed 32-byte argument block, 33 bytes in all.
 */
package com.telnonex.m.a.settings;

public class MonitorDirectCommandRequest extends AbRequest {
	public MonitorDirectCommandRequest() {
		super(AbPacket.AB_MONITOR_DIRECT_COMMAND, 1 + MAX_REQ_LEN);
	}
	/**
	 * A compile-time constant, so the constructor above can use it even though it is declared
	 * later.
	 */
	private static final int MAX_REQ_LEN = 32;
	
	public static final int SET_LED = 1;
	public static final int SET_VIBRATE = 2;
	public static final int READ_ACCEL = 3;
	public static final int SET_SHIPPING_MODE = 4;
	public static final int READ_BUTTON = 5;
	public static final int TEST_FLASH = 6;
	public static final int READ_TEMP = 7;
	public static final int PROD_CONFIG = 8;
	public static final int PROD_HW_REV = 9;
	public static final int PROD_DATE = 10;
	public static final int PROD_TEST = 11;
	public static final int PROD_OTHER = 12;
	public static final int READ_BATTERY = 13;
	public static final int READ_CHG_COMPLETE = 14;
	public static final int DISABLE_CHARGER = 15;
	
	public static final int COMMAND_ID_BS = 0x83;
	public static final int COMMAND_ID_WBSL = 0x84;
	public static final int COMMAND_ID_WC = 0x85;
	public static final int COMMAND_ID_WD = 0x86;
	public static final int COMMAND_ID_WH = 0x87;
	public static final int COMMAND_ID_WO = 0x88;
	public static final int COMMAND_ID_WS = 0x89;
	public static final int COMMAND_ID_WT = 0x8A;
	
	
	
	/**
	 * Read back sign-extended, so a received 0x83 (COMMAND_ID_BS) is stored as -125. Sending 0x83
	 * still writes that same byte, since only the low 8 bits are kept.
	 */
	public int commandId;
	public final byte commandData[] = new byte[MAX_REQ_LEN];

	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		buffer[p++] = (byte)this.commandId;
		// Clamped to the room after the id byte; getByteStream's 36-byte array leaves 33 bytes
		// from p = 3, so all 32 are copied.
		System.arraycopy(this.commandData, 0, buffer, p, Math.min(MAX_REQ_LEN, buffer.length - p));
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		this.commandId = buffer[p++];
		// Unlike fillBytes, this copies all 32 bytes without clamping, so the buffer needs at
		// least offset + 33 bytes.
		System.arraycopy(buffer, p, this.commandData, 0, MAX_REQ_LEN);
	}
}
