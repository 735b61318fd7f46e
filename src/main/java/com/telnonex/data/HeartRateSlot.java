/*
 * Holds one heart-rate reading (beats per minute, signal strength, sensor type and wear position)
 * on top of the common Slot fields, and maps it to and from the TSlotHeartDetail table.
 * static_initializer builds this class's column list and join map by copying Slot's and adding the
 * detail columns, so Slot's static lists must be built before it runs. The Cursor constructor
 * reads those aliased "_HRT" columns, so the cursor must come from a query that selected
 * db_columns(). getDerivedContentValues goes the other way, producing the detail row under the
 * table's plain column names.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class HeartRateSlot extends Slot
{
	public HeartRateSlot()
	{
		sensorType = SensorType.UNDEFINED;
		sensorLoc = WearPosition.UNDEFINED;
		setType(SlotType.HEART_RATE);
	}

    HeartRateSlot( Cursor cursor )
    {
    	super(cursor);
 
        // Reads the "_HRT" aliases that static_initializer adds, not the raw column names, because
        // the joined query may hold same-named columns from other detail tables.
        bpm = cursor.getInt(cursor.getColumnIndex("nBPM_HRT"));
        sensorType = SensorType.fromValue(cursor.getInt(cursor.getColumnIndex("eSensorType_HRT")));
        sensorLoc = WearPosition.fromValue(cursor.getInt(cursor.getColumnIndex("eSensorLoc_HRT")));
        signalStrength = cursor.getDouble(cursor.getColumnIndex("nSignalStrength_HRT"));
		setType(SlotType.HEART_RATE);
    }

	public HeartRateSlot(HeartRateSlot slotIn)
	{
		assign(slotIn);
		setType(SlotType.HEART_RATE);
	}

	/**
	 * keyId becomes the slot id; the remaining arguments are stored as given, with no range checks
	 * on bpm.
	 */
	public HeartRateSlot(long keyId, long timeStamp, int tOffset, int bpm, long generatorId, long uniqueRecId, GeoLocation location, SensorType sensorType, WearPosition sensorLoc)
	{
		super(timeStamp, tOffset);
		this.bpm = bpm;
		this.sensorType = sensorType;
		this.sensorLoc = sensorLoc;
		this.id = keyId;
		setType(SlotType.HEART_RATE);
		this.generatorId = generatorId;
		this.uniqueRecId = uniqueRecId;
		this.location = location;
		setType(SlotType.HEART_RATE);
	}

	public HeartRateSlot(long keyId, long timeStamp, int tOffset, int bpm)
	{
		// Defaults generator and unique record ids to 0, an empty GeoLocation, and UNDEFINED
		// sensor type and position.
		this(keyId, timeStamp, tOffset, bpm, 0, 0, new GeoLocation(), SensorType.UNDEFINED, WearPosition.UNDEFINED);
	}

	public int bpm()
	{
		return bpm;
	}

	public double signalStrength()
	{
		return signalStrength;
	}

	public SensorType sensorType()
	{
		return sensorType;
	}

	public WearPosition sensorLoc()
	{
		return sensorLoc;
	}


	public void setBpm(int bpm)
	{
		this.bpm = bpm;
	}

	public void setSignalStrength(double signalStrength)
	{
		this.signalStrength = signalStrength;
	}

	public void setSensorType(SensorType sensorType)
	{
		this.sensorType = sensorType;
	}

	public void setSensorLoc(WearPosition sensorLoc)
	{
		this.sensorLoc = sensorLoc;
	}

	/**
	 * Returns the slot to the state the no-argument constructor leaves for the heart-rate fields,
	 * after Slot's own reset.
	 */
	@Override
	public void clear()
	{
		super.clear();
		bpm = 0;
		signalStrength = 0.0;
		sensorType = SensorType.UNDEFINED;
		sensorLoc = WearPosition.UNDEFINED;
	}

    @Override
    String getDerivedTableName()
    {
        return "TSlotHeartDetail";
    }

    /**
     * Keys are the TSlotHeartDetail column names; sensorLoc and sensorType must be non-null here,
     * since value() is called on each.
     */
    @Override
    ContentValues getDerivedContentValues()
    {
        ContentValues retVal = new ContentValues();

        retVal.put("nBPM", bpm);
        retVal.put("eSensorLoc", sensorLoc.value());
        retVal.put("eSensorType", sensorType.value());
        retVal.put("nSignalStrength", signalStrength);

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
		// Works on a clone so that adding heart-rate columns does not change the list
		// Slot.db_columns() hands to other slot types.
		s_cols = (ArrayList<String>)Slot.db_columns().clone();

		s_cols.add("TSlotHeartDetail.nBPM AS nBPM_HRT");
		s_cols.add("TSlotHeartDetail.eSensorLoc AS eSensorLoc_HRT");
		s_cols.add("TSlotHeartDetail.eSensorType AS eSensorType_HRT");
		s_cols.add("TSlotHeartDetail.nSignalStrength AS nSignalStrength_HRT");

		// The join map is keyed by detail table name, with the ON condition as the value.
		s_join = (HashMap<String, String>)Slot.db_join_map().clone();

		// just add the join
		s_join.put("TSlotHeartDetail", "TSlot._id=TSlotHeartDetail._slotId");
    }



	/**
	 * Copies Slot's fields first, then the four heart-rate fields; the enum values are shared, not
	 * copied.
	 */
	void assign(HeartRateSlot slotIn)
	{
		super.assign(slotIn);
		bpm = slotIn.bpm;
		signalStrength = slotIn.signalStrength;
		sensorType = slotIn.sensorType;
		sensorLoc = slotIn.sensorLoc;
	}

	private int bpm;
	private double signalStrength;
    private SensorType sensorType;
    private WearPosition sensorLoc;

    static private ArrayList<String> s_cols;
    static private HashMap<String, String> s_join;
}
