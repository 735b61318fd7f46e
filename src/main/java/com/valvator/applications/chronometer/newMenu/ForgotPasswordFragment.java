/*
 * Lets a user request a password-reset email for the address typed into one field. Every text
 * change re-validates the address, and the submit button is enabled only while it is valid. On
 * submit, a global flag picks one of two paths: an AccountTask request, or a chain of two
 * AsyncTasks. In that chain, the first task fetches an app access token with a client-credentials
 * POST and stores it in the default SharedPreferences. The second task reads that token back and
 * sends a PUT for the typed address. Both paths close the screen and show a confirmation dialog
 * only after a successful request.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;

import com.valvator.applications.chronometer.AccountTask;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.ChronometerApplication;
import com.valvator.applications.chronometer.ChronometerUtils;
import com.valvator.applications.chronometer.AppConfig;
import com.valvator.applications.chronometer.R;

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

public class ForgotPasswordFragment
        extends Summary
        implements TextWatcher, View.OnClickListener {
    private EditText etEmail;
    /**
     * Wait dialog opened by ForgotPasswordTask.onPreExecute and dismissed in its onPostExecute.
     */
    private AlertDialog dialog;
    /**
     * ivEmailInvalid is shown while the address fails validation; buttonSubmit is enabled only
     * while it passes.
     */
    private View       buttonSubmit, ivEmailInvalid;
    private ImageView  mMainImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_forgot_password, container, false);

        mMainImageView = (ImageView) v.findViewById(R.id.screen_forgot_password_main_image);

        // Both sides of each test are string literals, so this test is false and the next one is
        // true; the fusion image is the one set.
        if ("newFc".equals("alpinerX")) {
            mMainImageView.setImageResource(R.drawable.alpiner_x_classic_brown);
        }
        else
        if ("newFc".equals("newFc")) {
            mMainImageView.setImageResource(R.drawable.fusion_precision_900_brown);
        }
        etEmail = (EditText) v.findViewById(R.id.screen_forgot_password_email);
        ivEmailInvalid = v.findViewById(R.id.screen_forgot_password_iv_email_invalid);
        buttonSubmit = v.findViewById(R.id.screen_forgot_password_submit);
        buttonSubmit.setOnClickListener(this);
        // The listener is added before setText, so putting in the saved address already fires
        // onTextChanged and validates it.
        etEmail.addTextChangedListener(this);
        etEmail.setText(AppPreferences.getUserEmail());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAll();
    }

    @Override
    public void setupWizardNextButton(Button btnNext) {
        btnNext.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on every resume and every text change, refreshing the bottom area and then syncing the
     * invalid marker and the submit button with the result of ChronometerUtils.isValidEmail for
     * the current text.
     */
    public void updateAll() {
        updateBottom();
        boolean enable = true;
        if (!ChronometerUtils.isValidEmail(etEmail.getText().toString())) {
            enable = false;
            ivEmailInvalid.setVisibility(View.VISIBLE);
        } else {
            ivEmailInvalid.setVisibility(View.INVISIBLE);
        }
        buttonSubmit.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.screen_forgot_password_submit) {
            // The new-cloud path gets an app token first and then sends the reset request. The
            // other path goes through AccountTask.
            if(ChronometerApplication.NEW_CLOUD_ON)
                new AccessTokenTask().execute();
            else
            new AccountTask (this, AccountTask.Operation.FORGOT_PASSWORD) {
                @Override
                public void onSuccess ()
                {
                    // The field is read again when the request succeeds, so the saved address is
                    // whatever the field holds at that moment.
                    String email = etEmail.getText().toString();
                    AppPreferences.setUserEmail(email);
                    AppPreferences.setUserPassword("");
                    finish();
                    newDialogBuilder().setTitle(R.string.forgot_password_email_sent)
                                      .setMessage(getString(R.string.forgot_password_email_sent_msg, email))
                                      .setNegativeButton(R.string.ok,  null)
                                      .show();
                }
                @Override
                public void onError() {
                }
            }.execute(etEmail.getText().toString());
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateAll();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /** Requests an app access token, stores it and then starts the password reset request. */
    public class AccessTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // The token endpoint is passed through AppConfig.cloudUrl before the connection is
                // opened.
                URL url = new URL(AppConfig.cloudUrl("https://sso.account-service.example/oauth/v2/token"));
                JSONObject postDataParams = new JSONObject();
                // These four entries become the form-encoded body through getPostDataString, e.g.
                // a body ending in scope=user_profile&grant_type=client_credentials.
                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "client_credentials");

                HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();
                // A connect or read that takes longer than 15 seconds throws, and the error ends
                // up in the Exception branch below.
                conn2.setReadTimeout(15000);
                conn2.setConnectTimeout(15000);
                conn2.setRequestMethod("POST");
                conn2.setDoInput(true);
                conn2.setDoOutput(true);

                OutputStream os = conn2.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Only 200 counts as success; any other code returns a string such as "false :
                // 401", which onPostExecute treats as failure.
                int responseCode = conn2.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn2.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    // Only the first line of the response is read
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }

                    in.close();

                    // If the line is not JSON or has no access_token, the JSONException is caught
                    // below and the reset request is never started.
                    JSONObject jsonObject = new JSONObject((sb.toString()));
                    String access_token = jsonObject.getString("access_token");

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor spe = sp.edit();
                    // commit() writes synchronously on this background thread. onPostExecute runs
                    // only after doInBackground returns, so ForgotPasswordTask reads the new
                    // token.
                    spe.putString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", access_token).commit();
                    // The raw body is returned; onPostExecute only checks that it does not start
                    // with either error prefix.
                    return sb.toString();
                } else {
                    return new String("false : " + responseCode);
                }
            } catch (Exception e) {
                // A null message gives "Exception: null", which still carries the prefix that
                // onPostExecute checks.
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String data) {
            // Runs only when a token was obtained.
            if (!data.startsWith("false : ") && !data.startsWith("Exception: ")) {
                ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask();
                forgotPasswordTask.execute();
            }
        }
    }
    /**
     * Builds a form-encoded body by joining key=value pairs with '&' and URL-encoding each key and
     * value as UTF-8, so a space becomes '+'. Pairs follow the object's key iteration order. An
     * empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The flag puts '&' only between pairs, never before the first one.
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

    public class ForgotPasswordTask extends AsyncTask<String, Void, String> {

        /**
         * Captured when the task object is built, in AccessTokenTask.onPostExecute on the UI
         * thread; later edits do not change the address sent.
         */
        final String email = etEmail.getText().toString();
        @Override
        protected void onPreExecute() {
            // The dialog is kept in the fragment field so that onPostExecute can dismiss it.
            dialog = newDialogBuilder().setTitle(R.string.please_wait_).setView(
                            View.inflate(getLatchedActivity(), R.layout.dialog_cloud_account_registration,
                                         null)).show();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn2 = null;
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Reads the token that AccessTokenTask stored; if none was saved, the header
                // becomes just "Bearer ".
                String access_token =  sp.getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY",  "");
                // The typed address forms part of the path, so the request names that user.
                URL url = new URL(AppConfig.cloudUrl("https://sso.account-service.example/api/users/"+email+"/forgot-password-token"));

                JSONObject postDataParams = new JSONObject();

                conn2 = (HttpURLConnection) url.openConnection();

                String bearer = "Bearer "+access_token;

                conn2.setReadTimeout(15000);
                conn2.setConnectTimeout(15000);
                conn2.setRequestMethod("PUT");
                conn2.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn2.addRequestProperty("Authorization", bearer);
                conn2.setDoInput(true);
                conn2.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(conn2.getOutputStream());
                // The body is an empty JSON object, sent as the two characters {}.
                os.writeBytes(postDataParams.toString());

                os.flush();
                os.close();

                int responseCode = conn2.getResponseCode();
                // Success is 204 No Content; the code is returned as the string "204", which
                // onPostExecute compares against.
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    conn2.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line = "";

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }

                    in.close();
                    Log.e("RESP", String.valueOf(responseCode));
                    return String.valueOf(responseCode);
                } else {
                    // Other codes return a string such as "false : 404", which fails the "204"
                    // check in onPostExecute.
                    return new String("false : " + responseCode);

                }
            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The wait dialog is dismissed, and the sent confirmation is shown only when the
            // request succeeded.
            dialog.dismiss();
            if (!result.equals("204"))
                return;
            // The address for the message is read from the field again, so it can differ from the
            // captured email if the field was edited during the request.
            String email = etEmail.getText().toString();
            finish();
            newDialogBuilder().setTitle(R.string.forgot_password_email_sent)
                    .setMessage(getString(R.string.forgot_password_email_sent_msg, email))
                    .setNegativeButton(R.string.ok,  null)
                    .show();
        }

    }
}
