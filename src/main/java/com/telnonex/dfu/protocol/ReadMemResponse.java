package com.telnonex.dfu.protocol;

public class ReadMemResponse extends DfuResponse {

	ReadMemResponse(PacketHeader header) {
		super(header);
	}

	public byte[] data;

	@Override
	protected void unpackResponse(byte[] buf, int offset) {
	    // Copies header.len - offset bytes, capped by what buf holds and never below zero; with
	    // header.len 10, offset 6 and a 20-byte buffer, 4 bytes are kept.
	    int dataLength = Math.max(0, Math.min(header.len - offset, buf.length - offset));
	    data = new byte[dataLength];
	    System.arraycopy(buf, offset, data, 0, dataLength);
	}

}
