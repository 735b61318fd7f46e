/*
 * Keeps one process-wide wireless band manager, the local band and a listener forwarder in static
 * fields, so every caller shares the same state. init() creates a fresh manager and a forwarder,
 * then registers the forwarder as the manager's listener and dispatch target. Callers register
 * listener and executor pairs through acquireWirelessBandManager() and remove them with
 * releaseWirelessBandManager(); both go through the forwarder. destroy() detaches and shuts down
 * the manager while holding a one-permit semaphore, then clears all shared state.
 */
package com.telnonex.bandservice;

import com.telnonex.bandwireless.BandCapabilities;
import com.telnonex.bandwireless.ManagerState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.bandwireless.WirelessBandManagerListener;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class BandManager {

	private static final Logger2 log = Logger2.getLogger(BandManager.class);

	private static WirelessBandManager wirelessBandManager;
	private static WirelessBand localWirelessBand;
	private static ListenerForwarder forwarder;
	/**
	 * One permit, created in init() only when absent. destroy() sets it to null, so the next
	 * init() makes a new one.
	 */
	private static Semaphore semaphore;

	public static void setBandManager(WirelessBandManager wirelessBandManager) {
		BandManager.wirelessBandManager = wirelessBandManager;
	}

	public static void setLocalBand(WirelessBand localWirelessBand) {
		BandManager.localWirelessBand = localWirelessBand;
	}

	public static WirelessBand getLocalWirelessBand() {
		return localWirelessBand;
	}

	/**
	 * Does nothing while no forwarder exists, before init() or after destroy(). Otherwise it
	 * overwrites the forwarder's single state listener and its executor.
	 */
	public static void setStateListener(WirelessBandManagerListener callback, CentralExecutor worker) {
		if (forwarder == null)
			return;
		forwarder.stateListener = callback;
		forwarder.stateQueue = worker;
	}

	/**
	 * Adds the pair to the forwarder and returns the shared manager, not a new one; init() must
	 * have run, because the forwarder is dereferenced.
	 */
	public static WirelessBandManager acquireWirelessBandManager(
			WirelessBandManagerListener callback, CentralExecutor worker) {
		forwarder.add(callback, worker);
		return wirelessBandManager;
	}

	/**
	 * @return true, if this callback and the current stored callback match.
	 *         Query only.
	 */
	static boolean isThisListening(WirelessBandManagerListener callback) {
		// Compares references, so an equal but distinct listener object does not match.
		return (forwarder.mainListener == callback);
	}

	public static void releaseWirelessBandManager(WirelessBandManagerListener listener, CentralExecutor worker) {
		forwarder.remove(listener, worker);
	}

	/**
	 * @see com.telnonex.bandwireless.WirelessBandManager#getState()
	 */
	public static ManagerState getState() {
		return wirelessBandManager.getState();
	}

	public static void init() {
		if (BandManager.semaphore == null) {
			BandManager.semaphore = new Semaphore(1);
		}

		// Each call replaces any earlier manager with a newly created one.
		BandManager.wirelessBandManager = WirelessBandManager.getNewWirelessBandManager();

		forwarder = ListenerForwarder.getForwarder();

		// The forwarder becomes the manager's listener and its own queue the dispatch queue, so
		// manager events reach the forwarder on that queue.
		BandManager.wirelessBandManager.setWirelessBandManagerListener(forwarder);
		BandManager.wirelessBandManager.setDispatchQueue(ListenerForwarder.forwarderQueue);
	}

	public static void destroy() {
		try {
			// Waits for the permit; an interrupt is ignored and teardown continues.
			BandManager.semaphore.acquire();
		} catch (InterruptedException e) {
			// ignored
		}

		// Listener and queue are cleared before shutdown() and forwarder.destroy(), so the manager
		// is detached from the forwarder before the forwarder is torn down.
		BandManager.wirelessBandManager.setWirelessBandManagerListener(null);
		BandManager.wirelessBandManager.setDispatchQueue(null);
		BandManager.wirelessBandManager.shutdown();
		forwarder.destroy();

		forwarder = null;
		wirelessBandManager = null;
		localWirelessBand = null;

		// The field is cleared first, then the held permit is released through the local copy.
		Semaphore tempSemaphore = BandManager.semaphore;
		BandManager.semaphore = null;
		tempSemaphore.release();
	}

	/**
	 * Falls back to the local band's manager when no manager is set, as before init(). destroy()
	 * clears the local band as well, so a call after destroy() finds neither and fails.
	 */
	public static BandCapabilities getCapabilities() {
		WirelessBandManager wbm = wirelessBandManager;
		if (wbm == null)
			wbm = localWirelessBand.getManager();
		return wbm.getCapabilities();
	}

	/**
	 * Returns the local band only if its UUID equals, by content, one of the given strings;
	 * otherwise null, including when no local band is set or the list is empty.
	 */
	public static WirelessBand getLocalBand(ArrayList<String> preSavedBands) {
		if (localWirelessBand != null) {
			for (String string : preSavedBands) {
				if (string.contentEquals(localWirelessBand.getUUID())) {
					return localWirelessBand;
				}
			}
		}
		return null;
	}
}
