/*
 * Maps activity kinds to integer codes. fromValue scans the constants, filling the cached array on
 * first use.
 */
package com.telnonex.data;

public enum ActivityType
{
	UNDEFINED(0),
	
	WALKING(4), 
	RUNNING(5);

	private final int value;
	private static ActivityType[] values = null;
			
	private ActivityType(int value) {this.value = value;}
	public int value() {return value;}
	
	public static ActivityType fromValue(int v)
	{
		if (values == null)
			values = ActivityType.values();
		for (int i = 0; i < values.length; i++)
			if (values[i].value() == v)
				return values[i];
		// An unknown code such as 1 gives null, not UNDEFINED.
		return null;
	}
}
