/*
 * Wraps a 32-bit integer as type 0x04: the type byte followed by four big-endian bytes, five in
 * all.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class IntData extends TypedData {

	private int intValue;

	public IntData(int intValue) {
		super(TypedData.TYPE_INT);
		
		this.intValue = intValue;
	}

	public IntData() {
		super(TypedData.TYPE_INT);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;
		
		super.serializeData(b, offset);
		
		BinaryUtils.int32ToBytesBE(b, offset + index, intValue);
		
		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		// Reads from the first value byte, because the caller has already consumed the type byte.
		intValue = BinaryUtils.bytesToInt32BE(b, offset);
	}
}
