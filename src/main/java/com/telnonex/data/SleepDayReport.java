/*
 * Builds a one-day sleep summary from the recordings held in an activity store. A report is
 * created with a date, a time mode and a nap filter. getCursorFor turns these into a query window
 * and a set of recording types. make then walks the resulting cursor, adds each recording's stage
 * seconds and transitions into a NightlySleepSummary, and fills its header with the window shifted
 * by the mode's offsets. The two date methods run a query built from oldNewSelect plus
 * oldNewSuffixSleep and return the midnight of the timestamp found, or of today when the query
 * yields zero.
 */
package com.telnonex.data;

import com.telnonex.common.ErrorCode;
import java.util.ArrayList;

public class SleepDayReport extends ActivityQueryBase
{
	@SuppressWarnings("unused")
	private final int day;
	@SuppressWarnings("unused")
	private final int month;
	@SuppressWarnings("unused")
	private final int year;
	private final TimeZoneAbbrev timeMode;
	private final YesNoOnly naps;
	
    /**
     * A report built with only the store covers year, month and day 0 in UTC, with naps excluded.
     */
    public static SleepDayReport create( ActivityStore2 as ) { return new SleepDayReport( as); }
    public static SleepDayReport create( ActivityStore2 as, int y, int m, int d, TimeZoneAbbrev tm, YesNoOnly naps)
    { return new SleepDayReport(as,y,m,d,tm,naps); }

    private SleepDayReport( ActivityStore2 as )
    {
        super( as);
		this.day 		= 0;
		this.month 		= 0;
		this.year 		= 0;
		this.timeMode	= TimeZoneAbbrev.UTC;
		this.naps 		= YesNoOnly.NO;
    }

    private SleepDayReport( ActivityStore2 as, int y, int m, int d, TimeZoneAbbrev tm, YesNoOnly napsParm)
    {
        super( as);
		this.year 		= y;
		this.month 		= m;
		this.day 		= d;
		this.timeMode	= tm;
		this.naps 		= napsParm;
    }

    /**
     * Retrieves the nightly summaries for the day's data.
     */
    public ErrorCode make( NightlySleepSummary nightlyRec)
    {
		if (nightlyRec == null)
            return ErrorCode.PARAM_ERR;
        // The summing helpers add into the record's fields with +=, so it must be cleared first or
        // earlier totals would be carried over.
        nightlyRec.reset();
		// getCursorFor fills this with the day's window, whose end is inclusive; that window later
		// goes into the header.
		EpochPeriod ep = new EpochPeriod(0,0);
		RecordingCursor cursor = getCursorFor(this.year,this.month,this.day,this.timeMode,this.naps,ep);
		if (cursor == null)
			return ErrorCode.DB_ERROR;

		sumSleepRecordingsToNightlyRec(cursor,nightlyRec);
        cursor.close();
		
		int startOffsetAdj;
		int endOffsetAdj;
		// BLT looks up an offset from the slot closest to each edge, so start and end can shift by
		// different amounts. HLT shifts both edges by the host offset, and any other mode uses
		// zero. For example, with HLT and a host offset of 3600, a start of 86400 becomes 82800.
		if (this.timeMode == TimeZoneAbbrev.BLT)
		{
			startOffsetAdj = this.activityStore.gmtFromSlotClosestToTime(ep.start,true);
			endOffsetAdj = this.activityStore.gmtFromSlotClosestToTime(ep.end,true);
			ep.start -= startOffsetAdj;
			ep.end   -= endOffsetAdj;
		}
		else if (this.timeMode == TimeZoneAbbrev.HLT)
		{
			startOffsetAdj = endOffsetAdj = TimeUtils.hostGmtOffset();
			ep.start -= startOffsetAdj;
			ep.end   -= endOffsetAdj;
		}
		else
			startOffsetAdj = endOffsetAdj = 0;
		setupHeader(1,ep,startOffsetAdj,endOffsetAdj,nightlyRec.header);

		scoreSleepDay(nightlyRec);

		return ErrorCode.NOERR;
    }

    /**
     * Given a recording instance, get all the nightly summary info from that recording.
     */
    public ErrorCode make( Recording rec, NightlySleepSummary nightlyRec)
	{
		if (nightlyRec == null)
			return ErrorCode.PARAM_ERR;

		// A one-element array serves as an accumulator that sumSleepRecordingToNightlyRec adds
		// this recording's time-to-sleep into.
		int timeToSleep[] = new int[1];
		nightlyRec.reset();
		SlotCursor slotCursor = rec.slots();
		if(slotCursor == null)
			return ErrorCode.DB_ERROR;

		sumSleepRecordingToNightlyRec(rec,slotCursor,nightlyRec,timeToSleep);
		slotCursor.close();
		// With the count fixed at 1, the average time to sleep is just this recording's own value,
		// so no division is needed.
		nightlyRec.totalSleepRecordings = 1;
		nightlyRec.totalSleepSeconds = nightlyRec.totalSecondsDeep + nightlyRec.totalSecondsLight;
		nightlyRec.averageTimeToSleepSeconds = timeToSleep[0];
		// The header uses the recording's own start, end and offsets instead of a calendar-day
		// window.
		setupHeader(1,new EpochPeriod(rec.getTimestampStart(),rec.getTimestampEnd()),rec.utOffsetStart(),rec.utOffsetEnd(),nightlyRec.header);

		scoreSleepDay(nightlyRec);

		return ErrorCode.NOERR;
	}

    /**
     * Using a cursor returned from getCursorFor() cycle through it copying all the recordings to an array.
     */
    public Recording[] getRecordings( AggregateTotals totals)
    {
        // Passing null makes getCursorFor allocate a window that is then thrown away.
        RecordingCursor orgCursor = getCursorFor(this.year,this.month,
											     this.day,this.timeMode,this.naps,null);
        if(orgCursor == null)
            return null;

        if (totals != null)
			totals.copyFrom(orgCursor.totals());
        // The array is sized from the cursor count, and i advances only while moveToNext succeeds.
        Recording []recs = new Recording[orgCursor.getCount()];
        for (int i = 0; orgCursor.moveToNext(); ++i)
		{
            recs[i] = orgCursor.recording();
        }
        orgCursor.close();

        return recs;
    }
	
	public TimeZoneAbbrev timeMode()
	{
		return this.timeMode;
	}

	public ErrorCode oldestSleepDate(TimeZoneAbbrev tm, YesNoOnly napsParm, int []outDate)
    {
        ActivityDatabase db = this.activityStore.db();
		if(db == null)
            return ErrorCode.DB_ERROR;

		String oldSQL = oldNewSelect(tm,true,true) + oldNewSuffixSleep(napsParm);

		// A zero result is treated as meaning no matching recording, and the code falls back to
		// today for the mode.
		long timestamp = db.longForQuery(oldSQL);
		if (timestamp == 0)
        	timestamp = todayForMode(tm);
		long previousMidnight = TimeUtils.previousMidnight((int)timestamp,0);
		returnYMD((int)previousMidnight,outDate);
		return ErrorCode.NOERR;
    }

	public ErrorCode mostRecentSleepDate(TimeZoneAbbrev tm, YesNoOnly napsParm, int []outDate)
    {
        ActivityDatabase db = this.activityStore.db();
		if(db == null)
            return ErrorCode.DB_ERROR;

		String oldSQL = oldNewSelect(tm,false,true) + oldNewSuffixSleep(napsParm);

		long timestamp = db.longForQuery(oldSQL, null);
		if (timestamp == 0)
			timestamp = todayForMode(tm);
		timestamp = TimeUtils.previousMidnight((int)timestamp,0);
		returnYMD((int)timestamp,outDate);
		return ErrorCode.NOERR;
    }
	
	RecordingCursor getCursorFor(int y, int m, int d,
							   TimeZoneAbbrev tm, YesNoOnly naps,
							   EpochPeriod epOut )
	{
		boolean fitTi = false;

		if(epOut == null)
			epOut = new EpochPeriod(0,0);

		// ts is the epoch of the requested day's midnight, as given by epochFor.
		int ts = epochFor(y,m,d);

		long start;
		long end;
		// UTC and BLT both query [ts, ts+86400), and the window's end is stored inclusively as
		// ts+86399. Only BLT sets fitTi for getRecordings.
		if(tm == TimeZoneAbbrev.UTC || tm == TimeZoneAbbrev.BLT)
		{
			int dur = 24*3600;

			start = ts;
			end = ts + dur;
			epOut.start = ts;
			epOut.end = ts + dur - 1;
			fitTi = (tm == TimeZoneAbbrev.BLT);
		}
		else
		{
			// For HLT, the query start moves earlier by the host offset so that it covers the
			// host's day, while epOut keeps the unshifted ts; make applies the shift afterwards.
			// With an offset of 3600 and ts of 86400, the query runs from 82800 to 169200. Any
			// other mode queries 0 to 0.
			if(tm == TimeZoneAbbrev.HLT)
			{
				int hostGmtOffset = TimeUtils.hostGmtOffset();
				start = ts - hostGmtOffset;
				end = start + 24*3600;
				epOut.start = ts;    // this is a query period we want over host time, so
				epOut.end = epOut.start + 24*3600 - 1;  // no adjustment here.
			}
			else
				start = end = 0;
		}

		ArrayList<RecordingType> t = new ArrayList<RecordingType>(2);
		// ONLY selects naps, NO selects sleep and YES selects both. Any other value, including
		// null, throws AssertionError.
		if (naps == YesNoOnly.ONLY)
			t.add(RecordingType.NAP);
		else if (naps == YesNoOnly.NO)
			t.add(RecordingType.SLEEP);
		else if (naps == YesNoOnly.YES)
		{
			t.add(RecordingType.SLEEP);
			t.add(RecordingType.NAP);
		}
		else
			throw new AssertionError();
		// Both finished recordings and recordings still in progress are fetched.
		ArrayList<RecordingState> rs = new ArrayList<RecordingState>(1);
		rs.add(RecordingState.FINISHED);
		rs.add(RecordingState.IN_PROGRESS);
		RecordingStore rStore = this.activityStore.recordingStore();
		return rStore.getRecordings(t, start, end, Integer.MAX_VALUE,0,true,fitTi, RecordingFlags.DEFAULT_FETCH, rs, 0,0, false, 0, null, false);
	}

    /*
     * This is an extra computation step that takes the nightlySleep objRef and adds dependant data to it.
     * Specifically:
     *   totalSleepRecordings - the number of recordings in the cursor
     *   averageTimeToSleepSeconds - totalToSleep / totalSleepRecordings
     *   totalSleepSeconds - totalSecondsDeep + totalSecondsLight   */
    void sumSleepRecordingsToNightlyRec( RecordingCursor cursor, NightlySleepSummary nightlyRec)
	{
		int []timeToSleep = new int[1];
		// The count is taken before iterating, so a recording whose slots() is null still counts
		// towards the divisor of the average.
		int totalRecordings = cursor.getCount();
		while (cursor.moveToNext())
		{
			Recording rec = cursor.recording();
			SlotCursor sc = rec.slots();
			if ( sc != null)
			{
				sumSleepRecordingToNightlyRec(rec,sc,nightlyRec,timeToSleep);
	            sc.close();
			}
		}
        nightlyRec.totalSleepRecordings = totalRecordings;
        nightlyRec.totalSleepSeconds = nightlyRec.totalSecondsDeep + nightlyRec.totalSecondsLight;
        // Integer division truncates: two recordings with times to sleep of 600 and 901 give
        // 1501/2 = 750. A cursor with no recordings yields 0 rather than dividing by zero.
        nightlyRec.averageTimeToSleepSeconds = (totalRecordings != 0 ? timeToSleep[0]/totalRecordings : 0);
	}

    /*
     * For a single sleep recording, specified by 'rec' move the secondsDeep, secondsLight, timeToSleep
     * and secondsAwake into the summary and increment the transitions
     */
    void sumSleepRecordingToNightlyRec( Recording rec, SlotCursor slots, NightlySleepSummary srec, int []timeToSleep)
	{
		// The cast requires every recording here to be a SleepRecording; any other type throws
		// ClassCastException. The totals come from values stored on the recording.
		SleepRecording sRec = (SleepRecording)rec;
		srec.totalSecondsLight += sRec.getSecsLight();
        srec.totalSecondsDeep += sRec.getSecsDeep();
        srec.totalSecondsAwake += sRec.getSecsAwake();
		timeToSleep[0] += sRec.getTimeToSleep();
		srec.deepToLightTransitions += sRec.getDeepToLight();
		srec.lightToDeepTransitions += sRec.getLightToDeep();
		srec.sleepToAwakeTransitions += sRec.getSleepToAwake();
		srec.awakeToSleepTransitions += sRec.getAwakeToSleep();
	}

	String oldNewSuffixSleep( YesNoOnly naps)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("FROM TRecording");
        sb.append(" ");

		// With ONLY or NO this produces eType=value. Any other nap value, including null, produces
		// eType IN (nap,sleep).
		sb.append("WHERE eType");
		if (naps == YesNoOnly.ONLY)
		{
			sb.append('=');
			sb.append(RecordingType.NAP.value());
		}
		else if (naps == YesNoOnly.NO)
		{
			sb.append('=');
			sb.append(RecordingType.SLEEP.value());
		}
		else
		{
			sb.append(" IN (");
			sb.append(RecordingType.NAP.value());
			sb.append(',');
			sb.append(RecordingType.SLEEP.value());
			sb.append(')');
		}
		// Rows with a nonzero eDeleteState or bRedundantForTime are left out of the oldest and
		// most recent lookups.
		sb.append(" AND eDeleteState=0 ");
        sb.append("AND bRedundantForTime=0 ");

		return sb.toString();
	}

	void scoreSleepDay(NightlySleepSummary nightlyRec)
	{
	}
}
