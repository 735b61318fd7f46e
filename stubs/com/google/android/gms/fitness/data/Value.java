// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness.data;

/**
 * Setters and getters skip Google Fit's format check, so none of them ever throws.
 */
public class Value {
    private String activity;
    private float floatValue;
    private int intValue;

    public void setActivity(String activity) { this.activity = activity; }

    public String asActivity() { return activity; }

    public void setInt(int value) { intValue = value; }

    public int asInt() { return intValue; }

    public void setFloat(float value) { floatValue = value; }

    public float asFloat() { return floatValue; }
}
