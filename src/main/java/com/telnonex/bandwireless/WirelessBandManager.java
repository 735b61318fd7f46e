/*
 * Base class for a radio's band manager: it keeps bands in three plain lists plus a copy-on-write
 * list of those waiting to disconnect, reports its own state to one listener, and picks the
 * concrete manager for the platform. WirelessBand.connect() and disconnect() call back into
 * connectToWirelessBand and cancelDeviceConnection, and subclasses add the radio work by
 * overriding connectDevice and the scan methods, which do nothing here. shutdown() stops every
 * held band and empties all lists, whereas cleanupBands spares reserved bands from the shutdown.
 */
package com.telnonex.bandwireless;

import com.telnonex.bandwireless.android.AndroidWirelessBandManager;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.m.settings.FeatureFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * Keeps the bands of one radio: those waiting to connect, connected, parked and waiting to
 * disconnect. Subclasses talk to the radio and report back through the WirelessBand callbacks.
 */
public abstract class WirelessBandManager {

    private static final Logger2 log = Logger2.getLogger(WirelessBandManager.class);

    protected BandCapabilities capabilities;
    /**
     * Plain ArrayLists with no locking in this class; lists() gathers them for the search and
     * shutdown loops.
     */
    protected final ArrayList<WirelessBand> mConnectedBands = new ArrayList<WirelessBand>();
    protected final ArrayList<WirelessBand> mPendingConnectBands = new ArrayList<WirelessBand>();
    protected final ArrayList<WirelessBand> mParkedBands = new ArrayList<WirelessBand>();
    /**
     * Iterated by the disconnect callbacks while they remove from it, hence copy-on-write.
     */
    protected final List<WirelessBand> bandsPendingDisconnect = new CopyOnWriteArrayList<WirelessBand>();
    protected int unknownRemovalCount;
    protected boolean mReady;
    protected WirelessBandManagerListener managerListener;
    /**
     * Addresses a scan accepts; null accepts every band.
     */
    protected Collection<String> mValidUUIDs;
    protected CentralExecutor mUserDispatchQueue;
    protected Future<?> connectFuture;

    /**
     * Starts as UNKNOWN or UNSUPPORTED and changes only through notifyState.
     */
    private ManagerState state;

    protected WirelessBandManager() {
        this(true);
    }

    protected WirelessBandManager(boolean supported) {
        // false gives UNSUPPORTED from the start; true leaves UNKNOWN until a subclass reports a
        // state.
        state = supported ? ManagerState.UNKNOWN : ManagerState.UNSUPPORTED;
    }

    /**
     * The Android manager when the platform has Bluetooth LE and wireless bands are enabled,
     * otherwise one that is always UNSUPPORTED.
     */
    public static WirelessBandManager getNewWirelessBandManager() {
        // Both checks must pass; on any other platform, or with the flag off, the caller still
        // gets a non-null manager.
        if (BluetoothPlatform.PLATFORM == BluetoothPlatform.Android && FeatureFlags.btWirelessBandEnabled) {
            return new AndroidWirelessBandManager();
        }
        return new UnsupportedBandManager();
    }

    public void setWirelessBandManagerListener(WirelessBandManagerListener listener) {
        managerListener = listener;
    }

    public void setDispatchQueue(CentralExecutor queue) {
        mUserDispatchQueue = queue;
    }

    public ManagerState getState() {
        return state;
    }

    public BandCapabilities getCapabilities() {
        return capabilities;
    }

    protected void notifyState(ManagerState newState) {
        // Stored before the listener runs, so getState() inside the callback already returns the
        // new value.
        state = newState;
        WirelessBandManagerListener listener = managerListener;
        if (listener != null) {
            listener.wirelessManagerDidUpdateState(this);
        }
    }

    public boolean scanForWirelessBands() {
        return false;
    }

    public void stopScanningForWirelessBands() {
    }

    public boolean isScanningForWirelessBands() {
        return false;
    }

    /**
     * The bands this manager already holds (connected, connecting or parked) whose address is in
     * the list.
     */
    public ArrayList<WirelessBand> retrieveWirelessBandsMatchingAddresses(ArrayList<String> addresses) {
        ArrayList<WirelessBand> found = new ArrayList<WirelessBand>();
        for (ArrayList<WirelessBand> list : lists()) {
            for (WirelessBand band : list) {
                // A band held in two lists is returned once and a band without an address never
                // matches; order follows connected, pending, then parked. Example: addresses
                // ["A"], band A in both connected and pending, gives one entry.
                if (band.getUUID() != null && addresses.contains(band.getUUID()) && !found.contains(band)) {
                    found.add(band);
                }
            }
        }
        return found;
    }

    public void connectToWirelessBand(WirelessBand band) {
        log.debug("connect to " + band.getUUID());
        // Repeated connect() calls keep a single pending entry, but connectDevice still runs every
        // time.
        if (!mPendingConnectBands.contains(band)) {
            mPendingConnectBands.add(band);
        }
        connectDevice(band);
    }

    /**
     * Starts the radio connection; the subclass reports the result through bandIsConnected,
     * bandConnectionFailed or disconnectBandCleanup.
     */
    protected void connectDevice(WirelessBand band) {
    }

    /**
     * Marks the band as waiting for its disconnect; the subclass tears the link down.
     */
    protected void cancelDeviceConnection(WirelessBand band) {
        // A band already waiting keeps a single entry.
        if (!bandsPendingDisconnect.contains(band)) {
            bandsPendingDisconnect.add(band);
        }
    }

    /**
     * Shuts down and forgets the bands of the list, except those a user reserved.
     */
    protected void cleanupBands(ArrayList<WirelessBand> bands) {
        // A null list is a no-op.
        if (bands == null) {
            return;
        }
        for (WirelessBand band : bands) {
            // Reserved bands are not shut down, yet they are removed from the list with the
            // others.
            if (!band.isReserved()) {
                band.shutdown();
            }
        }
        // Empties the very list passed in, so the caller's list object is cleared.
        bands.clear();
    }

    public void shutdown() {
        for (ArrayList<WirelessBand> list : lists()) {
            for (WirelessBand band : list) {
                // Unlike cleanupBands, this shuts down reserved bands as well.
                band.shutdown();
            }
            list.clear();
        }
        bandsPendingDisconnect.clear();
        mReady = false;
    }

    private List<ArrayList<WirelessBand>> lists() {
        // A new holder each call, but it holds the three fields themselves, so clearing through it
        // empties the manager's own lists.
        List<ArrayList<WirelessBand>> lists = new ArrayList<ArrayList<WirelessBand>>(3);
        lists.add(mConnectedBands);
        lists.add(mPendingConnectBands);
        lists.add(mParkedBands);
        return lists;
    }
}
