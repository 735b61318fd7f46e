/*
 * Plain holder of one mHRM reading for a generator at a timestamp; unlike its sibling sample types
 * it is Serializable.
 */
package com.telnonex.data;

public class HeartRateSample implements java.io.Serializable
{
    public long generatorId;
    public long timestamp;
    public int mHRM;
}
