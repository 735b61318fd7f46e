/*
 * Splits one span of time into equal-length buckets and folds the slots read from a SlotCursor
 * into them, producing a BucketSummary. bucketizeFromCursor walks the cursor once. Activity slots
 * are summed into the bucket whose range holds their mode-adjusted timestamp. Buckets that receive
 * no slot inherit the previous bucket's activity type. RMR slots are set aside and, once every
 * bucket exists, each one's hourly kilocalories are spread over the buckets its hour overlaps. The
 * cursor is repositioned and advanced here but not closed.
 */
package com.telnonex.data;

import android.util.Log;

import java.text.DateFormat;
import java.util.ArrayList;

public class ActivityBucketizer
{
    private static final String LOG_TAG = "ActivityBucketizer";

    /**
     * Result of one bucketizing pass: bucket i starts at the requested start plus i times the
     * resolution, and the scalar fields carry totals and the span the buckets cover.
     */
    public static class BucketSummary
    {
        public BucketSummary(int totalEntries)
        {
            // The array length is fixed at construction, and bucketizeFromCursor assigns every
            // index before it returns.
            bucketArray = new ActivitySummary2[totalEntries];
            this.totalEntries = totalEntries;
        }
        
        public final ActivitySummary2 bucketArray[];
        public final int totalEntries;

        /**
         * Sum of steps from every aerobic activity slot that landed in a bucket; slots past the
         * last bucket are never read, so they add nothing.
         */
        public int totalAerobicSteps;
        public long timeOfFirstSlot;
        public long timeOfLastSlot;
        /**
         * bucketizeFromCursor sets startTime to the first slot's mode-adjusted timestamp and
         * endTime to the exclusive end of the last bucket.
         */
        public long startTime;
        public long endTime;
    }
    
    /**
     * endTime is exclusive, and mode picks which timestamp of each slot is compared against the
     * bucket windows. Returns null when startTime is after endTime or when the span yields zero
     * buckets. Slots are consumed strictly forward, so an activity slot older than the bucket
     * being filled raises AssertionError.
     */
    public static BucketSummary bucketizeFromCursor(SlotCursor activeCursor, int resolutionInSeconds, long startTime, long endTime, TimeZoneAbbrev mode)
    {
        if (startTime > endTime)
        {
            return null;
        }
        if (endTime < startTime)
        {
            throw new AssertionError();
        }
        
        // Calculate the number of buckets needed for this.
        if (resolutionInSeconds <= 0)
        {
            throw new AssertionError();
        }
        // The span is held in an int; a full day is 86400.
        int totalSecs = (int)(endTime - startTime);
        // Ceiling division gives a partial tail its own bucket. For 86400 s, a 900 s resolution
        // gives (86400+899)/900 = 96. A 7000 s resolution gives 93399/7000 = 13, with the last
        // bucket reaching past endTime.
        final int numEntries = (totalSecs + resolutionInSeconds - 1) / resolutionInSeconds;
        Log.i(LOG_TAG, String.format("Loading %d bucket(s) covering %d seconds. Time is %s",
                numEntries, totalSecs,
                mode == TimeZoneAbbrev.BLT ? "BLT" : mode == TimeZoneAbbrev.HLT ? "LOCAL" : "UTC"));
        // Reached only when startTime equals endTime, since the resolution is positive and the
        // span is not negative.
        if (numEntries == 0)
        {
            return null;
        }

        // Use the first slot, or a default monitor slot if the cursor is empty
        Slot firstSlot;
        // Puts the cursor on its first row; the main loop reads from this position, so the first
        // slot is processed as well as used here.
        if (activeCursor.moveToFirst())
        {
            firstSlot = activeCursor.slot();
        }
        else
        {
            // With no rows, this MonitorSlot supplies the timestamps used for the summary, and the
            // WALKING activity type below applies.
            firstSlot = new MonitorSlot(startTime, TimeUtils.hostGmtOffsetMillis());
        }
        if (firstSlot == null)
        {
            throw new AssertionError();
        }

        // Create the first bucket.
        BucketSummary output = new BucketSummary(numEntries);
        output.startTime = firstSlot.getTimestamp();
        output.endTime = firstSlot.getTimestamp();
        // Exclusive end of bucket 0. Together with startTime, which is reassigned below, it tracks
        // the current bucket's [start, end) window as the loop moves forward.
        long startOfNextBucket = startTime + resolutionInSeconds;
        output.bucketArray[0] = new ActivitySummary2();
        output.bucketArray[0].timestamp = startTime;
        // This is 0 here, copied into each new bucket and set back to 0 by every activity slot, so
        // it is 0 in every bucket.
        output.bucketArray[0].offsetFromGmtSecs = 0;
        // Bucket 0 takes its type from the first slot only when that slot is an activity slot; an
        // empty cursor or a leading RMR slot gives WALKING.
        if (firstSlot instanceof ActivitySlot)
            output.bucketArray[0].activityType = ((ActivitySlot) firstSlot).activityType();
        else
            output.bucketArray[0].activityType = ActivityType.WALKING;
        
        // The RMR slots are collected here and processed after the activity slots.
        ArrayList<Slot> rmrSlots = new ArrayList<Slot>();
        
        int bucketIndex = 0;
        // The label lets the inner advance loop restart the outer loop with the same slot, without
        // moving the cursor, once that slot's bucket exists.
        slotLoop:
        while (true) // for every slot
        {
            Slot slot = activeCursor.slot();
            if (slot == null)
            {
                break;
            }
            // The apportioning pass below walks these slots in the order they are added here.
            if (slot.getType() == SlotType.RMR) // save all the RMR slots for later
            {
                rmrSlots.add(slot);
                if (!activeCursor.moveToNext())
                {
                    break;
                }
            }
            else // if it is an activity slot
            {
                // Can't have a time before our start time.
                if (slot.timestampForMode(mode) < startTime)
                {
                    throw new AssertionError();
                }

                // If slot falls beyond the current bucket, we need to advance to the next bucket.
                // This may occur several times until we get to a bucket that fits.
                if (slot.timestampForMode(mode) >= startOfNextBucket)
                {
                    // From here on, startTime is the start of the bucket being created, not the
                    // caller's start.
                    startTime = startOfNextBucket;
                    while (true)
                    {
                        // Example: with 96 buckets, a slot at or past the end of bucket 95 drives
                        // bucketIndex to 96. The break that follows then stops the outer loop, so
                        // that slot and all later ones are never read.
                        if (++bucketIndex >= numEntries)
                        {
                            // Slots after the last bucket (e.g. a few minutes past midnight) are not counted.
                            break;
                        }
                        startOfNextBucket = startTime + resolutionInSeconds;
                        output.bucketArray[bucketIndex] = new ActivitySummary2();
                        output.bucketArray[bucketIndex].timestamp = startTime;
                        output.bucketArray[bucketIndex].offsetFromGmtSecs = output.bucketArray[bucketIndex-1].offsetFromGmtSecs;

                        if (slot.timestampForMode(mode) < startOfNextBucket)
                        {
                            continue slotLoop; // The slot is in this bucket; process it there.
                        }
                        // Empty bucket: carry the previous activity type forward.
                        output.bucketArray[bucketIndex].activityType = output.bucketArray[bucketIndex-1].activityType;
                        // Moves the window past the empty bucket before the next index is tried.
                        startTime = startOfNextBucket;
                    }
                    break;
                }
                
                boolean isAerobic = false;
                if (slot instanceof ActivitySlot)
                {
                    ActivitySlot activitySlot = (ActivitySlot)slot;
                    int slotSteps = activitySlot.steps();
                    isAerobic = activitySlot.aerobic();
                    // Per-bucket steps count every activity slot, while this summary total counts
                    // only the aerobic ones.
                    if (isAerobic)
                    {
                        output.totalAerobicSteps += slotSteps;
                    }

                    output.bucketArray[bucketIndex].offsetFromGmtSecs = 0;
                    // redundantForTime, isAerobic and activityType keep the values of the last
                    // slot summed into the bucket, while distance, steps, activity type summary,
                    // calories and active time accumulate.
                    output.bucketArray[bucketIndex].redundantForTime = activitySlot.getRedundantForTime();

                    // Add the slot data to the bucket.
                    output.bucketArray[bucketIndex].distanceMeters += activitySlot.distanceM();
                    output.bucketArray[bucketIndex].steps += activitySlot.steps();
                    output.bucketArray[bucketIndex].activityTypeSummary += activitySlot.activityTypeSummary();
                    output.bucketArray[bucketIndex].kiloCalories += activitySlot.kcals();
                    output.bucketArray[bucketIndex].activeTime += activitySlot.activeTime();
                    output.bucketArray[bucketIndex].isAerobic = isAerobic;
                    
                    output.bucketArray[bucketIndex].activityType = activitySlot.activityType();
                    // The cursor advances only after the slot is summed, so when continue slotLoop
                    // returns to the top, the current row is still the unprocessed slot.
                    if (!activeCursor.moveToNext())
                    {
                        break;
                    }
                }
            }
        }
        // Pads the buckets after the last slot read with the running timestamp and the previous
        // bucket's offset and activity type, but no slot data. When the advance loop already ran
        // off the end, bucketIndex goes past numEntries and this loop does nothing.
        for (++bucketIndex; bucketIndex < numEntries; ++bucketIndex)
        {
            output.bucketArray[bucketIndex] = new ActivitySummary2();
            output.bucketArray[bucketIndex].timestamp = startOfNextBucket;
            output.bucketArray[bucketIndex].offsetFromGmtSecs = output.bucketArray[bucketIndex-1].offsetFromGmtSecs;
            output.bucketArray[bucketIndex].activityType = output.bucketArray[bucketIndex-1].activityType;
            startOfNextBucket += resolutionInSeconds;
        }
        // Replaces the raw timestamps set earlier with the mode-adjusted time of the first slot.
        // endTime becomes the exclusive end of the last bucket, for example start + 96*900 = start
        // + 86400 in the day example.
        output.startTime = firstSlot.timestampForMode(mode);
        output.endTime = startOfNextBucket;

        // Process RMR slots
        // Each RMR slot holds the RMR for the hour starting at its timestamp. There may be
        // more than one RMR slot. We need to apportion this among the involved buckets.
        int totalRmr = rmrSlots.size();
        // A two-pointer walk over buckets and RMR slots. A bucket ending before the RMR hour is
        // skipped, an RMR hour that ends before the bucket begins is dropped, and an overlapping
        // pair adds kilocalories in proportion to the overlap.
        if (totalRmr != 0)
        {
            DateFormat.getTimeInstance(DateFormat.LONG);
            int bucketNum = 0;
            int rmrNum = 0;
            for (; bucketNum < numEntries && rmrNum < totalRmr; )
            {
                RmrSlot rmrSlot = (RmrSlot) rmrSlots.get(rmrNum);
                long rmrStartTime = rmrSlot.getTimestamp();
                long bucketBegin = output.bucketArray[bucketNum].timestamp;
                long rmrEndTime = rmrStartTime + 60*60; // 1 hour
                if (bucketBegin >= rmrEndTime)
                {
                    rmrNum++;
                    continue;
                }
                long bucketEnd = bucketBegin + resolutionInSeconds;
                if (bucketEnd < rmrStartTime)
                {
                    bucketNum++;
                    continue;
                }
                // Example with 900 s buckets and an RMR hour from 3600 to 7200. Bucket 3000 to
                // 3900 uses 900-600 = 300 s, so it gets 300/3600 = 1/12 of the slot's kcals, and
                // the walk moves to the next bucket. Bucket 6900 to 7800 also uses 300 s, but
                // because it ends past the hour, the walk keeps that bucket and moves to the next
                // RMR slot.
                double secondsToUse = resolutionInSeconds;
                if (bucketBegin < rmrStartTime)
                {
                    secondsToUse -= rmrStartTime - bucketBegin;
                }
                if (bucketEnd > rmrEndTime)
                {
                    secondsToUse -= (bucketEnd - rmrEndTime);
                }
                double fraction = secondsToUse / (60.0 * 60.0);
                output.bucketArray[bucketNum].kiloCaloriesRMR += rmrSlot.kcals() * fraction;
                // Whichever range ends first is advanced, so a bucket that straddles two RMR hours
                // is revisited for the next slot.
                if (bucketEnd > rmrEndTime)
                {
                    rmrNum++;
                }
                else
                {
                    bucketNum++;
                }
            }
        }
        
        return output;        
    }
}
