/*
 * Turns a received byte array into a response object chosen by the unsigned id in data[0],
 * returning null for empty input or an unknown id.
 */
package com.telnonex.ramdfu.messages;

import com.telnonex.logging.Logger2;

public abstract class RamDfuResponse extends RamDfuMessage {
	private static final Logger2 log = Logger2.getLogger(RamDfuResponse.class);

	public static final int NAK = 0xFF;
	public static final int ACK = 0x81;

	protected RamDfuResponse(int id) {
		super(id);
	}

	public static RamDfuResponse getResponse(byte[] data) {
		return getResponse(data, 0);
	}

	/**
	 * offset is not a read position here; for ACK, 0 yields AckResponse and 1 a VersionResponse
	 * with version from data[1]; other offsets return null.
	 */
	public static RamDfuResponse getResponse(byte[] data, int offset) {
		RamDfuResponse retval = null;
		if (data == null || data.length == 0) {
			return null;
		}
		int id = 0xFF & data[0];
		switch (id) {
		case NAK:
			retval = new NakResponse();
			// NAK fields always start at index 1, right after the id byte.
			retval.unpackResponse(data, 1);
			break;
		case ACK:
			if (offset == 0) {
				retval = new AckResponse();
			} else if (offset == 1) {
				retval = new VersionResponse();
				((VersionResponse)retval).version = data[1];
			}
			break;
		default:
			log.warn("Unknown RamDfuResponse: " + data[0]);
			break;
		}
		return retval;
	}

	protected abstract void unpackResponse(byte[] data, int offset);
}
