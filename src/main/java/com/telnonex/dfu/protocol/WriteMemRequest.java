/*
 * Builds the WRITE_MEM request: address, count and a reserved word as 4-byte integers, followed by
 * the raw data bytes.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class WriteMemRequest extends DfuRequest {

	public WriteMemRequest() {
		super(WRITE_MEM, 3);
	}
	
	// bytes of a write packet that are not data payload
	public static final int WRITE_MEM_NON_DATA_OVERHEAD_BYTES = 16;
	

	// -------------------------------------------------------------------
	// PUBLIC PROPERTIES
	// -------------------------------------------------------------------

	public int address;
	public int count;
	public byte[] data;
	public int reserved1;

	// -------------------------------------------------------------------
	// WriteMemRequest PROTOCOL HELPERS
	// -------------------------------------------------------------------

	@Override
    public void fillBytes(byte[] dest, int offset) {
		int o = offset;
		BinaryUtils.int32ToBytes(dest, o, this.address);
		o += 4;
		// count is sent as set by the caller and is not taken from data.length.
		BinaryUtils.int32ToBytes(dest, o, this.count);
		o += 4;
		BinaryUtils.int32ToBytes(dest, o, this.reserved1);
		// the data payload starts two bytes into the reserved word
		byte[] data = this.data;
		// Measured from the start of the stream, data begins at offset + 10, which is byte 16 when
		// offset is PacketHeader.SIZE; a null data throws here.
		System.arraycopy(data, 0, dest, o + 2, data.length);
	}

}
