/*
 * Tests WirelessBand's request and response path with no radio at all. LoopBand overrides
 * sendAnyPendingChunk to take the whole outgoing buffer in one step and mark the send complete. It
 * then drops a prepared reply into the input buffer. sendToBandAndGetResponse parses that reply,
 * so each test can check both the bytes that went out and the decoded response or error code.
 */
package com.telnonex.bandwireless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnonex.common.ErrorCode;
import com.telnonex.m.a.settings.AbRequest;
import com.telnonex.m.a.settings.RegistrationMessage;
import com.telnonex.m.a.settings.Response2;
import com.telnonex.m.a.settings.StatusResponse2;
import com.telnonex.message.DataPacket;
import com.telnonex.message.PairingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WirelessBandTest {

    /** A connected band whose radio takes each request whole and answers it with {@code reply}. */
    private static class LoopBand extends WirelessBand {
        /**
         * reply is returned for every request. sent captures the bytes of the most recent send.
         */
        byte[] reply;
        byte[] sent;

        LoopBand(byte[] reply) {
            super(new UnsupportedBandManager());
            this.reply = reply;
            // The state is set directly to CONNECTED, since no connection is ever made here.
            // kickStart does nothing.
            state = ConnectionState.CONNECTED;
        }

        @Override
        public void kickStart() {
        }

        @Override
        public void sendAnyPendingChunk() {
            // This copies everything from the buffer's position up to its limit, which is the
            // whole serialized request.
            sent = new byte[mOutData.remaining()];
            mOutData.get(sent);
            sendComplete();
            // The reply is written and receiveComplete is set while holding the semaphore's lock,
            // before notify. A thread waiting on it therefore sees both when it wakes. flip()
            // makes the reply readable from position 0.
            synchronized (sendReceiveCompleteSemaphore) {
                mInData.put(reply).flip();
                receiveComplete = true;
                sendReceiveCompleteSemaphore.notify();
            }
        }
    }

    /**
     * This registration wraps a DataPacket with id 0x1004 and a BUTTON_PRESS PairingRequest, and
     * both tests use it.
     */
    private static RegistrationMessage pairingRegistration() {
        DataPacket cmd = new DataPacket();
        cmd.id = 0x1004;
        cmd.data = new PairingRequest(PairingRequest.PairingType.BUTTON_PRESS);
        return new RegistrationMessage(cmd);
    }

    @Test
    public void registrationGoesOutAsAnAbPacketAndItsStatusReplyComesBack() {
        StatusResponse2 status = new StatusResponse2();
        status.status = 0;
        LoopBand band = new LoopBand(status.getByteStream());
        Response2[] rsp = new Response2[1];

        assertEquals(ErrorCode.NOERR, band.sendToBandAndGetResponse(pairingRegistration(), rsp, 1));

        // Decoding the captured bytes with AbRequest.getRequest shows that the packet went out
        // intact, down to the wrapped id.
        AbRequest sent = AbRequest.getRequest(band.sent);
        assertTrue(sent instanceof RegistrationMessage);
        assertEquals(0x1004, ((RegistrationMessage) sent).regData.id);
        assertTrue(rsp[0] instanceof StatusResponse2);
        assertEquals(0, ((StatusResponse2) rsp[0]).status);
    }

    @Test
    public void replyWithABadChecksumIsRejected() {
        byte[] reply = new StatusResponse2().getByteStream();
        // Incrementing the final byte breaks the checksum. The call then returns CHECKSUM and
        // stores no response.
        reply[reply.length - 1]++;
        Response2[] rsp = new Response2[1];

        assertEquals(ErrorCode.CHECKSUM, new LoopBand(reply).sendToBandAndGetResponse(pairingRegistration(), rsp, 1));
        assertNull(rsp[0]);
    }
}
