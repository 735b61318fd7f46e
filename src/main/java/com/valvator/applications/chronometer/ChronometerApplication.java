/*
 * Sets up the app process: registers a locale-aware Joda-Time zone name cache and a receiver for
 * locale changes, then runs init on a background thread so that band library, database, listener
 * and user-setting setup happens off the main thread. init and term both run under initTermLock,
 * set or clear the initted flag and call notifyAll, so waitForInitted blocks its caller until an
 * init has completed. The static launch helpers choose the first activity from the wizard, intro
 * and slider flags and from whether the database holds any device. onTerminate joins the startup
 * thread before it calls term, so teardown waits for the startup init.
 */
package com.valvator.applications.chronometer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.evernote.android.job.JobManager;
import com.telnonex.band.Band;
import com.telnonex.band.DataFormat;
import com.telnonex.band.Database;
import com.telnonex.band.Device;
import com.telnonex.band.LibraryMain;
import com.telnonex.band.Synchronizer;
import com.telnonex.band.UserSettings;
import com.valvator.applications.chronometer.altitudeAutoCalibration.AltitudeJobCreator;
import com.valvator.applications.chronometer.newMenu.SliderActivity;
import com.valvator.applications.chronometer.newMenu.WizardNewActivity;
import com.urbanairship.UAirship;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import net.danlew.android.joda.JodaTimeAndroid;
import org.joda.time.DateTimeZone;

public class ChronometerApplication extends Application
{
    private static final String TAG = "ChronometerApplication";

    public static final String BUNDLE_KEY_DEVICE_NEEDS_UPDATE   = "needs_update";
    public static final String BUNDLE_KEY_NESTED		        = "nested";
    public static final String BUNDLE_KEY_SERIAL		        = "serial";

    public static final String DAY = "Day";
    /**
     * Aliases DAY, so the two constants hold the same string.
     */
    public static final String DAY_NIGHT = DAY;
    public static final String DATABASE_NAME = "database.db";

    private static final String FIRST_RUN_KEY = "first_run";
    private static final String NO_BACKUP_PREFERENCES = "com.valvator.application.chronometer";




    /**
     * Set in onCreate and returned by getApplication; it is null until onCreate has run.
     */
    private static ChronometerApplication instance;

//  New cloud interface
    public static final String SSO_BASE_URL = "https://sso.service.example";
    public static final String SC365_BASE_URL = "https://data.service.example/api";
    public static final String USER_DEFAULTS_APP_ACCESS_TOKEN_KEY = "USER_DEFAULTS_APP_ACCESS_TOKEN_KEY";
    public static final String USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD = "USER_DEFAULTS_HAS_CREDENTIALS_NEW_CLOUD";
    public static final String USER_DEFAULTS_USER_ACCESS_TOKEN_KEY = "USER_DEFAULTS_USER_ACCESS_TOKEN_KEY";
    public static final String USER_DEFAULTS_USER_REFRESH_TOKEN_KEY = "USER_DEFAULTS_USER_REFRESH_TOKEN_KEY";

    public static final Boolean NEW_CLOUD_ON = true;

    /**
     * launchAppropriateActivity reads it only when the wizard is not done, and clears it after
     * making that choice; newUIlaunchAppropriateActivity clears it without reading it.
     */
    public static boolean skipNextPair = false;


    /**
     * Monitor shared by init, term and waitForInitted: init and term cannot overlap, and each
     * calls notifyAll on it so waiters recheck initted.
     */
    private final Object initTermLock = new Object();
    /**
     * True from the end of init until the start of term; waitForInitted loops on it.
     */
    private boolean initted;
    /**
     * Plain flag behind the two resetInProgress accessors; nothing in this class acts on it.
     */
    private boolean resetInProgress;

    private LocaleChangedReceiver localeReceiver;
    /**
     * Kept so onTerminate can join it before calling term.
     */
    private Thread startup;

    /**
     * Created in init with two core threads, so getThreadPool returns null until init has run, and
     * each init call replaces the pool.
     */
    private ScheduledThreadPoolExecutor threadPool;

    @Override protected void attachBaseContext( Context base )
    {
        super.attachBaseContext( base );
        // Installs MultiDex right after the base context is attached, before classes from
        // secondary dex files are needed.
        MultiDex.install( this );
    }

    @Override public void onCreate()
    {
        super.onCreate();

        MultiDex.install( this );



        // Set before the startup thread starts, so code reached from init that calls
        // getApplication gets this object.
        instance = this;

        AppPreferences.init( this );

        JodaTimeAndroid.init( this );

        // Register our locale-aware zone name cache
        LocaleZoneNameCache localeZoneNameCache = new LocaleZoneNameCache();
        DateTimeZone.setNameProvider( localeZoneNameCache );

        // Set up our own locale changed handling
        String localeChangedActionString = "android.intent.action.LOCALE_CHANGED";

        final IntentFilter filter;
            filter = new IntentFilter( localeChangedActionString );

        // The receiver gets the same cache object that Joda-Time now reads zone names from, so a
        // locale change can reach that cache.
        localeReceiver = new LocaleChangedReceiver( localeZoneNameCache );
        registerReceiver( localeReceiver, filter );

        // Runs on the main thread before the startup thread is started, so it has finished before
        // init begins.
        TimeZones.init( this );

        // init runs on its own thread so onCreate returns without waiting for library and database
        // setup; code that needs that setup has to call waitForInitted first.
        Thread t = startup = new Thread()
        {
            @Override public void run()
            {
                init( "startup" );
            }
        };

        t.start();

        if( "newFc".equals( "alpinerX" ) )
        {
            Realm.init( this );
            RealmConfiguration mRealmConfiguration =
                    new RealmConfiguration.Builder()
                            .name( "locations.realm" )
                            .schemaVersion( 2 )
                            .migration( new DisplaySettingsMigration() )
                            .build();

            Realm.setDefaultConfiguration( mRealmConfiguration );
            Realm.getInstance( mRealmConfiguration );



            JobManager.create( this ).addJobCreator( new AltitudeJobCreator() );
        }

        if( "newFc".equals( "alpinerX" ) )
        {
            SharedPreferences prefs = UAirship.getApplicationContext().getSharedPreferences( NO_BACKUP_PREFERENCES, Context.MODE_PRIVATE );
            if( prefs.getBoolean( FIRST_RUN_KEY, true ) )
                prefs.edit().putBoolean( FIRST_RUN_KEY, false ).apply();



            UAirship.shared();
            UAirship.takeOff( this );
            UAirship.shared().getPushManager().setPushEnabled( true );
            UAirship.shared().getPushManager().setUserNotificationsEnabled( true );
            UAirship.shared().getPushManager().setPushTokenRegistrationEnabled( true );
            UAirship.shared().getPushManager().enableChannelCreation();
            if( checkPermissions( getApplicationContext() ) )
            {
                UAirship.shared().getLocationManager().setLocationUpdatesEnabled( true );
                UAirship.shared().getLocationManager().setBackgroundLocationAllowed( true );
            }

            Log.d( "airshipMy", "My Application Channel ID: " + UAirship.shared().getPushManager().getChannelId()
                    + "\n getPushTokenRegistrationEnabled: " + UAirship.shared().getPushManager().getPushTokenRegistrationEnabled()
                    + "\n isPushAvailable: " + UAirship.shared().getPushManager().isPushAvailable()
                    + "\n isPushEnabled: " + UAirship.shared().getPushManager().isPushEnabled()
                    + "\n getRegistrationToken: " + UAirship.shared().getPushManager().getRegistrationToken()
                    + "\n channelCaptureEnabled: " + UAirship.shared().getAirshipConfigOptions().channelCaptureEnabled
            );
        }
    }

    /**
     * Prepares the library and services in a fixed order: account reset for the new flavor,
     * config, the database file rename before LibraryMain.init opens it, event dispatcher and
     * listener, thread pool, hardware personalities, firmware update, the sleep-site migration and
     * world-time defaults. caller appears only in log lines. slamBands runs after notifyAll but
     * still inside the lock, so woken waiters cannot continue until it returns and the lock is
     * released.
     */
    public void init( String caller )
    {
        Log.d( "ChronInit", "init getting lock" );
        synchronized( initTermLock )
        {
            Log.d( TAG, String.format( "******** CALLING INIT (%s) ********", caller ) );

            Log.d( "ChronInit", "init: CHKPT 0" );
            if( AppPreferences.newFlavor( false ) )
            {
                AppPreferences.setUserAccountType( AppPreferences.AccountType.NONE );
            }

            Log.d( "ChronInit", "init: CHKPT 1A" );
            AppConfig.init( this );

            Log.d( "ChronInit", "init: CHKPT 1B" );
            LibraryMain.enableJsonExport( true );

            Log.d( "ChronInit", "init: CHKPT 2" );
            // A database file under the other name shown is renamed to DATABASE_NAME before
            // LibraryMain.init opens it, so its contents are used under the new name.
            File santaDbFile = getDatabasePath( "com.telnonex.android.santa" );
            if( santaDbFile.exists() )
                santaDbFile.renameTo( getDatabasePath( DATABASE_NAME ) );
            Log.d( "ChronInit", "init: CHKPT 3" );
            LibraryMain.init( this, DATABASE_NAME, getLocation() );
            Log.d( "ChronInit", "init: CHKPT 4" );

            BandEventDispatcher.init();
            // term removes this listener, and this line adds it again on the next init.
            BandEventDispatcher.addBandEventListener( ServerSyncManager.getInstance() );

            Log.d( "ChronInit", "init: CHKPT 5" );

            threadPool = new ScheduledThreadPoolExecutor( 2 );
            Log.d( "ChronInit", "init: CHKPT 6a" );
            Database db = Database.database();

            initHardwarePersonality( this );
            Log.d( "ChronInit", "init: CHKPT 6b" );

            Log.d( "ChronInit", "init: CHKPT 7" );
            FirmwareUpdate.initAsync( this );



            Log.d( "ChronInit", "init: CHKPT 8" );

            Log.d("ChronInit", "init: CHKPT 9");
            // Devices are walked in priority order and the first whose site differs from the
            // user's replaces the user's setting. For example, with the user on site A and devices
            // on A and then B, the user setting becomes B. If no device differs, the user setting
            // stays as it is. Every device's own site is then reset either way, and only after
            // that is the migration recorded.
            if( AppPreferences.needMigrateSleepMeasurementSite() )
            {
                // Take over the first device site that differs from the user's one
                Device[] devices = db.deviceListSortedBy( DataFormat.SortOrder.PRIORITY, true );
                UserSettings userconfig = db.userConfig();
                DataFormat.WearLocation sleep_measurement_site = userconfig.sleepMeasurementSite();
                for( Device device: devices )
                {

                    if( device.sleepMeasurementSite() != sleep_measurement_site )
                    {
                        userconfig.setSleepMeasurementSite( device.sleepMeasurementSite() );
                        db.setUserConfig( userconfig );
                        break;
                    }
                }

// And then reset all.
                for( Device device: devices )
                    device.resetSleepMeasurementSite();

                AppPreferences.migratedSleepMeasurementSite();
            }

            Log.d( "ChronInit", "init: CHKPT 10" );
            initWorldTimer();

            Log.d( "ChronInit", "init: CHKPT 11" );

            Log.d( "ChronInit", "init setting initted to true" );
            // Set before notifyAll, so a waiter woken by it sees true and leaves its loop.
            initted = true;

            Log.d( TAG, String.format( "******** INIT DONE (%s) ********", caller ) );
            Log.d( "ChronInit", "init calling notifyAll" );
            initTermLock.notifyAll();


            Log.d( "ChronInit", "init back from notifyAll, calling slamBands" );
            slamBands();

            Log.d( "ChronInit", "init back from slamBands, really done now" );
        }
        Log.d( "ChronInit", "init gave up lock" );
    }

    /**
     * Undoes init under the same lock. It clears initted first so that waitForInitted blocks
     * again, shuts the library down and removes the listener that init added. The notifyAll wakes
     * waiters, which find initted false and go back to waiting.
     */
    public void term( String caller )
    {
        synchronized( initTermLock )
        {
            Log.d( TAG, String.format( "******** CALLING TERM (%s) ********", caller ) );
            initted = false;

                LibraryMain.term();
            // init adds it again
            BandEventDispatcher.removeBandEventListener( ServerSyncManager.getInstance() );

            Log.d( TAG, String.format( "******** TERM DONE (%s) ********", caller ) );
            initTermLock.notifyAll();

        }
    }


    public static void initHardwarePersonality( Context context )
    {
        // Registers each hardware personality returned by WatchModelHelper with the database,
        // passing the constants 18 and 1 unchanged for every entry; init calls it after
        // LibraryMain.init.
        Database db = Database.database();

        // Initialize the hardware personality for the database.
        for (WatchModelHelper.ModelData personality : WatchModelHelper.fetchHwPersonalities( context ))
            db.setHardwarePersonality(18, personality.brand, personality.model, 1, personality.data);
    }

    // World Timezone Helper.
    public static void initWorldTimer()
    {
        // Fills in defaults only where they are missing. A null or empty priority list becomes a
        // one-entry list and a zone id is stored in AppPreferences, and world timezone support is
        // turned on if it is off. Each change is saved with setUserConfig, so a second call leaves
        // the existing settings alone.
        Database db = Database.database();

        // Be sure that world timezone support is on.
        UserSettings settings = db.userConfig();

        String[] priorityList = settings.worldTimezonePriorityList();
        if ( priorityList == null || priorityList.length == 0 )
        {
            String[] newList = { "Europe/Zurich" };
            settings.setWorldTimezonePriorityList( newList );
            db.setUserConfig( settings );
            AppPreferences.setFakeZoneId( "Europe/Geneva" );
        }

        if ( ! settings.worldTimezoneSupport() )
        {
            settings.setWorldTimezoneSupport( true );
            db.setUserConfig( settings );
        }
    }

    /**
     * Android calls onTerminate only in emulated process environments, so production devices never
     * run this teardown.
     */
    @Override public void onTerminate()
    {
        super.onTerminate();
        // term undoes the startup init, so a startup still pending runs first
        try { startup.join(); } catch( InterruptedException ignored ) {}
        term( "app onTerminate" );

        // The field is read into a local and nulled before unregistering, so a second pass through
        // here does not unregister the receiver again.
        LocaleChangedReceiver localeReceiver = this.localeReceiver;
        if( localeReceiver != null )
        {
            this.localeReceiver = null;
            unregisterReceiver( localeReceiver );
        }

        if( "newFc".equals( "alpinerX" ) )
            Realm.getDefaultInstance().close();
    }

    /**
     * If the wizard is done, starts Main. Otherwise it starts Intro when no device is stored and
     * skipNextPair is false, and WizardActivity in every other case; for example, no devices with
     * skipNextPair true goes to WizardActivity.
     */
    public static void launchAppropriateActivity( Context context )
    {
        if( AppPreferences.isWizardDone() )
        {
            context.startActivity( new Intent( context, Main.class ) );
        }
        else
        {
            if( Database.database().deviceListSortedBy( DataFormat.SortOrder.PRIORITY, true ).length == 0
                    && !skipNextPair )
                context.startActivity( new Intent( context, Intro.class ) );
            else
                context.startActivity( new Intent( context, WizardActivity.class ) );
            skipNextPair = false;
        }
    }

    /**
     * Any stored device first marks the intro done, so a user who has a device never reaches
     * Intro. After that: intro not done goes to Intro; wizard done with no devices goes to
     * ActivityNewPairing; wizard done with devices goes to SliderActivity the first time and Main
     * after that; wizard not done goes to WizardNewActivity.
     */
    public static void newUIlaunchAppropriateActivity( Context context )
    {

        Device[] devices = Database.database().deviceListSortedBy(DataFormat.SortOrder.PRIORITY, true);
        if (devices.length != 0) {
            AppPreferences.setIntroDone();
        }

        if (!AppPreferences.isIntroDone()) {
            Log.d("Workflow", "ChronometerApplication 1");
            Intent intent = new Intent(context, Intro.class);
            context.startActivity(intent);
        } else {if( AppPreferences.isWizardDone() )
        {
            if (devices.length == 0) {
                Log.d("Workflow", "ChronometerApplication 2");
                        Intent intent = new Intent(context, ActivityNewPairing.class);
                        context.startActivity(intent);
                    } else {
                Log.d("Workflow", "ChronometerApplication 3");
                if (! AppPreferences.isSliderDone()) {
                    Log.d("Workflow", "ChronometerApplication 3a");
                    // The flag is set before the activity starts, so the slider is shown once even
                    // if the user leaves it early.
                    AppPreferences.setSliderDone();
                    Intent intent = new Intent(context, SliderActivity.class);
                    context.startActivity(intent);
                } else {
                    Log.d("Workflow", "ChronometerApplication 3b");
                    context.startActivity(new Intent(context, Main.class));
                }
            }


        }

        else
        {
            if( AppPreferences.isIntroDone() ) {
                Log.d( "Workflow", "ChronometerApplication 4" );
                Intent intent = new Intent( context, WizardNewActivity.class );
                context.startActivity( intent );
            }
        }

        }
        skipNextPair = false;
    }

    public static void newUIlaunchActivityPairing(Context context) {
             Intent intent = new Intent( context, ActivityNewPairing.class );
             context.startActivity( intent );
    }

    /**
     * Turns sync on for every stored Band and sets the RARELY background interval, replacing any
     * earlier values; devices of other types are skipped. init calls it on every run.
     */
    public void slamBands()
    {
        Database db = Database.database();
        Device[] devices = db.deviceListSortedBy( DataFormat.SortOrder.PRIORITY, true );

        for( Device device : devices )
        {
            if( device instanceof Band )
            {
                Band band = (Band) device;
                band.setSyncEnabled( true );
                band.setBackgroundSyncInterval( DataFormat.ReminderInterval.RARELY );
            }
        }
    }


    static ChronometerApplication getApplication()
    {
        return instance;
    }


    /**
     * Builds a new Location on each call, with latitude and longitude 0 and the provider name
     * defaultLocation; it never returns null.
     */
    Location getLocation()
    {
        LocationManager locationManager;
        locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );

        // Fixed placeholder location
        Location defaultLocation = new Location( "defaultLocation" );
        defaultLocation.setLatitude( 0.0 );
        defaultLocation.setLongitude( 0.0 );

        return defaultLocation;
    }

    /**
     * Passes the value from getLocation to the band library's synchronizer.
     */
    void setLocation()
    {
        Location location = getLocation();
        if( location != null )
        {
            Synchronizer.getSynchronizer().setCurrentLocation( location );
        }
    }


    public boolean initted()
    {
        return initted;
    }

    /**
     * Blocks until initted is true. The loop rechecks the flag after every wakeup, because term
     * also calls notifyAll and wait can return spuriously. Interrupts are caught and dropped, so
     * an interrupted caller keeps waiting.
     */
    public void waitForInitted()
    {
        Log.d( "ChronInit", "waitForInitted acquiring lock" );
        synchronized( initTermLock )
        {
            Log.d( "ChronInit", "waitForInitted, initted = " + initted );
            while( ! initted )
            {
                try
                {
                    Log.d( "ChronInit", "waitForInitted waiting on lock" );
                    initTermLock.wait();
                }
                catch( InterruptedException expected ) {}
                Log.d( "ChronInit", "waitForInitted loop, initted = " + initted );
            }
        }
    }

    public boolean resetInProgress()
    {
        return resetInProgress;
    }

    public void resetInProgress( boolean resetInProgress )
    {
        this.resetInProgress = resetInProgress;
    }

    private static boolean checkPermissions( Context context ) {
        // True only when fine location permission has been granted.
        return ( android.support.v4.app.ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED );
    }

    public ScheduledThreadPoolExecutor getThreadPool()
    {
        return threadPool;
    }


}
