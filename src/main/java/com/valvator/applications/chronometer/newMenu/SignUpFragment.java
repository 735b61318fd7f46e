/*
 * Collects a name, email and password for a new account, checks them as the user types, and
 * registers the account with a cloud sign-in service. Every text change or terms toggle runs
 * updateAll, which shows a marker next to each bad field and sets allFieldsValid. tryLogin checks
 * that flag, the terms switch and network access before login starts the request chain. onResume
 * fetches an app token with ClientTokenTask. SignUpTask sends that token as a bearer token to
 * create the user and, on HTTP 201, starts LoginTask, which stores the user's tokens and then
 * leaves the screen. SignUpTask and LoginTask share the dialog field for their progress dialogs.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.logging.AppContext;
import com.valvator.applications.chronometer.ActivityWebview;
import com.valvator.applications.chronometer.AppConfig;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerApplication;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WebViewScreen;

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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends Summary
        implements
        TextWatcher,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        BandEventListener {
    private View root;
    private ImageView mMainImageView;

    private EditText
            etFirstName,
            etLastName,
            etEmail,
            etPassword,
            etPasswordConfirm;

    private Switch
            checkBoxAcceptTerms;

    /**
     * Holds the result of the most recent updateAll. tryLogin trusts this flag and does not check
     * the fields again.
     */
    private boolean allFieldsValid = false;
    /**
     * The progress dialog of whichever network task is running. SignUpTask sets it first, and
     * LoginTask replaces it only after SignUpTask has dismissed its own.
     */
    private AlertDialog dialog;

    private View
            ivFirstNameInvalid,
            ivLastNameInvalid,
            ivEmailInvalid,
            ivPasswordInvalid,
            ivPasswordConfirmInvalid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.wizard_signup_newui, container, false);

        mMainImageView = root.findViewById(R.id.statusMainImageView);
        // Both operands are string literals, so the first test is always false and the second
        // always true. The skfc logo is therefore always set.
        if ("newFc".equals("alpinerX")) {
            mMainImageView.setImageResource(R.drawable.alpin_logo_global);
        } else {
            if ("newFc".equals("newFc")) {
                mMainImageView.setImageResource(R.drawable.skfc_logo_global);
            }
        }

        etFirstName = root.findViewById(R.id.firstName);
        etLastName = root.findViewById(R.id.lastName);
        etEmail = root.findViewById(R.id.email);
        etPassword = root.findViewById(R.id.password);
        etPasswordConfirm = root.findViewById(R.id.passwordConfirm);


        //ShowPassword
        setupShowPasswordCheckboxNumber2(root, etPassword, etPasswordConfirm);

        // Fills in a first and last name saved earlier. This happens before the text listeners are
        // attached, so it does not trigger updateAll by itself.
        etFirstName.setText(AppPreferences.getUserNameFirst());
        etLastName.setText(AppPreferences.getUserNameLast());

        etFirstName.addTextChangedListener(this);
        etLastName.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        etPasswordConfirm.addTextChangedListener(this);

        checkBoxAcceptTerms = root.findViewById(R.id.CheckBoxTermsRead);
        // The switch is reset before the listener is attached, so this reset fires no
        // onCheckedChanged callback. Terms acceptance always starts unchecked when the view is
        // recreated.
        checkBoxAcceptTerms.setChecked(false);
        checkBoxAcceptTerms.setOnCheckedChangeListener(this);

        ivFirstNameInvalid = root.findViewById(R.id.FirstNameInvalid);
        ivLastNameInvalid = root.findViewById(R.id.LastNameInvalid);
        ivEmailInvalid = root.findViewById(R.id.EmailInvalid);
        ivPasswordInvalid = root.findViewById(R.id.PasswordInvalid);
        ivPasswordConfirmInvalid = root.findViewById(R.id.PasswordConfirmInvalid);

        root.findViewById(R.id.TermsConditions).setOnClickListener(this);
        root.findViewById(R.id.PrivacyPolicy).setOnClickListener(this);
        // When the fragment runs inside the wizard, the wizard's own next button drives it through
        // onWizardNext, so this bottom bar is hidden. Standalone, the signIn view starts tryLogin
        // through onClick.
        if (isWizardChild()) {
            View bottom = root.findViewById(R.id.bottom);
            bottom.setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.signIn).setOnClickListener(this);
        }

        return root;
    }

    /**
     * Starts by assuming every field is valid, then clears the flag at each failing check. All
     * checks always run, so every bad field gets its marker, not just the first one.
     */
    public void updateAll() {
        updateBottom();
        allFieldsValid = true;

        if (etFirstName.getText().toString().trim().length() == 0) {
            allFieldsValid = false;
            ivFirstNameInvalid.setVisibility(View.VISIBLE);
        } else {
            ivFirstNameInvalid.setVisibility(View.GONE);
        }
        if (etLastName.getText().toString().trim().length() == 0) {
            allFieldsValid = false;
            ivLastNameInvalid.setVisibility(View.VISIBLE);
        } else {
            ivLastNameInvalid.setVisibility(View.GONE);
        }

        if (!ChronometerUtils.isValidEmail(etEmail.getText().toString())) {
            allFieldsValid = false;
            ivEmailInvalid.setVisibility(View.VISIBLE);
        } else {
            ivEmailInvalid.setVisibility(View.GONE);
        }

        // The length is measured after trimming. For example, "  abc1234  " trims to 7 characters
        // and fails, while "abcd1234" passes.
        if (etPassword.getText().toString().trim().length() < 8) {
            allFieldsValid = false;
            ivPasswordInvalid.setVisibility(View.VISIBLE);
        } else {
            ivPasswordInvalid.setVisibility(View.GONE);
        }

        // The confirmation is compared without trimming. So "abcd1234 " against "abcd1234" fails,
        // even though the password check would accept both.
        if (etPasswordConfirm.getText().toString().isEmpty()
                || !etPasswordConfirm.getText().toString().equals(etPassword.getText().toString())) {
            allFieldsValid = false;
            ivPasswordConfirmInvalid.setVisibility(View.VISIBLE);
        } else {
            ivPasswordConfirmInvalid.setVisibility(View.GONE);
        }
    }

    @Override
    public void onWizardNext() {
        tryLogin();
    }

    /**
     * The checks run in a fixed order: field validity, then terms, then network. The user sees
     * only the first problem, and login runs only when all three pass.
     */
    private void tryLogin() {
        if (!allFieldsValid) {
            Toast.makeText(getLatchedActivity(), getString(R.string.wizard_signup_toast_not_valid_fields), Toast.LENGTH_LONG).show();
        } else if (!checkBoxAcceptTerms.isChecked()) {
            Toast.makeText(getLatchedActivity(), getString(R.string.wizard_signup_toast_accept_tc_and_privacy), Toast.LENGTH_LONG).show();
        } else if (!WatchHelper.isNetworkAvailable(getLatchedActivity())) {

            newDialogBuilder()
                    .setMessage(R.string.global_networkNeeded)
                    .setPositiveButton(R.string.global_ok, null)
                    .show();
        } else {
            login();
        }
    }


    /** Shows a failed sign-up or token request's result. */
    private void showFailure(String result) {
        newDialogBuilder()
                .setTitle(R.string.global_login)
                .setMessage(result)
                .setPositiveButton(R.string.global_ok, null)
                .show();
    }

    /**
     * The name and email are saved to preferences before any request is made, so they stay saved
     * even if sign-up fails. The task then reads the fields again itself when it is constructed.
     */
    private void login() {
        final String fn = etFirstName.getText().toString();
        final String ln = etLastName.getText().toString();
        final String em = etEmail.getText().toString();
        final String pw = etPassword.getText().toString();

        ChronometerApplication.NEW_CLOUD_ON.booleanValue();

        AppPreferences.setUserName(fn, ln);
        AppPreferences.setUserEmail(em);
        new SignUpTask().execute();
    }

    /**
     * A fresh app token is requested every time the fragment resumes. AsyncTask.execute queues
     * tasks on a single serial background thread, so a SignUpTask started later runs after this
     * token request has finished.
     */
    @Override
    public void onResume() {
        super.onResume();

        new ClientTokenTask().execute();

        // Registered here and removed in onPause, so the listener is active only while the
        // fragment is in the foreground.
        BandEventDispatcher.addBandEventListener(this);

        if (!isWizardChild()) {
            setTitle(getString(R.string.menu_signUp));
        }

        // Brings allFieldsValid and the markers up to date for prefilled or restored text before
        // the user types anything.
        updateAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

    @Override
    public void onClick(View view) {
        // Stays null for the sign-in buttons, so only the two link views open a web view.
        String[] urls = null;

        if (view.getId() == R.id.signIn || view.getId() == R.id.bottomNextButton) {
            tryLogin();
        } else if (view.getId() == R.id.TermsConditions) {
            urls = new String[] {getResources().getString(R.string.end_user_license_agreement_url)};
        } else if (view.getId() == R.id.PrivacyPolicy) {
            urls = AppConfig.getUrlsPrivacyPolicy();
        }
        if (urls != null) {
            // Inside the wizard, the pages open in a separate ActivityWebview activity. Otherwise
            // they open as a WebViewScreen inside this app's screen flow. Both receive the list
            // under the key "urls".
            if (isWizardChild()) {
                Intent intent = new Intent(getLatchedActivity(), ActivityWebview.class);
                intent.putExtra("urls", urls);
                startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putStringArray("urls", urls);
                showScreen(new WebViewScreen(), bundle);
            }
        }
    }



    @Override
    public void bandEvent(BandEvent bandEvent) {

    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

    }

    /**
     * Both this callback and afterTextChanged run updateAll, so each keystroke checks the form
     * twice. The result is the same either time.
     */
    @Override
    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
        updateAll();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateAll();
    }

    @Override
    public void setupWizardNextButton(Button nextButton) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // For the emails switch, this preference is stored and the checks below still run. That
        // switch is not cb_menu, so updateAll runs as well.
        if (compoundButton.getId() == R.id.cb_emails) {
            AppPreferences.setUserReceiveEmails(checked);

        }
        // Only the brand switch skips updateAll. Any other switch, the terms switch included,
        // triggers a fresh check of the form.
        if (compoundButton.getId() == R.id.cb_menu) {
            AppPreferences.setUserReceiveEmails_Brand(checked);
        } else {
            updateAll();
        }
    }

// New Cloud

    public static class ClientTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Requests an app-level token with the client-credentials grant and stores it for
         * SignUpTask. No onPostExecute is defined, so the returned string (the body, "false :
         * <code>" or "Exception: <message>") is not used.
         */
        @Override
        protected String doInBackground(String... params) {
            try {

                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/oauth/v2/token"));


                JSONObject postDataParams = new JSONObject();

                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");

                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "client_credentials");


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the connect timeout and the read timeout are 15000 ms, which is 15 seconds
                // each. A timeout ends up in the catch block as an "Exception: " result.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The parameters are sent form-encoded, as a=b&c=d, through getPostDataString.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // The loop breaks after its first pass, so only the first line of the response
                    // body is kept and parsed.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    // If the body is not JSON or has no access_token entry, a JSONException is
                    // thrown and caught below. In that case nothing is stored.
                    JSONObject responseBody = new JSONObject(sb.toString());
                    String token = responseBody.getString("access_token");

                    // SAVE TOKEN
                    Context context = AppContext.getContext();
                    // commit() writes the token synchronously, which blocks only this background
                    // thread. The key used here is the one SignUpTask reads.
                    PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit()
                            .putString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", token)
                            .commit();

                    return sb.toString();
                } else {
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }

        }

    }

    /**
     * Turns a JSONObject into a URL-encoded form body, in the key order that params.keys()
     * returns. For example, {"scope":"user_profile","grant_type":"password"} becomes
     * "scope=user_profile&grant_type=password". An empty object gives an empty string.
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
            // Each value is converted with toString() and then encoded. A space becomes '+', so "a
            // b" is sent as "a+b".
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }


    public class SignUpTask extends AsyncTask<String, Void, String> {

        /**
         * These field initialisers run when the task is constructed on the UI thread. The request
         * therefore uses the form as it was when login ran, even if the user edits it afterwards.
         */
        final String fn = etFirstName.getText().toString();
        final String ln = etLastName.getText().toString();
        final String em = etEmail.getText().toString();
        final String pw = etPassword.getText().toString();

        @Override
        protected void onPreExecute() {

                dialog = newDialogBuilder()
                    .setTitle(R.string.global_login)
                    .setView(View.inflate(getLatchedActivity(), R.layout.progress, null))
                    .show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                Context context = getContext();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // If ClientTokenTask has not stored a token, this gives an empty string, and the
                // header becomes just "Bearer ".
                String appAccessToken = pref.getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", "");

                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/api/users"));

                JSONObject postDataParams = new JSONObject();

                postDataParams.put("email", em);
                postDataParams.put("password", pw);
                postDataParams.put("firstname", fn);
                postDataParams.put("lastname", ln);


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String stringBearerToken = "Bearer " + appAccessToken;

                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");


                // Unlike the token requests, this endpoint receives a JSON body, so the content
                // type and the writer differ from those in LoginTask.
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", stringBearerToken);

                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
                writer.write(postDataParams.toString().getBytes("UTF-8"));
                writer.flush();
                writer.close();

                int responseCode = conn.getResponseCode();

                Log.e("STAUS WW", "responseCode " + responseCode);

                // Only HTTP 201 counts as success here. Any other status, including 200, falls
                // through to the "false : <code>" result.
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    // Returns the status code, not the body, so onPostExecute can match it exactly
                    // against "201".
                    return String.valueOf(responseCode);
                } else {
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }

        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();

            // On success the login chain continues. On failure, the text the task returned goes
            // straight into the dialog, for example "false : 409" or "Exception: timeout".
            if (result.equals("201")) {
                new LoginTask().execute();
            } else {
                showFailure(result);
            }
        }
    }

    public class LoginTask extends AsyncTask<String, Void, String> {

        /**
         * Captured when SignUpTask.onPostExecute constructs this task, so these values come from
         * the form as it stands after sign-up has finished.
         */
        final String em = etEmail.getText().toString();
        final String pw = etPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            dialog = newDialogBuilder()
                    .setTitle(R.string.global_login)
                    .setView(View.inflate(getLatchedActivity(), R.layout.progress, null))
                    .show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/oauth/v2/token"));

                JSONObject postDataParams = new JSONObject();

                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");

                // Uses the password grant with the user's email and password, and has the same
                // client fields as ClientTokenTask. The response must contain both access_token
                // and refresh_token.
                postDataParams.put("grant_type", "password");
                postDataParams.put("username", em);
                postDataParams.put("password", pw);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }
                    in.close();

                    JSONObject responseBody = new JSONObject(sb.toString());
                    String RESP_ACCESS_TOKEN = responseBody.getString("access_token");
                    String RESP_REFRESH_TOKEN = responseBody.getString("refresh_token");

                    // SAVE ACCESS TOKEN
                    Context context = getContext();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // Each preference is committed on its own. If one commit fails, the others may
                    // already be saved. The flag is written last, after both tokens.
                    pref.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", RESP_ACCESS_TOKEN).commit();
                    pref.edit().putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", RESP_REFRESH_TOKEN).commit();
                    pref.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD",true).commit();

                    return sb.toString();
                } else {
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }

        }

        @Override
        protected void onPostExecute(String result) {

            dialog.dismiss();

            // The failure check relies on the two prefixes that doInBackground produces. Any other
            // string is the response body and is treated as success.
            if (result.startsWith("false : ") || result.startsWith("Exception: ")) {
                showFailure(result);
                return;
            }

            // The password and the account type are stored only after the tokens have been saved.
            // A failed login therefore leaves the earlier account settings unchanged.
            AppPreferences.setUserPassword(pw);
            AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);

            // Inside the wizard, the hosting activity is cast to WizardNewActivity, and the cast
            // fails if it is any other activity. Standalone, the screen simply closes.
            if (isWizardChild()) {
                ((WizardNewActivity) getLatchedActivity()).callNewUIlaunchPairingScreen();
            } else {
                finish();
            }
        }

    }
}
