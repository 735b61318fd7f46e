/*
 * Shows a splash screen and holds it until four conditions are met, then hands off to the next
 * activity through ChronometerApplication. onCreate picks a layout and permission list from a
 * fixed flavor string, and on API 23 and up asks for location and storage access. onResume
 * restarts a 4000 ms timer and starts a thread that waits for application init and then fills in
 * the greeting. The timer, the init thread and the permission result each set one of
 * timeDelayFinished, initted and loc_permission, while isShown follows resume and pause. Every
 * maybeDone post re-checks all four on the UI thread, and goingToNextScreen records the hand-off
 * so onStop skips the background call.
 */
package com.valvator.applications.chronometer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.telnonex.band.Band;
import com.telnonex.band.LibraryMain;
import com.valvator.applications.chronometer.altitudeAutoCalibration.AltitudeCalibrationJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Every flag below is read and written on the UI thread: the init thread hands its result back
 * through runOnUiThread, and the timer and checks run through a Handler made on the main thread.
 */
@SuppressWarnings("deprecation")
public class ScreenSplash extends Activity {


    /**
     * There is one permission list per flavor, and all four name fine location and
     * external-storage write; checkPermissions asks only for the entries not yet granted.
     */
    private static final String[] REQUIRED_SDK_PERMISSIONS_MMT = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] REQUIRED_SDK_PERMISSIONS_HYBRID = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};


    private static final String[] REQUIRED_SDK_PERMISSIONS_ALPINERX = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String[] REQUIRED_SDK_PERMISSIONS_NEWFC = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE};



    /**
     * Shared by the runtime permission request, the all-granted call that checkPermissions makes
     * itself, and the settings-screen launch, so onRequestPermissionsResult handles the first two
     * through one case.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;


    /**
     * Gate flags for maybeDone: timeDelayFinished and initted are reset to false on every resume,
     * isShown tracks resume and pause, and goingToNextScreen stays true once the hand-off starts.
     */
    private boolean timeDelayFinished,initted,isShown,goingToNextScreen;
    /**
     * Minimum splash time in milliseconds, counted from the latest onResume.
     */
    private static final int DELAY_TIME = 4000;
    private Handler handler;

    /**
     * Assigned only in the alpinerX setup branches, where it is used to log the scheduled jobs.
     */
    private JobManager mJobManager;
    /*
    Checks to see if we can go to the next screen, which we can do if:
        A) The timer is done ticking down
        B) The app is initted into the singleton
        C) We're actually being displayed
        D) The location permission has been handled
     */
    private Runnable maybeDone = new Runnable()
    {
        // Runs through the handler on the UI thread and is posted once when the timer ends and
        // once when the init thread reports back, so the later of the two sees both flags set.
        public void run ()
        {
            Log.d("ScreenSplash", "maybeDone checking: timeDelayFinished = " + timeDelayFinished +
                    ", initted = " + initted + ", isShown = " + isShown + ", loc_permission = " + loc_permission);
            if ( timeDelayFinished && initted && isShown && loc_permission)
            {
                Log.d("ScreenSplash", "maybeDone is going to next screen!");
                // Set before launching so that the onStop following the launch does not call
                // LibraryMain.background.
                goingToNextScreen = true;
                if ("newFc".equals("alpinerX"))
                {
                    ChronometerApplication.newUIlaunchAppropriateActivity(ScreenSplash.this);
                }
                // With the flavor string fixed at newFc this test holds, so the new-UI launcher is
                // the one called.
                if ("newFc".equals("newFc"))
                {
                    ChronometerApplication.newUIlaunchAppropriateActivity(ScreenSplash.this);
                }
                else {
                    ChronometerApplication.launchAppropriateActivity(ScreenSplash.this);
                }
            }
            else
            {
                Log.d("ScreenSplash", "maybeDone says nope, not done");
                // Below API 23 no permission request is made, so no result ever sets
                // loc_permission; the first failed check sets it here, and the remaining timer or
                // init post can then pass.
                if(Build.VERSION.SDK_INT<23){
                    loc_permission=true;
                    Log.d("ScreenSplash", "SDK<23");
                    ScreenSplash.super.onResume();

                }
            }
        }
    };

    //The time delay will be done DELAY_TIME ms after we resume
    private Runnable timeDelay = new Runnable() {
        // Runs on the handler after DELAY_TIME; it only sets its flag and defers to maybeDone, so
        // the launch still waits for init, visibility and permission.
        public void run() {
            Log.d("ScreenSplash", "timeDelay over, posting a maybeDone");
            timeDelayFinished = true;
            handler.post(maybeDone);
        }
    };

    /**
     * Both views are looked up in onResume, after onCreate has set the layout, and display_setup
     * uses them for the logo and greeting.
     */
    ImageView img;
    TextView mSwitcher;
    /**
     * The watch that WatchHelper picks once init finishes; a null value sends display_setup's logo
     * branch to the fallback logo.
     */
    private Band device;
    /**
     * shouldProvideRationale is captured when fine location is denied and read later by the dialog
     * button; loc_permission ends false only when fine location is denied.
     */
    private boolean shouldProvideRationale, loc_permission;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate and setContentView, so any theme it applies is in place when
        // the layout is inflated.
        AppPreferences.applyTheme( this );
        super.onCreate(savedInstanceState);

        // Starts Crashlytics crash reporting through Fabric before the screen's own setup runs.
        Fabric.with(this, new Crashlytics());
        int layout;
        // The switch picks the layout and permission list by this fixed string, so the newFc case
        // runs; the default case sets a layout but asks for no permissions.
        String FLAVOR= "newFc";
        switch(FLAVOR){
            case "mmt365":
                layout = R.layout.splash_mmt_indian;
                setContentView(layout);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(REQUIRED_SDK_PERMISSIONS_MMT);
                }
                break;
            case "alpinerX":
                layout = R.layout.splash_alpinerx;
                setContentView(layout);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions(REQUIRED_SDK_PERMISSIONS_ALPINERX);
                }
                // Logs every job the JobManager holds, then schedules the periodic altitude
                // calibration job.
                mJobManager = JobManager.instance();

                Log.d("JobManager", "Jobs size: " + mJobManager.getAllJobs().size());
                for (Job job : mJobManager.getAllJobs()) {
                    Log.d("JobManager", job.toString());
                }
                AltitudeCalibrationJob.schedulePeriodicJob();
                break;
            case "hybrid":
                layout = R.layout.splash_screen_hybrid;
                setContentView(layout);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(REQUIRED_SDK_PERMISSIONS_HYBRID);
                }
                break;
            case "newFc":
                layout = R.layout.splash_newui_fc;
                setContentView(layout);
                // Runtime permission requests exist only from API 23 (M), so older devices skip
                // the request.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(REQUIRED_SDK_PERMISSIONS_NEWFC);
                }
                break;
            default:
                layout = R.layout.splash_mmt_indian;
                setContentView(layout);
                break;
        }
        // Created on the UI thread so every runnable posted to it runs there; onResume needs it to
        // exist before it posts the timer.
        handler = new Handler();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume starts a fresh wait: the flags reset, init is checked again and the 4000 ms
        // timer restarts.
        isShown = true;
        timeDelayFinished = false;
        initted = false;



        // If the application instance is null, nothing sets initted back to true, so maybeDone
        // cannot pass during this resume.
        final ChronometerApplication app = ChronometerApplication.getApplication();
        if ( app != null )
        {
            //current state of the application, may or may not be already done
            initted = app.initted();
            Log.d("ScreenSplash", "onResume, already initted = " + initted);

            // The views are fetched before the thread starts, so display_setup finds them set when
            // it runs on the UI thread.
            mSwitcher = (TextView)findViewById(R.id.switcher);
            img=(ImageView)findViewById(R.id.heart_rate);


                // The wait for init runs on its own thread so the UI thread stays free; the
                // greeting and the maybeDone check then run back on the UI thread.
                new Thread(new Runnable()
                {
                    // Started on every resume that has an application, whether or not initted was
                    // already true, so the greeting and a maybeDone post follow once
                    // waitForInitted returns.
                    public void run()
                    {
                        Log.d("ScreenSplash", "runnable waiting for init");
                        app.waitForInitted();
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Log.d("ScreenSplash", "runnable woke up, posting a maybeDone");
                                initted = true;
                                // The watch is read only after init; display_setup then uses it
                                // for the greeting before maybeDone is posted.
                                device =WatchHelper.whichWatchForMyWatch();
                                display_setup();
                                handler.post(maybeDone);
                            }
                        });
                    }
                }).start();

        }

        //keep the splash up for at least DELAY_TIME before moving on
        handler.removeCallbacks(timeDelay);
        // The earlier pending timer was just removed, so only one runs; for example, pausing at
        // 3000 ms and resuming restarts the full 4000 ms wait.
        handler.postDelayed(timeDelay, DELAY_TIME);
    }


    /**
     * Builds the splash content: the mmt365 branch shows the watch's brand logo, slides it in and
     * then shows the greeting, while any other flavor gets only the timed greeting.
     */
    public void display_setup(){

        if ("newFc".equals("mmt365")){
            if ( device != null )
            {
                int band_id = (device != null)? device.brandId(): 0;
                Drawable drawable = WatchModelHelper.brandLogoForBrandAndModelNew(this, band_id, 0);
                img.setImageDrawable(drawable);

                if(device.brandId()==2){
                    if(AppPreferences.getTheme().equals("Dark")){
                        mSwitcher.setTextColor(Color.parseColor("#ffffff"));
                    }
                    else {
                        mSwitcher.setTextColor(Color.parseColor("#000000"));
                    }
                }

            }
            else{

                // When no watch is found, this uses the logo for brand 6 on a white background
                // with black text.
                Drawable drawable = WatchModelHelper.brandLogoForBrandAndModelNew(this, 6, 0);
                img.setImageDrawable(drawable);
                findViewById(R.id.splashmain).setBackgroundColor(Color.parseColor("#ffffff"));
                mSwitcher.setTextColor(Color.parseColor("#000000"));
            }

            // Moves the logo up from 200 pixels below its place over 2000 ms; fillAfter false
            // leaves no transform once the animation is done.
            TranslateAnimation animation = new TranslateAnimation(0, 0, 200, 0);
            animation.setDuration(2000);

            animation.setFillAfter(false);

            img.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener( ) {

                @Override
                public void onAnimationStart(Animation arg0) {
                    // Hides the greeting while the logo moves, so it can fade in once the logo
                    // settles.
                    mSwitcher.setAlpha(0f);
                }

                @SuppressWarnings("deprecation")
                @Override
                public void onAnimationEnd(Animation arg0) {

                    AlphaAnimation anim;
                    // Picks the same hour-based greeting as the non-logo branch and fades it in
                    // over 2000 ms once the logo has arrived.
                    Calendar cal = Calendar.getInstance();
                    int currentHour24hr=cal.get(Calendar.HOUR_OF_DAY);

                    if(AppPreferences.getUserAccountType() != AppPreferences.AccountType.ANONYMOUS && AppPreferences.getUserAccountType()!= AppPreferences.AccountType.NONE)
                    {
                        if(currentHour24hr>=0 && currentHour24hr<12){
                            mSwitcher.setText(getString(R.string.hello) + " " + AppPreferences.getUserNameFirst());
                        }
                        else if (currentHour24hr>=12 && currentHour24hr<17){
                            mSwitcher.setText(getString(R.string.goodafternoon) + " " + AppPreferences.getUserNameFirst());
                        }
                        else if (currentHour24hr>=17)
                        {
                            mSwitcher.setText(getString(R.string.goodevening) + " " + AppPreferences.getUserNameFirst());
                        }
                        mSwitcher.setAlpha(1.0f);
                        anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(2000);
                        mSwitcher.startAnimation(anim);

                    }
                    else {
                        if(currentHour24hr>=0 && currentHour24hr<12){
                            mSwitcher.setText(getString(R.string.hello));
                        }
                        else if (currentHour24hr>=12 && currentHour24hr<17){
                            mSwitcher.setText(getString(R.string.goodafternoon));
                        }
                        else if (currentHour24hr>=17)
                        {
                            mSwitcher.setText(getString(R.string.goodevening));
                        }
                        mSwitcher.setAlpha(1.0f);
                        anim = new AlphaAnimation(0.0f, 1.0f);
                        anim.setDuration(2000);
                        mSwitcher.startAnimation(anim);
                    }


                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }
            });
        }
        else{


            Calendar cal = Calendar.getInstance();
            // HOUR_OF_DAY gives 0 to 23, and the branches split it into 0–11, 12–16 and 17–23; at
            // 14:30 it gives 14 and the afternoon greeting.
            int currentHour24hr=cal.get(Calendar.HOUR_OF_DAY);

            // Any account type other than ANONYMOUS or NONE counts as signed in and gets the first
            // name appended after a space.
            if(AppPreferences.getUserAccountType() != AppPreferences.AccountType.ANONYMOUS && AppPreferences.getUserAccountType()!= AppPreferences.AccountType.NONE)
            {
                if(currentHour24hr>=0 && currentHour24hr<12){
                    mSwitcher.setText(getString(R.string.hello) + " " + AppPreferences.getUserNameFirst());
                }
                else if (currentHour24hr>=12 && currentHour24hr<17){
                    mSwitcher.setText(getString(R.string.goodafternoon) + " " +AppPreferences.getUserNameFirst());
                }
                else if (currentHour24hr>=17)
                {
                    mSwitcher.setText(getString(R.string.goodevening) + " " + AppPreferences.getUserNameFirst());
                }
                mSwitcher.setAlpha(1.0f);
                // Fades the greeting in from invisible to fully visible over 2000 ms.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(2000);
                mSwitcher.startAnimation(anim);

            }
            else {
                if(currentHour24hr>=0 && currentHour24hr<12){
                    mSwitcher.setText(getString(R.string.hello));
                }
                else if (currentHour24hr>=12 && currentHour24hr<17){
                    mSwitcher.setText(getString(R.string.goodafternoon));
                }
                else if (currentHour24hr>=17)
                {
                    mSwitcher.setText(getString(R.string.goodevening));
                }
                mSwitcher.setAlpha(1.0f);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(2000);
                mSwitcher.startAnimation(anim);
            }
        }

    }

    @Override
    public void onPause()
    {
        // Cleared before super.onPause, so a maybeDone that runs while the screen is hidden cannot
        // launch the next activity.
        isShown = false;
        super.onPause();
        Log.d("ScreenSplash", "onPause, goingToNextScreen = " + goingToNextScreen);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop: LibraryMain is told foreground on every start, and background only
        // when the stop is not caused by the hand-off.
        LibraryMain.foreground();

    }

    @Override
    public void onStop() {
        super.onStop();
        if ( !goingToNextScreen )
            LibraryMain.background();
    }

    /**
     * Asks only for the permissions not yet granted; when none are missing it calls
     * onRequestPermissionsResult itself with every entry GRANTED, so loc_permission is set through
     * the same path either way. An empty array gives an empty result and leaves loc_permission
     * unchanged.
     */
    protected void checkPermissions(final String[] permissionsArray) {
        int permission;
        String permissionss[] = permissionsArray;
        List<String> permissionsList = new ArrayList<String>();
        for (String perms : permissionss) {
            permission = ContextCompat.checkSelfPermission(ScreenSplash.this,perms);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(perms);

            }
        }
        if (!permissionsList.isEmpty()) {
            // The request is asynchronous: the result arrives later in onRequestPermissionsResult,
            // with entries matching this filtered list rather than the full array.
            ActivityCompat.requestPermissions(ScreenSplash.this,
                    permissionsList.toArray(new String[permissionsList.size()]),REQUEST_CODE_ASK_PERMISSIONS);

        } else {
            // One GRANTED per input name keeps grantResults aligned by index with
            // permissionsArray.
            int[] grantResults = new int[permissionsArray.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, permissionsArray, grantResults);

        }

    }

    /**
     * Walks the results from last to first. A granted entry, or a denied entry other than fine
     * location, sets loc_permission true, while a denied fine location sets it false and shows a
     * full-screen dialog. For example, with [fine location, storage] where only location is
     * denied, index 1 sets true and then index 0 sets false, so fine location decides the final
     * value.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                for (int x = permissions.length - 1; x >= 0; x--) {
                    if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                        Log.d("LocationUpdatesService", "permission1");
                        if (permissions[x].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            final Dialog dialog = new Dialog(ScreenSplash.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            // When this is false, the dialog button opens the app's page in system
                            // settings before asking again.
                            shouldProvideRationale =
                                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.ACCESS_FINE_LOCATION);
                            View content = getLayoutInflater().inflate(
                                    R.layout.force_shutdown, null);
                            dialog.setContentView(content);
                            Button button = (Button) content.findViewById(R.id.popup_button1);
                            // Stays false so maybeDone holds the splash until a later result
                            // grants the permission.
                            loc_permission = false;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!shouldProvideRationale) {

                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Builds a package URI for this app, which
                                        // ACTION_APPLICATION_DETAILS_SETTINGS needs to open its
                                        // details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        startActivityForResult(intent, REQUEST_CODE_ASK_PERMISSIONS);
                                    }
                                    Log.d("LocationUpdatesService", "working");
                                    // The dialog closes whether or not settings were opened, and
                                    // loc_permission stays false until a new result sets it.
                                    dialog.dismiss();

                                    // Repeats onCreate's flavor setup, so the layout is reset and
                                    // the missing permissions are asked for again after the dialog
                                    // closes.
                                    String FLAVOR= "newFc";
                                    switch(FLAVOR){
                                        case "mmt365":
                                            setContentView(R.layout.splash_mmt_indian);
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                checkPermissions(REQUIRED_SDK_PERMISSIONS_MMT);
                                            }
                                            break;
                                        case "alpinerX":
                                            setContentView(R.layout.splash_alpinerx);
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                checkPermissions(REQUIRED_SDK_PERMISSIONS_ALPINERX);
                                            }

                                            mJobManager = JobManager.instance();
                                            Log.d("JobManager", "Jobs size: " + mJobManager.getAllJobs().size());
                                            for (Job job : mJobManager.getAllJobs()) {
                                                Log.d("JobManager", job.toString());
                                            }
                                            AltitudeCalibrationJob.schedulePeriodicJob();
                                            break;
                                        case "hybrid":
                                            setContentView(R.layout.splash_screen_hybrid);
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                checkPermissions(REQUIRED_SDK_PERMISSIONS_HYBRID);
                                            }
                                            break;
                                        case "newFc":
                                            setContentView(R.layout.splash_newui_fc);
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                checkPermissions(REQUIRED_SDK_PERMISSIONS_NEWFC);
                                            }
                                            break;
                                        default:
                                            setContentView(R.layout.splash_mmt_indian);
                                            break;

                                    }
                                    handler = new Handler();
                                    ScreenSplash.super.onResume();
                                }
                            });

                            dialog.show();


                            Log.d("SplashScreen", "ACCESS_FINE_LOCATION Permission is not Granted");
                        } else {
                            Log.d("SplashScreen", "ACCESS_FINE_LOCATION Permission is Granted");
                            loc_permission = true;
                            super.onResume();
                        }

                    } else {
                        Log.d("SplashScreen", grantResults[x] + " is not Granted");
                        loc_permission = true;
                        Log.d("LocationUpdatesService", "permission2");
                        super.onResume();
                    }
                }
                break;
            default:
                // Other request codes are ignored.
                return;
        }
    }
}
