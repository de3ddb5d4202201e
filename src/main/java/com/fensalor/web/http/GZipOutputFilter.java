package com.fensalor.web.http;

import com.fensalor.web.http.delegate.GZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses the body with gzip. The compressed bytes go on to the next buffer, which end
 * also ends when it is a filter (the chunked coding).
 */
public class GZipOutputFilter implements OutputFilter {
    private OutputBuffer buffer;
    private GZipOutputStream gzip;
    private long bytes;

    public void setBuffer(OutputBuffer buffer) {
        this.buffer = buffer;
    }

    private GZipOutputStream stream() throws IOException {
        if (gzip == null) {
            gzip = new GZipOutputStream(new OutputStream() {
                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }
                public void write(byte[] b, int off, int len) throws IOException {
                    if (len > 0)
                        buffer.doWrite(b, off, len);
                }
            });
        }
        return gzip;
    }

    public void doWrite(byte[] b, int off, int len) throws IOException {
        stream().write(b, off, len);
        bytes += len;
    }

    public long end() throws IOException {
        GZipOutputStream s = stream();
        s.write(new byte[0], 0, 0); // the header, also for an empty body
        s.close(); // finishes the stream and ends its Deflater
        if (buffer instanceof OutputFilter)
            ((OutputFilter) buffer).end();
        return bytes;
    }
}
