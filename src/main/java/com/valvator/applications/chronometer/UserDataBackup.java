/*
 * Gathers the user's body data, settings, paired bands and alarm slots from the local Database
 * into one JSON object and sends it with a PUT to a profile endpoint. Alongside that, it fetches
 * an app access token and the account uuid. initBackup queues AccessTokenFetcher and
 * UserProfileFetcher as AsyncTasks, then runs create_user_data on the calling thread, which fills
 * the static json_save and queues UserProfileUploader to send it. No task waits on another's
 * result: the token fetcher stores its token under an app key, while the uploader and the profile
 * fetcher read a separate user access token key from the default SharedPreferences. Every endpoint
 * host passes through AppConfig.cloudUrl, and each task returns a status string that onPostExecute
 * ignores.
 */
package com.valvator.applications.chronometer;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat.SortOrder;
import com.telnonex.band.DataFormat.WearLocation;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.logging.AppContext;

public class UserDataBackup {

	/**
	 * Rebuilt by create_user_data before the uploader is queued; the uploader serializes whatever
	 * this holds when its doInBackground runs.
	 */
	private static JSONObject json_save;

	/**
	 * The two fetch tasks are only queued here, while create_user_data reads the database
	 * synchronously on the caller's thread.
	 */
	public static void initBackup() {
		// start to get app token
		new AccessTokenFetcher()
				.execute();
		new UserProfileFetcher()
				.execute();
		create_user_data();
	}
	
	// form-encodes the object's key/value pairs as key1=value1&key2=value2
	public static String getPostDataString(JSONObject params) throws UnsupportedEncodingException, JSONException {

		// Key order follows params.keys(), and both keys and values are UTF-8 form-encoded, so
		// {"a":"x y"} becomes "a=x+y". An empty object gives "".
		StringBuilder result = new StringBuilder();
		boolean first = true;

		Iterator itr = params.keys();

		while (itr.hasNext()) {

			String key = (String) itr.next();
			Object value = params.get(key);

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
	
	/**
	 * Reads every value from Database.database() and AppPreferences, logs each one, and builds
	 * three parts (settings, products and alarms), which json_save then wraps with height, weight,
	 * gender and birthdate.
	 */
	public static void create_user_data() {
		final UserProfile profile = Database.database().userConfig().user();
		final Database db = Database.database();
		final UserSettings config = db.userConfig();
		final UserProfile userData = config.user();
		
		// Metres are turned into whole centimetres by rounding, so 1.80 becomes 180.
		Log.i("HEIGHT_METER",String.valueOf(Math.round(userData.heightMeters()*100.0)));
		
		Log.i("WEIGHT_KG",String.valueOf(userData.weightKg()));
		
		// Gender is sent as 2 for female and 1 otherwise.
		int gender = profile.isFemale() ? 2 : 1; 
		Log.i("GENDER",String.valueOf(gender));		
		
		Calendar instance = Calendar.getInstance();
        // birthDate is stored in seconds, so it is multiplied by 1000 for millisecond-based
        // calendar and formatting calls.
        instance.setTimeInMillis(userData.birthDate() * 1000L);
        
        ZoneOverrideDateFormat sdf = new ZoneOverrideDateFormat("yyyy-MM-dd");
        Log.i("BIRTHDATE",String.valueOf(sdf.format(userData.birthDate()*1000L)));
        
        // Unit codes use 1 for metric and 2 otherwise; height and weight below follow the same
        // scheme.
        int distance_unit = AppPreferences.isMetricDistance() ? 1 : 2;
        Log.i("DISTANCE UNIT",String.valueOf(distance_unit));
        
        int sleepModePlacement = 0;
		// Pillow clip maps to 2, and the wrist band and any other site map to 1.
		WearLocation s = config.sleepMeasurementSite();
		switch (s) {
		case WRIST_BAND:
			sleepModePlacement = 1;
			break;
		case PILLOW_CLIP:
			sleepModePlacement = 2;
			break;
		default:
			sleepModePlacement = 1;
		}
		Log.i("SLEEP MODE PLACEMENT",String.valueOf(sleepModePlacement));
        
        // Auto-stop counts as on whenever the stop-step threshold is nonzero.
        boolean sleepMode = db.sleepStopStepThreshold() != 0;
        
        Log.i("SLEEP MODE AUTO STOP",String.valueOf(sleepMode));
        
        String[] priorityList = config.worldTimezonePriorityList();
        Log.i("TIME ZONE",Arrays.toString(priorityList));
        
		boolean  is_activity = db.userConfig().alert().enabled();
        Log.i("ACTIVITY ALERT",String.valueOf(is_activity));
        
        int activity_time = db.userConfig().alert().durationMins(); 
        Log.i("ACTIVITY ALERT DURATION",String.valueOf(activity_time));
        
        // Minutes past midnight are split into hours and minutes, so 450 gives 7 and 30, formatted
        // as "07:30".
        int in_hour = db.userConfig().alert().startTimeMinsPastMidnight() / 60;
        int in_minutes = db.userConfig().alert().startTimeMinsPastMidnight() % 60;
        Log.i("ACTIVITYALERT STARTTIME",String.valueOf(String.format("%02d", in_hour)+":"+String.format("%02d", in_minutes)));
        
        int out_hour = db.userConfig().alert().stopTimeMinsPastMidnight() / 60;
        int out_minutes = db.userConfig().alert().stopTimeMinsPastMidnight() % 60;
        Log.i("ACTIVITYALERT STOPTIME",String.valueOf(String.format("%02d", out_hour)+":"+String.format("%02d", out_minutes)));        
        
        Log.i("SNOOZE DURATION",String.valueOf(db.userConfig().alarms().getSnoozeDurationMins()));
        
        Log.i("GOAL STEP",String.valueOf(db.userConfig().goal().completedThreshold()));
        
        // Seconds become minutes by integer division, so 28800 gives 480.
        Log.i("GOAL SLEEP",String.valueOf(db.userConfig().goal().sleepSecs()/60));
        
        int height_unit = AppPreferences.isMetricHeight() ? 1 : 2;
        Log.i("HEIGHT UNIT",String.valueOf(height_unit));
        
        int weight_unit = AppPreferences.isMetricWeight() ? 1 : 2;
        Log.i("WEIGHT UNIT",String.valueOf(weight_unit));
        
        final JSONObject json = new JSONObject();
        try {
			json.put("distanceUnit", distance_unit);
			json.put("sleepModePlacement", sleepModePlacement);
	        json.put("sleepModeAutoStop", sleepMode);
			json.put("heightUnit", height_unit);
			json.put("weightUnit", weight_unit);
	        json.put("activityAlert", is_activity);
	        json.put("activityAlertDuration", activity_time);
	        json.put("activityAlertStartTime", String.valueOf(String.format("%02d", in_hour)+":"+String.format("%02d", in_minutes)));
	        json.put("activityAlertEndTime", String.valueOf(String.format("%02d", out_hour)+":"+String.format("%02d", out_minutes)));
	        json.put("activityBmr", true);
	        json.put("alarmSnoozeDuration", db.userConfig().alarms().getSnoozeDurationMins());
	        json.put("goalStepCount", db.userConfig().goal().completedThreshold());
	        json.put("goalSleepDuration", db.userConfig().goal().sleepSecs()/60);
	        json.put("displayDailyDigest", true);
	        json.put("sync", true);
	        // Sent as Arrays.toString output, one string with brackets and comma-separated entries
	        // rather than a JSON array.
	        json.put("timeZone", Arrays.toString(priorityList));

			
		} catch (JSONException e) {
			// A failed put only prints the stack trace; the object keeps the fields added before
			// it and is still sent.
			e.printStackTrace();
		}
        // Devices that are not a Band are left out.
        Device[] userDevices = db.deviceListSortedBy(SortOrder.PRIORITY, true);
        JSONArray productList = new JSONArray();
        
        for (Device dev : userDevices) {
        	// Each entry that is not a Band is skipped, so products holds only bands.
        	if (!(dev instanceof Band)) continue;
        	JSONObject productItem = new JSONObject();
        	Band band = (Band) dev;
            Band ds = (Band) db.deviceForSerial(band.serialNumber());
            Calendar d = Calendar.getInstance();
           
            ZoneOverrideDateFormat sdf_pairingDate = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            
            Boolean is_master = false;
            // Only the device with user priority 1 is flagged as master.
            if (band.userPriority() == 1) {
            	is_master = true;
            }
			
			try {
				// A name-based UUID over the bytes of the stored identifier, so the same stored
				// value always gives the same uuid.
				productItem.put("uuid", UUID.nameUUIDFromBytes(band.getUUIDFromDB().getBytes() ).toString());
				productItem.put("modelId", band.modelId());
				productItem.put("brandId", band.brandId());
				productItem.put("serial", band.serialNumber());
				productItem.put("firmwareVersion", band.firmwareVersion());
				// lastSyncTime is in seconds; the pattern adds an offset such as +02:00 after the
				// time.
				productItem.put("pairingDate", sdf_pairingDate.format(band.lastSyncTime()*1000L));
				productItem.put("master", is_master);
			} catch (JSONException e) {
				e.printStackTrace();
			};
			productList.put(productItem);
        }
        
        AlarmSet lstAlarms = Database.database().userConfig().alarms();
        JSONArray json_alarm_list = new JSONArray();
        
        // Slots 0 to 7 are sent in order, whether or not each one is enabled.
        for (int i=0; i < 8; i++) {
			Alarm a = lstAlarms.getAlarm(i);
			JSONObject alarms_dict = new JSONObject();
			// The window wraps past midnight: with start 1410 (23:30) and stop 30, the difference
			// -1380 plus 1440 gives 60 minutes.
			int durationMins = a.stopTimeMinsPastMidnight() - a.startTimeMinsPastMidnight();
			if (durationMins < 0)
				durationMins += 24 * 60;
			
			ArrayList<Integer> weekList = new ArrayList<Integer>();

			// a full or empty day mask means every day of the week
			if (a.dayMask() == 0x7F || a.dayMask() == 0) {
				for (int j=0;j< 7;j++) {
					weekList.add(j+1);
				}
				
				
			} else  {
				// Bit j maps to day number j+1, so mask 0x05 gives [1, 3].
				for (int j=0;j< 7;j++) {
					if ((a.dayMask() & (1 << j)) != 0)
						weekList.add(j+1);
				}
			}
			
			// The alarm's time field is taken from the stop time, the end of the window.
			int hours =  a.stopTimeMinsPastMidnight() / 60;
			int minutes =  a.stopTimeMinsPastMidnight() % 60;
			
			
			JSONArray json_days_list = new JSONArray(weekList);
	        try {
				alarms_dict.put("time", String.format("%02d", hours)+":"+String.format("%02d", minutes));
				alarms_dict.put("window", durationMins);
				alarms_dict.put("schedule", json_days_list);
				alarms_dict.put("enabled", a.enabled());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        json_alarm_list.put(alarms_dict);
		}
        
        json_save = new JSONObject();
        try {
			// Height goes out as integer centimetres and weight as a float in kilograms.
			json_save.put("height", (int)Math.round(userData.heightMeters()*100.0));
			float float_value = (float) userData.weightKg();
	        json_save.put("weight", float_value);
	        json_save.put("gender", gender);
	        json_save.put("birthdate", String.valueOf(sdf.format(userData.birthDate()*1000L)));
	        json_save.put("alarms", json_alarm_list);
	        json_save.put("products", productList);
	        json_save.put("settings", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        try {
        	// toString(4) can throw JSONException, in which case the upload is never queued.
        	Log.i("save_dic", json_save.toString(4));
        	new UserProfileUploader().execute();
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends json_save as the JSON body of a PUT, authorized with the user access token as a bearer
	 * token.
	 */
	public static class UserProfileUploader extends AsyncTask<String, Void, String> { 
	    protected void onPreExecute() { 
	    } 
	    
		@Override
		protected String doInBackground(final String... sort) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());

				// Falls back to an empty token, and the request is still sent with an empty bearer
				// value.
				final String tok = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

				URL url = new URL(AppConfig.cloudUrl("https://profile-api.example/api/me"));

				Log.e("access_token", TextUtils.isEmpty(tok) ? "empty" : "present");				
				Log.e("params", json_save.toString());
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				String authorization = "Bearer " + tok;
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("PUT");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Authorization", authorization);

				conn.setDoInput(true);
				conn.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				wr.writeBytes(json_save.toString());
				wr.flush();
				wr.close();
				
				int responseCode = conn.getResponseCode();
				Log.e("responseCode", String.valueOf(responseCode)); 

				// Only 204 counts as success; every other code, including 200, comes back as
				// "false : " plus the code.
				if (responseCode == 204) {
					Log.e("User profil", "User profil SUCCESS SAVE");
					return String.valueOf(responseCode);
				}
				else {
				   Log.e("User profil", "User profil ERROR SAVE");
				   return new String("false : " + responseCode);
				}
			} catch (Exception e) {
				// Any failure, from URL building to I/O, becomes a returned message, and nothing
				// retries.
				return new String("Exception: " + e.getMessage());
			}
		} 

		@Override
		protected void onPostExecute(final String res) {

		}
	}
		
	/**
	 * GETs the signed-in user's profile with the user access token and stores its uuid under
	 * kAccountUUID.
	 */
	public static class UserProfileFetcher extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(final String... sort) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
				
				final String tok = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");
		    	
		    	URL url = new URL(AppConfig.cloudUrl("https://auth.example/api/users/me/profile"));
		    	JSONObject params = new JSONObject();
		    	
		    	Log.e("params_user_data", params.toString());

		    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				String authorization = "Bearer " + tok;
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				conn.setRequestProperty("Authorization", authorization);
		    	
		    	// getResponseCode makes the request; the connection is not opened before this
		    	// call.
		    	int responseCode = conn.getResponseCode();
				Log.e("params_responseCode", String.valueOf(responseCode));
				
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader is = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuffer response = new StringBuffer("");
					// Only the first line of the body is read and parsed as JSON.
					String inpuLine = is.readLine();

					if (inpuLine != null) {
						response.append(inpuLine);
					}

					is.close();
					
					JSONObject output_object_user_data = new JSONObject(response.toString());
					 
					// getString throws when uuid is absent, which is caught below, so nothing is
					// stored.
					final String uuid = output_object_user_data.getString("uuid");

					Log.e("uuid", uuid);
					
					SharedPreferences.Editor edit = prefs.edit();
	    		    edit.putString( "kAccountUUID" , uuid);
	    		    // commit writes synchronously on this background thread.
	    		    edit.commit();
					
					return response.toString();
				} else {
					Log.e("error get user data", String.valueOf(responseCode));
					return new String("false : " + responseCode);
				}
			} catch (Exception e) {
				return new String("Exception: " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(final String res) {
			
		}
	}
	
	/**
	 * Requests an app token with a client-credentials grant posted as a form body, and stores it
	 * under the app access token key.
	 */
	public static class AccessTokenFetcher extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(final String... sort) {
	    	try {
	    		
	    		URL url = new URL(AppConfig.cloudUrl("https://auth.example/oauth/v2/token"));
	    		JSONObject params = new JSONObject();
		    	params.put("client_id", "YOUR_CLIENT_ID");
		    	params.put("client_secret", "YOUR_CLIENT_SECRET");
		    	params.put("scope", "user_profile");
		    	params.put("grant_type", "client_credentials");
		    	
		    	 Log.d("problem", "requesting access token");
		    	
		    	
		    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		    	conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				
				// The body is the form encoding of params, so fields appear in JSONObject key
				// order.
				writer.write(UserDataBackup.getPostDataString(params));
				writer.flush();
				writer.close();
				os.close();
				
				int response_code = conn.getResponseCode();
				
				if (response_code == HttpURLConnection.HTTP_OK) {
					BufferedReader is = new BufferedReader( new InputStreamReader(conn.getInputStream()));
					StringBuffer response = new StringBuffer("");
					String inpuLine = is.readLine();

					if (inpuLine != null) {
						response.append(inpuLine);
					}

					is.close();
					
					 JSONObject output_object = new JSONObject(response.toString());
					 String access_token = output_object.getString("access_token");

					 Log.d("problem", "access token received");
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
					SharedPreferences.Editor edit = prefs.edit();
	    		    // Stored under the app key, which differs from the user key the uploader and
	    		    // profile fetcher read.
	    		    edit.putString( "USER_DEFAULTS_APP_ACCESS_TOKEN_KEY" , access_token );
	    		    edit.commit();
					
					return response.toString();
				} else {
					return new String("false : " + response_code);
				}
			}
	    	catch (Exception e) {
				return new String("Exception: " + e.getMessage());
			}
		}

		@Override
		protected void onPostExecute(final String res) {
			
		}
	}
}
