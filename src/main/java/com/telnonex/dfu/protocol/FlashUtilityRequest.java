/*
 * Builds the FLASH_UTILITY request, one fixed 22-byte payload shared by every utility operation.
 * op selects the operation on the device, and the fields that operation does not use are still
 * sent in their slots.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class FlashUtilityRequest extends DfuRequest {

    // -------------------------------------------------------------------
    // STATIC PROPERTIES
    // -------------------------------------------------------------------

    public static final int FUITL_OP_MEMCMP = 3;
    public static final int FUTIL_OP_CRC_16 = 4;
    public static final int FUTIL_OP_MEMSCAN_FIND = 1;
    public static final int FUTIL_OP_MEMSCAN_FIND_NOT = 2;
    public static final int FUTIL_OP_MD5 = 5;

    // -------------------------------------------------------------------
    // CONSTRUCTOR
    // -------------------------------------------------------------------

    public FlashUtilityRequest() {

        // 22 = op (1) + byteValue (1) + five 4-byte words: startAddress, count, compareAddress,
        // reserved1 and scanBackward.
        super(FLASH_UTILITY, 22);

    }

    // -------------------------------------------------------------------
    // PUBLIC PROPERTIES
    // -------------------------------------------------------------------

    public int byteValue;
    public int compareAddress;
    public int count;
    public int op;
    public int reserved1;
    public boolean scanBackward;
    public int startAddress;

    // -------------------------------------------------------------------
    // FlashUtilityRequest PROTOCOL HELPERS
    // -------------------------------------------------------------------

	@Override
    public void fillBytes(byte[] dest, int offset) {
		// Only the low 8 bits of op and byteValue survive the byte casts, so a byteValue of 0x1FF
		// goes out as 0xFF.
		int o = offset;
		dest[o++] = (byte)this.op;
		dest[o++] = (byte)this.byteValue;
		BinaryUtils.int32ToBytes(dest, o, this.startAddress);
		o += 4;
		BinaryUtils.int32ToBytes(dest, o, this.count);
		o += 4;
		BinaryUtils.int32ToBytes(dest, o, this.compareAddress);
		o += 4;
		BinaryUtils.int32ToBytes(dest, o, this.reserved1);
		o += 4;
		// The boolean travels as a full 4-byte word holding 1 or 0.
		BinaryUtils.int32ToBytes(dest, o, (this.scanBackward ? 1 : 0));
	}

}
