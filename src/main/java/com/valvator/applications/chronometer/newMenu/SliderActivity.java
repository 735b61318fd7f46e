/*
 * Onboarding pager that pages through sleep and steps goal screens, then OnboardingFragment pages,
 * with previous/next buttons and a circle indicator. onCreate resolves the device serial, then
 * decides whether the notification/get-active pages and the sleep page apply. The decision rests
 * on the hardware version and on a two-digit firmware number. Those two flags size and select the
 * adapter's page table. The page listener records the current position in pos, and the buttons
 * step relative to it. The serial is kept in a static field so that the static adapter can pass it
 * to each OnboardingFragment.
 */
package com.valvator.applications.chronometer.newMenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.telnonex.band.Band;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.DataFormat.SortOrder;
import com.valvator.applications.chronometer.ActivityBase;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.R;
import com.viewpagerindicator.CirclePageIndicator;

public class SliderActivity extends ActivityBase implements View.OnClickListener {

	private ViewPager vpPager;
	android.support.v4.app.FragmentPagerAdapter adapterViewPager;

	/**
	 * Static, so it outlives this activity instance and is replaced on each onCreate.
	 */
	public static CirclePageIndicator indicator;
	private Button previous;
	private Button next;

	private int pos;
	/**
	 * Static so the static nested SliderPagerAdapter can read it in getItem; it may be null when
	 * returnDeviceSerialNumber finds no watch.
	 */
	private static String serial;

	protected Band device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppPreferences.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slider);

		serial = returnDeviceSerialNumber();
		device = (Band) Database.database().deviceForSerial(serial);

		boolean notifAndActiveAlertAvailable=false;
		boolean autStartSleepAvail=false;


		// Only hardware versions 30 and 34 get the "getactive" and "notifications" pages.
		if(device.hardwareVersion()==30 || device.hardwareVersion()==34)
			notifAndActiveAlertAvailable=true;

		// Firmware "7.4.x" maps to 74 and so unlocks the "sleep" page; "7.3.x" maps to 73 and does
		// not.
		if(returnFirstTwoIntFromFirmwareVersion(device.firmwareVersion())>=74)
			autStartSleepAvail=true;

		vpPager = (ViewPager) findViewById(R.id.vpPager);
		adapterViewPager = new SliderPagerAdapter(getSupportFragmentManager(),notifAndActiveAlertAvailable, autStartSleepAvail);
		vpPager.setAdapter(adapterViewPager);

		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(vpPager);

		final float density = getResources().getDisplayMetrics().density;

		indicator.setRadius(3 * density);

		// The listener reads previous and next, which are only assigned further down; this works
		// because page changes happen after onCreate returns.
		vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {

				pos = position;

				// Page 0 only hides previous. Pages 3 to 6 hide next when they are the last page
				// for the current count, for example page 3 with 4 pages. Any other page shows
				// both buttons.
				if (position == 0) {
					previous.setVisibility(View.GONE);
				} else if (position == 3) {
					if (position == (vpPager.getAdapter().getCount() - 1)) {
						next.setVisibility(View.GONE);
					} else if (next.getVisibility() == View.GONE) {
						next.setVisibility(View.VISIBLE);
					}
				} else if (position == 4) {
					if (position == (vpPager.getAdapter().getCount() - 1)) {
						next.setVisibility(View.GONE);
					} else if (next.getVisibility() == View.GONE) {
						next.setVisibility(View.VISIBLE);
					}
				} else if (position == 5) {
					if (position == (vpPager.getAdapter().getCount() - 1)) {
						next.setVisibility(View.GONE);
					} else if (next.getVisibility() == View.GONE) {
						next.setVisibility(View.VISIBLE);
					}
				} else if (position == 6) {
					if (position == (vpPager.getAdapter().getCount() - 1)) {
						next.setVisibility(View.GONE);
					} else if (next.getVisibility() == View.GONE) {
						next.setVisibility(View.VISIBLE);
					}
				} else {
					if (next.getVisibility() == View.GONE) {
						next.setVisibility(View.VISIBLE);
					}
					if (previous.getVisibility() == View.GONE) {
						previous.setVisibility(View.VISIBLE);
					}
				}

			}

			@Override
			public void onPageScrolled(final int arg0, final float arg1, final int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(final int arg0) {

			}
		});

		previous = (Button) findViewById(R.id.previous);
		previous.setOnClickListener(this);
		// Hidden at start because the pager opens on page 0.
		previous.setVisibility(View.GONE);
		next = (Button) findViewById(R.id.next);
		next.setOnClickListener(this);

		// Onboarding resets height and weight units to metric each time this screen is created.
		AppPreferences.setMetricHeight(true);
		AppPreferences.setMetricWeight(true);
	}

	public static class SliderPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		/**
		 * Static, so every adapter instance shares one count; the constructor therefore recomputes
		 * it from 7 each time.
		 */
		private static int NUM_ITEMS = 7;
		private static boolean notifAndActiveAlertAvailable;
		private static boolean autStartSleepAvail;

		public SliderPagerAdapter(final FragmentManager fragmentManager, final boolean notifAndActiveAlertAvailable, final boolean autStartSleepAvail) {
			super(fragmentManager);
			this.notifAndActiveAlertAvailable = notifAndActiveAlertAvailable;
			this.autStartSleepAvail = autStartSleepAvail;
			// start from the full page count for every new adapter
			NUM_ITEMS = 7;
			if (!notifAndActiveAlertAvailable) {
				// Counts by flag pair (notification, sleep): (true, true) gives 7, (true, false)
				// gives 6, (false, true) gives 5 and (false, false) gives 4 pages.
				NUM_ITEMS = NUM_ITEMS - 2;
			}

			if(!autStartSleepAvail) {
				NUM_ITEMS = NUM_ITEMS - 1;
			}
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(final int position) {
			// A count of 7 means both flags are set. Otherwise the notification flag selects the
			// 6-page table without "sleep", then the sleep flag the 5-page table without
			// "getactive" and "notifications", else the 4-page table. Positions past the table
			// return null.
			if (NUM_ITEMS == 7) {
				switch (position) {
					case 0:
						return new SleepGoalFragment();
					case 1:
						return new StepsGoalFragment();
					case 2:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("sleep", serial);
					case 3:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("getactive", serial);
					case 4:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("alignhands", serial);
					case 5:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("notifications", serial);
					case 6:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("congrats", serial);
					default:
						return null;
				}
			} else if (notifAndActiveAlertAvailable) {
				switch (position) {
					case 0:
						return new SleepGoalFragment();
					case 1:
						return new StepsGoalFragment();
					case 2:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("getactive", serial);
					case 3:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("alignhands", serial);
					case 4:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("notifications", serial);
					case 5:
						new OnboardingFragment();
						return OnboardingFragment.newInstance("congrats", serial);
					default:
						return null;
				}
			} else if (autStartSleepAvail) {
				switch (position) {
					case 0:
						return new SleepGoalFragment();
					case 1:
						return new StepsGoalFragment();
					case 2:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("sleep", serial);
					case 3:
						new OnboardingFragment();
						return OnboardingFragment.newInstance("alignhands", serial);
					case 4:
						new OnboardingFragment();
						return OnboardingFragment.newInstance("congrats", serial);
					default:
						return null;
				}
			} else {
				switch (position) {
					case 0:
						return new SleepGoalFragment();
					case 1:
						return new StepsGoalFragment();
					case 2:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("alignhands", serial);
					case 3:
                        new OnboardingFragment();
                        return OnboardingFragment.newInstance("congrats", serial);
					default:
						return null;
				}
			}
		}

		// Returns the page title
		@Override
		public CharSequence getPageTitle(final int position) {
			// Titles are plain "Page n" strings with the zero-based position.
			return "Page " + position;
		}

	}

	/**
	 * Both buttons move one page from the last position reported by onPageSelected, after a 100 ms
	 * delay posted on the pager.
	 */
	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.previous) {
			vpPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					vpPager.setCurrentItem(pos - 1);

				}
			}, 100);
		} else if (v.getId() == R.id.next) {
			vpPager.postDelayed(new Runnable() {

				@Override
				public void run() {
					vpPager.setCurrentItem(pos + 1);

				}
			}, 100);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns the serial of WatchHelper.whichWatchForMyWatch() when that watch exists and the
	 * database lists at least one device, otherwise null. The loop's first pass compares
	 * devicArr[0] with itself, so any non-empty list returns.
	 */
	private String returnDeviceSerialNumber() {

		Device myWatch = WatchHelper.whichWatchForMyWatch();

		if (myWatch != null) {

			Device[] devicArr = Database.database().deviceListSortedBy(SortOrder.PRIORITY, true);
			if (devicArr.length > 0) {
				for (Device devic : devicArr) {
					if (devicArr[0].serialNumber().equals(devic.serialNumber())) {
						return myWatch.serialNumber();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Requires at least two dots. "7.4.2" splits into major "7" and remainder "4.2", whose minor
	 * part is "4", giving 10*7+4 = 74. Because the major part is multiplied by 10, "1.12.0" gives
	 * 10+12 = 22. A version without two dots or with non-numeric parts throws.
	 */
	private int returnFirstTwoIntFromFirmwareVersion(String firmwareVersion){
		int hwNumberTwoInt = 0;

		String majorHWVersion = firmwareVersion.substring(0, firmwareVersion.indexOf("."));
		String endOfTheString = firmwareVersion.substring(firmwareVersion.indexOf(".")+1, firmwareVersion.length());
		String minorHWVersion = endOfTheString.substring(0, endOfTheString.indexOf("."));

		int major = Integer.parseInt(majorHWVersion);
		int minor = Integer.parseInt(minorHWVersion);

		hwNumberTwoInt = 10*major+minor;

		return hwNumberTwoInt;
	}
}
