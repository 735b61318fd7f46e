/*
 * Carries a version byte, read as a signed value from the given index.
 */
package com.telnonex.ramdfu.messages;

public class VersionResponse extends RamDfuResponse {
	public int version;

	protected VersionResponse() {
		super(RamDfuMessage.HW_VER);
	}

	protected void unpackResponse(byte[] data, int start) {
		version = data[start];
	}

}
