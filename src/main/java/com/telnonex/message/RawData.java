/*
 * Holds up to 15 opaque bytes under a type byte of 0x10 with the length in its low nibble, for
 * example 0x13 for three bytes.
 */
package com.telnonex.message;

public class RawData extends TypedData {

	public final byte[] rawData = new byte[DataPacket.MAX_RAW];

	public RawData(byte[] data) {
		super(TypedData.TYPE_RAW | (data.length));

		System.arraycopy(data, 0, rawData, 0, data.length);
	}


	public RawData(int length) {
		super(TypedData.TYPE_RAW | (length));

	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = super.serializeData(b, offset);
		
		// Copies no more than the buffer has left, so the return value (1 plus the bytes copied)
		// can be shorter than the type promises.
		int readySize = Math.min(b.length - (offset + index), getValueLengthFromType());
		
		System.arraycopy(rawData, 0, b, offset + index, readySize);
		
		index += readySize;

		return index;
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		System.arraycopy(b, offset, rawData, 0, Math.min(b.length - offset, getValueLengthFromType()));
	}
}
