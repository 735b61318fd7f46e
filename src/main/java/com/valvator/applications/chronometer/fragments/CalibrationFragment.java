/*
 * Shows a watch image and lets the user calibrate altitude and barometric pressure on the band
 * whose serial is passed under the "serial" argument. Each calibration button starts an AsyncTask.
 * The task reads the watch's current value off the UI thread behind a shared progress dialog, then
 * opens a NumberPicker dialog seeded from that value or from a value saved in default
 * SharedPreferences. On OK, the chosen value is written to the watch and saved to preferences. A
 * third button opens DeviceDetailFragment, but only while the band is connected.
 */
package com.valvator.applications.chronometer.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.WatchModelHelper;

import java.lang.reflect.Field;

public class CalibrationFragment extends BaseScreen {

	private static final String TAG = "Calibration";
	/**
	 * Band looked up by serial in onCreateView, and again in onStart if still null; both
	 * calibration tasks and updateAll read it.
	 */
	protected Band device;
	private ImageView watchImageView;
	/**
	 * Shared by both tasks: set in onPreExecute, dismissed in onPostExecute, and dismissed in
	 * onDestroy if still showing.
	 */
	ProgressDialog progressDialog;

	/**
	 * Returns a fragment without arguments; onCreateView and onStart expect an arguments Bundle
	 * holding the "serial" key.
	 */
	public static CalibrationFragment newInstance(String deviceSerial) {
		
		return new CalibrationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_calibration, container,
				false);
		Bundle detailsArgs;

		detailsArgs = getArguments();
		// getArguments() must be non-null here, unlike the null-checked lookup in onStart.
		String deviceSerial = detailsArgs.getString("serial");

		device = (Band) Database.database().deviceForSerial(deviceSerial);

		watchImageView = (ImageView) view.findViewById(R.id.img_small_calib);
		
		Button altitudeCalibratePicker = (Button) view.findViewById(R.id.calibrate_altitude);
		Button pressureCalibratePicker = (Button) view.findViewById(R.id.calibrate_pressure);
		Button calibrateDevice = (Button) view.findViewById(R.id.calibrate_device);

		altitudeCalibratePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAltitudePicker();
			}
		});

		pressureCalibratePicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPressurePicker();
			}
		});

		calibrateDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				android.support.v4.app.Fragment f = null;

				// Device details open only for a connected band; otherwise the user gets an
				// explanatory dialog and f stays null.
				if (device.connected()) {
					f = new DeviceDetailFragment();
				} else {
					newDialogBuilder()
			        .setTitle(R.string.need_to_be_connected_tit)
			        .setMessage(R.string.need_to_be_connected_msg)
			        .setNegativeButton(R.string.ok, null)
			        .show();
				}
				if (f != null) {
					// Passes on the same arguments Bundle, so the detail screen receives the same
					// serial.
					f.setArguments(getArguments());
					android.support.v4.app.FragmentTransaction t = getFragmentManager()
							.beginTransaction();

					// Added over R.id.content and pushed on the back stack, so Back returns to
					// this screen.
					t.add(R.id.content, f);
					t.addToBackStack(null);
					t.commit();
				}
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		Bundle args = getArguments();
		if (device == null && args != null) {
			String deviceSerial = args.getString("serial");
			device = (Band) Database.database().deviceForSerial(deviceSerial);
		}

		updateAll();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Takes the title only when not hosted in a ViewPager.
		String className = getView().getParent().getClass().getName();
		Log.i("XXClassName", className);
		if (!className.equals("android.support.v4.view.ViewPager")) {
			setTitle(getString(R.string.calibration_frament_tit));
		}

		updateAll();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A progress dialog still showing when the fragment is destroyed would outlive its window,
		// so it is dismissed here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Sets the watch image from the current device's brand and model ids. Returns early with no
	 * attached activity or an empty device list, and needs device to be non-null past that point.
	 */
	private void updateAll() {
		FragmentActivity activity;

		activity = getLatchedActivity();
		if (activity == null)
			return;

		Database db = Database.database();
		Device[] devices;

		devices = db.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
		if (devices.length == 0)
			return;

		Log.e("ScreenBandDetails", String.format(
				"devices = %s (length %d), device = %s", devices,
				devices == null ? -1 : devices.length, device));

		if (devices.length > 0) {
			if (devices[0].serialNumber().equals(device.serialNumber())) {
			}
		}

		int count = devices.length;
		int brandId = device.brandId();
		int modelId = device.modelId();

		Log.e("brandId", String.valueOf(brandId));
		Log.e("modelId", String.valueOf(modelId));

		WatchModelHelper.fillViewsForBrandAndModelOnlyImage(activity, brandId,
				modelId, watchImageView);
	}

	private void showAltitudePicker() {
		new AltitudeCalibrationTask().execute("execute");
	}

	private void showPressurePicker() {

		try {
			new PressureCalibrationTask().execute("execute");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private class PressureCalibrationTask extends AsyncTask<String, String, Float> {

		@Override
		protected Float doInBackground(String... params) {
			Float varPressure = null;
			if (device != null) {
				// The watch's raw value is divided by 10 for display; the OK handler multiplies
				// the picked value by 10 before sending it back.
				varPressure = (float) (device.read_pressure_calibration() / 10);
				Log.d(TAG, "Relative Pressure Value from the watch: "
						+ varPressure);
			}
			return varPressure;
		}

		protected void onProgressUpdate(String... params) {
		}

		protected void onPostExecute(Float varPressure) {
			// Dismissed before the activity check so the dialog does not linger when the fragment
			// has detached.
			progressDialog.dismiss();
			if (getLatchedActivity() == null || getContext() == null)
				return;
			final NumberPicker pressurePicker = new NumberPicker(
					getLatchedActivity());
			final SharedPreferences defaultPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			// On first use the key is seeded with 999; afterwards, each successful read overwrites
			// it with the watch's value.
			if (defaultPreferences.contains("defaultpressure") == false) {
				defaultPreferences.edit().putInt("defaultpressure", 999)
						.commit();
			} else {
				if (varPressure != null) {
					defaultPreferences.edit()
							.putInt("defaultpressure", varPressure.intValue())
							.commit();
				}
			}

			int defaultDefaultValue = 1000;

			// Null means no device was available, so the last saved value is used. The 1000
			// default applies only if the key is still absent.
			if (varPressure == null) {
				varPressure = (float) defaultPreferences.getInt(
						"defaultpressure", defaultDefaultValue);
				Log.d(TAG, "Pressure Value from a previous time: "
						+ varPressure);
			}
			// Picker range is 870 to 1100 hPa.
			pressurePicker.setMinValue(870);
			pressurePicker.setMaxValue(1100);
			pressurePicker.setValue(varPressure.intValue());

			try {
				// Reflectively hides the picker's editable text so the value can only be scrolled.
				// If the field is not found, the exception is printed and the text stays visible.
				Field f = NumberPicker.class.getDeclaredField("mInputText");
				f.setAccessible(true);
				EditText inputText = (EditText) f.get(pressurePicker);
				inputText.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			pressurePicker.setFormatter(new NumberPicker.Formatter() {
				@Override
				public String format(int value) {
					String tmpStr = Integer.toString(value);
					return tmpStr + " hPa";
				}
			});

			newDialogBuilder()
					.setTitle(R.string.choose_your_calibration_pressure)
					.setView(pressurePicker)
					.setNegativeButton(R.string.dialog_cancel, null)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Bundle args = getArguments();
									if (device == null && args != null) {
										String deviceSerial = args
												.getString("serial");
										Database db = Database.database();
										device = (Band) db
												.deviceForSerial(deviceSerial);
									}
									// Overwrites the device resolved just above with the one
									// WatchHelper returns.
									device = WatchHelper.whichWatchForMyWatch();

									// Calibration is sent, and the preference updated, only for
									// hardware version 0x22; any other version ignores OK
									// silently.
									if (device.hardwareVersion() == 0x22) {
										// Example: picking 1013 sends 10130 to the watch and
										// stores 1013 as the default.
										device.begin_set_pressure_calibration(pressurePicker
												.getValue() * 10);

										defaultPreferences
												.edit()
												.putInt("defaultpressure",
														pressurePicker
																.getValue())
												.commit();
									}
								}
							}).show();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getContext(),
					getContext().getResources().getString(R.string.loading), "");
		}
	}

	private class AltitudeCalibrationTask extends
			AsyncTask<String, String, Double> {

		@Override
		protected Double doInBackground(String... params) {
			Double varAltitude = null;

			if (device != null) {

				// The reading is used as is when metric, otherwise multiplied by 3.280839895.
				// Example: 430 becomes about 1410.76 ft.
				if (AppPreferences.isMetricDistance()) {
					varAltitude = (double) device.read_altitude_calibration();
				} else {
					// meters to feet
					varAltitude = device.read_altitude_calibration()
							* 3.280839895;
				}
				Log.d(TAG, "Altitude Value from the watch: " + varAltitude);
			}
			return varAltitude;
		}

		protected void onProgressUpdate(String... params) {
		}

		protected void onPostExecute(Double varAltitude) {
			try {
				if ((progressDialog != null) && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				final NumberPicker altitudePicker = new NumberPicker(
						getLatchedActivity());
				// 80 ms between steps while a picker arrow is held, which speeds up scrolling
				// through the wide altitude range.
				altitudePicker.setOnLongPressUpdateInterval(80);

				final SharedPreferences defaultPreferences = PreferenceManager
						.getDefaultSharedPreferences(getContext());

				int defaultDefaultValue = 430;
				// Seeds 429 on first use; later reads overwrite it with the value returned above,
				// in the unit shown.
				if (defaultPreferences.contains("defaultaltitude") == false) {
					defaultPreferences
							.edit()
							.putInt("defaultaltitude", 429).commit();
				} else {
					if (varAltitude != null) {
						defaultPreferences
								.edit()
								.putInt("defaultaltitude", varAltitude.intValue())
								.commit();
					}
				}

				// Falls back to the saved value when no device was available; the 430 default
				// applies only if the key is missing.
				if (varAltitude == null) {
					varAltitude = (double) defaultPreferences.getInt(
							"defaultaltitude", defaultDefaultValue);
					Log.d(TAG, "Pressure Value from a previous time: "
							+ varAltitude);
				}

				// the picker is offset by 500 so that negative altitudes can be chosen
				altitudePicker.setMinValue(0);
				// Picker 0..10500 maps to -500..10000 in the display unit. Example: 430 m is set
				// as picker value 930.
				altitudePicker.setMaxValue(10500);
				altitudePicker.setValue(varAltitude.intValue() + 500);

				try {
					Field f = NumberPicker.class.getDeclaredField("mInputText");
					f.setAccessible(true);
					EditText inputText = (EditText) f.get(altitudePicker);
					inputText.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Removes the 500 offset for display and appends m or ft according to the current
				// unit setting.
				altitudePicker.setFormatter(new NumberPicker.Formatter() {
					@Override
					public String format(int value) {
						if (AppPreferences.isMetricDistance()) {
							String tempStr = Integer.toString(value - 500);
							return tempStr + " m";
						} else {
							String tempStr = Integer.toString(value - 500);
							return tempStr + " ft";
						}

					}
				});
				newDialogBuilder()
						.setTitle(R.string.choose_your_altitude)
						.setView(altitudePicker)
						.setNegativeButton(R.string.dialog_cancel, null)
						.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

										Bundle args = getArguments();
										if (device == null && args != null) {
											String deviceSerial = args
													.getString("serial");
											Database db = Database.database();
											device = (Band) db
													.deviceForSerial(deviceSerial);
										}
										device = WatchHelper
												.whichWatchForMyWatch();

										// As with pressure, nothing is written unless the hardware
										// version equals 0x22.
										if (device.hardwareVersion() == 0x22) {

											if (!AppPreferences
													.isMetricDistance()) {
												// Feet are converted back to whole meters. Example:
												// picker 1500 is 1000 ft, 1000 / 3.280839895 ≈
												// 304.8, truncated to 304 m, which is both sent and
												// stored.
												device.begin_set_altitude_calibration((int) ((altitudePicker
														.getValue() - 500) / 3.280839895));
												defaultPreferences
														.edit()
														.putInt("defaultaltitude",
																(int) ((altitudePicker
																		.getValue() - 500) / 3.280839895))
														.commit();
											} else {
												// Metric values are sent and stored directly after
												// removing the offset.
												device.begin_set_altitude_calibration(altitudePicker
														.getValue() - 500);

												defaultPreferences
														.edit()
														.putInt("defaultaltitude",
																altitudePicker
																		.getValue() - 500)
														.commit();
											}

										}
									}
								}).show();
			} catch (NullPointerException e) {
				// Catches only NullPointerException, such as a detached fragment leaving
				// getLatchedActivity() or getContext() null; the picker dialog is then skipped.
				e.printStackTrace();
			}

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and needs an attached context.
			progressDialog = ProgressDialog.show(getContext(),
					getContext().getResources().getString(R.string.loading), "");
		}

	}

}
