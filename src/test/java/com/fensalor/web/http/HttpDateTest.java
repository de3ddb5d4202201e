package com.fensalor.web.http;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class HttpDateTest {
    // If-Modified-Since may come in any of the three forms of RFC 2616
    @Test
    public void readsTheThreeFormsAndWritesRfc1123() {
        long t = HttpDate.parse("Sun, 06 Nov 1994 08:49:37 GMT").getTime();
        assertEquals(t, HttpDate.parse("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(t, HttpDate.parse("Sun Nov  6 08:49:37 1994").getTime());
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpDate.format(new Date(t)));
        assertEquals(t, new MimeHeader("If-Modified-Since", t).getDateValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesOtherText() {
        HttpDate.parse("yesterday");
    }
}
