// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/** A named span of time with an activity (a workout, a night's sleep). */
public class Session {
    private final String name, identifier, description, activity;
    private final long startMillis, endMillis;

    private Session(Builder b) {
        name = b.name;
        identifier = b.identifier;
        description = b.description;
        activity = b.activity;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
    }

    public String getName() { return name; }
    public String getIdentifier() { return identifier; }
    public String getDescription() { return description; }
    public String getActivity() { return activity; }
    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

    public static class Builder {
        private String name, identifier, description, activity;
        private long startMillis, endMillis;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setActivity(String activity) { this.activity = activity; return this; }
        public Builder setStartTime(long time, TimeUnit unit) { startMillis = unit.toMillis(time); return this; }
        public Builder setEndTime(long time, TimeUnit unit) { endMillis = unit.toMillis(time); return this; }

        public Session build() {
            // Rejects an unset end and accepts an end equal to the start, where the library allows
            // an end of zero for an ongoing session and otherwise needs the end strictly later.
            if (startMillis <= 0 || endMillis < startMillis) throw new IllegalStateException("Session needs a start and an end after it");
            return new Session(this);
        }
    }
}
