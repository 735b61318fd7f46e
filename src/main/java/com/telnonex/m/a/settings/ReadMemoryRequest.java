/*
 * Encodes a six-byte memory read: a 32-bit address, a one-byte length, and a one-byte source that
 * is FROM_SERIAL_FLASH or FROM_MSP430.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

/**
 * reads memory from the serial flash or the MSP430.
 */
public class ReadMemoryRequest extends AbRequest {
	public static final byte FROM_SERIAL_FLASH = 1;
	public static final byte FROM_MSP430 = 2;
	
	public ReadMemoryRequest() {
		super(AbPacket.AB_READ_MEMORY, 6);
	}

	public int address;
	/**
	 * A single byte, so a length of 252 (READ_MEMORY_MAX_REQ) is held as -4 and still goes out as
	 * the same raw byte.
	 */
	public byte readLen;
	public byte where;
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		BinaryUtils.int32ToBytesBE(buffer, p, this.address);
		p += 4;
		buffer[p++] = this.readLen;
		buffer[p++] = this.where;
	}
	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		this.address = BinaryUtils.bytesToInt32BE(buffer, p);
		p += 4;
		this.readLen = buffer[p++];
		this.where = buffer[p++];
	}
}
