/*
 * Holds info subtype 0x7: a sub-subtype byte plus a fixed 14-byte payload, which callers read and
 * write through position-based accessors. The parser copies the 15 bytes that start at index.
 * toByteArray and toByteArrayEmbeddedForBand write their header through the matching InfoRecord
 * method, then share toByteArrayCore to write the same 15 bytes.
 */
package com.telnonex.info.records;

import com.telnonex.logging.BinaryUtils;

/** info type=7 */
public class HostNoteRecord extends InfoRecord {
	public static final int DEL_RECORDING = 1;
	public int subSubType;
	/**
	 * The same 14 bytes can be viewed as three 32-bit ints at offsets 0, 4 and 8, as seven 16-bit
	 * values at even offsets, or as single bytes. These views overlap, so setInt(v, 1) changes
	 * what getInt16(2) and getInt16(3) return.
	 */
	private final byte[] bytes = new byte[14];

	public HostNoteRecord() {
		super(HOST_NOTE);
	}

	HostNoteRecord(int version, int index1, int offset, byte[] buf, int index) {
		super(INFO, HOST_NOTE, offset);

		subSubType = buf[index] & 0xFF;
        System.arraycopy(buf, index + 1, bytes, 0, bytes.length);
	}

	/**
	 * A position outside 0 to 2 returns 0 instead of throwing, so a return of 0 does not tell a
	 * bad position from a stored zero. Position 2 reads bytes 8 to 11; bytes 12 and 13 can only be
	 * reached through getInt16(6) or getByte.
	 */
	public int getInt(int pos) {
		int ret = 0;
		if (pos >= 0 && pos <= 2) {
			ret = BinaryUtils.bytesToInt32(bytes, pos * 4);
		}
		return ret;
	}
    public int getInt16(int pos) {
        int ret = 0;
        if (pos >= 0 && pos <= 6) {
            ret = BinaryUtils.bytesToInt16(bytes, pos * 2);
        }
        return ret;
    }
    public byte getByte(int pos) {
        byte ret = 0;
        if (pos >= 0 && pos <= 13) {
            ret = bytes[pos];
        }
        return ret;
    }

	/**
	 * A position outside the allowed range is ignored with no error, and the payload stays
	 * unchanged.
	 */
	public void setInt(int val, int pos) {
		if (pos >= 0 && pos <= 2) {
			BinaryUtils.int32ToBytes(bytes, pos * 4, val);
		}
	}
    public void setInt16(int val, int pos) {
        if (pos >= 0 && pos <= 6) {
            BinaryUtils.int16ToBytes(bytes, pos * 2, val);

        }
    }
    public void setByte(int val, int pos) {
        if (pos >= 0 && pos <= 13) {
            bytes[pos] = (byte) val;

        }
    }


	@Override
	public int toByteArray(byte[] buf, int index) {
		return toByteArrayCore(buf, super.toByteArray(buf, index));
	}

	@Override
	public int toByteArrayEmbeddedForBand(byte[] buf, int index) {
		return toByteArrayCore(buf, super.toByteArrayEmbeddedForBand(buf, index));
	}

	/**
	 * Writes the sub-subtype byte and then all 14 payload bytes at the index after the header, and
	 * returns index + 15.
	 */
	private int toByteArrayCore(byte[] buf, int index) {
		int i = index;
		buf[i++] = (byte) subSubType;
		System.arraycopy(bytes, 0, buf, i, bytes.length);
		i += bytes.length;
		return i;
	}

	@Override
	public String toString() {
		return "INFO HOST NOTE";
	}

}
