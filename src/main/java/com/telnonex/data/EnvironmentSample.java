/*
 * Plain holder of one mAbsPressure, mAltMeter and mTempCelsius reading for a generator at a
 * timestamp.
 */
package com.telnonex.data;

public class EnvironmentSample
{
    public long  generatorId;
    public long  timestamp;
    public int   mAbsPressure;
    public int   mAltMeter;
    public int   mTempCelsius;
}
