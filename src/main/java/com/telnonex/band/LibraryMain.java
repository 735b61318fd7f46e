package com.telnonex.band;

import android.content.Context;
import android.location.Location;

import com.telnonex.band.DataFormat.ResultCode;
import com.telnonex.data.ActivityOpenHelper;
import com.telnonex.data.ActivityStore2;
import com.telnonex.data.DataAccessManager;
import com.telnonex.data.FullpowerDataImporter;
import com.telnonex.data.GeoLocation;
import com.telnonex.data.StoreNames;
import com.telnonex.data.SummaryCache;
import com.telnonex.bandservice.BandManager;
import com.telnonex.bandservice.DatabaseImpl;
import com.telnonex.bandservice.FullpowerSynchronizer;
import com.telnonex.bandservice.ModemChannel;
import com.telnonex.bandservice.ModemManager;
import com.telnonex.bandservice.SyncSettings;
import com.telnonex.bandservice.WirelessDeviceFinderImpl;
import com.telnonex.store.adapter.PairingSession;
import com.telnonex.firmware.MxuPackageInfo;
import com.telnonex.firmware.MxuPackageParser;
import com.telnonex.m.settings.FeatureFlags;
import com.telnonex.synchromesh.ErrorCode;
import com.telnonex.synchromesh.SyncHelperManager;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.Logger2;
import com.telnonex.core.events.AppEvent;
import com.telnonex.core.events.EventBus;

import net.danlew.android.joda.JodaTimeAndroid;

import java.lang.reflect.InvocationTargetException;

/**
 * The 'main' class for library initialization and destruction
 */
public class LibraryMain {

    private static final Logger2 log = Logger2.getLogger(LibraryMain.class);
    /**
     * Set only at the end of a successful init() and cleared at the end of term(); read and
     * written only inside synchronized methods.
     */
    private static boolean initted = false;

    /**
     * Initialize this library. Calling it again without first destroying the library by
     * calling term() will result in an exception.
     *
     * @param context Required. It needs to have a lifetime as long as your entire application.
     * @param dbName Required. This is the local database name.
     * @return the failure reason in the case of an initialization failure.
     *
     * @see #init(String, android.location.Location)
     */
    public static ResultCode init(Context context, String dbName)
    {
        return init(context, dbName, null);
    }

    /**
     * Initialize this library. Calling it again without first destroying the library by
     * calling term() will result in an exception.
     *
     * @param context Required. It needs to have a lifetime as long as your entire application.
     * @param dbName Required. This is the local database name.
     * @param preEnableLocation Optional. An early estimate of the user's location.
     * @return the failure reason in the case of an initialization failure.
     */
    public static ResultCode init(Context context, String dbName, Location preEnableLocation)
    {
        // Initialize context
        AppContext.setContext(context);

        // The context is stored before the state check, so it is replaced even when the next call
        // throws because the library is already initted.
        return init(dbName, preEnableLocation);
    }

    /**
     * Initialize this library, using the context previously set. Calling it again without first
     * destroying the library by calling term() will result in an exception.
     *
     * @param dbName Required. This is the local database name.
     * @param preEnableLocation Optional. An early estimate of the user's location.
     * @return the failure reason in the case of an initialization failure.
     *
     * @see #init(android.content.Context, String)
     * @see #init(android.content.Context, String, android.location.Location)
     */
    public static synchronized ResultCode init(String dbName, Location preEnableLocation)
    {
        // A second init() without term() throws instead of returning a ResultCode.
        if (initted) {
            throw new IllegalStateException("Cannot call init when already initted");
        }

        Context context = AppContext.getContext();

        try {
            JodaTimeAndroid.init(context);
        } catch (Throwable t) {
            System.out.println("JodaTimeAndroid.init threw " + t);
        }

        SyncSettings.setContext(context);

        // The detector is looked up by name, so this class has no compile-time dependency on it;
        // invoke(null) requires startup() to be static.
        if (ModemChannel.isImplemented()) {
            try {
                Class.forName("com.telnonex.modem.AutoBandDetector").getMethod("startup").invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // ignored when the detector is unavailable
            }
        }

        // The helper context and store name are assigned before any store or database is opened
        // below.
        com.telnonex.data.ActivityOpenHelper.setContext(context);
        StoreNames.ACTIVITY_STORE_NAME = dbName;
        BandManager.init();

        if (preEnableLocation != null) {
            // getTime() is in milliseconds; dividing by 1000 truncates to whole seconds, e.g.
            // 1500000000999 ms becomes 1500000000.
            GeoLocation geoLocation = new GeoLocation(
                    preEnableLocation.getLatitude(),
                    preEnableLocation.getLongitude(),
                    preEnableLocation.getAltitude(),
                    (int)(preEnableLocation.getTime()/1000));
            ModemManager.getSingleton().setCurrentLocation(geoLocation);
        }

        // Returning here leaves initted false, so init() may be called again, but the steps
        // already done above are not undone.
        Database db = Database.database(dbName);
        if (db == null) {
            return ResultCode.DB_ERROR;
        }

        final WirelessDeviceFinder wirelessDeviceFinder = WirelessDeviceFinder.getWirelessDeviceFinder();
        final ActivityStore2 activityStore2 = ActivityStore2.getInstance();
        final DataAccessManager dam = new DataAccessManager(activityStore2);
        dam.deleteHiddenRecordings();

        // The flag is read here, which is why enableJsonExport() only has an effect before init().
        activityStore2.enableJsonExport(FeatureFlags.jsonExportEnabled);
        FullpowerDataImporter.MAX_BANDS_PAIRED =  BandManager.getCapabilities().getMaxSupportedBands();

        // A false result fails init() with DB_ERROR, and the sync helpers are never started.
        boolean initializationOK = dam.markAllUserDataDirty();
        if(!initializationOK) {
            return ResultCode.DB_ERROR;
        }

        // init() still returns OK when pre-instancing fails; only the sync helper start depends on
        // this result.
        ResultCode pairingResultCode = DatabaseImpl.preInstanceWirelessDevices();
        if(pairingResultCode == ResultCode.OK) {
            // The helpers start on a separate thread after a 250 ms pause, and init() does not
            // wait for them; an interrupt cuts the pause short but begin() still runs.
            new Thread()
            {
                public void run()
                {
                    // Short delay before the sync helpers begin
                    try { Thread.sleep(250); } catch(InterruptedException ex){}
                    SyncHelperManager.get().begin();
                }
            }.start();
        }

        initted = true;
        return ResultCode.OK;
    }

    /**
     * This causes the library to shut down and release its caches and high level resources.
     * You can call init() again afterwards.
     */
    public static synchronized void term()
    {
        // Calling term() when not initted, including a second time in a row, only logs an error.
        if (!initted) {
            log.error("ABLibrary.term called while not initted, ignoring");
            return;
        }

        if (ModemChannel.isImplemented()) {
            try {
                Class.forName("com.telnonex.modem.AutoBandDetector").getMethod("shutdown").invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // ignored when the detector is unavailable
            }
        }
        // Components are shut down before TERMINATING is transmitted, and the event bus is
        // destroyed only after the database shutdown and cache clears.
        ActivityOpenHelper.setContext(null);
        FullpowerSynchronizer.destroy();
        SyncHelperManager.destroy();
        BandManager.destroy();
        ((WirelessDeviceFinderImpl) WirelessDeviceFinderImpl.getWirelessDeviceFinder()).destroy();
        PairingSession.term();
        EventBus.get().transmit(AppEvent.TERMINATING);

        // A non-null result must be a DatabaseImpl, or the cast throws ClassCastException.
        Database db = Database.database();
        if (db != null) {
            DatabaseImpl dbi = (DatabaseImpl) db;
            dbi.shutdown();
        }

        // Both summary caches are emptied so a later init() starts without entries from this
        // session.
        SummaryCache.dailyCache.clear();
        SummaryCache.nightlyCache.clear();

        EventBus.destroy();
        SyncSettings.setContext(null);
        initted = false;
    }

    /**
     * Inform the ABLibrary that the current app has moved to the foreground.
     */
    public static void foreground() {
        EventBus.get().transmit(AppEvent.APP_IN_FOREGROUND);
    }

    /**
     * Inform the ABLibrary that the current app has moved to the background.
     */
    public static void background() {
        EventBus.get().transmit(AppEvent.APP_IN_BACKGROUND);
    }

    /**
     * Enables or disables the local band. Only valid before init() is called, because it
     * sets a FeatureFlags value.
     * @param enabled set true to enable the local band.
     * @throws AssertionError if called after init() is called.
     */
    public static synchronized void enableLocalBand(boolean enabled)
    {
        // AssertionError is thrown even when Java assertions are disabled, since it is created
        // explicitly.
        if (initted) {
            throw new AssertionError();
        }
        FeatureFlags.localBandEnabled = enabled;
    }

    /**
     * Enables or disables JSON export. Only valid before init() is called, because it
     * sets a FeatureFlags value.
     * @param enabled set true if you want the JSON export option.
     * @throws AssertionError if called after init() is called.
     */
    public static synchronized void enableJsonExport(boolean enabled)
    {
        // Same guard as enableLocalBand(); the flag is read by init() when it configures the
        // activity store.
        if (initted) {
            throw new AssertionError();
        }
        FeatureFlags.jsonExportEnabled = enabled;
    }

    /**
     * Performs a quick check of the validity of an MXU package. If valid, it identifies the
     * hwVer and the fwVersion.
     *
     * @param mxuPackage the MXU package
     * @param hwVer write the hardware version here
     * @param fwVer write the firmware version here
     * @return true if this MXU package is valid.
     */
    public static boolean quickCheckMxuPackage(byte[] mxuPackage, int[] hwVer, String[] fwVer)
    {
        ErrorCode retCode;
        // hwVer and fwVer act as one-element output arrays; null or empty arrays are skipped.
        MxuPackageInfo packageInfo = new MxuPackageInfo();
        MxuPackageParser parser = new MxuPackageParser();

        // A null package yields PARAM_ERR and false, leaving the outputs untouched.
        if (mxuPackage == null) {
            retCode = ErrorCode.PARAM_ERR;
        } else {
            retCode = parser.mxuRamToPackage(mxuPackage, packageInfo);

            // Outputs are written only when parsing succeeds, so their contents mean nothing after
            // a false return.
            if (retCode == ErrorCode.NOERR) {
                if (hwVer != null && hwVer.length > 0) {
                    hwVer[0] = packageInfo.getNumericValueForKey("HW_VER");
                }

                if (fwVer != null && fwVer.length > 0) {
                    fwVer[0] = packageInfo.firmwareVersion();
                }
            }
        }

        return retCode == ErrorCode.NOERR;
    }

}
