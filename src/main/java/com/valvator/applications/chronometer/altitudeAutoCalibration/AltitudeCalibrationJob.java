/*
 * Runs a periodic background job that, when automatic altitude calibration is enabled and
 * fine-location permission is granted, fetches the device's last known location and pushes a GPS
 * altitude to the connected watch. Scheduling goes through the evernote JobManager under TAG; each
 * run re-reads the current watch into the device field, which the asynchronous location callback
 * path reads later. A location only counts if its timestamp is within three minutes of now. Before
 * sending, readings are filtered by accuracy, speed or agreement with the watch's stored
 * calibration. The value always reaches the watch in meters.
 */
package com.valvator.applications.chronometer.altitudeAutoCalibration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.telnonex.band.Band;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.WatchHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AltitudeCalibrationJob extends Job {
    /**
     * This tag ties together scheduling, the duplicate check in schedulePeriodicJob and the lookup
     * in AltitudeJobCreator, so all three must use the same string.
     */
    public static final String TAG = "job_demo_tag";
    /**
     * Refreshed at the start of every enabled run and read afterwards from the location callback;
     * it can be null when no watch is returned, and the send path checks for that.
     */
    private Band device;

    /**
     * Returns SUCCESS in every branch; the location request only registers listeners, so the
     * result does not wait for the location or the watch update.
     */
    @Override
    protected Job.Result onRunJob(Job.Params params) {
        if (AppPreferences.isAutoAltitudeEnabled()) {
            this.device = WatchHelper.whichWatchForMyWatch();
            Log.d("JobManager", "Job is executed, Job id: " + params.getId());
            if (AltitudeCalibrationJob.checkPermissions(getContext())) {
                returnLocation();
            }
        } else {
            Log.d("JobManager", "Job is executed, " + params.getId() + "No Auto altitude calibration");
        }
        return Job.Result.SUCCESS;
    }

    public static void schedulePeriodicJob() {
        // Catches the IllegalStateException the JobManager calls can throw, so scheduling is
        // skipped instead of crashing the caller.
        try {
            // Schedules only when no request with this tag exists yet, so calling this on every
            // boot does not stack duplicate periodic jobs.
            if (JobManager.instance().getAllJobRequestsForTag(TAG).isEmpty()) {
                Log.d("JobManager", "schedulePeriodicJob");
                // The period is 15 minutes, which is 900000 ms.
                Log.d("JobManager", "jobId: " + new JobRequest.Builder(TAG).setPeriodic(TimeUnit.MINUTES.toMillis(15)).build().schedule());
            } else {
                Log.d("JobManager", "jobRequests.isNotEmpty()");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the fused provider for its cached last location instead of starting fresh updates, and
     * hands any non-null result to onLocationChanged on the listener thread.
     */
    private void returnLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getContext());
        Log.d("JobManager", "Job is executed, FusedLocationProviderClient: " + fusedLocationProviderClient);
        try {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last location can arrive as null when none is cached; in that case only
                    // the log line below runs.
                    if (location != null) {
                        AltitudeCalibrationJob.this.onLocationChanged(location);
                    }
                    Log.d("JobManager", "Job is executed , Location onSuccess and Location is: " + location);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.d("JobManager", "Error trying to get last GPS location");
                    e.printStackTrace();
                    Log.d("JobManager", "Job is executed , onFailure");
                }
            });
        } catch (SecurityException e) {
            // getLastLocation can throw this if the permission is revoked after checkPermissions
            // passed.
            e.printStackTrace();
            Log.d("JobManager", "Job is executed , SecurityException");
        }
    }

    public void onLocationChanged(Location location) {
        Log.d("JobManager", "Job is executed My Location's Altitude is: " + location.getAltitude() + " time in timestamp: " + location.getTime() + " time: " + getDate(location.getTime()) + " current timestamp: " + System.currentTimeMillis() + " current time: " + getDate(System.currentTimeMillis()) + " Longitude: " + location.getLongitude() + " Latitude: " + location.getLatitude());
        Log.d("JobManager", "Job is executed " + checkTheCurrentTimeAndTheGettingTimeUsingAWindow(3, System.currentTimeMillis(), location.getTime()));
        // The location's fix time must lie within 3 minutes of now, so a stale cached fix is not
        // used for calibration.
        if (checkTheCurrentTimeAndTheGettingTimeUsingAWindow(3, System.currentTimeMillis(), location.getTime()) && "newFc".equals("alpinerX")) {
            getLocationAndSendToTheWatch(location);
        }
    }

    /**
     * Sets altitude only when a filter accepts the reading; otherwise it stays null and nothing is
     * sent to the watch.
     */
    private void getLocationAndSendToTheWatch(Location location) {
        Double altitude = null;
        if (location != null) {
            Log.d("JobManager", "My Location is: " + location);
            // getVerticalAccuracyMeters exists only from API 26, so older devices use the
            // watch-comparison check below instead.
            if (Build.VERSION.SDK_INT >= 26) {
                Log.d("JobManager", "My Location Accuracy is: " + location.getVerticalAccuracyMeters());
                // The fix needs a vertical accuracy of at most 0.68 m and a speed below 0.84 m/s.
                if (((double) location.getVerticalAccuracyMeters()) <= 0.68d && ((double) location.getSpeed()) < 0.84d) {
                    altitude = location.getAltitude();
                    Log.d("JobManager", "Altitude Value from GPS: " + altitude);
                }
            } else if (this.device != null) {
                try {
                    double read_altitude_calibration = this.device.read_altitude_calibration();
                    // Accepts GPS only within 50 of the watch's stored calibration, inclusive:
                    // with a watch value of 1200, a GPS altitude of 1230 passes, but 1260 fails
                    // because 1200 < 1210.
                    if (read_altitude_calibration > location.getAltitude() + 50.0d || read_altitude_calibration < location.getAltitude() - 50.0d) {
                        Log.d("JobManager", "My Location Accuracy is not OK");
                        Log.d("JobManager", "Altitude Value from Watch: " + null);
                    } else {
                        if (((double) location.getSpeed()) < 0.84d) {
                            altitude = location.getAltitude();
                            Log.d("JobManager", "Altitude Value from GPS: " + altitude);
                        }
                        Log.d("JobManager", "My Location Accuracy is OK");
                    }
                } catch (NullPointerException e) {
                    // A null from the watch calls lands here, leaving altitude null.
                    e.printStackTrace();
                }
            }
            // Convert meters to feet for imperial units
            if (!(AppPreferences.isMetricDistance() || altitude == null)) {
                altitude = Double.valueOf(altitude.doubleValue() * 3.280839895d);
            }
        }
        if (altitude == null) {
            Band device = this.device;
        }
        // Only watches whose hardwareVersion is 34 are sent a calibration.
        if (this.device != null && this.device.hardwareVersion() == 34) {
            if (altitude != null) {
                Log.d("JobManager", "Job is executed  Altitude: " + altitude);
                if (AppPreferences.isMetricDistance()) {
                    this.device.begin_set_altitude_calibration(altitude.intValue());
                } else {
                    // Divides the feet value back to meters, so the watch receives meters in both
                    // branches, truncated toward zero by the int cast.
                    this.device.begin_set_altitude_calibration((int) (altitude.doubleValue() / 3.280839895d));
                }
            } else {
                Log.d("JobManager", "Job is executed  Altitude is null");
            }
        }
    }

    /**
     * Appends one line, prefixed with "yyyy-MM-dd HH:mm:ss", to a file at a relative path; it
     * creates the file first if it is missing, and IO errors are only printed.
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

    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        // "hh" is the 12-hour clock and the pattern has no AM/PM field, so 01:00 and 13:00 print
        // the same.
        return DateFormat.format("dd-MM-yyyy hh:mm:ss", cal).toString();
    }

    private static boolean checkPermissions(Context mContext) {
        // Only fine location is checked.
        int fineLocation = ActivityCompat.checkSelfPermission(mContext, "android.permission.ACCESS_FINE_LOCATION");
        // Returns true only when the permission is granted; onRunJob skips the location request
        // otherwise.
        return fineLocation == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkTheCurrentTimeAndTheGettingTimeUsingAWindow(int time, long currentTime, long getTime) {
        // With time = 3 this is 180000 ms; for now = 1000000 a fix at 850000 passes, while one at
        // exactly 820000 fails because both bounds are strict.
        long delayTime = time * 60 * 1000;
        if (getTime < delayTime + currentTime && getTime > currentTime - delayTime) {
            return true;
        }
        return false;
    }
}
