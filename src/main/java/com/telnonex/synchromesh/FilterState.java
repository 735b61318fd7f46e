/*
 * Holds mutable filter choices: a time filter, a record filter and up to four filter times, all
 * set back to zero by reset().
 */
package com.telnonex.synchromesh;

public class FilterState {
    public static final int SIZE = 24; // 6x4
    public static final int MAX_TIME_FILTERS = 4;
	public final int filterTimes[]  = new int[MAX_TIME_FILTERS];
	public int timeFilter;
	public int recordFilter;
	public FilterState() {
	}
	public void reset() {
		timeFilter = 0;
		recordFilter = 0;
		int len = filterTimes.length;
		for(int i = 0; i < len; i++)
			filterTimes[i] = 0;
	}
}
