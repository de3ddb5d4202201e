/*
 * Checks the URI class of this package in four ways. It resolves a relative reference against a
 * base, and prints the parts of one URI through main. It builds a URI from scheme, host, port and
 * path. It splits an authority that is followed directly by a query, and it resolves an absolute
 * reference against a base that has user info.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class URITest {
    @Test
    public void resolvesRelativeReferenceAgainstBase() {
        URI base = new URI("http://example.org:8080/app/dir/page.jsp?x=1");
        // From the base path /app/dir/page.jsp, the two dots drop both page.jsp and dir, which
        // gives /app/other/list.jsp. Scheme, host and port come from the base, while query and
        // fragment come from the reference.
        URI uri = new URI(base, "../other/list.jsp?y=2#top");
        assertEquals("http", uri.getScheme());
        assertEquals("example.org", uri.getHost());
        assertEquals(8080, uri.getPort());
        assertEquals("/app/other/list.jsp", uri.getPath());
        assertEquals("y=2", uri.getQuery());
        assertEquals("top", uri.getFragment());
    }

    @Test
    public void mainPrintsThePartsOfOneUri() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(buf, true));
            URI.main(new String[] { "http://h:81/a/b.jsp;jsessionid=S1?q=1#f" });
        } finally {
            System.setOut(out);
        }
        // Output is compared after turning the platform line separator into \n, so the expected
        // text works on any system.
        assertEquals("scheme: http\nhost: h\nport: 81\npath: /a/b.jsp\nsession: S1\n"
                     + "query: q=1\nfragment: f\nuri: http://h:81/a/b.jsp;jsessionid=S1?q=1#f\n",
                     buf.toString().replace(System.getProperty("line.separator"), "\n"));
    }

    @Test
    public void uriBuiltFromPartsHasItsHost() throws Exception {
        URI uri = new URI("http", "h", 81, "/a/b.jsp");
        assertEquals("h", uri.getHost());
        assertEquals("http://h:81/a/b.jsp", uri.toURL().toString());
    }

    @Test
    public void authorityEndsBeforeQueryAndKeepsNoBaseUserInfo() {
        // No slash follows the host, so the authority must end at the question mark, and the path
        // defaults to a single slash.
        URI uri = new URI("http://h?next=/a/b");
        assertEquals("h", uri.getHost());
        assertEquals("/", uri.getPath());
        assertEquals("next=/a/b", uri.getQuery());
        // A reference with its own scheme and authority takes nothing from the base, so the base's
        // user info must not carry over.
        uri = new URI(new URI("http://user@a/x"), "http://b/y");
        assertEquals("b", uri.getHost());
        assertEquals(null, uri.getUserInfo());
    }
}
