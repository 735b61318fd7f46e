package com.telnonex.data;

/**
 * The synchronization state of a data store.
 */
public class SyncState
{
    /**
     * The time range of the data store.
     */
    public final EpochPeriod r;

    /**
     * The GMT offset of the oldest data.
     */
    public int gmtOffsetOldest;

    /**
     * The GMT offset of the newest data.
     */
    public int gmtOffsetNewest;

    /**
     * The last synchronization time.
     */
    public long lastSync;

    /**
     * The operating system GMT at time of last sync.
     */
    public int hostGmtOffsetLastSync;

    /**
     * Creates default instance of SyncState.
     */
    public SyncState()
    {
        // r is created before reset because reset writes into it. As a final field, r is never
        // replaced, only updated.
        r = new EpochPeriod(0, 0);
        reset();
    }

    /**
     * Sets the instance to default state.
     */
    public void reset()
    {
        r.start = r.end = lastSync = 0;
        gmtOffsetNewest = gmtOffsetOldest = hostGmtOffsetLastSync = 0;
    }


    /**
     * Clears the data.
     */
    public void clear()
    {
        reset();
    }

    /**
     * Returns true if the start range is set.
     */
    public boolean isSet()
    {
        // Only r.start is checked, so an instance with just r.end set still counts as not set.
        return r.start != 0;
    }

    /**
     * Returns true if the start range is not set.
     */
    public boolean isNotSet()
    {
        return r.start == 0;
    }


    /**
     * Assign the data of another SyncState to this instance.
     */
    public void assign(SyncState rhs)
    {
        // r is final, so its values are copied across and the reference from rhs is not shared.
        r.assign(rhs.r);
        
        gmtOffsetOldest = rhs.gmtOffsetOldest;
        gmtOffsetNewest = rhs.gmtOffsetNewest;
        lastSync = rhs.lastSync;
        hostGmtOffsetLastSync = rhs.hostGmtOffsetLastSync;
    }

}
