/*
 * Holds a mutable pair of epoch values, start and end, which callers read and write directly or
 * copy from another period with assign.
 */
package com.telnonex.data;

public class EpochPeriod
{
    public long start;
    public long end;

    public EpochPeriod (long pStart, long pEnd)
    {
        this.start = pStart;
        this.end = pEnd;
    }

    public void assign (EpochPeriod pt)
    {
        this.start = pt.start;
        this.end = pt.end;
    }

    @Override
    public String toString()
    {
        return super.toString() + " with (" + this.start + ", " + this.end + ")";
    }

}
