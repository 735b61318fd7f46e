/*
 * Builds a month calendar whose day cells show each day's step progress against the goal and the
 * kind of that day's last workout, and opens a steps screen for a tapped day. onCreateView creates
 * the Caldroid child fragment, starts LoadActivityDataTask and wires a listener. The task walks
 * the database one day at a time, from today back to the oldest recorded day, on a background
 * thread. onPostExecute then hands the calendar three lists through its extra-data map under
 * dates, values and workouts, which CustomCaldroidAdapter reads. A progress dialog kept in a field
 * is shown while the task runs and is dismissed when it finishes or the fragment is destroyed.
 */
package com.valvator.applications.chronometer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.ActivitySummary2;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.TextRange;
import com.telnonex.band.DataFormat.TimeMode;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class ActivityCalendarFragment extends BaseScreen implements BandEventListener {

  private View root;

  /**
   * Progress dialog opened by the loading task; kept here so dismissDialog can close it from
   * onPostExecute or from onDestroy.
   */
  private AlertDialog dialog;


  // Calendar
  private CaldroidFragment caldroidFragment;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.screen_activity_calendar, container, false);
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");

    // CALENDAR
    // Setup caldroid fragment
    caldroidFragment = new CustomCaldroidFragment();
    // After a configuration change the calendar restores its saved month and selection; otherwise
    // it opens on the current month.
    if (savedInstanceState != null) {
      caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
    } else {
      Bundle args = new Bundle();
      Calendar cal = Calendar.getInstance();
      // Calendar.MONTH counts from 0, so add 1 to pass a month numbered 1 to 12.
      args.putInt("month", cal.get(Calendar.MONTH) + 1);
      args.putInt("year", cal.get(Calendar.YEAR));
      args.putBoolean("enableSwipe", true);
      args.putBoolean("sixWeeksInCalendar", true);
      caldroidFragment.setArguments(args);
    }
    // The data load starts before the child fragment is attached; its results reach the calendar
    // only in onPostExecute.
    setCustomResourceForDates();

    // Attach to the activity
    FragmentTransaction t = getChildFragmentManager().beginTransaction();
    t.add(R.id.calendar1, caldroidFragment);
    t.commit();

    //The Listener
    final CaldroidListener listener = new CaldroidListener() {
      @Override
      public void onSelectDate(Date date, View view) {
        // Whole days between now and the tapped date, truncated; e.g. a date of yesterday 00:00
        // tapped at 15:00 today gives 39 h / 24 = 1.
        long diff = (Calendar.getInstance().getTimeInMillis() - date.getTime()) / (24 * 60 * 60 * 1000);

        StepsFragment f= new StepsFragment();
        Bundle bundle = new Bundle();
        // StepsFragment receives the day offset back from today under Day; it goes on the back
        // stack so Back returns to the calendar.
        bundle.putInt("Day", (int) diff);
        f.setArguments(bundle);
        FragmentTransaction ft = getLatchedActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, f);
        ft.addToBackStack(null);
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

    caldroidFragment.setCaldroidListener(listener);
    return root;
  }

  private void setCustomResourceForDates() {
    if (caldroidFragment != null) {

      new LoadActivityDataTask().execute("Executed");

    }
  }

  /**
   * Fields are filled in doInBackground and read in onPostExecute, which runs afterwards on the UI
   * thread; dateList, myListTimestamp and valueList grow together, one entry per day that passes
   * the threshold.
   */
  class LoadActivityDataTask extends AsyncTask<String, Void, String> {

    long diff;
    ArrayList<Date> dateList;
    ArrayList<Long> myListTimestamp;
    ArrayList<Double> valueList;
    ArrayList<ActivitySummary[]> workoutList;
    @Override
    protected void onPreExecute() {
        AlertDialog.Builder builder = newDialogBuilder().setTitle(R.string.loading);
        View content = View.inflate(getLatchedActivity(), R.layout.dialog_progress, null);
        dialog = builder.setView(content).show();
      super.onPreExecute();
    }
    @Override
    protected String doInBackground(String... strings) {

      dateList = new ArrayList<>();
      myListTimestamp = new ArrayList<>();
      valueList = new ArrayList<>();
      workoutList = new ArrayList<>();

      Calendar today = Calendar.getInstance();
      CalendarDate oldest = new CalendarDate();
      Database.database().oldestActivityDate(oldest, TimeMode.HOST_LOCAL);
      Date oldestDate = ChronometerUnitsAndDates.toDate(oldest);
      // Whole days from the oldest recorded day to now; the loop visits diff + 1 days, e.g. an
      // oldest day three days ago gives four days including today.
      diff = (today.getTimeInMillis() - oldestDate.getTime()) / (24 * 60 * 60 * 1000);

      today.add(Calendar.DAY_OF_YEAR, 0);
      Database device = Database.database();
      final HashMap<String, Object> myExtraData = (HashMap<String, Object>) caldroidFragment.getExtraData();
      // walk back one day at a time from today to the oldest recorded day
      for (int i = 0; i < diff + 1; i++) {

        CalendarDate d = ChronometerUnitsAndDates.toABDate(today);
        Date d1 = ChronometerUnitsAndDates.toDate(d);

        ActivitySummary2 summary = device.activitySummaryForDates(d, d, TimeMode.BAND_LOCAL);
        //Step percentage - Calculations
        double currentPercentage = summary.totalSteps() * 1000 / device.userConfig().goal().completedThreshold();

        // Progress is in tenths of a percent of the goal threshold: 5000 steps against a 10000
        // threshold gives 500, which the adapter shows as 50 %. Days at or below 10 (1 %) are left
        // out of every list.
        if(currentPercentage > 10){
          dateList.add(d1);
          // dateList holds this same Date object, so zeroing the time also changes its entry; the
          // stored key is local midnight in seconds, the same key CustomCaldroidAdapter builds for
          // each cell.
          d1.setSeconds(0);
          d1.setMinutes(0);
          d1.setHours(0);
          myListTimestamp.add((d1.getTime() / 1000));
          valueList.add(currentPercentage);


          //Workouts - Calculations
          TextRange workoutIndex = new TextRange();
          // The workouts list is appended to only when the database reports recordings, so it can
          // stay empty while the date lists are not; the adapter checks for that.
          workoutIndex.length = Database.database().workoutRecordingCount();
          if (workoutIndex.length > 0) {
            ActivitySummary[] workouts = Database.database().workoutRecordingsForRange(workoutIndex);
            // Keeps the recordings that started within this day's summary window.
            ActivitySummary[] activitysummary = getWorkoutsForTimePeriod(workouts, summary.startDateGMT(), summary.endDateGMT() - summary.startDateGMT());

            workoutList.add(activitysummary);
          }
        }
        today.add(Calendar.DATE, -1);
      }
      return "Executed";
    }


    @Override
    protected void onPostExecute(String result) {
      final HashMap<String, Object> myExtraData = (HashMap<String, Object>) caldroidFragment.getExtraData();
      for (int i = 0; i < diff + 1; i++) {
        try {
          caldroidFragment.setSelectedDate(dateList.get(i));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // These are the keys CustomCaldroidAdapter reads; refreshView redraws the grid with them.
      myExtraData.put("dates",myListTimestamp);
      myExtraData.put("values",valueList);
      myExtraData.put("workouts",workoutList);
      caldroidFragment.setExtraData(myExtraData);
      caldroidFragment.refreshView();
      dismissDialog();
      super.onPostExecute(result);
    }
  }


  /**
   * Keeps the activities whose start lies in [start, start + duration], both ends included, in
   * input order; e.g. start 1000 and duration 500 keep starts 1000 through 1500. An empty input
   * gives an empty array.
   */
  private ActivitySummary[] getWorkoutsForTimePeriod(ActivitySummary[] activities, int start, int duration)
  {
    ArrayList<ActivitySummary> workoutsForTimePeriod = new ArrayList<ActivitySummary>();

    for (int i = 0; i < activities.length; i++)
    {
      ActivitySummary sum = activities[i];
      if(sum.startDateGMT() >= start && sum.startDateGMT() <= start + duration){
        workoutsForTimePeriod.add(sum);
      }
    }

    return workoutsForTimePeriod.toArray(new ActivitySummary[workoutsForTimePeriod.size()]);
  }

  private void dismissDialog()
  {
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
  }
  @Override
  public void onResume() {
    setTitle(getString(R.string.activity_calendar));
    super.onResume();
  }

  @Override
  public void onDestroy() {
    dismissDialog();
    super.onDestroy();
  }
  @Override
  public void bandEvent(BandEvent e) {

  }
}
