/*
 * Extends the base slot with activity detail (distance, steps, kilocalories, active time, aerobic
 * flag and activity type) kept in the TSlotActivityDetail table, which is joined to TSlot by
 * _slotId. The static column, join and aggregate lists are copies of the base slot's lists with
 * more entries added. The cursor constructor and collect_totals read rows through the aliases
 * those lists define. fast_slot_rollup builds per-day totals in a temporary table, sums them up in
 * one aggregate row and then drops the table. A class lock keeps those three statements together.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class ActivitySlot extends Slot {
	
		/**
		 * Null until static_initializer runs; the db_ accessors return these lists directly rather
		 * than copies, so every caller shares them.
		 */
		private static ArrayList<String>      s_cols;
		private static HashMap<String,String> s_join;
		private static ArrayList<String>      s_aggregates;

		private int          activityTypeSummary;
		private ActivityType activityType;
		private double       distanceM;
		private int          steps;
		private double       kcals;
		private int          activeTime;
		private boolean      isAerobic;
		
		abstract public int nativeResolution();
		abstract public int duration();
		
		/**
		 * The implicit Slot() call sets no base field, so slotType stays null until setType is
		 * called; only the activity type is set to UNDEFINED here.
		 */
		ActivitySlot () {
			activityType = ActivityType.UNDEFINED;
		}

		public ActivitySlot (ActivitySlot actslot) {
			assign( actslot );
		}
		
		/**
		 * Reads the base columns first, then the _SLOTACT aliases added by static_initializer. The
		 * cursor must come from a query that selected this class's db_columns(), or getColumnIndex
		 * returns -1 for the missing alias.
		 */
		ActivitySlot (Cursor cursor) {
			super( cursor );

			// data from TSlotActivityDetail
			distanceM      = cursor.getDouble( cursor.getColumnIndex( "nDistanceM_SLOTACT" ) );
			steps          = cursor.getInt( cursor.getColumnIndex( "nSteps_SLOTACT" ) );
			kcals          = cursor.getDouble( cursor.getColumnIndex( "nKCals_SLOTACT" ) );
			activeTime     = cursor.getInt( cursor.getColumnIndex( "nActiveTime_SLOTACT" ) );
			// Any non-zero stored value reads as true, which matches the 1 or 0 written by
			// getDerivedContentValues.
			isAerobic      = (cursor.getInt( cursor.getColumnIndex( "bIsAerobic_SLOTACT" ) ) == 0 ? false : true);
			activityType   = ActivityType.fromValue( cursor.getInt( cursor.getColumnIndex( "eActivityType_SLOTACT" ) ) );

		}
		
		// boilerplate accessors
		public ActivityType activityType () { return this.activityType; }
		public double       distanceM () { return this.distanceM; }
		public int          steps () { return this.steps; }
		public int          activityTypeSummary() { return this.activityTypeSummary; }
		public double       kcals () { return this.kcals; }
		public int          activeTime () { return this.activeTime; }
		public boolean      aerobic () { return this.isAerobic; }
		public void         setAerobic (boolean value) { this.isAerobic = value; }

		// content values for the TSlotActivityDetail table
		@Override
		ContentValues getDerivedContentValues() {

			// Keys are the raw TSlotActivityDetail column names, not the _SLOTACT aliases;
			// Slot.getDerivedContentValues(long) adds _slotId to link the row to its TSlot row.
			ContentValues cv = new ContentValues();
			cv.put( "nDistanceM", distanceM );
			cv.put( "nSteps", steps );
			cv.put( "nKCals", kcals );
			cv.put( "nActiveTime", activeTime );
			cv.put( "bIsAerobic", (isAerobic ? 1 : 0) );
			cv.put( "eActivityType", activityType.value() );

			return cv;

		}
		
		/**
		 * These static methods hide Slot's methods of the same name rather than override them, so
		 * the list returned depends on which class the call names.
		 */
		static ArrayList<String> db_columns () { return s_cols; }
		static HashMap<String,String> db_join_map() { return s_join; }
		static ArrayList<String> db_aggregates() { return s_aggregates; }
		
		/**
		 * Reads the aggregate aliases from s_aggregates off the cursor's current row, so the query
		 * must have selected this class's db_aggregates(). A null summary throws
		 * IllegalArgumentException before any read. Only activity totals are filled here; the base
		 * count and time range come from Slot.collect_totals.
		 */
		static void collect_totals (Cursor c, ActivitySummary4 summary) {
			
			if (summary == null) throw new IllegalArgumentException();
			
			summary.totalDistanceM = c.getDouble( c.getColumnIndex( "tdm_SA" ) );
			summary.totalKiloCalories = c.getDouble( c.getColumnIndex( "tkcal_SA" ) );
			summary.totalActiveTime = c.getDouble( c.getColumnIndex( "tat_SA" ) );
			summary.totalSteps = c.getInt( c.getColumnIndex( "tsteps_SA" ) );
			summary.totalAerobicSteps = c.getInt( c.getColumnIndex( "tasteps_SA" ) );
			// Multiplying and dividing by 60 cancels, so the stored value is the row count itself:
			// 37 counted rows give 37*60/60+0.5 = 37.5, which truncates to 37.
			summary.minutesActiveHigh1m = (int) ( (double) c.getInt( c.getColumnIndex( "onemhigh_SA" ) ) * (1*60) / (1*60) + 0.5 );
			summary.minutesActiveLow1m = (int) ( (double) c.getInt( c.getColumnIndex( "onemlow_SA" ) ) * (1*60) / (1*60) + 0.5 );
	 		summary.minutesActiveHigh10s = (int) ( (double) c.getInt( c.getColumnIndex( "tenshigh_SA" ) ) * (1*60) / (1*60) + 0.5 );
			summary.minutesActiveLow10s = (int) ( (double) c.getInt( c.getColumnIndex( "tenslow_SA" ) ) * (1*60) / (1*60) + 0.5 );

		}
		
		/**
		 * Must run after Slot.static_initializer because it clones Slot's lists; before that runs,
		 * Slot.db_columns() is null and the clone call throws NullPointerException. The clones are
		 * shallow copies, so entries added to Slot's lists later do not reach these.
		 */
		static void static_initializer ()
		{
			s_cols = (ArrayList<String>) Slot.db_columns().clone();
			s_cols.add( "TSlotActivityDetail.nDistanceM AS nDistanceM_SLOTACT" );
			s_cols.add( "TSlotActivityDetail.nSteps AS nSteps_SLOTACT" );
			s_cols.add( "TSlotActivityDetail.nKCals AS nKCals_SLOTACT" );
			s_cols.add( "TSlotActivityDetail.nActiveTime AS nActiveTime_SLOTACT" );
			s_cols.add( "TSlotActivityDetail.bIsAerobic AS bIsAerobic_SLOTACT" );
			s_cols.add( "TSlotActivityDetail.eActivityType AS eActivityType_SLOTACT" );
			
			s_join = (HashMap<String,String>) Slot.db_join_map().clone();
			// The map is keyed by table name, so a second put for TSlotActivityDetail would
			// replace this join condition.
			s_join.put( "TSlotActivityDetail", "TSlot._id=TSlotActivityDetail._slotId" );
			
			s_aggregates = (ArrayList<String>) Slot.db_aggregates().clone();
			s_aggregates.add( "total(TSlotActivityDetail.nDistanceM) AS tdm_SA" );
			s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nKCals <> 0 THEN TSlotActivityDetail.nKCals ELSE 0 END) AS tkcal_SA" );
			s_aggregates.add( "total(TSlotActivityDetail.nActiveTime) AS tat_SA" );
			s_aggregates.add( "total(TSlotActivityDetail.nSteps) AS tsteps_SA" );
			// Aerobic steps count only rows whose flag is stored as exactly 1.
			s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.bIsAerobic = 1 THEN TSlotActivityDetail.nSteps ELSE 0 END) AS tasteps_SA" );
			// These four aggregates count rows, not steps. A row with 90 steps adds 1 to
			// onemhigh_SA and 1 to tenshigh_SA. A row with 10 steps adds 1 to onemlow_SA and 1 to
			// tenslow_SA. A row with 0 steps is counted in none of them.
			s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps>=90 THEN 1 ELSE 0 END) AS onemhigh_SA" );
			s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps BETWEEN 1 AND 89 THEN 1 ELSE 0 END) AS onemlow_SA" );
			s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps>=15 THEN 1 ELSE 0 END) AS tenshigh_SA" );
			s_aggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps BETWEEN 1 AND 14 THEN 1 ELSE 0 END) AS tenslow_SA" );
		}
		
		public void setDistanceM( double distanceM ) {
			
			this.distanceM = distanceM;
			
		}	// setDistanceM
		
		public void setKcals( double kcals ) {
			
			this.kcals = kcals;
			
		}	// setKcals
		
		public void setActivityType( ActivityType type ) {
			
			this.activityType = type;
			
		}	// setActivityType
		
		public void setSteps( int steps ) {
			
			this.steps = steps;
			
		}	// setSteps
		
		public void setActiveTime( int time ) {
			
			this.activeTime = time;
			
		}	// setActiveTime

		// fast_slot_rollup (thread safe); populates 'details' with rolled up data in the passed parameters for the time range in the given mode

		private static final String fast_slot_rollup_prep_string_HLT =
			"CREATE TEMP TABLE TDayTotals AS " +
			"SELECT strftime( '%Y%j',TSlot.tTimestamp, 'unixepoch', 'localtime' ) as YD," +
				"total( TSlotActivityDetail.nSteps ) as nSteps," +
				"total( TSlotActivityDetail.nDistanceM ) as nDistanceM," +
				"total( TSlotActivityDetail.nKCals ) as nKCals," +
				"total( TSlotActivityDetail.nActiveTime ) as nActiveTime," +
				"total( TSlotRMRDetail.nRMRKCals ) as nRMR," +
				"min( TSlot.tTimestamp ) as tEarly," +
				"max( TSlot.tTimestamp ) as tLate " +
			"FROM TSlot " +
				"LEFT JOIN TSlotActivityDetail ON " +
				"TSlot._id = TSlotActivityDetail._slotId " +
				"LEFT JOIN TSlotRMRDetail ON TSlot._id = TSlotRMRDetail._slotId " +
			"WHERE TSlot.tTimestamp BETWEEN ? AND ? AND TSlot.eSlotType IN ("+SlotType.ONE_MIN.value()+","+SlotType.RMR.value()+") AND TSlot.bRedundantForTime=0 " +
			"GROUP BY YD";

		/**
		 * The HLT variant above filters on tTimestamp and groups by the host's local calendar day.
		 * This one filters on tBLT and groups by the day of tBLT read as UTC. YD is the year
		 * followed by the three-digit day of the year. Both keep only ONE_MIN and RMR slots not
		 * flagged redundant. Because of the LEFT JOINs, a slot with no activity row adds NULL,
		 * which total() skips.
		 */
		private static final String fast_slot_rollup_prep_string_BLT =
			"CREATE TEMP TABLE TDayTotals AS " +
					"SELECT strftime( '%Y%j',TSlot.tBLT, 'unixepoch' ) as YD," +
					"total( TSlotActivityDetail.nSteps ) as nSteps," +
					"total( TSlotActivityDetail.nDistanceM ) as nDistanceM," +
					"total( TSlotActivityDetail.nKCals ) as nKCals," +
					"total( TSlotActivityDetail.nActiveTime ) as nActiveTime," +
					"total( TSlotRMRDetail.nRMRKCals ) as nRMR," +
					"min( TSlot.tTimestamp ) as tEarly," +
					"max( TSlot.tTimestamp ) as tLate " +
					"FROM TSlot " +
					"LEFT JOIN TSlotActivityDetail ON " +
					"TSlot._id = TSlotActivityDetail._slotId " +
					"LEFT JOIN TSlotRMRDetail ON TSlot._id = TSlotRMRDetail._slotId " +
					"WHERE TSlot.tBLT BETWEEN ? AND ? AND TSlot.eSlotType IN ("+SlotType.ONE_MIN.value()+","+SlotType.RMR.value()+") AND TSlot.bRedundantForTime=0 " +
					"GROUP BY YD";

		/**
		 * Totals span the whole range, while AVG, max and MIN are taken over the per-day rows;
		 * count(*) is the number of days with data. With no GROUP BY the query always returns one
		 * row, even when TDayTotals is empty.
		 */
		private static final String fast_slot_rollup_query_string =
			"SELECT total( nSteps ),"+                              // 0
				"AVG(nSteps),"+                                     // 1
				"max( nSteps ),"+                                   // 2
				"MIN(nSteps),"+                                     // 3
				"total( nDistanceM ),"+                             // 4
				"AVG(nDistanceM),"+                                 // 5
				"max( nDistanceM ),"+                               // 6
				"MIN(nDistanceM),"+                                 // 7
				"total( nKCals ),"+                                 // 8
				"AVG(nKCals),"+                                     // 9
				"max( nKCals ),"+                                   // 10
				"MIN(nKCals),"+                                     // 11
				"total( nRMR ),"+                                   // 12
				"AVG(nRMR),"+                                       // 13
				"max( nRMR ),"+                                     // 14
				"MIN(nRMR),"+                                       // 15
				"total( nActiveTime ),"+                            // 16
				"AVG(nActiveTime),"+                                // 17
				"max( nActiveTime ),"+                              // 18
				"MIN(nActiveTime),"+                                // 19
				"min(tEarly),max(tLate),count(*) "+                 // 20, 21, 22
			"FROM TDayTotals";

		private static final String fast_slot_rollup_cleanup_string = "DROP TABLE TDayTotals";

		/**
		 * Synchronized on the class because every call creates, reads and drops the same temp
		 * table name, so the statements of two overlapping calls would collide on CREATE. Returns
		 * false, leaving details untouched, only if the summary query yields no first row.
		 */
		static synchronized boolean fast_slot_rollup( ActivityDatabase adb, TimeZoneAbbrev mode, long start, long stop, ActivitySummary3 details ) {

			String fast_slot_rollup_prep_string = null;

			switch (mode) {

				case HLT:
					fast_slot_rollup_prep_string = fast_slot_rollup_prep_string_HLT;
					// HLT rows are filtered on tTimestamp, so host-local bounds are shifted back
					// to UTC. With a host offset of 3600, a bound of 86400 becomes 82800.
					start -= TimeUtils.hostGmtOffset();
					stop -= TimeUtils.hostGmtOffset();

					break;

				// tBLT is compared with the bounds as given, so they are not shifted.
				case BLT:
					fast_slot_rollup_prep_string = fast_slot_rollup_prep_string_BLT;

					break;

				// UTC has no prep statement and raises AssertionError.
				case UTC:
					throw new AssertionError("Not supported");

				default:
					break;

			}   // switch

			boolean bOk = false;

			// BETWEEN is inclusive, so stop - 1 makes the range half-open: start 0 and stop 86400
			// cover timestamps 0 through 86399, which is one day.
			Object args[] = new Object[] {
				new Long( start ),
				new Long( stop - 1 )
			};

			adb.execSQL( fast_slot_rollup_prep_string, args );

			Cursor cursor = adb.rawQuery( fast_slot_rollup_query_string, null );

			if (cursor.moveToFirst()) {

				bOk = true;

				details.nStepsTotal = cursor.getInt( 0 );
				// Averages are read with getInt, so the fractional part of the daily average is
				// dropped; distance and calorie averages keep it through getDouble.
				details.nAvgStepsDay = cursor.getInt( 1 );
				details.nMaxStepsDay = cursor.getInt( 2 );
				details.nMinStepsDay = cursor.getInt( 3 );
				details.fDist = cursor.getDouble( 4 );
				details.fAvgDistDay = cursor.getDouble( 5 );
				details.fMaxDistDay = cursor.getDouble( 6 );
				details.fMinDistDay = cursor.getDouble( 7 );
				details.fKCals = cursor.getDouble( 8 );
				details.fAvgKCalsDay = cursor.getDouble( 9 );
				details.fMaxKCalsDay = cursor.getDouble( 10 );
				details.fMinKCalsDay = cursor.getDouble( 11 );
				details.fRMRCals = cursor.getDouble( 12 );
				details.fAvgRMRCalsDay = cursor.getDouble( 13 );
				details.fMaxKRMRCalsDay = cursor.getDouble( 14 );
				details.fMinKRMRCalsDay = cursor.getDouble( 15 );
				details.nActiveTimeTotal = cursor.getInt( 16 );
				details.nAvgActiveTimeDay = cursor.getInt( 17 );
				details.nMaxActiveTimeDay = cursor.getInt( 18 );
				details.nMinActiveTimeDay = cursor.getInt( 19 );
				// The earliest and latest times come from tTimestamp in both modes, so they stay
				// UTC even for a BLT rollup.
				details.tEarliestDataGmt = cursor.getInt( 20 );
				details.tMostRecentDataGmt = cursor.getInt( 21 );
				details.nDaysWithData = cursor.getInt( 22 );
			}

			// Force the temp table to be removed so the next rollup can create it again
			adb.execSQL( fast_slot_rollup_cleanup_string );

			cursor.close();

			return bOk;

		}	// fast_slot_rollup

		@Override
		protected void clear () {

			// Base fields are reset first, then the activity detail; activityTypeSummary is left
			// unchanged.
			super.clear();

			activityType = ActivityType.UNDEFINED;
			distanceM = 0;
			steps = 0;
			kcals = 0;
			activeTime = 0;
			isAerobic = false;

		}	// clear

		void assign (ActivitySlot slot) {

			super.assign( slot );

			activityType = slot.activityType;
			distanceM = slot.distanceM;
			steps = slot.steps;
			kcals = slot.kcals;
			activeTime = slot.activeTime;
			isAerobic = slot.isAerobic;

		}	// assign

		/**
		 * Names the detail table whose _slotId column links each row to TSlot._id.
		 */
		@Override
		String getDerivedTableName() { return "TSlotActivityDetail"; }

	}
