/*
 * Parses and writes a pressure, altitude and temperature reading as a 5-byte body. One constructor
 * reads the body directly, and the other first reads a 2-byte header holding the offset.
 * toByteArray writes the inherited header and then the body in the layout both constructors read.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.Logger2;

public class SensorRecord extends Record 
{
	private static final Logger2 log = Logger2.getLogger(SensorRecord.class);
	
	// pressure
	public int mAbsPressure;
	
	// altitude
	public int mAltMeter;
	
	// temperature
	public int mTempCelsius;
	
	/**
	 * Builds an int from the first four bytes, most significant first. It shifts the total left 8
	 * bits and adds each byte plus 0x80, so buf needs at least four bytes.
	 */
	public static int toInt (byte[] buf)
	{
		int i, rtn = 0;
		
		for (i = 0; i < 4; ++i)
			rtn = (rtn << 8) + (0x80 + buf[i]);
		
		return rtn;
	}
	
	public SensorRecord()
	{
		super(ENV_SENSORS_REC);
	}	
	
	SensorRecord(int type, int recId, byte[] buf, int pos)
	{        
        super(ENV_SENSORS_REC, recId);

        // Unlike the other records, pressure and altitude are not masked with 0xFFFF, so they keep
        // whatever sign bytesToInt16BE returns.
        this.mAbsPressure = BinaryUtils.bytesToInt16BE(buf, pos); pos += 2;
        this.mAltMeter = BinaryUtils.bytesToInt16BE(buf, pos); pos += 2;
        
        // Here the temperature byte is sign-extended to -128..127, while the header-prefixed
        // constructor masks it to 0..255.
        this.mTempCelsius = buf[pos++];
		
        log.debug("SENSORS: Pressure: " + this.mAbsPressure + 
				" Altitude: " + this.mAltMeter + 
				" Temperature: " + this.mTempCelsius);
    }
	
	// record preceded by a 2-byte header that holds the offset
	SensorRecord(byte[] buf, int pos)
	{        
        super(ENV_SENSORS_REC);
        
        log.debug("bytes: " + BinaryUtils.bytesToHexString(buf) + ", index: " + pos);
        
        int val = BinaryUtils.bytesToInt16(buf, pos) & 0xFFFF; pos += 2;
        // The offset is the top 10 bits of the header. For example, 0x1240 shifted right by 6
        // gives 73.
        this.offset = (val >> 6) & 0x3FF;

        this.mAbsPressure = BinaryUtils.bytesToInt16BE(buf, pos); pos += 2;
        this.mAltMeter = BinaryUtils.bytesToInt16BE(buf, pos); pos += 2;
        
        this.mTempCelsius = buf[pos++] & 0xFF;
		
        log.debug("SENSORS2: Pressure: " + this.mAbsPressure + 
				" Altitude: " + this.mAltMeter + 
				" Temperature: " + this.mTempCelsius);
    }
	
	@Override
	public int toByteArray (byte[] buf, int pos) 
	{

		pos = super.toByteArray(buf, pos);
				
		BinaryUtils.int16ToBytesBE(buf, pos, this.mAbsPressure); pos += 2;
		BinaryUtils.int16ToBytesBE(buf, pos, this.mAltMeter); pos += 2;
		
		buf[pos++] = (byte)this.mTempCelsius;
		
		return pos;
	}

	@Override
	public String toString() 
	{		
		return "SENSORS: Pressure: " + this.mAbsPressure + " Altitude: " + this.mAltMeter + " Temperature: " + this.mTempCelsius;
	}
	
	@Override
	public int getSize()
	{
		return 4 + 3;
	}
}
