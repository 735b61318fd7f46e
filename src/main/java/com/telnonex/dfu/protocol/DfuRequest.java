/*
 * Host-side DFU requests: a factory maps a packet id to a request object, either from the id alone
 * or by parsing a received buffer, and subclasses supply the payload encoding. Parsing unpacks the
 * 6-byte header first, picks the class from header.id, then hands the bytes after the header to
 * readBytes. HELLO is the only request this class handles itself; its one-byte payload stays zero.
 */
package com.telnonex.dfu.protocol;

public class DfuRequest extends Packet {

	public static final int HELLO = 1;

	/**
	 * A payload length of 1 gives header.len 3, so a HELLO stream is 7 bytes: 4 for the length, 2
	 * for the id and 1 zero byte left untouched by the empty fillBytes.
	 */
	public static DfuRequest getRequest(int id) {
		return new DfuRequest(id, 1);
	}
	
	/**
	 * header.len counts the 2-byte id plus the payload, but not the 4-byte length field itself.
	 */
	protected DfuRequest(int id, int len) {
		super(id, len + PacketHeader.ID_SIZE);
	}

	public static DfuRequest getRequest(byte[] buf) {
		PacketHeader header = new PacketHeader();
		header.unpack(buf);
		
		// Unknown ids yield null, and readBytes is then skipped.
		DfuRequest result = getRequestForHeader(header);
		if(result != null) {
			result.readBytes(buf, PacketHeader.SIZE);
		}
		
		return result;
	}

	public static DfuRequest getRequestForHeader(PacketHeader header) {
		DfuRequest result = null;
		
		switch(header.id) {
			case HELLO:
				result = DfuRequest.getRequest(HELLO);
				break;
			case ERASE_FLASH:
				result = new EraseFlashRequest();
				break;
			case FLASH_UTILITY:
				result = new FlashUtilityRequest();
				break;
			case WRITE_MEM:
				result = new WriteMemRequest();
				break;
			case READ_MEM:
				result = new ReadMemRequest();
				break;
			case BOOT_OP:
				result = new BootOpRequest();
				break;
			default:
				break;
		}
		
		return result;
	}

	/**
	 * Get the number of bytes that are going to be sent when this Request packet is sent
	 */
    public int transmitLength() {
        // Adds back the 4-byte length field that header.len leaves out; a BootOpRequest has
        // header.len 7, so 11 bytes are sent.
        return this.header.len + 4;
    }
    
    // -------------------------------------------------------------------------
	// This function must be overridden by subclasses other than HELLO. It is
	// responsible for getting request properties from the byte buffer.
	// -------------------------------------------------------------------------

	protected void readBytes(byte[] buf, int offset) {
		// readBytes gets the offset just past the 6-byte header; a subclass that does not override
		// it reaches the AssertionError below.
		if ( this.header.id == HELLO ) {
			return;
		}
		
		throw new AssertionError("You must override readBytes() in subclasses of DfuRequest");
	}

	// -------------------------------------------------------------------------
	// This function must be overridden by subclasses other than HELLO. It is
	// responsible for placing request properties into the byte buffer.
	// -------------------------------------------------------------------------

	@Override
    public void fillBytes(byte[] dest, int offset) {
		if ( this.header.id == HELLO ) {
			return;
		}
		
		throw new AssertionError("You must override fillBytes() in subclasses of DfuRequest");
	}

}
