/*
 * Receives the Android GATT callbacks for every band and routes each one to the band registered
 * for its device. Notifications are tagged with a channel code (9 datacomm, 19 stat, 29 steps) and
 * handed to readCharacteristic. A successful datacomm write triggers the next outgoing segment.
 * After service discovery, getCharacteristics queues notification descriptor writes, which
 * onDescriptorWrite runs one after another. The band's descriptorSemaphore stays held, and sending
 * stays blocked, until that chain ends and bandIsConnected is called. Connection state changes
 * cancel the manager's connection timer, clear the attempt flag and report connects and
 * disconnects to the manager.
 */
package com.telnonex.bandwireless.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.telnonex.logging.Logger2;

import java.util.List;
import java.util.UUID;

public class BandGattCallback extends BluetoothGattCallback {

    private static final Logger2 log = Logger2.getLogger(BandGattCallback.class);
    // Internal status codes for disconnect notifications and reset connect attempts
    static final int FORCED_DISCONNECT_NOTIFY = 0x202;
    static final int RESET_CONNECT_ATTEMPT = 0x303;
    // This is an undocumented BLE GATT Error code
    private static final int GATT_ERROR = 133;
    /**
     * Used here only to give the status a name in getStatusName.
     */
    private static final int GATT_DEVICE_DROPPED_CONNECTION = 19;
    /**
     * A connected callback with this status is handled as a successful connection.
     */
    private static final int GATT_ALREADY_OPEN = 141;

    private final AndroidWirelessBandManager manager;

    /**
     * Holds the most recently constructed callback.
     */
    static BandGattCallback receiver;
    /**
     * Raised by tryingToConnect and lowered by connectAttemptFinished, both under this object's
     * lock.
     */
    private boolean attemptingConnection = false;

    public BandGattCallback(AndroidWirelessBandManager manager) {
        this.manager = manager;
        receiver = this;
    }

    /**
     * A characteristic that matches none of the band's three keeps code 0, which
     * readCharacteristic ignores. Notifications for an unregistered device are dropped.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
        AndroidWirelessBand band = AndroidWirelessBand.getBand(gatt.getDevice());

        // Any characteristic other than datacomm, steps included, is logged as stat.
        log.info("Received data from BLE \"%s\" chan", band != null && characteristic
                .equals(band.bleDataCommChan) ? "data" : "stat");
        log.info("xdatax  %s ",characteristic);
        if (band != null) {
            int type = 0;
            if (characteristic.equals(band.bleDataCommChan)) {
                type = 9; // datacomm channel
            } else if (characteristic.equals(band.bleStatChan)) {
                type = 19; // stat channel
            } else if (characteristic.equals(band.bleStepsChan)) {
                type = 29; // steps channel
            }
            band.readCharacteristic(type, characteristic.getValue());
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {

        log.debug("characteristic read status: " + getStatusName(status));

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        log.debug("onCharacteristicWrite status: " + getStatusName(status));
        AndroidWirelessBand band = AndroidWirelessBand.getBand(gatt.getDevice());

        // Only a successful datacomm write moves the outgoing message on. After a failed write
        // this callback sends no further segment.
        if (band != null && characteristic.equals(band.bleDataCommChan)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                band.sendAnyPendingChunk();
            }

        }
    }

    /**
     * States not listed come back as their decimal number.
     */
    public static String getStateName(int state) {
        switch (state) {
            case BluetoothGatt.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothGatt.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "DISCONNECTING";
            case 4:
                return "CLOSED?";
        }
        return Integer.toString(state);
    }

    /**
     * Codes not listed come back as their decimal number. Some negative cases are the same byte
     * read as signed: -123 + 256 = 133, so both map to GATT_ERROR, and the same holds for
     * -128/128, -127/129 and -115/141.
     */
    protected String getStatusName(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case 1:
                return "GATT_INVALID_HANDLE";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMIT";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMIT";
            case 4:
                return "GATT_INVALID_PDU";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUF_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQ_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUF_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case 8:
                return "GATT_INSUF_AUTHORIZATION";
            case 9:
                return "GATT_PREPARE_Q_FULL";
            case 10:
                return "GATT_NOT_FOUND";
            case 11:
                return "GATT_NOT_LONG";
            case 12:
                return "GATT_INSUF_KEY_SIZE";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTR_LEN";
            case 14:
                return "GATT_ERR_UNLIKELY";
            case 16:
                return "GATT_UNSUPPORT_GRP_TYPE";
            case 17:
                return "GATT_INSUF_RESOURCE";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            case -128:
            case 128: // This is likely GATT_NO_RESOURCES 0x80
                return "GATT_NO_RESOURCES";
            case -127:
            case 129: // This is likely GATT_INTERNAL_ERR 0x81
                return "GATT_INTERNAL_ERROR";
            case 130: // This is likely GATT_WRONG_STATE 0x82
                return "GATT_WRONG_STATE";
            case 131: // This is likely GATT_DB_FULL 0x83
                return "GATT_DB_FULL";
            case 132: // This is likely GATT_BUSY 0x84
                return "GATT_BUSY";
            case -123:
            case GATT_ERROR: // This is likely GATT_ERROR 0x85
                return "GATT_ERROR";
            case 134: // This is likely GATT_CMD_STARTED 0x86
                return "GATT_CMD_STARTED";
            case 135: // This is likely GATT_ILLEGAL_PARA 0x87
                return "GATT_ILLEGAL_PARAMETER";
            case 136: // This is likely GATT_PENDING 0x88
                return "GATT_PENDING";
            case 137: // This is likely GATT_AUTH_FAIL 0x89
                return "GATT_AUTH_FAIL";
            case 138: // This is likely GATT_MORE 0x8a
                return "GATT_MORE";
            case 139: // This is likely GATT_INVALID_CFG 0x8b
                return "GATT_INVALID_CFG";
            case 140: // This is likely GATT_SER_STARTED 0x8c
                return "GATT_SERVICE_STARTED";
            case -115:
            case GATT_ALREADY_OPEN:
                return "GATT_ALREADY_OPEN";
            case 142: // This is likely GATT ENCRYPTED MITM
                return "GATT_NOT_ENCRYPTED";
            case 143: // Congested
                return "GATT_CONGESTED";
            case GATT_DEVICE_DROPPED_CONNECTION:
                return "GATT_DEVICE_DROPPED_CONNECTION";
            case RESET_CONNECT_ATTEMPT:
                return "RESET_CONNECT_ATTEMPT";
            case FORCED_DISCONNECT_NOTIFY:
                return "FORCED_DISCONNECT_NOTIFY";
            default:
                return Integer.toString(status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log.debug("onConnectionStateChange status: " + getStatusName(status) + " for state: " + getStateName(newState));
        BluetoothDevice device = gatt != null ? gatt.getDevice() : null;
        AndroidWirelessBand band = AndroidWirelessBand.getBand(device);

        // Runs for every state change of a known band, before any branch, so threads waiting on
        // kickLock wake even when the connection fails.
        if (band != null) {
            band.endKick();
        }

        // A connected state whose status is none of the three handled ones still ends the attempt
        // and cancels the timer, but reports nothing to the manager.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // The connect attempt is finished, whatever the status.
            connectAttemptFinished();

            this.manager.cancelConnectionTimer();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                log.debug("Connected!");
                this.manager.adapterConnectedToDevice(device);
            } else if (status == GATT_ALREADY_OPEN) {
                this.manager.cancelConnectionTimer();
                log.warn("Already Connected!");
                this.manager.adapterConnectedToDevice(device);
                if (band != null) {
                    band.descriptorSemaphore.release();
                }
            } else if (status == GATT_ERROR) {
                log.debug("GATT_ERROR Connection! What does it mean?");
                gatt.close();
                if (band != null) {
                    band.setGatt(null);
                }
                manager.adapterDisconnectedFromDevice(device, false);
            }
        } else if (newState == BluetoothGatt.STATE_CONNECTING) {
            log.warn("CONNECTING!");
            // A connecting state only stops the connection timer and reports nothing.
            this.manager.cancelConnectionTimer();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            this.manager.cancelConnectionTimer();
            log.warn("Disconnected!");

            // A forced-disconnect notification leaves the attempt flag unchanged, while any other
            // disconnect ends the attempt.
            if (status != FORCED_DISCONNECT_NOTIFY) {
                connectAttemptFinished();
            }

            // On error 133 the band is also forgotten by KnownBandStore, in addition to the close.
            if (status == GATT_ERROR) {
                gatt.close(); // release the system resources immediately
                KnownBandStore.forgetBand(band);
                if (band != null) {
                    band.setGatt(null);
                }
            }

            // True only for a normal disconnect: status 0 or 0x202 gives true, and 133 gives
            // false.
            manager.adapterDisconnectedFromDevice(device, status == BluetoothGatt.GATT_SUCCESS || status == FORCED_DISCONNECT_NOTIFY);
        }

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status) {
        log.debug("onDescriptorRead status: " + getStatusName(status));
    }

    /**
     * Runs the descriptor chain that getCharacteristics started. On success it removes the
     * finished head and starts the next write; once the queue is empty it releases the gate and
     * calls bandIsConnected. On failure it drops the rest of the queue and releases the gate
     * without calling bandIsConnected.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
            descriptor, int status) {

        AndroidWirelessBand band = AndroidWirelessBand.getBand(gatt
                .getDevice());
        log.debug("onDescriptorWrite status: " + getStatusName(status));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            log.debug("Callback: Wrote GATT Descriptor successfully.");
            // Pop the item that we just finishing writing
            band.descriptorWriteQueue.remove();
            // and if there is more, write it out
            log.debug("SIZE TO WRITE: " + band.descriptorWriteQueue.size());
            if (band.descriptorWriteQueue.size() > 0) {
                // Starts the next write, so only one descriptor write is in flight at a time.
                gatt.writeDescriptor(band.descriptorWriteQueue.element());
            } else {
                log.debug("Releasing the descriptorSemaphore");
                band.descriptorSemaphore.release();
                if (band != null) {
                    band.bandIsConnected();
                }
            }
        } else {
            log.error("Callback: Error writing GATT Descriptor: " + status);
            band.descriptorWriteQueue.clear();
            band.descriptorSemaphore.release();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int RSSi, int status) {

        log.debug("onReadRemoteRssi status: " + getStatusName(status));

        AndroidWirelessBand band = AndroidWirelessBand.getBand(gatt
                .getDevice());
        if (band != null) {
            // Stores the reading only on success, so a failed read keeps the previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                band.setRSSI(RSSi);
            }
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        log.debug("onReliableWriteCompleted status: " + getStatusName(status));

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        log.debug("onServicesDiscovered status: " + getStatusName(status));

        // A failed discovery does nothing further here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Search for all known services in our UUID collection.
            BluetoothGattService service = null;
            // Takes the first listed service the device offers, so earlier entries in
            // BandUuids.SERVICES win.
            for (UUID u: BandUuids.SERVICES) {
                service = gatt.getService(u);
                if (service != null) {
                    break;
                }
            }
            if (service != null) {
                // service supported, populate characteristics
                getCharacteristics(service, gatt);
            } else {
                log.warn("Band service is NOT supported!");
            }
        }
    }

    /**
     * Takes the descriptor gate and queues an enable-notification write for every descriptor of
     * datacomm, steps and stat, in that order. Only the first write starts here; onDescriptorWrite
     * chains the rest and opens the gate. With no descriptors the gate opens here.
     */
    void getCharacteristics(BluetoothGattService bandService, BluetoothGatt gatt) {
        //getting the band
        AndroidWirelessBand band = AndroidWirelessBand.getBand(gatt
                .getDevice());
        log.debug("Getting characteristics");

        try {
            log.debug("Getting the awb.descriptorSemaphore in getCharacteristics");
            // Blocks until any earlier holder releases the gate. If the wait is interrupted, the
            // method carries on regardless.
            band.descriptorSemaphore.acquire();
        } catch (Exception ex) {
            // ignored
        }
        band.bleDataCommChan = bandService.getCharacteristic(BandUuids.DATACOMM);
        if (band.bleDataCommChan != null) {
            log.debug("Got DataComm Characteristic");
            List<BluetoothGattDescriptor> descriptors = band.bleDataCommChan
                    .getDescriptors();
            log.debug("It has: " + descriptors.size() + " descriptors");
            for (BluetoothGattDescriptor descriptor : descriptors) {
                log.debug("with UUID: " + descriptor.getUuid());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                band.descriptorWriteQueue.add(descriptor);
            }
        }

        band.bleStepsChan = bandService.getCharacteristic(BandUuids.STEPS);
        if (band.bleStepsChan != null) {
            log.debug("Got Steps Characteristic");

            List<BluetoothGattDescriptor> descriptors = band.bleStepsChan
                    .getDescriptors();
            log.debug("It has: " + descriptors.size() + " descriptors");
            for (BluetoothGattDescriptor descriptor : descriptors) {
                log.debug("with UUID: " + descriptor.getUuid());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                band.descriptorWriteQueue.add(descriptor);
            }
        }

        band.bleStatChan = bandService.getCharacteristic(BandUuids.STAT);
        if (band.bleStatChan != null) {
            log.debug("Got Stat Characteristic");

            List<BluetoothGattDescriptor> descriptors = band.bleStatChan
                    .getDescriptors();
            log.debug("It has: " + descriptors.size() + " descriptors");
            for (BluetoothGattDescriptor descriptor : descriptors) {
                log.debug("with UUID: " + descriptor.getUuid());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                band.descriptorWriteQueue.add(descriptor);
            }
        }
        // Notifications are enabled on the local side only when both datacomm and stat exist, with
        // steps added when present. The descriptors are queued whether or not this block runs.
        if (band.bleDataCommChan != null &&
            band.bleStatChan != null) {
            log.debug("enabling notifications");
            gatt.setCharacteristicNotification(band.bleDataCommChan, true);
            gatt.setCharacteristicNotification(band.bleStatChan, true);
            if (band.bleStepsChan != null) {
                gatt.setCharacteristicNotification(band.bleStepsChan, true);
            }
        }

        if (band.descriptorWriteQueue.size() > 0) {
            // Uses element() rather than remove(): onDescriptorWrite removes the head once its
            // write has completed.
            gatt.writeDescriptor(band.descriptorWriteQueue.element());
        } else {
            // No descriptor to write, so no onDescriptorWrite will open the gate.
            band.descriptorSemaphore.release();
            band.bandIsConnected();
        }
    }

    synchronized void tryingToConnect() {
        attemptingConnection = true;
    }

    synchronized void connectAttemptFinished() {
        attemptingConnection = false;
    }

}
