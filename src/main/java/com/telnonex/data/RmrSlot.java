/*
 * Represents a resting-calorie (RMR) value for a time slot, stored in TSlotRMRDetail.
 * static_initializer clones Slot's column list, join map and aggregate list and adds the RMR
 * entries, so Slot's lists must exist first. The aggregate total is read back by collect_totals,
 * which needs a cursor from a query whose columns include db_aggregates(), as SlotCursor.totals
 * builds.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class RmrSlot extends Slot
{
	public RmrSlot()
	{
		setType(SlotType.RMR);
	}

	public RmrSlot(RmrSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.RMR);
	}

	RmrSlot(Cursor cursor)
	{
		super(cursor);

	    kcals = cursor.getDouble(cursor.getColumnIndex("nKCals_RMR"));
		setType(SlotType.RMR);
	}

	public double kcals()
	{
		return kcals;
	}


	public void setKcals(double calories)
	{
		kcals = calories;
	}

    ContentValues getDerivedContentValues()
    {
        ContentValues   retVal = new ContentValues();

        retVal.put("nRMRKCals", kcals);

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

    static ArrayList<String> db_aggregates()
    {
        return s_aggregates;
    }

    static void static_initializer()
    {
		s_cols = (ArrayList<String>)Slot.db_columns().clone();

		s_cols.add("TSlotRMRDetail.nRMRKCals AS nKCals_RMR");

		s_join = (HashMap<String, String>)Slot.db_join_map().clone();

		// just add the join
		s_join.put("TSlotRMRDetail", "TSlot._id=TSlotRMRDetail._slotId");

		s_aggregates = (ArrayList<String>)Slot.db_aggregates().clone();

		// SQLite's total() yields 0.0 rather than NULL when no rows match, so the summary gets a
		// number even for an empty range.
		s_aggregates.add("total(TSlotRMRDetail.nRMRKCals) AS totRMR_RMR");
    }

    /**
     * Reads the "totRMR_RMR" alias from the cursor's current row; the cursor must already be
     * positioned on the aggregate row.
     */
    static void collect_totals(Cursor theCursor, ActivitySummary4 theSummary)
    {
		theSummary.totalKiloCaloriesRMR = theCursor.getDouble(theCursor.getColumnIndex("totRMR_RMR"));
    }


    @Override
    protected void clear()
    {
    	super.clear();
    	kcals = 0.0;
    }

    void assign(RmrSlot slotIn)
    {
    	super.assign(slotIn);
		kcals = slotIn.kcals;
    }

    @Override
    String getDerivedTableName()
    {
        return "TSlotRMRDetail";
    }





	private double kcals;

    static private ArrayList<String> s_cols;
    static private HashMap<String, String> s_join;
    static private ArrayList<String> s_aggregates;
}
