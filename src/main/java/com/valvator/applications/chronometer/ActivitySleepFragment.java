/*
 * Shows averaged activity or sleep statistics on four cards, each with its own chart, for the
 * current week, month or year, plus a coach stat card and a coach tip card. A type radio group
 * picks activity or sleep, and two period groups, only one of them visible at a time, pick the
 * range. Every checked change and every resume rebuilds all charts through updateAllKyriakos,
 * which rolls up database summaries into day or month buckets. The visibility of the activity
 * period picker doubles as the mode flag that the chart touch listeners and returnTime read. Coach
 * items are fetched on background threads and land in onTipReady, while band sync events and new
 * data post a refresh onto the UI thread.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.telnonex.band.DataFormat.ActivitySummary;
import com.telnonex.band.DataFormat.CalendarDate;
import com.telnonex.band.DataFormat.NapInclusion;
import com.telnonex.band.DataFormat.SleepSummary;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Activity and sleep statistics screen.
 */

public class ActivitySleepFragment extends TipScreen implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, BandEventListener {

	//Stats progress card
	private TextView textAvgStepsOrBedtime;

	/**
	 * The four textAvg views show the period averages written at the end of updateAllKyriakos. In
	 * activity mode they read steps, km, active time and kcal; in sleep mode they read bed time,
	 * percent of sleep goal, rise time and sleep duration.
	 */
	private TextView textAvgDistanceOrGoal;

	private TextView textAvgActiveTimeOrRiseTime;

	private TextView textAvgCaloriesOrSleepDuration;

	/**
	 * Card background images, set for activity mode in onCreateView and swapped between activity
	 * and sleep assets in onCheckedChanged when the mode flips.
	 */
	private ImageView imageStepsOrBedtime;

	private ImageView imageDistanceOrGoal;

	private ImageView imageActiveTimeOrRiseTime;

	private ImageView imageCaloriesOrSleepDuration;

	/**
	 * Coach widget and insights images; onCheckedChanged swaps both when the mode flips.
	 */
	private ImageView imageDynamicCoach;
	private ImageView imageInsights;

	/**
	 * The values views hold the text for the point or column the user last touched, written by the
	 * four value listeners. They are cleared on every checked change so a selection from the
	 * previous dataset does not stay on screen.
	 */
	private TextView valuesStepsOrBedtime;

	private TextView valuesDistanceOrGoal;

	private TextView valuesActiveTimeOrRiseTime;

	private TextView valuesCaloriesOrSleepDuration;

	/**
	 * Card captions, switched between the activity and sleep string resources when the mode flips.
	 */
	private TextView textStepsOrBedtime;

	private TextView textDistanceOrGoal;

	private TextView textActiveTimeOrRiseTime;

	private TextView textCaloriesOrSleepDuration;

	/**
	 * Filled by onTipReady for move_stat and sleep_stat items.
	 */
	private TextView textStatsTitle;

	private TextView textStatsContent;

	/**
	 * Filled by onTipReady for move_tip and sleep_tip items.
	 */
	private TextView textTipTitle;

	private TextView textTipContent;

	/**
	 * Its checked id decides which summaries updateAllKyriakos loads and which formats it writes
	 * into the average cards.
	 */
	private RadioGroup pickerType;

	/**
	 * Besides holding the activity range, its visibility is what returnTime and the value
	 * listeners read as the activity/sleep flag, so it must stay in step with pickerType.
	 */
	private RadioGroup pickerPeriodActivity;

	/**
	 * Visible only in sleep mode; onCheckedChanged checks its visibility to detect a switch into
	 * activity mode.
	 */
	private RadioGroup pickerPeriodSleep;

	/**
	 * Period buttons. returnTime reads their checked state to pick a label, and onCheckedChanged
	 * copies the selection from one set to the other on a mode switch.
	 */
	private RadioButton radioButtonWeekActivity;

	private RadioButton radioButtonMonthActivity;

	private RadioButton radioButtonYearActivity;

	private RadioButton radioButtonWeekSleep;

	private RadioButton radioButtonMonthSleep;

	private RadioButton radioButtonYearSleep;

	private RadioButton radioButtonActivity;

	private RadioButton radioButtonSleep;

	/**
	 * Reset to now on create and on every checked change. updateAllKyriakos reads it only to get
	 * the number of days in the month; the buckets themselves start from Calendar.getInstance().
	 */
	private Date current;

	/**
	 * Passed to every sleep rollup so nap sleep is counted in the summaries.
	 */
	private final NapInclusion NAP_INCLUDE = NapInclusion.YES;

	// Charts for Activity and Sleep, weekly, monthly and yearly.

	private LineChartView chartActiveTimeOrRiseTime;

	/**
	 * Two line charts (steps or bed time, active time or rise time) and two column charts
	 * (distance or goal, calories or sleep duration).
	 */
	private ColumnChartView chartDistanceOrGoal;

	private LineChartView chartStepsOrBedtime;

	private ColumnChartView chartCaloriesOrSleepDuration;

	/**
	 * Chart data objects, rebuilt from scratch on every updateAllKyriakos call and handed to their
	 * chart.
	 */
	private LineChartData dataActiveTimeOrRiseTime;

	private ColumnChartData dataDistanceOrGoal;

	private LineChartData dataStepsOrBedtime;

	private ColumnChartData dataCaloriesOrSleepDuration;

	/**
	 * Kept so onPause can clear the touch listener on its root view.
	 */
	private View root;

	/**
	 * param1 is not stored and no arguments are set here. onCreateView reads the optional "type" argument ("move" or "sleep"),
	 * set through setArguments before the view is created.
	 */
	public static ActivitySleepFragment newInstance(String param1) {
		return new ActivitySleepFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment's container attaches the returned view.
		root = inflater.inflate(R.layout.fragment_activitysleep2, container, false);
		// When the application is not initialised, the bare view is returned with no lookups. All
		// view fields stay null, which is why updateAllKyriakos returns early on a null
		// pickerType.
		if (!ChronometerApplication.getApplication().initted())
			return root;

		// Listeners are attached to all three groups before any button is checked below, so the
		// programmatic checks further down also run onCheckedChanged.
		pickerType = (RadioGroup) root.findViewById(R.id.pickerType);
		pickerType.setOnCheckedChangeListener(this);
		radioButtonActivity = (RadioButton) root.findViewById(R.id.radioButtonActivity);
		radioButtonSleep = (RadioButton) root.findViewById(R.id.radioButtonSleep);
		pickerPeriodActivity = (RadioGroup) root.findViewById(R.id.pickerPeriodActivity);
		pickerPeriodActivity.setOnCheckedChangeListener(this);
		pickerPeriodSleep = (RadioGroup) root.findViewById(R.id.pickerPeriodSleep);
		pickerPeriodSleep.setOnCheckedChangeListener(this);
		radioButtonWeekActivity = (RadioButton) root.findViewById(R.id.radioButtonWeekActivity);
		radioButtonMonthActivity = (RadioButton) root.findViewById(R.id.radioButtonMonthActivity);
		radioButtonYearActivity = (RadioButton) root.findViewById(R.id.radioButtonYearActivity);
		radioButtonWeekSleep = (RadioButton) root.findViewById(R.id.radioButtonWeekSleep);
		radioButtonMonthSleep = (RadioButton) root.findViewById(R.id.radioButtonMonthSleep);
		radioButtonYearSleep = (RadioButton) root.findViewById(R.id.radioButtonYearSleep);
		chartStepsOrBedtime = (LineChartView) root.findViewById(R.id.chartStepsOrBedtime);
		chartCaloriesOrSleepDuration = (ColumnChartView) root.findViewById(R.id.chartCaloriesOrSleepDuration);
		chartActiveTimeOrRiseTime = (LineChartView) root.findViewById(R.id.chartActiveTimeOrRiseTime);
		chartDistanceOrGoal = (ColumnChartView) root.findViewById(R.id.chartDistanceOrGoal);
		valuesStepsOrBedtime = (TextView) root.findViewById(R.id.valuesStepsOrBedtime);
		valuesCaloriesOrSleepDuration = (TextView) root.findViewById(R.id.valuesCaloriesOrSleepDuration);
		valuesActiveTimeOrRiseTime = (TextView) root.findViewById(R.id.valuesActiveTimeOrRiseTime);
		valuesDistanceOrGoal = (TextView) root.findViewById(R.id.valuesDistanceOrGoal);
		imageDynamicCoach = (ImageView) root.findViewById(R.id.imageDynamicCoach);
		imageInsights = (ImageView) root.findViewById(R.id.imageInsights);
		imageStepsOrBedtime = (ImageView) root.findViewById(R.id.imageStepsOrBedtime);
		imageCaloriesOrSleepDuration = (ImageView) root.findViewById(R.id.imageCaloriesOrSleepDuration);
		imageActiveTimeOrRiseTime = (ImageView) root.findViewById(R.id.imageActiveTimeOrRiseTime);
		imageDistanceOrGoal = (ImageView) root.findViewById(R.id.imageDistanceOrGoal);
		textStepsOrBedtime = (TextView) root.findViewById(R.id.textStepsOrBedtime);
		textCaloriesOrSleepDuration = (TextView) root.findViewById(R.id.textCaloriesOrSleepDuration);
		textActiveTimeOrRiseTime = (TextView) root.findViewById(R.id.textActiveTimeOrRiseTime);
		textDistanceOrGoal = (TextView) root.findViewById(R.id.textDistanceOrGoal);
		textStatsTitle = (TextView) root.findViewById(R.id.textStatsTitle);
		textStatsContent = (TextView) root.findViewById(R.id.textStatsContent);
		textTipTitle = (TextView) root.findViewById(R.id.textTipTitle);
		textTipContent = (TextView) root.findViewById(R.id.textTipContent);
		textAvgStepsOrBedtime = (TextView) root.findViewById(R.id.textAvgStepsOrBedtime);
		textAvgCaloriesOrSleepDuration = (TextView) root.findViewById(R.id.textAvgCaloriesOrSleepDuration);
		textAvgActiveTimeOrRiseTime = (TextView) root.findViewById(R.id.textAvgActiveTimeOrRiseTime);
		textAvgDistanceOrGoal = (TextView) root.findViewById(R.id.textAvgDistanceOrGoal);
		// Zoom is off on all four charts; the visible range is set by updateAllKyriakos instead.
		chartStepsOrBedtime.setZoomEnabled(false);
		chartCaloriesOrSleepDuration.setZoomEnabled(false);
		chartActiveTimeOrRiseTime.setZoomEnabled(false);
		chartDistanceOrGoal.setZoomEnabled(false);

		// Only the month length of this date is used when the month range is drawn.
		current = new Date();

		if ("newFc".equals("alpinerX")) {

			imageDynamicCoach.setBackgroundResource(R.drawable.activity_tracker_widget_alt);
			imageStepsOrBedtime.setBackgroundResource(R.drawable.goal_progress_card_walk_alt);
			imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.goal_progress_card_calories_alt);
			imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.goal_progress_card_activetime_alt);
			imageDistanceOrGoal.setBackgroundResource(R.drawable.goal_progress_card_distance);

		} else if ("newFc".equals("newFc")) {

			// Activity-mode card backgrounds; onCheckedChanged sets the same set again when
			// switching back from sleep.
			imageDynamicCoach.setBackgroundResource(R.drawable.activity_tracker_widget_main);
			imageStepsOrBedtime.setBackgroundResource(R.drawable.goal_progress_card_walk_main);
			imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.goal_progress_card_calories_main);
			imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.goal_progress_card_activetime_main);
			imageDistanceOrGoal.setBackgroundResource(R.drawable.goal_progress_card_weekly_main);
		}

		// Case for using Activity or sleep screen.
		String type = getArguments() != null ? getArguments().getString("type", "") : "";
		// A missing or unknown type leaves the checked state as inflated. When checking a button
		// here changes the selection, onCheckedChanged runs, swapping pickers, captions and assets
		// and loading the charts.
		if (type.equals("move")) {
			radioButtonActivity.setChecked(true);
		} else if (type.equals("sleep")) {
			radioButtonSleep.setChecked(true);
		}

		// Each coach item is fetched on its own thread, so the fetch runs off the UI thread. An
		// exception is only printed and leaves the card text as it was; results come back through
		// onTipReady.
		if (type.equals("move")) {
			new Thread() {
				public void run() {
					try {
						fetchCoachItem(TipType.move_stat, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			new Thread() {
				public void run() {
					try {
						fetchCoachItem(TipType.move_tip, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else if (type.equals("sleep")) {
			new Thread() {
				public void run() {
					try {
						fetchCoachItem(TipType.sleep_stat, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			new Thread() {
				public void run() {
					try {
						fetchCoachItem(TipType.sleep_tip, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		return root;
	}

	@Override
	public void onTipReady(TipType type, String title, String content, String... extras) {
		// Stat types fill the stats card and tip types fill the tip card. The extras are ignored,
		// and any other type changes nothing.
		if (type == TipType.sleep_stat) {
			textStatsTitle.setText(title);
			textStatsContent.setText(content);
		} else if (type == TipType.sleep_tip) {
			textTipTitle.setText(title);
			textTipContent.setText(content);
		} else if (type == TipType.move_stat) {
			textStatsTitle.setText(title);
			textStatsContent.setText(content);
		} else if (type == TipType.move_tip) {
			textTipTitle.setText(title);
			textTipContent.setText(content);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so band events arrive only while the screen is
		// resumed.
		BandEventDispatcher.addBandEventListener(this);

		// check if the parent is pager then don't set title.
		String className = getView().getParent().getClass().getName();
		// getView() is non-null here because onCreateView always returns root.
		Log.i("XXClassName", className);
		// The title is set only when the view's direct parent is not a support-library ViewPager,
		// compared by class name.
		if (!className.equals("android.support.v4.view.ViewPager")) {
			setTitle(getString(R.string.activity_sleep_fragment_title));
		}
		// Charts are rebuilt on each resume so data stored while paused is shown.
		updateAllKyriakos();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears any touch listener on the window's root view.
		root.getRootView().setOnTouchListener(null);
		BandEventDispatcher.removeBandEventListener(this);
		// Passing false restores the header to the full topbar height.
		changeTopBarSizeForThisScreen(false);
	}

	private void changeTopBarSizeForThisScreen(boolean small) {
		// The header's layout params are cast to RelativeLayout params, so the header must sit in
		// a RelativeLayout or this throws ClassCastException. The small flag picks between the two
		// dimension resources.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLatchedActivity().findViewById(R.id.header_layout).getLayoutParams();
		layoutParams.height = getResources().getDimensionPixelSize(small ? R.dimen.topbar_size_small : R.dimen.topbar_size);
	}

	/**
	 * Updates all the info for the charts
	 * 
	 */
	private void updateAllKyriakos() {
		// Null when onCreateView returned early, so there are no views to fill.
		if (pickerType == null)
			return;
		// "#.#" keeps at most one decimal: 7345.67 becomes "7345.7" and 5.0 becomes "5".
		DecimalFormat decimalFormat = new DecimalFormat("#.#");

		String[] labelsGraph = null;
		ActivitySummary[] arrayActivitySummary;
		SleepSummary[] arraySleepSummary;

		Database db = Database.database();
		// Sleep goal in seconds, used as the divisor for the percent-of-goal values in sleep mode.
		int sleepGoal = db.userConfig().goal().sleepSecs();
		// Used only for getActualMaximum on the month branches.
		Calendar date = Calendar.getInstance();
		date.setTime(current);

		// Get the Activity or Sleep summaries for the selected period
		if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity) {

			// Year range: twelve buckets, one per calendar month of the current year.
			if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radioButtonYearActivity) {
				arrayActivitySummary = new ActivitySummary[12];
				arraySleepSummary = new SleepSummary[12];

				SimpleDateFormat sdf = new SimpleDateFormat("MMM");

				// ac is the inclusive start of each bucket.
				Calendar ac = Calendar.getInstance();
				ac.set(Calendar.HOUR, 0);
				ac.set(Calendar.MINUTE, 0);
				ac.set(Calendar.SECOND, 0);

				Calendar bc = Calendar.getInstance();
				// bc is the exclusive end of each bucket.
				bc.set(Calendar.HOUR_OF_DAY, 23);
				bc.set(Calendar.MINUTE, 59);
				bc.set(Calendar.SECOND, 59);

				// Worked case: bucket 1 starts from ac = 1 Jan plus one month, which is 1 Feb. bc
				// is 1 Feb plus one month, which is 1 Mar, and day 1 is kept. Bucket 11 runs from
				// 1 Dec to 1 Jan of the next year.
				for (int i = 0; i < 12; i++) {
					if (i == 0) {
						// Bucket 0 is 1 January up to, but not including, 1 February. The end
						// calendar is set to 23:59:59 rather than midnight.
						ac.set(Calendar.DAY_OF_YEAR, 1);
						bc.set(Calendar.DAY_OF_YEAR, 32);
					} else {
						// Both calendars advance by one month together, so each bucket's end
						// becomes the next bucket's start.
						ac.add(Calendar.MONTH, 1);
						bc.add(Calendar.MONTH, 1);
						// The end day is the first day of the following month, because the
						// rollup excludes the end date.
						bc.set(Calendar.DAY_OF_MONTH, 1);
					}

					// Each bucket gets a fresh summary filled by the rollup. arraySleepSummary
					// keeps null entries in activity mode; they are never read because size below
					// follows pickerType.
					CalendarDate cda = ChronometerUnitsAndDates.toABDate(ac);
					CalendarDate cdb = ChronometerUnitsAndDates.toABDate(bc);
					arrayActivitySummary[i] = new ActivitySummary();
					db.rollupActivityFromStartDateToEndDateExclusive(cda, cdb, arrayActivitySummary[i]);
				}
				// Month names indexed by bucket, so entry 0 is January.
				labelsGraph = getResources().getStringArray(R.array.months_array);

			} else if (pickerPeriodActivity.getCheckedRadioButtonId() == R.id.radioButtonWeekActivity) {
				// Week range: seven day buckets of the current week.
				arrayActivitySummary = new ActivitySummary[7];
				arraySleepSummary = new SleepSummary[7];

				SimpleDateFormat sdf = new SimpleDateFormat("MMM");

				Calendar ac = Calendar.getInstance();
				ac.set(Calendar.HOUR, 0);
				ac.set(Calendar.MINUTE, 0);
				ac.set(Calendar.SECOND, 0);

				Calendar bc = Calendar.getInstance();
				bc.set(Calendar.HOUR, 0);
				bc.set(Calendar.MINUTE, 0);
				bc.set(Calendar.SECOND, 0);

				for (int i = 0; i < 7; i++) {
					if (i == 0) {
						// Day-of-week 2 is Calendar.MONDAY and 3 is TUESDAY, so bucket 0 is Monday
						// to Tuesday exclusive. Each later bucket shifts both ends by one day,
						// ending with Sunday to the following Monday.
						ac.set(Calendar.DAY_OF_WEEK, 2);
						bc.set(Calendar.DAY_OF_WEEK, 3);
					} else {
						ac.add(Calendar.DAY_OF_WEEK, 1);
						bc.add(Calendar.DAY_OF_WEEK, 1);
					}

					CalendarDate cda = ChronometerUnitsAndDates.toABDate(ac);
					CalendarDate cdb = ChronometerUnitsAndDates.toABDate(bc);
					arrayActivitySummary[i] = new ActivitySummary();
					db.rollupActivityFromStartDateToEndDateExclusive(cda, cdb, arrayActivitySummary[i]);
				}
				// Weekday names indexed by bucket, Monday first, the same order returnTime
				// derives.
				labelsGraph = getResources().getStringArray(R.array.weekdays_array);

			} else {

				// Month range: one bucket per day of current's month, for example 30 for April or
				// 29 for February in a leap year.
				arrayActivitySummary = new ActivitySummary[date.getActualMaximum(Calendar.DAY_OF_MONTH)];
				arraySleepSummary = new SleepSummary[date.getActualMaximum(Calendar.DAY_OF_MONTH)];
				labelsGraph = new String[date.getActualMaximum(Calendar.DAY_OF_MONTH)];

				Calendar ac = Calendar.getInstance();
				ac.set(Calendar.HOUR, 0);
				ac.set(Calendar.MINUTE, 0);
				ac.set(Calendar.SECOND, 0);

				Calendar bc = Calendar.getInstance();
				bc.set(Calendar.HOUR, 0);
				bc.set(Calendar.MINUTE, 0);
				bc.set(Calendar.SECOND, 0);

				for (int i = 0; i < date.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
					if (i == 0) {
						// Bucket i covers day i+1 up to day i+2 exclusive. The last bucket's end
						// rolls over into the first day of the next month.
						ac.set(Calendar.DAY_OF_MONTH, 1);
						bc.set(Calendar.DAY_OF_MONTH, 2);
					} else {
						ac.add(Calendar.DAY_OF_MONTH, 1);
						bc.add(Calendar.DAY_OF_MONTH, 1);
					}

					CalendarDate cda = ChronometerUnitsAndDates.toABDate(ac);
					CalendarDate cdb = ChronometerUnitsAndDates.toABDate(bc);
					arrayActivitySummary[i] = new ActivitySummary();
					db.rollupActivityFromStartDateToEndDateExclusive(cda, cdb, arrayActivitySummary[i]);

					// Labels are "0" to "N-1" here; when the axis is built they are replaced with
					// "1" to "N".
					labelsGraph[i] = Integer.toString(i);
				}

			}
		} else {
			// Sleep mode uses the same bucket layout as activity, with sleep rollups that include
			// naps.
			if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.radioButtonYearSleep) {
				arrayActivitySummary = new ActivitySummary[12];
				arraySleepSummary = new SleepSummary[12];

				SimpleDateFormat sdf = new SimpleDateFormat("MMM");

				Calendar ac = Calendar.getInstance();
				ac.set(Calendar.HOUR, 0);
				ac.set(Calendar.MINUTE, 0);
				ac.set(Calendar.SECOND, 0);

				Calendar bc = Calendar.getInstance();
				bc.set(Calendar.HOUR_OF_DAY, 23);
				bc.set(Calendar.MINUTE, 59);
				bc.set(Calendar.SECOND, 59);

				for (int i = 0; i < 12; i++) {
					if (i == 0) {
						ac.set(Calendar.DAY_OF_YEAR, 1);
						bc.set(Calendar.DAY_OF_YEAR, 32);
					} else {
						ac.add(Calendar.MONTH, 1);
						bc.add(Calendar.MONTH, 1);
						bc.set(Calendar.DAY_OF_MONTH, 1);
					}

					CalendarDate cda = ChronometerUnitsAndDates.toABDate(ac);
					CalendarDate cdb = ChronometerUnitsAndDates.toABDate(bc);
					arraySleepSummary[i] = new SleepSummary();
					db.rollupSleepFromStartDateToEndDateExclusive(cda, cdb, NAP_INCLUDE, arraySleepSummary[i]);
				}
				labelsGraph = getResources().getStringArray(R.array.months_array);

			} else if (pickerPeriodSleep.getCheckedRadioButtonId() == R.id.radioButtonWeekSleep) {
				arrayActivitySummary = new ActivitySummary[7];
				arraySleepSummary = new SleepSummary[7];

				SimpleDateFormat sdf = new SimpleDateFormat("MMM");

				Calendar ac = Calendar.getInstance();
				ac.set(Calendar.HOUR, 0);
				ac.set(Calendar.MINUTE, 0);
				ac.set(Calendar.SECOND, 0);

				Calendar bc = Calendar.getInstance();
				bc.set(Calendar.HOUR, 0);
				bc.set(Calendar.MINUTE, 0);
				bc.set(Calendar.SECOND, 0);

				for (int i = 0; i < 7; i++) {
					if (i == 0) {
						ac.set(Calendar.DAY_OF_WEEK, 2);
						bc.set(Calendar.DAY_OF_WEEK, 3);
					} else {
						ac.add(Calendar.DAY_OF_WEEK, 1);
						bc.add(Calendar.DAY_OF_WEEK, 1);
					}

					CalendarDate cda = ChronometerUnitsAndDates.toABDate(ac);
					CalendarDate cdb = ChronometerUnitsAndDates.toABDate(bc);
					arraySleepSummary[i] = new SleepSummary();
					db.rollupSleepFromStartDateToEndDateExclusive(cda, cdb, NAP_INCLUDE, arraySleepSummary[i]);
				}
				labelsGraph = getResources().getStringArray(R.array.weekdays_array);

			} else {

				arrayActivitySummary = new ActivitySummary[date.getActualMaximum(Calendar.DAY_OF_MONTH)];
				arraySleepSummary = new SleepSummary[date.getActualMaximum(Calendar.DAY_OF_MONTH)];
				labelsGraph = new String[date.getActualMaximum(Calendar.DAY_OF_MONTH)];

				Calendar ac = Calendar.getInstance();
				ac.set(Calendar.HOUR, 0);
				ac.set(Calendar.MINUTE, 0);
				ac.set(Calendar.SECOND, 0);

				Calendar bc = Calendar.getInstance();
				bc.set(Calendar.HOUR, 0);
				bc.set(Calendar.MINUTE, 0);
				bc.set(Calendar.SECOND, 0);

				for (int i = 0; i < date.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
					if (i == 0) {
						ac.set(Calendar.DAY_OF_MONTH, 1);
						bc.set(Calendar.DAY_OF_MONTH, 2);
					} else {
						ac.add(Calendar.DAY_OF_MONTH, 1);
						bc.add(Calendar.DAY_OF_MONTH, 1);
					}

					CalendarDate cda = ChronometerUnitsAndDates.toABDate(ac);
					CalendarDate cdb = ChronometerUnitsAndDates.toABDate(bc);
					arraySleepSummary[i] = new SleepSummary();
					db.rollupSleepFromStartDateToEndDateExclusive(cda, cdb, NAP_INCLUDE, arraySleepSummary[i]);

					labelsGraph[i] = Integer.toString(i);
				}

			}
		}

		// Assign the data for the chart and the TextViews with the information

		int size = pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity ? arrayActivitySummary.length : arraySleepSummary.length;

		// size follows the active mode's array, because the other array holds only nulls.
		List<PointValue> valuesTime = new ArrayList<PointValue>();
		List<Line> linesTime = new ArrayList<Line>();
		List<Column> columnsCalories = new ArrayList<Column>();
		List<PointValue> valuesTimeActive = new ArrayList<PointValue>();
		List<Line> linesTimeActive = new ArrayList<Line>();
		List<Column> columnsSteps = new ArrayList<Column>();

		// Running sums and counts for the four cards. Counts include only non-zero buckets, so
		// days without data do not pull the average down: steps 8000, 0 and 6000 average to 7000,
		// not 4667.
		double timeSum = 0;
		double timeSumActive = 0;
		double stepCountSum = 0;
		double distSum = 0;
		int timeCount = 0;
		int timeCountActive = 0;
		int stepCount = 0;
		int distCount = 0;

		if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity) {

			// Activity mode: the x value of each point or column is the bucket index. Active time
			// feeds one line, kcal one column set, steps the other line and distance the other
			// column set.
			for (int w = 0; w < size; w++) {

				List<SubcolumnValue> subcolumnssteps = new ArrayList<SubcolumnValue>();
				List<SubcolumnValue> subcolumnsKms = new ArrayList<SubcolumnValue>();

				// put the graphic values
				valuesTimeActive.add(new PointValue(w, arrayActivitySummary[w].avgActiveTimeDay));
				// Despite their names, subcolumnssteps holds kcal and ends up in columnsCalories,
				// and subcolumnsKms holds distance and ends up in columnsSteps, which feeds the
				// distance chart.
				subcolumnssteps.add(new SubcolumnValue((float) arrayActivitySummary[w].avgKCalsDay, getResources().getColor(R.color.hellocharts_chart_primary_color)));

				valuesTime.add(new PointValue(w, arrayActivitySummary[w].avgStepsDay));
				subcolumnsKms.add(new SubcolumnValue((float) arrayActivitySummary[w].avgDistDay, getResources().getColor(R.color.hellocharts_chart_primary_color)));

				// put the values for the Texts in the cards and use the if to
				// avoid division by 0
				if (arrayActivitySummary[w].avgActiveTimeDay != 0) {
					timeCountActive++;
					timeSumActive += (double) arrayActivitySummary[w].avgActiveTimeDay;
				}
				if (arrayActivitySummary[w].avgKCalsDay != 0) {
					stepCount++;
					stepCountSum += arrayActivitySummary[w].avgKCalsDay;
				}
				if (arrayActivitySummary[w].avgStepsDay != 0) {
					timeCount++;
					timeSum += (double) arrayActivitySummary[w].avgStepsDay;
				}
				if (arrayActivitySummary[w].avgDistDay != 0) {
					distCount++;
					distSum += arrayActivitySummary[w].avgDistDay;
				}

				columnsCalories.add(new Column(subcolumnssteps));
				columnsSteps.add(new Column(subcolumnsKms));
			}

		} else {

			// Sleep mode: awakeAvg feeds the rise-time line, sleepAvg the duration columns,
			// inBedAvg the bed-time line, and sleepAvg*100/sleepGoal the goal columns. For
			// example, 25200 s against a 28800 s goal gives about 87.
			for (int w = 0; w < size; w++) {

				List<SubcolumnValue> subcolumnssteps = new ArrayList<SubcolumnValue>();
				List<SubcolumnValue> subcolumnsKms = new ArrayList<SubcolumnValue>();
				// put the graphic values
				valuesTimeActive.add(new PointValue(w, arraySleepSummary[w].awakeAvg));
				subcolumnssteps.add(new SubcolumnValue(arraySleepSummary[w].sleepAvg, getResources().getColor(R.color.hellocharts_chart_secondary_color)));

				valuesTime.add(new PointValue(w, arraySleepSummary[w].inBedAvg));
				subcolumnsKms.add(new SubcolumnValue(arraySleepSummary[w].sleepAvg * 100 / sleepGoal, getResources().getColor(R.color.hellocharts_chart_secondary_color)));

				// put the values for the Texts in the cards and use the if to
				// avoid division by 0
				if (arraySleepSummary[w].awakeAvg != 0) {
					timeCountActive++;
					timeSumActive += (double) arraySleepSummary[w].awakeAvg;
				}
				if (arraySleepSummary[w].sleepAvg != 0) {
					stepCount++;
					stepCountSum += (double) arraySleepSummary[w].sleepAvg;
				}
				if (arraySleepSummary[w].inBedAvg != 0) {
					timeCount++;
					timeSum += (double) arraySleepSummary[w].inBedAvg;
				}
				// The percent sum reuses the sleepAvg test, so it counts the same buckets as the
				// sleep-duration average.
				if (arraySleepSummary[w].sleepAvg != 0) {
					distCount++;
					distSum += (double) (arraySleepSummary[w].sleepAvg * 100 / sleepGoal);
				}

				columnsCalories.add(new Column(subcolumnssteps));
				columnsSteps.add(new Column(subcolumnsKms));
			}
		}

		if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity) {

			// Activity averages: steps and kcal use one decimal, distance is divided by 1000 and
			// shown in km, and active time is shown in hours and minutes.
			if (timeCount != 0) {
				textAvgStepsOrBedtime.setText(decimalFormat.format(timeSum / (double) timeCount) + " " + getResources().getString(R.string.activity_sleep_fragment_steps));
			} else {
				textAvgStepsOrBedtime.setText("0" + getResources().getString(R.string.activity_sleep_fragment_steps));
			}

			if (timeCountActive != 0) {
				// Seconds are split into hours and minutes: 5430 gives 5430/3600 = 1 h, and
				// 1830/60 = 30 min, so "1h30min".
				int seconds = (int) (timeSumActive / (double) timeCountActive);
				int hours = seconds / 3600;
				int minutes = (seconds % 3600) / 60;
				textAvgActiveTimeOrRiseTime.setText(hours + "h" + minutes + "min");
			} else {
				textAvgActiveTimeOrRiseTime.setText("0h0min");
			}

			if (distCount != 0) {
				// The average distance is divided by 1000, so 5400 shows as "5.4 km".
				textAvgDistanceOrGoal.setText(decimalFormat.format((distSum / (double) distCount) / 1000.0) + " km");
			} else {
				textAvgDistanceOrGoal.setText("0km");
			}

			if (stepCount != 0) {
				textAvgCaloriesOrSleepDuration.setText(decimalFormat.format(stepCountSum / (double) stepCount) + " " + getResources().getString(R.string.activity_sleep_fragment_kcals));
			} else
				textAvgCaloriesOrSleepDuration.setText("0" + getResources().getString(R.string.activity_sleep_fragment_kcals));

		} else {

			// Sleep averages: bed time, duration and rise time are shown in hours and minutes, for
			// example 27000 s as "7h30min". The goal is shown as a percent with one decimal.
			if (timeCount != 0) {
				int seconds = (int) (timeSum / (double) timeCount);
				int hours = seconds / 3600;
				int minutes = (seconds % 3600) / 60;
				textAvgStepsOrBedtime.setText(hours + "h" + minutes + "min");
			} else {
				textAvgStepsOrBedtime.setText("0h0min");
			}

			if (stepCount != 0) {
				int seconds = (int) (stepCountSum / (double) stepCount);
				int hours = seconds / 3600;
				int minutes = (seconds % 3600) / 60;
				textAvgCaloriesOrSleepDuration.setText(hours + "h" + minutes + "min");
			} else {
				textAvgCaloriesOrSleepDuration.setText("0h0min");
			}

			if (timeCountActive != 0) {
				int seconds = (int) (timeSumActive / (double) timeCountActive);
				int hours = seconds / 3600;
				int minutes = (seconds % 3600) / 60;
				textAvgActiveTimeOrRiseTime.setText(hours + "h" + minutes + "min");
			} else {
				textAvgActiveTimeOrRiseTime.setText("0h0min");
			}

			if (distCount != 0) {
				textAvgDistanceOrGoal.setText(decimalFormat.format(distSum / (double) distCount) + " %");
			} else {
				textAvgDistanceOrGoal.setText("0%");
			}

		}

		// Create the graphic values needed for the graphic, like colors, style,
		// etc. using methods of the respective classes,
		// depending on the screen, Activity or Sleep.

		Line lineTime = new Line(valuesTimeActive);
		// lineTime is built from valuesTimeActive (active time or awake), drawn as a filled cubic
		// line with circle points. It ends up in linesTimeActive and dataActiveTimeOrRiseTime; the
		// primary colour is used for activity and the secondary colour for sleep.
		lineTime.setHasPoints(false);
		lineTime.setCubic(true);
		lineTime.setFilled(true);
		lineTime.setHasPoints(true);
		lineTime.setShape(ValueShape.CIRCLE);
		if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity) {
			lineTime.setColor(getResources().getColor(R.color.hellocharts_chart_primary_color));
			lineTime.setPointColor(getResources().getColor(R.color.hellocharts_chart_primary_color));

		} else {
			lineTime.setColor(getResources().getColor(R.color.hellocharts_chart_secondary_color));
			lineTime.setPointColor(getResources().getColor(R.color.hellocharts_chart_secondary_color));

		}
		linesTimeActive.add(lineTime);

		// lineTimeActive is built from valuesTime (steps or in-bed time) and ends up in linesTime
		// and dataStepsOrBedtime.
		Line lineTimeActive = new Line(valuesTime);
		lineTimeActive.setHasPoints(false);
		lineTimeActive.setCubic(true);
		lineTimeActive.setFilled(true);
		lineTimeActive.setHasPoints(true);
		if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity) {
			lineTimeActive.setColor(getResources().getColor(R.color.hellocharts_chart_primary_color));
			lineTimeActive.setPointColor(getResources().getColor(R.color.hellocharts_chart_primary_color));

		} else {
			lineTimeActive.setColor(getResources().getColor(R.color.hellocharts_chart_secondary_color));
			lineTimeActive.setPointColor(getResources().getColor(R.color.hellocharts_chart_secondary_color));

		}
		linesTime.add(lineTimeActive);

		// Each data object pairs with the chart of the same name: steps or bed-time line, distance
		// or goal columns, active or rise-time line, calories or duration columns.
		dataStepsOrBedtime = new LineChartData(linesTime);
		dataDistanceOrGoal = new ColumnChartData(columnsSteps);
		dataActiveTimeOrRiseTime = new LineChartData(linesTimeActive);
		dataCaloriesOrSleepDuration = new ColumnChartData(columnsCalories);

		// Week (7) and year (12) labels are used as they are. Month labels (28 to 31, so at least
		// 20) are shifted so each reads as a day of the month: labels[x] is labelsGraph[x+1],
		// which is "x+1", and the last entry is set to N. A 30-day month shows "1" to "30".
		List<AxisValue> axisValues = new ArrayList<AxisValue>();
		for (int w = 0; w < size; w++) {
			if (labelsGraph.length < 20) {
				axisValues.add(new AxisValue(w, labelsGraph[w].toCharArray()));
			} else {
				String[] labels = new String[labelsGraph.length];

				for (int x = 0; x < labelsGraph.length; x++) {
					if (x == labelsGraph.length - 1) {
						labels[x] = String.valueOf(x + 1);
					} else {
						labels[x] = labelsGraph[x + 1];
					}
				}

				axisValues.add(new AxisValue(w, labels[w].toCharArray()));
			}
		}

		// One Axis instance is shared by all four charts, with at most three characters, black
		// text and size 8.
		Axis axis = new Axis(axisValues).setMaxLabelChars(3).setTextColor(Color.BLACK).setTextSize(8);

		dataStepsOrBedtime.setAxisXBottom(axis);
		dataDistanceOrGoal.setAxisXBottom(axis);
		dataActiveTimeOrRiseTime.setAxisXBottom(axis);
		dataCaloriesOrSleepDuration.setAxisXBottom(axis);

		// Data is set before the maximum viewports are read below, so those reads reflect these
		// values.
		chartStepsOrBedtime.setLineChartData(dataStepsOrBedtime);
		chartDistanceOrGoal.setColumnChartData(dataDistanceOrGoal);
		chartActiveTimeOrRiseTime.setLineChartData(dataActiveTimeOrRiseTime);
		chartCaloriesOrSleepDuration.setColumnChartData(dataCaloriesOrSleepDuration);

		// Resize the graphic depending on the maximum value to make the chart
		// look better

		Viewport v = new Viewport(chartStepsOrBedtime.getMaximumViewport());
		// Adds 15% headroom above the tallest value: a top of 10000 becomes 11500.
		v.top += (float) (v.top * 0.15);
		chartStepsOrBedtime.setMaximumViewport(v);
		chartStepsOrBedtime.setCurrentViewport(v);
		chartStepsOrBedtime.setViewportCalculationEnabled(true);
		// A new touch listener is attached on every refresh, replacing the previous one.
		chartStepsOrBedtime.setOnValueTouchListener(new StepsValueListener());

		Viewport w = new Viewport(chartDistanceOrGoal.getMaximumViewport());
		w.top += (float) (w.top * 0.15);
		chartDistanceOrGoal.setMaximumViewport(w);
		chartDistanceOrGoal.setCurrentViewport(w);
		chartDistanceOrGoal.setViewportCalculationEnabled(true);
		chartDistanceOrGoal.setOnValueTouchListener(new DistanceValueListener());

		Viewport x = new Viewport(chartActiveTimeOrRiseTime.getMaximumViewport());
		x.top += (float) (x.top * 0.15);
		chartActiveTimeOrRiseTime.setMaximumViewport(x);
		chartActiveTimeOrRiseTime.setCurrentViewport(x);
		chartActiveTimeOrRiseTime.setViewportCalculationEnabled(true);
		chartActiveTimeOrRiseTime.setOnValueTouchListener(new ActiveTimeValueListener());

		Viewport y = new Viewport(chartCaloriesOrSleepDuration.getMaximumViewport());
		y.top += (float) (y.top * 0.15);
		chartCaloriesOrSleepDuration.setMaximumViewport(y);
		chartCaloriesOrSleepDuration.setCurrentViewport(y);
		chartCaloriesOrSleepDuration.setViewportCalculationEnabled(true);
		chartCaloriesOrSleepDuration.setOnValueTouchListener(new CaloriesValueListener());

	}

	/**
	 * Class to retrieve the info from the Line Chart of Steps and Bed Time
	 */
	private class StepsValueListener implements LineChartOnValueSelectListener {

		@Override
		public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
			int sec, hour, min;
			// Activity mode shows the raw step count for the touched point. Sleep mode treats the
			// value as bed-time seconds and shows hours and minutes, for example 27000 as 7h30min.
			if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
				sec = (int) value.getY();
				valuesStepsOrBedtime.setText(returnTime(pointIndex) + " , " + sec + " " + getResources().getString(R.string.activity_sleep_fragment_steps));
			} else {
				sec = (int) value.getY();
				hour = sec / 3600;
				sec %= 3600;
				min = sec / 60;
				valuesStepsOrBedtime.setText(returnTime(pointIndex) + " , " + hour + "h" + min + "min");
			}

		}

		@Override
		public void onValueDeselected() {

		}
	}

	/**
	 * Class to retrieve the info from the Column Chart of Distance and Sleep
	 * Goal
	 */
	private class DistanceValueListener implements ColumnChartOnValueSelectListener {

		@Override
		public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
			DecimalFormat decimalFormat = new DecimalFormat("#.#");

			// In activity mode the distance is divided by 1000 and shown in km; in sleep mode the
			// column already holds percent of goal.
			if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
				valuesDistanceOrGoal.setText(returnTime(columnIndex) + " , " + decimalFormat.format(value.getValue() / 1000.0f) + " km");
			} else {
				valuesDistanceOrGoal.setText(returnTime(columnIndex) + " , " + decimalFormat.format(value.getValue()) + " %");
			}

		}

		@Override
		public void onValueDeselected() {

		}
	}

	/**
	 * Class to retrieve the info from the Line Chart of Active Time and Rise
	 * Time
	 */
	private class ActiveTimeValueListener implements LineChartOnValueSelectListener {

		@Override
		public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
			int sec, hour, min;

			// Both branches format the value as seconds: active time in activity mode, rise time
			// in sleep mode.
			if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
				sec = (int) value.getY();
				hour = sec / 3600;
				sec %= 3600;
				min = sec / 60;
				valuesActiveTimeOrRiseTime.setText(returnTime(pointIndex) + " , " + hour + "h" + min + "min");
			} else {
				sec = (int) value.getY();
				hour = sec / 3600;
				sec %= 3600;
				min = sec / 60;
				valuesActiveTimeOrRiseTime.setText(returnTime(pointIndex) + " , " + hour + "h" + min + "min");
			}
		}

		@Override
		public void onValueDeselected() {

		}
	}

	/**
	 * Class to retrieve the info from the Column Chart of Calories and Sleep
	 * Duration
	 */
	private class CaloriesValueListener implements ColumnChartOnValueSelectListener {

		@Override
		public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
			DecimalFormat decimalFormat = new DecimalFormat("#.#");
			int sec, hour, min;

			// Activity columns hold kcal and are shown with one decimal; sleep columns hold
			// duration seconds and are shown in hours and minutes.
			if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
				valuesCaloriesOrSleepDuration.setText(returnTime(columnIndex) + " , " + decimalFormat.format(value.getValue()) + " " + getResources().getString(R.string.activity_sleep_fragment_kcals));
			} else {
				sec = (int) value.getValue();
				hour = sec / 3600;
				sec %= 3600;
				min = sec / 60;
				valuesCaloriesOrSleepDuration.setText(returnTime(columnIndex) + " , " + hour + "h" + min + "min");
			}

		}

		@Override
		public void onValueDeselected() {

		}
	}

	@Override
	public void bandEvent(BandEvent event) {
		// May be null, in which case no refresh is posted.
		final Activity a = getLatchedActivity();
		switch (event.event) {
		case SYNC_END_OK:
		case SYNC_END_FAIL:
			// A finished sync, whether it succeeded or failed, triggers a full refresh.
			justSynced = true;
			if (a != null) {
				// Posted with runOnUiThread because the chart and text views must be changed on
				// the UI thread.
				a.runOnUiThread(updateAllRunnable);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onNewData() {
		// Refreshes the charts on the UI thread whenever new data arrives.
		final Activity a = getLatchedActivity();
		if (a != null) {
			a.runOnUiThread(updateAllRunnable);
		}
	}

	/**
	 * A single shared Runnable that rebuilds everything; it is posted by both bandEvent and
	 * onNewData.
	 */
	private final Runnable updateAllRunnable = new Runnable() {
		@Override
		public void run() {
			updateAllKyriakos();
		}
	};

	/**
	 * Set to true when a sync ends.
	 */
	private boolean justSynced;

	@Override
	public void onClick(View view) {
		// The share button on the coach card opens CoachTipsScreen.
		if (view.getId() == R.id.coach_card_share) {
			showScreen(new CoachTipsScreen());
		} else if (view.getTag() != null) {
			boolean b = view.getTag() instanceof String[];

		}

	}

	@Override
	public void onCheckedChanged(RadioGroup l, int checkedId) {
		// Called for any of the three groups, so a type change and a period change both end in a
		// full refresh.
		current = new Date();
		// Clears the touched-value texts because their indexes refer to the dataset being
		// replaced.
		valuesDistanceOrGoal.setText("");
		valuesActiveTimeOrRiseTime.setText("");
		valuesCaloriesOrSleepDuration.setText("");
		valuesStepsOrBedtime.setText("");

		if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonActivity) {
			// Runs only on a real switch from sleep to activity, detected by the sleep picker
			// still being visible. A plain period change skips straight to the refresh.
			if (pickerPeriodSleep.getVisibility() == View.VISIBLE) {
				pickerPeriodSleep.setVisibility(View.INVISIBLE);
				pickerPeriodActivity.setVisibility(View.VISIBLE);

				imageInsights.setImageDrawable(getResources().getDrawable(R.drawable.goal_progress_insights));

				if ("newFc".equals("alpinerX")) {

					imageDynamicCoach.setBackgroundResource(R.drawable.activity_tracker_widget_alt);
					imageStepsOrBedtime.setBackgroundResource(R.drawable.goal_progress_card_walk_alt);
					imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.goal_progress_card_calories_alt);
					imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.goal_progress_card_activetime_alt);
					imageDistanceOrGoal.setBackgroundResource(R.drawable.goal_progress_card_distance);

				} else if ("newFc".equals("newFc")) {

					imageDynamicCoach.setBackgroundResource(R.drawable.activity_tracker_widget_main);
					imageStepsOrBedtime.setBackgroundResource(R.drawable.goal_progress_card_walk_main);
					imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.goal_progress_card_calories_main);
					imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.goal_progress_card_activetime_main);
					imageDistanceOrGoal.setBackgroundResource(R.drawable.goal_progress_card_weekly_main);
				}

				textStepsOrBedtime.setText(getResources().getText(R.string.activity_sleep_fragment_steps));
				textCaloriesOrSleepDuration.setText(getResources().getText(R.string.activity_sleep_fragment_kcals));
				textActiveTimeOrRiseTime.setText(getResources().getText(R.string.activity_sleep_fragment_active_time));
				textDistanceOrGoal.setText(getResources().getText(R.string.activity_sleep_fragment_kms));

				new Thread() {
					public void run() {
						try {
							fetchCoachItem(TipType.move_stat, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				new Thread() {
					public void run() {
						try {
							fetchCoachItem(TipType.move_tip, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

				// Carries the period over to the activity picker. Checking that button fires this
				// listener again for pickerPeriodActivity; the nested call finds the mode already
				// switched, so it only clears the texts and refreshes.
				if (radioButtonWeekSleep.isChecked()) {
					radioButtonWeekActivity.setChecked(true);
				} else if (radioButtonMonthSleep.isChecked()) {
					radioButtonMonthActivity.setChecked(true);
				} else if (radioButtonYearSleep.isChecked()) {
					radioButtonYearActivity.setChecked(true);
				}
			}
		} else if (pickerType.getCheckedRadioButtonId() == R.id.radioButtonSleep) {

			// Runs only on a real switch from activity to sleep, detected by the activity picker
			// still being visible.
			if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
				pickerPeriodSleep.setVisibility(View.VISIBLE);
				pickerPeriodActivity.setVisibility(View.INVISIBLE);

				// Sleep-mode assets and captions, the counterpart of the activity set above.
				imageDynamicCoach.setBackgroundResource(R.drawable.activity_tracker_widget_alt_new);
				imageInsights.setImageDrawable(getResources().getDrawable(R.drawable.goal_progress_insights_new));

				imageStepsOrBedtime.setBackgroundResource(R.drawable.goal_progress_card_bedtime);
				imageActiveTimeOrRiseTime.setBackgroundResource(R.drawable.goal_progress_card_risetime);
				imageCaloriesOrSleepDuration.setBackgroundResource(R.drawable.goal_progress_sleep_duration);
				imageDistanceOrGoal.setBackgroundResource(R.drawable.goal_progress_card_target);

				textStepsOrBedtime.setText(getResources().getText(R.string.activity_sleep_fragment_bedtime));
				textCaloriesOrSleepDuration.setText(getResources().getText(R.string.activity_sleep_fragment_duration));
				textActiveTimeOrRiseTime.setText(getResources().getText(R.string.activity_sleep_fragment_risetime));
				textDistanceOrGoal.setText(getResources().getText(R.string.activity_sleep_fragment_sleep_goal));

				new Thread() {
					public void run() {
						try {
							fetchCoachItem(TipType.sleep_stat, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				new Thread() {
					public void run() {
						try {
							fetchCoachItem(TipType.sleep_tip, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();

				// Carries the period over to the sleep picker. This fires the listener again in
				// the same way as on the activity side.
				if (radioButtonWeekActivity.isChecked()) {
					radioButtonWeekSleep.setChecked(true);
				} else if (radioButtonMonthActivity.isChecked()) {
					radioButtonMonthSleep.setChecked(true);
				} else if (radioButtonYearActivity.isChecked()) {
					radioButtonYearSleep.setChecked(true);
				}
			}

		}
		// Runs on every call, including the nested ones, so the charts always match the current
		// pickers.
		updateAllKyriakos();
	}

	/**
	 * Method to retrieve the correct Label for the values showed on the card.
	 */
	private String returnTime(int d) {
		// Stays empty when no period button in the visible picker is checked.
		String time = new String();
		Calendar rightNow = Calendar.getInstance();

		// Week gives the weekday name at index d and year gives the month name at index d. Month
		// gives weekday, day with suffix, and month name, built from today's month.
		if (pickerPeriodActivity.getVisibility() == View.VISIBLE) {
			if (radioButtonWeekActivity.isChecked()) {
				time = getResources().getStringArray(R.array.weekdays_array)[d];
			} else if (radioButtonMonthActivity.isChecked()) {
				int day = d + 1;
				// (DAY_OF_WEEK + 5) % 7 maps Calendar's Sunday=1 to Saturday=7 onto Monday=0 to
				// Sunday=6: Monday 2 maps to 0 and Sunday 1 maps to 6. If the 1st falls on a
				// Wednesday (4), d=0 uses weekday index 2 and the suffix "1st". MONTH is
				// zero-based, matching months_array with January at 0.
				rightNow.set(Calendar.DAY_OF_MONTH, day);

				// The suffix depends only on the day number: 1 takes "st", 2 "nd", 3 "rd", and
				// every other day "th".
				if (day == 1) {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "st "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				} else if (day == 2) {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "nd "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				} else if (day == 3) {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "rd "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				} else {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "th "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				}

			} else if (radioButtonYearActivity.isChecked()) {
				time = getResources().getStringArray(R.array.months_array)[d];
			}
		} else {
			// Sleep mode builds its labels the same way from the sleep period buttons.
			if (radioButtonWeekSleep.isChecked()) {
				time = getResources().getStringArray(R.array.weekdays_array)[d];
			} else if (radioButtonMonthSleep.isChecked()) {
				int day = d + 1;
				rightNow.set(Calendar.DAY_OF_MONTH, day);

				if (day == 1) {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "st "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				} else if (day == 2) {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "nd "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				} else if (day == 3) {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "rd "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				} else {
					time = getResources().getStringArray(R.array.weekdays_array)[(rightNow.get(Calendar.DAY_OF_WEEK) + 5) % 7] + " " + day + "th "
							+ getResources().getStringArray(R.array.months_array)[rightNow.get(Calendar.MONTH)];
				}

			} else if (radioButtonYearSleep.isChecked()) {
				time = getResources().getStringArray(R.array.months_array)[d];
			}
		}

		return time;
	}

}
