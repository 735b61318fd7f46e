/*
 * Base class for one radio-linked band: it holds identity and connection state, runs one
 * request-reply exchange at a time, and forwards link and status events to a listener. A caller's
 * send() copies the request into mOutData, arms the completion flags under
 * sendReceiveCompleteSemaphore, starts the first segment and waits. The subclass sends the rest,
 * fills the reply and sets the flags, while the connection callbacks change state and wake a
 * waiting sender. Listener calls always run on the user executor or, when none is set, on the
 * central executor.
 */
package com.telnonex.bandwireless;

import com.telnonex.common.ErrorCode;
import com.telnonex.logging.BinaryUtils;
import com.telnonex.logging.CentralExecutor;
import com.telnonex.logging.Logger2;
import com.telnonex.m.a.settings.AbPacket;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.PacketHeader;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.message.DataPacket;

import java.nio.ByteBuffer;

/**
 * One wireless band and its transactions: a request goes out in segments through
 * sendAnyPendingChunk(), the subclass fills mInData with the reply and signals
 * sendReceiveCompleteSemaphore once both directions are done. Status notifications arrive through
 * processCommandStatus() and go to the listener on the user executor.
 */
public abstract class WirelessBand {

    private static final Logger2 log = Logger2.getLogger(WirelessBand.class);

    /**
     * Status packets with an id in this range are command-register packets the host must write
     * back to register (authenticate) with the band.
     */
    private static final int AUTH_ID_FIRST = 0x1000;
    /**
     * Both bounds are inclusive, so 4096 ids are routed to authenticationResponse.
     */
    private static final int AUTH_ID_LAST = 0x1FFF;

    protected final WirelessBandManager manager;
    public String name;
    /** The radio address. */
    public String uuid;
    public String serial;
    /**
     * Stay -1 until something outside this class assigns them.
     */
    public int brandId = -1;
    public int modelId = -1;
    /**
     * Kept as a double, though setRSSI only ever stores an int.
     */
    public double RSSI;

    /**
     * Volatile because the connection callbacks write it while a sender thread polls it in its
     * wait loop.
     */
    protected volatile ConnectionState state = ConnectionState.UNCONNECTED;
    /**
     * Reused across transactions and replaced only when a request is larger than its capacity.
     */
    protected ByteBuffer mOutData;
    /**
     * Refers to the caller's buffer only while a transaction is in process; send() sets it back to
     * null when it ends.
     */
    protected ByteBuffer mInData;
    /**
     * Incremented once per send(); this class never reads it.
     */
    protected int sequenceNumber;
    protected boolean firstSegment;
    protected boolean transactionError;
    /**
     * Written only under sendReceiveCompleteSemaphore; wakeTransaction reads it to decide whether
     * a lost link marks the transaction as failed.
     */
    protected volatile boolean transactionInProcess;
    protected boolean sendComplete;
    protected boolean receiveComplete;
    /**
     * Guards the transaction flags and mInData; send() waits on it, while sendComplete and
     * wakeTransaction notify it.
     */
    protected final Object sendReceiveCompleteSemaphore = new Object();

    /**
     * Serialises whole send() calls, so a second caller blocks until the first one has its reply
     * or its timeout.
     */
    private final Object transactionLock = new Object();
    private volatile WirelessBandListener listener;
    private volatile CentralExecutor userExecutor;
    /**
     * Only ever set to true here, so once reserved a band stays reserved.
     */
    private boolean reserved;

    protected WirelessBand(WirelessBandManager manager) {
        this.manager = manager;
    }

    public WirelessBandManager getManager() {
        return manager;
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public double getRSSI() {
        return RSSI;
    }

    public void setRSSI(int rssi) {
        RSSI = rssi;
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * Claims the band for a user, so the manager's clean-up of its scan results leaves it alive.
     */
    public void reserve() {
        reserved = true;
    }

    boolean isReserved() {
        return reserved;
    }

    public void connect() {
        // Set before the manager is asked, so getState() reads PENDING_CONNECT while the manager
        // works; its callbacks replace it later.
        state = ConnectionState.PENDING_CONNECT;
        manager.connectToWirelessBand(this);
    }

    public void disconnect() {
        // State is left as it is here; it changes when a disconnect callback arrives.
        manager.cancelDeviceConnection(this);
    }

    public void setBandListener(WirelessBandListener listener) {
        this.listener = listener;
    }

    public void setUserExecutor(CentralExecutor executor) {
        userExecutor = executor;
    }

    /**
     * Sends out and waits up to timeout seconds for the whole reply in in (flipped for reading);
     * its channel's callers give seconds (the DFU exchanges 1 or 2, an AB request its Timeout).
     */
    public ErrorCode send(ByteBuffer out, ByteBuffer in, int timeout) {
        synchronized (transactionLock) {
            // Checked under transactionLock before any buffer is touched, so a band that is not
            // linked fails at once without waiting.
            if (state != ConnectionState.CONNECTED) {
                return ErrorCode.LOST_COMM;
            }
            // A duplicate, so copying the request leaves the caller's buffer position unchanged.
            ByteBuffer data = out.duplicate();
            // Example: with a 20-byte buffer, a 12-byte request reuses it and a 40-byte request
            // replaces it with a new 40-byte buffer.
            if (mOutData == null || mOutData.capacity() < data.remaining()) {
                mOutData = ByteBuffer.allocate(data.remaining());
            }
            // clear, put and flip leave position 0 and the limit at the request length, ready for
            // the subclass to read segments from.
            mOutData.clear();
            mOutData.put(data);
            mOutData.flip();
            // Cleared before the subclass can write into it, discarding whatever the caller left
            // there.
            in.clear();
            synchronized (sendReceiveCompleteSemaphore) {
                mInData = in;
                sequenceNumber++;
                firstSegment = true;
                transactionError = false;
                sendComplete = false;
                receiveComplete = false;
                // All flags are reset in one locked block, so callbacks, which take the same lock,
                // see them change together.
                transactionInProcess = true;
            }
            // Called outside the semaphore lock, since the subclass may finish at once and call
            // sendComplete(), which takes that lock.
            sendAnyPendingChunk();

            // Example: timeout 2 gives 2000 ms; a timeout of 0 or less skips the wait loop and
            // ends as TIMEOUT unless both flags are already set or the link is gone.
            final long timeoutMs = timeout * 1000L;
            final long deadline = System.currentTimeMillis() + timeoutMs;
            ErrorCode result;
            synchronized (sendReceiveCompleteSemaphore) {
                try {
                    long left = timeoutMs;
                    // A loop because wait can return on a spurious wakeup or on a notify for a
                    // state change; the time left is recomputed from the fixed deadline each
                    // round.
                    while (!(sendComplete && receiveComplete) && state == ConnectionState.CONNECTED && left > 0) {
                        sendReceiveCompleteSemaphore.wait(left);
                        left = deadline - System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the method goes on to pick a result from
                    // whatever flags are set.
                    Thread.currentThread().interrupt();
                }
                // Completion wins over a dropped link: if both directions finished, the
                // transaction error flag alone decides between COMM_FAILED and NOERR.
                if (sendComplete && receiveComplete) {
                    result = transactionError ? ErrorCode.COMM_FAILED : ErrorCode.NOERR;
                } else if (state != ConnectionState.CONNECTED) {
                    result = ErrorCode.LOST_COMM;
                } else {
                    log.error("Transaction timed out after %d ms (sent: %s, received: %s)", timeoutMs, sendComplete, receiveComplete);
                    result = ErrorCode.TIMEOUT;
                }
                // From here on wakeTransaction no longer marks an error, and mInData no longer
                // refers to the caller's buffer.
                transactionInProcess = false;
                mInData = null;
            }
            return result;
        }
    }

    /**
     * Sends the request and parses the reply into rsp[0]; timeout is in seconds.
     */
    public ErrorCode sendToBandAndGetResponse(AbRequest request, Response2[] rsp, int timeout) {
        ByteBuffer in = ByteBuffer.allocate(AbPacket.AB_PROTOCOL_MAX_PACKET_SIZE + 1);
        ErrorCode result = send(ByteBuffer.wrap(request.getByteStream()), in, timeout);
        if (result != ErrorCode.NOERR) {
            return result;
        }
        // The reply length is taken from the buffer's remaining bytes.
        byte[] reply = new byte[in.remaining()];
        in.get(reply);
        // A reply shorter than a header plus one byte cannot hold a checksum and is rejected
        // before any index is read.
        if (reply.length < PacketHeader.SIZE + 1) {
            return ErrorCode.BAD_RSP;
        }
        // The byte at index 1 plus the header size gives the checksum position; & 0xff reads it as
        // 0 to 255, and the range check keeps an overstated value from indexing past the reply.
        final int checksumIndex = (reply[1] & 0xff) + PacketHeader.SIZE;
        if (checksumIndex >= reply.length || !BinaryUtils.checkChecksum(reply, checksumIndex)) {
            log.error("Bad checksum in a reply of %d bytes", reply.length);
            return ErrorCode.CHECKSUM;
        }
        Response2 response = Response2.getResponse(reply);
        if (response == null) {
            return ErrorCode.BAD_RSP;
        }
        // A null or empty rsp array still gets NOERR; the parsed reply is then discarded.
        if (rsp != null && rsp.length > 0) {
            rsp[0] = response;
        }
        return ErrorCode.NOERR;
    }

    /**
     * Called by the subclass once the last segment has gone out.
     */
    protected void sendComplete() {
        synchronized (sendReceiveCompleteSemaphore) {
            sendComplete = true;
            // The sender is woken only when the reply is also in; otherwise it keeps waiting until
            // receiveComplete is set and the semaphore notified.
            if (receiveComplete) {
                // notify suffices for send(): transactionLock admits one sender at a time to the
                // wait.
                sendReceiveCompleteSemaphore.notify();
            }
        }
    }

    /**
     * A notification from the status or steps channel.
     */
    protected void processCommandStatus(final DataPacket packet) {
        // Computed on the calling thread, before the packet is handed to the executor.
        final boolean auth = packet.id >= AUTH_ID_FIRST && packet.id <= AUTH_ID_LAST;
        dispatch(new Runnable() {
            @Override
            public void run() {
                // Read once into a local, so a concurrent shutdown() that nulls the field cannot
                // slip in between the check and the call.
                WirelessBandListener l = listener;
                if (l == null) {
                    log.warn("No listener for status packet " + packet.id);
                } else if (auth) {
                    l.authenticationResponse(WirelessBand.this, packet);
                } else {
                    l.receivedFrom(WirelessBand.this, packet);
                }
            }
        });
    }

    public void bandIsConnected() {
        // State changes before the listener hears of it, so a listener that sends at once passes
        // send()'s CONNECTED check.
        state = ConnectionState.CONNECTED;
        dispatch(new Runnable() {
            @Override
            public void run() {
                WirelessBandListener l = listener;
                if (l != null) {
                    l.connected(WirelessBand.this);
                }
            }
        });
    }

    public void bandConnectionFailed() {
        state = ConnectionState.UNCONNECTED;
        // releaseResources does nothing here unless a subclass overrides it.
        releaseResources();
        dispatch(new Runnable() {
            @Override
            public void run() {
                WirelessBandListener l = listener;
                if (l != null) {
                    l.connectingFailed(WirelessBand.this);
                }
            }
        });
    }

    /**
     * The link is gone: a transaction in flight fails, the radio resources are freed.
     */
    public void disconnectBandCleanup(final boolean error) {
        // State becomes UNCONNECTED first, so the woken sender leaves its loop and reports
        // LOST_COMM, or COMM_FAILED if both flags were already set.
        state = ConnectionState.UNCONNECTED;
        wakeTransaction();
        releaseResources();
        dispatch(new Runnable() {
            @Override
            public void run() {
                WirelessBandListener l = listener;
                if (l != null) {
                    l.disconnected(WirelessBand.this, error);
                }
            }
        });
    }

    private void wakeTransaction() {
        synchronized (sendReceiveCompleteSemaphore) {
            if (transactionInProcess) {
                // Only a running transaction is marked; with none, the flag stays as send() last
                // left it.
                transactionError = true;
            }
            // notifyAll wakes the sender even though no completion flag was set; its loop then
            // sees the new state.
            sendReceiveCompleteSemaphore.notifyAll();
        }
    }

    public void shutdown() {
        state = ConnectionState.UNCONNECTED;
        wakeTransaction();
        // Events queued before this still run, but find no listener: status packets are only
        // logged, the rest do nothing.
        listener = null;
        userExecutor = null;
    }

    /**
     * Frees what the radio holds for an unconnected band.
     */
    public void releaseResources() {
    }

    /**
     * Brings a band that may be asleep back into radio range before a connect.
     */
    public abstract void kickStart();

    /**
     * Sends the next segment of mOutData, or calls sendComplete() when none is left.
     */
    public abstract void sendAnyPendingChunk();

    private void dispatch(Runnable r) {
        // Read once, so a concurrent shutdown() that nulls the field still leaves a non-null
        // executor here.
        CentralExecutor executor = userExecutor;
        if (executor == null) {
            executor = CentralExecutor.getCentralExecutor();
        }
        executor.submit(r);
    }
}
