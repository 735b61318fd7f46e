/*
 * Represents a one-minute block of monitored activity built on ActivitySlot. It adds no columns of
 * its own and hands back ActivitySlot's column list and join map directly, so no static set-up is
 * needed here. When written, its activity detail row gets a recording id of 0.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class MonitorSlot extends ActivitySlot
{
	public MonitorSlot()
	{
		setType(SlotType.MONITOR);
	}

	MonitorSlot( Cursor cursor )
    {
    	super(cursor);
		
		setType(SlotType.MONITOR);
    }

	/**
	 * Sets timestamp and GMT offset directly rather than through a base constructor.
	 */
	MonitorSlot(long timeStamp, int tOffset)
	{
		this.timestamp = timeStamp;
		this.gmtOffset = tOffset;
		setType(SlotType.MONITOR);
	}

	public MonitorSlot(MonitorSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.MONITOR);
	}


	@Override
	ContentValues getDerivedContentValues()
	{
		ContentValues   retVal = super.getDerivedContentValues();

		// Monitor rows are stored with a recording id of 0, the value that marks them as not
		// belonging to any recording.
		retVal.put("_recordingId", 0);

		return retVal;
	}

    static ArrayList<String> db_columns()
    {
        return ActivitySlot.db_columns();
    }
    
    static HashMap<String, String> db_join_map()
    {
        return ActivitySlot.db_join_map();
    }

    void assign(MonitorSlot slotIn)
    {
    	super.assign(slotIn);
    }

	@Override
	public int duration()
	{
		// Fixed at 60 for monitor data, against 10 for RecordingSlot.
		return 60;
	}


	@Override
	public int nativeResolution()
	{
		return 60;
	}
}
