/*
 * Holds one user's settings and maps them to and from a row of the TUser table. Reads use
 * db_select_string, which gives every column an alias ending in "_U"; the Cursor constructor then
 * looks up those aliases. Writes use getContentValues, keyed by the bare column names, together
 * with getTableName, getWhereString and getWhereArgs, which pick the row by id. The profile,
 * alert, goal and nap objects are flattened into columns of the same row. Alarms are neither
 * written nor read here: they are attached separately after the row is loaded. copyFrom duplicates
 * a user, and topLevelSyncablesEqual compares a fixed subset of fields.
 */
package com.telnonex.data;

import android.content.ContentValues;
import android.database.Cursor;

public class User {
    // _id_U
    public long id;
    // szUUID_U
    private String uuid;
    // tUserProfileTimestamp_U
    private long timestamp;
    // bDefaultRecordingNameEnabled_U
    private boolean defaultRecordingNameEnabled;
    // szDefaultRecordingNameFormat_U
    private String defaultRecordingNameFormat;
    // bDefaultGenNameEnabled_U
    private boolean defaultGenNameEnabled;
    // szDefaultGenNameFormat_U
    private String defaultGenNameFormat;
    // nSnoozeDurMins_U
    public int snoozeDurMins;
    // bRMRCaloriesEnabled_U
    private boolean rmrEnabled;
    // nSleepStopStepThreshold_U
    private int sleepStopStepThreshold;
    // bPreferredTimezonesEnabled_U
    private boolean preferredTimezonesEnabled;
    // szPreferredTimeZoneList_U
    TimeZoneIdList timezoneIdList = new TimeZoneIdList();

    /**
     * Each nested object starts as a fresh instance so that copyFrom and the Cursor constructor
     * can call into it without a null check. The setters and the full constructor replace these
     * with whatever reference they are given, including null.
     */
    public AlarmList alarms = new AlarmList();
    public ActivityRule alert = new ActivityRule();
    public ActivityWindow goal = new ActivityWindow();
    public DurationSettings nap = new DurationSettings();
    public UserProfile profile = new UserProfile();

    /**
     * Starts as NOT_SET. After construction, NOT_SET or UNSUPPORTED can only come back through
     * clear(), copyFrom, the full constructor or a forced set, because the one-argument setter
     * ignores both values.
     */
    private MeasurementSite sleepMeasurementSite = MeasurementSite.NOT_SET;

    public User() {
    }

    /**
     * The field initializers run first and build fresh nested objects, then copyFrom fills them
     * from the source. As a result, the new user's alert, goal, nap and profile are separate
     * objects from the source's, and its alarm and time zone lists are new lists.
     */
    public User(User user) {
        copyFrom(user);
    }

    /**
     * Stores every reference exactly as passed, with no copying. The caller and this user
     * therefore share the nested objects and lists, and a later copyFrom on this user writes into
     * the caller's alert, goal, nap and profile objects.
     */
    public User(long id, ActivityWindow goal, ActivityRule alert, AlarmList alarms, int snoozeDurMins,
                DurationSettings nap, UserProfile profile, String uuid, long timestamp,
                boolean defaultRecordingNameEnabled, String defaultRecordingNameFormat,
                boolean defaultGenNameEnabled, String defaultGenNameFormat,
                MeasurementSite sleepMeasurementSite, boolean rmrEnabled, int sleepStopStepThreshold,
                boolean preferredTimezonesEnabled, TimeZoneIdList timezoneIdList) {
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.goal = goal;
        this.alert = alert;
        this.nap = nap;
        this.alarms = alarms;
        this.profile = profile;
        this.defaultRecordingNameEnabled = defaultRecordingNameEnabled;
        this.defaultRecordingNameFormat = defaultRecordingNameFormat;
        this.defaultGenNameEnabled = defaultGenNameEnabled;
        this.defaultGenNameFormat = defaultGenNameFormat;
        this.snoozeDurMins = snoozeDurMins;
        this.sleepMeasurementSite = sleepMeasurementSite;
        this.rmrEnabled = rmrEnabled;
        this.sleepStopStepThreshold = sleepStopStepThreshold;
        this.preferredTimezonesEnabled = preferredTimezonesEnabled;
        this.timezoneIdList = timezoneIdList;
    }

    public long id() {
        return id;
    }

    public String uuid() {
        return uuid;
    }

    public long timestamp() {
        return timestamp;
    }

    public ActivityWindow goal() {
        return goal;
    }

    public ActivityRule alert() {
        return alert;
    }

    public DurationSettings nap() {
        return nap;
    }

    public AlarmList alarms() {
        return alarms;
    }

    public UserProfile profile() {
        return profile;
    }

    public boolean defaultRecordingNameEnabled() {
        return defaultRecordingNameEnabled;
    }

    public String defaultRecordingNameFormat() {
        return defaultRecordingNameFormat;
    }

    public boolean defaultGenNameEnabled() {
        return defaultGenNameEnabled;
    }

    public String defaultGenNameFormat() {
        return defaultGenNameFormat;
    }

    public int snoozeDurMins() {
        return snoozeDurMins;
    }

    public MeasurementSite sleepMeasurementSite() {
        return sleepMeasurementSite;
    }

    public boolean rmrEnabled() {
        return rmrEnabled;
    }

    public int sleepStopStepThreshold() {
        return sleepStopStepThreshold;
    }

    public boolean preferredTimezonesEnabled() {
        return preferredTimezonesEnabled;
    }

    public TimeZoneIdList timezoneIdList() {
        return timezoneIdList;
    }

    public void setGoal(ActivityWindow goal) {
        this.goal = goal;
    }

    public void setAlert(ActivityRule alert) {
        this.alert = alert;
    }

    public void setNap(DurationSettings nap) {
        this.nap = nap;
    }

    public void setAlarms(AlarmList alarms) {
        this.alarms = alarms;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setDefaultRecordingNameEnabled(boolean defaultRecordingNameEnabled) {
        this.defaultRecordingNameEnabled = defaultRecordingNameEnabled;
    }

    public void setDefaultRecordingNameFormat(String defaultRecordingNameFormat) {
        this.defaultRecordingNameFormat = defaultRecordingNameFormat;
    }

    public void setDefaultGenNameEnabled(boolean defaultGenNameEnabled) {
        this.defaultGenNameEnabled = defaultGenNameEnabled;
    }

    public void setDefaultGenNameFormat(String defaultGenNameFormat) {
        this.defaultGenNameFormat = defaultGenNameFormat;
    }

    public void setSnoozeDurMins(int snoozeDurMins) {
        this.snoozeDurMins = snoozeDurMins;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setRmrEnabled(boolean rmrEnabled) {
        this.rmrEnabled = rmrEnabled;
    }

    public void setSleepStopStepThreshold(int sleepStopStepThreshold) {
        this.sleepStopStepThreshold = sleepStopStepThreshold;
    }

    public void setPreferredTimezonesEnabled(boolean preferredTimezonesEnabled) {
        this.preferredTimezonesEnabled = preferredTimezonesEnabled;
    }

    public void setTimezoneIdList(TimeZoneIdList timezoneIdList) {
        this.timezoneIdList = timezoneIdList;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Delegates with force set to false. For example, if the current site is some real site and
     * the caller passes NOT_SET, the real site is kept.
     */
    public void setSleepMeasurementSite(MeasurementSite sleepMeasurementSite) {
        setSleepMeasurementSite(sleepMeasurementSite, false);
    }

    /**
     * With force set to true, any value is stored, including NOT_SET and UNSUPPORTED. Without
     * force, those two values are dropped silently and the previous site remains. The Cursor
     * constructor forces the write so that the stored value loads unchanged.
     */
    public void setSleepMeasurementSite(MeasurementSite sleepMeasurementSite, boolean force) {
        if (force) {
            this.sleepMeasurementSite = sleepMeasurementSite;
        } else if (sleepMeasurementSite != MeasurementSite.UNSUPPORTED &&
                   sleepMeasurementSite != MeasurementSite.NOT_SET) {
            this.sleepMeasurementSite = sleepMeasurementSite;
        }
    }


    /**
     * Alias for setRmrEnabled. The Cursor constructor uses it when loading the bRMRCaloriesEnabled
     * column.
     */
    public void setRMRCaloriesEnabled(boolean value) {
        setRmrEnabled(value);
    }

    /**
     * Returns every field to the same state as a newly built User(). Nested objects and lists are
     * replaced with new instances rather than emptied, so a reference to the old alert or profile
     * held elsewhere keeps its old contents.
     */
    public void clear() {
        id = 0;
        uuid = null;
        timestamp = 0;
        goal = new ActivityWindow();
        alert = new ActivityRule();
        nap = new DurationSettings();
        alarms = new AlarmList();
        profile = new UserProfile();
        defaultRecordingNameEnabled = false;
        defaultRecordingNameFormat = null;
        defaultGenNameEnabled = false;
        defaultGenNameFormat = null;
        snoozeDurMins = 0;
        sleepMeasurementSite = MeasurementSite.NOT_SET;
        rmrEnabled = false;
        sleepStopStepThreshold = 0;
        preferredTimezonesEnabled = false;
        timezoneIdList = new TimeZoneIdList();
    }

    /**
     * Assumes that this user's alert, goal, nap and profile are non-null, because it copies into
     * those existing objects. Anyone who holds a reference to them sees the new values. The alarm
     * and time zone lists are instead replaced by new copies, and strings and the enum are shared
     * by reference.
     */
    public void copyFrom(User src) {
        id = src.id;
        alert.copyFrom(src.alert);
        goal.copyFrom(src.goal);
        nap.copyFrom(src.nap);
        profile.copyFrom(src.profile);
        alarms = new AlarmList(src.alarms);
        snoozeDurMins = src.snoozeDurMins;
        uuid = src.uuid;
        timestamp = src.timestamp;
        defaultRecordingNameEnabled = src.defaultRecordingNameEnabled;
        defaultRecordingNameFormat = src.defaultRecordingNameFormat;
        defaultGenNameEnabled = src.defaultGenNameEnabled;
        defaultGenNameFormat = src.defaultGenNameFormat;
        snoozeDurMins = src.snoozeDurMins;
        sleepMeasurementSite = src.sleepMeasurementSite;
        rmrEnabled = src.rmrEnabled;
        sleepStopStepThreshold = src.sleepStopStepThreshold;
        preferredTimezonesEnabled = src.preferredTimezonesEnabled;
        timezoneIdList = new TimeZoneIdList(src.timezoneIdList);
    }

    /**
     * Compares only the snooze duration, sleep measurement site, sleep-stop step threshold and
     * preferred time zone list. Id, uuid, names, profile, alert, goal, nap, alarms and the boolean
     * flags are ignored. This requires this user's timezoneIdList to be non-null.
     */
    public boolean topLevelSyncablesEqual(User rhs) {
        return this.snoozeDurMins == rhs.snoozeDurMins &&
                this.sleepMeasurementSite == rhs.sleepMeasurementSite &&
                this.sleepStopStepThreshold == rhs.sleepStopStepThreshold &&
                this.timezoneIdList.equals(rhs.timezoneIdList)
        ;
    }


    /**
     * Package-private. It expects a cursor that was built with the aliases from db_select_string
     * and is already positioned on a row. For any alias that is absent from the projection,
     * getColumnIndex returns -1. Integer flags are read as true when non-zero, so a stored 2 also
     * means enabled.
     */
    User(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id_U"));
        uuid = cursor.getString(cursor.getColumnIndex("szUUID_U"));
        timestamp = cursor.getLong(cursor.getColumnIndex("tUserProfileTimestamp_U"));

        // Profile, alert, goal and nap are filled field by field into the instances made by the
        // field initializers, not replaced.
        profile.setHeightCm(cursor.getDouble(cursor.getColumnIndex("nUserHeightCm_U")));
        profile.setBirthTime(cursor.getLong(cursor.getColumnIndex("tUserBirthTime_U")));
        profile.setWeightKg(cursor.getDouble(cursor.getColumnIndex("nUserWeightKg_U")));
        profile.setIsFemale(cursor.getInt(cursor.getColumnIndex("bIsFemale_U")) != 0);

        alert.setType(ActivityRuleType.fromValue(cursor.getInt(cursor.getColumnIndex("eAlertType_U"))));
        alert.setEnabled(cursor.getInt(cursor.getColumnIndex("bAlertEnabled_U")) != 0);
        alert.setDayMask(cursor.getInt(cursor.getColumnIndex("nAlertDayMask_U")));
        alert.setStartTimeMins(cursor.getInt(cursor.getColumnIndex("nAlertStartTimeMins_U")));
        alert.setStopTimeMins(cursor.getInt(cursor.getColumnIndex("nAlertStopTimeMins_U")));
        alert.setDurationMins(cursor.getInt(cursor.getColumnIndex("nAlertDurationMins_U")));
        alert.setThreshold(cursor.getInt(cursor.getColumnIndex("nAlertThreshold_U")));

        // The selected columns nGoalAerobicSteps_U, nLightSleepThreshold_U and nAwakeThreshold_U
        // are never read back into this object.
        goal.setType(MeasureType.fromValue(cursor.getInt(cursor.getColumnIndex("eGoalType_U"))));
        goal.setStartTimeMins(cursor.getInt(cursor.getColumnIndex("nGoalStartTimeMins_U")));
        goal.setStopTimeMins(cursor.getInt(cursor.getColumnIndex("nGoalStopTimeMins_U")));
        goal.setThresholdCompleted(cursor.getInt(cursor.getColumnIndex("nGoalThresholdCompleted_U")));
        goal.setThresholdMajorityComplete(cursor.getInt(cursor.getColumnIndex("nGoalThresholdMajority_U")));
        goal.setThresholdPartialComplete(cursor.getInt(cursor.getColumnIndex("nGoalThresholdPartial_U")));
        goal.setSleepSecs(cursor.getInt(cursor.getColumnIndex("nGoalSleepSecs_U")));

        nap.setUseCalculatedDuration(cursor.getInt(cursor.getColumnIndex("bNapUseMxCalculatedDuration_U")) != 0);
        nap.setCalculatedDurationSecs(cursor.getInt(cursor.getColumnIndex("nNapMxCalculatedDurationSecs_U")));
        nap.setDefaultDurationSecs(cursor.getInt(cursor.getColumnIndex("nNapDefaultDurationSecs_U")));
        nap.setMaxDurationSecs(cursor.getInt(cursor.getColumnIndex("nNapMaxDurationSecs_U")));

        setDefaultRecordingNameEnabled(cursor.getInt(cursor.getColumnIndex("bDefaultRecordingNameEnabled_U")) != 0);
        setDefaultRecordingNameFormat(cursor.getString(cursor.getColumnIndex("szDefaultRecordingNameFormat_U")));
        setDefaultGenNameEnabled(cursor.getInt(cursor.getColumnIndex("bDefaultGenNameEnabled_U")) != 0);
        setDefaultGenNameFormat(cursor.getString(cursor.getColumnIndex("szDefaultGenNameFormat_U")));
        setSnoozeDurMins(cursor.getInt(cursor.getColumnIndex("nSnoozeDurMins_U")));
        // Forced so that a stored NOT_SET or UNSUPPORTED site is loaded as it is, instead of being
        // skipped and left at the default.
        setSleepMeasurementSite(MeasurementSite.fromValue(cursor.getInt(cursor.getColumnIndex("eSleepMeasurementSite_U"))), true);
        setRMRCaloriesEnabled(cursor.getInt(cursor.getColumnIndex("bRMRCaloriesEnabled_U")) != 0);
        setSleepStopStepThreshold(cursor.getInt(cursor.getColumnIndex("nSleepStopStepThreshold_U")));
        setPreferredTimezonesEnabled(cursor.getInt(cursor.getColumnIndex("bPreferredTimezonesEnabled_U")) != 0);
        // Parsed from the stored string. getContentValues writes timezoneIdList.toString(), so a
        // round trip through the database depends on this constructor accepting that same text
        // form.
        timezoneIdList = new TimeZoneIdList(cursor.getString(cursor.getColumnIndex("szPreferredTimeZoneList_U")));

        profile.setDisplayName(cursor.getString(cursor.getColumnIndex("szDisplayName_U")));
        profile.setTeamName(cursor.getString(cursor.getColumnIndex("szTeamName_U")));
    }

    /**
     * Projection for queries on TUser. The "_U" aliases are the names the Cursor constructor
     * reads, so adding a field means adding it both here and there. The list column is spelled
     * szPreferredTimezoneList here and szPreferredTimeZoneList in getContentValues; SQLite matches
     * identifiers case-insensitively, so both refer to the same column.
     */
    public static String[] db_select_string() {
        return new String[] {
                "_id AS _id_U",
                "tUserProfileTimestamp AS tUserProfileTimestamp_U",
                "szUUID AS szUUID_U",
                "nUserHeightCm AS nUserHeightCm_U",
                "tUserBirthTime AS tUserBirthTime_U",
                "nUserWeightKg AS nUserWeightKg_U",
                "bIsFemale AS bIsFemale_U",
                "eAlertType AS eAlertType_U",
                "nAlertDayMask AS nAlertDayMask_U",
                "nAlertStartTimeMins AS nAlertStartTimeMins_U",
                "nAlertStopTimeMins AS nAlertStopTimeMins_U",
                "nAlertDurationMins AS nAlertDurationMins_U",
                "nAlertThreshold AS nAlertThreshold_U",
                "bAlertEnabled AS bAlertEnabled_U",
                "eGoalType AS eGoalType_U",
                "nGoalStartTimeMins AS nGoalStartTimeMins_U",
                "nGoalStopTimeMins AS nGoalStopTimeMins_U",
                "nGoalThresholdCompleted AS nGoalThresholdCompleted_U",
                "nGoalThresholdMajority AS nGoalThresholdMajority_U",
                "nGoalThresholdPartial AS nGoalThresholdPartial_U",
                "nGoalAerobicSteps AS nGoalAerobicSteps_U",
                "nGoalSleepSecs AS nGoalSleepSecs_U",
                "nLightSleepThreshold AS nLightSleepThreshold_U",
                "nAwakeThreshold AS nAwakeThreshold_U",
                "bNapUseMxCalculatedDuration AS bNapUseMxCalculatedDuration_U",
                "nNapMxCalculatedDurationSecs AS nNapMxCalculatedDurationSecs_U",
                "nNapDefaultDurationSecs AS nNapDefaultDurationSecs_U",
                "nNapMaxDurationSecs AS nNapMaxDurationSecs_U",
                "bDefaultRecordingNameEnabled AS bDefaultRecordingNameEnabled_U",
                "szDefaultRecordingNameFormat AS szDefaultRecordingNameFormat_U",
                "bDefaultGenNameEnabled AS bDefaultGenNameEnabled_U",
                "szDefaultGenNameFormat AS szDefaultGenNameFormat_U",
                "nSnoozeDurMins AS nSnoozeDurMins_U",
                "eSleepMeasurementSite AS eSleepMeasurementSite_U",
                "bRMRCaloriesEnabled AS bRMRCaloriesEnabled_U",
                "nSleepStopStepThreshold AS nSleepStopStepThreshold_U",
                "bPreferredTimezonesEnabled AS bPreferredTimezonesEnabled_U",
                "szPreferredTimezoneList AS szPreferredTimeZoneList_U",
                "szDisplayName AS szDisplayName_U",
                "szTeamName AS szTeamName_U",
        };
    }

    /**
     * Used with getWhereString and getWhereArgs to address this user's single row in updates or
     * deletes.
     */
    static String getTableName() {
        return "TUser";
    }

    static String getWhereString() {
        return "_id=?";
    }

    /**
     * Binds the id as its decimal text to the "?" in getWhereString; for example, id 42 gives
     * {"42"}.
     */
    String[] getWhereArgs() {
        return new String[] {
                String.valueOf(id),
        };
    }

    /**
     * Builds the complete row from the current fields, with booleans stored as 1 or 0 and enums
     * stored as their value(). The _id column is included, so the id field decides which row this
     * maps to. Alarms are not part of the row.
     */
    ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        // The stored timestamp is always the current wall-clock time in whole seconds, not the
        // timestamp field. For example, 5,999 ms becomes 5. The in-memory field is left unchanged,
        // so it can be older than the stored value until the row is read again.
        values.put("tUserProfileTimestamp", System.currentTimeMillis()/1000);
        values.put("szUUID", uuid);

        values.put("nUserHeightCm", profile.heightCm());
        values.put("tUserBirthTime", profile.birthTime());
        values.put("nUserWeightKg", profile.weightKg());
        values.put("bIsFemale", profile.isFemale() ? 1 : 0);

        values.put("eAlertType", alert.type().value());
        values.put("nAlertDayMask", alert.dayMask());
        values.put("nAlertStartTimeMins", alert.startTimeMins());
        values.put("nAlertStopTimeMins", alert.stopTimeMins());
        values.put("nAlertDurationMins", alert.durationMins());
        values.put("nAlertThreshold", alert.threshold());
        values.put("bAlertEnabled", alert.enabled() ? 1 : 0);

        values.put("eGoalType", goal.type().value());
        values.put("nGoalStartTimeMins", goal.startTimeMins());
        values.put("nGoalStopTimeMins", goal.stopTimeMins());
        values.put("nGoalThresholdCompleted", goal.thresholdCompleted());
        values.put("nGoalThresholdMajority", goal.thresholdMajorityComplete());
        values.put("nGoalThresholdPartial", goal.thresholdPartialComplete());
        // These three columns are always written as 0, whatever their previous contents.
        values.put("nGoalAerobicSteps", 0);
        values.put("nGoalSleepSecs", goal.sleepSecs());
        values.put("nLightSleepThreshold", 0);
        values.put("nAwakeThreshold", 0);

        values.put("bNapUseMxCalculatedDuration", nap.useCalculatedDuration() ? 1 : 0);
        values.put("nNapDefaultDurationSecs", nap.defaultDurationSecs());
        values.put("nNapMaxDurationSecs", nap.maxDurationSecs());
        values.put("nNapMxCalculatedDurationSecs", nap.calculatedDurationSecs());

        values.put("bDefaultRecordingNameEnabled", defaultRecordingNameEnabled ? 1 : 0);
        values.put("szDefaultRecordingNameFormat", defaultRecordingNameFormat);
        values.put("bDefaultGenNameEnabled", defaultGenNameEnabled ? 1 : 0);
        values.put("szDefaultGenNameFormat", defaultGenNameFormat);
        values.put("nSnoozeDurMins", snoozeDurMins);
        // Requires a non-null site, because value() is called on it directly.
        values.put("eSleepMeasurementSite", sleepMeasurementSite.value());
        values.put("bRMRCaloriesEnabled", rmrEnabled ? 1 : 0);
        values.put("nSleepStopStepThreshold", sleepStopStepThreshold);
        values.put("bPreferredTimezonesEnabled", preferredTimezonesEnabled ? 1 : 0);
        // The list is stored in its toString() form, which the Cursor constructor parses back.
        values.put("szPreferredTimeZoneList", timezoneIdList.toString());

        values.put("szDisplayName", profile.displayName());
        values.put("szTeamName", profile.teamName());

        return values;
    }
}
