/*
 * Builds the ERASE_FLASH request: an 8-byte payload holding the start address and then the page
 * count, each written as a 4-byte integer. Both values go out as given, with no alignment or range
 * check here.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.BinaryUtils;

public class EraseFlashRequest extends DfuRequest {

	public EraseFlashRequest() {
		super(ERASE_FLASH, 8);
	}

	// -------------------------------------------------------------------
	// PUBLIC PROPERTIES
	// -------------------------------------------------------------------

	public int pageAlignedStartAddr;
	public int pagesToErase;

	// -------------------------------------------------------------------
	// EraseFlashRequest PROTOCOL HELPERS
	// -------------------------------------------------------------------

	@Override
    public void fillBytes(byte[] dest, int offset) {
		BinaryUtils.int32ToBytes(dest, offset, this.pageAlignedStartAddr);
		BinaryUtils.int32ToBytes(dest, offset + 4, this.pagesToErase);
	}

}
