/*
 * Static helpers that read and write integers, longs, doubles and booleans at a given offset in
 * byte arrays, in little-endian order (plain names) or big-endian order (names ending in BE). They
 * also convert bytes to upper-case hex, encode and decode UTF-8 strings, and compute a CRC-16 and
 * a one-byte additive checksum. None of the helpers check bounds themselves, so the caller must
 * leave enough room at the offset, or Java throws ArrayIndexOutOfBoundsException.
 */
package com.telnonex.logging;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class BinaryUtils {
	private static final Logger2 log = Logger2.getLogger(BinaryUtils.class);

	/**
	 * Little-endian: b[a] is the low byte. The masks stop sign extension of the lower three bytes,
	 * while the top byte's sign becomes the int's sign, so {0x01,0x02,0x03,0x04} gives 0x04030201.
	 */
	static public int bytesToInt32(byte b[], int a) {
		int n;

		n = (b[a++] & 0x000000ff);
		n |= (b[a++] << 8) & 0x0000ff00;
		n |= (b[a++] << 16) & 0x00ff0000;
		n |= (b[a++] << 24);
		return n;
	}

	/**
	 * Big-endian: b[a] is the most significant byte, so {0x01,0x02,0x03,0x04} gives 0x01020304.
	 */
	static public int bytesToInt32BE(byte b[], int a) {
		int n;

		n = (b[a+3] & 0x000000ff);
		n |= (b[a+2] << 8) & 0x0000ff00;
		n |= (b[a+1] << 16) & 0x00ff0000;
		n |= (b[a+0] << 24);
		return n;
	}
	
	/**
	 * Each byte is masked to 0..255 before it is widened to long and shifted by 0, 8, ..., 56, so
	 * no byte's sign can spread into higher bits.
	 */
	static public long bytesToInt64(byte b[], int a) {
		long n = 0;
		int shift = 0;

		for (int i = 0; i < 8; i++) {
			n |= ((long)(b[a + i] & 0xff)) << shift;
			shift += 8;
		}

		return n;
	}
	
	static public long bytesToInt64BE(byte b[], int a) {
		long n = 0;
		int shift = 56;

		for (int i = 0; i < 8; i ++) {
			n |= ((long)(b[a + i] & 0xff)) << shift;
			shift -= 8;
		}

		return n;
	}

	static public int bytesToUnsignedInt24(byte b[], int a) {
		int n;

		// Every byte is masked, so the result is always in 0..0xFFFFFF.
		n  = b[a++] & 0xff;
		n |= (b[a++] << 8) & 0xff00;
		n |= (b[a]   << 16) & 0xff0000;

		return n;
	}

	static public int bytesToUnsignedInt16(byte b[], int a) {
		int n;

		n  = (b[a++]        & 0xff);
		n |= ((b[a++] << 8) & 0xff00);

		return n;
	}

	static public int bytesToUnsignedInt24BE(byte b[], int a) {
		int n;

		n  =  b[a+2]        & 0xff;
		n |= (b[a+1] << 8)  & 0xff00;
		n |= (b[a+0] << 16) & 0xff0000;

		return n;
	}

	static public int bytesToInt24(byte b[], int a) {
		// ah-ha, the 3rd byte has signedness ... needs to preserve upper 16 bits if sign bit set.
		int n; 

		n  = b[a++] & 0xff;
		n |= (b[a++] << 8) & 0xff00;
		// The unmasked shift sign-extends, so bytes {0x00,0x00,0x80} give 0xFF800000, which is
		// -8388608.
		n |= (b[a]   << 16);

		return n;
	}
	
	static public int bytesToInt24BE(byte b[], int a) {
		// ah-ha, the 3rd byte has signedness ... needs to preserve upper 16 bits if sign bit set.
		int n; 

		n  =  b[a + 2] & 0xff;
		n |= (b[a + 1] << 8) & 0xff00;
		n |= (b[a] << 16);

		return n;
	}

	static public int bytesToInt16(byte b[], int a) {
		int n;

		n  = (b[a++]        & 0xff);
		// The high byte is not masked, so the result is signed: {0xFF,0xFF} gives -1, not 65535.
		n |= (b[a++] << 8);

		return n;
	}

	static public int bytesToInt16BE(byte b[], int a) {
		int n;

		n  = (b[a + 1]        & 0xff);
		n |= (b[a] << 8);

		return n;
	}


	static public void int16ToBytes(byte b[], int a, int n) {
		// The byte casts keep only the low 16 bits of n, so int16ToBytes(b, 0, 0x12345) writes
		// 0x45, 0x23.
		b[a++] = (byte)  (n & 0xff);
		b[a++] = (byte)  (n >> 8);
	}

	static public void int16ToBytesBE(byte b[], int a, int n) {
		b[a + 0] = (byte) ((n >> 8) & 0xff);
		b[a + 1] = (byte) (n & 0xff);
	}

	static public void int24ToBytes(byte b[], int a, int n) {
		b[a++] = (byte)  (n & 0xff);
		b[a++] = (byte) ((n >> 8) & 0xff);
		b[a]   = (byte) ((n >> 16) & 0xff);
	}

	static public void int24ToBytesBE(byte b[], int a, int n) {
		b[a + 0] = (byte) ((n >> 16) & 0xff);
		b[a + 1] = (byte) ((n >> 8)  & 0xff);
		b[a + 2] = (byte)  (n        & 0xff);
	}

	static public void int32ToBytes(byte b[], int a, int n) {
		b[a++] = (byte)  (n      & 0xff);
		b[a++] = (byte) ((n >> 8)  & 0xff);
		b[a++] = (byte) ((n >> 16) & 0xff);
		b[a++] = (byte) ((n >> 24) & 0xff);
	}

	static public void int32ToBytesBE(byte b[], int a, int n) {
		b[a + 0] = (byte) ((n >> 24) & 0xff);
		b[a + 1] = (byte) ((n >> 16) & 0xff);
		b[a + 2] = (byte) ((n >> 8)  & 0xff);
		b[a + 3] = (byte)  (n        & 0xff);
	}

	static public void int64ToBytes(byte b[], int a, long n) {

		b[a++] =  (byte) ((n      ) & 0xff);
		b[a++] =  (byte) ((n >> 8 ) & 0xff);
		b[a++] =  (byte) ((n >> 16) & 0xff);
		b[a++] =  (byte) ((n >> 24) & 0xff);
		b[a++] =  (byte) ((n >> 32) & 0xff);
		b[a++] =  (byte) ((n >> 40) & 0xff);
		b[a++] =  (byte) ((n >> 48) & 0xff);
		b[a++] =  (byte) ((n >> 56) & 0xff);
	}
	
	static public void int64ToBytesBE(byte b[], int a, long n) {

		b[a++] =  (byte) ((n >> 56) & 0xff);
		b[a++] =  (byte) ((n >> 48) & 0xff);
		b[a++] =  (byte) ((n >> 40) & 0xff);
		b[a++] =  (byte) ((n >> 32) & 0xff);
		b[a++] =  (byte) ((n >> 24) & 0xff);
		b[a++] =  (byte) ((n >> 16) & 0xff);
		b[a++] =  (byte) ((n >> 8) & 0xff);
		b[a++] =  (byte) ((n      ) & 0xff);
	}

	static public void booleanToBytes(byte b[], int a, boolean t) {
		// Written as a 4-byte little-endian 1 or 0, and bytesToBoolean treats any nonzero 4-byte
		// value as true.
		int32ToBytes(b, a, t ? 1 : 0);
	}
	
	static public boolean bytesToBoolean(byte b[], int a) {
		int n = bytesToInt32(b, a);
		return n != 0;
	}
	
	static public void doubleToBytes(byte b[], int a, double d) {
		// The raw IEEE 754 bits are written low byte first, in the same order that bytesToDouble
		// reads them back.
		long n = Double.doubleToLongBits(d);
		int shift = 0;
		
		for (int i = 0; i < 8; i++) {
			b[a + i] = (byte) (n >> shift);
			shift += 8;
		}
	}
	
	static public double bytesToDouble(byte b[], int a) {
		long n = 0;
		int shift = 0;
		
		for (int i = 0; i < 8; i++) {
			n |= ((long)(b[a + i] & 0xff)) << shift;
			shift += 8;
		}
		
		return Double.longBitsToDouble(n);
	}
	
	static public double bytesToFloat(byte b[], int a) {
		long n = 0;
		int shift = 0;
		
		for (int i = 0; i < 8; i++) {
			n |= ((long)(b[a + i] & 0xff)) << shift;
			shift += 8;
		}
		
		return Float.intBitsToFloat((int) n);
	}
	
	/**
	 * Upper-case hex digits used by bytesToHexString.
	 */
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two upper-case hex characters, so {0x0A,(byte)0xF0} gives "0AF0" and an
	 * empty array gives "".
	 */
	public static String bytesToHexString(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	static public String bytesToString(byte data[], int offset) {
		// Decodes every byte from offset to the end of the array, so trailing padding ends up in
		// the string.
		CharBuffer ochars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(data, offset, data.length - offset));
		return ochars.toString();
	}
	
	static public int stringToBytes(byte data[], int offset, String string) {
		ByteBuffer bbuf = StandardCharsets.UTF_8.encode(string);
		int byteLen = bbuf.remaining();
		// Copies only as many bytes as fit after offset but returns the full encoded length, so a
		// return value above data.length - offset means the string was cut.
		bbuf.get(data, offset, Math.min(byteLen, data.length - offset));
		return byteLen;
	}
	
	
	/**
	 * CRC-16 CCITT with an initial value of 0xFFFF.
	 */
	static public int crc(byte[] d) {
		final int nbytes = d.length;
		int c = 0x0000ffff;
		
		for (int i = 0; i < nbytes; i++) {
			// Mixes the next input byte with the high byte of the running value; the & 0xff undoes
			// the sign of d[i].
			int q = ((c >>> 8) ^ d[i]) & 0xff;
			q ^= q >>> 4;	
			// c is not masked here, so stray high bits pile up; the mask on return keeps only the
			// low 16 bits.
			c = (c << 8) ^ (q << 12) ^ (q << 5) ^ q;
        }
		
		return c & 0x0000ffff;
	}

	static public void addChecksum(byte data[]) {
		// Stores the checksum of all bytes before the last one into the last byte, so the array
		// needs at least one byte.
		int count = data.length - 1;
		data[count] = checksum(data, 0, count);
	}
	
	static public byte checksum(byte ex[], int offset, int count) {
		
		int check = 0;
		// count is an end index, not a length: bytes from offset up to index count - 1 are summed.
		for (int i=offset; i < count; i++) {
			check += (ex[i] & 0xFF);
		}
		check &= 0xFF;
		// Returns the negation mod 256, so the summed bytes plus the checksum add up to 0 mod 256:
		// a sum of 0x30 gives 0xD0, and a sum of 0 gives 0x100, which casts to 0.
		return (byte) (0x100 - check);
	}
	
	static public boolean checkChecksum(byte data[], int count) {
		boolean ok = false;
		// count must leave room for the stored checksum at data[count]; any value outside
		// 1..length-1 logs an error and returns false.
		if (count > 0 && count < data.length) {
			if (checksum(data, 0, count) == data[count]) {
				ok = true;
			}
		} else {
			log.error("count was outside the range of available data in checkChecksum");
		}
		return ok;
	}
	
	static public byte[] unbox (ArrayList<Byte> box) {
	     int size = box.size();
	
	     byte[] retval = new byte[size];
	
	     for (int i = 0; i < size; i++) {
	          // Auto-unboxing throws NullPointerException if the list holds a null.
	          retval[i] = box.get(i);
	     }
	
	     return retval;
	}
	
	/**
	 * @param value the multi-byte value to be dissected
	 * @param byteNum the number of the byte to return zero-based 0 = low byte, 3 = highest byte in an Int32
	 */
	static public byte getByte(int value, int byteNum) {
		// byteNum << 3 is byteNum * 8, so getByte(0x12345678, 1) shifts right by 8 and returns
		// 0x56.
		return (byte) ((value >> (byteNum << 3)) & 0xff); 
	}

}
