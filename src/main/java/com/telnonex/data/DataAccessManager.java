/*
 * Turns domain operations on slots, recordings, generators and users into calls on the given
 * ActivityStore2 and raw SQL, most of them inside dataStore transactions. Saving a slot or
 * recording runs a conflict pass that marks all but one record per minute, or per matching time
 * span, as redundant for time, choosing the winner by generator priority. User configuration
 * changes, calibration resets and sync completion set per-generator dirty flags through helpers
 * that upsert each generator from validGeneratorVector in one transaction. Recording edits and
 * sync completion then clear the matching daily and nightly SummaryCache ranges so later summaries
 * are rebuilt.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telnonex.common.DailyTotals;
import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;
import com.telnonex.m.settings.DstState;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.EventBus;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no state besides the store, so each method reads and writes straight through it, and the
 * store's nested transaction handling decides how the inner transactions here combine with a
 * caller's.
 */
public class DataAccessManager {
	
	public DataAccessManager(ActivityStore2 store)
	{
		// The store is not checked for null here; a null store fails at the first method that uses
		// it.
		dataStore = store;
	}

	//------------------------------------------------------------------------
	// Slot saving.
	//------------------------------------------------------------------------

	public boolean resolveAnyConflictAndSave(Slot pIn) 
	{ 
		// Keeps at most one winning slot per type and minute by comparing the new slot with the
		// first slot found in the same minute; the loser is flagged redundant for time, and the
		// winner is saved last.
		SlotStore s = dataStore.slotStore();
		boolean ret = true;
		SlotType type = pIn.getType();
		// Only MONITOR and RMR slots take part in this per-minute resolution; any other type is a
		// programming error.
		if( type != SlotType.MONITOR && type != SlotType.RMR ) {
			throw new AssertionError();
		}
		
		ArrayList<SlotType> types = new ArrayList<SlotType>( 1 );
		types.add( type );
		// Floors the timestamp to the start of its minute, for example 1000 becomes 1000 - 40 =
		// 960, and queries from 960 to 1020.
		long minute = pIn.getTimestamp();
		minute -= minute%60;
		SlotCursor cur = s.getSlots( types, minute, minute+60 );
		if( cur != null ) {				
			// No slot yet in that minute, so the new slot wins without a comparison.
			if( !cur.moveToFirst() ) {
				pIn.setRedundantForTime(false);
			} else {
				Slot pFounder = cur.slot();
				if( !pFounder.ok() ) {
					throw new AssertionError();
				}
				// Both sides are compared by resolver priority, derived from the generator's user
				// priority, not by the raw user priority.
				int founderWeight = Generator.resolverPriorityFromUserPriority( pFounder.getUserPriority() );
				int myWeight = Generator.resolverPriorityFromUserPriority( pIn.getUserPriority() );
				// A lower resolver weight wins. Founder 2 against new 5 makes the new slot
				// redundant; founder 2 against new 2 goes to the else branch, so on a tie the
				// newcomer replaces the founder. A newcomer weight of 0 never wins.
				if( myWeight == 0 || founderWeight < myWeight) {
					pIn.setRedundantForTime(true);
				} else {
					pFounder.setRedundantForTime(true);
					pIn.setRedundantForTime(false);
					// The toppled founder is written first; if that write fails, ret is false and
					// the new slot is not saved at all.
					ret = s.upsertSlot( pFounder ) > 0; // topple the existing guy
				}
				// A second row only produces a log entry; the extra slots keep whatever flags they
				// already have.
				if( cur.moveToNext() ) {
					Log.e(TAG, "There should only be one non-redundant slot!  There are "+cur.getCount());
				}
			}
			cur.close();
		} else {
			// A null cursor means the lookup failed, so nothing is written and false is returned.
			ret = false;
		}
		if( ret ) {
			// Reached only when the founder update, if any, succeeded; upsertSlot returning 0
			// counts as failure.
			ret = s.upsertSlot( pIn ) != 0;
		}
		return ret;
	}
	
	//! Note: Can change state of pIn.
	public boolean resolveServerSlot( Slot pIn) 
	{ 
		// Lets a server slot override local ones: every slot of the same type in the minute is
		// marked redundant by plain SQL, then pIn is upserted with whatever redundancy flag it
		// already carries.
		boolean ret = false;
		SlotType type = pIn.getType();
		if( type != SlotType.MONITOR && type != SlotType.RMR ) {
			throw new AssertionError();
		}
		long tMinute = pIn.getTimestamp();
		// BETWEEN is inclusive, so for a timestamp of 1000 the update covers 960 to 1019, exactly
		// one minute.
		tMinute -= tMinute%60;
		dataStore.db().execSQL("UPDATE TSlot SET bRedundantForTime=1 WHERE eSlotType="+type.value() + " AND tTimestamp BETWEEN "+tMinute+" AND "+(tMinute+59));
		// The bulk UPDATE and this upsert run without a transaction of their own, so they are
		// atomic only inside a caller's transaction.
		ret = dataStore.slotStore().upsertSlot( pIn ) != 0;
		return ret;
	}
	
	public boolean conflictResolveMonitorSlotTimeRange( EpochPeriod period )
	{
		// Recomputes the redundancy flags of all MONITOR slots in the period in bulk: the three
		// temp tables pick one winner per minute, the value 2 marks winners temporarily, and two
		// updates turn that into 1 for losers and 0 for winners.
		boolean ret = false;
		// Everything up to the drops runs in one store transaction, and the temp tables are
		// dropped before the commit so the next call can create them again with the same names.
		dataStore.beginTransaction();
		ActivityDatabase db = dataStore.db(); 
		 /*
		  * Get the precedence of the winner.
		  * A claim of precedence is better than no claim.
		  */
		db.execSQL( "CREATE TEMP TABLE TCandidate AS "
		 				  + "select tTimestamp-tTimestamp%60 as Minute,"
		 				  + "min( case when TGenerator.nUserPriority then TGenerator.nUserPriority+20000 else 20001+20000 end) as Priority "
		 				  + "from TSlot "
						  + "join TGenerator on _generatorId=TGenerator._id "
		  				  + "where tTimestamp between "+period.start+" and "+period.end+" and eSlotType="+SlotType.MONITOR.value()+" and bRedundantForTime=0"
		  				  + " group by Minute" );
		/*
		 * Find the winners with ties for the winning precedence.
		 */
		db.execSQL( "CREATE TEMP TABLE TFull AS "
		 				  + "select TSlot._id, TSlot.tTimestamp "
						  + "from TSlot "
						  + "join TGenerator on _generatorId=TGenerator._id "
		 				  + "join TCandidate on TCandidate.Minute=TSlot.tTimestamp-TSlot.tTimestamp%60 "
		  				  + "and eSlotType="+SlotType.MONITOR.value()+" and bRedundantForTime=0"
		  				  + " and case when TGenerator.nUserPriority then TGenerator.nUserPriority+20000 else 20001+20000 end == TCandidate.Priority" );
		/*
		 * The winner is not necessarily unique so take the max id to be unique.
		 */
		db.execSQL( "CREATE TEMP TABLE TWinner AS "
		 				  + "select max(TFull._id) as Best " 
		 				  + "from TFull group by TFull.tTimestamp-TFull.tTimestamp%60" );
		// Now mark the found winner as best.
		db.execSQL( "UPDATE TSlot SET bRedundantForTime=2 WHERE TSlot._id IN (SELECT TWinner.Best FROM TWinner)" );
		
		// Every MONITOR slot in the period not marked 2 is set to 1, including slots that were
		// non-redundant before the winners were chosen.
		ContentValues cv = new ContentValues();
		cv.put( "bRedundantForTime", "1" );
		db.update( "TSlot", cv, "tTimestamp BETWEEN ? AND ? AND bRedundantForTime<>2 AND eSlotType=?", new String[]{String.valueOf( period.start ), String.valueOf( period.end ),String.valueOf( SlotType.MONITOR.value() ) } );
		// Turns the temporary 2 back into 0; this update has no slot-type filter, so it relies on
		// 2 appearing only on the rows marked by the UPDATE above.
		cv.put( "bRedundantForTime", "0" );
		db.update( "TSlot", cv, "tTimestamp BETWEEN ? AND ? AND bRedundantForTime=2", new String[]{ String.valueOf( period.start ),String.valueOf( period.end ) } );
		// ret is set without checking any statement result; only an exception from the SQL calls
		// would stop the method before this point.
		ret = true;
		db.execSQL( "DROP TABLE TCandidate" );	
		db.execSQL( "DROP TABLE TFull" );	
		db.execSQL( "DROP TABLE TWinner" );
		dataStore.setTransactionSuccessful();
		dataStore.endTransaction();
		return ret;
	}
	
	//------------------------------------------------------------------------
	// Generator
	//------------------------------------------------------------------------
	
	public boolean deleteGenerator( Generator pGen )
	{
		// Deletes the generator and then its open recordings (in progress, paused or auto-paused)
		// in one transaction; finished recordings are left in place.
		boolean ret;

		GeneratorStore g = dataStore.genStore();
		RecordingStore r = dataStore.recordingStore();
		long generatorId = pGen.dbid();
		dataStore.beginTransaction();
		// Nothing else runs when the generator delete fails, and the transaction is then ended
		// without being marked successful.
		ret = g.deleteGenerator( pGen );
		if( ret ) {
			ArrayList< RecordingState > states = new ArrayList<RecordingState>( 3 );
			states.add( RecordingState.IN_PROGRESS );
			states.add( RecordingState.PAUSED );
			states.add( RecordingState.AUTO_PAUSED );
			// The state list plus the generator id narrow the fetch to this generator's open
			// recordings.
			RecordingCursor cur = r.getRecordings(null, 0, 0, Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, 
						states, generatorId);
			if( cur != null ) {
				// Stops at the first failed recording delete, so ret false rolls back the
				// generator delete too.
				while( ret && cur.moveToNext() ) {
					ret = r.deleteRecording( cur.recording() );
				}
				cur.close();
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}

	public void deleteHiddenRecordings()
	{
		// Deletes each recording the cursor yields for these flags, with no transaction of its
		// own; the result of each delete is ignored.
		RecordingStore r = dataStore.recordingStore();
		RecordingCursor cur = r.getRecordings(null, 0, 0, Integer.MAX_VALUE, 0, false, false, new RecordingFlags( 32 ));
		if( cur != null ) {
			while( cur.moveToNext() ) {
				r.deleteRecording( cur.recording() );
			}
			cur.close();
		}
	}

	public boolean deleteMostRecentRecordingForGenerator( long generatorId )
	{
		// Fetches FINISHED recordings of the generator with a row limit of 1 and deletes that one.
		ArrayList<RecordingState> states = new ArrayList<RecordingState>(1);
		states.add( RecordingState.FINISHED );
		RecordingCursor cur = dataStore.recordingStore().getRecordings(null, 0, 0,  Integer.MAX_VALUE, 0, false, false, new RecordingFlags( 0 ), 
				states, generatorId, 0, true, 1);
		Recording del = cur.first();
		cur.close();
		// A recording that is not ok is reported as false rather than deleted.
		if( del.ok() ) {
			return dataStore.recordingStore().deleteRecording(del);
		}
		return false;
	}

	public Recording getCurrentRecording(RecordingType type, long generatorId)
	{
		// Returns the single open recording of this type and generator, or null when there is none
		// or the query fails.
		ArrayList<RecordingType> types = new ArrayList<RecordingType>( 1 );
		types.add( type );
		ArrayList<RecordingState> states = new ArrayList<RecordingState>(3);
		states.add( RecordingState.IN_PROGRESS );
		states.add( RecordingState.PAUSED );
		states.add( RecordingState.AUTO_PAUSED );
		RecordingCursor cur = dataStore.recordingStore().getRecordings(types,0,0,Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, 
				states, generatorId);
		Recording ret = null;
		if( cur != null && cur.moveToFirst() ) {
			ret = cur.recording();
			// A second open recording of the same type for one generator breaks the expected
			// invariant and raises AssertionError.
			if( cur.moveToNext() ) {
				throw new AssertionError();
			}
		}
		if( cur != null )
			cur.close();
		return ret;
	}

	public boolean clearCalPendingRecordings( long userId )
	{
		// Clears the use-to-calibrate mark on each calibration-pending recording of the user in
		// one transaction.
		RecordingStore r = dataStore.recordingStore();
		boolean ret = true;
		// The cursor is obtained before the transaction begins and closed after it ends.
		RecordingCursor cur = r.calibrationPendingRecordings( userId );
		dataStore.beginTransaction();
		while( ret && cur.moveToNext() ) {
			// The cast assumes the pending query yields only timed recordings; any other type
			// would throw ClassCastException.
			TimedRecording pRecording = (TimedRecording)cur.recording();
			pRecording.clearUseToCalibrate();
			// The first failed upsert stops the loop and leaves the transaction unmarked, so none
			// of the cleared marks are kept.
			ret = r.upsertRecording( pRecording ) > 0;
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		cur.close();
		return ret;
	}
	
	public boolean deleteRecordingByGenAndUniqueId( long generatorId, long uniqueId )
	{
		// Deletes the first recording of the generator whose unique recording id matches; false
		// when none matches or the query fails.
		boolean ret = false;
		ArrayList<String> addlClauses = new ArrayList<String>(1);
		// uniqueId is a long, so concatenating it yields a plain numeric SQL literal.
		addlClauses.add( "TRecording.nUniqueRecId="+uniqueId );
		RecordingCursor cur = dataStore.recordingStore().getRecordings(null,0,0,Integer.MAX_VALUE, 0, false, false, new RecordingFlags(0), null, generatorId,0,false,0,addlClauses);
		if( cur != null ) {
			if( cur.moveToFirst() ) {
				ret = dataStore.recordingStore().deleteRecording( cur.recording() );
			}
			cur.close();
		}
		return ret;
	}

	//------------------------------------------------------------------------
	// Recording
	//------------------------------------------------------------------------

	public boolean userRequestsDeleteOfRecording(Recording pDel) 
	{
		// Recordings the user has touched are deleted outright; others stay as rows in the
		// delete-pending state with their slots released, so both writes must succeed to commit.
		boolean ret = false;
		// The delete state is set on the in-memory object before the transaction, so it stays set
		// even when the save fails.
		pDel.setDeleteState( DeleteState.DELETE_NOTE_PEND );
		dataStore.beginTransaction();
		RecordingStore r = dataStore.recordingStore();
		if( pDel.userTouched() ) {
			ret = r.deleteRecording( pDel );
		} else {
			if( r.upsertRecording(pDel) > 0 ) {
				if( r.releaseSlotsOfRecording(pDel) ) {
					ret = true;
				}
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();				
		}
		dataStore.endTransaction();
		
		// The summary caches over the recording's span are cleared whether or not the delete
		// succeeded.
		EpochPeriod replan = new EpochPeriod( pDel.getTimestampStart(), pDel.getTimestampEnd() );
		// Timed recordings feed the daily cache; every other recording type clears the nightly
		// cache instead.
		if (pDel instanceof TimedRecording) {
			SummaryCache.dailyCache.clear(dataStore, replan);
		}
		else {
			SummaryCache.nightlyCache.clear(dataStore, replan);
		}

		return ret;
	}

	public boolean saveRecording( Recording recording ) {
		// The one-argument form trashes too-short finished recordings rather than hiding them.
		return saveRecording(recording, true);
	}

	public boolean saveRecording( Recording recording, boolean dirty ) {
		return saveRecording(recording, true, false);
	}

	public boolean saveRecording( Recording recording, boolean trashTooShort, boolean dirty ) {
		// A recording without a generator is treated as UNDEFINED, which does not exempt it from
		// the too-short check.
		Generator gen = recording.getGenerator();
		GeneratorType type = gen != null ? gen.type() : GeneratorType.UNDEFINED;

		/* A finished recording which doesn't meet the minimum requirements
		 * is either trashed or hidden.
		 */
		if (	recording.getState() == RecordingState.FINISHED && 
				type != GeneratorType.MXAE && 
				type != GeneratorType.EMU_LOCAL &&
				(recording.getType() == RecordingType.TIMED &&
					((TimedRecording)recording).getSteps() == 0 ||
				 recording.getType() == RecordingType.SLEEP &&
					recording.getDuration() < 5 * 60)) {
			// The too-short rule applies only to finished recordings from generators other than
			// MXAE and EMU_LOCAL: a timed recording with zero steps, or a sleep recording under
			// 300 seconds; a 299-second sleep qualifies, a 300-second one does not, and naps are
			// never checked.
			if (trashTooShort) {
				Log.i( TAG, "--. trashing too short recording id= "+recording.dbid());
				dataStore.recordingStore().deleteRecording( recording, dirty );
				// Returns true without checking the delete result.
				return true;  // we successfully deleted the recording!
			}
			Log.i( TAG, "Hiding, not trashing, too-short recording " + recording.dbid());
			// Hidden too-short recordings go on through the save below; hidden sleep recordings
			// then skip redundancy resolution.
			recording.setHidden();
		}

		// Only visible timed recordings with a null or empty name get an automatic name, and only
		// when the store enables it and the format string is not empty; a format such as "Walk %d"
		// with number 7 gives "Walk 7".
		if (!recording.hidden() && recording.getType() == RecordingType.TIMED) {
			if (recording.getName() == null || recording.getName().length() == 0) {
				if (dataStore.isAutoNameNewWorkoutRecordingsEnabled()) {
					int autoNameNumber = dataStore.recordingStore().nextAutoNameNumber();
					String nameFormat = dataStore.getAutoNameFormatString();
					if (nameFormat.length() != 0) {
						recording.setName(String.format(nameFormat, autoNameNumber));
						recording.setAutoNameNumber(autoNameNumber);
					}
				}
			}
		}
		boolean upserted = false;
		if( recording.getType() == RecordingType.TIMED ) {
			// Timed recordings are resolved against others with identical start and end times;
			// sleep and nap recordings use the five-minute tolerance match in the sleep helper.
			upserted = do_timed_recording_redundancy_resolution_and_save( 
					(TimedRecording)recording, dirty );
		} else if( recording.getType() == RecordingType.SLEEP ||
				recording.getType() == RecordingType.NAP ) {
			if (!recording.hidden()) {
				upserted = do_sleep_redundancy_resolution_and_save( 
						type, 
						(SleepRecording)recording, dirty );
			} else { 
				upserted = dataStore.recordingStore().upsertRecording(recording, dirty) > 0;
			}
		} else {
			// Any other recording type is a programming error.
			throw new AssertionError( "unhandled recording type" );
		}
		return upserted;
	}
	
	//------------------------------------------------------------------------
	// Generator Operations.
	//------------------------------------------------------------------------

	public boolean saveNewGenerator(Generator pIn) 
	{ 
		// Adds a generator that has never been saved: the caller must pass a non-null generator
		// whose priority is still 0.
		boolean ret = false;
		if( pIn == null ) {
			throw new AssertionError();
		}
		GeneratorStore gs = dataStore.genStore();
		// Auto-naming mirrors the recording rule: only an empty name, only when enabled, and only
		// with a non-empty format string.
		if( pIn.name() == null || pIn.name().length() == 0 ) {
			if (dataStore.isAutoNameNewGeneratorsEnabled()) {
				int autoNumber = gs.nextAutoNameNumber();
				String nameFormat = dataStore.getGeneratorAutoNameFormatString();
				if( nameFormat.length() != 0 ) {
					pIn.setName( String.format( nameFormat, autoNumber ));
					pIn.setAutoNameNumber(autoNumber);
				}
			}
		}
		if (pIn.priority() != 0) {
			throw new AssertionError();
		}
		// The store assigns the priority, so a new generator never keeps a caller-chosen one.
		pIn.setPriority(gs.nextLowestPriority());
		// upsertGenerator returning 0 counts as failure.
		ret = gs.upsertGenerator(pIn) != 0;
		return ret;
	}

	public boolean saveMaybeNewBLEGenerator(Generator pIn)
	{ 
		// Reuses a stored generator with the same identifier when one exists and is ok, copying it
		// into pIn without writing; otherwise saves pIn as new.
		boolean ret = false;
		GeneratorStore gs = dataStore.genStore();
		// look for existing BLE gen
		Generator storeFound = gs.getGeneratorByIdentifier(pIn.identifier());
		if (null == storeFound || !storeFound.ok()) {
			// new BLE gen
			ret = saveNewGenerator(pIn);
		} else {
			pIn.assign(storeFound);
			ret = true;
		}
		return ret;
	}

	public Generator invalidateAndNewGenerator(Generator pInvalidator)
	{
		// A null argument yields a fresh, unsaved generator and touches nothing in the database.
		if (null == pInvalidator) {
			return new Generator();
		}

		// The old generator is marked invalid before the replacement is seeded from it through
		// initFromJustInvalidated.
		pInvalidator.setInvalid();

		Generator newGen = new Generator();
		newGen.initFromJustInvalidated(pInvalidator);

		dataStore.beginTransaction();
		GeneratorStore gs = dataStore.genStore();
		// Both upserts must succeed for the commit; the second is not attempted when the first
		// fails.
		if (gs.upsertGenerator(pInvalidator) > 0 && gs.upsertGenerator(newGen) > 0) {
			dataStore.setTransactionSuccessful();
		} else {
			// On failure the returned generator is cleared, while pInvalidator stays marked
			// invalid in memory even though the database change is rolled back.
			newGen.clear();
		}
		dataStore.endTransaction();
		return newGen;
	}

	public boolean setGeneratorVersionAtTime(long generatorId, String versionId, long t )
	{
		// Appends one history row per call, so several versions may be recorded for the same
		// generator over time.
		ContentValues vals = new ContentValues();
		vals.put( "_generatorId", generatorId );
		vals.put( "szVersionId", versionId );
		vals.put( "tUpdateTime", t );
		// Success means the insert result is not negative.
		return dataStore.db().insert( "TGeneratorVersion", vals ) >= 0;
	}

	String getGeneratorVersionAtTime( long generatorId, long time )
	{
	// Picks the newest version whose update time is at or before the given time; with rows "a" at
	// 100 and "b" at 200, a time of 150 gives "a".
	return dataStore.db().stringForQuery( "TGeneratorVersion", "szVersionId", "_generatorId=? AND tUpdateTime<=?", 
				new String[] { String.valueOf( generatorId ), String.valueOf( time ) }, "tUpdateTime DESC" );
	}

	public String getGeneratorVersionAtTime( Generator pGen, long time )
	{
		return getGeneratorVersionAtTime( pGen.dbid(), time );
	}

	public boolean doSyncEndChores(
			boolean committededYet, Generator pGenerator, SyncState s) 
	{
		// Records the end of a sync for pGenerator and then commits or rolls back any transaction
		// the caller left open, depending on committededYet and on whether every step here
		// succeeded.
		boolean success = true; // default to true, make it go false if any bad things happen.
		Log.i( TAG, "doEndSyncChores(): last id seen: "+pGenerator.lastRecordId()+" start: "+s.r.start +" end: "+s.r.end );
		ActivityDatabase db = dataStore.db();
		try {
			// A non-zero start or end below the threshold throws AssertionError; that is an Error,
			// not an Exception, so it escapes the catch below and skips the commit, rollback and
			// cache flush.
			if (( s.r.start != 0 && s.r.start < 1262304000)
					|| ( s.r.end != 0 && s.r.end < 1262304000))
			{
				String err = "SYNC PERIOD IS INVALID !! " + "s: " + new Date( s.r.start * 1000L ) + " e: " + new Date( s.r.end * 1000L );
				Log.e( TAG,err );
				throw new AssertionError( err );
			}

			// The last sync time must be above this threshold, and the check escapes the catch in
			// the same way.
			if( s.lastSync <= 1293840000 ) {
				throw new AssertionError();
			}
			GeneratorStore gs = dataStore.genStore();
			boolean beganTransaction = false;
			// Without a caller transaction the method opens its own and re-reads the generator
			// inside it so the sync times are applied to the stored copy.
			if( !db.inTransaction() ) {
				db.beginTransaction();	
				// Re-read the generator inside our own transaction before updating it.
				pGenerator = gs.getGeneratorById(pGenerator.dbid());
				if( !pGenerator.ok() ) {
					db.endTransaction();
					// A plain Exception is caught below, so a generator that cannot be re-read
					// yields a false result instead of propagating.
					throw new Exception();
				}
				beganTransaction = true;
			}
			pGenerator.updateLastSyncTimes( s );
			// An upsert returning 0 ends one transaction level and throws AssertionError, which is
			// not caught here.
			if( dataStore.genStore().upsertGenerator( pGenerator ) == 0 ) {
				Log.e( TAG, "Could not upsert generator" );
				db.endTransaction();
				throw new AssertionError( "Could not upsert generator");
			}
			// Commits only the transaction this method opened; a caller's transaction stays open
			// until the block near the end.
			if( beganTransaction ) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			// TAdmin is updated with no where clause, so every row in that table gets the new sync
			// times.
			ContentValues cv = new ContentValues();
			cv.put("tLastSyncTime", s.lastSync );
			cv.put("nOffsetFromGmtSecsLastSync", s.hostGmtOffsetLastSync );
			// The last successful sync time is copied only when the generator reports this sync's
			// time as its last successful one.
			if( pGenerator.lastSuccessfulSyncTime() == s.lastSync ) {
				cv.put("tLastSuccessfulSyncTime", s.lastSync );
			}
			db.update("TAdmin", cv, null, null);

			// Aerobic marking and the nap duration update run only for a range with a valid start
			// that precedes its end.
			if (s.r.start >= 1262304000 && s.r.start < s.r.end) {
				Log.v(TAG, "Mark aerobic steps");
				AerobicProcessor.processPeriod(dataStore, s.r,
						pGenerator.dbid());

				Log.v(TAG, "Run Napster");
				NapDurationCalculator.computeAndSaveOptimumNapDuration();
			}
			
			// ANALYZE runs after each sync so SQLite's query planner statistics follow the new
			// data.
			db.execSQL( "ANALYZE" );
		} catch( Exception e ) {
			Log.e( TAG, "endSyncTransaction() EXCEPTION "+e, e );
			success = false;
		}
				
		// Only a transaction left open by the caller can still be active here, since the method
		// ends its own before this point.
		if( db.inTransaction() ) {
			// Commit or roll back a transaction the caller left open.
			if( committededYet && success ) {
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.i( TAG, "Data from last sync chunk COMMITTED to DATABASE" );
			} else {
				// Rolling back discards the sync chunk, so the in-memory generator is reloaded
				// from the database to drop its unsaved sync times.
				db.endTransaction();
				Log.i( TAG, "Data from last sync chunk DISCARDED" );
				pGenerator.assign( dataStore.genStore().getGeneratorById( pGenerator.dbid() ) );
			}
		} else {
			Log.i( TAG, "Data from last sync chunk already COMMITTED to DATABASE" );
		}
		
		Log.v(TAG, "Flush caches");
		// Both summary caches are cleared over the sync range whatever the outcome.
		SummaryCache.dailyCache.clear(dataStore, s.r);
		SummaryCache.nightlyCache.clear(dataStore, s.r);
		
		return success;
	}

	//------------------------------------------------------------------------
	// Configuration Operations.
	//------------------------------------------------------------------------

	public interface RecalibrationPolicy {
		/**
		 * Asked only when the user's profile changed; returning true makes that change count as
		 * one that generators must receive.
		 */
		public boolean maybeRecalibrate();
	}

	public boolean setConfigForUser(User pIn, RecalibrationPolicy pPolicy) { 
		// Passing null means the caller does not learn whether the generators need an update.
		return setConfigForUser( pIn, pPolicy, null );
	}

	/**
	 * Saves the user configuration and marks the generators dirty for whatever changed.
	 * 
	 * @param pIn -- the user to save
	 * @param pPolicy -- consulted when the user's profile changed
	 * @param pModified -- if not null, element 0 is set to whether the generators need an update
	 * @return true on success
	 */
	public boolean setConfigForUser(User pIn, RecalibrationPolicy pPolicy, boolean  pModified[] ) { 		                                                                                                                                
		// Compares the incoming user with the stored copy, marks generators dirty per changed
		// section, then writes the user; any failure rolls back everything in this transaction.
		if( pIn == null ) {
			throw new AssertionError();
		}
		if( pModified != null )
			pModified[0] = false;
		boolean ret = false;
		dataStore.beginTransaction();
		try {						
			boolean writeGens = false;
			boolean changed = false;
			
			// Selects the constant 1 for the user's row, so a non-zero result means the user
			// already exists; a new user sets no dirty flags.
			if( dataStore.db().intForQuery( "TUser", "1", "_id=?", new String[]{ String.valueOf( pIn.id() ) } ) != 0 ) {
				User toClobber = dataStore.userStore().getUserById( pIn.id() );
				if( !pIn.goal.equals( toClobber.goal ) ) {
					writeGens = true;
					if( !setGeneratorsGoalDirty() ) {
						// The dirty helpers report failure by returning false, which is turned
						// into an exception so the catch below skips the commit.
						throw new Exception();
					}
				}
				if( !pIn.alert.equals( toClobber.alert ) ) {
					writeGens = true;
					if( !setGeneratorsAlertDirty() ) {
						throw new Exception();
					}
				}
				if( pIn.snoozeDurMins != toClobber.snoozeDurMins ||
					!pIn.alarms.positionIndependentEquals( toClobber.alarms ) ) {
					writeGens = true;
					if( !setGeneratorsAlarmDirty() ) {
						throw new Exception();
					}
				}
				if( !pIn.nap.equals( toClobber.nap ) ) {
					writeGens = true;
					if( !setGeneratorsNapDirty() ) {
						throw new Exception();
					}
				}
				if( !pIn.topLevelSyncablesEqual( toClobber ) ) {
					writeGens = true;
					if( !setGeneratorsUserDirty() ) {
						throw new Exception();
					}
				}

				// The profile comparison is kept until after the user row is written, so the
				// policy runs with the new profile already stored.
				changed = !pIn.profile.equals( toClobber.profile );
			}
			
			if( dataStore.userStore().upsertUser( pIn ) <= 0 ) {
				throw new Exception();
			}
			
			if( changed ) {
				// pPolicy is dereferenced only here, so a null policy is accepted as long as the
				// profile is unchanged.
				if( pPolicy.maybeRecalibrate() ) {
					writeGens = true;
				}								
			}
			
			if( writeGens ) {
				if( pModified != null ) {
					pModified[0] = true;
				}
				// Reached only when generators need an update, including when only the policy
				// asked for recalibration.
				DataExporter.noteModifiedUser( pIn.id() );
			}
			
			dataStore.setTransactionSuccessful();
			ret = true;
		} catch( Exception e ) {
			Log.e( TAG, "setConfigForUser() EXCEPTION "+e, e );
		}
		dataStore.endTransaction();
		return ret;
	}

	public SleepRecording createSleepRecording(
			long timeStart, int utOffsetStart, long timeEnd, int utOffsetEnd, TimeZoneAbbrev zoneContext ) throws ErrorException {
		// Rounds the start up and the end down to five-minute boundaries, for example a start of
		// 1000 becomes 1200 and an end of 1000 becomes 900, so only whole slots inside the range
		// are used.
		int remainder = (int)(timeStart%300);
		if( remainder != 0 ) {
			timeStart -= remainder;
			timeStart += 300;
		}
		timeEnd -= (timeEnd%300);

		// Get the slots, discard the ones that we can see are taken either by virtue of us asking for not-yet-used only or us finding their recid.
		ArrayList<SlotType> types = new ArrayList<SlotType>(1);
		types.add( SlotType.SLEEP );
		// The final argument passes true only when zoneContext is BLT.
		SlotCursor sc = dataStore.slotStore().getSlots( types, timeStart, timeEnd, zoneContext == TimeZoneAbbrev.BLT );
		if( sc == null ) {
			throw new ErrorException( ErrorCode.DB_ERROR ); 
		}
		ArrayList<SleepSlot> toUse = new ArrayList<SleepSlot>();
		RecordingStore r = dataStore.recordingStore();
		while( sc.moveToNext() ) {
			SleepSlot s = sc.slotSleep();
			if( s == null || !s.ok() ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}
			// A slot with recording id 0 is free; a slot bound to a non-redundant recording means
			// the range overlaps an existing recording, while slots bound to redundant recordings
			// are skipped.
			if( 0 == s.recordingId() ) {
				toUse.add( s );
			} else {
				if( r.idIsNotRedundant( s.recordingId() ) ) {
					throw new ErrorException( ErrorCode.OVERLAPPING );
				}
			}
		}
		sc.close();
		// At least two free slots are needed to form a recording.
		if( toUse.size() < 2 ) {
			throw new ErrorException( ErrorCode.NO_DATA );
		}

		GeneratorStore g = dataStore.genStore();
		long uniqueId = 0;

		/*
		 * First pick a generator that owns at least two of the slots and take its unique id.
		 */
		GeneratorCursor gcurs = g.getGenerators(null, null, 0, null, ValidityFilter.NOT_INVALID, GeneratorSortOrder.PRIORITY);
		if( gcurs == null ) {
			throw new ErrorException( ErrorCode.DB_ERROR ); 
		}
		Generator toUseForId = null;
		while( gcurs.moveToNext() ) {
			Generator peek = gcurs.generator();
			if( peek == null || !peek.ok() ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}
			GeneratorType genType = peek.type();
			if( genType == GeneratorType.UNDEFINED || genType == GeneratorType.USER || genType == GeneratorType.SERVER ) {
				continue;
			}
			int nSlots = 0;
			for( SleepSlot ss : toUse ) {
				if( ss.getGeneratorId() == peek.dbid() ) {
					++nSlots;
					if( nSlots == 1 ) {
						// uniqueId is overwritten by the next generator's first slot, so it ends
						// up from the generator that reaches two slots.
						uniqueId = ss.getUniqueId();
					} else if( nSlots >= 2 ) {
						toUseForId = peek;
						break;
					}

				}
			}
			if( toUseForId != null ) {
				break;
			}
		}
		gcurs.close();
		
		/*
		 * Otherwise fall back to the server generator.
		 */
		if( toUseForId == null || !toUseForId.ok() ) {
			// Falls back to the server generator under the same two-slot rule; a missing server
			// generator is a database error.
			Generator server = g.getFirstOfType( GeneratorType.SERVER );
			if( server == null || !server.ok() ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}
			int nSlots = 0;
			for( SleepSlot ss : toUse ) {
				if( ss.getGeneratorId() == server.dbid() ) {
					++nSlots;
					if( nSlots == 1 ) {
						uniqueId = ss.getUniqueId();
					} else if( nSlots >= 2 ) {
						toUseForId = server;
						break;
					}
				}
			}			
		}

		if( toUseForId == null || !toUseForId.ok() ) {
			throw new ErrorException(ErrorCode.NO_DATA);
		}
		// A zero unique id here means a chosen slot carried none, which is treated as a
		// programming error.
		if( uniqueId == 0 ) {
			throw new AssertionError();
		}
		Log.i( TAG, "Stole/duplicated unique id "+uniqueId+" for recording" );

		// With BLT the offsets come from the chosen generator's first and last slots and are
		// subtracted from the times; a start of 7200 with an offset of 3600 becomes 3600.
		if( zoneContext == TimeZoneAbbrev.BLT ) {
			boolean first = true;
			for( SleepSlot ss : toUse ) {
				if( ss.getGeneratorId() == toUseForId.dbid() ) {
					if( first ) {
						utOffsetStart = ss.utOffset();
						first = false;
					}
					utOffsetEnd = ss.utOffset();
				}
			}
			timeStart -= utOffsetStart;
			timeEnd -= utOffsetEnd;
		}		
		SleepRecording pRecording = new SleepRecording( toUseForId.dbid(), uniqueId, toUse.get(0).getLocation(), timeStart, 
				utOffsetStart,
				timeEnd,
				utOffsetEnd, 
				true );
		if( !pRecording.ok() ) {
			throw new ErrorException(ErrorCode.INTERNAL_ERROR);
		}

		pRecording.setUserCreated();
		// The new recording is saved as finished and user-created.
		pRecording.setState( RecordingState.FINISHED );
		
		SlotStore slots =  dataStore.slotStore();
		
		try {
			// The save, the slot binding and the final upsert share one transaction, so a thrown
			// ErrorException rolls all of them back through the finally block.
			dataStore.beginTransaction();
			GeneratorType genType = toUseForId.type();
			// Too-short recordings are hidden rather than trashed here, and the dirty flag is set
			// only for server generators.
			if( !saveRecording( pRecording, false, genType == GeneratorType.SERVER ) ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}
			// A recording that comes out redundant for time would duplicate an existing one, so it
			// is rejected as OVERLAPPING.
			if( pRecording.getRedundantForTime() ) {
				Log.w( TAG, "Newly recovered sleep recording is redundant for time! Ouch!" );
				throw new ErrorException( ErrorCode.OVERLAPPING ); 	
			}

			for( SleepSlot uc : toUse ) {
				// Only the chosen generator's slots are bound to the new recording; other free
				// slots in range stay unbound.
				if( uc.getGeneratorId() == toUseForId.dbid() ) {
					uc.setRecordingId( pRecording.dbid() );
					if( slots.upsertSlot( uc ) <= 0 ) {
						throw new ErrorException( ErrorCode.DB_ERROR ); 
					} 
				}
			}

			// Slots are bound first so syncSlotsToRecording can read them, and the recording is
			// then upserted again with the synced values.
			if( !pRecording.syncSlotsToRecording() ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}

			if( dataStore.recordingStore().upsertRecording( pRecording, genType == GeneratorType.SERVER ) <=0 ) {
				throw new ErrorException( ErrorCode.DB_ERROR );
			}
			dataStore.setTransactionSuccessful();
			
			EpochPeriod zap = new EpochPeriod( timeStart, timeEnd );
			// Only the nightly cache is cleared because this path creates sleep recordings.
			SummaryCache.nightlyCache.clear(dataStore, zap);
			Log.i( TAG, String.format( "User Recording %d created form %d slots. Time: s:%s %d e:%s %d", pRecording.dbid(), toUse.size(), new Date( timeStart * 1000 ), utOffsetStart, new Date( timeEnd * 1000 ), utOffsetEnd ) );
		} catch( ErrorException e ) {
			Log.e( TAG, "EXCEPTION RECOVERING USER RECORDING: "+e.err, e );
			throw e;
		} finally {
			dataStore.endTransaction();
		}
		return pRecording;
	}

	/**
	 * Replaces a finished sleep recording by one built from the slots of the given time range.
	 * @param original -- the recording to replace; cleared on success
	 * @return the new recording
	 * @throws ErrorException -- when the change cannot be made.
	 */
	public SleepRecording changeSleepRecordingTimes(
			SleepRecording original,
			long timeStart, int utOffsetStart, long timeEnd, int utOffsetEnd
			) throws ErrorException {

		// The original must be ok, finished rather than in progress, and the new range must have a
		// non-zero start before its end.
		if( !original.ok() ) {
			throw new ErrorException(ErrorCode.PARAM_ERR);
		}

		if( timeStart == 0 || timeEnd <= timeStart ||
				original.inProgress() ) {
			throw new ErrorException(ErrorCode.PARAM_ERR);
		}

		/*
		 * Align times to 5 minutes.
		 */
		timeStart -= (timeStart%300);
		// Rounds outward, the start down and the end up, for example 1000 to 900 and 1000 to 1200,
		// so the range can only grow to whole slots.
		final int remainder = (int)(timeEnd%300);
		if( remainder != 0 ) {
			timeEnd -= remainder;
			timeEnd += 300;
		}

		SlotStore s = dataStore.slotStore();
		RecordingStore r = dataStore.recordingStore();

		SleepRecording pNew = null;
		RecordingOriginStore recordingOriginStore = new RecordingOriginStore(dataStore);
		// Works on a copy so the caller's original is cleared only after every step has succeeded.
		SleepRecording pRecording = new SleepRecording( original );

		boolean userCreated = pRecording.getUserCreated();

		try {
			dataStore.beginTransaction();

			// First look up any remembered recording origin for the incoming recording.
			RecordingId remembered = null;
			// A remembered origin is looked up only for recordings of a server generator, before
			// the delete below.
			if (pRecording.getGenerator(dataStore).isServer()) {
				remembered = recordingOriginStore.recordingIdentityFor(pRecording);
			}

			/*
			 * Blow away original recording.
			 */
			if( !r.deleteRecording( pRecording ) ) {
				throw new ErrorException( ErrorCode.DB_ERROR );
			}
			// Stays 0 unless a remembered origin names a generator that still exists and is ok.
			long scavengedId = 0;

			if (null != remembered) {
				// blow away the remembered mapping.
				Generator scavengedFounder = dataStore.genStore().getGeneratorByIdentity(remembered.genIdentity);
				if (null != scavengedFounder && scavengedFounder.ok())
					scavengedId = scavengedFounder.dbid();

				// The old origin mapping is removed now and re-added later with the new
				// recording's ids.
				if (!recordingOriginStore.remove(remembered))
					throw new ErrorException( ErrorCode.DB_ERROR );
			}

			// Re-grovel the slots.
			ArrayList<SlotType> types = new ArrayList<SlotType>(1);
			types.add( SlotType.SLEEP );
			// Slots of the original's generator in the new range; any slot already bound to a
			// recording makes the edit overlap.
			SlotCursor sc = dataStore.slotStore().getSlots( types, timeStart, timeEnd, false, false, original.getGeneratorId() );
			if( sc == null ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}
			ArrayList<SleepSlot> toUse = new ArrayList<SleepSlot>();
			while( sc.moveToNext() ) {
				SleepSlot slot = sc.slotSleep();
				if( slot == null || !slot.ok() ) {
					throw new ErrorException( ErrorCode.DB_ERROR );
				}
				if( 0 != slot.recordingId() ) {
					throw new ErrorException( ErrorCode.OVERLAPPING );
				}
				toUse.add( slot );
			}
			sc.close();

			/*
			 * Also take unbound slots of the founder generator.
			 */
			if (scavengedId != 0) {
				Log.i(TAG, String.format("Scanning for " +
						"slots from founder generator " +
						"%d as well as unbound server " +
						"slots", scavengedId));
				Generator g = dataStore.genStore().
						getFirstOfType(GeneratorType.SERVER);

				if (!g.ok())
					throw new ErrorException( ErrorCode.DB_ERROR );

				sc = dataStore.slotStore().getSlots(
						types, 
						timeStart, 
						timeEnd, 
						false,
						false,
						scavengedId );

				if( sc == null ) {
					throw new ErrorException( ErrorCode.DB_ERROR ); 
				}

				int additional = 0;
				while (sc.moveToNext()) {
					SleepSlot slot = sc.slotSleep();
					if (null == slot || !slot.ok())
						throw new ErrorException( ErrorCode.DB_ERROR );
					if (0 != slot.recordingId())
						continue;
					boolean duplicate = false;
					for (SleepSlot slotParser :  toUse) {
						// Duplicates are detected only by equal timestamp, so a founder slot at
						// 900 is skipped when the list already holds any slot at 900.
						if (slotParser.getTimestamp() != slot.getTimestamp())
							continue;
						duplicate = true;
						break;
					}
					if (duplicate)
						continue;
					slot.setUniqueId(g.incAndGetLastRecId());
					slot.id = 0;
					toUse.add(slot);
					++additional;
				}
				sc.close();

				if (additional != 0) {
					Log.i(TAG, String.format("Found %d additional " +
							"founder slots", additional));
					// The server generator is saved only when its counter actually advanced.
					if (dataStore.genStore().upsertGenerator(g) == 0)
						throw new ErrorException( ErrorCode.DB_ERROR );

				}
			}

			// If we still don't have anything, complain.
			if (toUse.size() == 0)
				throw new ErrorException( ErrorCode.NO_DATA );  

			// Create new recording, return it later.
			pNew = new SleepRecording( 
					original.getGeneratorId(), 
					original.getUniqueId(), 
					original.getLocation(),  
					timeStart, 
					utOffsetStart,
					timeEnd,
					utOffsetEnd, 
					userCreated );

			if( !pNew.ok() ) {
				throw new ErrorException( ErrorCode.INTERNAL_ERROR );
			}

			pNew.setState( RecordingState.FINISHED );
			pNew.setUserChangedTime();

			// Hidden rather than trashed if too short, and saved with the dirty flag set.
			if( !saveRecording( pNew, false, true ) ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}

			/*
			 * Remember the origin of the new sleep recording.
			 */
			if (null != remembered) {
				Log.d(TAG, "oldRecordingIdentity.uniqueRecId=" + remembered.uniqueRecId + ",pNew.getUniqueId()=" + pNew.getUniqueId());
				// The new origin pairs the remembered generator identity with the new recording's
				// unique id and database id.
				RecordingId newRecordingId = new RecordingId(
						remembered.genIdentity,
						pNew.getUniqueId(),
						0,
						pNew.dbid());

				if (!recordingOriginStore.add(newRecordingId)) {
					throw new ErrorException (ErrorCode.DB_ERROR);
				}
			}

			// Mark the slots.
			for( SleepSlot uc : toUse ) {
				uc.setRecordingId( pNew.dbid() );
				if( s.upsertSlot( uc ) <= 0 ) {
					throw new ErrorException( ErrorCode.DB_ERROR ); 
				} 
			}
			if( !pNew.syncSlotsToRecording() ) {
				throw new ErrorException( ErrorCode.DB_ERROR ); 
			}
			// Save/Overwrite the sleep recording with a new version.
			if( r.upsertRecording(pNew)<= 0 ) {
				throw new ErrorException( ErrorCode.DB_ERROR );  
			}

			/*
			 * Mark for export later.
			 */
			if( !DataExporter.noteModifiedRecording( pNew, false ) ) {
				throw new ErrorException( ErrorCode.DB_ERROR );  
			}
			/*
			 * Take out the trash.
			 */
			original.clear();

			dataStore.setTransactionSuccessful();

			Log.i( TAG, String.format( "Recording %d time changed to  s:%s %d e:%s %d", pNew.dbid(), new Date( timeStart * 1000 ), utOffsetStart, new Date( timeEnd * 1000 ), utOffsetEnd ) );
			EpochPeriod zap = new EpochPeriod( timeStart, timeEnd );
			// Both caches are cleared over the new range.
			SummaryCache.dailyCache.clear(dataStore, zap);
			SummaryCache.nightlyCache.clear(dataStore, zap);
		} catch( ErrorException e ) {
			Log.e( TAG, "User recording edit failed", e );
			throw e;
		} finally {
			dataStore.endTransaction();
		}
		return pNew;
	}
	
	/**
	 * Broadcasts on the shared EventBus; listeners decide how to refresh.
	 */
	public static void notify_world_todays_cumulative_totals_have_changed() {
		EventBus.get().transmit(AppEvent.TODAYS_CUMULATIVE_TOTALS_HAVE_CHANGED);
	}

	public boolean getTodayDataSoFar( DailyTotals dest, Generator pGen ) {
		
		// A value of -1 matches no generator, so without a usable generator every sleep recording
		// passes the check below.
		long generatorId = -1;
		if( pGen != null && pGen.ok() ) {
			generatorId = pGen.dbid();
		}
		
		ActivitySummary ds = new ActivitySummary(); // first we will go for 24 hours total
		boolean ret = false;
		// The day totals are read in the HLT zone.
		DayActivityReader clutch = DayActivityReader.create(dataStore, TimeZoneAbbrev.HLT); // we want today firstly
		try {
			ErrorCode err = clutch.make( ds );
			if( err != ErrorCode.NOERR ) {
				throw new ErrorException(err);
			}
			dest.totalDaySteps = ds.totalSteps;
			// Adding 0.5 before the int cast rounds half up, so 123.5 calories becomes 124.
			dest.totalDayCalories = (int)(ds.totalCalories+0.5);
			dest.totalDayDistanceM = (int)(ds.totalDistance+0.5);
			// Sleep and nap recordings are fetched for the 86400 seconds starting at the previous
			// midnight in host time.
			int resetEdge = TimeUtils.previousMidnight((int)TimeUtils.time(), TimeUtils.hostGmtOffset());
			ArrayList<RecordingType> type = new ArrayList<RecordingType>(2);
			type.add( RecordingType.NAP );
			type.add( RecordingType.SLEEP );
			RecordingCursor sleep = dataStore.recordingStore().getRecordings(type, resetEdge, (resetEdge+86400), Integer.MAX_VALUE, 0, true, false );
			if( sleep == null ) {
				throw new ErrorException(ErrorCode.DB_ERROR);
			}
			int totalSleepSeconds = 0;
			while( sleep.moveToNext() ) {
				SleepRecording toAddIn = (SleepRecording)sleep.recording();
				if( toAddIn == null || !toAddIn.ok() ) {
					throw new ErrorException(ErrorCode.DB_ERROR);
				}
				// Unfinished recordings of the given generator are not counted.
				if( toAddIn.getState() == RecordingState.FINISHED || toAddIn.getGeneratorId() != generatorId )
					totalSleepSeconds += toAddIn.getSecsSleep();
			}
			sleep.close();
			// Adding 30 before dividing rounds to the nearest minute: 89 seconds gives 1 minute
			// and 90 seconds gives 2.
			totalSleepSeconds += 30; // round up
			dest.totalDaySleepMins = totalSleepSeconds/60;
			ret = true;
		} catch( ErrorException e ) {
			Log.e( TAG, "Error/exception in getTodayDataSoFar()", e );
		}
		
		return ret;
	}

	public boolean resetCalibrationForDefaultUser() {
		return resetCalibrationForUser( dataStore.userStore().defaultUserId() );
	}

	/**
	 * Zeroes the user's calibration timestamp, clears pending calibration on the timed recordings
	 * of the user's generators, and marks generators calibration-dirty, all in one transaction.
	 */
	boolean resetCalibrationForUser( long userId ) {
		boolean ret = false;
		/*
		 * First set the calibration timestamp to 0
		 */
		ContentValues cv = new ContentValues();
		cv.put( "tTimestamp", 0d );
		ContentValues calibrationPending = new ContentValues();
		calibrationPending.put( "bCalibrationPending", 0 );
		calibrationPending.put( "nCalibratedDistanceM", 0 );
		String[] whereArgs = new String[] { String.valueOf( userId ) };

		dataStore.beginTransaction();
		ActivityDatabase db = dataStore.db();
		// The results of both updates are not checked; only the dirty-flag helper decides whether
		// the transaction commits.
		db.update( "TCalibration", cv, 
				"_userId=?", 
				whereArgs );
		/*
		 * Clear the pending calibration of the user's timed recordings.
		 */
		db.update( "TRecordingTimed", calibrationPending, 
				"_recordingId IN (SELECT _id FROM TRecording WHERE _generatorId IN (SELECT _id FROM TGenerator WHERE _userId=?))", 
				whereArgs );
		/*
		 * Make the generators pick up the reset calibration.
		 */
		ret = setGeneratorsCalDirty();
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();

		if (ret) {
			// Listeners hear about the reset only after it is committed.
			EventBus.get().transmit(AppEvent.USER_RESET_CALIBRATION);
		}
		return ret;
	}

	public boolean setSleepStopStepThreshold(int newValue)
	{
		// set the value then force generator sync
		return dataStore.setSleepStopStepThreshold(newValue) &&
				setGeneratorsUserDirty();
	}

	//------------------------------------------------------------------------
	// Aggregator operations
	//------------------------------------------------------------------------

	public boolean rollupSleep( LocalDate start, LocalDate end, YesNoOnly nap, SleepSummary reading )
	{
		// Requires start strictly before end; equal dates are rejected.
		if( start.compareTo( end ) >= 0 ) {
			throw new AssertionError( "start not before end");
		}
		
		int s = TimeUtils.epochForLocalDate( start );
		int e = TimeUtils.epochForLocalDate( end );
		
		// A range starting today is read in the HLT zone, any other range in BLT.
		TimeZoneAbbrev preferredZone = TimeUtils.isToday(start) ? TimeZoneAbbrev.HLT : TimeZoneAbbrev.BLT;
		
		return dataStore.recordingStore().rollupSleep(preferredZone, nap, s, e, reading );
	}

	public boolean rollupActivity( LocalDate start, LocalDate end, ActivitySummary3 summary )
	{
		// The same date rules as rollupSleep apply before the slot store sums activity.
		if( start.compareTo( end ) >= 0 ) {
			throw new AssertionError( "start not before end");
		}
			
		int s = TimeUtils.epochForLocalDate( start );
		int e = TimeUtils.epochForLocalDate( end );
		
		TimeZoneAbbrev preferredZone = TimeUtils.isToday(start) ? TimeZoneAbbrev.HLT : TimeZoneAbbrev.BLT;

		return dataStore.slotStore().rollupActivity(preferredZone, s, e, summary );
	}
	
	//------------------------------------------------------------------------
	// Dirty State
	//------------------------------------------------------------------------

	private static final String TAG = "DataAccessManager";

	/**
	 * The store shared by every operation; each method obtains the sub-stores and database from it
	 * per call.
	 */
	private final ActivityStore2 dataStore;

	/**
	 * The valid wired and BLE generators, without EMU_M7 generators.
	 * @return the generators in priority order
	 */
	ArrayList<Generator> validGeneratorVector() {
		ArrayList<ConnectionType> connectionTypes = new ArrayList<ConnectionType>(3);
		connectionTypes.add( ConnectionType.WIRED );
		connectionTypes.add( ConnectionType.BLE );
		GeneratorCursor curs = dataStore.genStore().getGenerators(null, connectionTypes, 0, null, ValidityFilter.NOT_INVALID, GeneratorSortOrder.PRIORITY);
		// The list is built from the cursor and then filtered in place before being returned.
		ArrayList<Generator> l = curs.vector();
		curs.close();
		// Decrementing g after a removal keeps the next element from being skipped; with A, M7,
		// M7, B, removing at 1 resets g to 0, and the increment checks the second M7 at 1.
		for( int g=0; g < l.size(); ++g ) {
			if( l.get(g).type() == GeneratorType.EMU_M7 ) {
				l.remove( g );
				--g;
			}
		}
		return l;
	}

	/**
	 * Each flag has a package-private setter, a public clearer and a public query; setters and
	 * clearers share one transactional helper per flag.
	 */
	boolean setGeneratorsAlarmDirty() {
		return set_clear_gen_alarm_dirty(true);
	}

	public boolean clearGeneratorsAlarmDirty() {
		return set_clear_gen_alarm_dirty(false);
	}

	public boolean generatorsAlarmDirty() {
		// True when at least one generator from validGeneratorVector has the flag; an empty list
		// gives false.
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.alarmDirty() ) {
				ret = true;
			}
		}
		return ret;
	}

	boolean setGeneratorsGoalDirty() {
		return set_clear_gen_goal_dirty(true);
	}

	public boolean clearGeneratorsGoalDirty() {
		return set_clear_gen_goal_dirty(false);
	}

	public boolean generatorsGoalDirty() {
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.goalDirty() ) {
				ret = true;
			}
		}
		return ret;
	}

	boolean setGeneratorsAlertDirty() {
		return set_clear_gen_alert_dirty(true);
	}
	
	public boolean clearGeneratorsAlertDirty() {
		return set_clear_gen_alert_dirty(false);
	}

	public boolean generatorsAlertDirty() {
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.alertDirty() ) {
				ret = true;
			}
		}
		return ret;
	}

	boolean setGeneratorsNapDirty() {
		return set_clear_gen_nap_dirty(true);
	}
	
	public boolean clearGeneratorsNapDirty() {
		return set_clear_gen_nap_dirty(false);
	}

	public boolean generatorsNapDirty() {
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.napDirty() ) {
				ret = true;
			}
		}
		return ret;
	}
	
	boolean setGeneratorsCalDirty() {
		return set_clear_gen_cal_dirty(true);
	}

	public boolean clearGeneratorsCalDirty() {
		return set_clear_gen_cal_dirty(false);
	}

	public boolean generatorsCalDirty() {
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.calDirty() ) {
				ret = true;
			}
		}
		return ret;
	}

	boolean setGeneratorsUserDirty() {
		return set_clear_gen_user_dirty(true);
	}

	public boolean clearGeneratorsUserDirty() {
		return set_clear_gen_user_dirty(false);
	}

	public boolean generatorsUserDirty() {
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.userDirty() ) {
				ret = true;
			}
		}
		return ret;
	}


	boolean setGeneratorsNextDstChangeDirty() {
		// Sets the flag on each generator and upserts it in one transaction, stopping and rolling
		// back at the first upsert that returns 0.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			g.setNextDstChangeDirty();
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}

	public boolean generatorsAnyDirty() {
		// Computes the upcoming daylight saving change once and compares it with each generator's
		// stored value.
		DstState nownow = new DstState();
		TimeUtils.nextDaylightSavingTimeChange( nownow );
		boolean ret = false;
		for( Generator g : validGeneratorVector() ) {
			if( g.anyDirty() ) {
				ret = true;
			} else if( nownow.ok() && !nownow.equals( g.nextDstChange() ) ) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean markAllUserDataDirty() {
		// Each setter commits its own transaction, so a failure part way leaves the earlier flags
		// set; calibration is not included.
		return setGeneratorsAlarmDirty() && setGeneratorsGoalDirty() 
		&& setGeneratorsAlertDirty() && setGeneratorsNapDirty() 
		&& setGeneratorsUserDirty() && setGeneratorsNextDstChangeDirty();
	}

	//------------------------------------------------------------------------
	// Private Helpers.
	//------------------------------------------------------------------------

	//! Given the recoding, will check for time duplication and resolve accordingly.
	private boolean do_timed_recording_redundancy_resolution_and_save( TimedRecording recording, boolean dirty ) {

		// Saves a copy first so it has a database id, then compares it with finished recordings of
		// the same type and exactly the same start and end; the caller's object is updated from
		// the copy only after success.
		TimedRecording toSave = new TimedRecording( recording );
		dataStore.beginTransaction();
		try {
			RecordingStore r = dataStore.recordingStore();
			if( r.upsertRecording( toSave, dirty ) <= 0 ) {
				return false;
			}
			// Compares raw generator priorities here, not the resolver priorities used for slots
			// and sleep recordings.
			int founderWeight = toSave.getGenerator( dataStore ).priority();
			ArrayList<RecordingType> types = new ArrayList<RecordingType> ();
			types.add( recording.getType() );
			ArrayList<RecordingState> states = new ArrayList<RecordingState>();
			states.add( RecordingState.FINISHED );
			ArrayList<String> addlConstraints = new ArrayList<String>();
			addlConstraints.add( "TRecording.tTimeStart="+recording.getTimestampStart()+" AND TRecording.tTimeEnd="+recording.getTimestampEnd() );
			RecordingCursor curs = r.getRecordings(types, 0, 0, Integer.MAX_VALUE, 0, false, false, RecordingFlags.DEFAULT_FETCH, 
					states, 0, 0, false, 0, addlConstraints );

			// Returning inside the try still runs the finally below, which ends the transaction
			// without success.
			if( curs == null ) {
				return false;
			}
			try {
				for( boolean takeAll = curs.moveToFirst(); takeAll ; takeAll = curs.moveToNext() ) {
					Recording other = curs.recording(); 
					// The fresh upsert can appear in its own query result, so it is skipped by
					// database id.
					if( other.dbid() != toSave.dbid() ) { // prevent from running into ourselves
						int otherWeight = other.getGenerator( dataStore ).priority();
						// A lower priority value wins. Founder 3 against other 1 makes the new
						// recording redundant and stops; against 5 the other is marked redundant
						// and the loop moves on.
						if( otherWeight < founderWeight ) {
							toSave.setRedundantForTime();
							if( r.upsertRecording( toSave ) <= 0 ) {
								return false;
							}
							break;
						} else {
							other.setRedundantForTime();
							if( r.upsertRecording( other ) <= 0 ) {
								return false;
							}
						}
					}
				}
			} finally {
				curs.close();
			}
			
			Log.i( TAG, String.format( "Saved timed recording %d. Generator %d, Redundant? %b", toSave.dbid(), toSave.getGeneratorId(), toSave.getRedundantForTime() ) );

			recording.assign( toSave );
			dataStore.setTransactionSuccessful();
		} catch( Exception e ) {
			Log.e( TAG, "", e );
			return false;
		} finally {
			dataStore.endTransaction();
		}
		return true;
	}

	//! Given a finished sleep recording, finds a matching recording of another generator
	//! and decides which of the two is redundant for time.
	private boolean do_sleep_redundancy_resolution_and_save( 
			GeneratorType type,
			SleepRecording toSave, boolean dirty ) {
		// Finds at most one finished, non-redundant recording of the same type whose start and end
		// lie within 300 seconds of this one, and decides by resolver priority which of the two
		// stays.
		RecordingStore r = dataStore.recordingStore();
		ActivityDatabase db = dataStore.db();
		dataStore.beginTransaction();
		/*
		 * Recordings of the same sleep taken by different generators can
		 * be a few seconds apart, so recordings whose start and end are
		 * within 5 minutes of each other are taken as the same.
		 */
		
		if (type == GeneratorType.MXAE ||
		    type == GeneratorType.EMU_LOCAL) {
			/* Record everything from these generator types */
			toSave.clearRedundantForTime();
			// Recordings from MXAE and EMU_LOCAL are saved as non-redundant without looking for a
			// match.
			r.upsertRecording(toSave, dirty);
		} else {
			// For a save spanning 1000 to 30000, a recording from 1200 to 29800 matches (both gaps
			// 200), but one starting at 1400 does not (gap 400).
			String where = "ABS(tTimeStart-"+toSave.getTimestampStart()+")<=300 " +
					"AND ABS(tTimeEnd-"+toSave.getTimestampEnd()+")<=300 "+  
					"AND TRecording.eType="+toSave.getType().value()+" " +
					"AND TRecording.bRedundantForTime=0 " +
					"AND TRecording._id<>? " +
					"AND TRecording.eState="+RecordingState.FINISHED.value();
			// An unsaved recording has dbid 0, so the self-exclusion then excludes nothing.
			String[] self = new String[] { String.valueOf( toSave.dbid() ) };
			int nrec = db.intForQuery( "TRecording", "count(*)", where, self );
			// Two or more matches would mean the one-winner rule was already broken.
			if( nrec >= 2 ) {
				throw new AssertionError();
			}
			if( nrec == 1 ) {
				Cursor curs = db.rawQuery( "SELECT TRecording._id,TGenerator.nUserPriority FROM TRecording " +
						"JOIN TGenerator ON TRecording._generatorId=TGenerator._id " +
						"WHERE "+where, self );
				long otherRecordingDbId = 0;
				int otherWeight = 0;
				if( curs == null || !curs.moveToFirst() ) {
					Log.d("DEV DEBUG", "tried to fetch generator priority but " + 
							((curs==null)?"cursor is null!":"could not cursor.moveToFirst()!"));
					if( curs != null ) {
						curs.close();
					}
					// The transaction is ended without success, so nothing written in it is kept.
					dataStore.endTransaction();
					return false;
				} else {
					otherRecordingDbId = curs.getLong( 0 );
					otherWeight = Generator.resolverPriorityFromUserPriority( curs.getInt( 1 ) ); // user priority
				}
				if( curs.moveToNext() ) {
					throw new AssertionError();
				}
				curs.close();
				
				if( toSave.getGeneratorId() == 0 ) {
					throw new AssertionError();
				}
				int founderWeight = Generator.resolverPriorityFromUserPriority( 
						db.intForQuery( "TGenerator", "nUserPriority", "_id=?", new String[] { String.valueOf( toSave.getGeneratorId() ) } ) 
				);
				// A lower resolver weight wins. On a tie the unsaved recording or the one with the
				// larger database id stays; with ids 12 and 9, the recording with id 12 is kept.
				if( otherWeight < founderWeight ) {
					toSave.setRedundantForTime();
				} else if( founderWeight < otherWeight ) {
					toSave.clearRedundantForTime();
				} else {
					if( toSave.dbid() == 0 || toSave.dbid() > otherRecordingDbId ) {
						toSave.clearRedundantForTime();
					} else {
						toSave.setRedundantForTime();
					}
				}
				if( !toSave.getRedundantForTime() ) {
					Recording otherRecording = r.getRecordingById( otherRecordingDbId );
					// A losing user-created recording is deleted; any other loser keeps its row
					// but has its slots released and is marked redundant.
					if( otherRecording.getUserCreated() ) {
						r.deleteRecording( otherRecording, true );
					} else {
						r.releaseSlotsOfRecording( otherRecording );
						otherRecording.setRedundantForTime();
						r.upsertRecording( otherRecording, dirty );
					}
				} else {
					// Releasing slots needs a stored recording, so a losing recording must already
					// have a database id.
					if( toSave.dbid() == 0 ) {
						throw new AssertionError( "redundant recording is dbid 0!" );
					}
					r.releaseSlotsOfRecording( toSave );
				}
			} else {
				toSave.clearRedundantForTime();
			}
			// Saved last so its final redundancy flag is what gets stored.
			r.upsertRecording(toSave, dirty);
		}
		
		Log.i( TAG, String.format( "Saved sleep recording %d. Generator %d, Redundant? %s", toSave.dbid(), toSave.getGeneratorId(), toSave.getRedundantForTime() ) );

		dataStore.setTransactionSuccessful();
		dataStore.endTransaction();

		return true;
	}

	//------------------------------------------------------------------------
	// Generator dirty state set/clear helpers.
	//------------------------------------------------------------------------
	
	private boolean set_clear_gen_alarm_dirty( boolean doSet ) {
		// Sets or clears the alarm flag on each generator from validGeneratorVector in one
		// transaction; the first upsert returning 0 stops the loop and rolls back all changes.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			if( doSet ) {
				g.setAlarmDirty();
			} else {
				g.clearAlarmDirty();
			}
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}

	private boolean set_clear_gen_goal_dirty( boolean doSet ) {
		// Same set-or-clear and rollback pattern for the goal flag.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			if( doSet ) {
				g.setGoalDirty();
			} else {
				g.clearGoalDirty();
			}
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}
	
	private boolean set_clear_gen_alert_dirty( boolean doSet ) {
		// Same pattern for the alert flag.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			if( doSet ) {
				g.setAlertDirty();
			} else {
				g.clearAlertDirty();
			}
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}

	private boolean set_clear_gen_nap_dirty( boolean doSet ) {
		// Same pattern for the nap flag.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			if( doSet ) {
				g.setNapDirty();
			} else {
				g.clearNapDirty();
			}
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}

	private boolean set_clear_gen_cal_dirty( boolean doSet ) {
		// Same pattern for the calibration flag, used by calibration resets.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			if( doSet ) {
				g.setCalDirty();
			} else {
				g.clearCalDirty();
			}
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}
	
	private boolean set_clear_gen_user_dirty( boolean doSet ) {
		// Same pattern for the user flag, used when top-level syncable user settings or the sleep
		// stop step threshold change.
		boolean ret = true;
		dataStore.beginTransaction();
		for( Generator g : validGeneratorVector() ) {
			if( doSet ) {
				g.setUserDirty();
			} else {
				g.clearUserDirty();
			}
			ret = dataStore.genStore().upsertGenerator(g) != 0;
			if( !ret ) {
				break;
			}
		}
		if( ret ) {
			dataStore.setTransactionSuccessful();
		}
		dataStore.endTransaction();
		return ret;
	}

}
