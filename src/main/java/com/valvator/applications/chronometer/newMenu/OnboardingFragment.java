/*
 * Shows one onboarding page of a band setup flow, chosen by the "page" argument, and moves on when
 * its button is tapped. The page name and band serial travel in the fragment arguments; onCreate
 * reads them back and looks up the band, and onCreateView uses the page name to pick the
 * background, texts and button label. Tapping the button on any page but "congrats" opens
 * ScreenNewEmtpyActivity with the current page. On "congrats" it may first build a JSON profile
 * from the local Database and send it by HTTP PUT in a background task, then closes the activity.
 */
package com.valvator.applications.chronometer.newMenu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.band.Alarm;
import com.telnonex.band.AlarmSet;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.telnonex.logging.AppContext;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.ChronometerApplication;
import com.valvator.applications.chronometer.AppConfig;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ZoneOverrideDateFormat;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for one onboarding page; it is also its own button click listener.
 */
public class OnboardingFragment extends BaseScreen implements  View.OnClickListener {

	protected  LinearLayout wholeView;
	protected  TextView title;
	protected  TextView discription;
	protected  Button button;

	/**
	 * One of "sleep", "getactive", "alignhands", "notifications" or "congrats"; any other value
	 * leaves the inflated layout's default texts, and null makes the equals calls in onCreateView
	 * and onClick throw.
	 */
	String page;
	String serial;
	private View root;
	/**
	 * The band for this fragment's own serial; the "alignhands" and "notifications" pages read
	 * it.
	 */
	private  Band device= null;

	/**
	 * Puts page and serial in the arguments Bundle so they outlive fragment recreation; the device
	 * set here is looked up again in onCreate for that reason.
	 */
	public static OnboardingFragment newInstance(String page, String serial) {

		OnboardingFragment onboardingFragment = new OnboardingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("page", page);
		bundle.putString("serial", serial);
		onboardingFragment.setArguments(bundle);
		onboardingFragment.device 			= (Band)Database.database().deviceForSerial( serial );
		return onboardingFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page 	= getArguments().getString("page", null);
		serial 	= getArguments().getString("serial", null);
		// Read again from the arguments because a fragment the framework recreates gets no
		// newInstance call, so the field would otherwise stay null.
		device 	= (Band)Database.database().deviceForSerial( serial );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.onboarding_fragment, container, false);

		wholeView = (LinearLayout)root.findViewById(R.id.whole_container);
		title = (TextView)root.findViewById(R.id.title);
		discription = (TextView)root.findViewById(R.id.discription);
		button = (Button)root.findViewById(R.id.button);
		button.setOnClickListener(this);


		// The pages are compared in order with String.equals; only the first match applies.
		if(page.equals("sleep")){
			wholeView.setBackground(getResources().getDrawable(R.drawable.toto));
			title.setText(getResources().getString(R.string.SwitchModetheWristBand));
			discription.setText(getResources().getString(R.string.AvoidSteppingFeedbackByWearingYourOnTheSwipedMovement));
			button.setText(getResources().getString(R.string.Next));

		}else if(page.equals("getactive")){
			wholeView.setBackground(getResources().getDrawable(R.drawable.onbording));
			title.setText(getResources().getString(R.string.GETACTIVE));
			discription.setText(getResources().getString(R.string.ByAdjustingTheWatchHandsYouAndYourWatchWillKnowEachOtherBetter));
			button.setText(getResources().getString(R.string.Next));


		}else if(page.equals("alignhands")){

			// background picture depends on the device's hardware version
			if(device.hardwareVersion() == 30){
				wholeView.setBackground(getResources().getDrawable(R.drawable.onbording_hr));
			}else if(device.hardwareVersion() == 18){
				wholeView.setBackground(getResources().getDrawable(R.drawable.onbording_kdi_5));
			}
			else if(device.hardwareVersion() == 33){
				wholeView.setBackground(getResources().getDrawable(R.drawable.onbording_colibri));
			}else if(device.hardwareVersion() == 34){
				wholeView.setBackground(getResources().getDrawable(R.drawable.onbording_scarlet));
			}
			else {
				wholeView.setBackground(getResources().getDrawable(R.drawable.onbording_hr));
			}

			title.setText(getResources().getString(R.string.AlignYourMovementSensor));
			discription.setText(getResources().getString(R.string.TheLEDWillFlashWhileTheMovementIsBeingDetected));
			button.setText(getResources().getString(R.string.Next));
		}
		else if(page.equals("notifications")){

			wholeView.setBackground(getResources().getDrawable(R.drawable.notifications));
			title.setText(getResources().getString(R.string.NOTIFICATIONS));
			// Hardware versions 30 and 18 get one notification text, every other version the
			// other.
			if(device.hardwareVersion() == 30
					|| device.hardwareVersion() == 18){
			discription.setText(getResources().getString(R.string.NotificationsTabPairedAndActiveDevice));
			}else{
				discription.setText(getResources().getString(R.string.EnableWatchNotificationsByActivatingTheTimeButton));
			}
			button.setText(getResources().getString(R.string.DoIt));
		}
		else if(page.equals("congrats")){

			wholeView.setBackground(getResources().getDrawable(R.drawable.congrats));
			title.setText(getResources().getString(R.string.Congrats));
			discription.setText(getResources().getString(R.string.Congrats_discription));
			button.setText(getResources().getString(R.string.OkIGotIt));

		}


		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}


	@Override
	public void onClick(View v) {

		// "congrats" ends the flow: the profile is backed up only for NORMAL accounts, then the
		// activity is finished and the next activity is launched.
		if (page.equals("congrats")){

			if ( AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL ){
				create_user_data_and_backup();
			}
			getLatchedActivity().finish();
			ChronometerApplication.newUIlaunchAppropriateActivity(getLatchedActivity());

		} else {
			// Passes the current page as "position", the whole original argument Bundle and the
			// serial, so the opened activity knows which page was left.
			Intent myIntent = new Intent(getActivity(), ScreenNewEmtpyActivity.class);
			Bundle args = new Bundle();
			args.putString("position",page);
			args.putBundle("arguments",getArguments());
			args.putString("serial",serial);
			myIntent.putExtras(args);
			startActivity(myIntent);
		}
	}


	/**
	 * Gathers the user profile, settings and alarms from Database into one JSON object and starts
	 * a SaveProfileTask with it. It returns at once without waiting for the upload. A
	 * JSONException in one section is only printed, and the fields added so far are still sent.
	 */
	public static void create_user_data_and_backup(){

		UserSettings userSettings 	= 	Database.database().userConfig();

		Database database = Database.database();
		UserProfile userProfil = Database.database().userConfig().user();
		UserProfile user = userSettings.user();

		// Gender code: 2 for female, 1 otherwise.
		int gender = userProfil.isFemale() ? 2 : 1;
		Calendar myCalendar = Calendar.getInstance();
		// birthDate is in seconds; multiplying by the long 1000L gives milliseconds without int
		// overflow.
		myCalendar.setTimeInMillis(user.birthDate()*1000L);

		ZoneOverrideDateFormat sdf = new ZoneOverrideDateFormat("yyyy-MM-dd");
		// Unit codes: 1 for metric, 2 otherwise; height and weight use the same scheme.
		int activityUnit = AppPreferences.isMetricDistance() ? 1 : 2;
		int choosedplacement;

		// Placement code: 2 for pillow clip, 1 for wrist band and any other site.
		switch (userSettings.sleepMeasurementSite()) {
			case PILLOW_CLIP:
				choosedplacement = 2;

				break;
			case WRIST_BAND:
				choosedplacement = 1;

				break;
			default:
				choosedplacement = 1;
		}

		int tmpWristBandValue = database.sleepStopStepThreshold();
		// Auto-stop counts as on whenever the step threshold is nonzero.
		boolean sleepModAutoStop = tmpWristBandValue !=0;



		String[] timezones = userSettings.worldTimezonePriorityList();


		boolean sedentaryCheecked				= database.userConfig().alert().enabled();
		int alertDurationMin 					= database.userConfig().alert().durationMins();
		TimeZone tz 							= myCalendar.getTimeZone();
		int alertstarttime_hour_from_database 	= database.userConfig().alert().startTimeMinsPastMidnight()/60;
		Log.d("cloudBackup", "ScreenNewEmpty from database, start: " +alertstarttime_hour_from_database);
		// Shifts the stored hour by the default time zone's raw offset in whole hours. Raw offset
		// ignores daylight saving, and integer division drops part hours, so +5:30 adds 5. Minutes
		// are never shifted.
		int alertstarttime_hour_come 			= alertstarttime_hour_from_database + (tz.getRawOffset()/1000/3600);
		// Wraps the hour into 0..23 even for negative values: 22 + 3 = 25 gives 1, and 1 - 5 = -4
		// gives (-4 + 24) % 24 = 20.
		int alertstarttime_hour   				= ((alertstarttime_hour_come%24) + 24)%24;
		int alertstarttime_min 					= database.userConfig().alert().startTimeMinsPastMidnight()%60;
		int alertstoptime_hour_from_database 	= database.userConfig().alert().stopTimeMinsPastMidnight()/60;
		Log.d("cloudBackup", "ScreenNewEmpty from database, stop: " +alertstoptime_hour_from_database);
		int alertstoptime_hour_come 			= alertstoptime_hour_from_database + (tz.getRawOffset()/1000/3600);
		int alertstoptime_hour 					= ((alertstoptime_hour_come%24) + 24)%24;
		int alertstoptime_min 					= database.userConfig().alert().stopTimeMinsPastMidnight()%60;



		int heightUnit_bool = (AppPreferences.isMetricHeight() ? 1 : 2);

		int weightUnit_bool = (AppPreferences.isMetricWeight() ? 1 : 2);


		JSONObject 	jsonSettings = new JSONObject();
		try{
			jsonSettings.put("distanceUnit", activityUnit);
			jsonSettings.put("sleepModePlacement", choosedplacement);
			jsonSettings.put("sleepModeAutoStop", sleepModAutoStop);
			jsonSettings.put("heightUnit", heightUnit_bool);
			jsonSettings.put("weightUnit", weightUnit_bool);
			jsonSettings.put("activityAlert", sedentaryCheecked);
			jsonSettings.put("activityAlertDuration", alertDurationMin);
			// Sent as zero-padded "HH:mm", e.g. hour 7 and minute 5 give "07:05".
			jsonSettings.put("activityAlertStartTime", String.valueOf(String.format("%02d", alertstarttime_hour)+ ":" + String.format("%02d", alertstarttime_min)));
			jsonSettings.put("activityAlertEndTime", String.valueOf(String.format("%02d", alertstoptime_hour)+ ":" + String.format("%02d", alertstoptime_min)));
			jsonSettings.put("activityBmr", true);
			jsonSettings.put("alarmSnoozeDuration", database.userConfig().alarms().getSnoozeDurationMins());
			jsonSettings.put("goalStepCount", database.userConfig().goal().completedThreshold());
			// Seconds to minutes: 28800 seconds gives 480.
			jsonSettings.put("goalSleepDuration", database.userConfig().goal().sleepSecs()/60);
			jsonSettings.put("displayDailyDigest", true);
			jsonSettings.put("sync", true);
			// Sent as one string such as "[A, B]", not as a JSON array.
			jsonSettings.put("timeZone", Arrays.toString(timezones));


		}catch (JSONException e){
			e.printStackTrace();
		}

		// devices
		Device[] pairedBands = database.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
		JSONArray jsonListDevices = new JSONArray();

		JSONObject 	jsonDevice;
		for(Device b : pairedBands){
			if (!(b instanceof Band)) continue;
			jsonDevice = new JSONObject();

			Band tmpBand = (Band) b;

			Calendar calendar = Calendar.getInstance() ;
			ZoneOverrideDateFormat formatter = new ZoneOverrideDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

			Boolean master = false;
			// Only the band with user priority 1 is marked master.
			if (tmpBand.userPriority() == 1) {
				master = true;
			}
			try {
				// A name-based UUID from the stored id's bytes, so the same stored id always
				// yields the same uuid.
				jsonDevice.put("uuid", UUID.nameUUIDFromBytes(tmpBand.getUUIDFromDB().getBytes()).toString());
				jsonDevice.put("modelId", tmpBand.modelId());
				jsonDevice.put("brandId", tmpBand.brandId());
				jsonDevice.put("serial", tmpBand.serialNumber());
				jsonDevice.put("firmwareVersion", tmpBand.firmwareVersion());
				// Last sync time in seconds, formatted with the zone offset, is sent as the
				// pairing date.
				jsonDevice.put("pairingDate", formatter.format(tmpBand.lastSyncTime()*1000L));
				jsonDevice.put("master", master);

			}catch (JSONException e){
				e.printStackTrace();
			}
			jsonListDevices.put(jsonDevice);
		}


		AlarmSet alarmSet = Database.database().userConfig().alarms();

		JSONObject 	jsonAlarm;
		JSONArray jsonListAlarms = new JSONArray();



		// Reads exactly alarm slots 0 to 7, so the AlarmSet must hold at least eight alarms.
		for(int i = 0; i < 8; i++) {
			Alarm alarm = alarmSet.getAlarm(i);

			jsonAlarm = new JSONObject();


			// Window length in minutes, wrapped across midnight: start 1410 (23:30) and stop 30
			// (00:30) give -1380 + 1440 = 60.
			int time_window = alarm.stopTimeMinsPastMidnight() - alarm.startTimeMinsPastMidnight();

			if(time_window < 0){
				time_window += 1440;
			}


			ArrayList<Integer> dayList  = new ArrayList<Integer>();

			// an empty or full mask means every day of the week
			if((alarm.dayMask() == 0x7f) || (alarm.dayMask() == 0))
			{
				for (int j = 0; j < 7; j++) {
					dayList.add(j + 1);
				}
			}
			else
			{
				// Bit j of the mask becomes day j + 1, e.g. mask 0x05 gives [1, 3].
				for(int j=0; j<7; j++)
				{
					if((alarm.dayMask() & (1 << j)) != 0)
					{
						dayList.add(j+1);
					}
				}
			}

			// The alarm's stop time is the time sent; the window lies before it.
			int alarm_minutes = alarm.stopTimeMinsPastMidnight();
			int alarm_hour = alarm_minutes/60;
			int alarm_min = alarm.stopTimeMinsPastMidnight()%60;

			JSONArray jsonListDays = new JSONArray(dayList);





			try {
				jsonAlarm.put("time", String.format("%02d",alarm_hour)+ ":" + String.format("%02d",alarm_min));
				jsonAlarm.put("window",time_window);
				jsonAlarm.put("schedule", jsonListDays);
				jsonAlarm.put("enabled", alarm.enabled());

			}catch (JSONException e){
				e.printStackTrace();
			}


			jsonListAlarms.put(jsonAlarm);
		}


		JSONObject finalDic = new JSONObject();
		try{
			// Meters to rounded centimeters, e.g. 1.80 gives 180.
			finalDic.put("height",(int) Math.round(user.heightMeters() * 100.0));
			finalDic.put("weight", (float) user.weightKg());
			finalDic.put("gender", gender);
			// Birth date formatted as yyyy-MM-dd from the same seconds value.
			finalDic.put("birthdate", String.valueOf(sdf.format(user.birthDate()*1000L)));
			finalDic.put("alarms", jsonListAlarms);
			finalDic.put("settings", jsonSettings);


		}catch (JSONException e){
			e.printStackTrace();
		}
		try {

			// toString(4) can throw JSONException, which is why the log and the task start share
			// this try block.
			Log.i("cloudBackup", "ScreenNewEmpty save_dic: " +finalDic.toString(4));


			SaveProfileTask getRandTask = new SaveProfileTask(finalDic);
			// execute runs doInBackground off the main thread; no onPostExecute is overridden, so
			// the returned string goes unused here.
			getRandTask.execute();


		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uploads the given profile JSON with an authenticated PUT; it ignores the execute parameters.
	 */
	public static class SaveProfileTask extends AsyncTask<String, Void, String>
	{

		JSONObject json_save;

		public SaveProfileTask(JSONObject profil)
		{
			json_save = profil;
		}

		@Override
		protected String doInBackground(String... url) {

			try {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( AppContext.getContext() );
				// The access token comes from default shared preferences; when it is absent the
				// header is just "Bearer ".
				String user_access_token = prefs.getString("USER_DEFAULTS_USER_ACCESS_TOKEN_KEY", "");

				// The target address is passed through AppConfig.cloudUrl before use.
				URL url_profil = new URL(AppConfig.cloudUrl("https://profile-sync.example/api/me"));
				HttpURLConnection connect_profil   = (HttpURLConnection) url_profil.openConnection();

				String s_Bearer = "Bearer " + user_access_token;

				// Connecting and reading each give up after 15 seconds.
				connect_profil.setReadTimeout(15000);
				connect_profil.setConnectTimeout(15000);
				connect_profil.setRequestMethod("PUT");
				connect_profil.setRequestProperty("Content-Type", "application/json;charset=UTF-8");


				connect_profil.setRequestProperty("Authorization", s_Bearer);
				connect_profil.setDoInput(true);
				connect_profil.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(connect_profil.getOutputStream());
				wr.writeBytes(json_save.toString());
				wr.flush();
				wr.close();

				// Reading the response code completes the request and waits for the server's
				// status.
				int responseCode = connect_profil.getResponseCode();


				Log.d("cloudBackup", "ScreenNewEmpty save_user_profil_to_the_cloud, responseCode: " +String.valueOf(responseCode));
				// Only 204 counts as success and returns "204"; any other code returns "false : "
				// plus the code, e.g. "false : 401".
				if(responseCode == 204){ //Save Success...
					Log.d("cloudBackup", "ScreenNewEmpty save_user_profil_to_the_cloud, User profil SUCCESS SAVE");
					return String.valueOf(responseCode);
				}

				else{

					Log.d("cloudBackup", "ScreenNewEmpty save_user_profil_to_the_cloud, User profil ERROR SAVE");
					return new String("false : "+responseCode);

				}

			}
			catch(Exception e){
				return new String("Exception: " + e.getMessage());
			}

		}
	}





}
