/*
 * Pairs TimeInfo's timestamp, offset and location with one sleep stage.
 */
package com.telnonex.band;

public interface SleepSlot
    extends TimeInfo
{
    public DataFormat.SleepStage sleepType();

}
