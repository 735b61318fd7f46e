/*
 * Holds one timestamped slot record read from or written to the TSlot table, with its location and
 * generator priority joined in from TLocation and TGenerator. static_initializer builds the shared
 * column, join and aggregate lists, and subclasses clone and extend them for their own detail
 * tables. The cursor constructor reads rows by the aliases in the column list. Writes split into
 * base content values for TSlot and derived values, supplied by subclasses, for a detail table
 * linked by _slotId. setTimestamp and setUtOffset each recompute bandLocalTimestamp as timestamp
 * plus gmtOffset.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Slot {

	/**
	 * Null until static_initializer runs; the db_ accessors return these lists directly rather
	 * than copies.
	 */
	private static ArrayList<String>     s_cols;
	private static HashMap<String,String> s_join;
	private static ArrayList<String>     s_aggregates;

	long				id;
	long				generatorId;
	long				locationId;
	long				uniqueRecId;
	long				timestamp;
	GeoLocation			location;
	int					gmtOffset;
	private long		bandLocalTimestamp;
	private boolean		redundantForTime;
	private SlotType    slotType;
	private int			userGeneratorPriority;

	Slot () {

	}	// Slot

	/**
	 * Sets only the timestamp and the offset; bandLocalTimestamp stays 0 until setTimestamp or
	 * setUtOffset runs.
	 */
	Slot (long timestamp, int gmtOffset) {

		this.timestamp = timestamp;
		this.gmtOffset = gmtOffset;

	}	// Slot (constructor)

	public Slot (Slot slot) {

		assign( slot );

	}	// Slot (constructor)

	Slot (Cursor cursor) {

		setType( SlotType.UNDEFINED );		// stays undefined when the row has no slot id

		// An id of 0 leaves every other field at its default and the type UNDEFINED, so ok()
		// returns false for that slot.
		id = cursor.getLong( cursor.getColumnIndex( "_id_SLOT" ) );

		if (id != 0) {

			setType( SlotType.fromValue( cursor.getInt( cursor.getColumnIndex( "eSlotType_SLOT" ) ) ) );
			generatorId = cursor.getLong( cursor.getColumnIndex( "_generatorId_SLOT" ) );
			locationId = cursor.getLong( cursor.getColumnIndex( "_locationId_SLOT" ) );
			// The alias nUnqiueRecId_SLOT must match the spelling in static_initializer exactly,
			// or getColumnIndex returns -1.
			uniqueRecId = cursor.getLong( cursor.getColumnIndex( "nUnqiueRecId_SLOT" ) );
			timestamp = cursor.getLong( cursor.getColumnIndex( "tTimestamp_SLOT" ) );
			gmtOffset = cursor.getInt( cursor.getColumnIndex( "nOffsetFromGmtSecs_SLOT" ) );
			bandLocalTimestamp = cursor.getLong( cursor.getColumnIndex( "tBlt_SLOT" ) );
			// Any non-zero value reads as true; getBaseContentValues writes 1 or 0.
			redundantForTime = (cursor.getInt( cursor.getColumnIndex( "bRedundantForTime_SLOT" ) ) == 0 ? false : true);

			location = new GeoLocation (
				cursor.getDouble( cursor.getColumnIndex( "nLat_SLOT" ) ),
				cursor.getDouble( cursor.getColumnIndex( "nLon_SLOT" ) ),
				cursor.getDouble( cursor.getColumnIndex( "nAlt_SLOT" ) ),
				cursor.getLong( cursor.getColumnIndex( "tLoc_SLOT" ) ) );

			userGeneratorPriority = cursor.getInt( cursor.getColumnIndex( "nUserPriority_SLOT" ) );

		}

	}	// Slot (constructor)

	// true if the slot has a defined type
	public boolean ok( ) {
		return (getType() == SlotType.UNDEFINED ? false : true);
	}

	public int utOffsetForMode( int _abbrev ) {
		return 0;
	}

	// boilerplate accessors
	public SlotType getType () { return slotType; }
	public void setType (int typeId) { setType( SlotType.fromValue( typeId ) ); }
	void setType (SlotType type) { slotType = type; }

	public long getTimestamp () { return timestamp; }
	/**
	 * Either order of setTimestamp and setUtOffset ends consistent, since each recomputes from the
	 * other's current value: time 1000 with offset 3600 gives 4600.
	 */
	public void setTimestamp (long time) {

		this.timestamp = time;
		this.bandLocalTimestamp = time + utOffset();	// calculate BLT

	}	// setTimestamp

    long getBandLocalTimestamp () { return bandLocalTimestamp; }

	public int utOffset () { return gmtOffset; }

	public long getGeneratorId () { return this.generatorId; }
	public void setGeneratorId (long id) { this.generatorId = id; }

	public long getUniqueId () { return this.uniqueRecId; }
	public void setUniqueId (long nonce) { this.uniqueRecId = nonce; }

	public boolean getRedundantForTime () { return this.redundantForTime; }
	public void setRedundantForTime (boolean val) { this.redundantForTime = val; }

	public GeoLocation getLocation () { return this.location; }

	// reads the slot type of the current row
	public static SlotType typeAtRow( Cursor cursor ) {

		return SlotType.fromValue( cursor.getInt( cursor.getColumnIndex( "eSlotType_SLOT" ) ) );

	}	// typeAtRow


	// DB management
	public long dbid() { return id; }

	public void setUtOffset( int utOffset ) {

		this.gmtOffset = utOffset;
		this.bandLocalTimestamp = timestamp + this.gmtOffset;

	}

	public void setLocation( GeoLocation loc ) {

		this.location = loc;

	}   // setLocation

	public void setLocationId( long locationId ) {

		this.locationId = locationId;

	}	// setLocationId

	public int getUserPriority () { return this.userGeneratorPriority; }
	void setUserPriority ( int priority ) { this.userGeneratorPriority = priority; }
	public void setUserGeneratorPriority( int priority ) {

		this.userGeneratorPriority = priority;

	}	// setUserGeneratorPriority

	/* The following methods are necessary to support universal generation and retrieval of slot data for the database. */

	// abstracts
	abstract String getDerivedTableName();					// return the table name for the type of slot

	// virtuals
	ContentValues getBaseContentValues() { return getBaseContentValues( locationId ); }
	/**
	 * The parameter overrides the locationId field for this write only and leaves the field
	 * unchanged. Keys are raw TSlot column names, and the boolean is stored as 1 or 0.
	 */
	ContentValues getBaseContentValues( long locationId ) {

		ContentValues cv = new ContentValues();
		cv.put( "_generatorId", generatorId );
		cv.put( "_locationId", locationId );
		cv.put( "nUniqueRecId", uniqueRecId );
		cv.put( "tTimestamp", timestamp );
		cv.put( "nOffsetFromGmtSecs", gmtOffset );
		cv.put( "tBlt", bandLocalTimestamp );
		cv.put( "bRedundantForTime", (redundantForTime == true ? 1 : 0) );
		cv.put( "eSlotType", getType().value() );

		return cv;

	}	// getBaseContentValues

	abstract ContentValues getDerivedContentValues();		// return the content values for the derived detail table
	static ArrayList<String> db_columns () { return s_cols; }
	static HashMap<String,String> db_join_map() { return s_join; }
	static ArrayList<String> db_aggregates() { return s_aggregates; }

	// methods
	String getBaseTableName() { return "TSlot"; }
	String getBaseWhereString() { return "_id=?"; }
	String getDerivedWhereString() { return "_slotId=?"; }

	/**
	 * Binds id to the placeholder in getBaseWhereString; getDerivedWhereArgs binds the same id to
	 * _slotId, so both address the rows of one slot.
	 */
	String[] getBaseWhereArgs() {

		return new String[] {
			String.valueOf( id )
		};

	}	// getBaseWhereArgs

	/**
	 * Final, so every subclass's derived row gets _slotId linking it back to TSlot. The value
	 * comes from the argument, not from the id field.
	 */
	final ContentValues getDerivedContentValues(long slotId) {

		ContentValues cv = getDerivedContentValues();
		cv.put( "_slotId", slotId );
		return cv;

	}	// getDerivedContentValues

	String[] getDerivedWhereArgs() {

		return new String[] {
				String.valueOf( dbid() )
		};

	}	// getDerivedWhereArgs

	/**
	 * Resets the type to UNDEFINED, so ok() returns false afterwards.
	 */
	void clear () {

		id = 0;
		generatorId = 0;
		locationId = 0;
		uniqueRecId = 0;
		timestamp = 0;
		gmtOffset = 0;
		bandLocalTimestamp = 0;
		redundantForTime = false;
		location = null;
		userGeneratorPriority = 0;
		slotType = SlotType.UNDEFINED;

	}	// clear

	/**
	 * Copies the GeoLocation reference, so both slots refer to the same object.
	 */
	void assign (Slot slot) {

		id                    = slot.id;
		generatorId           = slot.generatorId;
		locationId            = slot.locationId;
		uniqueRecId           = slot.uniqueRecId;
		timestamp             = slot.timestamp;
		gmtOffset             = slot.gmtOffset;
		bandLocalTimestamp    = slot.bandLocalTimestamp;
		redundantForTime      = slot.redundantForTime;
		location              = slot.location;
		userGeneratorPriority = slot.userGeneratorPriority;
		slotType              = slot.slotType;

	}	// assign

	// convenience method which returns the correct timestamp for a given mode
	public long timestampForMode( TimeZoneAbbrev abbrev ) {

		long returnVal = 0;

		if (abbrev == TimeZoneAbbrev.BLT) {

			returnVal = getBandLocalTimestamp();

		} else if (abbrev == TimeZoneAbbrev.HLT) {
            // Adds the host's current GMT offset to the UTC timestamp, the reverse of the shift
            // fast_slot_rollup applies to HLT bounds. UTC and any other mode return the stored
            // timestamp unchanged.
            returnVal = getTimestamp() + TimeUtils.hostGmtOffset();
        } else {

			returnVal = getTimestamp();

		}   // else

		return returnVal;

	}	// timestampForMode

	// builds the column, join and aggregate lists used for slot queries
	static void static_initializer() {

		s_cols = new ArrayList<String> ();
		ArrayList<String> tbls = new ArrayList<String> ();
		s_join = new HashMap<String, String> ();
		s_aggregates = new ArrayList<String> ();

		// names must be sufficiently unique between tables to avoid collisions when joins are used
		s_cols.add( "TSlot._id AS _id_SLOT" );
		s_cols.add( "TSlot._generatorId AS _generatorId_SLOT" );
		s_cols.add( "TSlot._locationId AS _locationId_SLOT" );
		s_cols.add( "TSlot.nUniqueRecId AS nUnqiueRecId_SLOT" );
		s_cols.add( "TSlot.tTimestamp AS tTimestamp_SLOT" );
		s_cols.add( "TSlot.nOffsetFromGmtSecs AS nOffsetFromGmtSecs_SLOT" );
		s_cols.add( "TSlot.tBlt AS tBlt_SLOT" );
		s_cols.add( "TSlot.bRedundantForTime AS bRedundantForTime_SLOT" );
		s_cols.add( "TSlot.eSlotType AS eSlotType_SLOT" );

		// Location and priority come from joined tables, so a query selecting these columns needs
		// both entries from s_join.
		s_cols.add( "TLocation.nLat AS nLat_SLOT" );
		s_cols.add( "TLocation.nLon AS nLon_SLOT" );
		s_cols.add( "TLocation.nAlt AS nAlt_SLOT" );
		s_cols.add( "TLocation.tTimestamp AS tLoc_SLOT" );

		s_cols.add( "TGenerator.nUserPriority AS nUserPriority_SLOT" );

		s_join.put( "TLocation", "TSlot._locationId=TLocation._id" );
		s_join.put( "TGenerator", "TSlot._generatorId=TGenerator._id" );

		// Count, earliest and latest over TSlot rows; collect_totals reads them back by these
		// aliases.
		s_aggregates.add( "count( TSlot._id ) as count_SLOT" );
		s_aggregates.add( "min( TSlot.tTimestamp ) as tmin_SLOT" );
		s_aggregates.add( "max( TSlot.tTimestamp ) as tmax_SLOT" );

	}	// static_initializer

	/**
	 * A null summary throws AssertionError. The cursor must sit on a row of a query that selected
	 * db_aggregates().
	 */
	static void collect_totals( Cursor c, ActivitySummary4 summary ) {

		if (summary == null) throw new AssertionError();

		summary.count = c.getLong( c.getColumnIndex( "count_SLOT" ) );
		summary.minTime = c.getLong( c.getColumnIndex( "tmin_SLOT" ) );
		summary.maxTime = c.getLong( c.getColumnIndex( "tmax_SLOT" ) );

	}	// collect_totals

}
