package com.telnonex.ramdfu.messages;

import com.telnonex.logging.BinaryUtils;

/**
 * Frame: id, one length byte, 4-byte little-endian address, then the payload.
 */
public class SetMemRequest extends CommandMessage {
	
	public byte[] data; //Data to write
	public int dataLen; //Data length
	public int address; //Address in MEM

	public SetMemRequest() {
		super(CommandMessage.SET_MEM);
	}

	public void fillBytes(byte[] outData, int offset) {
		super.fillBytes(outData, offset++);
		// Only the low 8 bits of dataLen fit here, so lengths above 255 wrap.
		outData[offset++] = (byte) dataLen;
		BinaryUtils.int32ToBytes(outData, offset, address);
		offset += 4;
		// Copies dataLen bytes, so data must hold at least dataLen bytes
		// and outData needs offset + dataLen bytes of room.
		System.arraycopy(data, 0, outData, offset, dataLen);
	}

	public int transmitLength() {
		return super.transmitLength() + 1 + 4 + dataLen;
	}

}
