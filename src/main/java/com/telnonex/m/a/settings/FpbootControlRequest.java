/*
 * Encodes a firmware-store control command as six bytes: the command byte, the extra byte, and a
 * four-byte offset handled by the BinaryUtils 32-bit helpers.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

/**
 * Controls the firmware store stream state.
 *
 */
public class FpbootControlRequest extends AbRequest {
	/**
	 * Values for the command field.
	 */
	public static final int CMD_SET_STORAGE_STREAM = 1;
	public static final int CMD_FW_STORE_OPEN = 2;
	public static final int CMD_FW_STORE_RESET = 3;
	public static final int CMD_FW_STORE_TELL = 4;
	public static final int CMD_FW_STORE_SEEK = 5;
	public static final int CMD_FW_STORE_CLOSE = 6;
	public static final int CMD_FW_ACTIVATE = 7;
	
	public FpbootControlRequest() {
		super(AbPacket.AB_FPBOOT_CONTROL, 6);
	}
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		buffer[p++] = this.command;
		buffer[p++] = this.extra;
		// this.offset is the field; without the prefix, the parameter (the buffer position) would
		// be written instead, and the same holds in readBytes.
		BinaryUtils.int32ToBytesBE(buffer, p, this.offset);
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		this.command = buffer[p++];
		this.extra = buffer[p++];
		this.offset = BinaryUtils.bytesToInt32BE(buffer, p);
	}
	
	public byte command;
	public byte extra;
	public int offset;
	
}
