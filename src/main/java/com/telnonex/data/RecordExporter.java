package com.telnonex.data;

import com.telnonex.common.ErrorCode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Base for exporters. It holds one date range per data type, flag bits and an output buffer, and
 * its setters return this for chaining. Once an error is recorded, the date setters do nothing and
 * the get_ methods return null until clear() runs.
 */
public abstract class RecordExporter
{
    // Date ranges (start and end) used to query slots (S), workouts (W) and sleep (Z).
	protected Calendar m_dateSS;
	protected Calendar m_dateSE;
	protected Calendar m_dateWS;
	protected Calendar m_dateWE;
	protected Calendar m_dateZS;
	protected Calendar m_dateZE;    
    protected StringBuilder m_str;
    protected ActivityStore2 m_asi;
    protected ErrorCode m_nError;
    protected int m_nFlags;
    
    protected final static int kExcludeEmpties = 1 << 0; // if set then include days w/o data
    protected final static int kTimeModeHybrid = 1 << 1; // use hlt for today, blt other days
    protected final static int kTimeModeBLT = 1 << 2;    // use blt for all days
    protected final static int kTimeModeHLT = 1 << 3;    // use hlt for all days
    /**
     * Cleared by the timeMode setters before each sets its own bit.
     */
    protected final static int kTimeModeBits = (kTimeModeHybrid | kTimeModeBLT);
    
    /**
     * Resets flags and date ranges and clears any error state.
     * 
     * @return success
     */
    public boolean clear()
    {
    	m_nError = ErrorCode.NOERR;
    	// The flags must be reset before reset_date_ranges(), because the slot range depends on
    	// the time mode.
    	this.m_nFlags = kTimeModeHybrid;
    	// Drops any output already built.
    	m_str.setLength(0);
    	
    	return reset_date_ranges(); // set up date ranges
    }
    
    /**
     * Constructor for common data.
     */
    public RecordExporter(ActivityStore2 asi)
    {
    	m_asi = asi;
        m_dateSS = Calendar.getInstance();
        m_dateSE = Calendar.getInstance();
        m_dateWS = Calendar.getInstance();
        m_dateWE = Calendar.getInstance();
        m_dateZS = Calendar.getInstance();
        m_dateZE = Calendar.getInstance();
        m_str = new StringBuilder();
        m_nError = ErrorCode.NOERR;
        // The time mode is set before reset_date_ranges() because the slot range reads it.
        m_nFlags = kTimeModeHybrid;
        reset_date_ranges();
    }

    /**
     * Subclasses must provide exportActivity() to process the activity data for the selected
     * date range and time mode, using get_activity_to_export_() to get the data.
     * 
     * @return this
     */
    public abstract RecordExporter exportActivity();
    
    /**
     * Subclasses must provide exportSleep() to process the sleep data for the selected
     * date range, using get_sleep_recordings_to_export_() to get the data.
     * @return this
     */
    public abstract RecordExporter exportSleep();

    /**
     * Subclasses must provide exportWorkouts() to process the workouts for the selected
     * date range, using get_workout_recordings_to_export_() to get the data.
     * @return this
     */
    public abstract RecordExporter exportWorkouts();

    /**
     * Subclasses must provide exportAll() to process all appropriate types of data for the selected
     * date ranges and time mode.
     * @return this
     */
    public abstract RecordExporter exportAll();
    
    /**
     * Set start date of time slots to process for activity.
     * @param year
     * @param month 1..12
     * @param day 1..31
     * @see startDateSlots(Calendar c);
     */
    public RecordExporter startDateSlots(int year, int month, int day) { return startDateSlots(new GregorianCalendar(year, month - 1, day, 0, 0)); }
    
    /**
     * Set start date of time slots to process for activity.
     * @param c
     * @see startDateSlots(int, int, int);
     */
    public RecordExporter startDateSlots(Calendar c) { if (ok()) {  this.m_dateSS = c; } return this; }
    
    /**
     * Set end date of time slots to process for activity.
     * @param year
     * @param month 1..12
     * @param day 1..31
     * @see endDateSlots(Calendar c);
     */
    public RecordExporter endDateSlots(int year, int month, int day) { return endDateSlots(new GregorianCalendar(year, month - 1, day, 23, 59, 59)); }
    
    /**
     * Set end date of time slots to process for activity.
     * @param c
     * @see endDateSlots(int, int, int);
     */
    public RecordExporter endDateSlots(Calendar c) { if (ok()) this.m_dateSE = c; return this; }
    
    /**
     * Set start date of workouts to process.
     * @param year
     * @param month 1..12
     * @param day 1..31
     * @see startDateWorkouts(Calendar c);
     */
    public RecordExporter startDateWorkouts(int year, int month, int day) { return startDateWorkouts(new GregorianCalendar(year, month - 1, day, 0, 0)); }
    
    /**
     * Set start date of workouts to process.
     * @param c
     * @see startDateWorkouts(int, int, int);
     */
    public RecordExporter startDateWorkouts(Calendar c) { if (ok()) m_dateWS = c; return this; }
    
    /**
     * Set end date of workouts to process.
     * @param year
     * @param month 1..12
     * @param day 1..31
     * @see endDateWorkouts(Calendar c);
     */
    public RecordExporter endDateWorkouts(int year, int month, int day) { return endDateWorkouts(new GregorianCalendar(year, month - 1, day, 23, 59, 59)); }
    
    /**
     * Set end date of workouts to process.
     * @param c
     * @see endDateWorkouts(int, int, int);
     */
    public RecordExporter endDateWorkouts(Calendar c) { if (ok()) m_dateWE = c; return this; }

    /**
     * Set start date of sleep periods to process.
     * @param year
     * @param month 1..12
     * @param day 1..31
     * @see startDateSleep(Calendar c);
     */
    public RecordExporter startDateSleep(int year, int month, int day) { return startDateSleep(new GregorianCalendar(year, month - 1, day, 0, 0)); }

    /**
     * Set start date of sleep periods to process.
     * @param c
     * @see startDateSleep(int, int, int);
     */
    public RecordExporter startDateSleep(Calendar c) { if (ok()) m_dateZS = c; return this; }

    /**
     * Set end date of sleep periods to process.
     * @param year
     * @param month 1..12
     * @param day 1..31
     * @see endDateSleep(Calendar c);
     */
    public RecordExporter endDateSleep(int year, int month, int day) { return endDateSleep(new GregorianCalendar(year, month - 1, day, 23, 59, 59)); }

    /**
     * Set end date of sleep periods to process.
     * @param c
     * @see endDateSleep(int, int, int);
     */
    public RecordExporter endDateSleep(Calendar c) { if (ok()) m_dateZE = c; return this; }
    
    /**
     * Call this to use the date of the given calendar as the starting date of the sleep, workout
     * and slot dates.
     * @param c 
     * @see startDateAll(y, m, d);
     */
    public RecordExporter startDateAll(Calendar c) { startDateAll(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)); return this; }
    
    /**
     * Call this to use the given year, month(1-12), and day(1-31) for the starting date of the sleep, workout
     * and slot dates.
     * @see startDateAll(Calendar c);
     */
    public RecordExporter startDateAll(int year, int month, int day)
    {
        // Starts land at 00:00 and ends at 23:59:59 of the given day, so a one-day range covers
        // the whole day. The int setters pass month - 1 because Calendar months count from 0. Each
        // call is skipped once an error is recorded.
        startDateSlots(year, month, day);
        startDateWorkouts(year, month, day);
        startDateSleep(year, month, day);
        return this;
    }
    
    /**
     * Call this to use the date of the given calendar as the ending date of the sleep, workout
     * and slot dates.
     * @param c 
     * @see endDateAll(y, m, d);
     */
    public RecordExporter endDateAll(Calendar c) { endDateAll(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)); return this; }
    
    /**
     * Call this to use the given year, month(1-12), and day(1-31) for the ending date of the sleep, workout
     * and slot dates.
     * @see endDateAll(Calendar c);
     */
    public RecordExporter endDateAll(int year, int month, int day)
    {
        // Ends at 23:59:59, so the whole given day is included.
        endDateSlots(year, month, day);
        endDateWorkouts(year, month, day);
        endDateSleep(year, month, day);
        return this;
    }
    
    /**
     * Set to include empty days when data are exported.
     */
    public RecordExporter includeEmptyDays() { this.m_nFlags |= kExcludeEmpties; return this; }
    
    /**
     * Set to exclude empty days when data are exported.
     */
    public RecordExporter excludeEmptyDays()
    {
        this.m_nFlags &= ~kExcludeEmpties;
        return this;
    }
    
    /**
     * Use HLT for the current day and BLT for all previous days.
     */
    public RecordExporter timeModeHybrid()
    {
        m_nFlags &= ~kTimeModeBits;
        m_nFlags |= kTimeModeHybrid;
        return this;
    }

    /**
     * Use BLT for all days.
     */
    public RecordExporter timeModeBLT()
    {
        m_nFlags &= ~kTimeModeBits;
        m_nFlags |= kTimeModeBLT;
        return this;
    }

    /**
     * Use HLT for all days.
     */
    public RecordExporter timeModeHLT()
    {
    	m_nFlags &= ~kTimeModeBits;
        m_nFlags |= kTimeModeHLT;
        return this;
    }

    /**
     * Returns the data prepared and formatted as per date range and time mode chosen.
     */
    public String getResult() { return m_str.toString(); }
    
    /**
     * Returns true if no errors occurred. {@link errorCode} describes last error.
     */
    public boolean ok() { return m_nError == ErrorCode.NOERR; }
    
    /**
     * Returns details of last error.
     */
    public ErrorCode errorCode() { return m_nError; }

    /**
     * Return consistency, sanity of the date (per day not minutes) ranges specified.
     * @return true if start <= end for slots and workouts, sleep ranges
     */
    protected boolean slot_range_ok_() { return m_dateSS.compareTo(m_dateSE) <= 0; }
    protected boolean workout_range_ok_() { return m_dateWS.compareTo(m_dateWE) <= 0; }
    protected boolean sleep_range_ok_() { return m_dateZS.compareTo(m_dateZE) <= 0; }
    /**
     * True when kExcludeEmpties is set, which is what includeEmptyDays() does.
     */
    protected boolean want_empties_() { return 0 != (this.m_nFlags & kExcludeEmpties); }
    protected boolean time_mode_hybrid_() { return 0 != (this.m_nFlags & kTimeModeHybrid); }
    protected boolean time_mode_BLT_() { return 0 != (this.m_nFlags & kTimeModeBLT); }
    protected boolean time_mode_HLT_() { return 0 != (this.m_nFlags & kTimeModeHLT); }
    
    
    /**
     * Return {@link Recording}s of {@link RecordingType#TIMED} for the workout date range,
     * or null on error or an empty range.
     * @return list of {@link Recording}s
     */
    protected ArrayList<Recording> get_workout_recordings_to_export_()
    {
    	// An inverted range returns null without setting an error.
    	if (!ok() || m_dateWS.compareTo(m_dateWE) > 0) {
    		return null;
    	}
    	else {
    		ArrayList<RecordingType> list = new ArrayList<RecordingType>(1);
    		list.add(RecordingType.TIMED);
	        // The store takes epoch seconds, so milliseconds are divided by 1000.
	        RecordingCursor rc = m_asi.recordingStore().getRecordings(list, m_dateWS.getTimeInMillis() / 1000, 
	                m_dateWE.getTimeInMillis() / 1000); 
	        if (rc == null) {
	            // A null cursor is recorded as an error, which also blocks later exports until
	            // clear().
	            m_nError = ErrorCode.DB_ERROR;
	            return null;
	        }
	        else {
	        	return rc.vector();
	        }
    	}
    }

    /**
     * Return a {@link NightlySleepSummary} for each sleep and nap recording in the sleep date range,
     * or null on error or an empty range.
     */
    protected ArrayList<NightlySleepSummary>get_sleep_recordings_to_export_()
    {
        if (!ok() || m_dateZS.compareTo(m_dateZE) > 0) {
        	return null;
        }
        else {
    		ArrayList<RecordingType> list = new ArrayList<RecordingType>(2);
    		list.add(RecordingType.SLEEP);
    		list.add(RecordingType.NAP);
            RecordingCursor rc = m_asi.recordingStore().getRecordings(
        		list,
                m_dateZS.getTimeInMillis() / 1000, 
                m_dateZE.getTimeInMillis() / 1000);
            if (rc == null) {
                m_nError = ErrorCode.DB_ERROR;
                return null;
            }
            SleepDayReport sdr = null;
            NightlySleepSummary nss = null;
            Recording r = null;
            ArrayList<NightlySleepSummary> sleeps = new ArrayList<NightlySleepSummary>();
            while (rc.moveToNext()) {
                r = rc.recording();
                // A null or failed recording ends the scan, and the recordings after it are not
                // read.
                if (r == null || !r.ok()) break;
                // A new report and summary are made for each recording, so every list entry is its
                // own object.
                sdr = SleepDayReport.create(m_asi);
                nss = new NightlySleepSummary();
                // Recordings whose report fails are skipped without setting an error.
                if (sdr.make(r, nss) == ErrorCode.NOERR) {
                    sleeps.add(nss);
                }
            }
            return sleeps;
        }
    }
    
    /**
     * Return all {@link ActivitySummary} for all local days between
     * m_dateSS, m_dateSE inclusive.
     * 
     * @return list of {@link ActivitySummary}, one per day
     */
    protected ArrayList<ActivitySummary> get_activity_to_export_()
    {
        // Walks m_dateSS forward one day at a time. After a full run the slot start lies past the
        // end, so a second call returns null until the start is set again. The Calendar passed to
        // startDateSlots(Calendar) is the object that moves.
        if (!ok() || m_dateSS.compareTo(m_dateSE) > 0) {
        	return null;
        }
        else {
	        ArrayList<ActivitySummary> actums = new ArrayList<ActivitySummary>();
	        ActivitySummary actum = null;
	        
	        if (time_mode_hybrid_()) {
	            while (m_dateSS.compareTo(m_dateSE) <= 0) { 
	                actum = new ActivitySummary();
	                // Hybrid mode reads today in HLT and every other day in BLT.
	                if (calIsToday(m_dateSS)) {
	                	// Calendar months count from 0, so the reader is passed 1 to 12.
	                	m_nError = DayActivityReader.create(m_asi, 
	                			m_dateSS.get(Calendar.YEAR), 
	                			m_dateSS.get(Calendar.MONTH) + 1, 
	                			m_dateSS.get(Calendar.DATE), 
								TimeZoneAbbrev.HLT)
	                    .make(actum);
	                }
	                else {
	                	m_nError = DayActivityReader.create(m_asi,
	                			m_dateSS.get(Calendar.YEAR), 
	                			m_dateSS.get(Calendar.MONTH) + 1, 
	                			m_dateSS.get(Calendar.DATE), 
								TimeZoneAbbrev.BLT
	                			)
	                    .make(actum);
	                }
	                // On failure the days read so far are returned, and m_nError keeps the
	                // failure, so later exports return null.
	                if (m_nError != ErrorCode.NOERR) return actums;
	                actums.add(actum);
	                m_dateSS.add(Calendar.DAY_OF_YEAR, 1);
	            }
	        }
	        else {
	            // Any mode without the BLT bit uses HLT.
	            TimeZoneAbbrev zTime =
	            		time_mode_BLT_() ? TimeZoneAbbrev.BLT : TimeZoneAbbrev.HLT;
	            while (m_dateSS.compareTo(m_dateSE) <= 0) { 
	                actum = new ActivitySummary();
	                m_nError = DayActivityReader.create(m_asi, 
	                		m_dateSS.get(Calendar.YEAR), 
	                		m_dateSS.get(Calendar.MONTH) + 1, 
	                		m_dateSS.get(Calendar.DATE), 
							zTime
	                		)
	                    .make(actum);
	                if (m_nError != ErrorCode.NOERR) break;
	                actums.add(actum);
	                m_dateSS.add(Calendar.DAY_OF_YEAR, 1);
	            }
	        }
	        return actums;
        }
    }
    
    // Sets each date range to span the stored data; without data, to the previous midnight.
    private boolean reset_date_ranges()
    {
        int nFirst = 0;
        int nLast = 0;
        ActivityDatabase db = m_asi.db();
        // Only finished, undeleted SLEEP recordings bound the sleep range; naps are not counted
        // here.
        String[] nights = new String[] {
                String.valueOf(RecordingType.SLEEP.value()),
                String.valueOf(RecordingState.FINISHED.value()),
                String.valueOf(DeleteState.NOT_DELETED.value()) };

        nFirst = db.intForQuery("TRecording", "min(tTimeBLTStart)",
                "eType=? AND eState=? AND eDeleteState=?", nights);
        // A result of 0 is taken as no data. The range then collapses to the host's previous
        // midnight, so start equals end and the range check still passes.
        if (nFirst == 0) {
            nFirst = TimeUtils.previousMidnight((int) TimeUtils.time(),
                    TimeUtils.hostGmtOffset());
            // Cast to long before multiplying: 1,700,000,000 s * 1000 overflows int.
            m_dateZS.setTimeInMillis((long) nFirst * 1000);
        }
        else {
            // Truncated with offset 0; the host offset is applied only when there is no data.
            nFirst = TimeUtils.previousMidnight(nFirst, 0);
            m_dateZS.setTimeInMillis((long) nFirst * 1000);
        }
        nLast = db.intForQuery("TRecording", "max(tTimeBLTEnd)",
                "eType=? AND eState=? AND eDeleteState=?", nights);
        if (nLast == 0) {
            nLast = TimeUtils.previousMidnight((int) TimeUtils.time(),
                    TimeUtils.hostGmtOffset());
            m_dateZE.setTimeInMillis((long) nLast * 1000);
        }
        else {
            nLast = TimeUtils.previousMidnight(nLast, 0);
            m_dateZE.setTimeInMillis((long) nLast * 1000);
            // One day past the midnight before the last end, so a recording ending at 07:00 on the
            // 5th gives a range ending at 00:00 on the 6th.
            m_dateZE.add(Calendar.DAY_OF_YEAR, 1);
        }

        
        String[] workouts = new String[] {
                String.valueOf(RecordingType.TIMED.value()),
                String.valueOf(RecordingState.FINISHED.value()),
                String.valueOf(DeleteState.NOT_DELETED.value()) };

        nFirst = db.intForQuery("TRecording", "min(tTimeBLTStart)",
            "eType=? AND eState=? AND eDeleteState=?", workouts);
        if (nFirst == 0) {
            nFirst = TimeUtils.previousMidnight((int) TimeUtils.time(),
                    TimeUtils.hostGmtOffset());
            m_dateWS.setTimeInMillis((long) nFirst * 1000);
        }
        else {
            nFirst = TimeUtils.previousMidnight(nFirst, 0);
            m_dateWS.setTimeInMillis((long) nFirst * 1000);
        }
        nLast = db.intForQuery("TRecording", "max(tTimeBLTEnd)",
                "eType=? AND eState=? AND eDeleteState=?", workouts);
        if (nLast == 0) {
            nLast = TimeUtils.previousMidnight((int) TimeUtils.time(),
                    TimeUtils.hostGmtOffset());
            m_dateWE.setTimeInMillis((long) nLast * 1000);
        }
        else {
            nLast = TimeUtils.previousMidnight(nLast, 0);
            m_dateWE.setTimeInMillis((long) nLast * 1000);
            m_dateWE.add(Calendar.DAY_OF_YEAR, 1);
        }
        
        String[] sections = new String [] {
                String.valueOf(SlotType.MONITOR.value()) };
        // Slot times are shifted by a GMT offset but not truncated to midnight, so the slot range
        // starts and ends at the exact slot times.
        nFirst = db.intForQuery("TSlot", "min(tTimestamp)",
                "eSlotType=? AND bRedundantForTime=0", sections);
        if (nFirst == 0) {
            nFirst = TimeUtils.previousMidnight((int) TimeUtils.time(),
                    TimeUtils.hostGmtOffset());
            m_dateSS.setTimeInMillis((long) nFirst * 1000);
        }
        else {
            // The offset follows the current time mode, which must be set before this runs. The
            // host offset is used for HLT, or for today in hybrid mode; otherwise the offset
            // recorded near that slot is used.
            if (time_mode_HLT_() || (timeIsToday(nFirst) && time_mode_hybrid_()))
            {
                nFirst += TimeUtils.hostGmtOffset();
            } else {
                nFirst += m_asi.gmtFromSlotClosestToTime(nFirst, false);
            }
            m_dateSS.setTimeInMillis((long) nFirst * 1000);
        }
        nLast = db.intForQuery("TSlot", "max(tTimestamp)",
                "eSlotType=? AND bRedundantForTime=0", sections);
        if (nLast == 0) {
            nLast = TimeUtils.previousMidnight((int) TimeUtils.time(),
                    TimeUtils.hostGmtOffset());
            m_dateSE.setTimeInMillis((long) nLast * 1000);
        }
        else {
            if (time_mode_HLT_() || (timeIsToday(nLast) && time_mode_hybrid_()))
            {
                nLast += TimeUtils.hostGmtOffset();
            } else {
                nLast += m_asi.gmtFromSlotClosestToTime(nLast, false);
            }
            m_dateSE.setTimeInMillis((long) nLast * 1000);
        }
        // Always true, so clear() always reports success.
        return true;
    }
    
    /**
     * The calendar is built in the default zone, so today is judged in host time.
     */
    private boolean timeIsToday(int time)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis((long) time * 1000);
        return calIsToday(c);
    }
    
    /**
     * Compares era, year, month and date only, ignoring the time of day; c's fields are read in
     * its own zone.
     */
    private boolean calIsToday(Calendar c)
    {
        Calendar d = Calendar.getInstance();
        return c.get(Calendar.ERA) == d.get(Calendar.ERA)
                && c.get(Calendar.YEAR) == d.get(Calendar.YEAR)
                && c.get(Calendar.MONTH) == d.get(Calendar.MONTH) &&
                c.get(Calendar.DATE) == d.get(Calendar.DATE);
    }
}
