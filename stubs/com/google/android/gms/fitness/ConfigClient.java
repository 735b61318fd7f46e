// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ConfigClient {
    /** Forgets everything the app wrote. */
    public Task<Void> disableFit() {
        synchronized (Fitness.RECORDS) {
            Fitness.RECORDS.clear();
            Fitness.HISTORY.clear();
        }
        return Tasks.forResult(null);
    }
}
