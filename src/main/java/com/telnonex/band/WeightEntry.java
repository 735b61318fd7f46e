package com.telnonex.band;

/**
 * A timestamped weight record.
 */
public class WeightEntry {
    /**
     * Local database identifier.
     */
    public long dbid;
    /**
     * Time stamp of the record.
     */
    public int timestamp;
    /**
     * Time zone offset of the record.
     */
    public int offset;
    /**
     * Weight in [kg].
     */
    public double weightKg;
}
