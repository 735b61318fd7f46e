/*
 * Adds no members of its own beyond those of BandTimeRange.
 */
package com.telnonex.band;

public interface RecordingGroup extends BandTimeRange
{

}
