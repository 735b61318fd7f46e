/*
 * Signs a user in from an email and password form and, on the newer cloud path, rebuilds local
 * watch data from the server. Each text change revalidates both fields. The sign-in button then
 * either runs the older AccountTask or posts an OAuth password grant that stores user tokens in
 * the default SharedPreferences. A successful grant fetches the profile, closes the screen or
 * wizard, triggers a download and requests an app token; when that request ends,
 * WholeJsonFetchTask starts. That task reads the sync and user endpoints, sends a merged device
 * list back, builds one import document with the static section builders and hands it as a
 * JsonReader to WholeJsonImportTask. The steps share state through preference keys and through the
 * earliest locally stored timestamp, which decides which downloaded rows and samples are kept.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Toast;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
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
import java.text.DateFormat;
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
 * Implements TextWatcher so that both fields revalidate as text changes, and OnClickListener for
 * the sign-in and forgot-password buttons. The inner non-static tasks read etEmail, etPassword and
 * the shared dialog field of this instance, and CreateAccountTask and LoginTask read the fields
 * when they are constructed, not when they run.
 */
public class CloudSignInFragment extends WizardScreen implements TextWatcher, View.OnClickListener {

    private EditText etEmail;
    private EditText etPassword;
    private View ivEmailInvalid;
    private View ivPasswordInvalid;
    private View buttonSignIn;
    private View buttonForgotPasswd;
    /**
     * Holds the password given to submitWithEmail. That task's onSuccess sets it and
     * change_fp_password reads it, so it stays the empty string until a first success.
     */
    private String SavePassToUpdate = "";

    /**
     * Result of the last updateAll run. onClick reads this flag instead of checking the fields
     * again, so it is only as current as the last text change or resume.
     */
    private boolean allFieldsValid = false;

    /**
     * Progress dialog taken over from the older AccountTask while the wizard waits for its first
     * sync callback; dismissDialogFinishWizard closes it and sets it back to null.
     */
    private Dialog restoringDialog;
    /**
     * Progress dialog shared by the new-cloud sign-in path and CreateAccountTask. Each of them
     * overwrites the field when it shows its dialog, and onStop closes whatever the field holds if
     * it is still showing.
     */
    private AlertDialog dialog;

    /**
     * Inflates the form and registers this fragment as text watcher and click listener, so
     * validation runs from the first edit onward.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_cloudsignin, container, false);

        Bundle extras = new Bundle();

        Log.i("positionxxx", "https://auth.service.example");

        etEmail = (EditText) v.findViewById(R.id.etEmail);
        etPassword = (EditText) v.findViewById(R.id.etPassword);
        setupShowPasswordCheckbox(v, etPassword);
        // Both fields share one watcher, so a change in either one reruns the checks on both.
        etEmail.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);

        ivEmailInvalid = v.findViewById(R.id.ivEmailInvalid);
        ivPasswordInvalid = v.findViewById(R.id.ivPasswordInvalid);

        buttonSignIn = v.findViewById(R.id.buttonSignIn);
        buttonSignIn.setOnClickListener(this);

        buttonForgotPasswd = v.findViewById(R.id.btForgotPass);
        buttonForgotPasswd.setOnClickListener(this);

        return v;
    }

    /**
     * Revalidates on each resume so that the markers and allFieldsValid match any text restored
     * into the fields. The title is set only when the screen is not part of the wizard.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateAll();
        if (!isWizardChild()) {
            setTitle(getString(R.string.cloud_signin_title));
        }
    }
    // close dialog
    @Override
    public void onStop() {
        super.onStop();
        // Closing the dialog here keeps a progress dialog from staying on screen after the
        // fragment stops.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Recomputes allFieldsValid from scratch. It starts true, and each failing check sets it to
     * false and shows that field's marker. The password passes once it has at least one non-space
     * character, so "  " fails and " a" passes.
     */
    public void updateAll() {
        updateBottom();

        allFieldsValid = true;
        if (!ChronometerUtils.isValidEmail(etEmail.getText().toString())) {
            allFieldsValid = false;
            ivEmailInvalid.setVisibility(View.VISIBLE);
        } else {
            ivEmailInvalid.setVisibility(View.GONE);
        }

        if (etPassword.getText().toString().trim().length() < 1) {
            allFieldsValid = false;
            ivPasswordInvalid.setVisibility(View.VISIBLE);
        } else {
            ivPasswordInvalid.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the wizard's Next button, because this screen moves on through its own sign-in button
     * and the success handlers of the tasks.
     */
    @Override
    public void setupWizardNextButton(Button v) {
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Nothing to do here; moving on happens in the sign-in success handlers.
     */
    @Override
    public void onWizardNext() {
        // no-op
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Runs on every character change in either field, so the marker icons follow the typing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateAll();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Dispatches on the id of the clicked view. For sign-in, the stored names and the typed email
     * are written to preferences before any check, so a rejected attempt still leaves the typed
     * email stored. After that, invalid fields, missing network and the cloud switch are checked,
     * in that order.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonSignIn) {
              final String userNameFirst = AppPreferences.getUserNameFirst();
              final String userNameLast = AppPreferences.getUserNameLast();
              final String userEmail = etEmail.getText().toString();
              final String userPassword = etPassword.getText().toString();
              AppPreferences.setUserName(userNameFirst, userNameLast);
              AppPreferences.setUserEmail(userEmail);

            // Uses the flag left by the last updateAll instead of checking again; the toast is the
            // only reaction, and no task starts.
            if(!allFieldsValid) {
                Toast.makeText(getLatchedActivity(), getString(R.string.cloud_signin_credentials_invalid), Toast.LENGTH_LONG).show();
            }

            else if (!WatchHelper.isNetworkAvailable(getLatchedActivity())) {
                newDialogBuilder().setMessage(R.string.cloud_signin_error_network)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
            }

            else if (ChronometerApplication.NEW_CLOUD_ON){
                Log.d("problem", "New cloud");

                // Shown before the task starts. EmailSignInTask dismisses it on any result other
                // than 200, and onStop dismisses it otherwise.
                dialog = newDialogBuilder().setTitle(R.string.account_access_server_title)
                        .setView(View.inflate(getLatchedActivity(), R.layout.dialog, null))
                        .show();

                // Email and password go in as execute arguments, which EmailSignInTask reads as
                // arg0[0] and arg0[1]; that task does not read the fields itself.
                new EmailSignInTask().execute(userEmail,userPassword);
            } else {
                Log.d("problem", "FullPower cloud");

                // Older path: AccountTask receives email, password, first name and last name in
                // that order. Inside the wizard its own dialog stays up after success, because
                // onPreExecute sets keepDialogUp.
                new AccountTask(this, AccountTask.Operation.SIGNING_IN) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Set after super.onPreExecute, so this value replaces anything that call
                        // leaves in keepDialogUp.
                        keepDialogUp = isWizardChild();
                    }

                    @Override
                    public void onSuccess() {
                        // The password is stored only after the server accepts the credentials, so
                        // a failed attempt leaves the saved password unchanged.
                        AppPreferences.setUserPassword(userPassword);
                        AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);

                        // Inside the wizard, the task's dialog is kept as restoringDialog and the
                        // fragment waits for a sync callback before finishing. Outside the wizard
                        // the screen closes at once.
                        if (isWizardChild()) {
                            AppPreferences.setWizardDone();
                            restoringDialog = this.dialog;
                            // The listener is registered before triggerDownload below, so the
                            // callbacks of that download have a listener to reach.
                            ServerSyncManager.getInstance().addListener(syncListener);
                        } else {
                            finish();
                        }
                        // Passes true outside the wizard and false inside it. The flag is set
                        // before triggerDownload, so that download runs with it.
                        AppPreferences.needUploadBeforeDownload(!isWizardChild());
                        ServerSyncManager.getInstance().triggerDownload();
                    }

                    @Override
                    public void onError() { }
                }.execute(userEmail, userPassword, userNameFirst, userNameLast);
            }
        }
        else if (v.getId() == R.id.btForgotPass) {
            // Copies the typed text into preferences only while the email marker shows it as
            // invalid, then opens the reset screen.
            if (ivEmailInvalid.getVisibility() == View.VISIBLE) {
                AppPreferences.setUserEmail(etEmail.getText().toString());
            }
            showScreen(new ForgotPasswordFragment());
        }
    }

    /**
     * Signs in through AccountTask with the given credentials and, on success, creates an account
     * on the new cloud with CreateAccountTask. The password is saved in SavePassToUpdate first,
     * because change_fp_password, which starts after the account is created, passes it to the
     * password change.
     */
    public void submitWithEmail(String em, String pwTemp, String fn, String ln) {
        Log.d("problem", "submitWithEmail");
        new AccountTask(this, AccountTask.Operation.SIGNING_IN) {
            @Override
            public void onSuccess() {
                Log.i("RESULT ", "SUCCES LOGIN ON FP");
                Log.i("RESULT ", AppPreferences.getUserNameFirst());
                Log.i("RESULT ", AppPreferences.getUserNameLast());

                // Must be set before CreateAccountTask starts, since a 201 from that task leads to
                // change_fp_password, which reads this field.
                SavePassToUpdate = pwTemp;

                new CreateAccountTask().execute();
            }
            @Override
            public void onError() {
                // Shown for any AccountTask error, with the wrong-credentials message.
                newDialogBuilder()
                        .setTitle(R.string.account_error_title)
                        .setMessage(R.string.cloud_signin_error_credentails)
                        .setNegativeButton(R.string.dialog_ok, null)
                        .show();
            }

            // Overridden without calling super.onPreExecute, so whatever the superclass does in
            // onPreExecute does not run for this call.
            @Override
            protected void onPreExecute() {

            }
        }.execute(em, pwTemp, fn, ln);
    }
    /**
     * Runs LoginTask and then, only when its result is "200", AppTokenTask. It waits on each with
     * get(), so the calling thread blocks until both have finished. The results are only logged;
     * an exception from either wait is printed, and the method returns normally.
     */
    public void submitWithEmail_toCheck(String fn, String ln, String em, String pwTemp){
        Log.d("problem", "TEST MIGRATE");
        Log.d("problem", "submitWithEmail_toCheck_with_new_cloud");

        String responseValueLogin = "";
        String response_getOrRefreshToken = "";

        try {
            // get() returns the string from doInBackground. LoginTask's onPostExecute still runs
            // afterwards on the main thread with the same result.
            responseValueLogin = new LoginTask().execute().get();
            Log.d("problem", "submitWithEmail_toCheck Login Result: "+responseValueLogin);

            if(responseValueLogin.equals("200")){
                response_getOrRefreshToken = new AppTokenTask().execute().get();
                Log.d("problem", "submitWithEmail_toCheck getOrRefreshToken: "+response_getOrRefreshToken);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Changes the older account's password through AccountTask. It passes the fixed value that
     * onSuccess also stores as the user password, followed by SavePassToUpdate. If submitWithEmail
     * has not succeeded first, that second argument is the empty string.
     */
    public void change_fp_password(){
        new AccountTask(this, AccountTask.Operation.CHANGE_PASSWORD) {
            @Override
            public void onSuccess() {
                AppPreferences.setUserPassword("YOUR_GENERIC_PASSWORD");
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                Log.i("RESULT", "CHANGE FP TO GENERIC SUCCESS");
            }

            @Override
            public void onError() {
                Log.i("RESULT", "CHANGE FP TO GENERIC ERROR");
            }
        }.execute("YOUR_GENERIC_PASSWORD", SavePassToUpdate);
    }

    /**
     * Kept in a field so that the same instance can be removed later. Both callbacks lead to
     * dismissDialogFinishWizard, which removes this listener before doing anything else.
     */
    private ServerSyncManager.ServerSyncListener syncListener = new ServerSyncManager.ServerSyncListener() {
        @Override
        public void onDownloadProgress(int percentComplete) {
            dismissDialogFinishWizard();
        }

        @Override
        public void onFinished(boolean overallSuccess) {
            dismissDialogFinishWizard();
        }
    };

    /**
     * Removes the sync listener, closes and clears restoringDialog if it is set, applies the theme
     * for the primary device and finishes the wizard. The new-cloud login paths also call it
     * directly, and there restoringDialog is only non-null if the older path set it earlier.
     */
    private synchronized void dismissDialogFinishWizard() {
        ServerSyncManager.getInstance().removeListener(syncListener);
        if (restoringDialog != null) restoringDialog.dismiss();
        restoringDialog = null;
        WatchHelper.setThemeForPrimaryDevice(getLatchedActivity());
        finishWizard();
    }

    // encode the JSON object's keys and values as form data
    public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

        // Joins key=value pairs with '&', each side percent-encoded as UTF-8 by URLEncoder, which
        // turns a space into '+'. For {"scope":"user profile","n":1} the result is
        // scope=user+profile&n=1, in the order that keys() returns. An empty object gives an empty
        // string.
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {
            String key = itr.next();
            Object value = params.get(key);

            // The flag places '&' only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // Values go through toString, so numbers and booleans are written as their JSON text
            // and JSONObject.NULL becomes null.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Creates a user on the new cloud by POSTing email, password and names as JSON, authorised
     * with the app access token that AppTokenTask stores. The field initialisers read preferences
     * and the text fields when the task is constructed, not when it runs. The result string is
     * "201" on creation, "false : <code>" for any other status and "Exception: <message>" when
     * something throws.
     */
    public class CreateAccountTask extends AsyncTask<String, Void, String> {

        final String fn = AppPreferences.getUserNameFirst();
        final String ln = AppPreferences.getUserNameLast();
        final String em = etEmail.getText().toString();
        final String pw = etPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            // Stored in the shared dialog field so that onPostExecute can dismiss it and onStop
            // can close it.
            dialog = newDialogBuilder().setTitle(R.string.account_access_server_title)
                    .setView(View.inflate(getLatchedActivity(), R.layout.dialog, null))
                    .show();
        }
    
        @Override
        protected String doInBackground(String... arg0) {
            try {
                //get token from shared_preferences
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Empty when no app token has been stored yet; the request is then sent with a
                // bare "Bearer " header.
                String accessToken = settings.getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://auth.service.example/api/users"));

                // prepare and post JSON data
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("email", em);
                postDataParams.put("password", pw);
                postDataParams.put("firstname", fn);
                postDataParams.put("lastname", ln);

                // Only the key names are logged, not the values.
                Log.e("params", String.valueOf(postDataParams.names()));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 1. set up URL connection
                String basicAuth;
                basicAuth = "Bearer " + accessToken;
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");

                // 2. set headers
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", basicAuth);

                conn.setDoInput(true);
                // setDoOutput must be set before getOutputStream, which then sends the JSON as the
                // request body.
                conn.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(postDataParams.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                // getResponseCode completes the request if needed and blocks until the status line
                // arrives or the 15-second read timeout ends it.
                int responseCode = conn.getResponseCode();

                // 3. return response message
                if (responseCode == 201) {

                    // The body is read and closed on success, but only the status code goes back
                    // to onPostExecute.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    br.close();

                    return String.valueOf(responseCode);

                } else {
                    // Any status other than 201 comes back as text beginning with "false : ",
                    // which onPostExecute shows as the dialog message.
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                // Any failure here, such as a timeout, becomes an "Exception: " string and reaches
                // onPostExecute as an ordinary result.
                return new String("Exception: " + e.getMessage());
            }

        }

        @Override
        protected void onPostExecute(String result) {

            //hide the progress dialog
            dialog.dismiss();

            // Only 201 goes on, first to the password change and then to login; any other result
            // is shown.
            if (result.equals("201")) {
                // The password change starts first and is not awaited. LoginTask then signs into
                // the new cloud with the values in the fields.
                change_fp_password();

                new LoginTask().execute();
            } else {
                // The raw result text, such as "false : 500", is shown as the message.
                newDialogBuilder()
                        .setTitle(R.string.account_error_title)
                        .setMessage(result)
                        .setNegativeButton(R.string.dialog_ok, null)
                        .show();
            }

        }
    }


    /**
     * Signs into the new cloud with the OAuth password grant, using the email and password read
     * from the fields when the task is constructed. On a 200 reply it stores the user access token
     * and refresh token and marks new-cloud credentials as present. It returns the status code as
     * text, or "Exception: <message>".
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        final String em = etEmail.getText().toString();
        final String pw = etPassword.getText().toString();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                URL url = new URL(AppConfig.cloudUrl("https://auth.service.example/oauth/v2/token"));

                // prepare and post form data
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                // The password grant trades the user's own credentials for user tokens.
                // AppTokenTask uses client_credentials instead and gets an app token.
                postDataParams.put("grant_type", "password");
                postDataParams.put("username", em);
                postDataParams.put("password", pw);

                Log.d("problem", "Login postDataParams: " + postDataParams.names());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 1. set up URL connection
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");

                // 2. set headers
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 3. add form content to POST request body
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                // The form is written as UTF-8 to match the UTF-8 escaping done in
                // getPostDataString.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String write_data = getPostDataString(postDataParams);
                writer.write(write_data);
                writer.flush();
                // Closing the writer flushes it and closes the stream beneath it, so the
                // os.close() that follows has nothing left to do.
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // 4. return response message
                if (responseCode == 200) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    br.close();

                    // A body without access_token or refresh_token makes getString throw
                    // JSONException. The outer catch turns that into an "Exception: " result, and
                    // nothing is stored, because both tokens are read before any write.
                    JSONObject jsonObject = new JSONObject(sb.toString());

                    String access_token = jsonObject.getString("access_token");
                    String refresh_token = jsonObject.getString("refresh_token");
                    Log.d("problem", "Login access_token received");
                    Log.d("problem", "Login refresh_token received");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

                    // Each key is committed synchronously on this background thread, so all three
                    // are saved before the result reaches onPostExecute.
                    settings.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", access_token).commit();
                    settings.edit().putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", refresh_token).commit();
                    settings.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();

                    // After a new-cloud login, the stored user password becomes this fixed value,
                    // not what the user typed.
                    AppPreferences.setUserPassword("YOUR_GENERIC_PASSWORD");
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);

                    return String.valueOf(responseCode);
                } else {
                    // Any other status is returned as bare digits, such as "401", so that
                    // onPostExecute can compare it with "400" and "200".
                    return new String(String.valueOf(responseCode));
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // Only 400 gets the wrong-credentials dialog; other codes and exception strings show
            // no message in this task.
            if (result.equals("400")) {
                newDialogBuilder()
                        .setTitle(R.string.account_error_title)
                        .setMessage(R.string.cloud_signin_error_credentails)
                        .setNegativeButton(R.string.dialog_ok, null)
                        .show();
            }

            // On success the profile fetch starts without being awaited, then the wizard or the
            // screen closes and a download is triggered. needUploadBeforeDownload is set before
            // triggerDownload so that the download uses it.
            if (result.equals("200")) {
                new UserProfileFetchTask().execute();
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                if (isWizardChild()) {
                    Log.d("problem", "Login isWizardChild");
                    AppPreferences.setWizardDone();
                    // restoringDialog is only set by the older sign-in path, so here this call
                    // mainly removes the listener, sets the theme and finishes the wizard.
                    dismissDialogFinishWizard();
                }else{
                    Log.d("problem", "Login finish");
                    finish();
                }
                AppPreferences.needUploadBeforeDownload(!isWizardChild());
                ServerSyncManager.getInstance().triggerDownload();
            }

        }
    }

    /**
     * Fetches the signed-in user's profile with the user access token and stores its uuid under
     * kAccountUUID. The result is the body on 200, otherwise "false : <code>" or "Exception:
     * <message>", and onPostExecute ignores it.
     */
    public class UserProfileFetchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            try {
                //get token from shared_preferences
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The token is read here instead of being passed in. Both callers start this task
                // from onPostExecute, after their doInBackground has committed the token.
                String accessToken = settings.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://auth.service.example/api/users/me/profile"));

                Log.d("problem", "params_user_data: " + new JSONObject().toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 1. set up URL connection
                String basicAuth = "Bearer " + accessToken;
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                // A GET with no body, so setDoOutput stays unset and getResponseCode sends the
                // request.
                conn.setRequestMethod("GET");

                // 2. set headers
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setRequestProperty("Authorization", basicAuth);

                int responseCode = conn.getResponseCode();
                Log.d("problem", "params_responseCode: " + String.valueOf(responseCode));

                // 3. store the account uuid and return the profile
                if (responseCode == 200) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    br.close();

                    // If the JSON has no uuid, getString throws and the outer catch returns an
                    // "Exception: " string, so kAccountUUID keeps its previous value.
                    String uuid = new JSONObject(sb.toString()).getString("uuid");
                    Log.d("problem", "uuid: " + uuid);
                    settings.edit().putString("kAccountUUID", uuid).commit();

                    return sb.toString();
                } else {
                    Log.d("problem", "error get user data: " + String.valueOf(responseCode));
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Same password grant as LoginTask, but the email and password come from execute arguments 0
     * and 1 instead of the fields. onClick shows the progress dialog before starting it.
     */
    public class EmailSignInTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            Log.d("problem", "submitWithEmail_toCheck_with_new_cloud TEST MIGRATE");
            Log.d("problem", "submitWithEmail_toCheck_with_new_cloud");
            try {
                URL url = new URL(AppConfig.cloudUrl("https://auth.service.example/oauth/v2/token"));

                // prepare and post form data
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "password");
                // Indexing needs at least two arguments. With fewer, the
                // ArrayIndexOutOfBoundsException is caught below and returned as an "Exception: "
                // string.
                postDataParams.put("username", arg0[0]);
                postDataParams.put("password", arg0[1]);

                Log.d("problem", "submitWithEmail_toCheck_with_new_cloud postDataParams: " + postDataParams.names());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 1. set up URL connection
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");

                // 2. set headers
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // 3. add form content to POST request body
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // 4. return response message
                if (responseCode == 200) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    br.close();

                    JSONObject jsonObject = new JSONObject(sb.toString());

                    String access_token = jsonObject.getString("access_token");
                    String refresh_token = jsonObject.getString("refresh_token");
                    Log.d("problem", "submitWithEmail_toCheck_with_new_cloud access_token received");
                    Log.d("problem", "submitWithEmail_toCheck_with_new_cloud refresh_token received");

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

                    settings.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", access_token).commit();
                    settings.edit().putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", refresh_token).commit();
                    settings.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();

                    AppPreferences.setUserPassword("YOUR_GENERIC_PASSWORD");
                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);

                    return String.valueOf(responseCode);
                } else {
                    return new String(String.valueOf(responseCode));
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("problem", result);

            // The three if blocks test disjoint results that together cover every string, so
            // exactly one of them runs. A 400 reply closes the progress dialog and shows the
            // wrong-credentials message.
            if (result.equals("400")) {
                dialog.dismiss();
                newDialogBuilder()
                        .setTitle(R.string.account_error_title)
                        .setMessage(R.string.cloud_signin_error_credentails)
                        .setNegativeButton(R.string.dialog_ok, null)
                        .show();
            }

            // On 200 the app token request is started without waiting for it. AppTokenTask
            // then starts the whole-data fetch.
            if (result.equals("200")) {
                new UserProfileFetchTask().execute();
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                // The wizard branch marks the wizard done before dismissDialogFinishWizard
                // finishes it.
                if (isWizardChild()) {
                    Log.d("problem", "submitWithEmail_toCheck_with_new_cloud isWizardChild");
                    AppPreferences.setWizardDone();
                    dismissDialogFinishWizard();
                } else {
                    Log.d("problem", "submitWithEmail_toCheck_with_new_cloud finish");
                    finish();
                }
                // Set before triggerDownload: true outside the wizard, false inside it.
                AppPreferences.needUploadBeforeDownload(!isWizardChild());
                ServerSyncManager.getInstance().triggerDownload();
                Log.d("problem", "submitWithEmail_toCheck_with_new_cloud getOrRefreshToken started");
                new AppTokenTask().execute();
            }

            // Results from the catch in doInBackground start with "Exception:" and, like codes
            // other than 200 and 400, get the network error dialog.
            if (!result.equals("200") && !result.equals("400")) {
                dialog.dismiss();
                newDialogBuilder()
                        .setTitle(R.string.account_error_title)
                        .setMessage(R.string.cloud_signin_error_network)
                        .setNegativeButton(R.string.dialog_ok, null)
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Static, so it keeps no reference to the fragment and reads preferences through AppContext.
     * It asks for an app token with the client_credentials grant and stores it under
     * USER_DEFAULTS_APP_ACCESS_TOKEN_KEY on a 200 reply. It returns the status code as text, or
     * "Exception: <message>".
     */
    public static class AppTokenTask extends AsyncTask<String, Void, String>{

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                URL url = new URL(AppConfig.cloudUrl("https://auth.service.example/oauth/v2/token"));

                // prepare and post form data
                JSONObject postDataParams = new JSONObject();

                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                // This grant sends no username or password. The token it returns is what
                // CreateAccountTask sends as its bearer token.
                postDataParams.put("grant_type", "client_credentials");

                Log.d("problem", "get_or_refresh_token postDataParams: "+postDataParams.names());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // 1. set up URL connection
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");

                // 2. add form content to POST request body
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String write_data = getPostDataString(postDataParams);
                writer.write(write_data);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                // 3. return response message
                if (responseCode == 200) {

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while((line = br.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    br.close();

                    JSONObject jsonObject = new JSONObject(sb.toString());

                    // Only access_token is read; a reply without it throws, and nothing is stored.
                    String get_or_refresh_token = jsonObject.getString("access_token");
                    Log.d("problem", "get_or_refresh_token response value received");

                    //store token in shared_preferences
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
                    settings.edit().putString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", get_or_refresh_token).commit();

                    // Both branches return the status code as digits, but only the 200 branch has
                    // stored a token.
                    return new String("" + responseCode);
                } else {
                    return new String("" + responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        /**
         * Same encoding as the outer getPostDataString; calls made inside AppTokenTask resolve to
         * this nested copy.
         */
        public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while (itr.hasNext()) {
                String key = itr.next();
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
         * Starts WholeJsonFetchTask on every result, so the data fetch also runs when this token
         * request failed. That task authorises with the user token, not the app token.
         */
        @Override
        protected void onPostExecute(String result) {

            // This try only covers starting the task; errors in the task's background work do not
            // reach this catch.
            try {
                new WholeJsonFetchTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Downloads the sync data and the user record, sends a merged device list back and builds one
     * import document as a JsonReader. The result is null unless both downloads return 200 and the
     * document is built without a JSON or encoding error. onPostExecute passes the result to
     * WholeJsonImportTask whether it is null or not.
     */
    public static class WholeJsonFetchTask extends AsyncTask<String, Void, JsonReader> {
        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background work starts; WholeJsonImportTask clears
            // it once importDB returns or is skipped.
            ServerSyncManager.getInstance().downloadInProgress = true;
        }


        @Override
        protected JsonReader doInBackground(String... arg0) {

            // Both codes start at 0, so a request that throws before its status is read counts as
            // a failure in the check further down.
            int responseCodeFromMe = 0;
            int responseCodeFromSync = 0;

            JSONObject response_value_me = new JSONObject();
            JSONObject response_value_sync = new JSONObject();
            //get token from shared_preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());

            try {
                Log.d("problem", "getWholeJSON function");
                // An empty token still sends the requests, with a bare "Bearer " header; the log
                // records only whether a token is present.
                String access_token = settings.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                Log.d("problem", "getWholeJSON accessToken: " + (access_token.isEmpty() ? "missing" : "present"));
                URL urlSync = new URL(AppConfig.cloudUrl("https://data.service.example/api/sync"));
                HttpURLConnection conn1 = (HttpURLConnection) urlSync.openConnection();
                
                String basicAuth1;
                basicAuth1 = "Bearer "+access_token;
                conn1.setReadTimeout(15000);
                conn1.setConnectTimeout(15000);
                conn1.setRequestMethod("GET");
                conn1.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn1.setRequestProperty("Authorization", basicAuth1);

                // A failed sync request is only logged. The user request and the device update
                // still run, but no document is built, because both codes must be 200.
                responseCodeFromSync = conn1.getResponseCode();
                Log.d("problem", "getWholeJSON sync params_responseCodeFromSync "+String.valueOf(responseCodeFromSync));
                if (responseCodeFromSync == 200) {
                    BufferedReader br1 = new BufferedReader(new InputStreamReader(conn1.getInputStream()));
                    StringBuffer sb1 = new StringBuffer("");
                    String line1 = "";
                    while ((line1 = br1.readLine()) != null) {
                        sb1.append(line1);
                        break;
                    }
                    br1.close();
                    response_value_sync = new JSONObject(sb1.toString());
                    Log.d("problem", "getWholeJSON OK JSON in api/sync");
                } else {
                    Log.d("problem", "getWholeJSON error get user data in wholeJSON" + String.valueOf(responseCodeFromSync));
                }

                URL urlMe = new URL(AppConfig.cloudUrl("https://data.service.example/api/me"));
                HttpURLConnection conn2 = (HttpURLConnection) urlMe.openConnection();
                
                String basicAuth2;
                basicAuth2 = "Bearer "+access_token;
                conn2.setReadTimeout(15000);
                conn2.setConnectTimeout(15000);
                conn2.setRequestMethod("GET");
                conn2.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn2.setRequestProperty("Authorization", basicAuth2);

                responseCodeFromMe = conn2.getResponseCode();
                Log.d("problem", "getWholeJSON params_responseCodeFromMe "+String.valueOf(responseCodeFromMe));
                //Get user data using token
                if (responseCodeFromMe == 200) {
                    BufferedReader br2 = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                    StringBuffer sb2 = new StringBuffer("");
                    String line2 = "";
                    while ((line2 = br2.readLine()) != null) {
                        sb2.append(line2);
                        break;
                    }
                    br2.close();
                    response_value_me = new JSONObject(sb2.toString());
                    String resultString = response_value_me.toString();
                    Log.d("problem", "getWholeJSON OK JSON api/me");
                } else {
                    Log.d("problem", "getWholeJSON error get user data in getWholeJSON" + String.valueOf(responseCodeFromMe));
                    // without user data nothing can be imported
                    return null;
                }
                // Local devices in priority order; only Band instances take part in the merge
                // below.
                Device dev[] = Database.database().deviceListSortedBy(
                                DataFormat.SortOrder.PRIORITY, true);
                //update device from API/ME
                JSONArray accumulativeProducts = new JSONArray();
                // Each server product is copied with six of its fields and master set to false. If
                // a field is missing, get throws; the outer catch then skips the device update,
                // but the document can still be built below.
                JSONArray pr_me = response_value_me.getJSONArray("products");
                ArrayList<JSONObject> addProducts = new ArrayList<JSONObject>();

                //get all devices of the user from API/ME
                for (int i=0; i < pr_me.length(); i++) {
                    JSONObject newProduct = new JSONObject();
                    newProduct.put("uuid", pr_me.getJSONObject(i).get("uuid"));
                    newProduct.put("modelId", pr_me.getJSONObject(i).get("modelId"));
                    newProduct.put("brandId", pr_me.getJSONObject(i).get("brandId"));
                    newProduct.put("serial", pr_me.getJSONObject(i).get("serial"));
                    newProduct.put("firmwareVersion", pr_me.getJSONObject(i).get("firmwareVersion"));
                    newProduct.put("pairingDate", pr_me.getJSONObject(i).get("pairingDate"));
                    newProduct.put("master", false);
                    addProducts.add(newProduct);
                }

                //get all devices from database
                for (Device device : dev) {
                    // A device that is not a Band neither adds a product nor removes a server
                    // product.
                    if (!(device instanceof Band)) continue;
                    JSONObject accumulativeProducPulse = new JSONObject();
                    Band band = (Band) device;
                    ZoneOverrideDateFormat formatter_from_mysql = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    Boolean swapMasterValue = false;

                    // The band with userPriority 1 is sent with master true; every other entry,
                    // local or from the server, gets false.
                    if (band.userPriority() == 1)
                        swapMasterValue = true;
                    try {
                        // The uuid is a name-based UUID made from the bytes of the database id
                        // string, so the same local id always maps to the same value.
                        accumulativeProducPulse.put("uuid", UUID.nameUUIDFromBytes(band.getUUIDFromDB().getBytes()).toString());
                        accumulativeProducPulse.put("modelId", band.modelId());
                        accumulativeProducPulse.put("brandId", band.brandId());
                        accumulativeProducPulse.put("serial", band.serialNumber());
                        accumulativeProducPulse.put("firmwareVersion", band.firmwareVersion());
                        // lastSyncTime is multiplied by 1000 before formatting, so it is taken as
                        // seconds: a value of 60 is formatted as the instant one minute after the
                        // epoch.
                        accumulativeProducPulse.put("pairingDate", formatter_from_mysql.format(Long.valueOf(band.lastSyncTime() * 1000L)));
                        accumulativeProducPulse.put("master", swapMasterValue);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    accumulativeProducts.put(accumulativeProducPulse);

                    // Looks for a server product with the same uuid or the same serial. If several
                    // match, foundAt ends on the last one, and only that one is removed.
                    int foundAt = -1;
                    for (int k=0; k <addProducts.size(); k++) {
                        if (addProducts.get(k).get("uuid").toString().equals(accumulativeProducPulse.get("uuid").toString()) ||
                                addProducts.get(k).get("serial").toString().equals(accumulativeProducPulse.get("serial").toString())) {
                            foundAt = k;
                        }
                    }

                    // Removing the match keeps the local description and drops the server copy, so
                    // a device known on both sides is sent once.
                    if(foundAt != (-1))
                        addProducts.remove(foundAt);
                }

                // Server products with no local match are appended after all local ones. For
                // example, server products A and B with a local band matching B by serial give
                // [local B, A].
                for (int k=0; k <addProducts.size(); k++) {
                    accumulativeProducts.put(addProducts.get(k));
                }

                JSONObject emptyJSON = new JSONObject();
                // The PUT body holds only products; the reply code is logged and not used further.
                emptyJSON.put("products", accumulativeProducts);

                // This request has its own try, so a failed PUT is logged and the document is
                // still built from the downloaded data.
                try {
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());

                    // Read again from the same preference key that the two GETs above used.
                    String value = preferences.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                    URL url = new URL(AppConfig.cloudUrl("https://data.service.example/api/me"));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    String basicAuth = "Bearer "+value;

                    con.setReadTimeout(15000);
                    con.setConnectTimeout(15000);
                    con.setRequestMethod("PUT");
                    con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    con.setRequestProperty("Authorization", basicAuth);
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    DataOutputStream os = new DataOutputStream(con.getOutputStream());
                    os.writeBytes(emptyJSON.toString());
                    os.flush();
                    os.close();

                    int responseCode = con.getResponseCode();
                    Log.e("responseCode", String.valueOf(responseCode));

                    // 204 means the update was accepted without a body; any other code is only
                    // logged as an error.
                    if (responseCode==204)
                    {
                        Log.e("User profil in Login", "User profil SUCCESS SAVE");
                    }
                    else {
                        Log.e("User profil in Login", "User profil ERROR SAVE");
                    }

                } catch (Exception e) {
                    Log.e("User profil in Login", "Exception, e:" + e.toString());
                }

                //end update device from API/ME
            } catch (Exception e) {
                Log.d("problem", "getWholeJSON Exception: "+e.getMessage());
            }

            JsonReader jsonReader = null;

            // Both downloads must have returned 200; otherwise the null reader goes to the import
            // task, which then skips the import.
            if (responseCodeFromSync == 200 && responseCodeFromMe == 200){

                JSONObject myReaderJSONObject = new JSONObject();

                try {
                    //store earliest timestamp to shared_preferences
                    ActivityStore2 astore =
                            DatabaseImpl.getSingleton().astore();

                    // Rounds the earliest stored slot time to whole seconds and saves it as
                    // milliseconds under lastcloudsync; for example 1500.4 becomes 1500 and then
                    // 1500000.
                    double f = astore.returnEarliestTimeStampFromTSLOTTable();
                    String timestr = String.format("%.0f", f);
                    double num = Double.parseDouble(timestr);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("lastcloudsync", ((long) num) * 1000);
                    editor.commit();

                    JSONObject alohaMetaSection = new JSONObject();

                    // Fixed values written into every document; nothing here reads the clock or
                    // the library.
                    alohaMetaSection.put("exportFormatVersion", 1);
                    alohaMetaSection.put("exportTime", 1527192682);
                    alohaMetaSection.put("libraryVersion", 50011);
                    alohaMetaSection.put("schemaVersion", 111);

                    // The local device list is read again. It decides whether a generator section
                    // is built and which extra samples are restored below.
                    Database db = Database.database();
                    Device dev[] = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

                    JSONObject header = new JSONObject();

                    header.put("globalSettingsSection", JSONObject.NULL);

                    // With local devices present, generatorSection is JSON null. With none,
                    // generators are built from the server products and the user's
                    // sleepModePlacement.
                    if (dev!=null && dev.length!=0) {
                        header.put("generatorSection", JSONObject.NULL);
                    }else{
                        header.put("generatorSection", createJSONArrayForGeneratorSection(response_value_me.getJSONArray("products"),  response_value_me.getJSONObject("settings").getInt("sleepModePlacement")));
                    }
                    // Each section builder catches its own errors and returns an empty object on
                    // failure. A missing array in the sync reply, though, throws while the
                    // arguments are read, and the catch below then leaves the reader null.
                    header.put("userSection", createJSONObjectForUserSection(response_value_me));
                    header.put("alohaMetaSection", alohaMetaSection);
                    header.put("recordingSection", createJSONObjectRecordingSection(    response_value_sync.getJSONArray("sleepSummaries"),
                            response_value_sync.getJSONArray("activityWorkouts")));

                    header.put("deletedSection", JSONObject.NULL);
                    header.put("slotSection", createJSONObjectSlotSection(response_value_sync.getJSONArray("activitySummaries")));

                    // Only devices that share the first device's serial are considered, and the
                    // loop stops at the first one with hardware version 34 or 33, so at most one
                    // restore branch runs.
                    Device dev2[] = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
                    if (dev2.length>0) {
                        for (Device d : dev2) {
                            Boolean sameSerial = (dev2[0].serialNumber()).equals(d.serialNumber());
                            if (d.hardwareVersion() == 34 && sameSerial)
                            {
                                // Sensor and heart-rate samples are written straight into the
                                // store here, not through the import document.
                                restoreSernsorsValues(response_value_sync.getJSONArray("temperatureSummaries"),
                                        response_value_sync.getJSONArray("barometerSummaries"),
                                        response_value_sync.getJSONArray("altitudeSummaries"),
                                        response_value_sync.getJSONArray("uvSummaries"));
                                restoreHRMValues(response_value_sync.getJSONArray("heartRateSummaries"));
                                break;
                            } else if (d.hardwareVersion() == 33 && sameSerial)
                            {
                                // Analytics samples are written straight into the store as well.
                                restoreAnalyticsValues(response_value_sync.getJSONArray("analyzes"));
                                break;
                            }
                        }
                    }

                    myReaderJSONObject = header;
                    // getBytes uses the platform default charset, which is UTF-8 on Android and
                    // matches the reader built on the next line.
                    ByteArrayInputStream is = new ByteArrayInputStream(myReaderJSONObject.toString().getBytes());
                    jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    Log.d("problem", "jsonReader: "+jsonReader.toString());

                }catch (JSONException e) {
                    // The reader is still null when this catch runs, so the import task receives
                    // null.
                    Log.d("problem", "jsonReader: "+jsonReader);
                    e.printStackTrace();
                }catch (UnsupportedEncodingException e){
                    Log.d("problem", "jsonReader: "+jsonReader);
                    e.printStackTrace();
                }

            }
            return jsonReader;
        }

        @Override
        protected void onPostExecute(JsonReader result) {
            // Started from onPostExecute, so the import begins only after this task's background
            // work has ended.
            WholeJsonImportTask importTask = new WholeJsonImportTask();
            importTask.execute(result);
        }
    }

    /**
     * Imports the document into the activity store on a background thread, then clears
     * ServerSyncManager's downloadInProgress flag. A null reader skips the import but still clears
     * the flag. An IOException or InterruptedException from importDB is printed, and the flag is
     * not cleared.
     */
    public static class WholeJsonImportTask extends AsyncTask<JsonReader, Void, String> {

        @Override
        protected String doInBackground(JsonReader... strings) {
            try {
                ActivityStore2 astore =
                        ((DatabaseImpl) Database.database()).astore();
                if (strings[0] != null) {
                    FullpowerDataImporter.importDB(astore, strings[0], null);
                }
                ServerSyncManager.getInstance().downloadInProgress = false;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Builds the single user configuration from the /api/me object: goals, profile, alarms,
     * activity alert and fixed nap settings. Each time field goes through toMins, with the stored
     * zone id stripped of its first and last characters. The result object is filled only at the
     * end, so any exception along the way returns an empty object.
     */
    private static JSONObject createJSONObjectForUserSection(JSONObject productsObject){

        JSONObject userSectionJSONObjectTEMPL = new JSONObject();

        try {
            JSONArray userConfigs = new JSONArray();

            JSONObject userConfigs1 = new JSONObject();
            userConfigs1.put("id", 1);

            JSONObject userGoal1 = new JSONObject();

            String goalTmp = productsObject.getJSONObject("settings").getString("activityAlertStartTime");
            String timezone = productsObject.getJSONObject("settings").getString("timeZone");

            // The goal's start and stop come from the activity-alert times, the same values the
            // alert below uses.
            userGoal1.put("startTimeMins", toMins(goalTmp, removeFirstAndLastCharFromString(timezone)));

            goalTmp = productsObject.getJSONObject("settings").getString("activityAlertEndTime");
            timezone = productsObject.getJSONObject("settings").getString("timeZone");

            userGoal1.put("stopTimeMins", toMins(goalTmp, removeFirstAndLastCharFromString(timezone)));

            // Minutes to seconds: a goal of 480 gives 28800.
            userGoal1.put("sleepSecs", productsObject.getJSONObject("settings").getInt("goalSleepDuration") * 60);
            // For a step goal of 10000 the thresholds are 1500.0 for partial, 5000 for majority
            // and 10000 for completed. Majority uses integer division, so 10001 also gives 5000.
            userGoal1.put("thresholdPartialCompleted", (0.15 * productsObject.getJSONObject("settings").getInt("goalStepCount")));
            userGoal1.put("aerobicSteps", 0);
            userGoal1.put("thresholdMajorityCompleted", productsObject.getJSONObject("settings").getInt("goalStepCount") / 2);
            userGoal1.put("thresholdCompleted", productsObject.getJSONObject("settings").getInt("goalStepCount"));
            userGoal1.put("type", "steps");

            userConfigs1.put("goal", userGoal1);

            JSONObject profile = new JSONObject();
            // isFemale is true for every gender value other than 1.
            profile.put("isFemale", (productsObject.getInt("gender") == 1 ?  false : true));
            profile.put("uuid", JSONObject.NULL );
            // The birthdate is read as yyyy-MM-dd and turned into seconds at UTC midnight.
            profile.put("birthTime", convertStringToTimestampBirthday(productsObject.getString("birthdate")));

            profile.put("weightKg", BigDecimal.valueOf(productsObject.getDouble("weight")).floatValue());

            profile.put("heightCm", productsObject.getInt("height"));
            userConfigs1.put("profile", profile);
            // Placement 1 maps to wrist and any other value to pillow. The generator builder, by
            // contrast, sets nothing for values other than 1 and 2.
            userConfigs1.put("sleepMeasurementSite", (productsObject.getJSONObject("settings").getInt("sleepModePlacement") == 1 ? "wrist" : "pillow" ));
            userConfigs1.put("defaultDeviceNameFormat", "watch %u");
            userConfigs1.put("rmrCaloriesEnabled", true);
            // Auto stop on gives a threshold of 250; off gives 0.
            userConfigs1.put("sleepStopStepThreshold", (productsObject.getJSONObject("settings").getBoolean("sleepModeAutoStop")==true ? 250 : 0));
            userConfigs1.put("timestamp", 1526565021);
            // The user uuid comes straight from the server object, while the profile uuid above
            // stays JSON null.
            userConfigs1.put("uuid", productsObject.get("uuid"));

            JSONObject nap = new JSONObject();
            nap.put("mxCalculatedOptimalDuration", 1590);
            nap.put("defaultDurationSecs", 1590);
            nap.put("maxDurationSecs", 2700);
            nap.put("useMxCalculatedOptimalDuration", true);
            userConfigs1.put("nap", nap);
            userConfigs1.put("preferredTimezonesEnabled", false);
            userConfigs1.put("preferredTimezones", new JSONArray());
            userConfigs1.put("defaultDeviceNameEnabled", true);

            JSONArray alarmsArray = new JSONArray();
            JSONArray alarmsJSONArray = productsObject.getJSONArray("alarms");
            // Each server alarm yields exactly one entry with id i+1, so ids follow the server
            // order. A disabled alarm gets a zeroed entry and is not dropped.
            for (int i=0;i<alarmsJSONArray.length();i++) {
                if(alarmsJSONArray.getJSONObject(i).getBoolean("enabled")==true) {
                    JSONObject alarms1 = new JSONObject();

                    alarms1.put("userId", 0);
                    // The alarm time goes through the same zone shift as the goals.
                    alarms1.put("stopTimeMins", toMins(alarmsJSONArray.getJSONObject(i).getString("time"), removeFirstAndLastCharFromString(productsObject.getJSONObject("settings").getString("timeZone"))));
                    alarms1.put("enabled", true);
                    alarms1.put("id", (i+1));
                    alarms1.put("windowMins", alarmsJSONArray.getJSONObject(i).getInt("window"));

                    // Each schedule value d from 1 to 7 adds 2^(d-1): [1, 3, 5] gives 1+4+16 = 21,
                    // and all seven give 127. Other values add nothing, and a repeated value adds
                    // its bit twice, so [2, 2] gives 4.
                    int weekSelection = 0;
                    JSONArray weekJSON =  alarmsJSONArray.getJSONObject(i).getJSONArray("schedule");
                    for (int k = 0; k < weekJSON.length(); k++){
                        if (weekJSON.getInt(k) == 1)
                            weekSelection += 1;
                        else if (weekJSON.getInt(k) == 2)
                            weekSelection += 2;
                        else if (weekJSON.getInt(k) == 3)
                            weekSelection += 4;
                        else if (weekJSON.getInt(k) == 4)
                            weekSelection += 8;
                        else if (weekJSON.getInt(k) == 5)
                            weekSelection += 16;
                        else if (weekJSON.getInt(k) == 6)
                            weekSelection += 32;
                        else if (weekJSON.getInt(k) == 7)
                            weekSelection += 64;
                    }

                    alarms1.put("dayMask", weekSelection);
                    alarms1.put("inUse", true);
                    alarms1.put("type", "win");

                    alarmsArray.put(alarms1);
                }else{
                    JSONObject alarms1 = new JSONObject();

                    alarms1.put("userId", 0);
                    alarms1.put("stopTimeMins", 0);
                    alarms1.put("enabled", false);
                    alarms1.put("id", (i+1));
                    alarms1.put("windowMins", 0);
                    alarms1.put("dayMask", 0);
                    alarms1.put("inUse", false);
                    alarms1.put("type", "win");

                    alarmsArray.put(alarms1);
                }
            }

            Log.d("problem", "createJSONObjectForUserSection: "+alarmsArray.toString());
            userConfigs1.put("alarms", alarmsArray);

            JSONObject alert = new JSONObject();

            alert.put("startTimeMins", toMins(productsObject.getJSONObject("settings").getString("activityAlertStartTime"), removeFirstAndLastCharFromString(productsObject.getJSONObject("settings").getString("timeZone"))) );
            // durationMins is copied as a string, unlike the integer minutes used elsewhere.
            alert.put("durationMins", productsObject.getJSONObject("settings").getString("activityAlertDuration") );
            alert.put("enabled", productsObject.getJSONObject("settings").getBoolean("activityAlert") );
            alert.put("stopTimeMins", toMins(productsObject.getJSONObject("settings").getString("activityAlertEndTime"), removeFirstAndLastCharFromString(productsObject.getJSONObject("settings").getString("timeZone"))) );
            // 127 sets all seven day bits of the mask built above, so the alert covers every day.
            alert.put("dayMask", 127);
            alert.put("type", "steps");
            alert.put("threshold", 0);
            userConfigs1.put("alert", alert);
            userConfigs1.put("defaultRecordingNameEnabled", false);
            userConfigs1.put("defaultRecordingNameFormat", "Timed Steps %u");
            userConfigs1.put("snoozeDurMins", productsObject.getJSONObject("settings").getInt("alarmSnoozeDuration"));
            userConfigs.put(userConfigs1);

            userSectionJSONObjectTEMPL.put("userConfigs", userConfigs);
            userSectionJSONObjectTEMPL.put("itemCount", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userSectionJSONObjectTEMPL;
    }
    /**
     * Builds one generator entry per server product and is used only when there are no local
     * devices. Apart from firmwareVersion, serial and uuid, every field is a fixed value, and ids
     * follow the product index from 0. A JSONException leaves the section empty, because
     * generators and itemCount are put only after the loop.
     */
    private static JSONObject createJSONArrayForGeneratorSection(JSONArray productsJSON, int sleepModePlacement) {

        JSONObject generatorSectionJSONObjectTEMPLtmp = new JSONObject();
        JSONArray generators = new JSONArray();
        JSONObject generators1;

        try {
            for (int i=0;i<productsJSON.length();i++) {
                JSONObject tmp = productsJSON.getJSONObject(i);
                generators1 = new JSONObject();
                JSONArray flags = new JSONArray();
                flags.put("hide");

                JSONObject batteryLevel = new JSONObject();
                batteryLevel.put("percent", 100);
                batteryLevel.put("time", 1496133897);
                batteryLevel.put("hostGmtOffset", 7200);

                JSONArray envSensorFlags = new JSONArray();
                JSONObject location = new JSONObject();
                location.put("ts", 0);
                location.put("lat", 0);
                location.put("lon", 0);
                location.put("altM", 0);

                JSONObject prodInfo = new JSONObject();
                prodInfo.put("config", 0);
                prodInfo.put("set", true);
                prodInfo.put("hwRev", 0);
                prodInfo.put("test", 0);
                prodInfo.put("day", 0);
                prodInfo.put("other", 0);
                prodInfo.put("year", 0);
                prodInfo.put("mon", 0);

                JSONObject diagnosticsSection = new JSONObject();
                diagnosticsSection.put("batteryInfo", new JSONArray());
                diagnosticsSection.put("accelerometerStats", new JSONArray());
                diagnosticsSection.put("hardwareLog", new JSONArray());
                diagnosticsSection.put("restarts", new JSONArray());
                diagnosticsSection.put("hardwareStats", new JSONArray());

                JSONArray preferredTimezones = new JSONArray();
                JSONArray sensorFlags = new JSONArray();
                JSONObject protoSupportChecker = new JSONObject();
                protoSupportChecker.put("bits", "");
                protoSupportChecker.put("level", 13);

                JSONObject preferredTimezonesEnabled = new JSONObject();
                preferredTimezonesEnabled.put("value", "UNSET_FALSE");

                generators1.put("flags", flags);
                generators1.put("id", i);
                generators1.put("batteryLevel", batteryLevel);
                generators1.put("lastSyncOldestGmtOfs", 7200);
                generators1.put("invalid", false);
                generators1.put("lastSyncNewestGmtOfs", 7200);
                generators1.put("lastSyncStopTime", 0);
                generators1.put("envSensorFlags", envSensorFlags);
                generators1.put("location", location);
                generators1.put("wifiMacAddress", "");
                generators1.put("type", "Watch");
                generators1.put("channel", "BLE");
                generators1.put("firmwareVersion", tmp.get("firmwareVersion"));
                generators1.put("prodInfo", prodInfo);
                // Only 1 and 2 set sleepMeasurementSite; any other placement leaves the key out.
                if (sleepModePlacement == 1)
                    generators1.put("sleepMeasurementSite", "wrist");
                else if (sleepModePlacement == 2)
                    generators1.put("sleepMeasurementSite", "pillow");
                generators1.put("diagnosticsSection", diagnosticsSection);
                generators1.put("dfuFlavor", "direct-2014" );
                generators1.put("lastSyncHostGmtOfs", 7200);
                generators1.put("lastSyncTime", 0);
                generators1.put("name", "watch 1");
                generators1.put("lastRecordId", 0 );
                generators1.put("isLocalEmu", "false");
                generators1.put("preferredTimezones", preferredTimezones);
                generators1.put("sensorFlags", sensorFlags);
                generators1.put("protoSupportChecker", protoSupportChecker);
                generators1.put("uuidFs", 23397);
                generators1.put("createTime", 1527104549);
                generators1.put("lastRecordIdSeenByFcs", 0 );
                generators1.put("lastSyncStartTime", 0);
                generators1.put("serial", tmp.get("serial"));
                generators1.put("syncProtoLevel", 13);
                // The product's uuid is stored under uuidBLE.
                generators1.put("uuidBLE", tmp.get("uuid"));
                generators1.put("preferredTimezonesEnabled", preferredTimezonesEnabled  );
                generators1.put("maxPreferredTimezones", 2);
                generators1.put("bleMacAddress", "");
                generators1.put("deleteTime", 0);
                generators1.put("userPriority", 1);
                generators1.put("hwPlatformId", 34);
                generators1.put("userId", 1);

                generators.put(generators1);
            }

            generatorSectionJSONObjectTEMPLtmp.put("generators", generators);
            // itemCount is the number of server products, which matches the generator count when
            // the loop completes.
            generatorSectionJSONObjectTEMPLtmp.put("itemCount", productsJSON.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return generatorSectionJSONObjectTEMPLtmp;
    }

    /**
     * Turns the server's sleep summaries and workouts into sleep and timed recording slots. Times
     * are parsed to epoch seconds, and each Blt value is the Gmt value plus the default zone's
     * offset, in seconds, at local midnight of the record's date. Id counters start at fixed bases
     * and keep growing across all summaries. A JSONException ends the build and returns an empty
     * object, because the parts are put into recordingSection only at the end.
     */
    private static JSONObject createJSONObjectRecordingSection(JSONArray sleepSummaries, JSONArray activityWorkouts){

        JSONObject recordingSection = new JSONObject();

        try {
            JSONObject recordingSectionSleep = new JSONObject();
            JSONObject recordingSectionActivity = new JSONObject();
            JSONArray sleepRecordingSlotArray = new JSONArray();
            JSONArray timedRecordingSlotArray = new JSONArray();

            int indexItemsArrayTimedRecording = 0;

            // Fixed transition counts written into every sleep recording; they are not read from
            // the server.
            int deepToLightTransitions = 9;
            int lightToDeepTransitions = 9;
            int awakeToSleepTransitions = 4;

            // Each sleep segment raises id, uniqueRecId and dbid by one and stores each plus one
            // more. The first segment therefore gets dbid 1002, uniqueRecId 10002 and id 6002; the
            // second gets 1003, 10003 and 6003.
            int id = 6000;
            int uniqueRecId = 10000;
            int uniqueId = 16000;
            int dbid = 1000;

            for (int i=0;i<sleepSummaries.length();i++) {
                JSONObject object = sleepSummaries.getJSONObject(i);
                String uuid = object.getString("uuid");
                String date = object.getString("date");

                long timestampConvertedDate = convertStringToTimestampBirthday(date);

                //Calculate secsGMTOffset
                long secsGMTOffset = 0;
                // Parsed in the default zone, so the calendar holds local midnight of the
                // summary's date, and the offset includes daylight saving at that moment; a zone
                // two hours ahead of UTC gives 7200.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Calendar calendarGMT = dateToCalendar(formatter.parse(object.getString("date")));
                    secsGMTOffset = secsGMTOffset+(TimeZone.getDefault().getOffset(calendarGMT.getTimeInMillis())/1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                long startGMTSec = convertStringToTimestamp(object.getString("startDate"))/1000;
                long endGMTSec = convertStringToTimestamp(object.getString("endDate"))/1000;
                // Duration in seconds of the whole summary; every segment's recording carries it.
                long duration = (endGMTSec-startGMTSec);

                JSONArray sleeps = object.getJSONArray("sleeps");

                // Server durations are in minutes, so 90 becomes 5400 seconds. secsSleep adds
                // light and deep only, not awake.
                int lightDuration = object.getInt("lightDuration") * 60;
                int deepDuration = object.getInt("deepDuration") * 60;
                int awakeDuration = object.getInt("awakeDuration") * 60;
                int awakeCount = object.getInt("awakeCount");
                int sleepDuration = lightDuration + deepDuration;

                // Raised once per summary, so all segments of one night share a uniqueId, starting
                // at 16001.
                uniqueId++;

                // Each segment becomes its own slot carrying the summary-level recording, so a
                // night with three segments yields three items with the same totals.
                for (int j=0;j<sleeps.length();j++) {
                    JSONObject sleepsRecordingSlotItem = new JSONObject();
                    dbid += 1;
                    uniqueRecId += 1;
                    id += 1;
                    JSONObject sleepsObject = sleeps.getJSONObject(j);
                    long startDateSecondsSleeps = convertStringToTimestamp(sleepsObject.getString("startDate")) / 1000;
                    long endDateSecondsSleeps = convertStringToTimestamp(sleepsObject.getString("endDate")) / 1000;
                    int sleepType = sleepsObject.getInt("type");
                    // Any type other than 1, 2 or 3 leaves the name empty.
                    String sleepType_name = "";
                    if (sleepType == 1)
                        sleepType_name = "awake";
                    else if (sleepType == 2)
                        sleepType_name = "light";
                    else if (sleepType == 3)
                        sleepType_name = "deep";

                    JSONObject slot1 = new JSONObject();
                    JSONObject slotLocation1 = new JSONObject();
                    JSONObject identity1 = new JSONObject();
                    JSONObject genIdentity1 = new JSONObject();
                    JSONObject recording1 = new JSONObject();
                    JSONObject histogramSection1 = new JSONObject();
                    JSONArray  recordingFlags1 = new JSONArray();
                    JSONObject recordingGeneratorInfo1 = new JSONObject();

                    //inner JSON
                    slotLocation1.put("altM", 405696000);
                    slotLocation1.put("lat", 512);
                    slotLocation1.put("lon", 512);
                    slotLocation1.put("ts", 1526334897);
                    //end inner JSON
                    slot1.put("location", slotLocation1);
                    slot1.put("dbid", dbid + 1);
                    slot1.put("metric", 2);
                    slot1.put("gmtOffset", secsGMTOffset);
                    // Local time of the segment start: a start of 1000 with an offset of 7200
                    // gives 8200.
                    slot1.put("tsBLT", startDateSecondsSleeps + secsGMTOffset);
                    slot1.put("uniqueRecId", uniqueRecId + 1);
                    slot1.put("userPriority", 1);
                    slot1.put("sleepType", sleepType_name);
                    slot1.put("type", "sle");
                    slot1.put("generatorId", 4);
                    slot1.put("tsGMT", startDateSecondsSleeps);

                    Log.d("sleep" , "dbid: "+slot1.get("dbid")+" sleepType: "+slot1.get("sleepType")+ " tsGMT: "+slot1.get("tsGMT"));

                    //inner JSON
                    genIdentity1.put("brandId", 1);
                    genIdentity1.put("hwPlatformId", 34);
                    genIdentity1.put("modelId", 38);
                    genIdentity1.put("serial", "000000AA004607");
                    genIdentity1.put("uuidFs", 0);
                    //end inner JSON
                    identity1.put("genIdentity", genIdentity1);
                    identity1.put("serverDeviceId", -1);
                    identity1.put("uniqueId", uniqueId);

                    recordingFlags1.put("GenAutoStopped");


                    //inner JSON
                    recordingGeneratorInfo1.put("brandId", 1);
                    recordingGeneratorInfo1.put("hwPlatformId", 34);
                    recordingGeneratorInfo1.put("modelId", 38);
                    recordingGeneratorInfo1.put("serial", "000000AA004607");
                    recordingGeneratorInfo1.put("uuidFs", 0);
                    //end inner JSON

                    recording1.put("location", slotLocation1);
                    recording1.put("gmtOffset", secsGMTOffset);
                    recording1.put("generatorId", 4);
                    recording1.put("duration", duration);
                    recording1.put("measurementSensitivity", 255);
                    recording1.put("measurementSite", "wrist");
                    recording1.put("endTimeBlt", endGMTSec+secsGMTOffset);
                    recording1.put("endTimeGmt", endGMTSec);
                    recording1.put("measurementType", 0);
                    recording1.put("sleepToAwakeTransitions", awakeCount);
                    recording1.put("secsSleep", sleepDuration);
                    recording1.put("deleteState", "notDeleted");
                    recording1.put("recordingFlags", recordingFlags1);
                    recording1.put("name", "");
                    recording1.put("deepToLightTransitions", deepToLightTransitions);
                    recording1.put("lightToDeepTransitions", lightToDeepTransitions);
                    recording1.put("gmtOffsetEnd", secsGMTOffset);
                    recording1.put("awakeToSleepTransitions", awakeToSleepTransitions);
                    recording1.put("id", id + 1);
                    recording1.put("redundantForTime", false);
                    recording1.put("secsDeep", deepDuration);
                    recording1.put("generatorInfo", recordingGeneratorInfo1);
                    recording1.put("startTimeBlt", startGMTSec+secsGMTOffset);
                    recording1.put("startTimeGmt", startGMTSec);
                    recording1.put("state", "finished");
                    recording1.put("secsLight", lightDuration);
                    recording1.put("type", "sleep");
                    recording1.put("uniqueId", uniqueId);
                    recording1.put("secsAwake", awakeDuration);
                    recording1.put("tts", 0);
                    sleepsRecordingSlotItem.put("slot", slot1);
                    sleepsRecordingSlotItem.put("identity", identity1);
                    sleepsRecordingSlotItem.put("recording", recording1);
                    sleepRecordingSlotArray.put(sleepsRecordingSlotItem);
                }

                // Written only for the last summary, in milliseconds with no division by 1000,
                // from the end of its last segment. If that summary has no segments, nothing is
                // written.
                if (i == sleepSummaries.length()-1 && sleeps.length() > 0) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("lastcloudsyncSleep", convertStringToTimestamp(sleeps.getJSONObject(sleeps.length() - 1).getString("endDate")));
                    editor.commit();
                }
            }

            // Each workout yields one timed slot per entry in its activities list; a workout with
            // no activities adds nothing.
            for (int z=0;z<activityWorkouts.length();z++) {
                JSONObject object = activityWorkouts.getJSONObject(z);

                String uuid = object.getString("uuid");

                long bltStart = convertStringToTimestamp(object.getString("startDate"))/1000;
                long bltEnd   = convertStringToTimestamp(object.getString("endDate"))/1000;

                long duration = (bltEnd-bltStart);

                //Calculate secsGMTOffset
                SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZZZZZ");
                long secsGMTOffset = 0;
                try {
                    Date dateAdd = formatter.parse(object.getString("startDate"));
                    // keep only the yyyy-MM-dd part of the date
                    formatter.applyPattern("yyyy-MM-dd");
                    Calendar calendarGMT = dateToCalendar(formatter.parse(formatter.format(dateAdd)));
                    // Same rule as for sleep: the offset in force at local midnight of the start
                    // date, with the reformat and reparse above dropping the time of day.
                    secsGMTOffset = secsGMTOffset+(TimeZone.getDefault().getOffset(calendarGMT.getTimeInMillis())/1000);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                //end Calculate secsGMTOffset

                JSONArray activitiesStepsJSONArray = object.getJSONArray("activities");

                double kCals = (double)object.getInt("calories");
                int activity_type = object.getInt("type");
                int actionDurationMin = object.getInt("actionDuration");
                int rest_time = object.getInt("restDuration");
                int distanceM = object.getInt("distance");
                int stepsCount = object.getInt("count");

                // Within one workout i counts the activities, so slot dbid and uniqueRecId restart
                // at 1 for each workout.
                for (int i=0; i < activitiesStepsJSONArray.length(); i++) {
                    long bltStartWithCount = convertStringToTimestamp(activitiesStepsJSONArray.getJSONObject(i).getString("startDate"))/1000;
                    long bltEndWithCount   = convertStringToTimestamp(activitiesStepsJSONArray.getJSONObject(i).getString("endDate"))/1000;

                    JSONObject slot = new JSONObject();
                    JSONObject slotLocation = new JSONObject();
                    JSONObject location = new JSONObject();
                    JSONObject identity = new JSONObject();
                    JSONObject recording = new JSONObject();
                    JSONObject histogramSection = new JSONObject();
                    JSONArray histogramArrayFields = new JSONArray();
                    JSONArray histogramData_0 = new JSONArray();
                    JSONArray histogramData = new JSONArray();
                    JSONArray  recordingFlags = new JSONArray();
                    JSONObject genIdentity = new JSONObject();
                    JSONObject recordingGeneratorInfo = new JSONObject();

                    //SLOT
                    slotLocation.put("altM", 405696000);
                    slotLocation.put("lat", 512);
                    slotLocation.put("lon", 512);
                    slotLocation.put("ts", 1526334897);

                    slot.put("userPriority", 1);
                    slot.put("dbid", i+1);
                    slot.put("isAerobic", true);
                    slot.put("kCals", kCals);
                    slot.put("gmtOffset", secsGMTOffset);
                    slot.put("activeTime", actionDurationMin*60);
                    slot.put("activityType", "walk");
                    slot.put("tsGMT", bltStartWithCount);
                    slot.put("type", "ten");
                    slot.put("location", location);
                    slot.put("distanceM", 1);
                    slot.put("uniqueRecId", i+1);
                    // As in sleep slots, tsBLT here is tsGMT plus the local offset; the same
                    // holds for the Blt and Gmt recording times below.
                    slot.put("tsBLT", bltStartWithCount + secsGMTOffset);
                    slot.put("generatorId", 4);
                    // The slot's steps are per activity, while the recording's steps below are the
                    // workout total.
                    slot.put("steps", activitiesStepsJSONArray.getJSONObject(i).get("count"));
                    // end SLOT

                    //innerJSON
                    genIdentity.put("brandId", 1);
                    genIdentity.put("hwPlatformId", 34);
                    genIdentity.put("modelId", 38);
                    genIdentity.put("serial", "000000AA004607");
                    genIdentity.put("uuidFs", 0);
                    //end innerJSON

                    //innerJSON
                    identity.put("genIdentity", genIdentity);
                    identity.put("serverDeviceId", -1);
                    // The identity's uniqueId is the workout index z, while the recording's
                    // uniqueId below counts items across all workouts.
                    identity.put("uniqueId", z);
                    //end innerJSON


                    histogramArrayFields.put("steps");
                    histogramArrayFields.put("cadence");

                    histogramData_0.put(12);
                    histogramData_0.put(460);

                    //innerJSON
                    histogramData.put(histogramData_0);

                    histogramSection.put("histogramArrayFields", histogramArrayFields);
                    histogramSection.put("histogramData", histogramData);
                    histogramSection.put("itemCount", 1);
                    //end innerJSON


                    recordingFlags.put("GenAutoStopped");

                    recordingGeneratorInfo.put("brandId", 1);
                    recordingGeneratorInfo.put("hwPlatformId", 34);
                    recordingGeneratorInfo.put("modelId", 38);
                    recordingGeneratorInfo.put("serial", "000000AA004607");
                    recordingGeneratorInfo.put("uuidFs", 0);

                    //Recording
                    recording.put("location", slotLocation);
                    recording.put("gmtOffset", secsGMTOffset);
                    recording.put("generatorId", 4);
                    recording.put("distanceM", distanceM);
                    recording.put("calState", "default");
                    // The recording holds the whole workout's duration and times, so every slot of
                    // a workout repeats them.
                    recording.put("duration", duration);
                    recording.put("useToCal", false);
                    recording.put("endTimeBlt", bltEnd + secsGMTOffset);
                    recording.put("endTimeGmt", bltEnd);
                    recording.put("histogramSection", histogramSection);
                    recording.put("startTimeGmt", bltStart);
                    recording.put("canUseToCal", true);
                    recording.put("activeTime", actionDurationMin*60);
                    recording.put("calDistanceM", 0);
                    recording.put("deleteState", "notDeleted");
                    recording.put("name", "");
                    recording.put("gmtOffsetEnd", secsGMTOffset);
                    recording.put("recordingFlags", recordingFlags);
                    recording.put("id", z+1);
                    recording.put("redundantForTime", false);
                    recording.put("startTimeBlt", bltStart + secsGMTOffset);
                    recording.put("generatorInfo", recordingGeneratorInfo);
                    recording.put("state", "finished");
                    recording.put("type", "timed");
                    // Running count across all workouts, starting at 0; it also becomes the
                    // section's itemCount.
                    recording.put("uniqueId", indexItemsArrayTimedRecording);
                    recording.put("kCals", kCals);
                    recording.put("steps", stepsCount);
                    recording.put("activityTypeSummary", activity_type);


                    //TimedRecordingSlot raw
                    JSONObject timedRecordingSlotObject = new JSONObject();
                    timedRecordingSlotObject.put("slot", slot);
                    timedRecordingSlotObject.put("identity", identity);
                    timedRecordingSlotObject.put("recording", recording);
                    indexItemsArrayTimedRecording = indexItemsArrayTimedRecording+1;
                    //TimedRecordingSlot
                    timedRecordingSlotArray.put(timedRecordingSlotObject);
                }
            }

            //sleep
            recordingSectionSleep.put("sleepRecordingSlotArray", sleepRecordingSlotArray);
            // itemCount is the number of segment items, not of summaries.
            recordingSectionSleep.put("itemCount", sleepRecordingSlotArray.length());

            //timed timed_recording
            recordingSectionActivity.put("timedRecordingSlotArray", timedRecordingSlotArray);
            // Equals the length of timedRecordingSlotArray, since the counter rises once for each
            // item added.
            recordingSectionActivity.put("itemCount", indexItemsArrayTimedRecording);

            //recording section
            recordingSection.put("sleepRecordings", recordingSectionSleep);
            recordingSection.put("timedRecordings", recordingSectionActivity);
            recordingSection.put("deletedSection", JSONObject.NULL);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return recordingSection;
    }
    /**
     * Builds monitor rows and RMR rows. A monitor row is made for each activity that starts before
     * the earliest locally stored slot time; an RMR row is made for each summary with at least one
     * activity. Each row is a JSON array whose values follow the order of the matching field list,
     * so any change to a list needs the same change in every row. Any exception is logged, and the
     * result is then empty, since all keys are put after the loop.
     */
    private static JSONObject createJSONObjectSlotSection(JSONArray activitySummaries){

        JSONObject slotSectionJSONObjectTEMPLtmp = new JSONObject();
        JSONObject monitorSlots = new JSONObject();
        JSONObject rmrSlots = new JSONObject();

        JSONArray slotArrayFields = new JSONArray();
        JSONArray slotDataArray = new JSONArray();

        JSONArray slotArrayFieldsRMR = new JSONArray();
        JSONArray slotDataArrayRMR = new JSONArray();

        int unique_ID = 0;

        try {
            // Monitor field order; each monitor row below adds fifteen values in this order.
            slotArrayFields.put("dbid");
            slotArrayFields.put("generatorId");
            slotArrayFields.put("location");
            slotArrayFields.put("uniqueRecId");
            slotArrayFields.put("tsGMT");
            slotArrayFields.put("tsBLT");
            slotArrayFields.put("gmtOffset");
            slotArrayFields.put("userPriority");
            slotArrayFields.put("type");
            slotArrayFields.put("steps");
            slotArrayFields.put("distanceM");
            slotArrayFields.put("kCals");
            slotArrayFields.put("activeTime");
            slotArrayFields.put("isAerobic");
            slotArrayFields.put("activityType");

            // RMR field order; each RMR row adds ten values to match.
            slotArrayFieldsRMR.put("dbid");
            slotArrayFieldsRMR.put("generatorId");
            slotArrayFieldsRMR.put("location");
            slotArrayFieldsRMR.put("uniqueRecId");
            slotArrayFieldsRMR.put("tsGMT");
            slotArrayFieldsRMR.put("tsBLT");
            slotArrayFieldsRMR.put("gmtOffset");
            slotArrayFieldsRMR.put("userPriority");
            slotArrayFieldsRMR.put("type");
            slotArrayFieldsRMR.put("KCals");

            ActivityStore2 astore =
                    DatabaseImpl.getSingleton().astore();
            double f = astore.returnEarliestTimeStampFromTSLOTTable();
            // Rounds the earliest local slot time to whole seconds, for example 12.6 becomes "13"
            // and then 13.0. It stays a double, which holds epoch seconds exactly.
            String timestr = String.format("%.0f", f);
            double num = Double.parseDouble(timestr);

            for (int i=0;i<activitySummaries.length();i++){
                JSONObject object = activitySummaries.getJSONObject(i);
                JSONArray activities = object.getJSONArray("activities");

                String uuid = object.getString("uuid");

                int stepDuration = object.getInt("stepDuration");
                int stepDistance = object.getInt("stepDistance");
                int stepCalories = object.getInt("stepCalories");
                int restCalories = object.getInt("restCalories");

                JSONArray slotDataArrayColumnRMR = new JSONArray();

                for (int p=0;p<activities.length();p++){

                    Date date = null;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    try {
                        date = formatter.parse(activities.getJSONObject(p).getString("startDate"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A start date that fails to parse is printed, and the activity is skipped.
                    if (date != null) {
                        // Only activities that start strictly before num, the earliest locally
                        // stored slot time in seconds, become rows.
                        if ((double) (date.getTime() / 1000) < num) {
                            // unique_ID counts the rows kept and becomes the monitor itemCount.
                            unique_ID = unique_ID + 1;
                            JSONArray slotDataArrayColumn = new JSONArray();
                            // The activity's uuid fills the dbid column, and the summary index i
                            // fills the uniqueRecId column.
                            slotDataArrayColumn.put(activities.getJSONObject(p).get("uuid"));
                            slotDataArrayColumn.put(4);

                            JSONObject location = new JSONObject();
                            location.put("lat", 0);
                            location.put("altM", 0);
                            location.put("lon", 0);

                            slotDataArrayColumn.put(location);

                            slotDataArrayColumn.put(i);

                            activities.getJSONObject(p).get("startDate");
                            activities.getJSONObject(p).get("endDate");

                            long startDate = convertStringToTimestamp(activities.getJSONObject(p).get("startDate").toString());
                            slotDataArrayColumn.put(startDate / 1000);

                            DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                            // Formats start plus the local offset in the default zone and parses
                            // it back, which gives start plus the offset; that value fills the
                            // tsBLT column. A start of 1000 s with an offset of 3600 s gives 4600.
                            long endDate = convertStringToTimestamp(df2.format(new Date(startDate + TimeZone.getDefault().getOffset(startDate))).toString());
                            slotDataArrayColumn.put(endDate / 1000);

                            // The gmtOffset column: the offset in seconds, 3600 in that example.
                            slotDataArrayColumn.put((endDate - startDate) / 1000);

                            slotDataArrayColumn.put(1);
                            slotDataArrayColumn.put("mon");
                            slotDataArrayColumn.put(activities.getJSONObject(p).get("count"));

                            // The summary's distance, calories and active seconds go only on the
                            // row for the first activity, and later rows carry zeros, so the
                            // totals are not counted twice. If the first activity is filtered out,
                            // the totals appear on no row.
                            if (p == 0) {
                                slotDataArrayColumn.put(stepDistance);
                                slotDataArrayColumn.put(stepCalories);
                                slotDataArrayColumn.put(stepDuration * 60);
                            } else {
                                slotDataArrayColumn.put(0);
                                slotDataArrayColumn.put(0);
                                slotDataArrayColumn.put(0);
                            }

                            slotDataArrayColumn.put(false);
                            slotDataArrayColumn.put("walk");
                            slotDataArray.put(slotDataArrayColumn);
                        }
                    }
                }

                // an RMR slot needs at least one activity for its start date
                if (activities.length() > 0) {
                    // Unlike monitor rows, RMR rows are not filtered by the earliest local time;
                    // they take their times from the first activity.
                    slotDataArrayColumnRMR.put(uuid);
                    slotDataArrayColumnRMR.put(4);

                    JSONObject location = new JSONObject();
                    location.put("lat", 0);
                    location.put("altM", 0);
                    location.put("lon", 0);

                    slotDataArrayColumnRMR.put(location);
                    slotDataArrayColumnRMR.put(i);

                    activities.getJSONObject(0).get("startDate");
                    activities.getJSONObject(0).get("endDate");

                    long startDate = convertStringToTimestamp(activities.getJSONObject(0).get("startDate").toString());
                    slotDataArrayColumnRMR.put(startDate / 1000);

                    DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    long endDate = convertStringToTimestamp(df2.format(new Date(startDate + TimeZone.getDefault().getOffset(startDate))).toString());
                    slotDataArrayColumnRMR.put(endDate / 1000);

                    slotDataArrayColumnRMR.put((endDate - startDate) / 1000);

                    slotDataArrayColumnRMR.put(1);
                    slotDataArrayColumnRMR.put("RMR");

                    // The rest calories fill the KCals column.
                    slotDataArrayColumnRMR.put(restCalories);

                    slotDataArrayRMR.put(slotDataArrayColumnRMR);
                }
            }

            // The rmrSlots itemCount counts all summaries, including any with no activities and
            // therefore no RMR row.
            int totalSize = activitySummaries.length();
            monitorSlots.put("slotArrayFields", slotArrayFields);
            monitorSlots.put("slotDataArray", slotDataArray);
            monitorSlots.put("itemCount", unique_ID);

            rmrSlots.put("slotArrayFields", slotArrayFieldsRMR);
            rmrSlots.put("slotDataArray", slotDataArrayRMR);
            rmrSlots.put("itemCount", totalSize);

            // Slot kinds with no server data are sent as JSON null.
            slotSectionJSONObjectTEMPLtmp.put("userHeartRateSlots", JSONObject.NULL);
            slotSectionJSONObjectTEMPLtmp.put("respirationSlots", JSONObject.NULL);
            slotSectionJSONObjectTEMPLtmp.put("monitorSlots", monitorSlots);
            slotSectionJSONObjectTEMPLtmp.put("userWeightSlots", JSONObject.NULL);
            slotSectionJSONObjectTEMPLtmp.put("rmrSlots", rmrSlots);

        }catch (JSONException e) {
            e.printStackTrace();
            Log.d("SlotSection", "problem: "+e.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("SlotSection", "problem: "+e.toString());
        }
        return slotSectionJSONObjectTEMPLtmp;
    }
    // convert string date to long timestamp
    private static long convertStringToTimestamp(String date){
        // Returns epoch milliseconds for a time with a numeric offset; the offset written in the
        // text decides the instant. On a ParseException the trace is printed and parsed stays
        // null, so getTime throws NullPointerException to the caller.
        SimpleDateFormat inFormat;
        inFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsed = null;
        try {
            parsed = inFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsed.getTime();
    }
    /**
     * Parses a yyyy-MM-dd date at UTC midnight and returns epoch seconds; the day after the epoch
     * gives 86400. A string that does not parse ends in a NullPointerException, as in
     * convertStringToTimestamp.
     */
    private static long convertStringToTimestampBirthday(String birthday){
        SimpleDateFormat inFormat;
        inFormat = new SimpleDateFormat("yyyy-MM-dd");
        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsed = null;
        try {
            parsed = inFormat.parse(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsed.getTime() / 1000;

    }

    //Read HRM values
    private static void restoreHRMValues(JSONArray hrmSummariesJSON) {

        // Writes heart-rate sessions and samples straight into the activity store. A summary's
        // samples are kept only when the summary starts before the earliest locally stored slot
        // time. Its session row is created on the first sample with a non-null beatPerMinute, and
        // later samples reuse the returned reference.
        try {
            ActivityStore2 astore =
                    DatabaseImpl.getSingleton().astore();
            double f = astore.returnEarliestTimeStampFromTSLOTTable();
            String timestr = String.format("%.0f", f);
            double num = Double.parseDouble(timestr);

            long hrmSessionReference = 0;

            for (int i = 0; i < hrmSummariesJSON.length(); i++) {
                JSONObject kAnalyticsDataJSONObject = hrmSummariesJSON.getJSONObject(i);
                JSONArray heartRates = kAnalyticsDataJSONObject.getJSONArray("heartRates");
                RecordingSpan rs = new RecordingSpan();
                rs.generatorId = 4L;
                rs.timestampStart = convertStringToTimestamp(kAnalyticsDataJSONObject.getString("startDate")) / 1000;
                rs.timestampStop = convertStringToTimestamp(kAnalyticsDataJSONObject.getString("endDate")) / 1000;

                // Reset for each summary so that each summary gets its own session. A returned
                // reference of 0 makes the next sample try again, and a negative one skips the
                // rest of that summary.
                hrmSessionReference = 0;
                for (int n = 0; n < heartRates.length(); n++) {
                    // The test uses the summary's start, not the sample's own time, so samples of
                    // a kept summary are stored even when their own times are past that limit.
                    if (rs.timestampStart < num && !heartRates.getJSONObject(n).isNull("beatPerMinute")) {
                        if (hrmSessionReference == 0)
                            hrmSessionReference = astore.saveHRMSessionFromCloud(rs);
                        if (hrmSessionReference > 0) {
                            try {
                                HeartRateSample hrmSample = new HeartRateSample();
                                hrmSample.generatorId = 4L;

                                hrmSample.timestamp = convertStringToTimestamp(heartRates.getJSONObject(n).getString("date")) / 1000;
                                hrmSample.mHRM = heartRates.getJSONObject(n).getInt("beatPerMinute");
                                astore.saveHRMFromCloud(hrmSample, hrmSessionReference);
                            } catch (JSONException es) {
                                es.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("HRMFromCloud", "Exception: "+e.toString());
        }

    }

    //Read sensor values
    private static void restoreSernsorsValues(JSONArray temperatureSummariesJSON, JSONArray barometerSummariesJSON,
                                              JSONArray altitudeSummariesJson, JSONArray uvSummariesJson) {
        // Writes temperature, pressure, altitude and UV samples straight into the store, one loop
        // per kind. Unlike heart rate, each sample is tested on its own start time against the
        // earliest locally stored slot time, and samples with a null value are skipped. An
        // exception outside the per-sample catches, such as a missing array key, ends all the
        // remaining loops.
        try {
            ActivityStore2 astore =
                    DatabaseImpl.getSingleton().astore();

            double f = astore.returnEarliestTimeStampFromTSLOTTable();
            String timestr = String.format("%.0f", f);
            double num = Double.parseDouble(timestr);

            JSONArray temperatureSubarray;
            JSONArray pressureSubarray;
            JSONArray altitudeSubarray;
            JSONArray uvSubarray;

            for (int i = 0; i < temperatureSummariesJSON.length(); i++){
                temperatureSubarray = (temperatureSummariesJSON.getJSONObject(i)).getJSONArray("temperatures");
                for (int n = 0; n < temperatureSubarray.length(); n++){
                    TemperatureSample temp = new TemperatureSample();
                    temp.generatorId = 4L;
                    temp.timestamp = convertStringToTimestamp(temperatureSubarray.getJSONObject(n).getString("startDate")) / 1000;

                    if (temp.timestamp < num && !temperatureSubarray.getJSONObject(n).isNull("temperature")) {
                        try {
                            // getInt truncates a fractional reading, so 21.7 is stored as 21.
                            temp.mTempCelsius = temperatureSubarray.getJSONObject(n).getInt("temperature");
                            astore.saveTemperatureInfo(temp);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            for (int i = 0; i < barometerSummariesJSON.length(); i++){
                pressureSubarray = (barometerSummariesJSON.getJSONObject(i)).getJSONArray("barometers");
                for (int n = 0; n < pressureSubarray.length(); n++){
                    PressureSample press = new PressureSample();
                    press.generatorId = 4L;
                    press.timestamp = convertStringToTimestamp(pressureSubarray.getJSONObject(n).getString("startDate")) / 1000;
                    if (press.timestamp < num && !pressureSubarray.getJSONObject(n).isNull("absolutePressure")) {
                        try {

                            // Scales small readings up by powers of ten. Values of 1100 and above
                            // are kept as they are, 101 to 1099 are multiplied by 10, 11 to 100 by
                            // 100, and 10 or less by 1000; for example 1013 gives 10130 and 50
                            // gives 5000.
                            if(pressureSubarray.getJSONObject(n).getInt("absolutePressure") >= 1100){
                                press.mAbsPressure = pressureSubarray.getJSONObject(n).getInt("absolutePressure");

                            }else if(pressureSubarray.getJSONObject(n).getInt("absolutePressure") > 100){
                                press.mAbsPressure = pressureSubarray.getJSONObject(n).getInt("absolutePressure")*10;

                            }else if(pressureSubarray.getJSONObject(n).getInt("absolutePressure") > 10){
                                press.mAbsPressure = pressureSubarray.getJSONObject(n).getInt("absolutePressure")*100;
                            }else{
                                press.mAbsPressure = pressureSubarray.getJSONObject(n).getInt("absolutePressure")*1000;
                            }

                            astore.savePressureInfo(press);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            for (int i = 0; i < altitudeSummariesJson.length(); i++){
                altitudeSubarray = (altitudeSummariesJson.getJSONObject(i)).getJSONArray("altitudes");
                for (int n = 0; n < altitudeSubarray.length(); n++){
                    AltitudeSample alt = new AltitudeSample();
                    alt.generatorId = 4L;
                    alt.timestamp = convertStringToTimestamp(altitudeSubarray.getJSONObject(n).getString("startDate")) / 1000;
                    if (alt.timestamp < num && !altitudeSubarray.getJSONObject(n).isNull("altitude")) {
                        try {
                            alt.mAltMeter = altitudeSubarray.getJSONObject(n).getInt("altitude");
                            astore.saveAltitudeInfo(alt);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            for (int i = 0; i < uvSummariesJson.length(); i++){
                uvSubarray = (uvSummariesJson.getJSONObject(i)).getJSONArray("uvs");
                for (int n = 0; n < uvSubarray.length(); n++){
                    UvSample uv = new UvSample();
                    uv.generatorId = 4L;
                    uv.timestamp = convertStringToTimestamp(uvSubarray.getJSONObject(n).getString("startDate")) / 1000;
                    if (uv.timestamp < num && !uvSubarray.getJSONObject(n).isNull("uv")) {
                        try {
                            uv.mUV = uvSubarray.getJSONObject(n).getInt("uv");
                            astore.saveSensorUV(uv);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //End read sensor values

    //Read analytics values
    private static void restoreAnalyticsValues(JSONArray analyticsSummariesJSON) {
        // Writes each analytics entry as a BeatSample. The limit comes from the analytics table,
        // not the slot table. When it rounds to 0, every entry is stored; otherwise only entries
        // dated before it are stored, and both branches build the same sample.
        try {
            ActivityStore2 astore =
                    DatabaseImpl.getSingleton().astore();

            double f = astore.returnEarliestTimeStampFromTAnalyticsTable();
            String timestr = String.format("%.0f", f);
            double num = Double.parseDouble(timestr);

            for (int i = 0; i < analyticsSummariesJSON.length(); i++) {
                JSONObject analyticsSummairesObject = analyticsSummariesJSON.getJSONObject(i);

                // The exact comparison happens after rounding, so any earliest time below 0.5 also
                // counts as 0.
                if (num == 0){
                    BeatSample bs = new BeatSample();
                    bs.generatorId = 4L;
                    bs.timestamp = convertStringToTimestamp(analyticsSummairesObject.getString("date")) / 1000;
                    bs.amplitude = (float) analyticsSummairesObject.getDouble("amplitude");
                    bs.beaterror = (float) analyticsSummairesObject.getDouble("beatError");
                    bs.rate = (float) analyticsSummairesObject.getDouble("rate");
                    astore.saveAnalyticsInfo(bs);
                }else if (convertStringToTimestamp(analyticsSummairesObject.getString("date")) / 1000 < num){
                    BeatSample bs = new BeatSample();
                    bs.generatorId = 4L;
                    bs.timestamp = convertStringToTimestamp(analyticsSummairesObject.getString("date")) / 1000;
                    bs.amplitude = (float) analyticsSummairesObject.getDouble("amplitude");
                    bs.beaterror = (float) analyticsSummairesObject.getDouble("beatError");
                    bs.rate = (float) analyticsSummairesObject.getDouble("rate");
                    astore.saveAnalyticsInfo(bs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a calendar in the default zone and locale set to the given instant; the callers read
     * its millis for offset lookups.
     */
    private static Calendar dateToCalendar(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
    /**
     * Needs at least two colon-separated parts; anything after the minutes, such as seconds, is
     * ignored. Adds the zone's raw offset without daylight saving, and an unknown id falls back to
     * GMT with offset 0. The result is wrapped to one day: "23:30" at UTC+2 gives 90.
     */
    private static int toMins(String time, String tzTimeZone) {
        TimeZone tz = TimeZone.getTimeZone(tzTimeZone);
        String[] units = time.split(":"); //will break the string up into an array
        int hours = Integer.parseInt(units[0]); //first element
        int minutes = Integer.parseInt(units[1]); //second element
        int rawOffs = tz.getRawOffset() / 60000; //Convert millis to minutes
        // Adding 1440 before the second modulo turns a negative remainder positive: 00:30 at UTC-5
        // gives 30 - 300 = -270, and then 1170.
        return ((hours * 60 + minutes + rawOffs) % 1440 + 1440) % 1440;
    }
    /**
     * Drops the first and last characters, so "[UTC]" gives "UTC" and a two-character string gives
     * "". The last character is removed first so that index 0 still points at the original first
     * character. A string shorter than two characters throws StringIndexOutOfBoundsException.
     */
    private static String removeFirstAndLastCharFromString(String hash){
        StringBuilder editable = new StringBuilder(hash);
        editable.deleteCharAt(hash.length() - 1);
        editable.deleteCharAt(0);
        return editable.toString();
    }
    // Write to SD card value
    static void storeLocally(String value) {
        Calendar cal = Calendar.getInstance();
        // Appends the value and a line break to products.json under a relative sdcard path. The
        // file is created if it is missing, and a failure to create it or write to it is only
        // printed.
        String dest = "sdcard/products.json";
        File file = new File(dest);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // FileWriter is opened in append mode, so each call adds a line instead of replacing
            // the file; it writes in the platform default charset.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(value);
            writer.newLine();
            writer.close();
         } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static boolean returnsIfProductsFileExists() {
        // Checks the same relative path that storeLocally writes to.
        String dest = "sdcard/products.json";
        File file = new File(dest);
        return file.exists();
    }
    //file with different name
    static void storeLocallyWithFileName(String value, String dateName) {
        // Same create-and-append steps as storeLocally, with the file named after dateName plus
        // .json.
        String dest = "sdcard/"+dateName+".json";
        File file = new File(dest);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.append(value);
            writer.newLine();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //file with different name
    private static boolean returnsIfFileExists(String dateName) {
        // Checks the path that storeLocallyWithFileName would use for the same dateName.
        String dest = "sdcard/"+dateName+".json";
        File file = new File(dest);
        return file.exists();
    }

}
