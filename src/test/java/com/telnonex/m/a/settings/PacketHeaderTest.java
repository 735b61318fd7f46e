/*
 * Checks that a PacketHeader with len 200, above the signed byte maximum of 127, is written and
 * read back as 200, not as a negative value, and that its id survives too.
 */
package com.telnonex.m.a.settings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketHeaderTest {
    @Test
    public void lengthAbove127SurvivesTheRoundTrip() {
        PacketHeader out = new PacketHeader();
        out.id = 0x21;
        out.len = 200;
        byte[] bytes = new byte[PacketHeader.SIZE];
        out.fillBytes(bytes);

        PacketHeader in = new PacketHeader();
        in.unpack(bytes);
        assertEquals(0x21, in.id);
        assertEquals(200, in.len);
    }
}
