/*
 * Shows the personal-information settings screen for the band whose serial comes in the "serial"
 * argument: a header with the profile picture, name and email, and a RecyclerView of menu rows
 * backed by a list of settings fragments. Tapping the picture opens the system gallery picker.
 * Every onPause calls the static create_user_data_and_backup, which reads the profile, settings,
 * devices and alarms from Database into JSON and starts CloudProfileSaveTask. That task's
 * onPreExecute first starts SsoProfileSaveTask with the name, email and account UUID, then PUTs
 * the profile JSON in the background. The static prefs field is assigned in onCreate and read by
 * CloudProfileSaveTask, so an instance must have been created before any backup runs.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.logging.AppContext;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.ChangeEmailFragment;
import com.valvator.applications.chronometer.ChangePasswordFragment;
import com.valvator.applications.chronometer.HeightPickerFragment;
import com.valvator.applications.chronometer.AppConfig;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WeightPickerFragment;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;
import com.valvator.applications.chronometer.utils.DividerItemDecoration;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewProfileMenuFragment extends BaseScreen implements View.OnClickListener,
        BandEventListener {

    private View root;
    /**
     * Band looked up by serial in onCreate and handed to ProfileMenuAdapter so the menu rows can
     * work on that device.
     */
    protected Band device;

    private RecyclerView myRecycler;

    protected LinearLayout settingsProfile;

    /**
     * Static, so it holds the view of the most recently created instance; it is reassigned in
     * every onCreateView.
     */
    public static ImageView profileImageView;

    /**
     * Bitmap shown in the header, either decoded from the saved profile photo or the bundled
     * placeholder drawable.
     */
    private Bitmap mBitmap;

    protected TextView profileNameTextView;
    protected TextView profileEmailTextView;

    /**
     * Request code for the gallery pick started in showTakeAPhotoOrRetrievePhotoFromTheGallery.
     */
    private static final int RESULT_LOAD_IMG = 1999;
    private static final int CAMERA_REQUEST = 1888;
    private static final int MY_CAMERA_PERMISSION_CODE = 45;
    /**
     * Settings screens passed to ProfileMenuAdapter, built in a fixed order in onCreateView.
     */
    private ArrayList<Fragment> fragments;
    private ProfileMenuAdapter customAdapter;
    /**
     * Static, shared with the static nested CloudProfileSaveTask, which reads the account UUID
     * from it.
     */
    private static SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without arguments; the same bundle is later forwarded
        // to every child fragment.
        String serial = getArguments().getString("serial");
        // The cast assumes the serial belongs to a Band; deviceForSerial returns a Device.
        device = (Band) Database.database().deviceForSerial(serial);
        // Must be set here because CloudProfileSaveTask.onPreExecute reads it and has no other way
        // to get a context.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.new_menu_settings_profile_fragment, container, false);
        settingsProfile = (LinearLayout) root.findViewById(R.id.ll_profilePicture_infos_constraints);
        profileImageView = (ImageView) root.findViewById(R.id.ProfileImage);
        profileImageView.setOnClickListener(this);

        profileNameTextView = (TextView) root.findViewById(R.id.UserNameTextViewOnTheSettingsProfileMenu);
        profileEmailTextView = (TextView) root.findViewById(R.id.UserEmailTextViewOnTheSettingsProfileMenu);

        // Picture, name and email are filled only for NORMAL accounts; for other types these views
        // keep whatever the layout defines.
        if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL) {
            // The photo is looked up in the app's private files directory under a fixed name, so
            // saving a new picture there changes what this screen shows next time.
            String profilePicturePath = getContext().getFilesDir().toString()
                    + "/" + "photo_profile_picture.jpg";
            File fileProfilePicture;
            boolean fileExists = returnsIfAFileExist(profilePicturePath);
            if (fileExists) {
                fileProfilePicture = new File(profilePicturePath);
                Uri ImageUriProfilePicture = Uri.fromFile(fileProfilePicture);

                try {
                    // A read failure is caught and falls through to the placeholder below instead
                    // of leaving the header empty.
                    mBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), ImageUriProfilePicture);
                } catch (IOException e) {
                    e.printStackTrace();
                    mBitmap = null;
                }
                // getBitmap can also return null without throwing, so both failure paths end up
                // using the placeholder.
                if (mBitmap == null) {
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_profile_picture);
                }
            } else {
                mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_profile_picture);
            }


            // The plain bitmap set here is replaced at once by the rounded drawable two lines
            // below.
            profileImageView.setImageBitmap(mBitmap);

            RoundedBitmapDrawable dr = createRoundedBitmapImageDrawableWithBorder(mBitmap);
            profileImageView.setImageDrawable(dr);

            profileNameTextView.setText(AppPreferences.getUserNameFirst() + " " + AppPreferences.getUserNameLast());
            profileEmailTextView.setText(AppPreferences.getUserEmail());
        }

        myRecycler = (RecyclerView) root.findViewById(R.id.recyclerViewProfileMenu);
        // Turned off so the list scrolls together with the enclosing layout rather than on its
        // own.
        myRecycler.setNestedScrollingEnabled(false);
        myRecycler.addItemDecoration(new DividerItemDecoration(getContext()));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        myRecycler.setLayoutManager(mLayoutManager);
        myRecycler.setHasFixedSize(true);

        // Eight child fragments are added; each gets the same arguments bundle, so each can
        // resolve the same "serial".
        fragments = new ArrayList<>();

        Fragment firstFragment = new ChangeEmailFragment();
        firstFragment.setArguments(getArguments());
        fragments.add(firstFragment);

        Fragment secondFragment = new ChangePasswordFragment();
        secondFragment.setArguments(getArguments());
        fragments.add(secondFragment);

        Fragment thirdFragment = new StepsGoalFragment();
        thirdFragment.setArguments(getArguments());
        fragments.add(thirdFragment);

        Fragment fourFragment = new SleepGoalFragment();
        fourFragment.setArguments(getArguments());
        fragments.add(fourFragment);

        Fragment fiveFragment = new WeightPickerFragment();
        fiveFragment.setArguments(getArguments());
        fragments.add(fiveFragment);

        Fragment sixFragment = new HeightPickerFragment();
        sixFragment.setArguments(getArguments());
        fragments.add(sixFragment);

        Fragment sevenFragment = new Nap();
        sevenFragment.setArguments(getArguments());
        fragments.add(sevenFragment);

        Fragment eightFragment = new ProfileBirthdayFragment();
        eightFragment.setArguments(getArguments());
        fragments.add(eightFragment);

        Database db = Database.database();

        // The adapter gets the menu rows, the fragments, the device, the database and the name
        // TextView, so edits made through the menu can refresh the header name.
        customAdapter = new ProfileMenuAdapter(getDataSource(), device, getContext(),
                PreferenceManager.getDefaultSharedPreferences(getContext()), fragments,
                getFragmentManager(), db, profileNameTextView);
        myRecycler.setAdapter(customAdapter);

        return this.root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title is restored when returning from a child screen.
        setTitle(getText(R.string.personal_information));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause builds the full backup JSON and starts the upload, including when the user
        // only opens a child screen.
        create_user_data_and_backup();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Builds the fixed sequence of menu rows; the seven booleans are passed as they are to
     * MenuItem, and rows with an empty title act as spacers.
     */
    private List<MenuItem> getDataSource() {

        List<MenuItem> result = new ArrayList<MenuItem>();
        // Any exception while reading string resources is logged and the rows built so far are
        // returned, so the list may be shorter than the full set.
        try {
            result.add(new MenuItem(getResources().getString(R.string.AppHomeMenuClassPageViewPreferences_emailSectionHeader), false, true, false, false, false, false));

            result.add(new MenuItem(getResources().getString(R.string.AppHomeMenuClassPageViewPreferences_passwordSectionHeader), false, true, false, false, false, false));
            result.add(new MenuItem(getResources().getString(R.string.NotificationTextField_Birthday), false, false, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.NotificationTextField_gender), false, false, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.FragmentSettingsBasics_daily_goals), true, false, false, false, false, false));
            result.add(new MenuItem(getResources().getString(R.string.SleepGoalSecs) + " " + getResources().getString(R.string.Afew_hours), false, true, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.SleepGoalSteps) + " " + getResources().getString(R.string.Afew_hours), false, true, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.personal_information), true, false, false, false, false, false));
            result.add(new MenuItem(getResources().getString(R.string.Notification_Weight), false, true, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.Notification_Height), false, true, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.Notification_Gender), false, true, false, false, false, true));
            result.add(new MenuItem(getResources().getString(R.string.Notification_birthday), false, true, false, false, false, true));
            result.add(new MenuItem("", true, false, false, false, false, false));
            result.add(new MenuItem(getResources().getString(R.string.unpair), false, false, false, false, false, false));
            result.add(new MenuItem("", true, false, false, false, false, false));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    @Override
    public void onClick(View view) {
        // Only the profile image is registered with this listener, so other ids do nothing.
        switch (view.getId()) {
            case R.id.ProfileImage:
                showTakeAPhotoOrRetrievePhotoFromTheGallery();
                break;
        }
    }

    private void showTakeAPhotoOrRetrievePhotoFromTheGallery() {
        // Intent to pick an image from the gallery to show or to save
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The request is started on the host activity, so the picked image arrives in that
        // activity's onActivityResult with RESULT_LOAD_IMG, not in this fragment.
        ActivityCompat.startActivityForResult(getActivity(), intent, RESULT_LOAD_IMG, null);

    }

    /**
     * Decodes an image from external storage into a bitmap, returning null when the file is
     * missing or cannot be decoded.
     */
    private Bitmap getImageFileFromSDCard(String filename) {
        Bitmap bitmap = null;
        // The filename is appended straight to the directory path, so it has to start with a
        // separator, for example "/photo.jpg".
        File imageFile = new File(Environment.getExternalStorageDirectory() + filename);
        try {
            FileInputStream fis = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    // Draws the bitmap on a red square, adds a gray circular border and wraps it in a rounded drawable.
    public RoundedBitmapDrawable createRoundedBitmapImageDrawableWithBorder(Bitmap bitmap) {
        // Worked example for a 200x300 bitmap: the square side is 200, the canvas is 204x204, and
        // the image is drawn at x = 4, y = -96, so its top 96 rows fall outside the canvas.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int borderWidthHalf = 4;
        // Half the shorter side, later used as the corner radius; for 200x300 it is 100.
        int bitmapRadius = Math.min(bitmapWidth, bitmapHeight) / 2;

        int bitmapSquareWidth = Math.min(bitmapWidth, bitmapHeight);

        int newBitmapSquareWidth = bitmapSquareWidth + borderWidthHalf;
        // RGB_565 has no alpha channel, so whatever lies outside the circle is drawn as solid
        // colour rather than transparent.
        Bitmap roundedInitialBitmap = Bitmap.createBitmap(newBitmapSquareWidth, newBitmapSquareWidth, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(roundedInitialBitmap);

        // The offsets push the image to the bottom-right of the canvas; on the longer axis they go
        // negative and crop the image.
        int x = newBitmapSquareWidth - bitmapWidth;
        int y = newBitmapSquareWidth - bitmapHeight;
        canvas.drawColor(Color.RED);
        canvas.drawBitmap(bitmap, x, y, null);
        Paint borderImagePaint = new Paint();

        borderImagePaint.setStyle(Paint.Style.STROKE);
        borderImagePaint.setStrokeWidth(8);
        borderImagePaint.setColor(Color.GRAY);
        // For a 204 canvas the circle is centered at (102, 102) with radius 102 and an 8 px
        // stroke, so half of the stroke lies outside the canvas and is clipped.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, newBitmapSquareWidth / 2, borderImagePaint);

        RoundedBitmapDrawable roundedImageBorder = RoundedBitmapDrawableFactory
                .create(getResources(), roundedInitialBitmap);

        // The corner radius comes from the source bitmap, not from the larger canvas, so for
        // 200x300 the 204 px drawable is rounded with radius 100.
        roundedImageBorder.setCornerRadius(bitmapRadius);
        roundedImageBorder.setAntiAlias(true);
        return roundedImageBorder;
    }

    @Override
    public void bandEvent(BandEvent event) {

    }

    /**
     * Returns the same value as File.exists for the given absolute path.
     */
    private boolean returnsIfAFileExist(String filename) {
        File f = new File(filename);
        boolean result;
        if (f.exists()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------------
    // Handle Cloud Backup operations.

    // Builds the user profile, alarms and settings JSON and uploads it.
    public static void create_user_data_and_backup(){
        // oldUser and user come from the same userConfig().user() call chain; gender is read from
        // oldUser, everything else from user.
        UserProfile oldUser = Database.database().userConfig().user();

        Database db = Database.database();

        UserSettings settingConfig = db.userConfig();
        UserProfile user = settingConfig.user();

        int updateReportedGender;
        // Gender is encoded as 2 for female and 1 otherwise, matching the note on the "gender" key
        // below.
        if (oldUser.isFemale())
            updateReportedGender = 2;
        else
            updateReportedGender = 1;

        Calendar calendar = Calendar.getInstance();
        // birthDate is in seconds; multiplying by 1000L converts it to milliseconds without int
        // overflow.
        calendar.setTimeInMillis(user.birthDate() * 1000L);
        ZoneOverrideDateFormat dateFormat = new ZoneOverrideDateFormat("yyyy-MM-dd");

        int unit_uuid ;
        // Units are encoded as 1 for metric and 2 otherwise; height and weight below use the same
        // encoding.
        if (AppPreferences.isMetricDistance())
            unit_uuid = 1;
        else
            unit_uuid = 2;

        DataFormat.WearLocation wearLocation = settingConfig.sleepMeasurementSite();
        int sleepModePlacement;
        // PILLOW_CLIP maps to 2; WRIST_BAND and any other location fall back to 1.
        switch (wearLocation) {
            case PILLOW_CLIP:
                sleepModePlacement = 2;
                break;
            case WRIST_BAND:
            default:
                sleepModePlacement = 1;
                break;
        }

        // Auto-stop counts as enabled whenever the sleep stop step threshold is nonzero.
        boolean sleepModeAutoStop = (db.sleepStopStepThreshold() == 0) ? false : true;

        String[] timezonePriorityList = settingConfig.worldTimezonePriorityList();

        boolean activityAlert = db.userConfig().alert().enabled();

        int activityAlertDuration = db.userConfig().alert().durationMins();

        // Hours are shifted by the raw zone offset and wrapped into 0..23
        final TimeZone startTimezone = calendar.getTimeZone();
        int startTimeMin = db.userConfig().alert().startTimeMinsPastMidnight();
        // Example: 30 minutes past midnight with a raw offset of -5 h gives (0 - 5) % 24 = -5,
        // then +24 and % 24 gives 19, so "19:30". Integer division truncates offsets, so -3 h 30
        // counts as -3, and minutes are never shifted.
        int start_activityAlertStartTime_hour = ((((startTimeMin / 60) + (startTimezone.getRawOffset() / (1000 * 60 * 60))) % 24) + 24) % 24;
        int start_activityAlertStartTime_min = startTimeMin % 60;

        int endTimeMin = db.userConfig().alert().stopTimeMinsPastMidnight();
        int activityAlertEndTime_hour;
        int stop_activityAlertEndTime_min;

        // Uses the same hour shift and wrap as the start time, with the zone taken from the same
        // calendar.
        activityAlertEndTime_hour = ((((endTimeMin / 60) + (startTimezone.getRawOffset() / (1000 * 60 * 60))) % 24) + 24) % 24;
        stop_activityAlertEndTime_min = endTimeMin % 60;
        int unit_height;
        if (AppPreferences.isMetricHeight())
            unit_height = 1;
        else
            unit_height = 2;

        int unit_weight;
        if (AppPreferences.isMetricWeight())
            unit_weight = 1;
        else
            unit_weight = 2;

        int alarmSnoozeDurationMin = db.userConfig().alarms().getSnoozeDurationMins();

        int goalStepCount = db.userConfig().goal().completedThreshold();

        int goalSleepDurationSecs = db.userConfig().goal().sleepSecs();
        // Seconds become whole minutes by integer division; 28,830 s gives 480.
        int goalSleeepTime_min = goalSleepDurationSecs / 60;

        // These three flags are always true; they are sent as fixed values, not read from any
        // setting.
        final boolean AUTORIZE_DEFAULT = true;
        boolean displayDailyDigest = AUTORIZE_DEFAULT;

        final boolean NON_MODIFIABLE_SETTING = true;
        boolean activityBmr = NON_MODIFIABLE_SETTING;
        final boolean AUTO_SYNC_SETTING = true;
        boolean sync = AUTO_SYNC_SETTING;

        // Create setting JSON
        JSONObject json_save_categorie_4 = new JSONObject();
        // A JSONException stops filling the object but keeps the keys already put, and the backup
        // goes on.
        try {

            json_save_categorie_4.put("distanceUnit",unit_uuid);
            json_save_categorie_4.put("sleepModePlacement",sleepModePlacement);
            json_save_categorie_4.put("sleepModeAutoStop",sleepModeAutoStop);

            json_save_categorie_4.put("heightUnit",unit_height);
            json_save_categorie_4.put("weightUnit",unit_weight);

            json_save_categorie_4.put("activityAlert",activityAlert);
            json_save_categorie_4.put("activityAlertDuration",activityAlertDuration);

            // Times are sent as zero-padded "HH:mm", for example "07:05".
            json_save_categorie_4.put("activityAlertStartTime",String.valueOf((String.format("%02d", start_activityAlertStartTime_hour)) + ":" + String.format("%02d", start_activityAlertStartTime_min)));
            json_save_categorie_4.put("activityAlertEndTime",String.valueOf((String.format("%02d", activityAlertEndTime_hour)) + ":" + String.format("%02d", stop_activityAlertEndTime_min)));

            json_save_categorie_4.put("activityBmr",activityBmr);
            json_save_categorie_4.put("alarmSnoozeDuration",alarmSnoozeDurationMin);
            json_save_categorie_4.put("goalStepCount",goalStepCount);
            json_save_categorie_4.put("goalSleepDuration",goalSleeepTime_min);
            json_save_categorie_4.put("displayDailyDigest",displayDailyDigest);
            json_save_categorie_4.put("sync",sync);
            // Arrays.toString makes a single string such as "[Europe/Paris, UTC]", not a JSON
            // array.
            json_save_categorie_4.put("timeZone",Arrays.toString(timezonePriorityList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get user devices
        Device[] devices = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        JSONArray array_devices = new JSONArray();
        for (Device device : devices) {
            if (!(device instanceof Band)) continue;
            JSONObject json_save_categorie_3 = new JSONObject();
            Band band = (Band) device;
            // calendar is reassigned here, so later uses of it within this method see a fresh
            // instance and not the birth date set above.
            calendar = Calendar.getInstance();

            ZoneOverrideDateFormat paringDateFormat = new ZoneOverrideDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");

            Boolean isMasterDevice = false;

            // A band counts as master only when its user priority is exactly 1.
            if (band.userPriority() == 1)
                isMasterDevice = true;

            try {
                // Device UUID
                UUID uuid = UUID.nameUUIDFromBytes(band.getUUIDFromDB().getBytes());
                json_save_categorie_3.put("uuid", uuid.toString());
                json_save_categorie_3.put("modelId", band.modelId());
                json_save_categorie_3.put("brandId", band.brandId());
                json_save_categorie_3.put("serial", band.serialNumber());
                json_save_categorie_3.put("firmwareVersion", band.firmwareVersion());

                // lastSyncTime is in seconds and is written as an ISO-style timestamp with offset
                // under the "pairingDate" key.
                json_save_categorie_3.put("pairingDate", paringDateFormat.format(band.lastSyncTime() * 1000L));
                json_save_categorie_3.put("master",isMasterDevice );

            } catch (JSONException e) {
                e.printStackTrace();
            }
            array_devices.put(json_save_categorie_3);
        }

        // Create Alarm JSON

        AlarmSet alarms = Database.database().userConfig().alarms();

        JSONArray array_alarms = new JSONArray();
        // Exactly eight alarm slots are read, indexes 0 to 7, whether or not each is enabled.
        for (int count = 0; count < 8; count++) {
            Alarm alarm = alarms.getAlarm(count);
            JSONObject json_save_categorie_2 = new JSONObject();

            ArrayList<Integer> alarmSchedule = new ArrayList<Integer>();

            boolean activated_per_day_schelude = false;
            int activated_per_day_schelude_window = 0;
            int activated_per_day_schelude_hour = 0;
            int activated_per_day_schelude_min = 0;

            // Window in minutes from start to stop; a negative difference wraps over midnight.
            // Example: start 1410 (23:30), stop 30 gives -1380, then 1440 - 1380 = 60.
            int diff_start_stop = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();
            if (diff_start_stop < 0)
                activated_per_day_schelude_window = 1440 + diff_start_stop;
            else
                activated_per_day_schelude_window = diff_start_stop;

            // A mask of 127 (all seven bits) or 0 is sent as every day, 1 to 7.
            if ((alarm.dayMask()) == 127 || (alarm.dayMask()) == 0) {
                for (int i = 0; i < 7; i++) {
                    alarmSchedule.add(i+1);
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    // Bit i maps to day i+1; for example mask 5 (bits 0 and 2) gives [1, 3].
                    if ((alarm.dayMask() & (1 << i)) != 0) {
                        alarmSchedule.add(i+1);
                    }
                }
            }

            activated_per_day_schelude = alarm.enabled();
            // The sent "time" is the stop time, not the start; 450 minutes becomes "07:30".
            activated_per_day_schelude_hour =  alarm.stopTimeMinsPastMidnight() / 60;
            activated_per_day_schelude_min = alarm.stopTimeMinsPastMidnight() % 60;

            JSONArray array = new JSONArray(alarmSchedule);

            try {
                json_save_categorie_2.put("time", ((String.format("%02d", activated_per_day_schelude_hour)) + ":" + String.format("%02d", activated_per_day_schelude_min)));
                json_save_categorie_2.put("window", activated_per_day_schelude_window);
                json_save_categorie_2.put("schedule", array);
                json_save_categorie_2.put("enabled", activated_per_day_schelude);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            array_alarms.put(json_save_categorie_2);

        }

        // Create Profile JSON
        JSONObject json_save_categorie_1 = new JSONObject();
        try {

            // Metres become rounded centimetres; 1.726 m becomes 172.6, which rounds to 173.
            long rounded = Math.round(user.heightMeters() * 100.0);

            json_save_categorie_1.put("height", (int) rounded);

            json_save_categorie_1.put("weight", ((float) user.weightKg()));
            json_save_categorie_1.put("gender", updateReportedGender); // 1 MALE, 2 FEMALE
            json_save_categorie_1.put("birthdate", String.valueOf(dateFormat.format(user.birthDate() * 1000L)));

            // Set sub JSONObject
            json_save_categorie_1.put("alarms",array_alarms);
            json_save_categorie_1.put("settings",json_save_categorie_4);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ---------------------------------------------------------------------------------------------------------

        try {
            Log.i("cloudBackup", "ScreenNewProfileMenu save_dic: " + json_save_categorie_1.toString(4));
            // The upload runs on AsyncTask's default executor; this method returns right away
            // without waiting for the result.
            new CloudProfileSaveTask(json_save_categorie_1).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the profile JSON with an authenticated PUT; its onPreExecute also launches the name
     * and email upload.
     */
    public static class CloudProfileSaveTask extends AsyncTask<String, Void, String> {
        JSONObject json_save;

        public CloudProfileSaveTask(JSONObject json_save) {
            this.json_save = json_save;
        }

        /**
         * Runs on the thread that called execute, before doInBackground, so SsoProfileSaveTask is
         * queued before this task's own request.
         */
        @Override
        protected void onPreExecute() {

            // This local object hides the field of the same name, so the profile payload held in
            // the field stays as it is.
            final JSONObject json_save = new JSONObject();

            try {
                // Reads the account UUID from the static prefs set in onCreate; an empty string is
                // sent if the key is absent.
                String uuid = prefs.getString("kAccountUUID","");

                json_save.put("lastname", AppPreferences.getUserNameLast());
                json_save.put("firstname",AppPreferences.getUserNameFirst());
                // The email is sent as both "username" and "email".
                json_save.put("username", AppPreferences.getUserEmail());
                json_save.put("email",AppPreferences.getUserEmail());
                json_save.put("uuid", uuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Log.i("cloudBackup", "ScreenNewProfileMenu save_dic: " + json_save.toString(4));
                new SsoProfileSaveTask(json_save).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // An access token saved under this key is sent as a Bearer credential; a missing
                // token gives "Bearer " with nothing after it.
                String cred = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://profile.backup-service.example/api/me"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String basicAuth = "Bearer " + cred;

                // Both connecting and reading time out after 15 seconds and end up in the catch
                // below.
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", basicAuth);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                 // Write the JSON data to the server
                 os.write(json_save.toString().getBytes("UTF-8"));

                // Flush and close the stream.
                os.flush();
                os.close();

                // getResponseCode blocks until the server replies after the body has been written.
                int responseCode = conn.getResponseCode();

                Log.d("cloudBackup", "ScreenNewProfileMenu save_user_profil_to_the_cloud, responseCode: " + String.valueOf(responseCode) + " responseMessage: " + conn.getResponseMessage());

                // Only 204 No Content counts as success; any other status, 200 included, returns
                // "false : <code>".
                if (responseCode == 204) {
                    Log.d("cloudBackup", "ScreenNewProfileMenu save_user_profil_to_the_cloud, User profil SUCCESS SAVE");
                    return String.valueOf(responseCode);

                } else {
                    Log.d("cloudBackup", "ScreenNewProfileMenu save_user_profil_to_the_cloud, User profil ERROR SAVE");
                    return new String("false : " + responseCode);
                }

            } catch (Exception e) {
                // Any failure, including bad URLs, timeouts and I/O errors, is returned as a
                // string instead of thrown.
                return new String("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Uploads the last name, first name, email and account UUID built in
     * CloudProfileSaveTask.onPreExecute, with the same token, timeouts and status handling.
     */
    public static class SsoProfileSaveTask extends AsyncTask<String, Void, String> {
        JSONObject json_save;

        public SsoProfileSaveTask(JSONObject json_save) {
            this.json_save = json_save;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Uses the same access token key as CloudProfileSaveTask, so both requests are
                // sent with the same credential.
                String cred = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://auth.backup-service.example/api/users/me/profile"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String basicAuth = "Bearer " + cred;

                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", basicAuth);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());

                // Write the JSON data to the server
                os.writeBytes(json_save.toString());

                // Flush and close the stream.
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                Log.d("cloudBackup", "ScreenNewProfileMenu save_firstname_and_lastname_to_the_cloud, responseCode: " + String.valueOf(responseCode) + " responseMessage: " + conn.getResponseMessage());

                // As in the profile upload, 204 returns "204" and every other status returns
                // "false : <code>".
                if (responseCode == 204) {
                    Log.d("cloudBackup", "ScreenNewProfileMenu save_firstname_and_lastname_to_the_cloud, User profil SUCCESS SAVE");
                    return String.valueOf(responseCode);

                } else {
                    Log.d("cloudBackup", "ScreenNewProfileMenu save_firstname_and_lastname_to_the_cloud, User profil ERROR SAVE");
                    return new String("false : " + responseCode);
                }

            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }
    }

}
