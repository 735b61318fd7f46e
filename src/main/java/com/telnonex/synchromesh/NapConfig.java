/*
 * Holds nap duration limits, in seconds, sent to the band.
 */
package com.telnonex.synchromesh;

public class NapConfig {

	public static final int SIZE = 4;

	public int defaultDurationSecs;
	public int maxDurationSecs;

	public NapConfig() {
	}
}
