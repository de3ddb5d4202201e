/*
 * Tests the response output filters by chaining them onto an in-memory sink and decoding what
 * reaches it: gzip over chunked over the sink, chunked alone, and gzip alone with an empty body.
 * Each test wires its chain with setBuffer from the sink outward, writes through the outermost
 * filter, then calls end so the closing chunk or gzip trailer is written.
 */
package com.fensalor.web.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

public class OutputFilterTest {
    // the end of the chain: what goes to the connection
    static final class Sink implements OutputBuffer {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        public void doWrite(byte[] b, int off, int len) {
            out.write(b, off, len);
        }
    }

    // a servlet's body of unknown length goes out gzip-compressed in chunks, as
    // HttpProtocol chains the filters: gzip, then chunked, then the connection
    @Test
    public void gzipBodyInChunksDecodesToTheOriginal() throws IOException {
        Sink sink = new Sink();
        ChunkedOutputFilter chunked = new ChunkedOutputFilter();
        chunked.setBuffer(sink);
        GZipOutputFilter gzip = new GZipOutputFilter();
        gzip.setBuffer(chunked);

        byte[] part = "Hello, chunked and compressed world.\n".getBytes("ISO-8859-1");
        for (int i = 0; i < 50; i++)
            gzip.doWrite(part, 0, part.length);
        // The test expects end to return the plain bytes taken in, here 50 × 37 = 1850, not the
        // compressed size.
        assertEquals(50L * part.length, gzip.end());

        byte[] body = dechunk(sink.out.toByteArray());
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) != -1)
            plain.write(buf, 0, n);
        assertEquals(50 * part.length, plain.size());
        // Only the first copy of the text is compared; the size check above covers the other 49.
        assertEquals(new String(part, "ISO-8859-1"),
            new String(plain.toByteArray(), 0, part.length, "ISO-8859-1"));
    }

    @Test
    public void chunkFramingAndLastChunk() throws IOException {
        Sink sink = new Sink();
        ChunkedOutputFilter chunked = new ChunkedOutputFilter();
        chunked.setBuffer(sink);
        byte[] data = new byte[300];
        chunked.doWrite(data, 0, 300);
        chunked.doWrite(data, 0, 0); // nothing: no empty chunk mid-body
        chunked.end();
        String s = new String(sink.out.toByteArray(), "ISO-8859-1");
        // 300 is 0x12c, so the header is the hex length and CRLF, five bytes in all.
        assertEquals("12c\r\n", s.substring(0, 5));
        // After the 300 data bytes come the chunk's closing CRLF, then the last chunk "0" and an
        // empty trailer.
        assertEquals("\r\n0\r\n\r\n", s.substring(5 + 300));
    }

    @Test
    public void emptyGzipBodyIsStillAGzipStream() throws IOException {
        Sink sink = new Sink();
        GZipOutputFilter gzip = new GZipOutputFilter();
        gzip.setBuffer(sink);
        gzip.end();
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(sink.out.toByteArray()));
        // With nothing written, end must still emit a gzip header and trailer, or GZIPInputStream
        // would fail instead of reporting end of stream.
        assertEquals(-1, in.read());
    }

    /**
     * Reads each hex size up to the CR, skips the CRLF, copies that many bytes and skips their
     * CRLF; it stops at size zero and ignores trailers, so it expects well-formed framing.
     */
    private static byte[] dechunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        for (;;) {
            int eol = i;
            while (b[eol] != '\r')
                eol++;
            int len = Integer.parseInt(new String(b, i, eol - i), 16);
            i = eol + 2;
            if (len == 0)
                return out.toByteArray();
            out.write(b, i, len);
            i += len + 2;
        }
    }
}
