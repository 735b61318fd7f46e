/*
 * Base of every request and response: each packet owns a PacketHeader, and getByteStream writes
 * that header followed by the subclass payload into one array.
 */
package com.telnonex.dfu.protocol;

public abstract class Packet {

	/**
	 * The header field initializer runs before this body, so header already exists when len and id
	 * are set.
	 */
	protected Packet(int id, int len) {
		this(len);
		this.header.id = id;
	}

	protected Packet(int len) {
		this.header.len = len;
	}

	public PacketHeader header = new PacketHeader();

    // -------------------------------------------------------------------------
    // Pre-defined types of packets.
    // -------------------------------------------------------------------------

    public static final int HELLO = 1;
	public static final int ERASE_FLASH = 2;
	public static final int FLASH_UTILITY = 3;
	public static final int WRITE_MEM = 4;
	public static final int READ_MEM = 5;
	public static final int BOOT_OP = 6;
        
	public static final int NAK = 0xFF;

    // ------------------------------------------------------------
    // Related constants.
    // ------------------------------------------------------------
    public static final int AB_PROTOCOL_MAX_PACKET_SIZE = 255;
    /**
     * 255 - 3 leaves 252 payload bytes.
     */
    public static final int AB_PROTOCOL_MAX_DATA_PAYLOAD = AB_PROTOCOL_MAX_PACKET_SIZE - 3;
    public static final int MONITOR_DATA_PAYLOAD_SIZE = AB_PROTOCOL_MAX_DATA_PAYLOAD;
    
    /** max size of a read flash request */
    public static final int READ_MEMORY_MAX_REQ = AB_PROTOCOL_MAX_DATA_PAYLOAD;
    
    /** max size of a write flash request */
    public static final int WRITE_MEMORY_MAX_REQ = 246; 

	public byte[] getByteStream() {
		// header.len leaves out the 4-byte length field, so the array is 4 bytes longer than
		// header.len; the payload is written after the 6-byte header.
		byte[] buf = new byte[header.len + 4];
		
		header.fillBytes(buf);
		this.fillBytes(buf, PacketHeader.SIZE);
		
		return buf;
	}
	
	public abstract void fillBytes(byte[] dest, int offset);

}
