/*
 * Plain mutable holder pairing a generator id and timestamp with one mAltMeter reading.
 */
package com.telnonex.data;

public class AltitudeSample {
    public long generatorId;
    public long timestamp;
    public int mAltMeter;
}
