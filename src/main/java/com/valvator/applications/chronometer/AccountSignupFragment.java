/*
 * Runs the account sign-up screen, which can be embedded in a wizard or shown on its own, and
 * creates a cloud account from the entered name, email and password. Every text or checkbox change
 * calls updateAll, which marks invalid fields and keeps allFieldsValid current; tryLogin checks
 * that flag, the terms checkbox and the network before login starts the task chain. On resume,
 * ClientTokenTask stores an app access token in the default SharedPreferences, and SignUpTask
 * later sends it as a Bearer header when it posts the new user. A 201 reply starts LoginTask,
 * which does a password grant, stores the user tokens and then closes the screen or wizard. Both
 * tasks share the dialog field for their progress dialogs.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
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
import android.widget.Toast;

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

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.logging.AppContext;

public class AccountSignupFragment extends WizardScreen implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, BandEventListener
{

    /**
     * Inflated layout. It is kept only so that onCreateView can return it.
     */
    private View root;
    /**
     * Input fields. Their text is read on the UI thread by updateAll, login and the task field
     * initializers.
     */
    private EditText etEmail,etFirstName,etLastName, etPassword, etPasswordConfirm;
    private AlertDialog dialog;
    /**
     * Warning views, one per input field. updateAll sets each one to VISIBLE or GONE.
     */
    private View ivEmailInvalid, ivFirstNameInvalid, ivLastNameInvalid, ivPasswordInvalid, ivPasswordConfirmInvalid;

    private CompoundButton checkBoxReceiveEmail;
    private CompoundButton checkBoxReceiveEmail_Brand;
    private CompoundButton checkBoxAcceptTerms;
    /**
     * Result of the last updateAll run. It starts false, so tryLogin refuses to continue until
     * validation has run at least once (onResume runs it).
     */
    private boolean allFieldsValid= false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds the views, prefills the first and last name from AppPreferences and registers this
     * fragment as the listener for every field and checkbox. The terms box is always reset to
     * unchecked, so each new view needs fresh consent. When the fragment is a wizard child, its
     * own nav buttons are hidden and the wizard drives onWizardNext; otherwise remember_me_button
     * triggers tryLogin.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.account_signup_fragment, container, false);

        etFirstName = (EditText) root.findViewById(R.id.account_signup_first_name_et);
        etLastName = (EditText) root.findViewById(R.id.account_signup_last_name_et);
        etEmail = (EditText) root.findViewById(R.id.account_signup_email);
        etPassword = (EditText) root.findViewById(R.id.account_signup_password_et);
        etPasswordConfirm = (EditText) root.findViewById(R.id.account_signup_password_confirm_et);
        setupShowPasswordCheckbox(root, etPassword, etPasswordConfirm);

        etFirstName.setText(AppPreferences.getUserNameFirst());
        etLastName.setText(AppPreferences.getUserNameLast());
        
        etFirstName.addTextChangedListener(this);
        etLastName.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        etPasswordConfirm.addTextChangedListener(this);

        checkBoxReceiveEmail = (CompoundButton) root.findViewById(R.id.account_signup_CheckBox_receive_email);
        boolean  bool= AppPreferences.isUserReceiveEmails();
        checkBoxReceiveEmail.setChecked(bool);
        checkBoxReceiveEmail.setOnCheckedChangeListener(this);

        checkBoxReceiveEmail_Brand = (CompoundButton) root.findViewById(R.id.account_signup_CheckBox_receive_email_brand);
        boolean  bool1= AppPreferences.isUserReceiveEmails_Brand();
        checkBoxReceiveEmail_Brand.setChecked(bool1);
        checkBoxReceiveEmail_Brand.setOnCheckedChangeListener(this);

        checkBoxAcceptTerms = (CompoundButton) root.findViewById(R.id.account_signup_CheckBox_accept_terms);
        checkBoxAcceptTerms.setChecked(false);
        checkBoxAcceptTerms.setOnCheckedChangeListener(this);

        ivFirstNameInvalid = root.findViewById(R.id.account_signup_iv_firstname_invalid);
        ivLastNameInvalid = root.findViewById(R.id.account_signup_iv_lastname_invalid);
        ivEmailInvalid = root.findViewById(R.id.account_signup_iv_email_invalid);
        ivPasswordInvalid = root.findViewById(R.id.account_signup_iv_password_invalid);
        ivPasswordConfirmInvalid = root.findViewById(R.id.account_signup_iv_password_confirm_invalid);

        root.findViewById(R.id.tv_account_eula_url).setOnClickListener(this);
        root.findViewById(R.id.tv_account_privacy_policy).setOnClickListener(this);
        if (isWizardChild()){
        	root.findViewById(R.id.wizard_nav_buttons).setVisibility(View.GONE);
        }else{
        	root.findViewById(R.id.remember_me_button).setOnClickListener(this);
        }
        
        return root;
    }
    
    /**
     * Re-validates all five fields from scratch. It sets allFieldsValid to true first and lets any
     * failing check clear it, so one bad field is enough to block tryLogin.
     */
    public void updateAll(){
    	updateBottom();
    	allFieldsValid = true;
        // Names count as blank after trimming, so a value of only spaces fails.
        if (etFirstName.getText().toString().trim().length() == 0){
            allFieldsValid = false;
        	ivFirstNameInvalid.setVisibility(View.VISIBLE);
        } else {
        	ivFirstNameInvalid.setVisibility(View.GONE);
        }

        if (etLastName.getText().toString().trim().length() == 0){
            allFieldsValid = false;
        	ivLastNameInvalid.setVisibility(View.VISIBLE);
        } else {
        	ivLastNameInvalid.setVisibility(View.GONE);
        }

        if ( !ChronometerUtils.isValidEmail(etEmail.getText().toString()) ){
            allFieldsValid = false;
        	ivEmailInvalid.setVisibility(View.VISIBLE);
        } else {
        	ivEmailInvalid.setVisibility(View.GONE);
        }

        // Length is measured after trimming. "abc12345" (8) passes, but "  abc1234 " trims to 7
        // and fails.
        if (etPassword.getText().toString().trim().length() < 8){
            allFieldsValid = false;
            ivPasswordInvalid.setVisibility(View.VISIBLE);
        } else {
        	ivPasswordInvalid.setVisibility(View.GONE);
        }
        // The confirmation is compared untrimmed and must match exactly. An empty confirmation
        // fails even when the password is also empty.
        if (!etPasswordConfirm.getText().toString().isEmpty() && etPasswordConfirm.getText().toString().equals(etPassword.getText().toString())){
        	ivPasswordConfirmInvalid.setVisibility(View.GONE);
        } else {
            allFieldsValid = false;
        	ivPasswordConfirmInvalid.setVisibility(View.VISIBLE);
        }
                
    }

    /**
     * In wizard mode the wizard's Next button goes through the same gating as the standalone
     * button.
     */
    @Override
    public void onWizardNext() {
        tryLogin();
    }

    @Override
	public void setupWizardNextButton(Button btn_next) {
	}    
    
    /**
     * Checks in a fixed order and reports only the first problem: invalid fields, then terms not
     * accepted, then no network. Only when all three pass does it call login.
     */
    private void tryLogin() {
    	if (!allFieldsValid) {
            Toast.makeText(getLatchedActivity(), getString(R.string.toast_subscribe_fields_invalid), Toast.LENGTH_LONG).show();
    	}
    	else if (!checkBoxAcceptTerms.isChecked()) {
            Toast.makeText(getLatchedActivity(), getString(R.string.toast_subscribe_terms_not_accepted), Toast.LENGTH_LONG).show();
    	}
    	else if(!WatchHelper.isNetworkAvailable(getLatchedActivity())){
            newDialogBuilder().setMessage(R.string.msg_cloud_unreachable_network_error)
                    .setPositiveButton(R.string.btn_ok, null).show();
    	}
    	else {
    		login();
    	}
    }
    
	/**
	 * Saves the name and email to AppPreferences before any network call, so they stay stored even
	 * if sign-up later fails.
	 */
	private void login(){
        String  str_first_name = etFirstName.getText().toString();
        String  str_last_name = etLastName.getText().toString();
        String  str_email = etEmail.getText().toString();
        String  str_password = etPassword.getText().toString();
        ChronometerApplication.NEW_CLOUD_ON.booleanValue();
        AppPreferences.setUserName(str_first_name,str_last_name);
        AppPreferences.setUserEmail(str_email);
        // SignUpTask captures the field values in its initializers, which run here on the UI
        // thread.
        new SignUpTask().execute();
	}	
    
    /**
     * Starts a fresh client-credentials token request each time the screen resumes. It then
     * re-runs validation so allFieldsValid matches the prefilled names.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The token must be stored before SignUpTask reads it. If it is not there yet, the sign-up
        // request falls back to the default value of the preference lookup.
        new ClientTokenTask().execute();
        BandEventDispatcher.addBandEventListener(this);
        if (!isWizardChild()) setTitle(getString(R.string.btn_signup));
        updateAll();
    }
    
    /**
     * Unregisters the band listener that onResume added, so registrations stay paired.
     */
    @Override
    public void onPause() {
    	super.onPause();
        BandEventDispatcher.removeBandEventListener(this);
    }

	/**
	 * Both legal links end in a string array of URLs. Clicking the login controls instead runs
	 * tryLogin and leaves urls null, so nothing is opened.
	 */
	@Override
	public void onClick(View v) {
		String [] urls = null;
        if (v.getId() == R.id.remember_me_button || v.getId() == R.id.tv_login) {
        	tryLogin();
        }
        else if (v.getId() == R.id.tv_account_eula_url) {
        	urls = new String[] { getResources().getString(R.string.account_landing_eula) };
        }
        else if (v.getId() == R.id.tv_account_privacy_policy) {
        	urls = AppConfig.getUrlsPrivacyPolicy();
        }
        // A wizard child opens a separate ActivityWebview with the URLs as an intent extra.
        // Standalone, it pushes a WebViewScreen with the same "urls" key in a Bundle.
        if (urls != null) {
        	if (isWizardChild()) {
        		Intent intent = new Intent(getLatchedActivity(), ActivityWebview.class);
        		intent.putExtra("urls", urls);
        		 startActivity(intent);
        	} else {
        		Bundle args = new Bundle();
        		args.putStringArray("urls", urls);
                showScreen(new WebViewScreen(), args);
        	}
        }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	    
	}

	/**
	 * Each keystroke in any registered field re-validates the whole form.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	 	updateAll();	
	}

	@Override
	public void afterTextChanged(Editable editable) {
	    updateAll();
	}
	
	/**
	 * The marketing checkbox states are saved to preferences as soon as they change.
	 */
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.account_signup_CheckBox_receive_email){
		    AppPreferences.setUserReceiveEmails(isChecked);
		}
		// Because of the if/else shape, the brand box only saves its preference. Every other box,
		// including the plain receive-email box, falls into the else and calls updateAll.
		if (buttonView.getId() == R.id.account_signup_CheckBox_receive_email_brand){
		    AppPreferences.setUserReceiveEmails_Brand(isChecked);
		}
		else{
		    updateAll();
		}
	}
			
	@Override
	public void bandEvent(BandEvent event) {
	}

	///////////////////////////////////////////////////////////////////////////

	public class SignUpTask extends AsyncTask<String, Void, String> {

	    /**
	     * Field values are copied when the task is created, so doInBackground never reads the
	     * views. Edits made after creation are not sent.
	     */
	    final String firstName = etFirstName.getText().toString();
	    final String lastName = etLastName.getText().toString();
	    final String email = etEmail.getText().toString();
	    final String password = etPassword.getText().toString();

		@Override
		protected void onPreExecute() {
			// Assigns the shared dialog field. onPostExecute dismisses it before LoginTask
			// replaces it.
			dialog = newDialogBuilder()
	    			.setTitle(R.string.dialog_login_sending_title)
					.setView(View.inflate(getLatchedActivity(), R.layout.dialog_progress_bar, null))
					.show();
		}

	    @Override
	    protected String doInBackground(String... params) {
			try {
				// Reads the app token stored by ClientTokenTask and sends it as the Bearer
				// credential.
				SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				String accessToken = defaultPrefs.getString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", "");
				
				URL url = new URL(AppConfig.cloudUrl("https://auth.example/api/users"));
				
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("email", email);
				jsonParams.put("password", password);
				jsonParams.put("firstname", firstName);
				jsonParams.put("lastname", lastName);
				HttpURLConnection conn=null;
				conn = (HttpURLConnection) url.openConnection();
				
				String auth = "Bearer "+accessToken;
				
		        conn.setReadTimeout(15000);
		        conn.setConnectTimeout(15000);
		        conn.setRequestMethod("POST");
		        conn.addRequestProperty("Content-Type", "application/json;charset=UTF-8");
		        conn.addRequestProperty("Authorization", auth);
		        conn.setDoInput(true);
		        conn.setDoOutput(true);
				
				DataOutputStream wr=new DataOutputStream(conn.getOutputStream());
				// The JSON body is written as UTF-8 bytes to match the charset in the Content-Type
				// header.
				wr.write(jsonParams.toString().getBytes("UTF-8"));
		        wr.flush();
		        wr.close();
		        
				int status = conn.getResponseCode(); 
				
				Log.e("STAUS WW", "responseCode "+status);
				
				// Only HTTP 201 counts as success, and then the result is the string "201". Any
				// other status becomes "false : <code>", for example "false : 400".
				if (status == HttpURLConnection.HTTP_CREATED) {	
                    BufferedReader inr = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer bufferr = new StringBuffer("");
                    String linee = inr.readLine();
                    if (linee != null){
	                    bufferr.append(linee);
                    }
                    inr.close();
                    return 	String.valueOf(status);			
				}else{
					 return new String("false : "+status);
				}
			} catch(Exception e) {
                    // Any failure, including a failed connect or a timeout after 15 s, becomes a
                    // message string instead of propagating.
                    return new String("Exception: " + e.getMessage());
                }
	    }

	    @Override
	    protected void onPostExecute(String result) {	    	
	    	dialog.dismiss();
	    	// The exact string "201" can only come from the created branch. Anything else is shown
	    	// to the user in a dialog.
	    	if ((result.equals("201"))){
		    	new LoginTask().execute();
	    	} else {
	    		newDialogBuilder().setMessage(result)
	    				.setPositiveButton(R.string.btn_ok, null).show();
	    	}
	    }	    
	}

	
	///////////////////////////////////////////////////////////////////////////

	public class LoginTask extends AsyncTask<String, Void, String> {

	    /**
	     * Copies email and password from the views when created on the UI thread. onPostExecute
	     * later saves the password value captured here.
	     */
	    final String email = etEmail.getText().toString();
	    final String password = etPassword.getText().toString();

		@Override
		protected void onPreExecute() {
			dialog = newDialogBuilder()
	    			.setTitle(R.string.dialog_login_sending_title)
					.setView(View.inflate(getLatchedActivity(), R.layout.dialog_progress_bar, null))
					.show();
		}

		 @Override
		    protected String doInBackground(String... params) {
		        try {
		            URL url = new URL(AppConfig.cloudUrl("https://auth.example/oauth/v2/token")); 

		            JSONObject jsonParams = new JSONObject();
		            // An OAuth password grant using the user's new email as the username.
		            jsonParams.put("client_id", "YOUR_CLIENT_ID" );
		            jsonParams.put("client_secret", "YOUR_CLIENT_SECRET" );
		            jsonParams.put("scope", "user_profile" );
		            jsonParams.put("grant_type", "password" );
		            jsonParams.put("username", email);
		            jsonParams.put("password", password);
		            
		            HttpURLConnection conn = null;
		            conn = (HttpURLConnection) url.openConnection(); 
		            
		            
		            conn.setReadTimeout(15000 );
		            conn.setConnectTimeout(15000);
		            conn.setRequestMethod("POST");
		            // Unlike sign-up, this request is form-encoded, so getPostDataString flattens
		            // the JSON into key=value pairs.
		            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		            conn.setDoInput(true);
		            conn.setDoOutput(true);
		            
		            OutputStream os = conn.getOutputStream();
		            BufferedWriter writer;
		            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		            writer.write(getPostDataString(jsonParams));

		            writer.flush();
		            writer.close();
		            os.close();
		            
		            int responseCode=conn.getResponseCode();
		            
		            // On 200, the first line of the body is parsed as JSON. getString throws if
		            // access_token or refresh_token is missing, and the outer catch turns that
		            // into an "Exception: " result.
		            if (responseCode == HttpURLConnection.HTTP_OK) { 
			            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			            StringBuffer buffer = new StringBuffer("");
			            String line = br.readLine();
			            if (line != null){
			            	buffer.append(line);
			            }			            		            
			            br.close();
			            
                        JSONObject jsonObject = new JSONObject(buffer.toString());
			            String userAccessToken = jsonObject.getString("access_token");
			            String refreshToken = jsonObject.getString("refresh_token");

		            	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		                // Each value is committed synchronously on the background thread. The
		                // credentials flag is written last, after both tokens are stored.
		                defaultPrefs.edit().putString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", userAccessToken).commit();
		                defaultPrefs.edit().putString("USER_DEFAULTS_USER_REFRESH_TOKEN_KEY", refreshToken).commit();
		                defaultPrefs.edit().putBoolean("USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD", true).commit();
		                
		                // Success returns the raw body. onPostExecute treats any result without an
		                // error prefix as success.
		                return buffer.toString();
		            } else {
		                return new String("false : "+responseCode);
		            }
		        } catch(Exception e) {
		            return new String("Exception: " + e.getMessage());
		        }
		    }

	    @Override
	    protected void onPostExecute(String result) {	    	 
	    	dialog.dismiss(); 
	    	// The two prefixes match the strings built in doInBackground's failure paths.
	    	if (result.startsWith("false : ") || result.startsWith("Exception: ")) {
	    		newDialogBuilder().setMessage(result)
	    				.setPositiveButton(R.string.btn_ok, null).show();
	    		return;
	    	}
	    	// Account details are saved only after the tokens are stored. The screen then closes
	    	// via the wizard or finish.
	    	AppPreferences.setUserPassword(password);
			AppPreferences.setUserAccountType(AppPreferences.AccountType.NORMAL);
        	if (isWizardChild())finishWizard();
	        else finish();
	    }	    
	}
	
///////////////////////////////////////////////////////////////////////////
	
	public static class ClientTokenTask extends AsyncTask<String, Void, String> {
		@Override
	    protected void onPreExecute() {
	    }

	    /**
	     * Requests an app-level token with the client_credentials grant and saves it under
	     * USER_DEFAULTS_APP_ACCESS_TOKEN_KEY. Its result string is not used, since the task has no
	     * onPostExecute.
	     */
	    @Override
	    protected String doInBackground(String... params) {
	        try {
	            URL url = new URL(AppConfig.cloudUrl("https://auth.example/oauth/v2/token")); 
	            JSONObject jsonParams = new JSONObject();
	            jsonParams.put("client_id", "YOUR_CLIENT_ID" );
	            jsonParams.put("client_secret", "YOUR_CLIENT_SECRET" );
	            jsonParams.put("scope", "user_profile" );
	            jsonParams.put("grant_type", "client_credentials" );
	            
	            HttpURLConnection conn=null;
	            // An inner catch returns before conn is used, so getResponseCode below only runs
	            // once the body has been written.
	            try {
			            conn = (HttpURLConnection) url.openConnection();
			            conn.setReadTimeout(15000);
			            conn.setConnectTimeout(15000);
			            conn.setRequestMethod("POST");
			            conn.setDoInput(true);
			            conn.setDoOutput(true);
			            OutputStream os = conn.getOutputStream();
			            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			            writer.write(getPostDataString(jsonParams));

			            writer.flush();
			            writer.close();
			            os.close();

	            } catch (Exception e) {
		            return new String("Exception: " + e.getMessage());
	            }
		            
	            int responseCode=conn.getResponseCode();
		            
	            if (responseCode == HttpURLConnection.HTTP_OK) { 
			            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			            StringBuffer buffer = new StringBuffer("");           
			                 
			            String line = br.readLine();
			            if (line != null){
			            	buffer.append(line);
			            }
			            br.close();
                        JSONObject jsonObject = new JSONObject(buffer.toString());
                        String accessToken = jsonObject.getString("access_token");
	                    // The class is static and has no fragment instance, so it gets its context
	                    // from AppContext instead of getContext().
	                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
	                    defaultPrefs.edit().putString("USER_DEFAULTS_APP_ACCESS_TOKEN_KEY", accessToken).commit();
	              return buffer.toString();
	          		            
		            } else {
		                return new String("false : "+responseCode);
		            }
	        } catch(Exception e) {
		            return new String("Exception: " + e.getMessage());
		            
		    }
	    }
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	// Encodes the JSON object's entries as an application/x-www-form-urlencoded body
	public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException{
	    // Joins the pairs with "&" and URL-encodes each key and value as UTF-8. For example,
	    // {"grant_type":"password","username":"a b"} gives "grant_type=password&username=a+b",
	    // with pairs in the order keys() yields them.
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    Iterator<String> itr = params.keys();
	    
	    while(itr.hasNext()){
	        String key= itr.next();
	        // get throws JSONException for a key without a value, and the method declares that
	        // exception to its callers.
	        Object value = params.get(key);
	        if (first)
	            first = false;
	        else
	            result.append("&");
	        result.append(URLEncoder.encode(key, "UTF-8"));
	        result.append("=");
	        // Non-string values are encoded through toString(), so a number 1 is sent as "1".
	        result.append(URLEncoder.encode(value.toString(), "UTF-8"));
	    }
	    return result.toString();
	}
	
}
