/*
 * Maps a job tag to a job instance for the JobManager.
 */
package com.valvator.applications.chronometer.altitudeAutoCalibration;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AltitudeJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        if (!tag.equals(AltitudeCalibrationJob.TAG)) {
            // Returning null for an unknown tag leaves that tag to other creators.
            return null;
        }
        return new AltitudeCalibrationJob();
    }
}
