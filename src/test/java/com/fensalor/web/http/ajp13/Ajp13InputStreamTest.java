/*
 * Checks Ajp13InputStream's string decoding and byte counting on a hand-built packet holding a
 * normal string, the 0xFFFF marker and an empty string.
 */
package com.fensalor.web.http.ajp13;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class Ajp13InputStreamTest {
    // an AJP13 string: two-byte length, the bytes, a NUL; 0xFFFF is "no string"
    @Test
    public void readsStringsAndCountsBytes() throws IOException {
        byte[] packet = { 0, 4, '/', 'a', 'p', 'p', 0, (byte) 0xFF, (byte) 0xFF, 0, 0, 0 };
        Ajp13InputStream in = new Ajp13InputStream(new ByteArrayInputStream(packet));
        assertEquals("/app", in.readString(null));
        assertNull(in.readString(null));
        // Bytes 0, 0, 0 are a zero length and the NUL, read as "" even though "x" is passed.
        assertEquals("", in.readString("x"));
        // All 12 bytes count: 2 + 4 + 1 for "/app", 2 for the marker, 3 for the empty string.
        assertEquals(packet.length, in.getPosition());
    }
}
