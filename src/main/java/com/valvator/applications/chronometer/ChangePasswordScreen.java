/*
 * Screen that changes the account password and submits it to an account service. An optional
 * argument pre-fills the old password. Each text change and each resume re-runs updateAll to
 * validate the three fields and enable submit. onClick chooses between the nested
 * UpdatePasswordTask, a JSON PUT with a bearer token, and an AccountTask; on success both store
 * the new password, mark the account type NORMAL and close the screen. Unlike the name screen, a
 * failed JSON request shows the network error dialog.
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
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ChangePasswordScreen extends BaseScreen implements TextWatcher, View.OnClickListener {
	/**
	 * Argument key read in onCreateView to pre-fill the old password field.
	 */
	public final static String BUNDLE_KEY_OLD_PASSWORD = "oldPassword";

	private EditText etPasswordNew;
	private EditText etPasswordConfirm;
	private EditText etPasswordOld;
	private View ivPasswordNewInvalid;
	private View ivPasswordConfirmInvalid;
	private View ivPasswordOldInvalid;
	private String oldPassword;
	private View buttonSubmit;
	private AlertDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// When arguments are present but lack this key, the old password defaults to an empty
			// string.
			oldPassword = args.getString(BUNDLE_KEY_OLD_PASSWORD, "");
		}
		
		View view = inflater.inflate(R.layout.screen_change_password_fragment, container, false);
		etPasswordNew = (EditText) view.findViewById(R.id.etPasswordNew);
		etPasswordConfirm = (EditText) view.findViewById(R.id.etPasswordConfirm);
		etPasswordOld = (EditText) view.findViewById(R.id.etPasswordOld);
		
		// Set before the listeners are attached, so it does not trigger updateAll; onResume does
		// the first validation.
		etPasswordOld.setText(oldPassword);
		
		ivPasswordNewInvalid = view.findViewById(R.id.ivPasswordNewInvalid);
		ivPasswordConfirmInvalid = view.findViewById(R.id.ivPasswordConfirmInvalid);
		ivPasswordOldInvalid = view.findViewById(R.id.ivPasswordOldInvalid);
		
		buttonSubmit = view.findViewById(R.id.button_submit);
		buttonSubmit.setOnClickListener(this);
		
		etPasswordNew.addTextChangedListener(this);
		etPasswordConfirm.addTextChangedListener(this);
		etPasswordOld.addTextChangedListener(this);
		
		setupShowPasswordCheckbox(view, etPasswordNew, etPasswordOld, etPasswordConfirm);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		updateAll();

	}
	
	/**
	 * Rules: the new password has at least 8 characters, the confirmation equals it, and the old
	 * password is non-empty. The confirmation is compared only when the new password already
	 * passes, so a 5-character new password marks both the new and confirm fields invalid even if
	 * they match. Example: new and confirm both abcdefgh with the old field empty marks only the
	 * old field and keeps submit disabled.
	 */
	private void updateAll()
	{
		boolean ok = true;
		
		if (etPasswordNew.getText().length() >= 8)
		{
			ivPasswordNewInvalid.setVisibility(View.INVISIBLE);
		}
		else
		{
			ivPasswordNewInvalid.setVisibility(View.VISIBLE);
			ok = false;
		}
		
		if ((ok) && (etPasswordConfirm.getText().toString().equals(etPasswordNew.getText().toString())))
		{
			ivPasswordConfirmInvalid.setVisibility(View.INVISIBLE);
		}
		else
		{
			ivPasswordConfirmInvalid.setVisibility(View.VISIBLE);
			ok = false;
		}
		
		if (etPasswordOld.getText().length() >= 1)
		{
			ivPasswordOldInvalid.setVisibility(View.INVISIBLE);
		}
		else
		{
			ivPasswordOldInvalid.setVisibility(View.VISIBLE);
			ok = false;
		}
		
		buttonSubmit.setEnabled(ok);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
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
		switch(v.getId()) {
		case R.id.button_submit:
			// Read at click time so the AccountTask callback saves exactly what was submitted.
			final String newPw = etPasswordNew.getText().toString();
			final String oldPw = etPasswordOld.getText().toString();

			if(WatchHelper.isNetworkAvailable(getLatchedActivity())){

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				Boolean HAS_CREDENTIALS_NEW_CLOUD_DEFAULTS_KEY = settings.getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false);
				// Same routing as the name screen: the JSON task runs only when the feature
				// constant is on and the stored credential flag is true; otherwise AccountTask is
				// used.
				if(ChronometerApplication.NEW_CLOUD_ON && (HAS_CREDENTIALS_NEW_CLOUD_DEFAULTS_KEY)){

					new UpdatePasswordTask().execute();

				}else {

					// Arguments are the new password, then the old one; onError leaves the screen
					// open with nothing stored.
					new AccountTask(this, AccountTask.Operation.CHANGE_PASSWORD) {

						@Override
						public void onSuccess() {
							AppPreferences.setUserPassword(newPw);
							AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
							ChangePasswordScreen.this.finish();
						}

						@Override
						public void onError() {

						}

					}.execute(newPw, oldPw);
				}
				
			}else{
				newDialogBuilder()
						.setMessage(R.string.screen_get_started_network_error)
						.setPositiveButton(R.string.okay, null)
						.show();
			}
			
			break;
		}
		
	}

	public class UpdatePasswordTask extends AsyncTask<String, Void, String> {

		/**
		 * Captured when the task is constructed in onClick, so later edits do not change what is
		 * sent or saved.
		 */
		final String newPw = etPasswordNew.getText().toString();
		final String oldPw = etPasswordOld.getText().toString();



		@Override
		protected void onPreExecute() {

			dialog = newDialogBuilder()
					.setTitle(R.string.progress_working)
					.setView(View.inflate(getLatchedActivity(),
							R.layout.progress_dialog, null))
					.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpURLConnection conn=null;
			DataOutputStream os = null;

			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				String ACCESS_TOKEN_DEFAULTS_KEY = settings.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
				settings.getString("kAccountUUID", "");
				URL url = new URL(AppConfig.cloudUrl("https://sso.account-service.example/api/users/me/password"));

				JSONObject params = new JSONObject();
				params.put("oldPassword", oldPw);
				params.put("newPassword", newPw);

				// Connect and read timeouts are 15000 ms each; a timeout throws and is returned as
				// an Exception string.
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("PUT");
				conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.addRequestProperty("Authorization", "Bearer "+ACCESS_TOKEN_DEFAULTS_KEY);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				os = new DataOutputStream(conn.getOutputStream());
				os.write(params.toString().getBytes("UTF-8"));

				// Closing the output before getResponseCode completes the request body;
				// getResponseCode then blocks for the reply.
				os.flush();
				os.close();

				int responseCode=conn.getResponseCode();

				// Success is only 204; the returned text is then exactly "204", which
				// onPostExecute compares against.
				if (responseCode==HttpURLConnection.HTTP_NO_CONTENT) {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuffer response = new StringBuffer("");
					String line = br.readLine();
					if (line != null) {
						response.append(line);

					}
					br.close();
					Log.e("RESP",String.valueOf(responseCode));
					return String.valueOf(responseCode);
				}
				else {
					// For example, a 400 reply becomes "false : 400" and an exception becomes
					// "Exception: " plus its message; neither matches "204".
					return new String("false : "+responseCode);
				}
			} catch(Exception e) {
				return new String("Exception: " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog was stored by onPreExecute; dismissing it first keeps the error dialog
			// below from stacking over the progress dialog.
			dialog.dismiss();
			if(String.valueOf(HttpURLConnection.HTTP_NO_CONTENT).equals(result)) {
				AppPreferences.setUserPassword(newPw);
				AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
				finish();
			} else {
				// Any non-204 result, including a rejected old password, shows the same network
				// error message.
				newDialogBuilder()
						.setMessage(R.string.screen_get_started_network_error)
						.setPositiveButton(R.string.okay, null)
						.show();
			}
		}
	}
}
