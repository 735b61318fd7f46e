/*
 * Base of every packet value: a single type byte whose low nibble, for the fixed-size types, gives
 * the value length, followed by that many payload bytes. Subclasses write the type byte through
 * super.serializeData, then write their fields from index 1. They read their fields from an offset
 * already past the type byte. getDataFromRaw reads the type byte, picks the matching subclass and
 * hands it the rest to fill in.
 */
package com.telnonex.message;

import com.telnonex.logging.Logger2;

public abstract class TypedData
{
	static final int TYPE_NIL = 0x00; //0
	static final int TYPE_BYTE = 0x01; //1
	static final int TYPE_SHORT = 0x02; //2
	static final int TYPE_INT = 0x04; //4
	static final int TYPE_LONG = 0x08;  //8

	static final int TYPE_BLE_INTV_REQ = 0x28; // 40
	static final int TYPE_STEP_DATA    = 0x2C; // 44
	static final int TYPE_STEP_DATA2   = 0x4C; // 76
	static final int TYPE_PAIRING_REQ  = 0x35; //53
	
	public static final int TYPE_BAND_CONFIG = 0x3C; //60 - band config

	static final int TYPE_STRING = 0x40; //64

	static final int TYPE_RAW = 0x10; //16, the low nibble holds the length (up to 15)
	

	private int type;
    final private static Logger2 log = Logger2.getLogger(TypedData.class);
	

	protected TypedData(int type)
	{
		this.type = type;
	}
	
	public int getType()
	{
		return type;
	}
	
	/**
	 * For example, BAND_CONFIG 0x3C gives 1 + 12 = 13 bytes and BYTE 0x01 gives 2.
	 */
	public final int getSerializedLengthFromType()
	{
		return 1 + getValueLengthFromType();
	}
	
	protected final int getValueLengthFromType()
	{
		return type & 0x0F;
	}
	
	public int serializeData(byte[] b, int offset)
	{
		int index = 0;
		
		b[offset + index++] = (byte)type;
		
		return index;
	}
	
	/**
	 * Subclasses override this without calling it, so their type stays the one set by their
	 * constructor.
	 */
	public void deserializeData(byte[] b, int offset)
	{
		int index = 0;
		
		type = b[offset + index++] & 0xFF;
	}
	
	static TypedData getDataFromRaw(byte[] b, int offset)
	{
		TypedData data = null;
		int index = 0;
		
		// Masked so that type bytes of 0x80 and above compare as positive values.
		int type = b[offset + index++] & 0xFF;
		
		switch(type)
		{
		case TYPE_NIL:
			log.debug("NIL");
			data = new NilData();
			break;
		case TYPE_BYTE:
			log.debug("BYTE");
			data = new ByteData();
			break;
		case TYPE_SHORT:
			log.debug("SHORT");
			data = new ShortData();
			break;
		case TYPE_INT:
			log.debug("INT");
			data = new IntData();
			break;
		case TYPE_LONG:
			log.debug("LONG");
			data = new LongData();
			break;
		case TYPE_STRING:
			log.debug("STRING");
			data = new StringData();
			break;
		case TYPE_BAND_CONFIG:
			log.debug("BAND CONFIG");
			data = new BandConfig();
			break;
		case TYPE_STEP_DATA:
			log.debug("STEP");
			data = new StepSummary();
			break;
		case TYPE_STEP_DATA2:
			log.debug("STEP2");
			data = new StepSummaryMs();
			break;
		case TYPE_BLE_INTV_REQ:
			 log.debug("INTV_REQ");		
			 data = new ConnIntervalRequest();
			 break;
		case TYPE_PAIRING_REQ:
			log.debug("PAIRING");
			data = new PairingRequest();
			break;
		// A byte such as 0x17 falls here and becomes RawData of 7 bytes, while any other unknown
		// type yields null.
		default:
			log.debug("DEFAULT");
			if((type & 0xF0) == TYPE_RAW)
            {
                log.debug("RAW");
                data = new RawData(type & 0x0F);
            }
			break;
		}
		
		if(data != null)
			data.deserializeData(b, offset + index);
		
		return data;
	}


}
