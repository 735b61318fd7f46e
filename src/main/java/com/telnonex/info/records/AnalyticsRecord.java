/*
 * Holds three float readings for info subtype 0xe, taken from a buffer by the package-private
 * constructor or set through the public fields. toByteArray writes them back after the header that
 * InfoRecord adds. The parser reads twelve bytes starting at the given index, and toByteArray
 * returns the index just past the twelve bytes it writes.
 */
package com.telnonex.info.records;

import android.util.Log;
import com.telnonex.logging.BinaryUtils;

/** info type=14 */
public class AnalyticsRecord extends InfoRecord {
	public float beatError;
	public float Rate;
	public float Amplitude;
	private int batteryBattLevel;

	public AnalyticsRecord(){
		super(ANALYTICS);
	}
	
	AnalyticsRecord(int version, int index1, int offset, byte[] buf, int index) {
		super(INFO, ANALYTICS, offset);
		int i = index;

		// Rate comes first and beatError second, and toByteArray writes the same order, so a
		// record's twelve payload bytes keep their fields in place.
		Rate = (float) BinaryUtils.bytesToFloat(buf, i); i += 4;
		beatError = (float) BinaryUtils.bytesToFloat(buf, i); i += 4;
		Amplitude = (float) BinaryUtils.bytesToFloat(buf, i);
        Log.d("CCdebug", "LOG Rate: " + Rate);
    }

	/**
	 * Writes three 4-byte little-endian floats after the info header, in the order the parser reads.
	 */
	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);
		BinaryUtils.int32ToBytes(buf, i, Float.floatToIntBits(Rate)); i += 4;
		BinaryUtils.int32ToBytes(buf, i, Float.floatToIntBits(beatError)); i += 4;
		BinaryUtils.int32ToBytes(buf, i, Float.floatToIntBits(Amplitude)); i += 4;
		
		return i;
	}

	@Override
	public String toString() {
	
		return "INFO ANALYTICS: beatError: " + beatError +
		" Rate: " + Rate + 
		" Amplitude: " + Amplitude;

	}

}
