/*
 * Carries four 16-bit values (max, min, latency and timeout) as type 0x28, whose low nibble gives
 * 8 value bytes. They are written and read big-endian in that order.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class ConnIntervalRequest extends TypedData {

	public int max, min, latency, timeout;

	/**
	 * Arguments come min first, but the wire order puts max before min.
	 */
	public ConnIntervalRequest(int min, int max, int latency, int timeout) {
		super(TypedData.TYPE_BLE_INTV_REQ);
		
		this.max = max;
		this.min = min;
		this.latency = latency;
		this.timeout = timeout;
	}

	public ConnIntervalRequest() {
		super(TypedData.TYPE_BLE_INTV_REQ);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;
		
		super.serializeData(b, offset);
		
		BinaryUtils.int16ToBytesBE(b, offset + index, max);
		
		index += 2;
		BinaryUtils.int16ToBytesBE(b, offset + index, min);
		
		index += 2;
		BinaryUtils.int16ToBytesBE(b, offset + index, latency);
		
		index += 2;
		BinaryUtils.int16ToBytesBE(b, offset + index, timeout);
		
		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		// The offset points just past the type byte, which getDataFromRaw has already consumed, so
		// reading starts at index 0.
		int index = 0;
		
		max = BinaryUtils.bytesToInt16BE(b, offset + index);
		
		index += 2;
		min = BinaryUtils.bytesToInt16BE(b, offset + index);
		
		index += 2;
		latency = BinaryUtils.bytesToInt16BE(b, offset + index);
		
		index += 2;
		timeout = BinaryUtils.bytesToInt16BE(b, offset + index);	
	}

}
