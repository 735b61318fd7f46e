/*
 * Finds runs of steady stepping in monitor slots and marks them as aerobic in the slot store.
 * processPeriod widens the period back by twenty minutes and reads the MONITOR slots into a list.
 * It then runs a three-state scan over that list. More than 60 steps in each of four slots, each
 * at most 60 seconds apart, opens a run. A zero-step slot, two low slots in a row, a gap, or the
 * end of the list closes it. Each closed run is marked from its first slot through its closing
 * slot. A failed mark stops the scan and yields false.
 */
package com.telnonex.data;

import java.util.ArrayList;

public class AerobicProcessor
{
    static final int STEPS_PER_MINUTE = 60;
    static final int SECONDS_PER_MINUTE = 60;
    static final int MINIMUM_DURATION = 4;
    static final int MAX_OFFSET_SECONDS = 20*60;                // 20 minutes

    public static boolean processPeriod(ActivityStore2 store, EpochPeriod period, long utNow)
    {
        boolean rv = false;

        long pStart = period.start - MAX_OFFSET_SECONDS;
        // Writes back into the caller's period; a start of 1000 gives 1000 - 1200 = -200, which is
        // clamped to 0.
        period.start = Math.max(0, pStart);

        SlotStore ss = store.slotStore();
        ArrayList<SlotType> types = new ArrayList<SlotType>(1);
        types.add(SlotType.MONITOR);
        SlotCursor sc = ss.getSlots(types, period.start, period.end, false, true);
        // A null cursor leaves rv false, so the caller cannot tell an empty lookup from a failed
        // mark.
        if (sc != null) {
            ArrayList<Slot> all = sc.vector();

            sc.close();
            rv = process_aerobic_steps(all, ss);
        }

        return rv;
    }

    private static boolean process_aerobic_steps(ArrayList<Slot> all, SlotStore ss)
    {
        boolean rv = true;
        int nSlots = all.size();
        MonitorSlot ms1 = null;
        long start = 0;
        long end_time = 0;
        int sub_count = 0;
        int sub_count2 = 0;
        int i = 0;

        States state = States.init;
        while (rv && i < nSlots) {
            ms1 = (MonitorSlot) all.get(i);
            if (ms1 == null)
                throw new AssertionError();
            long orig = ms1.getTimestamp();
            // end_time holds the previous slot's timestamp, so delta is the gap to that slot; on
            // the first slot it is the raw timestamp.
            long delta = orig - end_time;

            switch (state) {
            case init:
                /* start of Aerobic Activity */
                if (ms1.steps() > STEPS_PER_MINUTE) {
                    ms1.steps();
                    start = orig;

                    state = States.first_minute;
                    // The opening slot counts as the first of the MINIMUM_DURATION slots.
                    sub_count = 1;
                }
                break;

            case first_minute:
                if (delta <= SECONDS_PER_MINUTE && ms1.steps() > STEPS_PER_MINUTE) {
                    ms1.steps();
                    ++sub_count;

                    // Slots at 0, 60, 120 and 180 seconds, each over 60 steps, raise sub_count to
                    // 1, 2, 3 and 4, entering within_aerobics on the fourth.
                    if (sub_count == MINIMUM_DURATION) {
                        sub_count = 0;
                        sub_count2 = 0;
                        state = States.within_aerobics;
                    }
                }
                else {
                    sub_count = 0;
                    if (delta > SECONDS_PER_MINUTE) {
                        /* missed the deal; go back one slot & try again */
                        --i;
                        state = States.init;
                    }
                    else
                        state = States.init;
                }
                break;

            case within_aerobics:
                if (delta <= SECONDS_PER_MINUTE) {
                    if (ms1.steps() == 0) {
                        // The zero-step slot itself is the last slot in the marked range.
                        rv = ss.markAsAerobicSlotsInRangeInclusive(start, ms1.getTimestamp());
                        state = States.init;
                        sub_count2 = 0;
                    }
                    else {
                        if (ms1.steps() <= STEPS_PER_MINUTE) {
                            ms1.steps();
                            // two low minutes in a row end the aerobic stretch
                            ++sub_count2;
                            // Low slots at 240 and 300 seconds count 1 then 2, so the run is
                            // marked through the 300-second slot.
                            if (sub_count2 > 1) {
                                rv = ss.markAsAerobicSlotsInRangeInclusive(start, ms1.getTimestamp());
                                state = States.init;
                                sub_count2 = 0;
                            }
                        }
                        else {
                            sub_count2 = 0;
                        }
                    }
                }
                else {
                    /* use the last slot with activity (i.e. steps) as the end_time */
                    sub_count2 = 0;
                    // Steps back to the last slot before the gap for the range end; the gap slot
                    // is then re-read in init on the next pass.
                    --i;
                    ms1 = (MonitorSlot) all.get(i);
                    rv = ss.markAsAerobicSlotsInRangeInclusive(start, ms1.getTimestamp());
                    state = States.init;
                }
                break;
            }

            ++i;
            end_time = orig;
        }
        // Here ms1 is the last slot read, so the open run is marked through the end of the list.
        if (state == States.within_aerobics) {
            // we ran out of stuff in the middle of the search: mark to end
            rv = ss.markAsAerobicSlotsInRangeInclusive(start, ms1.getTimestamp());
        }

        return rv;
    }

    private static enum States  {
        init,
        first_minute,
        within_aerobics
    }
}
