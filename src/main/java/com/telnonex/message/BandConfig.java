/*
 * Holds a device configuration record sent as type 0x3C, whose low nibble gives a 12-byte value.
 * The value is four single bytes (power mode, flags, recording mode, hardware platform id)
 * followed by two big-endian 32-bit words.
 */
package com.telnonex.message;

import com.telnonex.logging.BinaryUtils;

public class BandConfig extends TypedData {

    /**
     * Bit masks tested against flags: FLAG_TIME_IS_SET takes bit 0 and the others take bits 1 to
     * 3.
     */
    public static final int FLAG_LIVE_STEP_MODE   = 2;
    public static final int FLAG_VIBRATE_ON_LOSS  = 4;
    public static final int FLAG_NOW_IN_FP_BSL = 8;

    public static final int FLAG_TIME_IS_SET = 1;
	
	public int powerMode;
    public int flags;
	public int recordingMode;
	public int hardwarePlatformId;
	public int lastRecId;
    private int reserved32;
	
	/**
	 * Copies every field, including the reserved word, so the copy serializes to the same bytes as
	 * the original.
	 */
	public BandConfig(BandConfig oldBc) {
		super(TypedData.TYPE_BAND_CONFIG);
		
		powerMode = oldBc.powerMode;
        flags = oldBc.flags;
		recordingMode = oldBc.recordingMode;
		hardwarePlatformId = oldBc.hardwarePlatformId;
		lastRecId = oldBc.lastRecId;
        reserved32 = oldBc.reserved32;
	}

	public BandConfig() {
		super(TypedData.TYPE_BAND_CONFIG);
	}

	@Override
	public int serializeData(byte[] b, int offset) {
		int index = 1;

		super.serializeData(b, offset);

		b[offset + index++] = (byte)powerMode;
		b[offset + index++] = (byte)flags;
        b[offset + index++] = (byte)recordingMode;
		b[offset + index++] = (byte)hardwarePlatformId;
		BinaryUtils.int32ToBytesBE(b, offset + index, lastRecId);
		index += 4;

		BinaryUtils.int32ToBytesBE(b, offset + index, reserved32);

		return getSerializedLengthFromType();
	}

	@Override
	public void deserializeData(byte[] b, int offset) {
		int index = 0;

		// Single bytes are sign-extended, so a wire value of 0x80 comes back as -128 rather than
		// 128.
		powerMode = b[offset + index++];
        flags = b[offset + index++];
		recordingMode = b[offset + index++];
		hardwarePlatformId = b[offset + index++];
		lastRecId = BinaryUtils.bytesToInt32BE(b, offset + index);
        index += 4;
        reserved32 = BinaryUtils.bytesToInt32BE(b, offset + index);
	}

}
