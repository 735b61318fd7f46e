/*
 * Shows a band's firmware update as a full-screen fragment whose title, text, graphic and button
 * containers each hold alternative children, one of which is made visible as the update state
 * changes. pushScreenIfNotExist adds it unless one is present or a push is pending; onStart
 * restores the band from the saved serial, and onResume and onPause add and remove it as
 * band-event listener and back-key blocker. Band events for the matching serial feed
 * FirmwareUpdate's status, and updateAll reads that status with connection and battery state to
 * pick one child per container through showView. Button clicks start, retry or leave the update,
 * with a network check first on hardware version 34, and preference keys record the first attempt,
 * step progress and serialization needs.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FirmwareUpdateScreen extends BaseScreen implements View.OnClickListener, BandEventListener, BackBlockable
{

    /**
     * Serves both as the findFragmentByTag lookup key and as the name of the back-stack entry.
     */
    public static final String STACK_TAG = "FIRMWARE_UPDATE";
    /**
     * Argument key for unpairedRecoveryDevice, read again in onStart when the fragment is rebuilt
     * from its arguments.
     */
    private static final String  UNPAIRED_RECOVERY = "UNPAIRED_RECOVERY";
    /**
     * Static flag set when a push is committed and cleared in onPause; it covers the gap before
     * the asynchronous commit makes the fragment visible to findFragmentByTag.
     */
    private static boolean       pushFragmentInProgress;
    private static final String   LOG_TAG = "ScreenFirmwareUpdate";

    /**
     * Milliseconds a band may stay disconnected after the update status appears before updateAll
     * leaves the getting-started view; bandEvent also uses it as the delay for the follow-up
     * refresh after a disconnect.
     */
    private static final int     DISCONNECTED_TIME_TOLERANCE = 10 * 1000;
    /**
     * Static, so every instance shares one preferences handle; onCreate sets it and several paths
     * fetch it again from context when it is null.
     */
    private static SharedPreferences prefs;
    private Context context;
    private Handler              handler;
    private Band                 device;
    private boolean              everConnected;
    private boolean              unpairedRecoveryDevice;
    private View                 root;
    private ViewGroup            titleContainer;
    private ViewGroup            textContainer;
    private ViewGroup            graphicsContainer;
    private ViewGroup            buttonContainer;
    private ProgressBar          progressBar;
    private TextView             progressText;
    private TextView             stepText;
    /**
     * Set by any non-zero update step and cleared by step 2 or step 0; while it is true, a success
     * status leaves the views unchanged instead of showing the update-complete set.
     */
    private boolean              inTransition = false;
    
    /**
     * One shared Runnable, so runOnUiThread and the delayed post after a disconnect both run
     * updateAll.
     */
    private final Runnable       updateAllRunnable = new Runnable() { public void run() { updateAll(); } };

    /**
     * Pushes the screen for a regular paired band, with unpairedRecoveryDevice false.
     */
    public static void pushScreenIfNotExist(FragmentManager fm, Band device)
    {
        pushScreenIfNotExist(fm, device, false);
    }

    /**
     * Adds the screen over R.id.fragment and returns early when a fragment tagged STACK_TAG exists
     * or a push is still pending. The band is set on the instance directly and its serial is also
     * put in the arguments, so onStart can look it up again if the fragment is recreated without
     * the field.
     */
    public static void pushScreenIfNotExist(FragmentManager fm, Band device, boolean unpairedRecoveryDevice)
    {
        if (fm.findFragmentByTag(STACK_TAG) != null)
        {
            return;
        }
        if (pushFragmentInProgress)
            return;
        pushFragmentInProgress = true;

        FirmwareUpdateScreen screen = new FirmwareUpdateScreen();
        Bundle args = new Bundle();
        args.putString("serial", device.serialNumber());
        args.putBoolean(UNPAIRED_RECOVERY, unpairedRecoveryDevice);
        screen.setArguments(args);
        screen.device = device;
        screen.unpairedRecoveryDevice = unpairedRecoveryDevice;

        FragmentTransaction trans = fm.beginTransaction();
        trans.add(R.id.fragment, screen, STACK_TAG);
        // Hides the other fragments in the same container within this transaction, so only the
        // update screen shows.
        WatchHelper.hideHiddenFragments(fm, trans, R.id.fragment);
        trans.addToBackStack(STACK_TAG);
        trans.commit();
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created on the thread running onCreate, so the runnables bandEvent posts with delays run
        // on that thread.
        handler = new Handler();
        context = getContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each container holds every alternative child at once; updateAll later leaves one visible
        // per container. All five buttons share this fragment as click listener and onClick tells
        // them apart by id.
        root = inflater.inflate(R.layout.screen_firmware_update, container, false);
        titleContainer = (ViewGroup) root.findViewById(R.id.screen_firmware_update_title_container);
        textContainer = (ViewGroup) root.findViewById(R.id.screen_firmware_update_text_container);
        graphicsContainer = (ViewGroup) root.findViewById(R.id.screen_firmware_update_graphics_container);
        buttonContainer = (ViewGroup) root.findViewById(R.id.screen_firmware_update_button_container);
        buttonContainer.findViewById(R.id.screen_firmware_button_uptodate_ok).setOnClickListener(this);
        buttonContainer.findViewById(R.id.screen_firmware_button_disconnected_cancel).setOnClickListener(this);
        buttonContainer.findViewById(R.id.screen_firmware_button_lowbattery_cancel).setOnClickListener(this);
        buttonContainer.findViewById(R.id.screen_firmware_button_firmwareupdate_retry).setOnClickListener(this);
        buttonContainer.findViewById(R.id.screen_firmware_button_needsupdate_cancel).setOnClickListener(this);
        progressBar = (ProgressBar) root.findViewById(R.id.screen_firmware_update_progress_bar);
        progressText = (TextView) root.findViewById(R.id.screen_firmware_update_progress_text);
        stepText = (TextView) root.findViewById(R.id.screen_firmware_update_step_text);
        // Stays hidden until updateAll sees a non-zero update step.
        stepText.setVisibility(View.INVISIBLE);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        Bundle args = getArguments();
        // device is null only when the fragment was recreated rather than built by
        // pushScreenIfNotExist; the serial in the arguments restores it from the database.
        if (device == null && args != null)
        {
            String serial = args.getString("serial");
            device = (Band) Database.database().deviceForSerial(serial);
            unpairedRecoveryDevice = args.getBoolean(UNPAIRED_RECOVERY, false);

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Listener and back-key blocker are added here and removed in onPause, so events and back
        // blocking apply only while the screen is resumed.
        BandEventDispatcher.addBandEventListener(this);
        ActivityBase activity = (ActivityBase) getLatchedActivity();
        activity.addBackKeyBlocker(this);
        // Draws the views for the current status straight away instead of waiting for the next
        // band event.
        updateAll();
        
        if ("newFc".equals("hybrid")) {

        	// Adapt colors according to customer
        	Button retry = null;
        	Button needsupdate_update_now = null;
        	Button connect_now = null;
        	Button cancel = null;
        	Button update_now = null;

        	retry = (Button) root.findViewById(R.id.screen_firmware_button_firmwareupdate_retry);
        	connect_now = (Button) root.findViewById(R.id.screen_firmware_button_disconnected_cancel);
        	cancel = (Button) root.findViewById(R.id.screen_firmware_button_lowbattery_cancel);
        	needsupdate_update_now = (Button) root.findViewById(R.id.screen_firmware_button_needsupdate_cancel);
        	update_now = (Button) root.findViewById(R.id.screen_firmware_button_uptodate_ok);

        	LinearLayout circle_container;
        	circle_container = (LinearLayout) root.findViewById(2131297140);
        	circle_container.setBackgroundColor(getResources().getColor(2131099929));

        	//round borders for buttons
        	GradientDrawable fc_paired_screen_connect = new GradientDrawable();
        	fc_paired_screen_connect.setShape(GradientDrawable.RECTANGLE);
        	fc_paired_screen_connect.setCornerRadii(new float[]{12, 12, 12, 12, 12, 12, 12, 12});
        	fc_paired_screen_connect.setColor(getResources().getColor(2131099929));
        	fc_paired_screen_connect.setStroke(6, Color.parseColor("#e9e9e9"));

            retry.setBackgroundDrawable(fc_paired_screen_connect);
            connect_now.setBackgroundDrawable(fc_paired_screen_connect);
            cancel.setBackgroundDrawable(fc_paired_screen_connect);
            needsupdate_update_now.setBackgroundDrawable(fc_paired_screen_connect);
            update_now.setBackgroundDrawable(fc_paired_screen_connect);

        	ImageView imageView_ota_retry = null,
        			  imageView_ota_corrupt = null,
        			  imageView_ota_mobile = null,
        			  imageView_ota_lonetop = null,
        			  imageView_ota_needupdate = null;

        	imageView_ota_retry  = (ImageView) root.findViewById(R.id.screen_firmware_update_graphic_raiseband);
        	imageView_ota_corrupt = (ImageView) root.findViewById(R.id.screen_firmware_update_graphic_unhappyband);
        	imageView_ota_mobile  = (ImageView) root.findViewById(R.id.ota_mobile);
        	imageView_ota_lonetop = (ImageView) root.findViewById(R.id.screen_firmware_update_graphic_handswithphone);
        	imageView_ota_needupdate = (ImageView) root.findViewById(R.id.screen_firmware_update_graphics_upgrade_complete);

			imageView_ota_retry.setBackgroundResource(R.drawable.ota_retry_zw);
			imageView_ota_corrupt.setBackgroundResource(R.drawable.ota_corrupt_zw);
			imageView_ota_mobile.setBackgroundResource(R.drawable.ota_mobile_zw);
			imageView_ota_lonetop.setBackgroundResource(R.drawable.ota_lonetop_zw);
			imageView_ota_needupdate.setBackgroundResource(R.drawable.ota_needupdate_zw);

        } else if ("newFc".equals("alpinerX")) {

            // Adapt colors according to customer
            Button retry = null;
            Button needsupdate_update_now = null;
            Button connect_now = null;
            Button cancel = null;
            Button update_now = null;

            retry = (Button) root.findViewById(R.id.screen_firmware_button_firmwareupdate_retry);
            connect_now = (Button) root.findViewById(R.id.screen_firmware_button_disconnected_cancel);
            cancel = (Button) root.findViewById(R.id.screen_firmware_button_lowbattery_cancel);
            needsupdate_update_now = (Button) root.findViewById(R.id.screen_firmware_button_needsupdate_cancel);
            update_now = (Button) root.findViewById(R.id.screen_firmware_button_uptodate_ok);

            LinearLayout circle_container;
            circle_container = (LinearLayout) root.findViewById(2131297140);
            circle_container.setBackgroundColor(getResources().getColor(R.color.customer_default));

            //round borders for buttons
            GradientDrawable fc_paired_screen_connect = new GradientDrawable();
            fc_paired_screen_connect.setShape(GradientDrawable.RECTANGLE);
            fc_paired_screen_connect.setCornerRadii(new float[]{12, 12, 12, 12, 12, 12, 12, 12});
            fc_paired_screen_connect.setColor(getResources().getColor(R.color.customer_default));
            fc_paired_screen_connect.setStroke(6, Color.parseColor("#e9e9e9"));

            retry.setBackgroundDrawable(fc_paired_screen_connect);
            connect_now.setBackgroundDrawable(fc_paired_screen_connect);
            cancel.setBackgroundDrawable(fc_paired_screen_connect);
            needsupdate_update_now.setBackgroundDrawable(fc_paired_screen_connect);
            update_now.setBackgroundDrawable(fc_paired_screen_connect);

            ImageView imageView_ota_retry = null,
                    imageView_ota_corrupt = null,
                    imageView_ota_mobile = null,
                    imageView_ota_lonetop = null,
                    imageView_ota_needupdate = null;

            imageView_ota_retry  = (ImageView) root.findViewById(R.id.screen_firmware_update_graphic_raiseband);
            imageView_ota_corrupt = (ImageView) root.findViewById(R.id.screen_firmware_update_graphic_unhappyband);
            imageView_ota_mobile  = (ImageView) root.findViewById(R.id.ota_mobile);
            imageView_ota_lonetop = (ImageView) root.findViewById(R.id.screen_firmware_update_graphic_handswithphone);
            imageView_ota_needupdate = (ImageView) root.findViewById(R.id.screen_firmware_update_graphics_upgrade_complete);

            imageView_ota_retry.setBackgroundResource(2131231916);
            imageView_ota_corrupt.setBackgroundResource(2131231909);
            imageView_ota_mobile.setBackgroundResource(2131231923);
            imageView_ota_lonetop.setBackgroundResource(2131231931);
            imageView_ota_needupdate.setBackgroundResource(2131231939);

        }

		if ("newFc".equals("alpinerX")){

			Log.d(LOG_TAG, "device: " +  device);

			if(device != null && device.hardwareVersion()==34) {
				device.beginHandAlignment();
			}
		}

    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Clears the push guard, so a later pushScreenIfNotExist is limited only by the tag check.
        pushFragmentInProgress = false;
        SyncProgressState firmwareStatus = FirmwareUpdate.getFirmwareStatus(device);
        // A successful status is cleared on leaving; a failed or still running status is kept.
        if (firmwareStatus != null && firmwareStatus.success)
        {
            FirmwareUpdate.clearFirmwareStatus(device);
        }
        ActivityBase activity = (ActivityBase) getLatchedActivity();
        activity.removeBackKeyBlocker(this);
        BandEventDispatcher.removeBandEventListener(this);

		// Hand alignment is saved on pause, stop and destroy alike, each time guarded against a
		// null device.
		if(device != null) {
			device.saveHandAlignment();
		}
	}

    @Override
    public void onStop()
    {
        super.onStop();

		if(device != null) {
			device.saveHandAlignment();
		}
    }

	@Override
    public void onDestroy()
    {
        super.onDestroy();

		if(device != null) {
			device.saveHandAlignment();
		}
    }
    
    @Override
    public boolean blockBack()
    {
        SyncProgressState firmwareStatus = FirmwareUpdate.getFirmwareStatus(device);
        // Back is blocked while the band needs MXU or an update status exists that is not
        // complete; with neither, back works normally.
        return device.needsMxu() || (firmwareStatus != null && !firmwareStatus.complete);
    }

	/**
	 * Stores the band's model, brand, serial and production date in preferences, reads the Nordic
	 * serial on a background task and, when one comes back, saves it and uploads all five values.
	 */
	private void get_save_prod_info() {
		// Prod info - Save data

		String serial_dev_number = "";

		serial_dev_number = String.valueOf(device.modelId());
		serial_dev_number = String.valueOf(device.brandId());
		serial_dev_number = String.valueOf(device.serialNumber());
		serial_dev_number = String.valueOf(device.prodDateDay());
		serial_dev_number = String.valueOf(device.prodDateMonth());
		serial_dev_number = String.valueOf(device.prodDateYear());

		// Save into preferences
		if (prefs == null) {
			if (context != null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			}
		}
		if (prefs != null) {
			prefs.edit().putString("OTASavedModel", String.valueOf(device.modelId())).commit();
			prefs.edit().putString("OTASavedBrand", String.valueOf(device.brandId())).commit();
			prefs.edit().putString("OTASavedSerial", String.valueOf(device.serialNumber())).commit();
			// The date is kept as day, month and year joined by slashes, the same form later sent
			// in the upload.
			prefs.edit().putString("OTASavedDate", String.valueOf(device.prodDateDay()) + "/" + String.valueOf(device.prodDateMonth()) + "/" + String.valueOf(device.prodDateYear())).commit();
		}

		String nRF_value = null;

		try {
			NordicSerialTask nordicSerialTask = new NordicSerialTask();
			// get() makes the calling thread wait until the background read returns, so nRF_value
			// is set before the save and upload below; an interruption or execution failure leaves
			// it null and skips both.
			nRF_value = nordicSerialTask.execute("execute").get();
			Log.d("OTP", nRF_value);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (nRF_value != null) {
			prefs.edit().putString("OTASavedNordicSerial", nRF_value).commit();
			// Upload them to server
			OtpUploadTask otpUploadTask = new OtpUploadTask();
			String nrf_serialnumber = null;
			nrf_serialnumber = String.valueOf(nRF_value);
			String ble_serialnumber = null;
			ble_serialnumber = String.valueOf(device.serialNumber());
			String model = null;
			model = String.valueOf(device.modelId());
			String brand = null;
			brand = String.valueOf(device.brandId());
			String date = null;
			date = String.valueOf(device.prodDateDay()) + "/" + String.valueOf(device.prodDateMonth()) + "/" + String.valueOf(device.prodDateYear());
			// Order matters: OtpUploadTask reads index 0 as the BLE serial, 1 as the Nordic
			// serial, 2 as model, 3 as brand and 4 as date.
			otpUploadTask.execute(ble_serialnumber,nrf_serialnumber,model,brand,date);
		}
}

	/**
	 * Posts the five production values as a URL-encoded form on a background thread; the reply is
	 * read to its end and any exception is only logged, so callers never see a failure.
	 */
	class OtpUploadTask extends
			AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... serial) {

			try {
				HttpClient hc = new DefaultHttpClient();
				HttpPost post = new HttpPost("https://upload.example/serializer/save_otp.php");
				List<NameValuePair> data = new ArrayList<NameValuePair>(5);

				// Each value is trimmed; fewer than five arguments would throw inside the try and
				// end as the logged problem.
				data.add(new BasicNameValuePair("serial", serial[0].trim()));
				data.add(new BasicNameValuePair("n_serialnumber", serial[1].trim()));
				data.add(new BasicNameValuePair("model", serial[2].trim()));
				data.add(new BasicNameValuePair("brand", serial[3].trim()));
				data.add(new BasicNameValuePair("dateProd", serial[4].trim()));
				post.setEntity(new UrlEncodedFormEntity(data));

				HttpResponse execute = hc.execute(post);
				InputStream is = execute.getEntity().getContent();
				byte[] buf = new byte[256];
				StringBuffer sb = new StringBuffer();
				int read = 0;
				// Reads the reply in 256-byte chunks until read returns -1.
				while (-1 != (read = is.read(buf))) {
					sb.append(new String(buf, 0, read));
				}
				is.close();
				Log.d("OTP", "OTP OK!!");
			} catch (Exception e) {
				Log.d("OTP", "OTP PROBLEM!! " + e.toString());
			}
			return null;
		}
	}

	/**
	 * Reads the band's Nordic serial number off the UI thread and returns null when no device is
	 * set. The hooks around it do nothing, so the caller takes the value through get().
	 */
	private class NordicSerialTask extends
			AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			String result_nordic_serial = null;
			if (device != null) {
				result_nordic_serial = device.read_nordic_serial_number();
				Log.d("OTP", "Nordic value: " + result_nordic_serial);
			}
			return result_nordic_serial;
		}

		@Override
		protected void onProgressUpdate(String... text) {
		}

		@Override
		protected void onPostExecute(final String success) {
		}
	}

	//Check if there is internet connection
	private class InternetCheckTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Returns false when there is no active network; otherwise tries a TCP connect with a 1500
		 * ms timeout and returns true only if it succeeds, with any exception, such as an
		 * unresolved host, refusal or timeout, giving false.
		 */
		@Override
		protected Boolean doInBackground(final String... params) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// An active network only shows that an interface is up, not that it reaches anything,
			// so the socket test follows.
			boolean isVerify = activeNetworkInfo != null;

			if (isVerify) {
				try {
					Socket sock = new Socket();
					// The host that proves connectivity follows the configured server (CloudServerURL), so a
					// run points it at this machine; without that setting it is 8.8.8.8:53.
					android.net.Uri check = android.net.Uri.parse(AppConfig.cloudUrl("tcp://8.8.8.8:53"));
					SocketAddress addr = new InetSocketAddress(check.getHost(), check.getPort());

					sock.connect(addr, 1500);
					sock.close();
					return true;
				} catch (Exception e) {
					Log.d("FirmwareUpdateScreen", e.getMessage());
				}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(final String... text) {
		}

		@Override
		protected void onPostExecute(final Boolean success) {
		}
	}


	/**
	 * The update button, shown in the needs-update states, starts the update, with hardware
	 * version 34 first checked for connectivity; the three cancel buttons pop the back stack, and
	 * retry resends firmware only while the band is connected.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.screen_firmware_button_uptodate_ok) {
			if (device.hardwareVersion() == 34) {

		//Check Internet Connection before proceeding with OTA
				InternetCheckTask internetCheckTask = new InternetCheckTask() {
					// The connectivity result arrives on the UI thread. A failed check leaves the
					// screen as it was and sends nothing.
					@Override
					protected void onPostExecute(final Boolean boolean_bb) {
					// The check finishes later; if the screen has lost its activity by then, the
					// result is dropped.
					if (getLatchedActivity() == null)
						return;
		//Record the time of the first OTA attempt
					if(boolean_bb){
						// Save into preferences
						if (prefs != null) {
							//If an OTA has occurred previously, this will already be initialized.
							if(0 == prefs.getLong("hrmOTA", 0)){
								prefs.edit().putLong("hrmOTA", System.currentTimeMillis()).commit();
							}
						}
						else if(prefs == null) {
							//Make a fallback check
							if (context != null) {
								prefs = PreferenceManager.getDefaultSharedPreferences(context);
							}
							if (prefs != null) {
								//If an OTA has occurred previously, this will already be initialized.
								if(0 == prefs.getLong("hrmOTA", 0)){
									prefs.edit().putLong("hrmOTA", System.currentTimeMillis()).commit();
								}
							}
						}
						//Proceed with real OTA
						FirmwareUpdate.passFirmwareToDevice(device);
						// Redraws at once after the firmware is handed to the band.
						updateAll();
					}
			//Disallow OTA
					else{
						AlertDialog.Builder builder = newDialogBuilder();
						builder.setMessage(R.string.ota_no_internet);
						builder.setPositiveButton(R.string.okString, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { }
						});
						builder.show();
					}
					}
				};
				// doInBackground never reads this argument; only the connectivity result matters.
				internetCheckTask.execute("example");
			} else {
		//OTA update for other bands
				FirmwareUpdate.passFirmwareToDevice(device);
				updateAll();
			}
		} else if (id == R.id.screen_firmware_button_disconnected_cancel) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.screen_firmware_button_lowbattery_cancel) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.screen_firmware_button_firmwareupdate_retry) {
			// Retry is shown only while connected, and this check drops a tap that arrives after
			// the band has disconnected.
			if (device.connected()) {
				FirmwareUpdate.passFirmwareToDevice(device);
				updateAll();
			}
		} else if (id == R.id.screen_firmware_button_needsupdate_cancel) {
			getFragmentManager().popBackStack();
		}
	}

    /**
     * Picks one view per container from the firmware status. With no status, MXU need,
     * disconnection, band battery, phone battery and update need are tested in that order and the
     * first match wins; with a status, success, connection error, active progress and the starting
     * phase are told apart. Returns early with no activity attached, so late calls do nothing.
     */
    private void updateAll()
    {
        Activity activity = getLatchedActivity();
        if (activity == null)
            return;
        
        SyncProgressState firmwareStatus = FirmwareUpdate.getFirmwareStatus(device);

        // Once any call sees the band connected, everConnected stays true.
        everConnected = everConnected || device.connected();
        long now = System.currentTimeMillis();
        
        if (firmwareStatus == null)
        {
            if (device.needsMxu())
            {
                showView(titleContainer, R.id.screen_firmware_update_title_needsupdate_pieces);
                // Offers the same start button as a normal update, with the text picked by the
                // band's own low-battery flag.
                showView(textContainer, WatchHelper.isLowBattery(device) ? R.id.screen_firmware_update_text_needsupdate_lowbattery : R.id.screen_firmware_update_text_needsupdate_upload);
                showView(graphicsContainer, R.id.screen_firmware_update_graphic_unhappyband);
                showView(buttonContainer, R.id.screen_firmware_button_uptodate_ok);
            }
            else if (!device.connected())
            {
                showView(titleContainer, R.id.screen_firmware_update_title_needsupdate_pieces);
                showView(textContainer, R.id.screen_firmware_update_text_needsupdate_onwrist);
                showView(graphicsContainer, R.id.screen_firmware_update_graphic_raiseband);
                // Without a connection only the cancel button is offered.
                showView(buttonContainer, R.id.screen_firmware_button_lowbattery_cancel);
            }
            else
            {
                if (WatchHelper.isLowBattery(device))
                {
                    showView(titleContainer, 0);
                    showView(textContainer, R.id.screen_firmware_update_text_off_the_charger);
                    showView(graphicsContainer, R.id.screen_firmware_update_graphic_handswithphone);
                    showView(buttonContainer, R.id.screen_firmware_button_lowbattery_cancel);
                }
                else if (isLowBattery())
                {
                    // This is the phone's battery, read by isLowBattery(), as opposed to the
                    // band's battery checked just above.
                    showView(titleContainer, 0);
                    showView(textContainer, R.id.screen_firmware_update_text_lowbattery);
                    showView(graphicsContainer, R.id.screen_firmware_update_graphic_lowbattery);
                    showView(buttonContainer, R.id.screen_firmware_button_lowbattery_cancel);
                }
                else if (FirmwareUpdate.doesDeviceNeedUpdate(device))
                {
                    showView(titleContainer, R.id.screen_firmware_update_title_needsupdate_pieces);
                    showView(textContainer, R.id.screen_firmware_update_text_needsupdate);
                    showView(graphicsContainer, R.id.screen_firmware_update_graphic_unhappyband);
                    showView(buttonContainer, R.id.screen_firmware_button_uptodate_ok);

                    // Prod info - Save data
					if ("newFc".equals("alpinerX")) {
						get_save_prod_info();
					}

                }
                else
                {
                    // Backup case: everything is good, remove self from view!
                    Log.wtf("BKC DEBUG", "got unhandled else!");
                    // No status and no update needed, so the screen pops itself; fm is null when
                    // the fragment is not attached.
                    FragmentManager fm = getFragmentManager();
                    if (fm != null)
                        fm.popBackStack();
                }
            }
        }
        else
        {
            if (firmwareStatus.success)
            {                
            	// Only show if we're not in the middle of a transition
            	if (!inTransition)
            	{
            		// If we are finishing
	                showView(titleContainer, R.id.screen_firmware_update_title_updatecomplete);
	                // Unpaired recovery bands get their own completion text.
	                showView(textContainer, unpairedRecoveryDevice ? R.id.screen_firmware_update_text_updatecomplete_unpaired : R.id.screen_firmware_update_text_updatecomplete);
	                showView(graphicsContainer, R.id.screen_firmware_update_graphics_upgrade_complete);
	                showView(buttonContainer, R.id.screen_firmware_button_disconnected_cancel);

					// On hardware version 34 a completed update sets NeedSerialization to 1 and
					// ota_update to false; these writes repeat on every refresh while the complete
					// view shows.
					if (device.hardwareVersion() == 34) {
						// Trigger the firmware serialization
						if (prefs == null) {
							if (context != null) {
								prefs = PreferenceManager.getDefaultSharedPreferences(context);
							}
						}
						if (prefs != null) {
							prefs.edit().putInt("NeedSerialization", 1).commit();
							prefs.edit().putBoolean("ota_update", false).commit();
						}
					}

            	}
            }
            else
            {
                if (firmwareStatus.connectionError)
                {
                    showView(titleContainer, 0);
                    showView(textContainer, R.id.screen_firmware_update_text_disconnected);
                    showView(graphicsContainer, R.id.screen_firmware_update_graphic_raiseband);
                    // Retry appears only while connected; id 0 hides every button.
                    showView(buttonContainer,  device.connected() ? R.id.screen_firmware_button_firmwareupdate_retry : 0);
                }
                else if (firmwareStatus.downloadProgressTime != 0 || firmwareStatus.initialDisconnectTime != 0 && now - firmwareStatus.initialDisconnectTime > DISCONNECTED_TIME_TOLERANCE)
                {
                    // This branch runs once download progress has a recorded time, or when
                    // initialDisconnectTime is set and more than DISCONNECTED_TIME_TOLERANCE has
                    // passed; && binds before ||. Example: a disconnect 12000 ms ago with no
                    // progress time gives 12000 > 10000 and lands here, while 8000 ms ago falls to
                    // the getting-started view.
                    if (!device.connected())
                    {
                        showView(titleContainer, 0);
                        showView(textContainer, R.id.screen_firmware_update_text_disconnected);
                        showView(graphicsContainer, R.id.screen_firmware_update_graphic_raiseband);
                        showView(buttonContainer, 0);
                    }
                    else
                    {
                        showView(titleContainer, R.id.screen_firmware_update_title_progress);
                        showView(textContainer, R.id.screen_firmware_update_text_progress);
                        showView(graphicsContainer, R.id.screen_firmware_update_graphics_upgrading);
                        showView(buttonContainer, 0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        // Progress drives both text and bar; a progress of 40 formats 40 into the
                        // string and sets the bar to 40.
                        progressText.setText(getString(R.string.firmware_update_progress_text, firmwareStatus.progress));
                        progressBar.setProgress(firmwareStatus.progress);

                        if (firmwareStatus.step != 0)
                        {
                        	// Any non-zero step sets inTransition; only step 2 or a return to step
                        	// 0 clears it, holding back the complete view in between.
                        	inTransition = true;
                        	stepText.setVisibility(View.VISIBLE);
                        	if(firmwareStatus.step == 1) {
								stepText.setText(getString(R.string.firmware_update_step_text) + " 1/2");
								if (prefs == null) {
									if (context != null) {
										prefs = PreferenceManager.getDefaultSharedPreferences(context);
									}
								}
								if (prefs != null) {
									// inProgress is 1 in preferences during step 1 and goes back
									// to 0 at step 2.
									prefs.edit().putInt("inProgress", 1).commit();
								}
							}
							if(firmwareStatus.step == 2) {
								if (prefs == null) {
									if (context != null) {
										prefs = PreferenceManager.getDefaultSharedPreferences(context);
									}
								}
								if (prefs != null) {
									prefs.edit().putInt("inProgress", 0).commit();
								}
                        		inTransition = false;
								stepText.setText(getString(R.string.firmware_update_step_text) + " 2/2");
							}

						}
                        else
                        {
                        	inTransition = false;
                        	stepText.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else
                {
                    // A status exists but has no progress time yet, and any disconnect is still
                    // within the tolerance, so a starting view without progress is shown.
                    showView(titleContainer, R.id.screen_firmware_update_title_progress);
                    showView(textContainer, R.id.screen_firmware_update_text_getting_started);
                    showView(graphicsContainer, R.id.screen_firmware_update_graphics_upgrading);
                    showView(buttonContainer, 0);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressText.setVisibility(View.INVISIBLE);
                    stepText.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    /**
     * Reads the phone's latest battery broadcast: registerReceiver with a null receiver returns
     * the sticky ACTION_BATTERY_CHANGED intent without registering anything.
     */
    private boolean isLowBattery()
    {
        Activity activity = getLatchedActivity();
        Intent receiver = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return isLowBattery(receiver);
    }

    private boolean isLowBattery(Intent intent)
    {
        // Charging or full uses a 15% threshold, otherwise 25%, both inclusive. Example: level 20
        // of scale 100 is 0.20, low when discharging since 0.20 ≤ 0.25 but not when charging since
        // 0.20 > 0.15. If both extras are missing, -1 / -1 gives 1.0 and the result is false.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                              status == BatteryManager.BATTERY_STATUS_FULL);

        final float LOW_BATTERY_CHARGING = 0.15f;
        final float LOW_BATTERY_DISCHARGING = 0.25f;

        return batteryPct <= (isCharging ? LOW_BATTERY_CHARGING : LOW_BATTERY_DISCHARGING);
    }

    /**
     * Makes the child whose id equals viewId visible and sets every other direct child to GONE.
     * Passing 0 hides them all; any other id that is not a direct child throws AssertionError
     * after the loop, so each id given must belong to that container.
     */
    private void showView(ViewGroup container, int viewId)
    {
        boolean found = false;
        for (int i = 0, count = container.getChildCount(); i < count; ++i)
        {
            View child = container.getChildAt(i);
            int childId = child.getId();
            child.setVisibility(childId == viewId ? View.VISIBLE : View.GONE);
            found |= childId == viewId;
        }
        
        if (!found && viewId != 0)
            throw new AssertionError("Child view id " + viewId + " not present in parent " + container);
    }
    
    /**
     * Handles update, download and connection events only for the band whose serial matches this
     * screen's. A FIRMWARE_UPDATE_REQUIRED event arriving while a status exists resends the
     * firmware after 2000 ms through the handler, then redraws.
     */
    @Override
    public void bandEvent(final BandEvent event)
    {
        final Activity activity = getLatchedActivity();
        
        Log.d("OTA DEBUG", "event.event code" + event.event);

        switch (event.event)
        {
            case FIRMWARE_DOWNLOAD_COMPLETE:
            case FIRMWARE_DOWNLOAD_PROGRESS:
            case FIRMWARE_DOWNLOAD_FAIL:
            case CONNECTED:
            case DISCONNECTED:
            case FIRMWARE_UPDATE_REQUIRED:
            	
                if (event.device.serialNumber().equals(device.serialNumber()))
                {
                    // The status is updated before any redraw, so updateAll sees this event.
                    FirmwareUpdate.updateFirmwareStatus(event);

                    if (event.event == DataFormat.BandNotification.FIRMWARE_UPDATE_REQUIRED && FirmwareUpdate.getFirmwareStatus(device) != null)
                    {
                        handler.postDelayed(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                FirmwareUpdate.passFirmwareToDevice(device);
                                updateAll();
                            }
                        }, 2000);
                    }
                    // updateAll touches views, so it is handed to the UI thread, since events are
                    // not known to arrive there.
                    activity.runOnUiThread(updateAllRunnable);
                    if (event.event == DataFormat.BandNotification.DISCONNECTED)
                        handler.postDelayed(updateAllRunnable, DISCONNECTED_TIME_TOLERANCE);

                }
                break;
                
            default:
        }
    }
}
