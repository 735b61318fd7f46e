/*
 * Negative reply decoded from the bytes after its id: a code byte, then a little-endian signed
 * 16-bit and a 32-bit parameter.
 */
package com.telnonex.ramdfu.messages;

import com.telnonex.logging.BinaryUtils;

public class NakResponse extends RamDfuResponse {
	public static final int VECTOR_NOT_4400 = 0x01;
	public static final int CRC_FAIL        = 0x02;
	public static final int MEMCMP_FAIL     = 0x03;
	public static final int BAD_CMD         = 0x04;
	
	public int code;
	public int param16;
	public int param32;

	protected NakResponse() {
		super(RamDfuResponse.NAK);
	}

	protected void unpackResponse(byte[] data, int start) {
		// Read as a signed byte, so codes above 0x7F come out negative.
		code = data[start];
		start++;
		param16 = BinaryUtils.bytesToInt16(data, start);
		start += 2;
		param32 = BinaryUtils.bytesToInt32(data, start);
	}

}
