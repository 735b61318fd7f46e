package com.telnonex.band;

public class HeartRateSample implements java.io.Serializable {
	
	/**
	 * The database identifier for this sample
	 */
	public long dbid;
	/**
	 * offset is kept with timestamp, as HeartRateSummary keeps offsetStart and offsetEnd as time
	 * zones.
	 */
	public int timestamp;  
	public int offset;     
	/**
	 * The value of the measurement in beats per minute (bpm)
	 */
	public int value;       

}
