/*
 * Holds one parsed command argument as a tagged value. The ArgType tag says whether intVal or
 * strVal is meaningful, and toString and toInt read whichever field the tag selects.
 */
package com.telnonex.firmware.meta;

import com.telnonex.logging.Logger2;

public class Argument
{
	private static final Logger2 log = Logger2.getLogger( Argument.class);

	enum ArgType { UNDEFINED, NUMBER, STRING, IDENTIFIER }
	
	private ArgType what;
	private int intVal;
	private String strVal;
	
	Argument()
	{
		what = ArgType.UNDEFINED;
	}
	
	Argument(ArgType typeIn)
	{
		what = typeIn;
	}
	
	Argument(int value)
	{
		what = ArgType.NUMBER;
		intVal = value;
	}
	
	Argument(String str)
	{
		what = ArgType.STRING;
		strVal = str;
	}
	
	Argument(ArgType typeIn, String str)
	{
		what = typeIn;
		strVal = str;
	}
	
	ArgType type()
	{
		return what;
	}

	public String toString()
	{
		// UNDEFINED falls to the default branch and keeps this placeholder.
		String ans = "???";
		switch (what) {
			case NUMBER:
				ans = Integer.toString(intVal);
				break;
			
			case STRING:
			case IDENTIFIER:
				ans = strVal;
				break;
				
			default:
				;
		}
		return ans;
	}

	public int toInt()
	{
		// NUMBER returns intVal, and a STRING is parsed as plain decimal, so "42" gives 42.
		// IDENTIFIER, UNDEFINED and a non-numeric STRING all give 0; the non-numeric STRING also
		// logs an error.
		int iv = 0;
		switch (what) {
			case NUMBER:
				iv = intVal;
				break;
			
			case STRING:
				try {
					iv = Integer.parseInt(strVal);
				} catch (NumberFormatException nfe) {
					log.error("Asked for int value of a non-numeric string");
				}
				break;
				
			case IDENTIFIER:
			default:
				;
		}
		return iv;
	}
	
}
