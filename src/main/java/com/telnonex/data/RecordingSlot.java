/*
 * Represents a ten-second block of activity that belongs to a recording, identified by
 * recordingId, built on ActivitySlot. Its column list clones ActivitySlot's and adds the recording
 * id alias, while the join map and aggregates are ActivitySlot's own. The Cursor constructor reads
 * "_recordingId_TIMED", which only this class's column list selects.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordingSlot extends ActivitySlot
{
	public RecordingSlot()
	{
		setType(SlotType.RECORDING);
	}

	RecordingSlot( Cursor cursor )
    {
    	super(cursor);
		
		recordingId = cursor.getLong(cursor.getColumnIndex("_recordingId_TIMED"));
		setType(SlotType.RECORDING);
    }

	public RecordingSlot(RecordingSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.RECORDING);
	}

	public long recordingId()
	{
		return recordingId;
	}

	public void setRecordingId(long recordingId)
	{
		this.recordingId = recordingId;
	}

	@Override
	ContentValues getDerivedContentValues()
	{
		ContentValues   retVal = super.getDerivedContentValues();

		// Overwrites any _recordingId the base class put, so the stored row carries this slot's
		// recording.
		retVal.put("_recordingId", recordingId);

		return retVal;
	}


    static void static_initializer()
    {
		s_cols = (ArrayList<String>)ActivitySlot.db_columns().clone();

		// The "_TIMED" alias keeps this column apart from the sleep detail's own _recordingId
		// column.
		s_cols.add("TSlotActivityDetail._recordingId AS _recordingId_TIMED");
    }

    static ArrayList<String> db_columns()
    {
        return s_cols;
    }
    
    static HashMap<String, String> db_join_map()
    {
        return ActivitySlot.db_join_map();
    }

    static ArrayList<String> db_aggregates()
    {
        return ActivitySlot.db_aggregates();
    }

    void assign(RecordingSlot slotIn)
    {
        super.assign(slotIn);
        recordingId = slotIn.recordingId;
    }

	@Override
	public int duration()
	{
		// Fixed at 10 for recording data, against 60 for MonitorSlot.
		return 10;
	}


	@Override
	public int nativeResolution()
	{
		return 10;
	}



	private long    recordingId;

	static private ArrayList<String> s_cols;
}
