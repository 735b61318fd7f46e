/*
 * Mutable holder for one dated battery charge percentage and voltage reading.
 */
package com.telnonex.band;

public class BatterySample {

	public int date;
	public float percentCharge;
	public float voltage;

}
