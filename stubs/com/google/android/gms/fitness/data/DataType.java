// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

public class DataType {
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample", "location");
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", "activity");
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", "activity");

    private final String name;
    private final String scopeCategory;

    private DataType(String name, String scopeCategory) {
        this.name = name;
        this.scopeCategory = scopeCategory;
    }

    public String getName() { return name; }

    /** The part of the OAuth scope that covers this type ("activity", "location"). */
    public String getScopeCategory() { return scopeCategory; }
}
