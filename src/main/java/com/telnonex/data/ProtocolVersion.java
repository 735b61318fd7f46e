/*
 * Maps protocol generations to integer codes. fromValue scans the constants linearly, filling the
 * cached array on first use.
 */
package com.telnonex.data;

public enum ProtocolVersion
{
	UNDEFINED(0),
	UNSUPPORTED(1),
	MSP_2010(2),
	SYNC_PROTO_DOWNLOAD_AND_ACTIVATE(3),
	DIRECT_BURN_2014(4);

	private final int value;
	private static ProtocolVersion[] values = null;
			
	private ProtocolVersion(int v) {value = v;}
	public int value() {return value;}
	
	public static ProtocolVersion fromValue(int v)
	{
		if (values == null)
			values = ProtocolVersion.values();
		for (int i = 0; i < values.length; i++)
			if (values[i].value() == v)
				return values[i];
		// An unknown code such as 9 gives null rather than UNDEFINED, so callers must check for
		// null.
		return null;
	}
}
