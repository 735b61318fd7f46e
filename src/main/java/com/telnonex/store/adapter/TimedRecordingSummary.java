/*
 * Adapts a stored timed recording to the ActivitySummary view. Scalar getters read straight from
 * the cast TimedRecording, while slot-level data is pulled on demand from the database's slot
 * store through a cursor. activitySlotSummaryUsingSecondsPerSlot builds and caches an
 * ActivitySlotSummary whose delegate is this object, and loadSlotsForSummary fills slots from the
 * same recording. refreshWithLatestData drops that cache and reloads the record, so the next
 * summary request is rebuilt from fresh data.
 */
package com.telnonex.store.adapter;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivityTotals;
import com.telnonex.band.DataFormat;
import com.telnonex.band.SlotTiming;
import com.telnonex.band.TimeInfo;
import com.telnonex.bandservice.CursorSlotLoader;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.SlotCursor;
import com.telnonex.data.TimedRecording;

public class TimedRecordingSummary extends Recording implements ActivitySummary, Summarizable
{
	public TimedRecordingSummary( com.telnonex.data.Recording pRec, DatabaseImpl database )
	{
		super(pRec, database);
		// pRec must be a TimedRecording; any other subtype fails here with a ClassCastException.
		this.recTimed = (com.telnonex.data.TimedRecording) pRec;
	}
		
	@Override
	public int steps()
	{
		return recTimed.getSteps();
	}

	@Override
	public int activityTypeSummary() {
		return recTimed.getActivityTypeSummary();
	}

	@Override
	public double kiloCalories() {
		return recTimed.getKcals();
	}

	@Override
	public int activeTimeSecs()
	{
		return recTimed.getActiveTime();
	}

	@Override
	public double distanceMeters() {
		return recTimed.getDistanceM();
	}
	
	@Override
	public ActivityTotals activitySlotSummaryUsingSecondsPerSlot(int seconds) 
	{
		// The cached summary is reused only when it was built at the requested resolution; asking
		// for a different seconds-per-slot value rebuilds it.
		if (_cachedSlotSummary == null || _cachedSlotSummary.secsPerArrayEntry() != seconds) 
		{
			_cachedSlotSummary = null;  // doesn't match so throw it away
			ActivityStore2 aStore = _database.astore();
			if (aStore != null) 
			{
				SlotCursor cursor = aStore.slotStore().getSlotsForRecording(dbid());
				if (cursor != null)
				{
					// If the store or its cursor is missing, the cache stays null and null is
					// returned. Otherwise the new summary takes the cursor's totals, this
					// recording's duration, and this object as delegate.
					_cachedSlotSummary = ActivitySlotSummary.createWithResolutionAndTotals(seconds, cursor.totals());
					((ActivitySlotSummary)_cachedSlotSummary).setTotalSeconds(durationSecs());
					_cachedSlotSummary.setDelegate(this);
					cursor.close();
				}
			}
		}
		return (ActivityTotals)_cachedSlotSummary;
    }
	
	@Override 
	public DataFormat.ResultCode refreshWithLatestData() 
	{
		_cachedSlotSummary = null; //clear existing cached data, if any
        ActivityStore2 aStore = _database.astore();
        TimedRecording newRec = (TimedRecording) aStore.recordingStore().getRecordingById(this.dbid());
        if (newRec != null && newRec.ok()) 
        {
        	recTimed = newRec;
        	// Both references are replaced so that inherited and typed accessors read the same
        	// refreshed record.
        	_pRec = newRec;
        	return DataFormat.ResultCode.OK;
        }
        // The old cache has already been cleared, even when the reload fails.
        return DataFormat.ResultCode.DB_ERROR;
    }
	
	@Override
	public TimeInfo[] loadSlotsForSummary(SlotTiming slotSummary)
    {	
    	TimeInfo[] chunks = null;
    	ActivitySlotSummary summary = (ActivitySlotSummary)slotSummary;
    	ActivityStore2 aStore = _database.astore();
    	if (aStore != null)  
    	{
    		SlotCursor cur = aStore.slotStore().getSlotsForRecording(dbid());
    		if (cur != null)
    		{
    			cur.last();
				this._pRec.snapshot();
    			EpochPeriod range = new EpochPeriod(startDateGMT(), endDateGMT());
    			// Slots are bucketed at the summary's resolution, limited to this recording's
    			// start-to-end span and read in UTC. The cast requires the loader to return an
    			// ActivitySlotWrapper array.
    			chunks = (ActivitySlotWrapper[]) CursorSlotLoader.loadActivitySlotsFromCursor(cur, summary.secsPerArrayEntry(), range, DataFormat.TimeMode.UTC, null);
    			cur.close();
    			// A found cursor always yields a non-null array, possibly empty. Null is returned
    			// only when the store or cursor is missing.
    			if (chunks == null)
    				chunks = new ActivitySlotWrapper[0];
    				
    		}
    	}
    	return chunks;
    }

	@Override
	public boolean canBeUsedToCalibrate() {
		return recTimed.getCanUseToCalibrate();
	}

	@Override
	public boolean useToCalibrate() {
		return recTimed.getUseToCalibrate();
	}

	@Override
	public int calibratedDistMeters() {
		return (int) recTimed.getCalibratedDistanceM();
	}

	private TimedRecording recTimed;
}
