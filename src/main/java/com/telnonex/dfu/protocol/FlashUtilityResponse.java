/*
 * Reads a FLASH_UTILITY reply into one field per possible result; the caller uses the field that
 * matches the op it sent.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class FlashUtilityResponse extends DfuResponse {

	FlashUtilityResponse(PacketHeader header) {
		super(header);
	}

	public int crc16;
	public int ofMemCmp;
	public boolean found;
	public int address;
	public byte[] md5 = new byte[16];

	// the result fields overlap and are all read from the start of the payload
	@Override
    protected void unpackResponse(byte[] src, int offset) {
		// With offset 6, crc16 and ofMemCmp come from bytes 6-7, found from 6-9, address from
		// 10-13 and md5 from 6-21, so buf needs at least 22 bytes or arraycopy throws.
		int o = offset;
		crc16 = BinaryUtils.bytesToInt16(src, o);
		o += 2;
		ofMemCmp = BinaryUtils.bytesToInt16(src, offset);
		o -= 2;

		found = BinaryUtils.bytesToInt32(src, o) != 0;
		o += 4;
		address = BinaryUtils.bytesToInt32(src, o);
		System.arraycopy(src, o - 4, md5, 0, 16);
	}

}
