/*
 * Plain holder of a recording span: its id, its generator, and its start and stop timestamps.
 */
package com.telnonex.data;

public class RecordingSpan
{
    public long id;
    public long generatorId;
    public long timestampStart;
    public long timestampStop;
}
