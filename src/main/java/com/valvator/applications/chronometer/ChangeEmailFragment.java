/*
 * Lets a signed-in user change the account email address. Every edit to the new-email,
 * confirmation or password field, and every resume, reruns one validation pass that shows
 * per-field error icons and enables the submit button only when all checks pass. On submit, if the
 * network is available, one of two paths runs: UpdateProfileTask sends a JSON profile update with
 * a bearer token when the new-cloud switch and the stored credentials flag are both set; otherwise
 * an AccountTask with the CHANGE_EMAIL operation runs. Either path, on success, stores the new
 * email in AppPreferences and calls finish.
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
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ChangeEmailFragment extends BaseScreen implements TextWatcher, View.OnClickListener {

    private EditText etEmail;
    private EditText etEmailConfirm;
    private EditText etPassword;
    private View ivEmailInvalid;
    private View ivEmailConfirmInvalid;
    private View ivPasswordInvalid;
    private Button buttonSubmit;
    /**
     * Loading dialog shared by UpdateProfileTask: it is created in onPreExecute and dismissed in
     * onPostExecute, and stays null until a task first runs.
     */
    private AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.screen_new_change_email, container, false);

        etEmail = (EditText) view.findViewById(R.id.screen_new_change_email_et_new);
        etEmailConfirm = (EditText) view.findViewById(R.id.screen_new_change_email_et_confirm);
        etPassword = (EditText) view.findViewById(R.id.screen_new_change_email_et_password);
        setupShowPasswordCheckbox(view, etPassword);

        ivEmailInvalid = view.findViewById(R.id.screen_new_change_email_iv_email_new_invalid);
        ivEmailConfirmInvalid = view.findViewById(R.id.screen_new_change_email_iv_email_confirm_invalid);
        ivPasswordInvalid = view.findViewById(R.id.screen_new_change_email_iv_password_invalid);

        buttonSubmit = (Button) view.findViewById(R.id.screen_new_change_email_button_submit);

        // The fragment itself is the listener for the button and all three fields, so a change in
        // any one field re-evaluates all of them together.
        buttonSubmit.setOnClickListener(this);

        etEmail.addTextChangedListener(this);
        etEmailConfirm.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the checks once before any typing, so with empty fields the submit button starts
        // disabled.
        updateAll();
    }

    private void updateAll() {

        // Starts true, and each failing check clears it, so a single failure is enough to disable
        // submit.
        boolean valid = true;

        String input = etEmail.getText().toString();

        // the new email must be valid and differ from the current account email
        if(!ChronometerUtils.isValidEmail(etEmail.getText().toString()) || (input.equals(AppPreferences.getUserEmail()))) {

            ivEmailInvalid.setVisibility(View.VISIBLE);
            valid = false;

        }

        else {

            ivEmailInvalid.setVisibility(View.INVISIBLE);

        }

        // The confirmation icon also shows when the new email already failed, even if both fields
        // match; for example, typing the current account email into both fields marks both fields
        // invalid.
        if(!valid || !etEmail.getText().toString().equals(etEmailConfirm.getText().toString())) {

            ivEmailConfirmInvalid.setVisibility(View.VISIBLE);
            valid = false;

        }

        else {

            ivEmailConfirmInvalid.setVisibility(View.INVISIBLE);

        }

        // Trimming means a password made only of spaces counts as empty, although the untrimmed
        // text is what gets sent.
        if(etPassword.getText().toString().trim().length() < 1) {

            ivPasswordInvalid.setVisibility(View.VISIBLE);
            valid = false;

        }

        else {

            ivPasswordInvalid.setVisibility(View.INVISIBLE);
        }

        if(valid) {

            buttonSubmit.setBackgroundResource(R.drawable.background_button_positive);
            buttonSubmit.setTextColor(getResources().getColor(R.color.mmt_white));

        }

        else {

            buttonSubmit.setBackgroundResource(R.drawable.background_button_positive_disabled);
            buttonSubmit.setTextColor(getResources().getColor(R.color.mmt_cloud_grey));
        }

        // Set after the styling because the background drawable alone does not stop clicks; this
        // is what actually blocks submission.
        buttonSubmit.setEnabled(valid);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The only text callback that acts; the before and after callbacks are empty, so
        // validation runs once per change.
        updateAll();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        switch (id) {

            case R.id.screen_new_change_email_button_submit:

                // Read at click time into final locals so the anonymous AccountTask's onSuccess
                // can store the same email that was submitted.
                final String email = etEmail.getText().toString();
                final String password = etPassword.getText().toString();

                if(!WatchHelper.isNetworkAvailable(getLatchedActivity()))
                {
                    newDialogBuilder().setMessage(R.string.no_network_connection).setPositiveButton(R.string.Ok, null).show();
                }
                else {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                    // Defaults to false, so a missing flag sends the request down the AccountTask
                    // path.
                    Boolean accessToken = prefs.getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false);

                    // Both the build-wide switch and the stored flag must be true to use the
                    // profile update request.
                    if(ChronometerApplication.NEW_CLOUD_ON && accessToken) {

                        UpdateProfileTask UpdateProfileTask = new UpdateProfileTask();
                        UpdateProfileTask.execute();
                    }

                    else {

                        AccountTask accountTask = new AccountTask(this, AccountTask.Operation.CHANGE_EMAIL) {

                            // Left empty, so on failure this screen stays open and nothing here
                            // tells the user.
                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onSuccess() {
                                AppPreferences.setUserEmail(email);
                                finish();
                            }

                        };

                        // The email and password are passed as the task's parameters, in that
                        // order.
                        accountTask.execute(email, password);
                    }
                }
                break;
        }
    }

    /**
     * Its field initializers run when the task is constructed in onClick, so the form and stored
     * names are captured at click time. The stored first and last names are sent unchanged, so the
     * request changes only username and email.
     */
    public class UpdateProfileTask extends AsyncTask<String, Void, String> {

        final String password = etPassword.getText().toString();
        final String firstName = AppPreferences.getUserNameFirst();
        final String lastName = AppPreferences.getUserNameLast();
        final String email = etEmail.getText().toString();

        @Override
        protected void onPreExecute() {

            dialog = newDialogBuilder().setTitle(R.string.loading_title).setView(View.inflate(getLatchedActivity(), R.layout.loading_view, null)).show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Both values fall back to an empty string when missing, which still produces a
                // request with an empty token or uuid.
                String accessToken = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                String accountUUID = prefs.getString("kAccountUUID", "");

                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/api/users/me/profile"));

                JSONObject postDataParams = new JSONObject();
                postDataParams.put("lastname", lastName);
                postDataParams.put("firstname", firstName);
                postDataParams.put("username", email);
                postDataParams.put("email", email);
                postDataParams.put("uuid", accountUUID);

                Log.e("params",postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String auth = "Bearer "+ accessToken;

                // Connect and read each time out after 15000 ms, about 15 seconds; a timeout is
                // thrown and becomes an "Exception:" result below.
                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("PUT");
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", auth);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(postDataParams.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                // Only 204 counts as success, and the result is then the string "204", which
                // onPostExecute matches exactly.
                if (responseCode == 204) {
                    BufferedReader in=new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = in.readLine();
                    if(line != null) {
                        sb.append(line);
                    }
                    in.close();
                    Log.e("RESP",String.valueOf(responseCode));
                    return String.valueOf(responseCode);

                }

                else {

                    // Any other status becomes text such as "false : 401", which is shown to the
                    // user as is.
                    return new String("false : "+responseCode);

                }

            } catch(Exception e){

                // Every failure, including a bad URL, JSON or I/O, is turned into a message string
                // instead of being thrown, so onPostExecute always gets a result.
                return new String("Exception: " + e.getMessage());

            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the branch so the loading dialog closes on both success and
            // failure.
            dialog.dismiss();

            if("204".equals(result)) {

                AppPreferences.setUserEmail(email);
                finish();

            }

            else {

                // Shows the raw result text, for example "false : 400" or "Exception: ...", and
                // leaves the screen open so the user can retry.
                newDialogBuilder().setMessage(result).setPositiveButton(R.string.Ok, null).show();

            }

        }

    }

}
