/*
 * Writes user-entered activity into the store as synthetic slot data: a timed recording built from
 * 10-second running slots, a run of 60-second walking monitor slots, or a finished sleep recording
 * with five sleep-stage slots. Each public method rounds its times down to its slot width and
 * looks up the first USER generator, whose ids and priority stamp every row. It writes the rows
 * inside one database transaction and writes the generator back before committing. A step total is
 * split into a whole share per slot plus a remainder spread over evenly spaced slots, and
 * fake_up_slot_act_stuff derives each template slot's distance, active time and kcals from the
 * user's StepCalibrator.
 */
package com.telnonex.bandservice;

import com.telnonex.calibration.StepCalibrator;
import com.telnonex.common.ErrorCode;
import com.telnonex.common.ErrorException;
import com.telnonex.common.SleepStage;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.ActivitySlot;
import com.telnonex.data.ActivityType;
import com.telnonex.data.AerobicProcessor;
import com.telnonex.data.CalibrationMode;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.EpochPeriod;
import com.telnonex.data.EventType;
import com.telnonex.data.GeneratorType;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.Generator;
import com.telnonex.data.MarkerSlot;
import com.telnonex.data.MonitorSlot;
import com.telnonex.data.Recording;
import com.telnonex.data.RecordingSlot;
import com.telnonex.data.RecordingState;
import com.telnonex.data.RecordingStore;
import com.telnonex.data.SleepRecording;
import com.telnonex.data.SleepSlot;
import com.telnonex.data.SlotCursor;
import com.telnonex.data.SlotStore;
import com.telnonex.data.SlotType;
import com.telnonex.data.SummaryCache;
import com.telnonex.data.TimeUtils;
import com.telnonex.data.TimedRecording;
import com.telnonex.logging.Logger2;
import com.telnonex.synchromesh.CalibrationManager;

import java.util.ArrayList;

/**
 * Holds no state beyond the two store handles, so each call reads the USER generator and
 * calibrator afresh.
 */
class ManualRecordingWriter {
    private static final Logger2 log = Logger2.getLogger(ManualRecordingWriter.class);

    /**
     * Used for saveRecording and monitor-slot conflict resolution; it wraps the same store as
     * database when the one-argument constructor is used.
     */
    private DataAccessManager dataAccess;
    private ActivityStore2 database;

    public ManualRecordingWriter(DataAccessManager dataAccess, ActivityStore2 database) {
        this.dataAccess = dataAccess;
        this.database = database;
    }

    /**
     * Builds its own DataAccessManager over the given store, so both fields see the same database.
     */
    public ManualRecordingWriter(ActivityStore2 database) {
        this(new DataAccessManager(database), database);
    }

    /**
     * Returns the committed TimedRecording, or throws ErrorException (PARAM_ERR, OVERLAPPING or
     * DB_ERROR) after logging it; on any failure after beginTransaction the finally block ends the
     * transaction without marking it successful.
     */
    public Recording makeTimedRecording(int start_time, int ut_offset, int stop_time, GeoLocation locn, int steps) throws ErrorException {
        Recording recording = null;
        boolean transaction_is_current = false;

        // Rounds both ends down to a 10-second boundary, e.g. 1234 becomes 1230, so every slot
        // starts on a slot edge.
        start_time -= (start_time%10);
        stop_time -= (stop_time%10);
        int duration = stop_time - start_time;
        int n_slots = duration / 10;
        // Whole steps per slot; the remainder is placed later. Example: 60 s with 20 steps gives 6
        // slots and 3 steps each, leaving 2 over.
        int nominal_steps_per_slot = (n_slots == 0) ? 0 : steps/n_slots;

        try {
            // Rejects zero steps, an empty or reversed range and more than 255 steps in any slot;
            // this also guarantees n_slots is at least 1 for the modulo below.
            if (( steps == 0 ) || (start_time == stop_time )
                || (stop_time < start_time) || (nominal_steps_per_slot > 0x000000FF)) {
                throw new ErrorException(ErrorCode.PARAM_ERR);
            } else {

                Generator user_generator = database.genStore().getFirstOfType(GeneratorType.USER);
                if (user_generator == null || !user_generator.ok()) {
                    throw new ErrorException(ErrorCode.DB_ERROR);
                } else {

                    // A range that already holds 10-second slots from this generator is refused as
                    // OVERLAPPING before anything is written.
                    if( (true==manual_recording_slots_between(user_generator, start_time, stop_time))) {
                        throw new ErrorException(ErrorCode.OVERLAPPING);
                    } else {

                        //so we have no overlap

                        StepCalibrator calibrator = CalibrationManager.getMotionCalibrationForUser(database);
                        if (calibrator == null) {
                            throw new ErrorException(ErrorCode.DB_ERROR);
                        }

                        long user_gen_id = user_generator.dbid();
                        int user_gen_priority = user_generator.priority();
                        RecordingStore recordingstore = database.recordingStore();
                        SlotStore slotstore = database.slotStore();

                        int remaining_extra_steps=0;
                        int so_many_seconds_per_slot=0;
                        int n_seconds_cumul=0;
                        long marker_time = start_time;

                        //first a marker slot at the start

                        MarkerSlot marker = new MarkerSlot();
                        marker.setGeneratorId(user_gen_id);
                        marker.setTimestamp(marker_time);
                        marker.setUtOffset(ut_offset);
                        marker.setLocation(locn);
                        marker.setUserGeneratorPriority(user_gen_priority);
                        marker.setMarkerType(EventType.STOP_WATCH_START);
                        // The marker's unique id is reused as the recording's unique id, tying the
                        // STOP_WATCH_START marker to the recording.
                        marker.setUniqueId(user_generator.incAndGetLastRecId());
                        // The transaction opens only here, so the failures above throw without
                        // touching the database; the flag tells the finally block to end it.
                        database.beginTransaction();
                        transaction_is_current = true;

                        if (slotstore.upsertSlot(marker) > 0) {

                            TimedRecording tr = new TimedRecording();
                            tr.setGeneratorId(user_gen_id);
                            tr.setTimestampStart(start_time);
                            tr.setUtOffsetStart(ut_offset);
                            tr.setUniqueId(marker.getUniqueId());
                            tr.setLocation(locn);
                            tr.setState(RecordingState.IN_PROGRESS);
                            tr.setManuallyCreated();

                            if (recordingstore.upsertRecording(tr) > 0) {
                                tr.dbid();
                                // remaining_extra_steps is always smaller than n_slots, so the
                                // spacing below is at least 1 and spacing times remainder never
                                // exceeds n_slots, which lets every extra step find a slot.
                                remaining_extra_steps = steps%n_slots;
                                if(0==remaining_extra_steps) {
                                    so_many_seconds_per_slot = 0;
                                } else {
                                    so_many_seconds_per_slot = n_slots/remaining_extra_steps;
                                }

                                // Here steps is below n_slots, so the remainder equals steps.
                                // Example: 10 slots and 3 steps give spacing 10/3 = 3, and
                                // one-step slots land at slot offsets 0, 3 and 6.
                                if(nominal_steps_per_slot==0) { // fewer steps than slots: one-step slots spread evenly

                                    RecordingSlot rs = new RecordingSlot();
                                    rs.setGeneratorId(user_generator.dbid());
                                    rs.setUtOffset(ut_offset);
                                    rs.setLocation(locn);
                                    rs.setUserGeneratorPriority(user_generator.priority());
                                    rs.setRecordingId(tr.dbid());
                                    rs.setActivityType(ActivityType.RUNNING);

                                    // One shared template is filled once and copied for each slot,
                                    // so all one-step slots carry identical distance, active time
                                    // and kcals.
                                    fake_up_slot_act_stuff(1, calibrator, rs);

                                    // Only the step-bearing slots are written in this branch; the
                                    // remaining 10-second periods get no slot.
                                    while( remaining_extra_steps-- > 0 ) {
                                        RecordingSlot rs1;
                                        rs1 = new RecordingSlot(rs);
                                        rs1.setUniqueId(user_generator.incAndGetLastRecId());
                                        rs1.setTimestamp(start_time);

                                        if(!(start_time<stop_time)) {
                                            throw  new AssertionError();
                                        }

                                        if (slotstore.upsertSlot(rs1) <= 0) {
                                            throw new ErrorException(ErrorCode.DB_ERROR);
                                        }

                                        // Advances by the spacing in slots converted to seconds.
                                        start_time += ( so_many_seconds_per_slot  * 10);
                                    }

                                } else {

                                    RecordingSlot rs = new RecordingSlot();
                                    rs.setGeneratorId(user_generator.dbid());
                                    rs.setUtOffset(ut_offset);
                                    rs.setLocation(locn);
                                    rs.setUserGeneratorPriority(user_generator.priority());
                                    rs.setRecordingId(tr.dbid());

                                    rs.setActivityType(ActivityType.RUNNING);

                                    RecordingSlot rs2;

                                    // Two templates are prepared: rs with the whole share and rs2
                                    // with one extra step, so each slot is a copy of one or the
                                    // other.
                                    fake_up_slot_act_stuff(nominal_steps_per_slot, calibrator, rs);
                                    rs2 = new RecordingSlot(rs);
                                    fake_up_slot_act_stuff(1 + nominal_steps_per_slot, calibrator, rs2);

                                    // every so_many_seconds_per_slot-th slot carries one extra step
                                    n_seconds_cumul = so_many_seconds_per_slot;

                                    while( n_slots-- > 0) {
                                        // When no extras remain, or the spacing is 0 because there
                                        // was no remainder, short-circuiting stops the counter
                                        // from being decremented.
                                        if ((remaining_extra_steps != 0)
                                                && ( n_seconds_cumul!=0)
                                                && (--n_seconds_cumul==0)) {
                                            RecordingSlot rs1 = new RecordingSlot(rs2);

                                            rs1.setUniqueId(user_generator.incAndGetLastRecId());
                                            rs1.setTimestamp(start_time);
                                            rs1.steps();

                                            if (slotstore.upsertSlot(rs1) <= 0) {
                                                throw new ErrorException(ErrorCode.DB_ERROR);
                                            }

                                            remaining_extra_steps--;
                                            n_seconds_cumul = so_many_seconds_per_slot;

                                        }else {
                                            RecordingSlot rs1 = new RecordingSlot(rs);

                                            rs1.setUniqueId(user_generator.incAndGetLastRecId());
                                            rs1.setTimestamp(start_time);
                                            rs1.steps();
                                            if (slotstore.upsertSlot(rs1) <= 0) {
                                                throw new ErrorException(ErrorCode.DB_ERROR);
                                            }

                                        }

                                        start_time += 10;
                                    }
                                    // Every extra step must have been placed; the spacing
                                    // arithmetic above makes this hold.
                                    if (0!=remaining_extra_steps) {
                                        throw new AssertionError();
                                    }

                                }

                                // The recording is only closed when snapshot() succeeds; otherwise
                                // the whole write fails with DB_ERROR.
                                if (tr.snapshot()) {
                                    // Closes at the last second inside the range, e.g. a stop of
                                    // 1300 closes at 1299; the summary epoch below adds the second
                                    // back.
                                    stop_time -= 1;
                                    // The close reuses the totals the recording already holds,
                                    // passing no calibration mode.
                                    if (!tr.close(database, stop_time, ut_offset, tr.getDistanceM(), tr.getActiveTime(), tr.getSteps(), tr.getActivityTypeSummary(), false, CalibrationMode.UNDEFINED)) {
                                        throw new ErrorException(ErrorCode.DB_ERROR);
                                    }
                                    if (!dataAccess.saveRecording(tr)) {
                                        throw new ErrorException(ErrorCode.DB_ERROR);
                                    }
                                    // Writes back the user generator after the incAndGetLastRecId
                                    // calls made on it in this method.
                                    if (this.database.genStore().upsertGenerator(user_generator) <= 0) {
                                        throw new ErrorException(ErrorCode.DB_ERROR);
                                    }

                                    // Cache clearing covers the whole range from the marker time,
                                    // which was taken before start_time was advanced by the slot
                                    // loops.
                                    EpochPeriod summary_epoch = new EpochPeriod(marker_time, stop_time + 1 );

                                    SummaryCache.dailyCache.clear(this.database,summary_epoch);

                                    // The flag is cleared before committing so the finally block
                                    // does not end the transaction a second time.
                                    transaction_is_current = false;
                                    database.setTransactionSuccessful();
                                    database.endTransaction();
                                    recording = tr;
                                } else {
                                    throw new ErrorException(ErrorCode.DB_ERROR);
                                }

                            } else {
                                throw new ErrorException(ErrorCode.DB_ERROR);
                            }
                        } else {
                            throw new ErrorException(ErrorCode.DB_ERROR);
                        }
                    }
                }
            }
        }
        catch (ErrorException b) {
            // Errors are logged and then rethrown unchanged to the caller.
            log.error("Manual steps create failed with %s", b.err);
            log.error("Trace follows", b);
            throw b;
        }
        finally {
            if(transaction_is_current) {
                database.endTransaction();
            }

        }

        return( recording );
    }



    /**
     * Returns true on success and also, without writing, for zero steps or an empty range; returns
     * false for a reversed range, more than 255 steps per minute, a missing generator or
     * calibrator, or any store failure.
     */
    public boolean makeSteps(int start_time, int ut_offset, int stop_time, GeoLocation locn, int steps) {
        boolean success = false;
        // Rounds both ends down to a minute boundary, e.g. 125 becomes 120, matching the 60-second
        // monitor slots.
        start_time -= (start_time%60);
        stop_time -= (stop_time%60);

        int remaining_extra_steps;

        int duration = stop_time-start_time;
        int n_slots = duration / 60;
        int nominal_steps_per_slot = (n_slots == 0) ? 0 : steps/n_slots;
        int so_many_seconds_per_slot=0;
        int n_seconds_cumul=0;

        // Built from the rounded times before start_time is advanced, so it spans the full written
        // range for conflict resolution, aerobic processing and cache clearing.
        EpochPeriod epoch = new EpochPeriod(start_time, stop_time);

        try {

            if (steps == 0 || stop_time == start_time) {
                success = true; // silently
            } else if(stop_time < start_time || nominal_steps_per_slot > 0x000000FF) {
                success = false;
            } else {

                // These early returns happen before any transaction starts, so they return false
                // without ending one.
                Generator user_generator = database.genStore().getFirstOfType(GeneratorType.USER);
                if (user_generator == null || !user_generator.ok()) {
                    return false;
                } else {

                    StepCalibrator calibrator = CalibrationManager.getMotionCalibrationForUser(database);
                    if (calibrator == null) {
                        return false;
                    } else {

                        long user_gen_id = user_generator.dbid();
                        int user_gen_priority = user_generator.priority();
                        SlotStore slotstore = database.slotStore();
                        // After the range checks n_slots is at least 1, so the modulo is defined.
                        // Example: 10 minutes with 25 steps gives nominal 2, remainder 5 and
                        // spacing 10/5 = 2.
                        remaining_extra_steps=steps%n_slots;
                        if(0==remaining_extra_steps) {
                            so_many_seconds_per_slot=0;
                        } else {
                            so_many_seconds_per_slot = n_slots/remaining_extra_steps;
                        }

                        n_seconds_cumul = so_many_seconds_per_slot;

                        // The same even spreading as the timed recording, but on minute spacing
                        // and with WALKING slots.
                        if(nominal_steps_per_slot==0) {
                            // fewer steps than slots: one-step slots spread evenly

                            MonitorSlot ma = new MonitorSlot();
                            ma.setGeneratorId(user_gen_id);
                            ma.setUtOffset(ut_offset);
                            ma.setLocation(locn);
                            ma.setUserGeneratorPriority(user_gen_priority);
                            ma.setActivityType(ActivityType.WALKING);

                            fake_up_slot_act_stuff(1, calibrator,ma);

                            // Bulk insert mode wraps only the slot writes and is ended by
                            // endBulkInsertMode below, before conflict resolution runs.
                            database.beginTransaction();
                            database.beginBulkInsertMode();

                            while(remaining_extra_steps-- > 0) {
                                MonitorSlot rs1 = new MonitorSlot(ma);
                                rs1.setUniqueId(user_generator.incAndGetLastRecId());
                                rs1.setTimestamp(start_time);
                                if(slotstore.upsertSlot(rs1) > 0) {
                                    // Moves to the next one-step slot by the spacing times 60
                                    // seconds.
                                    start_time+=so_many_seconds_per_slot*60;
                                } else {
                                    throw new ErrorException(ErrorCode.DB_ERROR);
                                }
                            }
                        } else {

                            MonitorSlot ma = new MonitorSlot();
                            ma.setGeneratorId(user_gen_id);
                            ma.setUtOffset(ut_offset);
                            ma.setLocation(locn);
                            ma.setUserGeneratorPriority(user_gen_priority);
                            ma.setActivityType(ActivityType.WALKING);


                            MonitorSlot ma2;
                            // ma holds the whole share and ma2 one extra step. In the 10-minute
                            // example the counter picks ma2 at minutes 2, 4, 6, 8 and 10, giving
                            // 2*10+5 = 25 steps.
                            fake_up_slot_act_stuff(nominal_steps_per_slot, calibrator, ma);
                            ma2 = new MonitorSlot(ma);
                            fake_up_slot_act_stuff(1 + nominal_steps_per_slot, calibrator, ma2);

                            database.beginTransaction();
                            database.beginBulkInsertMode();

                            // every so_many_seconds_per_slot-th slot carries one extra step
                            while( n_slots-- > 0 ) {

                                // Short-circuiting keeps the counter untouched once no extras
                                // remain or when the spacing is 0.
                                if ((remaining_extra_steps != 0)
                                        && (n_seconds_cumul!=0)
                                        && (--n_seconds_cumul==0)) {
                                    MonitorSlot rs1 = new MonitorSlot(ma2);
                                    rs1.setUniqueId(user_generator.incAndGetLastRecId());
                                    rs1.setTimestamp(start_time);

                                    if(slotstore.upsertSlot(rs1) > 0) {
                                        remaining_extra_steps--;
                                        n_seconds_cumul = so_many_seconds_per_slot;
                                    } else {
                                        throw new ErrorException(ErrorCode.DB_ERROR);
                                    }
                                } else {
                                    MonitorSlot rs1 = new MonitorSlot(ma);
                                    rs1.setUniqueId(user_generator.incAndGetLastRecId());
                                    rs1.setTimestamp(start_time);
                                    if(slotstore.upsertSlot(rs1) <= 0) {
                                        throw new ErrorException(ErrorCode.DB_ERROR);
                                    }
                                }
                                start_time += 60;
                            }

                            if (0!=remaining_extra_steps) {
                                throw new AssertionError();
                            }
                        }
                        // The follow-up steps run in order inside the transaction: write back the
                        // generator, end bulk insert, resolve monitor-slot conflicts over the
                        // epoch, then run aerobic processing for this generator. A false result at
                        // any step aborts with DB_ERROR.
                        if (this.database.genStore().upsertGenerator(user_generator) > 0) {
                            if(this.database.endBulkInsertMode()) {
                                if(true==this.dataAccess.conflictResolveMonitorSlotTimeRange(epoch)) {
                                    if(true==AerobicProcessor.processPeriod(database,epoch,user_gen_id)) {

                                        database.setTransactionSuccessful();
                                        database.endTransaction();
                                        // Listeners are only told about today's totals when the
                                        // range ends today or later.
                                        if(TimeUtils.timeInOrAfterToday(stop_time)) {
                                            DataAccessManager.notify_world_todays_cumulative_totals_have_changed();
                                        }
                                        success = true; // finally !
                                    } else {
                                        throw new ErrorException(ErrorCode.DB_ERROR);
                                    }
                                } else {
                                    throw new ErrorException(ErrorCode.DB_ERROR);
                                }
                            } else {
                                throw new ErrorException(ErrorCode.DB_ERROR);
                            }
                        } else {
                            throw new ErrorException(ErrorCode.DB_ERROR);
                        }


                        // Reached only after a successful commit; the catch path clears the same
                        // range.
                        SummaryCache.dailyCache.clear(this.database,epoch);

                    }
                }
            }
        }
        catch (ErrorException b) {
            success = false;
            log.error("Manual steps create failed with %s", b.err);
            log.error("Trace follows", b);
            database.endTransaction();
            SummaryCache.dailyCache.clear(this.database,epoch);
        }
        return( success );


    }

    /**
     * Returns the saved recording or throws ErrorException after logging it; the range is rounded
     * to 5-minute slots and must be at least 30 minutes long.
     */
    public SleepRecording makeSleepRecording(int start_time, int ut_offset, int stop_time, int vitals, GeoLocation locn) throws ErrorException {
        start_time -= (start_time%300);
        stop_time -= (stop_time%300);


        // Checked after rounding, so a span that drops below 1800 s once rounded is rejected with
        // PARAM_ERR.
        if( stop_time<=start_time ||
            (stop_time-start_time)<1800){
            throw new ErrorException(ErrorCode.PARAM_ERR);
        }


        Generator user_generator = database.genStore().getFirstOfType(GeneratorType.USER);
        if (user_generator == null || !user_generator.ok()) {
            throw new ErrorException(ErrorCode.DB_ERROR);
        } else {

            // The recording takes the first id from the generator's counter; each slot below takes
            // a further one.
            SleepRecording sr = new SleepRecording(user_generator.dbid(), user_generator.incAndGetLastRecId(), locn, (long) start_time, ut_offset, (long) stop_time, vitals);
            if (!sr.ok()) {
                throw new AssertionError();
            }
            sr.setState(RecordingState.FINISHED);
            sr.setManuallyCreated();

            try {
                int duration = stop_time-start_time;
                database.beginTransaction();

                // The recording is saved before its slots so that sr.dbid() is available for their
                // recording id; the redundancy check runs on the saved recording.
                if (!dataAccess.saveRecording(sr)) {
                    throw new ErrorException(ErrorCode.DB_ERROR);
                }

                if(sr.getRedundantForTime()) {
                    log.error("A manual sleep recording here would be redundant for time! Ouch!");
                    throw new ErrorException(ErrorCode.OVERLAPPING);
                }

                // Two 300-second awake slots are held back, one at the start and one at the end.
                // Half the rest is deep sleep and each light block gets half of what is left.
                duration -= 300*2; // leave two awake
                int rem_duration_4_deep = duration /2;

                int rem_duration_4_light_deep = (duration-rem_duration_4_deep)/2;

                SleepSlot first_slot = new SleepSlot();

                // Example for 8 hours (28800 s): duration becomes 28200, deep 14100 and light
                // 7050. Slots begin at AWAKE +0, LIGHT +300, DEEP +7350, LIGHT +21450 and AWAKE
                // +28500, leaving 300 s awake before the stop.
                first_slot.setTimestamp(start_time);
                first_slot.setGeneratorId(user_generator.dbid());
                first_slot.setUniqueId(user_generator.incAndGetLastRecId());
                first_slot.setUtOffset(ut_offset);
                first_slot.setLocation(locn);
                first_slot.setUserGeneratorPriority(user_generator.priority());
                first_slot.setSleepType(SleepStage.AWAKE);
                first_slot.setRecordingId(sr.dbid());

                // Each slot is copied from the previous one, keeping its generator, location,
                // priority and recording id, and gets its timestamp by adding to the previous
                // slot's.
                SleepSlot second_slot = new SleepSlot(first_slot);
                second_slot.setTimestamp(second_slot.getTimestamp()+300L);
                second_slot.setUniqueId(user_generator.incAndGetLastRecId());
                second_slot.setSleepType(SleepStage.LIGHT);

                SleepSlot third_slot = new SleepSlot(second_slot);
                third_slot.setTimestamp(third_slot.getTimestamp() + rem_duration_4_light_deep);
                third_slot.setUniqueId(user_generator.incAndGetLastRecId());
                third_slot.setSleepType(SleepStage.DEEP);

                SleepSlot fourth_slot = new SleepSlot(third_slot);
                fourth_slot.setTimestamp(fourth_slot.getTimestamp() + rem_duration_4_deep);
                fourth_slot.setUniqueId(user_generator.incAndGetLastRecId());
                fourth_slot.setSleepType(SleepStage.LIGHT);

                SleepSlot fifth_slot = new SleepSlot(fourth_slot);
                fifth_slot.setTimestamp(fifth_slot.getTimestamp() + rem_duration_4_light_deep);
                fifth_slot.setUniqueId(user_generator.incAndGetLastRecId());
                fifth_slot.setSleepType(SleepStage.AWAKE);

                SlotStore slotstore = this.database.slotStore();

                // Short-circuiting stops at the first failed write, and the catch block then ends
                // the transaction without marking it successful.
                if( slotstore.upsertSlot(first_slot) <= 0 ||
                    slotstore.upsertSlot(second_slot) <= 0 ||
                    slotstore.upsertSlot(third_slot) <= 0 ||
                    slotstore.upsertSlot(fourth_slot) <= 0 ||
                    slotstore.upsertSlot(fifth_slot) <= 0 ) {
                    throw new ErrorException(ErrorCode.DB_ERROR);
                }

                // The recording is synced with its slots and stored again after they are written.
                if(!sr.syncSlotsToRecording() ) {
                    throw new ErrorException(ErrorCode.DB_ERROR);
                }
                if(this.database.recordingStore().upsertRecording(sr) <= 0) {
                    throw new ErrorException(ErrorCode.DB_ERROR);
                }
                if(this.database.genStore().upsertGenerator(user_generator) <= 0) {
                    throw new ErrorException(ErrorCode.DB_ERROR);
                }

                database.setTransactionSuccessful();
                database.endTransaction();

                EpochPeriod epoch = new EpochPeriod(start_time, stop_time);

                // Only the nightly summary cache is cleared here, after the commit.
                SummaryCache.nightlyCache.clear(this.database,epoch);

                if(TimeUtils.timeInOrAfterToday(stop_time)) {
                    DataAccessManager.notify_world_todays_cumulative_totals_have_changed();
                }

                return(sr);

            } catch (ErrorException b) {
                log.error("User recording create failed with %s", b.err);
                log.error("Trace follows", b);
                database.endTransaction();
                throw b;
            }
        }
    }

    /**
     * Returns true when the generator already has any TEN_SEC slot between the two times; a null
     * cursor is treated as a store failure.
     */
    private boolean manual_recording_slots_between(Generator generator, int start_time, int stop_time) throws ErrorException {
        boolean overlap=true;
        ArrayList<SlotType> types = new ArrayList<SlotType>(1);
        types.add(SlotType.TEN_SEC);

        SlotCursor csr = this.database.slotStore().getSlots(types, start_time, stop_time, false, true, generator.dbid());

        if (csr == null) {
            throw new ErrorException(ErrorCode.DB_ERROR);
        }

        if(csr.getCount()>0) {
            overlap = true;
        } else {
            overlap = false;
        }

        return( overlap );
    }

    /**
     * Fills steps, distance in metres, active time in seconds and kcals on the given slot, based
     * on its average cadence over slot.duration() seconds.
     */
    private void fake_up_slot_act_stuff(int steps, StepCalibrator calibrator, ActivitySlot slot)
    {
        double distance;
        double kcals;
        int sampling_period_spm;
        int active_time;

        // Average steps per minute over the slot, using integer division. Example: 20 steps in a
        // 10-second slot gives 120.
        int bulk_avg_spm = steps*60/slot.duration();

        // Below 90 per minute a fixed 670 is used; otherwise 60000 divided by the cadence capped
        // at 200 gives the milliseconds per step, e.g. 120 gives 500 and any cadence above 200
        // gives 300.
        if(bulk_avg_spm<90) { // we default to ya basic walking
            sampling_period_spm = 670;
        } else {
            int num = 60000;
            int denom = Math.min(bulk_avg_spm, 200);
            sampling_period_spm = num / denom;
        }
        // The calibrator's stride for that step period, times the step count, gives centimetres,
        // which are then turned into metres.
        double distance_cm = ((double)steps) * calibrator.getStrideCm(sampling_period_spm);
        distance = distance_cm/100.0;
        // Active time is steps times the step period, capped at the slot length. For 20 steps at
        // 500 ms this is 10000 ms, and adding 500 before dividing rounds to the nearest second,
        // giving 10.
        int active_time_msec = Math.min(sampling_period_spm*steps, slot.duration()*1000);
        active_time = (active_time_msec+500)/1000;
        double calroies = calibrator.getCalories(distance,active_time);
        // The calibrator's calorie figure is divided by 1000 before being stored as kcals.
        kcals = calroies / 1000.0;

        slot.setDistanceM(distance);
        slot.setSteps(steps);
        slot.setKcals(kcals);
        slot.setActiveTime(active_time);
    }
}
