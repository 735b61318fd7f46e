/*
 * Receives band events from the Synchronizer through one shared instance that init registers. Each
 * event is first passed to every registered listener, then handled here: connection changes update
 * firmware status and call slamBands, firmware events update firmware status, and a successful
 * sync end is recorded in preferences. While muted, incoming events are dropped entirely.
 */
package com.valvator.applications.chronometer;

import java.util.ArrayList;

import com.telnonex.band.BandEvent;
import com.telnonex.band.BandEventListener;
import com.telnonex.band.Synchronizer;

public class BandEventDispatcher implements BandEventListener {

    private static BandEventDispatcher singleton = new BandEventDispatcher();
    /**
     * Listeners are called in the order they were added, while this list's lock is held.
     */
    private static ArrayList<BandEventListener> relisteners = new ArrayList<BandEventListener>();

    // While muted, band events are neither forwarded nor processed
    private static boolean muted;

    public static void init(){
        Synchronizer.getSynchronizer().setBandEventListener(singleton);
    }

    public static void addBandEventListener(BandEventListener listener) {
        synchronized (relisteners) {
            relisteners.add(listener);
        }
    }

    public static void removeBandEventListener(BandEventListener listener) {
        synchronized (relisteners) {
            relisteners.remove(listener);
        }
    }

    public static void mute() {
        muted = true;
    }

    public static void unmute() {
        muted = false;
    }

    @Override
    public void bandEvent(BandEvent event) {

        // Events arriving while muted are discarded, not queued for later.
        if (muted == true)
            return;

        // Forwarding comes before processBandEvent, so listeners see each event before the
        // application reacts to it.
        synchronized (relisteners) {
            for (BandEventListener listener : relisteners) {
                listener.bandEvent(event);
            }
        }

        processBandEvent(event);
    }

    private void processBandEvent(BandEvent event) {

        switch (event.event) {
            case CONNECTED:
            case DISCONNECTED:
                FirmwareUpdate.updateFirmwareStatus(event);

                // Fall through to SYNC_DISABLED
            case SYNC_DISABLED:
                ChronometerApplication.getApplication().slamBands();
                break;
            case FIRMWARE_DOWNLOAD_PROGRESS:
            case FIRMWARE_DOWNLOAD_COMPLETE:
            case FIRMWARE_DOWNLOAD_FAIL:
            case FIRMWARE_UPDATE_REQUIRED:
                FirmwareUpdate.updateFirmwareStatus(event);
                break;
            case SYNC_END_OK:
                AppPreferences.haveSyncedToday();
                break;
            // Other event types get no handling here, but listeners have still received them.
            default:
                break;
        }
    }
}
