/*
 * Sends a starting record ID as a four-byte value; getRequest also builds this class for the V3
 * list id.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public class NextRecordListRequest extends AbRequest {
	public static final byte END = (byte)-1;
	public static final byte CONT = (byte)-2;
	public static final byte V2 = (byte)-3;
	public static final byte V3 = (byte)-4;

	public NextRecordListRequest() {
		super(AbPacket.AB_NEXT_RECORD_LIST, 4);
	}
	public long startingRecordID;

	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		// Only the low 32 bits of the long are sent.
		BinaryUtils.int32ToBytesBE(buffer, p, (int)this.startingRecordID);
	}

	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		// The int result is sign-extended into the long, so 0x80000000 comes back as -2147483648
		// rather than 2147483648.
		this.startingRecordID = BinaryUtils.bytesToInt32BE(buffer, p);
	}
}
