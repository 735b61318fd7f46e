/*
 * Base class for the fixed-layout packets of the band protocol. Each packet holds a PacketHeader
 * with an id byte and a payload length. A subclass supplies the payload encoding through fillBytes
 * and the decoding through readBytes. getByteStream sizes a buffer from header.len, has the header
 * fill the first two bytes, lets the subclass write the payload from index 2, and then appends a
 * checksum through BinaryUtils. The id constants name the request types, and the size constants
 * bound what a single packet can carry.
 */
package com.telnonex.m.a.settings;

import com.telnonex.logging.BinaryUtils;

public abstract class AbPacket {
	public static final int AB_PROTOCOL_VERSION = 0x0D;
	
    public static final int AB_MINIMUM_SUPPORTED_PROTOCOL_VERSION = 0x0B;
    
    static final byte AB_CHANNEL_NEGOTIATE = (byte) 0x18;
    public static final byte AB_HELLO = (byte) 0x01;
    static final byte AB_LOCAL_HELLO = (byte) 0x1B;
    public static final byte AB_SET_TIME = (byte) 0x02;
    public static final byte AB_GET_TIME = (byte) 0x03;
    public static final byte AB_SET_TIME_V2 = (byte) 0x2A;
    public static final byte AB_SET_TIME_ZONES = (byte) 0x2B;
    public static final byte AB_SET_UI_FUNCTIONS = (byte) 0x2C;
    public static final byte AB_SET_NOTIF = (byte) 0x2D;
    public static final byte AB_SET_SLEEP_GOAL = (byte) 0x26;
    public static final byte AB_RESTORE_TODAY_DATA = (byte) 0x27;
    public static final byte AB_SET_REC_FILTER = (byte) 0x05;
    public static final byte AB_GET_RECS_FOR_TIME = (byte) 0x06;
    public static final byte AB_START_GET_RECS = (byte) 0x07;
    public static final byte AB_APPEND_RECORD = (byte) 0x04;
    public static final byte AB_GET_MULTIPLE_RECS = (byte) 0x09;
    public static final byte AB_NEXT_RECORD_LIST = (byte) 0x0B;
    public static final byte AB_NEXT_RECORD_LIST_V2 = (byte) 0x28;
    public static final byte AB_NEXT_RECORD_LIST_V3 = (byte) 0x29;
    public static final byte AB_SET_CAL_TABLE = (byte) 0x08;
    public static final byte AB_GET_CAL_TABLE = (byte) 0x15;
    public static final byte AB_SET_ALERT = (byte) 0x0C;
    public static final byte AB_GET_ALERT = (byte) 0x0D;
    public static final byte AB_SET_SMART_ALARM_LIST = (byte) 0x1C;
    public static final byte AB_SET_SMART_ALARM = (byte) 0x0E;
    /**
     * Written in decimal, unlike its neighbours; 34 is 0x22, which falls between
     * AB_READ_STATUS_REG (0x21) and AB_FPBOOT_CONTROL (0x23).
     */
    public static final byte AB_GET_SMART_ALARM = 34;
    public static final byte AB_GOODBYE = (byte) 0x0F;
    public static final byte AB_SET_NEXT_DST_CHANGE = (byte)0x30;
    public static final byte AB_SET_GOAL = (byte) 0x0A;
    public static final byte AB_GET_FLASH_INFO = (byte) 0x10;
    public static final byte AB_SET_CONTROL_REG = (byte) 0x11;
    public static final byte AB_GET_CONTROL_REG = (byte) 0x12;
    public static final byte AB_READ_MEMORY = (byte) 0x13;
    public static final byte AB_WRITE_MEMORY = (byte) 0x14;
    public static final byte AB_MONITOR_DATA = (byte) 0x16;
    static final byte AB_MONITOR_IOCTL = (byte) 0x17;
    public static final byte AB_MONITOR_DIRECT_COMMAND = (byte) 0x19;
    public static final byte AB_WRITE_COMMAND_REG = (byte) 0x20;
    public static final byte AB_READ_STATUS_REG = (byte) 0x21;
    public static final byte AB_SET_NAP = (byte) 0x1A;
    public static final byte AB_SET_HARDWARE_PERSONALIZATION = (byte) 0x31;    
    public static final byte AB_ECHO = (byte) 0x1d;
    public static final byte AB_ECHO_REPLICATE = (byte) 0x1e;
    //firmware update commands
    public static final byte AB_FPBOOT_CONTROL = (byte) 0x23;
    public static final byte AB_FPBOOT_DATA_WRITE = (byte) 0x24;
    public static final byte AB_FPBOOT_DATA_READ = (byte) 0x25;
    /// indicates an operation failed
    public static final byte AB_NAK = (byte) 0xFF;
    
    public static final byte MMT_AB_SET_EXT_HRM = (byte)0x2E;
    public static final byte MMT_AB_GET_EXT_HRM = (byte)0x2F;
    
    /**
     * _AB_FIRST_REQ_ and _AB_LAST_REQ_ span 0x01 to 0x31, and 0x31 equals
     * AB_SET_HARDWARE_PERSONALIZATION, the highest id here apart from AB_NAK.
     */
    protected static final byte _AB_FIRST_REQ_ = AB_HELLO;
    public static final byte _AB_LAST_REQ_ = (byte)0x31;

    /// max size of a whole packet
    public static final int AB_PROTOCOL_MAX_PACKET_SIZE = 0xFF;
    /// max payload, not counting the length byte!
    public static final int AB_PROTOCOL_MAX_DATA_PAYLOAD = 252;
    /**
     * 252 - 6 = 246 bytes.
     */
    public static final int WRITE_MEMORY_MAX_REQ = AB_PROTOCOL_MAX_DATA_PAYLOAD - 6;
    public static final int READ_MEMORY_MAX_REQ = AB_PROTOCOL_MAX_DATA_PAYLOAD;
    public static final int MONITOR_DATA_PAYLOAD_SIZE = AB_PROTOCOL_MAX_DATA_PAYLOAD;
    
    /**
     * Public and mutable; subclasses that copy header.len bytes read it when they run, so changing
     * len changes both the array size in getByteStream and how much payload gets written.
     */
    public PacketHeader header = new PacketHeader();
    
	protected AbPacket(int len) {
		this.header.len = len;
	}
	protected AbPacket(byte type, int len) {
		this(len);
		this.header.id = type;
	}

    /**
     * For header.len 4 the array is 7 bytes: the header at 0 and 1, the payload at 2 to 5, and the
     * checksum last. At the maximum payload of 252 the result is 255 bytes, exactly
     * AB_PROTOCOL_MAX_PACKET_SIZE.
     */
    public byte[] getByteStream() {
        int arrayLen = this.header.len + 2 + 1; //payload plus id and length bytes, plus checksum.
        byte buffer[] = new byte[arrayLen];
        this.header.fillBytes(buffer);
        
        int offset = 2; // offset from start of byte array to the points just after the length byte.
        fillBytes(buffer, offset); //fill in the payload here.
        
        BinaryUtils.addChecksum(buffer); //adds checksum to end of packet.
        return buffer;
    }
    /**
     * Must write no more than header.len bytes from offset, since the only byte after that region
     * is the checksum slot.
     */
    protected abstract void fillBytes(byte[] buffer, int offset);
	protected abstract void readBytes(byte buffer[], int offset);
}
