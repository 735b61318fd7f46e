/*
 * Shows the signed-in account screen: the stored name and email, rows that open the name, account
 * and password edit screens, and a logout action. On each resume the labels are reloaded. When the
 * new-cloud flag is on, a backup-init task starts, and if the stored credentials flag is set, a
 * token refresh task runs. The refresh task exchanges the stored refresh token over HTTP and
 * writes the returned access and refresh tokens back to default shared preferences, showing a
 * progress dialog (the dialog field) until it finishes. Logout runs an AccountTask; on success it
 * clears the stored credentials and returns to StartFragment.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AccountFragment extends BaseScreen implements View.OnClickListener {

    private AlertDialog dialog;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because updateAll looks up its labels through it, so onResume depends on
        // onCreateView having run first.
        root = inflater.inflate(R.layout.fragment_account, container, false);
        root.findViewById(R.id.layout_edit_name).setOnClickListener(this);
        root.findViewById(R.id.layout_edit_account).setOnClickListener(this);
        root.findViewById(R.id.layout_edit_password).setOnClickListener(this);
        root.findViewById(R.id.label_logout).setOnClickListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so labels pick up changes made in the edit screens just returned
        // from, and a token refresh is started each time.
        updateAll();
        // A failure while setting the title is only logged, so the backup init below still starts.
        try {
            // set our title
            setTitle(getString(R.string.screen_title_account));
        }catch (Exception e){
            e.printStackTrace();
        }
        if(ChronometerApplication.NEW_CLOUD_ON == true)
        {
            // Each resume starts a new backup-init task; the empty string argument is not read by
            // doInBackground.
            new BackupInitTask().execute("");
        }
    }

    private void updateAll() {
        ((TextView) root.findViewById(R.id.account_name)).setText(AppPreferences.getUserNameFirst() + " " + AppPreferences.getUserNameLast());
        ((TextView) root.findViewById(R.id.account_email)).setText(AppPreferences.getUserEmail());
        ((TextView) root.findViewById(R.id.label_email_prefs)).setVisibility(View.GONE);
        // Defaults to false when never stored, so no refresh is attempted until a new-cloud
        // sign-in has set it.
        Boolean hasCredentials = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD",false);
        if(ChronometerApplication.NEW_CLOUD_ON == true && hasCredentials == true){
            //call Refresh token and update the access and refresh token
            new TokenRefreshTask().execute();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_edit_account) {
            AccountEditFragment fragment = new AccountEditFragment();
            showScreen(fragment);

        } else if (v.getId() == R.id.layout_edit_name) {
            ChangeNameScreen fragment = new ChangeNameScreen();
            showScreen(fragment);

        } else if (v.getId() == R.id.layout_edit_password) {
            ChangePasswordScreen fragment = new ChangePasswordScreen();
            showScreen(fragment);

        }  else if (v.getId() == R.id.label_logout) {

            // The cancel button has a null listener, so it only dismisses the dialog.
            AlertDialog.Builder builder = newDialogBuilder()
                    .setTitle(R.string.logout_other)
                    .setMessage(R.string.logout_message)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // onError is empty, so a failed logout leaves the stored credentials
                            // and the current screen as they were.
                            new AccountTask(AccountFragment.this, AccountTask.Operation.LOGOUT) {
                                @Override
                                public void onError() {

                                }

                                @Override
                                public void onSuccess() {
                                    // Account type is set to NONE before the swap;
                                    // StartFragment.onResume swaps to AccountFragment for NORMAL,
                                    // so leaving it NORMAL would bounce straight back here.
                                    AppPreferences.setUserEmail("");
                                    AppPreferences.setUserPassword("");
                                    AppPreferences.setUserAccountType(AppPreferences.AccountType.NONE);
                                    AccountFragment.this.swapScreen(new StartFragment());
                                }
                            }.execute();
                        }
                    });
            builder.show();

        } else if (v.getId() == R.id.label_email_prefs) {
            if (WatchHelper.isNetworkAvailable(getLatchedActivity())) {
                // fire task
                AlertDialog.Builder builder = newDialogBuilder();
                builder.setMessage(R.string.progress_updating_password);
                builder.setCancelable(false); // don't want them dismissing this.
                // Stored in a field so the background runnable can dismiss it on both the success
                // and the failure path.
                fetchingEmailUrlDialog = builder.show();
                new Thread(emailPrefsRunnable).start();

            } else {
                newDialogBuilder()
                        .setMessage(R.string.error_email_prefs_cant_connect)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    AlertDialog fetchingEmailUrlDialog;

    /**
     * Runs on a plain thread started from onClick: builds a client from the stored email, password
     * and names, then fetches the preferences URL. A non-null URL opens WebViewScreen with a
     * one-element "urls" array; a null URL or any exception falls through to the error path below.
     */
    private Runnable emailPrefsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL emailPrefsUrl = AccountTask.getActrackClient(
                        getLatchedActivity(),
                        AppPreferences.getUserEmail(),
                        AppPreferences.getUserPassword(),
                        AppPreferences.getUserNameFirst(),
                        AppPreferences.getUserNameLast()).fetchEmailPrefsURL();

                Log.d("DEV DEBUG", "emailPrefsUrl=" + emailPrefsUrl);

                if (emailPrefsUrl != null) {
                    Bundle args = new Bundle();
                    args.putStringArray("urls", new String[] { emailPrefsUrl.toString() });
                    showScreen(new WebViewScreen(), args);
                    fetchingEmailUrlDialog.dismiss();
                    // Returning here skips the error dialog below.
                    return;
                }

            } catch (Exception ex) {
                Log.wtf("DEV DEBUG", "Got exception:" + ex, ex);
                ex.printStackTrace();
            }

            fetchingEmailUrlDialog.dismiss();
            // The error dialog must be built on the UI thread, so it is posted with runOnUiThread,
            // and skipped if the fragment no longer has an activity.
            Activity latchedActivity = getLatchedActivity();
            if (latchedActivity != null) {
                latchedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newDialogBuilder().setMessage(R.string.error_fetch_email_prefs_url).setPositiveButton(R.string.ok, null).show();
                    }
                });
            }
        }
    };

    @Override
    public void onForceLogout() {
        swapScreen(new StartFragment());
    }

    /**
     * doInBackground always returns a string instead of throwing: "200" on success, "false : "
     * plus the response code otherwise, or "Exception: " plus the message.
     */
    public class TokenRefreshTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            // Stored in the outer dialog field so onPostExecute can dismiss it after the request
            // finishes.
            dialog = newDialogBuilder()
                    .setTitle(R.string.progress_updating_password)
                    .setView(View.inflate(getLatchedActivity(), R.layout.progress_indeterminate, null))
                    .show();
        }

        protected String doInBackground(String... urls) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String oldAccessToken = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
                String refreshToken = prefs.getString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", "");
                URL url = new URL(AppConfig.cloudUrl("https://sso.cloudportal.example/api/users/me/profile"));
                // create parameter
                JSONObject param = new JSONObject();
                param.put("client_id", "YOUR_CLIENT_ID");
                param.put("client_secret", "YOUR_CLIENT_SECRET");
                param.put("scope", "user_profile");
                param.put("grant_type", "refresh_token");
                param.put("refresh_token", refreshToken);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15000 ms, and a timeout ends up as an
                // "Exception: ..." result.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("PUT");
                conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
                conn.setDoInput(true);
                // Output must be enabled before getOutputStream, or the JSON body cannot be
                // written.
                conn.setDoOutput(true);
                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                os.writeBytes(param.toString());
                os.flush();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer strBuffer = new StringBuffer("");
                    String line = br.readLine();
                    if (line != null) {
                        strBuffer.append(line);
                    }
                    br.close();
                    JSONObject jsonObj = new JSONObject(strBuffer.toString());
                    // getString throws if either key is missing, and that happens before any
                    // commit, so a partial response leaves both stored tokens unchanged.
                    String access_token = jsonObj.getString("access_token");
                    String refresh_token = jsonObj.getString("refresh_token");
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    prefs.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", access_token)
                            .commit();
                    prefs.edit().putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", refresh_token)
                            .commit();
                    return String.valueOf(responseCode);
                } else {
                    return new String("false : " + responseCode);
                }

            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        protected void onPostExecute(String result) {
            try {
                // The dismiss is wrapped because the window holding the dialog may already be gone
                // by the time the task ends.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window that held the dialog is already gone.
                e.printStackTrace();
            }
            if (result.equals("201")) {

            }
        }

    }

    /**
     * Only doInBackground does work, calling UserDataBackup.initBackup off the UI thread; the
     * returned "Executed" is not used.
     */
    private class BackupInitTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {

        }

        protected String doInBackground(String... param) {
            UserDataBackup.initBackup();
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

}
