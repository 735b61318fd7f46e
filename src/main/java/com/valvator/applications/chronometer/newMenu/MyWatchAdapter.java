/*
 * Drives a settings menu list for a band. Each MenuItem is bound to either a header or an item
 * layout. A row's visible text decides which detail value it shows and what tapping or toggling it
 * does. Details come from the band, from shared preferences and AppPreferences, and from count
 * strings pushed in through updateData. Taps either open one of the caller's fragments through the
 * given FragmentManager, or open dialogs and pickers that store preferences and send commands to
 * the band; count values are fetched from the band on a background task before their picker opens.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Database;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BandEventDispatcher;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.FirmwareUpdateFragment;
import com.valvator.applications.chronometer.FirmwareUpdateFragment2;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.TimeZones;
import com.valvator.applications.chronometer.utils.CountDownPickerDialog;
import com.valvator.applications.chronometer.utils.CountUpPickerDialog;
import com.valvator.applications.chronometer.utils.TimePicker;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements BandEventListener so goToFirmwareUpdateScreen can remove it from BandEventDispatcher;
 * its bandEvent callback has an empty body.
 */
public class MyWatchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BandEventListener {
	private final static String TAG = "a";

	/**
	 * Set by performDeleteBand when a delete starts, together with the deleting flag.
	 */
	protected AlertDialog deleteProgressDialog;
	protected boolean deleting;

	private final Context context;

	/**
	 * Held by reference, so the clear and addAll in updateData change the list the caller passed
	 * to the constructor.
	 */
	private List<MenuItem> itemObjects;

	/**
	 * View types returned by getItemViewType: 0 for rows whose MenuItem reports itself as a
	 * header, 1 for every other row.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Replaced on every updateData call; click handlers read this field when they run, not when
	 * they were attached, so they always use the latest band.
	 */
	private Band device;
	/**
	 * Injected preferences that onBindViewHolder reads for the backlight rows; the pickers instead
	 * read and write the default shared preferences.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Screens opened from rows, picked by fixed index in the row click handler; the motion fitness
	 * row uses index 8, so the list needs at least nine entries.
	 */
	private ArrayList<android.support.v4.app.Fragment> fragments;
	private android.support.v4.app.FragmentManager fm;
	/**
	 * Static, so every adapter instance shares it and each constructor call overwrites it with the
	 * current BaseScreen; most dialogs in this class are built from it.
	 */
	private static BaseScreen screen;

	/**
	 * Texts shown in the count up and countdown rows; a null or empty value shows the row's
	 * progress bar instead.
	 */
	private String countUp, countDown;
	/**
	 * Created lazily by showProgressDialog and shared by both fetch tasks.
	 */
	ProgressDialog progressDialog;

	public MyWatchAdapter(List<MenuItem> itemObjects, Band device, Context context,
						  SharedPreferences preferences, ArrayList<android.support.v4.app.Fragment> fragments,
						  android.support.v4.app.FragmentManager fm) {
		this.itemObjects = itemObjects;
		this.device = device;
		this.context = context;
		this.sharedPreferences = preferences;
		this.fragments = fragments;
		this.fm = fm;
		screen = BaseScreen.getCurrentScreen();
	}

	/**
	 * Swaps in a new band, row list and count texts, then redraws every row. Because the list is
	 * cleared before addAll, passing this adapter's own list as newItems leaves it empty.
	 */
	public void updateData(List<MenuItem> newItems, Band device, String countUp, String countDown) {
		this.device = device;
		this.itemObjects.clear();
		this.itemObjects.addAll(newItems);
		this.countUp = countUp;
		this.countDown=countDown;
		notifyDataSetChanged();
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// getItemViewType only yields the two known types; any other value reaching here throws.
		if (viewType == TYPE_HEADER) {
			View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.l_item_menu_header, parent, false);
			return new HeaderViewHolder(headerView);
		} else if (viewType == TYPE_ITEM) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.l_item_menu, parent, false);
			return new MenuItemViewHolder(itemView);
		}
		throw new RuntimeException("No match for " + viewType + ".");
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		// Holders are kept out of the recycle pool, so a row never inherits listeners or
		// visibility left behind by another row.
		holder.setIsRecyclable(false);
		final MenuItem mItem = getItem(position);
		if (holder instanceof HeaderViewHolder) {
			HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
			viewHolder.headerTitle.setText(mItem.getContents());
		} else if (holder instanceof MenuItemViewHolder) {
			final MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
			viewHolder.itemContent.setText(mItem.getContents());

			// Rows are told apart only by comparing their text with localized string resources, so
			// each branch here and in the handlers depends on MenuItem contents matching those
			// strings exactly. The delete row is centred, drawn in red and loses its arrow.
			if(mItem.getContents().equals(context.getResources().getString(R.string.delete_band))) {
				viewHolder.itemContent.setGravity(Gravity.CENTER);
				viewHolder.itemContent.setTextColor(Color.parseColor("#FFE93323"));
				viewHolder.itemSwitchDetailsArrow.setVisibility(View.GONE);
			} else {
				viewHolder.itemContent.setGravity(Gravity.LEFT);
				viewHolder.itemSwitchDetailsArrow.setVisibility(View.VISIBLE);
			}

			// Details are filled only for rows flagged as having text; a flagged row that matches
			// none of the names below keeps the text its layout holds.
			if (!mItem.isHasText())
				viewHolder.itemDetails.setVisibility(View.GONE);
			else {
				viewHolder.itemDetails.setVisibility(View.VISIBLE);
				if (mItem.getContents().equals(context.getResources().getString(R.string.firmware_update))) {
					// The firmware update row and the auto update row both show the band's
					// firmware version.
					viewHolder.itemDetails.setText(device.firmwareVersion());
				} else if (mItem.getContents().equals(context.getResources().getString(R.string.auto_update_unit))) {
					viewHolder.itemDetails.setText(device.firmwareVersion());
				} else if(mItem.getContents().equals(context.getResources().getString(R.string.world_time_zones))) {
					// returnWrappedZone throws AssertionError when the stored fake zone disagrees
					// with the first priority zone, which would abort this bind.
					viewHolder.itemDetails.setText(returnWrappedZone().cityName);
				} else if(mItem.getContents().equals(context.getResources().getString(R.string.count_up))) {
					// The spinner stays until updateData delivers a non-empty count, then hides
					// and the value shows.
					if(countUp == null) {
						viewHolder.itemProgressbar.setVisibility(View.VISIBLE);
					} else if(countUp.isEmpty()) {
						viewHolder.itemProgressbar.setVisibility(View.VISIBLE);
					} else {
						viewHolder.itemProgressbar.setVisibility(View.GONE);
					}
					viewHolder.itemDetails.setText(countUp);
				} else if(mItem.getContents().equals(context.getResources().getString(R.string.countdown))) {
					if(countDown == null) {
						viewHolder.itemProgressbar.setVisibility(View.VISIBLE);
					} else if(countDown.isEmpty()) {
						viewHolder.itemProgressbar.setVisibility(View.VISIBLE);
					} else {
						viewHolder.itemProgressbar.setVisibility(View.GONE);
					}
					viewHolder.itemDetails.setText(countDown);
				} else if(mItem.getContents().equals(context.getResources().getString(R.string.time_format))) {
					// AppPreferences.isMetricTimeFormat being true means 24-hour display.
					if(!AppPreferences.isMetricTimeFormat()) {
						viewHolder.itemDetails.setText(context.getResources().getString(R.string.twelve_hour));
					} else {
						viewHolder.itemDetails.setText(context.getResources().getString(R.string.twentyfour_hour));
					}
				} else if(mItem.getContents().equals(context.getResources().getString(R.string.backlight_time))) {
					// Falls back to 5 when nothing is stored, shown as "5 sec.".
					int backlightValue = sharedPreferences.getInt("backlight", 5);
					viewHolder.itemDetails.setText(Integer.toString(backlightValue) + " sec.");
				} else if(mItem.getContents().equals(context.getResources().getString(R.string.brightness))) {
					String backlightIntensity = sharedPreferences.getString("backlight_intensity", "Med");
					// A stored intensity other than Low, Med or High matches no case and leaves
					// the details text unchanged.
					switch(backlightIntensity) {
						case "Low":
							viewHolder.itemDetails.setText(context.getResources().getString(R.string.backlight_intensity_low));
							break;
						case "Med":
							viewHolder.itemDetails.setText(context.getResources().getString(R.string.backlight_intensity_med));
							break;
						case "High":
							viewHolder.itemDetails.setText(context.getResources().getString(R.string.backlight_intensity_high));
							break;
					}
				}
			}

			// The edit field and its done button are shown or hidden together.
			if (!mItem.isHasEditText()) {
				viewHolder.itemEditDetails.setVisibility(View.GONE);
				viewHolder.itemEditDone.setVisibility(View.GONE);
			} else {
				viewHolder.itemEditDetails.setVisibility(View.VISIBLE);
				viewHolder.itemEditDone.setVisibility(View.VISIBLE);
			}

			if (!mItem.isHasSwipeButton())
				viewHolder.itemSwitch.setVisibility(View.GONE);
			else
				viewHolder.itemSwitch.setVisibility(View.VISIBLE);

			if (!mItem.isHasArrow())
				viewHolder.itemArrow.setVisibility(View.GONE);
			else
				viewHolder.itemArrow.setVisibility(View.VISIBLE);

			final String contents = mItem.getContents();

			// Only rows whose switch was just made visible get a state and a listener.
			if(viewHolder.itemSwitch.getVisibility() == View.VISIBLE) {
				// The stored state is applied before the listener is attached, so restoring it on
				// bind does not run the checks below. Only the locate and GPS rows get a stored
				// state; other switch rows keep the layout's default.
				if (contents.equals(context.getResources().getString(R.string.menu_locatewatch_title 	))) {
					viewHolder.itemSwitch.setChecked(AppPreferences.isLocateMyWatchEnabled());
				}
				else if (contents.equals(context.getResources().getString(R.string.menu_gps_title		))) {
					viewHolder.itemSwitch.setChecked(AppPreferences.isGPSEnabled());
				}

				// The checks called here may set the switch back to off, and that change runs this
				// listener again with false.
				viewHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
						if (contents.equals(context.getResources().getString(R.string.menu_locatewatch_title 	))) {
							statusCheckForLocateMyWatch(b, ((MenuItemViewHolder) holder).itemSwitch);
						}
						else if (contents.equals(context.getResources().getString(R.string.menu_gps_title		))) {
							statusCheckAndShowMessage(b, ((MenuItemViewHolder) holder).itemSwitch);
						}
					}
				});
			}

			// Rows with an arrow navigate: most open a fragment, while count up and countdown
			// start a band read instead. Rows without an arrow get their own handlers in the else
			// branch.
			if(viewHolder.itemArrow.getVisibility() == View.VISIBLE) {
				viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Stays null when the band is offline or no name matches, so no
						// transaction is made.
						android.support.v4.app.Fragment fragment = null;

						if (contents.equals(context.getResources().getString(R.string.menu_notificationalerts_title		))) {
							fragment = fragments.get(0);
						} else if (contents.equals(context.getResources().getString(R.string.notification_about_call		))) {
							// Rows that need a live band show the not-connected dialog instead of
							// opening anything.
							if (device.connected()) {
								fragment = fragments.get(1);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						} else if (contents.equals(context.getResources().getString(R.string.menu_motionfitness_title	))) {
							// Both sides are string constants, so the middle branch always runs
							// and index 8 is chosen.
							if("newFc".equals("alpinerX")) {
								fragment = fragments.get(2);
							} else if("newFc".equals("newFc")) {
								fragment = fragments.get(8);
							} else {
								fragment = fragments.get(8);
							}
						} else if (contents.equals(context.getResources().getString(R.string.world_time_zones				))) {
							fragment = fragments.get(3);
						} else if (contents.equals(context.getResources().getString(R.string.menu_alarm_title			))) {
							if(device.connected()) {
								fragment = fragments.get(4);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						} else if (contents.equals(context.getResources().getString(R.string.menu_sync_title 			))) {
							fragment = fragments.get(5);
						} else if (contents.equals(context.getResources().getString(R.string.band_workout				))) {
							if(device.connected()) {
								fragment = fragments.get(6);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						} else if (contents.equals(context.getResources().getString(R.string.menu_watchfaces_title) 	)) {
							if(device.connected()) {
								fragment = fragments.get(7);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						} else if(contents.equals(context.getResources().getString(R.string.count_up							))) {
							// The row's own details view is passed along so the picked value can
							// be written back into this row.
							if(device.connected()) {
								TextView textView = ((MenuItemViewHolder) holder).itemDetails;
								getCountUpValue(textView);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						} else if(contents.equals(context.getResources().getString(R.string.countdown							))) {
							if(device.connected()) {
								TextView textView = ((MenuItemViewHolder) holder).itemDetails;
								getCountDownValue(textView);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						}

						// The fragment is added over content_frame and put on the back stack, so
						// pressing back removes it and shows the menu again.
						if (fragment != null) {
							android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction();
							transaction.add(R.id.content_frame, fragment);
							transaction.addToBackStack(null);
							transaction.commit();
						}
					}
				});
			} else {
				// Rows without an arrow are matched by text to a dialog; any other such row gets
				// no click handler.
				if (contents.equals(context.getResources().getString(R.string.backlight_time))) {
					final TextView textView = ((MenuItemViewHolder) holder).itemDetails;
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (device.connected()) {
								showBacklightPicker(textView);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						}
					});
				} else if (contents.equals(context.getResources().getString(R.string.brightness))) {
					final TextView textView = ((MenuItemViewHolder) holder).itemDetails;
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(device.connected()) {
								showBacklightIntensityPicker(textView);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						}
					});
				} else if (contents.equals(context.getResources().getString(R.string.delete_band))) {
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// No connection check is made here, but showDeleteBandDialog reads the
							// band's hardware version.
							showDeleteBandDialog();
						}
					});
				} else if (contents.equals(context.getResources().getString(R.string.auto_update_unit))) {
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (device.connected()) {
								AlertDialog.Builder builder = screen.newDialogBuilder();
								// Hardware version 0x1F selects strap wording here, and the same
								// test picks the strap firmware screen and strap delete texts
								// elsewhere.
								if (device.hardwareVersion() == 0x1F) {
									builder.setMessage(R.string.strap_update_not_supported);
								} else {
									builder.setMessage(R.string.auto_update_unit);
								}
								builder.setPositiveButton(R.string.generic_ok, null);
								builder.show();
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						}
					});
				} else if (contents.equals(context.getResources().getString(R.string.firmware_update))) {
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (device.connected()) {
								screen.newDialogBuilder().setMessage(R.string.firmware_update)
										.setPositiveButton(R.string.generic_continue, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {
												// The hardware check runs when Continue is tapped,
												// using whichever band the field holds at that
												// moment.
												if (device.hardwareVersion() == 0x1F) {
													goToFirmwareUpdateScreenStrap();
												} else {
													goToFirmwareUpdateScreen();
												}
											}
										}).setNegativeButton(R.string.generic_cancel, null).show();
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						}
					});
				} else if (contents.equals(context.getResources().getString(R.string.time_format))) {
					final TextView textView = ((MenuItemViewHolder) holder).itemDetails;
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (device.connected()) {
								showTimeFormat(textView);
							} else {
								screen.newDialogBuilder().setTitle(R.string.band_not_connected).setMessage(R.string.band_is_not_open).setNegativeButton(R.string.generic_ok, null).show();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the current list.
	 */
	private MenuItem getItem(int position) {
		return itemObjects.get(position);
	}

	@Override
	public int getItemCount() {
		return itemObjects.size();
	}
	@Override
	public int getItemViewType(int position) {
		if (itemObjects.get(position).getIfItIsHeader())
			return TYPE_HEADER;
		else
			return TYPE_ITEM;
	}

	/**
	 * Lets the user pick a backlight duration from 2 to 30 seconds, starting at the stored value
	 * or 5. Done updates the row, stores the value under backlight in the default preferences and,
	 * for hardware version 0x22, sends it to the band in milliseconds, e.g. 12 becomes 12000.
	 */
	private void showBacklightPicker(final TextView textView) {
		final NumberPicker numberPicker = new NumberPicker(context);
		numberPicker.setMinValue(2);
		numberPicker.setMaxValue(30);
		numberPicker.setValue(PreferenceManager.getDefaultSharedPreferences(context).getInt("backlight", 5));
		// Hides the picker's private text field through reflection so only the formatted wheel
		// shows; if the field can't be found or read, the exception is printed and the picker
		// keeps its text field.
		try {
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);
			EditText inputText = (EditText) f.get(numberPicker);
			inputText.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		numberPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value) + " sec.";
			}
		});
		screen.newDialogBuilder().setTitle(R.string.backlight_time).setView(numberPicker).setNegativeButton(R.string.num_picker_cancel, null).setPositiveButton(R.string.num_picker_done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				textView.setText(Integer.toString(numberPicker.getValue()) + " sec.");
				// commit writes synchronously, so the value is stored before the band call below.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("backlight", numberPicker.getValue()).commit();
				// A null device skips only the band call; the text and preference still change.
				if ((device != null) && (device.hardwareVersion() == 0x22))
					device.begin_set_backlight(numberPicker.getValue() * 1000);
			}
		}).show();
	}

	/**
	 * Positions 0, 1 and 2 map to Low, Med and High, both for the displayed labels and for the
	 * stored backlight_intensity string.
	 */
	private void showBacklightIntensityPicker(final TextView textView) {
		final NumberPicker numberPicker = new NumberPicker(context);

		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(2);
		numberPicker.setDisplayedValues(new String[]{
				context.getResources().getString(R.string.backlight_intensity_low),
				context.getResources().getString(R.string.backlight_intensity_med),
				context.getResources().getString(R.string.backlight_intensity_high)
		});

		// Reads the default preferences, not the injected ones that the row binding uses.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String backlightIntensity = sharedPreferences.getString("backlight_intensity", "Med");
		// A stored value outside the three names calls no setValue, so the picker stays at its
		// starting position.
		switch(backlightIntensity) {
			case "Low": numberPicker.setValue(0); break;
			case "Med": numberPicker.setValue(1); break;
			case "High": numberPicker.setValue(2); break;
		}

		try {
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);
			EditText inputText = (EditText) f.get(numberPicker);
			inputText.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		numberPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value);
			}
		});

		// Done saves the chosen name first, then sends the band an intensity code only for
		// hardware version 34.
		screen.newDialogBuilder().setTitle(R.string.backlight_time).setView(numberPicker).setNegativeButton(R.string.num_picker_cancel, null).setPositiveButton(R.string.num_picker_done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				switch(numberPicker.getValue()) {
					case 0:
						textView.setText(context.getResources().getString(R.string.backlight_intensity_low));
						sharedPreferences.edit().putString("backlight_intensity", "Low").commit();
						break;
					case 1:
						textView.setText(context.getResources().getString(R.string.backlight_intensity_med));
						sharedPreferences.edit().putString("backlight_intensity", "Med").commit();
						break;
					case 2:
						textView.setText(context.getResources().getString(R.string.backlight_intensity_high));
						sharedPreferences.edit().putString("backlight_intensity", "High").commit();
						break;
				}
				// 34 equals 0x22, the same hardware test used for the backlight duration. A null
				// device throws NullPointerException here, which is caught after the preference
				// and text have already changed.
				try {
					if (device.hardwareVersion() == 34) {
						switch(numberPicker.getValue()) {
							case 0: device.begin_set_backlight_intensity(0xA202);       break;
							case 1: device.begin_set_backlight_intensity(0xA205);       break;
							case 2: device.begin_set_backlight_intensity(0xA228);       break;
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}).show();
	}

	/**
	 * Position 0 is 12-hour and 1 is 24-hour; the picker starts from the current AppPreferences
	 * setting.
	 */
	private void showTimeFormat(final TextView textView) {
		final NumberPicker numberPicker = new NumberPicker(context);

		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(1);
		numberPicker.setDisplayedValues(new String[]{context.getResources().getString(R.string.twelve_hour), context.getResources().getString(R.string.twentyfour_hour)});
		if(AppPreferences.isMetricTimeFormat()) {
			numberPicker.setValue(1);
		} else {
			numberPicker.setValue(0);
		}
		try {
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);
			EditText inputText = (EditText) f.get(numberPicker);
			inputText.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		numberPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return Integer.toString(value);
			}
		});
		screen.newDialogBuilder().setTitle(R.string.time_format).setView(numberPicker).setNegativeButton(R.string.num_picker_cancel, null).setPositiveButton(R.string.num_picker_done, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The preference, row text and band command change only when the hardware version
				// is 34; for any other band, or a null device, Done leaves everything as it was.
				try {
					if (device.hardwareVersion() == 34) {
						switch(numberPicker.getValue()) {
							case 0: AppPreferences.setMetricTimeFormat(false); textView.setText(context.getResources().getString(R.string.twelve_hour)); break;
							case 1: AppPreferences.setMetricTimeFormat(true); textView.setText(context.getResources().getString(R.string.twentyfour_hour)); break;
						}
						device.begin_set_metric_temp_timeformat_watch();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}).show();

	}

	/**
	 * Only NORMAL accounts can change the locate setting; any other account gets the switch reset
	 * to off and an explanation dialog.
	 */
	public void statusCheckForLocateMyWatch(boolean isChecked, Switch v) {
		if (AppPreferences.getUserAccountType() == AppPreferences.AccountType.NORMAL) {
			AppPreferences.setLocateEnabled(isChecked);
		} else {
			v.setChecked(false);
			screen.newDialogBuilder().setTitle(R.string.generic_attention).setMessage(R.string.info_locate_watch).setNegativeButton(R.string.generic_ok, null).show();
		}
	}

	/**
	 * Works only while the system GPS provider is on; otherwise the switch is turned off and the
	 * user is offered the location settings. With GPS on, the choice is saved in AppPreferences
	 * and, for hardware version 0x22, sent to the band as 1 or 0.
	 */
	public void statusCheckAndShowMessage(boolean isChecked, Switch v) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.d("AdapterMyWatchNewAlpine", "gps 1");
			buildAlertMessageNoGps(v);
		} else {
			if (isChecked) {
				Log.d("AdapterMyWatchNewAlpine", "gps 2, set true");
				v.setChecked(true);
				AppPreferences.setGPSEnabled(true);
				if ((device != null) && (device.hardwareVersion() == 0x22))
					device.begin_enable_gps(1);
			} else {
				Log.d("AdapterMyWatchNewAlpine", "gps 2, set false");
				v.setChecked(false);
				AppPreferences.setGPSEnabled(false);
				if ((device != null) && (device.hardwareVersion() == 0x22))
					device.begin_enable_gps(0);
			}
			Log.d("AdapterMyWatchNewAlpine", "gps 2, gps: " + AppPreferences.isGPSEnabled());
		}
	}

	/**
	 * Unlike the other dialogs, this one is built from context rather than the shared screen; Yes
	 * opens the system location source settings.
	 */
	private void buildAlertMessageNoGps(Switch v) {
		v.setChecked(false);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.notification_gps_turned_off))
				.setCancelable(true)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								dialog.cancel();
							}
						});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	// Depending on the fetched value, thew user should be able to set the count up value
	public void getCountUpValue(TextView textView) {
		// CountUpFetchTask reads the value from the band off the main thread, then opens the
		// picker for this view.
		CountUpFetchTask task = new CountUpFetchTask();
		task.execute(textView);
	}

	public void getCountDownValue(TextView textView) {
		CountDownFetchTask task = new CountDownFetchTask();
		task.execute(textView);
	}


	/**
	 * Splits a second count into parts, e.g. 3725 gives 3725 / 3600 = 1 hour, 125 / 60 = 2 minutes
	 * and 3725 % 60 = 5 seconds. Exceptions while building the dialog are printed, not thrown.
	 */
	private void showCountUpPicker(int sec, TextView countupTextView) {
		int hour, minute, second;
		hour = sec / 3600;
		minute = (sec % 3600) / 60;
		second = sec % 60;

		try {
			showCountUpDialog(hour, minute, second, countupTextView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCountDownPicker(int sec, TextView countdowntextView) {
		int hour, minute, second;
		hour = sec / 3600;
		minute = (sec % 3600) / 60;
		second = sec % 60;

		try {
			showCountDownDialog(hour, minute, second,countdowntextView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ProgressDialog.show creates and displays the dialog the first time; later calls reuse the
	 * same cancelable instance.
	 */
	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.generic_wait), "");
			progressDialog.setCancelable(true);
		}
		progressDialog.show();
	}


	/**
	 * On confirmation the picked time becomes total seconds, e.g. 1 h 2 min 5 s gives 3600 + 120 +
	 * 5 = 3725, which is sent to the band and shown in the row as 01:02:05.
	 */
	private void showCountDownDialog(int hrs, int min, int sec, final TextView countdowntextView) {
		mTimePickerCountDownDialog = new CountDownPickerDialog(context, new CountDownPickerDialog.OnCountDownSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour, int secondOfMinute) {
				Log.i("countdownsend value: ", "set countdownsend: " + hourOfDay + ":" + minuteOfHour + ":" + secondOfMinute);
				int secTotal = (hourOfDay * 60 * 60) + minuteOfHour * 60 + secondOfMinute;;
				Log.i("countdownsend value: ", "set countdownsend: " + secTotal);
				device.begin_set_countdown(secTotal);
				countdowntextView.setText(showValueOfCountDownAndCountUp(secTotal));

			}
		}, Integer.parseInt(twoDigitString(hrs)), Integer.parseInt(twoDigitString(min)), Integer.parseInt(twoDigitString(sec)), true);
		mTimePickerCountDownDialog.show();

	}

	/**
	 * Same flow as the countdown dialog but sends begin_set_countup. The start values pass through
	 * twoDigitString and back through parseInt, which returns the same numbers, e.g. 5 becomes
	 * "05" and then 5 again.
	 */
	private void showCountUpDialog(int hrs, int min, int sec, final TextView countuptextView) {
		mTimePickerCountUpDialog = new CountUpPickerDialog(context, new CountUpPickerDialog.OnCountUpSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour, int secondOfMinute) {
				Log.i("countup value: ", "set countup: " + hourOfDay + ":" + minuteOfHour + ":" + secondOfMinute);
				int secTotal = (hourOfDay * 60 * 60) + minuteOfHour * 60 + secondOfMinute;;
				Log.i("countupsend value: ", "set countupsend: " + secTotal);
				device.begin_set_countup(secTotal);
				countuptextView.setText(showValueOfCountDownAndCountUp(secTotal));
			}
		}, Integer.parseInt(twoDigitString(hrs)), Integer.parseInt(twoDigitString(min)), Integer.parseInt(twoDigitString(sec)), true);
		mTimePickerCountUpDialog.show();

	}

	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Does nothing when no countdown picker was created or it is not showing.
	 */
	private void dismissCountDownDialog() {
		if (mTimePickerCountDownDialog != null && mTimePickerCountDownDialog.isShowing()) {
			mTimePickerCountDownDialog.dismiss();
		}
	}

	/**
	 * Does nothing when no count up picker was created or it is not showing.
	 */
	private void dismissCountUpDialog() {
		if (mTimePickerCountUpDialog != null && mTimePickerCountUpDialog.isShowing()) {
			mTimePickerCountUpDialog.dismiss();
		}
	}

	/**
	 * Pads to at least two digits, e.g. 7 gives "07" while 125 stays "125".
	 */
	private String twoDigitString(int number) {
		return new DecimalFormat("00").format(number);
	}

	/**
	 * Most recent picker dialogs, kept so the dismiss helpers can close them.
	 */
	CountUpPickerDialog mTimePickerCountUpDialog;
	CountDownPickerDialog mTimePickerCountDownDialog;
	@Override
	public void bandEvent(BandEvent event) {
	}


	/**
	 * onPreExecute and onPostExecute run on the main thread around a background call to
	 * begin_get_countup, whose integer result is treated as seconds. The view is stored in
	 * doInBackground and read in onPostExecute, which always runs after it.
	 */
	private class CountUpFetchTask extends AsyncTask<TextView, String, Integer> {

		private TextView textView;
		@Override
		protected Integer doInBackground(TextView... params) {
			textView = params[0];
			return device.begin_get_countup();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		/**
		 * The shared progress dialog is dismissed before the picker opens, so the spinner never
		 * sits over it.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			dismissProgressDialog();
			showCountUpPicker(result, textView);
		}
	}

	/**
	 * Same flow as CountUpFetchTask, but reads begin_get_countdown and opens the countdown picker.
	 */
	private class CountDownFetchTask extends AsyncTask<TextView, String, Integer> {

		private TextView textView;
		@Override
		protected Integer doInBackground(TextView... params) {
			textView = params[0];
			return device.begin_get_countdown();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Closes the shared spinner first, then opens the countdown picker for the fetched
			// seconds.
			dismissProgressDialog();
			showCountDownPicker(result, textView);
		}
	}

	/**
	 * Formats seconds as HH:MM:SS with fields of at least two digits, e.g. 3725 gives 01:02:05;
	 * hours above 99 take more digits, e.g. 360000 gives 100:00:00.
	 */
	private String showValueOfCountDownAndCountUp(int secon) {
		int hour, minute, second;
		hour = secon / 3600;
		minute = (secon % 3600) / 60;
		second = secon % 60;
		DecimalFormat formatter = new DecimalFormat("00");
		return formatter.format(hour) + ":" + formatter.format(minute) + ":" + formatter.format(second);
	}

	/**
	 * Wording follows hardware version 0x1F; only OK goes on to performDeleteBand, while Cancel
	 * just closes the dialog.
	 */
	private void showDeleteBandDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (device.hardwareVersion() == 0x1F) {
			builder.setTitle(context.getResources().getString(R.string.delete_strap_data));
			builder.setMessage(context.getResources().getString(R.string.delete_strap_contents));
		} else {
			builder.setTitle(context.getResources().getString(R.string.delete_band_data));
			builder.setMessage(context.getResources().getString(R.string.delete_band_contents));
		}

		builder.setPositiveButton(context.getResources().getString(R.string.generic_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				performDeleteBand();
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.num_picker_cancel), null);
		builder.show();
	}

	/**
	 * Shows a non-cancelable progress dialog with strap or band wording, sets deleting, then asks
	 * the Database singleton to delete the current device.
	 */
	private void performDeleteBand() {
		if (device.hardwareVersion() == 0x1F) {
			deleteProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.delete_strap_data), context.getResources().getString(R.string.deleting_strap_data));
		} else {
			deleteProgressDialog = ProgressDialog.show(context, context.getResources().getString(R.string.delete_band_data), context.getResources().getString(R.string.deleting_band_data));
		}

		deleting = true;

		Database db = Database.database();
		Log.d("BKC DEBUG", "Calling deleteDevice");
		db.deleteDevice(device);
		Log.d("BKC DEBUG", "Back from deleteDevice");

	}

	/**
	 * Picks the zone shown in the world time zones row. The first entry of the user's priority
	 * list is used, or UTC when the list is null or empty. If AppPreferences holds a fake zone id,
	 * the current fake zones are searched for it, and a match is returned in place of a direct
	 * lookup.
	 */
	private TimeZones.ZoneInfo returnWrappedZone() {

		String chosenId = new String();
		String fakeId = AppPreferences.getFakeZoneId();
		String[] wtzPriorityList = Database.database().userConfig().worldTimezonePriorityList();

		if (wtzPriorityList != null && wtzPriorityList.length > 0)
			chosenId = wtzPriorityList[0];
		else
			chosenId = "UTC"; // default to the most boring zone

		TimeZones.ZoneInfo wrappedZone = null;
		if (fakeId != null) {

			List<TimeZones.FakeZoneInfo> fakeZones = TimeZones.getFakeZones(context, System.currentTimeMillis());
			Iterator iterator = fakeZones.iterator();
			while (iterator.hasNext()) {
				TimeZones.FakeZoneInfo fzi = (TimeZones.FakeZoneInfo) iterator.next();
				if (fzi.fakeId.equals(fakeId)) {
					wrappedZone = fzi;
					break;
				}
			}
			// When a stored fake zone id matches a current fake zone, the real zone behind it must
			// match the first entry of the priority list, or this throws AssertionError.
			if (wrappedZone != null && !wrappedZone.tz.getID().equals(chosenId)) {
				Log.wtf("BKC DEBUG", String.format("fakeZone is %s -> %s, but chosenId is %s", fakeId, wrappedZone.tz.getID(), chosenId));
				throw new AssertionError();
			}
		}

		// With no matching fake zone, the zone is looked up directly from the chosen id.
		if (wrappedZone == null)
			wrappedZone = TimeZones.zoneForId(chosenId, System.currentTimeMillis(), context);

		return wrappedZone;
	}

	/**
	 * Unregisters this adapter from band events before pushing the update screen; the strap path
	 * below does not unregister.
	 */
	protected void goToFirmwareUpdateScreen() {
		BandEventDispatcher.removeBandEventListener(this);
		FirmwareUpdateFragment2.pushScreenIfNotExist(fm, device);
	}

	private void goToFirmwareUpdateScreenStrap() {
		FirmwareUpdateFragment.pushScreenIfNotExist(fm, device);
	}
}
