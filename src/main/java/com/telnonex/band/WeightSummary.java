/*
 * Weight statistics over a GMT date range with start and end offsets and an array of WeightEntry
 * records.
 */
package com.telnonex.band;

public class WeightSummary {
    public int startDateGMT;
    public int endDateGMT;
    public int offsetStart;
    public int offsetEnd;
    public double avgWeight;
    public double minWeight;
    public double maxWeight;
    public WeightEntry[] weightObjectArray;
}
