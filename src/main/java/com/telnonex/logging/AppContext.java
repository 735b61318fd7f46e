/*
 * Static access to the Android Context, which must be installed with setContext before the other
 * helpers run. The file, sensor, location, cache, asset and update-time helpers dereference it
 * directly. The preference and error-report helpers instead return quietly, or return the default,
 * while it is unset. reportError writes the last failure into its own preference file, where a
 * later run can read it back.
 */
package com.telnonex.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the application context and offers helpers that depend on it.
 */
public class AppContext {
    /**
     * Shared by every helper. Until it is set, getDataFileDir and similar calls throw
     * NullPointerException.
     */
    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public static File getDataFileDir() {
        return context.getFilesDir();
    }

    public static SensorManager getSensorHandle() {
        return (SensorManager) AppContext.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static LocationManager getLocationHandle() {
        return (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean hasContext() {
        return context != null;
    }

    /**
     * Counts milliseconds since boot, leaving out deep sleep. It does not use the context, so it
     * works before setContext.
     */
    public static long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    public static File getCacheDir() {
        return AppContext.context.getCacheDir();
    }

    public static InputStream openAssetsFile(String name) throws IOException {
        return AppContext.context.getAssets().open(name);
    }

    /**
     * Each write is committed at once. The value's runtime type picks the setter, so
     * setPreference("k", 3) stores an int, while a Double such as 3.0 reaches the AssertionError.
     */
    public static void setPreference(String key, Object value) {
        if (context == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null value removes the key rather than storing anything.
        if (value == null)
            prefs.edit().remove(key).commit();
        else if (value instanceof Integer)
            prefs.edit().putInt(key, (Integer) value).commit();
        else if (value instanceof Boolean)
            prefs.edit().putBoolean(key, (Boolean) value).commit();
        else if (value instanceof String)
            prefs.edit().putString(key, (String) value).commit();
        else if (value instanceof Float)
            prefs.edit().putFloat(key, (Float) value).commit();
        else if (value instanceof Long)
            prefs.edit().putLong(key, (Long) value).commit();
        else
            throw new AssertionError("Dont know how to put an item of type: " + value.getClass());
    }

    /**
     * The default's type chooses the getter, so pass a non-null default of the stored type. A null
     * or unsupported default returns null, and a stored value of another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static Object getPreference(String key, Object defaultValue) {
        if (context == null) return defaultValue;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (defaultValue instanceof Integer)
            return prefs.getInt(key, (Integer) defaultValue);
        else if (defaultValue instanceof Boolean)
            return prefs.getBoolean(key, (Boolean) defaultValue);
        else if (defaultValue instanceof String)
            return prefs.getString(key, (String) defaultValue);
        else if (defaultValue instanceof Float)
            return prefs.getFloat(key, (Float) defaultValue);
        else if (defaultValue instanceof Long)
            return prefs.getLong(key, (Long) defaultValue);
        else
            return null;
    }

    /**
     * Error reports use a separate preference file with these four keys. Each report rewrites all
     * four, so only the latest error is kept.
     */
    public static final String ERROR_SHARED_PREFERENCES = "MotionXError";
    public static final String PREF_ERROR_SOURCE = "SOURCE";
    public static final String PREF_ERROR_DESCRIPTION = "DESC";
    public static final String PREF_ERROR_EXCEPTION = "EXCEP";
    public static final String PREF_ERROR_STACK = "STACK";

    public static void reportError(String source, String description, Throwable exception) {
        final int MODE;

        // Below API level 11 the file is opened private. From level 11 on, a fixed flag value is
        // passed instead.
        if (Build.VERSION.SDK_INT < 11) {
            MODE = Context.MODE_PRIVATE;
        } else {
            MODE = 0x0004;
        }

        // With no context the report is dropped without notice.
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(ERROR_SHARED_PREFERENCES, MODE).edit();
            // A null source or description is stored as "" so that the key is still written.
            editor.putString(PREF_ERROR_SOURCE, source == null ? "" : source);
            editor.putString(PREF_ERROR_DESCRIPTION, description == null ? "" : description);

            if (exception != null) {
                editor.putString(PREF_ERROR_EXCEPTION, exception.toString());

                // The first frame is stored bare and each later frame is prefixed with a newline
                // and four spaces. Frames a, b, c give "a\n    b\n    c".
                StackTraceElement[] traces = exception.getStackTrace();
                String traceString = null;
                for (StackTraceElement trace : traces) {
                    if (traceString == null) {
                        traceString = trace.toString();
                    } else {
                        traceString += "\n" + "    " + trace.toString();
                    }
                }

                editor.putString(PREF_ERROR_STACK, traceString);
            } else {
                // Both keys are cleared so that no stack from an earlier report remains beside the
                // new description.
                editor.putString(PREF_ERROR_EXCEPTION, "");
                editor.putString(PREF_ERROR_STACK, "");
            }

            editor.commit();
        }
    }

    /**
     * Returns the last-modified time of the installed package file in milliseconds since the
     * epoch. A missing file gives 0.
     */
    public static long getApplicationUpdateTime() throws PackageManager.NameNotFoundException {
        ApplicationInfo app = AppContext.context.getPackageManager().getApplicationInfo(AppContext.context.getPackageName(), 0);
        File file = new File(app.sourceDir);
        return file.lastModified();
    }
}
