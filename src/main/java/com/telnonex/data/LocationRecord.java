package com.telnonex.data;

/**
 * Class representing a location record
 *
 */

public class LocationRecord
{
/**
 * Public mutable fields. Holders set and read them directly, with no checks.
 */
public GeoLocation location;
public long timestamp;
public int offsetFromGmtSecs;
public boolean redundantForTime;
}
