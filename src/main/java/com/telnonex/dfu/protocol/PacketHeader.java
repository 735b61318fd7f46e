/*
 * Holds the length and id that start every packet and moves them to and from the first 6 bytes of
 * a buffer: the length as a 4-byte integer at offset 0 and the id as a 2-byte integer at offset 4.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class PacketHeader {

	public int id;
	public int len;

	// -------------------------------------------------------------------------
	// This is the size of the PacketHeader structure in the device firmware.
	// -------------------------------------------------------------------------
	public static final int SIZE = 6;
	public static final int LEN_SIZE = 4;
	public static final int ID_SIZE = 2;

	// -------------------------------------------------------------------------
	// This function places fields of the PacketHeader into their byte stream
	// equivalents.
	// -------------------------------------------------------------------------
	
	void fillBytes(byte[] buf) {
	    // Always writes from index 0, so the buffer passed in must start at the packet.
	    BinaryUtils.int32ToBytes(buf, 0, this.len);
        BinaryUtils.int16ToBytes(buf, LEN_SIZE, this.id);
	}
	
	// -------------------------------------------------------------------------
	// This function collects fields of the PacketHeader from the provided byte
	// buffer.
	// -------------------------------------------------------------------------

	void unpack(byte[] buf) {
	    // Also reads from index 0, so the received packet must begin at the start of buf.
	    this.len = BinaryUtils.bytesToInt32(buf, 0);
		this.id = BinaryUtils.bytesToInt16(buf, LEN_SIZE);
	}

}
