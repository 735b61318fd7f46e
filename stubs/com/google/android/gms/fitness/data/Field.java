// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

public class Field {
    public static final Field FIELD_ACTIVITY = new Field("activity");
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_LATITUDE = new Field("latitude");
    public static final Field FIELD_LONGITUDE = new Field("longitude");
    public static final Field FIELD_ALTITUDE = new Field("altitude");
    public static final Field FIELD_ACCURACY = new Field("accuracy");

    private final String name;

    /**
     * Carries no value format, unlike the library's fields.
     */
    private Field(String name) { this.name = name; }

    public String getName() { return name; }
}
