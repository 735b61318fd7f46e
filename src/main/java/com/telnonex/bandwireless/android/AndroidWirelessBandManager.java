/*
 * Discovers wireless bands through Android Bluetooth LE scanning and drives their GATT connections
 * for the WirelessBandManager base class. Scan results enter through onLeScan, which keeps only
 * advertisements that carry a band service, then pass to adapterDiscoveredDevice, which filters
 * them and hands an RSSI-sorted list to the manager listener on a dispatch queue. The adapter*
 * methods move bands between the inherited pending, connected, parked and pending-disconnect lists
 * as connection results arrive. A scan reference count lets the general scan and per-band scans
 * share one LE scan, and adapter power changes reset the ready flag and clear the band lists.
 */
package com.telnonex.bandwireless.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.telnonex.bandwireless.AdvertisingDataParser;
import com.telnonex.bandwireless.BandCapabilities;
import com.telnonex.bandwireless.BluetoothPlatform;
import com.telnonex.bandwireless.ConnectionState;
import com.telnonex.bandwireless.ManagerState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.logging.AppContext;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.m.settings.BandUuids;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidWirelessBandManager extends WirelessBandManager implements BluetoothAdapter.LeScanCallback {

    /**
     * Guards bandsPendingDisconnect and unknownRemovalCount while removePendingDisconnect matches
     * and removes entries.
     */
    protected final Object bandsPendingLock = new Object();
    /**
     * Bands seen during the current general scan, kept sorted strongest signal first; cleared when
     * a new scan starts or the adapter stops being ready.
     */
    protected ArrayList<WirelessBand> mDiscoveredBands;
	protected boolean mScanning;
	protected BluetoothAdapter adapter;
	protected BroadcastReceiver stateListener;
    protected BandGattCallback gattCallback;
    BluetoothManager bluetoothManager;
	/**
	 * Readings above this are rejected in adapterDiscoveredDevice, so -15 is dropped while -60 is
	 * accepted.
	 */
	private static final int MAX_ACCEPTABLE_RSSI = -20;

    private static final int SERVICE_OFFSET = 5;

    private static final Logger2 log = Logger2.getLogger(AndroidWirelessBandManager.class);

    /**
     * Bands that started their own scan through startDiscovery(band); a sighting of one of them
     * ends its kick even when no general scan is running.
     */
    private ArrayList<WirelessBand> scanningBands = new ArrayList<WirelessBand>();
    /**
     * Orders bands by descending RSSI, so a band at -40 sorts ahead of one at -70; equal values
     * compare as 0.
     */
    private static final Comparator<WirelessBand> wirelessBandRssiComparator = new Comparator<WirelessBand>() {
        @Override
        public int compare(WirelessBand lhs, WirelessBand rhs) {
            return (rhs.RSSI > lhs.RSSI) ? (1) : ((rhs.RSSI < lhs.RSSI) ? (-1) : (0));
        }
    };

	/**
	 * Loads the stored known-band addresses first, because retrieveWirelessBandsMatchingAddresses
	 * and adapterConnectedToDevice rely on them.
	 */
	public AndroidWirelessBandManager() {
        KnownBandStore.loadConfiguration();

        mDiscoveredBands = new ArrayList<WirelessBand>();
        mScanning = false;
        // API 17 and below get the adapter directly; later versions go through the system
        // BluetoothManager and fall back to the default adapter when the service is missing.
        if (Build.VERSION.SDK_INT <= 17) {
            // deprecated in 18.  Required in 17
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            // only in 18
            BluetoothManager manager;
            Object service = AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (service != null) {
                manager = (BluetoothManager)service;
                adapter = manager.getAdapter();
            } else {
                adapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        stateListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals( intent.getAction())) {
                    final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    adapterUpdatedState(newState);
                }
            }
        };

        // Applies the adapter's current state before listening, so mReady is correct even if no
        // state-change broadcast ever arrives.
        adapterUpdatedState(adapter.getState());
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        AppContext.getContext().registerReceiver(stateListener, filter);



        bluetoothManager = (BluetoothManager)AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        gattCallback = new BandGattCallback(this);


        boolean multiband = true;

        // Multiband support is turned off for releases starting with 4.3 and for exactly 4.4,
        // 4.4.1 and 4.4.2; any other release string, such as 4.4.4, keeps it on.
        String sdkVersion = Build.VERSION.RELEASE;
        if (sdkVersion.startsWith("4.3") || sdkVersion.equals("4.4") || sdkVersion.equals("4.4.1") ||
            sdkVersion.equals("4.4.2")) {
            multiband = false;
        }


        capabilities = new BandCapabilities(4, 7, multiband, 20000);
	}
	
	/**
	 * Releases bands, the broadcast receiver, the LE scan and the timer; the manager can't be used
	 * afterwards because these fields become null.
	 */
	@Override
	public void shutdown() {
        super.shutdown();
		cleanupBands(mDiscoveredBands);
		mDiscoveredBands = null;
        AppContext.getContext().unregisterReceiver(stateListener);
		stateListener = null;
        adapter.stopLeScan(this);
		adapter = null;

        gattCallback = null;
        bluetoothManager = null;
        connectionTimer.cancel();
        connectionTimer = null;
        connectFuture = null;
	}

    /**
     * Reference-counted start: the LE scan begins only when the count goes from 0 to 1, and each
     * call must be balanced by one stopDiscovery call.
     */
    synchronized void startDiscovery() {
        if (scanCount == 0) {
            log.debug("START DISCOVERY");
            adapter.startLeScan(this);
        }
        scanCount++;
    }

    synchronized void startDiscovery(AndroidWirelessBand band) {
        scanningBands.add(band);
        startDiscovery();
    }

    /**
     * Removes the band from scanningBands before dropping one scan reference.
     */
    synchronized void stopDiscovery(AndroidWirelessBand band) {
        scanningBands.remove(band);
        stopDiscovery();
    }

    /**
     * The count is clamped at zero so extra stop calls can't push it negative; with two active
     * users the first stop leaves the count at 1 and the scan running, and the second stops it.
     */
    synchronized void stopDiscovery() {
        scanCount--;
        if (scanCount < 0) {
            scanCount = 0;
        }
        if (scanCount == 0) {
            adapter.stopLeScan(this);
            log.debug("STOPPED DISCOVERY");
        }
    }


    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        log.debug("Found device: " + device + " RSSI: " + rssi);
        AdvertisingDataParser ad = new AdvertisingDataParser(scanRecord);
        if (containsFullpowerService(ad)) {
            adapterDiscoveredDevice(device, rssi, ad);
        }

    }

    /**
     * True when the parsed advertisement lists any of the service UUIDs in
     * BandUuids.ALL_SERVICE_BYTES, checked in order until the first hit.
     */
    private boolean containsFullpowerService(AdvertisingDataParser parser) {
        for (byte[] service: BandUuids.ALL_SERVICE_BYTES) {
            if (parser.hasService(service)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void cancelDeviceConnection(WirelessBand band) {
        super.cancelDeviceConnection(band);

        AndroidWirelessBand androidBand = (AndroidWirelessBand)band;
        BluetoothGatt gatt = androidBand.getGatt();
        // If the stack already reports the link as disconnected, no state callback will come. So
        // the callback is invoked directly with status FORCED_DISCONNECT_NOTIFY to run the same cleanup path.
        int state = bluetoothManager.getConnectionState(androidBand.getDevice(), BluetoothProfile.GATT);
        if (state == BluetoothProfile.STATE_DISCONNECTED) {

            log.debug("ZQV DEBUG NOTE: Already disconnected, so just calling callback");
            gattCallback.onConnectionStateChange(gatt, BandGattCallback.FORCED_DISCONNECT_NOTIFY, state);
            if (band.getState() == ConnectionState.PENDING_CONNECT && gatt != null) {
                gatt.disconnect();
            }

        } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
            // do nothing we are going to wait for the disconnect to happen
        } else {
            log.debug("cancel connection calling disconnect for state: " + BandGattCallback.getStateName(state) + " gatt: " + gatt);
            if (gatt != null) {
                gatt.disconnect();
            }
            log.debug("ZQV DEBUG back from disconnect call");
        }
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    private TimerTask connectTask;
    private int scanCount;

	@Override
	protected void connectDevice(WirelessBand band) {
        log.debug("In connectDevice");

        BluetoothManager bluetoothManager = this.bluetoothManager;
        AndroidWirelessBand androidBand = (AndroidWirelessBand)band;
        int state = bluetoothManager.getConnectionState(androidBand.getDevice(), BluetoothProfile.GATT);
        log.debug("Device is in state: " + stateName(state));

        unpairIfNecessary(androidBand.getDevice());
        if (state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED) {
            BluetoothGatt gatt = androidBand.getGatt();
            if (gatt != null) {
                gatt.disconnect();
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // A stored GATT object is reused with connect(); only a band without one gets a new
            // connectGatt with auto-connect off, and the result is kept on the band for later
            // calls.
            gattCallback.tryingToConnect();
            boolean autoReconnect = false;
            BluetoothGatt gatt = androidBand.getGatt();
            if (gatt == null) {
                log.debug("Try to auto-connect: " + autoReconnect);
                gatt = androidBand.getDevice().connectGatt(AppContext.getContext(), autoReconnect, gattCallback);
                androidBand.setGatt(gatt);
            } else {
                gatt.connect();
            }

            // Cancels any previous connect task before starting the timer for this attempt, so
            // only one attempt is timed at a time.
            cancelConnectionTimer();
            startConnectTimer(gatt);
        }
        log.debug("Done with AndroidBandManager connectDevice");
	}

    /**
     * purge() drops the cancelled task from the timer queue; clearing connectTask makes repeated
     * calls do nothing.
     */
    synchronized void cancelConnectionTimer() {
        if (connectTask != null) {
            connectTask.cancel();
            connectionTimer.purge();
            connectTask = null;
            connectFuture = null;
        }
    }

    /**
     * Opens a fresh GATT connection with the given auto-connect flag, refreshes its service cache
     * and stores it on the band; the gatt argument is replaced by the new connection.
     */
    public void test(WirelessBand band, BluetoothGatt gatt, boolean autoConnect) {
        AndroidWirelessBand androidBand = (AndroidWirelessBand)band;
        gatt = androidBand.getDevice().connectGatt(AppContext.getContext(), autoConnect, gattCallback);
        refreshDeviceCache(gatt);
        androidBand.setGatt(gatt);
    }

    /**
     * Calls the BluetoothGatt "refresh" method by reflection and returns its Boolean result; any
     * lookup or invocation exception yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if(localMethod != null) {

                boolean diditwork = (Boolean) localMethod.invoke(gatt);
                if (diditwork) {
                    log.debug( "refreshing device success");
                }
                log.debug( "not yet refreshing device success");
                return diditwork;
            }
        } catch (Exception e) {
            log.debug("An exception occured while refreshing device");
        }
        return false;
    }

    private Timer connectionTimer = new Timer();

    private synchronized void startConnectTimer(BluetoothGatt gatt) {
    }

    @Override
    public ArrayList<WirelessBand> retrieveWirelessBandsMatchingAddresses(ArrayList<String> uuids) {
        ArrayList<WirelessBand> retreived = super.retrieveWirelessBandsMatchingAddresses(uuids);
        if (retreived.size() != 0) {
            return retreived;
        }
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (String uuid: uuids) {
            BluetoothDevice device = null;
            // Null, empty and unknown addresses are skipped, as are addresses getRemoteDevice
            // rejects, so the result can be shorter than the input: for one known and one empty
            // address, one band comes back.
            if (uuid == null || uuid.length() == 0 || !KnownBandStore.isBandKnown(uuid)) {
                log.warn("Going to have to scan for the device");
            } else {
                try {
                    device = adapter.getRemoteDevice(uuid);
                } catch (IllegalArgumentException e) {
                    // invalid address, device stays null
                }
            }
            if (device == null) {
                log.warn("null device in retrieveWirelessBandsMatching");
            } else {
                devices.add(device);
            }
        }



        return adapterRetrievedDevices(devices);

	}


    /**
     * Returns null on any platform other than Android, so callers get no band there.
     */
    protected AndroidWirelessBand createBand(BluetoothDevice device) {
        AndroidWirelessBand band = null;
        switch (BluetoothPlatform.PLATFORM) {
        case Android:
            band = new AndroidWirelessBand(device, this);
            break;
        default:
            break;
        }

        return band;
	}


	@Override
	public boolean scanForWirelessBands() {
        mValidUUIDs = null;
        if (mReady && !mScanning) {
    		mDiscoveredBands.clear();
    		mScanning = true;
    		startDiscovery();
    	}

		return mScanning;
	}

	@Override
	public void stopScanningForWirelessBands() {
        if (mScanning) {
            stopDiscovery();
        }
		mScanning = false;
	}

    /**
     * Returns the first band whose device equals the given one; a null device matches only a band
     * whose device is also null.
     */
    protected AndroidWirelessBand findBandMatchingPeripheral(BluetoothDevice device, ArrayList<WirelessBand> list) {
        for (WirelessBand wireless : list) {
            AndroidWirelessBand androidWireless = (AndroidWirelessBand)wireless;

            if (device == null && androidWireless.device== null) {
                return androidWireless;
            } else if (device == null || androidWireless.device == null) {
                continue;
            }
            if (androidWireless.device.equals(device)) {
                return androidWireless;
            }
        }

        return null;
    }


    /**
     * Identifies a device by its hardware address; a null device yields a fixed address string.
     */
    private String getUUIDStrForPeripheral(BluetoothDevice device) {
        if (device == null) {
            return "FF:FF:FF:00:00:00";
        }
        return device.getAddress();
    }

    protected String getNameStrForPeripheral(BluetoothDevice device) {
        if (device == null) {
            return "FF:FF:FF:00:00:00";
        }
        return device.getName();
    }

    /**
     * Moves every pending-connect band to the parked list and cancels its connection; the pending
     * list is emptied afterwards.
     */
    private void parkUnconnectedBands() {
        for (WirelessBand band : mPendingConnectBands) {
            mParkedBands.add(band);
            log.info("PARKING pending connect Band: " + band.getUUID());
            this.cancelDeviceConnection(band);
        }
        mPendingConnectBands.clear();
    }

    /**
     * Starts a new connection for every parked band, then empties the parked list.
     */
    private void resumeParkedBands() {
        for (WirelessBand band : mParkedBands) {
            log.info("Resuming connection to PARKED Band: " + band.getUUID());

            connectToWirelessBand(band);
        }
        mParkedBands.clear();
    }

    /**
     * Ends the kick of a band that is scanning for itself before any other check, then drops the
     * result when no general scan runs, when RSSI is above MAX_ACCEPTABLE_RSSI, or when the
     * address already belongs to a pending, connected or parked band.
     */
    protected void adapterDiscoveredDevice(final BluetoothDevice device, final int RSSI, final AdvertisingDataParser ad) {
        AndroidWirelessBand scanningBand = findBandMatchingPeripheral(device, scanningBands);
        if (scanningBand != null) {
            log.info("Saw the band we are scanning to connect to. stop scanning.");
            scanningBand.endKick();
        }
		if (!mScanning) {
			log.debug("Scanning was declared over so we don't care about any further results.");
			return;
		}

        final String uuid = getUUIDStrForPeripheral(device);
        final String name = getNameStrForPeripheral(device);

        log.info("rssi: " + RSSI);

        log.info("device UUID: "+ uuid);
        log.info("peripheral name:%20s, UUID:%20s, rssi:%f", name, uuid, (float)RSSI);
		if (RSSI > MAX_ACCEPTABLE_RSSI) {
			log.info("RSSI is no good, bailing out : " + String.valueOf(RSSI));
			return;
		}

                         
		if (uuid != null && uuid.length() != 0) {
	        for (WirelessBand pendbands : mPendingConnectBands) {
	            if (uuid.equals(pendbands.getUUID())) {
					return;
				}
			}

	        for (WirelessBand connbands : mConnectedBands) {
	            if (uuid.equals(connbands.getUUID())) {
					return;
				}
			}

	        for (WirelessBand parkbands : mParkedBands) {
	            if (uuid.equals(parkbands.getUUID())) {
					return;
				}
			}
		}

        // List updates and listener calls run inside this task on the user dispatch queue, or on
        // the central executor when none is set; without a listener the result is dropped.
        if (managerListener != null) {
            Runnable runnable = new Runnable() {
    			@Override
				public void run() {
                    boolean mutated = false;
                    boolean found = false;
                    AndroidWirelessBand band = null;
    				for (WirelessBand w : mDiscoveredBands) {
                        AndroidWirelessBand w2 = (AndroidWirelessBand)w;
						if (w2.device.equals(device)) {
							found = true;
							band = w2;
							// Check if we need to mutate
                            if (Math.abs(band.RSSI - RSSI) > 3) {
                                mutated = true;
                            }
						}
					}
					
					if (!found) {
						band = createBand(device);
                        // The valid-UUID filter applies only to bands seen for the first time;
                        // bands already in the list are updated regardless.
                        if (mValidUUIDs != null && !mValidUUIDs.contains(band.getUUID())) {
                            log.info("UUID is no good, bailing out : " + band.getUUID());
							return;
						}
						mDiscoveredBands.add(band);
					}
					
                    // Signal, serial, brand and model are refreshed on every sighting, even when
                    // no notification follows.
                    band.setRSSI(RSSI);
	                band.serial = ad.serial();
	                band.brandId = ad.brandId();
	                band.modelId = ad.modelId();

                    if (!found || mutated) {
						Collections.sort(mDiscoveredBands, wirelessBandRssiComparator);
						// The listener receives a copy, so later sightings that sort or extend
						// mDiscoveredBands don't change the list it was handed.
						ArrayList<WirelessBand> discoveredBandsCopy = (ArrayList<WirelessBand>) mDiscoveredBands.clone();
						managerListener.discoveredWirelessBands(discoveredBandsCopy);
					}
				}
    		};
    		
    		if (mUserDispatchQueue != null) {
                log.info("Sending connect task to mUserDispatchQueue");
                mUserDispatchQueue.submit(runnable);
    		} else {
                log.info("Sending connect task to getCentralExecutor");
                CentralExecutor.getCentralExecutor().submit(runnable);
    		}
    	} else {
            log.debug("WBM: no listener!");
        }
	}

    /**
     * Only a band in the pending list is promoted: it moves to the connected list, its address is
     * stored as known, and service discovery begins.
     */
    public void adapterConnectedToDevice(BluetoothDevice device) {
        log.info("Connected to Band: " + getNameStrForPeripheral(device));
        AndroidWirelessBand band = findBandMatchingPeripheral(device, mPendingConnectBands);
        if (band != null) {
            mConnectedBands.add(band);
            mPendingConnectBands.remove(band);
            KnownBandStore.addNewBand(band);
            band.discoverServices();
        } else {
            log.debug("wireless band is null in adapterConnectedToDevice");
        }
    }

    /**
     * Drops the band from the pending list before telling it the connection failed; a device that
     * isn't pending is only logged.
     */
    public void adapterFailedToConnectToDevice(BluetoothDevice device) {
        log.error("Failed to Connect to Band: %s", getNameStrForPeripheral(device));

        AndroidWirelessBand band = findBandMatchingPeripheral(device, mPendingConnectBands);
        if (band != null) {
            mPendingConnectBands.remove(band);
            band.bandConnectionFailed();
        } else {
            log.debug("wireless band is null in adapterFailedToConnectToDevice");
        }
	}

    /**
     * Removal from the pending-disconnect list runs first, even for a null device, so null-device
     * events are counted there.
     */
    public void adapterDisconnectedFromDevice(BluetoothDevice device, boolean error) {
        WirelessBand removed = removePendingDisconnect(device);
        if (device == null) {
            return;
        }

        // A disconnect of a parked band is expected from parking and leaves its state alone.
        if (findBandMatchingPeripheral(device, mParkedBands) != null) {
            // UUID matched with a parked band so don't do anything.
            return;
        }
        
        log.info("Disconnecting from Device: " + getNameStrForPeripheral(device));
        // The band is looked up in connected, then pending, then the entry taken from the
        // pending-disconnect list; after cleanup it is removed from whichever active list holds
        // it.
        AndroidWirelessBand band = findBandMatchingPeripheral(device, mConnectedBands);
		if (band == null) {
			band = findBandMatchingPeripheral(device, mPendingConnectBands);
		}
        if (band == null) {
            band = (AndroidWirelessBand)removed;
        }

        if (band != null) {
            band.disconnectBandCleanup(error);

            if (mConnectedBands.contains(band)) {
                mConnectedBands.remove(band);
            } else if (mPendingConnectBands.contains(band)) {
                mPendingConnectBands.remove(band);
            }
        }
        else {
            log.warn("wireless band is null in centralManager with error");
        }
	}

    /**
     * Under bandsPendingLock, takes the first pending-disconnect band whose device equals the
     * given one or is null. A null device can't be matched, so it only raises unknownRemovalCount.
     */
    private WirelessBand removePendingDisconnect(BluetoothDevice device) {
        WirelessBand wireless = null;
        synchronized (bandsPendingLock) {
            if (device != null) {
                for (WirelessBand w: bandsPendingDisconnect) {
                    AndroidWirelessBand w2 = (AndroidWirelessBand)w;
                    if (w2.getDevice() == null || w2.getDevice().equals(device)) {
                        wireless = w2;
                        bandsPendingDisconnect.remove(w2);
                        break;
                    }
                }
            } else {
                unknownRemovalCount ++;
            }

            // When unknown removals equal the bands still pending, all of them are treated as
            // disconnected: two pending bands and two null-device events give count 2, so both are
            // processed. The count is reset and the list copied first, because each recursive call
            // removes its band from the list.
            if (unknownRemovalCount != 0 && unknownRemovalCount == bandsPendingDisconnect.size()) {
                ArrayList<WirelessBand> pending = new ArrayList<WirelessBand>(bandsPendingDisconnect);
                unknownRemovalCount = 0;
                for (WirelessBand w: pending) {
                    adapterDisconnectedFromDevice(((AndroidWirelessBand) w).getDevice(), false);
                }
            }
        }

        return wireless;
    }

    /**
     * Removes an existing bond through the removeBond method by reflection; a device that isn't
     * bonded is left alone, and reflection errors are only logged.
     */
    private void unpairIfNecessary(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairs = adapter.getBondedDevices();
        if (pairs.contains(device)) {
            log.debug("Device was bonded: " + device.getAddress());
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Builds one band per device in the same order; on a non-Android platform the entries are
     * null.
     */
    protected ArrayList<WirelessBand>  adapterRetrievedDevices(ArrayList<BluetoothDevice> devices) {
        ArrayList<WirelessBand> wireless = new ArrayList<WirelessBand>(devices.size());
        for (BluetoothDevice device: devices) {
            wireless.add(createBand(device));
        }
        return wireless;
	}

	/**
	 * Only STATE_ON makes the manager ready and notifies READY; STATE_OFF notifies POWERED_OFF,
	 * and the turning states send nothing but still clear mReady.
	 */
	protected void adapterUpdatedState(int state) {
        log.info("adapter state: " + state);
        boolean wasValid = mReady;
        mReady = false;
		switch (state) {
			case BluetoothAdapter.STATE_OFF:
				notifyState(ManagerState.POWERED_OFF);
				break;
			case BluetoothAdapter.STATE_ON:
				notifyState(ManagerState.READY);
                mReady = true;
                break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				break;
			default:
                break;
        }
        // The band lists are cleared only on a change from ready to not ready, so ON followed by
        // TURNING_OFF clears them before the OFF notification arrives.
        if (wasValid && !mReady) {
            mConnectedBands.clear();
            mDiscoveredBands.clear();
            mPendingConnectBands.clear();
            mConnectedBands.clear();
            mParkedBands.clear();
        }
	}
	
    boolean isBluetoothOn() {
        return adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @Override
	public boolean isScanningForWirelessBands() {
		return mScanning;
	}

    /**
     * Turns a BluetoothProfile connection state into a log label; any other value gives "UNKNOWN".
     */
    private String stateName(int state) {
        String desc = "UNKNOWN";
        switch(state) {
        case BluetoothProfile.STATE_CONNECTING: desc = "CONNECTING";
        break;
        case BluetoothProfile.STATE_CONNECTED: desc = "CONNECTED";
        break;
        case BluetoothProfile.STATE_DISCONNECTED: desc = "DISCONNECTED";
        break;
        case BluetoothProfile.STATE_DISCONNECTING: desc = "DISCONNECTING";
        break;
        }
        return desc;
    }

}
