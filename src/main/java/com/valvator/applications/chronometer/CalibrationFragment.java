/*
 * Shows the distance of one stored recording, lets the user correct it in kilometres or miles, and
 * saves the correction as a calibration. onStart loads the recording by the dbid argument and
 * seeds calibratedDistance, which stays in metres throughout. updateAll converts that value for
 * display in the unit chosen in AppPreferences. The picker's callbacks rewrite calibratedDistance
 * and the unit preference, and the calibrate button passes the value to the database.
 */
package com.valvator.applications.chronometer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.band.ActivitySummary;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;

public class CalibrationFragment extends BaseScreen implements View.OnClickListener {
	private ActivitySummary recording;
	private float calibratedDistance; // in meters
	private TextView tvActualDistance;
	private TextView tvActualDistanceUnits;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_calibration, container,
				false);
		root.findViewById(R.id.buttonBack).setOnClickListener(this);
		root.findViewById(R.id.buttonCalibrate).setOnClickListener(this);
		root.findViewById(R.id.buttonDistanceUnits).setOnClickListener(this);
		tvActualDistance = (TextView) root.findViewById(R.id.textViewDistance);
		tvActualDistanceUnits = (TextView) root
				.findViewById(R.id.textViewDistanceUnits);

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Returns before loading when the application isn't initialised, leaving recording unset.
		if (!ChronometerApplication.getApplication().initted()) {
			return;
		}

		Bundle args = getArguments();
		long dbid = args.getLong("dbid");
		this.recording = (ActivitySummary) Database.database().recordingRecForId(dbid);

		// Starts from the measured distance; a non-zero stored calibration replaces it, and
		// Math.abs keeps a negative stored value positive.
		this.calibratedDistance = (float) recording.distanceMeters();

		if (recording.calibratedDistMeters() != 0) {
			this.calibratedDistance = (float) Math.abs(recording
					.calibratedDistMeters());
		}

		updateAll();
	}

	private void updateAll() {

		// For example, 5230 m shows as 5.23 km, or 5230 × 0.0006213728 ≈ 3.25 miles.
		if (AppPreferences.isMetricDistance()) {
			tvActualDistance.setText(String.format("%.2f",
					calibratedDistance / 1000f));
		} else {
			tvActualDistance.setText(String.format("%.2f",
					calibratedDistance * 0.0006213728f));
		}

		tvActualDistanceUnits.setText(ChronometerUtils
				.getDistanceUnitsStringAbbrev(getLatchedActivity()));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonBack) {
			finish();
		} else if (v.getId() == R.id.buttonCalibrate) {
			// The cast drops the fraction, so 5230.9 m is stored as 5230; a non-OK result is only
			// logged and the screen carries on.
			DataFormat.ResultCode completeRes = Database.database()
					.markForCalibrationRecordingWithId(recording.dbid(),
							(int) calibratedDistance);
			if (completeRes != DataFormat.ResultCode.OK) {
				Log.e("Calibration", "Error " + completeRes + " calibrating");
			}

			// With a device connected the screen closes at once; otherwise it closes when the
			// dialog's OK button is pressed.
			if (isAnyDeviceConnected()) {
				finish();
			} else {
				newDialogBuilder()
						.setTitle(R.string.calibration_title)
						.setMessage(R.string.calibration_result)
						.setNegativeButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								}).show();
			}
		} else if (v.getId() == R.id.buttonDistanceUnits) {
			RadioNumberPicker picker = new RadioNumberPicker(
					this.getLatchedActivity()) {

				@Override
				protected String formatRightPicker(int val) {
					// The right wheel shows hundredths with a leading dot, so 7 appears as ".07".
					return String.format(".%02d", val);
				}

				@Override
				protected void onRadioLeftChecked(RadioNumberPicker nump) {
					// Switching to kilometres reloads both wheels from metres, e.g. 5230 m gives
					// left 5 and right 23, then saves the unit choice and redraws.
					float metricDistance = calibratedDistance / 1000f;
					int leftValue = (int) metricDistance;
					nump.getNpLeft().setValue(leftValue);
					nump.getNpRight().setValue(
							Math.round((metricDistance - leftValue) * 100f));
					AppPreferences.setMetricDistance(true);
					updateAll();
				}

				@Override
				protected void onRadioRightChecked(RadioNumberPicker nump) {
					// The miles equivalent: 5230 m is about 3.2498 miles, so left 3 and right
					// round(24.98) = 25.
					float metricDistance = calibratedDistance
							* 0.0006213728f;
					int leftValue = (int) metricDistance;
					nump.getNpLeft().setValue(leftValue);
					nump.getNpRight().setValue(
							Math.round((metricDistance - leftValue) * 100f));
					AppPreferences.setMetricDistance(false);
					updateAll();
				}

			};
			// Only the left and right wheels carry the value, so the centre wheel is hidden.
			picker.getNpCenter().setVisibility(View.GONE);
			if (AppPreferences.isMetricDistance()) {
				picker.checkLeft();
			} else {
				picker.checkRight();
			}
			picker.setRadioText(R.string.kilometers, R.string.miles);
			picker.setOnValueChangedListener(new RadioNumberPicker.OnValueChangedListener() {

				@Override
				public void onValueChanged(int left, int middle, int right) {
					// Wheel values go back to metres in the unit now in effect; left 3 and right
					// 25 in miles gives 3.25 × 1609.34 ≈ 5230.4 m.
					calibratedDistance = (left + (right * .01f))
							* (AppPreferences.isMetricDistance() ? 1000f : 1609.34f);
					updateAll();
					Log.i("Calibration", "new calibrated distance = "
							+ calibratedDistance);
				}

			});
			float distance = AppPreferences.isMetricDistance() ? calibratedDistance / 1000f
					: calibratedDistance * 0.0006213728f;
			int defaultLeft = (int) distance;
			float defaultRightDec = distance - defaultLeft;
			int defaultRightInt = Math.round(defaultRightDec * 100f);

			// The left wheel spans half to double the current whole value, e.g. 5 gives 2 to 10,
			// and 1 gives 0 to 2. For 0 both ends are 0, so the maximum is raised to 1.
			int minDistance = defaultLeft / 2;
			int maxDistance = defaultLeft * 2;
			maxDistance = (minDistance == maxDistance) ? (maxDistance + 1)
					: maxDistance; // avoid an empty range when min == max
			picker.setLeftRange(minDistance, maxDistance, defaultLeft);
			// Hundredths run from 0 to 99, starting at the rounded fraction of the current value.
			picker.setRightRange(0, 99, defaultRightInt);
			newDialogBuilder().setTitle(R.string.calibration_title)
					.setView(picker.getView())
					.setPositiveButton(R.string.ok, null).show();
		}
	}
}
