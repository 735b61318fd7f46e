/*
 * Shows the hybrid splash layout with a time-of-day greeting. Like ScreenSplash but without the
 * permission step, it waits until a 4000 ms timer has run, application init is done and the screen
 * is shown, then calls ChronometerApplication.launchAppropriateActivity. onResume resets the
 * flags, restarts the timer and, only when init is not yet done, starts a thread that blocks on
 * waitForInitted. The timer and that thread both post maybeDone to a main-thread Handler, so the
 * check runs on the UI thread after each of them.
 */
package com.valvator.applications.chronometer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.LibraryMain;

import java.util.Calendar;

public class ScreenSplashHybrid extends Activity {
    private boolean timeDelayFinished,initted,isShown,goingToNextScreen;
    private static final int DELAY_TIME = 4000;
    private Handler handler;

    /*
    Checks to see if we can go to the next screen, which we can do if:
        A) The timer is done ticking down
        B) The app is initted into the singleton
        C) We're actually being displayed
     */
    private Runnable maybeDone = new Runnable()
    {
        public void run ()
        {
            Log.d("ScreenSplash", "maybeDone checking: timeDelayFinished = " + timeDelayFinished +
                    ", initted = " + initted + ", isShown = " + isShown);
            // isShown keeps a late post from launching after onPause, and goingToNextScreen then
            // stops onStop from calling LibraryMain.background.
            if ( timeDelayFinished && initted && isShown )
            {
                Log.d("ScreenSplash", "maybeDone is going to next screen!");
                goingToNextScreen = true;
                ChronometerApplication.launchAppropriateActivity(ScreenSplashHybrid.this);
            }
            else
            {
                Log.d("ScreenSplash", "maybeDone says nope, not done");
            }
        }
    };

    //The time delay will be done DELAY_TIME ms after we resume
    private Runnable timeDelay = new Runnable() {
        public void run() {
            Log.d("ScreenSplash", "timeDelay over, posting a maybeDone");
            timeDelayFinished = true;
            handler.post(maybeDone);
        }
    };

    TextView mSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppPreferences.applyTheme( this );
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash_screen_hybrid);
        handler = new Handler();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        isShown = true;
        timeDelayFinished = false;
        initted = false;

        final ChronometerApplication app = ChronometerApplication.getApplication();

        //current state of the application, may or may not be already done
        initted = app.initted();
        Log.d("ScreenSplash", "onResume, already initted = " + initted);
        // When init is already done no thread starts, and the timer's maybeDone alone can pass.
        if ( !initted )
        {
            //not done yet, so let's block in the background waiting for it to be done
            new Thread()
            {
                public void run()
                {
                    Log.d("ScreenSplash", "runnable waiting for init");
                    app.waitForInitted();
                    //now it is, come back with our main thread to say so
                    Log.d("ScreenSplash", "runnable woke up, posting a maybeDone");
                    // Written on the worker thread; maybeDone reads it when the handler runs the
                    // post on the UI thread.
                    initted = true;
                    handler.post(maybeDone);
                }
            }.start();
        }

        mSwitcher = (TextView)findViewById(R.id.switcher);
        ImageView img=(ImageView)findViewById(R.id.heart_rate);

        Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);

        TranslateAnimation animation = new TranslateAnimation (0, 0, 200, 0);
        animation .setDuration(2000);

        animation.setFillAfter(false);

        Calendar cal = Calendar.getInstance();
        // Hours 0–11 give hello, 12–16 good afternoon and 17–23 good evening, and signed-in
        // accounts (neither ANONYMOUS nor NONE) get the first name appended; for example, 18:05
        // gives the evening greeting.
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
        }

        //keep the splash up for at least DELAY_TIME before moving on
        handler.removeCallbacks(timeDelay);
        // Removing the pending timer first keeps only one, so the 4000 ms count starts from this
        // resume.
        handler.postDelayed(timeDelay, DELAY_TIME);
    }

    @Override
    public void onPause()
    {
        isShown = false;
        super.onPause();
        Log.d("ScreenSplash", "onPause, goingToNextScreen = " + goingToNextScreen);
    }

    @Override
    public void onStart() {
        super.onStart();

        LibraryMain.foreground();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The background call is skipped when the stop follows the hand-off to the next screen.
        if ( !goingToNextScreen )
            LibraryMain.background();
    }
}
