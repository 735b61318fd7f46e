/*
 * Stores an activity type and a sleep metric, each as one unsigned byte after the inherited
 * header. The parsing constructor and toByteArray use the same order.
 */
package com.telnonex.info.records;

public class SleepRecord extends Record
{
	// ACTIVITY TYPE
	public int activityType;
	
	// sleep metric
	public int sleepMetric;
		
	
	public SleepRecord()
	{
		super(SLEEP_DATA);
	}
	
	SleepRecord(int type, int recId, byte[] buf, int pos) {
        
        super(SLEEP_DATA, recId);

        this.activityType = buf[pos++] & 0xFF;
        this.sleepMetric = buf[pos++] & 0xFF;
    }
	
	@Override
	public int toByteArray(byte[] buf, int pos) {

		pos = super.toByteArray(buf, pos);
		
		// Values above 255 keep only their low 8 bits when cast.
		buf[pos++] = (byte)this.activityType;
		buf[pos++] = (byte)this.sleepMetric;
		
		return pos;
	}
	
	@Override
	public String toString() {
		
		return "SLEEP: activity: " + this.activityType + " sleep metric: " + this.sleepMetric;
	}
	
	@Override
	public int getSize()
	{
		return 4;
	}

}
