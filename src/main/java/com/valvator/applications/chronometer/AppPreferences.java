/*
 * Reads and writes the app's settings in the default SharedPreferences through static methods that
 * all share one prefs handle, so init must run before any other call or the accessors throw a
 * NullPointerException. Besides storing the handle, init seeds unit defaults from the device
 * locale and rewrites legacy theme names. Most getters pass a fallback that applies only while the
 * key is absent, and setters write through an editor and commit synchronously. A few keys hold
 * derived state: a bit mask of shown tips indexed by TipType ordinal, one pending tip name, a
 * count of distinct sync days and an account type stored by enum name.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

import org.joda.time.LocalDate;

/**
 * Interface to access and modify saved application preferences. Observe a singleton instance of the preferences from
 * the shared preference manager and allow internal/external classes to read and modify preferences.
 * 
 */
public final class AppPreferences {
    // minimum battery level in millivolts
    public static final int MIN_BATTERY_IN_MILLIVOLTS = 2400;

    /**
     * Available account types.
     * 
     */
    public enum AccountType {
        /**
         * Persisted by name through setUserAccountType; NONE is what getUserAccountType returns
         * when nothing, or nothing parsable, is saved.
         */
        NONE, ANONYMOUS, NORMAL
    };

    /**
     * Each ordinal selects one bit of the int saved under PREF_CWT_SHOWN_INT, and the name is what
     * PREF_CWT_TO_SHOW_STRING holds. Inserting a value earlier would make saved masks point at the
     * wrong tips, and renaming one would make valueOf reject a saved pending name. The int mask
     * limits the enum to 32 values.
     */
    public enum TipType {
        CWT_GOALS, //    DONT CHANGE THE NAME OF VALUES
        CWT_SMART_ALARM, // DO NOT CHANGE THE ORDER OR NAME OF THE VALUES
        CWT_ACTIVE_ALERT, // IS SERIALIZED BY BIT IN SHARED PREFS
        CWT_SLEEP_MODE,
        CWT_SLEEP_MODE_AUTO_STOP,
        CWT_RESET_CALIBRATION,
        CWT_WORLD_TIMER
    }

    /**
     * The string values, not the constant names, are the keys on disk, so editing a value orphans
     * data already saved; several names differ from their values, e.g. PREF_LAST_SERVER_SYNC_TIME
     * is stored under "PREF_SERVER_SYNC_TIME".
     */
    private static final String PREF_FAKE_TIMEZONE_ID = "PREF_FAKE_TIMEZONE_ID";
    private static final String PREF_METRIC_HEIGHT = "PREF_METRIC_HEIGHT";
    private static final String PREF_METRIC_WEIGHT = "PREF_METRIC_WEIGHT";
    private static final String PREF_METRIC_DISTANCE = "PREF_METRIC_DISTANCE";
    private static final String PREF_BATTERY_OPTIMIZATION = "PREF_BATTERY_OPTIMIZATION";
    private static final String PREF_METRIC_INITIALIZED = "PREF_METRIC_INITIALIZED";
    private static final String PREF_METRIC_TEMPERATURE = "PREF_METRIC_TEMPERATURE";
    private static final String PREF_METRIC_TIME_FORMAT = "PREF_METRIC_TIME_FORMAT";
    private static final String PREF_NOTIFICATION = "PREF_NOTIFICATION";
    private static final String PREF_WIZARD = "PREF_WIZARD";
    private static final String PREF_INTRO = "PREF_INTRO";
    private static final String PREF_SlIDER = "PREF_SLIDER";
    private static final String PREF_RESTORE = "PREF_RESTORE";
    private static final String PREF_PORTRAIT_URI_STRING = "PREF_PORTRAIT_URI";
    private static final String PREF_USER_NAME_FIRST_STRING = "PREF_USER_NAME_FIRST";
    private static final String PREF_USER_NAME_LAST_STRING = "PREF_USER_NAME_LAST";
    private static final String PREF_USER_EMAIL_STRING = "PREF_USER_EMAIL";
    private static final String PREF_USER_PASSOWRD_STRING = "PREF_USER_PASSWORD";
    private static final String PREF_USER_RECEIVE_EMAILS_BOOL = "PREF_USER_RECEIVE_EMAILS";
    private static final String PREF_USER_RECEIVE_EMAILS_BRAND_BOOL = "PREF_USER_RECEIVE_EMAILS_BRAND";
    private static final String PREF_NEED_UPLOAD_BEFORE_DOWNLOAD = "PREF_NEED_UPLOAD_BEFORE_DOWNLOAD";
    private static final String PREF_LAST_SERVER_SYNC_TIME = "PREF_SERVER_SYNC_TIME";
    private static final String PREF_LAST_EXPORTABLE_TIME = "PREF_EXPORTABLE_TIME";
    private static final String PREF_USER_ALERT_IDLE_TIME_INT = "PREF_USER_ALERT_IDLE_TIME";
    private static final String PREF_TWITTER_ACCESS_TOKEN_STRING = "PREF_TWITTER_ACCESS_TOKEN";
    private static final String PREF_TWITTER_ACCESS_TOKEN_SECRET_STRING = "PREF_TWITTER_ACCESS_SECRET_TOKEN";
    private static final String PREF_SYNC_DAYS_INT = "PREF_SYNC_DAYS";
    private static final String PREF_SLEEP_AUTO_STOP_BOOL = "PREF_SLEEP_AUTO_STOP";
    private static final String PREF_UNIQUE_DAY_SYNC_COUNT = "PREF_UNIQUE_DAY_SYNC_COUNT";
    private static final String PREF_LAST_UNIQUE_DAY_SYNC_TIME = "PREF_LAST_UNIQUE_DAY_SYNC_TIME";
    private static final String PREF_LAST_ACTIVATION_RECORD_SEND_TIME = "PREF_LAST_ACTIVATION_RECORD_SEND_TIME";
    private static final String PREF_LAST_KNOWN_INITIATING_DEVICE_ID = "PREF_LAST_KNOWN_INITIATING_DEVICE_ID";
    private static final String PREF_LAST_BUILD_FLAVOR = "PREF_LAST_BUILD_FLAVOR";
    private static final String PREF_ASKED_FOR_REVIEW = "PREF_ASKED_FOR_REVIEW";
    private static final String PREF_PROGRESS_RING_DELAY_INT = "PREF_PROGRESS_RING_DELAY_INT";
    private static final String PREF_PROGRESS_RING_DURATION_INT = "PREF_PROGRESS_RING_DURATION_INT";
    private static final String PREF_CWT_SHOWN_INT = "PREF_CWT_SHOWN";
    private static final String PREF_CWT_TO_SHOW_STRING = "PREF_CWT_TOSHOW";
    private static final String PREF_LOCATE_ENABLED_BOOL = "PREF_LOCATE_ENABLED";
    private static final String PREF_BMR_ENABLED_BOOL = "PREF_BMR_ENABLED";
    private static final String PREF_DECLINAISON_INT = "declinaison";
    private static final String PREF_BACKLINGHT_INT = "backlight";
    private static final String PREF_GSP_ENABLED_BOOL = "PREF_GPS_ENABLED";
    private static final String PREF_AUTOALTITUDE_ENABLED_BOOL = "PREF_AUTOALTITUDE_ENABLED";
    private static final String PREF_BIP_ENABLED_BOOL = "PREF_BIP_ENABLED";
    private static final String PREF_HOME_VIEW_CYCLE_ENABLED = "PREF_HOME_VIEW_CYCLE_ENABLED";
    private static final String PREF_TIMEZONE_SORT_BY_NAME = "PREF_TIMEZONE_SORT_BY_NAME";
    private static final String PREF_SLEEP_SITE_MIGRATED_BOOL = "PREF_SLEEP_SITE_MIGRATED";
    private static final String PREF_ACCOUNT_TYPE_STR = "PREF_ACCOUNT_TYPE";
    private static final String PREF_USE_DEBUG_THEME_PICKER = "PREF_USE_DEBUG_THEME_PICKER";
    private static final String PREF_ALWAYS_SHOW_THEME_PICKER = "PREF_ALWAYS_SHOW_THEME_PICKER";
    private static final String PREF_BUG_ME_NOT = "PREF_BUG_ME_NOT";
    /**
     * Holds a String, read and written with getString and putString, despite the suffix.
     */
    private static final String PREF_THEME_INT = "PREF_THEME";
    private static final String PREF_SHOW_SLEEP_TIP_BOOL = "PREF_SHOW_SLEEP_TIP";

    private static Context context;
    /**
     * Null until init assigns it; every accessor dereferences it directly.
     */
    private static SharedPreferences prefs;

    /**
     * Attach preferences to the shared application preferences and keep a static reference to the context.
     * 
     * @param applicationContext The application context.
     */
    public static void init(Context applicationContext) {
        AppPreferences.context = applicationContext;
        // prefs has to be assigned before the two calls below, because both read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppPreferences.initMetric();
        AppPreferences.migrateOldThemes();
    }

    /**
     * Saves the color theme used by the app.
     *
     * @param themeName Theme name.
     * @return True if the theme differs from the previously saved one.
     */
    public static boolean setTheme(String themeName) {
        // The empty fallback means that when no theme was saved, any non-empty themeName makes the
        // method return true.
        String oldTheme = "";

        if ("newFc".equals("hybrid")) {
            oldTheme = prefs.getString(PREF_THEME_INT, oldTheme);
            prefs.edit().putString(PREF_THEME_INT, "hybrid").commit();   
            Log.d("themeName", themeName);
        } else {
            // The previous value is read before it is overwritten so the return can compare
            // against it.
            oldTheme = prefs.getString(PREF_THEME_INT, oldTheme);
            prefs.edit().putString(PREF_THEME_INT, themeName).commit();
            Log.d("themeName", themeName);
        }

        // Example: saved "Dark", call with "Dark" returns false, call with "Light" returns true;
        // themeName must be non-null or this throws.
        return !themeName.equals(oldTheme);
    }

    /**
     * Gets the color theme used by the app.
     * 
     * @return themeName Theme name, or "unset" if none is saved.
     */
    public static String getTheme() {
        // Falls back to "unset", unlike applyTheme, which falls back to the R.string.theme
        // resource, and migrateOldThemes, which falls back to an empty string.
        return prefs.getString(PREF_THEME_INT, "unset");
    }

    /**
     * Applies the color theme used by the app.
     *
     * @param activity Activity
     */
    public static void applyTheme(Activity activity) {
        // Kept outside the try so the log message below can show which name failed; it is still
        // null if getString threw first.
        String theme = null;
        int id;

        try {
            // The resource string is used only while no theme key is saved.
            theme = prefs.getString(PREF_THEME_INT, activity.getString(R.string.theme));
            Class<?> res = R.style.class;
            // Looks up a public static field of R.style whose name equals the saved string
            // exactly, so saved theme names must match style resource names character for
            // character.
            Field field = res.getField(theme);
            id = field.getInt(null);
        } catch (ClassCastException e) {
            id = R.style.Base;
        } catch (Exception e) {
            Log.e("BKC DEBUG", "Could not find theme \"" + theme + "\", falling back to Base theme");
            id = R.style.Base;
        }

        // Apply theme
        activity.setTheme(id);
    }

    /**
     * Maps theme values saved by older versions to the current theme names.
     */
    private static void migrateOldThemes () {
        // An empty fallback matches no branch, so a fresh install writes nothing here.
        String oldTheme = prefs.getString(PREF_THEME_INT, "");

        // Each branch calls setTheme with the new name, which replaces the legacy value, so the
        // next init finds no match and migration runs at most once per legacy value. Light and
        // dark variants of one legacy family map to the same new name.
        if(oldTheme.equals("Base_fc") || oldTheme.equals("Base_light_fc")) {
            setTheme("FC");
        } else if(oldTheme.equals("Base_alpina") || oldTheme.equals("Base_light_alpina")) {
            setTheme("Alpina");
        } else if(oldTheme.equals("Base_ferragamo") || oldTheme.equals("Base_light_ferragamo")) {
            setTheme("Ferragamo");
        } else if(oldTheme.equals("Base_herbelin") || oldTheme.equals("Base_light_herbelin")) {
            setTheme("Herbelin");
        } else if(oldTheme.equals("Base_mondaine") || oldTheme.equals("Base_light_mondaine")) {
            setTheme("Mondaine");
        } else if(oldTheme.equals("Base_dark_gradient_movado")) {
            setTheme("Movado");
        } else if(oldTheme.equals("Base") || oldTheme.equals("Base_initial") || oldTheme.equals("Base_light")) {
            // Example: "Base_light" becomes "Light" and "Base_dark_gradient" becomes "Dark"; any
            // other value, including names already migrated, is left untouched.
            setTheme("Light");
        } else if(oldTheme.equals("Base_dark") || oldTheme.equals("Base_dark_gradient")) {
            setTheme("Dark");
        }
    }

    /**
     * Gets the current height setting used to display information.
     * 
     * @return True if the height is in metric.
     */
    public static boolean isMetricHeight() {
        // The true fallback rarely matters: init writes height, weight and distance through
        // initMetric, so a stored value normally exists.
        return prefs.getBoolean(PREF_METRIC_HEIGHT, true);
    }

    /**
     * Sets the height metric used to display information.
     * 
     * @param isMetric If enabled then height is in metric.
     */
    public static void setMetricHeight(boolean isMetric) {
        prefs.edit().putBoolean(PREF_METRIC_HEIGHT, isMetric).commit();
    }

    /**
     * Gets the current weight setting used to display information.
     * 
     * @return True if the weight is in metric.
     */
    public static boolean isMetricWeight() {
        return prefs.getBoolean(PREF_METRIC_WEIGHT, true);
    }

    /**
     * Sets the weight metric used to display information.
     * 
     * @param isMetric If enabled then weight is in metric.
     */
    public static void setMetricWeight(boolean isMetric) {
        prefs.edit().putBoolean(PREF_METRIC_WEIGHT, isMetric).commit();
    }

    /**
     * Gets the current distance setting used to display information.
     * 
     * @return True if the distance is in metric.
     */
    public static boolean isMetricDistance() {
        return prefs.getBoolean(PREF_METRIC_DISTANCE, true);
    }

    /**
     * Sets the distance metric used to display information.
     * 
     * @param isMetric If enabled then distance is in metric.
     */
    public static void setMetricDistance(boolean isMetric) {
        prefs.edit().putBoolean(PREF_METRIC_DISTANCE, isMetric).commit();
    }

    /**
     * gets the battery optimization setting done in the app
     * 
     * @return true : battery optimization in order to save battery life, false: making it work at full power
     */
    public static boolean isBatteryOptimization() {
        return prefs.getBoolean(PREF_BATTERY_OPTIMIZATION, true);
    }

    /**
     * sets the battery optimization setting done in the app
     * 
     * @param isOptimization true : battery optimization in order to save battery life, false: making it work at full power
     */
    public static void setBatteryOptimization(boolean isOptimization) {
        prefs.edit().putBoolean(PREF_BATTERY_OPTIMIZATION, isOptimization).commit();
    }

    /**
     * Gets the current temperature setting used to display information.
     * 
     * @return True if the temperature is in metric.
     */
    public static boolean isMetricTemperature() {
        // Temperature and time format are not seeded by initMetric, so they read true even for a
        // US locale until something sets them.
        return prefs.getBoolean(PREF_METRIC_TEMPERATURE, true);
    }

    /**
     * Sets the temperature metric used to display information.
     * 
     * @param isMetric If enabled then temperature is in metric.
     */
    public static void setMetricTemperature(boolean isMetric) {
        prefs.edit().putBoolean(PREF_METRIC_TEMPERATURE, isMetric).commit();
    }

    public static boolean isMetricTimeFormat() {
        return prefs.getBoolean(PREF_METRIC_TIME_FORMAT, true);
    }

    public static void setMetricTimeFormat(boolean isMetric) {
        prefs.edit().putBoolean(PREF_METRIC_TIME_FORMAT, isMetric).commit();
    }

    public static boolean isNotification() {
        // Defaults to enabled when never set.
        return prefs.getBoolean(PREF_NOTIFICATION, true);
    }

    public static void setNotification(boolean isNotification) {
        prefs.edit().putBoolean(PREF_NOTIFICATION, isNotification).commit();
    }

    /**
     * Determine if the setup wizard has been completed.
     * 
     * @return True if the setup wizard has been completed.
     */
    public static boolean isWizardDone() {
        // The wizard, intro, slider and restore flags are one-way: their setters only write true,
        // and only debug_clearWizardDone or reset take them back to false.
        return prefs.getBoolean(PREF_WIZARD, false);
    }

    /**
     * Mark that the setup wizard has been completed.
     */
    public static void setWizardDone() {
        Log.d("Workflow", "setWizardDone");
        prefs.edit().putBoolean(PREF_WIZARD, true).commit();
    }

    /**
     * Determine if the intro tour has been completed.
     *
     * @return True if the intro tour has been completed.
     */
    public static boolean isIntroDone() {
        return prefs.getBoolean(PREF_INTRO, false);
    }

    /**
     * Mark that the intro tour has been completed.
     */
    public static void setIntroDone() {
        prefs.edit().putBoolean(PREF_INTRO, true).commit();
    }

    /**
     * Determine if the slider has been shown.
     * 
     * @return True if the slider has been shown.
     */
    public static boolean isSliderDone() {
        return prefs.getBoolean(PREF_SlIDER, false);
    }

    /**
     * Mark that the slider has been shown.
     */
    public static void setSliderDone() {
        prefs.edit().putBoolean(PREF_SlIDER, true).commit();
    }

    /**
     * Determine if the previous user data has been restored.
     *
     * @return True if the app has been restored.
     */
    public static boolean isRestoreDone() {
        return prefs.getBoolean(PREF_RESTORE, false);
    }

    /**
     * Mark that the previous user data has been restored.
     */
    public static void setRestoreDone() {
        prefs.edit().putBoolean(PREF_RESTORE, true).commit();
    }

    public static void debug_clearWizardDone() {
        // Removing the key, rather than writing false, lets isWizardDone fall back to its false
        // default.
        prefs.edit().remove(PREF_WIZARD).commit();
    }

    /**
     * Initializes the current metric settings based on the current device language and locale.
     *
     * Test first if PREF_METRIC_INITIALIZED is setting to known if it's already initialized
     */
    private static void initMetric() {
        // The guard flag is committed together with the unit values, so this runs once per install
        // and again only after reset clears every key.
        if(!prefs.getBoolean(PREF_METRIC_INITIALIZED, false)) {
            // The locale is sampled once; later locale changes do not revisit these values.
            final Locale defaultLocale = Locale.getDefault();
            final String country = defaultLocale.getCountry();

            // Only the country code is compared. Example: en_US sets height, weight and distance
            // to imperial (false), while en_GB or fr_FR sets all three to metric (true).
            if (country.equals(Locale.US.getCountry())) {
                prefs.edit()
                        .putBoolean(PREF_METRIC_HEIGHT, false)
                        .putBoolean(PREF_METRIC_WEIGHT, false)
                        .putBoolean(PREF_METRIC_DISTANCE, false)
                        .putBoolean(PREF_METRIC_INITIALIZED, true)
                        .commit();
            } else {
                prefs.edit().putBoolean(PREF_METRIC_HEIGHT, true).putBoolean(PREF_METRIC_WEIGHT, true).putBoolean(PREF_METRIC_DISTANCE, true)
                        .putBoolean(PREF_METRIC_INITIALIZED, true).commit();
            }
        }
    }

    public static void setPortraitUri(Uri uri) {
        // A null uri throws here because of toString.
        prefs.edit().putString(PREF_PORTRAIT_URI_STRING, uri.toString()).commit();
    }

    public static Uri getPortraitUri() {
        // The null fallback lets the getter return null for "no portrait" instead of parsing an
        // empty string.
        String uriString = prefs.getString(PREF_PORTRAIT_URI_STRING, null);
        return (uriString == null) ? null : Uri.parse(uriString);
    }

    public static void setUserName(String first, String last) {
        // Both names go in one commit, so they are written together.
        prefs.edit().putString(PREF_USER_NAME_FIRST_STRING, first).putString(PREF_USER_NAME_LAST_STRING, last).commit();
    }

    public static void setUserEmail(String first) {
        prefs.edit().putString(PREF_USER_EMAIL_STRING, first).commit();
    }

    public static void setUserPassword(String first) {
        prefs.edit().putString(PREF_USER_PASSOWRD_STRING, first).commit();
    }

    public static String getUserNameFirst() {
        // Missing values come back as empty strings; with SharedPreferences, putString with null
        // removes the key, so a null stored by setUserName also reads back as empty.
        return prefs.getString(PREF_USER_NAME_FIRST_STRING, "");
    }

    public static String getUserNameLast() {
        return prefs.getString(PREF_USER_NAME_LAST_STRING, "");
    }

    public static String getUserEmail() {
        return prefs.getString(PREF_USER_EMAIL_STRING, "");
    }

    public static String getUserPassword() {
        return prefs.getString(PREF_USER_PASSOWRD_STRING, "");
    }

    public static boolean isUserReceiveEmails_Brand() {
        return prefs.getBoolean(PREF_USER_RECEIVE_EMAILS_BRAND_BOOL, false);
    }

    public static boolean isUserReceiveEmails() {
        return prefs.getBoolean(PREF_USER_RECEIVE_EMAILS_BOOL, false);
    }

    public static void setUserReceiveEmails_Brand(boolean recieve) {
        prefs.edit().putBoolean(PREF_USER_RECEIVE_EMAILS_BRAND_BOOL, recieve).commit();
    }

    public static void setUserReceiveEmails(boolean recieve) {
        prefs.edit().putBoolean(PREF_USER_RECEIVE_EMAILS_BOOL, recieve).commit();
    }

    /**
     * Overloaded name: the no-argument form reads the flag and the boolean form writes it.
     */
    public static boolean needUploadBeforeDownload() {
        return prefs.getBoolean(PREF_NEED_UPLOAD_BEFORE_DOWNLOAD, false);
    }

    public static void needUploadBeforeDownload(boolean need) {
        prefs.edit().putBoolean(PREF_NEED_UPLOAD_BEFORE_DOWNLOAD, need).commit();
    }

    public static long getLastServerSyncTime() {
        // Returns 0 when no sync time was ever stored.
        return prefs.getLong(PREF_LAST_SERVER_SYNC_TIME, 0);
    }

    public static void setLastServerSyncTime(long timeStampMillisUTC) {
        prefs.edit().putLong(PREF_LAST_SERVER_SYNC_TIME, timeStampMillisUTC).commit();
    }

    public static long getLastExportableTime() {
        return prefs.getLong(PREF_LAST_EXPORTABLE_TIME, 0);
    }

    public static void setLastExportableTime(long timeStampMillisUTC) {
        prefs.edit().putLong(PREF_LAST_EXPORTABLE_TIME, timeStampMillisUTC).commit();
    }

    public static int getAlertIdleTime() {
        // Falls back to 60 when nothing has been set.
        return prefs.getInt(PREF_USER_ALERT_IDLE_TIME_INT, 60);
    }

    public static void setAlertIdleTime(int seconds) {
        prefs.edit().putInt(PREF_USER_ALERT_IDLE_TIME_INT, seconds).commit();
    }

    public static String getTwitterAccessToken() {
        // The null fallback lets callers tell "not stored" from an empty token.
        return prefs.getString(PREF_TWITTER_ACCESS_TOKEN_STRING, null);
    }

    public static String getTwitterAccessTokenSecret() {
        return prefs.getString(PREF_TWITTER_ACCESS_TOKEN_SECRET_STRING, null);
    }

    public static void setTwitterAccessToken(String accessToken, String secretAccessToken) {
        // Both values go in one commit so the token and its secret are replaced as a pair.
        prefs.edit().putString(PREF_TWITTER_ACCESS_TOKEN_STRING, accessToken).putString(PREF_TWITTER_ACCESS_TOKEN_SECRET_STRING, secretAccessToken).commit();
    }

    public static int getSyncDays() {
        // Falls back to 60 when unset.
        return prefs.getInt(PREF_SYNC_DAYS_INT, 60);
    }

    public static void setSyncDays(int days) {
        prefs.edit().putInt(PREF_SYNC_DAYS_INT, days).commit();
    }

    public static boolean getSleepAutoStop() {
        return prefs.getBoolean(PREF_SLEEP_AUTO_STOP_BOOL, false);
    }

    public static void setSleepAutoStop(boolean flag) {
        prefs.edit().putBoolean(PREF_SLEEP_AUTO_STOP_BOOL, flag).commit();
    }

    /**
     * Increments the distinct-day counter at most once per local calendar date, however often a
     * sync happens that day.
     */
    public static void haveSyncedToday() {
        boolean needUpdate = false;
        // Today's date in the default time zone.
        final LocalDate date = new LocalDate();
        final long lastTime = prefs.getLong(PREF_LAST_UNIQUE_DAY_SYNC_TIME, 0);

        // A stored 0 means no sync has ever been recorded, so the first call always counts.
        if (lastTime == 0) {
            needUpdate = true;
        } else {
            // The stored instant is turned back into a date in the default zone, so days are
            // compared by calendar date, not by elapsed time: syncs at 23:59 and at 00:01 count as
            // two days.
            final LocalDate lastDate = new LocalDate(lastTime);

            // Any different date counts, including an earlier one after the device clock moves
            // back.
            if (!date.equals(lastDate)) {
                needUpdate = true;
            }
        }

        if (needUpdate) {
            final SharedPreferences.Editor editor = prefs.edit();
            // Stores the current instant, not midnight; only its date matters on the next call.
            editor.putLong(PREF_LAST_UNIQUE_DAY_SYNC_TIME, System.currentTimeMillis());

            // Example: last sync yesterday with count 3 stores now and 4; a second call later
            // today finds equal dates and writes nothing.
            int count = prefs.getInt(PREF_UNIQUE_DAY_SYNC_COUNT, 0) + 1;
            editor.putInt(PREF_UNIQUE_DAY_SYNC_COUNT, count);
            editor.commit();
        }
    }

    public static int uniqueSyncDays() {
        return prefs.getInt(PREF_UNIQUE_DAY_SYNC_COUNT, 0);
    }

    public static long getLastActivationRecordSendTime() {
        // 0 means never sent or cleared.
        return prefs.getLong(PREF_LAST_ACTIVATION_RECORD_SEND_TIME, 0);
    }

    public static void setLastActivationRecordSendTime() {
        prefs.edit().putLong(PREF_LAST_ACTIVATION_RECORD_SEND_TIME, System.currentTimeMillis()).commit();
    }

    public static void clearLastActivationRecordSendTime() {
        // Writing 0 makes the record indistinguishable from never having been sent.
        prefs.edit().putLong(PREF_LAST_ACTIVATION_RECORD_SEND_TIME, 0).commit();
    }

    /**
     * Saves the last known initiating device id.
     *
     * @param value Value for this setting.
     */
    public static void lastKnownInitiatingDeviceId(long value) {
        prefs.edit().putLong(PREF_LAST_KNOWN_INITIATING_DEVICE_ID, value).commit();
    }

    public static long lastKnownInitiatingDeviceId() {
        // -1 marks "never saved", so a stored 0 stays distinguishable.
        return prefs.getLong(PREF_LAST_KNOWN_INITIATING_DEVICE_ID, -1);
    }

    /**
     * Mark the new build flavor and keep a record of it's state. Return true if the flavors differ
     * since the last check and update the shared preference value.
     *
     * @param flavor The build flavor type.
     * @return true if the previous flavor differs from the current flavor.
     */
    public static boolean newFlavor(boolean flavor) {
        // The false fallback means the first call ever returns true only when passed true.
        boolean oldFlavor = prefs.getBoolean(PREF_LAST_BUILD_FLAVOR, false);
        prefs.edit().putBoolean(PREF_LAST_BUILD_FLAVOR, flavor).commit();
        // Example: stored false, newFlavor(true) stores true and returns true; calling
        // newFlavor(true) again returns false.
        return (oldFlavor != flavor);
    }

    public static void setAskedForReview() {
        prefs.edit().putBoolean(PREF_ASKED_FOR_REVIEW, true).commit();
    }

    public static boolean getAskedForReview() {
        return prefs.getBoolean(PREF_ASKED_FOR_REVIEW, false);
    }

    /**
     * Clears the asked flag and overwrites the distinct-day count with 999, so uniqueSyncDays
     * reports 999 until a new day's haveSyncedToday raises it to 1000.
     */
    public static void forceTriggerReview() {
        prefs.edit().putBoolean(PREF_ASKED_FOR_REVIEW, false)
            .putInt(PREF_UNIQUE_DAY_SYNC_COUNT, 999)
            .commit();
    }

    public static int progressRingDuration() {
        return 3000;
    }

    public static void progressRingDelay(int value) {
        prefs.edit().putInt(PREF_PROGRESS_RING_DELAY_INT, value).commit();
    }

    public static void progressRingDuration(int value) {
        prefs.edit().putInt(PREF_PROGRESS_RING_DURATION_INT, value).commit();
    }

    public static int progressRingDelay() {
        return 500;
    }

    /**
     * Tests the bit for this tip. Example: CWT_SLEEP_MODE has ordinal 3, so bitFlag is 8; with a
     * saved mask of 10 (binary 1010), 8 & 10 is 8 and the tip counts as shown.
     */
    private static boolean isShown(TipType toast) {
        int bitString = prefs.getInt(PREF_CWT_SHOWN_INT, 0);
        int bitFlag = 1 << toast.ordinal();

        return (bitFlag & bitString) != 0;
    }

    /**
     * Read-modify-write that only adds a bit, leaving the bits of other tips set. Example: mask 2
     * with CWT_GOALS (flag 1) becomes 3.
     */
    private static void setShown(TipType toast) {
        int bitString = prefs.getInt(PREF_CWT_SHOWN_INT, 0);
        int bitFlag = 1 << toast.ordinal();

        bitString |= bitFlag;
        prefs.edit().putInt(PREF_CWT_SHOWN_INT, bitString).commit();
    }

    /**
     * Queues a tip only if its bit is not set yet. Just one pending name is kept, so a later call
     * replaces an earlier tip that has not been consumed.
     */
    public static void setShowToast(TipType toast) {
        if (!isShown(toast)) {
            prefs.edit().putString(PREF_CWT_TO_SHOW_STRING, toast.name()).commit();
        }
    }

    public static void clearCWT() {
        prefs.edit().remove(PREF_CWT_TO_SHOW_STRING).commit();
    }

    /**
     * Consumes the pending tip: the first call returns true, clears the pending name and sets the
     * tip's shown bit, so later calls return false and setShowToast ignores that tip from then on.
     */
    public static boolean shouldShowCWT() {
        boolean result = false;

        try {
            String temp = prefs.getString(PREF_CWT_TO_SHOW_STRING, null);

            if (temp != null) {
                TipType toast = TipType.valueOf(temp);

                clearCWT();
                setShown(toast);
                result = true;
            }
        } catch (Exception e) {
            prefs.edit().remove(PREF_CWT_TO_SHOW_STRING).commit();
        }
        return result;
    }

    public static void reset() {
        // Both values are read before clear, which would otherwise wipe them.
        boolean bugMeNot = bugMeNot();
        boolean askedForReview = getAskedForReview();

        // clear also removes PREF_METRIC_INITIALIZED and the theme, so afterwards getTheme returns
        // "unset" until a theme is set again.
        prefs.edit().clear().commit();
        // Runs after clear removed the guard flag, so units are seeded again from the current
        // locale.
        initMetric();
        // Writes an explicit false, so the next newFlavor(true) returns true.
        newFlavor(false);
        if (bugMeNot) {
            AppPreferences.bugMeNot(true);
        }
        // Keeps the asked-for-review flag true across a reset.
        if (askedForReview) {
            setAskedForReview();
        }
    }

    /**
     * Resets which tips have been shown and clears the pending one.
     */
    public static void resetSyncToast() {
        // With the mask removed every tip counts as unshown again, so setShowToast can queue any
        // of them.
        prefs.edit().remove(PREF_CWT_SHOWN_INT).remove(PREF_CWT_TO_SHOW_STRING).commit();
    }

    public static boolean isLocateMyWatchEnabled() {
        boolean value;

        // Only a NORMAL account reads the stored flag; for NONE or ANONYMOUS the result is always
        // false, whatever setLocateEnabled wrote.
        if (getUserAccountType() == AccountType.NORMAL) {
            value = prefs.getBoolean(PREF_LOCATE_ENABLED_BOOL, false);
        } else {
            value = false;
        }
        return value;
    }

    public static boolean isBMREnabled() {
        return prefs.getBoolean(PREF_BMR_ENABLED_BOOL, true);
    }

    public static void setLocateEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_LOCATE_ENABLED_BOOL, enabled).commit();
    }

    public static long getLocateMyWatchDate() {
        // Uses a literal key that is not among the constants above; 0 when unset.
        return prefs.getLong("lastLocateMyWatch", 0);
    }

    public static void setBMREnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_BMR_ENABLED_BOOL, enabled).commit();
    }

    public static int getCompassDeclinaison() {
        // Stored under the lowercase key "declinaison", with a fallback of 0.
        return prefs.getInt(PREF_DECLINAISON_INT, 0);
    }

    public static void setCompassDeclinaison(int degree) {
        prefs.edit().putInt(PREF_DECLINAISON_INT, degree).commit();
    }

    public static int getBacklight() {
        // Falls back to 5 when unset.
        return prefs.getInt(PREF_BACKLINGHT_INT, 5);
    }

    public static void setBacklight(int backlight) {
        prefs.edit().putInt(PREF_BACKLINGHT_INT, backlight).commit();
    }

    public static boolean isGPSEnabled() {
        // GPS, auto altitude, bip and home view cycle all read true until explicitly set to false.
        return prefs.getBoolean(PREF_GSP_ENABLED_BOOL, true);
    }

    public static void setGPSEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_GSP_ENABLED_BOOL, enabled).commit();
    }

    public static boolean isAutoAltitudeEnabled() {
        return prefs.getBoolean(PREF_AUTOALTITUDE_ENABLED_BOOL, true);
    }

    public static void setAutoAltitudeEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_AUTOALTITUDE_ENABLED_BOOL, enabled).commit();
    }

    public static boolean isBipEnabled() {
        return prefs.getBoolean(PREF_BIP_ENABLED_BOOL, true);
    }

    public static void setBipEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_BIP_ENABLED_BOOL, enabled).commit();
    }

    public static boolean isHomeViewCycleEnabled() {
        return prefs.getBoolean(PREF_HOME_VIEW_CYCLE_ENABLED, true);
    }

    public static void setHomeViewCycleEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_HOME_VIEW_CYCLE_ENABLED, enabled).commit();
    }

    public static boolean isTimeZoneSortByName() {
        // Sorting by name is off until enabled.
        return prefs.getBoolean(PREF_TIMEZONE_SORT_BY_NAME, false);
    }

    public static void setTimeZoneSortByName(boolean enabled) {
        prefs.edit().putBoolean(PREF_TIMEZONE_SORT_BY_NAME, enabled).commit();
    }

    public static String getFakeZoneId() {
        // Null means no override zone is set; passing null to setFakeZoneId removes the key, which
        // again reads as null.
        return prefs.getString(PREF_FAKE_TIMEZONE_ID, null);
    }

    public static void setFakeZoneId(String id) {
        prefs.edit().putString(PREF_FAKE_TIMEZONE_ID, id).commit();
    }

    public static boolean needMigrateSleepMeasurementSite() {
        // Inverted flag: true until migratedSleepMeasurementSite is called, and true again after
        // reset clears it.
        return !prefs.getBoolean(PREF_SLEEP_SITE_MIGRATED_BOOL, false);
    }

    public static void migratedSleepMeasurementSite() {
        prefs.edit().putBoolean(PREF_SLEEP_SITE_MIGRATED_BOOL, true).commit();
    }

    public static AccountType getUserAccountType() {
        AccountType type = AccountType.NONE;

        try {
            // The fallback is NONE's own name, so a missing key parses cleanly to NONE.
            type = AccountType.valueOf(prefs.getString(PREF_ACCOUNT_TYPE_STR, AccountType.NONE.name()));
        } catch (Exception e) {
            // An unrecognised name makes valueOf throw; the key is removed so later reads return
            // NONE without throwing, and this call also returns NONE.
            prefs.edit().remove(PREF_ACCOUNT_TYPE_STR).commit();
        }
        return type;
    }

    public static void setUserAccountType(AccountType value) {
        // value must be non-null, since name() is called on it.
        prefs.edit().putString(PREF_ACCOUNT_TYPE_STR, value.name()).commit();
    }

    public static boolean useDebugThemePicker() {
        // The two theme picker flags are off unless set.
        return prefs.getBoolean(PREF_USE_DEBUG_THEME_PICKER, false);
    }

    public static void useDebugThemePicker(boolean value) {
        prefs.edit().putBoolean(PREF_USE_DEBUG_THEME_PICKER, value).commit();
    }

    public static boolean alwaysShowThemePicker() {
        return prefs.getBoolean(PREF_ALWAYS_SHOW_THEME_PICKER, false);
    }

    public static void alwaysShowThemePicker(boolean value) {
        prefs.edit().putBoolean(PREF_ALWAYS_SHOW_THEME_PICKER, value).commit();
    }

    public static void bugMeNot(boolean value) {
        prefs.edit().putBoolean(PREF_BUG_ME_NOT, value).commit();
    }

    public static boolean getShowSleepTipFirst() {
        // Reads the same key that setShowSleepTip writes; false when unset.
        return prefs.getBoolean(PREF_SHOW_SLEEP_TIP_BOOL, false);
    }

    public static void setShowSleepTip (boolean value) {
        prefs.edit().putBoolean(PREF_SHOW_SLEEP_TIP_BOOL, value).commit();
    }

    public static boolean bugMeNot() {
        return false;
    }
}
