/*
 * Lets the user enter a new e-mail address twice, plus a password, and sends the change to a
 * server. Every keystroke in any of the three fields reruns updateAll, which sets the three
 * warning icons and enables the submit button only when all checks pass. On submit it first checks
 * the network. If the new-cloud switch and a stored credentials flag are both on,
 * UpdateProfileTask sends a JSON PUT; otherwise an AccountTask handles the change. On success,
 * either path stores the new address in AppPreferences and closes the screen.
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

/**
 * Screen that lets users change the e-mail address of their account.
 */
public class AccountEditFragment extends BaseScreen implements TextWatcher,
		View.OnClickListener {
	private EditText etEmail;
	private EditText etEmailConfirm;
	private EditText etPassword;

	private View ivEmailInvalid;
	private View ivEmailConfirmInvalid;
	private View ivPasswordInvalid;
	private View buttonSubmit;

	/**
	 * Loading dialog created in UpdateProfileTask.onPreExecute and dismissed in its onPostExecute;
	 * the inner task reaches it through the outer instance.
	 */
	private AlertDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_users_account_edit,
				container, false);

		etEmail = (EditText) root.findViewById(R.id.editTextEmail);
		etEmailConfirm = (EditText) root.findViewById(R.id.editTextEmailAgain);
		etPassword = (EditText) root.findViewById(R.id.editTextPassword);
		setupShowPasswordCheckbox(root, etPassword);

		ivEmailInvalid = root.findViewById(R.id.imageViewInvalidEmail1);
		ivEmailConfirmInvalid = root
				.findViewById(R.id.imageViewInvalidEmail2);
		ivPasswordInvalid = root.findViewById(R.id.imageViewInvalidPassword);

		buttonSubmit = root.findViewById(R.id.buttonSubmit);

		// Registering this fragment on all three fields makes any edit revalidate the whole form
		// through onTextChanged.
		buttonSubmit.setOnClickListener(this);
		etEmail.addTextChangedListener(this);
		etEmailConfirm.addTextChangedListener(this);
		etPassword.addTextChangedListener(this);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Validating on resume disables the button for empty fields before any text change has
		// fired.
		updateAll();
	}

	private void updateAll() {
		boolean showSubmitButton = true;

		String origEmail = etEmail.getText().toString();

		// The address fails both when isValidEmail rejects it and when it equals the stored
		// address, so the current e-mail can't be resubmitted.
		if (!ChronometerUtils.isValidEmail(etEmail.getText().toString())
				|| origEmail.equals(AppPreferences.getUserEmail())) {
			ivEmailInvalid.setVisibility(View.VISIBLE);
			showSubmitButton = false;
		} else {
			ivEmailInvalid.setVisibility(View.INVISIBLE);
		}

		// The confirm icon also shows whenever the first check already failed, even if both fields
		// match; two identical malformed entries therefore mark both icons.
		if (!showSubmitButton
				|| !etEmail.getText().toString()
						.equals(etEmailConfirm.getText().toString())) {
			ivEmailConfirmInvalid.setVisibility(View.VISIBLE);
			showSubmitButton = false;
		} else {
			ivEmailConfirmInvalid.setVisibility(View.INVISIBLE);
		}

		// Trimming makes a password of only spaces count as empty, although the untrimmed text is
		// what gets sent.
		if (etPassword.getText().toString().trim().length() < 1) {
			ivPasswordInvalid.setVisibility(View.VISIBLE);
			showSubmitButton = false;
		} else {
			ivPasswordInvalid.setVisibility(View.INVISIBLE);
		}

		buttonSubmit.setEnabled(showSubmitButton);
	}

	@Override
	public void afterTextChanged(Editable editable) {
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
	public void onClick(View v) {
		if (v.getId() == R.id.buttonSubmit) {
			final String email = etEmail.getText().toString();
			final String password = etPassword.getText().toString();

			if (!WatchHelper.isNetworkAvailable(getLatchedActivity())) {
				newDialogBuilder().setMessage(R.string.no_network_change_info)
						.setPositiveButton(R.string.ok, null).show();
			} else {

				SharedPreferences myPrefs = PreferenceManager
						.getDefaultSharedPreferences(this.getContext());

				// Flag read from default shared preferences; it defaults to false, which sends the
				// request down the AccountTask path.
				Boolean HasCredentials = myPrefs.getBoolean(
						"USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false);

				if (ChronometerApplication.NEW_CLOUD_ON && HasCredentials) {

					new UpdateProfileTask().execute();
				} else {
					// Email and password go in as execute arguments; onSuccess saves the address
					// locally before finish closes the screen.
					new AccountTask(this, AccountTask.Operation.CHANGE_EMAIL) {
						@Override
						public void onSuccess() {
							AppPreferences.setUserEmail(email);
							finish();
						}

						@Override
						public void onError() {

						}
					}.execute(email, password);
				}

			}
		}

	}

	/**
	 * These field initialisers run when the task is constructed on the UI thread at click time, so
	 * doInBackground never reads the views itself.
	 */
	public class UpdateProfileTask extends AsyncTask<String, Void, String> {
		final String pw = etPassword.getText().toString();
		final String fn = AppPreferences.getUserNameFirst();
		final String ln = AppPreferences.getUserNameLast();
		final String em = etEmail.getText().toString();

		@Override
		protected void onPreExecute() {
			// show a loader animation
			dialog = newDialogBuilder()
					.setTitle(R.string.historical_data_loading_ellipsis)
					.setView(View.inflate(getLatchedActivity(),
							R.layout.dialog_loading_progress, null)).show();

		}

		@Override
		protected String doInBackground(String... params) {

			int respCode = 0;

			try {
				SharedPreferences myPrefs = PreferenceManager
						.getDefaultSharedPreferences(AccountEditFragment.this
								.getContext());

				// A missing token or UUID becomes an empty string and is sent as is.
				String access_token = myPrefs.getString(
						"USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

				String external_id = myPrefs.getString(
						"kAccountUUID", "");

				URL url_login = new URL(AppConfig.cloudUrl("https://sso.accounts.example/api/users/me/profile"));
				JSONObject jsonParam = new JSONObject();

				jsonParam.put("lastname", this.ln);
				jsonParam.put("firstname", this.fn);
				// The new address is sent as both username and email, while first and last name
				// are resent unchanged from preferences.
				jsonParam.put("username", em);
				jsonParam.put("email", em);
				jsonParam.put("uuid", external_id);

				Log.e("params", jsonParam.toString());

				HttpURLConnection conn = (HttpURLConnection) url_login
						.openConnection();
				String contToken = "Bearer " + access_token;

				// Fifteen-second connect and read limits; a timeout throws, and the catch turns it
				// into an "Exception: …" result.
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("PUT");
				conn.addRequestProperty("Content-Type",
						"application/json;charset=UTF-8");
				conn.addRequestProperty("Authorization", contToken);

				conn.setDoInput(true);
				conn.setDoOutput(true);

				DataOutputStream os = new DataOutputStream(
						conn.getOutputStream());
				os.write(jsonParam.toString().getBytes("UTF-8"));

				os.flush();
				os.close();

				respCode = conn.getResponseCode();

				// Only 204 counts as success; any other code, 200 included, returns "false :
				// <code>", which onPostExecute ignores.
				if (respCode == 204) {
					String line = "";
					// Read the first line of the reply
					BufferedReader br = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					StringBuffer response = new StringBuffer(line);
					if ((line = br.readLine()) != null) {
						response.append(line);
					}
					br.close();

					Log.e("RESP", String.valueOf(respCode));
					return String.valueOf(respCode);

				} else {
					return new String("false : " + respCode);
				}

			} catch (Exception e) {
				return new String("Exception: " + e.getMessage());
			}

		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();

			// Matches the string doInBackground returns for 204; on any other result the dialog
			// just closes and the screen stays open.
			if ("204".equals(result)) {
				AppPreferences.setUserEmail(this.em);
				finish();
			}
		}

	}

}
