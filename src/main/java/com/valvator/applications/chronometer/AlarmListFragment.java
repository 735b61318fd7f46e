/*
 * Shows up to eight alarm slots as a list with an add row and a snooze row, opens the editor or
 * the snooze screen on tap, and keeps weekly system alarms in step with the list. Rows come from
 * AlarmListAdapter, which maps list positions to the in-use slots of the AlarmSet that onResume
 * loads. Drawing an alarm row also schedules or cancels repeating AlarmManager broadcasts to
 * AlarmReceiver, keyed by a request code built from the row position and the weekday. On pause,
 * the static create_user_data_and_backup gathers profile, settings and alarms into JSON, and
 * SaveProfileTask sends it as an HTTP PUT on a background thread.
 */
package com.valvator.applications.chronometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.synchromesh.AlarmReceiver;
import com.telnonex.logging.AppContext;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, so one handler serves every row and tells rows apart by
 * the view tag, which is either an Alarm or a RowType.
 */
public class AlarmListFragment
        extends BaseScreen
        implements View.OnClickListener
{
    private View            root;
    private ListView        listView;
    /**
     * Filled in onResume; notifyDataSetChanged and alarm rows dereference it, and alarm rows only
     * exist once the adapter has counted in-use slots from it.
     */
    private AlarmSet        manifest;

    /**
     * Scratch field holding the last request code built for a system alarm; both the startup sweep
     * and row drawing write it.
     */
    int alarmId;


    /**
     * Row kinds for the adapter; their ordinals double as view-type ids, which is why
     * getViewTypeCount returns the number of values and why their order must stay stable.
     */
    enum RowType
    {
        ALARM,
        ADD_ALARM,
        SET_SNOOZE,
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle bundle )
    {
        root = inflater.inflate( R.layout.screen_alarm_list, container, false );

        listView = (ListView)root.findViewById( R.id.list );
        listView.setAdapter( new AlarmListAdapter() );

        // Cancels every request code that rows can produce (8 positions × 7 weekdays), so that
        // only the alarms re-registered while drawing rows stay active.
        for(int j=0;j<8; j++){
            for   (int i=0;i<7;i++){
                // The digits are joined as text, not added: j=0,i=3 gives "03" → 3, and j=5,i=6
                // gives 56, the same scheme populateAlarmListItem uses.
                alarmId = Integer.parseInt(""+j+i);
                removeNotification(alarmId);
                Log.d("REMOVE ALARM INIT", j+"_"+i);
            }
        }

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        setTitle( getString( R.string.alarm_list_title ) );

        // Reloading on every resume picks up edits made in the editor; the adapter's
        // notifyDataSetChanged then rebuilds its row-to-slot map from this set.
        manifest = Database.database().userConfig().alarms();
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

    }

    @Override
    public void onPause() {

        super.onPause();
        // Only accounts of type NORMAL get the cloud backup when leaving the screen.
        if  (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL) {
            create_user_data_and_backup();
        }
    }

    @Override
    public void onClick( View v )
    {
        int  alarmIndex    = 0;
        boolean showEditor = false;

        if (v.getTag() != null && v.getTag() instanceof Alarm)
        {
            Alarm alarm = (Alarm)v.getTag();

            // TODO: Alarm object should know its own index in the list
            for (int i=0; i<8; i++)
            {
                // Identity comparison: the tag holds the same Alarm object that getAlarm returned
                // while drawing, so the slot is found by reference; if no slot matches, showEditor
                // stays false and nothing opens.
                if (alarm == manifest.getAlarm( i ))
                {
                    alarmIndex = i;
                    showEditor = true;
                    break;
                }
            }
        }
        else if (v.getTag() != null && v.getTag() instanceof RowType)
        {
            switch ((RowType)v.getTag())
            {
                case ADD_ALARM:
                    // Takes the first free slot: if slot 2 is the first free one, the editor gets
                    // -3; if all eight are in use, no editor opens.
                    for (int i=0; i<8; i++)
                        if (!manifest.getAlarm( i ).inUse())
                        {
                            // Convention: a new alarm to add is specified using negative index values
                            alarmIndex = -(1+i);
                            showEditor = true;
                            break;
                        }
                    break;

                case SET_SNOOZE:
                    showScreen( new SnoozeFragment() );
                    break;

                default:
                    throw new AssertionError();
            }
        }

        if (showEditor)
        {
            Bundle args = new Bundle();
            args.putInt( "alarmIndex", alarmIndex );
            showScreen( new AlarmEditFragment(), args, "ALARM_EDIT" );
            // With no device connected, a smart-alarm tip is queued through AppPreferences after
            // the editor is opened.
            if (!isAnyDeviceConnected())
                AppPreferences.setShowToast( AppPreferences.TipType.CWT_SMART_ALARM );
        }

    }

    /**
     * Registers a weekly repeating RTC_WAKEUP broadcast for weekday day, using Calendar numbering
     * (1 = Sunday … 7 = Saturday), at hour:minute. The request code alarmId identifies the
     * PendingIntent, so a later call with the same code replaces the earlier alarm, and
     * removeNotification with that code cancels it.
     */
    private void scheduleNotification(int day, int hour, int minute,int alarmId){

        AlarmManager alarmMgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(getContext(), AlarmReceiver.class);
        long when = System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(),alarmId,  serviceIntent, 0);


        final Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(System.currentTimeMillis());

        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        int day_of_month = calendar.get(Calendar.DAY_OF_MONTH);

        // Signed distance in days from today to the target weekday; with today Wednesday (4) and
        // target Monday (2) this is -2.
        int days=day  - day_of_week;

        int today_past = 0;

        calendar.set(Calendar.DAY_OF_MONTH, day_of_month);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The target is today but its time has already passed, so it is pushed a week ahead rather
        // than firing at once.
        if(System.currentTimeMillis() > calendar.getTimeInMillis() && days == 0) today_past = 1;

        // Negative distances wrap into next week: -2 becomes 5, so Wednesday moves to next Monday;
        // a time already past today becomes 7.
        int d =( days < 0 || today_past == 1) ? days + 7 : days;
        // Adding days lets Calendar roll over month and year ends; the time fields are then set
        // again so the trigger lands on the exact minute.
        calendar.add(Calendar.DAY_OF_MONTH, d);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Log.d("test3", String.format("value = %d",calendar.getTimeInMillis()) );
        // After the first trigger, the alarm repeats every seven days (INTERVAL_DAY × 7).
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY * 7, pendingIntent);

    }
    /**
     * Builds a PendingIntent equal to the one scheduleNotification made for the same code, which
     * is what AlarmManager.cancel matches on.
     */
    private void removeNotification(int alarmId){
        AlarmManager alarmMgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
        Intent serviceIntent = new Intent(getContext(), AlarmReceiver.class);
        long when = System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), alarmId, serviceIntent, 0);
        alarmMgr.cancel(pendingIntent);

    }

    /**
     * Static, so it runs without a fragment instance; it reads everything from Database and
     * AppPreferences, and its only output is the SaveProfileTask it starts.
     */
    public static void create_user_data_and_backup(){

        UserProfile user = Database.database().userConfig().user();
        Database database = Database.database();
        UserSettings settings = database.userConfig();
        UserProfile profil= settings.user();

        // Gender code sent to the server: 2 for female, 1 otherwise.
        int user_sexe = user.isFemale() ? 2 : 1;

        Calendar  cal = Calendar.getInstance();
        // birthDate is stored in seconds; multiplying by 1000 gives the milliseconds Calendar and
        // the formatter expect.
        cal.setTimeInMillis( profil.birthDate() * 1000L );
        ZoneOverrideDateFormat d = new ZoneOverrideDateFormat( "yyyy-MM-dd" );

        int distanceUnit = AppPreferences.isMetricDistance() ? 1 : 2; // 1 is metric // 2 is imperial

        WearLocation whereIsBand  = settings.sleepMeasurementSite();
        int placement =0;

        // default shares a branch with WRIST_BAND, so any wear location other than PILLOW_CLIP is
        // reported as wrist (1).
        switch (whereIsBand)
        {
            default:
            case WRIST_BAND:
                placement = 1; // 1 is wrist
                break;

            case PILLOW_CLIP:
                placement = 2; // 2 is clip pillow
                break;
        }
        boolean bSleepMode = database.sleepStopStepThreshold() != 0; // if 0, false, anything else , true;

        String timeZonePriroty[] = settings.worldTimezonePriorityList();

        boolean activityAlert = database.userConfig().alert().enabled();
        int activityAlertDuration = database.userConfig().alert().durationMins();



        TimeZone timeZone = cal.getTimeZone();
        // Shifts the stored alert start hour by the zone's raw offset and wraps it into 0..23: a
        // start of 120 min (02:00) with an offset of -5 h gives (2-5)%24 = -3, then +24 → 21. Only
        // whole hours shift; integer division truncates half-hour offsets, and getRawOffset leaves
        // out daylight saving.
        int startHre =  ((database.userConfig().alert().startTimeMinsPastMidnight() / 60 + (timeZone.getRawOffset() / (1000 * 60 * 60 ))) % 24 + 24) % 24;
        int startMin = database.userConfig().alert().startTimeMinsPastMidnight() % 60;

        int stopHre = ((database.userConfig().alert().stopTimeMinsPastMidnight() / 60 + (timeZone.getRawOffset() / (1000 * 60 * 60))) % 24 + 24) % 24;
        int stopMin = database.userConfig().alert().stopTimeMinsPastMidnight() % 60;


        int metricHeightInt = AppPreferences.isMetricHeight() ? 1 : 2;
        int metricWeightInt = AppPreferences.isMetricWeight() ? 1 : 2;




        JSONObject jsonSettings = new JSONObject();
        try {
            jsonSettings.put("distanceUnit", distanceUnit);
            jsonSettings.put("sleepModePlacement", placement);
            jsonSettings.put("sleepModeAutoStop", bSleepMode);
            jsonSettings.put("heightUnit", metricHeightInt);
            jsonSettings.put("weightUnit", metricWeightInt);
            jsonSettings.put("activityAlert", activityAlert);
            jsonSettings.put("activityAlertDuration",activityAlertDuration);
            // Zero-padded HH:mm, e.g. 21 and 5 give "21:05".
            jsonSettings.put("activityAlertStartTime", String.valueOf(String.format("%02d", startHre) + ":" + String.format("%02d", startMin)));
            jsonSettings.put("activityAlertEndTime", String.valueOf(String.format("%02d", stopHre) + ":" + String.format("%02d", stopMin)));
            jsonSettings.put("activityBmr", true);
            jsonSettings.put("alarmSnoozeDuration",database.userConfig().alarms().getSnoozeDurationMins());
            jsonSettings.put("goalStepCount",database.userConfig().goal().completedThreshold());
            // The sleep goal is stored in seconds and sent in minutes: 28800 s → 480.
            jsonSettings.put("goalSleepDuration",database.userConfig().goal().sleepSecs() / 60);
            jsonSettings.put("displayDailyDigest", true);
            jsonSettings.put("sync", true);
            // Arrays.toString turns the list into one string such as "[A, B]", not a JSON array.
            jsonSettings.put("timeZone", Arrays.toString(timeZonePriroty));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        /* Devices */
        Device[] deviceList = database.deviceListSortedBy( com.telnonex.band.DataFormat.SortOrder.PRIORITY, true );
        JSONArray jsonArray = new JSONArray();

        // Walks the devices in priority order and builds one JSON object per Band; master is true
        // when its userPriority is 1.
        for (Device d1 : deviceList) {

            JSONObject jsonDevice = new JSONObject();

            // Devices that are not a Band are left out.
            if (!(d1 instanceof Band)) continue;
            Band band = (Band)d1;

            Calendar cal1 = Calendar.getInstance();
            ZoneOverrideDateFormat sdf = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

            Boolean isMaster = false;

            if (band.userPriority() == 1 ) isMaster = true;

            try {
                // The stored id is hashed into a name-based (version 3) UUID, so the same stored
                // value always gives the same uuid string.
                jsonDevice.put("uuid",  UUID.nameUUIDFromBytes(band.getUUIDFromDB().getBytes()).toString());
                jsonDevice.put("modelId", band.modelId());
                jsonDevice.put("brandId", band.brandId());
                jsonDevice.put("serial", band.serialNumber());
                jsonDevice.put("firmwareVersion",band.firmwareVersion());
                // pairingDate is taken from lastSyncTime, in seconds, and formatted as an ISO-8601
                // timestamp with a zone offset.
                jsonDevice.put("pairingDate",sdf.format(band.lastSyncTime() * 1000L));
                jsonDevice.put("master",isMaster);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            jsonArray.put(jsonDevice);
        }


        AlarmSet alarmsSettings = Database.database().userConfig().alarms();

        JSONArray jsonArrayAlarmmulti = new JSONArray();

        // Exports all eight slots, whether in use or not, so each array index matches its slot
        // number.
        for (int i=0; i<8; i++){

            Alarm alarmMulti = alarmsSettings.getAlarm(i);

            JSONObject objMulti = new JSONObject();

            // Example: start 1410 (23:30) and stop 30 (00:30) give -1380, plus 1440 → 60 minutes.
            int window =(alarmMulti.stopTimeMinsPastMidnight()) - (alarmMulti.startTimeMinsPastMidnight());
            if (window < 0) window += 1440; // window wraps past midnight

            ArrayList<Integer> MyDayArray = new ArrayList<Integer>();

            if ((alarmMulti.dayMask()) == 127 ) // If all days selected, then insert days from 1 to 7
            {
                for (int d1 = 1; d1 <= 7; d1++) {
                    MyDayArray.add(d1);
                }
            }
            else {
                if ((alarmMulti.dayMask()) == 0) // If no days selected, then insert days from 1 to 7
                {
                    for (int d1 = 1; d1 <= 7; d1++) {
                        MyDayArray.add(d1);
                    }
                } else {
                    // Bit d1 stands for day number d1+1; mask 5 (bits 0 and 2) gives [1, 3].
                    for (int d1 = 0; d1 < 7; d1++) {
                        if (((alarmMulti.dayMask()) & (1 << d1)) != 0) {
                            MyDayArray.add(d1 + 1); // add day number
                        }
                    }
                }
            }

            // The stop time is the wake-up time: 390 min gives hour 6 and minute 30, sent as
            // "06:30".
            int hourTime = (alarmMulti.stopTimeMinsPastMidnight())/60;
            int minuteTime =  ((alarmMulti.stopTimeMinsPastMidnight()) - (hourTime * 60));


            JSONArray ToJSOnArrayDays = new JSONArray(MyDayArray);
            try {

                objMulti.put("time",String.format("%02d", hourTime) +":"+ String.format("%02d", minuteTime));
                objMulti.put("window",window);
                objMulti.put("schedule",ToJSOnArrayDays);
                objMulti.put("enabled",alarmMulti.enabled());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArrayAlarmmulti.put(objMulti);
        }



        JSONObject jsonSave = new JSONObject();
        try {
            // Metres to whole centimetres: 1.755 → 175.5 → 176.
            jsonSave.put("height",(int)Math.round(profil.heightMeters()*100.0));
            jsonSave.put("weight",(float) profil.weightKg());
            jsonSave.put("gender",user_sexe);
            jsonSave.put("birthdate",String.valueOf(d.format(profil.birthDate() * 1000L)));
            jsonSave.put("alarms",jsonArrayAlarmmulti);
            jsonSave.put("settings",jsonSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // toString(4) pretty-prints with a four-space indent; if it throws JSONException, the
            // upload on the next line is skipped.
            Log.i(
                    "cloudBackup", "ScreenAlarms save_dic: " + jsonSave.toString(4));

            // The request runs on an AsyncTask worker thread, so this method returns before the
            // upload finishes.
            new SaveProfileTask(jsonSave).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one JSON body as an HTTP PUT; the String params given to execute are ignored, and the
     * returned string encodes the outcome.
     */
    public static class SaveProfileTask extends AsyncTask<String, Void, String> {
        JSONObject jsonSave ;

        public SaveProfileTask( JSONObject jsonSave ) {
            this.jsonSave = jsonSave;
        }

        @Override
        protected String doInBackground(String... params) {

            String stringUrl = "https://portal.example/api/me";

            try {
                // The bearer token is read from default shared preferences at send time, not when
                // the task is built.
                String this_access_token = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getString( "USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "" );

                URL myUrl = new URL(stringUrl);
                HttpURLConnection connection = (HttpURLConnection)
                        myUrl.openConnection();

                String bearer = "Bearer " + this_access_token;


                // 15-second limits on both connect and read stop a dead network from holding the
                // worker thread indefinitely.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Authorization", bearer);

                connection.setDoInput(true);
                connection.setDoOutput(true);


                // Send the JSON we created
                DataOutputStream outputStreamWriter = new DataOutputStream(connection.getOutputStream());
                outputStreamWriter.writeBytes(jsonSave.toString());
                outputStreamWriter.flush();
                outputStreamWriter.close();


                // getResponseCode completes the request if needed and blocks until the status line
                // arrives.
                int responseCode = connection.getResponseCode();
                Log.d("cloudBackup", "ScreenAlarms save_user_profil_to_the_cloud, responseCode: " + String.valueOf(responseCode));

                // Only 204 No Content counts as success; any other status, 200 included, returns
                // "false : " followed by the code.
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) { // http 204
                    Log.d("cloudBackup", "ScreenAlarms save_user_profil_to_the_cloud, User profil SUCCESS SAVE");
                    return String.valueOf(responseCode);
                } else {
                    Log.d("cloudBackup", "ScreenAlarms save_user_profil_to_the_cloud, User profil ERROR SAVE");
                    return new String("false : " + responseCode);
                }

            }

            catch(Exception e) {
                // Any failure, such as a bad URL, an I/O error or a timeout, is folded into the
                // return string instead of being thrown.
                return new String("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Positions 0..numAlarms-1 are in-use alarms reached through indexMap, followed by an add row
     * when fewer than eight slots are used, and then the snooze row.
     */
    class AlarmListAdapter
        extends BaseAdapter
    {
        /**
         * Number of in-use slots; only notifyDataSetChanged recomputes it.
         */
        int        numAlarms  = 0;
        /**
         * Set in getCount and read by getItemViewType, so it is current only after the ListView
         * has asked for the count.
         */
        boolean    canAddMore = false;
        int[]      indexMap   = new int[ 8 ]; // map between list rows and alarm slots 0..7


        @Override
        public int getViewTypeCount()
        {
            return RowType.values().length;
        }

        @Override
        public synchronized int getCount()
        {
            // Example: 3 alarms give 5 rows (0–2 alarms, 3 add, 4 snooze); 8 alarms give 9 rows,
            // with snooze at position 8.
            canAddMore = numAlarms < 8;
            return numAlarms
                   + (canAddMore ? 1 : 0) + 1; // add-alarm row when there is room, plus the snooze row
        }

        @Override
        public Object getItem( int position )
        {
            return null;
        }

        @Override
        public long getItemId( int position )
        {
            return 0;
        }

        @Override
        public int getItemViewType( int position )
        {
            if (canAddMore)
            {
                if ((position == numAlarms))
                    return RowType.ADD_ALARM.ordinal();
                else if (position > numAlarms)
                    return RowType.SET_SNOOZE.ordinal();
            }
            else
            {
                if (position == numAlarms)
                    return RowType.SET_SNOOZE.ordinal();
            }
            // Every position below numAlarms is an alarm row.
            return RowType.ALARM.ordinal();
        }

        @Override
        public synchronized View getView( int position, View convertView, ViewGroup parent )
        {
            RowType type = RowType.values()[ getItemViewType( position ) ];
            switch (type)
            {
                case ADD_ALARM:
                    // ListView only hands back a recycled view of the same view type, so a
                    // non-null convertView already has the matching layout.
                    if (convertView == null)
                        convertView = View.inflate( getLatchedActivity(), R.layout.list_item_alarm_add, null );
                    convertView.setTag( type );
                    break;

                case ALARM:
                    if (convertView == null)
                        convertView = View.inflate( getLatchedActivity(), R.layout.list_item_alarm, null );
                    populateAlarmListItem( convertView, position );
                    break;

                case SET_SNOOZE:
                    if (convertView == null)
                        convertView = View.inflate( getLatchedActivity(), R.layout.list_item_alarm_snooze, null );
                    convertView.setTag( type );
                    break;
            }
            // Every row sends clicks to the fragment's onClick, which dispatches on the tag set
            // above or in populateAlarmListItem.
            convertView.setOnClickListener( AlarmListFragment.this );
            return convertView;
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Packs the in-use slots to the front: if slots 1 and 4 are in use, indexMap starts
            // {1, 4} and numAlarms is 2.
            numAlarms = 0;
            for (int i=0; i<8; i++)
                if (manifest.getAlarm( i ).inUse())
                    indexMap[numAlarms++] = i;

            super.notifyDataSetChanged();
        }

        private void populateAlarmListItem( View itemView, int position )
        {
            TextView   window  = (TextView)itemView.findViewById( R.id.textviewWindow );
            TextView   wakeup  = (TextView)itemView.findViewById( R.id.textviewTime );
            TextView   enabled = (TextView)itemView.findViewById( R.id.textviewStatus );
            TextView   days    = (TextView)itemView.findViewById( R.id.textviewDays );
            View       divider = itemView.findViewById( R.id.horizontalDivider );
            // Alarm rows only occur below numAlarms, so indexMap[position] holds a filled-in slot.
            Alarm      alarm   = manifest.getAlarm( indexMap[ position ] );
            String     dayList = "";
            int        stopHour;
            int        stopMin;


            //
            // Update the wake-up window
            //
            int windowMins = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();
            if (windowMins < 0)
                windowMins += 1440;

            window.setText( getResources().getString( R.string.alarm_window_mins, windowMins ) );

            //
            // Update the wake-up time fields
            //
            WatchHelper.setTimeFieldFormatted( getLatchedActivity(), wakeup, alarm.stopTimeMinsPastMidnight() );

            stopHour = alarm.stopTimeMinsPastMidnight() / 60;
            stopMin  = alarm.stopTimeMinsPastMidnight() - stopHour * 60;

            // 0x7F means all seven day bits are set.
            if (alarm.dayMask() == 0x7F)
            {
                dayList = getResources().getString( R.string.alarm_all_weekdays );

                // On the primary device with hardware version 31, schedule local notifications for every day
                Device[] deviceList = Database.database().deviceListSortedBy( com.telnonex.band.DataFormat.SortOrder.PRIORITY, true );
                for( Device d1 : deviceList ) {

                    // Compares serials against the first device in the priority-sorted list, so
                    // only that device counts as master.
                    Boolean isMaster = deviceList[0].serialNumber().equals(d1.serialNumber());

                    // The weekday alarms are mirrored as system alarms only when the master device
                    // reports hardware version 31; otherwise nothing is scheduled or cancelled
                    // here.
                    if((d1.hardwareVersion() == 31) && isMaster) {

                        for (int i=0; i<7; i++) {
                            // Same code scheme as the startup sweep: row 1 with weekday index 3
                            // gives 13.
                            alarmId = Integer.parseInt(""+position+i);
                            if(alarm.enabled()){
                                // i+1 turns bit index 0..6 into Calendar's weekday numbers 1..7.
                                scheduleNotification(i + 1, stopHour, stopMin, alarmId);
                                Log.d("ADD ALARM", position + "_" + i);
                            } else {
                                removeNotification(alarmId);
                                Log.d("REMOVE ALARM", position + "_" + i);
                            }
                        }
                    }

                }
            }
            else
            {
                // Only days whose bit is set get a stub and a system alarm; days that are cleared
                // are neither scheduled nor cancelled here, which leaves their removal to the
                // sweep in onCreateView.
                for (int i=0; i<7; i++)
                    if ((alarm.dayMask() & (1 << i)) != 0x00)
                    {
                        // Stubs are joined with commas in bit order, starting from bit 0.
                        if (! dayList.isEmpty())
                            dayList += ",";

                        dayList += getResources().getStringArray( R.array.week_day_stubs )[i];


                        Device[] deviceList = Database.database().deviceListSortedBy( com.telnonex.band.DataFormat.SortOrder.PRIORITY, true );
                        for( Device d1 : deviceList ) {

                            Boolean isMaster = deviceList[0].serialNumber().equals(d1.serialNumber());

                            if((d1.hardwareVersion() == 31) && isMaster) {

                                alarmId = Integer.parseInt(""+position+i);
                                if(alarm.enabled()){
                                    scheduleNotification(i + 1, stopHour, stopMin, alarmId);
                                    Log.d("ADD ALARM", position + "_" + i);
                                } else {
                                    removeNotification(alarmId);
                                    Log.d("REMOVE ALARM", position + "_" + i);
                                }
                            }

                        }
                    }
            }

            days.setText( dayList );

            //
            // Update the enabled status
            //
            enabled.setText( alarm.enabled() ? R.string.alarm_list_enabled_yes : R.string.alarm_list_enabled_no );

            //
            // Cache the alarm instance in the view tag
            //
            itemView.setTag( alarm );
            itemView.setOnClickListener( AlarmListFragment.this );

            //
            // Show the divider only for disabled alarms
            //
            divider.setVisibility(alarm.enabled() ? View.GONE : View.VISIBLE);
        }
    }

}
