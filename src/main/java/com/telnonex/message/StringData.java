/*
 * Wraps a string under type 0x40. Its byte length comes from BinaryUtils, not from the type's low
 * nibble, which is zero.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class StringData extends TypedData 
{
	private String stringValue;

	public StringData(String stringValue) 
	{
		super(TypedData.TYPE_STRING);
		
		this.stringValue = stringValue;
	}

	public StringData() 
	{
		super(TypedData.TYPE_STRING);
	}
	
	public String getStringValue()
	{
		return stringValue;
	}

	@Override
	public int serializeData(byte[] b, int offset) 
	{
		int index = 1;
		
		super.serializeData(b, offset);
		
		// Returns 1 for the type byte plus the count stringToBytes reports, instead of
		// getSerializedLengthFromType.
		index += BinaryUtils.stringToBytes(b, offset + index, stringValue);

		return index;
	}

	@Override
	public void deserializeData(byte[] b, int offset) 
	{
		stringValue = BinaryUtils.bytesToString(b, offset);
	}
}
