/*
 * Draws one Caldroid day cell: the day number coloured for other months and for disabled and
 * selected dates, then, from the extra data ActivityCalendarFragment fills, the day's step
 * percentage, a goal-reached marker and a label for its last workout. getView reuses a recycled
 * cell when one is passed and reads the dates, values and workouts lists on each call. It turns
 * the cell's local midnight into seconds and looks that up in dates to get one index into all
 * three lists.
 */
package com.valvator.applications.chronometer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.band.ActivitySummary;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class CustomCaldroidAdapter extends CaldroidGridAdapter {

	public CustomCaldroidAdapter(Context context, int month, int year,
			Map<String, Object> caldroidData, Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cellView = convertView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Object yourCustomValue1 = extraData.get("YOUR_CUSTOM_DATA_KEY1");
		// All three lists stay null until the loading task has stored them, and then only the day
		// number is drawn.
		ArrayList<Long> myList = (ArrayList<Long>) extraData.get("dates");
		final ArrayList<Double> myValueList = (ArrayList<Double>) extraData.get("values");
		final ArrayList<ActivitySummary[]> myWorkoutList = (ArrayList<ActivitySummary[]>) extraData.get("workouts");
		// For reuse
		if (convertView == null) {
			cellView = inflater.inflate(R.layout.custom_cell, null);
		}

		// Get cellView padding first. Because when changing background
		// resource, the padding
		// will be cleared => re-applying background will not keep the padding
		int paddingTop = cellView.getPaddingTop();
		int paddingLeft = cellView.getPaddingLeft();
		int paddingBottom = cellView.getPaddingBottom();
		int paddingRight = cellView.getPaddingRight();

		//Date
		TextView tv1 = (TextView) cellView.findViewById(R.id.custom_cell_tv1);
		//Steps percentage
		TextView tv2 = (TextView) cellView.findViewById(R.id.custom_cell_tv2);
		//Workouts
		TextView tv3 = (TextView) cellView.findViewById(R.id.custom_cell_tv3);
		//Goal Reached
		final ImageView iv = (ImageView) cellView.findViewById(R.id.custom_cell_iv);

		tv1.setTextColor(Color.BLACK);

		// The grid covers the visible weeks, which include days from the neighbouring months.
		hirondelle.date4j.DateTime dateTime = this.datetimeList.get(position);
		Resources resources = context.getResources();

		// Set color of the dates in the previous / next month
		if (dateTime.getMonth() != month) {
			tv1.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
		}

		boolean shouldResetDisabledView = false;
		boolean shouldResetSelectedView = false;

		// Customize for disabled dates and date outside min/max dates
		if ((minDateTime != null && dateTime.lt(minDateTime))
				|| (maxDateTime != null && dateTime.gt(maxDateTime))
				|| (disableDates != null && disableDates.indexOf(dateTime) != -1)) {

			tv1.setTextColor(CaldroidFragment.disabledTextColor);
			if (CaldroidFragment.disabledBackgroundDrawable == -1) {
				cellView.setBackgroundResource(R.drawable.disable_cell);
			} else {
				cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
			}

			// Today keeps a red border even when it falls outside the allowed range.
			if (dateTime.equals(getToday())) {
				cellView.setBackgroundResource(R.drawable.red_border_cell);
			}

		} else {
			shouldResetDisabledView = true;
		}

		// Customize for selected dates
		if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
			tv1.setTextColor(Color.BLACK);
		} else {
			shouldResetSelectedView = true;
		}

		// Only cells that are neither disabled nor selected get the plain background, and today
		// keeps whatever background the view already has.
		if (shouldResetDisabledView && shouldResetSelectedView) {
			// Default background for every day except today
			if (!dateTime.equals(getToday())) {
				cellView.setBackgroundResource(R.drawable.cell_bg);
			}
		}

		tv1.setText("" + dateTime.getDay());

		// The same key the loader builds: the cell's date at local midnight, taken in seconds.
		Date date = new Date(dateTime.getMilliseconds(TimeZone.getDefault()));
		date.setSeconds(0);
		date.setMinutes(0);
		date.setHours(0);

		if(myList != null) {
			final int myColor = resources.getColor(R.color.greenSteps);
			final int myColorLight = resources.getColor(R.color.greenStepsLighter);
			final int myWorkoutColor = resources.getColor(R.color.greenStepsDarker);
			if (myList.contains(date.getTime() / 1000)) {
				// values is appended together with each date, so the same index applies; workouts
				// shares that index when it is not empty.
				int i = myList.indexOf(date.getTime() / 1000);
				// Values are tenths of a percent: 1234 shows as round(123.4) = 123 %, and since
				// 123.4 is at least 100 the goal marker is shown.
				tv2.setText((int) Math.round(myValueList.get(i) / 10) + " %");
				tv2.setBackgroundColor(myColor);

				if ((myValueList.get(i) / 10) >= 100) {
					iv.setVisibility(View.VISIBLE);
					iv.setBackgroundColor(myColor);
				} else {
					iv.setVisibility(View.GONE);
					iv.setBackgroundColor(myColorLight);
				}
				// An empty workouts list means the database had no recordings, so the workout
				// label is left as the view had it.
				if (myWorkoutList.size() != 0) {
					if (myWorkoutList.get(i) != null && myWorkoutList.get(i).length > 0) {
						// The label comes from the last recording in the day's array; type codes 0
						// to 6 get names, and any other code shows Null.
						if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 0) {
							tv3.setText("Stopwatch");
							tv3.setBackgroundColor(myWorkoutColor);
						} else if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 1) {
							tv3.setText("Walk");
							tv3.setBackgroundColor(myWorkoutColor);
						} else if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 2) {
							tv3.setText("Run");
							tv3.setBackgroundColor(myWorkoutColor);
						} else if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 3) {
							tv3.setText("Nordic walk");
							tv3.setBackgroundColor(myWorkoutColor);
						} else if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 4) {
							tv3.setText("TreadMill");
							tv3.setBackgroundColor(myWorkoutColor);
						} else if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 5) {
							tv3.setText("Swim");
							tv3.setBackgroundColor(myWorkoutColor);
						} else if ((myWorkoutList.get(i)[myWorkoutList.get(i).length - 1].activityTypeSummary()) == 6) {
							tv3.setText("Bicycle");
							tv3.setBackgroundColor(myWorkoutColor);
						} else {
							tv3.setText("Null");
							tv3.setBackgroundColor(myWorkoutColor);
						}
					}else{
						tv3.setText("");
						tv3.setBackgroundColor(myColorLight);
					}
				}
			} else {
				// Days with no stored progress get empty, light cells, so a recycled view shows
				// nothing left over from its previous date.
				tv2.setText("");
				tv2.setBackgroundColor(myColorLight);
				iv.setVisibility(View.GONE);
				iv.setBackgroundColor(myColorLight);
				tv3.setText("");
				tv3.setBackgroundColor(myColorLight);
			}
		}
		// Somehow after setBackgroundResource, the padding collapse.
		// This is to recover the padding
		cellView.setPadding(paddingLeft, paddingTop, paddingRight,
				paddingBottom);

		// Set custom color if required
		setCustomResources(dateTime, cellView, tv1);

		return cellView;
	}

}
