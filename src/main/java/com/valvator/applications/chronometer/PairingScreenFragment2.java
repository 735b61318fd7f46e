/*
 * Runs the pairing screen for a wireless band. A Start tap resets sensitivity to 10 and has
 * scanForBand register this fragment with the shared WirelessDeviceFinder. The finder's results
 * come back through bandEvent, which posts the screen changes to the handler made in onCreate. On
 * success the ids are stored, a theme change may set forceActivityRecreate, and
 * pairingDoneRunnable starts BrandLoadTask, which polls until a brand id is known or about six
 * seconds pass, then shows the watch, brand and model. goToNextScreen decides where the flow
 * leaves to, and blockBack reroutes Back through it while forceActivityRecreate is true.
 */
package com.valvator.applications.chronometer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.WirelessDeviceFinder;

public class PairingScreenFragment2 extends BaseScreen
                                   implements View.OnClickListener, BandEventListener, BackBlockable
{
   private static final String LOG_TAG = "ScreenPairing";

   private Button start;
   private Button cancel;
   private Button help;
   private Button next;
   private ImageView watchImageView;
   private ImageView brandImageView;
   private TextView modelNumberTextView;
   private ViewGroup textContainer;
   private ViewGroup graphicsContainer;
   private ProgressBar spinner;
   private View root;

   /**
    * Set by ABDF_FIRMWARE_UPDATE_REQUIRED; goToNextScreen checks it before any other branch and
    * clears it after pushing the firmware screen.
    */
   private Band recoverableDevice;
   /**
    * True when setTheme reports a change after pairing; it makes blockBack consume Back and leads
    * goToNextScreen to recreate the activity.
    */
   private boolean forceActivityRecreate;
   /**
    * Once true, onResume stops resetting the screen to the idle state.
    */
   private boolean isPaired;
   private boolean haveDevicesAlready;
   /**
    * Reset to 10 on each Start tap and lowered by one on each TOO_MANY_BANDS_FOUND retry, never
    * below 0.
    */
   private int sensitivity;
   private SoundPool sounds;
   private Handler handler;
   private int ding;
   private int alert;
   private int foundDevice;
   /**
    * Counts taps on the idle frame; it is never reset, so the skip stays armed once reached.
    */
   private int skipCounter;
   private String serialnumber;
   private int brandId;
   private int modelId;
   private int hardwareVersion;
   private BrandLoadTask brandTask;
   
   /**
    * Posted after a successful pairing: hides the progress area and starts the brand lookup on the
    * thread pool executor rather than AsyncTask's default serial one.
    */
   private final Runnable pairingDoneRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         Log.d("ENTER","ENTER");
         FragmentActivity activity = getLatchedActivity();
         // A detached fragment has no activity, so the lookup is not started.
         if (activity == null)
            return;
           
         root.findViewById(R.id.progress_container).setVisibility(View.GONE);
         TextView modelNumberTextView = (TextView) root.findViewById(R.id.text_model_number);
         ImageView watchImageView = (ImageView) root.findViewById(R.id.image_watch);
         ImageView brandImageView = (ImageView) root.findViewById(R.id.image_brand);

         brandTask = new BrandLoadTask();
         brandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
   };

   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The handler is bound to the looper of the thread calling onCreate; bandEvent posts its
      // view changes here.
      handler = new Handler();
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      root = inflater.inflate(R.layout.pairing_screen2, container, false);

      start = (Button) root.findViewById(R.id.btn_start_pairing);
      start.setOnClickListener(this);
      cancel = (Button) root.findViewById(R.id.btn_cancel);
      cancel.setOnClickListener(this);
      help = (Button) root.findViewById(R.id.btn_pairing_help);
      help.setOnClickListener(this);
      next = (Button) root.findViewById(R.id.btn_next);
      next.setOnClickListener(this);

      watchImageView = (ImageView) root.findViewById(R.id.image_watch);
      watchImageView.setOnClickListener(this);

      textContainer = (ViewGroup) root.findViewById(R.id.frame_text);
      graphicsContainer = (ViewGroup) root.findViewById(R.id.frame_graphics);

      // The idle text frame is clickable itself and feeds the hidden skip counter in onClick.
      View testBtn = root.findViewById(R.id.frame_idle);
      testBtn.setOnClickListener(this);

      return root;
   }

   @Override public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // Sound
      sounds = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
      ding = sounds.load(getLatchedActivity(), R.raw.ding, 1);
      alert = sounds.load(getLatchedActivity(), R.raw.alert_tone_a, 1);
      foundDevice = sounds.load(getLatchedActivity(), R.raw.alert_tone_b, 1);
   }

   @Override public void onDestroyView()
   {
      super.onDestroyView();
      // cancel(true) interrupts the sleep in doInBackground, and a cancelled AsyncTask does not
      // run onPostExecute, so no views are touched after the view is gone.
      if (brandTask != null)
      {
         brandTask.cancel(true);
         brandTask.dialog.dismiss();
         brandTask = null;
      }
   }

   @Override public void onResume()
   {
      super.onResume();
      if (checkForBluetoothSupport())
      {
         checkForBluetoothOff();
      }

      Database mDb = Database.database();
      // True only when the database sorted by priority holds two or more devices.
      haveDevicesAlready = mDb.deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true).length > 1; // Tells if we have more than one device

      // Coming back unpaired, for instance after onPause cancelled a scan, the idle frames and
      // Start button are restored so the screen matches the stopped finder.
      if (!isPaired)
      {
         showView(textContainer, R.id.frame_idle);
         showView(graphicsContainer, R.id.frame_warp_sensor_array);
         start.setVisibility(View.VISIBLE);
         cancel.setVisibility(View.GONE);
      }

      FragmentActivity activity = getLatchedActivity();
      // Only ActivityBase keeps back blockers; onPause removes this registration again.
      if (activity instanceof ActivityBase)
      {
         ((ActivityBase) activity).addBackKeyBlocker(this);
      }
   }

   @Override public void onPause()
   {
      super.onPause();
      // The finder is shared, so any scan started here is stopped whenever the fragment pauses.
      WirelessDeviceFinder.getWirelessDeviceFinder().cancel(); // stop searching

      FragmentActivity activity = getLatchedActivity();
      if (activity instanceof ActivityBase)
      {
         ((ActivityBase) activity).removeBackKeyBlocker(this);
      }
   }

   /**
    * While forceActivityRecreate is true, Back is consumed and goToNextScreen runs instead;
    * otherwise normal Back handling continues.
    */
   @Override
   public boolean blockBack()
   {
      if (forceActivityRecreate)
         goToNextScreen();

      return forceActivityRecreate;
   }

   /**
    * Branch order matters: a pending firmware device wins, then leaving the pairing activity, then
    * recreating for a theme change, else a plain pop of the back stack.
    */
   private void goToNextScreen()
   {
      FragmentActivity activity = getLatchedActivity();

      if (recoverableDevice != null)
      {
         FirmwareUpdateScreen.pushScreenIfNotExist(getFragmentManager(), recoverableDevice, true);
         recoverableDevice = null;
      }
      else if (activity instanceof ActivityPairingBuckle)
      {
         // Leaving the pairing activity, so just launch the appropriate Activity and finish
         ChronometerApplication.launchAppropriateActivity(activity);
         activity.finish();
      }
      else if (forceActivityRecreate)
      {	
         // The stack is popped to home first so the recreated activity starts from the home
         // screen.
         WatchHelper.popToHome(getFragmentManager());
         activity.recreate();
      }
      else
      {
         FragmentManager fm = activity.getSupportFragmentManager();
         fm.popBackStack();
      }
   }

   /**
    * Plays at full left and right volume, priority 1, no loop, normal rate.
    */
   private void playSound(int i)
   {
      sounds.play(i, 1, 1, 1, 0, 1);
   }

   @Override
   public void onClick(final View view)
   {
      int viewId = view.getId();

      if (viewId == R.id.btn_start_pairing)
      {
         // Set sensitivity
         sensitivity = 10;

         showView(textContainer, R.id.frame_scanning);
         showView(graphicsContainer, R.id.frame_warp_sensor_array_moving);

         start.setVisibility(View.GONE);
         cancel.setVisibility(View.VISIBLE);

         // Start scanning
         Log.d(LOG_TAG, "ClickListener calling scanForBand");
         scanForBand();
         Log.d(LOG_TAG, "ClickListener back from scanForBand");
      }

      else if (viewId == R.id.btn_cancel)
      {
         showView(textContainer, R.id.frame_idle);
         showView(graphicsContainer, R.id.frame_warp_sensor_array);

         start.setVisibility(View.VISIBLE);
         cancel.setVisibility(View.GONE);

         // Stop scanning
         WirelessDeviceFinder.getWirelessDeviceFinder().cancel();
      }

      else if (viewId == R.id.frame_idle)
      {
         // Hidden skip: after enough taps, skip pairing and move on
         if (skipCounter++ >= 5)
         {
            ChronometerApplication.skipNextPair = true;
            goToNextScreen();
         }
      }

      else if (viewId == R.id.btn_pairing_help)
      {
         Intent helpIntent = new Intent(getLatchedActivity(), ActivityPairingHelpBuckle.class);
         startActivity(helpIntent);
      }
      else if (viewId == R.id.btn_next)
      {
         goToNextScreen();
      }
   }

   /**
    * Shows only the direct child whose id matches and hides its siblings; for example
    * showView(textContainer, R.id.frame_scanning) hides frame_idle and the other text frames. An
    * id that is not a direct child throws AssertionError, so layout ids and calls must agree.
    */
   private void showView(ViewGroup container, int id)
   {
      boolean foundit = false; // debug sanity check so we don't hide everything
      for (int i = 0, c = container.getChildCount(); i < c; i++)
      {
         View childView = container.getChildAt(i);
         int viewId = childView.getId();
         childView.setVisibility(viewId == id ? View.VISIBLE : View.GONE);
         if (viewId == id)
            foundit = true;
      }

      if (!foundit)
      {
         throw new AssertionError("Child view id " + id + " not present in parent " + container);
      }
   }

   @Override
   public void bandEvent(final BandEvent event)
   {
      // May be null; it is passed to the theme lookup on success.
      final FragmentActivity activity = getLatchedActivity();

      Log.d(LOG_TAG, "ScreenPairing got event " + event + ", Device=" + event.device + (event.device == null ? "" : "("
            + event.device.brandId() + ", " + event.device.modelId() + ")"));

      switch (event.event)
      {
         case ABDF_CONNECTING :
            handler.post(new Runnable()
            {
               public void run()
               {
                  showView(textContainer, R.id.frame_connecting);
               }
            });
            break;

         case ABDF_PAIRING_SUCCESSFUL :
            // Marks the new device for sync and primary use and keeps its ids before the screen is
            // updated.
            ServerSyncManager.getInstance().notifyJustPaired(event.device.serialNumber());
            WatchHelper.makePrimary(event.device);
            brandId = event.device.brandId();
            modelId = event.device.modelId();
            hardwareVersion = event.device.hardwareVersion();
            // -1 means the brand or model is unknown; the theme is only chosen when both are
            // known, and this assignment replaces any earlier flag.
            if (brandId != -1 && modelId != -1)
            	forceActivityRecreate = AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(activity, event.device.brandId(), event.device.modelId()));

            isPaired = true;
            
            handler.post(pairingDoneRunnable);

            if (event.param1 != null)
            {
               Boolean samplesWereLost = (Boolean) event.param1;
               // Identity against Boolean.TRUE; when samples were lost, the device's sync data is
               // limited to the last 60 days.
               if (samplesWereLost == Boolean.TRUE) // Reset sync epoch
                  event.device.limitSyncDataToDaysPast(60);
            }
            break;

         case ABDF_PAIRING_FAILED :
            final DataFormat.PairingError err = (DataFormat.PairingError) event.param1;

            // For TOO_MANY_BANDS_FOUND, we can try scaling back the sensitivity to find it instead.
            // If it still makes trouble, we'll come back through here over and over until the sensitivity
            // drops to zero.
            if (err == DataFormat.PairingError.TOO_MANY_BANDS_FOUND && sensitivity > 0)
            {
               sensitivity--;
               scanForBand();
               // Leaves the switch so the failure screen and alert are skipped during a retry.
               break;
            }

            Log.d(LOG_TAG, "Pairing failed with PairFailCode " + err);
            handler.post(new Runnable()
           {
              public void run()
              {
                 // Check for NO_BANDS first, then check for the other pairing errors
                 if ( err == DataFormat.PairingError.NO_BANDS_FOUND)
                 {
                    // Show a distinct message when scanning at maximum sensitivity
                    if (sensitivity == 10)
                       showView(textContainer, R.id.frame_max_sensitivity_no_bands);
                    else
                       showView(textContainer, R.id.frame_no_bands_found);
                 }
                 else if (err == DataFormat.PairingError.TOO_MANY_BANDS_FOUND)
                    showView(textContainer, R.id.frame_no_bands_found);
                 else if (err == DataFormat.PairingError.PAIR_TIMEOUT)
                    showView(textContainer, R.id.frame_pair_fail_timeout);
                 else if (err == DataFormat.PairingError.ABRESULT_ERROR)
                 {
                    // The result code is only logged; the screen is the same as for other errors.
                    DataFormat.ResultCode result = (DataFormat.ResultCode) event.param2;
                    Log.d(LOG_TAG, "Pairing failed with result code " + result );
                    showView(textContainer, R.id.frame_pair_fail);
                 }
                 else
                 {
                    showView(textContainer, R.id.frame_pair_fail);
                 }

                 // Every failure path ends back at the idle graphic with Start shown, and plays
                 // the alert.
                 showView(graphicsContainer, R.id.frame_warp_sensor_array);
                 start.setVisibility(View.VISIBLE);
                 cancel.setVisibility(View.GONE);
                 playSound(alert);
              }
           });
           break;

         case ABDF_PAIRING_START :
            handler.post(new Runnable()
            {
               public void run()
               {
                  // A band was found and pairing is starting; the found tone plays.
                  showView(textContainer, R.id.frame_device_found);
                  showView(graphicsContainer, R.id.frame_device_found_fullmotion);
                  playSound(foundDevice);
               }
            });
            break;

         case ABDF_MAX_BANDS_PAIRED :
            handler.post(new Runnable()
            {
               public void run()
               {
                  // No more bands can be paired; the screen returns to idle with a distinct
                  // message.
                  showView(textContainer, R.id.frame_max_bands);
                  showView(graphicsContainer, R.id.frame_warp_sensor_array);

                  start.setVisibility(View.VISIBLE);
                  cancel.setVisibility(View.GONE);
                  playSound(alert);
               }
            });
            break;

         case ABDF_FIRMWARE_UPDATE_REQUIRED :
            // goToNextScreen sees recoverableDevice first, so this always pushes the firmware
            // update screen.
            recoverableDevice = (Band) event.device;
            goToNextScreen();
            break;
     }
   }

   private final Runnable updateAllRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         updateAll();
      }
   };

   private void updateAll()
   {

   }
   
   /**
    * The listener is set before sensitivity and discovery so this scan's events reach bandEvent;
    * called from Start and from each retry.
    */
   private void scanForBand()
   {
      Log.d(LOG_TAG, "Getting wireless device finder");
      WirelessDeviceFinder wdf = WirelessDeviceFinder.getWirelessDeviceFinder();
      Log.d(LOG_TAG, "Have wireless device finder");
      wdf.setBandEventListener(this);
      wdf.setSensitivity(sensitivity);
      Log.d(LOG_TAG, "calling startDiscovery");
      wdf.startDiscoveryAndPairOfNewDevice();
      Log.d(LOG_TAG, "back from startDiscovery");
   }
   
   /**
    * Milliseconds. curWaitTime is a fragment field, so it carries over between task runs.
    */
   long waitTime = 6000;
   long curWaitTime;
   /**
    * Returns true on timeout, false once a brand id is known, null on any exception, including the
    * interrupt from cancel; onPostExecute ignores the value.
    */
   private class BrandLoadTask extends AsyncTask<String, Void, Boolean>
   {
      private ProgressDialog dialog = new ProgressDialog(getActivity());
 
      @Override
      protected Boolean doInBackground(final String... args)
      {
         try {
        	// Wait for the brand to become known, giving up after waitTime
        	while ( WatchHelper.getBrandID() < 0 ) 
            {
        	   curWaitTime += 100;
        	   Thread.sleep(100);
               // Checked after each 100 ms sleep: from zero, the 61st pass reaches 6100 > 6000 and
               // gives up.
               if (curWaitTime > waitTime) return true;
            }
        	 
         } catch (Exception e)
         {
            e.printStackTrace();
            return null;
         }
         return false;
      }
      
      @Override
      protected void onPreExecute() {
         // Shown before the background wait; onPostExecute dismisses it.
         dialog.setMessage("Loading...");
         dialog.show();
      }     
      
      @Override
      protected void onPostExecute(final Boolean success)
      {
    	 TextView modelNumberTextView = (TextView) root.findViewById(R.id.text_model_number);
         ImageView watchImageView = (ImageView) root.findViewById(R.id.image_watch);
         ImageView brandImageView = (ImageView) root.findViewById(R.id.image_brand);

         final FragmentActivity activity = getLatchedActivity();
    	 		  
		 // The ding plays only if the dialog was still up when the lookup finished.
		 if (dialog.isShowing())
		 {
			dialog.dismiss();
            playSound(ding);
         }
		 root.findViewById(R.id.connected_symbol).setVisibility(View.VISIBLE);
         
         // Same -1 rule as in bandEvent: the theme is chosen from WatchHelper only when both brand
         // and model are known.
         if ( (WatchHelper.getBrandID() != -1) && (WatchHelper.getModelID() != -1) )
         {
            // OR keeps a true flag already set in bandEvent.
            forceActivityRecreate |= AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(activity, WatchHelper.getBrandID(), WatchHelper.getModelID()));
            Log.d("forceActivityRecreate", String.valueOf(AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(activity, WatchHelper.getBrandID(), WatchHelper.getModelID()))));
         }
         
         // The images and model are set even after a timeout, from whatever WatchHelper holds
         // then.
         WatchHelper.setWatchImage(getLatchedActivity(), watchImageView); 
         WatchHelper.setBrandImage(getLatchedActivity(), brandImageView); 
         WatchHelper.setModelNumber(getLatchedActivity(), modelNumberTextView);         
      }
   }
}
