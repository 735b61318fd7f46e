/*
 * Maps each recording state to the integer stored for it, and maps an integer back to its state.
 */
package com.telnonex.data;

/**
 * States of a recording, each with the value stored for it.
 */
public enum RecordingState 
{
	UNDEFINED(0),
	IN_PROGRESS(150),
	AUTO_PAUSED(141),
	PAUSED(140),
	FINISHED(130),
	INVALID(120);
	
	private static RecordingState [] values = null;
	
	private final int value;
	
	private RecordingState(int n)
	{
		value = n;
	}
	
	public int value()
	{
		return value;
	}
	
	public static RecordingState fromValue(int value)
	{
		// The state array is filled once, on the first lookup, and reused after that; a value that
		// no state carries gives null.
		if (values == null)
			values = values();
		for (int n = 0; n < values.length; ++n)
		{
			if (values[n].value() == value)
				return values[n];
		}
		return null;
	}	
}
