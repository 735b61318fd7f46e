/*
 * Mutable holder recording whether charging was on at a given date.
 */
package com.telnonex.band;

public class ChargeSample {

	public int date;
	public boolean isCharging;

}
