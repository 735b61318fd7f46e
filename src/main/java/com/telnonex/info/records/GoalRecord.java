/*
 * Carries the goal configuration for info subtype 0x3: a one-byte goal type, start and stop times
 * in minutes and three thresholds, each a 16-bit unsigned value. The parser reads 11 bytes in that
 * order, starting at the byte after the subtype. toByteArray writes the same layout after the
 * header and returns the index past it. Callers can fill the public fields after the no-argument
 * constructor and then serialize.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/** info type=3 */
public class GoalRecord extends InfoRecord {
	public int goalType; // 1 byte
	public int startTimeMins; // int16
	public int stopTimeMins; // int16
	public int yellowFlashThreshold; // int16
	public int greenFlashThreshold; // int16
	public int greenSolidThreshold; // int16

	public GoalRecord() {
		super(GOAL_CONFIG);
	}

	GoalRecord(int type, int subType, int offset, byte[] buf, int index) {
		super(INFO, GOAL_CONFIG, offset);

		int i = index;

		goalType = buf[i++] & 0xFF;
		// Masking with 0xFFFF turns a raw 0xFFFF into 65535 minutes rather than -1.
		startTimeMins = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		stopTimeMins = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		yellowFlashThreshold = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		greenFlashThreshold = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		greenSolidThreshold = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);
		// Only the low 8 bits of goalType are written, so a value of 300 (0x12C) comes out as 44.
		buf[i++] = (byte) goalType;
		BinaryUtils.int16ToBytes(buf, i, startTimeMins);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, stopTimeMins);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, yellowFlashThreshold);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, greenFlashThreshold);
		i += 2;
		BinaryUtils.int16ToBytes(buf, i, greenSolidThreshold);
		i += 2;
		return i;
	}

	@Override
	public String toString() {
		return "INFO GOAL: start: "
                + startTimeMins
				+ " stop: "
                + stopTimeMins
				+ " type: "
                + goalType
				+ " yellow flash threshold: "
                + yellowFlashThreshold
				+ " green flash threshold: "
                + greenFlashThreshold
				+ " green solid threshold: "
                + greenSolidThreshold;
	}

}
