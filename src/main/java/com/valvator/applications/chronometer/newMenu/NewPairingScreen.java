/*
 * Runs the band-pairing screen as a fragment. It shows an intro layout, checks that location is
 * on, and then scans for a new band through the shared WirelessDeviceFinder, starting at
 * sensitivity 10. Band events arrive in bandEvent, and UI changes are posted to the handler
 * created in onCreate. A successful pairing stores the device, may switch the theme and posts
 * pairingDoneRunnable, which starts PairingWaitTask; that task polls WatchHelper for the brand ID
 * for about six seconds, then shows the watch image and model. goToNextScreen picks where to go
 * next, and a GPS broadcast receiver, registered in onResume and unregistered in onStop, keeps a
 * location prompt in step with the GPS setting.
 */
package com.valvator.applications.chronometer.newMenu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnonex.band.Band;
import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.BandStats;
import com.telnonex.band.DataFormat;
import com.telnonex.band.WirelessDeviceFinder;
import com.telnonex.bandservice.WirelessBandChannel;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.m.settings.ProductionInfo;
import com.telnonex.synchromesh.BandServices;
import com.valvator.applications.chronometer.ActivityBase;
import com.valvator.applications.chronometer.ActivityNewPairing;
import com.valvator.applications.chronometer.ActivityPairingHelp;
import com.valvator.applications.chronometer.AppPreferences;
import com.valvator.applications.chronometer.BackBlockable;
import com.valvator.applications.chronometer.BaseScreen;
import com.valvator.applications.chronometer.BuildConfig;
import com.valvator.applications.chronometer.WatchHelper;
import com.valvator.applications.chronometer.ChronometerApplication;
import com.valvator.applications.chronometer.FirmwareUpdateFragment2;
import com.valvator.applications.chronometer.R;
import com.valvator.applications.chronometer.ServerSyncManager;
import com.valvator.applications.chronometer.WatchModelHelper;

public class NewPairingScreen extends BaseScreen implements Button.OnClickListener, BandEventListener, BackBlockable {

    /**
     * Inflated layout from onCreateView; every view field below is looked up inside it.
     */
    private View root;
    protected ImageView pairingLogoImageView;
    protected TextView pairingWelcomTitleTextView;
    protected TextView pairingInfoTextView;
    protected ImageView pairingImageHowToPair;
    protected RelativeLayout pairingCircle;
    protected TextView pairingStateInfoTextView;
    protected TextView model;
    protected Button nextButton;
    protected Button startSearchingButton;
    private Handler handler;
    /**
     * Set only by ABDF_PAIRING_SUCCESSFUL; while true, onResume leaves the success layout alone
     * instead of resetting to the intro layout.
     */
    private boolean isPaired;
    /**
     * Passed to the finder by scanForBand. Set to 10 when searching starts and lowered by one on
     * each TOO_MANY_BANDS_FOUND failure, never below 0.
     */
    private int sensitivity;
    /**
     * Counts taps on the skip label; the check in onClick uses the value before the increment.
     */
    private int skipCounter;
    /**
     * True when AppPreferences.setTheme reports a change. It makes the back key run goToNextScreen
     * and selects the recreate branch there.
     */
    private boolean forceActivityRecreate;
    private Band recoverableDevice;  // If pairing is rejected because newDevice needs firmware, this will be non-null
    /**
     * Copied from the pairing event; of these three, only hardwareVersion is read later, in
     * PairingWaitTask.onPostExecute.
     */
    private int brandId;
    private int modelId;
    private int hardwareVersion;
    /**
     * Created by pairingDoneRunnable; cancelled and cleared in onDestroyView.
     */
    private PairingWaitTask waitTask;
    /**
     * Sound IDs returned by SoundPool.load in onActivityCreated and passed to playSound.
     */
    private int ding;
    private int alert;
    private int foundDevice;
    private static final String logTag = "Workflow";

    /*
     * Upper bound, in milliseconds, for waiting until the paired band's brand ID is known.
     */
    long waitTime = 6_000L;
    /**
     * Grows by 100 per polling step in PairingWaitTask and is compared against waitTime.
     */
    long curWaitTime = 0L;

    /**
     * Created in onActivityCreated, so playSound must not run before that callback.
     */
    private SoundPool sounds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-argument Handler binds to the thread running onCreate; every UI change triggered by
        // band events is posted here.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        root = inflater.inflate(R.layout.screen_pairing_new, container, false);

        pairingLogoImageView = (ImageView) root.findViewById(R.id.pairing_logo);

        // The flavor picks the logo; any other flavor keeps the layout's own image.
        if(BuildConfig.FLAVOR.equals("alpinerX")) {
            pairingLogoImageView.setImageResource(R.drawable.ar_home_intro_logo);
        } else if(BuildConfig.FLAVOR.equals("newFc")) {
            pairingLogoImageView.setImageResource(R.drawable.pairing_logo);
        }

        pairingWelcomTitleTextView = (TextView) root.findViewById(R.id.pairing_welcome_title);

        pairingInfoTextView = (TextView) root.findViewById(R.id.pairing_info_textView);
        pairingImageHowToPair = (ImageView) root.findViewById(R.id.pairing_image_how_to_pair);

        if(BuildConfig.FLAVOR.equals("alpinerX")) {
            pairingImageHowToPair.setImageResource(R.drawable.watches_img);
        } else if(BuildConfig.FLAVOR.equals("newFc")) {
            pairingImageHowToPair.setImageResource(R.drawable.image_329_instructions);
        }

        pairingCircle = (RelativeLayout) root.findViewById(R.id.pairing_circle);
        pairingStateInfoTextView = (TextView) root.findViewById(R.id.pairing_state_info_textView);

        model = (TextView) root.findViewById(R.id.pairing_model);

        startSearchingButton = (Button) root.findViewById(R.id.start_searching_button);
        // All clickable views share this fragment as listener, and onClick dispatches on the view
        // ID.
        startSearchingButton.setOnClickListener(this);

        nextButton = (Button) root.findViewById(R.id.pairing_arrow_next);
        nextButton.setOnClickListener(this);

        root.findViewById(R.id.pairing_image_cancel).setOnClickListener(this);
        root.findViewById(R.id.pairing_skip_textView).setOnClickListener(this);
        root.findViewById(R.id.pairing_image_help).setOnClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // At most two sounds play at once on the music stream; the last argument is the
        // sample-rate quality, where 0 is the default.
        sounds = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        ding = sounds.load(getLatchedActivity(), R.raw.ding, 1);
        alert = sounds.load(getLatchedActivity(), R.raw.n_notifications_push_apns, 1);
        foundDevice = sounds.load(getLatchedActivity(), R.raw.timer_tick_hi_short, 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel(true) interrupts the sleeping poll, and a cancelled AsyncTask never reaches
        // onPostExecute, so the progress dialog has to be dismissed here or it would stay on
        // screen.
        if (waitTask != null) {
            waitTask.cancel(true);
            waitTask.dialog.dismiss();
            waitTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // No pairing possible w/o bluetooth.
        if (checkForBluetoothSupport() == true) {
            checkForBluetoothOff();
        }

        // Not yet paired, so the intro layout is restored, for example after a failed or cancelled
        // search.
        if (!isPaired) {
            Log.d(logTag, "onResume, !isPaired");

            pairingLogoImageView.setVisibility(View.VISIBLE);
            pairingWelcomTitleTextView.setVisibility(View.VISIBLE);
            pairingInfoTextView.setVisibility(View.VISIBLE);
            pairingImageHowToPair.setVisibility(View.VISIBLE);
            pairingCircle.setVisibility(View.INVISIBLE);
            pairingStateInfoTextView.setVisibility(View.INVISIBLE);
            startSearchingButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        }

        // The blocker is added here and removed in onPause, so blockBack is only consulted while
        // the screen is resumed.
        FragmentActivity a = getLatchedActivity();
        if (a instanceof ActivityBase) {
            ((ActivityBase) a).addBackKeyBlocker(this);
        }

        //Enable GPS
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // locationManager must be assigned before checkIfLocationIsTurnedOn reads it; the receiver
        // registers only once, because gpsReceiver is non-null until onStop clears it.
        registerReceiverGPS();
        checkIfLocationIsTurnedOn();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any discovery in progress so that scanning does not continue while the screen is
        // paused.
        WirelessDeviceFinder.getWirelessDeviceFinder().cancel();
        FragmentActivity a = getLatchedActivity();
        if (a instanceof ActivityBase) {
            ((ActivityBase) a).removeBackKeyBlocker(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //Do not miss unregister the gpsReceiver onStop
        if (gpsReceiver != null) {
            getActivity().unregisterReceiver(gpsReceiver);
            // Cleared so that the next onResume registers a fresh receiver.
            gpsReceiver = null;
        }
    }

    @Override
    public boolean blockBack() {

        // When a theme change is pending, a back press moves on through goToNextScreen and reports
        // the key as consumed; otherwise it returns false and does not intercept it.
        if (forceActivityRecreate) {
            goToNextScreen();
        }
        return forceActivityRecreate;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.start_searching_button:
                Log.d("ScreenNewPairing", "R.id.start_searching");

                // If GPS is off, this call shows the location dialog and returns false, so no scan
                // starts.
                if(checkIfLocationIsTurnedOn()) {
                    sensitivity = 10;  // Start with most sensitive and back off later if there's trouble.
                    pairingLogoImageView.setVisibility(View.INVISIBLE);
                    pairingWelcomTitleTextView.setVisibility(View.GONE);
                    pairingInfoTextView.setVisibility(View.INVISIBLE);
                    pairingImageHowToPair.setVisibility(View.INVISIBLE);
                    pairingCircle.setVisibility(View.VISIBLE);
                    pairingStateInfoTextView.setVisibility(View.VISIBLE);
                    startSearchingButton.setVisibility(View.GONE);

                    scanForBand();
                }
                break;
            case R.id.pairing_image_cancel:
                WirelessDeviceFinder.getWirelessDeviceFinder().cancel();
                break;
            case R.id.pairing_skip_textView:
                // Post-increment means taps one to five see 0 to 4; the sixth tap sees 5 and skips
                // pairing.
                if (skipCounter++ >= 5) {
                    // Static flag read elsewhere in the application to skip the next pairing.
                    ChronometerApplication.skipNextPair = true;
                    goToNextScreen();
                }
                break;
            case R.id.pairing_image_help:
                startActivity(new Intent(getLatchedActivity(), ActivityPairingHelp.class));
                break;
            case R.id.pairing_arrow_next:
                goToNextScreen();
                break;
        }
    }

    @Override
    public void bandEvent(final BandEvent event) {
        final FragmentActivity a = getLatchedActivity();
        // event.device may be null, so brand and model are appended only when a device is present.
        Log.d(logTag, "ScreenPairing got event " + event + ", Device=" + event.device + (event.device != null ? "(" + event.device.brandId() + ", " + event.device.modelId() + ")" : ""));

        switch (event.event) {
            case ABDF_PAIRING_START:
                // Called from the finder, so all view work is posted to the handler.
                handler.post(new Runnable() {
                    public void run() {

                        pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_device_found));

                        pairingLogoImageView.setVisibility(View.VISIBLE);
                        pairingInfoTextView.setVisibility(View.VISIBLE);

                        if(BuildConfig.FLAVOR.equals("alpinerX")) {
                            pairingImageHowToPair.setImageResource(R.drawable.shipout_img);
                        } else if(BuildConfig.FLAVOR.equals("newFc")) {
                            // Model ID from the band's production info indexes
                            // default_model_images2; any failure while reading it or looking it up
                            // falls back to the generic arrow image. The query runs off the UI
                            // thread, so its image is shown only if nothing replaced the image
                            // meanwhile (the paired watch's picture, a failure's image).
                            final Drawable shown = pairingImageHowToPair.getDrawable();
                            new Thread(new Runnable() {
                                public void run() {
                                    int resId;
                                    try {
                                        TypedArray imgs = getResources().obtainTypedArray(R.array.default_model_images2);
                                        WirelessBand service = WirelessDeviceFinder.getWirelessDeviceFinder().returnWirelessBand();
                                        WirelessBandChannel bandChannel = new WirelessBandChannel(service);
                                        BandStats stats = new BandStats();
                                        bandChannel.setStats(stats);
                                        BandServices bandServices = new BandServices(bandChannel, BandServices.PlatformType.ON_IPHONE);
                                        ProductionInfo prod = bandServices.getProd(new BandServices.Timeout(new int[]{45}));
                                        int modelId = prod.modelId();
                                        resId = imgs.getResourceId(modelId, -1);
                                    } catch (Exception e) {
                                        resId = R.drawable.arrow_instructions;
                                    }
                                    final int imageRes = resId;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            if (pairingImageHowToPair.getDrawable() == shown) {
                                                pairingImageHowToPair.setImageResource(imageRes);
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }

                        pairingImageHowToPair.setVisibility(View.VISIBLE);
                        pairingCircle.setVisibility(View.INVISIBLE);
                        pairingStateInfoTextView.setVisibility(View.INVISIBLE);

                        // Short tick sound marking that a band was found.
                        playSound(foundDevice);
                    }
                });
                break;
            case ABDF_MAX_BANDS_PAIRED:
                handler.post(new Runnable() {
                    public void run() {
                        pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_max_bands_paired));

                        pairingLogoImageView.setVisibility(View.VISIBLE);
                        pairingInfoTextView.setVisibility(View.VISIBLE);
                        pairingImageHowToPair.setVisibility(View.VISIBLE);
                        pairingCircle.setVisibility(View.INVISIBLE);
                        pairingStateInfoTextView.setVisibility(View.INVISIBLE);

                        // alert here is the int sound ID field.
                        playSound(alert);
                    }
                });
                break;
            case ABDF_CONNECTING:
                handler.post(new Runnable() {
                    public void run() {
                        // Only the status text changes; visibility stays as set when searching
                        // started.
                        pairingStateInfoTextView.setText(getResources().getString(R.string.pairing_screen_connecting));
                    }
                });
                break;

            case ABDF_PAIRING_SUCCESSFUL:
                // Done on the event thread before any UI post, using the band's serial number.
                ServerSyncManager.getInstance().notifyJustPaired(event.device.serialNumber());

                WatchHelper.makePrimary(event.device);

                brandId = event.device.brandId();
                modelId = event.device.modelId();
                hardwareVersion = event.device.hardwareVersion();

                // -1 marks an unknown ID. For example, brand 0 and model 22 go through
                // themeForBrandAndModel, while brand -1 leaves the theme and forceActivityRecreate
                // unchanged.
                if (!(brandId == -1 || modelId == -1)) {
                    forceActivityRecreate = AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(a, event.device.brandId(), event.device.modelId()));
                }
                isPaired = true;    // this must be before post() to runnable, so memory is synced.
                handler.post(pairingDoneRunnable);

                // A Boolean TRUE in param1 limits the band's sync data to the past 60 days.
                if (event.param1 != null && (Boolean)event.param1 == Boolean.TRUE)
                    event.device.limitSyncDataToDaysPast(60);

                break;

            case ABDF_FIRMWARE_UPDATE_REQUIRED:
                // Kept for goToNextScreen, which checks it first and pushes the firmware update
                // screen.
                recoverableDevice = (Band) event.device;
                goToNextScreen();
                break;

            case ABDF_PAIRING_FAILED:
                // For failures, param1 carries the PairingError.
                final DataFormat.PairingError err = (DataFormat.PairingError) event.param1;

                // Too many bands triggers a rescan at lower sensitivity with no UI change.
                // Starting at 10, this allows ten retries (at 9 down to 0); a further failure at 0
                // falls through to the failure display.
                if (err == DataFormat.PairingError.TOO_MANY_BANDS_FOUND) {
                    if (sensitivity > 0) {
                        sensitivity--;
                        scanForBand();
                        break;
                    }
                }

                Log.d(logTag, "Pairing failed with PairFailCode " + err);

                handler.post(new Runnable() {
                    public void run() {

                        if (err == DataFormat.PairingError.NO_BANDS_FOUND) {
                            // A sensitivity still at 10 means no back-off happened during this
                            // search.
                            if(sensitivity == 10) {
                                pairingInfoTextView.setText(getResources().getString(R.string.ark_found_multiple_bands_message));

                                switch (BuildConfig.FLAVOR) {
                                    case "hybrid":
                                        // This dialog variable is scoped to the switch, so
                                        // playSound(alert) further down still refers to the int
                                        // sound ID field.
                                        final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                                        alert.setTitle(getContext().getResources().getString(R.string.problem_finding_arklogo_title));
                                        alert.setMessage(getContext().getResources().getString(R.string.problem_finding_arklogo_message));
                                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        alert.show();
                                        break;

                                }

                            } else {
                                pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_no_bands_found));
                            }
                        } else if (err == DataFormat.PairingError.TOO_MANY_BANDS_FOUND) {

                            pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_no_bands_found));

                        } else if (err == DataFormat.PairingError.PAIR_TIMEOUT) {

                            if(BuildConfig.FLAVOR.equals("alpinerX")) {
                                pairingImageHowToPair.setImageResource(R.drawable.watches_img);
                            } else if(BuildConfig.FLAVOR.equals("newFc")) {
                                pairingImageHowToPair.setImageResource(R.drawable.image_329_instructions);
                            }

                            pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_pairing_timeout));
                        } else if (err == DataFormat.PairingError.ABRESULT_ERROR) {
                            // For ABRESULT_ERROR, param2 carries the ResultCode, which is only
                            // logged.
                            Log.d(logTag, "Pairing failed with result code " + (DataFormat.ResultCode) event.param2);
                            pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_pairing_failed_unknown_reason));
                        } else {
                            pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_pairing_failed_unknown_reason));
                        }

                        // Restores the start button and hides the progress circle so the user can
                        // search again.
                        pairingLogoImageView.setVisibility(View.VISIBLE);
                        pairingInfoTextView.setVisibility(View.VISIBLE);
                        pairingImageHowToPair.setVisibility(View.VISIBLE);
                        pairingCircle.setVisibility(View.INVISIBLE);
                        pairingStateInfoTextView.setVisibility(View.INVISIBLE);
                        startSearchingButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.GONE);

                        playSound(alert);
                    }
                });
                break;
        }
    }

    /**
     * Polls for the paired band's brand ID behind a progress dialog. It returns true on timeout,
     * false once the ID is known and null on an exception or interruption; onPostExecute ignores
     * the result and reads WatchHelper directly.
     */
    private class PairingWaitTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Built with getActivity() when the task is constructed, after pairingDoneRunnable has
         * checked that the activity exists.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... param) {
            try {
                // Each pass adds 100 ms. Starting from 0, the 61st pass reaches 6100, which
                // exceeds 6000, so the task returns true after about 6.1 seconds.
                while( (WatchHelper.getBrandID() < 0) ){

                    curWaitTime += 100;

                    Thread.sleep(100);

                    //checking every point one seconds
                    if(curWaitTime > waitTime) {
                        return true;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Interruption from cancel(true) lands here, because Thread.sleep throws
                // InterruptedException.
                return null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)  {
            final FragmentActivity a = getLatchedActivity();

            // The ding plays only if the dialog was still open, that is, when this method is the
            // one closing it.
            if (dialog.isShowing()) {
                dialog.dismiss();
                playSound(ding);
            }

            // The theme is applied only when both IDs are known, with -1 meaning unknown; whether
            // or not the wait timed out, this uses whatever IDs WatchHelper holds now.
            if (!(WatchHelper.getBrandID() == -1 || WatchHelper.getModelID() == -1)) {
                // |= keeps a true value already set by the pairing event, even if this call
                // reports no change.
                forceActivityRecreate |= AppPreferences.setTheme(WatchModelHelper.themeForBrandAndModel(a, WatchHelper.getBrandID(), WatchHelper.getModelID()));
            }

            if(BuildConfig.FLAVOR.equals("alpinerX")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                // The key defaults to 0, and only the value 1 selects the arrow image.
                int serialErrorCode = prefs.getInt("NeedSerialization", 0);

                if(serialErrorCode == 1) {
                    pairingImageHowToPair.setImageResource(R.drawable.arrow_nouveau_mensaje_centrado_459_x_430_px);
                } else {
                    WatchHelper.setWatchImage(getLatchedActivity(), pairingImageHowToPair);
                    if(pairingImageHowToPair.getDrawable() == getResources().getDrawable(R.drawable.watches_img)) {
                        pairingImageHowToPair.setImageResource(R.drawable.arrow_nouveau_mensaje_centrado_459_x_430_px);
                    }
                }
            } else {
                WatchHelper.setWatchImage(getLatchedActivity(), pairingImageHowToPair);
            }


            // Written before the hardware checks below so that their overrides of image and text
            // win.
            WatchHelper.setModelNumber(getLatchedActivity(), model);

            // hardwareVersion comes from the pairing event, while brand and model come from
            // WatchHelper after the wait.
            if (hardwareVersion == 30 && WatchHelper.getBrandID() == 0 && WatchHelper.getModelID() == 22) {
                pairingImageHowToPair.setImageResource(R.drawable.setup_top_img);
                model.setText("FC-281WHD3ERD2B");
            }

            // Same override as above, for model 23 with the white image.
            if (hardwareVersion == 30 && WatchHelper.getBrandID() == 0 && WatchHelper.getModelID() == 23) {
                pairingImageHowToPair.setImageResource(R.drawable.setup_top_img_wht);
                model.setText("FC-281WHD3ERD6B");
            }
        }
    }

    /**
     * The checks are ordered. A pending firmware update comes first, then leaving the dedicated
     * pairing activity, then recreating for a theme change, and otherwise simply popping this
     * screen.
     */
    private void goToNextScreen() {
        Log.d(logTag, "gotToNextScreen");

        FragmentActivity a = getLatchedActivity();

        if (recoverableDevice != null) {
            Log.d(logTag, "gotToNextScreen, if");
            FirmwareUpdateFragment2.pushScreenIfNotExist(getFragmentManager(), recoverableDevice, true);
            // Cleared so that a later call, for example from the next button, does not push the
            // firmware screen again.
            recoverableDevice = null;
        } else if (a instanceof ActivityNewPairing) {
            Log.d(logTag, "gotToNextScreen, else if 1");
            ChronometerApplication.newUIlaunchAppropriateActivity(a);
            a.finish();
        } else if (forceActivityRecreate) {
            Log.d(logTag, "gotToNextScreen, else if 2");
            // Pops to home before recreate so that the rebuilt activity starts from home under the
            // new theme.
            WatchHelper.popToHome(getFragmentManager());
            a.recreate();
        } else {
            Log.d(logTag, "gotToNextScreen, else");
            a.getSupportFragmentManager().popBackStack();
        }

    }


    /**
     * Posted to the handler after pairing succeeds. It returns early if the fragment has no
     * activity, since the views and resources would be unusable then.
     */
    private final Runnable pairingDoneRunnable = new Runnable() {
        public void run() {

            if (getLatchedActivity() == null) {
                return;
            }

            pairingInfoTextView.setText(getResources().getString(R.string.pairing_screen_pairing_successful));

            nextButton.setVisibility(View.VISIBLE);
            pairingCircle.setVisibility(View.GONE);
            pairingStateInfoTextView.setVisibility(View.GONE);

            waitTask = new PairingWaitTask();
            // Runs on the thread pool executor, so the wait is not queued behind other AsyncTasks
            // on the default serial executor.
            waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    private void playSound(int sound_id) {
        // Full left and right volume, priority 1, no loop and normal playback rate.
        sounds.play(sound_id, 1, 1, 1, 0, 1f);
    }

    private void scanForBand() {
        Log.d(logTag, "Getting wireless device finder");

        WirelessDeviceFinder wdf = WirelessDeviceFinder.getWirelessDeviceFinder();
        Log.d(logTag, "Have wireless device finder");
        // The listener is set before discovery starts so that events from this search reach
        // bandEvent; each rescan reapplies the current sensitivity.
        wdf.setBandEventListener(this);

        wdf.setSensitivity(sensitivity);

        Log.d(logTag, "calling startDiscovery");
        wdf.startDiscoveryAndPairOfNewDevice();
        Log.d(logTag, "back from startDiscovery");
    }

    /**
     * Matches the broadcast that the platform sends when location providers are switched on or
     * off.
     */
    private static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";
    private LocationManager locationManager;
    private AlertDialog alertGPSDialog;
    private NewPairingScreen.GPSReceiver gpsReceiver;


    /**
     * Any exception from the provider check counts as GPS off. The dialog is shown or dismissed to
     * match, and the state is returned to callers.
     */
    private boolean checkIfLocationIsTurnedOn() {
        boolean gpsIsEnabled = false;
        try {
            gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        if(gpsIsEnabled){
            dismissGPSDisplay();
        } else {
            displayGPSDialog();
        }

        return gpsIsEnabled;
    }

    private void registerReceiverGPS() {
        // The null check prevents a second registration while a receiver is still active.
        if (gpsReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_GPS);
            gpsReceiver = new GPSReceiver();
            getActivity().registerReceiver(gpsReceiver, intentFilter);
        }
    }

    private class GPSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals(ACTION_GPS)) {
                    // Each provider change re-evaluates GPS and shows or hides the dialog.
                    checkGPS();
                }
            }
        }
    }

    private void checkGPS() {
        // Unlike checkIfLocationIsTurnedOn, this has no try block and gets its own LocationManager
        // from getContext().
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(gpsIsEnabled){
            dismissGPSDisplay();
        } else {
            displayGPSDialog();
        }
    }

    private void displayGPSDialog() {
        // Do not create a new alert if the previous one is still displayed,
        if (alertGPSDialog != null && alertGPSDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder gpsPopUpBuilder = new AlertDialog.Builder(getActivity());
        gpsPopUpBuilder.setTitle(getResources().getString(R.string.location_off_title));
        gpsPopUpBuilder.setMessage(getResources().getString(R.string.location_off_message));
        gpsPopUpBuilder.setPositiveButton(getResources().getString(R.string.location_off_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK starts the system location settings in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        alertGPSDialog = gpsPopUpBuilder.create();
        // Touches outside do not close it; dismissGPSDisplay closes it once GPS is reported
        // enabled.
        alertGPSDialog.setCanceledOnTouchOutside(false);
        alertGPSDialog.show();
    }

    private void dismissGPSDisplay() {
        // Only a dialog that is currently showing is dismissed; a null or hidden dialog is left as
        // it is.
        if (alertGPSDialog != null && alertGPSDialog.isShowing()) {

            alertGPSDialog.dismiss();
        }
    }

}
