/*
 * Builds an 11-byte CRC command: the id byte, then dataLen and address as little-endian 32-bit
 * values, and the low 16 bits of expectedCrc little-endian.
 */
package com.telnonex.ramdfu.messages;

import com.telnonex.logging.BinaryUtils;

public class CrcRequest extends CommandMessage {

	public int dataLen;
	public int address;
	public int expectedCrc;

	public CrcRequest() {
		super(CommandMessage.CRC);
	}

	public void fillBytes(byte[] data, int offset) {
		super.fillBytes(data, offset++);
		BinaryUtils.int32ToBytes(data, offset, dataLen);
		offset += 4;
		BinaryUtils.int32ToBytes(data, offset, address);
		offset += 4;
		BinaryUtils.int16ToBytes(data, offset, expectedCrc);
	}

	public int transmitLength() {
		return super.transmitLength() + 4 + 4 + 2;
	}
	
}
