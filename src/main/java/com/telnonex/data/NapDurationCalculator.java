/*
 * Works out an optimum nap length from finished nap recordings and stores it on the default user.
 * The recordings' light, deep and awake seconds are summed into a NightlySleepSummary and averaged
 * per recording. The ratio of light to deep sleep becomes a number from 0 to 2, which maps to 22
 * to 30 minutes.
 */
package com.telnonex.data;

import com.telnonex.logging.Logger2;

import java.util.ArrayList;

class NapDurationCalculator
{
    private static Logger2 log = Logger2.getLogger(NapDurationCalculator.class);

    public static void computeAndSaveOptimumNapDuration()
    {
        log.info("===");
        log.info("Nap:");

        ActivityStore2 store = ActivityStore2.getInstance();
        RecordingCursor recordings = napsterRecordings(store);
        if (recordings != null)
        {
            int number_of_recs = recordings.getCount();
            // napsterRecordings returns null below 7 rows, so fewer than 7 here, or more than 14,
            // means the query broke that contract.
            if ((number_of_recs < 7) || (number_of_recs > 14))
                throw new AssertionError();

            NightlySleepSummary  sum = new NightlySleepSummary();
            sum_sleep_recordings_to_nightly_rec(recordings,sum);
            recordings.close();

            double light_min = (sum.totalSecondsLight / (double)(number_of_recs) / 60.);
            double deep_min = (sum.totalSecondsDeep / (double)(number_of_recs) / 60.);
            double sleep_min = (sum.totalSleepSeconds / (double)(number_of_recs) / 60.);

            // Light over deep minutes, scaled by average sleep over 420 minutes and clamped to
            // 0..2; for example light 200, deep 100, sleep 300 gives 2 * 300/420 = 1.43. Zero deep
            // with nonzero light gives infinity, which the min clamps to 2.
            double data = Math.min(2.0, light_min/deep_min * (sleep_min/420.0));
            data = Math.max(0.0, data);

            // NapMinutes = 22 + 4 * data
            int TotalSeconds = (int) (60. * (22. + 4. * data));

            log.info("Average Light: %.2f Deep: %.2f Total: %.2f minutes sleep from %d recordings", light_min, deep_min, sleep_min, number_of_recs);
            log.info("Nap Duration Number: %.4f Raw optimum secs: %d (%d min, %d sec)", data, TotalSeconds, TotalSeconds/60, TotalSeconds%60);

            TotalSeconds = Math.min(30*60, Math.max(22*60, TotalSeconds));
            log.info("Clipped Optimum secs: %d (%d min, %d sec)", TotalSeconds, TotalSeconds/60, TotalSeconds%60);

            User u = store.userStore().defaultUser();
            u.nap().setCalculatedDurationSecs(TotalSeconds);
            // The user is upserted after the change so that the new duration is stored.
            store.userStore().upsertUser(u);
        }
        else
            log.info("Not enough sleep recordings to compute optimum duration");
    }

    private static RecordingCursor napsterRecordings(ActivityStore2 store)
    {
        ArrayList<RecordingType> types = new ArrayList<RecordingType>(1);
        types.add(RecordingType.NAP);
        ArrayList<RecordingState> states = new ArrayList<RecordingState>(1);
        states.add(RecordingState.FINISHED);

        RecordingFlags flags = new RecordingFlags(4);

        // Only NAP recordings in the FINISHED state are requested.
        RecordingCursor recordings = store.recordingStore().getRecordings(types, 0, 0, Integer.MAX_VALUE, 0, false, false, flags, states, 0,0, true, 14);
        if (recordings != null)
        {
            // Below 7 recordings the cursor is closed here and null is returned, so the caller
            // never has to close it in that case.
            if (recordings.getCount() < 7)
            {
                recordings.close();
                recordings = null;
            }
        }
        return recordings;
    }

    private static void sum_sleep_recordings_to_nightly_rec(RecordingCursor recordings, NightlySleepSummary nightlySleepSummary)
    {
        int total_recordings = 0;
        int SleepTimeToSleepTotal = 0;
        SleepRecording rec;

        while (recordings.moveToNext())
        {
            // Each row is cast to SleepRecording; a null recording ends the loop early, so the
            // totals cover only the rows before it.
            rec = (SleepRecording) recordings.recording();
            if (rec == null)
                break;

            total_recordings++;
            nightlySleepSummary.totalSecondsLight += rec.getSecsLight()  ;
            nightlySleepSummary.totalSecondsDeep  += rec.getSecsDeep()   ;
            nightlySleepSummary.totalSecondsAwake += rec.getSecsAwake()  ;
            SleepTimeToSleepTotal               += rec.getTimeToSleep();
            nightlySleepSummary.deepToLightTransitions     += rec.getDeepToLight()  ;
            nightlySleepSummary.lightToDeepTransitions     += rec.getLightToDeep()  ;
            nightlySleepSummary.sleepToAwakeTransitions    += rec.getSleepToAwake() ;
            nightlySleepSummary.awakeToSleepTransitions    += rec.getAwakeToSleep() ;
        }
        nightlySleepSummary.totalSleepRecordings = total_recordings;
        nightlySleepSummary.totalSleepSeconds = nightlySleepSummary.totalSecondsDeep + nightlySleepSummary.totalSecondsLight;
        // An integer average of time to sleep, guarded so that an empty cursor gives 0 instead of
        // dividing by zero.
        nightlySleepSummary.averageTimeToSleepSeconds = (total_recordings != 0) ? (SleepTimeToSleepTotal / total_recordings) : 0;
    }
}
