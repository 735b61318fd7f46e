/*
 * Adds weight and body-fat percentage to the common Slot fields and always tags the slot as
 * WEIGHT. It is read from a query row through the aliased _WT columns, and written through
 * getDerivedContentValues into TSlotWeightDetail. static_initializer builds the column list and
 * join map by cloning Slot's and adding the weight detail table, so it needs
 * Slot.static_initializer to have run first. SlotStore.query_builder uses those lists whenever
 * WEIGHT is among the queried types.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class WeightSlot extends Slot {
    static private ArrayList<String> s_cols = null;
    static private HashMap<String, String> s_join = null;

    private double weightKg;
    private double bodyFatPct;

    public WeightSlot() {
	super();
	this.setType(SlotType.WEIGHT);
    }

    /**
     * The weight fields are zeroed and then copied from f through assign; the type is reset to
     * WEIGHT afterwards.
     */
    public WeightSlot(WeightSlot f) {
	super();
	this.weightKg = 0;
	this.bodyFatPct = 0;
	this.assign(f);
	this.setType(SlotType.WEIGHT);
    }

    public WeightSlot(final long id, final long timestamp, final int tzOffsetMinutes,
	    final double weightKg, final double bodyFatPct, final long generatorId, final long uniqueRecId,
	    final GeoLocation location) {
	super(timestamp, tzOffsetMinutes);
	this.weightKg = weightKg;
	this.bodyFatPct = bodyFatPct;
	this.id = id;

	this.setType(SlotType.WEIGHT);
	this.generatorId = generatorId;
	this.uniqueRecId = uniqueRecId;
	this.location = location;
	this.setType(SlotType.WEIGHT);
    }

    public WeightSlot(final long id, final long timestamp, final int tzOffsetMinutes, final double weight) {
	this(id, timestamp, tzOffsetMinutes, weight, 0.0, 0, 0, new GeoLocation());
    }

    /**
     * The column names must match the aliases added in static_initializer.
     */
    WeightSlot(final Cursor cursor) {
	super(cursor);
	this.weightKg = cursor.getDouble(cursor.getColumnIndex("nWeightKg_WT"));
	this.bodyFatPct = cursor.getDouble(cursor.getColumnIndex("nBodyFatPct_WT"));

	this.setType(SlotType.WEIGHT);
    }

    /** Returns weight in kilograms */
    public double weightKg() {
	return weightKg;
    }

    public double bodyFatPct() {
	return bodyFatPct;
    }

    public void setWeightKg(final double weightKg) {
	this.weightKg = weightKg;
    }

    public void setBodyFatPct(final double bodyFatPct) {
	this.bodyFatPct = bodyFatPct;
    }

    @Override
    public void clear() {
	super.clear();
	this.weightKg = 0;
	this.bodyFatPct = 0;
    }

    @Override
    ContentValues getDerivedContentValues() {
	final ContentValues cv = new ContentValues();
	cv.put("nWeightKg", this.weightKg);
	cv.put("nBodyFatPct", this.bodyFatPct);
	return cv;
    }

    static ArrayList<String> db_columns() {
	return s_cols;
    }

    static HashMap<String, String> db_join_map() {
	return s_join;
    }

    static void static_initializer() {
	// Cloning keeps Slot's shared lists unchanged while this class appends its own columns and
	// join.
	s_cols = (ArrayList<String>) Slot.db_columns().clone();
	s_cols.add("TSlotWeightDetail.nWeightKg AS nWeightKg_WT");
	s_cols.add("TSlotWeightDetail.nBodyFatPct AS nBodyFatPct_WT");

	s_join = (HashMap<String, String>) Slot.db_join_map().clone();
	// Joins the detail row whose _slotId equals the slot's _id.
	s_join.put("TSlotWeightDetail", "TSlot._id=TSlotWeightDetail._slotId");
    }

    void assign(final WeightSlot f) {
	super.assign(f);
	this.weightKg = f.weightKg;
	this.bodyFatPct = f.bodyFatPct;
    }

    @Override
    String getDerivedTableName() {
	return "TSlotWeightDetail";
    }
}
