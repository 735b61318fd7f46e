/*
 * Mutable record of aggregate statistics over a set of recordings: a count, summed distance,
 * calories, active time and steps, the longest distance and duration, and the first start and last
 * end with their offsets. Every field is a public primitive, so copyFrom, and the copy constructor
 * that calls it, give a fully independent copy.
 */
package com.telnonex.data;

public class AggregateTotals
{
    public long count;
    public double totalDistanceM;
    public double totalCalibratedDistanceM;
    public double totalKiloCalories;
    public double totalActiveTime;
    public int    totalSteps;
    public double longestDistanceM;
    public double longestDurationSecs;
    public long   firstTimeStart;
    public long   lastTimeEnd;
    public int    firstGmtOffset;
    public int    lastGmtOffset;
    /**
     * ok() just returns set, so the totals count as valid only when whoever filled them stored
     * true there.
     */
    public boolean ok ( ) { return set; }
    public boolean set;

    public AggregateTotals ( AggregateTotals rhs ) { copyFrom( rhs ); }

    public void copyFrom ( AggregateTotals rhs )
    {
        count = rhs.count;
        totalDistanceM = rhs.totalDistanceM;
        totalCalibratedDistanceM = rhs.totalCalibratedDistanceM;
        totalKiloCalories = rhs.totalKiloCalories;
        totalActiveTime = rhs.totalActiveTime;
        totalSteps = rhs.totalSteps;
        longestDistanceM = rhs.longestDistanceM;
        longestDurationSecs = rhs.longestDurationSecs;
        firstTimeStart = rhs.firstTimeStart;
        lastTimeEnd = rhs.lastTimeEnd;
        firstGmtOffset = rhs.firstGmtOffset;
        lastGmtOffset = rhs.lastGmtOffset;
        set = rhs.set;
    }

    public AggregateTotals ( ) { }
}
