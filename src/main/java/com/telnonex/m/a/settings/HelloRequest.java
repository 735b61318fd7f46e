package com.telnonex.m.a.settings;

/**
 * Hello contains the following:
 * 1 byte : host protocol version
 * 1 byte : platform identifier (one of the PLATFORM_ values)
 * 1 byte : host requested band max FSK frequency
 *
 */
public class HelloRequest extends AbRequest {
	public static final byte PLATFORM_UNDEFINED = 0;
	public static final byte PLATFORM_IPHONE = 1;
	public static final byte PLATFORM_MAC = 2;
	public static final byte PLATFORM_WINDOWS = 3;
	public static final byte PLATFORM_OTHER_MOBILE = 4;
	public static final byte PLATFORM_OTHER_PC = 5;
    public static final byte PLATFORM_ANDROID = 6;
	
	public byte platformIdentifier;
	public byte hostProtocolVersion;
	public byte hostReqBandMaxFSKFreq;
	
	public HelloRequest() {
		// 3 bytes in the order listed above: version, platform, FSK. This differs from the field
		// order, so keep both methods in step.
		super(AbPacket.AB_HELLO, 3);
	}

	@Override
	protected void readBytes(byte[] buffer, int offset) {
		int p = offset;
		this.hostProtocolVersion = buffer[p++];
		this.platformIdentifier = buffer[p++];
		this.hostReqBandMaxFSKFreq = buffer[p++];
	}

	@Override
	protected void fillBytes(byte[] buffer, int offset) {
		int p = offset;
		buffer[p++] = this.hostProtocolVersion;
		buffer[p++] = this.platformIdentifier;
		buffer[p++] = this.hostReqBandMaxFSKFreq;
	}
}
