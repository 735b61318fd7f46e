/*
 * Turns the sleep slots stored for one recording into a grid of 300-second buckets, each with
 * per-stage seconds and an AWAKE, LIGHT or DEEP stage, then re-expands that grid into one-minute
 * entries covering the recording. bucketize sizes the grid from a start at least 12 hours before
 * the recording to its end rounded up to a bucket boundary. It walks the time-ordered slots from
 * get_slots, crediting each gap to the previous slot's stage, and finds sleep onset through
 * time_to_sleep. deep_dropper, sleep_beauty_pass and maybe_fuzzify then edit the shared
 * SleepBuckets in that order. oneify runs last because it replaces the 300-second array that the
 * others index through iBlock.
 */
package com.telnonex.data;

import android.util.Log;

import com.telnonex.common.SleepStage;

import java.util.ArrayList;
import java.util.Collections;

public class SleepBucketizer
{
	/**
	 * Result of bucketize: the bucket array plus the totals and transition counts that
	 * update_elapsed, the main loop and maybe_fuzzify accumulate; the later passes edit it in
	 * place.
	 */
	public static class
	SleepBuckets
	{
		/**
		 * Holds 300-second buckets until oneify swaps in one-minute entries starting at the
		 * recording start.
		 */
		public SleepStats[] bucketArray;
		
		public long         startTime;	// time of first bucket
		public long         endTime;	// time just past last bucket
		
		/**
		 * Seconds from the recording start to detected sleep onset; stays 0 when no onset is found
		 * or when the user-touched shortcut in time_to_sleep applies.
		 */
		public int          timeToSleep;

		public int          totalSecsLight;
		public int          totalSecsDeep;
		public int          totalSecsAwake;

		/**
		 * Counted between consecutive slot stages in bucketize, or recounted between consecutive
		 * bucket stages when maybe_fuzzify runs.
		 */
		public int          totalDeepToLightTransitions;
		public int          totalLightToDeepTransitions;
		public int          totalSleepToAwakeTransitions;
		public int          totalAwakeToSleepTransitions;
		
		public
		SleepBuckets(int size)
		{
			bucketArray = new SleepStats[size];
		}

		/**
		 * True when the grid has at least one bucket.
		 */
		public boolean
		ok()
		{
			return (bucketArray.length != 0);
		}
		
		/**
		 * Resets time to sleep and every total and counter, but leaves the buckets, startTime and
		 * endTime alone; bucketize calls it on reaching the recording start, so time before that
		 * point drops out of the totals.
		 */
		public void
		clearStats()
		{
			timeToSleep                  = 0;

			totalSecsLight               = 0;
			totalSecsDeep                = 0;
			totalSecsAwake               = 0;

			totalDeepToLightTransitions  = 0;
			totalLightToDeepTransitions  = 0;
			totalSleepToAwakeTransitions = 0;
			totalAwakeToSleepTransitions = 0;
		}
	}

	
	/**
	 * Seconds per bucket; all grid arithmetic steps by this value.
	 */
	private static final int BUCKET_RESOLUTION = 300;

	/**
	 * Gap a non-awake stretch must reach, measured from its first non-awake point, before it
	 * counts as sleep onset for a night, both here and in maybe_fuzzify.
	 */
	private static final int CONSECUTIVE_SLEEP_SEC_FOR_TTS = 15 * 60; // -- 15 minutes

	/**
	 * Recordings shorter than this (2,700 s) skip sleep_beauty_pass.
	 */
	private static final int MINIMUM_SECONDS_FOR_SLEEP_BEAUTY = 45 * 60;
	private static final int MINIMUM_MINUTES_FOR_SLEEP_BEAUTY = MINIMUM_SECONDS_FOR_SLEEP_BEAUTY / 60;

	/**
	 * Sentinel for an unset timestamp, so a real value of 0 reads as unset.
	 */
	private static final int UNSET = 0;


	private static String
	formatTime(final long t)
	{
		return String.valueOf(t - 1374278400L);
	}

	
	/**
	 * Returns null when no slots are available; otherwise returns the filled and post-processed
	 * buckets. Slots are visited in time order, and the time up to each slot is credited to the
	 * stage of the slot before it.
	 */
	public static SleepBuckets
	bucketize(ActivityStore2 clip, SleepRecording recording)
	{
		// compute the start and end times of the buckets to return

		long bucketsStart  = compute_buckets_start_time(recording);
		long bucketsEnd    = compute_buckets_end_time(recording);
		// The cast applies to the span before dividing; e.g. a span of 172,800 s gives 576
		// buckets.
		int  nBuckets      = (int) (bucketsEnd - bucketsStart) / BUCKET_RESOLUTION;

		// we must merge all of the sleep containers and classifiers for
		// the time range bounded by the bucket times.

		ArrayList<SleepSlot> sleepers = get_slots(clip, recording, bucketsStart);
		
		if (sleepers == null || sleepers.size() == 0)
			return null;

		
		// The first slot is the synthetic awake slot that get_slots places at bucketsStart, so
		// bucket 0 starts awake.
		SleepSlot ptr = sleepers.get(0);

		// candidateBeginTime..candidateEndTime is the part of the current bucket not yet credited
		// to a stage.
		long candidateEndTime = bucketsStart + BUCKET_RESOLUTION; // begin with closed interval

		// phases
		
		int PRE_SLEEP = 1;
		int SLEEP     = 2;
		int POST_SLEEP = 3;
		int DONE      = 4;
		
		// PRE_SLEEP lasts until the first slot at or after the recording start; SLEEP lasts a
		// single iteration; POST_SLEEP lasts until a slot lies past the recording end, which gives
		// DONE.
		int phase = PRE_SLEEP;
		
		long sleepStartTime = UNSET;

		// Index of the bucket holding the recording start. It is at least 144 because the grid
		// begins at least 12 hours earlier; e.g. a start 43,500 s into the grid gives bucket 145.
		int iBlock = (int) (recording.getTimestampStart() - bucketsStart) / BUCKET_RESOLUTION;

		int i = 0;
		int bucketIndex = 0;

		SleepBuckets b = new SleepBuckets(nBuckets);

		b.bucketArray[bucketIndex] = new SleepStats();
		b.bucketArray[bucketIndex].timestamp          = bucketsStart;
		b.bucketArray[bucketIndex].offsetFromGmtSecs  = ptr.utOffset();
		
		b.bucketArray[bucketIndex].secondsSleepLight  = 0;
		b.bucketArray[bucketIndex].secondsSleepDeep   = 0;
		b.bucketArray[bucketIndex].secondsSleepAwake  = 0;
		
		b.bucketArray[bucketIndex].sleepType          = ptr.sleepType();
		
		// Stage of the previous slot; the elapsed time up to the next slot is credited under it.
		SleepStage type = b.bucketArray[bucketIndex].sleepType;
		
		long candidateBeginTime = bucketsStart;
		long bucketBeginTime    = bucketsStart; // start of the current bucket; no sleeper may precede it

		SleepSlot candidateSleeper;
		long candidateSleeperTime;
		
		while (true)
		{
			// new sleeper detected
			// update our stats.
			// advance our sleep block time range;
			// update sleep duration;
			// and increment n awake/light/deep if we later see transitions.

			candidateSleeper = sleepers.get(i);

			candidateSleeperTime = candidateSleeper.getTimestamp();

			// Slots must arrive in nondecreasing time order; a slot earlier than the current
			// bucket's start asserts.
			if (candidateSleeperTime < bucketBeginTime)
				throw new AssertionError();

			boolean eol = false;

			// Runs once for each bucket boundary the slot crosses, closing the current bucket and
			// opening the next; a bucket the slot skips entirely gets all 300 seconds of the
			// previous stage.
			while (candidateSleeperTime >= candidateEndTime)
			{ // advance candidate end time and start new bucket
			 
				update_elapsed(b, bucketIndex, type, (int) (candidateEndTime - candidateBeginTime));

				// Share of the bucket that is awake, in percent. The bucket holding the recording
				// start is divided by only the span credited in this step instead of 300. E.g. 90
				// awake seconds out of 300 gives 30, so the bucket becomes AWAKE.
				int percentUnset = (100 * b.bucketArray[bucketIndex].secondsSleepAwake) / (bucketIndex != iBlock ? BUCKET_RESOLUTION : (int) (candidateEndTime - candidateBeginTime));
				if (percentUnset > 25) // more than a quarter of the bucket awake
				{
					b.bucketArray[bucketIndex].sleepType = SleepStage.AWAKE;
				}
			   else
			   {
					// Ties between light and deep resolve to LIGHT.
					if (b.bucketArray[bucketIndex].secondsSleepLight >= b.bucketArray[bucketIndex].secondsSleepDeep)
						b.bucketArray[bucketIndex].sleepType = SleepStage.LIGHT;
					else
						b.bucketArray[bucketIndex].sleepType = SleepStage.DEEP;
				}

				bucketIndex++;

				// A slot past the last bucket of the grid asserts.
				if (bucketIndex == nBuckets)
				{
					throw new AssertionError();
				}

				b.bucketArray[bucketIndex] = new SleepStats();
				b.bucketArray[bucketIndex].timestamp          = candidateEndTime;
				// A newly opened bucket takes its offset from the slot that caused the crossing.
				b.bucketArray[bucketIndex].offsetFromGmtSecs  = candidateSleeper.utOffset();

				candidateBeginTime = candidateEndTime;

				// When the slot falls inside the newly opened bucket, advancing stops, and eol
				// makes the outer loop re-run the same slot without incrementing i. E.g. with
				// current bucket [600,900) and a slot at 1,000, the bucket is closed, [900,1200)
				// is opened, and the slot is examined again.
				if (candidateSleeperTime < (candidateEndTime + BUCKET_RESOLUTION))
				{
					eol = true;

					candidateEndTime = candidateEndTime + BUCKET_RESOLUTION;

					bucketBeginTime = candidateBeginTime;

					break; // from inner while loop
				}
			   else
			   {
				   // The slot lies beyond this new bucket too, so the loop repeats and fills the
				   // new bucket completely.
				   candidateEndTime = candidateEndTime + BUCKET_RESOLUTION;
			   }
			}

			if (eol)
				continue;

			long t2 = 0;

			// For the first slot at or after the recording start, t2 is the time from the
			// recording start to that slot, and it is all that gets credited in this iteration.
			if (phase == PRE_SLEEP && candidateSleeperTime >= recording.getTimestampStart())
			{ // it's time to sleep

				t2 = candidateSleeperTime - recording.getTimestampStart();

				// Totals accumulated before the recording start are discarded, while per-bucket
				// seconds are kept.
				b.clearStats();

				int k = 0;

				// k picks where time_to_sleep starts scanning: this slot when it lies in the
				// recording start's bucket, otherwise the slot before it, which time_to_sleep
				// moves up to the recording start.
				if (bucketIndex == iBlock)
					k = i;
				else if (i > 0)
					k = i - 1;

				sleepStartTime = time_to_sleep(recording, sleepers, k, b);

				type = candidateSleeper.sleepType();

				phase = SLEEP;
			}
		   else if (phase == SLEEP)
			{
				phase = POST_SLEEP;
			}
		   else if (phase == POST_SLEEP && candidateSleeperTime > recording.getTimestampEnd())
			{
				phase = DONE;
			}

			//---

			if ((phase == SLEEP || phase == POST_SLEEP) && candidateSleeperTime < sleepStartTime)
			{ // sleepers before the detected sleep start count as awake
				candidateSleeper.forceAwake();
			}

			//---

			long n_seconds;

			// In PRE_SLEEP t2 is still 0, so before the recording start only bucket crossings
			// credit any time.
			if (phase <= SLEEP)  // block between beginning of interval and first sleeper or bucket transition
			{
				n_seconds = t2;
			}
		   else
			{
				// Later phases credit the time since the previous slot, or since the bucket start
				// after a crossing.
				n_seconds = (int) (candidateSleeperTime - candidateBeginTime);
			}

			update_elapsed(b, bucketIndex, type, n_seconds);

			// handle state transitions

			switch (type) // n awake/light/deep, transitions
			{
				// Counts the change from the previous stage to this slot's stage; an unchanged
				// stage counts nothing.
				case LIGHT:
				{
					if      (candidateSleeper.sleepType() == SleepStage.DEEP)
					 b.totalLightToDeepTransitions++;
					else if (candidateSleeper.sleepType() == SleepStage.AWAKE)
						b.totalSleepToAwakeTransitions++;
				}
				break;

				case DEEP:
				{
					if      (candidateSleeper.sleepType() == SleepStage.LIGHT)
						b.totalDeepToLightTransitions++;
					else if (candidateSleeper.sleepType() == SleepStage.AWAKE)
						b.totalSleepToAwakeTransitions++;
				}
				break;

				case AWAKE:
				{
					if      (candidateSleeper.sleepType() == SleepStage.DEEP ||
								candidateSleeper.sleepType() == SleepStage.LIGHT)
					{
						b.totalAwakeToSleepTransitions++;
					}
				}
				break;
				
				// Any stage other than LIGHT, DEEP or AWAKE asserts.
				default:
					throw new AssertionError();
			}

			//---

			i++;

			if (i >= sleepers.size())
				break;

			// This slot's stage and time become the previous stage and the start of the next
			// uncredited span.
			type = candidateSleeper.sleepType();

			candidateBeginTime = candidateSleeperTime;
		}

		//----

		{ // flush out the final bucket

			// The tail from the last slot to the recording end goes to the last slot's stage, and
			// the last bucket takes that stage directly instead of going through the 25% awake
			// rule.
			int n_seconds = (int) (recording.getTimestampEnd() - candidateSleeperTime);

			update_elapsed(b, bucketIndex, candidateSleeper.sleepType(), n_seconds);

			SleepStage type_ = candidateSleeper.sleepType();
			int offset = candidateSleeper.utOffset();
			
			b.bucketArray[bucketIndex].sleepType = type_;
			
			// Buckets after the recording end hold no seconds but repeat the last stage and
			// offset.
			while (true)
			{ // init remaining buckets
				bucketIndex ++;
				if (bucketIndex >= nBuckets)
					break;
				b.bucketArray[bucketIndex] = new SleepStats();
				b.bucketArray[bucketIndex].timestamp         = candidateEndTime;
				b.bucketArray[bucketIndex].offsetFromGmtSecs = offset;
				b.bucketArray[bucketIndex].sleepType         = type_;
				candidateEndTime = candidateEndTime + BUCKET_RESOLUTION;
			}
		}

		//---

		b.startTime = bucketsStart;
		// candidateEndTime finishes at the end of the last bucket. startTime and endTime keep
		// describing the 300-second grid after oneify replaces the array.
		b.endTime   = candidateEndTime;
		
		deep_dropper(b, recording, iBlock);

		sleep_beauty_pass(b, recording, iBlock);

		maybe_fuzzify(b, recording, iBlock);
		
		oneify(b, recording, iBlock);

		return b;
	}

	
	/**
	 * Adds the seconds to both the bucket and the running total for the stage, narrowing them to
	 * int first; any other stage asserts.
	 */
	private static void
	update_elapsed(SleepBuckets b, int bucketIndex, SleepStage type, long nseconds_)
	{
		int nseconds = (int) nseconds_;
		
		switch (type)
		{
			case AWAKE:
			{
				b.bucketArray[bucketIndex].secondsSleepAwake += nseconds;
				b.totalSecsAwake += nseconds;
			}
			break;

			case LIGHT:
			{
				b.bucketArray[bucketIndex].secondsSleepLight += nseconds;
				b.totalSecsLight += nseconds;
			}
			break;

			case DEEP:
			{
				b.bucketArray[bucketIndex].secondsSleepDeep += nseconds;
				b.totalSecsDeep += nseconds;
			}
			break;
			
			default:
				throw new AssertionError();
		}
	}
	
	
	/**
	 * On return, the start lies at least 43,200 s before the recording start, because the loop
	 * exits only then.
	 */
	private static long
	compute_buckets_start_time(SleepRecording recording)
	{
		// begin at the midnight before the recording start and step back one
		// midnight at a time while it lies less than 12 hours before the start.

	 	long t = recording.getTimestampStart();
	 	
		long x = TimeUtils.previousMidnight((int) t, recording.utOffsetStart());
		
		while ((recording.getTimestampStart() - x) < (12 * 60 * 60))
		   x = TimeUtils.previousMidnight((int) (x - 1), recording.utOffsetStart());
	 	
		return x;
	}


	// round the recording end up to the next bucket boundary.
	private static long
	compute_buckets_end_time(SleepRecording recording)
	{
		long x = recording.getTimestampEnd();

		// E.g. an end of 1,000 leaves 100, so the end becomes 1,200; an exact multiple of 300
		// stays as it is.
		long rem = (x % BUCKET_RESOLUTION);
		
		if (rem != 0)
			x = (x - rem) + BUCKET_RESOLUTION;

		return x;
	}
	
	
	/**
	 * Fetches the recording's sleep slots from begin to the recording end and prepends a synthetic
	 * awake slot at begin, so a non-null list starts awake at the grid start; returns null when
	 * the store gives no cursor.
	 */
	private static ArrayList<SleepSlot>
	get_slots(ActivityStore2 clip, SleepRecording recording, long begin)
	{
		ArrayList<SlotType> types = new ArrayList<SlotType>(1);
		types.add(SlotType.SLEEP);
		SlotCursor slotCursor = clip.slotStore().getSlots(types, begin, recording.getTimestampEnd(), false, true, recording.getGeneratorId());
		
		ArrayList<SleepSlot> ret = null;
		
		if (slotCursor != null)
		{
			SleepSlot slotSleep = new SleepSlot();
			slotSleep.setTimestamp(begin);
			slotSleep.forceAwake();
			ret = slotCursor.vectorSleep();
			ret.add(0, slotSleep);
			slotCursor.close();
		}
		
		return ret;
	}

	
	/**
	 * Scans slots from index k for sleep onset, stores the time to sleep in buckets and returns
	 * the onset time, or 0 when none is found. A nap's onset is its first non-awake slot. A
	 * night's onset is a non-awake slot reached 900 s or more later by another slot with no awake
	 * slot arriving before then. E.g. light at 1,000, awake at 1,500 (reset), deep at 1,600 and
	 * light at 2,600 give onset 1,600.
	 */
	private static long time_to_sleep(SleepRecording recording, ArrayList<SleepSlot> sleepers, int k, SleepBuckets buckets)
	{
		long sleepStartTime = 0;
		
		// When the user touched the recording and the starting slot is already asleep, onset is 0
		// with no scan, so bucketize forces no slot with a positive timestamp awake.
		if (recording.userTouched() && sleepers.get(k).sleepType() != SleepStage.AWAKE)
		{
			buckets.timeToSleep = 0;
			return sleepStartTime;
		}
		
		long low = UNSET;
		
		while (true)
		{
			SleepSlot s = sleepers.get(k);
			
			// Slots before the recording start are moved to it, which changes the shared slot in
			// the list.
			if (s.getTimestamp() < recording.getTimestampStart())
				s.setTimestamp(recording.getTimestampStart());

			if (recording.getType() == RecordingType.NAP)
			{
				if (s.sleepType() != SleepStage.AWAKE)
				{
					buckets.timeToSleep = (int) (s.getTimestamp() - recording.getTimestampStart());
					sleepStartTime = s.getTimestamp();
					break;
				}
			}
		   else
			{ // a night
				
				if (low != UNSET)
				{
					// Checked before the awake reset, so an awake slot arriving 900 s or more
					// after low still confirms onset.
					if ((s.getTimestamp() - low) >= CONSECUTIVE_SLEEP_SEC_FOR_TTS)
					{ // bingo.
						buckets.timeToSleep = (int) (low - recording.getTimestampStart());
						sleepStartTime = low;
						break;
					}
					
					if (s.sleepType() == SleepStage.AWAKE)
						low = UNSET;
				}
			   else if (s.sleepType() != SleepStage.AWAKE)
				{
					low = s.getTimestamp();
				}
			}
			
			k++;
			// Reaching the end without a match leaves timeToSleep unchanged and returns 0.
			if (k >= sleepers.size())
				break;
		}
		
		return sleepStartTime;
	}

	
	//--------------------------------------------------------
	//
	// SleepBeauty
	//
	
	private static void
	sleep_beauty_pass(SleepBuckets buckets, SleepRecording recording, int iBlock)
	{
		// Smooths bucket stages around alarm times and direct AWAKE/DEEP jumps.
		if (recording.getDuration() < MINIMUM_SECONDS_FOR_SLEEP_BEAUTY)
			return;
		
		boolean bIsNap = (recording.getType() == RecordingType.NAP);
		
		// Counts 300-second buckets, including the ones before the recording start.
		int nMinutesSleeping = buckets.bucketArray.length;
		
		if (nMinutesSleeping < 2)
			return;
		
		long[] alarmSetPoints = recording.getAlarmFireTimes();
		
		ArrayList<Integer> iBuckets = new ArrayList<Integer>();
		long blockTime = buckets.bucketArray[0].timestamp;
		
		for (int i = 0; i < alarmSetPoints.length; i++)
		{
			// Alarm times map to bucket indices counted from bucket 0; indices outside the array
			// never match below.
			int k = (int) ((alarmSetPoints[i] - blockTime) / BUCKET_RESOLUTION);
			
			if (iBuckets.contains(k) == false)
				iBuckets.add(k);
		}
		
		Collections.sort(iBuckets);
		
		// Walks backward from the last bucket down to bucket 1, comparing each bucket k with the
		// one before it; a stage changed at k2 is seen again as k on the next step.
		for (int k = nMinutesSleeping - 1; k > 0; k--)
		{
			int k2 = k - 1;
			
			// On nights, a bucket holding an alarm is set from its seconds: DEEP when it has no
			// light or awake seconds, otherwise AWAKE if it has any awake seconds, else LIGHT. In
			// that case a DEEP bucket just before it drops to LIGHT.
			if (iBuckets.contains(k) && bIsNap == false)
			{
				if (buckets.bucketArray[k].secondsSleepLight == 0 &&
						buckets.bucketArray[k].secondsSleepAwake == 0)
				{
					buckets.bucketArray[k].sleepType = SleepStage.DEEP;
				}
				else
				{
					if (buckets.bucketArray[k].secondsSleepAwake != 0)
						buckets.bucketArray[k].sleepType = SleepStage.AWAKE;
					else
						buckets.bucketArray[k].sleepType = SleepStage.LIGHT;
					
					if (buckets.bucketArray[k2].sleepType == SleepStage.DEEP)
						buckets.bucketArray[k2].sleepType = SleepStage.LIGHT;
				}
			}
			else
			{
				// Elsewhere, a direct jump between AWAKE and DEEP is softened by making the
				// earlier bucket LIGHT; e.g. DEEP, AWAKE becomes LIGHT, AWAKE.
				if (buckets.bucketArray[k].sleepType == SleepStage.AWAKE &&
						buckets.bucketArray[k2].sleepType == SleepStage.DEEP)
				{
					buckets.bucketArray[k2].sleepType = SleepStage.LIGHT;
				}
				
				if (buckets.bucketArray[k].sleepType == SleepStage.DEEP &&
						buckets.bucketArray[k2].sleepType == SleepStage.AWAKE)
				{
					buckets.bucketArray[k2].sleepType = SleepStage.LIGHT;
				}
			}
		}
		
		// Unless the user touched the recording, bucket 0 becomes AWAKE, the last bucket does too
		// once recording has finished, and bucket 1 cannot stay DEEP.
		if (recording.userTouched() == false)
		{
			if (!recording.inProgress())
				buckets.bucketArray[nMinutesSleeping - 1].sleepType = SleepStage.AWAKE;
			buckets.bucketArray[0].sleepType = SleepStage.AWAKE;
			
			if (buckets.bucketArray[1].sleepType == SleepStage.DEEP)
				buckets.bucketArray[1].sleepType = SleepStage.LIGHT;
		}
	}
	
	
	private static void
	deep_dropper(SleepBuckets buckets, SleepRecording recording, int iBlock)
	{
		// Starting at the recording start's bucket, turns a single DEEP bucket between two LIGHT
		// buckets into LIGHT; e.g. LIGHT, DEEP, LIGHT becomes all LIGHT, while LIGHT, DEEP, DEEP
		// is kept. Grids under 3 buckets are left alone.
		if (buckets.bucketArray.length < 3)
			return;

		// Phase 1 waits for LIGHT, phase 2 has just seen LIGHT, and phase 3 has seen LIGHT
		// followed by one DEEP.
		int phase = 1;

		for (int i = iBlock; i < buckets.bucketArray.length; i++)
		{
			SleepStage type = buckets.bucketArray[i].sleepType;

			switch (phase)
			{
				case 1:
				{
					if (type == SleepStage.LIGHT)
						phase = 2;
				}
				break;

				case 2:
				{
					if (type == SleepStage.AWAKE)
					{
						phase = 1;
					}
					else if (type == SleepStage.DEEP)
					{
						phase = 3;
					}
				}
				break;

				case 3:
				{
					if (type == SleepStage.AWAKE || type == SleepStage.DEEP)
					{
						phase = 1;
					}
					else
					{
						// The current LIGHT starts a new check, so LIGHT, DEEP, LIGHT, DEEP, LIGHT
						// ends up all LIGHT.
						phase = 2;
						buckets.bucketArray[i - 1].sleepType = SleepStage.LIGHT;
					}
				}
				break;
				
				default:
					throw new AssertionError();
			}
		}

		return;
	}


	//------------------------------
	
	
	private static void
	maybe_fuzzify(SleepBuckets buckets, SleepRecording recording, int iBlock)
	{
		// Runs only when the user touched the recording or the site is PAJAMA_CLIP or PILLOW_CLIP;
		// it then rebuilds totals and transition counts from bucket stages instead of slot timing.
		boolean fuzzMe = (recording.userTouched() || recording.getMeasurementSite() == MeasurementSite.PAJAMA_CLIP || recording.getMeasurementSite() == MeasurementSite.PILLOW_CLIP);
		
		if (fuzzMe == false)
			return;

		if (buckets.bucketArray.length <= 1)
			throw new AssertionError();

		// This also zeroes timeToSleep, which is recomputed below only when the recording start's
		// bucket is AWAKE.
		buckets.clearStats();

		// t1 trails t2 by one bucket. Each step adds 300 seconds under t1 and counts the change
		// from t1 to t2, so the first step records no transition.
		SleepStage t1 = buckets.bucketArray[iBlock].sleepType;

		for (int i = iBlock; i < buckets.bucketArray.length; i++)
		{
			SleepStage t2 = buckets.bucketArray[i].sleepType;

			if (t1 == SleepStage.AWAKE)
			{
				buckets.totalSecsAwake += BUCKET_RESOLUTION;

				if (t2 == SleepStage.DEEP ||
						t2 == SleepStage.LIGHT)
				{
					buckets.totalAwakeToSleepTransitions++;
				}
			}
			else if (t1 == SleepStage.LIGHT)
			{
				buckets.totalSecsLight += BUCKET_RESOLUTION;

				if (t2 == SleepStage.DEEP)
					buckets.totalLightToDeepTransitions++;
				else if (t2 == SleepStage.AWAKE)
					buckets.totalSleepToAwakeTransitions++;
			}
			else
			{
				// Anything other than AWAKE, LIGHT or DEEP asserts.
				if (t1 != SleepStage.DEEP)
					throw new AssertionError();

				buckets.totalSecsDeep += BUCKET_RESOLUTION;

				if (t2 == SleepStage.LIGHT)
					buckets.totalDeepToLightTransitions++;
				else if (t2 == SleepStage.AWAKE)
					buckets.totalSleepToAwakeTransitions++;
			}

			t1 = t2;
		}

		// Same 900-second onset rule as time_to_sleep uses for nights, applied to bucket start
		// times; e.g. buckets AWAKE, LIGHT at T, LIGHT, LIGHT, DEEP at T+900 give onset T.
		if (SleepStage.AWAKE == buckets.bucketArray[iBlock].sleepType)
		{
			long low = UNSET;

			for (int i = iBlock; i < buckets.bucketArray.length; i++)
			{
				SleepStats bucket = buckets.bucketArray[i];

				if (low != UNSET)
				{
					if ((bucket.timestamp - low) >= CONSECUTIVE_SLEEP_SEC_FOR_TTS)
					{ // bingo.
						buckets.timeToSleep = (int) (low - recording.getTimestampStart());
						break;
					}

					if (bucket.sleepType == SleepStage.AWAKE)
						low = UNSET;
				}
				else if (bucket.sleepType != SleepStage.AWAKE)
				{
					low = bucket.timestamp;
				}
			}
		}
	}
	
	
	private static void
	oneify(SleepBuckets buckets, SleepRecording recording, int iBlock)
	{
		// Replaces the 300-second buckets with one-minute entries that run from the recording
		// start, floored to a minute, to its end, rounded up to a minute; each bucket's seconds
		// are spread evenly over its minutes by integer division.
		if (buckets == null)
			return;

		if (buckets.bucketArray.length == 0)
			return;

		long tBegin = recording.getTimestampStart();
		long tEnd   = recording.getTimestampEnd();

		long bEnd;
		long eRem;
		
		// E.g. a start at 1,030 floors to 1,020 and an end at 1,250 rounds up to 1,260, giving 4
		// entries.
		tBegin = tBegin  - (tBegin % 60);
		eRem   = tEnd % 60;
		bEnd   = eRem != 0 ? tEnd - eRem + 60 : tEnd;
		
		int bucketsOut      = (int) (bEnd - tBegin) / 60;
		
		// Only an end before the start makes the count negative; the buckets are then left as they
		// were.
		if (bucketsOut < 0)
		{
			Log.d("BKC DEBUG", "oneify aborting due to negative count");
			return;
		}

		SleepStats[] bucketArray = new SleepStats[bucketsOut];

		int nb = BUCKET_RESOLUTION;
		int nb0 = nb;

		// Start of the 300-second slot holding tBegin, aligned to multiples of 300; e.g. 1,020
		// gives 900, so nb becomes (300 - 120) / 60 = 3 minutes.
		long tBeginAdj = tBegin - tBegin % 300;

		// minutes remaining in the first bucket past the beginning,
		// never more than the number of output buckets.

		nb = (int) Math.min(((nb0 - (tBegin - tBeginAdj)) / 60), bucketsOut);

		if (nb > bucketsOut)
			throw new AssertionError();

		int i = 0;
		int j = iBlock;

		long now = tBegin;

		// The first nb minutes share the recording start's bucket, each getting its seconds
		// divided by nb; e.g. 200 light seconds over 3 minutes gives 66 each.
		for (i = 0; i < nb; i++, now = now + 60)
		{
			bucketArray[i] = new SleepStats();
			bucketArray[i].timestamp          = now;
			bucketArray[i].offsetFromGmtSecs  = buckets.bucketArray[j].offsetFromGmtSecs;
			bucketArray[i].secondsSleepLight  = (buckets.bucketArray[j].secondsSleepLight / nb);
			bucketArray[i].secondsSleepDeep   = (buckets.bucketArray[j].secondsSleepDeep / nb);
			bucketArray[i].secondsSleepAwake  = (buckets.bucketArray[j].secondsSleepAwake / nb);
			bucketArray[i].sleepType          = buckets.bucketArray[j].sleepType;
		}

		// nb is 0 only when there are no output entries, and then bucket iBlock is not consumed.
		if (nb != 0)
		   j++;

		// Each later bucket expands into up to 5 minutes stamped from its own timestamp; the last
		// one may get fewer, and its seconds are then divided by that smaller count.
		while (i < bucketsOut)
		{
			nb = Math.min(bucketsOut - i, 5);

			long t         = buckets.bucketArray[j].timestamp;
			int  light     = buckets.bucketArray[j].secondsSleepLight / nb;
			int  deep      = buckets.bucketArray[j].secondsSleepDeep / nb;
			int  awake     = buckets.bucketArray[j].secondsSleepAwake / nb;
			int  utOffset  = buckets.bucketArray[j].offsetFromGmtSecs;
			SleepStage type = buckets.bucketArray[j].sleepType;

			for (int k = 0; k < nb; i++, k++, t = t + 60)
			{
				bucketArray[i] = new SleepStats();
				bucketArray[i].timestamp          = t;
				bucketArray[i].offsetFromGmtSecs  = utOffset;
				bucketArray[i].secondsSleepLight  = light;
				bucketArray[i].secondsSleepDeep   = deep;
				bucketArray[i].secondsSleepAwake  = awake;
				bucketArray[i].sleepType          = type;
			}

			j++;
		}

		// return the final array of constrained size

		buckets.bucketArray = bucketArray;
	}
		
}
