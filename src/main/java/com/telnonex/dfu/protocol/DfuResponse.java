/*
 * Decodes device replies: getResponse unpacks the header, chooses a response class from its id and
 * lets that class read the payload that starts after the 6-byte header. ERASE_FLASH, WRITE_MEM and
 * BOOT_OP replies become plain DfuResponse objects whose unpackResponse reads nothing, so only
 * their header is kept. Subclasses override unpackResponse to read their own payloads.
 */
package com.telnonex.dfu.protocol;

import com.telnonex.logging.Logger2;

public class DfuResponse extends Packet {
    private static final Logger2 log = Logger2.getLogger(DfuResponse.class);

    /**
     * The parsed header replaces the one the Packet constructor created, so id and len come
     * straight from the wire.
     */
    protected DfuResponse(PacketHeader header) {
		super(header.len);
		this.header = header;
	}
	
    protected DfuResponse(byte id, int len) {
        super(id, len);       
    }

    public static DfuResponse getResponse(byte[] buf) {
		PacketHeader header = new PacketHeader();
		header.unpack(buf);
		
		DfuResponse result = getResponseForHeader(header);
		// An unrecognised id returns null and no payload is read.
		if(result != null) {
			result.unpackResponse(buf, PacketHeader.SIZE);
		}
		
		return result;
	}
	
	private static DfuResponse getResponseForHeader(PacketHeader header) {
		log.debug("RESPONSE ID: " + (header.id & 0x7f));
		
		DfuResponse result = null;
		
		// a full 0xFF id is a NAK, otherwise the low seven bits give the type
		if(header.id == NAK ) {
		    result = new NakResponse(header);
		}
		else {
		    // Masking with 0x7f ignores the top bit, so an id of 0x81 still maps to HELLO.
		    switch( header.id & 0x7f ) {
		        case HELLO:
		            result = new HelloResponse(header);
		            break;
		        case ERASE_FLASH:
		            result = new DfuResponse(header);
		            break;
		        case FLASH_UTILITY:
		            result = new FlashUtilityResponse(header);
		            break;
		        case WRITE_MEM:
		            result = new DfuResponse(header);
		            break;
		        case READ_MEM:
		            result = new ReadMemResponse(header);
		            break;
		        case BOOT_OP:
		            result = new DfuResponse(header);
		            break;
		        default:
		            break;
		    }
		}
		
		
		return result;
	}

	/**
	 * readBytes simply forwards to unpackResponse, so subclasses only need to override
	 * unpackResponse.
	 */
	protected void readBytes(byte[] buf, int offset) {
		this.unpackResponse(buf, offset);
	}
		
	@Override
    public void fillBytes(byte[] buf, int offset) {
	    // Does nothing here.
	}

	// -------------------------------------------------------------------
	// RESPONSE READER
	// -------------------------------------------------------------------

	
	void unpackResponse(byte[] buf, int offset) {
	    // Does nothing here.
	}

}
