/*
 * Turns stored data into band-facing slot arrays. Activity slots come from bucketizing a cursor
 * over an epoch period. Sleep slots come from bucketizing a sleep recording in the shared activity
 * store. Each bucket is wrapped one-for-one, and a null or failed bucketizer result yields null.
 */
package com.telnonex.bandservice;

import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.DataFormat.TimeMode;
import com.telnonex.band.SleepSlot;
import com.telnonex.data.ActivityBucketizer;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.SleepRecording;
import com.telnonex.data.SleepBucketizer;
import com.telnonex.data.SlotCursor;
import com.telnonex.data.TimeZoneAbbrev;
import com.telnonex.data.EpochPeriod;
import com.telnonex.store.adapter.ActivitySlotWrapper;
import com.telnonex.store.adapter.SleepSlotWrapper;

public abstract class CursorSlotLoader {

	public static ActivitySlotSummary[] loadActivitySlotsFromCursor(SlotCursor sc, int filterMode, EpochPeriod ep,
			boolean bandTime, int[] endTimeOut)
	{
		// true selects band-local time and false host-local; the overload below maps the mode to a
		// database time zone kind.
		return CursorSlotLoader.loadActivitySlotsFromCursor(sc, filterMode, ep, (bandTime ? TimeMode.BAND_LOCAL : TimeMode.HOST_LOCAL), endTimeOut);
	}
	
	public static ActivitySlotSummary[] loadActivitySlotsFromCursor(SlotCursor sc, int filterMode, EpochPeriod ep, TimeMode timeMode,
			int[] endTimeOut)
	{
		ActivityBucketizer.BucketSummary result = ActivityBucketizer.bucketizeFromCursor(sc, filterMode, ep.start, ep.end, timeModeFromABTimeMode(timeMode));
		if (result != null) {
			int n = result.bucketArray.length;
			ActivitySlotSummary[] retval = new ActivitySlotWrapper[n];
			for (int i = 0; i < n; i++)
				retval[i] = new ActivitySlotWrapper(result.bucketArray[i]);
			if (endTimeOut != null)
				endTimeOut[0] = (result.endTime > result.startTime ? (int) (result.endTime - result.startTime + 1) : 0);
			return retval;
		} else
			return null;
	}

	public static SleepSlot[] loadSleepSlotsFromCursor(SlotCursor sc, int filterMode, EpochPeriod ep, int[] timesOut, int[] returnTimesForStages,
			SleepRecording rec)
	{
		SleepBucketizer.SleepBuckets result = SleepBucketizer.bucketize(ActivityStore2.getInstance(), rec);
		if (result != null && result.ok()) {
			// Each stage time is written only if the array is long enough. A two-element array
			// receives light and deep seconds and nothing else.
			if (returnTimesForStages != null && returnTimesForStages.length >= 1)
				returnTimesForStages[0] = result.totalSecsLight;
			if (returnTimesForStages != null && returnTimesForStages.length >= 2)
				returnTimesForStages[1] = result.totalSecsDeep;
			if (returnTimesForStages != null && returnTimesForStages.length >= 3)
				returnTimesForStages[2] = result.totalSecsAwake;
			if (returnTimesForStages != null && returnTimesForStages.length >= 4)
				returnTimesForStages[3] = result.timeToSleep;
			int size = result.bucketArray.length;
			SleepSlot[] retval = new SleepSlotWrapper[size];
			for (int i = 0; i < size; i++)
				retval[i] = new SleepSlotWrapper(result.bucketArray[i]);
			return retval;
		} else
			return null;
	}
	
	
	// Maps the numeric mode code of the time mode to the database time zone kind.
	private static TimeZoneAbbrev timeModeFromABTimeMode(TimeMode m)
	{
		switch (m.getModeCode()) {
			case TimeMode.UTC_INT: return TimeZoneAbbrev.UTC;
			case TimeMode.BAND_LOCAL_INT: return TimeZoneAbbrev.BLT;
			case TimeMode.HOST_LOCAL_INT: return TimeZoneAbbrev.HLT;
		}
		// Any other mode code maps to null, which is then passed on to the bucketizer.
		return null;
	}

}
