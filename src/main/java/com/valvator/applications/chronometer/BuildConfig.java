package com.valvator.applications.chronometer;

/** What Gradle would generate for the build flavour this tree is written for. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valvator.applications.chronometer";
    public static final String FLAVOR = "newFc";
}
