/*
 * Mutable holder for one dated amplitude, rate and beat-error reading.
 */
package com.telnonex.band;

public class AnalyticsSample {

	public int date;
	public float Amplitude;
	public float Rate;
	public float beatError;

}
