/*
 * Parses info subtype 0xc: a length byte, two unsigned 16-bit durations, and, when the length
 * exceeds 5, the bytes beyond them into extra. The constructor first asserts that the type is INFO
 * and the subtype is HW_STAT. toByteArray writes only the fixed five bytes after the header.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/** info type=12 */
public class HwStatRecord extends InfoRecord {
	/**
	 * Length of the fixed part (len, vibratorOnSecs, ledOnSecs); any bytes
	 * beyond it are kept in extra.
	 */
	private static final int EXPECTED_LEN = 5;
	public int len;
	public int vibratorOnSecs;
	public int ledOnSecs;
	private byte[] extra;

	public HwStatRecord() {
		super(HW_STAT);
	}

	HwStatRecord(int type, int subType, int offset, byte[] buf, int index) {
		super(INFO, HW_STAT, offset);

		if (type != INFO || subType != HW_STAT) {
			throw new AssertionError();
		}

		int i = index;

		len = buf[i++] & 0xFF;
		vibratorOnSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		ledOnSecs = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		if (len > EXPECTED_LEN) {
			// The extra length is clamped to what the buffer still holds. For example, len 9 with
			// 2 bytes left after i gives min(4, 2) = 2; if i is already past the end, max(0, ...)
			// gives an empty array. When len is 5 or less, extra stays null.
			int extraLen = Math.min(len - EXPECTED_LEN, Math.max(0, buf.length - i));
			extra = new byte[extraLen];
			System.arraycopy(buf, i, extra, 0, extraLen);
		}
	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);

		buf[i++] = (byte) len;
		BinaryUtils.int16ToBytes(buf, i, vibratorOnSecs);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, ledOnSecs);
		i += 2;
		return i;
	}

	@Override
	public String toString() {
		return "INFO BLE STAT";
	}

}
