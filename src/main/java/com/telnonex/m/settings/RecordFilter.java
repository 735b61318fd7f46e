/*
 * Record-type mask, time mask and four time values; SIZE 24 is 4 + 4 + 4 * 4 bytes, the order in
 * which RecordFilterRequest writes them.
 */
package com.telnonex.m.settings;

public class RecordFilter {

    public int recordFilter;
    public int timeFilter;
    public final int[] filterTimes = new int[MAX_TIME_FILTERS];

    public final static int MAX_TIME_FILTERS = 4;

    public final static int SIZE = 24;

    /**
     * Zeroes all three parts in place, because filterTimes is final and the same array is reused.
     */
    public void reset()
    {
        recordFilter = timeFilter = 0;
        for( int i = 0,n = filterTimes.length; i < n; i++  )
            filterTimes[i] = 0;
    }
}
