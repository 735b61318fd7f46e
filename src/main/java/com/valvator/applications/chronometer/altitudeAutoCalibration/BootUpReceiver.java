/*
 * Reacts to a broadcast by logging every job the JobManager knows about and then making sure the
 * periodic altitude calibration job is scheduled. The intent's action is not inspected, so any
 * broadcast routed to this receiver triggers the same work. Scheduling runs even when the job
 * listing failed, because schedulePeriodicJob catches its own JobManager errors.
 */
package com.valvator.applications.chronometer.altitudeAutoCalibration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BootUpReceiver extends BroadcastReceiver {
    /**
     * Fetched again on each broadcast rather than kept between calls.
     */
    private JobManager mJobManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.mJobManager = JobManager.instance();
            Log.d("JobManager", "Jobs size: " + this.mJobManager.getAllJobs().size());
            // getAllJobs is called a second time here, so the size logged above and this loop each
            // reflect the state at their own call.
            for (Job job : this.mJobManager.getAllJobs()) {
                Log.d("JobManager", job.toString());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Runs outside the try block, so a failed listing still leads to a scheduling attempt.
        AltitudeCalibrationJob.schedulePeriodicJob();
        Log.d("JobManager", "BootUpReceiver starts");
    }

    /**
     * Same logic as AltitudeCalibrationJob.appendLog: it creates the relative-path file if missing
     * and appends a timestamped line, only printing IO errors.
     */
    static void appendLog(String text) {
        BufferedWriter buf;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = sdf.format(c.getTime());
        File logFile = new File("sdcard/logs.file");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(strDate + ": " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }
}
