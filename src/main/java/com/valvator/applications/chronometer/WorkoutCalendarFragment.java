/*
 * Shows a month calendar, through a CustomCaldroidFragment child, that marks each day from the
 * oldest stored activity to today with its step-goal progress and workouts. Every onResume shows a
 * loading dialog and starts LoadHistoryTask, which walks back one day at a time in the background
 * and fills the list fields. Its onPostExecute selects those dates, stores the lists in the
 * calendar's extra data, redraws, and closes the dialog. Tapping a date opens StepsFragment with
 * the day count from that date to now.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Calendar screen that shows the daily steps goal progress and workouts.
 */

@SuppressLint({ "SimpleDateFormat" })
public class WorkoutCalendarFragment extends BaseScreen implements
        BandEventListener {
	// Created in onCreateView; LoadHistoryTask reads its extra data on both threads, so it has to
	// exist before onResume starts the task.
	private CaldroidFragment caldroidFragment;
	private CaldroidFragment dialogCaldroidFragment;
	private AlertDialog dialog;// loading dialog

	private View root;

	// mylist and mylist2 grow together, one entry per day from today backwards, so an index means
	// the same day in both. mylist3 gets an entry only when any workout recording exists.
	private ArrayList<Date> mylist;
	private ArrayList<Integer> mylist2;
	private ArrayList<ActivitySummary[]> mylist3;

	private String type_Act;
	private ActivitySummary2 recording;
	private Calendar cal;
	private long diff;

	private Boolean isActivityRestarting;
	private boolean undo = false;

	// Gives the dates seven days before and after today a green background and white text; nothing
	// happens while the calendar is null.
	private void setCustomResourceForDates() {
		Calendar cal = Calendar.getInstance();

		// 7 days ago
		cal.add(Calendar.DATE, -7);
		Date blueDate = cal.getTime();

		// 7 days ahead
		cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 7);
		Date greenDate = cal.getTime();

		if (caldroidFragment != null) {
			ColorDrawable blue = new ColorDrawable(Color.GREEN);
			ColorDrawable green = new ColorDrawable(Color.GREEN);
			caldroidFragment.setBackgroundDrawableForDate(blue, blueDate);
			caldroidFragment.setBackgroundDrawableForDate(green, greenDate);
			caldroidFragment.setTextColorForDate(R.color.white, blueDate);
			caldroidFragment.setTextColorForDate(R.color.white, greenDate);
		}
	}

	@Override
	public void onResume() {
		setTitle(getString(R.string.title_workout_history));
		super.onResume();

		// A fresh loading dialog appears on every resume and is dismissed only by onPostExecute of
		// the task started below.
		dialog = newDialogBuilder()
				.setTitle(R.string.historical_data_loading_ellipsis)
				.setView(
						View.inflate(getLatchedActivity(),
								R.layout.dialog_loading_progress, null)).show();

		new LoadHistoryTask().execute("Executed");
	}

	/* Loads the daily goal progress and workouts, then marks them on the calendar. */
	class LoadHistoryTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			mylist = new ArrayList<Date>(); // 날짜
			mylist2 = new ArrayList<Integer>(); // 달성 %
			mylist3 = new ArrayList<ActivitySummary[]>(); // 운동내역

			// cal starts at the current moment and moves back one day per iteration of the loop
			// below.
			cal = Calendar.getInstance();

			DataFormat.CalendarDate recDate = new DataFormat.CalendarDate();
			Database.database().oldestActivityDate(recDate,
					DataFormat.TimeMode.HOST_LOCAL);
			// The day count below is whole days from this date to now, cut down by integer
			// division; 2.6 days gives diff 2, so the loop runs three times, today included.
			Date date_start = ChronometerUnitsAndDates.toDate(recDate);
			Log.d("CC", "date_start : " + date_start);
			Log.d("CC", "date_end : " + cal.getTime());

			// 몇일 지났는지
			diff = (cal.getTimeInMillis() - date_start.getTime())
					/ (1000 * 60 * 60 * 24);
			Log.d("CC", "diff : " + diff);

			cal.add(Calendar.DAY_OF_YEAR, 0);// today

			// Walk back one day at a time from today to the oldest date
			Database db = Database.database();

			HashMap<String, Object> extraData = (HashMap<String, Object>) caldroidFragment
					.getExtraData();

			// diff + 1
			for (int i = 0; i < diff + 1; i++) {
				// Each iteration asks for a one-day summary, using the same date for both ends in
				// band-local time.
				DataFormat.CalendarDate abday = ChronometerUnitsAndDates
						.toABDate(cal);
				Date fromDate = ChronometerUnitsAndDates.toDate(abday);

				ActivitySummary2 act = db.activitySummaryForDates(abday, abday,
						DataFormat.TimeMode.BAND_LOCAL);
				int totalSteps = act.totalSteps();
				// The goal is reread for every day. Progress is a truncated integer percentage,
				// e.g. 7450 steps against 10000 gives 74, and it exceeds 100 once the goal is
				// passed.
				int stepGoal = db.userConfig().goal().completedThreshold();

				// 달성 %
				int progress = totalSteps * 100 / stepGoal;

				Log.d("CC", "FROMFROM " + fromDate);
				Log.d("CC", "steps " + totalSteps);

				mylist.add(fromDate);
				mylist2.add(progress);// 달성도 저장

				DataFormat.TextRange tr = new DataFormat.TextRange();
				// Every workout recording is loaded again on each day and then filtered down to
				// that day's window.
				tr.length = Database.database().workoutRecordingCount();

				if (tr.length > 0) {
					ActivitySummary[] actArray = Database.database()
							.workoutRecordingsForRange(tr);
					// The window runs from the summary's GMT start for its length, with both ends
					// inclusive in getWorkoutsForTimePeriod.
					ActivitySummary[] wrkoutRecs = getWorkoutsForTimePeriod(
							actArray, act.startDateGMT(), act.endDateGMT()
									- act.startDateGMT());

					Log.i("Activity",
							"There are " + wrkoutRecs.length
									+ " workouts for period "
									+ act.startDateGMT() + " to "
									+ act.endDateGMT());

					mylist3.add(wrkoutRecs);
				}

				// Steps back one calendar day for the next pass.
				cal.add(Calendar.DATE, -1);
			}

			return "Executed";

		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("CC", "ENTER onPostExecute");

			HashMap<String, Object> extraData = (HashMap<String, Object>) caldroidFragment
					.getExtraData();

			// 데이터를 셋한다.

			for (int i = 0; i < diff + 1; i++) {
				// Each collected date is marked as selected; a failure on one date is printed and
				// the loop continues.
				try {
					caldroidFragment.setSelectedDate(mylist.get(i));
					Log.d("CC", "FROMFROM2 " + mylist.get(i));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The extra data is stored before refreshView so the redraw sees the new lists.
			// Under the keys and in the units that CustomCaldroidAdapter reads: midnight in seconds,
			// tenths of a percent of the goal.
			ArrayList<Long> dates = new ArrayList<Long>();
			ArrayList<Double> values = new ArrayList<Double>();
			for (int i = 0; i < mylist.size(); i++) {
				dates.add(mylist.get(i).getTime() / 1000);
				// For example, progress 74 is stored as 740.0.
				values.add(mylist2.get(i) * 10.0);
			}
			extraData.put("dates", dates);
			extraData.put("values", values);
			extraData.put("workouts", mylist3);

			caldroidFragment.setExtraData(extraData);
			caldroidFragment.refreshView();

			// dismiss the dialog
			dialog.dismiss();

			super.onPostExecute(result);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 달력 만들기
		root = inflater.inflate(R.layout.fragment_calendar_workouts, container,
				false);

		final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

		// Setup Caldroid
		caldroidFragment = new CaldroidFragment();

		// Setup Caldroid
		caldroidFragment = new CustomCaldroidFragment();

		// On re-creation the calendar restores its own state from this key. Otherwise it opens on
		// the current month, with one added because Calendar.MONTH counts from zero.
		if (savedInstanceState != null) {
			caldroidFragment.restoreStatesFromKey(savedInstanceState,
					"CALDROID_SAVED_STATE");
		} else {
			Bundle args = new Bundle();
			Calendar cal = Calendar.getInstance();
			args.putInt("month", cal.get(Calendar.MONTH) + 1);
			args.putInt("year", cal.get(Calendar.YEAR));
			args.putBoolean("enableSwipe", true);
			args.putBoolean("sixWeeksInCalendar", true);

			caldroidFragment.setArguments(args);
		}

		// Attach to this fragment
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		// Added as a child fragment into calendarView1 of this layout.
		t.add(R.id.calendarView1, caldroidFragment);
		t.commit();

		final CaldroidListener listener = new CaldroidListener() {
			@Override
			public void onSelectDate(Date date, View view) {
				Calendar c1 = Calendar.getInstance(); // today

				// Whole days from the tapped date to now, truncated; at 15:00, today's midnight
				// gives 0 and yesterday's midnight gives 1.
				long diff = (c1.getTimeInMillis() - date.getTime())
						/ (1000 * 60 * 60 * 24);

				Log.d("CC", "diff : " + diff);

				// Open the steps screen for the selected day
				Fragment fragment = new StepsFragment();
				Bundle args = new Bundle();
				// The day count is passed as an int under the key "Day".
				args.putInt("Day", (int) diff);
				fragment.setArguments(args);

				FragmentTransaction ft = getLatchedActivity()
						.getSupportFragmentManager().beginTransaction();
				// Added over the container and pushed on the back stack, so Back returns to this
				// calendar.
				ft.add(R.id.container, fragment);
				ft.addToBackStack((String) null);
				ft.commit();
			}

			@Override
			public void onChangeMonth(int month, int year) {
				String text = "month: " + month + " year: " + year;
			}

			@Override
			public void onLongClickDate(Date date, View view) {
			}

			@Override
			public void onCaldroidViewCreated() {
				caldroidFragment.getLeftArrowButton();
			}
		};

		// Setup listener
		caldroidFragment.setCaldroidListener(listener);

		return root;
	}

	// Keeps workouts whose GMT start lies between targetDayStartDateGMT and that plus
	// periodLength, both ends inclusive, in input order. For example, start 1000 and length 86399
	// keep starts from 1000 to 87399.
	private ActivitySummary[] getWorkoutsForTimePeriod(
			ActivitySummary[] workouts, int targetDayStartDateGMT, int periodLength) {
		ArrayList<ActivitySummary> returnWorkouts = new ArrayList<ActivitySummary>();

		for (int j = 0; j < workouts.length; j++) {
			ActivitySummary w = workouts[j];

			if ((w.startDateGMT() >= targetDayStartDateGMT)
					&& (w.startDateGMT() <= targetDayStartDateGMT + periodLength)) {
				returnWorkouts.add(w);
			}
		}
		return returnWorkouts.toArray(new ActivitySummary[returnWorkouts.size()]);
	}

	@Override
	public void bandEvent(BandEvent event) {
	}
}
