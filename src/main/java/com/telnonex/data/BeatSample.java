/*
 * Plain record of one sample with timestamp, rate, amplitude, beaterror and generator id.
 */
package com.telnonex.data;

public class BeatSample
{
    public long timestamp;
    public float rate;
    public float amplitude;
    public float beaterror;
    public long generatorId;
}
