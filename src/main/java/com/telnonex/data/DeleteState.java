/*
 * Maps deletion states to integer codes; UNDEFINED is -1. fromValue scans the constants and caches
 * them on first use.
 */
package com.telnonex.data;

public enum DeleteState
{
	NOT_DELETED(0),
	DELETE_NOTE_PEND(1),
	UNDEFINED(-1);

	private final int value;
	private static DeleteState[] values = null;
			
	private DeleteState(int v) {value = v;}

	public int value() {return value;}

	public static DeleteState fromValue(int v)
	{
		if (values == null)
			values = DeleteState.values();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].value() == v)
				return values[i];
		}
		// An unknown code such as 2 gives null, not UNDEFINED.
		return null;
	}
}
