package com.telnonex.band;

public class HeartRateSummary {
	public int startDateGMT;
	public int endDateGMT;
	public int offsetStart;  		// the time zone for the start date
	public int offsetEnd;    		// the time zone for the end date
	/**
	 * The min, max and average are in beats per minute, the same unit as HeartRateSample.value.
	 */
	public int minBPM;
	public int maxBPM;
	public int avgBPM;
	public HeartRateSample[] heartRateObjectArray;
}
