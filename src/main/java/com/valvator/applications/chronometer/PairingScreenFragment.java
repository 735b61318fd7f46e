/*
 * Runs the band pairing screen. Start hands the shared WirelessDeviceFinder this fragment as
 * listener plus a sensitivity, then starts discovery and pairing of a new device. Results come
 * back through bandEvent, which mostly posts view changes to handler and plays sounds from the
 * SoundPool loaded in onActivityCreated. On success the device becomes primary, a theme is picked
 * from its brand and model, and PairingLoadTask waits for WatchHelper to report a brand id before
 * showing the watch image, logo and model number. onResume registers the back blocker and onPause
 * removes it and cancels the finder.
 */
package com.valvator.applications.chronometer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.WirelessDeviceFinder;

/**
 * Pairing screen. Includes Start, Cancel, Help and Next buttons,
 * and a View for graphics.
 */
public class PairingScreenFragment extends BaseScreen implements View.OnClickListener, BandEventListener, BackBlockable {
	private final static String TAG = "ScreenPairing";
			
	private ImageView watchImageView;
	private Button start;
	private Button cancel;
	private Button help;
	private Button next;
	private ProgressBar spinner;

	private ViewGroup textContainer;
	private ViewGroup graphicsContainer;
	
	/**
	 * Plays at most two streams at once; the int fields below hold the sample ids returned by
	 * load, which playSound passes back.
	 */
	private SoundPool sounds;
	private int ding;
	private int alert;
	private int foundDevice;
	
	/**
	 * Set once pairing succeeds; onResume resets the screen to the unpaired state only while this
	 * is false, so a resumed paired screen keeps its result.
	 */
	private boolean isPaired;
	private Handler handler;
	private boolean haveDevicesAlready;
	/**
	 * Holds whether AppPreferences.setTheme returned true after pairing; blockBack then consumes
	 * back, and goToNextScreen pops to home and recreates the activity.
	 */
	private boolean forceActivityRecreate;
	/**
	 * Band reported as needing a firmware update; goToNextScreen hands it to FirmwareUpdateScreen
	 * and clears it, so the next call takes the normal route.
	 */
	private Band recoverableDevice;
	/**
	 * Counts taps on the unpaired text; because onClick post-increments and tests >= 5, the sixth
	 * tap and every later one skip pairing.
	 */
	private int skipCounter;
	
	private View root;
	/**
	 * Passed to the finder before each scan; Start sets it to 10, and each TOO_MANY_BANDS_FOUND
	 * failure lowers it by one and rescans until it reaches 0.
	 */
	private int sensitivity;

	private int brandId;
	private int modelId;
	private int hardwareVersion;
	private PairingLoadTask loadTask;

	/**
	 * Millisecond budget for PairingLoadTask's wait for a brand id; curWaitTime accumulates 100 ms
	 * per poll and is compared against it.
	 */
	long waitTime   = 6000;
	long curWaitTime  = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Created in onCreate, so it is bound to the main looper and the runnables posted from
		// bandEvent can touch views.
		handler = new Handler();
    }
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.pairing, container, false);
		
		start = (Button)root.findViewById(R.id.buttonStart);
		start.setOnClickListener(this);
		
		cancel = (Button)root.findViewById(R.id.buttonCancel);
		cancel.setOnClickListener(this);
		
		help = (Button)root.findViewById(R.id.buttonHelp);
		help.setOnClickListener(this);
		
		next = (Button)root.findViewById(R.id.buttonNext);
		next.setOnClickListener(this);

		watchImageView = (ImageView)root.findViewById(R.id.kiksawImage);
		watchImageView.setOnClickListener(this);
		
		textContainer = (ViewGroup)root.findViewById(R.id.textContainer);
		graphicsContainer = (ViewGroup)root.findViewById(R.id.graphicsContainer);

		// Makes the unpaired text clickable so repeated taps reach the skipCounter case in
		// onClick.
		root.findViewById(R.id.textUnpaired).setOnClickListener(this);
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// audio
		sounds = new SoundPool( 2, AudioManager.STREAM_MUSIC, 0 );
		// SoundPool.load is asynchronous, so a sound played before its load finishes may not be
		// heard.
		ding = sounds.load(getLatchedActivity(), R.raw.ding, 1);
		alert = sounds.load(getLatchedActivity(), R.raw.alert, 1);
		foundDevice = sounds.load(getLatchedActivity(), R.raw.finddevice, 1);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the wait task and dismisses its dialog so onPostExecute never runs against a
		// destroyed view; cancel(true) interrupts the sleep, which ends in the task's catch block.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask.dialog.dismiss();
			loadTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The Bluetooth-off check runs only when Bluetooth support is present.
		if (checkForBluetoothSupport())
			checkForBluetoothOff();
		
		// Remember whether more than one device is already known.
		haveDevicesAlready = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true).length > 1;
		
		// Restores the initial state: unpaired text and image, Start shown, Cancel hidden.
		if (!isPaired) {
			showView(textContainer, R.id.textUnpaired);
			showView(graphicsContainer, R.id.imageUnpaired);
			start.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.GONE);
		}
		
		FragmentActivity activity = getLatchedActivity();
		// Registers this fragment so the activity asks blockBack on back presses; onPause removes
		// it again.
		if (activity instanceof ActivityBase)
			((ActivityBase)activity).addBackKeyBlocker(this);



		switch("newFc"){

			case "mmt365":
				break;

			case "alpinerX":
				((LinearLayout)root.findViewById(R.id.headerBar)).setBackgroundColor(getResources().getColor(R.color.header_top3));
				((LinearLayout)root.findViewById(R.id.statusLayout)).setBackgroundColor(getResources().getColor(R.color.header_top3));

				GradientDrawable gd3 = new GradientDrawable();
				gd3.setShape(GradientDrawable.RECTANGLE);
				gd3.setCornerRadii(new float[] { 12, 12, 12, 12, 12, 12, 12, 12 });
				gd3.setColor(getResources().getColor(R.color.header_top3));
				gd3.setStroke(6, Color.parseColor("#e9e9e9"));

				start.setBackgroundDrawable(gd3);
				cancel.setBackgroundDrawable(gd3);
				help.setBackgroundDrawable(gd3);
				next.setBackgroundDrawable(gd3);

				ImageView foundImage = (ImageView)root.findViewById(R.id.imageFound);
				ImageView unpairedImage = (ImageView)root.findViewById(R.id.imageUnpaired);

				foundImage.setBackgroundResource(R.drawable.pairing_found_hybrid);
				unpairedImage.setBackgroundResource(R.drawable.pairing_unpaired_hybrid);

				break;

			case "hybrid":
				((LinearLayout)root.findViewById(R.id.headerBar)).setBackgroundColor(getResources().getColor(R.color.header_top));
				((LinearLayout)root.findViewById(R.id.statusLayout)).setBackgroundColor(getResources().getColor(R.color.header_top));

				GradientDrawable gd4 = new GradientDrawable();
				gd4.setShape(GradientDrawable.RECTANGLE);
				gd4.setCornerRadii(new float[] { 12, 12, 12, 12, 12, 12, 12, 12 });
				gd4.setColor(getResources().getColor(R.color.header_top));
				gd4.setStroke(6, Color.parseColor("#e9e9e9"));

				start.setBackgroundDrawable(gd4);
				cancel.setBackgroundDrawable(gd4);
				help.setBackgroundDrawable(gd4);
				next.setBackgroundDrawable(gd4);

				ImageView paringimg1 = (ImageView)root.findViewById(R.id.imageFound);
				ImageView paringimg2 = (ImageView)root.findViewById(R.id.imageUnpaired);

				paringimg1.setBackgroundResource(R.drawable.paring_start2);
				paringimg2.setBackgroundResource(R.drawable.paring_active2);

				break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Supress notifications from WirelessDeviceFinder
	    WirelessDeviceFinder.getWirelessDeviceFinder().cancel();
	    
		// stop relying on outer activity for back key blocking.
	    FragmentActivity activity = getLatchedActivity();
		if (activity instanceof ActivityBase)
			((ActivityBase)activity).removeBackKeyBlocker(this);
	}


	
	@Override
	public boolean blockBack() {
		// Returning true tells the activity the back press was handled; that happens only after
		// pairing changed the theme, and the press is turned into goToNextScreen so the new theme
		// gets applied.
		if (forceActivityRecreate)
			goToNextScreen();
		return forceActivityRecreate;
	}

	/**
	 * Goes to FirmwareUpdateScreen if a band that requires a firmware
	 * update was found; otherwise, if we come from ActivityPairing,
	 * launches the appropriate activity; otherwise either returns to home
	 * and recreates the activity, or leaves through the fragment manager.
	 */
	private void goToNextScreen() {
		FragmentActivity activity = getLatchedActivity();
		// Checked first so a pending firmware update wins even inside ActivityPairing; clearing
		// the field prevents pushing the update screen twice.
		if (null != recoverableDevice) {
			FirmwareUpdateScreen.pushScreenIfNotExist(getFragmentManager(), recoverableDevice, true);
			recoverableDevice = null;
		}
		else if (activity instanceof ActivityPairing) {
			ChronometerApplication.launchAppropriateActivity(activity);
			// The pairing activity is finished so it does not stay under the launched activity.
			activity.finish();
		} else if (forceActivityRecreate) {
			WatchHelper.popToHome(getFragmentManager());
			activity.recreate();
		}
		else {
			activity.getSupportFragmentManager().popBackStack();
		}
	}
	
	private void playSound(int snd) {
		// Arguments are left and right volume 1, priority 1, loop 0 (play once) and rate 1.0
		// (normal speed).
		sounds.play(snd, 1, 1, 1, 0, 1.0f);
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonStart:
			// Every new scan starts at the highest sensitivity; the retry path in bandEvent counts
			// it down from here.
			sensitivity = 10;
			showView(textContainer, R.id.textDetect);
			showView(graphicsContainer, R.id.imageSearch);
			start.setVisibility(View.GONE);
			cancel.setVisibility(View.VISIBLE);
			Log.d("ScreenPairing", "ClickListener calling scanForBand");
			scanForBand();
			Log.d("ScreenPairing", "ClickListener back from scanForBand");
			break;
		case R.id.buttonCancel:
			showView(textContainer, R.id.textUnpaired);
			showView(graphicsContainer, R.id.imageUnpaired);
			start.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.GONE);
			// Cancels the running discovery, as onPause does, after the UI is already back in the
			// unpaired state.
			WirelessDeviceFinder.getWirelessDeviceFinder().cancel();
			break;
		case R.id.textUnpaired:
			// Taps one to five only count; from the sixth tap on, skipNextPair is set and the
			// screen is left.
			if (skipCounter++ >= 5) {
				ChronometerApplication.skipNextPair = true;
				goToNextScreen();
			}
			break;
		case R.id.buttonHelp:
			startActivity(new Intent(getLatchedActivity(), ActivityPairingHelp.class));
			break;
		case R.id.buttonNext:
			goToNextScreen();
			break;
		}
	}
	
	/**
	 * Shows only the child of parent whose id matches newId and hides the rest; e.g.
	 * showView(textContainer, R.id.textDetect) leaves only textDetect visible. An id that is not a
	 * direct child throws AssertionError, after every child has already been hidden.
	 */
	private void showView(ViewGroup parent, int newId) {
		int count = parent.getChildCount();
		boolean found = false;
		
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			int id = child.getId();
			child.setVisibility((id == newId) ? View.VISIBLE : View.GONE);
			if (id == newId)
				found = true;
		}
		if (!found)
			throw(new AssertionError("Child view id " + newId + " not present in parent " + parent));
	}

	/**
	 * View changes are posted to handler so they run on the main thread; the firmware and retry
	 * branches act directly on the calling thread.
	 */
	@Override public void bandEvent(final BandEvent evt) {
		final FragmentActivity activity = getLatchedActivity();
		Log.d(TAG, "ScreenPairing got event " + evt + ", Device=" + evt.device + (evt.device != null ? ("(" + evt.device.brandId() + ", " + evt.device.modelId() + ")") : ""));
		switch (evt.event) {
		case ABDF_FIRMWARE_UPDATE_REQUIRED:
			recoverableDevice = (Band)evt.device;
			goToNextScreen();
			break;
		case ABDF_PAIRING_SUCCESSFUL:
			// The sync manager gets the serial and the device is made primary before the ids are
			// stored; PairingLoadTask later reads hardwareVersion.
			ServerSyncManager.getInstance().notifyJustPaired(evt.device.serialNumber());
			WatchHelper.makePrimary(evt.device);
			brandId = evt.device.brandId();
			modelId = evt.device.modelId();
			hardwareVersion = evt.device.hardwareVersion();
			// -1 marks an unknown id; the theme is set only when both ids are known, and a true
			// result makes goToNextScreen recreate the activity unless it is ActivityPairing.
			if (brandId != -1 && modelId != -1 ){
				forceActivityRecreate = AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(activity, evt.device.brandId(), evt.device.modelId()));
			}
			// isPaired is set before the UI work is posted, so onResume will not reset the screen
			// to unpaired.
			isPaired = true;
			handler.post(pairingDoneRunnable);
			// limit synced data to the last 60 days
			if(evt.param1 != null && ((Boolean)evt.param1) == Boolean.TRUE){
				evt.device.limitSyncDataToDaysPast(60);
			}
			break;
		case ABDF_PAIRING_FAILED:
			final DataFormat.PairingError err = (DataFormat.PairingError)evt.param1;
			// Too many bands with sensitivity above 0 lowers it and rescans without touching the
			// UI; at 0 it falls through to report failure, so a scan starting at 10 can rescan up
			// to ten times first.
			if (err == DataFormat.PairingError.TOO_MANY_BANDS_FOUND)
				if (sensitivity > 0) {
					sensitivity--;
					scanForBand();
					break;
				}
			Log.d(TAG, "Pairing failed with PairFailCode " + err);
			handler.post(new Runnable() {
				public void run() {
					if (err == DataFormat.PairingError.NO_BANDS_FOUND) {
						// Sensitivity still at 10 means no retry happened in this scan, so
						// textMulti is shown; after retries textNoBands is shown instead.
						if (sensitivity == 10){
							showView(textContainer, R.id.textMulti);
							switch("newFc"){
								case "mmt365":
									break;
								case "hybrid":
									AlertDialog.Builder dialog2 = new AlertDialog.Builder(getContext());
									AlertDialog alert = dialog2.create();

									alert.setTitle(getContext().getResources().getString(R.string.hy_unabledto_connect));
									alert.setMessage(getContext().getResources().getString(R.string.hy_unabledto_connect_msg));
									alert.setButton(AlertDialog.BUTTON_NEUTRAL,getContext().getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									alert.show();
									break;
								case "alpinerX":
									break;
							}
						}else {
							showView(textContainer, R.id.textNoBands);
						}
					}
					else if (err == DataFormat.PairingError.TOO_MANY_BANDS_FOUND)
						showView(textContainer, R.id.textNoBands);
					else if (err == DataFormat.PairingError.PAIR_TIMEOUT)
						showView(textContainer, R.id.textPairTimedOut);
					else if (err == DataFormat.PairingError.ABRESULT_ERROR) {
						// For this error kind param2 holds the result code, which is only logged.
						Log.d(TAG, "Pairing failed with result code "  + (DataFormat.ResultCode)evt.param2);
						showView(textContainer, R.id.textPairFailed);
					}
					else
						showView(textContainer, R.id.textPairFailed);
					// Every failure branch ends in the unpaired state with Start offered again and
					// the alert sound.
					showView(graphicsContainer, R.id.imageUnpaired);
					start.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					playSound(alert);
				}
			});
			break;
		case ABDF_CONNECTING:
			handler.post(new Runnable() {
				public void run() {
					showView(textContainer, R.id.textConnecting);
				}
			});
			break;
		case ABDF_PAIRING_START:
			handler.post(new Runnable() {
				public void run() {
					showView(textContainer, R.id.textPairStart);
					showView(graphicsContainer, R.id.imageFound);
					playSound(foundDevice);
				}
			});
			break;
		// Handled like a failure: unpaired image, Start offered again, alert sound.
		case ABDF_MAX_BANDS_PAIRED:
			handler.post(new Runnable() {
				public void run() {
					showView(textContainer, R.id.textMaxBands);
					showView(graphicsContainer, R.id.imageUnpaired);
					start.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					playSound(alert);
				}
			});
			break;
		default:
			break;
		}
	}
	
	private void scanForBand() {
		Log.d(TAG, "Getting wireless device finder");
		WirelessDeviceFinder wdf = WirelessDeviceFinder.getWirelessDeviceFinder();
		Log.d(TAG, "Have wireless device finder");
		// Listener and sensitivity are set before discovery starts, so the scan and its first
		// events already use them.
		wdf.setBandEventListener(this);
		wdf.setSensitivity(sensitivity);
		Log.d(TAG, "calling startDiscovery");
		wdf.startDiscoveryAndPairOfNewDevice();
		Log.d(TAG, "back from startDiscovery");
	}

	private void updateAll() {
	}
	
	private final Runnable pairingDoneRunnable = new Runnable() {
		public void run() {
			FragmentActivity activity = getLatchedActivity();
			// Returns without starting the task when no activity is latched.
			if(activity == null){
				return;
			}
			root.findViewById(R.id.headerBar).setVisibility(View.GONE);
			TextView  modelNumberText = (TextView)root.findViewById(R.id.textnr);
			ImageView watchImage = (ImageView)root.findViewById(R.id.kiksawImage);
			ImageView watchLogo = (ImageView)root.findViewById(R.id.watchLogo);

			// Uses the thread pool executor so the polling wait is not queued behind other
			// AsyncTasks on the default serial executor.
			loadTask = new PairingLoadTask();
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};
	

	/**
	 * Waits until a brand id is known (or the wait time runs out), then
	 * shows the paired watch.
	 */
	private class PairingLoadTask extends AsyncTask<String, Void, Boolean>
	{

		/**
		 * Built with the task, i.e. when pairingDoneRunnable runs, from the activity at that
		 * moment; onDestroyView dismisses it if the view goes away first.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());

		@Override
		protected Boolean doInBackground(String... args)
		{
			try
			{
				// Polls every 100 ms; with waitTime 6000 and curWaitTime starting at 0, the 61st
				// poll reaches 6100 and returns true. False means a brand id appeared in time;
				// null means the wait threw, for example when interrupted by cancel.
				while(WatchHelper.getBrandID() < 0){
					curWaitTime = curWaitTime + 100;
					Thread.sleep(100);
					if(curWaitTime > waitTime){
						return true;
					}
				}

			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			return false;
		}

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(final Boolean hasLoadedNew)
		{

			TextView  modelNumberText = (TextView)root.findViewById(R.id.textnr);
			ImageView watchImage = (ImageView)root.findViewById(R.id.kiksawImage);
			ImageView watchLogo = (ImageView)root.findViewById(R.id.watchLogo);
			FragmentActivity activity = getLatchedActivity();
			// The ding marks the end of the wait only when the progress dialog was still showing.
			if (dialog.isShowing())
			{
				dialog.dismiss();
				playSound(ding);
			}

			root.findViewById(R.id.statusLayout).setVisibility(View.VISIBLE);


			// Applied again here, now with the ids WatchHelper reports after the wait.
			if (WatchHelper.getBrandID() != -1 && WatchHelper.getModelID() != -1 ){
				// |= keeps a true from the pairing event even if this second setTheme call returns
				// false.
				forceActivityRecreate |= AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(activity, WatchHelper.getBrandID(), WatchHelper.getModelID()));
			}

			switch("newFc"){
				case "alpinerX":
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
					int brId = prefs.getInt("NeedSerialization", 0);
					if(brId == 1){
						watchImage.setImageResource(R.drawable.alpinerxunconnected);
					}else {
						WatchHelper.setWatchImage(getLatchedActivity(), watchImage);
					}
					break;
				default:
					WatchHelper.setWatchImage(getLatchedActivity(), watchImage);
			}

			WatchHelper.setBrandImage(getLatchedActivity(), watchLogo);
			WatchHelper.setModelNumber(getLatchedActivity(), modelNumberText);

			// These two hardware, brand and model combinations override the image and model number
			// that WatchHelper just set, so they must stay after those calls.
			if(hardwareVersion == 30 && WatchHelper.getBrandID() ==0 && WatchHelper.getModelID() == 22){
				watchImage.setImageResource(R.drawable.fc281w_1);
				modelNumberText.setText("FC-281WHD3ERD2B");
			}

			if(hardwareVersion == 30 && WatchHelper.getBrandID() ==0 && WatchHelper.getModelID() == 23){
				watchImage.setImageResource(R.drawable.fc281w_6);
				modelNumberText.setText("FC-281WHD3ERD6B");
			}


		}

	}


}
