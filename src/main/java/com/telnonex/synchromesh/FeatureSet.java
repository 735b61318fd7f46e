/*
 * Answers whether a band supports a numbered feature, counting from one. Protocols 11 to 13 have
 * built-in default sets covering the first 34, 37 and 39 features. An object whose protocol is 13
 * or higher answers from its own bits, which the byte-array constructor fills from a device mask.
 * defaultBitsForProto packs a default set into the same 16-byte layout that constructor reads.
 */
package com.telnonex.synchromesh;

import java.util.BitSet;

public class FeatureSet
{
	/**
	 * From this protocol on, ok answers from the object's own bits rather than the static
	 * defaults.
	 */
	static public int BITS_FROM_DEVICE_MINIMUM_PROTOCOL = 13;

	static public int MINIMUM_PROTOCOL = 11;

    public static final int BYTES_IN_BITSET = 16;

	// Feature numbers start at one; subtract one to get the bits vector index

	private static BitSet bits11 = new BitSet( BYTES_IN_BITSET * 8);
	private static BitSet bits12 = new BitSet( BYTES_IN_BITSET * 8);
	private static BitSet bits13 = new BitSet( BYTES_IN_BITSET * 8);
	static
	{
		/**
		 * Features enabled by default for protocols 11, 12 and 13.
		 */
		bits11.set( 0, 34, true);
		bits12.set( 0, 37, true);
		bits13.set( 0, 39, true);
	}


	static private BitSet[] defaultBits = new BitSet[] { bits11, bits12, bits13 };

	private BitSet bits;
	private int protocol;

	public FeatureSet()
	{
		bits = (BitSet) bits11.clone();
		protocol = 11;
	}

	public FeatureSet( int version )
	{
        if (version < MINIMUM_PROTOCOL)
            throw new AssertionError( );
        // Protocol 12 picks defaultBits[1]; any version above 13 falls back to the protocol 13
        // set.
        if (version <= BITS_FROM_DEVICE_MINIMUM_PROTOCOL)
			bits = (BitSet) defaultBits[version - 11].clone();
		else
			bits = (BitSet) bits13.clone();

		protocol = version;
	}

	public FeatureSet( int version, byte[] featureSet )
	{
		bits = new BitSet( BYTES_IN_BITSET * 8);
		int bitVectorBit = 0;
		// Bit j of byte k becomes index 8k+j, so a first byte of 0x05 enables features 1 and 3.
		for ( int i : featureSet)
		{
			for ( int j = 0; j < 8; ++j )
			{
				if ((i & 1) != 0 )
					bits.set( bitVectorBit);
				i >>>= 1;
				++ bitVectorBit;
			}
		}

		protocol = version;
	}

	public boolean ok(int feature)
	{
		return ok( protocol, feature);
	}

	/**
	 * @param versionFromBand
	 * @param feature
	 *            feature number, starting at one
	 */
	public boolean ok(int versionFromBand, int feature)
	{
		if (versionFromBand < MINIMUM_PROTOCOL)
			return false;
		if ( feature <= 0 || feature > 127)
			return false;
		// The choice uses this object's protocol, not versionFromBand; with protocol 12 and
		// versionFromBand 14, min gives 13 and the protocol 13 defaults answer.
		if (protocol >= BITS_FROM_DEVICE_MINIMUM_PROTOCOL)
			return bits.get( feature - 1);
		else
			return defaultBits[Math.min( versionFromBand, BITS_FROM_DEVICE_MINIMUM_PROTOCOL) - MINIMUM_PROTOCOL].get( feature - 1);
	}

	/**
	 * Encapsulates all the dependent features.
	 */
	public boolean storeAndBurnOverTheAirDFU()
	{
		// Always push OTA DFU stuff together.
		return ok( 35) && ok( 37) && ok( 36);
	}

	public boolean restoreToday()
	{
		return ok( 39);
	}

	public boolean sleepGoal()
	{
		return ok( 38);
	}

	public boolean nextDstChange()
	{
		return ok( 48);
	}

	public boolean setTimeV2()
	{
		return ok(42);
	}

	public boolean getNextRecordListV3()
	{
		return ok(41);
	}

	public boolean preferredTimezones()
	{
		return ok( 43);
	}

	public boolean preferredUIConfig()
	{
		return ok( 44);
	}

	public boolean preferredHRMDevice()
	{
		return ok( 46);
	}

    public boolean getHRMDeviceStatus()
    {
        return ok(47);
    }

	public boolean preferredNotifConfig()
	{
		return ok( 45);
	}
    
    public boolean hardwarePersonalization()
    {
    	return ok(49);

    }

	/**
	 * Default feature bytes for the given protocol version.
	 *
	 * @param protocolVersion
	 */
	public static byte[] defaultBitsForProto( int protocolVersion)
	{
		BitSet bs;
		if ( protocolVersion < MINIMUM_PROTOCOL)
			bs = bits11;
		else if (protocolVersion <= BITS_FROM_DEVICE_MINIMUM_PROTOCOL)
			bs = defaultBits[ protocolVersion - 11 ];
		else
			bs = bits13;

		byte[] ret = new byte[16];
		int bt = 0;
		// Inverse of the byte constructor: the protocol 13 set fills bytes 0 to 3 with 0xFF and
		// byte 4 with 0x7F.
		for ( int bi = 0; bi < 16; ++bi )
			for ( int bb = 0; bb < 8; ++bb )
				if ( bs.get( bt ++ ) )
					ret[ bi ] |= 1 << bb;

		return ret;
	}

}
