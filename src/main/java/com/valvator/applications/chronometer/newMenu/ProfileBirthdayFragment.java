/*
 * Lets the user pick a birth date with a DatePicker and stores it in the profile as seconds.
 * onStart loads the database, the user settings and the profile, and onResume calls updateAll to
 * show the stored date and attach a listener that keeps cal in step with the picker. saveProfile
 * writes cal back and asks ServerSyncManager for a delayed upload; it runs on every pause and
 * before the wizard moves on. For normal accounts, the wizard step also calls
 * create_user_data_and_backup. That method builds a JSON document from the stored profile,
 * settings, band list and eight alarm slots, and sends it with an HTTP PUT in UploadProfileTask.
 * onStart must run before onResume, because updateAll and saveProfile use the fields it sets.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.logging.AppContext;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.AppConfig;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ServerSyncManager;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileBirthdayFragment extends Summary
{

    /**
     * Picker defaults, replaced by the stored birth date every time updateAll runs.
     */
    int day = 1;
    int month = 1;
    int year = 1990;
    DatePicker simpleDatePicker;
    Database database;
    UserProfile profile;
    UserSettings config;

    /**
     * Holds the picked date; saveProfile stores its time in seconds as the birth date.
     */
    Calendar cal;
    String monthString;
    TextView dateTextView;

    private View root;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_birthday_config, container, false);
        dateTextView = (TextView) root.findViewById(R.id.date_textview);
        simpleDatePicker = (DatePicker) root.findViewById(R.id.datePicker);
        simpleDatePicker.setMaxDate(System.currentTimeMillis());// Maximum date permitted is chosen as today

        cal = Calendar.getInstance();
        // This starting value is replaced in updateAll, which runs in onResume before onPause can
        // call saveProfile.
        cal.setTimeInMillis(536486400L);

        return root;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        database = Database.database();
        config = database.userConfig();
        // profile, config and database are loaded here on each start; updateAll and saveProfile
        // both dereference them.
        profile = config.user();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Inside the wizard the title is left alone, so it is only set when the screen is opened
        // on its own.
        if (!isWizardChild())
        {
            setTitle(getString(R.string.title_profile_birthday));
        }
        updateAll();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause means any way of leaving the screen stores the picked date.
        saveProfile();
    }

    @Override
    public void onWizardNext()
    {
        // The profile is saved first, so the backup, which reads the user config from the
        // database, sees the new birth date.
        saveProfile();
        if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL)
        {
            create_user_data_and_backup();
        }
        finishWizard();
    }

    public void updateAll()
    {
        updateBottom();
        // The birth date is stored in seconds; multiplying by 1000L makes the product a long and
        // avoids int overflow.
        cal.setTimeInMillis(profile.birthDate() * 1000L);
        // "MMMM" gives the full month name in the default locale; the listener below reuses this
        // formatter.
        SimpleDateFormat monthDate = new SimpleDateFormat("MMMM");
        monthString = monthDate.format(cal.getTime());

        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same convention DatePicker.init and onDateChanged use,
        // so no conversion is needed.
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        dateTextView.setText(day + " " + monthString + " " + year);
        DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth)
            {
                ProfileBirthdayFragment.this.year = year;
                ProfileBirthdayFragment.this.month = month;
                ProfileBirthdayFragment.this.day = dayOfMonth;
                // cal.set(year, month, day) changes only the date fields and keeps the time of day
                // already in cal.
                cal.set(ProfileBirthdayFragment.this.year, ProfileBirthdayFragment.this.month, ProfileBirthdayFragment.this.day);
                dateTextView.setText(ProfileBirthdayFragment.this.day + " " + monthDate.format(cal.getTime()) + " " + ProfileBirthdayFragment.this.year);
            }
        };

        // init is called again on each resume, which both sets the shown date and replaces the
        // listener.
        simpleDatePicker.init(year, month, day, onDateChangedListener);
    }

    private void saveProfile()
    {
        // Milliseconds are converted to seconds and narrowed to int to match the profile's
        // storage.
        profile.setBirthDate((int) (cal.getTimeInMillis() / 1000));
        config.setUser(profile);

        database.setUserConfig(config);
        ServerSyncManager.getInstance().triggerUploadDelayed();
    }

    /**
     * Static and independent of any view: it reads everything from the database, builds the backup
     * JSON, logs it and starts UploadProfileTask. profile and userProfile both come from
     * userConfig().user().
     */
    public static void create_user_data_and_backup()
    {

        UserProfile profile = Database.database().userConfig().user();
        Database database = Database.database();
        UserSettings userRec = database.userConfig();
        UserProfile userProfile = userRec.user();
        // The server code is 2 for a female profile and 1 otherwise.
        int gender = profile.isFemale() ? 2 : 1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(userProfile.birthDate() * 1000L);

        ZoneOverrideDateFormat dateFormatServerBirthDate = new ZoneOverrideDateFormat("yyyy-MM-dd");

        int distanceUnit = AppPreferences.isMetricDistance() ? 1 : 2;
        int sleepModePlacement = 0;
        // A pillow-clip placement is sent as 2; a wristband or any other placement is sent as 1.
        switch (userRec.sleepMeasurementSite())
        {
            case PILLOW_CLIP:
                sleepModePlacement = 2;
                break;
            case WRIST_BAND:
            default:
                sleepModePlacement = 1;
        }
        // Auto-stop is reported as on whenever the stop step threshold is not 0.
        boolean sleepModeAutoStop = !(database.sleepStopStepThreshold() == 0);
        String[] worldWatchListTimeZone = userRec.worldTimezonePriorityList();
        boolean activityAlertEnable = database.userConfig().alert().enabled();
        int activityAlertDuration = database.userConfig().alert().durationMins();
        TimeZone tz = c.getTimeZone();
        // Whole hours of the default time zone's raw offset; getRawOffset leaves out daylight
        // saving, and a +5:30 zone gives 5.
        int dstOffset = tz.getRawOffset() / (60 * 60 * 1000);  // / 3600000
        // Shifts the alert start hour by the offset and wraps it into 0..23; the extra +24 handles
        // negatives. For example, hour 1 with offset -5 gives -4, which wraps to 20. The minutes
        // are not shifted.
        int actititytStartHR = ((((database.userConfig().alert().startTimeMinsPastMidnight() / 60) + dstOffset) % 24) + 24) % 24;
        int activityStartMIN = database.userConfig().alert().startTimeMinsPastMidnight() % 60;
        int activityStopHR = ((((database.userConfig().alert().stopTimeMinsPastMidnight() / 60) + dstOffset) % 24) + 24) % 24;
        int activityStopMIN = database.userConfig().alert().stopTimeMinsPastMidnight() % 60;
        boolean activityBmr = true;
        int alarmSnoozeDuration = database.userConfig().alarms().getSnoozeDurationMins();
        int goalStepCount = database.userConfig().goal().completedThreshold();
        int goalSleepDuration = database.userConfig().goal().sleepSecs() / 60;
        boolean displayDailyDigest = true;
        boolean sync = true;
        int heightUnit = AppPreferences.isMetricHeight() ? 1 : 2;
        int weightUnit = AppPreferences.isMetricWeight() ? 1 : 2;
        JSONObject save_settings = new JSONObject();
        try
        {
            save_settings.put("distanceUnit", distanceUnit);
            save_settings.put("sleepModePlacement", sleepModePlacement);
            save_settings.put("sleepModeAutoStop", sleepModeAutoStop);
            save_settings.put("heightUnit", heightUnit);
            save_settings.put("weightUnit", weightUnit);
            save_settings.put("activityAlert", activityAlertEnable);
            save_settings.put("activityAlertDuration", activityAlertDuration);
            // Each part is zero-padded to two digits, so hour 7 and minute 5 become "07:05".
            save_settings.put("activityAlertStartTime", String.format("%02d", actititytStartHR) + ":" + String.format("%02d", activityStartMIN));
            save_settings.put("activityAlertEndTime", String.format("%02d", activityStopHR) + ":" + String.format("%02d", activityStopMIN));
            save_settings.put("activityBmr", activityBmr);
            save_settings.put("alarmSnoozeDuration", alarmSnoozeDuration);
            save_settings.put("goalStepCount", goalStepCount);
            save_settings.put("goalSleepDuration", goalSleepDuration);
            save_settings.put("displayDailyDigest", displayDailyDigest);
            save_settings.put("sync", sync);
            // The time zones are sent as one string in the Arrays.toString form, such as "[a, b]",
            // not as a JSON array.
            save_settings.put("timeZone", Arrays.toString(worldWatchListTimeZone));
        }
        catch (JSONException e)
        {
            // A failed put is printed and the backup continues with whatever fields were set.
            e.printStackTrace();
        }
        // Devices that are not a Band are left out.
        Device[] workflowWatchList = database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        JSONArray workflowWatchListArray = new JSONArray();
        for (Device dev : workflowWatchList)
        {
            if (!(dev instanceof Band)) continue;
            JSONObject user_watch = new JSONObject();
            Band device = (Band) dev;
            Calendar cal = Calendar.getInstance();

            ZoneOverrideDateFormat dateFormatServerDate = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            // Only a band with user priority 1 is flagged as master.
            Boolean master = false;
            if (device.userPriority() == 1)
            {
                master = true;
            }
            try
            {
                // A name-based UUID derived from the bytes of the stored UUID string, so the same
                // stored string always maps to the same uuid.
                user_watch.put("uuid", UUID.nameUUIDFromBytes(device.getUUIDFromDB().getBytes()).toString());
                user_watch.put("modelId", device.modelId());
                user_watch.put("brandId", device.brandId());
                user_watch.put("serial", device.serialNumber());
                user_watch.put("firmwareVersion", device.firmwareVersion());
                // The pairing date is taken from the last sync time, in seconds converted to
                // milliseconds.
                user_watch.put("pairingDate", dateFormatServerDate.format(device.lastSyncTime() * 1000L));
                user_watch.put("master", master);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            workflowWatchListArray.put(user_watch);
        }

        AlarmSet reminders = Database.database().userConfig().alarms();

        JSONArray savetoarray = new JSONArray();
        // All eight alarm slots, 0 to 7, are sent whether or not they are enabled.
        for (int idx = 0; idx < 8; idx++)
        {
            Alarm reminder = reminders.getAlarm(idx);
            JSONObject jsonObject = new JSONObject();

            // The window is stop minus start in minutes, wrapped across midnight: start 1380
            // (23:00) and stop 60 (01:00) give -1320, which becomes 120.
            int duration = reminder.stopTimeMinsPastMidnight() - reminder.startTimeMinsPastMidnight();
            if (duration < 0)
            {
                duration = 1440 + duration;
            }

            ArrayList<Integer> daysNumbers = new ArrayList<>();
            // A mask of 127 (all seven bits set) and a mask of 0 both become every day, 1 to 7.
            if (reminder.dayMask() == 127 || reminder.dayMask() == 0)
            {
                for (int i = 0; i < 7; i++)
                {
                    daysNumbers.add(i + 1);
                }
            }
            else
            {

                for (int i = 0; i < 7; i++)
                {
                    // Bit i maps to day i+1; shift binds tighter than &, so mask 5 (bits 0 and 2)
                    // gives [1, 3].
                    if ((reminder.dayMask() & 1 << i) != 0)
                    {
                        daysNumbers.add(i + 1);
                    }
                }
            }

            // The time sent is the alarm's stop time, not its start time.
            int hours = reminder.stopTimeMinsPastMidnight() / 60;
            int minutes = reminder.stopTimeMinsPastMidnight() % 60;

            JSONArray jsonArray = new JSONArray(daysNumbers);
            try
            {
                jsonObject.put("time", String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                jsonObject.put("window", duration);
                jsonObject.put("schedule", jsonArray);
                jsonObject.put("enabled", reminder.enabled());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            savetoarray.put(jsonObject);
        }

        JSONObject save_dic = new JSONObject();
        try
        {
            // Metres are converted to rounded centimetres, e.g. 1.826 m gives 183.
            save_dic.put("height", (int) Math.round(userProfile.heightMeters() * 100.0));
            save_dic.put("weight", (float) userProfile.weightKg());
            save_dic.put("gender", gender);
            save_dic.put("birthdate", String.valueOf(dateFormatServerBirthDate.format(userProfile.birthDate() * 1000L)));
            save_dic.put("alarms", savetoarray);
            save_dic.put("settings", save_settings);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            // toString(4) can throw JSONException; the upload is in the same try block, so in that
            // case it is not started.
            Log.i("cloudBackup", "ScreenSetBirthday save_dic: " + save_dic.toString(4));
            new UploadProfileTask(save_dic).execute();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Sends one JSON document as an HTTP PUT and returns a status string: the response code on
     * success, or an error text.
     */
    public static class UploadProfileTask extends AsyncTask<String, Void, String>
    {
        JSONObject json_save;

        public UploadProfileTask(JSONObject json_save)
        {
            this.json_save = json_save;
        }

        @Override
        protected String doInBackground(String... params)
        {

            try
            {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
                // A missing token reads as "", so the header becomes "Bearer " with nothing after
                // it.
                String auth_token = preferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://profile-backup.example/api/me"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                String bearer = "Bearer " + auth_token;

                // The same 15-second limit applies to both connecting and reading.
                int timeout = 15000;

                urlConnection.setReadTimeout(timeout);
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setRequestMethod("PUT");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Authorization", bearer);
                urlConnection.setDoInput(true); // Allow Inputs
                urlConnection.setDoOutput(true); // Allow Outputs

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(json_save.toString());
                wr.flush();
                wr.close();
                // Reading the response code completes the request after the body has been written
                // and closed.
                int code = urlConnection.getResponseCode();

                Log.d("cloudBackup", "ScreenSetBirthday save_user_profil_to_the_cloud, responseCode: " + String.valueOf(code));
                // Only 204 counts as success; any other code returns text such as "false : 401".
                if (code == 204)
                {
                    Log.d("cloudBackup", "ScreenSetBirthday save_user_profil_to_the_cloud, User profil SUCCESS SAVE");
                    return String.valueOf(code);
                }
                else
                {
                    Log.d("cloudBackup", "ScreenSetBirthday save_user_profil_to_the_cloud, User profil ERROR SAVE");
                    return new String("false : " + code);
                }

            }
            catch (Exception e)
            {
                // Any failure, such as an I/O error or a bad URL, is returned as text instead of
                // being thrown.
                return new String("Exception: " + e.getMessage());
            }
        }

    }
}
