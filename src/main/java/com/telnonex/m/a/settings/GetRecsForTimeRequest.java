/*
 * Sends epochStartTime as the whole four-byte payload.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class GetRecsForTimeRequest extends AbRequest {

	public int epochStartTime;

	public GetRecsForTimeRequest() {
		super(AbPacket.AB_GET_RECS_FOR_TIME, 4);
	}

	@Override
	protected void readBytes(byte[] buffer, int offset) {
		this.epochStartTime = BinaryUtils.bytesToInt32BE(buffer, offset);
	}

	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		// Uses int32ToBytesBE, the counterpart of the bytesToInt32BE call in readBytes, so a value
		// round-trips unchanged.
		BinaryUtils.int32ToBytesBE(buffer, offset, this.epochStartTime);
	}
	
}
