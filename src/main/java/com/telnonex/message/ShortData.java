/*
 * Wraps a 16-bit value as type 0x02: the type byte then two big-endian bytes, three in all.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class ShortData extends TypedData {

	public int shortValue;

	public ShortData(int shortValue) {
		super(TypedData.TYPE_SHORT);
		
		this.shortValue = shortValue;
	}

	public ShortData() {
		super(TypedData.TYPE_SHORT);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;
		
		super.serializeData(b, offset);
		
		BinaryUtils.int16ToBytesBE(b, offset + index, shortValue);
		
		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		// The offset already points past the type byte, so reading starts at the value.
		shortValue = BinaryUtils.bytesToInt16BE(b, offset);
	}

}
