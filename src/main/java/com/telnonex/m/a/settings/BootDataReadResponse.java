/*
 * Carries one status byte followed by a fixed 251-byte data block, copied whole in both
 * directions.
 */
package com.telnonex.m.a.settings;

public class BootDataReadResponse extends Response2 {
	public byte status;
    public final static int BOOT_DATA_READ_MAX_PAYLOAD = 251;
    public byte[] data =new byte[BOOT_DATA_READ_MAX_PAYLOAD];
   
    BootDataReadResponse(PacketHeader header) {
        super(header);
    }

    public BootDataReadResponse() {
        // 252 = 1 status byte + BOOT_DATA_READ_MAX_PAYLOAD; fillBytes and unpackResponse always
        // move all 251 data bytes, whatever header.len says.
        super((byte) -91, 252);
    }

	@Override
	protected void fillBytes(byte[] buf, int offset) {
		buf[offset++] = status;
        System.arraycopy(data, 0, buf, offset, BOOT_DATA_READ_MAX_PAYLOAD);
	}
	
	@Override
	protected void unpackResponse(byte[] buf, int offset) {
		status = buf[offset++];
        System.arraycopy(buf, offset, data, 0, BOOT_DATA_READ_MAX_PAYLOAD);
	}
}
