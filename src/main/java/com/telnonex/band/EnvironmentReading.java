package com.telnonex.band;

/**
 * One time-stamped sample of temperature, pressure and altitude, all ints.
 */
public class EnvironmentReading
{
    /// Time stamp of this sample
    public int date;

    public int temperature;

    public int pressure;

    public int altitude;
}
