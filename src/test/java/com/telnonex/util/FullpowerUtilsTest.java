/*
 * Checks that encode percent-escapes a space and the three UTF-8 bytes of the euro sign.
 */
package com.telnonex.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FullpowerUtilsTest {
    @Test
    public void encodeEscapesTheUtf8BytesOfACharAbove255() {
        assertEquals("5%20%E2%82%AC", FullpowerUtils.encode("5 \u20AC"));
    }
}
