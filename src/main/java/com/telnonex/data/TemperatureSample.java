/*
 * Plain holder of one mTempCelsius reading for a generator at a timestamp.
 */
package com.telnonex.data;

public class TemperatureSample
{
    public long generatorId;
    public long timestamp;
    public int mTempCelsius;
}
