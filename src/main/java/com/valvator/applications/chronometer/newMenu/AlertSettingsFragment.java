/*
 * Lets the user edit the step-based activity alert (on/off switch, idle minutes, and start and
 * stop time of day). When the screen pauses, it saves the alert and may push a cloud backup. The
 * fragment holds one Alert instance in a field. onStart reloads and normalises it, the dialogs and
 * the switch change it, updateAll copies it into the text views, and onPause writes it back into
 * the user settings. create_user_data_and_backup can also be called on its own: it gathers
 * profile, settings and eight alarm slots into one JSON object and hands it to CloudBackupTask,
 * which sends it as an HTTP PUT on a background thread.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Alert;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.logging.AppContext;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ServerSyncManager;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the activity alert.
 */
public class AlertSettingsFragment extends BaseScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private View root;
    private View buttonSetStartTime, buttonSetIdleTime, buttonSetStopTime;
    private TextView tvIdleTime, tvStartTime, tvEndTime;
    private Switch buttonAlertEnabled;
    /**
     * Read once when the fragment is constructed, then replaced in onStart; every dialog and the
     * switch edit this same object, which onPause stores back.
     */
    private Alert alert = Database.database().userConfig().alert();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.screen_alert_settings, container, false);

        tvIdleTime = (TextView) root.findViewById(R.id.text_txt_idle_time);
        tvStartTime = (TextView) root.findViewById(R.id.text_time_start);
        tvEndTime = (TextView) root.findViewById(R.id.text_time_end);
        buttonAlertEnabled = (Switch) root.findViewById(R.id.button_activity_alert_on);
        buttonSetStopTime = root.findViewById(R.id.button_set_stop_time);
        // All three buttons share this fragment's onClick, which tells them apart by view id.
        buttonSetStopTime.setOnClickListener(this);
        buttonSetStartTime = root.findViewById(R.id.button_set_start_time);
        buttonSetStartTime.setOnClickListener(this);
        buttonSetIdleTime = root.findViewById(R.id.button_set_idle_time);
        buttonSetIdleTime.setOnClickListener(this);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start, so values saved since the last pause are in place before any
        // dialog edits them.
        alert = Database.database().userConfig().alert();
        buttonAlertEnabled.setChecked(alert.enabled());
        // Attached after setChecked, so restoring the stored state on the first start does not run
        // onCheckedChanged and its toast check.
        buttonAlertEnabled.setOnCheckedChangeListener(this);

        // The screen only offers step-based alerts, so any other stored type is overwritten; the
        // change reaches the database only in onPause.
        if (alert.type() != DataFormat.AlertType.STEPS)
            alert.setType(DataFormat.AlertType.STEPS);

        // A zero threshold is replaced by 10 before the alert is shown or saved.
        if (alert.threshold() == 0)
            alert.setThreshold(10);

        updateAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.activity_alert));
    }

    /**
     * Refreshes the three text views from the alert; called at the end of onStart and after each
     * confirmed dialog. When durationMins is 0, the preference idle time is shown instead, but the
     * alert itself keeps 0.
     */
    private void updateAll() {
        // immediately update the value so we get feedback
        if (alert.durationMins() > 0)
            tvIdleTime.setText(String.valueOf(alert.durationMins()));
        else
            tvIdleTime.setText(String.valueOf(AppPreferences.getAlertIdleTime()));
        // Start and stop are held as minutes past midnight and handed to WatchHelper for display,
        // e.g. 605 minutes is 10:05.
        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvStartTime, alert.startTimeMinsPastMidnight());
        WatchHelper.setTimeFieldFormatted(getLatchedActivity(), tvEndTime, alert.stopTimeMinsPastMidnight());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Puts the edited alert into the user settings and stores them back through setUserConfig;
        // this is the only place the screen persists its changes.
        Database db = Database.database();
        UserSettings userSettings = db.userConfig();
        userSettings.setAlert(alert);
        db.setUserConfig(userSettings);

        ServerSyncManager.getInstance().triggerUploadDelayed();
        // back up the user data to the cloud for normal accounts
        if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL) {  create_user_data_and_backup(); }
    }

    /**
     * Called after each change the user confirms; it only records the tip type in AppPreferences
     * when no device is connected, and does nothing otherwise.
     */
    private void checkToast() {
        // with no device connected, show the CWT ACTIVE toast
        if (!isAnyDeviceConnected())
            AppPreferences.setShowToast(AppPreferences.TipType.CWT_ACTIVE_ALERT);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_set_idle_time) {
            // idle time for activity based alerts, in steps of 10 minutes
            final NumberPicker np = newNumberPicker(R.array.activity_monitor_idle_minutes, alert.durationMins() / 10 - 1);
            // Cancel has no listener, so dismissing leaves the alert untouched; only OK edits it
            // and refreshes the views.
            newDialogBuilder().setTitle(R.string.set_idle_time).setView(np)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Inverse of the index mapping: index 0 gives 10 minutes, index 2
                            // gives 30, index 5 gives 60.
                            alert.setDurationMins((np.getValue() + 1) * 10);
                            updateAll();

                            checkToast();
                        }
                    }).show();

        }
        else if (v.getId() == R.id.button_set_start_time) {
            // the time the idle detector becomes active
            final FragmentActivity activity = getLatchedActivity();
            final TimePicker tp = new TimePicker(activity);
            tp.setIs24HourView(WatchHelper.is24HourFormat(activity));
            final int timeValue = alert.startTimeMinsPastMidnight();
            // Splits minutes past midnight into hour and minute: 605 gives hour 10 and minute 605
            // - 600 = 5.
            tp.setCurrentHour(timeValue / 60);
            tp.setCurrentMinute(timeValue - (timeValue / 60 * 60));

            newDialogBuilder().setTitle(R.string.set_start_time_minutes_past_midnight).setView(tp)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Recombines the picker into minutes past midnight, 0 to 1439, e.g.
                            // 22:15 becomes 1335.
                            alert.setStartTimeMinsPastMidnight(tp.getCurrentHour() * 60
                                    + tp.getCurrentMinute());
                            updateAll();

                            checkToast();
                        }
                    }).show();

        }
        else if (v.getId() == R.id.button_set_stop_time) {
            // the time the idle detector becomes inactive
            final FragmentActivity activity = getLatchedActivity();
            final TimePicker tp = new TimePicker(activity);
            tp.setIs24HourView(WatchHelper.is24HourFormat(activity));
            final int timeValue = alert.stopTimeMinsPastMidnight();
            // Same hour and minute split as the start picker; nothing here requires the stop time
            // to come after the start.
            tp.setCurrentHour(timeValue / 60);
            tp.setCurrentMinute(timeValue - (timeValue / 60 * 60));

            newDialogBuilder().setTitle(R.string.set_stop_time_minutes_past_midnight).setView(tp)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alert.setStopTimeMinsPastMidnight(tp.getCurrentHour() * 60
                                    + tp.getCurrentMinute());
                            updateAll();

                            checkToast();
                        }
                    }).show();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the alert switch is handled; the new state is stored together with the other edits
        // in onPause.
        if (buttonView.getId() == R.id.button_activity_alert_on) {
            alert.setEnabled(isChecked);
            checkToast();
        }
    }


    private static int toMins(String time, String timezone) {
        TimeZone tz = TimeZone.getTimeZone(timezone);
        String[] pieces = time.split(":");
        int hours = Integer.parseInt(pieces[0]);
        int minutes = Integer.parseInt(pieces[1]);
        return hours * 60 + minutes + (tz.getRawOffset()/60000);
    }

    // builds the user profile, settings and alarms as JSON and uploads them as cloud backup
    public static void create_user_data_and_backup() {

        // user profile
        UserProfile up = Database.database().userConfig().user();
        // Both up and u are read from the stored user config; up supplies the gender, u supplies
        // height, weight and birth date.
        Database db = Database.database();
        UserSettings userSettings = db.userConfig();
        UserProfile u = userSettings.user();

        // gender
        int gender=1; if( up.isFemale() ) { gender =2;  }

        // birthDate is in seconds, so it is scaled to milliseconds; c is used later only for its
        // default time zone.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis((long) u.birthDate() * 1000);
        ZoneOverrideDateFormat df = new ZoneOverrideDateFormat("yyyy-MM-dd");

        // distance unit
        int disUnit=2; if( AppPreferences.isMetricDistance() ) { disUnit =1;  }

        // sleepModePlacement (1 - wrist; 2 - pillow)
        DataFormat.WearLocation sleepLocation = userSettings.sleepMeasurementSite();
        // The initial 2 is replaced in every switch branch: wrist gives 1, pillow clip 2, any
        // other location 1.
        int placement=2;
        switch (sleepLocation) {
            case WRIST_BAND:
                placement=1;
                break;
            case PILLOW_CLIP:
                placement=2;
                break;
            default:
                placement=1;
        }
        //sleepModeAutoStop
        boolean sleep_auto_stop = true;  if( db.sleepStopStepThreshold()==0 ) { sleep_auto_stop=false ;  }

        // worldTimezonePriorityList
        String[] timezones = userSettings.worldTimezonePriorityList();

        // activityAlert
        boolean activityAlert_enabled = db.userConfig().alert().enabled();

        // activityAlertDuration
        int activityAlertDuration_min = db.userConfig().alert().durationMins();

        // alert start and end hours, shifted by the raw time zone offset
        TimeZone tz = c.getTimeZone();
        // Shifts the stored start hour by the default zone's raw offset, which excludes daylight
        // saving, and wraps it to 0..23. For example, 1380 minutes (23:00) with +2 h gives (23 +
        // 2) % 24 = 1, and 60 minutes with -5 h gives ((1 - 5) % 24 + 24) % 24 = 20. The offset is
        // in whole hours by integer division, and the minutes are not shifted.
        int activityAlertStartTime_hrs = ((((int) ((double) db.userConfig().alert().startTimeMinsPastMidnight() / 60) + (tz.getRawOffset() / 3600000)) % 24 + 24) % 24);
        int activityAlertStartTime_min = (db.userConfig().alert().startTimeMinsPastMidnight() % 60);

        // Same shift and wrap for the stop time.
        int activityAlertEndTime_hrs = ((((int) ((double) db.userConfig().alert().stopTimeMinsPastMidnight() / 60) + (tz.getRawOffset() / 3600000)) % 24 + 24) % 24);
        int activityAlertEndTime_min = (db.userConfig().alert().stopTimeMinsPastMidnight() % 60);

        // heightUnit
        int heightUnit=2; if( AppPreferences.isMetricHeight() ) { heightUnit=1; }
        // weightUnit
        int weightUnit=2; if( AppPreferences.isMetricWeight() ) { weightUnit=1; }

        // One catch covers every put, so if one throws, the keys added before it stay and the rest
        // are dropped.
        JSONObject settings_dic =new JSONObject();
        try {
            settings_dic.put("distanceUnit", disUnit);
            settings_dic.put("sleepModePlacement", placement);
            settings_dic.put("sleepModeAutoStop", sleep_auto_stop);
            settings_dic.put("heightUnit", heightUnit);
            settings_dic.put("weightUnit", weightUnit);
            settings_dic.put("activityAlert", activityAlert_enabled);
            settings_dic.put("activityAlertDuration", activityAlertDuration_min);
            // Zero-padded HH:mm, e.g. hour 1 and minute 5 give 01:05.
            settings_dic.put("activityAlertStartTime", String.format("%02d", activityAlertStartTime_hrs) + ":" + String.format("%02d", activityAlertStartTime_min));
            settings_dic.put("activityAlertEndTime",   String.format("%02d", activityAlertEndTime_hrs)   + ":" + String.format("%02d", activityAlertEndTime_min));
            settings_dic.put("activityBmr", true);
            settings_dic.put("alarmSnoozeDuration", db.userConfig().alarms().getSnoozeDurationMins());
            settings_dic.put("goalStepCount", db.userConfig().goal().completedThreshold());
            settings_dic.put("goalSleepDuration", db.userConfig().goal().sleepSecs() / 60); // sleep goal is stored in seconds
            settings_dic.put("displayDailyDigest", true);
            settings_dic.put("sync", true);
            // Arrays.toString yields one string such as [A, B], not a JSON array.
            settings_dic.put("timeZone", Arrays.toString(timezones));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Write Devices.
        Device[] dev = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true /* ascending */ );
        JSONArray devices_array = new JSONArray();
        for (Device deviceForBonding : dev) {
            if (!(deviceForBonding instanceof Band)) continue;
            JSONObject dev_dic = new JSONObject();
            Band band = (Band) deviceForBonding;
            Calendar.getInstance();
            ZoneOverrideDateFormat dfp = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Boolean masterPriority = false; if( band.userPriority()==1 ) { masterPriority = true; }

            try {
                dev_dic.put("uuid",              UUID.nameUUIDFromBytes(band.getUUIDFromDB().getBytes()).toString());
                dev_dic.put("modelId",           band.modelId());
                dev_dic.put("brandId",           band.brandId());
                dev_dic.put("serial",            band.serialNumber());
                dev_dic.put("firmwareVersion",   band.firmwareVersion());
                dev_dic.put("pairingDate",       dfp.format((long) band.lastSyncTime()*1000));
                dev_dic.put("master",            masterPriority);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            devices_array.put(dev_dic);
        }

        // Write Alarms.
        AlarmSet ale = Database.database().userConfig().alarms();
        JSONArray alarms_array = new JSONArray();

        // Exactly eight alarm slots, indexes 0 to 7, are exported whether or not each is enabled.
        // The window wraps past midnight, e.g. start 1380 and stop 60 give 60 - 1380 + 1440 = 120.
        for (int i=0;i<8;i++) {
            JSONObject tmp_dic = new JSONObject();
            Alarm alarm = ale.getAlarm(i);

            // window between start and stop, always positive
            int tmp_time_window = alarm.stopTimeMinsPastMidnight()-alarm.startTimeMinsPastMidnight(); if (tmp_time_window < 0 ) { tmp_time_window += 24*60; }

            JSONArray daysOfTheWeek;
            // days of the week as 1..7
            ArrayList<Integer> values = new ArrayList<Integer>();
            // Masks 127 (all seven bits) and 0 both export every day 1..7; otherwise bit j maps to
            // day j + 1, so mask 5 gives [1, 3].
            if ( alarm.dayMask() == 127 || alarm.dayMask() == 0) {
                // every day
                for (int j=0;j<7;j++) {
                    values.add(j + 1);
                }
            } else {
                for (int j=0;j<7;j++) {
                    if ((alarm.dayMask() & (1<<j)) != 0  ) {
                        values.add(j + 1);
                    }
                }
            }

            // The exported time is the stop time, e.g. 450 minutes gives 07:30.
            int tmp_stop_hrs = alarm.stopTimeMinsPastMidnight() / 60;
            int tmp_stop_mins = alarm.stopTimeMinsPastMidnight() % 60;
            daysOfTheWeek = new JSONArray(values);
            try
            {
                tmp_dic.put("time",   String.format( "%02d", tmp_stop_hrs) + ":" + String.format( "%02d", tmp_stop_mins));
                tmp_dic.put("window",     tmp_time_window);
                tmp_dic.put("schedule",   daysOfTheWeek);
                tmp_dic.put("enabled",    alarm.enabled());
            }
            catch (JSONException e) { e.printStackTrace(); }
            // Appended even when a put failed, so the array holds eight entries.
            alarms_array.put(tmp_dic);
        }

        // Full
        JSONObject save_dic = new JSONObject();
        try {
            // Height is held in metres and sent as rounded centimetres, e.g. 1.80 gives 180.
            save_dic.put("height", (int) Math.round(100.0 * u.heightMeters() ) );
            save_dic.put("weight", (float) u.weightKg());
            save_dic.put("gender", gender);
            // birthDate seconds are scaled to milliseconds and formatted as yyyy-MM-dd in the
            // ZoneOverrideDateFormat.
            save_dic.put("birthdate", String.valueOf(df.format((long) u.birthDate() * 1000 )));
            save_dic.put("alarms", alarms_array);
            save_dic.put("settings", settings_dic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // --- PUT ------------------------------------
        try {
            // toString(4) can throw JSONException; if it does, the catch below also skips the
            // upload.
            Log.i("cloudBackup", "ScreenNewAlert save_dic: " + save_dic.toString(4));

            // Runs the PUT off the main thread; this method returns at once without waiting for
            // the result.
            new CloudBackupTask(save_dic).execute();

        } catch ( JSONException e) {
            e.printStackTrace();
        }
        // --- PUT END ---------------------------------
    }

    // uploads the user data backup to the cloud
    public static class CloudBackupTask extends AsyncTask<String, Void, String> {
        /**
         * The payload is captured at construction; execute() is called with no parameters, so
         * doInBackground does not use params.
         */
        JSONObject json_save;

        public CloudBackupTask(JSONObject json_save) { this.json_save = json_save; }

        @Override
        protected String doInBackground(String... params) {
            // Returns "204" on HTTP 204 No Content, "false : " plus the code for any other status,
            // and "Exception: " plus the message if any step throws.
            try {
                String AccessToken = "";
                Context ctx = AppContext.getContext();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                // The bearer token is read from the default shared preferences; a missing key
                // yields an empty token, sent as "Bearer ".
                AccessToken = preferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL backupUrl = new URL("https://backup.example/api/me");
                HttpURLConnection conn = (HttpURLConnection) backupUrl.openConnection();

                String token;
                token = "Bearer " + AccessToken;

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", token);

                conn.setDoInput(true);
                // Output must be enabled before getOutputStream, or the PUT body cannot be
                // written.
                conn.setDoOutput(true);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes( this.json_save.toString() );
                dos.flush();
                dos.close();

                // getResponseCode completes the request and blocks until the server answers or the
                // read timeout passes.
                int responseCode = conn.getResponseCode();
                Log.d("cloudBackup", "ScreenNewAlert save_user_profil_to_the_cloud, responseCode: " + String.valueOf(responseCode));

                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    Log.d("cloudBackup", "ScreenNewAlert save_user_profil_to_the_cloud, User profil SUCCESS SAVE");
                    return String.valueOf(responseCode);
                } else {
                    Log.d("cloudBackup", "ScreenNewAlert save_user_profil_to_the_cloud, User profil ERROR SAVE");
                    return new String("false" + " : " + responseCode);
                }
            }
            catch(Exception e){
                return new String("Exception: " + e.getMessage());
            }
        }
    }

}
