/*
 * The main activity: on a fresh start it fills the status, bottom-bar and content containers, and
 * showScreen stacks further screens in frame_container on the back stack. Back presses and
 * permission results are routed to the screen that BaseScreen reports as current. The nested
 * AsyncTasks handle cloud backup and Google Fit writes. The backup tasks chain through
 * onPostExecute, so starting FetchAccessTokenTask runs token, profile, profile upload and data
 * upload strictly in that order. The Fit tasks read today's totals from the band Database and
 * write through the static mFitnessClient, which must be connected before they run.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.SleepSummary;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The main hub: status bar, home pages and bottom tab bar, with the screens they open stacked in
 * the content containers of activity_main. MainDemo is its demo twin, with the demo status and
 * bottom bars.
 */
public class Main extends ActivityBase {

	/**
	 * Static copies are overwritten by each new instance in onCreate.
	 */
	public static String packageName;
	/**
	 * Read by code without an activity reference; they hold whatever the latest onCreate set.
	 */
	public static String appName;

	/**
	 * Built by GoogleFitFragment once Fit access is granted; the Fit sync tasks write through it.
	 */
	public static GoogleApiClient mFitnessClient;

	/**
	 * Must match the request code used when ScreenNotificationANCS asks for the permission, or its
	 * answer is not forwarded.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS_IN_SCREENNOTIFICATIONANCS = 2;

	private View connectPopupContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// layout uses it.
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		packageName = getPackageName();
		appName = getString(R.string.app_name);

		setContentView(R.layout.activity_main);

		FragmentManager fm = getSupportFragmentManager();
		// Initial fragments are added only on a fresh start; a restored activity keeps its own.
		if (savedInstanceState == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_status_bar, new WatchStatusFragment());
			ft.add(R.id.fragment_bottom_nav, new BottomBarFragment());
			ft.add(R.id.fragment_container, new HomePagerFragment());
			ft.commit();
		}

		connectPopupContainer = findViewById(R.id.connect_popup_container);
		// The connect popup starts hidden on every creation, including after a restore.
		connectPopupContainer.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		BaseScreen currentScreen = BaseScreen.getCurrentScreen();
		// With no current screen, back behaves normally; otherwise the screen may refuse it.
		if (currentScreen == null || currentScreen.shouldGoBack())
			super.onBackPressed();
	}

	public void showScreen(BaseScreen screen, Bundle bundle, String tag) {
		if (bundle != null) {
			// With a null bundle the screen keeps whatever arguments it already had.
			screen.setArguments(bundle);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The screen is added on top rather than replacing the others, and
		// WatchHelper.hideHiddenFragments works on the same transaction so that the commit applies
		// both the add and the hide.
		fragmentTransaction.add(R.id.frame_container, screen);
		WatchHelper.hideHiddenFragments(fragmentManager, fragmentTransaction, R.id.frame_container);
		// The tag names the back-stack entry, so a single Back press removes this screen again.
		fragmentTransaction.addToBackStack(tag);
		fragmentTransaction.commit();
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus();
		// Without a focused view there is no window token to close the keyboard with, so nothing
		// happens.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public void showNeedsSyncToast() {
		Toast.makeText(this, R.string.message_needs_sync, Toast.LENGTH_LONG).show();
	}

	/**
	 * ScreenNotificationANCS asks the activity for READ_PHONE_STATE, so the answer is handed back to
	 * the screen that asked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passed on only while a current screen exists; other request codes stop at the activity.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS_IN_SCREENNOTIFICATIONANCS && BaseScreen.getCurrentScreen() != null) {
			BaseScreen.getCurrentScreen().onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Cloud backup chain, started after a good sync: app token, then the user profile, then the
	 * profile upload, then the data backup.
	 */
	public static class FetchAccessTokenTask extends UserDataBackup.AccessTokenFetcher {
		@Override
		protected void onPostExecute(final String res) {
			// The result is ignored, so the chain continues even when the token fetch returns
			// nothing useful.
			new GetUserDataTask().execute("");
		}
	}

	public static class GetUserDataTask extends UserDataBackup.UserProfileFetcher {
		@Override
		protected void onPostExecute(final String res) {
			new SaveUserProfileTask().execute("");
		}
	}

	public static class SaveUserProfileTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Runs off the main thread; only after it returns does onPostExecute start the upload
			// step.
			UserDataBackup.create_user_data();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			new CloudBackupTask().execute("");
		}
	}

	public static class CloudBackupTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			ServerSyncManager.getInstance().triggerUpload();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ChronometerApplication.getApplication());
			// The timestamp is written after triggerUpload returns, and commit() is synchronous,
			// which is fine on this background thread.
			prefs.edit().putLong("lastcloudsync", System.currentTimeMillis()).commit();
			return null;
		}
	}

	/**
	 * Local midnight of the current day in epoch milliseconds, so a call at 14:30 returns today at
	 * 00:00:00.000.
	 */
	private static long startOfToday() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Writes today's steps to Google Fit. Params: package name, app name.
	 */
	public static class FitActivitySyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so one is added to get the month number 1 to 12 that
			// the query takes.
			int steps = Database.database().activitySummaryForYearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH), DataFormat.TimeMode.HOST_LOCAL).totalSteps();
			DataSource source = new DataSource.Builder().setAppPackageName(params[0])
					.setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName(params[1] + " - steps")
					.setType(DataSource.TYPE_RAW).build();
			DataSet dataSet = DataSet.create(source);
			// One data point spans midnight to now and carries the day's whole step total as a
			// single delta.
			DataPoint point = dataSet.createDataPoint()
					.setTimeInterval(startOfToday(), System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			point.getValue(Field.FIELD_STEPS).setInt(steps);
			dataSet.add(point);
			Log.d("googleFit", "inserting steps: " + steps);
			// Blocks for at most one minute, and the returned status is not checked.
			Fitness.HistoryApi.insertData(mFitnessClient, dataSet).await(1, TimeUnit.MINUTES);
			return null;
		}
	}

	/**
	 * Writes today's sleep to Google Fit as one sleep session. Params: package name, app name.
	 */
	public static class SleepSyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Calendar cal = Calendar.getInstance();
			SleepSummary sleep = Database.database().sleepSummaryForYearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH), DataFormat.TimeMode.HOST_LOCAL, DataFormat.NapInclusion.YES);
			// A day with no sleep recordings writes nothing to Fit.
			if (sleep.numberSleepRecordings() == 0) {
				return null;
			}
			Session session = new Session.Builder().setName(params[1] + " - sleep")
					.setIdentifier(params[0] + ".sleep." + sleep.startDateGMT())
					.setActivity(FitnessActivities.SLEEP)
					.setStartTime(sleep.startDateGMT(), TimeUnit.SECONDS)
					.setEndTime(sleep.endDateGMT(), TimeUnit.SECONDS).build();
			SessionInsertRequest request = new SessionInsertRequest.Builder().setSession(session).build();
			Log.d("googleFit", "inserting sleep: " + sleep.totalSleepTimeSecs() + " s");
			Fitness.SessionsApi.insertSession(mFitnessClient, request).await(1, TimeUnit.MINUTES);
			return null;
		}
	}
}
