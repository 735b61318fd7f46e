/*
 * Builds the READ_MEM request: a 12-byte payload of address, byte count and a reserved word, each
 * a 4-byte integer.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class ReadMemRequest extends DfuRequest {

	public ReadMemRequest() {
		super(READ_MEM, 12);
	}

	public int address;
	public int count;
	public int reserved1;

	@Override
    public void fillBytes(byte[] dest, int offset) {
		BinaryUtils.int32ToBytes(dest, offset, this.address);
		BinaryUtils.int32ToBytes(dest, offset + 4, this.count);
		BinaryUtils.int32ToBytes(dest, offset + 8, this.reserved1);
	}

}
