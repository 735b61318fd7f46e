/*
 * Base for the synchronizer: getSynchronizer returns the shared instance from
 * FullpowerSynchronizer, and this class holds the registered SynchronizerListener, the
 * BandEventListener and the audio-modem flag. Background sync frequency lives statically in
 * SyncSettings as two values, an interval number and a suspend flag, which
 * setBackgroundSyncInterval writes and backgroundSyncInterval reads back as one ReminderInterval.
 * Connection, sync, reset, stats and firmware work are left abstract.
 */
package com.telnonex.band;

import android.location.Location;

import com.telnonex.bandservice.FullpowerSynchronizer;
import com.telnonex.bandservice.SyncSettings;
import com.telnonex.logging.Logger2;

/**
 * Synchronizes data between the band and the application database.
 */
public abstract class Synchronizer
{
    /**
     * Used only to warn when setBackgroundSyncInterval gets an interval the switch does not
     * handle.
     */
    private final static Logger2 log = Logger2.getLogger(Synchronizer.class);

    /**
     * @return
     *     The shared {@link Synchronizer} instance.
     */
    public static Synchronizer getSynchronizer() {
        // Each call returns whatever FullpowerSynchronizer's static accessor yields; no instance
        // is built here.
        return FullpowerSynchronizer.getFullpowerSynchronizer();
    }

    /**
     * Protected so subclasses can reach it; the setter stores whatever it is given, null included,
     * replacing any earlier listener.
     */
    protected SynchronizerListener listener;
    public void setSynchronizerListener(SynchronizerListener listener) {
        this.listener = listener;
    }

    private BandEventListener bandEventListener;
    public BandEventListener bandEventListener() { return bandEventListener; }
    public void setBandEventListener(BandEventListener bandEventListener) {
        this.bandEventListener = bandEventListener;
    }


    /**
     * Nothing in this class assigns it, so it stays false unless a subclass or package code sets
     * it.
     */
    protected boolean audioModemInUse;
    public void setAudioSessionInterruptData(Object interruptedSessionData) {
    }
    public boolean isAudioModemInUse() {
        return audioModemInUse;
    }


    //////////////////////////////////////////////////////////////
    // SYNCHRONIZATION STATE
    //////////////////////////////////////////////////////////////

    public static void setBackgroundSyncInterval(DataFormat.ReminderInterval interval) {
        // Five intervals store their own value() and turn suspend off; NEVER turns suspend on and
        // stores 0, so the getter reports NEVER from the flag, not the number. Other constants
        // only log a warning and leave SyncSettings as it was; a null interval throws
        // NullPointerException at the switch.
        switch (interval) {
        case RARELY:
        case ONE_MIN:
        case FIVE_MIN:
        case TWENTY_MIN:
        case SIXTY_MIN:
            SyncSettings.setBackgroundSyncInterval(interval.value());
            SyncSettings.setBackgroundSuspendEnable(false);
            break;
        case NEVER:
            SyncSettings.setBackgroundSuspendEnable(true);
            SyncSettings.setBackgroundSyncInterval(0);
            break;
        default:
            log.warn("Invalid requested interval");
            break;
        }

    }

    public static DataFormat.ReminderInterval backgroundSyncInterval() {
        // The suspend flag is checked first, so NEVER wins whatever number is stored; otherwise
        // the stored number is mapped back through fromValue.
        if (SyncSettings.getBackgroundSuspendEnable())
            return DataFormat.ReminderInterval.NEVER;
        return DataFormat.ReminderInterval.fromValue(SyncSettings.getBackgroundSyncInterval());
    }

    private static DataFormat.ReminderInterval tempDeleteMe = DataFormat.ReminderInterval.TWENTY_MIN;


    public abstract boolean isBandConnected();
    public abstract void enableBandDetection(boolean enable);

    public abstract int getLastSyncTime();
    public abstract int getLastSyncTimeZone();

    public abstract void setCurrentLocation(Location location);

    public abstract DataFormat.ResultCode limitSyncDataToDaysPast(int days);

    public abstract DataFormat.ResultCode updateDeviceWithMxuPackage(byte[] bundle);

    public abstract BandStats  bandStats();
    public abstract Diagnostics diagnostics();

    public abstract DataFormat.ResultCode resetBandAndBlockUntilDone(Device device, boolean wipeSettings);

    public abstract DataFormat.ResultCode resetBandAndBlockUntilDone(boolean wipeSettings);
    public abstract DataFormat.ResultCode syncToDbAndBlockUntilDone(boolean includeRetiredData);
    public abstract DataFormat.ResultCode syncToDbAndBlockUntilDoneWithVolumeWarning(boolean includeRetiredData);
    public abstract void cancelSyncInProgress();
}
