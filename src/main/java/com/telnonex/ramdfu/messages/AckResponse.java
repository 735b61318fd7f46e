package com.telnonex.ramdfu.messages;

/**
 * Reply carrying no payload; receiving it is the whole result.
 */
public class AckResponse extends RamDfuResponse {

	protected AckResponse() {
		super(RamDfuResponse.ACK);
	}

	protected void unpackResponse(byte[] data, int offset) {
		// nothing to do here, success is all we care about
	}

}
