/*
 * A mutable holder of generator status fields. clear zeros every field so the object can be
 * reused.
 */
package com.telnonex.data;

public class GeneratorStatus 
{
	public long generatorId;
	public long timestamp;
	public int gmtOffset;
	public int recVer;
	public int vibratorOnSecs;
	public int ledOnSecs;

	public void clear()
	{
		generatorId = 0;
		recVer = 0;
		timestamp = 0;
		gmtOffset = 0;
		vibratorOnSecs = 0;
		ledOnSecs = 0;
	}
}
