// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness;

public class FitnessActivities {
    public static final String SLEEP = "sleep";
    public static final String SLEEP_LIGHT = "sleep.light";
    public static final String SLEEP_DEEP = "sleep.deep";
    public static final String SLEEP_AWAKE = "sleep.awake";
    public static final String WALKING = "walking";
    public static final String RUNNING = "running";
    public static final String STILL = "still";
}
