/*
 * Serializes a registration request and checks its checksum. It then parses the request back as
 * the watch would, and builds and parses a status reply. A second test shows that a set-time
 * request with no payload still serializes, with its id in the first byte.
 */
package com.telnonex.m.a.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnonex.logging.BinaryUtils;
import com.telnonex.message.DataPacket;
import com.telnonex.message.PairingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) // the packets log through android.util.Log
@Config(application = Application.class)
public class Response2Test {
    @Test
    public void registrationRequestAndItsStatusReply() {
        DataPacket reg = new DataPacket();
        reg.id = 0x1004;
        PairingRequest pairing = new PairingRequest(PairingRequest.PairingType.BUTTON_PRESS);
        pairing.timeoutS = 16;
        reg.data = pairing;
        byte[] out = new RegistrationMessage(reg).getByteStream();
        // The checksum is checked over the whole packet, with out.length - 1 given as its
        // position.
        assertTrue(BinaryUtils.checkChecksum(out, out.length - 1));

        // the watch's side reads the request back
        RegistrationMessage seen = (RegistrationMessage) AbRequest.getRequest(out);
        assertEquals(0x1004, seen.regData.id);
        assertEquals(16, ((PairingRequest) seen.regData.data).timeoutS);

        // and answers with the request id | 0x80 and a status
        byte[] reply = {(byte) (out[0] | 0x80), 2, 0, 7, 0};
        BinaryUtils.addChecksum(reply);
        assertEquals(7, ((StatusResponse2) Response2.getResponse(reply)).status);
    }

    @Test
    public void setTimeWithoutPayloadSerializes() {
        byte[] out = AbRequest.getRequest(AbPacket.AB_SET_TIME).getByteStream();
        assertEquals(AbPacket.AB_SET_TIME, out[0]);
    }
}
