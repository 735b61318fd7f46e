/*
 * Holds connection-state counters and minute totals for info subtype 0xa. The parsing constructor
 * first requires the version argument to be 9 and the subtype to equal TYPE_BLE_STAT, and throws
 * AssertionError otherwise. It then reads four single-byte counts followed by 16-bit values and
 * logs both groups. toByteArray repeats the same field order and the same index steps after the
 * InfoRecord header.
 */
package com.telnonex.info.records;

import android.util.Log;
import com.telnonex.logging.BinaryUtils;

/** info type=10 */
public class BleStatRecord extends InfoRecord {
	public int countConnected;
	public int countAdvFast;
	public int countAdvSlow;
	public int countSleep;
	public int countConnectedSlow;

	public int minsConnected;
	public int minsAdvFast;
	public int minsAdvSlow;
	public int minsSleep;
	public int minsConnectedSlow;

	public BleStatRecord() {
		super(TYPE_BLE_STAT);
	}

	BleStatRecord(int version, int index1, int offset, byte[] buf, int index) {
		super(INFO, TYPE_BLE_STAT, offset);

		// createFromByteArray passes the record tag as version, so any tag other than 9 stops here
		// with an AssertionError before the buffer is read.
		if (version != 9 || index1 != TYPE_BLE_STAT) {
			throw new AssertionError();
		}

		int i = index;

		// Each count is one unsigned byte (0 to 255); the values read below are unsigned 16-bit (0
		// to 65535).
		countConnected = buf[i++] & 0xFF;
		countAdvFast = buf[i++] & 0xFF;
		countAdvSlow = buf[i++] & 0xFF;
		countSleep = buf[i++] & 0xFF;

		minsConnected = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		minsAdvFast = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		minsAdvSlow = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		minsSleep = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i += 2;
		countConnectedSlow = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;
		i++;
		minsConnectedSlow = BinaryUtils.bytesToInt16(buf, i) & 0xFFFF;

		Log.d("ABInfoBleStatRecord:", "mins sleep: " + minsSleep
				+ " adv_fast: " + minsAdvFast + " adv_slow: " + minsAdvSlow
				+ " con_fast: " + minsConnected + " con_slow: "
                + minsConnectedSlow);
        Log.d("ABInfoBleStatRecord:",  "count sleep: " + countSleep
				+ " adv_fast: " + countAdvFast + " adv_slow: " + countAdvSlow
				+ " con_fast: " + countConnected + " con_slow: "
				+ countConnectedSlow);
	}

	@Override
	public int toByteArray(byte[] buf, int index) {
		int i = super.toByteArray(buf, index);

		// Casting to byte keeps only the low 8 bits, so a count above 255 is written as that count
		// modulo 256.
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
		BinaryUtils.int16ToBytes(buf, i, countConnectedSlow);
		i++;
		BinaryUtils.int16ToBytes(buf, i, minsConnectedSlow);
		i += 2;

		return i;
	}

	@Override
	public String toString() {
		return "INFO BLE STAT";
	}

}
