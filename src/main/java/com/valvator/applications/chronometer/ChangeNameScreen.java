/*
 * Edits the user's first and last name, prefilled from AppPreferences, and submits the change to
 * an account backend. Validation runs on every resume and text change: it marks empty fields and
 * enables submit only when both names are non-empty and differ from the stored ones. On a click
 * with network available, the new name goes either as a JSON PUT in UpdateNameTask or through an
 * AccountTask with the stored email and password. Which path is used depends on a cloud switch and
 * a saved credentials flag. On success either path stores the name and closes the screen.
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
 * Acts as its own text listener for both fields and as the click listener for the submit button.
 */
public class ChangeNameScreen extends BaseScreen implements TextWatcher, View.OnClickListener{

	private EditText etFirstName;
	private EditText etLastName;
	private View ivFirstNameInvalid;
	private View ivLastNameInvalid;
	private View buttonSubmit;
	/**
	 * Progress dialog shared with UpdateNameTask, which shows it in onPreExecute and dismisses it
	 * in onPostExecute.
	 */
	private AlertDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.screen_change_name_fragment, container, false);
		etFirstName = (EditText) view.findViewById(R.id.etFirstName);
		etLastName = (EditText) view.findViewById(R.id.etLastName);
		ivFirstNameInvalid = view.findViewById(R.id.ivFirstNameInvalid);
		ivLastNameInvalid = view.findViewById(R.id.ivLastNameInvalid);
		
		// The fields are filled before the listeners are attached, so this prefill triggers no
		// updateAll call.
		etFirstName.setText(AppPreferences.getUserNameFirst());
		etLastName.setText(AppPreferences.getUserNameLast());
		
		buttonSubmit = view.findViewById(R.id.button_submit);
		buttonSubmit.setOnClickListener(this);
		
		etFirstName.addTextChangedListener(this);
		etLastName.addTextChangedListener(this);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Sets the markers and the button state after the view exists, so unchanged prefilled
		// names start with submit disabled.
		updateAll();

		
	}
	
	/**
	 * Example: "Ann" and "" shows the last-name marker and disables submit. "Ann" and "Lee",
	 * matching the stored values, also disable it. A name change enables it.
	 */
	private void updateAll()
	{
		boolean ok = true;
		String firstName = etFirstName.getText().toString();
		String lastName = etLastName.getText().toString();
		
		if (firstName.length() == 0)
		{
			ivFirstNameInvalid.setVisibility(View.VISIBLE);
			ok = false;
		}
		else
		{
			ivFirstNameInvalid.setVisibility(View.INVISIBLE);
		}
		
		if (lastName.length() == 0)
		{
			ivLastNameInvalid.setVisibility(View.VISIBLE);
			ok = false;
		}
		else
		{
			ivLastNameInvalid.setVisibility(View.INVISIBLE);
		}
		
		// Nothing to submit if the name is unchanged
		if (ok)
		{
			// The comparison is case-sensitive, so "ann" against a stored "Ann" counts as a
			// change.
			if ((firstName.equals(AppPreferences.getUserNameFirst())) && (lastName.equals(AppPreferences.getUserNameLast())))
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
		// Runs on each edit of either field.
		updateAll();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_submit:
			// Read at click time and captured by the anonymous AccountTask below.
			final String firstName = etFirstName.getText().toString();
			final String lastName = etLastName.getText().toString();

			if(WatchHelper.isNetworkAvailable(getLatchedActivity())){

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				// The default is false, so a missing key routes the request to AccountTask.
				Boolean HAS_CREDENTIALS_NEW_CLOUD_DEFAULTS_KEY = settings.getBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", false);
				if(ChronometerApplication.NEW_CLOUD_ON && (HAS_CREDENTIALS_NEW_CLOUD_DEFAULTS_KEY)){

					new UpdateNameTask().execute();

				}else{

					// The execute arguments go in the order email, password, first name, last
					// name. onError is empty, so on failure the screen stays open with no message.
					new AccountTask(this, AccountTask.Operation.CHANGE_NAME){

						@Override
						public void onSuccess() {
							AppPreferences.setUserName(firstName, lastName);
							ChangeNameScreen.this.finish();
						}
						
						@Override
						public void onError() {
							
						}
						
					}.execute(AppPreferences.getUserEmail(), AppPreferences.getUserPassword(), firstName, lastName);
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

	/**
	 * Field initializers run when the task is built in onClick on the UI thread, so doInBackground
	 * reads these strings instead of the views.
	 */
	public class UpdateNameTask extends AsyncTask<String, Void, String> {

		final String firstName = etFirstName.getText().toString();
		final String lastName = etLastName.getText().toString();
		final String email = AppPreferences.getUserEmail().toString();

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
				// Missing token or UUID values fall back to empty strings.
				String ACCESS_TOKEN_DEFAULTS_KEY = settings.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
				String UUID = settings.getString("kAccountUUID", "");
				URL url = new URL(AppConfig.cloudUrl("https://sso.account-service.example/api/users/me/profile"));

				JSONObject params = new JSONObject(); 
				params.put("lastname", lastName);
				params.put("firstname", firstName);
				params.put("username", email);
				params.put("email", email);
				params.put("uuid", UUID);

				Log.e("params", params.toString());

				conn = (HttpURLConnection) url.openConnection();
				// Each of the connect and read steps may wait up to 15 seconds.
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("PUT");
				conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.addRequestProperty("Authorization", "Bearer "+ACCESS_TOKEN_DEFAULTS_KEY);
				conn.setDoInput(true); 
				conn.setDoOutput(true); 
				os = new DataOutputStream(conn.getOutputStream());
				os.write(params.toString().getBytes("UTF-8"));

				os.flush();
				os.close();

				int responseCode=conn.getResponseCode();

				// Only 204 No Content counts as success and is returned as "204". A 404, for
				// example, returns "false : 404".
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
					return new String("false : "+responseCode);
				}
			} catch(Exception e) {
				// Any failure, including a timeout, becomes an "Exception: ..." string, which
				// onPostExecute treats as an error.
				return new String("Exception: " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// Compares the result with the text "204" from doInBackground. Any other string shows
			// the network error dialog and keeps the screen open.
			if(String.valueOf(HttpURLConnection.HTTP_NO_CONTENT).equals(result)) {
				AppPreferences.setUserName(firstName, lastName);
				finish();
			} else {
				newDialogBuilder()
						.setMessage(R.string.screen_get_started_network_error)
						.setPositiveButton(R.string.okay, null)
						.show();
			}
		}
	}

}
