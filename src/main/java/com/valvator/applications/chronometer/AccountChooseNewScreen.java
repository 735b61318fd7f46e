/*
 * Signs a user in from this account screen and rebuilds local data from the cloud account. The
 * fragment checks the email and password fields as they are typed. On sign-in it goes through
 * AccountTask, or, when ChronometerApplication.NEW_CLOUD_ON is set, through a password-grant token
 * request whose tokens are written to the default SharedPreferences. Later profile, sync and
 * user-creation requests send those stored tokens as bearer headers, so the token tasks have to
 * finish first. The static builders turn the sync and profile responses into one export document,
 * which SyncDataDownloadTask passes to ImportCloudDbTask for import. Sensor, heart-rate and
 * analytics samples are written straight into the activity store.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.band.Alert;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.AltitudeSample;
import com.telnonex.data.BeatSample;
import com.telnonex.data.FullpowerDataImporter;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.PressureSample;
import com.telnonex.data.RecordingSpan;
import com.telnonex.data.TemperatureSample;
import com.telnonex.data.UvSample;
import com.telnonex.logging.AppContext;
import com.valvator.applications.chronometer.newMenu.ForgotPasswordFragment;
import com.valvator.applications.chronometer.newMenu.Nap;
import com.valvator.applications.chronometer.newMenu.SignUpFragment;
import com.valvator.applications.chronometer.newMenu.WizardNewActivity;
import com.valvator.applications.chronometer.newMenu.Summary;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own text watcher and click listener, so each edit reruns updateAll and each
 * button press arrives in onClick. The instance fields dialog, restoringDialog and
 * SavePassToUpdate are shared between onClick and the non-static inner task classes. Those tasks
 * are inner classes so they can reach these fields, the text fields and newDialogBuilder.
 */
public class AccountChooseNewScreen extends Summary
        implements TextWatcher, View.OnClickListener
{

    private ImageView mMainImageView;
    private EditText etEmail;
    private EditText etPassword;
    private TextView buttonForgotPasswd;
    private Button buttonSignIn;
    private View ivEmailInvalid;
    private View ivPasswordInvalid;
    /**
     * Loading dialog shown during token sign-in and user creation. EmailLoginTask,
     * UserProfileFetchTask and CreateCloudUserTask call dismiss on it in onPostExecute, so it must
     * be assigned before any of them finishes. onClick assigns it before EmailLoginTask starts,
     * and CreateCloudUserTask assigns it in onPreExecute.
     */
    private AlertDialog dialog;
    /**
     * Holds the AccountTask's own dialog during a wizard sign-in, so that
     * dismissDialogFinishWizard can close it when sync reports back. It is null outside that
     * window and is reset to null after each dismissal.
     */
    private Dialog restoringDialog;
    /**
     * Password captured in submitWithEmail after AccountTask sign-in succeeds. change_fp_password
     * sends it as the second argument, so it must be set before CreateCloudUserTask succeeds and
     * calls that method. It stays empty until then.
     */
    private String SavePassToUpdate = "";
    /**
     * Static context written only by the SyncDataDownloadTask constructor. It is read in that
     * task's doInBackground and in createJSONObjectRecordingSection, so those static builders
     * depend on a download task having been constructed first.
     */
    private static Context mContext;
    /**
     * Recomputed by updateAll on every text change and on resume. It is true only when the email
     * passes ChronometerUtils.isValidEmail and the trimmed password is non-empty. onClick reads it
     * before any network work.
     */
    private boolean allFieldsValid = false;

    /**
     * Package-visible flag that starts as true. This class sets it to true when the wizard moves
     * on to ProfileNewScreen and to false when the user opens sign-up; nothing in this class reads
     * it.
     */
    static boolean skipAccount = true;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An account already of type NORMAL skips this screen inside the wizard and goes straight
        // to Nap. Outside the wizard, onResume handles the same case with AccountFragment instead.
        if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL && isWizardChild()) {
            Log.d("Workflow","ScreenAccountChooseNew Settings.AccountType.NORMA");
            showScreen(new Nap());
        } else {
            Log.d("Workflow","ScreenAccountChooseNew none");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The layout supplies every view looked up below. updateAll relies on etEmail, etPassword
        // and both invalid icons being assigned here before onResume or any text event runs.
        final View view = inflater.inflate(R.layout.screen_account_choose_new, container, false);

        view.findViewById(R.id.buttonSignup).setOnClickListener(this);

        mMainImageView = view.findViewById(R.id.img_main);

        // Both comparisons are between fixed literals, so the first test is false and the second
        // true. The image set here is therefore newfc_wizard_main.
        if ("newFc".equals("alpinerX")) {
            mMainImageView.setImageResource(R.drawable.lexup_wizard_main);
        } else if ("newFc".equals("newFc")) {
            mMainImageView.setImageResource(R.drawable.newfc_wizard_main);
        }
        etEmail=view.findViewById(R.id.editTextFieldEmail);
        etPassword=view.findViewById(R.id.editTextFieldPassword);
        setupShowPasswordCheckbox(view,etPassword);
        // With the fragment registered on both fields, each keystroke reaches onTextChanged and
        // then updateAll, which keeps the invalid icons and allFieldsValid current.
        etEmail.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        ivEmailInvalid=view.findViewById(R.id.iv_field_email);
        ivPasswordInvalid=view.findViewById(R.id.iv_field_password);
        // Sign-in, sign-up and forgot-password clicks all go to onClick, which branches on the
        // view id.
        buttonSignIn = view.findViewById(R.id.buttonSignIn);
        buttonSignIn.setOnClickListener(this);
        buttonForgotPasswd = view.findViewById(R.id.buttonForgotPassword);
        buttonForgotPasswd.setOnClickListener(this);


        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Validation is refreshed on resume so text restored into the fields is checked before the
        // user presses sign-in.
        updateAll();
        if (!isWizardChild()) {
            setTitle(getString(R.string.txt_account_title2));
        }
        // Outside the wizard, a signed-in NORMAL account replaces this screen with AccountFragment
        // through swapScreen. Inside the wizard the redirect already happened in onCreate, and
        // every other account type stays here.
        switch (AppPreferences.getUserAccountType()) {
            case NORMAL:
                if (!isWizardChild())
                    swapScreen(new AccountFragment());
                break;
            default:
                break;
        }
    }

    @Override
    public void setupWizardNextButton(Button next)
    {
        // The wizard's shared next button is hidden while this screen is shown. onWizardNext still
        // marks the account step as skipped if the wizard invokes it.
        next.setVisibility(View.GONE);
    }

    @Override
    public void onWizardNext()
    {
        // skipAccount is set before the next screen is shown, so ProfileNewScreen is created with
        // the flag already true.
        skipAccount = true;
        showScreen(new ProfileNewScreen());
    }

    @Override
    public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after)
    {

    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count)
    {
        // Only this hook does work; the before and after hooks are empty, so validation runs once
        // per edit.
        updateAll();
    }

    @Override
    public void afterTextChanged(final Editable editable)
    {

    }

    @Override
    public void onClick(View v)
    {

        // The sign-up test is a separate if from the sign-in and forgot-password chain. Because
        // the ids differ, a single click still runs at most one branch.
        if (v.getId() == R.id.buttonSignup){
            skipAccount =false;
            showScreen(new SignUpFragment());
        }

        if(v.getId() == R.id.buttonSignIn)
        {

            // The stored first and last name are written back unchanged, and the typed email is
            // saved before validation. Even a rejected attempt therefore replaces the saved email.
            String firstname = AppPreferences.getUserNameFirst();
            String lastname = AppPreferences.getUserNameLast();
            String email = etEmail.getText().toString();
            String password = etPassword.getText().toString();
            AppPreferences.setUserName(firstname,lastname);
            AppPreferences.setUserEmail(email);

            // The result of the last updateAll decides this. Invalid input only shows a toast and
            // sends no request.
            if (!allFieldsValid)
            {
                Toast.makeText(getLatchedActivity(), getString(R.string.invalid_email_password), Toast.LENGTH_LONG).show();
            }
            else
                {
                // Without a network only an explanatory dialog is shown, and neither sign-in path
                // starts.
                if (!WatchHelper.isNetworkAvailable(getLatchedActivity())) {
                    newDialogBuilder().setMessage(R.string.new_cloud_error_login_fp_message).setPositiveButton(R.string.ok,null).show();

                }
                else {
                    // NEW_CLOUD_ON selects the token path (EmailLoginTask) or the AccountTask
                    // path. On the token path the loading dialog is assigned to the dialog field
                    // before the task starts, because EmailLoginTask's onPostExecute dismisses it.
                    if (ChronometerApplication.NEW_CLOUD_ON) {
                        Log.d("problem","ScreenAccountChooseNew New cloud");
                        dialog = newDialogBuilder().setTitle(R.string.new_cloud_login_in).setView(View.inflate(getLatchedActivity(), R.layout.loading_layout,null)).show();
                        new EmailLoginTask().execute(email,password);
                    }
                    else {
                        Log.d("problem","ScreenAccountChooseNew FullPower cloud");
                        new AccountTask(this, AccountTask.Operation.SIGNING_IN)
                        {
                            @Override
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                // Set after super.onPreExecute. Inside the wizard the AccountTask
                                // dialog stays open after success, so it can be handed on to
                                // restoringDialog below.
                                keepDialogUp = AccountChooseNewScreen.this.isWizardChild();
                            }

                            @Override
                            public void onSuccess()
                            {
                                // The password and the NORMAL account type are stored before the
                                // wizard branch, so both paths leave the same saved state.
                                AppPreferences.setUserPassword(password);
                                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                                if(AccountChooseNewScreen.this.isWizardChild())
                                {
                                    // Inside the wizard, the task's dialog is moved to
                                    // restoringDialog and syncListener is registered before
                                    // triggerDownload runs below. The first sync callback can then
                                    // close the dialog and open pairing. Outside the wizard the
                                    // screen finishes at once.
                                    restoringDialog = this.dialog;
                                    ServerSyncManager.getInstance().addListener(syncListener);
                                }
                                else
                                {
                                    Log.d("Workflow","ScreenAccountLoginNew 1");
                                    AccountChooseNewScreen.this.finish();
                                }
                                // Outside the wizard an upload is requested before the download;
                                // inside it, only the download matters. triggerDownload follows in
                                // both cases.
                                AppPreferences.needUploadBeforeDownload(!AccountChooseNewScreen.this.isWizardChild());
                                ServerSyncManager.getInstance().triggerDownload();

                            }

                            @Override
                            public void onError() { }
                        }.execute(email, password, firstname, lastname);
                    }
                }


            }
        }

        else if(v.getId() == R.id.buttonForgotPassword)
        {
            // The email is copied to preferences only while the invalid-email icon is visible,
            // that is, when the typed text failed validation. A valid entry is not written here
            // before ForgotPasswordFragment opens.
            if (ivEmailInvalid.getVisibility()==View.VISIBLE)
                AppPreferences.setUserEmail(etEmail.getText().toString());
            showScreen(new ForgotPasswordFragment());

        }
    }

    /**
     * updateBottom runs first. allFieldsValid then starts as true and each failed check clears it
     * and shows its icon. Example: an email that passes isValidEmail with the password "  " hides
     * the email icon, shows the password icon, and leaves allFieldsValid false, because the
     * trimmed length is 0.
     */
    public void updateAll() {
        updateBottom();
        allFieldsValid=true;
        if (ChronometerUtils.isValidEmail(etEmail.getText().toString())) {
            ivEmailInvalid.setVisibility(View.GONE);
        }
        else {
            allFieldsValid=false;
            ivEmailInvalid.setVisibility(View.VISIBLE);
        }

        if (etPassword.getText().toString().trim().length() < 1){
            allFieldsValid=false;
            ivPasswordInvalid.setVisibility(View.VISIBLE);
        }
        else{
            ivPasswordInvalid.setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks finish the wizard the same way. Whichever arrives first, whether completion
     * (success or failure) or a progress count, dismisses the dialog and moves to pairing.
     * dismissDialogFinishWizard unregisters this listener as its first step.
     */
    private final ServerSyncManager.ServerSyncListener syncListener = new ServerSyncManager.ServerSyncListener()
    {
        @Override
        public void onFinished(boolean success) {
            dismissDialogFinishWizard();
        }

        @Override
        public void onDownloadProgress(int count) {
            dismissDialogFinishWizard();
        }
    };
    //Calls old FP cloud for login with FP account
    public void submitWithEmail(String email, String passwordTemp,String fname,String lname) {

        Log.d("problem", "ScreenAccountChooseNew submitWithEmail");

        // Signs in through AccountTask. On success it keeps the password for change_fp_password
        // and starts CreateCloudUserTask, which registers the same email and password with the
        // token service. onPreExecute is overridden with an empty body that does not call super.
        new AccountTask(this, AccountTask.Operation.SIGNING_IN)
        {


            @Override
            public void onSuccess()
            {

                Log.i("RESULT ", "SUCCES LOGIN ON FP");
                Log.i("RESULT ", AppPreferences.getUserNameFirst());
                Log.i("RESULT ", AppPreferences.getUserNameLast());
                // Must be set before CreateCloudUserTask runs, because its 201 path calls
                // change_fp_password, which reads this field.
                SavePassToUpdate = passwordTemp;
                new CreateCloudUserTask().execute();


            }

            @Override
            public void onError()
            {
                // Any AccountTask failure shows the incorrect email or password dialog; no other
                // error is told apart here.
                AccountChooseNewScreen.this.newDialogBuilder().setTitle(R.string.signin).setMessage(R.string.cloud_error_incorrect_email_password).setNegativeButton(R.string.ok,null).show();
            }

            @Override
            protected void onPreExecute()
            {
            }
        }.execute(email, passwordTemp, fname,lname);


    }

    public void submitWithEmail_toCheck(String email, String passwordTemp,String fname,String lname) {


        // PasswordLoginTask reads the email and password fields when it is constructed. Each get()
        // below waits on the calling thread for the background result. Only the string "200" leads
        // to the app token request, whose result is only logged. Any exception, including
        // interruption, is printed and dropped.
        Log.d("problem", "ScreenAccountChooseNew TEST MIGRATE");
        Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck_with_new_cloud");
            try {
                String getUser = new PasswordLoginTask().execute().get();
                Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck Login Result: " + getUser);

                if (getUser.equals("200")) {
                    String getToken = new AppTokenFetchTask().execute().get();
                    Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck getOrRefreshToken: " + getToken);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    //Change to the new password generic
    public void change_fp_password() {

        // Asks AccountTask to change the password, passing the fixed replacement first and
        // SavePassToUpdate second. On success the same replacement is stored as the user password
        // and the account is marked NORMAL. Errors are only logged.
        new AccountTask(this, AccountTask.Operation.CHANGE_PASSWORD)
        {
            @Override
            public void onSuccess()
            {
                AppPreferences.setUserPassword("GENERIC_PASSWORD_PLACEHOLDER");
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                Log.i("RESULT", "CHANGE FP TO GENERIC SUCCESS");

            }

            @Override
            public void onError()
            {
                Log.i("RESULT", "CHANGE FP TO GENERIC ERROR");
            }
        }.execute("GENERIC_PASSWORD_PLACEHOLDER", SavePassToUpdate);

    }

    /**
     * synchronized makes concurrent callers run one at a time. The listener is removed first, so
     * later sync events no longer reach it, and restoringDialog is cleared whether or not it was
     * set. The cast needs the host activity to be a WizardNewActivity; every caller in this class
     * reaches here only on a wizard path.
     */
    private synchronized void dismissDialogFinishWizard()
    {
        ServerSyncManager.getInstance().removeListener(syncListener);
        if (restoringDialog!=null){
            restoringDialog.dismiss();
        }
        restoringDialog = null;
        WatchHelper.setThemeForPrimaryDevice(getLatchedActivity());

        ((WizardNewActivity) getLatchedActivity()).callNewUIlaunchPairingScreen();



    }

    /**
     * Builds an x-www-form-urlencoded body from the JSON keys, in JSONObject key iteration order,
     * joined with '&'. Example: {"a":"x y","b":1} becomes a=x+y&b=1, because URLEncoder turns a
     * space into '+' and value.toString() turns the number into "1". An empty object gives "".
     */
    public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }


    /*Sort recordings in the recording section into sleep recordings and timed recordings
     */
    private static JSONObject createJSONObjectRecordingSection(JSONArray sleep_summaries, JSONArray workouts_summaries)
    {
        // Returns {sleepRecordings, timedRecordings, deletedSection: null}. A JSONException
        // part-way through is printed, and the object built so far is returned, possibly without
        // one or both sections.
        JSONObject nineSection = new JSONObject();
        JSONObject recording_section = new JSONObject();
        JSONObject timed_recording_section = new JSONObject();
        try {
            JSONArray sleepRecordingSlotArray = new JSONArray();
            JSONArray timedRecordingSlotArray = new JSONArray();
            // The four counters start at fixed seeds. Each summary bumps uniqueSleepRecordingID
            // once, each sleep phase bumps the other three, and those three are written plus one.
            // Example: the first phase of the first summary gets uniqueId 16001, dbid 1002,
            // uniqueRecId 10002 and id 6002. Its second phase gets 1003, 10003 and 6003 with the
            // same uniqueId.
            int uniqueSleepRecordingID = 16000;
            int sleepSlotDbID = 1000;
            int sleepRecordingID = 6000;
            int sleepSlotRecID = 10000;
            for (int i = 0; i < sleep_summaries.length(); i++) {
                JSONObject summary = sleep_summaries.getJSONObject(i);
                String uuid = summary.getString("uuid");
                convertStringToTimestampBirthday(summary.getString("date"));
                // gmtOffset is the default zone's offset in seconds at local midnight of the
                // summary's date. Example: a zone at +01:00 with no daylight time gives 3600. If
                // the date fails to parse, the offset stays 0.
                long gmtOffset = 0;
                SimpleDateFormat formatterr = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    final Calendar cal = dateToCalendar(formatterr.parse(summary.getString("date")));
                    gmtOffset = gmtOffset + (TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 1000);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                // Start and end are converted from milliseconds to seconds. The duration comes
                // from the summary bounds, and every phase's recording below carries this same
                // duration.
                long summary_start_timestamp = (convertStringToTimestamp(summary.getString("startDate"))) / 1000;
                long summary_end_timestamp = (convertStringToTimestamp(summary.getString("endDate"))) / 1000;
                long summary_duration = summary_end_timestamp - summary_start_timestamp;

                JSONArray sleeps = summary.getJSONArray("sleeps");
                int light_value = summary.getInt("lightDuration");
                int deep_value = summary.getInt("deepDuration");
                int awake_value = summary.getInt("awakeDuration");
                int awake_times_number = summary.getInt("awakeCount");

                // One uniqueId per summary, shared by all its phases in both the identity and the
                // recording.
                uniqueSleepRecordingID++;
                for (int j = 0; j < sleeps.length(); j++) {
                    JSONObject item = new JSONObject();
                    sleepSlotDbID++;
                    sleepSlotRecID++;
                    sleepRecordingID++;
                    JSONObject singleSleep = sleeps.getJSONObject(j);
                    long start_timestamp = (convertStringToTimestamp(singleSleep.getString("startDate"))) / 1000;
                    long end_timestamp = (convertStringToTimestamp(singleSleep.getString("endDate"))) / 1000;


                    int type = singleSleep.getInt("type");
                    String sleep_type = "";

                    // Phase types 1, 2 and 3 map to awake, light and deep. Any other value leaves
                    // sleepType as an empty string instead of failing.
                    if (type == 1) {
                        sleep_type = "awake";
                    } else if (type == 2) {
                        sleep_type = "light";
                    } else if (type == 3) {
                        sleep_type = "deep";
                    } else {
                        sleep_type = "";
                    }

                    JSONObject slot = new JSONObject();
                    JSONObject location_sleep = new JSONObject();
                    JSONObject identity = new JSONObject();
                    JSONObject recording = new JSONObject();
                    JSONObject sleep_generator = new JSONObject();
                    JSONArray recording_flags_sleep = new JSONArray();
                    JSONObject generator_info_sleep = new JSONObject();


                    // The location values are fixed and written unchanged into every sleep and
                    // timed item.
                    location_sleep.put("altM", 405696000);
                    location_sleep.put("lat", 512);
                    location_sleep.put("lon", 512);
                    location_sleep.put("ts", 1526334897);

                    slot.put("location", location_sleep);
                    slot.put("dbid", sleepSlotDbID + 1);
                    slot.put("metric", 2);
                    slot.put("gmtOffset", gmtOffset);
                    // Local time is GMT start plus the offset. Example: tsGMT 1600000000 with
                    // gmtOffset 3600 gives tsBLT 1600003600.
                    slot.put("tsBLT", start_timestamp + gmtOffset);
                    slot.put("uniqueRecId", sleepSlotRecID + 1);
                    slot.put("userPriority", 1);
                    slot.put("sleepType", sleep_type);
                    slot.put("type", "sle");
                    slot.put("generatorId", 4);
                    slot.put("tsGMT", start_timestamp);

                    Log.d("sleep", "dbid: " + slot.get("dbid") + " sleepType: " + slot.get("sleepType") + " tsGMT: " + slot.get("tsGMT"));

                    identity.put("genIdentity", sleep_generator);
                    identity.put("serverDeviceId", -1);
                    identity.put("uniqueId", uniqueSleepRecordingID);

                    sleep_generator.put("brandId", 1);
                    sleep_generator.put("hwPlatformId", 34);
                    sleep_generator.put("modelId", 38);
                    sleep_generator.put("serial", "000000AA004607");
                    sleep_generator.put("uuidFs", 0);

                    recording_flags_sleep.put("GenAutoStopped");
                    generator_info_sleep.put("brandId", 1);
                    generator_info_sleep.put("hwPlatformId", 34);
                    generator_info_sleep.put("modelId", 38);
                    generator_info_sleep.put("serial", "000000AA004607");
                    generator_info_sleep.put("uuidFs", 0);


                    recording.put("location", location_sleep);
                    recording.put("gmtOffset", gmtOffset);
                    recording.put("generatorId", 4);
                    // Recording totals come from the summary, not the phase. A summary with three
                    // phases produces three items whose recordings repeat the same duration,
                    // seconds and transition counts.
                    recording.put("duration", summary_duration);
                    recording.put("measurementSensitivity", 255);
                    recording.put("measurementSite", "wrist");
                    recording.put("endTimeBlt", summary_end_timestamp + gmtOffset);
                    recording.put("endTimeGmt", summary_end_timestamp);
                    recording.put("measurementType", 0);
                    recording.put("sleepToAwakeTransitions", awake_times_number);
                    // Summary durations are in minutes. Example: light 200 and deep 100 give
                    // secsSleep 18000, secsLight 12000 and secsDeep 6000.
                    recording.put("secsSleep", (light_value * 60 + deep_value * 60));
                    recording.put("deleteState", "notDeleted");
                    recording.put("recordingFlags", recording_flags_sleep);
                    recording.put("name", "");
                    recording.put("deepToLightTransitions", 9);
                    recording.put("lightToDeepTransitions", 9);
                    recording.put("gmtOffsetEnd", gmtOffset);
                    recording.put("awakeToSleepTransitions", 4);
                    recording.put("id", sleepRecordingID + 1);
                    recording.put("redundantForTime", false);

                    recording.put("secsDeep", deep_value * 60);
                    recording.put("generatorInfo", generator_info_sleep);
                    recording.put("startTimeBlt", summary_start_timestamp + gmtOffset);
                    recording.put("startTimeGmt", summary_start_timestamp);
                    recording.put("state", "finished");
                    recording.put("secsLight", light_value * 60);
                    recording.put("type", "sleep");

                    recording.put("uniqueId", uniqueSleepRecordingID);
                    recording.put("secsAwake", awake_value * 60);
                    recording.put("tts", 0);

                    item.put("slot", slot);
                    item.put("identity", identity);
                    item.put("recording", recording);

                    sleepRecordingSlotArray.put(item);
                }
                //Save the end date of the last sleep
                if (i == sleep_summaries.length() - 1 && sleeps.length() > 0) {
                    // Only the last summary updates lastcloudsyncSleep, and only when it has
                    // phases; the value is its last phase's end in milliseconds. The static
                    // mContext must already be set by SyncDataDownloadTask, and commit writes
                    // synchronously.
                    SharedPreferences settingSleep = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor keyeditorSleep = settingSleep.edit();
                    keyeditorSleep.putLong("lastcloudsyncSleep", convertStringToTimestamp(sleeps.getJSONObject(sleeps.length() - 1).getString("endDate")));
                    keyeditorSleep.commit();
                }


            }
            recording_section.put("sleepRecordingSlotArray", sleepRecordingSlotArray);
            // itemCount is the number of phase items across all summaries, not the number of
            // summaries.
            recording_section.put("itemCount", sleepRecordingSlotArray.length());

            // Counts timed entries across all workouts. It becomes each recording's uniqueId and,
            // at the end, the section's itemCount.
            int uniqueTimedGlobalRecordingID = 0;
            for (int k = 0; k < workouts_summaries.length(); k++) {
                JSONObject workout = workouts_summaries.getJSONObject(k);
                String uuid = workout.getString("uuid");

                long start_timestamp = (convertStringToTimestamp(workout.getString("startDate"))) / 1000;
                long end_timestamp = (convertStringToTimestamp(workout.getString("endDate"))) / 1000;

                long duration_seconds = end_timestamp - start_timestamp;
                Date dateFormatted = null;
                SimpleDateFormat formatter2 = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZZZZZ");
                // The offset is taken at local midnight of the workout start's calendar day. If
                // parsing fails, it stays 0.
                long gmtOffset = 0;
                try {
                    dateFormatted = formatter2.parse(workout.getString("startDate"));
                    formatter2.applyPattern("yyyy-MM-dd");
                    String calendarFormat = formatter2.format(dateFormatted);
                    final Calendar cal2 = dateToCalendar(formatter2.parse(calendarFormat));
                    gmtOffset = gmtOffset + (TimeZone.getDefault().getOffset(cal2.getTimeInMillis()) / 1000);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                JSONArray activities = workout.getJSONArray("activities");
                // Calories are read as an int and widened to double, so a fractional value in the
                // source is cut to its whole part.
                double kcals = workout.getInt("calories");
                int activity_type_summary = workout.getInt("type");
                int active_time = workout.getInt("actionDuration");
                int res_time = workout.getInt("restDuration");
                int distance = workout.getInt("distance");
                int total_steps = workout.getInt("count");


                // i restarts at 0 for each workout and is incremented before use, so slot dbid and
                // uniqueRecId start at 1 in every workout. Example: workouts with 2 and 1
                // activities give dbids 1, 2, 1; recording ids k+1 of 1, 1, 2; and global
                // uniqueIds 0, 1, 2.
                int i = 0;

                while (i < activities.length()) {

                    JSONObject act = activities.getJSONObject(i);
                    JSONObject timed_item = new JSONObject();

                    long start_timestamp_walk = (convertStringToTimestamp(act.getString("startDate"))) / 1000;
                    long end_timestamp_walk = (convertStringToTimestamp(act.getString("endDate"))) / 1000;

                    JSONObject slot = new JSONObject();
                    JSONObject location_sleep = new JSONObject();
                    JSONObject identity = new JSONObject();
                    JSONObject recording = new JSONObject();
                    JSONObject timed_generator = new JSONObject();
                    JSONObject slot_location = new JSONObject();

                    JSONArray recording_flags_sleep = new JSONArray();
                    JSONObject generator_info_sleep = new JSONObject();


                    location_sleep.put("altM", 405696000);
                    location_sleep.put("lat", 512);
                    location_sleep.put("lon", 512);
                    location_sleep.put("ts", 1526334897);

                    slot.put("userPriority", 1);
                    i++;
                    slot.put("dbid", i);
                    slot.put("isAerobic", true);
                    slot.put("kCals", kcals);
                    slot.put("gmtOffset", gmtOffset);
                    // Active time is converted from minutes to seconds. Each slot carries the
                    // activity's own step count but the workout's total kCals. The recording below
                    // carries the workout's total steps and distance.
                    slot.put("activeTime", active_time * 60);
                    slot.put("activityType", "walk");
                    slot.put("tsGMT", start_timestamp_walk);
                    slot.put("type", "ten");
                    slot.put("location", slot_location);
                    slot.put("distanceM", 1);
                    slot.put("uniqueRecId", i);
                    slot.put("tsBLT", start_timestamp_walk + gmtOffset);
                    slot.put("generatorId", 4);
                    slot.put("steps", act.get("count"));

                    timed_generator.put("brandId", 1);
                    timed_generator.put("hwPlatformId", 34);
                    timed_generator.put("modelId", 38);
                    timed_generator.put("serial", "000000AA004607");
                    timed_generator.put("uuidFs", 0);

                    identity.put("genIdentity", timed_generator);
                    identity.put("serverDeviceId", -1);
                    identity.put("uniqueId", k);

                    // Every timed recording receives the same fixed single-row histogram with
                    // fields steps and cadence.
                    JSONObject histogramSection = new JSONObject();
                    JSONArray histogramArrayFields = new JSONArray();
                    histogramArrayFields.put("steps");
                    histogramArrayFields.put("cadence");
                    JSONArray histogramData = new JSONArray();
                    JSONArray singleHistogram = new JSONArray();
                    singleHistogram.put(12);
                    singleHistogram.put(460);
                    histogramData.put(singleHistogram);
                    histogramSection.put("histogramArrayFields", histogramArrayFields);
                    histogramSection.put("histogramData", histogramData);
                    histogramSection.put("itemCount", 1);

                    recording_flags_sleep.put("GenAutoStopped");
                    generator_info_sleep.put("brandId", 1);
                    generator_info_sleep.put("hwPlatformId", 34);
                    generator_info_sleep.put("modelId", 38);
                    generator_info_sleep.put("serial", "000000AA004607");
                    generator_info_sleep.put("uuidFs", 0);

                    recording.put("location", location_sleep);
                    recording.put("gmtOffset", gmtOffset);
                    recording.put("generatorId", 4);
                    recording.put("distanceM", distance);
                    recording.put("calState", "default");
                    recording.put("duration", duration_seconds);
                    recording.put("useToCal", false);
                    recording.put("endTimeBlt", end_timestamp + gmtOffset);
                    recording.put("endTimeGmt", end_timestamp);
                    recording.put("histogramSection", histogramSection);
                    recording.put("startTimeGmt", start_timestamp);
                    recording.put("canUseToCal", true);
                    recording.put("activeTime", active_time * 60);
                    recording.put("calDistanceM", 0);
                    recording.put("deleteState", "notDeleted");
                    recording.put("name", "");
                    recording.put("gmtOffsetEnd", gmtOffset);
                    recording.put("recordingFlags", recording_flags_sleep);
                    recording.put("id", (k + 1));
                    recording.put("redundantForTime", false);
                    recording.put("startTimeBlt", start_timestamp + gmtOffset);
                    recording.put("generatorInfo", generator_info_sleep);
                    recording.put("state", "finished");
                    recording.put("type", "timed");
                    recording.put("uniqueId", uniqueTimedGlobalRecordingID);
                    recording.put("kCals", kcals);
                    recording.put("steps", total_steps);
                    recording.put("activityTypeSummary", activity_type_summary);

                    timed_item.put("slot", slot);
                    timed_item.put("identity", identity);
                    timed_item.put("recording", recording);

                    timedRecordingSlotArray.put(timed_item);
                    uniqueTimedGlobalRecordingID++;
                }

            }


            timed_recording_section.put("timedRecordingSlotArray", timedRecordingSlotArray);
            // Equals the number of entries written, so a workout without activities adds nothing.
            timed_recording_section.put("itemCount", uniqueTimedGlobalRecordingID);


            nineSection.put("sleepRecordings", recording_section);
            nineSection.put("timedRecordings", timed_recording_section);
            nineSection.put("deletedSection", JSONObject.NULL);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return nineSection;
    }

    //Needed functions to process the new cloud restore
    private static JSONObject createJSONObjectForUserSection(JSONObject params_user) {

        // Builds one userConfigs entry from the profile JSON. data is replaced only after
        // everything succeeds, so any exception returns an empty object rather than a partial
        // section.
        JSONObject data = new JSONObject();
        try{

            JSONObject user_section = new JSONObject();
            JSONArray user_configs_array = new JSONArray();

            JSONObject user_configs_item = new JSONObject();
            user_configs_item.put("id",1);

            JSONObject goalSection = new JSONObject();
            String n = params_user.getJSONObject("settings").getString("activityAlertStartTime");
            String m = params_user.getJSONObject("settings").getString("activityAlertEndTime");
            // The stored timeZone value has its first and last characters removed before use.
            // toMins then turns each local "HH:mm" into minutes with the zone's raw offset added.
            String timeZoneToConvert = removeFirstAndLastCharFromString(params_user.getJSONObject("settings").getString("timeZone"));
            int start = toMins(n,timeZoneToConvert);
            int stop = toMins(m,timeZoneToConvert);

            goalSection.put("startTimeMins",start);
            goalSection.put("stopTimeMins",stop);
            //Sleep goal is given in minutes
            int sleeptime = params_user.getJSONObject("settings").getInt("goalSleepDuration")*60;
            goalSection.put("sleepSecs",sleeptime);
            // With goalStepCount 10000: thresholdPartialCompleted is 1500.0 (15 percent, as a
            // double), thresholdMajorityCompleted is 5000 (integer half, so 10001 gives 5000), and
            // thresholdCompleted is 10000.
            double calc = params_user.getJSONObject("settings").getInt("goalStepCount");
            double calced = calc * (15.0/100.0);
            goalSection.put("thresholdPartialCompleted",calced);
            goalSection.put("aerobicSteps",0);
            goalSection.put("thresholdMajorityCompleted",(params_user.getJSONObject("settings").getInt("goalStepCount")/2));
            goalSection.put("thresholdCompleted", params_user.getJSONObject("settings").getInt("goalStepCount"));
            goalSection.put("type","steps");

            user_configs_item.put("goal",goalSection);

            JSONObject profile = new JSONObject();
            // Gender 1 gives isFemale false; any other value, including 0, gives true.
            profile.put("isFemale",(params_user.getInt("gender")!=1));
            profile.put("uuid",JSONObject.NULL);
            final String timestamp3 = params_user.getString("birthdate");

            // birthTime is seconds since the epoch at UTC midnight of the birthdate.
            profile.put("birthTime", convertStringToTimestampBirthday(timestamp3));
            float weightF = BigDecimal.valueOf(params_user.getDouble("weight")).floatValue();
            profile.put("weightKg",weightF);
            profile.put("heightCm",params_user.getInt("height"));

            user_configs_item.put("profile",profile);
            String sleepPlacement = "";
            // Placement 1 maps to wrist and every other value to pillow. The generator section
            // treats 2 as pillow and omits the field for other values.
            int smp = params_user.getJSONObject("settings").getInt("sleepModePlacement");
            if (smp == 1 ) {
                sleepPlacement = "wrist";
            }
            else {
                sleepPlacement = "pillow";
            }
            user_configs_item.put("sleepMeasurementSite",sleepPlacement);
            user_configs_item.put("defaultDeviceNameFormat","watch %u");
            user_configs_item.put("rmrCaloriesEnabled",true);
            int sleepS = 0;
            // Auto-stop enabled sets the step threshold to 250, otherwise to 0.
            if (params_user.getJSONObject("settings").getBoolean("sleepModeAutoStop") == true){
                sleepS = 250;
            }
            else{
                sleepS = 0;
            }
            user_configs_item.put("sleepStopStepThreshold",sleepS);
            // The config timestamp and the nap durations are fixed values, not taken from the
            // profile.
            user_configs_item.put("timestamp",1526565021);
            user_configs_item.put("uuid",params_user.get("uuid"));

            JSONObject nap = new JSONObject();
            nap.put("mxCalculatedOptimalDuration",1590);
            nap.put("defaultDurationSecs",1590);
            nap.put("maxDurationSecs",2700);
            nap.put("useMxCalculatedOptimalDuration",true);


            user_configs_item.put("nap",nap);
            user_configs_item.put("preferredTimezonesEnabled",false);
            JSONArray  preferredTimezones = new JSONArray();
            user_configs_item.put("preferredTimezones",preferredTimezones);
            user_configs_item.put("defaultDeviceNameEnabled",true);



            // Every cloud alarm produces one entry whose id is its position plus one, so positions
            // are kept. Disabled alarms get zeroed times, window and mask and are marked not in
            // use.
            JSONArray alarms_array = params_user.getJSONArray("alarms");
            JSONArray alarms_array_section = new JSONArray();
            for (int u=0; u<alarms_array.length();u++){
                JSONObject alarms_item = new JSONObject();

                if (alarms_array.getJSONObject(u).getBoolean("enabled") == true){
                    alarms_item.put("userId",0);
                    String q = alarms_array.getJSONObject(u).getString("time");
                    alarms_item.put("stopTimeMins",toMins(q, removeFirstAndLastCharFromString(params_user.getJSONObject("settings").getString("timeZone"))));
                    alarms_item.put("enabled",true);
                    alarms_item.put("id",u+1);
                    alarms_item.put("windowMins",alarms_array.getJSONObject(u).getInt("window"));
                    JSONArray sched_array = alarms_array.getJSONObject(u).getJSONArray("schedule");
                    int dayMask = 0;
                    // Schedule days 1 to 7 set bits 1, 2, 4 up to 64. Example: [1,3,7] gives
                    // 1+4+64 = 69. Values outside 1 to 7 add nothing, and a repeated day adds its
                    // bit twice, so [1,1] gives 2.
                    for (int v=0; v<sched_array.length();v++){
                        if(sched_array.getInt(v) == 1){dayMask = dayMask + 1;}
                        else if(sched_array.getInt(v) == 2){dayMask = dayMask + 2;}
                        else if(sched_array.getInt(v) == 3){dayMask = dayMask + 4;}
                        else if(sched_array.getInt(v) == 4){dayMask = dayMask + 8;}
                        else if(sched_array.getInt(v) == 5){dayMask = dayMask + 16;}
                        else if(sched_array.getInt(v) == 6){dayMask = dayMask + 32;}
                        else if(sched_array.getInt(v) == 7){dayMask = dayMask + 64;}
                    }
                    alarms_item.put("dayMask",dayMask);
                    alarms_item.put("inUse",true);
                    alarms_item.put("type","win");
                }
                else {
                    alarms_item.put("userId",0);
                    alarms_item.put("stopTimeMins",0);
                    alarms_item.put("enabled",false);
                    alarms_item.put("id",u+1);
                    alarms_item.put("windowMins",0);
                    alarms_item.put("dayMask",0);
                    alarms_item.put("inUse",false);
                    alarms_item.put("type","win");
                }

                alarms_array_section.put(alarms_item);
            }
            Log.d("problem","ScreenAccountChooseNew createJSONObjectForUserSection: "+alarms_array_section.toString());
            user_configs_item.put("alarms",alarms_array_section);


            // The alert times use the same toMins conversion as the goal. durationMins is stored
            // as the string read from the settings, and dayMask 127 sets all seven day bits.
            JSONObject alert = new JSONObject();
            String startTimeMinsF = params_user.getJSONObject("settings").getString("activityAlertStartTime");
            int sl =  toMins(startTimeMinsF, removeFirstAndLastCharFromString(params_user.getJSONObject("settings").getString("timeZone")));
            alert.put("startTimeMins",sl);
            alert.put("durationMins",params_user.getJSONObject("settings").getString("activityAlertDuration"));
            alert.put("enabled",params_user.getJSONObject("settings").getBoolean("activityAlert"));
            String stopTimeMinsF = params_user.getJSONObject("settings").getString("activityAlertEndTime");
            int sl2 =  toMins(stopTimeMinsF, removeFirstAndLastCharFromString(params_user.getJSONObject("settings").getString("timeZone")));
            alert.put("stopTimeMins",sl2);
            alert.put("dayMask",127);
            alert.put("type","steps");
            alert.put("threshold",0);

            user_configs_item.put("alert",alert);

            user_configs_item.put("defaultRecordingNameEnabled",false);
            user_configs_item.put("defaultRecordingNameFormat","Timed Steps %u");
            user_configs_item.put("snoozeDurMins",params_user.getJSONObject("settings").getInt("alarmSnoozeDuration"));

            user_configs_array.put(user_configs_item);
            user_section.put("userConfigs",user_configs_array);
            user_section.put("itemCount",1);
            data = user_section;

        }catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    //Generator section
    private static JSONObject createJSONArrayForGeneratorSection(JSONArray params_products, int sleepModePlacement){

        // Builds one generator per cloud product with id equal to its index. Firmware version,
        // serial and BLE uuid come from the product; the other fields are fixed. On a
        // JSONException the object built so far is returned.
        JSONObject data = new JSONObject();
        try {

            JSONArray generators_array = new JSONArray();

            for (int i=0; i<params_products.length(); i++ ){
                JSONObject generator_item=params_products.getJSONObject(i);

                JSONObject generators = new JSONObject();
                JSONArray flags = new JSONArray();
                flags.put("hide");
                generators.put("flags",flags);
                generators.put("id",i);
                JSONObject batteryLevel = new JSONObject();
                batteryLevel.put("percent",100);
                batteryLevel.put("time", 1496133897);
                batteryLevel.put("hostGmtOffset", 7200);

                generators.put("batteryLevel",batteryLevel);
                generators.put("lastSyncOldestGmtOfs",7200);
                generators.put("invalid",false);
                generators.put("lastSyncNewestGmtOfs",7200);
                generators.put("lastSyncStopTime",0);
                JSONArray envSensorFlags = new JSONArray();

                generators.put("envSensorFlags",envSensorFlags);
                JSONObject location = new JSONObject();
                location.put("ts",0);
                location.put("lat",0);
                location.put("lon",0);
                location.put("altM",0);
                generators.put("location",location);
                generators.put("wifiMacAddress","");
                generators.put("type","Watch");
                generators.put("channel","BLE");
                generators.put("firmwareVersion", generator_item.get("firmwareVersion"));
                JSONObject prodInfo = new JSONObject();
                prodInfo.put("config",0);
                prodInfo.put("set",true);
                prodInfo.put("hwRev",0);
                prodInfo.put("test",0);
                prodInfo.put("day",0);
                prodInfo.put("other",0);
                prodInfo.put("year",0);
                prodInfo.put("mon",0);

                generators.put("prodInfo",prodInfo);
                // Placement 1 writes wrist and 2 writes pillow. Any other value leaves
                // sleepMeasurementSite out of the generator.
                if (sleepModePlacement==1){
                    generators.put("sleepMeasurementSite","wrist");
                }
                else{
                    if (sleepModePlacement==2){
                        generators.put("sleepMeasurementSite","pillow");
                    }
                }



                JSONObject diagnosticsSection = new JSONObject();
                JSONArray batteryInfo = new JSONArray();
                diagnosticsSection.put("batteryInfo",batteryInfo);
                JSONArray accelerometerStats = new JSONArray();
                diagnosticsSection.put("accelerometerStats",accelerometerStats);
                JSONArray hardwareLog = new JSONArray();
                diagnosticsSection.put("hardwareLog",hardwareLog);
                JSONArray restarts = new JSONArray();
                diagnosticsSection.put("restarts",restarts);
                JSONArray hardwareStats = new JSONArray();
                diagnosticsSection.put("hardwareStats",hardwareStats);

                generators.put("diagnosticsSection",diagnosticsSection);
                generators.put("dfuFlavor","direct-2014");
                generators.put("lastSyncHostGmtOfs",7200);
                generators.put("lastSyncTime",0);
                generators.put("name","watch 1");
                generators.put("lastRecordId",0);
                generators.put("isLocalEmu","false");
                JSONArray preferredTimezones = new JSONArray();

                generators.put("preferredTimezones",preferredTimezones);
                JSONArray sensorFlags = new JSONArray();
                generators.put("sensorFlags",sensorFlags);
                JSONObject protoSupportChecker = new JSONObject();
                protoSupportChecker.put("bits","");
                protoSupportChecker.put("level",13);

                generators.put("protoSupportChecker",protoSupportChecker);
                generators.put("uuidFs",23397);
                generators.put("createTime",1527104549);
                generators.put("lastRecordIdSeenByFcs",0);
                generators.put("lastSyncStartTime",0);
                generators.put("serial", generator_item.get("serial"));
                generators.put("syncProtoLevel",13);

                generators.put("uuidBLE", generator_item.get("uuid"));
                JSONObject preferredTimezonesEnabled = new JSONObject();
                preferredTimezonesEnabled.put("value","UNSET_FALSE");

                generators.put("preferredTimezonesEnabled",preferredTimezonesEnabled);
                generators.put("maxPreferredTimezones",2);
                generators.put("bleMacAddress","");
                generators.put("deleteTime",0);
                generators.put("userPriority",1);
                generators.put("hwPlatformId",34);
                generators.put("userId",1);



                generators_array.put(generators);
            }
            data.put("generators",generators_array);
            // itemCount is the product count and matches the number of generators added when no
            // exception occurred.
            data.put("itemCount",params_products.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }


    /* Create the slot section (monitor slots and RMR slots) for the sync operation.
     * Only activities older than the earliest local slot are added to the monitor slots.
     */
    private static JSONObject createJSONObjectSlotSection(JSONArray param_activity_summaries){

        JSONObject json_slot_section = new JSONObject();
        JSONObject monitorSlots = new JSONObject();
        JSONObject rmrSlots = new JSONObject();
        try {
            // The order of this list fixes the position of each value in every monitor row built
            // below: 15 names, matched one-to-one by the 15 puts per row. Adding or moving a field
            // here means changing the row construction the same way. The RMR list below works the
            // same way with 10 values.
            JSONArray slotArrayfields = new JSONArray();
            slotArrayfields.put("dbid");
            slotArrayfields.put("generatorId");
            slotArrayfields.put("location");
            slotArrayfields.put("uniqueRecId");
            slotArrayfields.put("tsGMT");
            slotArrayfields.put("tsBLT");
            slotArrayfields.put("gmtOffset");
            slotArrayfields.put("userPriority");
            slotArrayfields.put("type");
            slotArrayfields.put("steps");
            slotArrayfields.put("distanceM");
            slotArrayfields.put("kCals");
            slotArrayfields.put("activeTime");
            slotArrayfields.put("isAerobic");
            slotArrayfields.put("activityType");

            JSONArray rmrSlotArraysfields = new JSONArray();
            rmrSlotArraysfields.put("dbid");
            rmrSlotArraysfields.put("generatorId");
            rmrSlotArraysfields.put("location");
            rmrSlotArraysfields.put("uniqueRecId");
            rmrSlotArraysfields.put("tsGMT");
            rmrSlotArraysfields.put("tsBLT");
            rmrSlotArraysfields.put("gmtOffset");
            rmrSlotArraysfields.put("userPriority");
            rmrSlotArraysfields.put("type");
            rmrSlotArraysfields.put("KCals");


            JSONArray rmrSlotDataArray = new JSONArray();
            JSONArray slotDataArray = new JSONArray();

            int uniqueSlotID = 0;
            // The earliest local slot time, rounded to a whole number by formatting with %.0f and
            // parsing back. Only cloud activities that start before it become monitor rows.
            double last_timestamp_slot = Double.parseDouble(String.format("%.0f",( DatabaseImpl.getSingleton().astore().returnEarliestTimeStampFromTSLOTTable())));
            for (int i=0; i<param_activity_summaries.length();i++){

                JSONObject json_activity = param_activity_summaries.getJSONObject(i);

                JSONArray slot_data_activities = json_activity.getJSONArray("activities");

                final String day = json_activity.getString("uuid");

                int stepDuration = json_activity.getInt("stepDuration");
                int stepDistance = json_activity.getInt("stepDistance");
                int stepCalories = json_activity.getInt("stepCalories");
                int restCalories = json_activity.getInt("restCalories");

                Date dateFormatted = null;
                for (int h=0; h<slot_data_activities.length(); h++){
                    // Each activity start is parsed with its own offset. An unparseable start is
                    // skipped, and the activity produces no row.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    try
                    {
                        dateFormatted = formatter.parse(slot_data_activities.getJSONObject(h).getString("startDate"));
                    } catch (ParseException e)
                    {
                        e.printStackTrace();
                        dateFormatted = null;
                    }
                    if (dateFormatted == null) continue;
                    long seconds_timestamp = dateFormatted.getTime()/1000;
                    // Example: with the earliest local slot at 1600000000, an activity starting at
                    // 1599990000 is added and one starting at 1600000500 is left out. uniqueSlotID
                    // counts only added rows.
                    if (seconds_timestamp<last_timestamp_slot) {
                        uniqueSlotID++;
                        JSONArray slot_section_item = new JSONArray();
                        slot_section_item.put(slot_data_activities.getJSONObject(h).get("uuid"));
                        slot_section_item.put(4);
                        JSONObject l = new JSONObject();
                        l.put("lat", 0);
                        l.put("altM", 0);
                        l.put("lon", 0);
                        slot_section_item.put(l);
                        // The uniqueRecId column holds the summary index i, so every row from the
                        // same day shares it.
                        slot_section_item.put(i);

                        String ds = slot_data_activities.getJSONObject(h).get("startDate").toString();
                        final String dse = slot_data_activities.getJSONObject(h).get("endDate").toString();

                        long timestamp_start = convertStringToTimestamp(ds);

                        slot_section_item.put(timestamp_start / 1000);


                        SimpleDateFormat formatterToBLT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                        // Local time is formed by adding the default zone's offset at that instant
                        // and formatting in the default zone. Parsing the result back gives start
                        // plus offset. Example: a +02:00 zone gives tsBLT = tsGMT + 7200 and a
                        // gmtOffset column of 7200.
                        final Date dateStart = new Date(timestamp_start + TimeZone.getDefault().getOffset(timestamp_start));
                        final String timestamp3 = formatterToBLT.format(dateStart);
                        long timestamp_BLT = convertStringToTimestamp(timestamp3);
                        slot_section_item.put(timestamp_BLT / 1000);
                        long totalgmt = (timestamp_BLT - timestamp_start) / 1000;
                        slot_section_item.put(totalgmt);
                        slot_section_item.put(1);
                        slot_section_item.put("mon");
                        slot_section_item.put(slot_data_activities.getJSONObject(h).get("count"));
                        //The step totals of the day are only given to the first activity
                        if (h == 0) {
                            slot_section_item.put(stepDistance);
                            slot_section_item.put(stepCalories);
                            slot_section_item.put(stepDuration * 60);
                        } else {
                            // Rows after the first carry zeros, so the day's distance, calories
                            // and active seconds appear once per day however many activities it
                            // has.
                            slot_section_item.put(0);
                            slot_section_item.put(0);
                            slot_section_item.put(0);
                        }
                        slot_section_item.put(false);
                        slot_section_item.put("walk");
                        slotDataArray.put(slot_section_item);

                    }
                }
                // One RMR row per summary with at least one activity, timed from its first
                // activity. Unlike monitor rows, RMR rows are not filtered by the earliest local
                // slot.
                if (slot_data_activities.length()>0) {

                    JSONArray slot_section_item1 = new JSONArray();
                    slot_section_item1.put(day.toString());
                    slot_section_item1.put(4);
                    JSONObject location1 = new JSONObject();
                    location1.put("lat", 0);
                    location1.put("altM", 0);
                    location1.put("lon", 0);
                    slot_section_item1.put(location1);

                    slot_section_item1.put(i);
                    final String ds = slot_data_activities.getJSONObject(0).get("startDate").toString();
                    final String dse = slot_data_activities.getJSONObject(0).get("endDate").toString();

                    long timestamp_start = convertStringToTimestamp(ds);

                    slot_section_item1.put(timestamp_start / 1000);


                    SimpleDateFormat formatterToBLT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    final Date dateStart = new Date(timestamp_start + TimeZone.getDefault().getOffset(timestamp_start));
                    final String timestamp3 = formatterToBLT.format(dateStart);
                    long timestamp_BLT = convertStringToTimestamp(timestamp3);
                    slot_section_item1.put(timestamp_BLT / 1000);
                    long totalgmt = (timestamp_BLT - timestamp_start) / 1000;
                    slot_section_item1.put(totalgmt);
                    slot_section_item1.put(1);
                    slot_section_item1.put("RMR");
                    slot_section_item1.put(restCalories);

                    rmrSlotDataArray.put(slot_section_item1);
                }
            }

            monitorSlots.put("slotArrayFields",slotArrayfields);
            monitorSlots.put("slotDataArray",slotDataArray);
            monitorSlots.put("itemCount",uniqueSlotID);
            rmrSlots.put("slotArrayFields",rmrSlotArraysfields);
            rmrSlots.put("slotDataArray",rmrSlotDataArray);
            // itemCount is the full summary count and includes summaries that produced no RMR row,
            // so it can exceed the number of rows.
            rmrSlots.put("itemCount",param_activity_summaries.length());

            // Heart-rate, respiration and weight slot sections are written as explicit JSON nulls.
            json_slot_section.put("userHeartRateSlots",JSONObject.NULL);
            json_slot_section.put("respirationSlots",JSONObject.NULL);
            json_slot_section.put("monitorSlots",monitorSlots);
            json_slot_section.put("userWeightSlots",JSONObject.NULL);
            json_slot_section.put("rmrSlots",rmrSlots);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("SlotSection","problem: "+e.toString());
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d("SlotSection","problem: "+e.toString());

        }

        return json_slot_section;

    }

    /**
     * Returns epoch milliseconds. The offset inside the string decides the instant, so the UTC
     * zone set on the format only matters for text without an offset. Example:
     * "2020-01-01T00:00:00+01:00" gives 1577833200000. A parse failure leaves date null, and the
     * getTime call then throws NullPointerException, which is not caught here.
     */
    private static long convertStringToTimestamp(String dStr){


        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = df.parse(dStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();

    }

    /**
     * Returns epoch seconds at UTC midnight. Example: "2000-01-01" gives 946684800. Unparseable
     * input ends in the same NullPointerException as convertStringToTimestamp.
     */
    private static long convertStringToTimestampBirthday(String dStr){


        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = df.parse(dStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (date.getTime()/1000);

    }

    /**
     * Downloads the sync and profile data and pushes the merged product list back. It then builds
     * the export document, returning a JsonReader over it, or null when either download did not
     * return 200.
     */
    public static class SyncDataDownloadTask extends AsyncTask<String,Void,JsonReader>
    {

        public SyncDataDownloadTask(Context context) {
            // Sets the shared static context that the recording section builder and doInBackground
            // read, so it must be constructed before either runs.
            mContext = context;
        }


        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before the background work. Only ImportCloudDbTask clears
            // the flag again, after import.
            ServerSyncManager.getInstance().downloadInProgress = true;

        }

        @Override
        protected JsonReader doInBackground(String... params)
        {
            JSONObject syncerSync = new JSONObject();

            JSONObject userMe = new JSONObject();
            int responseCodeFromMe = 0;
            int responseCodeFromSync = 0;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            try {
                Log.d("problem", "ScreenAccountChooseNew getWholeJSON function");
                // Bearer token stored by a login task. If none is stored, the header becomes
                // "Bearer " with an empty token.
                String mAuthToken = preferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL urlSync = new URL(AppConfig.cloudUrl("https://api.cloud.example/api/sync"));
                HttpURLConnection conn = (HttpURLConnection) urlSync.openConnection();
                String type = "Bearer " + mAuthToken;
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", type);
                // The sync body is parsed only on 200. Otherwise syncerSync stays an empty object
                // and the final build below is skipped.
                responseCodeFromSync = conn.getResponseCode();
                Log.d("problem", "ScreenAccountChooseNew getWholeJSON sync params_responseCodeFromSync " + String.valueOf(responseCodeFromSync));

                if (responseCodeFromSync == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // The loop appends at most one line before its break, so only the first line
                    // of the response body is parsed.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();
                    syncerSync = new JSONObject(sb.toString());
                    Log.d("problem", "ScreenAccountChooseNew getWholeJSON OK JSON in api/sync");

                } else {
                    Log.d("problem", "ScreenAccountChooseNew getWholeJSON error get user data in wholeJSON" + String.valueOf(responseCodeFromSync));
                }


                URL url = new URL(AppConfig.cloudUrl("https://api.cloud.example/api/me"));
                HttpURLConnection connMe = (HttpURLConnection) url.openConnection();
                String type2 = "Bearer " + mAuthToken;
                connMe.setReadTimeout(15000);
                connMe.setConnectTimeout(15000);
                connMe.setRequestMethod("GET");
                connMe.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connMe.setRequestProperty("Authorization", type2);
                responseCodeFromMe = connMe.getResponseCode();
                Log.d("problem", "ScreenAccountChooseNew getWholeJSON params_responseCodeFromMe " + String.valueOf(responseCodeFromMe));

                // The product merge and the PUT back happen only when the profile request returns
                // 200.
                if (responseCodeFromMe == 200) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connMe.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();
                    userMe = new JSONObject(sb.toString());
                    Log.d("problem", "ScreenAccountChooseNew getWholeJSON OK JSON api/me");

                    // Builds the product list in three steps: cloud products are collected, each
                    // local Band is added and removes one matching cloud entry, and the cloud
                    // entries left over are appended. Example: cloud [A, B] with local band
                    // matching B gives [localB, A].
                    Device[] deviceList = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                    JSONArray gener = new JSONArray();
                    JSONArray disGen = userMe.getJSONArray("products");
                    ArrayList<JSONObject> listGlobalJSONefinal = new ArrayList<JSONObject>();
                    //First collect the products known to the cloud
                    for (int i = 0; i < disGen.length(); i++) {
                        JSONObject genListResult = new JSONObject();
                        genListResult.put("uuid", disGen.getJSONObject(i).get("uuid"));
                        genListResult.put("modelId", disGen.getJSONObject(i).get("modelId"));
                        genListResult.put("brandId", disGen.getJSONObject(i).get("brandId"));
                        genListResult.put("serial", disGen.getJSONObject(i).get("serial"));
                        genListResult.put("firmwareVersion", disGen.getJSONObject(i).get("firmwareVersion"));
                        genListResult.put("pairingDate", disGen.getJSONObject(i).get("pairingDate"));
                        genListResult.put("master", false);

                        listGlobalJSONefinal.add(genListResult);
                    }
                    //Then add the local devices, dropping the cloud product with the same uuid or serial
                    for (Device device : deviceList) {
                        // Only Band devices are merged; other device types are ignored here.
                        if (!(device instanceof Band)) continue;
                        Band band = (Band) device;
                        ZoneOverrideDateFormat dateFormatter = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                        Boolean primary = (band.userPriority() == 1);

                        JSONObject genList = new JSONObject();
                        try {
                            // A name-based (version 3) UUID from the stored uuid string's bytes,
                            // so the same stored uuid always maps to the same value.
                            genList.put("uuid", UUID.nameUUIDFromBytes(band.getUUIDFromDB().getBytes()).toString());
                            genList.put("modelId", band.modelId());
                            genList.put("brandId", band.brandId());
                            genList.put("serial", band.serialNumber());
                            genList.put("firmwareVersion", band.firmwareVersion());
                            // lastSyncTime is in seconds and is scaled to milliseconds for the
                            // formatter. The band with userPriority 1 is marked master.
                            genList.put("pairingDate", dateFormatter.format(band.lastSyncTime() * 1000L));
                            genList.put("master", primary);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        gener.put(genList);
                        int sameIndex = -1;
                        // A match on either uuid or serial counts. The scan keeps the last
                        // matching index, so only one cloud entry is dropped per band even if
                        // several match.
                        for (int i = 0; i < listGlobalJSONefinal.size(); i++) {
                            if (listGlobalJSONefinal.get(i).get("uuid").toString().equals(genList.get("uuid").toString()) || listGlobalJSONefinal.get(i).get("serial").toString().equals(genList.get("serial").toString())) {
                                sameIndex = i;
                            }
                        }
                        if (sameIndex != -1) {
                            listGlobalJSONefinal.remove(sameIndex);
                        }
                    }

                    //Finally add the cloud products without a local device
                    for (JSONObject k : listGlobalJSONefinal) {
                        gener.put(k);
                    }
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("products", gener);


                    try {
                        // The PUT reads the same token key, but through AppContext instead of
                        // mContext.
                        preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
                        String accessToken = preferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                        URL url2 = new URL(AppConfig.cloudUrl("https://api.cloud.example/api/me"));
                        HttpURLConnection conn2 = (HttpURLConnection) url2.openConnection();
                        String type3 = "Bearer " + accessToken;
                        conn2.setReadTimeout(15000);
                        conn2.setConnectTimeout(15000);
                        conn2.setRequestMethod("PUT");
                        conn2.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

                        conn2.setRequestProperty("Authorization", type3);
                        conn2.setDoInput(true);
                        conn2.setDoOutput(true);
                        DataOutputStream wr2 = new DataOutputStream(conn2.getOutputStream());

                        wr2.writeBytes(resultJSON.toString());
                        wr2.flush();
                        wr2.close();

                        int responseCode2 = conn2.getResponseCode();
                        Log.e("responseCode", String.valueOf(responseCode2));

                        // Only 204 counts as saved. The outcome is just logged, and the restore
                        // below goes on either way.
                        if (responseCode2 == 204) {
                            Log.e("User profil in Login", "User profil SUCCESS SAVE");
                        } else {
                            Log.e("User profil in Login", "User profil ERROR SAVE");
                        }


                    }
                    catch (Exception e){
                        Log.e("User profil in Login", "Exception, e:"+e.toString());

                    }
                } else {
                    Log.d("problem", "ScreenAccountChooseNew getWholeJSON error get user data in getWholeJSON" + String.valueOf(responseCodeFromMe));
                }
            }
            catch (Exception e){
                Log.d("problem","ScreenAccountChooseNew getWholeJSON Exception: "+e.getMessage());
            }

            JsonReader jsonReader = null;
            // The export document is built only when both GET requests returned 200; otherwise
            // null is returned.
            if (responseCodeFromSync == 200 && responseCodeFromMe == 200) {
                try {
                    double last_timestamp_slot = Double.parseDouble(String.format("%.0f", (DatabaseImpl.getSingleton().astore().returnEarliestTimeStampFromTSLOTTable())));

                    SharedPreferences.Editor pin2 = preferences.edit();
                    long lastsync = preferences.getLong("lastcloudsync", 0);
                    // On the first restore, lastcloudsync records the earliest local slot time in
                    // milliseconds. A value that is already stored is kept.
                    if (lastsync == 0) {
                        pin2.putLong("lastcloudsync", (long) last_timestamp_slot * 1000L);
                        pin2.commit();
                    }

                    JSONObject alohaMetaSection = new JSONObject();
                    // Fixed export metadata values.
                    alohaMetaSection.put("exportFormatVersion", 1);
                    alohaMetaSection.put("exportTime", 1527192682);
                    alohaMetaSection.put("libraryVersion", 50011);
                    alohaMetaSection.put("schemaVersion", 111);

                    Database db = Database.database();

                    Device[] deviceList = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

                    JSONObject newJSONOBJ = userMe;

                    JSONObject rootObject = new JSONObject();
                    rootObject.put("globalSettingsSection", JSONObject.NULL);
                    // The generator section comes from cloud products only when the local database
                    // has no devices; otherwise it is an explicit null.
                    if (deviceList == null || deviceList.length == 0){
                        rootObject.put("generatorSection", createJSONArrayForGeneratorSection(newJSONOBJ.getJSONArray("products"),newJSONOBJ.getJSONObject("settings").getInt("sleepModePlacement")));
                    }
                    else{
                        rootObject.put("generatorSection", JSONObject.NULL);
                    }

                    rootObject.put("userSection", createJSONObjectForUserSection(newJSONOBJ));
                    rootObject.put("alohaMetaSection", alohaMetaSection);
                    rootObject.put("recordingSection",createJSONObjectRecordingSection(syncerSync.getJSONArray("sleepSummaries"),syncerSync.getJSONArray("activityWorkouts")));
                    rootObject.put("deletedSection",JSONObject.NULL);
                    rootObject.put("slotSection",createJSONObjectSlotSection(syncerSync.getJSONArray("activitySummaries")));
                    // Sensor restore uses only devices whose serial equals that of the first
                    // device in priority order. hardwareVersion 34 restores sensor and heart-rate
                    // samples, 33 restores analytics, and the first qualifying device ends the
                    // loop.
                    Device[] deviceli = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                    if (deviceli.length>0) {
                        for (Device device : deviceli) {
                            boolean sameSerial = true;
                            if (deviceli[0].serialNumber().equals(device.serialNumber())) {
                                sameSerial = true;
                            } else {
                                sameSerial = false;
                            }
                            if (device.hardwareVersion() == 34 && sameSerial) {
                                restoreSernsorsValues(syncerSync.getJSONArray("temperatureSummaries"), syncerSync.getJSONArray("barometerSummaries"), syncerSync.getJSONArray("altitudeSummaries"), syncerSync.getJSONArray("uvSummaries"));
                                restoreHRMValues(syncerSync.getJSONArray("heartRateSummaries"));
                                break;
                            } else if (device.hardwareVersion() == 33 && sameSerial) {
                                restoreAnalyticsValues(syncerSync.getJSONArray("analyzes"));
                                break;
                            } else {
                                continue;
                            }
                        }
                    }


                    ByteArrayInputStream byteStream = null;
                    byteStream = new ByteArrayInputStream(rootObject.toString().getBytes());
                    // The document is serialized and wrapped in a reader that is handed to
                    // onPostExecute unread. A JSON or encoding failure above leaves jsonReader
                    // null instead.
                    jsonReader = new JsonReader(new InputStreamReader(byteStream, "UTF-8")); //This is the important part for cloud import
                    Log.d("problem", "ScreenAccountChooseNew jsonReader: "+jsonReader.toString());

                    return jsonReader;
                }catch (JSONException e) {
                    Log.d("problem", "ScreenAccountChooseNew jsonReader: "+jsonReader);
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    Log.d("problem", "ScreenAccountChooseNew jsonReader: "+jsonReader);
                    e.printStackTrace();
                }
            }

            return jsonReader;
        }
        @Override
        protected void onPostExecute(JsonReader result)
        {
            // Import is always started, even with a null reader. ImportCloudDbTask then skips the
            // import but still clears the download flag.
            ImportCloudDbTask databaseOperationTask = new ImportCloudDbTask();
            databaseOperationTask.execute(result);
        }
    }

    /**
     * Task used to import the downloaded cloud data into the local database
     */
    public static class ImportCloudDbTask extends AsyncTask<JsonReader,Void, String>
    {

        @Override
        protected String doInBackground(JsonReader... param)
        {
            try
            {
                // A null reader skips the import but still clears downloadInProgress and marks the
                // restore done. If importDB throws IOException or InterruptedException, neither of
                // those two steps runs.
                ActivityStore2 astore = ((DatabaseImpl)Database.database()).astore();
                if (param[0]!=null) {
                    FullpowerDataImporter.importDB(astore, param[0], null);
                }
                ServerSyncManager.getInstance().downloadInProgress = false;
                AppPreferences.setRestoreDone();
                Log.d("problem","ScreenAccountChooseNew downloadInProgress: "+ServerSyncManager.getInstance().downloadInProgress);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /*Restore the temperature, pressure, altitude and UV samples older than the earliest local slot
     */
    private static void restoreSernsorsValues(JSONArray params_temperature_summ, JSONArray params_barometer_summ, JSONArray params_altidude_summ, JSONArray params_uv_summ){
        try {
            ActivityStore2 astore = DatabaseImpl.getSingleton().astore();
            // Each of the four sample types is filtered against the earliest local slot, and null
            // values are skipped. A JSON error while reading one value skips only that sample. Any
            // other exception ends the whole restore at the outer catch.
            double last_timestamp_slot = Double.parseDouble(String.format("%.0f", (astore.returnEarliestTimeStampFromTSLOTTable())));
            for (int i = 0; i < params_temperature_summ.length(); i++) {
                JSONObject temper_item = params_temperature_summ.getJSONObject(i);
                JSONArray temperature_values = temper_item.getJSONArray("temperatures");

                for (int j = 0; j < temperature_values.length(); j++) {
                    final TemperatureSample temperature = new TemperatureSample();
                    // Generator id 4 matches the generatorId written into the JSON sections built
                    // above.
                    temperature.generatorId = 4;
                    temperature.timestamp = (convertStringToTimestamp(temperature_values.getJSONObject(j).getString("startDate"))) / 1000;
                    if (temperature.timestamp <last_timestamp_slot){
                        if (temperature_values.getJSONObject(j).isNull("temperature")){
                        }
                        else {
                            try {
                                temperature.mTempCelsius = temperature_values.getJSONObject(j).getInt("temperature");
                                astore.saveTemperatureInfo(temperature);
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
            for (int i = 0; i < params_barometer_summ.length(); i++) {
                JSONObject barom_item = params_barometer_summ.getJSONObject(i);
                JSONArray barometer_values = barom_item.getJSONArray("barometers");
                for (int k = 0; k < barometer_values.length(); k++) {
                    final PressureSample pressure = new PressureSample();
                    pressure.generatorId = 4;
                    pressure.timestamp = (convertStringToTimestamp(barometer_values.getJSONObject(k).getString("startDate"))) / 1000;
                    if (pressure.timestamp <last_timestamp_slot){
                        if (barometer_values.getJSONObject(k).isNull("absolutePressure")){}
                        else{
                            // Example: 1013 becomes 10130 (times 10), 99 becomes 9900 (times 100),
                            // 9 becomes 9000 (times 1000), and 1100 or more is kept as it is.
                            try {
                                //Scale small pressure values up
                                if (barometer_values.getJSONObject(k).getInt("absolutePressure") <1100) {
                                    if (barometer_values.getJSONObject(k).getInt("absolutePressure") <=100) {
                                        if (barometer_values.getJSONObject(k).getInt("absolutePressure") <=10) {
                                            pressure.mAbsPressure = barometer_values.getJSONObject(k).getInt("absolutePressure") * 1000;
                                        }
                                        else {
                                            pressure.mAbsPressure = barometer_values.getJSONObject(k).getInt("absolutePressure") * 100;
                                        }
                                    }
                                    else {
                                        pressure.mAbsPressure = barometer_values.getJSONObject(k).getInt("absolutePressure") * 10;
                                    }
                                }
                                else {
                                    pressure.mAbsPressure = barometer_values.getJSONObject(k).getInt("absolutePressure");
                                }
                                astore.savePressureInfo(pressure);
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
            for (int i = 0; i < params_altidude_summ.length(); i++) {
                JSONObject altit_item = params_altidude_summ.getJSONObject(i);
                JSONArray altitude_values = altit_item.getJSONArray("altitudes");
                for (int l = 0; l < altitude_values.length(); l++) {
                    AltitudeSample altitude = new AltitudeSample();
                    altitude.generatorId = 4;
                    altitude.timestamp = (convertStringToTimestamp(altitude_values.getJSONObject(l).getString("startDate"))) / 1000;
                    if (altitude.timestamp < last_timestamp_slot) {
                        if (altitude_values.getJSONObject(l).isNull("altitude")) {
                        } else {
                            try {
                                altitude.mAltMeter = altitude_values.getJSONObject(l).getInt("altitude");

                                astore.saveAltitudeInfo(altitude);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }

            for (int i = 0; i < params_uv_summ.length(); i++) {
                JSONObject uv_item = params_uv_summ.getJSONObject(i);
                JSONArray uv_values = uv_item.getJSONArray("uvs");
                for (int u = 0; u < uv_values.length(); u++) {
                    final UvSample uv = new UvSample();
                    uv.generatorId = 4;
                    uv.timestamp = (convertStringToTimestamp(uv_values.getJSONObject(u).getString("startDate"))) / 1000;
                    if (uv.timestamp < last_timestamp_slot) {
                        if (uv_values.getJSONObject(u).isNull("uv")) {
                        } else {
                            try {
                                uv.mUV = uv_values.getJSONObject(u).getInt("uv");
                                astore.saveSensorUV(uv);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();

        }
    }
    /**
     * Restores each heart-rate span whose start is earlier than the earliest local slot. The span
     * is saved once and its samples are attached under the returned id.
     */
    private static void restoreHRMValues(JSONArray params_hmr_summ){

        try {
            ActivityStore2 astore = DatabaseImpl.getSingleton().astore();
            double last_timestamp_slot = Double.parseDouble(String.format("%.0f", (astore.returnEarliestTimeStampFromTSLOTTable())));
            for (int i = 0; i < params_hmr_summ.length(); i++) {
                JSONObject hmr_item = params_hmr_summ.getJSONObject(i);
                JSONArray hmr_values = hmr_item.getJSONArray("heartRates");
                final RecordingSpan hr_recording_span = new RecordingSpan();
                hr_recording_span.generatorId =4;
                hr_recording_span.timestampStart = (convertStringToTimestamp(hmr_item.getString("startDate")))/1000L;
                hr_recording_span.timestampStop =(convertStringToTimestamp(hmr_item.getString("endDate")))/1000L;
                long id_hmr = 0;
                for (int j = 0; j < hmr_values.length(); j++) {

                    if (hr_recording_span.timestampStart<last_timestamp_slot) {
                        if (hmr_values.getJSONObject(j).isNull("beatPerMinute")){
                        }
                        else {
                            try {
                                //The session is saved with the first sample
                                if (j == 0) {
                                    // Only the first sample saves the span. If that first sample
                                    // is null, id_hmr stays 0 and none of the span's samples are
                                    // stored.
                                    id_hmr = astore.saveHRMSessionFromCloud(hr_recording_span);

                                }

                                // A non-positive id from saveHRMSessionFromCloud also skips the
                                // samples.
                                if (id_hmr >0) {
                                    final HeartRateSample hr_sample = new HeartRateSample();
                                    hr_sample.generatorId =4;
                                    hr_sample.timestamp = (convertStringToTimestamp(hmr_values.getJSONObject(j).getString("date"))) / 1000;
                                    hr_sample.mHRM=hmr_values.getJSONObject(j).getInt("beatPerMinute");
                                    astore.saveHRMFromCloud(hr_sample, id_hmr);
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d("HRMFromCloud", "Exception: "+e.toString());
        }
    }
    /**
     * When the earliest analytics timestamp is 0, every cloud entry is imported. Otherwise only
     * entries dated before it are imported.
     */
    private static void restoreAnalyticsValues(JSONArray params_analytics_summ){

        try {
            ActivityStore2 astore = DatabaseImpl.getSingleton().astore();
            double last_timestamp_slot = astore.returnEarliestTimeStampFromTAnalyticsTable();
            last_timestamp_slot = Double.parseDouble(String.format("%.0f", last_timestamp_slot));
            for (int i = 0; i < params_analytics_summ.length(); i++) {
                JSONObject analytics_item = params_analytics_summ.getJSONObject(i);

                if (last_timestamp_slot==0) {
                    final BeatSample beatsample = new BeatSample();
                    beatsample.generatorId =4;
                    beatsample.timestamp = (convertStringToTimestamp(analytics_item.getString("date"))) / 1000;
                    beatsample.amplitude= (float) analytics_item.getDouble("amplitude");
                    beatsample.beaterror=(float)analytics_item.getDouble("beatError");
                    beatsample.rate= (float) analytics_item.getDouble("rate");

                    astore.saveAnalyticsInfo(beatsample);
                }
                else{
                    if ((convertStringToTimestamp(analytics_item.getString("date"))) / 1000 < last_timestamp_slot) {
                        final BeatSample beatsample = new BeatSample();
                        beatsample.generatorId =4;
                        beatsample.timestamp = (convertStringToTimestamp(analytics_item.getString("date"))) / 1000;
                        beatsample.amplitude= (float) analytics_item.getDouble("amplitude");
                        beatsample.beaterror=(float)analytics_item.getDouble("beatError");
                        beatsample.rate= (float) analytics_item.getDouble("rate");

                        astore.saveAnalyticsInfo(beatsample);
                    }

                }



            }
        }
        catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Uses the default time zone and locale, so getTimeInMillis reflects the parsed instant in
     * local terms.
     */
    private static Calendar dateToCalendar(java.util.Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Converts "HH:mm" to minutes past midnight plus the zone's raw offset, wrapped into 0 to
     * 1439. Example: "07:30" at +60 gives 510; "23:30" at +120 gives 1530 % 1440 = 90; "00:30" at
     * -300 gives -270, and the +1440 step turns that into 1170. An unknown zone ID gives GMT, so
     * the offset is 0.
     */
    private static int toMins(final String s, String time) {
        TimeZone zone = TimeZone.getTimeZone(time);
        final String[] hourMin = s.split(":");
        final int hour = Integer.parseInt(hourMin[0]);
        final int mins = Integer.parseInt(hourMin[1]);
        return ((((hour)* 60 + mins)+(zone.getRawOffset()/(1000*60))) % 1440 + 1440) % 1440;
    }

    /**
     * Drops one character from each end. Example: "[UTC]" gives "UTC". Input shorter than two
     * characters throws StringIndexOutOfBoundsException.
     */
    private static String removeFirstAndLastCharFromString(String value) {
        String res= value.substring(1) ;
        res = res.substring(0, res.length() - 1);
        return res;
    }


    /**
     * The path is relative, so it resolves against the process working directory. Each call
     * appends the text and a newline, and the file grows across calls.
     */
    static void storeLocally(String wholeJSON) {
        Calendar cal = Calendar.getInstance();
        File calfile = new File("sdcard/products.json");
        if (!calfile.exists()) {
            try {

                calfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buffWriter = new BufferedWriter(new FileWriter(calfile, true));
            buffWriter.append(wholeJSON);
            buffWriter.newLine();
            buffWriter.close();
        }

        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean returnsIfProductsFileExists(){

        File calfile = new File("sdcard/products.json");
        return calfile.exists();
    }


    /**
     * Same append behaviour as storeLocally, with the file name built as nameStorage plus ".json".
     */
    static void storeLocallyWithFileName(String wholeJSON, String nameStorage) {
        File calfile = new File("sdcard/"+nameStorage+".json");
        if (!calfile.exists()) {
            try {

                calfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buffWriter = new BufferedWriter(new FileWriter(calfile, true));
            buffWriter.append(wholeJSON);
            buffWriter.newLine();
            buffWriter.close();
        }

        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean returnsIfFileExists(String nameStorage){

        File calfile = new File("sdcard/"+nameStorage+".json");
        return calfile.exists();
    }


    /**
     * Token sign-in: params[0] is the email and params[1] the password. The result string is
     * "200", another status code, or "Exception: " plus the message, and onPostExecute branches on
     * it.
     */
    public class EmailLoginTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            String responseCode = "";
            Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck_with_new_cloud TEST MIGRATE");
            Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck_with_new_cloud");


            try {

                URL url = new URL(AppConfig.cloudUrl("https://sso.cloud.example/oauth/v2/token"));

                JSONObject postDataParams = new JSONObject();
                // Password grant, sent as a form body through getPostDataString.
                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "password");
                postDataParams.put("username", params[0]);
                postDataParams.put("password", params[1]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                // The status is captured as text before the body is read, so a non-200 reply
                // returns it unchanged.
                responseCode = String.valueOf(conn.getResponseCode());

                if (conn.getResponseCode() == 200) {

                    //parse stream
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    // The access token, refresh token and new-cloud flag are written in three
                    // separate commits. A missing token key throws and makes the result an
                    // "Exception:" string.
                    JSONObject obj = new JSONObject(sb.toString());
                    //get the exact token data
                    String params_token = obj.getString("access_token");
                    String params_refreshToken = obj.getString("refresh_token");

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AccountChooseNewScreen.this.getContext());
                    pref.edit()
                            .putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", params_token)
                            .commit();
                    //Store the refresh token
                    pref.edit()
                            .putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", params_refreshToken)
                            .commit();
                    //Mark the credentials as belonging to the new cloud
                    pref.edit()
                            .putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true)
                            .commit();


                    AppPreferences.setUserPassword("GENERIC_PASSWORD_PLACEHOLDER");
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);


                } else {
                    return new String(responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(final String result) {
            Log.d("problem", "ScreenAccountChooseNew " + result);

            // A 400 closes the loading dialog and reports bad credentials. Any status other than
            // 400 or 200 leaves the dialog as it is and shows nothing.
            if (result.equals("400")) {
                dialog.dismiss();
                newDialogBuilder().setTitle(R.string.signin).setMessage(R.string.cloud_error_incorrect_email_password).setNegativeButton(R.string.ok,null).show();
            }

            if (result.equals("200")) {
                // The profile fetch is started first; its onPostExecute dismisses the loading
                // dialog. The wizard then finishes, or the screen closes, and the download is
                // triggered. An app token fetch follows, and its result is only logged.
                new UserProfileFetchTask().execute();
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);

                if (isWizardChild())
                {
                    Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck_with_new_cloud isWizardChild");
                    dismissDialogFinishWizard();
                }
                else {
                    Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck_with_new_cloud finish");
                    Log.d("Workflow", "ScreenAccountLoginNew 2");
                    finish();
                }


                AppPreferences.needUploadBeforeDownload(!isWizardChild());
                ServerSyncManager.getInstance().triggerDownload();
                new AppTokenFetchTask() {
                    @Override
                    protected void onPostExecute(final String getToken) {
                        Log.d("problem", "ScreenAccountChooseNew submitWithEmail_toCheck_with_new_cloud getOrRefreshToken: "+getToken);
                    }
                }.execute();

            }

            // Matches the prefix that doInBackground adds to exception results.
            if (result.contains("Exception:")) {
                dialog.dismiss();
                newDialogBuilder().setTitle(R.string.signin).setMessage(R.string.new_cloud_error_login_fp_message).setNegativeButton(R.string.ok,null).show();
            }
        }
    }

    public class PasswordLoginTask extends AsyncTask<String, Void, String> {
        /**
         * Both values are read from the fields when the task is constructed, and execute's
         * parameters are ignored.
         */
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... params) {



            try {
                URL url = new URL(AppConfig.cloudUrl("https://sso.cloud.example/oauth/v2/token"));

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "password");
                postDataParams.put("username", email);
                postDataParams.put("password", password);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(AccountChooseNewScreen.getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {

                    //parse stream
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    JSONObject obj = new JSONObject(sb.toString());
                    //get the exact token data
                    String params_token = obj.getString("access_token");
                    String params_refreshToken = obj.getString("refresh_token");

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AccountChooseNewScreen.this.getContext());
                    pref.edit()
                            .putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", params_token).commit();
                    //Store the refresh token
                    pref.edit()
                            .putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", params_refreshToken).commit();
                    //Mark the credentials as belonging to the new cloud
                    pref.edit()
                            .putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();



                    AppPreferences.setUserPassword("GENERIC_PASSWORD_PLACEHOLDER");
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);

                    // Success returns "200" after the same token writes as EmailLoginTask.
                    return String.valueOf(responseCode);
                } else {
                    return new String(String.valueOf(responseCode));
                }

            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }


        }

        @Override
        protected void onPostExecute(final String result4) {

            // A 400 shows the credentials dialog but does not dismiss the dialog field. On 200,
            // the UserProfileFetchTask started below dismisses it.
            if (result4.equals("400")) {

                newDialogBuilder().setTitle(R.string.signin).setMessage(R.string.cloud_error_incorrect_email_password).setNegativeButton(R.string.ok,null).show();
            }
            if (result4.equals("200")) {



               new UserProfileFetchTask().execute();

                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                if(isWizardChild())
                {
                    Log.d("problem", "ScreenAccountChooseNew Login isWizardChild");
                    dismissDialogFinishWizard();
                }
                else
                {
                    Log.d("problem", "ScreenAccountChooseNew Login finish");
                    Log.d("Workflow","ScreenAccountLoginNew 3");
                    finish();
                }
                AppPreferences.needUploadBeforeDownload(!isWizardChild());
                ServerSyncManager.getInstance().triggerDownload();

            }
        }
    }


    /**
     * Static client-credentials token request. The token is stored under the app token key that
     * CreateCloudUserTask reads as its bearer. It returns the status code or "Exception: " plus
     * the message.
     */
    public static class AppTokenFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            try {


                URL url = new URL(AppConfig.cloudUrl("https://sso.cloud.example/oauth/v2/token"));
                JSONObject getTokenParams = new JSONObject();

                getTokenParams.put("client_id", "YOUR_CLIENT_ID");
                getTokenParams.put("client_secret", "YOUR_CLIENT_SECRET");
                getTokenParams.put("scope", "user_profile");
                // Unlike the login tasks, this grant sends no user name or password.
                getTokenParams.put("grant_type", "client_credentials");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(getPostDataString(getTokenParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == 200) {

                    //parse stream
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    JSONObject obj = new JSONObject(sb.toString());
                    //get the exact token data
                    String params_token = obj.getString("access_token");

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
                    pref.edit()
                            .putString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", params_token).commit();

                    return new String("" + responseCode);

                } else {
                    return new String("" + responseCode);
                }


            } catch (Exception e) {

                return new String("Exception: " + e.getMessage());
            }
        }

        /**
         * Same encoding as the outer getPostDataString. Inside this class, unqualified calls reach
         * this nested copy.
         */
        public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while(itr.hasNext()){

                String key= itr.next();
                Object value = params.get(key);

                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));

            }
            return result.toString();
        }

        /**
         * Empty by default; EmailLoginTask overrides it only to log the token result.
         */
        @Override
        protected void onPostExecute(final String result4) {
        }
    }

    public class UserProfileFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Fetches the profile with the stored user token and copies it into the database's user
         * config. The result is the body text, "false : " plus the code, or "Exception: " plus the
         * message.
         */
        @Override
        protected String doInBackground(String... params) {
            String params_user_data = "";
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AccountChooseNewScreen.this.getContext());
                String accessToken = preferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://api.cloud.example/api/me"));
                JSONObject postDataParams = new JSONObject();
                Log.d("problem","ScreenAccountChooseNew params_user_data: " +postDataParams.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String type = "Bearer " + accessToken;
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", type);
                int responseCode = conn.getResponseCode();
                String responseCodeStr = String.valueOf(responseCode);
                Log.d("problem","ScreenAccountChooseNew params_responseCode: " +responseCodeStr);
                if (responseCode == 200) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();
                    params_user_data = sb.toString();

                } else {
                    Log.d("problem","ScreenAccountChooseNew error get user data: "+String.valueOf(responseCode));
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }

            try
            {
                JSONObject newJSONOBJ = new JSONObject(params_user_data);
                AppPreferences.setUserName(newJSONOBJ.getString("firstname"), newJSONOBJ.getString("lastname"));

                Database db = Database.database();
                UserSettings userConfig = db.userConfig();
                UserProfile up = userConfig.user();
                Alert aC = userConfig.alert();
                SleepConfig sC = userConfig.goal();

                // Height is in centimetres and is stored in metres. Example: 180 gives 1.8.
                double finalHGT = ((double) newJSONOBJ.getInt("height"))/100;
                up.setHeightMeters(finalHGT);

                // getInt truncates a fractional weight, so 72.5 is stored as 72.
                up.setWeightKg(newJSONOBJ.getInt("weight"));
                int gender_find=newJSONOBJ.getInt("gender");
                //gender 1 is male
                if (gender_find ==1) {
                    up.setIsFemale(false);
                } else {
                    up.setIsFemale(true);
                }


                String birth = newJSONOBJ.getString("birthdate");
                // Example: "1985-04-12" gives year 1985, month index 3 and day 12. Calendar.set
                // keeps the current time of day, so the seconds value depends on when this runs.
                String year = birth.substring(0, Math.min(birth.length(), 4));
                String month = birth.substring(5, Math.min(birth.length(), 7));
                String day = birth.substring(8, Math.min(birth.length(), 10));

                Calendar birthcal = Calendar.getInstance();
                birthcal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
                long birthMillis = birthcal.getTimeInMillis();
                int ts = (int) (birthMillis / 1000L);
                up.setBirthDate(ts);


                JSONObject settings = newJSONOBJ.getJSONObject("settings");
                final boolean alertEnabled = settings.getBoolean("activityAlert");
                aC.setEnabled(alertEnabled);

                int durIs = settings.getInt("activityAlertDuration");

                aC.setDurationMins(durIs);

                String hourStartpmFind = settings.getString("activityAlertStartTime");
                String hourI = hourStartpmFind.substring(0, Math.min(hourStartpmFind.length(), 2));
                String minuteI = hourStartpmFind.substring(3, Math.min(hourStartpmFind.length(), 5));

                String hourEndpmFind = settings.getString("activityAlertEndTime");
                String hourSTI = hourEndpmFind.substring(0, Math.min(hourEndpmFind.length(), 2));
                String minuteSTI = hourEndpmFind.substring(3, Math.min(hourEndpmFind.length(), 5));


                // The whole hours of the default zone's raw offset are subtracted, with no wrap.
                // Example: "09:00" at +1 gives 480, and "00:30" at +2 gives -90.
                TimeZone zone = birthcal.getTimeZone();
                int hourOfZone = (int) (zone.getRawOffset() / (1000L * 60L * 60L));
                int finalIS = (Integer.parseInt(hourI) - hourOfZone) * 60 + Integer.parseInt(minuteI);
                int finalIE = (Integer.parseInt(hourSTI) - hourOfZone) * 60 + Integer.parseInt(minuteSTI);
                aC.setStartTimeMinsPastMidnight(finalIS);
                aC.setStopTimeMinsPastMidnight(finalIE);


                // The step goal and sleep goal are taken from settings, and the goal type is fixed
                // to steps.
                sC.setCompletedThreshold(settings.getInt("goalStepCount"));
                sC.setType(DataFormat.GoalType.STEPS);
                sC.setSleepSecs(settings.getInt("goalSleepDuration") * 60);


                userConfig.setGoal(sC);
                userConfig.setUser(up);
                userConfig.setAlert(aC);
                // The goal, user and alert are set back on the config object, then saved in one
                // call.
                db.setUserConfig(userConfig);

            }
            catch (Exception e){

                return new String("Exception: " + e.getMessage());
            }

            return params_user_data.toString();
        }



        @Override
        protected void onPostExecute(final String result5) {
            // Dismisses the shared dialog whatever the fetch result, including errors.
            dialog.dismiss();
        }
    }

    public class CreateCloudUserTask extends AsyncTask<String, Void, String> {

        /**
         * Names come from preferences and the email and password from the fields, all captured
         * when the task is constructed.
         */
        final String firstName = AppPreferences.getUserNameFirst();
        final String lastName = AppPreferences.getUserNameLast();
        final String email = etEmail.getText().toString();
        final String password = etPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            // Replaces the dialog field, so this dialog is the one later dismissals act on.
            dialog = newDialogBuilder().setTitle(R.string.new_cloud_login_in).setView(View.inflate(getLatchedActivity(), R.layout.loading_layout,null)).show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AccountChooseNewScreen.this.getContext());
                // Reads the app token that AppTokenFetchTask stores. If none is stored, the bearer
                // is empty.
                String accessToken = preferences.getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", "");


                URL url = new URL(AppConfig.cloudUrl("https://sso.cloud.example/api/users"));

                JSONObject postDataParams = new JSONObject();

                postDataParams.put("email", email);
                postDataParams.put("password", password);
                postDataParams.put("firstname", firstName);
                postDataParams.put("lastname", lastName);


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String type = "Bearer " + accessToken;
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", type);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                // The body is JSON, encoded as UTF-8 bytes, not form data.
                wr.write(postDataParams.toString().getBytes("UTF-8"));
                wr.flush();
                wr.close();
                int responseCode = conn.getResponseCode();

                // Only 201 counts as created; every other status returns "false : " plus the code.
                if (responseCode == 201) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    return String.valueOf(responseCode);

                } else {
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {

                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(final String registerResult) {
            dialog.dismiss();

            // On 201 the AccountTask password is changed, and PasswordLoginTask then signs in to
            // the token service with the typed email and password. Any other result, such as
            // "false : 409" or an "Exception:" string, is shown word for word as the dialog
            // message.
            if (registerResult.equals("201")) {
                change_fp_password();
                new PasswordLoginTask().execute();
            } else {
                newDialogBuilder().setTitle(R.string.signin).setMessage(registerResult).setNegativeButton(R.string.ok,null).show();
            }
        }
    }
}
