package com.fensalor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URITest {
    @Test
    public void resolvesRelativeReferenceAgainstBase() {
        URI base = new URI("http://example.org:8080/app/dir/page.jsp?x=1");
        URI uri = new URI(base, "../other/list.jsp?y=2#top");
        assertEquals("http", uri.getScheme());
        assertEquals("example.org", uri.getHost());
        assertEquals(8080, uri.getPort());
        assertEquals("/app/other/list.jsp", uri.getPath());
        assertEquals("y=2", uri.getQuery());
        assertEquals("top", uri.getFragment());
    }
}
