/*
 * Maps connection kinds to integer codes. fromValue scans the constants, caching values() on first
 * use.
 */
package com.telnonex.data;

public enum ConnectionType
{
	UNDEFINED(0),
	NONE(1),
	WIRED(2),
	BLE(3),
	LOCAL_WIRED(4);

	private final int value;
	private static ConnectionType[] values = null;
			
	private ConnectionType(int v) {this.value = v;}
	public int value() {return value;}
	
	public static ConnectionType fromValue(int v)
	{
		if (values == null)
			values = ConnectionType.values();
		for (int i = 0; i < values.length; i++)
			if (values[i].value() == v)
				return values[i];
		// An unknown code such as 7 gives null, not UNDEFINED.
		return null;
	}
}
