/*
 * Wraps one byte as type 0x01, serialized as the type byte plus the value, two bytes in all.
 */
package com.telnonex.message;

public class ByteData extends TypedData {
	
	public int byteValue;

	public ByteData(int byteValue) {
		super(TypedData.TYPE_BYTE);
		
		this.byteValue = byteValue;
	}

	public ByteData() {
		super(TypedData.TYPE_BYTE);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;
		
		super.serializeData(b, offset);
		
		b[offset + index++] = (byte)byteValue;
		
		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		int index = 0;
		
		// The byte is sign-extended, so 0xFF reads back as -1.
		byteValue = b[offset + index++];
	}

}
