package com.telnonex.band;

/**
 * One UV sample: a float intensity plus an int time stamp.
 */
public class UvReading
{
    /// UV intensity of this sample
    public float uv;

    /// Time stamp of this sample
    public int date;
}
