/*
 * Maps raw band revision codes to a fixed set of shared RevCode instances and turns those
 * instances back into display names, with unknown codes falling back to UNDEF.
 */
package com.telnonex.modem;

public class RevCode
{
	public static final RevCode	UNDEF	= new RevCode(-1);
	
	private static final RevCode REV1 = new RevCode(0);
	private static final RevCode REV6 = new RevCode(6);
	private static final RevCode REV16 = new RevCode(16);
	private static final RevCode REV64 = new RevCode(64);
	
	private static final int UNDEF_INT = -1;
	private static final int REV1_INT = 0;
	private static final int REV6_INT = 6;
	private static final int REV16_INT = 16;
	private static final int REV64_INT = 64;
	
	private final int REV;
	
	private RevCode(int rev)
	{
		REV = rev;
	}
	
	/**
	 * Returns one of the shared constants, so results can be compared by identity; any code other
	 * than 0, 6, 16 or 64 yields UNDEF.
	 */
	public static RevCode getRevForCode(int codeIn)
	{
		switch (codeIn)
		{
			case REV1_INT:
				return REV1;
			case REV6_INT:
				return REV6;
			case REV16_INT:
				return REV16;
			case REV64_INT:
				return REV64;
			default:
				return UNDEF;
		}
	}
	
	@Override
	public String toString()
	{
		// Every REV value the private constructor receives has a case below, so this default is
		// always overwritten.
		String outString = "";
		switch (REV)
		{
			
			case UNDEF_INT:
				outString = "UNDEF";
				break;
			case REV1_INT:
				outString = "REV1";
				break;
			case REV6_INT:
				outString = "REV6";
				break;
			case REV16_INT:
				outString = "REV16";
				break;
			case REV64_INT:
				outString = "REV64";
				break;
		}
		return outString;
	}
}
