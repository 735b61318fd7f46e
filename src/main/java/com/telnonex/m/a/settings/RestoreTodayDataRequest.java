/*
 * Sends today's totals from a DailyTotals as steps, calories, distance and sleep minutes, each 32
 * bits, followed by one reserved byte.
 */
package com.telnonex.m.a.settings;

import com.telnonex.common.DailyTotals;
import com.telnonex.logging.BinaryUtils;

/**
 * restores today's daily totals on the band.
 */
public class RestoreTodayDataRequest extends AbRequest {
	/**
	 * Created up front so readBytes can write into it; a null here makes both methods throw
	 * NullPointerException.
	 */
	public DailyTotals data = new DailyTotals();
	public byte reserved;
	
	public RestoreTodayDataRequest() {
		// 17 bytes: four 4-byte totals plus the reserved byte.
		super(AbPacket.AB_RESTORE_TODAY_DATA, 4 + 4 + 4 + 4 + 1);
	}
	
	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		BinaryUtils.int32ToBytesBE(buffer, p, this.data.totalDaySteps);
		p += 4;
		BinaryUtils.int32ToBytesBE(buffer, p, this.data.totalDayCalories);
		p += 4;
		BinaryUtils.int32ToBytesBE(buffer, p, this.data.totalDayDistanceM);
		p += 4;
		BinaryUtils.int32ToBytesBE(buffer, p, this.data.totalDaySleepMins);
		p += 4;
		buffer[p++] = this.reserved;
	}

	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		this.data.totalDaySteps = BinaryUtils.bytesToInt32BE(buffer, p);
		p += 4;
		this.data.totalDayCalories = BinaryUtils.bytesToInt32BE(buffer, p);
		p += 4;
		this.data.totalDayDistanceM = BinaryUtils.bytesToInt32BE(buffer, p);
		p += 4;
		this.data.totalDaySleepMins = BinaryUtils.bytesToInt32BE(buffer, p);
		p += 4;
		// The payload carries no tags, so readBytes must keep exactly the field order fillBytes
		// uses.
		this.reserved = buffer[p++];
	}
}
