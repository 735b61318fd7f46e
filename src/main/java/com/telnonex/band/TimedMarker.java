/*
 * Pairs one band command with an integer timestamp; both fields are final, so a marker never
 * changes after construction.
 */
package com.telnonex.band;

import com.telnonex.band.DataFormat.BandCommand;

public class TimedMarker
{
    public final BandCommand marker;
    public final int timestamp;

    public TimedMarker(BandCommand marker, int timestamp) {
        this.marker = marker;
        this.timestamp = timestamp;
    }
}
