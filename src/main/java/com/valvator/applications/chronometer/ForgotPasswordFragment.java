/*
 * Lets the user request a password-reset message for the address typed in, enabling Submit only
 * while the address is valid. Depending on ChronometerApplication.NEW_CLOUD_ON, Submit either runs
 * an AccountTask with the FORGOT_PASSWORD operation or chains two background HTTP tasks.
 * AccessTokenTask obtains an app access token through a client-credentials form POST and stores it
 * in the default shared preferences; when it succeeds it starts ForgotPasswordTokenTask, which
 * reads that token and sends an authorized PUT for the address. On success each path finishes the
 * screen and shows a dialog naming the address. submitWithEmail_toCheck first tries a sign-in and
 * takes the token path on success or the AccountTask path on error.
 */
package com.valvator.applications.chronometer;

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

public class ForgotPasswordFragment extends WizardScreen implements TextWatcher, View.OnClickListener {

    private EditText etEmail;
    private View ivEmailInvalid;
    /**
     * Loading dialog that ForgotPasswordTokenTask shows before its request and dismisses when the
     * request ends.
     */
    private AlertDialog dialog;

    private View buttonSubmit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.forgot_password_screen, container, false);

        etEmail = (EditText) root.findViewById(R.id.et_forgot_password_email);
        ivEmailInvalid = root.findViewById(R.id.iv_forgot_password_email_invalid);
        buttonSubmit = root.findViewById(R.id.button_submit);
        buttonSubmit.setOnClickListener(this);
        etEmail.addTextChangedListener(this);
        // The listener is attached before the saved address is filled in, so prefilling triggers
        // validation; the views that updateAll touches are already assigned above.
        etEmail.setText(AppPreferences.getUserEmail());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAll();
    }

    @Override
    public void setupWizardNextButton(Button nextButton) {
        // The wizard's shared Next button is hidden because this screen submits through its own
        // button.
        nextButton.setVisibility(View.INVISIBLE);
    }

    public void updateAll() {
        updateBottom();
        boolean validEmail = ChronometerUtils.isValidEmail(etEmail.getText().toString());
        boolean enableSubmit = true;
        // An invalid address both disables Submit and shows the invalid marker; a valid one hides
        // the marker while keeping its layout space.
        if (!validEmail) {
            enableSubmit = false;
            ivEmailInvalid.setVisibility(View.VISIBLE);
        } else
            ivEmailInvalid.setVisibility(View.INVISIBLE);

        buttonSubmit.setEnabled(enableSubmit);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_submit) {

            if (ChronometerApplication.NEW_CLOUD_ON) {

              new AccessTokenTask().execute();

            } else {
                new AccountTask(this, AccountTask.Operation.FORGOT_PASSWORD) {
                    @Override
                    public void onSuccess() {
                        String email = etEmail.getText().toString();
                        // Keeps the address for later and blanks the stored password before
                        // closing the screen and confirming.
                        AppPreferences.setUserEmail(email);
                        AppPreferences.setUserPassword("");
                        finish();
                        newDialogBuilder().setTitle(R.string.forgot_password_success_title)
                                .setMessage(getString(R.string.forgot_password_success_message, email))
                                .setNegativeButton(R.string.ok, null)
                                .show();
                    }

                    @Override
                    public void onError() {
                    }
                }.execute(etEmail.getText().toString());
            }
        }


    }




    public void submitWithEmail_toCheck(String email, String pwd, String first, String last) {
        Log.i("RESULT ", "TEST MIGRATE");


            // Signs in with the given address and a fixed password; success leads to the
            // access-token path, and an error leads to forgot_fp.
            new AccountTask(this, AccountTask.Operation.SIGNING_IN) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                public void onSuccess() {
                    Log.i("RESULT ", "ACCOUNT ALREADY MIGRATE");
                    new ForgotPasswordFragment.AccessTokenTask().execute();
                }

                @Override
                public void onError() {


                    Log.i("RESULT ", "ACCOUNT NOT MIGRATE YET");
                    forgot_fp();

                }
            }.execute(email, "fp_12345678", first, last);

    }


    /**
     * Same request and success handling as the AccountTask branch of onClick, using the address
     * currently in the field.
     */
    public void forgot_fp() {
        new AccountTask(this, AccountTask.Operation.FORGOT_PASSWORD) {
            @Override
            public void onSuccess() {
                String email = etEmail.getText().toString();
                AppPreferences.setUserEmail(email);
                AppPreferences.setUserPassword("");
                finish();
                newDialogBuilder().setTitle(R.string.forgot_password_success_title)
                        .setMessage(getString(R.string.forgot_password_success_message, email))
                        .setNegativeButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onError() {
            }
        }.execute(etEmail.getText().toString());
    }







    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Validation reruns on every edit, so the Submit state and marker always follow the
        // current text.
        updateAll();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }




    /**
     * Builds a form-encoded body: each key and value is URL-encoded as UTF-8 and joined as
     * key=value pairs separated by &, with no separator before the first pair. Example: scope
     * user_profile and grant_type client_credentials give
     * scope=user_profile&grant_type=client_credentials, in the order the JSONObject yields its
     * keys. An empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();


        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);
            if (first){
                first=false;

            }else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }


    /**
     * The result string encodes the outcome: the response body on HTTP 200, "false : " plus the
     * code for any other status, or "Exception: " plus the message when anything throws.
     * onPostExecute relies on these prefixes.
     */
    public class AccessTokenTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {

        }



        @Override
        protected String doInBackground(String... params) {

            try {

                // The form fields request a client-credentials grant with the user_profile scope.
                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/oauth/v2/token"));
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("client_id", "YOUR_CLIENT_ID");
                postDataParams.put("client_secret", "YOUR_CLIENT_SECRET");
                postDataParams.put("scope", "user_profile");
                postDataParams.put("grant_type", "client_credentials");


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both the read and connect timeouts are 15 seconds; a timeout throws and ends in
                // the "Exception: " result.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                if (responseCode == 200) {

                    BufferedReader reader =new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb=new StringBuffer("");
                    String line=reader.readLine();

                    if(line!=null)
                    {
                        sb.append(line);
                    }
                    reader.close();

                    JSONObject resp = new JSONObject(sb.toString());
                    // getString throws JSONException when the response has no access_token field;
                    // the catch below turns that into an "Exception: " result, so the next task is
                    // not started.
                    String access_token = resp.getString("access_token");

                    SharedPreferences sp_acc_token = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // commit writes the token synchronously, so it is stored before onPostExecute
                    // starts ForgotPasswordTokenTask, which reads the same key.
                    sp_acc_token.edit().putString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", access_token).commit();

                    return sb.toString();
                }
                else {
                    return new String("false : "+responseCode);
                }
            }
            catch(Exception e){
                return new String("Exception: " + e.getMessage());
            }
        }


        @Override
        protected void onPostExecute(String result) {

            // Started only when a token was obtained.
            if (!result.startsWith("false : ") && !result.startsWith("Exception: "))
                new ForgotPasswordFragment.ForgotPasswordTokenTask().execute();

        }
    }



    public class ForgotPasswordTokenTask extends AsyncTask<String, Void, String> {
        /**
         * The address is read when the task object is built on the UI thread, so doInBackground
         * never touches the EditText.
         */
        final String email = etEmail.getText().toString();


        @Override
        protected void onPreExecute() {

            // The dialog is kept in the fragment field so onPostExecute can dismiss it whatever
            // the outcome.
            dialog = newDialogBuilder()
                    .setTitle(R.string.billing_password_message)
                    .setView(View.inflate(getLatchedActivity(), R.layout.fragment_loading, null))
                    .show();
        }



        @Override
        protected String doInBackground(String... params) {

            try {
                SharedPreferences sp_acc_token = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Reads the token that AccessTokenTask saved under the same preference key.
                String acc_token = sp_acc_token.getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", "");

                // The address is URL-encoded so it forms a single path segment.
                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/api/users/" + URLEncoder.encode(email, "UTF-8") + "/forgot-password-token"));
                JSONObject postDataParams = new JSONObject();


                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String authHeader = "Bearer " + acc_token;
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("PUT");
                conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.addRequestProperty("Authorization", authHeader);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                // The body is the JSON text of an empty object, {}.
                wr.writeBytes(postDataParams.toString());
                wr.flush();
                wr.close();

                int responseCode=conn.getResponseCode();

                // Only HTTP 204 counts as success, and the result is then the string "204", which
                // onPostExecute checks; any other code gives "false : " plus the code.
                if (responseCode == 204) {

                    BufferedReader reader =new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb=new StringBuffer("");
                    String line=reader.readLine();

                    if(line!=null)
                    {
                        sb.append(line);
                    }
                    reader.close();


                    Log.e("RESP",String.valueOf(responseCode));

                    return  String.valueOf(responseCode);
                }
                else {
                    return new String("false : "+responseCode);
                }
            }
            catch(Exception e){
                return new String("Exception: " + e.getMessage());
            }
        }


        @Override
        protected void onPostExecute(String result) {

            // The loading dialog closes on every outcome; any result other than "204" then returns
            // without feedback and leaves the screen open.
            dialog.dismiss();
            if (!result.equals("204"))
                return;

            // The success dialog is shown only when the reset request succeeded.
            String email = etEmail.getText().toString();
            // The screen finishes before the success dialog is built, as in the AccountTask paths.
            finish();
            newDialogBuilder().setTitle(R.string.forgot_password_success_title)
                    .setMessage(getString(R.string.forgot_password_success_message, email))
                    .setNegativeButton(R.string.ok, null)
                    .show();


        }
    }






}
