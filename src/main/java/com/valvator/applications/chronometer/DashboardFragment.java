/*
 * Drives the home dashboard: rings for today's steps, sleep and overall goal, a half-hourly steps
 * chart with markers, a minute-level sleep bar chart, a latest-workout card and, in one build
 * flavor, heart-rate, altitude, temperature, barometer and UV cards. onResume, sync ends and
 * new-data callbacks all run updateAll, which reads the band Database for today and rebuilds each
 * card in turn. DelayedAnimation schedules ring fills, while RingAnimationManager cycles the
 * ring-center text through Handler-posted fade steps. A chain of AccountTask and AsyncTask calls
 * migrates the account, passing the typed password and tokens along through fields and shared
 * preferences.
 */
package com.valvator.applications.chronometer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.ActivitySlotSummary;
import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.EnvironmentReading;
import com.telnonex.band.SleepConfig;
import com.telnonex.band.SleepRecording;
import com.telnonex.band.SleepSlot;
import com.telnonex.band.SleepSlotSummary;
import com.telnonex.band.SleepSummary;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.band.UvReading;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.HeartRateSample;
import com.telnonex.data.RecordingSpan;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.valvator.applications.chronometer.fragments.AltitudeFragment;
import com.valvator.applications.chronometer.fragments.BarometerFragment;
import com.valvator.applications.chronometer.fragments.HrmSessionFragment;
import com.valvator.applications.chronometer.history.TemperatureChartFragment;
import com.valvator.applications.chronometer.fragments.UvFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the back-stack listener, as the click handler for every card and control wired in
 * onCreateView, and as a band event listener. That listener is added in onResume and removed in
 * onPause or just before the firmware update screen opens.
 */
public class DashboardFragment extends TipScreen implements FragmentManager.OnBackStackChangedListener,
        View.OnClickListener, BandEventListener {

    private LineChart lineGraphSteps;
    private LineChart lineGraphAltitude;
    private TextView textViewAltitude;
    private LineChart lineGraphTemperature;
    private TextView textViewTemperature;
    private BarChart barGraphSleep;
    private TextView xLabelStart, xLabelEnd;
    private ProgressRing ringSteps;
    private ProgressRing ringSleep;
    private ProgressRing ringGoal;
    private LinearLayout progressRingCenter;
    private TextView progressRingCenterText;
    private ImageView progressRingCenterImage;
    private View buttonCreateRecord;
    private View manualEntry;
    /**
     * Highlights drawn on the steps chart. updateStepsGraph clears this list, refills it from its
     * workout, goal and heart-rate markers and hands it to highlightValues. Touch is disabled on
     * that chart, so these are the only highlights it ever shows.
     */
    private ArrayList<Highlight> fixedHighlights = new ArrayList<>();
    /**
     * Set by bandEvent when a sync ends, and read by updateAll to animate the rings instead of
     * jumping to the new values. updateAll clears it before calling updateStepsGraph and
     * updateSleepGraph, so on that path those two methods take their setProgress branch.
     */
    private boolean justSynced;
    /**
     * The day being shown. updateAll sets it to today before calling updateSleepGraph,
     * updateBarometer and updateUV, which all read its year, month and day, so none of them can
     * run before the first updateAll.
     */
    private org.joda.time.LocalDate date;
    /**
     * Workouts whose start lies inside today's activity summary. getFirstWorkoutInRange searches
     * only this array, and the empty initial value makes that search return -1 until
     * updateStepsGraph fills it.
     */
    private ActivitySummary[] workouts = new ActivitySummary[0];
    /**
     * Every stored workout recording, or null when the database holds none. updateWorkout and the
     * workout card click both treat the last element as the workout to show.
     */
    private ActivitySummary[] allWorkouts;
    /**
     * Today's heart-rate sessions with more than five samples, rebuilt by updateStepsGraph and
     * used to place heart-rate markers on the steps chart.
     */
    private ArrayList<RecordingSpan> hrmSessions = new ArrayList<>();
    /**
     * Heart-rate sessions from timestamp 0 up to the end of today. updateHrm and the heart-rate
     * card click both use the last element.
     */
    private List<RecordingSpan> allHrmSessions;

    /**
     * Readings kept by the altitude and temperature updates because their minute is 00 or 30. Each
     * of the two methods reassigns this list when a matching device is found.
     */
    private ArrayList arrayList = new ArrayList();
    /**
     * Raw values of the readings in arrayList, in the same order. They supply the minimum,
     * maximum, average and the latest value shown as text.
     */
    private ArrayList arrayListTemp = new ArrayList();
    /**
     * Forty-eight half-hour slot values built from arrayList, with 0 where a slot has no reading.
     * The list then becomes dataAltitude or dataTemperature.
     */
    private ArrayList FinalarrayList = new ArrayList();

    /**
     * Altitude statistics in display units. Min and max are rounded in meters first and converted
     * to feet afterwards when metric distance is off.
     */
    private Float minValueAltitude,maxValueAltitude;
    private Float averageValueAltitude;

    /**
     * After updateAltitudeGraph this is the same list object as FinalarrayList, so converting its
     * values to feet also changes FinalarrayList in place.
     */
    private List<Float> dataAltitude;


    /**
     * Temperature statistics, rounded in Celsius and converted to Fahrenheit afterwards when
     * metric temperature is off.
     */
    private Float minValueTemperature,maxValueTemperature;
    private Float averageValueTemperature;

    /**
     * After updateTemperatureGraph this is the same list object as FinalarrayList, so the
     * Fahrenheit conversion edits that list in place.
     */
    private List<Float> dataTemperature;


    /**
     * When true, the sleep summary and its time labels use host-local time; when false, they use
     * the recordings' band time zones.
     */
    private boolean isToday = true;
    /**
     * Starts at Integer.MAX_VALUE so the first clamp in updateSleepGraph lands on the last
     * recording. With 3 recordings it becomes 2; with none it drops to -1 and is then raised to 0.
     */
    private int dayRecordingIndex = Integer.MAX_VALUE;
    /**
     * Number of sleep recordings for the shown day, read from the sleep summary in
     * updateSleepGraph.
     */
    private int dayRecordingCount = 0;
    /**
     * Environment readings last fetched for the altitude or temperature chart; each of those
     * methods overwrites it.
     */
    private EnvironmentReading[] sensorsInfo;
    /**
     * Obtained lazily by updateAll along with userRec and profileRec. updateAltitudeGraph and
     * updateTemperatureGraph read this field instead of calling Database.database(), so updateAll
     * must have run before them.
     */
    private Database database;

    /**
     * Left axes of the altitude and temperature charts. Their configure methods capture them and
     * each update sets a new minimum. They stay null in flavors that skip those configure calls,
     * and those flavors never call the update methods either.
     */
    private YAxis yAxisAltitude;
    private YAxis yAxisTemperature;

    /**
     * Starts as the default short time style. configureGraphSleep replaces it with a pattern
     * fitted to the locale and the 12- or 24-hour setting, and updateSleepGraph uses that pattern
     * for the start and end labels.
     */
    private org.joda.time.format.DateTimeFormatter timeFormatter = org.joda.time.format.DateTimeFormat.forStyle("-S");

    /**
     * Kept so displayGPSDialog can avoid showing a second location dialog while one is already up.
     */
    private AlertDialog alertGPSDialog;
    /**
     * Progress dialog that CreateAccountTask shows before its request and dismisses in its
     * onPostExecute.
     */
    private AlertDialog dialog;

    private View root;
    private RelativeLayout getInTouch;
    /**
     * Non-null only while registered. registerReceiverGPS creates it once; onStop unregisters it
     * and sets it back to null, so the next onResume registers a fresh receiver.
     */
    private BroadcastReceiver gpsReceiver;


    /**
     * Bar colors parsed from the theme's graph_bar_colors resource in configureGraphSleep.
     * SleepBarDataSet reads indices 0 to 2, so the resource needs at least three colors.
     */
    private int[] barColors;

    /**
     * Assigned in onResume before checkIfLocationIsTurnedOn reads it at the end of that method.
     */
    private LocationManager locationManager;
    /**
     * The rating dialog while it is showing. reviewDialogClickListener finds its panels through
     * this field, and the dismiss listener sets it back to null.
     */
    private AlertDialog reviewDialog;
    /**
     * The platform's broadcast action for location provider changes. registerReceiverGPS filters
     * on it, and the receiver compares the action again before calling checkGPS.
     */
    private static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";


    private LinearLayout ringLinearLayout;
    private CardView stepsCardView,sleepCardView, hrmCardView,altitudeCardView,temperatureCardView,barometerCardView,uvCardView, workoutCardView;
    private ImageView workoutImage;
    private TextView workoutTitle, workoutTime, workoutSteps, workoutCalories, workoutDistance, workoutDuration;

    /**
     * Created in onCreate on the main thread. onStart and RingAnimationManager post their delayed
     * steps to it, so onCreate must run before either of them.
     */
    private Handler handler;

    /**
     * Owns the center-text cycle; updateCenterText reads its state to decide which text to show.
     */
    private RingAnimationManager animationManager = new RingAnimationManager();
    /**
     * True until the end of the first onResume. While it is true, onStart delays the first ring
     * cycle and updateAll uses progressRingDelay instead of the ring's remaining time. onResume
     * checks Bluetooth and offers the review dialog only on that first pass.
     */
    private boolean firstTime = true;

    /**
     * Non-null while the firmware suggestion dialog is showing, and cleared by its dismiss
     * listener. While set, it blocks a second suggestion and keeps the first onResume from opening
     * the review dialog.
     */
    private AlertDialog firmwareUpdateDialog;
    /**
     * First and last sleep recordings of the shown day, set by updateSleepGraph for the start and
     * end time labels.
     */
    private SleepRecording recordingFirst;
    private SleepRecording recordingLast;
    /**
     * Sleep summary for the shown day, reloaded on every updateSleepGraph call.
     */
    private SleepSummary mRecording;

    /**
     * Static, so they hold the views from the most recent onCreateView. onTipReady shows or hides
     * them as coach tips arrive.
     */
    private static RelativeLayout coachActivityRelativeLayout;
    private static RelativeLayout coachSleepRelativeLayout;

    /**
     * Dial needles whose rotation updateBarometer and updateUV set from the day's readings.
     */
    private ImageView imageViewArrowMaximumBarometer, imageViewArrowLastBarometer, imageViewArrowMinimumBarometer, imageViewArrowUV;
    private TextView textViewBarometer,textViewUv;

    /**
     * One shared runnable that bandEvent and onNewData post with runOnUiThread. This keeps
     * updateAll on the UI thread whatever thread the event comes from.
     */
    private final Runnable updateAllRunnable = new Runnable() {
        @Override
        public void run() {
            updateAll();
        }
    };

    /**
     * Returns a new fragment with no arguments set.
     */
    public static DashboardFragment newInstance(String target) {
        return new DashboardFragment();
    }

    /**
     * Loaded once, when updateAll first obtains the database. getAgeOfUser reads the birth date
     * from profileRec, so the heart-rate zones depend on updateAll having run.
     */
    UserSettings  userRec;
    UserProfile  profileRec;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("onCreate Home", "IsCalled");


        Log.i("uuuuu ", AppPreferences.getUserEmail().toString());
        Log.i("uuuuu1bis ", AppPreferences.getUserAccountType().toString());
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
        // This flag is written true by the success path of submitWithEmail_toCheck and by
        // LoginTokenTask after it stores tokens; here it is only logged.
        Boolean theBool =  prefs.getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false);
        prefs.getInt("countdown", 0);
        Log.i("uuuuu1bis2 ", theBool.toString());

        handler = new Handler();
    }

    /**
     * The password the user typed, saved by submitWithEmail once sign-in succeeds.
     * change_fp_password sends it later, so it must be set before CreateAccountTask finishes.
     */
    private String SavePassToUpdate = "";

    // Asks for the password used to migrate the account to the new cloud
    public void popup_swissconnect()
    {
        // Inflates the email and password form that goes into a styled dialog, with the stored
        // email filled in.
        LayoutInflater inflater2 =  (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater2.inflate(R.layout.fragment_authentication_email, null);

        // The button with id button_noToCloud submits the typed password; the one with id
        // button_yesToCloud dismisses the dialog and opens the forgot-password screen.
        Button autoScreen=(Button) dialogView.findViewById(R.id.button_noToCloud);
        Button autoScreen2=(Button) dialogView.findViewById(R.id.button_yesToCloud);
        TextView autoScreenEmail=(TextView) dialogView.findViewById(R.id.text_emailToCloud);
        EditText autoScreenPass=(EditText) dialogView.findViewById(R.id.cloudToPassword);

        autoScreenEmail.setText(AppPreferences.getUserEmail());



        // Built with setCancelable(false), so back presses and outside taps do not close it; only
        // the two buttons' handlers dismiss it.
        com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog headerDialog = new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(getContext())
                .setIcon(R.drawable.fp)
                .withDialogAnimation(true)
                .setCancelable(false)
                .setTitle(R.string.title_account_data_migrate)
                .setDescription(R.string.description_account_migrate)
                .setHeaderColor(R.color.dialog_header_color)
                .setCustomView(dialogView, 20, 20, 20, 0)
                .build();
        headerDialog.show();
        autoScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stored in the passToSend field, not a local, because CreateAccountTask and
                // LoginTokenTask copy passToSend into their pw fields when they are constructed,
                // later in this chain.
                passToSend = autoScreenPass.getText().toString();
                // Counts characters after trimming: "  abc1234 " has 7 and is rejected with an
                // error dialog, while the form stays open so the user can retry.
                if (passToSend.trim().length() < 8) {
                    newDialogBuilder().setTitle(R.string.dialog_title_error)
                            .setMessage(R.string.error_short_password)
                            .setNegativeButton(R.string.dialog_button_ok, null)
                            .show();

                } else {

                    // Starts the migration chain with the stored email and names. The dialog is
                    // dismissed straight after, before any network result arrives.
                    submitWithEmail_toCheck(AppPreferences.getUserEmail() ,passToSend,     AppPreferences. getUserNameFirst(), AppPreferences.getUserNameLast() ) ;
                    headerDialog.dismiss();
                }
              
            }
        });
        autoScreen2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                headerDialog.dismiss();
                showScreen(new ForgotPasswordFragment());
            }
        });


    }

    private String passToSend = "";

    public void submitWithEmail_toCheck(String em1, String pw1, String fn1 , String ln1)
    {
        Log.i("RESULT ", "TEST MIGRATE");

        // Signs in with the stored email and the fixed generic password string. Success means the
        // old account already uses that password, so migration is marked done. Failure moves on to
        // a sign-in with the password the user typed.
        new AccountTask(this, AccountTask.Operation.SIGNING_IN) {

            @Override
            public void onSuccess() {

                Log.i("RESULT ", "ACCOUNT ALREADY MIGRATE");
                SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
                // commit writes synchronously, so the flag is stored before the message appears.
                prefs.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();

                newDialogBuilder()
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.account_already_update)
                        .setNegativeButton(R.string.dialog_button_ok, null)
                        .show();
            }

            @Override
            public void onError() {
                Log.i("RESULT ", "ACCOUNT NOT MIGRATE YET");

                // Falls through to a sign-in with the typed password. em1, pw1, fn1 and ln1 are
                // the enclosing call's arguments, captured by the anonymous task.
                submitWithEmail(em1,pw1,fn1,ln1);
            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

        }.execute(em1, "GENERIC_PASSWORD_PLACEHOLDER",fn1,ln1);


    }

    public void submitWithEmail(String email, String pw_temp , String first_name, String last_name){


        // Signs in with the password the user typed; the new account is created only after this
        // succeeds.
        new AccountTask(this, AccountTask.Operation.SIGNING_IN) {

            @Override
            public void onSuccess() {

                Log.i("RESULT ", "SUCCES LOGIN ON FP");


                Log.i("RESULT ", AppPreferences. getUserNameFirst());
                Log.i("RESULT ", AppPreferences.getUserNameLast());

               // Saved before CreateAccountTask starts, because that task's onPostExecute calls
               // change_fp_password, which sends this value.
               SavePassToUpdate = pw_temp;

               // Created as an inner instance of this fragment, so it reads passToSend and the
               // stored names here, at construction.
               new DashboardFragment.CreateAccountTask().execute();

            }

            @Override
            public void onError() {
                // Shown when the typed password fails to sign in; the chain stops here and nothing
                // is stored.
                newDialogBuilder()
                            .setTitle(R.string.dialog_title_error)
                            .setMessage(R.string.error_incorrect_email_or_password)
                            .setNegativeButton(R.string.dialog_button_ok, null)
                            .show();
            }

            @Override
            protected void onPreExecute() {
            }

        }.execute(email, pw_temp,first_name,last_name);



    }

    /**
     * Asks the account service to change the password, passing the generic string and the saved
     * typed password to execute in that order. On success it stores the generic string locally and
     * marks the account type NORMAL; on failure it only logs.
     */
    public void change_fp_password()
    {
        new AccountTask(this, AccountTask.Operation.CHANGE_PASSWORD) {

            @Override
            public void onSuccess() {
                AppPreferences.setUserPassword("GENERIC_PASSWORD_PLACEHOLDER");
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                Log.i("RESULT","CHANGE FP TO GENERIC SUCCESS");
            }

            @Override
            public void onError() {
                Log.i("RESULT","CHANGE FP TO GENERIC ERROR");
            }

        }.execute("GENERIC_PASSWORD_PLACEHOLDER", SavePassToUpdate);
    }

    /**
     * Builds a form-urlencoded body from a JSON object. Each key and its value's toString are
     * URL-encoded as UTF-8 and joined as key=value pairs in the order the keys iterator returns
     * them. {"scope":"user profile","n":2} yields scope=user+profile&n=2, since URLEncoder turns a
     * space into +. An empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // The flag puts & only between pairs, never before the first one.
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
     * Exchanges the email and typed password for access and refresh tokens with a password-grant
     * POST. On HTTP 200 it stores both tokens, marks migration done and switches the stored
     * password and account type; onPostExecute then starts FetchProfileTask.
     */
    public class LoginTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Both values are captured when the task object is constructed, so passToSend must already
         * hold the typed password at that point.
         */
        final String em = AppPreferences.getUserEmail();
        final String pw = passToSend;
        @Override
        protected String doInBackground(String... arg0) {
            try {

                URL url = new URL("https://sso.accounts.example/oauth/v2/token");
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("client_id", "CLIENT_ID_PLACEHOLDER");
                postDataParams.put("client_secret", "CLIENT_SECRET_PLACEHOLDER");


                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "password");
                postDataParams.put("username", em);
                postDataParams.put("password", pw);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 15 seconds. A timeout surfaces as an exception and ends up as
                // an "Exception: ..." result.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                // The body is form-encoded, matching the output of getPostDataString.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written and closed before getResponseCode, which completes the
                // request and reads the status.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                // Any status other than 200 skips token storage and returns only the code.
                if (responseCode== HttpURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line="";
                    // Only the first line of the response is read
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    // Parses the first response line as JSON. getString throws JSONException when
                    // either token is missing, and the outer catch turns that into an "Exception:
                    // ..." result before anything is stored.
                    JSONObject jsonObject = new JSONObject(sb.toString());


                    String tkn = jsonObject.getString("access_token");
                    String ref = jsonObject.getString("refresh_token");

                    // Tokens go into default shared preferences under fixed keys; FetchProfileTask
                    // reads the access token back from the same key.
                    SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
                    String TKN = "USER_DEFAULTS_USER_ACCESS_TOKEN_KEY";
                    prefs.edit().putString(TKN, tkn).commit();

                    String REF = "USER_DEFAULTS_USER_REFRESH_TOKEN_KEY";
                    prefs.edit().putString(REF, ref).commit();

                    // Written only after both tokens are stored, so the flag being true implies
                    // the tokens exist.
                    prefs.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();


                    AppPreferences.setUserPassword("GENERIC_PASSWORD_PLACEHOLDER");
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);


                    return String.valueOf(responseCode);

                } else {

                    // Returns a code such as "401". onPostExecute reacts only to "200" and "400",
                    // so other codes and exception strings end the chain without any message.
                    return new String(String.valueOf(responseCode));
                }
            }
            catch(Exception e){return new String("Exception: " + e.getMessage());}



        }


        @Override
        protected void onPostExecute(String result) {

            // result is never null, because every path of doInBackground returns a string.
            if(result.equals("200")) {
                new DashboardFragment.FetchProfileTask().execute();
            }
            if (result.equals("400")) {
                newDialogBuilder()
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.error_incorrect_email_or_password)
                        .setNegativeButton(R.string.dialog_button_ok, null)
                        .show();
            }


        }

        @Override
        protected void onPreExecute() {
        }
    }


    /**
     * Creates the new-cloud account with a JSON POST authorized by the app access token from
     * preferences. On HTTP 201, onPostExecute changes the old account's password and starts
     * LoginTokenTask. On anything else it shows the returned string, such as "false : 409" or
     * "Exception: ...", as the error.
     */
    public class CreateAccountTask extends AsyncTask<String, Void, String> {

        /**
         * Names, email and passToSend are all captured when the task is constructed.
         */
        final String fn = AppPreferences.getUserNameFirst();
        final String ln = AppPreferences.getUserNameLast();
        final String em = AppPreferences.getUserEmail();
        final String pw = passToSend;


        @Override
        protected void onPreExecute() {
            // The spinner dialog is stored in the shared dialog field so onPostExecute can dismiss
            // it.
            View customView = View.inflate(getLatchedActivity(), R.layout.dialog_progress_spinner, null);
            dialog = newDialogBuilder()
                    .setTitle(R.string.title_new_account)
                    .setView(customView)
                    .show();
        }





        @Override
        protected String doInBackground(String... arg0) {

            try {

                SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
                String TKN = "USER_DEFAULTS_APP_ACCESS_TOKEN_KEY";
                // The app token is read from preferences on the background thread; no method in
                // this class writes that key.
                String tkn = prefs.getString(TKN,  "");

                URL url = new URL("https://sso.accounts.example/api/users");

                JSONObject postDataParams = new JSONObject();



                postDataParams.put("email", em);
                postDataParams.put("password", pw);
                postDataParams.put("firstname", fn);
                postDataParams.put("lastname", ln);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String authorizationHeaderValue = "Bearer " + tkn;
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", authorizationHeaderValue);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                // The JSON object is serialized with toString and written as UTF-8 bytes.
                String body = postDataParams.toString();

                wr.write(body.getBytes("UTF-8"));
                wr.flush();
                wr.close();


                int responseCode=conn.getResponseCode();


                // Only 201 counts as created. The first response line is read and discarded.
                if (responseCode==HttpURLConnection.HTTP_CREATED) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line="";
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();
                    return String.valueOf(responseCode); }
                else {
                    return new String("false : "+responseCode);
                }
            }
            catch(Exception e){return new String("Exception: " + e.getMessage());}


        }

        @Override
        protected void onPostExecute(String result) {

            // Dismissed before the result is checked, so the spinner closes on success and failure
            // alike.
            dialog.dismiss();

            if(result.equals("201")) {

                // Switch the old account password to the generic one
                change_fp_password();
                // Log in to the new cloud
                new DashboardFragment.LoginTokenTask().execute();

            } else {
                // The raw result string becomes the message, so errors appear as "false : <code>"
                // or "Exception: <message>".
                newDialogBuilder()
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(result)
                        .setNegativeButton(R.string.dialog_button_ok, null)
                        .show();
            }
        }
    }

    /**
     * Fetches the signed-in user's profile with the access token that LoginTokenTask stored, and
     * saves its uuid under kAccountUUID. onPostExecute does nothing, so that preference is the
     * task's only effect.
     */
    public class FetchProfileTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            try {


                SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
                String TKN = "USER_DEFAULTS_USER_ACCESS_TOKEN_KEY";
                String tkn = prefs.getString(TKN,  "");

                URL url = new URL("https://sso.accounts.example/api/users/me/profile");

                // An empty object that is only logged; the GET sends no body.
                JSONObject postDataParams = new JSONObject();

                Log.e("params_user_data",postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String authorizationHeaderValue = "Bearer " + tkn;
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", authorizationHeaderValue);




                // getResponseCode sends the GET and reads the status.
                int responseCode2=conn.getResponseCode();

                Log.e("params_responseCode",String.valueOf(responseCode2));

                if (responseCode2==HttpURLConnection.HTTP_OK) {
                    BufferedReader in=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    JSONObject jsonObject = new JSONObject(sb.toString());
                    // getString throws JSONException when uuid is absent; the result is then an
                    // "Exception: ..." string and no uuid is stored.
                    String uuuuu = jsonObject.getString("uuid");
                    Log.e("uuid",uuuuu);

                    prefs.edit().putString("kAccountUUID", uuuuu).commit();

                    return sb.toString();

                } else {

                    Log.e("error get user data",String.valueOf(responseCode2));

                    return new String("false : "+responseCode2);
                }

            }
            catch(Exception e){return new String("Exception: " + e.getMessage());}


        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }


    /**
     * Stops receiving back-stack changes once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(this);

    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Display height in pixels. The ring area gets 2/5 and most cards 1/3, so a 1920-pixel
        // display gives a 768-pixel ring area and 640-pixel cards.
        int height = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        ringLinearLayout = root.findViewById(R.id.linear_ring);
        setHeightPercentLinearLayout(ringLinearLayout, height*2/5);

        stepsCardView = root.findViewById(R.id.cardViewSteps);
        stepsCardView.setOnClickListener(this);
        setHeightPercentCardView(stepsCardView, height/3);


        // Coach panels start hidden; onTipReady shows them only when a tip has content.
        coachActivityRelativeLayout = root.findViewById(R.id.relative_get_active);
        coachActivityRelativeLayout.setVisibility(View.GONE);
        coachActivityRelativeLayout.setOnClickListener(this);

        coachSleepRelativeLayout = root.findViewById(R.id.relative_track_sleep);
        coachSleepRelativeLayout.setVisibility(View.GONE);
        coachSleepRelativeLayout.setOnClickListener(this);

        sleepCardView = root.findViewById(R.id.cardViewSleep);
        sleepCardView.setOnClickListener(this);
        setHeightPercentCardView(sleepCardView, height/3);

        workoutCardView = root.findViewById(R.id.cardViewWorkout);
        workoutCardView.setOnClickListener(this);
        workoutImage = root.findViewById(R.id.workoutImage);
        workoutTitle = root.findViewById(R.id.workoutTitle);
        workoutTime = root.findViewById(R.id.workoutTime);
        workoutSteps = root.findViewById(R.id.workoutSteps);
        workoutDistance = root.findViewById(R.id.workoutDistance);
        workoutDuration = root.findViewById(R.id.workoutDuration);
        workoutCalories = root.findViewById(R.id.workoutCalories);



        hrmCardView = root.findViewById(R.id.cardViewHrm);
        hrmCardView.setOnClickListener(this);

        altitudeCardView = root.findViewById(R.id.cardViewAltitude);
        altitudeCardView.setOnClickListener(this);
        setHeightPercentCardView(altitudeCardView, height/3);

        temperatureCardView = root.findViewById(R.id.cardViewTemperature);
        temperatureCardView.setOnClickListener(this);
        setHeightPercentCardView(temperatureCardView, height/3);

        barometerCardView = root.findViewById(R.id.cardViewBarometer);
        barometerCardView.setOnClickListener(this);
        setHeightPercentCardView(barometerCardView, height/3);

        uvCardView = root.findViewById(R.id.cardViewUV);
        uvCardView.setOnClickListener(this);
        setHeightPercentCardView(uvCardView, height/3);

        getInTouch = root.findViewById(R.id.relative_get_touch);
        getInTouch.setOnClickListener(this);

        ringLinearLayout.setOnClickListener(this);

        ringSteps = root.findViewById(R.id.ringSteps);
        ringSleep = root.findViewById(R.id.ringSleep);
        ringGoal = root.findViewById(R.id.ringGoal);

        progressRingCenter = root.findViewById(R.id.lnear_text_ring);
        progressRingCenterText = root.findViewById(R.id.progress_ring_center_text);
        progressRingCenterImage = root.findViewById(R.id.progress_ring_center_image);

        lineGraphSteps = root.findViewById(R.id.lineGraphSteps);

        lineGraphAltitude = root.findViewById(R.id.lineGraphAltitude);
        textViewAltitude = root.findViewById(R.id.textViewAltitude);

        lineGraphTemperature = root.findViewById(R.id.lineGraphTemperature);
        textViewTemperature = root.findViewById(R.id.textViewTemperature);

        barGraphSleep = root.findViewById(R.id.barSleepGraph);
        xLabelStart = root.findViewById(R.id.dashboard_x_label_start);
        xLabelEnd = root.findViewById(R.id.dashboard_x_label_end);
        buttonCreateRecord = root.findViewById(R.id.button_create_record);
        manualEntry = root.findViewById(R.id.created_record_manually);
        // INVISIBLE rather than GONE keeps the button's space in the layout. updateSleepGraph
        // makes it visible only for a day with no sleep recordings.
        buttonCreateRecord.setVisibility(View.INVISIBLE);
        buttonCreateRecord.setOnClickListener(this);

        // Both day arrows route to onClick, where prev_day opens today's recording detail.
        root.findViewById(R.id.next_day).setOnClickListener(this);
        root.findViewById(R.id.prev_day).setOnClickListener(this);


        imageViewArrowMinimumBarometer = root.findViewById(R.id.imageViewArrowMinimumBarometer);
        imageViewArrowLastBarometer = root.findViewById(R.id.imageViewArrowLastBarometer);
        imageViewArrowMaximumBarometer = root.findViewById(R.id.imageViewArrowMaximumBarometer);
        textViewBarometer = root.findViewById(R.id.textViewBarometer);
        imageViewArrowUV = root.findViewById(R.id.imageViewArrowUV);
        textViewUv = root.findViewById(R.id.textViewUV);

        // Steps and sleep charts exist in every flavor. The altitude and temperature charts are
        // configured only in the one flavor whose updateAll also updates them.
        configureGraphSteps();

        configureGraphSleep();

        if(BuildConfig.FLAVOR.equals("alpinerX")) {

            configureGraphAltitude();


            configureGraphTemperature();
        }
        else if(BuildConfig.FLAVOR.equals("newFc"))
        {
            ImageView image =root.findViewById(R.id.moveImageView);
            image.setImageResource(R.drawable.activity_steps_nfc);

            ImageView image2 =root.findViewById(R.id.sleepImageView);
            image2.setImageResource(R.drawable.activity_sleep_nfc);

            ImageView image3 =root.findViewById(R.id.workoutStepsImage);
            image3.setImageResource(R.drawable.activity_workout_nfc2);

            ImageView image4 =root.findViewById(R.id.sleepCardImage);
            image4.setImageResource(R.drawable.sleep_card_image_nfc);

            ImageView image5 =root.findViewById(R.id.detailStepsImage);
            image5.setImageResource(R.drawable.detail_steps_image_nfc);

            ImageView image6 =root.findViewById(R.id.workoutCaloriesImage);
            image6.setImageResource(R.drawable.workout_calories_nfc);

            hrmCardView.setVisibility(View.GONE);
            altitudeCardView.setVisibility(View.GONE);
            temperatureCardView.setVisibility(View.GONE);
            barometerCardView.setVisibility(View.GONE);
            uvCardView.setVisibility(View.GONE);

            getInTouch.setVisibility(View.GONE);

        }

        return root;
    }

    /**
     * Turns the steps chart into a static picture: no axes, legend, description or touch, a y axis
     * starting at 0, and a StepsMarkerView that draws icons at the highlights updateStepsGraph
     * sets.
     */
    private void configureGraphSteps() {

        YAxis leftAxis = lineGraphSteps.getAxisLeft();

        YAxis rightAxis = lineGraphSteps.getAxisRight();
        rightAxis.setEnabled(false);

        lineGraphSteps.getAxisLeft().setEnabled(false);

        lineGraphSteps.getDescription().setEnabled(false);

        // Keeps the filled curve anchored at 0 even when every slot has few steps.
        leftAxis.setAxisMinimum(0f);

        XAxis xAxis = lineGraphSteps.getXAxis();
        xAxis.setEnabled(false);

        lineGraphSteps.setTouchEnabled(false);
        lineGraphSteps.setDragEnabled(false);
        lineGraphSteps.setScaleEnabled(false);
        lineGraphSteps.setDoubleTapToZoomEnabled(false);
        lineGraphSteps.setDrawGridBackground(false);
        lineGraphSteps.setBorderColor(Color.rgb(128,128,128));

        lineGraphSteps.getLegend().setEnabled(false);

        // StepsMarkerView inflates steps_graph_marker_activity whatever layout id it is given.
        StepsMarkerView mv = new StepsMarkerView(this.getContext(), R.layout.steps_graph_marker);
        lineGraphSteps.setMarker(mv);

    }

    /**
     * Stores the left axis so updateAltitudeGraph can set its minimum on each update; unlike the
     * steps chart, this axis stays enabled.
     */
    private void configureGraphAltitude() {
        yAxisAltitude = lineGraphAltitude.getAxisLeft();

        YAxis rightAxis = lineGraphAltitude.getAxisRight();
        rightAxis.setEnabled(false);

        lineGraphAltitude.getDescription().setEnabled(false);


        XAxis xAxis = lineGraphAltitude.getXAxis();
        xAxis.setEnabled(false);

        lineGraphAltitude.setTouchEnabled(false);
        lineGraphAltitude.setDragEnabled(false);
        lineGraphAltitude.setScaleEnabled(false);
        lineGraphAltitude.setDoubleTapToZoomEnabled(false);
        lineGraphAltitude.setDrawGridBackground(false);
        lineGraphAltitude.setBorderColor(Color.rgb(128,128,128));


        lineGraphAltitude.getLegend().setEnabled(false);

    }

    /**
     * Same setup as the altitude chart, keeping the left axis for updateTemperatureGraph to
     * adjust.
     */
    private void configureGraphTemperature() {
        yAxisTemperature = lineGraphTemperature.getAxisLeft();

        YAxis rightAxis = lineGraphTemperature.getAxisRight();
        rightAxis.setEnabled(false);

        lineGraphTemperature.getDescription().setEnabled(false);


        XAxis xAxis = lineGraphTemperature.getXAxis();
        xAxis.setEnabled(false);

        lineGraphTemperature.setTouchEnabled(false);
        lineGraphTemperature.setDragEnabled(false);
        lineGraphTemperature.setScaleEnabled(false);
        lineGraphTemperature.setDoubleTapToZoomEnabled(false);
        lineGraphTemperature.setDrawGridBackground(false);

        lineGraphTemperature.setBorderColor(Color.rgb(128,128,128));
        lineGraphTemperature.getLegend().setEnabled(false);

    }

    /**
     * Prepares the sleep bar chart: a localized 12- or 24-hour time format for the start and end
     * labels, bar colors from the theme, a fixed y range, no axes or touch, and a custom marker
     * that draws dashed vertical lines for typed highlights.
     */
    private void configureGraphSleep() {
        // "Hm" or "hma" is a skeleton that getBestDateTimePattern expands into the locale's own
        // field order and separators.
        String pattern = WatchHelper.is24HourFormat(getLatchedActivity()) ? "Hm" : "hma";
        timeFormatter = org.joda.time.format.DateTimeFormat.forPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern));

        // The typed array must be recycled after reading, which happens right after the colors are
        // parsed.
        TypedArray typedArray = getLatchedActivity().obtainStyledAttributes(new int[]{R.attr.graph_bar_colors, R.attr.graph_bar_rim_color});
        int chartColorsId = typedArray.getResourceId(0, 0);
        barColors = WatchHelper.parseColorsFromResource(chartColorsId, getLatchedActivity());
        typedArray.recycle();

        // The y range is fixed at 0 to 3, so taller bars would be clipped. SleepBarDataSet colors
        // bars by the same 1, 2 and 3 thresholds.
        barGraphSleep.getAxisLeft().setAxisMinimum(0);
        barGraphSleep.getAxisLeft().setAxisMaximum(3);
        barGraphSleep.setTouchEnabled(false);
        barGraphSleep.setDragEnabled(false);
        barGraphSleep.setScaleEnabled(false);
        barGraphSleep.setDoubleTapToZoomEnabled(true);
        barGraphSleep.setDrawGridBackground(false);
        barGraphSleep.getXAxis().setEnabled(false);
        barGraphSleep.getAxisLeft().setEnabled(false);
        barGraphSleep.getAxisRight().setEnabled(false);
        barGraphSleep.getLegend().setEnabled(false);
        barGraphSleep.getDescription().setEnabled(false);

        barGraphSleep.setBorderColor(Color.rgb(128,128,128));

        // The marker reacts only to TypedHighlight. ALARM shows the alarm icon with a dashed line
        // below it; RECORDING_START and RECORDING_END show only a dashed line nudged 1 dp left or
        // right; any other highlight draws nothing extra.
        barGraphSleep.setMarkerView(new MarkerView(getLatchedActivity(), R.layout.sleep_graph_marker) {

            private MPPointF mOffset;
            LinearGradient gradient = null;
            Paint linePaint = null;
            boolean drawDashedLine = false;
            boolean drawIcon = false;
            float xOffset = 0;

            @Override
            public void refreshContent(Entry e, Highlight highlight) {
                final View showing = findViewById(R.id.alarmTimeMarker);

                // The flags set here are read by draw, which the chart calls right after
                // refreshContent for the same highlight.
                if (highlight instanceof TypedHighlight) {
                    TypedHighlight h = (TypedHighlight) highlight;
                    switch (h.type) {
                        case ALARM:
                            showing.setVisibility(View.VISIBLE);
                            drawDashedLine = true;
                            xOffset = 0;
                            drawIcon = true;
                            break;
                        case RECORDING_END:
                        case RECORDING_START:
                            showing.setVisibility(View.INVISIBLE);
                            drawDashedLine = true;
                            xOffset = h.type == HighlightType.RECORDING_START ? -Utils.convertDpToPixel(1) : Utils.convertDpToPixel(1);
                            drawIcon = false;
                            break;
                        default:
                            // Any new HighlightType needs a case here, or drawing its marker
                            // throws.
                            throw new AssertionError("Unhandled type: " + h.type);
                    }
                } else {
                    showing.setVisibility(View.INVISIBLE);
                    drawDashedLine = false;
                    xOffset = 0;
                    drawIcon = false;
                }
            }


            @Override
            public MPPointF getOffset() {
                // Cached after the first call, so the offset keeps the marker width from that
                // moment. The huge negative y pushes the marker to the chart's top edge once the
                // chart library keeps it inside the chart.
                if(mOffset == null) {
                    mOffset = new MPPointF(-(getWidth() / 2), -999999);
                }

                return mOffset;
            }

            @Override
            public void draw(Canvas canvas, float posx, float posy) {
                super.draw(canvas, posx, posy);

                // The shift applies only to the dashed line; super.draw has already placed the
                // marker view.
                posx += xOffset;
                if(drawDashedLine) {
                    // The paint is built once: a 4-pixel stroke, dashes 4 dp long, and gaps half
                    // that length but at least 3 pixels. At density 2 the pattern is 8 pixels on,
                    // 4 off.
                    if(linePaint == null) {
                        linePaint = new Paint();
                        linePaint.setStyle(Paint.Style.STROKE);
                        linePaint.setStrokeWidth(4);
                        float dashWidth = Utils.convertDpToPixel(4);
                        DashPathEffect dashPathEffect = new DashPathEffect(new float[] { dashWidth, Math.max(3, dashWidth / 2) }, 0);
                        linePaint.setPathEffect(dashPathEffect);
                    }

                    // The gradient runs from the marker's bottom to the canvas bottom. It is
                    // created once, so it keeps the sizes from the first draw.
                    if(gradient == null) {
                        float y1 = getHeight();
                        float y2 = canvas.getHeight();
                        gradient = new LinearGradient(0, y1, 0, y2, getResources().getIntArray(R.array.reminder_line_colors), null, Shader.TileMode.CLAMP);
                        linePaint.setShader(gradient);
                    }

                    // With an icon the line starts under the marker view, otherwise at the top of
                    // the canvas. It ends at the pixel y of value 0, the baseline of the bars.
                    canvas.drawLine(posx, drawIcon ? getHeight() : 0f, posx, (float) barGraphSleep.getPixelForValues(0, 0, YAxis.AxisDependency.LEFT).y, linePaint);
                }
            }
        });
    }


    /**
     * Sets an absolute height of i pixels; callers pass a share of the display height they have
     * already computed.
     */
    private void setHeightPercentLinearLayout(LinearLayout ringLinearLayout, int i) {

        ViewGroup.LayoutParams params = ringLinearLayout.getLayoutParams();
        params.height = i;
        ringLinearLayout.setLayoutParams(params);

    }

    /**
     * Same absolute pixel-height setter, for a RelativeLayout.
     */
    private void setHeightPercentRelativeLayout(RelativeLayout coachActivityRelativeLayout, int i) {

        ViewGroup.LayoutParams params = coachActivityRelativeLayout.getLayoutParams();
        params.height = i;
        coachActivityRelativeLayout.setLayoutParams(params);

    }

    /**
     * Used for every card sized in onCreateView; i is in pixels.
     */
    private void setHeightPercentCardView(CardView stepsCardView, int i) {

        ViewGroup.LayoutParams params = stepsCardView.getLayoutParams();
        params.height = i;
        stepsCardView.setLayoutParams(params);

    }

    /**
     * Shows or hides the move and sleep coach panels from a tip. Empty content hides the panel;
     * otherwise the panel is shown with the content and a fixed title string from resources.
     */
    @Override
    public void onTipReady(TipType type, String titleText, String content, String... getstartedButtonText) {
        if(type == TipType.move_tip){
            TextView textView;

            // isEmpty on a null content would throw, so callers must pass at least an empty
            // string.
            if(content.isEmpty()){
                if(coachActivityRelativeLayout.getVisibility() == View.VISIBLE){
                    coachActivityRelativeLayout.setVisibility(View.GONE);
                }
            }
            else {
                if (coachActivityRelativeLayout.getVisibility() == View.GONE) {
                    coachActivityRelativeLayout.setVisibility(View.VISIBLE);
                }

                textView = root.findViewById(R.id.textViewCoachActivity);
                textView.setText(content);
                textView = root.findViewById(R.id.textViewGetActive);
                textView.setText(getContext().getResources().getString(R.string.tip_step_title));
            }

        } else if(type == TipType.sleep_tip){
            TextView textView;
            if(content.isEmpty()){
                if(coachSleepRelativeLayout.getVisibility() == View.VISIBLE){
                    coachSleepRelativeLayout.setVisibility(View.GONE);
                }
            }
            else {
                if (coachSleepRelativeLayout.getVisibility() == View.GONE) {
                    coachSleepRelativeLayout.setVisibility(View.VISIBLE);
                }

                textView = root.findViewById(R.id.textViewCoachSleep);
                textView.setText(content);
                textView = root.findViewById(R.id.textViewTrackSleep);
                textView.setText(getContext().getResources().getString(R.string.sleep_coach_title));
            }


        }

        // Runs after either tip type. For these seven default languages the move panel is always
        // hidden, even right after a move tip made it visible.
        if (Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("th").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ar").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("hi").getLanguage())) {
            ((RelativeLayout) root.findViewById(R.id.relative_get_active)).setVisibility(View.GONE);
        }

    }

    /**
     * When the ring cycle is enabled, the first start waits 3.5 seconds before cycling and later
     * starts resume at once. firstTime is still true on the first start because onResume, which
     * clears it, runs after onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.i("onStart", "IsCalled");



        if (AppPreferences.isHomeViewCycleEnabled()) {
            if (firstTime) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animationManager.startAnimating();
                    }
                }, 3500);
            } else
                animationManager.startAnimating();
        }
    }

    /**
     * Syncs the bottom bar, registers for location changes and band events, refreshes every card
     * and runs the first-time checks. The order matters: the review check near the end reads
     * firmwareUpdateDialog, which the firmware check just before may have set.
     */
    @Override
    public void onResume() {
        super.onResume();

            // Checks the home tab and sets the home drawable for this flavor, but only when the
            // tab is not already checked.
            if (BottomBarFragment.homeButton != null && !BottomBarFragment.homeButton.isChecked()) {
                BottomBarFragment.homeButton.setChecked(true);
                Log.d("onResume Home", "FragmentBottom.homeButton is OK");
                switch (BuildConfig.FLAVOR) {
                    case "hybrid":
                        BottomBarFragment.homeButton.setBackgroundResource(R.drawable.tab_home);
                        break;
                    case "alpinerX":
                        BottomBarFragment.homeButton.setBackgroundResource(R.drawable.tab_home_alpiner_x);
                        break;
                    default:
                        BottomBarFragment.homeButton.setBackgroundResource(R.drawable.tab_home_fp);

                }

            }

            // Unchecks the extras tab; all three flavor cases set the same drawable.
            if (BottomBarFragment.extrasButton != null && BottomBarFragment.extrasButton.isChecked()) {
                BottomBarFragment.extrasButton.setChecked(false);
                Log.d("onResume Home", "FragmentBottom.extrasButton is OK");
                switch (BuildConfig.FLAVOR) {
                    case "hybrid":
                        BottomBarFragment.extrasButton.setBackgroundResource(R.drawable.tab_more_hybrid_background_selected);
                        break;
                    case "alpinerX":
                        BottomBarFragment.extrasButton.setBackgroundResource(R.drawable.tab_more_hybrid_background_selected);
                        break;
                    default:
                        BottomBarFragment.extrasButton.setBackgroundResource(R.drawable.tab_more_hybrid_background_selected);


                }
            }

        // Must be assigned before checkIfLocationIsTurnedOn runs at the end of this method.
        locationManager =(LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        registerReceiverGPS();

            // Paired with removeBandEventListener in onPause, so band events arrive only while the
            // fragment is resumed.
            BandEventDispatcher.addBandEventListener(this);
        // The title is set only when the fragment's view is not hosted directly in a ViewPager;
        // the check compares the parent's class name.
        String ClassName = getView().getParent().getClass().getName();
        Log.i("XXClassName", ClassName);
            if (!ClassName.equals("android.support.v4.view.ViewPager")) {
                setTitle(getText(R.string.title_steps));
            }

            setBackButtonVisible(false);

            // Rebuilds every card before the first-time checks, which may open dialogs.
            updateAll();

            // Bluetooth support and on/off checks run only on the first resume.
            if (firstTime) {
                if (checkForBluetoothSupport()) {
                    checkForBluetoothOff();
                }


            }

            // runOnUiThread runs its runnable immediately when already on the UI thread. Any
            // firmware dialog therefore already exists when the review check below reads
            // firmwareUpdateDialog.
            checkForAvailableFirmwareUpdatesAndNotifyUser();

        // Coach items are fetched off the UI thread; exceptions are printed and dropped.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppPreferences.setShowSleepTip(!AppPreferences.getShowSleepTipFirst());
                    fetchCoachItem(TipType.sleep_tip, false);
                    fetchCoachItem(TipType.move_tip, false);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }.start();



            // The review request is considered only on the first resume, and only when no firmware
            // dialog is showing and Bluetooth is on.
            if(firstTime){
                if(firmwareUpdateDialog == null && bluetoothEnabled()){
                    checkAndMaybeDisplayReviewRequestDialog();
                }
            }
            firstTime = false;

        // Shows the location dialog when the GPS provider is off and closes it when it is on.
        checkIfLocationIsTurnedOn();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops band events while paused, so updateAll is not posted for a hidden dashboard.
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the center cycle and unregisters the GPS receiver. Setting the field to null lets
        // registerReceiverGPS register again on the next resume.
        animationManager.stopAnimating();
        if(gpsReceiver != null)
        {
            getActivity().unregisterReceiver(gpsReceiver);
            gpsReceiver = null;
        }

    }

    /** Shows the back button while fragments are on the back stack. */
    @Override
    public void onBackStackChanged() {
        // getFragmentManager returns null once the fragment is detached, hence the check.
        FragmentManager fm = getFragmentManager();
        if (fm !=  null) {
            setBackButtonVisible(fm.getBackStackEntryCount() > 0);
        }
    }

    /**
     * The ring animation most recently scheduled by updateAll. It is kept so later calls can
     * cancel it, or see that an equal one has already started.
     */
    private DelayedAnimation delayedAnimation;

    /**
     * Main refresh routine, called from onResume and after a sync or new data.
     */
    private void updateAll() {
        // Database, user config and profile are fetched once and reused; later calls only re-read
        // the goal and today's totals.
        if (database == null) {
            database = Database.database();
            userRec =  database.userConfig();
            profileRec = userRec.user();
        }

        SleepConfig goal = database.userConfig().goal();
        // completedThreshold serves as the steps goal, and sleepSecs as the sleep goal in seconds.
        int goalSteps = goal.completedThreshold();
        int goalSleep = goal.sleepSecs();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        // Today's totals use the host's local time. updateSleepGraph chooses its own time mode
        // from isToday.
        ActivitySummary2 activitySummary = database.activitySummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL);
        int steps = activitySummary.totalSteps();
        int sleep = database.sleepSummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES).totalSleepTimeSecs();

        // Fill fractions for the rings. 6000 of 10000 steps is 0.6, 25200 of 28800 sleep seconds
        // is 0.875, and the overall value is 0.7375. A zero goal gives float infinity or NaN here
        // rather than an exception.
        float floatSteps = (float) steps / goalSteps;
        float floatSleep = (float) sleep / goalSleep;
        float floatOverall = (floatSteps + floatSleep) / 2;

        // Multiplying by 1000 before integer division gives tenths of a percent: 6000 * 1000 /
        // 10000 = 600. The product stays within int range up to 2,147,483 steps.
        int milliSteps = steps * 1000;
        double percentSteps = 0;

        try {
            // A zero steps goal throws ArithmeticException, which is caught here and leaves
            // percentSteps at 0.
            percentSteps = milliSteps / goalSteps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        int stepPercentage = 0;
        int sleepPercentage = 0;

        try {
            // 600 / 10 gives 60 percent for the center and overall text.
            stepPercentage = (int) (percentSteps/10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Integer percent, so 25200 * 100 / 28800 = 87. A zero sleep goal throws and leaves 0.
            sleepPercentage = (sleep*100)/goalSleep;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Average of the two integer percents: (60 + 87) / 2 = 73.
        int overallPercent = (stepPercentage + sleepPercentage) / 2;

        // Delay before the next ring animation. On later calls it is the steps ring's remaining
        // animation time; on the first call it is the stored progressRingDelay.
        long ringsuntilfinishedBefore;

        boolean newAnimation = true;

        if (!firstTime) {
            // The steps ring is the only one checked for a running animation; the other two rings
            // are assumed to follow it.
            ringsuntilfinishedBefore = ringSteps.remainingAnimationMillis();

            // While a ring is still animating, a pending DelayedAnimation is cancelled and
            // replaced if it has not started yet or its targets differ by more than 0.01. The
            // replacement is delayed until the current animation ends. An already started one with
            // the same targets is kept.
            if (ringsuntilfinishedBefore > 0) {
                if (delayedAnimation != null) {
                    if (!delayedAnimation.started || delayedAnimation.isDifferent(floatSteps, floatSleep, floatOverall)) {
                        delayedAnimation.cancel();
                    } else {
                        newAnimation = false;
                    }
                }
            } else {
                // When no animation is running, a sync animates the rings at once; otherwise they
                // jump straight to the new values. In both cases any pending delayed animation is
                // cancelled.
                if (justSynced) {
                    ringSteps.animateProgress(floatSteps);
                    ringSleep.animateProgress(floatSleep);
                    ringGoal.animateProgress(floatOverall);

                    if (delayedAnimation != null) {
                        delayedAnimation.cancel();
                    }
                } else {
                    ringSteps.cancelAnimation();
                    ringSleep.cancelAnimation();
                    ringGoal.cancelAnimation();

                    ringSteps.setProgress(floatSteps);
                    ringSleep.setProgress(floatSleep);
                    ringGoal.setProgress(floatOverall);

                    if (delayedAnimation != null) {
                        delayedAnimation.cancel();
                    }

                }

                // The rings were already updated directly, so no delayed animation is scheduled.
                newAnimation = false;
            }
        } else {
            ringsuntilfinishedBefore = AppPreferences.progressRingDelay();
        }

        // Cleared before the graph updates below, so they set their rings without animating.
        justSynced = false;

        if (newAnimation) {
            delayedAnimation = new DelayedAnimation(floatSteps, floatSleep, floatOverall);
            // A fresh Handler on the calling thread posts the ring animation after the computed
            // delay; every caller of updateAll runs on the UI thread.
            new Handler().postDelayed(delayedAnimation, ringsuntilfinishedBefore);
        }

        // Must be set before updateSleepGraph, updateBarometer and updateUV, which all read it.
        date = org.joda.time.LocalDate.now();

        updateCenterText(steps, sleep, overallPercent);
        updateStepsGraph(goalSteps, floatSteps, percentSteps, activitySummary);
        updateSleepGraph(goalSleep);

        updateWorkout();

       // The heart-rate, altitude, temperature, barometer and UV cards update only in the flavor
       // that configured their charts. updateHrm relies on updateStepsGraph having loaded
       // allHrmSessions earlier in this method.
       if(BuildConfig.FLAVOR.equals("alpinerX")) {
            updateHrm();
            updateAltitudeGraph(today);
            updateTemperatureGraph(today);
            updateBarometer();
           updateUV();
        }
    }

    /*
    Sets the center text without animation
     */
    private void updateCenterText() {
        // Re-reads today's totals so the FADE_IN step of RingAnimationManager can refresh the text
        // without a full updateAll. The percentages here divide directly: 6000 steps of a 10000
        // goal give 6000 * 100 / 10000 = 60.
        Database database = Database.database();
        SleepConfig goal = database.userConfig().goal();
        int goalSteps = goal.completedThreshold();
        int goalSleep = goal.sleepSecs();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        ActivitySummary2 activitySummary = database.activitySummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL);
        int steps = activitySummary.totalSteps();
        int sleep = database.sleepSummaryForYearMonthDay(year, month, day, DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES).totalSleepTimeSecs();

        int stepPercentage = 0;
        int sleepPercentage = 0;

        try {
            // A zero goal throws ArithmeticException, which is caught here so the percent stays 0.
            stepPercentage = steps * 100 / goalSteps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sleepPercentage = sleep * 100 / goalSleep;
        } catch (Exception e) {
            e.printStackTrace();
        }

        int overallPercent = (stepPercentage + sleepPercentage) / 2;

        updateCenterText(steps, sleep, overallPercent);
    }

    /**
     * Fills the ring-center text for the manager's current state. STEPS shows three lines with the
     * locale-formatted count, SLEEP shows hours and minutes, GOAL shows the overall percent, and
     * NONE shows a fixed tag. The center icon changes only in two flavors.
     */
    private void updateCenterText(int steps, int sleep, int overallPercent) {
        TextView centerText = progressRingCenterText;
        ImageView centerIcon = progressRingCenterImage;

        switch (animationManager.state()) {
            case STEPS:
                String stpz = getString(R.string.ring_cycle_steps);
                // NumberFormat uses the default locale, so 12345 appears as 12,345 or 12.345
                // depending on it.
                String stpzCount = NumberFormat.getInstance().format(steps);
                String stpzTitle = getString(R.string.steps_title_uppercase);

                centerText.setText(stpz + "\n" + stpzCount + "\n" + stpzTitle);
                if(BuildConfig.FLAVOR.equals("hybrid")) {
                    centerIcon.setBackgroundResource(R.drawable.center_info_steps_hybrid);
                } else if(BuildConfig.FLAVOR.equals("alpinerX")) {
                    centerIcon.setBackgroundResource(R.drawable.center_info_steps_alpiner_x);
                }
                break;
            case SLEEP:
                String slp = getString(R.string.title_sleep);
                String timePeriod = WatchHelper.formatDurationSecondsAsHoursColonMinutes(sleep);
                centerText.setText(slp + "\n" + timePeriod);
                if(BuildConfig.FLAVOR.equals("hybrid")) {
                    centerIcon.setBackgroundResource(R.drawable.center_info_sleep_hybrid);
                }
                else if (BuildConfig.FLAVOR.equals("alpinerX")) {
                    centerIcon.setBackgroundResource(R.drawable.center_info_sleep_alpiner_x);
                }
                break;
            case GOAL:
                String gal = getString(R.string.goal);
                String overallPerc = getString(R.string.activity_percent, overallPercent);
                centerText.setText(gal + "\n" + overallPerc);
                if(BuildConfig.FLAVOR.equals("hybrid")) {
                    centerIcon.setBackgroundResource(R.drawable.center_info_goal_hybrid);
                } else if (BuildConfig.FLAVOR.equals("alpinerX")) {
                    centerIcon.setBackgroundResource(R.drawable.center_info_goal_alpiner_x);
                }
                break;
            // NONE leaves the center icon untouched, so it keeps whatever the previous state set.
            case NONE:
                centerText.setText(R.string.ring_none_tag);
                break;
            // Unreachable while CenterState has these four values; a new value needs its own case.
            default:
                throw new AssertionError("Got unexpected state " + animationManager.state());
        }
    }

    /**
     * Rebuilds the steps chart for today: the small top ring with its percent label, one point per
     * half-hour slot, and highlights for workouts, the slot where the goal is first reached, and
     * heart-rate sessions. It also refreshes workouts, allWorkouts, hrmSessions and
     * allHrmSessions, which updateWorkout, updateHrm and onClick read afterwards.
     */
    private void updateStepsGraph(int goalSteps, float floatSteps, double percentSteps, ActivitySummary2 activitySummary) {
        // Steps Chart
        ProgressRing ringSteps = root.findViewById(R.id.progress_ring_top);
        TextView textViewRingSteps = root.findViewById(R.id.circle_progress_top_text);


        // percentSteps holds tenths of a percent, so 600 rounds to a 60% label.
        int label = (int) Math.round(percentSteps / 10);
        String stepspercentLabel = getString(R.string.activity_percent, label);

        textViewRingSteps.setText(stepspercentLabel);

        // updateAll clears justSynced first, so calls from there take the setProgress branch.
        // Clearing it here also stops updateSleepGraph from animating.
        if (justSynced) {
            ringSteps.animateProgress(floatSteps);
            justSynced = false;
        } else {

            ringSteps.setProgress(floatSteps);
        }

        ArrayList<Entry> values = new ArrayList<>();
        LinkedList<Highlight> activityHighlights = new LinkedList<>();

        // Steps: data
        ActivitySlotSummary[] slots = activitySummary.slotSummaryUsingSecondsPerSlot(1800).activitySlotArray();

        // The summary is split into 1800-second slots, so a 24-hour day gives 48 points with x
        // from 0 to 47.
        int valueCount = slots.length;

        // Clears the old data and highlights before the new set goes in.
        lineGraphSteps.clear();

        DataFormat.TextRange allWorkoutsRange = new DataFormat.TextRange();
        // The range covers every stored workout, using the database's count.
        allWorkoutsRange.length = Database.database().workoutRecordingCount();
        ArrayList<String> xAxisValues = new ArrayList<>();

        if (allWorkoutsRange.length > 0) {
            allWorkouts = Database.database().workoutRecordingsForRange(allWorkoutsRange);
            // Today's workouts are those starting between the summary's start and end, both ends
            // included.
            workouts = getWorkoutsForTimePeriod(allWorkouts, activitySummary.startDateGMT(), activitySummary.endDateGMT() - activitySummary.startDateGMT());
        } else {
            allWorkouts = null;
        }

        // Heart-rate sessions between today's start and end. A null result leaves hrmSessions
        // empty.
        List<RecordingSpan> sensorsHRMSessionInfo = ActivityStore2.getInstance().returnHRMSessionFromDatabase(activitySummary.startDateGMT(), activitySummary.endDateGMT());

        hrmSessions.clear();

        if(sensorsHRMSessionInfo!=null) {

            for (RecordingSpan recordingspan : sensorsHRMSessionInfo) {

                // A second filter on start time keeps only sessions inside today's summary, even
                // if the query returns more.
                if (recordingspan.timestampStart >= activitySummary.startDateGMT() && recordingspan.timestampStart <= activitySummary.endDateGMT()) {

                    List<HeartRateSample> sensorsHRMSessionInfo2 = ActivityStore2.getInstance().returnHRMSlotFromDatabase(recordingspan.id);

                    // A session counts only with more than five samples, which costs one sample
                    // query per session.
                    if (sensorsHRMSessionInfo2 != null && sensorsHRMSessionInfo2.size() > 5) {
                        hrmSessions.add(recordingspan);
                    }
                }
            }

        }
        // Starts from timestamp 0, so the heart-rate card can show the latest session even when it
        // is from an earlier day.
        allHrmSessions = ActivityStore2.getInstance().returnHRMSessionFromDatabase(0, activitySummary.endDateGMT());


        Log.d("ScreenActivity", "-------------------------");

        int cumulativeSteps;
        cumulativeSteps = 0;
        // -1: goal not reached yet, >= 0: reached but not marked, -2: marked
        int graphGoalHitIndex = -1;
        int stepsMax;
        stepsMax = 0;
        int workoutIndex;
        for (int i = 0; i < valueCount; i++ ) {

            int currSteps = slots[i].steps();

            cumulativeSteps += currSteps;

            // Finds the first slot where the running total reaches the goal. With a 10000 goal and
            // totals of 9800 after slot 19 and 10200 after slot 20, this records 20. A zero goal
            // marks slot 0.
            if (graphGoalHitIndex == -1 && cumulativeSteps >= goalSteps) {
                graphGoalHitIndex = i;
            }


            int hrmIndex = 0;
            if (hrmSessions != null) {
                for (RecordingSpan item : hrmSessions) {
                    // Slot i runs from startDate + i * 1800 to 1800 seconds later, both ends
                    // included, so a session starting exactly on a boundary matches two slots.
                    // When several sessions match, the last one wins.
                    if (item.timestampStart >= activitySummary.startDateGMT() + i * 60 * 30 && item.timestampStart <= activitySummary.startDateGMT() + i * 60 * 30 + 1800) {
                        Log.d("ScreenActivity", "We have STOP sensorsHRMSessionInfo.id: " + item.id + " Start: " + (activitySummary.startDateGMT() + i * 60 * 30) + " Stop: " + (activitySummary.startDateGMT() + i * 60 * 30 + 1800));
                        // Session id plus 100 is stored as entry data, so a positive hrmIndex
                        // means a match.
                        hrmIndex = (int) item.id + 100;
                    }
                }
            }

            Log.d("recording.startDate()", "recording.startDateGMT() DASH: " + activitySummary.startDateGMT() + i*60*30);

            // Assumes at most one workout per 30-minute slot
            workoutIndex = getFirstWorkoutInRange(activitySummary.startDateGMT() + i*60*30, 1800);
            ActivitySummary[] workoutsForSlot = null;

            // Every workout in this slot, used for the icon type of the last one.
            if (allWorkouts != null) {
                workoutsForSlot = getWorkoutsForTimePeriod(allWorkouts, activitySummary.startDateGMT() + i*60*30, 1800);
            }

            // Steps: data
            Entry sv = new Entry(i, currSteps);
            // Entry data holds the workout index, which the heart-rate value overwrites when both
            // match the slot.
            if (workoutIndex >= 0)
                sv.setData(workoutIndex);
            if (hrmIndex > 0)
                sv.setData(hrmIndex);
            values.add(sv);

            // Builds labels such as "7:30" for i = 15.
            xAxisValues.add(String.format("%d:%02d", i / 2, (i % 2) * 30));

            if (currSteps > stepsMax) {
                stepsMax = currSteps;
            }

            Log.d("Dashboard", "index: " + workoutIndex);
            // Marker priority per slot: a workout first, then the pending goal mark, then a
            // heart-rate session. The stack index carries the icon code that StepsMarkerView
            // reads.
            if (workoutIndex >= 0) {
                Log.d("Dashboard", "1");
                if (workoutsForSlot != null) {
                    Log.d("Dashboard", "2");
                    // The type of the last workout in the slot becomes the stack index; with no
                    // workouts loaded the code falls back to 0.
                    activityHighlights.addLast(new ActivityHighlight(i, 0, workoutsForSlot[workoutsForSlot.length - 1].activityTypeSummary()));
                }
                else {
                    Log.d("Dashboard", "3");
                    activityHighlights.addLast(new ActivityHighlight(i, 0, 0));
                }
            } else if (graphGoalHitIndex >= 0) {
                Log.d("Dashboard", "4");
                // If the goal slot holds a workout, graphGoalHitIndex stays set and the goal mark
                // lands on the next slot without one; -2 then stops any further goal marks. The
                // goal mark goes to the front of the list, the others to the back.
                activityHighlights.addFirst(new ActivityHighlight(i, 0, 19));
                graphGoalHitIndex = -2;
            }
            else if (hrmIndex > 0) {
                Log.d("Dashboard", "5");
                activityHighlights.addLast(new ActivityHighlight(i, 0,  20));

            }

        }

        // Steps: dataset
        LineDataSet dataSet1;
        // One filled cubic line with no circles or values, colored from the fromDubai resource.
        dataSet1 = new LineDataSet(values, null);
        dataSet1.setLineWidth(1.2f);
        dataSet1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bottom_bg_press));
        dataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet1.setDrawCircleHole(false);



        dataSet1.setDrawFilled(true);
        dataSet1.setDrawValues(false);
        dataSet1.setDrawCircles(false);
        dataSet1.setColor(getResources().getColor(R.color.fromDubai));
        dataSet1.setDrawHorizontalHighlightIndicator(false);
        dataSet1.setHighlightLineWidth(2f);
        dataSet1.setHighLightColor(getResources().getColor(R.color.fromDubai));
        dataSet1.setFillColor(getResources().getColor(R.color.fromDubai));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet1);



        // Set data.
        LineData data = new LineData(dataSets);

        lineGraphSteps.setData(data);


        // Copies into the field so the same highlights can be passed to highlightValues as an
        // array.
        fixedHighlights.clear();
        fixedHighlights.addAll(activityHighlights);
        Log.d("Dashboard", "highlights: " + activityHighlights.size());
        for (int i = 0; i < activityHighlights.size(); i++) {
            Log.d("Dashboard", "highlights: " + activityHighlights.get(i).toString());
        }

        // highlightValues replaces any earlier highlights on the chart.
        lineGraphSteps.highlightValues(fixedHighlights.toArray(new Highlight[fixedHighlights.size()]));


    }

    /**
     * Fills the workout card from the last element of allWorkouts, as loaded by updateStepsGraph,
     * and hides the card when there is no workout. A NullPointerException is printed and stops the
     * update at the point where it happened.
     */
    private void updateWorkout() {
        try {
            if (allWorkouts != null) {
                if (allWorkouts.length == 0) {
                    if (workoutCardView.getVisibility() == View.VISIBLE) {
                        workoutCardView.setVisibility(View.GONE);
                    }
                } else {
                    if (workoutCardView.getVisibility() == View.GONE) {
                        workoutCardView.setVisibility(View.VISIBLE);
                    }

                    // Activity type codes 0 to 5 select the title and icon. Any other code shows
                    // the unknown-workout text with the walk icon.
                    if(allWorkouts[allWorkouts.length - 1].activityTypeSummary() == 0) {

                        workoutTitle.setText(getContext().getString(R.string.walk));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_walk);
                    } else if(allWorkouts[allWorkouts.length - 1].activityTypeSummary() == 1) {
                        workoutTitle.setText(getContext().getString(R.string.workout_type_run));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_run);
                    } else if(allWorkouts[allWorkouts.length - 1].activityTypeSummary() == 2) {
                        workoutTitle.setText(getContext().getString(R.string.workout_type_nordic_walk));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_nordic_walk);
                    } else if(allWorkouts[allWorkouts.length - 1].activityTypeSummary() == 3) {
                        workoutTitle.setText(getContext().getString(R.string.workout_type_bike));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_bicycle);
                    } else if(allWorkouts[allWorkouts.length - 1].activityTypeSummary() == 4) {
                        workoutTitle.setText(getContext().getString(R.string.workout_type_treadmill));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_treadmill);
                    } else if(allWorkouts[allWorkouts.length - 1].activityTypeSummary() == 5) {
                        workoutTitle.setText(getContext().getString(R.string.swim));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_swim);
                    }
                    else {
                        workoutTitle.setText(getContext().getString(R.string.workout_unknown_help_bubble));
                        workoutImage.setImageResource(R.drawable.hr_icon_activity_walk);
                    }

                    org.joda.time.format.DateTimeFormatter dtfBase = org.joda.time.format.DateTimeFormat.forStyle("-S");
                    // The start hour is printed in the workout's own band time zone. That zone is
                    // stored as an offset in seconds and converted to milliseconds here.
                    org.joda.time.format.DateTimeFormatter dtf = dtfBase.withZone(org.joda.time.DateTimeZone.forOffsetMillis(allWorkouts[allWorkouts.length - 1].bandTimeZone() * 1000));
                    dtfBase.withZone(org.joda.time.DateTimeZone.forOffsetMillis(allWorkouts[allWorkouts.length - 1].bandTimeZoneEnd() * 1000));



                    // startDateGMT is in seconds and is widened to long before multiplying by
                    // 1000, so the millisecond value does not overflow int.
                    String day = getColloquialDateShort(new Date(((long) allWorkouts[allWorkouts.length - 1].startDateGMT() * 1000)));
                    String hour = dtf.print((long) allWorkouts[allWorkouts.length - 1].startDateGMT() * 1000);

                    workoutTime.setText(getContext().getString(R.string.fullValue, day, hour));
                    workoutSteps.setText(allWorkouts[allWorkouts.length - 1].steps() + " " + getContext().getResources().getString(R.string.steps_title_uppercase));

                    String distanceUnitString;
                    if (AppPreferences.isMetricDistance()) {
                        distanceUnitString = getContext().getResources().getString(R.string.unit_km);
                    } else {
                        distanceUnitString = getContext().getResources().getString(R.string.unit_mile);
                    }

                    double mile = 0.0006213727756403387;

                    String distance;
                    if (AppPreferences.isMetricDistance()) {
                        // Meters become kilometers with two decimals, so 5230 m gives 5.23; in
                        // miles, 5230 * 0.000621373 gives 3.25. The default locale's decimal
                        // separator applies.
                        distance = String.format("%.2f", Double.valueOf(allWorkouts[allWorkouts.length - 1].distanceMeters() / 1000.0));
                    } else {
                        distance = String.format("%.2f", Double.valueOf(mile * allWorkouts[allWorkouts.length - 1].distanceMeters()));
                    }

                    workoutDistance.setText(distance + " " + distanceUnitString);

                    String durationString = WatchHelper.formatDurationSecondsForCoachScreen(allWorkouts[allWorkouts.length - 1].durationSecs());
                    workoutDuration.setText(durationString);
                    // The cast truncates, so 312.8 kilocalories show as "312 cal.".
                    workoutCalories.setText((int) allWorkouts[allWorkouts.length - 1].kiloCalories() + " cal." );



                }

            } else {
                if (workoutCardView.getVisibility() == View.VISIBLE) {
                    workoutCardView.setVisibility(View.GONE);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows how the latest heart-rate session's samples fall into three zones of the user's
     * maximum heart rate, 220 minus age, and sizes three bars by those shares. The card is hidden
     * when there are no sessions.
     */
    private void updateHrm() {

        try {
            if (allHrmSessions != null) {
                if (allHrmSessions.size() == 0) {
                    if (hrmCardView.getVisibility() == View.VISIBLE) {
                        hrmCardView.setVisibility(View.GONE);
                    }
                    return;
                } else {
                    if (hrmCardView.getVisibility() == View.GONE) {
                        hrmCardView.setVisibility(View.VISIBLE);
                    }

                    Float lowLimit=0f;
                    Float modLimit=0f;
                    Float heaLimit=0f;
                    // Heart rate zones as fractions of the maximum heart rate
                    Float lowZoneFactor = 0.5f;
                    Float moderateZoneFactor = 0.7f;
                    Float intenseZoneFactor = 0.85f;

                    // Samples of the last session in allHrmSessions, as loaded by
                    // updateStepsGraph.
                    List<HeartRateSample> sensorsHRMData = ActivityStore2.getInstance().returnHRMSlotFromDatabase(allHrmSessions.get(allHrmSessions.size() - 1).id);

                    Float minValueHRM = 0f;
                    Float maxValueHRM = 0f;
                    if (sensorsHRMData.size() > 0)
                    {
                        minValueHRM = (float) sensorsHRMData.get(0).mHRM;
                        maxValueHRM = (float) sensorsHRMData.get(0).mHRM;
                        for (int i = 0; i < sensorsHRMData.size(); i++)
                        {
                            Log.d("HRMDashboad", "HRM value: " + sensorsHRMData.get(i).mHRM + " timestamp: " + sensorsHRMData.get(i).timestamp );
                            if (sensorsHRMData.get(i).mHRM > maxValueHRM)
                            {
                                maxValueHRM = (float) sensorsHRMData.get(i).mHRM;
                            }
                            if (sensorsHRMData.get(i).mHRM < minValueHRM)
                            {
                                minValueHRM = (float) sensorsHRMData.get(i).mHRM;
                            }
                        }
                    }


                    if (sensorsHRMData.size() > 0)
                    {
                        // For age 40 the maximum is 180, and the zones start above 90, 126 and
                        // 153.
                        float maxHeartRate = 220f - getAgeOfUser();
                        float activeThreshold = lowZoneFactor * maxHeartRate;
                        float moderateThreshold = moderateZoneFactor * maxHeartRate;
                        float fairThreshold = intenseZoneFactor * maxHeartRate;
                        Float lowLimitCount=0f;
                        Float modLimitCount=0f;
                        Float heaLimitCount=0f;

                        for (int v = 0; v < sensorsHRMData.size(); v++)
                        {
                            Float dataItem = (float) sensorsHRMData.get(v).mHRM;
                            // A sample of 100 counts as low, 130 as moderate and 160 as intense.
                            // Samples at or below the first threshold fall in no zone but still
                            // count in the total.
                            if (dataItem > activeThreshold && dataItem <= moderateThreshold)
                            {
                                lowLimitCount++;
                            }
                            else if (dataItem > moderateThreshold && dataItem <= fairThreshold)
                            {
                                modLimitCount++;
                            }
                            else if (dataItem > fairThreshold)
                            {
                                heaLimitCount++;
                            }

                        }
                        // Shares of all samples: 10 samples with 4 low, 3 moderate and 1 intense
                        // give 40, 30 and 10 percent.
                        lowLimit = lowLimitCount * 100f / sensorsHRMData.size();
                        modLimit = modLimitCount * 100f / sensorsHRMData.size();
                        heaLimit = heaLimitCount * 100f / sensorsHRMData.size();

                        org.joda.time.format.DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forStyle("-S");
                        String day = getColloquialDateShort(new Date((sensorsHRMData.get(0).timestamp * 1000)));
                        // The session time comes from the first sample's timestamp.
                        String hour = dtf.print(sensorsHRMData.get(0).timestamp * 1000);
                        TextView sessionTime = root.findViewById(R.id.hrmTimeSession);
                        sessionTime.setText(getContext().getString(R.string.fullValue, day, hour));
                    }

                    Log.d("HRMDashboad", "low: " + lowLimit + " moderate: " + modLimit + " intenseValue: " + heaLimit);

                    // Empty zones still get a small bar
                    int sum = lowLimit.intValue() + modLimit.intValue() + heaLimit.intValue();
                    // An empty zone gets 5% of the summed integer shares so its bar stays visible.
                    // With 40 and 30 and an empty third zone, the third weight becomes 3.5.
                    if (lowLimit == 0)
                    {
                        lowLimit = (float) (sum*0.05);
                    }
                    if (modLimit == 0)
                    {
                        modLimit = (float) (sum*0.05);
                    }
                    if (heaLimit == 0)
                    {
                        heaLimit = (float) (sum*0.05);
                    }
                    Resources r = getContext().getResources();
                    float density = r.getDisplayMetrics().density;
                    LinearLayout.LayoutParams param;

                    // Layout weights are twice the shares, so bar widths follow the share ratios.
                    // Each bar has 2 dp top and bottom margins.
                    param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, lowLimit*2);
                    int margin = (int) (2*density);
                    param.topMargin = margin;
                    param.bottomMargin = margin;
                    TextView textView = root.findViewById(R.id.hrmLow);
                    textView.setLayoutParams(param);
                    // Only zones with a real share get new text; a padded zone keeps its previous
                    // text.
                    if (lowLimit != (float) (sum*0.05))
                    {
                        textView.setText(getContext().getResources().getString(R.string.hrm_fairLimit) + " " + lowLimit.intValue() + "%" );
                    }

                    param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, modLimit*2);
                    param.topMargin = margin;
                    param.bottomMargin = margin;
                    textView = root.findViewById(R.id.hrmMedium);
                    textView.setLayoutParams(param);
                    if (modLimit != (float) (sum*0.05))
                    {
                        textView.setText(getContext().getResources().getString(R.string.hrm_activeLimit) + " " + modLimit.intValue() + "%" );
                    }

                    param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, heaLimit*2);
                    param.topMargin = margin;
                    param.bottomMargin = margin;
                    textView = root.findViewById(R.id.hrmIntense);
                    textView.setLayoutParams(param);
                    if (heaLimit != (float) (sum*0.05))
                    {
                        textView.setText(getContext().getResources().getString(R.string.hrm_intenseLimit) + " " + heaLimit.intValue() + "%" );
                    }


                }

            } else {
                if (hrmCardView.getVisibility() == View.VISIBLE) {
                    hrmCardView.setVisibility(View.GONE);
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the day's altitude chart from the first device in priority order, if its hardware
     * version is 34. Readings on the hour or half hour are kept, 48 half-hour slots get the first
     * matching reading or 0, values switch to feet if needed, and the text shows the latest kept
     * reading.
     */
    private void updateAltitudeGraph(Calendar Today) {

            // Start and end are the local midnights of today and tomorrow, in epoch seconds cast
            // to int.
            Calendar calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar.setTime(Today.getTime());
            calendar2.setTime(Today.getTime());
            calendar2.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.HOUR_OF_DAY, 0);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);
            int startSeconds = (int) (calendar.getTimeInMillis() / 1000);
            int endSeconds = (int) (calendar2.getTimeInMillis() / 1000);
            // Cleared before the new data is set.
            lineGraphAltitude.clear();
            Device[] listOfDevices = this.database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        if(listOfDevices.length > 0) {
            for (Device device : listOfDevices) {
                // Matching on the first device's serial number means only that device can qualify.
                boolean booleanIsFirstElementListDevice = listOfDevices[0].serialNumber().equals(device.serialNumber());
                if(device.hardwareVersion() == 34 && booleanIsFirstElementListDevice == true) {

                    sensorsInfo = device.sensorsHistoryFromDate(startSeconds, endSeconds);

                    arrayList = new ArrayList();
                    arrayListTemp = new ArrayList();
                    // For each reading the hour loop matches exactly one hour, so the net effect
                    // is to keep readings whose formatted minute is 00 or 30: 14:30 is kept, 14:15
                    // is dropped.
                    for (int readingIndex = 0; readingIndex < sensorsInfo.length; readingIndex++) {

                        ZoneOverrideDateFormat df = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                        EnvironmentReading environmentReading = new EnvironmentReading();
                        environmentReading.date = sensorsInfo[readingIndex].date;
                        environmentReading.altitude = sensorsInfo[readingIndex].altitude;

                        ZoneOverrideDateFormat df2 = new ZoneOverrideDateFormat("HH");
                        ZoneOverrideDateFormat df3 = new ZoneOverrideDateFormat("mm");
                        // Keep only readings taken on the full or half hour
                        for (int hour=0; hour<24;hour++)
                        {
                            if (hour<10)
                            {
                                // Hours under 10 are compared with a leading zero, such as "07",
                                // to match the two-digit HH output.
                                if (df2.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("0"+ String.valueOf(hour)))
                                {
                                    if (df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("00") ||
                                            df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("30"))
                                    {
                                        arrayList.add(environmentReading);
                                        arrayListTemp.add(sensorsInfo[readingIndex].altitude);
                                    }
                                }
                            }
                            else if (hour>=10)
                            {
                                if (df2.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals(String.valueOf(hour)))
                                {
                                    if (df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("00") ||
                                            df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("30"))
                                    {
                                        arrayList.add(environmentReading);
                                        arrayListTemp.add(sensorsInfo[readingIndex].altitude);
                                    }
                                }
                            }
                        }
                    }


                    ZoneOverrideDateFormat df4 = new ZoneOverrideDateFormat("HH:mm");


                    EnvironmentReading environmentReading = new EnvironmentReading();

                    FinalarrayList = new ArrayList();

                    // One value per half hour, 0 where no reading exists
                    for (int hour=0; hour<24;hour++)
                    {
                        // Each half hour takes the first kept reading whose HH:mm equals it, such
                        // as 07:00 or 07:30. Later duplicates are ignored and an empty slot gets
                        // 0, so the list always ends with 48 values.
                        Boolean state = false;
                        if (hour<10) {
                            for (int half=0; half<2;half++)
                            {
                                if (half==0)
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals("0"+String.valueOf(hour)+":00"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.altitude);
                                            }
                                        }
                                    }
                                    if (!state2)
                                    {
                                        Log.e("do", "HH:MM 0" + String.valueOf(hour)+":00" + " 0");
                                        FinalarrayList.add(0f);
                                    }
                                }
                                else
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals("0"+ String.valueOf(hour)+":30"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.altitude);
                                            }
                                        }
                                    }
                                    if (!state2)
                                    {
                                        FinalarrayList.add(0f);
                                    }
                                }
                            }

                        }
                        else
                        {
                            for (int half=0; half<2;half++)
                            {

                                if (half==0)
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals(String.valueOf(hour)+":00"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.altitude);
                                            }

                                        }
                                    }
                                    if (!state2)
                                    {
                                        FinalarrayList.add(0f);
                                    }

                                }
                                else
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals(String.valueOf(hour)+":30"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.altitude);
                                            }

                                        }
                                    }
                                    if (!state2)
                                    {
                                        FinalarrayList.add(0f);

                                    }


                                }

                            }

                        }

                    }

                }
            }

        }
        // The new list is replaced at once by FinalarrayList, so dataAltitude and FinalarrayList
        // become the same object.
        dataAltitude = new ArrayList<>();
        dataAltitude = FinalarrayList;

        // Converts the slot values to feet in place: 100 m becomes 328.084 ft, and empty slots
        // stay 0.
        if (!AppPreferences.isMetricDistance()) {
            for (int k = 0;k<dataAltitude.size(); k++) {
                dataAltitude.set(k, metersTofeet((float) dataAltitude.get(k)));
            }
        }


        // Statistics come from the raw meter values. 120.4 and 135.6 give a rounded min of 120 and
        // max of 136 and an average of 128, converted to feet afterwards when metric distance is
        // off.
        if (arrayList.size() > 0) {

            minValueAltitude = (Float) arrayListTemp.get(0);
            maxValueAltitude = (Float) arrayListTemp.get(0);
            for (int valueIndex = 0; valueIndex < arrayListTemp.size(); valueIndex++) {
                if ((Float) arrayListTemp.get(valueIndex) > maxValueAltitude) {
                    maxValueAltitude = (Float) arrayListTemp.get(valueIndex);
                }
                if ((Float) arrayListTemp.get(valueIndex) < minValueAltitude) {
                    minValueAltitude = (Float) arrayListTemp.get(valueIndex);
                }
            }
            maxValueAltitude = (float) Math.round(maxValueAltitude);
            minValueAltitude = (float) Math.round(minValueAltitude);
            averageValueAltitude = 0f;
            for (int valueIndex = 0; valueIndex < arrayListTemp.size(); valueIndex++) {
                averageValueAltitude = averageValueAltitude + (Float) arrayListTemp.get(valueIndex) / arrayListTemp.size();
            }


            if (!AppPreferences.isMetricDistance()) {
                minValueAltitude = metersTofeet(minValueAltitude);
                maxValueAltitude = metersTofeet(maxValueAltitude);
                averageValueAltitude = metersTofeet(averageValueAltitude);

                // The text shows the last kept reading, rounded, in feet or meters.
                textViewAltitude.setText(Math.round(metersTofeet((Float) arrayListTemp.get(arrayListTemp.size() - 1)) )+" ft");
            } else {
                textViewAltitude.setText(Math.round((Float) arrayListTemp.get(arrayListTemp.size() - 1))+ " m");
            }
        } else {
            // With no readings every statistic is 0, and the text reads 0 in the current unit.
            minValueAltitude = 0f;
            maxValueAltitude = 0f;

            maxValueAltitude = (float) Math.round(maxValueAltitude);
            minValueAltitude = (float) Math.round(minValueAltitude);

            averageValueAltitude = 0f;


            averageValueAltitude = averageValueAltitude + 0f;

            if (!AppPreferences.isMetricDistance()) {
                minValueAltitude = metersTofeet(minValueAltitude);
                maxValueAltitude = metersTofeet(maxValueAltitude);
                averageValueAltitude = metersTofeet(averageValueAltitude);

                textViewAltitude.setText(0 +" ft");
            } else {
                textViewAltitude.setText(0+  " m");
            }
        }


        // A positive minimum pins the axis at 0. A negative one, such as -12, lowers the axis so
        // the curve stays visible.
        if (minValueAltitude > 0) {
            yAxisAltitude.setAxisMinimum((float) 0);
        } else {
            yAxisAltitude.setAxisMinimum( minValueAltitude);
        }

        //Plot altitude graph
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<String> xAxisValues = new ArrayList<>();

        int j;
        for (j = 0; j < dataAltitude.size(); j++) {
            Float value_model = (float) dataAltitude.get(j);
            Entry sv = new Entry((float) j,  value_model);

            // Each point carries its slot index as data.
            if (j>=0)
                sv.setData(j);


       values.add(sv);

            // Labels such as "13:30" for j = 27.
            xAxisValues.add(String.format("%d:%02d", (j/2) , (j % 2) * 30));



        }

        // Pad the chart to 48 half-hour slots
        for (j = dataAltitude.size(); j < 48; j++) {
            // Pads to 48 points when there are fewer slot values, for example an empty list
            // because no device matched.
            values.add(new Entry((float) j, 0));
        }


        //Setup dataset
        LineDataSet dataSet1;
        dataSet1 = new LineDataSet(values, null);
        dataSet1.setLineWidth(1.2f);
        dataSet1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bottom_bg_press));
        dataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet1.setDrawCircleHole(false);



        dataSet1.setDrawFilled(true);
        dataSet1.setDrawValues(false);
        dataSet1.setDrawCircles(false);
        dataSet1.setColor(getResources().getColor(R.color.fromDubai));
        dataSet1.setDrawHorizontalHighlightIndicator(false);
        dataSet1.setHighlightLineWidth(2f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet1);




        // Always true after the padding, so the chart always receives data.
        if (values.size() > 0) {
            LineData data;
            data = new LineData(dataSets);
            lineGraphAltitude.setData(data);
        }


    }

    /**
     * Runs the same pipeline as updateAltitudeGraph for temperature, converting to Fahrenheit when
     * metric temperature is off.
     */
    private void updateTemperatureGraph(Calendar Today) {

             Calendar calendar = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();
            calendar.setTime(Today.getTime());
            calendar2.setTime(Today.getTime());
            calendar2.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar2.set(Calendar.HOUR_OF_DAY, 0);
            calendar2.set(Calendar.MINUTE, 0);
            calendar2.set(Calendar.SECOND, 0);

            int startSeconds = (int) (calendar.getTimeInMillis() / 1000);
            int endSeconds = (int) (calendar2.getTimeInMillis() / 1000);
            Device[] listOfDevices = this.database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        if(listOfDevices.length > 0) {
            for (Device device : listOfDevices) {
                boolean booleanIsFirstElementListDevice = listOfDevices[0].serialNumber().equals(device.serialNumber());
                if(device.hardwareVersion() == 34 && booleanIsFirstElementListDevice == true) {
                    // Overwrites the readings that the altitude update fetched for the same
                    // window.
                    sensorsInfo = device.sensorsHistoryFromDate(startSeconds, endSeconds);
                    arrayList = new ArrayList();
                    arrayListTemp = new ArrayList();
                    for (int readingIndex = 0; readingIndex < sensorsInfo.length; readingIndex++) {

                        ZoneOverrideDateFormat df = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                        EnvironmentReading environmentReading = new EnvironmentReading();
                        environmentReading.date = sensorsInfo[readingIndex].date;
                        environmentReading.temperature = sensorsInfo[readingIndex].temperature;

                        ZoneOverrideDateFormat df2 = new ZoneOverrideDateFormat("HH");
                        ZoneOverrideDateFormat df3 = new ZoneOverrideDateFormat("mm");
                        // Keep only readings taken on the full or half hour
                        for (int hour=0; hour<24;hour++)
                        {
                            if (hour<10)
                            {
                                if (df2.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("0"+ String.valueOf(hour)))
                                {
                                    if (df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("00") ||
                                            df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("30"))
                                    {
                                        arrayList.add(environmentReading);
                                        arrayListTemp.add(sensorsInfo[readingIndex].temperature);
                                    }
                                }
                            }
                            else if (hour>=10)
                            {
                                if (df2.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals(String.valueOf(hour)))
                                {
                                    if (df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("00") ||
                                            df3.format(Long.valueOf(sensorsInfo[readingIndex].date * 1000L)).equals("30"))
                                    {
                                        arrayList.add(environmentReading);
                                        arrayListTemp.add(sensorsInfo[readingIndex].temperature);
                                    }
                                }
                            }
                        }
                    }

                    ZoneOverrideDateFormat df4 = new ZoneOverrideDateFormat("HH:mm");

                    EnvironmentReading environmentReading = new EnvironmentReading();
                    FinalarrayList = new ArrayList();

                    // One value per half hour, 0 where no reading exists
                    for (int hour=0; hour<24;hour++)
                    {
                        Boolean state = false;
                        if (hour<10)
                        {
                            for (int half=0; half<2;half++)
                            {
                                if (half==0)
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals("0"+String.valueOf(hour)+":00"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.temperature);
                                            }
                                        }
                                    }
                                    if (!state2)
                                    {
                                        Log.e("do", "HH:MM 0" + String.valueOf(hour)+":00" + " 0");
                                        FinalarrayList.add(0f);
                                    }
                                }
                                else
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals("0"+ String.valueOf(hour)+":30"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.temperature);
                                            }
                                        }
                                    }
                                    if (!state2)
                                    {
                                        FinalarrayList.add(0f);
                                    }
                                }
                            }

                        }
                        else
                        {
                            for (int half=0; half<2;half++)
                            {

                                if (half==0)
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals(String.valueOf(hour)+":00"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.temperature);
                                            }

                                        }
                                    }
                                    if (!state2)
                                    {
                                        FinalarrayList.add(0f);
                                    }

                                }
                                else
                                {
                                    Boolean state2 = false;
                                    for (int entryIndex=0; entryIndex<arrayList.size(); entryIndex++)
                                    {
                                        environmentReading = (EnvironmentReading) arrayList.get(entryIndex);

                                        if (df4.format(Long.valueOf(environmentReading.date * 1000L)).equals(String.valueOf(hour)+":30"))
                                        {
                                            if (!state2)
                                            {
                                                state2 = true;
                                                FinalarrayList.add(environmentReading.temperature);
                                            }

                                        }
                                    }
                                    if (!state2)
                                    {
                                        FinalarrayList.add(0f);

                                    }


                                }

                            }

                        }

                    }

                }
            }

        }
        dataTemperature = new ArrayList<>();
        dataTemperature = FinalarrayList;

        // Converts in place: 20 °C becomes 68 °F, and empty slots become 32 °F.
        if (!AppPreferences.isMetricTemperature()) {
            for (int k = 0; k < dataTemperature.size(); k++) {
                dataTemperature.set(k, celsiusToFahrenheit((float) dataTemperature.get(k)));
            }
        }

        // Statistics use the raw Celsius values, rounded first and converted afterwards.
        if (arrayList.size() > 0) {

            minValueTemperature = (Float) arrayListTemp.get(0);
            maxValueTemperature = (Float) arrayListTemp.get(0);
            for (int valueIndex = 0; valueIndex < arrayListTemp.size(); valueIndex++) {
                if ((Float) arrayListTemp.get(valueIndex) > maxValueTemperature) {
                    maxValueTemperature = (Float) arrayListTemp.get(valueIndex);
                }
                if ((Float) arrayListTemp.get(valueIndex) < minValueTemperature) {
                    minValueTemperature = (Float) arrayListTemp.get(valueIndex);
                }
            }
            maxValueTemperature = (float) Math.round(maxValueTemperature);
            minValueTemperature = (float) Math.round(minValueTemperature);
            averageValueTemperature = 0f;
            for (int valueIndex = 0; valueIndex < arrayListTemp.size(); valueIndex++) {
                averageValueTemperature = averageValueTemperature + (Float) arrayListTemp.get(valueIndex) / arrayListTemp.size();
            }

            if (!AppPreferences.isMetricTemperature()) {
                minValueTemperature = celsiusToFahrenheit(minValueTemperature);
                maxValueTemperature = celsiusToFahrenheit(maxValueTemperature);
                averageValueTemperature = celsiusToFahrenheit(averageValueTemperature);

                // Shows the latest kept reading, converted and rounded.
                textViewTemperature.setText(Math.round(celsiusToFahrenheit((Float) arrayListTemp.get(arrayListTemp.size() - 1))) + " °F");

            } else {
                textViewTemperature.setText(Math.round((Float) arrayListTemp.get(arrayListTemp.size() - 1)) + " °C");
            }
        } else {
            minValueTemperature = 0f;
            maxValueTemperature = 0f;

            maxValueTemperature = (float) Math.round(maxValueTemperature);
            minValueTemperature = (float) Math.round(minValueTemperature);

            averageValueTemperature = 0f;


            averageValueTemperature = averageValueTemperature + 0f;

            if (!AppPreferences.isMetricTemperature()) {
                minValueTemperature = celsiusToFahrenheit(minValueTemperature);
                maxValueTemperature = celsiusToFahrenheit(maxValueTemperature);
                averageValueTemperature = celsiusToFahrenheit(averageValueTemperature);

                textViewTemperature.setText(0 + " °F");
            } else {
                textViewTemperature.setText(0 + " °C");
            }
        }

        // A minimum above 0 pins the axis at 0; otherwise the axis starts at the minimum, such as
        // -5.
        if (minValueTemperature > 0) {
            yAxisTemperature.setAxisMinimum((float) 0);
        } else {
            yAxisTemperature.setAxisMinimum( minValueTemperature);
        }

        //Plot temperature graph
        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<String> xAxisValues = new ArrayList<>();

        int j;
        for (j = 0; j < dataTemperature.size(); j++) {
            Float value_model = (float) dataTemperature.get(j);
            Entry sv = new Entry((float) j,  value_model);
            if (j>=0)
                sv.setData(j);





            values.add(sv);

            xAxisValues.add(String.format("%d:%02d", (j/2) , (j % 2) * 30));




        }

        // Pad the chart to 48 half-hour slots
        for (j = dataTemperature.size(); j < 48; j++) {
            values.add(new Entry((float) j, 0));
        }


        //Setup dataset
        LineDataSet dataSet1;
        dataSet1 = new LineDataSet(values, null);
        dataSet1.setLineWidth(1.2f);
        dataSet1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bottom_bg_press));
        dataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dataSet1.setDrawCircleHole(false);



        dataSet1.setDrawFilled(true);
        dataSet1.setDrawValues(false);
        dataSet1.setDrawCircles(false);
        dataSet1.setColor(getResources().getColor(R.color.fromDubai));
        dataSet1.setDrawHorizontalHighlightIndicator(false);
        dataSet1.setHighlightLineWidth(2f);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet1);




        // Set data.

        LineData data;
        data = new LineData(dataSets);


        // Data is always set, since the padding guarantees 48 points.
        lineGraphTemperature.setData(data);



    }

    /**
     * Rebuilds the middle ring and the sleep bar chart for the shown day. The chart gets one bar
     * per sleep slot, zero bars for awake gaps and padding, a trimmed trailing awake period on the
     * last recording, alarm highlights, and start and end time labels.
     */
    private void updateSleepGraph(int goalSleep) {
        Database database = Database.database();
        database.userConfig();

        mRecording =
                database.sleepSummaryForYearMonthDay(
                        this.date.getYear(),
                        this.date.getMonthOfYear(),
                        this.date.getDayOfMonth(),
                        isToday ? DataFormat.TimeMode.HOST_LOCAL : DataFormat.TimeMode.BAND_LOCAL,
                        DataFormat.NapInclusion.YES);


        // Totals are in seconds; asleep time counts only light and deep sleep.
        int totalSleepTimeSecs = mRecording.totalSleepTimeSecs();
        int totalAwakeTimeSecs = mRecording.totalAwakeTimeSecs();
        int totalLightSleepTimeSecs = mRecording.totalLightSleepTimeSecs();
        int totalDeepSleepTimeSecs = mRecording.totalDeepSleepTimeSecs();
        int asleepTimeSecs = totalLightSleepTimeSecs + totalDeepSleepTimeSecs;
        int timeMinutes = totalDeepSleepTimeSecs + totalLightSleepTimeSecs + totalAwakeTimeSecs;
        timeMinutes = timeMinutes / 60;
        int awakeTimeMins = totalAwakeTimeSecs / 60;

        // Fraction for the middle ring.
        float floatSleep = (float) totalSleepTimeSecs / goalSleep;
        // The percent guards against a zero goal: 25200 of 28800 seconds gives 87, and a zero goal
        // gives 0.
        int sleepPercentage = goalSleep != 0 ? (totalSleepTimeSecs * 100) / goalSleep : 0;

        ProgressRing progressRing = root.findViewById(R.id.progress_ring_middle);
        TextView textViewProgressRing = root.findViewById(R.id.circle_progress_middle_text);
       String percentLabel = getString(R.string.activity_percent, sleepPercentage);
        textViewProgressRing.setText(percentLabel);

        if (justSynced) {
            progressRing.animateProgress(floatSleep);
            justSynced = false;
        } else {
            progressRing.setProgress(floatSleep);
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        ArrayList<Highlight> markerValues = new ArrayList<>();

        barGraphSleep.clear();

        // Sleep: data

        this.dayRecordingCount = mRecording.numberSleepRecordings();

        // Keeps the index within 0 to count - 1; with zero recordings it ends at 0.
        if (this.dayRecordingIndex >= dayRecordingCount)
            this.dayRecordingIndex = dayRecordingCount-1;
        if (this.dayRecordingIndex < 0)
            this.dayRecordingIndex = 0;



        // A day with no recordings clears the labels and shows the create-record button. The chart
        // still receives an empty data set below.
        if (this.dayRecordingCount == 0) {
            xLabelStart.setText("");
            xLabelEnd.setText("");
            manualEntry.setVisibility(View.GONE);
            buttonCreateRecord.setVisibility(View.VISIBLE);
        } else {

            buttonCreateRecord.setVisibility(View.INVISIBLE);


            SleepRecording[] sleepRecordingArray;
            try {
                // Any exception while reading the recordings leaves an empty array, which skips
                // the chart build.
                sleepRecordingArray = mRecording.recordingSummary().recordings();
                if (sleepRecordingArray.length == 1) {
                    sleepRecordingArray[0].isManuallyCreated();
                }
            } catch (Exception e) {
                sleepRecordingArray = new SleepRecording[0];
                e.printStackTrace();
            }

            if (sleepRecordingArray.length != 0) {
                manualEntry.setVisibility(View.GONE);
                ArrayList<BarEntry> barValues2 = new ArrayList<>();

                SleepRecording item;

                SleepSlotSummary slotSummary;

                // Counts sleep-to-awake transitions across all recordings.
                int awakenessTally = 0;

                int timeToSleepSum = 0;
                int timeToSleepCount = 0;

                // Length of the awake tail of the last recording, in seconds
                int awakeTailTime = 0;
                // Slot index of the last transition from sleep to awake
                int lastAwakeningIndex = 0;

                long endTime = 0;
                long awakeningTime = 0;

                // Host offset from GMT in seconds, compared with each recording's band time zone.
                long localTimeZone = WatchHelper.hostGmtOffsetMillis() / 1000;
                boolean skipDateTimeFormat = false;

                // x position of the next bar, advanced once for every slot bar and gap bar.
                int highlightIndex = 0;

                int[] smartAlarmFireArray;

                for (int recordingIndex = 0; recordingIndex < sleepRecordingArray.length; recordingIndex++) {

                    item = sleepRecordingArray[recordingIndex];
                    slotSummary = item.sleepSlotSummary();



                    SleepSlot sleepSlot[] = slotSummary.sleepSlotArray();


                    smartAlarmFireArray = item.smartAlarmFireDateArrayGMT();




                    int numSlots = sleepSlot.length;

                    // Only nonzero time-to-sleep values are counted.
                    if (slotSummary.timeToSleepSecs() != 0) {
                        timeToSleepSum += slotSummary.timeToSleepSecs();
                        timeToSleepCount++;
                    }

                    // Awake gap between consecutive recordings
                    if (recordingIndex != 0) {
                        // Between recordings the index first jumps by the day's total awake
                        // minutes, then that many zero bars follow. From 100 with 5 awake minutes,
                        // zero bars go to x 105 to 109, x 101 to 104 and 110 stay empty, and the
                        // next slot bar lands at 111.
                        highlightIndex += awakeTimeMins;

                        for (int j = 0; j < awakeTimeMins; j++) {
                            barValues2.add(new BarEntry(highlightIndex,0, null));
                            markerValues.add(null);
                            highlightIndex++;
                        }
                    }


                    boolean lastAsleep = false;
                    int smartAlarmFireTimeIndex = 0;

                    // Each slot advances the index before its bar is added, so the first
                    // recording's first bar sits at x 1.
                    for (int k = 0; k < numSlots; k++) {
                        highlightIndex++;
                        markerValues.add(null);

                        switch (sleepSlot[k].sleepType()) {
                            case DEEP:
                            case LIGHT:
                                lastAsleep = true;
                                break;
                            case AWAKE:
                                // Only a change from sleep to awake counts as an awakening; being
                                // awake at the start does not.
                                if (lastAsleep)
                                    awakenessTally++;

                                lastAsleep = false;
                                break;
                            default:
                                throw new AssertionError();
                        }


                        // Applies only in the last recording. If slot k and the final slot are
                        // both awake, seven slots spaced (remaining / 8) apart are sampled. If all
                        // of them are awake, the rest counts as a wake tail: its length is saved
                        // and the loop stops, so those slots get no bars.
                        if (recordingIndex == sleepRecordingArray.length - 1) {

                            // Stop at the start of a trailing awake period
                            boolean lastSlotIsAwake = false;
                            int tailTime = 0;
                            if (sleepSlot[k].sleepType().equals(DataFormat.SleepStage.AWAKE) && sleepSlot[sleepSlot.length - 1].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                                // With 100 slots and k = 60 the jump is 4, so slots 64, 68 and so
                                // on up to 88 are checked. With fewer than 9 slots left the jump
                                // is 0 and only slot k is rechecked.
                                int jumpAmount = (sleepSlot.length - 1 - k) / 8;
                                // Tail length in seconds, from slot k to the final slot.
                                tailTime = sleepSlot[sleepSlot.length - 1].timeGMTSecs() - sleepSlot[k].timeGMTSecs();

                                lastSlotIsAwake = true;
                                for (int a = 1; a < 8; a++) {
                                    if (!sleepSlot[k + jumpAmount * a].sleepType().equals(DataFormat.SleepStage.AWAKE)) {


                                        lastSlotIsAwake = false;
                                        break;
                                    }
                                }
                            }


                            if (lastSlotIsAwake) {
                                awakeTailTime = tailTime;
                                break;
                            }
                        }

                        // Remembers the last slot where sleep turns to awake; each later
                        // transition overwrites it.
                        if (k > 0 && (sleepSlot[k - 1].sleepType().equals(DataFormat.SleepStage.DEEP) || sleepSlot[k - 1].sleepType().equals(DataFormat.SleepStage.LIGHT)) && sleepSlot[k].sleepType().equals(DataFormat.SleepStage.AWAKE)) {
                            lastAwakeningIndex = k;
                        }

                        // Bar height is 4 minus the stage value, and the slot itself is kept as
                        // the entry's data.
                        barValues2.add(new BarEntry(highlightIndex, 4 - sleepSlot[k].sleepType().value(), sleepSlot[k]));

                        // Alarm times are walked in order, at most one per slot. Each alarm marks
                        // the first slot at or after its time.
                        if (smartAlarmFireTimeIndex < smartAlarmFireArray.length && smartAlarmFireArray[smartAlarmFireTimeIndex] <= sleepSlot[k].timeGMTSecs()) {
                            TypedHighlight[] alarm = {new TypedHighlight(highlightIndex, HighlightType.ALARM)};
                            // Each call replaces the chart's highlight set, so when several alarms
                            // pass only the last one stays highlighted.
                            barGraphSleep.highlightValues(alarm);
                            smartAlarmFireTimeIndex++;
                        }
                    }

                    // Drop the trailing awake period after the last awakening
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis((long) sleepSlot[lastAwakeningIndex].timeGMTSecs() * 1000);
                        // Trimming happens only when this recording's slots are the only bars and
                        // its last slot is awake. With 50 bars and a last awakening at 44, bars 44
                        // to 49 and their markers are removed and awakeningTime becomes slot 44's
                        // time.
                        if (sleepSlot.length == barValues2.size() && sleepSlot[sleepSlot.length - 1].sleepType().equals(DataFormat.SleepStage.AWAKE)) {

                            if (recordingIndex == sleepRecordingArray.length - 1) {
                                int size = barValues2.size();

                                for (int i = lastAwakeningIndex; i < size; i++) {
                                    // Removing at the same index shifts the rest down, so size
                                    // minus lastAwakeningIndex removals clear the tail.
                                    barValues2.remove(lastAwakeningIndex);
                                    markerValues.remove(lastAwakeningIndex);
                                }

                                awakeningTime = sleepSlot[lastAwakeningIndex].timeGMTSecs();
                            } else {
                                // Resetting to 0 records that no trim happened, which later keeps
                                // endTime from being replaced.
                                lastAwakeningIndex = 0;
                            }
                        } else {
                            lastAwakeningIndex = 0;
                        }
                    } catch (Exception exception) {
                        // An out-of-range index here is printed, and the recording's bars are left
                        // untouched.
                        exception.printStackTrace();
                    }

                    // Once any recording has the host's offset at both ends, the labels drop the
                    // offset suffix.
                    if (item.bandTimeZone() == localTimeZone && item.bandTimeZoneEnd() == localTimeZone)
                        skipDateTimeFormat = true;

                    // A final awake slot is the wake-up, not an interruption, so one awakening is
                    // taken back.
                    if (awakenessTally > 0 && sleepSlot[sleepSlot.length - 1].sleepType() == DataFormat.SleepStage.AWAKE) {
                        awakenessTally--;
                    }

                    endTime = item.endDateGMT();
                }

                // Pads the chart to at least 60 bars, adding 60 seconds to endTime for each
                // padding bar. 40 bars gain 20 padding bars and push the end time 1200 seconds
                // later.
                for (; highlightIndex < 60; highlightIndex++) {
                    barValues2.add(new BarEntry(highlightIndex,0, null));
                    markerValues.add(null);
                    endTime = endTime + 60;
                }
                recordingFirst = sleepRecordingArray[0];
                recordingLast = sleepRecordingArray[sleepRecordingArray.length - 1];

                org.joda.time.format.DateTimeFormatter dtf = timeFormatter;
                org.joda.time.format.DateTimeFormatter dtfEnd = timeFormatter;

                if (!isToday) {
                    // For a past day, the start and end labels use the first and last recordings'
                    // band time zones.
                    dtf = timeFormatter.withZone(org.joda.time.DateTimeZone.forOffsetMillis(recordingFirst.bandTimeZone() * 1000));
                    dtfEnd = timeFormatter.withZone(org.joda.time.DateTimeZone.forOffsetMillis(recordingLast.bandTimeZoneEnd() * 1000));
                }

                // A wake tail cut in the slot loop moves the end time back by its length. A
                // trimmed tail instead replaces the end time with the last awakening time.
                endTime -= awakeTailTime;

                if (lastAwakeningIndex != 0) {
                    endTime = awakeningTime;
                }

                // Without the suffix the labels are plain times; otherwise each label gets a
                // second line with the offset from WatchHelper.formatOffset in parentheses.
                if (skipDateTimeFormat) {
                    xLabelStart.setText(dtf.print(recordingFirst.startDateGMT() * 1000L));
                    xLabelEnd.setText(dtfEnd.print(endTime * 1000L));
                } else {
                    int timeZoneStartOffset = isToday ? (int) localTimeZone : recordingLast.bandTimeZone();
                    int timeZoneEndOffset = isToday ? (int) localTimeZone : recordingLast.bandTimeZoneEnd();
                    xLabelStart.setText(String.format("%s\n(%s)", new Object[]{ dtf.print(recordingFirst.startDateGMT() * 1000L), WatchHelper.formatOffset(timeZoneStartOffset)}));

                    xLabelEnd.setText(String.format("%s\n(%s)", new Object[]{ dtfEnd.print(endTime * 1000L), WatchHelper.formatOffset(timeZoneEndOffset)}));
                }

                // Gaps between recordings also count as awakenings: 2 awakenings inside 3
                // recordings give 4.
                int awakenings = awakenessTally + (sleepRecordingArray.length - 1);

                if (timeToSleepCount != 0) {
                    int averageTimeToSleepSecs = timeToSleepSum / timeToSleepCount;

                }


                // SleepBarDataSet picks each bar's color from its height.
                SleepBarDataSet sbds = new SleepBarDataSet(barValues2, null);
                sbds.setColors(barColors);
                sbds.setBarShadowColor(Color.WHITE);
                sbds.setHighlightEnabled(true);

                dataSets.add(sbds);

                if (asleepTimeSecs != 0) {
                    // Finds the number inside the plural text, styles it black and styles the text
                    // before and after it grey. With "3 awakenings" start is 0, so there is no
                    // leading grey span.
                    String awakesString = getResources().getQuantityString(R.plurals.number_awakenings, awakenings, awakenings);
                    String numberString = String.format("%d", new Object[]{Integer.valueOf(awakenings)});
                    int start = awakesString.indexOf(numberString);
                    int end = start + numberString.length();
                    int endsend = awakesString.length();
                    SpannableString spannableString = new SpannableString(awakesString);
                    Activity context = getLatchedActivity();
                    TextAppearanceSpan spanBlack = new TextAppearanceSpan(context, R.style.Caption_Statistics_Black);
                    TextAppearanceSpan spanGrey = new TextAppearanceSpan(context, R.style.Caption_Statistics_Grey);
                    TextAppearanceSpan spanGrey2 = new TextAppearanceSpan(context, R.style.Caption_Statistics_Grey);
                    if (start > 0)
                        spannableString.setSpan(spanGrey, 0, start, 0);
                    spannableString.setSpan(spanBlack, start, end, 0);
                    if (end < endsend)
                        spannableString.setSpan(spanGrey2, end, endsend, 0);
                }
            }
        }

            // Runs even when there are no recordings, giving the chart an empty BarData. A bar
            // width of 1 makes neighbouring bars touch.
            BarData data = new BarData(dataSets);
            data.setBarWidth(1f);
            data.setDrawValues(false);

            barGraphSleep.setData(data);

    }

    /**
     * Shows the day's pressure on a dial. Readings from the first priority device with hardware
     * version 34 are reduced to sea level, and the minimum, latest and maximum needles are rotated
     * across a 970 to 1060 hPa scale.
     */
    private void updateBarometer() {

        ArrayList<Float> arrayBarometerPressure = new ArrayList();
        ArrayList<String> arrayBarometerTime = new ArrayList();
        Float lastPressure = 0f;

        int year = this.date.getYear();
        int month = this.date.getMonthOfYear();
        int day = this.date.getDayOfMonth();

        Calendar calendarStart = Calendar.getInstance();
        // clear() zeroes every calendar field first, so the set below gives local midnight of the
        // shown day.
        calendarStart.clear( );
        calendarStart.set(year, month - 1, day);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(calendarStart.getTime());
        calendarEnd.add(Calendar.DAY_OF_YEAR, 1);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarEnd.set(Calendar.HOUR_OF_DAY, 0);
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);

        int intStartHour = (int) (calendarStart.getTimeInMillis() / 1000);
        int intEndHour = (int) (calendarEnd.getTimeInMillis() / 1000);

        Database _database = Database.database();
        Device[] listOfDevices = _database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        if(listOfDevices.length > 0) {

            for (Device device : listOfDevices) {
                boolean booleanIsFirstElementListDevice = listOfDevices[0].serialNumber().equals(device.serialNumber());
                if(device.hardwareVersion() == 34 && booleanIsFirstElementListDevice == true) {
                    Log.e("do", "date: " + intStartHour + " " + intEndHour);
                    EnvironmentReading[] listOfGetEnvironment = device.sensorsHistoryFromDate(intStartHour, intEndHour);
                    arrayBarometerPressure = new ArrayList();
                    arrayBarometerTime = new ArrayList();

                    for (int readingIndex = 0; readingIndex < listOfGetEnvironment.length; readingIndex++) {

                            ZoneOverrideDateFormat df = new ZoneOverrideDateFormat("HH:mm");
                            EnvironmentReading environmentReading = new EnvironmentReading();
                            environmentReading.date = listOfGetEnvironment[readingIndex].date;
                            environmentReading.pressure = listOfGetEnvironment[readingIndex].pressure;
                            // Each stored pressure is divided by 10, then reduced to sea level
                            // using the reading's altitude and a fixed 15 degrees.
                            arrayBarometerPressure.add(mmt_sea_level_pressure(1, listOfGetEnvironment[readingIndex].pressure / 10, listOfGetEnvironment[readingIndex].altitude, 15));
                            arrayBarometerTime.add(df.format(Long.valueOf(listOfGetEnvironment[readingIndex].date * 1000L)));
                    }
                }
            }
        }

        ArrayList arrayTemp = new ArrayList();

        Float minValue = null;
        Float maxValue = null;
        Float averageValue;
        String lastTime = null;
        if (arrayBarometerPressure.size() > 0) {

            minValue = arrayBarometerPressure.get(0);
            maxValue = arrayBarometerPressure.get(0);


            for (int valueIndex = 0; valueIndex < arrayBarometerPressure.size(); valueIndex++) {
                if (arrayBarometerPressure.get(valueIndex) > maxValue) {
                    maxValue = arrayBarometerPressure.get(valueIndex);
                }
                // Values of 0 or less are skipped when lowering the minimum; the first value seeds
                // it either way.
                if (arrayBarometerPressure.get(valueIndex) < minValue && arrayBarometerPressure.get(valueIndex) > 0 ) {
                    minValue = arrayBarometerPressure.get(valueIndex);
                }

            }

            lastPressure = arrayBarometerPressure.get(arrayBarometerPressure.size() - 1);
            lastTime = arrayBarometerTime.get(arrayBarometerTime.size() - 1);


            maxValue = (float) Math.round(maxValue);
            minValue = (float) Math.round(minValue);


            int notZeroCount = 0;
            averageValue = 0f;
            for (int valueIndex = 0; valueIndex < arrayBarometerPressure.size(); valueIndex++) {
                if(arrayBarometerPressure.get(valueIndex) > 0)
                {
                    averageValue = averageValue + arrayBarometerPressure.get(valueIndex);
                    notZeroCount++;
                }

            }
            if (notZeroCount !=0 ){averageValue = averageValue / notZeroCount;}

        }

        float minPressureValue;
        float lastPressureValue;
        float maxPressureValue;
        if (arrayBarometerPressure.size() > 0) {
            minPressureValue = minValue;
            lastPressureValue = lastPressure;
            maxPressureValue = maxValue;
        } else {
            minPressureValue = 0f;
            lastPressureValue = 0f;
            maxPressureValue = 0f;
        }

        float angleMaximum;
        float angleLast;
        float angleMinimum;


        // These are null only when there were no readings, in which case all three needles point
        // to 0 degrees.
        if(minValue != null && lastPressure != null && maxValue != null) {
            // Clamped to the dial's 970 to 1060 range, so 950 reads as 970.
            if (minPressureValue < 970f) {
                minPressureValue = 970f;
            }
            if (minPressureValue > 1060f) {
                minPressureValue = 1060f;
            }

            if (lastPressureValue < 970f) {
                lastPressureValue = 970f;
            }
            if (lastPressureValue > 1060f) {
                lastPressureValue = 1060f;
            }
            if (maxPressureValue < 970f) {
                maxPressureValue = 970f;
            }
            if (maxPressureValue > 1060f) {
                maxPressureValue = 1060f;
            }


            float constant270Degree = 270f;
            float minPressure = 970f;
            float maxPressure = 1060f;
            float constantStartDegree = -135f;

            // Pressure range covered by the dial
            float oneMillibarSize = (maxPressure - minPressure);

            //calculate angles
            angleMaximum = (((maxPressureValue - minPressure) / oneMillibarSize) * constant270Degree) + constantStartDegree;
            // The 90 hPa range maps onto 270 degrees starting at -135. 1015 hPa gives (45 / 90) *
            // 270 - 135 = 0, straight up, and 1060 gives 135.
            angleLast = (((lastPressureValue - minPressure) / oneMillibarSize) * constant270Degree) + constantStartDegree;
            angleMinimum = (((minPressureValue - minPressure) / oneMillibarSize) * constant270Degree) + constantStartDegree;
        } else {
            angleMaximum = 0;
            angleLast = 0;
            angleMinimum = 0;
        }

        imageViewArrowMaximumBarometer.setRotation(angleMaximum);

        imageViewArrowLastBarometer.setRotation(angleLast);

        imageViewArrowMinimumBarometer.setRotation(angleMinimum);

        // Formatted with no decimals, so a day with no readings shows "0 hPa".
        String barometerValueString = String.format("%.0f", lastPressure) + " hPa";
        SpannableString ss1=  new SpannableString(barometerValueString);
        textViewBarometer.setText(ss1);

        SimpleDateFormat timeFormat = WatchHelper.getBestTimeFormat(getLatchedActivity());
        Calendar mCalendar = Calendar.getInstance();

        ChronometerUtils.initCalendarTime(mCalendar, 23, 30, 0);
        String formatBarometerTime = timeFormat.format(mCalendar.getTime());
    }

    /**
     * Shows the day's latest UV index on a dial, using the first priority device with hardware
     * version 34. With no readings it shows "-" and leaves the needle at its start angle.
     */
    private void updateUV() {
        ArrayList<Float> arrayUVLight = new ArrayList();
        ArrayList<String> arrayUVLightTime = new ArrayList();
        Float lastLight = 0f;

        int year = this.date.getYear();
        int month = this.date.getMonthOfYear();
        int day = this.date.getDayOfMonth();

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.clear( );
        calendarStart.set(year, month - 1, day);
        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTime(calendarStart.getTime());
        calendarEnd.add(Calendar.DAY_OF_YEAR, 1);
        calendarStart.set(Calendar.HOUR_OF_DAY, 0);
        calendarStart.set(Calendar.MINUTE, 0);
        calendarStart.set(Calendar.SECOND, 0);
        calendarEnd.set(Calendar.HOUR_OF_DAY, 0);
        calendarEnd.set(Calendar.MINUTE, 0);
        calendarEnd.set(Calendar.SECOND, 0);

        int intStartHour = (int) (calendarStart.getTimeInMillis() / 1000);
        int intEndHour = (int) (calendarEnd.getTimeInMillis() / 1000);

        Database _database = Database.database();
        Device[] listOfDevices = _database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        if(listOfDevices.length > 0) {

            for (Device device : listOfDevices) {
                boolean booleanIsFirstElementListDevice = listOfDevices[0].serialNumber().equals(device.serialNumber());
                if(device.hardwareVersion() == 34 && booleanIsFirstElementListDevice == true) {
                    Log.e("do", "date: " + intStartHour + " " + intEndHour);
                    UvReading[] listOfGetEnvironment = device.sensorUVHistoryFromDate(intStartHour, intEndHour);
                    arrayUVLight = new ArrayList();
                    arrayUVLightTime = new ArrayList();

                    for (int readingIndex = 0; readingIndex < listOfGetEnvironment.length; readingIndex++) {

                        ZoneOverrideDateFormat df = new ZoneOverrideDateFormat("yyyy-MM-dd HH:mm zzz Z");
                        ZoneOverrideDateFormat df4 = new ZoneOverrideDateFormat("HH:mm");
                        UvReading environmentReading = new UvReading();
                        environmentReading.date = listOfGetEnvironment[readingIndex].date;
                        environmentReading.uv = listOfGetEnvironment[readingIndex].uv;

                        ZoneOverrideDateFormat df2 = new ZoneOverrideDateFormat("HH");
                        ZoneOverrideDateFormat df3 = new ZoneOverrideDateFormat("mm");
                        // Time strings are collected for each reading alongside the values.
                        arrayUVLightTime.add(df4.format(Long.valueOf(listOfGetEnvironment[readingIndex].date * 1000L)));
                        // UV index is clamped to 0..12
                        if (listOfGetEnvironment[readingIndex].uv< 0) {
                            arrayUVLight.add(0f);}
                        else if(listOfGetEnvironment[readingIndex].uv>12) {
                            arrayUVLight.add(12f);
                        }
                        else {arrayUVLight.add(listOfGetEnvironment[readingIndex].uv);}
                    }
                }
            }
        }

        new ArrayList();

        float maxUvAngle = 132f;
        float startDegreeValue = -1 * maxUvAngle;
        float thresholdForFirstMarkerValue = 0.5f;
        // Angle of one UV index step on the dial
        float stepAngle = 264f / 11;
        float angleLast = startDegreeValue;

        Float averageValue;
        if (arrayUVLight.size() != 0) {
            Float minValue = null;
            Float maxValue = null;
            minValue = arrayUVLight.get(0);
            maxValue = arrayUVLight.get(0);

            for (int valueIndex = 0; valueIndex < arrayUVLight.size(); valueIndex++) {
                if (arrayUVLight.get(valueIndex) > maxValue) {
                    maxValue = arrayUVLight.get(valueIndex);

                }
                if (arrayUVLight.get(valueIndex) < minValue) {
                    minValue = arrayUVLight.get(valueIndex);

                }

            }

            lastLight = arrayUVLight.get(arrayUVLight.size() - 1);
            // Shows the float as it is, such as "5.4".
            textViewUv.setText(lastLight.toString());
            String lastTime = arrayUVLightTime.get(arrayUVLightTime.size() - 1);



            averageValue = 0f;
            for (int valueIndex = 0; valueIndex < arrayUVLight.size(); valueIndex++) {
                averageValue = averageValue + arrayUVLight.get(valueIndex) / arrayUVLight.size();
            }

            if (arrayUVLight.size() != 0 && lastLight != null) {
                float angle;
                // Below 0.5 the needle stays at -132 degrees, and up to 1 it points to -120. Above
                // that, each rounded index step adds 24 degrees: 5.4 rounds to 5 and gives 4 * 24
                // - 120 = -24, while 12 gives 144, which is capped at 132.
                if (lastLight < thresholdForFirstMarkerValue) {
                    angle = startDegreeValue;
                } else if ((thresholdForFirstMarkerValue <= lastLight) && (lastLight <= 1)) {
                    angle = -120f;
                } else {
                    angle = (Float.valueOf(String.valueOf(Math.round(lastLight))) - 1) * stepAngle + -120f;
                }

                if (!(angle < startDegreeValue)) {
                    angleLast = angle;
                }
                if (angleLast > maxUvAngle) {
                    angleLast = maxUvAngle;
                }
            }

            imageViewArrowUV.setRotation(angleLast);

        } else {
            imageViewArrowUV.setRotation(startDegreeValue);
            textViewUv.setText("-");
        }

    }

    /**
     * Returns the index of the first entry in workouts that starts within startTime to startTime +
     * duration, both ends included, or -1 if none does. A workout starting exactly on a slot
     * boundary therefore matches both neighbouring slots.
     */
    private int getFirstWorkoutInRange(int startTime, int duration) {
        for (int i = 0; i < workouts.length; i++) {
            if (workouts[i].startDateGMT() >= startTime && workouts[i].startDateGMT() <= startTime + duration) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Filters the given array by the same inclusive start-time window, keeping the order; an empty
     * result is a zero-length array.
     */
    private ActivitySummary[] getWorkoutsForTimePeriod(ActivitySummary[] activitySummaries, int startTime, int duration) {
        ArrayList<ActivitySummary> workoutsForTimePeriod = new ArrayList<>();

        for (int i = 0; i < activitySummaries.length; i++) {
            ActivitySummary workout = activitySummaries[i];
            if (workout.startDateGMT() >= startTime && workout.startDateGMT() <= startTime + duration) {
                workoutsForTimePeriod.add(workout);
            }
        }

        return workoutsForTimePeriod.toArray(new ActivitySummary[workoutsForTimePeriod.size()]);
    }

    // Reduces the measured pressure to sea level for the given altitude and temperature
    private float mmt_sea_level_pressure(float pressure, float pressureWithRound, float altitude, float temperature) {

        // Divides the pressure by (1 - 0.0065 * altitude / (T + 273.15)) raised to 5.2559. At
        // altitude 0 the factor is 1. At 1000 m and 15 degrees it is about 0.887, so 887 becomes
        // about 1000.
        double power = Math.pow(0.0065F / (temperature + 273.15F) * (0.0F - altitude) + 1.0F, 5.255876541137695);

        return (float) (pressureWithRound / power);

    }

    //OTA

    private void checkForAvailableFirmwareUpdatesAndNotifyUser() {
        // First pass: if any connected band has needsMxu true, the method goes straight to the
        // update screen and returns. needsMxu is checked again on the UI thread in case it changed
        // meanwhile.
        Database _database = Database.database();

        Device[] listOfDevices = _database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        for (Device device : listOfDevices) {
            if (device instanceof Band) {
                final Band band = (Band) device;

                if (band.connected() && band.needsMxu()) {
                    getLatchedActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (band.needsMxu()) {
                                goToFirmwareUpdateScreen(band);
                            }
                        }
                    });
                    return;
                }
            }
        }

        // A suggestion that is already showing blocks another one.
        if(firmwareUpdateDialog!=null)
        {
            return;
        }
        for (Device device : listOfDevices) {
            if (device instanceof Band) {
                final Band band = (Band) device;

                // Second pass: the first connected band that FirmwareUpdate says to prompt for
                // gets either the update screen or a suggestion dialog.
                if (band.connected() && FirmwareUpdate.shouldWeBotherUserAboutUpdatingThisDevice(band)) {

                    getLatchedActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (band.needsMxu()) {
                                goToFirmwareUpdateScreen(band);
                            } else {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                                // A nonzero inProgress preference keeps the suggestion dialog from
                                // showing.
                                final int prefOTA = prefs.getInt("inProgress", 0);

                                Log.d("OTA debug", "PREFOTA: " + prefOTA);
                                AlertDialog.Builder builder = newDialogBuilder();
                                builder.setMessage(R.string.dialog_message_firmware_update_suggestion);
                                builder.setPositiveButton(R.string.dialog_button_firmware_update,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                goToFirmwareUpdateScreen(band);
                                                // Every way out of the dialog, whether update, defer
                                                // or cancel, records that the user was asked.
                                                FirmwareUpdate.botheredUserAboutUpdating(band);
                                            }
                                        });
                                builder.setNegativeButton(R.string.dialog_button_firmware_update_defer,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                FirmwareUpdate.botheredUserAboutUpdating(band);
                                            }
                                        });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        FirmwareUpdate.botheredUserAboutUpdating(band);
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Clearing the field lets the next check prompt again.
                                        firmwareUpdateDialog = null;
                                    }
                                });
                                // No prompt while an update is in progress
                                if (prefOTA == 0) {
                                    firmwareUpdateDialog = builder.show();
                                }
                            }
                        }
                    });
                    return;
                }
            }
        }


    }

    private void goToFirmwareUpdateScreen(Band band) {
        // Stops band events before leaving, so syncs during the update do not rebuild the
        // dashboard.
        BandEventDispatcher.removeBandEventListener(this);
        FirmwareUpdateFragment2.pushScreenIfNotExist(getLatchedActivity().getSupportFragmentManager(), band);
    }


    /**
     * Handles every clickable view in the rating dialog. The three rating answers close it; why,
     * cancel, review and askForReview switch which of three panels is visible; the store row opens
     * the app's store page; the email row opens the about screen.
     */
    private View.OnClickListener reviewDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.dialogReshowLoveIt:
                case R.id.loveItNo:
                case R.id.loveItYes:
                    // cancel fires the cancel listener, which records that a review was asked, and
                    // then the dismiss listener.
                    reviewDialog.cancel();
                    break;
                case R.id.why:
                    reviewDialog.findViewById(R.id.loveItSplash).setVisibility(View.GONE);
                    reviewDialog.findViewById(R.id.loveItCances).setVisibility(View.VISIBLE);
                    reviewDialog.findViewById(R.id.loveItYesDetail).setVisibility(View.GONE);
                    break;
                case R.id.cancel:
                    reviewDialog.findViewById(R.id.loveItSplash).setVisibility(View.GONE);
                    reviewDialog.findViewById(R.id.loveItCances).setVisibility(View.GONE);
                    reviewDialog.findViewById(R.id.loveItYesDetail).setVisibility(View.VISIBLE);
                    break;
                case R.id.review:
                case R.id.askForReview:
                    reviewDialog.findViewById(R.id.loveItSplash).setVisibility(View.VISIBLE);
                    reviewDialog.findViewById(R.id.loveItCances).setVisibility(View.GONE);
                    reviewDialog.findViewById(R.id.loveItYesDetail).setVisibility(View.GONE);
                    break;
                case R.id.linearLayoutPlayStore:
                    Context ctx = getLatchedActivity();
                    // The fragment may already be detached when the click arrives.
                    if (ctx == null) {
                        return;
                    }

                    reviewDialog.cancel();
                    // Falls back to a web page when no app handles the market scheme.
                    final Uri marketUri = Uri.parse("market://details?id=" + ctx.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        startActivity(intent);

                    } catch (ActivityNotFoundException anfe) {

                        Uri webPageUri = Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName());
                        Intent intent_uri = new Intent(Intent.ACTION_VIEW, webPageUri);
                        startActivity(intent_uri);

                    }
                    break;
                case R.id.linearLayoutEmail:
                    reviewDialog.cancel();
                    showScreen(new AboutScreen());
                    break;
            }
        }
    };

    @SuppressLint("NewApi")
    private void checkAndMaybeDisplayReviewRequestDialog() {
        // Once the dialog has been cancelled, the stored flag makes this method return at once.
        if (AppPreferences.getAskedForReview()) {
            return;
        }
        boolean value = false;

        int uniqueRequired = AppConfig.getUniqueSyncDaysForReview();
        int byRecordingsDays = AppConfig.getSyncDaysRequiredForReviewWhenUsingSleepRecordings();
        int requiredRecordings = AppConfig.getSleepRecordingsForReview();
        int byRecordingsLengthSecs = AppConfig.getSleepRecordingLengthRequiredForReviewInSeconds();

        // The prompt shows if unique sync days exceed the required number, where 0 disables that
        // rule. Otherwise it shows if sync days exceed their own requirement and long sleep
        // recordings exceed the required count. Both comparisons are strict, so a required count
        // of 5 needs 6 recordings.
        if (AppPreferences.uniqueSyncDays() > uniqueRequired && uniqueRequired != 0)
            value = true;
        else {
            if (AppPreferences.uniqueSyncDays() > byRecordingsDays && byRecordingsDays != 0 && requiredRecordings != 0) {
                Database database = Database.database();

                long nowtime = System.currentTimeMillis();
                int nightsOfLength = database.sleepRecordingCountOfMinimumDuration(byRecordingsLengthSecs);
                nowtime = System.currentTimeMillis() - nowtime;

                if (nightsOfLength > requiredRecordings)
                    value = true;
            }


        }

        if (value) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getLatchedActivity(), R.style.ThemeOverlay_AppCompat_Voice);
            builder.setCancelable(true);

            int v = Build.VERSION.SDK_INT;
            // setView with a layout id exists from API 21; older versions inflate the layout
            // first.
            if (v >= 21) {
                builder.setView(R.layout.rating_fragment);
            } else {
                LayoutInflater inflater = (LayoutInflater) builder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View alert = inflater.inflate(R.layout.rating_fragment, null);
                builder.setView(alert);
            }

            builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppPreferences.setAskedForReview();
                }
            });
            builder.setOnDismissListener(new AlertDialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    reviewDialog = null;
                }
            });
            // Listeners are attached after show, because the dialog's views exist only once it has
            // been shown.
            reviewDialog = builder.show();
            reviewDialog.findViewById(R.id.dialogReshowLoveIt).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.why).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.cancel).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.loveItNo).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.review).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.linearLayoutPlayStore).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.loveItYes).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.askForReview).setOnClickListener(reviewDialogClickListener);
            reviewDialog.findViewById(R.id.linearLayoutEmail).setOnClickListener(reviewDialogClickListener);

        }
    }


    //Events
    @Override
    public void onClick(View v) {
        // Views that set screen are added over the dashboard in content_frame with a back-stack
        // entry. The others navigate through showScreen or act directly.
        BaseScreen screen = null;


        switch (v.getId()) {
            case R.id.steps_graph_container:
            case R.id.circle_progress_top:
                screen = new StepsFragment2();
                break;
            case R.id.sleep_graph_container:
            case R.id.circle_progress_middle:
                screen = new SleepSummaryFragment();
                break;
            case R.id.goto_activity_graph:
            case R.id.goto_sleep_graph:
                screen = new ActivitySleepFragment();
                break;
            case R.id.linear_ring:
                // Taps on the ring area speed up or skip the center-text cycle.
                animationManager.userClicked();
                break;
            case R.id.prev_day:
                Bundle dayArgs = new Bundle();
                // Passes the start of today in milliseconds under dateMS.
                dayArgs.putLong("dateMS", org.joda.time.LocalDate.now().toDate().getTime());
                showScreen(new RecordingDetailFragment(), dayArgs);
                break;
            case R.id.cardViewSteps:
                screen = new StepsFragment2();
                break;
            case R.id.cardViewSleep:
                screen = new SleepSummaryFragment();
                break;
            case R.id.cardViewWorkout:
                // Opens the last workout by its database id, as a one-element list at index 0;
                // nothing happens when there are no workouts.
                if (allWorkouts != null && allWorkouts.length != 0) {

                    int index = allWorkouts.length - 1;


                    long[] dbIds = new long[]{
                            allWorkouts[index].dbid()
                    };


                    Bundle args = new Bundle();
                    args.putLongArray("dbids", dbIds);
                    args.putInt("index", 0);

                    showScreen(new WorkoutFragment(), args);

                }

                break;
            case R.id.cardViewHrm:

                // Does the same for the last heart-rate session, passing its id.
                if (allHrmSessions != null && allHrmSessions.size() != 0) {

                    int index = allHrmSessions.size() - 1;

                    long[] instanceId = new long[]{
                            allHrmSessions.get(index).id
                    };
                    Bundle args = new Bundle();
                    args.putLongArray("dbids", instanceId);
                    args.putInt("index", 0);

                    showScreen(new HrmSessionFragment(), args);

                }

                break;
            case R.id.cardViewAltitude:
                screen = new AltitudeFragment();
                break;
            case R.id.cardViewTemperature:
                screen = new TemperatureChartFragment();
                break;
            case R.id.relative_get_active:
                // The type argument selects the move or sleep coaching view.
                Bundle args = new Bundle();
                args.putString("type", "move");
                showScreen(new ActivitySleepFragment(), args);
                break;
            case R.id.relative_track_sleep:
                Bundle args2 = new Bundle();
                args2.putString("type", "sleep");
                showScreen(new ActivitySleepFragment(), args2);
                break;
            case R.id.cardViewBarometer:
                screen = new BarometerFragment();
                break;

            case R.id.cardViewUV:
                screen = new UvFragment();
                break;

            case R.id.relative_get_touch:
                String[] urls = new String[1];
                urls[0] = "https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform";

                Bundle webArgs = new Bundle();

                webArgs.putStringArray("urls", urls);
                // Opens the form address inside the app's web view screen.
                showScreen(new WebViewScreen(), webArgs);
                break;
            default:
                break;
        }


        if (screen != null) {
            try {
                FragmentManager fm = getLatchedActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // add rather than replace keeps the dashboard underneath the new screen. Any
                // failure in the transaction is printed and ignored.
                ft.add(R.id.content_frame, screen);
                ft.addToBackStack(null);
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void bandEvent(BandEvent event) {
        // Captured once, and checked for null below before any UI work is posted.
        final Activity latchedActivity = getLatchedActivity();
        switch (event.event) {
            // On connect or after the user config is sent, the firmware prompts are checked again.
            case CONNECTED:
            case SYNC_USER_CONFIG_SENT:
                checkForAvailableFirmwareUpdatesAndNotifyUser();
                break;
            case SYNC_END_OK:
            case SYNC_END_FAIL:
                // Set before posting so updateAll animates the rings. If no activity is attached,
                // the flag stays set for the next updateAll.
                justSynced = true;
                if (latchedActivity != null)
                    latchedActivity.runOnUiThread(updateAllRunnable);
                break;
            default:
                break;
        }
    }



    @Override
    protected void onNewData() {
        // New data refreshes the dashboard without the sync animation, since justSynced is left
        // alone.
        Activity latchedActivity = getLatchedActivity();
        if (latchedActivity != null)
            latchedActivity.runOnUiThread(updateAllRunnable);
    }

    /**
     * Formats the birth date, stored in seconds, as yyyy-MM-dd and splits it into year, month and
     * day at fixed positions 0-4, 5-7 and 8-10.
     */
    private int getAgeOfUser() {

        // birth date as yyyy-MM-dd
        String date = String.valueOf(new ZoneOverrideDateFormat("yyyy-MM-dd").format(Long.valueOf(profileRec.birthDate() * 1000L)));
        String year = date.substring(0, 4);
        String month = date.substring(5, 7);
        String day = date.substring(8, 10);

        //return age of user
        return getAgeFromBirthDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));

    }

    /**
     * Age in whole years: the year difference, minus one while today's day of year is still before
     * the birth day of year. On day 60 against a birth day of 200, a difference of 40 becomes 39.
     */
    private int getAgeFromBirthDate(int year, int month, int day) {

        Calendar dateOfBirth = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        // month is 1-based, Calendar months are 0-based
        dateOfBirth.set(year, month - 1, day);

        int age = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);

        if (today.get(Calendar.DAY_OF_YEAR) < dateOfBirth.get(Calendar.DAY_OF_YEAR)){
            age--;
        }

        return new Integer(age);

    }

    //GPS

    private void checkGPS()
    {
        // Reads the GPS provider state again on each provider-change broadcast.
        LocationManager   lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(enabled){dismissGPSDisplay();} else displayGPSDialog();

    }

    private void displayGPSDialog(){
        // A new dialog is built only when none is showing, so repeated broadcasts do not stack
        // dialogs.
        if(alertGPSDialog == null || !alertGPSDialog.isShowing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_gps_title));
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.dialog_gps_message))
                    .setPositiveButton(getResources().getString(R.string.bluetooth_button_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The settings screen starts in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });

            alertGPSDialog = alertDialogBuilder.create();
            // Outside taps do not close it; it goes away through dismissGPSDisplay once GPS is on.
            alertGPSDialog.setCanceledOnTouchOutside(false);
            alertGPSDialog.show();
        }
    }

    private void dismissGPSDisplay(){
        if(alertGPSDialog != null){
            if(alertGPSDialog.isShowing()){
                alertGPSDialog.dismiss();
            }
        }
    }

    /**
     * The null check keeps the receiver from being registered twice between onResume and onStop.
     */
    private void registerReceiverGPS(){
        if(gpsReceiver == null){
            IntentFilter intentFilterGPS = new IntentFilter();
            intentFilterGPS.addAction(ACTION_GPS);
            gpsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent == null)
                        return;
                    String action = intent.getAction();

                    if(action != null && action.equals(ACTION_GPS))
                        checkGPS();
                }
            };
            getActivity().registerReceiver(gpsReceiver, intentFilterGPS);
        }
    }

    private boolean checkIfLocationIsTurnedOn()
    {
        boolean gpsAvailable = false;
        try {
            // If querying the provider fails, GPS counts as off and the dialog is shown.
            gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
       if (gpsAvailable) {
            dismissGPSDisplay();
       }
      else {
           displayGPSDialog();

       }
        return gpsAvailable;
    }

    //celsius to fahrenheit
    private float celsiusToFahrenheit(float celsius) {
        // 25 °C gives 25 * 1.8 + 32 = 77 °F.
        return celsius * 1.8f + 32.0f;
    }

    private float metersTofeet(float meters) {


        // 100 m gives 328.084 ft.
        return 3.28084f * meters;
    }

    /**
     * The four phases of one ring-center cycle, in the order next() steps through them before
     * wrapping back to FADE_IN.
     */
    private enum FadePhase {
        FADE_IN, FULL, FADE_OUT, EMPTY;

        private FadePhase next() {
            switch (this) {
                case FADE_IN:
                    return FULL;
                case FULL:
                    return FADE_OUT;
                case FADE_OUT:
                    return EMPTY;
                case EMPTY:
                    return FADE_IN;
                default:
                    return null;
            }
        }
    }

    /**
     * Cycles the ring-center text through steps, sleep and goal. Each step() call advances one
     * FadePhase: fade phases start an alpha animation whose end calls step() again, FULL posts the
     * next step after a pause, and EMPTY posts one at once. The loop therefore runs by itself
     * while animating; user clicks shorten the fades and pause the cycle.
     */
    private class RingAnimationManager implements Animator.AnimatorListener {

        /**
         * A delayed step that can be cancelled after it is posted. Constructing one cancels the
         * previous pending step, so at most one posted step stays live.
         */
        private class PendingStep implements Runnable {
            private boolean cancelled;

            public PendingStep() {

                if (pendingStepRunnable != null)
                    pendingStepRunnable.cancel();
                pendingStepRunnable = this;
            }

            private void cancel() {
                this.cancelled = true;
            }

            @Override
            public void run() {
                if (!cancelled)
                    step();
            }
        }

        /**
         * Fade durations in milliseconds: 750 normally, 250 after one click, and 10 during rapid
         * clicks.
         */
        private static final int FADE_TIME_LONG = 750;
        private static final int FADE_TIME_SHORT = 250;
        private static final int FADE_TIME_SHORTEST = 10;

        private static final int PAUSE_TIME_EMPTY = 0;
        /**
         * Pauses in milliseconds after a fade-out and after a full fade-in.
         */
        private static final int PAUSE_TIME_FULL = 1250;

        /**
         * After the user's last click, cycling restarts 3 seconds later if the cycle is enabled.
         */
        private static final int RESUME_ANIMATING_DELAY = 3000;

        /**
         * state starts at NONE, so the first fade-in moves to STEPS. phase starts at FULL, so the
         * first step is a fade-out.
         */
        private CenterState state = CenterState.NONE;
        private FadePhase phase = FadePhase.FULL;
        private ObjectAnimator textAnim;
        private boolean animating = false;
        /**
         * Clicks not yet consumed by a FULL phase.
         */
        private int userClicked = 0;
        private ObjectAnimator imageAnim;
        private PendingStep pendingStepRunnable;

        public CenterState state() {
            return state;
        }

        /**
         * animating only controls whether FULL schedules the next step.
         */
        public void startAnimating() {
            this.animating = true;
            step();
        }

        public void stopAnimating() {
            this.animating = false;
            if (pendingStepRunnable != null)
                pendingStepRunnable.cancel();

            // Stops the ring selection animations and resets the center alpha to 1, so the text
            // does not stay faded.
            ringSteps.cancelSelectedAnimation();
            ringSleep.cancelSelectedAnimation();
            ringGoal.cancelSelectedAnimation();

            if (textAnim != null) {
                textAnim.cancel();
                textAnim = null;
                progressRingCenter.setAlpha(1.0f);
            }
        }

        public void userClicked() {
            userClicked++;
            // During a fade the click is only counted: it shortens the next fade and is consumed
            // at the next FULL.
            if (this.phase == FadePhase.FULL || this.phase == FadePhase.EMPTY) {
                if (pendingStepRunnable != null)
                    pendingStepRunnable.cancel();
                step();
            }
        }

        private void step() {
            // Once the fragment is detached, the cycle stops because no further step is scheduled.
            Activity activity = getActivity();
            if (activity == null)
                return;



            // whether this phase runs a fade animation
            boolean visible;

            // whether the fade goes towards fully visible
            boolean isVisible = false;


            this.phase = phase.next();
            switch (phase) {
                case FADE_IN:
                    visible = true;
                    isVisible = true;
                    // Moves to the next center state and refreshes its text before the fade-in
                    // starts.
                    state = state.next();
                    updateCenterText();
                    break;
                case FULL:
                    // Each FULL consumes one click. With clicks left it steps again after 10 ms;
                    // on the last click it schedules a restart after 3 seconds and stays paused
                    // until then. For example, one click during FULL fades out and back in at 250
                    // ms, then FULL consumes the click and waits 3 s.
                    if (userClicked > 0) {
                        --userClicked;
                        if (userClicked > 0) {
                            visible = false;
                            handler.postDelayed(new PendingStep(), FADE_TIME_SHORTEST);
                        } else {
                            if (AppPreferences.isHomeViewCycleEnabled())
                                handler.postDelayed(startAnimationRunnable, RESUME_ANIMATING_DELAY);
                            visible = false;
                        }
                    } else {
                        // If animating is false when FULL is reached, no next step is posted and
                        // the cycle rests there.
                        if (animating)
                            handler.postDelayed(new PendingStep(), PAUSE_TIME_FULL);
                        visible = false;
                    }
                    break;
                case FADE_OUT:
                    visible = true;
                    break;
                case EMPTY:
                    visible = false;
                    // The delay is zero, but posting it lets the next fade-in start after the
                    // current message.
                    handler.postDelayed(new PendingStep(), PAUSE_TIME_EMPTY);
                    break;
                default:
                    visible = false;
                    break;
            }

            if (!visible) {
                return;
            }

            // This allows for faster cycles if user spams clicks
            int fade = userClicked > 1 ? FADE_TIME_SHORTEST : userClicked > 0 ? FADE_TIME_SHORT : FADE_TIME_LONG;
            ProgressRing ring = null;
            switch (state) {
                case STEPS:
                    ring = ringSteps;
                    break;
                case SLEEP:
                    ring = ringSleep;
                    break;
                case GOAL:
                    ring = ringGoal;
                    break;
            }

            // For NONE no ring is selected, and only the text fades.
            if (ring != null) {
                ring.animateSelected(isVisible, fade);
            }

            // The listener is added after start. onAnimationEnd removes it and calls step,
            // chaining FADE_IN to FULL and FADE_OUT to EMPTY.
            textAnim = ObjectAnimator.ofFloat(progressRingCenter, "alpha", isVisible ? 1f : 0f);
            textAnim.setDuration(fade);
            textAnim.start();
            textAnim.addListener(this);
        }

        /**
         * Posted by FULL after the last click; it calls startAnimating, so the cycle resumes with
         * animating set.
         */
        Runnable startAnimationRunnable =  new Runnable() {
            @Override
            public void run() {
                startAnimating();
            }
        };

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The listener is removed before stepping, so this animator cannot call step twice.
            animation.removeListener(this);
            step();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * NONE appears only before the first fade-in, since next() never returns it.
     */
    private enum CenterState {
        NONE, STEPS, SLEEP, GOAL;

        private CenterState next() {
            switch(this) {
                case STEPS:
                    return SLEEP;
                case SLEEP:
                    return GOAL;
                case GOAL:
                    return STEPS;
                case NONE:
                    return STEPS;
                default:
                    return null;
            }
        }
    }

    /**
     * A ring fill animation that updateAll posts with a delay. It records whether it has run, and
     * cancellation is a flag checked only when it runs, so cancelling after it has started does
     * not affect the rings.
     */
    private class DelayedAnimation implements Runnable
    {
        final float floatSteps;
        final float floatSleep;
        final float floatGoal;
        boolean started = false;
        boolean cancel = false;

        private DelayedAnimation(float floatSteps, float floatSleep, float floatGoal) {
            this.floatSteps = floatSteps;
            this.floatSleep = floatSleep;
            this.floatGoal = floatGoal;
        }

        @Override
        synchronized public void run() {
            // started is set even when the run is cancelled, so updateAll treats a cancelled run
            // as started.
            started = true;
            if(cancel) return;
            ringSteps.animateProgress(floatSteps);
            ringSleep.animateProgress(floatSleep);
            ringGoal.animateProgress(floatGoal);
        }

        /**
         * A change of more than 0.01 in any ring's fraction counts: 0.600 to 0.605 does not, 0.60
         * to 0.62 does.
         */
        public boolean isDifferent(float steps, float sleep, float goal) {
            return Math.abs(steps - floatSteps) > 0.01f || Math.abs(sleep - floatSleep) > 0.01f || Math.abs(goal - floatGoal) > 0.01f;
        }

        public void cancel() {
            this.cancel = true;
        }
    }

    /**
     * A highlight at bar x on data set 0 that also carries a HighlightType for the sleep marker.
     */
    static class TypedHighlight extends Highlight {
        final HighlightType type;

        public TypedHighlight(int x, HighlightType type) {
            super(x, 0, 0);
            this.type = type;
        }
    }

    /**
     * Kinds of sleep chart marker. updateSleepGraph creates ALARM highlights, and the marker also
     * handles the two recording types.
     */
    enum HighlightType {
        ALARM, RECORDING_START, RECORDING_END
    }

    /**
     * Marker for the steps chart: it shows one icon chosen from the highlight's stack index and
     * hides the rest.
     */
    private class StepsMarkerView extends MarkerView {
        private MPPointF mOffset;
        /**
         * Field initializers run after the superclass constructor has inflated the layout, so
         * these lookups find the icons.
         */
        ImageView stopWatchActivity = findViewById(R.id.stopwatch_activity);
        ImageView walkActivity = findViewById(R.id.walk_activity);
        ImageView runActivity = findViewById(R.id.run_activity);
        ImageView walkNordicActivity = findViewById(R.id.walk_nordic_activity);
        ImageView treadMillActivity = findViewById(R.id.treadmill_activity);
        ImageView swimActivity = findViewById(R.id.swim_activity2);
        ImageView bicycleActivity = findViewById(R.id.biucycle_activity);
        ImageView hrm = findViewById(R.id.hrm_marker_dahsboard);
        ImageView goalReached = findViewById(R.id.goal_reached_activity);

        public StepsMarkerView(Context context, int layoutResource) {
            // The layoutResource argument is ignored in favor of steps_graph_marker_activity.
            super(context, R.layout.steps_graph_marker_activity);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            super.refreshContent(e, highlight);


            // The stack index carries the workout type, 19 for the reached goal, 20 for a heart rate session
            if (highlight instanceof ActivityHighlight) {

                // Entries with no data show the goal icon whatever the stack index. Otherwise
                // stack 19 shows the goal icon, 0 to 6 show the stopwatch, walk, run, nordic walk,
                // treadmill, swim and bicycle icons, and 20 shows the heart-rate icon. An unlisted
                // index leaves the icons as they were.
                if (e.getData() == null) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                } else  if (highlight.getStackIndex() == 19) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.VISIBLE);
                } else if (highlight.getStackIndex() == 0) {
                    stopWatchActivity.setVisibility(View.VISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 1) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.VISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 2) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.VISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 3) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.VISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 4) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.VISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 5) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.VISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 6) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.VISIBLE);
                    hrm.setVisibility(View.INVISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                } else if (highlight.getStackIndex() == 20) {
                    stopWatchActivity.setVisibility(View.INVISIBLE);
                    walkActivity.setVisibility(View.INVISIBLE);
                    runActivity.setVisibility(View.INVISIBLE);
                    walkNordicActivity.setVisibility(View.INVISIBLE);
                    treadMillActivity.setVisibility(View.INVISIBLE);
                    swimActivity.setVisibility(View.INVISIBLE);
                    bicycleActivity.setVisibility(View.INVISIBLE);
                    hrm.setVisibility(View.VISIBLE);
                    goalReached.setVisibility(View.INVISIBLE);
                }
            }
            else {
                stopWatchActivity.setVisibility(View.INVISIBLE);
                walkActivity.setVisibility(View.INVISIBLE);
                runActivity.setVisibility(View.INVISIBLE);
                walkNordicActivity.setVisibility(View.INVISIBLE);
                treadMillActivity.setVisibility(View.INVISIBLE);
                swimActivity.setVisibility(View.INVISIBLE);
                bicycleActivity.setVisibility(View.INVISIBLE);
                hrm.setVisibility(View.INVISIBLE);
                goalReached.setVisibility(View.INVISIBLE);
            }


        }

        @Override
        public MPPointF getOffset() {
            if(mOffset == null) {
                // Centers the marker horizontally and pushes it upward as far as the chart allows,
                // the same way as the sleep marker.
                mOffset = new MPPointF(-(getWidth() / 2), -999999);
            }

            return mOffset;
        }
    }

    /**
     * A highlight whose stack index serves as an icon code rather than a bar stack position.
     */
    static class ActivityHighlight extends Highlight {

        public ActivityHighlight(int x, int dataSetIndex, int stackIndex) {
            super(x, dataSetIndex, stackIndex);
        }
    }


    /**
     * Colors sleep bars by height: up to 1 takes color 0, up to 2 color 1, up to 3 color 2, and
     * anything taller color 0. Zero-height padding bars therefore use color 0.
     */
    public class SleepBarDataSet extends BarDataSet {
        public SleepBarDataSet(List<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            if (getEntryForIndex(index).getY() <= 1.0f) {
                return mColors.get(0);
            } else if (getEntryForIndex(index).getY() <= 2.0f) {
                return mColors.get(1);
            } else if (getEntryForIndex(index).getY() <= 3.0f) {
                return mColors.get(2);
            }

            return mColors.get(0);
        }
    }
}
