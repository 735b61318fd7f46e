/*
 * Represents a log event: a marker slot whose marker type is always forced to LOG, plus an integer
 * log code stored in TSlotLogDetail. Its column list and join map are copies of MarkerSlot's with
 * the log detail added, so MarkerSlot.static_initializer must run first. Rows read through the
 * Cursor constructor need both the "_SLOTM" marker column and the "_SLOTL" log column.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class LogSlot extends MarkerSlot
{
	public LogSlot()
	{
		setType(SlotType.LOG);
		markerType = EventType.LOG;
	}

	LogSlot(Cursor cursor)
	{
		super(cursor);

		// Overrides whatever marker type MarkerSlot just read from the row, so a LogSlot always
		// reports EventType.LOG.
		markerType = EventType.LOG;
		setType(SlotType.LOG);

		logId = cursor.getInt(cursor.getColumnIndex("eLogType_SLOTL"));
	}

    public LogSlot(LogSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.LOG);
		markerType = EventType.LOG;
	}

	public int logCode()
	{
		return logId;
	}

	public void setLogCode(int code)
	{
		logId = code;
	}

    /**
     * Holds only the eLogType value for TSlotLogDetail; it does not include MarkerSlot's
     * eMarkerType entry.
     */
    ContentValues getDerivedContentValues()
    {
        ContentValues retVal = new ContentValues();

        retVal.put("eLogType", logId);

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
 

    void assign(LogSlot slotIn)
	{
    	super.assign(slotIn);
		logId = slotIn.logId;
	}

    static void static_initializer()
    {
		s_cols = (ArrayList<String>)MarkerSlot.db_columns().clone();

		s_cols.add("TSlotLogDetail.eLogType AS eLogType_SLOTL");

		s_join = (HashMap<String, String>)MarkerSlot.db_join_map().clone();

		// just add the join
		s_join.put("TSlotLogDetail", "TSlot._id=TSlotLogDetail._slotId");
    }


    /**
     * Only runs MarkerSlot's reset, which sets markerType to UNDEFINED.
     */
    @Override
    protected void clear()
    {
    	super.clear();
    }

    @Override
    String getDerivedTableName()
    {
        return "TSlotLogDetail";
    }


	private int logId;

    static private ArrayList<String> s_cols;
    static private HashMap<String, String> s_join;
}
