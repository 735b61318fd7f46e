/*
 * Stores daily counters for info subtype 0xb: four unsigned byte counts followed by five unsigned
 * 16-bit values, 14 payload bytes in all. The fields are private, so only the parsing constructor
 * gives them values; a record built with the public constructor writes all zeros. toByteArray
 * writes the fields back in read order after the header and returns the index past the 14 bytes.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/** info type=11 */
public class DailyStatRecord extends InfoRecord {
	private int countConnected;
	private int countAdvFast;
	private int countAdvSlow;
	private int countSleep;
	private int minsConnected;
	private int minsAdvFast;
	private int minsAdvSlow;
	private int minsSleep;
	private int vibratorOnSecs;

	public DailyStatRecord() {
		super(DAILY_STAT);
	}

	DailyStatRecord(int version, int index1, int offset, byte[] buf, int index) {
		super(INFO, DAILY_STAT, offset);

		int i = index;

		countConnected = buf[i++] & 0xFF;
		countAdvFast = buf[i++] & 0xFF;
		countAdvSlow = buf[i++] & 0xFF;
		countSleep = buf[i++] & 0xFF;
		// The first 16-bit value starts at index + 4, after the four count bytes; vibratorOnSecs
		// ends up at index + 12.
		minsConnected = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		minsAdvFast = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		minsAdvSlow = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		minsSleep = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		vibratorOnSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);

		buf[i++] = (byte) countConnected;
		buf[i++] = (byte) countAdvFast;
		buf[i++] = (byte) countAdvSlow;
		buf[i++] = (byte) countSleep;
		BinaryUtils.int16ToBytes(buf, i, minsConnected);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, minsAdvFast);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, minsAdvSlow);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, minsSleep);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, vibratorOnSecs);
		i += 2;

		return i;
	}

	@Override
	public String toString() {
		return "INFO DAILY STAT";
	}

}
