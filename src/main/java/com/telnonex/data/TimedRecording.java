/*
 * Recording subtype for timed sessions that adds distance, active time, steps, calories, an
 * activity summary and calibration state. Rows load through the _R column aliases and the join
 * that static_initializer adds to Recording's, and save through getDerivedContentValues into
 * TRecordingTimed. While the recording is in progress, snapshot and forceCloseSelf take the end
 * time and totals from its stored slots and cap the duration at 12 hours. close applies the final
 * stats and then rescales the slots to match them. Histogram rows load lazily and stay cached
 * until clear.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class TimedRecording extends Recording
{
    private double distanceM;
    private int activeTimeS;
    private int steps;
    private int activityTypeSummary;
    private double kcals;
    private boolean canUseToCalibrate;
    private boolean useToCalibrate;
    private double calibratedDistanceM;
    /**
     * Starts as UNDEFINED and goes back to it on clear; saved as its value() code and read back
     * with CalibrationMode.fromValue.
     */
    private CalibrationMode calState =  CalibrationMode.UNDEFINED;

    public double getDistanceM ( ) { return distanceM; }

    void setDistanceM ( double d ) { distanceM = d; }

    public int getSteps ( ) { return steps; }

    public void setActivityTypeSummary ( int v ) { activityTypeSummary = v; }

    public int getActivityTypeSummary ( ) { return activityTypeSummary; }

    void setSteps ( int s ) { steps = s; }

    public double getKcals ( ) { return kcals; }

    public void setKcals ( double d ) { kcals = d; }

    public int getActiveTime ( ) { return activeTimeS; }

    void setActiveTime ( int t ) { activeTimeS = t; }

    public boolean getCanUseToCalibrate ( ) { return canUseToCalibrate; }

    public void setCanUseToCalibrate ( boolean fUse ) { canUseToCalibrate = fUse; }

    public boolean getUseToCalibrate ( ) { return useToCalibrate; }

    public void setUseToCalibrate ( ) { useToCalibrate = true; }

    public void clearUseToCalibrate ( ) { useToCalibrate = false; }

    public double getCalibratedDistanceM ( ) { return calibratedDistanceM; }

    /**
     * Also sets the pending flag from the value: 1500.0 marks calibration as pending and 0.0
     * clears it. The flag is saved as bCalibrationPending.
     */
    public void setCalibratedDistanceM ( double d )
    {
        calibratedDistanceM = d;
        useToCalibrate = d != 0.0;
    }

    public CalibrationMode getCalState ( ) { return calState; }

    void setCalState ( CalibrationMode state ) { calState = state; }

    /**
     * Null when there is no slot cursor; forceCloseSelf treats that as an empty list.
     */
    ArrayList<RecordingSlot> slotArray ( )
    {
        SlotCursor slots = slots();
        return slots != null ? slots.vectorRec() : null;
    }

    /**
     * Lazy cache of histogram rows; an empty list means not yet loaded.
     */
    private ArrayList<RecordingHistogram> histogram = new ArrayList<RecordingHistogram>();

    public ArrayList<RecordingHistogram> getHistogram ( )
    {
        return getHistogram( ActivityStore2.getInstance() );
    }

    /**
     * Queries rows for dbid() only while the cache is empty, so a recording with no stored rows
     * repeats the query on every call. A null cursor leaves the cache empty; otherwise the cursor
     * is closed after all rows are read.
     */
    public ArrayList<RecordingHistogram> getHistogram ( ActivityStore2 store )
    {
        if ( 0 == histogram.size() )
        {
            String sql = RecordingHistogram.select_sql_for_id( dbid() );
            Cursor c = store.db().rawQuery( sql, null );
            if ( c != null )
            {
                histogram.ensureCapacity( c.getCount() );
                while ( c.moveToNext() )
                {
                    histogram.add( new RecordingHistogram( c ) );
                }
                c.close();
            }
        }
        return histogram;
    }

    /**
     * Timestamps are whole seconds. This acts only on a recording in progress. After the base
     * call, the end is set one second past the last slot, so that slot lies inside the span; with
     * no slots the end equals the start. Example: start 1000 and last slot 50000 give end 50001,
     * which is over 43200 and is cut to 44200, so duration is 43200. Distance, active time and
     * steps are then summed again over every slot in the list, while kcals keeps its value.
     */
    @Override
    public void forceCloseSelf ( )
    {
        if ( inProgress() )
        {
            super.forceCloseSelf();

            ArrayList<RecordingSlot> vecSlots = slotArray();
            if ( vecSlots == null )
                vecSlots = new ArrayList<RecordingSlot>();
            if ( vecSlots.size() == 0 )
            {
                timestampEnd = timestampStart;
                gmtOffsetEnd = gmtOffsetStart;
            }
            else
            {
                RecordingSlot slot = vecSlots.get( vecSlots.size() - 1 );
                timestampEnd = slot.getTimestamp() + 1;
                gmtOffsetEnd = slot.utOffset();
            }
            if ( timestampEnd - timestampStart > 12 * 60 * 60 )
                timestampEnd = timestampStart + 12 * 60 * 60;  // 12 hrs max
            duration = (int) (timestampEnd - timestampStart);

            // Reset before summing, so totals set by an earlier snapshot are not counted twice.
            distanceM = 0.0;
            activeTimeS = 0;
            steps = 0;
            for ( RecordingSlot slot : vecSlots )
            {
                distanceM += slot.distanceM();
                activeTimeS += slot.activeTime();
                steps += slot.steps();
            }
        }
        else
        {
            // A recording not in progress is left unchanged and only a warning is logged.
            Log.w( "BKC DEBUG", "Got forceCloseSelf on a recording that wasn't in progress!  State = " + getState() + ", this = " + this );
        }
    }


    /**
     * Applies the closing stats only if the base close succeeds. Returns false when either that
     * close or the slot rescale fails. fAutoClose marks the recording as stopped by the generator.
     */
    public boolean close ( ActivityStore2 store, long timestamp, int gmt_offset, double distance, int active_time, int steps, int activityType, boolean fAutoClose, CalibrationMode calState )
    {
        boolean fReturn = close( store, timestamp, gmt_offset );
        if ( fReturn )
        {
            if ( fAutoClose ) setGenAutoStopped();

            this.distanceM = distance;
            this.activeTimeS = active_time;
            this.steps = steps;
            this.activityTypeSummary = activityType;
            this.calState = calState;

            // Must follow the assignments above, because the rescale compares distanceM and kcals
            // with the slot totals.
            fReturn = fixup_slots_to_match_closing_stats();
        }
        return fReturn;
    }


    /**
     * Also empties the histogram cache, so the next getHistogram reloads from the database.
     */
    @Override
    public void clear ( )
    {
        super.clear();
        distanceM = 0;
        activeTimeS = 0;
        steps = 0;
        kcals = 0;
        canUseToCalibrate = false;
        useToCalibrate = false;
        calibratedDistanceM = 0;
        calState = CalibrationMode.UNDEFINED;
        histogram.clear();
    }


    /**
     * Sets recordingId before the upsert and treats a non-zero result as success. The entry is
     * appended only to a cache that is already loaded. Appending it to an empty cache would make
     * getHistogram treat the cache as loaded and skip the other stored rows.
     */
    public boolean addAndSaveHistogramEntryOn ( RecordingHistogram hist, ActivityStore2 store )
    {
        boolean fReturn = false;
        hist.recordingId = this.dbid();
        long res = store.recordingStore().upsertHistogram( hist );
        fReturn = res != 0L;
        if ( fReturn && histogram.size() > 0 )
        {
            histogram.add( hist );
        }
        return fReturn;
    }

    /**
     * Refreshes a recording in progress from its slot cursor. The end is one second past the last
     * slot, and the totals come from the cursor's summary when it reports ok; kcals is
     * totalKiloCalories plus totalKiloCaloriesRMR. With no slots, the end is the current time and
     * the start offset is reused. Always returns true.
     */
    @Override
    public boolean snapshot ( )
    {
        if ( inProgress() )
        {
            SlotCursor slots = slots();
            if ( slots != null && slots.moveToLast() )
            {
                Slot slot = slots.slot();
                timestampEnd = slot.getTimestamp() + 1;
                gmtOffsetEnd = slot.utOffset();

                // pluck aggregate totals from the cursor
                ActivitySummary4 summary = slots.totals();
                if ( summary != null && summary.ok() )
                {
                    distanceM = summary.totalDistanceM;
                    activeTimeS = (int) summary.totalActiveTime;
                    steps = summary.totalSteps;
                    kcals = summary.totalKiloCalories + summary.totalKiloCaloriesRMR;
                }
            }
            else
            {
                // Milliseconds divided by 1000 give seconds, the unit of the other timestamps.
                long now = System.currentTimeMillis() / 1000;
                timestampEnd = now;
                gmtOffsetEnd = gmtOffsetStart;
            }
            if ( slots != null )
                slots.close();

            // Keeps the duration at least 1 second, so the end never equals or precedes the start.
            if ( timestampEnd <= timestampStart )
                timestampEnd = timestampStart + 1;  // minimum duration

            if ( timestampEnd - timestampStart > 12 * 60 * 60 )
                timestampEnd = timestampStart + 12 * 60 * 60;  // 12 hrs max

            // End plus its offset: end 1000 with gmtOffsetEnd 3600 gives 4600.
            bandLocalTimestampEnd = timestampEnd + gmtOffsetEnd;
            duration = (int) (timestampEnd - timestampStart);
        }

        return true;
    }

    @Override
    String getDerivedTableName ( )
    {
        return "TRecordingTimed";
    }

    /**
     * Booleans are saved as 1 or 0, and useToCalibrate goes to the bCalibrationPending column.
     */
    @Override
    ContentValues getDerivedContentValues ( )
    {
        ContentValues cv = new ContentValues();
        cv.put( "nDistanceM", distanceM );
        cv.put( "nSteps", steps );
        cv.put( "nActivityTypeSummary", activityTypeSummary );
        cv.put( "nKiloCalories", kcals );
        cv.put( "nActiveTimeS", activeTimeS );
        cv.put( "bCanUseToCalibrate", canUseToCalibrate ? 1 : 0 );
        cv.put( "bCalibrationPending", useToCalibrate ? 1 : 0 );
        cv.put( "nCalibratedDistanceM", calibratedDistanceM );
        cv.put( "eCalState", calState.value() );
        return cv;
    }

    /**
     * TSlot rows go first because their ids are found through TSlotActivityDetail. Deleting the
     * detail rows first would leave the subquery empty and the slots in place. Always returns
     * true.
     */
    @Override
    boolean dbReleaseRecordingSlots ( ActivityDatabase db )
    {
        String id = String.valueOf( dbid() );
        String[] args = new String[] { id };
        db.delete( "TSlot", "_id IN (SELECT _slotId FROM TSlotActivityDetail WHERE _recordingId=?)", args );
        db.delete( "TSlotActivityDetail", "_recordingId=?", args );
        db.delete( "TRecordingHistogram", "_recordingId=?", args );

        return true;
    }

    public TimedRecording ( )
    {
        super();
        setType( RecordingType.TIMED );
    }

    /**
     * Reads the _R aliases defined in static_initializer, so the cursor must come from a query
     * built on db_columns().
     */
    public TimedRecording ( Cursor c )
    {
        super( c );
        setType( RecordingType.TIMED );
        distanceM = c.getDouble( c.getColumnIndex( "nDistanceM_R" ) );
        activeTimeS = c.getInt( c.getColumnIndex( "nActiveTimeS_R" ) );
        steps = c.getInt( c.getColumnIndex( "nSteps_R" ) );
        activityTypeSummary = c.getInt( c.getColumnIndex( "nActivityTypeSummary_R" ) );
        kcals = c.getDouble( c.getColumnIndex( "nKiloCalories_R" ) );
        canUseToCalibrate = c.getInt( c.getColumnIndex( "bCanUseToCalibrate_R" ) ) != 0;
        useToCalibrate = c.getInt( c.getColumnIndex( "bCalibrationPending_R" ) ) != 0;
        calibratedDistanceM = c.getDouble( c.getColumnIndex( "nCalibratedDistanceM_R" ) );
        calState = CalibrationMode.fromValue( c.getInt( c.getColumnIndex( "eCalState_R" ) ) );
    }

    public TimedRecording ( TimedRecording rhs )
    {
        assign( rhs );
    }

    private void assign ( TimedRecording rhs )
    {
        super.assign( rhs );
        distanceM = rhs.distanceM;
        activeTimeS = rhs.activeTimeS;
        steps = rhs.steps;
        activityTypeSummary = rhs.activityTypeSummary;
        kcals = rhs.kcals;
        canUseToCalibrate = rhs.canUseToCalibrate;
        useToCalibrate = rhs.useToCalibrate;
        calibratedDistanceM = rhs.calibratedDistanceM;
        calState = rhs.calState;
        // ArrayList.clone is shallow: the entries are shared, but adding to one list leaves the
        // other unchanged.
        histogram = (ArrayList<RecordingHistogram>) rhs.histogram.clone();
    }

    // scale the stepping slots so their totals match the closing distance and calories
    private boolean fixup_slots_to_match_closing_stats ( )
    {
        // Each scale factor is the closing value divided by the current slot total, written as
        // delta / total + 1. Example: slots summing 800 m with a closing distance of 1000 m give
        // delta 200 and scale 1.25, so an 80 m slot becomes 100 m. A zero slot total gives scale
        // 1, leaving that quantity unchanged. Returns true when there is nothing to rescale.
        ActivityStore2 store = ActivityStore2.getInstance();
        SlotCursor slots = slots( store );
        boolean fOk = true;
        if ( slots != null && slots.size() > 0L )
        {
            ActivitySummary4 summary = slots.totals();
            // Exact comparison, so any difference in distance or kcals triggers a rewrite.
            if ( summary != null && summary.ok() && ( distanceM != summary.totalDistanceM || kcals != summary.totalKiloCalories ) )
            {
                double distanceDelta = distanceM - summary.totalDistanceM;
                double kcalsDelta = kcals - summary.totalKiloCalories;
                double distanceScale = summary.totalDistanceM != 0.0 ? distanceDelta / summary.totalDistanceM + 1.0 : 1.0;
                double kcalsScale = summary.totalKiloCalories != 0.0 ? kcalsDelta / summary.totalKiloCalories + 1.0 : 1.0;
                SlotStore slotStore = store.slotStore();
                // All rewrites share one transaction. It is marked successful only if every upsert
                // returns a positive id, and the loop stops at the first failure.
                store.beginTransaction();
                for ( boolean fMore = slots.moveToFirst(); fMore && fOk; fMore = slots.moveToNext() )
                {
                    RecordingSlot slot = slots.slotRec();
                    if ( slot == null || !slot.ok() )
                        throw new AssertionError();

                    // Only slots with steps are rescaled; the others keep their distance and
                    // kcals.
                    if ( slot.steps() != 0 )
                    {
                        slot.setDistanceM( slot.distanceM() * distanceScale );
                        slot.setKcals( slot.kcals() * kcalsScale );
                        fOk = slotStore.upsertSlot( slot ) > 0L;
                    }
                }
                if ( fOk )
                    store.setTransactionSuccessful();
                store.endTransaction();
            }
        }
        if ( slots != null )
            slots.close();
        return fOk;
    }

    /**
     * Builds this class's query parts by cloning Recording's columns, join map and aggregates,
     * then adding the TRecordingTimed entries. Until it runs, the three accessors below return
     * null, and Recording's own parts must already exist when it does.
     */
    static void static_initializer ( )
    {
        s_cols = (ArrayList<String>) Recording.db_columns().clone();
        s_cols.add( "TRecordingTimed.nDistanceM AS nDistanceM_R" );
        s_cols.add( "TRecordingTimed.nSteps AS nSteps_R" );
        s_cols.add( "TRecordingTimed.nActivityTypeSummary AS nActivityTypeSummary_R" );
        s_cols.add( "TRecordingTimed.nKiloCalories AS nKiloCalories_R" );
        s_cols.add( "TRecordingTimed.nActiveTimeS AS nActiveTimeS_R" );
        s_cols.add( "TRecordingTimed.bCanUseToCalibrate AS bCanUseToCalibrate_R" );
        s_cols.add( "TRecordingTimed.bCalibrationPending AS bCalibrationPending_R" );
        s_cols.add( "TRecordingTimed.nCalibratedDistanceM AS nCalibratedDistanceM_R" );
        s_cols.add( "TRecordingTimed.eCalState AS eCalState_R" );

        s_join = (HashMap<String, String>) Recording.db_join_map().clone();
        s_join.put( "TRecordingTimed", "TRecording._id=TRecordingTimed._recordingId" );

        s_aggregates = (ArrayList<String>) Recording.db_aggregates().clone();
        // SQLite total() gives 0.0 rather than NULL when there are no rows, so the collected sums
        // start at zero.
        s_aggregates.add( "total(nDistanceM_R) AS tdm_R" );
        s_aggregates.add( "max(nDistanceM_R) AS tdm_max_R" );
        s_aggregates.add( "total(nSteps_R) AS tsteps_R" );
        s_aggregates.add( "total(nKiloCalories_R) AS tkcal_R" );
        s_aggregates.add( "total(nActiveTimeS_R) AS tatime_R" );
    }

    /**
     * Adds filters by flag bit: 8 requires calibration pending and 0x10 requires
     * bCanUseToCalibrate, so flags 0x18 add both. A null list throws AssertionError.
     */
    static void db_where_for_flags ( ArrayList<String> where, RecordingFlags flags )
    {
        if ( where == null )
            throw new AssertionError();

        if ( (flags.flags & 8) != 0 )
            where.add( "bCalibrationPending=1" );
        if ( (flags.flags & 0x10) != 0 )
            where.add( "bCanUseToCalibrate=1" );
    }

    /**
     * Copies the aggregate aliases from static_initializer into totals and leaves count, set and
     * the time fields as they were. tsteps_R comes from total(), which returns a real, and is read
     * with getInt.
     */
    static void collect_totals ( Cursor c, AggregateTotals totals, RecordingQuery q )
    {
        if ( totals == null )
            throw new AssertionError();

        totals.totalDistanceM = c.getDouble( c.getColumnIndex( "tdm_R" ) );
        totals.longestDistanceM= c.getDouble( c.getColumnIndex( "tdm_max_R" ) );
        totals.totalSteps = c.getInt( c.getColumnIndex( "tsteps_R" ) );
        totals.totalKiloCalories = c.getDouble( c.getColumnIndex( "tkcal_R" ) );
        totals.totalActiveTime = c.getDouble( c.getColumnIndex( "tatime_R" ) );
    }

    /**
     * Returns the shared static list itself, not a copy, so a change to it affects every later
     * query built from it.
     */
    static ArrayList<String> db_columns ( ) { return s_cols; }
    private static ArrayList<String> s_cols;

    static HashMap<String, String> db_join_map ( ) { return s_join; }
    private static HashMap<String, String> s_join;

    static ArrayList<String> db_aggregates ( ) { return s_aggregates; }
    private static ArrayList<String> s_aggregates;
}
