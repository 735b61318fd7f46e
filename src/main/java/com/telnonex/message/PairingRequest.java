/*
 * Carries a pairing request as type 0x35, with five value bytes: one byte for the pairing type's
 * numeric code, then timeoutS and param as big-endian 16-bit values. The nested enum maps codes 1
 * to 3 to pairing types and back.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.core.values.IntValued;
import com.telnonex.core.values.ValueFinder;

public class PairingRequest extends TypedData 
{	
	public enum PairingType implements IntValued
	{
		BUTTON_PRESS(1),
		SHAKE_SHAKE(2),
		MULTI_SHAKE(3);
		
		private final int value;
	    private static PairingType[] values = null;
	    
	    private PairingType(int value)
	    {
	    	this.value = value;
	    }
	    
	    @Override
	    public int value()
	    {
	    	return value;
	    }
	    
	    /**
	     * The values array is built on the first call and reused afterwards, and the lookup is
	     * left to ValueFinder.
	     */
	    public static PairingType fromValue(int value)
	    {
	        if (values == null)
	        {
	            values = PairingType.values();
	        }
	        return ValueFinder.findValue(values, value);
	    }
	}
	
	
	public PairingType pairingType;
	public int timeoutS;
	public int param;

	public PairingRequest(PairingType pairingType) 
	{
		super(TypedData.TYPE_PAIRING_REQ);
		
		this.pairingType = pairingType;
	}

	/**
	 * Leaves pairingType null, so serializeData throws NullPointerException until the field is set
	 * or filled by deserializeData.
	 */
	public PairingRequest() {
		super(TypedData.TYPE_PAIRING_REQ);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;

		super.serializeData(b, offset);

		b[offset + index++] = (byte)pairingType.value();
		
		BinaryUtils.int16ToBytesBE(b, offset + index, timeoutS);
		
		index += 2;

		BinaryUtils.int16ToBytesBE(b, offset + index, param);
		
		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		int index = 0;
		
		pairingType = PairingType.fromValue(b[offset + index++]);
		
		timeoutS = BinaryUtils.bytesToInt16BE(b, offset + index); 
		
		index += 2;

		param = BinaryUtils.bytesToInt16BE(b, offset + index); 
	}

}
