/*
 * Represents a marker event of some EventType on top of the common Slot fields, stored in
 * TSlotMarkerDetail. static_initializer clones Slot's column list and join map and adds the marker
 * column and join, and LogSlot builds its own lists from these, so this must run after Slot's and
 * before LogSlot's. The Cursor constructor reads the "_SLOTM" alias that the column list defines.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class MarkerSlot extends Slot
{
    public MarkerSlot()
	{
		setType(SlotType.MARKER);
	}

    MarkerSlot( Cursor cursor )
    {
    	super( cursor );
 
        // The stored integer is turned back into an EventType through EventType.fromValue.
        markerType = EventType.fromValue(cursor.getInt(cursor.getColumnIndex("eMarkerType_SLOTM")));
		setType(SlotType.MARKER);
    }

    public MarkerSlot(MarkerSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.MARKER);
	}

	public EventType markerType()
	{
		return markerType;
	}

	public void setMarkerType(EventType markerType)
	{
		this.markerType = markerType;
	}

    /**
     * markerType must be non-null when this runs, since value() is called on it.
     */
    ContentValues getDerivedContentValues()
    {
        ContentValues retVal = new ContentValues();

        retVal.put("eMarkerType", markerType.value());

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
 

    void assign(MarkerSlot slotIn)
	{
    	super.assign(slotIn);
		markerType = slotIn.markerType;
	}

    static void static_initializer()
    {
		// Cloned so the marker column does not leak into Slot's shared list.
		s_cols = (ArrayList<String>)Slot.db_columns().clone();

		s_cols.add("TSlotMarkerDetail.eMarkerType AS eMarkerType_SLOTM");

		s_join = (HashMap<String, String>)Slot.db_join_map().clone();

		// just add the join
		s_join.put("TSlotMarkerDetail", "TSlot._id=TSlotMarkerDetail._slotId");
    }


    @Override
    protected void clear()
    {
    	super.clear();
    	markerType = EventType.UNDEFINED;
    }

    @Override
    String getDerivedTableName()
    {
        return "TSlotMarkerDetail";
    }



	/**
	 * Package-visible so that LogSlot can set it directly to LOG.
	 */
	EventType markerType;

    static private ArrayList<String> s_cols;
    static private HashMap<String, String> s_join;
}
