/*
 * Holds two unsigned 16-bit durations for info subtype 0x8. They are read as four bytes starting
 * at the payload index and written back in the same order after the header, so toByteArray returns
 * an index four bytes past the subtype byte.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/** info type=8 */
public class NapConfigRecord extends InfoRecord {
	public int defaultDurationSecs; // u16
	public int maxDurationSecs; // u16

	public NapConfigRecord() {
		super(FP_NAP_CONFIG);
	}

	NapConfigRecord(int type, int subType, int offset, byte[] buf, int index) {
		super(INFO, FP_NAP_CONFIG, offset);

		int i = index;

		// Masking gives a range of 0 to 65535, so a raw 0xFFFF means 65535 seconds, not -1.
		defaultDurationSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		maxDurationSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);

		BinaryUtils.int16ToBytes(buf, i, defaultDurationSecs);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, maxDurationSecs);
		i += 2;

		return i;
	}

	@Override
	public String toString() {
		return "INFO NAP: default duration: " + defaultDurationSecs
				+ " max duration: " + maxDurationSecs;
	}

}
