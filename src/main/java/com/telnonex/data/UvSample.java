/*
 * Plain holder of one float mUV reading for a generator at a timestamp.
 */
package com.telnonex.data;

public class UvSample
{
    public long generatorId;
    public long timestamp;
    public float mUV;
}
