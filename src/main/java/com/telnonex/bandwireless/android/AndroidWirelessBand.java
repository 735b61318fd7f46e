/*
 * Carries framed messages between the app and one Bluetooth LE band over a GATT connection.
 * Outgoing bytes in mOutData are cut into segments of at most 18 payload bytes plus one control
 * byte and written to the datacomm characteristic one at a time. Each successful write callback
 * calls sendAnyPendingChunk again until the buffer is empty. Incoming datacomm notifications are
 * collected in mInData until a segment flagged last arrives; that segment flips the buffer and
 * wakes the waiting sender. A static map from device to band lets the GATT callback find the band,
 * and descriptorSemaphore holds sends back while notification descriptors are still being written.
 */
package com.telnonex.bandwireless.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.telnonex.bandwireless.ConnectionState;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandManager;
import com.telnonex.logging.Logger2;
import com.telnonex.message.DataPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

public class AndroidWirelessBand extends WirelessBand {

    private static final Logger2 log = Logger2.getLogger(AndroidWirelessBand.class);

    /**
     * Payload bytes per outgoing segment, so with the control byte a written value is at most 19
     * bytes.
     */
    protected static final int MAX_WRITE_SEG_LEN = 18;
    /**
     * Size of a segment's payload array, which also caps how many bytes fromBytes copies.
     */
    private static final int MAX_DATA_SEG_LEN = 32;
    /**
     * Filled by the constructor and read by getBand, so GATT callbacks, which only know the
     * device, can reach its band.
     */
    private static final HashMap<BluetoothDevice, AndroidWirelessBand> BAND_MAP =
            new HashMap<BluetoothDevice, AndroidWirelessBand>();
    protected BluetoothDevice device;

    /**
     * len keeps the total length, control byte included, in its low five bits. On outgoing
     * segments it also keeps the flag bits: 0x20 sequence, 0x40 first, 0x80 last.
     */
    public static final class DataSegment {
        public final byte[] bytes = new byte[MAX_DATA_SEG_LEN];
        public int len;
        public boolean last;
        public boolean first;
        public int sequence;

        /**
         * Byte 0 is len with its flags, followed by len-1 payload bytes. For 18 payload bytes on a
         * segment that is both first and last, len is 19|0x40|0x80 = 0xD3, so n is 19 and the
         * result is 0xD3 followed by the 18 bytes.
         */
        public byte[] outBytes() {
            final int n = len & 0x1f;
            final byte[] retVal = new byte[n];
            retVal[0] = (byte) len;
            log.debug("DataSegment out stats - len: " + (len & 0x1f));
            System.arraycopy(bytes, 0, retVal, 1, n - 1);
            return retVal;
        }

        /**
         * Flags come from byte 0 and the length from its low five bits. Null or empty input gives
         * a segment with len 0 and every flag false.
         */
        public static DataSegment fromBytes(byte[] data) {
            final DataSegment segment = new DataSegment();
            if (data == null || data.length == 0) {
                return segment;
            }
            final int controlByte = data[0] & 0xff;
            segment.len = controlByte & 0x1f;
            segment.sequence = (controlByte & 32) != 0 ? 1 : 0;
            segment.last = (controlByte & 128) != 0;
            segment.first = (controlByte & 64) != 0;
            // Copies no more than the value actually holds, so a control byte that claims more is
            // cut back. Control 0x8A (len 10, last) on a 5-byte value copies 4 bytes and sets len
            // to 5.
            final int count = Math.max(0, Math.min(Math.min(segment.len, data.length) - 1, MAX_DATA_SEG_LEN));
            segment.len = count + 1;
            System.arraycopy(data, 1, segment.bytes, 0, count);
            return segment;
        }
    }

    /**
     * Assigned by getCharacteristics in BandGattCallback after service discovery.
     */
    BluetoothGattCharacteristic bleDataCommChan;
    BluetoothGattCharacteristic bleStatChan;
    BluetoothGattCharacteristic bleStepsChan;
    /**
     * Pending enable-notification descriptor writes. The head stays queued while its write is in
     * flight, and onDescriptorWrite removes it.
     */
    final Queue<BluetoothGattDescriptor> descriptorWriteQueue =
            new LinkedList<BluetoothGattDescriptor>();
    /**
     * One-permit gate, held from getCharacteristics until the descriptor chain ends.
     * sendAnyPendingChunk waits on it before sending.
     */
    final Semaphore descriptorSemaphore = new Semaphore(1);
    final Object kickLock = new Object();
    private BluetoothGatt gatt;

    /**
     * Compares the low bit of the sequence number that was sent with the bit echoed in the last
     * received segment, and records a mismatch in transactionError.
     */
    protected void checkTransaction(int sequence) {
        transactionError = (sequenceNumber & 1) != sequence;
        if (transactionError) {
            log.error("SEQUENCE # MISMATCH receiveSequence: %d, sentSequence: %d", sequence,
                    (sequenceNumber & 1));
            return;
        }
    }

    /**
     * Starts RSSI at negative infinity until a reading is stored. Registers the band under its
     * device, so a later band for the same device replaces the map entry.
     */
    public AndroidWirelessBand(BluetoothDevice device, WirelessBandManager manager) {
        super(manager);
        this.device = device;
        mOutData = ByteBuffer.allocateDirect(1024);
        RSSI = Double.NEGATIVE_INFINITY;
        name = this.device.getName();
        uuid = this.device.getAddress();
        BAND_MAP.put(device, this);
    }

    @Override
    public void kickStart() {
    }

    public void discoverServices() {
        log.warn("about to discover services from AndroidWirelessBand.");
        gatt.discoverServices();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sends at most one segment per call, and the successful-write callback calls back in. A
     * 40-byte message therefore goes out as 18, 18 and 4 payload bytes: the first segment has 0x40
     * set, and the last has len 5|0x80 = 0x85. After the third write the buffer is empty, so
     * sendComplete() is called.
     */
    @Override
    public void sendAnyPendingChunk() {
        try {
            log.warn("Getting the descriptorSemaphore");
            // Taking the permit and returning it at once only waits for the descriptor writes to
            // finish. An interruption is swallowed.
            descriptorSemaphore.acquire();
            log.warn("Continuing from the descriptorSemaphore");
            descriptorSemaphore.release();
        } catch (Exception ex) {
            // ignored
        }
        // An empty buffer means the whole message has gone out, so completion is signalled here
        // rather than after the last write.
        if (mOutData == null || mOutData.remaining() == 0) {
            log.debug("AndroidWirelessBand.sendAnyPendingChunk - nothing to do, notify sendComplete()");
            sendComplete();
            return;
        }
        if (!(state == ConnectionState.CONNECTED) || (device == null)) {
            return;
        }
        log.warn("sending a pending chunk and connected 1");
        // If we're not connected to GATT server, blow off this transaction silently.
        if (((AndroidWirelessBandManager)manager).bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            int bytesReceived;
            int bytesLimit;
            boolean isLastSegment;
            DataSegment dataSegment = new DataSegment();
            boolean isWriteGood = false;
            byte[] outBytes = null;
            bytesReceived = mOutData.remaining(); // data payload bytes remaining
            log.debug("AndroidWirelessBand.sendAnyPendingChunk - remaining: " + bytesReceived);
            bytesLimit = Math.min(bytesReceived, MAX_WRITE_SEG_LEN);
            dataSegment.len = bytesLimit + 1;  // data payload bytes + 1 control byte
            log.debug("AndroidWirelessBand.sendAnyPendingChunk - len: " + bytesLimit);
            mOutData.get(dataSegment.bytes, 0, bytesLimit);
            // Uses the count taken before the get, so a message of exactly 18 bytes fits one
            // segment that is both first and last.
            isLastSegment = bytesReceived <= MAX_WRITE_SEG_LEN;
            // Cleared here so later segments of the same message carry neither the first bit nor
            // the sequence bit.
            if (firstSegment) {
                firstSegment = false;
                dataSegment.len |= 0x40; // set the first segment bit;
                dataSegment.len |= (sequenceNumber & 1) != 0 ? 0x20 : 0;
                log.debug("sending sequence: " + (sequenceNumber & 1));
            }
            // If this is the last segment of the message, set the last segment bit.
            if (isLastSegment) {
                dataSegment.len |= 0x80;
            }
            int count = 0;
            outBytes = dataSegment.outBytes();
            log.debug("AndroidWirelessBand.sendAnyPendingChunk - num outBytes: "
                    + outBytes.length);
            // Makes up to ten attempts while writeCharacteristic returns false. If every attempt
            // fails, no write callback arrives to send the next segment.
            while (!isWriteGood && count++ < 10) {
                bleDataCommChan.setValue(outBytes);
                isWriteGood = gatt.writeCharacteristic(bleDataCommChan);
                log.info("Writing " + (dataSegment.len & 31) + " bytes to datacomm channel");
                log.debug("writeCharacteristic was successful: " + isWriteGood);
            }
        }
    }

    /**
     * Dispatches on the channel code from BandGattCallback: 9 is datacomm, 19 and 29 are stat and
     * steps, and other codes are ignored.
     */
    public void readCharacteristic(int characteristic, byte[] data) {
        if (characteristic == 9) { // datacomm channel
            DataSegment dataSegment = DataSegment.fromBytes(data);
            // A first segment starts a new message, so any partial one left in mInData is dropped.
            if (dataSegment.first && mInData != null) {
                ((Buffer) mInData).clear();
            }
            if (mInData == null || mInData.capacity() == 0) {
                // We have nothing left...
                log.error("UNHANDLED DATA : Received " + data.length
                        + " bytes on datacomm channel data with no buffer to store it!");
            }
            log.info("Received %d bytes on datacomm chan, dataSeg.last = %s",
                    dataSegment.len, dataSegment.last);
            if (mInData != null) {
                // Stores no more than the payload and the space left in mInData, so the extra
                // bytes of an overlong message are lost rather than overflowing the buffer.
                final int count = Math.max(0, Math.min(Math.min(dataSegment.len - 1, dataSegment.bytes.length),
                        mInData.remaining()));
                mInData.put(dataSegment.bytes, 0, count);
            }

            // The last segment flips the buffer for reading. The waiter is woken only if the send
            // side has already finished; otherwise receiveComplete stays set for it to find.
            if (dataSegment.last && mInData != null) {
                checkTransaction(dataSegment.sequence);
                ((Buffer) mInData).flip();
                log.info("Signalling send/recv semaphore");
                transactionInProcess = false;
                synchronized (sendReceiveCompleteSemaphore) {
                    receiveComplete = true;
                    if (sendComplete) {
                        sendReceiveCompleteSemaphore.notify();
                    }
                }
            }
        } else if ((characteristic == 19)
                || (characteristic == 29)) { // stat or steps channel
            log.warn("Could be stat or step");
            // TODO: is data safe for null/length 0?
            DataPacket status = new DataPacket();
            if (data.length > 0) {
                log.warn("It has data, that's encouraging");
                status.deserializeData(data);
            }
            processCommandStatus(status);
        }
    }

    /**
     * Reads a little-endian unsigned 16-bit value: bytes 0x34, 0x12 at start give 0x1234 = 4660.
     * An index outside the array yields 0.
     */
    private int getIntFromByteArray(byte[] array, int start) {
        int retVal = 0;
        try {
            int first = (array[start + 1] & 0xFF) << 8;
            int second = (array[start] & 0xFF);
            retVal = (first + second);
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            // keep retVal at 0
        }
        return retVal;
    }

    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Wakes every thread waiting on kickLock. The callback calls this on each connection state
     * change.
     */
    void endKick() {
        synchronized (kickLock) {
            kickLock.notifyAll();
        }
    }

    @Override
    public void releaseResources() {
        // Closes the connection only once the band is unconnected, and drops the reference so the
        // close happens only once.
        if (gatt != null && this.state == ConnectionState.UNCONNECTED) {
            log.debug("Releasing resources!");
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Clears the device and out buffer, then closes the GATT connection only while Bluetooth is
     * on. The reference is dropped either way, and a failed close is logged with a stack dump.
     */
    @Override
    public synchronized void shutdown() {
        super.shutdown();
        this.device = null;
        mOutData = null;
        log.debug("Shutting down!");
        if (gatt != null) {
            try {
                if (((AndroidWirelessBandManager) manager).isBluetoothOn()) {
                    gatt.close();
                }
            } catch (Exception e) {
                log.error("Tried to close an already closed WirelessBand");
                Thread.dumpStack();
            }
        }
        gatt = null;
    }

    /**
     * Returns null for a device that was never registered, including a null device.
     */
    public static AndroidWirelessBand getBand(BluetoothDevice device) {
        return BAND_MAP.get(device);
    }
}
