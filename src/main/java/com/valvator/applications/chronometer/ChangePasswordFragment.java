/*
 * Lets the user change the account password, optionally pre-filling the old password from the
 * fragment arguments. The new, confirm and old fields are revalidated on every keystroke and on
 * resume, and the submit button is enabled only when all of them pass. On submit the fragment
 * checks the network, then either runs a background PUT with the stored bearer token or uses
 * AccountTask, depending on a global flag and a stored preference. On success it stores the new
 * password, marks the account type as NORMAL and closes the screen; in the PUT path a failure is
 * shown in a dialog.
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

public class ChangePasswordFragment extends BaseScreen implements TextWatcher, View.OnClickListener {

    public static final String BUNDLE_KEY_OLD_PASSWORD = "oldPassword";

    private EditText etPasswordNew;
    private EditText etPasswordConfirm;
    private EditText etPasswordOld;
    private View ivPasswordNewInvalid;
    private View ivPasswordConfirmInvalid;
    private View ivPasswordOldInvalid;
    private String oldPassword;
    private Button buttonSubmit;
    private AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, oldPassword stays null. With arguments, a missing key falls back to
        // the given default.
        final Bundle bundle = getArguments();

        if(bundle != null) {

            this.oldPassword = bundle.getString(BUNDLE_KEY_OLD_PASSWORD, "");

        }

        View view = inflater.inflate(R.layout.screen_new_change_password, container, false);

        etPasswordNew = (EditText) view.findViewById(R.id.screen_new_change_password_et_new);
        etPasswordConfirm = (EditText) view.findViewById(R.id.screen_new_change_password_et_confirm);
        etPasswordOld = (EditText) view.findViewById(R.id.screen_new_change_password_et_old);

        // The old password is filled in before the watchers are attached. Otherwise the change
        // would fire updateAll, which would reach marker views and a button that have not been
        // looked up yet.
        etPasswordOld.setText(oldPassword);

        ivPasswordNewInvalid = view.findViewById(R.id.screen_new_change_password_iv_new_invalid);
        ivPasswordConfirmInvalid = view.findViewById(R.id.screen_new_change_password_iv_confirm_invalid);
        ivPasswordOldInvalid = view.findViewById(R.id.screen_new_change_password_iv_old_invalid);

        buttonSubmit = (Button) view.findViewById(R.id.screen_new_change_password_button_submit);

        buttonSubmit.setOnClickListener(this);

        etPasswordNew.addTextChangedListener(this);
        etPasswordConfirm.addTextChangedListener(this);
        etPasswordOld.addTextChangedListener(this);

        setupShowPasswordCheckboxNumber3(view, etPasswordNew, etPasswordOld, etPasswordConfirm);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No text change has fired when the screen first appears, so validation runs here to give
        // the markers and the button their starting state.
        updateAll();
    }

    /**
     * Rebuilds each field's invalid marker and the button's look and enabled state from the
     * current text. valid starts true and any failed check clears it.
     */
    private void updateAll() {

        boolean valid = true;

        // The new password needs at least 8 characters, with spaces counted. For example, a
        // 7-character entry is flagged, and through valid the confirm field is flagged as well.
        if(etPasswordNew.getText().length() < 8) {

            ivPasswordNewInvalid.setVisibility(View.VISIBLE);
            valid = false;
            Log.d("ScreenNewChangePassword", "if1");

        }

        else {

            ivPasswordNewInvalid.setVisibility(View.INVISIBLE);
            Log.d("ScreenNewChangePassword", "else1");

        }

        // A mismatch, or an earlier failure, marks confirm invalid. For example, "abcdefgh" as the
        // new password and "abcdefg" as the confirmation fails here.
        if(!valid || !etPasswordConfirm.getText().toString().equals(etPasswordNew.getText().toString())) {

            ivPasswordConfirmInvalid.setVisibility(View.VISIBLE);
            valid = false;
            Log.d("ScreenNewChangePassword", "if2");

        }

        else {

            ivPasswordConfirmInvalid.setVisibility(View.INVISIBLE);
            Log.d("ScreenNewChangePassword", "else2");

        }

        // There is no trim here, so any non-empty old password passes, including one made only of
        // spaces.
        if(etPasswordOld.getText().length() < 1) {

            ivPasswordOldInvalid.setVisibility(View.VISIBLE);
            valid = false;
            Log.d("ScreenNewChangePassword", "if3");

        }

        else {

            ivPasswordOldInvalid.setVisibility(View.INVISIBLE);
            Log.d("ScreenNewChangePassword", "else3");
        }

        if(valid) {

            buttonSubmit.setBackgroundResource(R.drawable.background_button_positive);
            buttonSubmit.setTextColor(getResources().getColor(R.color.mmt_white));

        }

        else {

            buttonSubmit.setBackgroundResource(R.drawable.background_button_positive_disabled);
            buttonSubmit.setTextColor(getResources().getColor(R.color.mmt_cloud_grey));
        }

        // The button is disabled as well as restyled, so the submit case in onClick only runs once
        // all three checks pass.
        buttonSubmit.setEnabled(valid);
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

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        switch (id) {

            case R.id.screen_new_change_password_button_submit:

                final String newPassword = etPasswordNew.getText().toString();
                final String currentPassword = etPasswordOld.getText().toString();

                if(!WatchHelper.isNetworkAvailable(getLatchedActivity()))
                {
                    newDialogBuilder().setMessage(R.string.no_network_connection).setPositiveButton(R.string.Ok, null).show();
                }
                else {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                    // Despite its name this is a stored boolean that defaults to false. It must be
                    // true, together with NEW_CLOUD_ON, to take the UpdatePasswordTask path;
                    // otherwise AccountTask handles the change.
                    Boolean accessToken = prefs.getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false);

                    if (ChronometerApplication.NEW_CLOUD_ON && accessToken) {

                        UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask();
                        updatePasswordTask.execute();
                    } else {

                        // onError is empty, so after a failure the screen stays open. onSuccess
                        // stores the new password and sets the account type to NORMAL before
                        // finishing.
                        AccountTask accountTask = new AccountTask(this, AccountTask.Operation.CHANGE_PASSWORD) {

                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onSuccess() {
                                AppPreferences.setUserPassword(newPassword);
                                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                                finish();
                            }

                        };

                        // The arguments go in the order new password, then current password.
                        accountTask.execute(newPassword, currentPassword);
                    }
                }
                break;
        }
    }

    /**
     * The field initialisers copy both passwords when the task is constructed on the click, on the
     * UI thread. Edits made during the request therefore do not change what is sent or what is
     * stored on success.
     */
    public class UpdatePasswordTask extends AsyncTask<String, Void, String> {

        final String newPassword = etPasswordNew.getText().toString();
        final String currentPassword = etPasswordOld.getText().toString();

        @Override
        protected void onPreExecute() {

            // The dialog is kept in the fragment field so that onPostExecute can dismiss it.
            dialog = newDialogBuilder().setTitle(R.string.loading_title).setView(View.inflate(getLatchedActivity(), R.layout.loading_view, null)).show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                String accessToken = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                String accountUUID = prefs.getString("kAccountUUID", "");

                URL url = new URL(AppConfig.cloudUrl("https://sso.accounts.example/api/users/me/password"));

                // The body carries only the old and new passwords; the account is identified by
                // the bearer token in the header.
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("oldPassword", currentPassword);
                postDataParams.put("newPassword", newPassword);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String auth = "Bearer "+ accessToken;

                conn.setReadTimeout(15000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("PUT");
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.addRequestProperty("Authorization", auth);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Writing to the output stream sends the UTF-8 JSON body of the PUT.
                // getResponseCode then waits for the server's reply.
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.write(postDataParams.toString().getBytes("UTF-8"));

                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();

                // Only 204 counts as success, and the returned string is just the code. Any other
                // status becomes a string such as "false : 400", and any thrown exception becomes
                // "Exception: " followed by its message.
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

                    return new String("false : "+responseCode);

                }

            } catch(Exception e){

                return new String("Exception: " + e.getMessage());

            }

        }

        @Override
        protected void onPostExecute(String result) {
            // onPreExecute always runs before this on the UI thread, so the dialog field is set by
            // the time it is dismissed here.
            dialog.dismiss();

            if("204".equals(result)) {

                AppPreferences.setUserPassword(newPassword);
                AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
                finish();

            }

            else {

                // The raw result string, for example "false : 400", is shown as the dialog
                // message, and the screen stays open for another try.
                newDialogBuilder().setMessage(result).setPositiveButton(R.string.Ok, null).show();

            }

        }

    }

}
