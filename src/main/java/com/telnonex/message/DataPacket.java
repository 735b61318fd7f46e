/*
 * Frames one TypedData value behind a 16-bit big-endian packet id: bytes 0-1 hold the id, then
 * come the value's type byte and its payload. Serializing sizes the array from the value's type
 * and writes the id, then the value. Deserializing reads the id and lets TypedData.getDataFromRaw
 * pick and fill the value class from the type byte.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class DataPacket 
{
	public static final int MAX_RAW = 15;
	public static final int MAX_SERIALIZE_LENGTH = 2 + 1 + MAX_RAW; //id + type and length + max data length
	public int id;
	public TypedData data;

    /**
     * A length of 5 gives 0x15, while lengths of 15 or more give 0xFF.
     */
    static public int getRawTypeWithLength(final int len)
    {
        return (len < MAX_RAW) ? len | TypedData.TYPE_RAW : 0xFF;
    }
	
	public final int getSerializedLengthFromData()
	{
		return data != null ? 2 + data.getSerializedLengthFromType() : 0;
	}
	
	public byte[] serializeData()
	{
		byte[] b = new byte[getSerializedLengthFromData()];
		
		serializeData(b, 0);
		
		return b;
	}
	
	public int serializeData(byte[] b, int offset)
	{
		int index = 0;
		
		if(b != null && b.length - offset >= 2)
		{
			BinaryUtils.int16ToBytesBE(b, offset + index, id);
			
			if(data != null)
				index += data.serializeData(b, offset + index + 2);
		}
		
		// the id is always counted, even when nothing was written
		index += 2;
		
		return index;
	}
	
	public boolean deserializeData(byte[] b)
	{
		return deserializeData(b, 0);
	}

	public boolean deserializeData(byte[] b, int offset)
	{
		boolean found = false;
		int index = 0;
		
		if(b != null && b.length >= 2)
		{
			id = BinaryUtils.bytesToInt16BE(b, offset + index);
			

			index += 2;

			data = TypedData.getDataFromRaw(b, offset + index);
			
			if(data != null)
				found = true;
		}
		
		return found;
	}
	
}
