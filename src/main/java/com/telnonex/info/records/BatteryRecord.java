/*
 * Parses and writes the six-byte payload of info subtype 0x5: a percent byte, two unsigned 16-bit
 * ADC values and a level byte. The parsing constructor walks an index through the buffer.
 * toByteArray writes the fields in the same order after the InfoRecord header and returns the next
 * free index.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/** info type=5 */
public class BatteryRecord extends InfoRecord {
	public int batteryPercent; // 1
	public int batteryADCreading; // 2
	public int batteryADCscalingFactor; // 2
	/**
	 * Kept private, so only the parsing constructor sets it; it is read back only in toString and
	 * in the written bytes.
	 */
	private int batteryBattLevel;

	public BatteryRecord() {
		super(BATTERY);
	}

	BatteryRecord(int type, int subType, int offset, byte[] buf, int index) {
		super(INFO, BATTERY, offset);

		int i = index;

		// Masking with 0xFF and 0xFFFF keeps values unsigned, so a byte 0xC8 reads as 200 rather
		// than -56, and the 16-bit values range from 0 to 65535.
		batteryPercent = buf[i++] & 0xFF;
		batteryADCreading = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		batteryADCscalingFactor = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		batteryBattLevel = buf[i] & 0xFF;

	}

	/**
	 * Writes the same six bytes in read order, with the 16-bit values written by int16ToBytes.
	 */
	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);
		// The (byte) cast keeps only the low 8 bits, so a percent of 300 (0x12C) is written as 44.
		buf[i++] = (byte) batteryPercent;
		BinaryUtils.int16ToBytes(buf, i, batteryADCreading);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, batteryADCscalingFactor);
		i += 2;
		buf[i++] = (byte) batteryBattLevel;

		return i;
	}

	@Override
	public String toString() {
		return "INFO BATTERY: percent: " + batteryPercent + " ADC reading: "
				+ batteryADCreading + " ADC scaling: "
				+ batteryADCscalingFactor + " level: " + batteryBattLevel;
	}

}
