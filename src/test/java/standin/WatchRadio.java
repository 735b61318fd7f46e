/*
 * A single-thread scheduled executor acts as the radio. It advertises every 100 ms, checks every
 * 10 ms for a closed GATT client, brings each new connection up 20 ms after it is made, and runs
 * every notification delivery, so the host gets those callbacks in order on one thread. The
 * connection interceptor swaps the link callback in front of the host's own. Writes reach the
 * watch through link, its replies return through deliver, and its pushed status follows 50 ms
 * later. Only one instance is live at a time, because constructing another shuts the previous
 * radio down.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telnonex.band.BandEvent;
import com.telnonex.band.DataFormat.BandNotification;
import com.telnonex.band.WirelessDeviceFinder;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Puts the stand-in watch (stubs/standin/StandInWatch) on Robolectric's Bluetooth shadows: the
 * adapter is on, the watch advertises to every LE scan, a GATT connection to it finds the band
 * service with the datacomm, steps and stat characteristics and their notification descriptors,
 * each written datacomm segment goes to the watch and its reply and pushed packets come back as
 * characteristic notifications. Callbacks arrive on this radio's own thread, as from a radio.
 */
public class WatchRadio {

    /**
     * Public so tests can reach the watch model that answers the writes.
     */
    public final StandInWatch watch;
    /**
     * All scheduled work, advertising and deliveries run on this one thread until shutdown.
     */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(StandInWatch.SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Set by the interceptor and read on the radio thread, hence volatile. gatt is null before a
     * connection and again once the host closes its client.
     */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback host;
    /**
     * Flips with every advertisement, so every other one reports an RSSI 6 lower.
     */
    private boolean weaker;
    /** The radio last put on; a test that failed before shutting its radio down leaves it on. */
    private static WatchRadio on;

    /**
     * The order matters: the adapter is switched on and announced first, then the device and its
     * service are prepared, and only then do the interceptor and the scheduled tasks start.
     */
    public WatchRadio(StandInWatch watch) {
        if (on != null) {
            on.shutdown();
        }
        on = this;
        this.watch = watch;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        // A library that started while the radio was off hears it come on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast is delivered only when the main looper runs. On the main thread it is
        // drained here; from any other thread it waits for the main looper's next idle.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        device = adapter.getRemoteDevice(watch.address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(watch.name);
        // Each of the three characteristics is writable and notifiable and carries the
        // notification-config descriptor, so the host can enable notifications on any of them.
        for (UUID uuid : new UUID[] {StandInWatch.DATACOMM, StandInWatch.STEPS, StandInWatch.STAT}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(StandInWatch.NOTIFY_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
                shadowGatt.addDiscoverableService(service);
                // The host's callback is kept and link is put in its place, so every GATT event
                // passes through link before the host sees it.
                host = shadowGatt.getGattCallback();
                shadowGatt.setGattCallback(link);
                gatt = newGatt;
                // The link comes up a moment later, once the host holds its BluetoothGatt.
                radio.schedule(new Runnable() {
                    @Override
                    public void run() {
                        newGatt.connect();
                    }
                }, 20, TimeUnit.MILLISECONDS);
            }
        });
        // Advertising starts at once and repeats 100 ms after each run ends.
        radio.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                advertise();
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        radio.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // A host that closes its GATT client without disconnecting drops the link.
                BluetoothGatt g = gatt;
                if (g != null && shadowOf(g).isClosed()) {
                    gatt = null;
                    // Resetting the shadow manager clears the connected device that link
                    // registered on connect.
                    ShadowBluetoothManager.reset();
                }
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
    }

    /** The link drops a moment later, as when the watch restarts or goes out of range; the host may connect again. */
    public void dropLink() {
        // Because this runs on the radio thread, the disconnect comes after any delivery already
        // queued there; with no link at that moment, nothing happens.
        radio.schedule(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt link = gatt;
                if (link != null) {
                    link.disconnect();
                }
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the band library's discovery and pairing of a new watch, as the pairing screens do, and
     * gives its outcome: pairing successful or failed, or null when nothing came for 30 s.
     */
    public static BandNotification pairNewWatch() throws InterruptedException {
        final BlockingQueue<BandEvent> events = new LinkedBlockingQueue<BandEvent>();
        WirelessDeviceFinder finder = WirelessDeviceFinder.getWirelessDeviceFinder();
        // The listener queues every event. The loop skips all events except the two pairing
        // outcomes, and each poll waits up to 30 s afresh, so a stream of other events can stretch
        // the total wait.
        finder.setBandEventListener(events::add);
        finder.startDiscoveryAndPairOfNewDevice();
        BandEvent event;
        do {
            event = events.poll(30, TimeUnit.SECONDS);
        } while (event != null && event.event != BandNotification.ABDF_PAIRING_SUCCESSFUL
                && event.event != BandNotification.ABDF_PAIRING_FAILED);
        return event == null ? null : event.event;
    }

    public void shutdown() {
        // Cancels advertising, the closed-client check and any queued deliveries; the constructor
        // does this for the previous radio.
        radio.shutdownNow();
    }

    /** A command-status packet the watch pushes of its own accord, as when the wearer acts on it. */
    public void push(byte[] packet) {
        deliver(StandInWatch.STAT, Collections.singletonList(packet));
    }

    /** One advertisement to each running LE scan; the signal strength wavers a little. */
    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            // The scan list is copied before use. A RuntimeException while copying skips this
            // round, and the next one comes 100 ms later.
            scans = new ArrayList<BluetoothAdapter.LeScanCallback>(
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        } catch (RuntimeException concurrentChange) {
            return;
        }
        weaker = !weaker;
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            try {
                scan.onLeScan(device, watch.rssi - (weaker ? 6 : 0), watch.advertisement());
            } catch (RuntimeException scannerGone) {
                // a scanner that fails does not stop the watch advertising
            }
        }
    }

    /**
     * Reads gatt once for the whole batch. The characteristic's lock is held across setValue and
     * the callback; with no connection each value is still set, but the host is not called.
     */
    private void deliver(final UUID uuid, final List<byte[]> values) {
        radio.execute(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                BluetoothGatt g = gatt;
                for (byte[] value : values) {
                    synchronized (c) {
                        c.setValue(value);
                        if (g != null) {
                            host.onCharacteristicChanged(g, c);
                        }
                    }
                }
            }
        });
    }

    /**
     * Waits 50 ms, then sends every packet the watch has queued to push on the STAT
     * characteristic.
     */
    private void pushStatus() {
        radio.schedule(new Runnable() {
            @Override
            public void run() {
                deliver(StandInWatch.STAT, watch.takePushed());
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Sits between the shadow GATT and the host's callback, and answers for the watch. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // On connect, the device is registered with the shadow manager before the host is
            // told, so a host that checks connected devices inside its callback finds the watch.
            // After that the watch signs on and its status push is scheduled.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ShadowBluetoothManager manager = shadowOf((BluetoothManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.BLUETOOTH_SERVICE));
                manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                host.onConnectionStateChange(g, status, newState);
                watch.signOn();
                pushStatus();
            } else {
                // Only a full disconnect clears the manager's devices; every other state goes
                // straight to the host.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ShadowBluetoothManager.reset();
                }
                host.onConnectionStateChange(g, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            host.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            host.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The watch takes the written segment before the host's write callback runs, and the
            // reply is sent afterwards, so the host sees its write confirmed before the answer
            // arrives. An empty reply sends nothing and schedules no status push.
            List<byte[]> reply = watch.receiveSegment(c.getValue());
            host.onCharacteristicWrite(g, c, status);
            if (!reply.isEmpty()) {
                deliver(StandInWatch.DATACOMM, reply);
                pushStatus();
            }
            if (watch.takeRestart()) { // a watch that restarts drops the link after its reply
                dropLink();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            host.onReadRemoteRssi(g, rssi, status);
        }
    };
}
