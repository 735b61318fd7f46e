/*
 * Wraps a 64-bit integer as type 0x08: the type byte then eight big-endian bytes, nine in all.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class LongData extends TypedData {

	private long longValue;

	/**
	 * The int argument is widened to long, so larger values only arrive through deserializeData.
	 */
	public LongData(int longValue) {
		super(TypedData.TYPE_LONG);
		
		this.longValue = longValue;
	}

	public LongData() {
		super(TypedData.TYPE_LONG);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;
		
		super.serializeData(b, offset);
		
		BinaryUtils.int64ToBytesBE(b, offset + index, longValue);
		
		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		longValue = BinaryUtils.bytesToInt64BE(b, offset);
	}

}
