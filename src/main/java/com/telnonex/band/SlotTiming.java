package com.telnonex.band;

/**
 * Gives the width of each slot in the arrays of implementing summaries.
 */
public interface SlotTiming
{
    /**
     * @return
     *   The number of seconds covered by each array entry
     */
    public int secsPerArrayEntry();
}
