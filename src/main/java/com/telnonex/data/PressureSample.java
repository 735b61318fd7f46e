/*
 * Plain holder of one mAbsPressure reading for a generator at a timestamp.
 */
package com.telnonex.data;

public class PressureSample {
    public long generatorId;
    public long timestamp;
    public int mAbsPressure;
}
