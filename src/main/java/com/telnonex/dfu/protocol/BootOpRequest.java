/*
 * Builds the BOOT_OP request, whose 5-byte payload is a 4-byte address followed by one op byte.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class BootOpRequest extends DfuRequest {

	/**
	 * These op codes go in that single byte, and fillBytes keeps only the low 8 bits of op.
	 */
	public static final int BOOT_OP_APP = 1;
	public static final int BOOT_OP_ACTIVATE = 2;
	public static final int BOOT_OP_RESET = 3;
	public static final int BOOT_OP_SET_PC = 4;

	public BootOpRequest() {
		super(BOOT_OP, 5);
	}

	public int address;
	public int op;

	@Override
    public void fillBytes(byte[] dest, int offset) {
	    BinaryUtils.int32ToBytes(dest, offset, this.address);
		dest[offset + 4] = (byte)this.op;
	}

}
