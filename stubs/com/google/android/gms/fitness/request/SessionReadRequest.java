// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

/** Asks for the sessions that overlap a time interval. */
public class SessionReadRequest {
    private final long startMillis, endMillis;

    private SessionReadRequest(long start, long end) {
        startMillis = start;
        endMillis = end;
    }

    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

    public static class Builder {
        private long startMillis, endMillis;

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * Nothing is checked here; Google Fit's build throws unless the start is positive and the
         * end comes after it.
         */
        public SessionReadRequest build() { return new SessionReadRequest(startMillis, endMillis); }
    }
}
