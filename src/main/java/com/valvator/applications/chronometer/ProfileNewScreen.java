/*
 * Shows the user's stored profile and lets the user edit height, weight, birth date and gender
 * through dialogs, and set a portrait from an activity result. onStart loads the database, user
 * settings and a mutable profile. Each picker changes that profile in place, and saveProfile
 * writes it back, queues a delayed server upload and redraws through updateAll. Band events are
 * subscribed in onResume and dropped in onPause, and bandEvent ignores them. Inside a wizard a
 * header is shown and Next opens GoalSettingMenuFragment.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.UserProfile;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.newMenu.Summary;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class ProfileNewScreen extends Summary implements View.OnClickListener, BandEventListener {

	private static final boolean USE_PROFILE_PIC = false;

	private View root;
	private TextView textHeight;
	private TextView textWeight;
	private TextView textWeightUnits;
	private TextView textYear;
	private TextView textMonthDay;
	private TextView textUserSince;
	private ImageView ivMale;
	private ImageView ivFemale;
	private ImageView ivPortrait;
	
	/**
	 * Drawable resource ids for the gender icons and generic portraits, read from the active theme
	 * in onCreateView; each is 0 if the theme does not define its attribute.
	 */
	private int femaleOff;
	private int femaleOn;
	private int maleOff;
	private int maleOn;
	private int genericPortraitIdMale;
	private int genericPortraitIdFemale;
	
	UserSettings config;
	/**
	 * Loaded in onStart; the picker dialogs edit it and saveProfile stores it, so the pickers rely
	 * on onStart having run.
	 */
	UserProfile profile; // its mutable
	Database db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.root = inflater.inflate(R.layout.screen_profile, container, false);
        Log.d("Workflow","ScreenProfileNew 1");
        textHeight = (TextView) root.findViewById(R.id.profileSubtextHeight);
		textWeight = (TextView) root.findViewById(R.id.profileSubtextWeight);
		textWeightUnits = (TextView)root.findViewById(R.id.profileWeightUnits);
		textYear = (TextView) root.findViewById(R.id.profileSubtextYear);
		textMonthDay = (TextView)root.findViewById(R.id.profileSubtextMonthDay);
		textUserSince = (TextView)root.findViewById(R.id.profileSubtextUserSince);
		ivMale = (ImageView) root.findViewById(R.id.profileIconMale);
		ivFemale = (ImageView) root.findViewById(R.id.profileIconFemale);
		ivPortrait = (ImageView) root.findViewById(R.id.profileIconPortrait);

		ivPortrait.setOnClickListener(this);
		root.findViewById(R.id.profileLabelGender).setOnClickListener(this);
		root.findViewById(R.id.profileLabelHeight).setOnClickListener(this);
		root.findViewById(R.id.profileLabelWeight).setOnClickListener(this);
		root.findViewById(R.id.profileLabelAge).setOnClickListener(this);
		// The indexes passed to getResourceId below follow the order of this attribute array, so
		// adding or reordering attributes means changing both.
		TypedArray a = getLatchedActivity().obtainStyledAttributes(new int[] {
				R.attr.themeProfileFemaleOff,
				R.attr.themeProfileFemaleOn,
				R.attr.themeProfileMaleOff,
				R.attr.themeProfileMaleOn,
				R.attr.themeGenericPortraitIdMale,
				R.attr.themeGenericPortraitIdFemale,
			});
		this.femaleOff = a.getResourceId(0, 0);
		this.femaleOn = a.getResourceId(1, 0);
		this.maleOff = a.getResourceId(2, 0);
		this.maleOn = a.getResourceId(3, 0);
		this.genericPortraitIdMale = a.getResourceId(4, 0);
		this.genericPortraitIdFemale = a.getResourceId(5, 0);
		// TypedArray instances are pooled and must be recycled once the ids have been read.
		a.recycle();

		return root;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so each return to the screen reloads the settings and profile from
		// the database.
		this.db = Database.database();
		this.config = db.userConfig();
		this.profile = config.user();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so band events reach this screen only while it
		// is resumed.
		BandEventDispatcher.addBandEventListener(this);
		// Only a standalone screen sets the profile caption as its title.
		if(!isWizardChild()) {
			setTitle(getString(R.string.profile_caption));
		}
		updateAll();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BandEventDispatcher.removeBandEventListener(this);
	}
	
	@Override
	public void onWizardNext() {
		showScreen(new GoalSettingMenuFragment());
	}

    /**
     * Redraws every field from stored data; saveProfile and the dialogs' cancel and OK buttons
     * call it.
     */
    public void updateAll() {
		updateBottom(); // nothing should be done before this (if bottom updated)
	    root.findViewById(R.id.profileWizardHeader).setVisibility(isWizardChild() ? View.VISIBLE : View.GONE);
	    
	    final Activity a = getLatchedActivity();
	    // Height, weight and birth date come from a fresh database read here, while the gender
	    // icons below use the profile field loaded in onStart.
	    UserProfile profile = Database.database().userConfig().user();
		textHeight.setText(WatchHelper.formatHeight(profile.heightMeters()));
		textWeight.setText(WatchHelper.formatWeight(profile.weightKg()));
		textWeightUnits.setText(AppPreferences.isMetricWeight() ? R.string.units_kg : R.string.units_lbs);

		Calendar cal = Calendar.getInstance();
		// birthDate is in seconds; multiplying by the long 1000L keeps the product from
		// overflowing int, e.g. 1,000,000,000 s becomes 1,000,000,000,000 ms.
		cal.setTimeInMillis( profile.birthDate() * 1000L);
		ZoneOverrideDateFormat zodf = new ZoneOverrideDateFormat(a.getString(R.string.format_day));
		// Both date fields are formatted in the calendar's zone, which Calendar.getInstance sets
		// to the device default.
		zodf.setTimeZone(cal.getTimeZone());
		textMonthDay.setText(zodf.format(cal.getTime()));

		zodf = new ZoneOverrideDateFormat(a.getString(R.string.format_year));
		zodf.setTimeZone(cal.getTimeZone());
		textYear.setText(zodf.format(cal.getTime()));

		profile.isFemale();
		Calendar bom = Calendar.getInstance();
		zodf = new ZoneOverrideDateFormat(a.getString(R.string.format_mmm));
		zodf.setTimeZone(bom.getTimeZone());
		// Formatted from Calendar.getInstance, i.e. the current time, with the format_mmm pattern.
		textUserSince.setText(zodf.format(bom.getTime()));
		
		boolean female = this.profile.isFemale();
		// The selected gender gets its on image and the other its off image, e.g. female shows
		// femaleOn and maleOff.
		ivMale.setBackgroundResource(female ? maleOff : maleOn);
		ivFemale.setBackgroundResource(female ? femaleOn : femaleOff);
		ivPortrait.setImageResource(female ? genericPortraitIdFemale : genericPortraitIdMale);
    }

	@Override
	public void onClick(View view) {
		// Each of the four profile labels opens its own picker dialog.
		int id = view.getId();
		if(id==R.id.profileLabelGender) {
			showGenderPicker();
			return;
		}

		if(id==R.id.profileLabelHeight) {
			showHeightPicker();
			return;
		}

		if(id==R.id.profileLabelWeight) {
			showWeightPicker();
			return;
		}

		if(id==R.id.profileLabelAge) {
			showAgePicker();
			return;
		}
	}
	
	/**
	 * Request code 1 reads a Bitmap from the intent's "data" extra; request code 0 decodes the
	 * image at the intent's URI and queries its orientation column. A null intent or no bitmap
	 * ends without change.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bm = null;
		int imageRotation = 0;
		
		if (data == null)
			return;

		switch(requestCode) {
		case 1:
			Bundle extras = data.getExtras();
			if (extras != null) 
				bm = (Bitmap) extras.get("data");
			break;
		case 0:
			Uri targetUri = data.getData();
			if (targetUri != null) {
				try {
					bm = MediaStore.Images.Media.getBitmap(
							getLatchedActivity().getContentResolver(), targetUri);
		            Uri selectedImage = data.getData();
		            String [] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
		            Cursor cursor = getLatchedActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		            // The orientation is read only when the query returns a cursor; otherwise the
		            // rotation stays 0.
		            if (cursor != null) {
		            	cursor.moveToFirst();
		         
		            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		                int rotIndex = cursor.getColumnIndex(filePathColumn[1]);
		                String filePath = cursor.getString(columnIndex);
		                imageRotation = cursor.getInt(rotIndex);
		            	Log.d("ScreenProfile", "got image orientation " + imageRotation);
		            }
				} catch (Exception ex) {
					// A decode or query failure is logged; if it came before the bitmap was set,
					// bm stays null and the method returns below.
					ex.printStackTrace();
				}
			}
			break;
		}
		
		if(bm==null)
			return;
		
		// Scales and center-crops to a 256x256 square, e.g. a 1024x768 image is scaled to about
		// 341x256 and its middle 256 columns kept.
		bm = ThumbnailUtils.extractThumbnail(bm, 256, 256);
		
		// apply rotation
		Matrix matrix = new Matrix();
		// Only the three right-angle orientations rotate; 0 or any other value leaves the identity
		// matrix.
		if(imageRotation==90 || imageRotation==180 || imageRotation==270) {
			matrix.postRotate(imageRotation);
		}
		 
		Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		// With an identity matrix createBitmap may return the same bitmap, so the source is
		// recycled only when a distinct copy was made.
		if(bmRotated!=null && bmRotated!=bm) {
			bm.recycle();
			bm = bmRotated;
		}
		
		
		// lame way to get the bitmap into a URI for an ImageView
		boolean shown = false;
		try {
			// The same cache file name is used each time, so a new portrait overwrites the
			// previous one.
			File f = new File(getLatchedActivity().getCacheDir(), "portrait.png");
			FileOutputStream out;
			out = new FileOutputStream(f);
			try {
				// PNG is lossless, so the quality argument 100 has no effect on the output.
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				// The URI is stored and the bitmap shown only after the PNG was written.
				AppPreferences.setPortraitUri(Uri.fromFile(f));
				ivPortrait.setImageBitmap(bm);
				shown = true;
			} finally {
				out.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If opening or writing failed before the bitmap reached the ImageView, it is recycled
		// here.
		if(!shown) {
			bm.recycle();
		}
	}

	/**
	 * Nothing is applied until OK; cancel only redraws from stored data.
	 */
	private void showHeightPicker() {
		final HeightPicker heightPicker = new HeightPicker(getLatchedActivity());
		newDialogBuilder()

			// 2. Chain together various setter methods to set the dialog characteristics
			.setTitle(R.string.your_height)
			.setView(heightPicker.getView())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The picker reports centimetres and the profile stores metres, e.g. 180 cm
					// times 0.01 gives 1.8 m.
					profile.setHeightMeters(heightPicker.getHeightCm() * 0.01D);
					saveProfile();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					updateAll();
				}
			})

			.show();
	}

	private void showWeightPicker() {
		final WeightPickerDialog con = new WeightPickerDialog(getLatchedActivity());

		newDialogBuilder()
			// 2. Chain together various setter methods to set the dialog characteristics
			.setTitle(R.string.your_weight)
			.setView(con.getView())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// The profile weight is saved first; then the same value is recorded as a
					// separate weight measurement tagged with the app's current location.
					profile.setWeightKg(con.getWeightKgs());
					saveProfile();
					Database db = ProfileNewScreen.this.db;
					Location location = getApp().getLocation();
					db.saveUserWeightMeasurement(db.weightWithValue(con.getWeightKgs()),
							ChronometerUnitsAndDates.toABLocation(location));
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					updateAll();
				}
			})

				.show();
	}
		
	private void showAgePicker() {
		final DatePicker datePicker = new DatePicker(getLatchedActivity());

		datePicker.setCalendarViewShown(false);
		// The upper bound is the current moment, so a birth date in the future cannot be picked.
		datePicker.setMaxDate(System.currentTimeMillis());
		
		final Calendar cal = Calendar.getInstance();
		// Starts the picker on the stored birth date, converted from seconds to milliseconds.
		cal.setTimeInMillis(profile.birthDate()*1000L);
 
		// bug, well, ok not a bug, but that while MAX_DATE limits the range, 6 digits can be entered for year.  Limit
		// input to 4 digit years by forwarding it to init, which doesn't do anything if the date is already in range
		// and specifies a minimum date so we won't get negative years.
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Clamping keeps the chosen month and day and passes this listener back in
						// so it stays attached after the re-init.
						if (year < 1902) {
							view.init(1902, monthOfYear, dayOfMonth, this);
						}
					}

				});
		newDialogBuilder()

			// 2. Chain together various setter methods to set the dialog characteristics
			.setTitle(R.string.your_age)
			.setView(datePicker)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					
					// initCalendar fills the calendar captured above with the picked year, month
					// and day before it is turned into seconds.
					ChronometerUtils.initCalendar(cal, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					// Milliseconds are divided by 1000 and truncated to whole seconds, e.g.
					// 123,456,789,999 ms becomes 123,456,789.
					profile.setBirthDate((int)(cal.getTimeInMillis() / 1000));
					saveProfile();
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					updateAll();
				}
			})

			.show();
	}

	private void showGenderPicker() {
		// Index 0 of gender_select means female and 1 male; the picker starts on the stored
		// gender.
		NumberPicker picker = newNumberPicker(R.array.gender_select, profile.isFemale()?0:1);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
				// Each scroll step saves at once, so there is no cancel button and OK only
				// redraws.
				profile.setIsFemale(newVal == 0);
				saveProfile();
				updateAll();
			}
		});
		// Blocks focus for the picker's child views so the value is changed by scrolling, not
		// typed in.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		
		newDialogBuilder()
			.setView(picker)
			.setTitle(R.string.your_gender)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					updateAll();
				}
			})
			.show();
	}

	
	/**
	 * Copies the edited profile into the settings and stores them. A delayed upload is queued
	 * whatever the result, and the screen is redrawn only on OK, otherwise the error code is
	 * logged.
	 */
	private void saveProfile() {
		this.config.setUser(this.profile);
		DataFormat.ResultCode rc = db.setUserConfig(config);
		ServerSyncManager.getInstance().triggerUploadDelayed();
		if(rc!=DataFormat.ResultCode.OK) {
			Log.e("ScreenProfile", "Failed to saveProfile: " + rc);
		} else {
			updateAll();
		}
	}
	
	/**
	 * Band events arrive while resumed but have no effect on this screen.
	 */
	@Override
	public void bandEvent(BandEvent event) {
	}
	

}
