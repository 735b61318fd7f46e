/*
 * Marks an empty value as type 0x00: one type byte and no payload, so reading has nothing to do.
 */
package com.telnonex.message;

public class NilData extends TypedData 
{
	
	public NilData() {
		super(TypedData.TYPE_NIL);
	}

	@Override
	public int serializeData(byte[] b, int offset)
	{
		super.serializeData(b, offset);
		
		return getSerializedLengthFromType();
	}
	
	@Override
	public void deserializeData(byte[] b, int offset)
	{
		
	}
}
