/*
 * Mutable record of the next DST change time, the GMT offset and the DST flag, where tEpoch == 1
 * marks the unset state.
 */
package com.telnonex.m.settings;

public class DstState
{
    public int tEpoch;
    public int gmtOffset;
    public boolean willBeDst;

    public DstState ()
    {
        clear ();
    }

    public DstState (int t,int o,boolean d)
    {
        tEpoch = t;
        gmtOffset = o;
        willBeDst = d;
    }

    public DstState (DstState src)
    {
        tEpoch = src.tEpoch;
        gmtOffset = src.gmtOffset;
        willBeDst = src.willBeDst;
    }

    /**
     * True unless the state is still cleared; a real time value of 1 would also read as unset.
     */
    public boolean ok ()
    {
        return tEpoch != 1;
    }

    public void clear ()
    {
        tEpoch = 1;
        gmtOffset = 0;
        willBeDst = false;
    }

    /**
     * Takes a DstState rather than an Object, and o must be non-null.
     */
    public boolean equals (DstState o)
    {
        return
            tEpoch == o.tEpoch &&
            gmtOffset == o.gmtOffset &&
            willBeDst == o.willBeDst;
    }
}
