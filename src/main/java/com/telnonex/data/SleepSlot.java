/*
 * Represents one sleep reading: a SleepStage, an integer sleep metric and the recording it came
 * from, stored in TSlotSleepDetail. static_initializer clones Slot's column list and join map and
 * adds the three "_SLOTSLP" aliases and the detail join, so Slot's lists must be built before it.
 * The Cursor constructor reads those aliases, and getDerivedContentValues writes the same three
 * values back under the table's column names. forceAwake lets callers overwrite the stage with
 * AWAKE without touching the metric.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.telnonex.common.SleepStage;

import java.util.ArrayList;
import java.util.HashMap;

public class SleepSlot extends Slot
{
	public SleepSlot()
	{
		setType(SlotType.SLEEP);
	}

	SleepSlot( Cursor cursor )
    {
		super(cursor);
 
		// The stored integer becomes a SleepStage through SleepStage.fromValue.
		sleepType = SleepStage.fromValue(cursor.getInt(cursor.getColumnIndex("eSleepType_SLOTSLP")));
		sleepMetric = cursor.getInt(cursor.getColumnIndex("nSleepMetric_SLOTSLP"));
		recordingId = cursor.getLong(cursor.getColumnIndex("_recordingId_SLOTSLP"));
		setType(SlotType.SLEEP);
    }

	public SleepSlot(SleepSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.SLEEP);
	}

	public SleepStage sleepType()
	{
		return sleepType;
	}

	public int sleepMetric()
	{
		return sleepMetric;
	}

	/**
	 * Changes only the stage; sleepMetric and recordingId keep their values.
	 */
	public void forceAwake()
	{
		this.sleepType = SleepStage.AWAKE;
	}

	public long recordingId()
	{
		return recordingId;
	}

	public void setRecordingId(long recordingId)
	{
		this.recordingId = recordingId;
	}

	public void setSleepType(SleepStage sleepType)
	{
		this.sleepType = sleepType;
	}

	public void setSleepMetric(int sleepMetric)
	{
		this.sleepMetric = sleepMetric;
	}

    /**
     * sleepType must be non-null here, since value() is called on it.
     */
    ContentValues getDerivedContentValues()
    {
        ContentValues retVal = new ContentValues();

		retVal.put("_recordingId", recordingId);
        retVal.put("eSleepType", sleepType.value());
        retVal.put("nSleepMetric", sleepMetric);

        return retVal;
    }

    static ArrayList<String> db_columns()
    {
        return s_cols;
    }
    
    static HashMap<String, String> db_join_map()
    {
        return s_join;
    }

    static void static_initializer()
    {
		s_cols = (ArrayList<String>)Slot.db_columns().clone();

		s_cols.add("TSlotSleepDetail.eSleepType AS eSleepType_SLOTSLP");
		s_cols.add("TSlotSleepDetail.nSleepMetric AS nSleepMetric_SLOTSLP");
		// The "_SLOTSLP" alias keeps this column apart from the activity detail's _recordingId
		// when both tables are joined.
		s_cols.add("TSlotSleepDetail._recordingId AS _recordingId_SLOTSLP");

  		s_join = (HashMap<String, String>)Slot.db_join_map().clone();

		// just add the join
		s_join.put("TSlotSleepDetail", "TSlot._id=TSlotSleepDetail._slotId");
    }


    /**
     * Resets the stage to UNDEFINED and both numbers to 0.
     */
    @Override
    protected void clear()
    {
    	super.clear();
    	sleepType = SleepStage.UNDEFINED;
    	sleepMetric = 0;
    	recordingId = 0;
    }

    void assign(SleepSlot slotIn)
	{
    	super.assign(slotIn);
		sleepType = slotIn.sleepType;
		sleepMetric = slotIn.sleepMetric;
		recordingId = slotIn.recordingId;
	}

    @Override
    String getDerivedTableName()
    {
        return "TSlotSleepDetail";
    }

    private long    recordingId;
    private SleepStage sleepType;
	private int sleepMetric;

    static private ArrayList<String> s_cols;
    static private HashMap<String, String> s_join;
}
